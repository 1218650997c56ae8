import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that draws the game, keeps settings and saves in record stores, and loads images, sprites
 * and text. Most state is static, so all instances share it.
 */
class Game extends FullCanvas implements Runnable // FullCanvas
{

    static Image imgEnding;

    static Enumeration e;

    /**
     * Shared scratch buffer. Every user clears it with setLength(0) first, so a caller must copy
     * out its contents before calling another method that uses it.
     */
    static final StringBuffer stringBuffer = new StringBuffer();

    // GAME

    static Image[] resImage = new Image[52];
    static SpriteM1[] sprites =  null;

    static int sprMenuBordersHeight;

    static int numberHeight;

    static Font smallFont = Font.getFont(0, 0, 8);

    static Font selectedFont = Game.smallFont;

    int FONT_HEIGHT = selectedFont.getBaselinePosition() + 2;

    static int mode;


    int backBufferWidth = 0;
    int backBufferHeight = 0;


    // DATA

    static RecordStore rsobj_settings = null;
    static RecordStore rsobj_loadsave = null;

    // TEXT BOOK
    static int hintWidth;
    static int hintTop;


    // GAME

    static byte[] squirrelState;
    static byte[] squirrelPState;
    static int selectedSquirrel;
    static int[] squirrelAbility; 
    

    static Image backBuffer;
    static int backBufferXOffset;
    static int backBufferYOffset;


    static int selectorPosX;
    static int selectorPosY;
    static int selectorSpdX;
    static int selectorSpdY;


    static boolean fastTime;
    static int playerScore;
    static int level;


    static int levelTime;
    static boolean refreshStatus;

    static int scrollX;
    static int scrollY;

    static int backgroundColor;


    void paintGame(Graphics g)
    {

        final int halfNumberH = numberHeight / 2;

        // The play area is the top 99 rows. The status bar starts at y = 99.
        g.setClip(0, 0, 128, 99);


        g.setColor(backgroundColor);

        // BACKBUFFER
        if (backBuffer == null)
        {
            // 135 by 99 covers the 128 by 99 play area with 7 spare columns for horizontal
            // scrolling.
            backBufferWidth = 135;
            backBufferHeight = 99;
            backBuffer = Image.createImage(backBufferWidth, backBufferHeight);
            updateBackBuffer();
        }

        if (needToUpdateBackBuffer())
        {
            System.out.println("UPDATEING BACKBUFFER");
            updateBackBuffer();
        }

        g.setClip(0, 0, 128, 99);

        // The back buffer is 7 pixels wider than the 128 pixel view, so small scrolls only shift
        // it. Example: scrollX 10 with offset 8 draws it at x = -2. Anchor 20 is TOP|LEFT.
        g.drawImage(backBuffer, -((int)scrollX - (int)backBufferXOffset), -((int)scrollY - (int)backBufferYOffset), 20);

        paintBonuses(g);

        paintActions(g);
        
        paintSquirrels(g);

        g.setClip(0, 0, 128, 99);
        paintParticles(g);

        // SELECTOR
        g.setClip(0, 0, 128, 99);
        // The selector is drawn only while no squirrel is selected.
        if (selectedSquirrel == -1)
        {
            if (resImage[33] != null)
            {
                g.drawImage(resImage[33], selectorPosX - (int) scrollX, selectorPosY - (int) scrollY, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                g.setColor(0x00FFFF);
                g.drawRect(selectorPosX - (int) scrollX, selectorPosY - (int) scrollY, 20, 20);
            }
        }

        // TOP BAR: ACTIVE SQUIRRELS AND TIME
        g.setColor(0x0A4885);
        g.fillRect(0, 0, 128, 16);
        g.drawImage(resImage[38], 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(resImage[39], 128, 0, Graphics.RIGHT | Graphics.TOP);
        g.setColor(0x000000);
        g.fillRect(0, 15, 128, 1);

        sprites[45].setFrame((fastTime ? 0 : 1));
        sprites[45].paint(g);
        stringBuffer.setLength(0);
        stringBuffer.append(getActiveSquirrels());
        // The count is right-aligned to end near x = 25.
        drawNumbers(stringBuffer.toString(), 25 - (stringBuffer.length() * 4), 4, g);

        // levelTime is in milliseconds. Example: 125000 gives 125 s, shown as "2:05".
        int timeSeconds = levelTime / 1000;
        int minutes = timeSeconds / 60;
        int seconds = (timeSeconds % 60);
        stringBuffer.setLength(0);
        stringBuffer.append(minutes);
        stringBuffer.append(":");
        if (seconds < 10) stringBuffer.append("0");
        stringBuffer.append(seconds);

        // Right-aligned, assuming 4 pixels per character. "2:05" starts at x = 107.
        drawNumbers(stringBuffer.toString(), 128 - (stringBuffer.length() * 4) - 5, 4, g);

        // The flag is set just before the test, so the status bar is redrawn on every frame.
        refreshStatus = true;
        if (refreshStatus == true || mode != 5)
        {
            int statusBarY = 99;
            g.setClip(0, 0, 128, 128);
            if (resImage[37] != null)
            {
                g.drawImage(resImage[37], 0, statusBarY, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                g.setColor(0x0A4885);
                g.fillRect(0, statusBarY, 128, 32-3);
                g.setColor(0x000000);
                g.fillRect(0, statusBarY, 128, 1);
            }
            int x = 2;
            int y = statusBarY + 3;
            for (int i = 0; i < 6; i++)
            {
                // -1979 marks an ability slot that is not in use. Used slots are packed from x = 2
                // at 18 pixel steps, and all three loops skip the same slots so icons, overlays
                // and counts line up.
                if (squirrelAbility[i] != -1979)
                {
                    sprites[42].setFrame(i);
                    sprites[42].setPosition(x, y);
                    sprites[42].paint(g);
                    x += 20 - 2;
                }
            }
            // CURRENT
            if (selectedSquirrel != -1)
            {
                // The current-squirrel frame goes in the position after the last used slot.
                sprites[42].setPosition(x, y);
                sprites[42].setFrame(6);
                sprites[42].paint(g);
                // OTHER
                if (squirrelState[selectedSquirrel] == 0 &&
                    squirrelPState[selectedSquirrel] == 0)
                {
                    // DRAW ABILITY
                    x = 2;
                    for (int i = 0; i < 6; i++)
                    {
                        if (squirrelAbility[i] != -1979)
                        {
                            sprites[40].setFrame(i);
                            sprites[40].setPosition(x, y);
                            sprites[40].paint(g);
                            x += 20 - 2;
                        }
                    }
                }
            }
            // SPEED
            sprites[41].setFrame((fastTime ? 1 : 0));
            sprites[41].setPosition(109, y);
            sprites[41].paint(g);

            // AMOUNT
            x = 2;
            for (int i = 0; i < 6; i++)
            {
                if (squirrelAbility[i] != -1979)
                {
                    stringBuffer.setLength(0);
                    stringBuffer.append(squirrelAbility[i]);
                    drawNumbers(stringBuffer.toString(), x + 6, y + 6, g);
                    x += 20 - 2;
                }
            }
            refreshStatus = false;
        }
    }


    void drawBar(Graphics g, int[] colors, int x, int y, int width, int val, int max)
    {
        val /= 1000;
        max /= 1000;
        // fixed point ratio of val / max scaled to width
        int paintWidth = (((val << 8) << 8) / (max << 8)) * (width << 8) >> 8 >> 8;
        g.setColor(colors[0]);
        g.fillRect(x, y, width, 5);
        g.setColor(colors[1]);
        g.fillRect(x, y, width, 2);
        g.setColor(colors[2]);
        g.fillRect(x, y, paintWidth, 4);
        g.setColor(colors[3]);
        g.fillRect(x, y, paintWidth, 2);
        g.setColor(colors[4]);
        g.fillRect(x, y + 4, paintWidth, 1);
        g.setColor(0);
        g.drawRect(x, y, width - 1, 5);
    }



    void paintMessageWindow(Graphics g, int x,int y,int width,int height, String text)
    {
        {
            g.setColor(0);
            // The offset fill is drawn first so it sits behind the box.
            g.fillRect(x + 2, y + 2, width, height);
            g.fillRect(x, y, width, height);
            
            g.setColor(0);
            g.drawRect(x, y, width, height);

            drawString(text, x + 20, y + 3, g);
        }
    }


    void paintCenteredMessageWindow(Graphics g, String msg)
    {
        final int width = selectedFont.stringWidth(msg) + 40;
        final int height = FONT_HEIGHT + 6;
        // Centers the window on the 128 by 128 screen.
        paintMessageWindow(g, (128 - width) / 2, (128 - height) / 2, width, height, msg);
    }

    void paintLevelDone(Graphics g)
    {
        g.setClip(0, 0, 128, 128);
        final int drawY = (128 - sprMenuBordersHeight) / 2;
        paintMenuDesk(g, drawY);

        g.setColor(0xFFFFFF);            
        stringBuffer.setLength(0);
        stringBuffer.append(getHashedString("24"));
        stringBuffer.append(" ");
        stringBuffer.append(level);
        stringBuffer.append(" ");
        stringBuffer.append(getHashedString("25"));
        g.setColor(0xFFFFFF);
        drawCenterString(stringBuffer.toString(), drawY + (sprMenuBordersHeight - FONT_HEIGHT) / 2, g, this);
    }

    void paintLevelFailed(Graphics g)
    {
        g.setClip(0, 0, 128, 128);
        final int drawY = (128 - sprMenuBordersHeight) / 2;
        paintMenuDesk(g, drawY);
        g.setColor(0xFFFFFF);
        stringBuffer.setLength(0);
        stringBuffer.append(getHashedString("24"));
        stringBuffer.append(" ");
        stringBuffer.append(level + 1);
        stringBuffer.append(" ");
        stringBuffer.append(getHashedString("26"));
        g.setColor(0xFFFFFF);
        drawCenterString(stringBuffer.toString(), drawY + (sprMenuBordersHeight - FONT_HEIGHT) / 2, g, this);
    }



    void paintGameEnd(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);

        // Anchor 17 is TOP|HCENTER, so the image is centered on x = 64.
        g.drawImage(imgEnding, 64, 0, 17);
        g.setClip(0, 0, 128, 128);
        paintHintLines(g, imgEnding.getHeight() - hintTop);
        paintHintPageNumbers(g);

        paintLeftButton(g, getString("3"));
    }

    /**
     * Paint order matters: the splash is drawn last so it covers the game and menu.
     */
    public void paint(Graphics g)
    {
        setFont(g, smallFont);

        paint_Game(g);
        paint_Menu(g);

        // splash
        paint_Splash(g);
    }

    private final void defaultSettings()
    {
    }

    private final void createSettings()
    {
        try
        {
            rsobj_settings = RecordStore.openRecordStore("A", true);
            // An empty record is added only to a new store, so it gets id 1, which saveSettings
            // overwrites with setRecord(1, ...).
            if (rsobj_settings.getNumRecords() == 0)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream daos = new DataOutputStream(baos);

                rsobj_settings.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
            rsobj_settings.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    final void loadSettings()
    {
        boolean ok = true;

        try
        {
            // Opening without create throws when the store is missing. That path falls back to
            // defaults and creates the store.
            rsobj_settings = RecordStore.openRecordStore("A", false);
            RecordEnumeration re = rsobj_settings.enumerateRecords(null, null, false);
            int recordId = re.nextRecordId();
            byte[] record = rsobj_settings.getRecord(recordId);

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));

            rsobj_settings.closeRecordStore();
        }
        catch (Exception e)
        {
            ok = false;
        }

        if (ok == false)
        {
            defaultSettings();
            createSettings();
        }
    }

    static final void saveSettings()
    {
        try
        {
            rsobj_settings = RecordStore.openRecordStore("A", false);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream daos = new DataOutputStream(baos);
            rsobj_settings.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);

            rsobj_settings.closeRecordStore();
            daos = null;
            baos = null;
        }
        catch (Exception e)
        {
        }
    }



    private void saveGame(DataOutputStream daos) throws IOException
    {
        // The field order must match loadGame exactly. level is written as one byte, so values
        // above 127 come back negative from readByte.
        daos.writeByte(level);
        daos.writeInt(levelTime);

        daos.writeInt(selectorPosX);
        daos.writeInt(selectorPosY);
        daos.writeInt(selectorSpdX);
        daos.writeInt(selectorSpdY);

        daos.writeInt(playerScore);

        daos.writeInt(scrollX);
        daos.writeInt(scrollY);

        saveSquirrels(daos);
        saveActions(daos);
        saveBonuses(daos);
        saveCollisions(daos);
    }

    public void saveGame(String SAVENAME)
    {
        // The old store is removed first, so the save holds a single record. loadGame reads the
        // first enumerated record.
        deleteSavedGame(SAVENAME);

        try
        {
            rsobj_loadsave = RecordStore.openRecordStore(SAVENAME, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream daos = new DataOutputStream(baos);

            saveGame(daos);

            rsobj_loadsave.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            rsobj_loadsave.closeRecordStore();
        }
        catch (Exception e)
        {
            deleteSavedGame();
        }
        finally
        {
            try
            {
                // This closes the store when an exception skipped the close above. After a normal
                // close, the second call throws and is ignored.
                if (rsobj_loadsave != null)
                {
                    rsobj_loadsave.closeRecordStore();
                }
            }
            catch (Exception ex)
            {
            }
        }
    }
    


    public void deleteSavedGame(String SAVENAME)
    {
        try
        {
            RecordStore.deleteRecordStore(SAVENAME);
        }
        catch (Exception e)
        {
        }
    }

    public void deleteSavedGame()
    {
        deleteSavedGame("B");
    }
    


    private void loadGame(DataInputStream dais) throws IOException
    {
        level = dais.readByte();
        int prepareLevelTime = dais.readInt();
        // levelTime is held in a local and assigned after prepareGame(), so the saved value
        // replaces whatever prepareGame() sets.
        prepareGame();

        levelTime = prepareLevelTime;

        selectorPosX = dais.readInt();
        selectorPosY = dais.readInt();
        selectorSpdX = dais.readInt();
        selectorSpdY = dais.readInt();

        playerScore = dais.readInt();

        scrollX = dais.readInt();
        scrollY = dais.readInt();

        loadSquirrels(dais);
        loadActions(dais);
        loadBonuses(dais);
        loadCollisions(dais);
    }
    


    public void loadGame(String SAVENAME)
    {
        try
        {
            rsobj_loadsave = RecordStore.openRecordStore(SAVENAME, false);

            RecordEnumeration recordEnumeration = rsobj_loadsave.enumerateRecords(null, null, false);
            int recordId = recordEnumeration.nextRecordId();
            byte record[] = rsobj_loadsave.getRecord(recordId);
            DataInputStream dais = null;
            dais = new DataInputStream(new ByteArrayInputStream(record));

            loadGame(dais);

            rsobj_loadsave.closeRecordStore();
        }
        catch (Exception ex)
        {
        }
        finally
        {
            try
            {
                if (rsobj_loadsave != null)
                {
                    rsobj_loadsave.closeRecordStore();
                }
            }
            catch (Exception ex)
            {
            }
        }
    }
    

    public boolean canLoadGame(String SAVENAME)
    {
        boolean flag = false;
        try
        {
            rsobj_loadsave = RecordStore.openRecordStore(SAVENAME, false);
            RecordEnumeration recordEnumeration = rsobj_loadsave.enumerateRecords(null, null, false);
            // Loading is possible only if the store exists and holds at least one record.
            flag = recordEnumeration.numRecords() > 0;
            rsobj_loadsave.closeRecordStore();
            rsobj_loadsave = null;
            recordEnumeration = null;
            garbageCollect();
        }
        catch (Exception exception)
        {
        }
        finally
        {
            try
            {
                if (rsobj_loadsave != null)
                {
                    rsobj_loadsave.closeRecordStore();
                }
            }
            catch (Exception ex)
            {
            }
        }
        rsobj_loadsave = null;
        garbageCollect();
        return flag;
    }


    //=================
    //  RESOURCES
    //================

    public static void garbageCollect()
    {
        System.gc();
    }


    final Image createImage(String name)
    {
        Image im = null;

        // Collect before decoding so freed images return their heap first.
        garbageCollect();

        try
        {
            im = Image.createImage(name);
        }
        catch (Throwable eout)
        {
        }

        // Progress advances even when loading fails. A named sprite load advances it twice, once
        // here and once in createSprite.
        updateLoadingProgress(1);

        garbageCollect();
        return im;
    }
    

    //=================
    //  SPRITES
    //================

    final SpriteM1 createSprite(String name, int width, int height)
    {
        SpriteM1 spr = null;
        Image image = null;

        try
        {
            image = createImage(name);

            // width and height are frame counts across and down. Example: a 96x32 image split 6 by
            // 2 gives 16x16 frames. A missing image or a zero count is caught, and the result is
            // null.
            int FW = image.getWidth() / width;
            int FH = image.getHeight() / height;
            spr = new SpriteM1(image, FW, FH);
        }
        catch (Exception ex)
        {
        }

        updateLoadingProgress(1);
        image = null;
        garbageCollect();

        return spr;
    }

 

    final SpriteM1 createSprite(Image image, int width, int height)
    {
        SpriteM1 spr = null;

        try
        {
            int FW = image.getWidth() / width;
            int FH = image.getHeight() / height;
            spr = new SpriteM1(image, FW, FH);
        }
        catch (Exception ex)
        {
        }

        updateLoadingProgress(1);

        return spr;
    }

    

    final void releaseResources(byte[] indexes)
    {
        // null clears all 52 slots. Otherwise only the listed indexes are cleared, and each must
        // be in 0..51.
        if (indexes == null)
        {
            for (int i = 0; i < 52; i++)
            {
                Game.resImage[i] = null;
            }

            garbageCollect();
        }
        else
        {
            for (int i = 0; i < indexes.length; i++)
            {
                Game.resImage[indexes[i]] = null;
            }

            garbageCollect();
        }
    }


    int getCharsCount(String text, char sym)
    {
        int result = 0;
        int bufferLength = text.length();
        for(int i = 0; i < bufferLength; i++)
            if(text.charAt(i) == sym)
                result++;
        return result;
    }


    // Widens the gaps between words by up to spacesCount extra spaces to justify a line
    String addSpaces(String text, int spacesCount)
    {
        int spaces = spacesCount;
        
        // text must contain at least one space, or this divides by zero. Gap padding is 1 or 2
        // characters. Example: 5 extra spaces over 2 gaps gives 2.
        int space_size = spaces / getCharsCount(text, ' ');
        String space_char = " ";
        if(space_size < 1) space_size = 1;
        if(space_size > 2) space_size = 2;
        if(space_size == 2) space_char = "  ";

        // This overwrites the shared buffer.
        stringBuffer.setLength(0);
        stringBuffer.append(text);
        
        int beginIndex = 0;
        int bufferLength = stringBuffer.length();
        while (beginIndex < bufferLength && spaces > 0)
        {
            if (stringBuffer.charAt(beginIndex) == ' ')
            {
                // The padding goes before the existing space. The index then skips past the
                // inserted characters and the original space, so each gap widens at most once.
                stringBuffer.insert(beginIndex, space_char);
                beginIndex += space_size;

                bufferLength = stringBuffer.length();
                spaces--;
            }
            beginIndex++;
        }

        return stringBuffer.toString();
    }


    // Splits text into lines that fit the given width, breaking at '\n'
    Vector separateText(String text, int width)
    {
        Vector lines = new Vector();
        // The trailing space lets the last word be found by indexOf.
        String itext = text + " ";
        int lineWidth = 0;
        int beginIndex = 0;
        int lastSpaceIndex = 0;
        int spaceIndex;
        
        while((spaceIndex = itext.indexOf(" ", beginIndex)) != -1)
        {
            String word = itext.substring(beginIndex, spaceIndex);
            int wordLength = selectedFont.stringWidth(word);

            int nextSpaceIndex = spaceIndex;
            // Checks for a newline in the text gathered since the last break.
            int newLineIndex = itext.substring(lastSpaceIndex, beginIndex).indexOf('\n');
            
            if (lineWidth + wordLength > width || newLineIndex != -1)
            {
                lineWidth = 0;

                if (newLineIndex != -1)
                {
                    if (newLineIndex > 0)
                    {
                        String lineText = (String) itext.substring(lastSpaceIndex, lastSpaceIndex + newLineIndex);
                        lines.addElement(lineText);
                        lineWidth = selectedFont.stringWidth(itext.substring(lastSpaceIndex + newLineIndex, beginIndex));
                    }
                    else
                        lines.addElement("");

                    lastSpaceIndex += newLineIndex + 1;
                    beginIndex = lastSpaceIndex;
                }
                else
                {
                    //Scan big words
                    if (lastSpaceIndex == beginIndex)
                    {
                        // A word wider than the line goes on a line of its own.
                        lines.addElement(itext.substring(beginIndex, nextSpaceIndex));
                        beginIndex = nextSpaceIndex;
                    }
                    else
                    {
                        if (!itext.substring(lastSpaceIndex, beginIndex).trim().equals(""))
                        {
                            String lineText = (String) itext.substring(lastSpaceIndex, beginIndex);
                            // The padding count is the width left over within hintWidth, measured
                            // in space widths.
                            lineText = addSpaces(lineText, (hintWidth - selectedFont.stringWidth(lineText)) / selectedFont.stringWidth(" "));
                            lines.addElement(lineText);
                        }
                    }
                    lastSpaceIndex = beginIndex;
                }
            }
            else
            {
                // Each word adds its width plus 7 pixels for the gap.
                lineWidth += wordLength + 8 - 1;
                beginIndex = nextSpaceIndex + 1;
            }
        }

        // Flushes the text left after the last break.
        if (!itext.substring(lastSpaceIndex, beginIndex).trim().equals(""))
        {
            lines.addElement((String) (itext.substring(lastSpaceIndex, beginIndex)));
        }

        return lines;
    }
    

    final boolean loadTextResource(String name)
    {
        boolean loaded = false;
        int code;

        stringBuffer.setLength(0);

        try
        {
            InputStream is = this.getClass().getResourceAsStream(name);
            InputStreamReader isr = null;
            isr = new InputStreamReader(is);
            code = isr.read();
            while (code != -1)
            {
                stringBuffer.append((char) code);
                code = isr.read();
            }
            is = null;
            isr = null;
            loaded = true;
            garbageCollect();
        }
        catch (Exception ex)
        {
        }

        // The result is left in the shared buffer for the caller. This step runs even when reading
        // failed, in which case the buffer holds whatever was read before the failure.
        String text = fromUTF8(stringBuffer.toString().getBytes());
        stringBuffer.setLength(0);
        stringBuffer.append(text);

        text = null;
        garbageCollect();

        return loaded;
    }
}
