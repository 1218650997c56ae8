import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Game extends FullCanvas implements Runnable {

    static Image[] resImage = new Image[52];
    static int sprMenuBordersHeight;
    static int sprMenuBordersHeight2;

    // <editor-fold defaultstate="collapsed" desc=" Strings storage ">
    Hashtable hashedStrings = new Hashtable();
    // selected font
    static Font selectedFont = smallFont;
    /**
     * The line height is the font baseline plus 2 pixels of spacing.
     */
    int FONT_HEIGHT = selectedFont.getBaselinePosition() + 2;

    /**
     * The resource holds an int count, then that many key/value pairs as writeUTF strings. The
     * scan is linear and the first matching key wins. The value is trimmed. A missing key, a
     * missing resource or a read error all give null.
     */
    final String getString(String str) {
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream("/s.b");
            DataInputStream dis = new DataInputStream(is);
            int count = dis.readInt();
            for (; count > 0; count--) {
                String registerKey = dis.readUTF();
                String registerValue = dis.readUTF();
                if (registerKey.equals(str)) {
                    return registerValue.trim();
                }
            }
        } catch (Throwable e) {
        } finally {
            try {
                is.close();
            } catch (Throwable t1) {
            }
        }
        return null;
    }

    /**
     * Results are cached per key, so the resource is read at most once for each key found.
     */
    final String getHashedString(String str) {
        String gotStr;
        if (hashedStrings.containsKey(str)) {
            gotStr = (String) hashedStrings.get(str);
        } else {
            gotStr = getString(str);
            hashedStrings.put(str, gotStr);
        }
        return gotStr;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Sound playback ">
    void playSoundTest()                  {}
    void playMusic_LevelCompleted()     {}
    void playMusic_LevelStarted()       {}
    void playMusic_LevelFailed()        {}
    void playMusic_MainMenu()           {}
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc=" Fonts rendering ">
    static final void initFont() {
    }

    static final void setFont(Graphics g, Font newFont) {
        selectedFont = newFont;
        g.setFont(selectedFont);
    }

    static final void drawString(String s, int x, int y, Graphics g) {
        int ofsY = 0;
        int col = g.getColor();
        // shadow one pixel below the text
        g.setColor(0x770B2C);
        // The shadow is drawn first so the main text overlaps it. The caller's color is restored
        // for the main text.
        g.drawString(s, x, y + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(col);
        g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
    }

    final void drawCenterString(String s, int y, Graphics g, Canvas c) {
        // Text is centered in the clip. With clip x 0, width 128 and a text width of 40, x comes
        // out as 44.
        drawString(s, g.getClipX() + (g.getClipWidth() - selectedFont.stringWidth(s)) / 2, y, g);
    }

    final void drawCenterString2(String s, int y, Graphics g, Canvas c) {
        // Here the clip x is added before halving. With clip x 0, canvas width 128 and a text
        // width of 40, x is again 44, but a non-zero clip x moves the text by only half of it.
        drawString(s, (g.getClipX() + c.getWidth() - selectedFont.stringWidth(s)) / 2, y, g);
    }

    final void drawLeftString(String s, int y, Graphics g, Canvas c) {
        drawString(s, g.getClipX() + 3, y, g);
    }

    final void drawLeftButton(String s, Graphics g, Canvas c) {
        // The bottom edge is taken as y = 128. With FONT_HEIGHT 12, the text top is at 113.
        drawLeftString(s, 128 - FONT_HEIGHT - 3, g, c);
    }

    final void drawRightString(String s, int y, Graphics g, Canvas c) {
        drawString(s, g.getClipX() + g.getClipWidth() - selectedFont.stringWidth(s) - 3, y, g);
    }

    final void drawRightButton(String s, Graphics g, Canvas c) {
        drawRightString(s, 128 - FONT_HEIGHT - 3, g, c);
    }

    final void drawNumbers(String s, int x, int y, Graphics g) {
        // resImage[50] holds the strip of glyphs "0123456789/:"
        Image im = resImage[50];
        // The strip holds 12 equal cells. A 72-pixel-wide strip gives 6-pixel glyphs.
        int chw = resImage[50].getWidth() / 12;
        int chh = resImage[50].getHeight();
        for (int c = 0; c < s.length(); c++) {
            // Characters outside the strip advance x by 3 pixels and draw nothing.
            int chp = "0123456789/:".indexOf(s.charAt(c));
            if (chp < 0) {
                x += 3;
                continue;
            }
            // Clipping to one cell and shifting the strip left by chp*chw shows just that glyph. A
            // '3' is drawn from x-18 with 6-pixel cells. The clip stays on the last cell
            // afterwards.
            g.setClip(x, y, chw, chh);
            g.drawImage(im, x - chp * chw, y, Graphics.TOP | Graphics.LEFT);
            x += chw + 1;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" UTF-8 decoding ">
    String fromUTF8(byte[] utf8) {
        int len = utf8.length;
        // Each char uses at least one byte, so the byte length is enough room.
        char ch[] = new char[len];
        int length = 0;
        int i = 0;
        while (i < len) {
            int a = utf8[i++] & 0xff;
            if (a >= 0x80) {
                // Any lead byte from 0x80 up to 0xDF is read as a two-byte sequence. C3 A9 gives
                // ((0x03)<<6)|0x29 = 0xE9.
                if (a < 0xe0) {
                    a = ((a & 0x1f) << 6) | (utf8[i++] & 0x3f);
                } else {
                    // Lead bytes from 0xE0 up are read as three-byte sequences. Only the low four
                    // bits of the lead byte are kept.
                    a = ((a & 0xf) << 12) | ((utf8[i++] & 0x3f) << 6);
                    a |= utf8[i++] & 0x3f;
                    // skip the byte order mark
                    if (a == '\ufeff') {
                        continue;
                    }
                }
            }
            ch[length++] = (char) a;
        }
        String s = new String(ch, 0, length);
        return s;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Texts with hyphenation ">
    static Vector hintLines;
    static int hintLinesOnPage;
    static int hintPage, hintPages;
    static boolean hintVisible;
    static int hintWidth;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Environment ">
    static boolean resourcesLoaded = false;
    static boolean gameStarted;
    static boolean fastTime;
    static int level;
    static boolean refreshStatus;

    static int mode;
    static int modeDelay = 3000;  // intro delay
    Thread mainThread;

    public void run() {
        // The loop runs only while this thread is mainThread, so assigning a new thread or null to
        // mainThread ends this one.
        while (mainThread == Thread.currentThread()) {
            Thread.yield();
            
            Display d = Display.getDisplay(X.singleton);
            // No tick work is done while another displayable is shown.
            if (d.getCurrent() != this) {
                continue;
            }
            
            switch (mode) {

                case 1:
                    // There is no sleep here, so each pass takes 40 off the counter. The 3000
                    // start leaves 75 passes before mode 17.
                    if (modeDelay > 0) {
                        modeDelay -= 40;
                    } else {
                        mode = 17;
                        loadMenuResources();
                        modeDelay = 0;
                        repaint();
                    }
                    break;

                case 2:
                    updateParticles();
                    if (activeParticles() == 0) {
                        mode = 17;
                    }
                    repaint();
                    break;

                case 3:
                    // main menu: animate the arrows only while they are moving
                    if (leftArrowOfs == 0 && rightArrowOfs == 0) {
                        break;
                    }
                    if (leftArrowOfs != 0) {
                        leftArrowOfs++;
                    }
                    if (rightArrowOfs != 0) {
                        rightArrowOfs++;
                    }
                    repaint();
                    break;

                case 4:
                    if (leftArrowOfs != 0) {
                        leftArrowOfs++;
                    }
                    if (rightArrowOfs != 0) {
                        rightArrowOfs++;
                    }
                    repaint();
                    break;

                case 5:
                    processGame();
                    repaint();
                    break;

                case 6:
                case 13:
                case 14:
                case 15:
                case 16:
                case 19:
                    repaint();
                    break;

                case 17:
                    if (!resourcesLoaded) {
                        playMusic_MainMenu();
                        loadInitialResources();
                    }
                    if (modeDelay > 0) {
                        modeDelay -= 40;
                    } else {
                        mainMenu();
                        // This skips the lastRun update for the pass that enters the menu.
                        continue;
                    }
                    break;

            }

            lastRun = System.currentTimeMillis();
        }
    }

    private static long lastRun = 0;
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc=" Key handling ">
    static int gameKey = 9999;
    static int keyStates = 0;
    static int lastKeyStates = 0;
    static boolean keyDown = false;
    static int actualKeyCode = 0;
    static boolean key_left, key_right, key_up, key_down, key_fire, key_fn1, key_fn2;
    static boolean key_num0, key_num1, key_num2, key_num3, key_num4;
    static boolean key_num5, key_num6, key_num7, key_num8, key_num9;
    int leftArrowOfs = 0;
    int rightArrowOfs = 0;

    static final void updateKeys(int kCode) {
        // -6 and -7 are the soft keys
        key_fn1 = keyDown && Math.abs(kCode) == Math.abs(-6);
        key_fn2 = keyDown && Math.abs(kCode) == Math.abs(-7);
        key_fire = keyDown && ((kCode == Canvas.KEY_NUM5) || (gameKey == Canvas.FIRE));
        key_left = keyDown && ((kCode == Canvas.KEY_NUM4) || (gameKey == Canvas.LEFT));
        key_right = keyDown && ((kCode == Canvas.KEY_NUM6) || (gameKey == Canvas.RIGHT));
        key_up = keyDown && ((kCode == Canvas.KEY_NUM2) || (gameKey == Canvas.UP));
        key_down = keyDown && ((kCode == Canvas.KEY_NUM8) || (gameKey == Canvas.DOWN));
        key_num0 = keyDown && (kCode == Canvas.KEY_NUM0);
        key_num1 = keyDown && (kCode == Canvas.KEY_NUM1);
        key_num2 = keyDown && (kCode == Canvas.KEY_NUM2);
        key_num3 = keyDown && (kCode == Canvas.KEY_NUM3);
        key_num4 = keyDown && (kCode == Canvas.KEY_NUM4);
        key_num5 = keyDown && (kCode == Canvas.KEY_NUM5);
        key_num6 = keyDown && (kCode == Canvas.KEY_NUM6);
        key_num7 = keyDown && (kCode == Canvas.KEY_NUM7);
        key_num8 = keyDown && (kCode == Canvas.KEY_NUM8);
        key_num9 = keyDown && (kCode == Canvas.KEY_NUM9);
    }

    static final void invalidateKeys() {
        // 9999 matches no key code or game action, so every key flag comes out false even while
        // keyDown is still true.
        actualKeyCode = 9999;
        gameKey = 9999;
        updateKeys(actualKeyCode);
    }

    /**
     * Setting gameKey to 9999 clears the joystick-mapped flags, so the later handlers in the same
     * press don't act on that direction or fire again. Numeric keys are still recomputed by each
     * handler's own updateKeys call.
     */
    final void keyReleasedHandled() {
        invalidateKeys();
        repaint();
    }

    void keyPressed_Game(int keyCode) {
        
        updateKeys(keyCode);

        switch (mode) {
            case 5:

                // While a hint is shown, it takes every key and no movement is recorded.
                if (hintVisible) {
                    if (key_down) {
                        if (hintPage < hintPages - 1) {
                            hintPage++;
                            keyReleasedHandled();
                        }
                    } else if (key_up) {
                        if (hintPage > 0) {
                            hintPage--;
                            keyReleasedHandled();
                        }
                    } else if (key_fire) {
                        releaseHintData();
                        hintVisible = false;
                        refreshStatus = true;
                    }
                    break;
                }
                
                if (keyCode == Canvas.KEY_NUM9) {
                    // Bits are 0x02 up, 0x04 left, 0x20 right and 0x40 down. A diagonal sets its
                    // two bits and clears the opposite pair, so opposite directions are never held
                    // together.
                    keyStates |= 0x40 | 0x20;
                    keyStates &= ~(0x04 | 0x02);
                } else if (keyCode == Canvas.KEY_NUM3) {
                    keyStates |= 0x02 | 0x20;
                    keyStates &= ~(0x04 | 0x40);
                } else if (keyCode == Canvas.KEY_NUM7) {
                    keyStates |= 0x40 | 4;
                    keyStates &= ~(0x20 | 0x02);
                } else if (keyCode == Canvas.KEY_NUM1) {
                    keyStates |= 0x02 | 0x04;
                    keyStates &= ~(0x40 | 0x20);
                } else if (keyCode == Canvas.KEY_NUM8 || gameKey == Canvas.DOWN) {
                    keyStates |= 0x40;
                } else if (keyCode == Canvas.KEY_NUM2 || gameKey == Canvas.UP) {
                    keyStates |= 0x02;
                } else if (keyCode == Canvas.KEY_NUM4 || gameKey == Canvas.LEFT) {
                    keyStates |= 0x04;
                    keyStates &= ~0x20;
                } else if (keyCode == Canvas.KEY_NUM6 || gameKey == Canvas.RIGHT) {
                    keyStates |= 0x20;
                    keyStates &= ~0x04;
                } else if (keyCode == Canvas.KEY_NUM5 || gameKey == Canvas.FIRE) {
                    // Fire adds to the state rather than setting a bit.
                    keyStates += 0x100;
                }
                

                if ((keyCode == Canvas.KEY_STAR)) {
                    fastTime = !fastTime;
                    refreshStatus = true;
                    break;
                }

                if (key_fn1 || key_fn2) {
                    ingameMenu();
                    break;
                }

                break;

            case 6:
            case 16:
                if (key_fn2 || key_fire) {
                    // Level 24 is treated as the last level. The saves are deleted and the ending
                    // text is laid out in the height left below the ending image.
                    if (level < 24) {
                        prepareGame();
                    } else {
                        deleteSavedGame("B");
                        deleteSavedGame("C");
                        imgEnding = createImage("/e.png");
                        prepareHintFromFile("/cng.d", 128 - imgEnding.getHeight() - sprMenuBordersHeight);
                        mode = 15;
                    }
                    repaint();
                }
                break;

            case 14:
                if (key_fire) {
                    refreshStatus = true;
                    mode = 5;
                    // Resuming from this screen also saves to "B".
                    saveGame("B");
                    keyReleasedHandled();
                }
                break;

            case 15:

                if (key_down) {
                    if (hintPage < hintPages - 1) {
                        hintPage++;
                        keyReleasedHandled();
                    }
                } else if (key_up) {
                    if (hintPage > 0) {
                        hintPage--;
                        keyReleasedHandled();
                    }
                }

                if (key_fn1 || key_fire) {
                    imgEnding = null;
                    garbageCollect();
                    mainMenu();
                    // The continue item is selected only if a game exists, otherwise new game.
                    selectedMenuItem = gameStarted ? 0 : 1;
                }
                break;
        }
    }

    void keyReleased_Game(int keyCode) {
        updateKeys(keyCode);
    }
    // </editor-fold>
    
    protected void keyPressed(int keyCode) {
        keyDown = true;
        actualKeyCode = keyCode;
        gameKey = 9999;
        // Soft keys are kept out of getGameAction so a soft key never also counts as a direction
        // or fire. All three handlers below see every press in this order, each acting only in its
        // own modes, so a mode set by an earlier handler is already visible to the later ones.
        if (Math.abs(actualKeyCode) != Math.abs(-6) && Math.abs(actualKeyCode) != Math.abs(-7)) {
            gameKey = getGameAction(actualKeyCode);
        }
        keyPressed_Splash(actualKeyCode);
        keyPressed_Menu(actualKeyCode);
        keyPressed_Game(actualKeyCode);
    }

    // <editor-fold defaultstate="collapsed" desc=" Input handling ">
    void keyPressed_Splash(int keyCode) {
        switch (mode) {
            case 1:
            case 17:
                updateKeys(keyCode);
                if (key_fire) {
                    modeDelay = 0;
                }
                break;
            case 20:
                if (Math.abs(keyCode) == Math.abs(-6)) {
                    saveSettings();
                    mode = 1;
                    modeDelay = 3000;
                    playMusic_MainMenu();
                }
                // The right soft key skips the music and forces the next screen to paint at once.
                if (Math.abs(keyCode) == Math.abs(-7)) {
                    saveSettings();
                    mode = 1;
                    modeDelay = 3000;
                    repaint();
                    serviceRepaints();
                }
                keyReleasedHandled();
                // Only the two soft keys move to mode 1, and only then is the main thread started.
                // Any other key leaves mode 20 and starts no thread.
                if (mode == 1) {
                    mainThread = new Thread(this);
                    mainThread.start();
                }
                break;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Menus ">
    static Enumeration e;
    static int selectedMenuItem, prevSelectedMenuItem, menuItemsCount, ingameMenuItemsCount;
    static Image imgEnding;

    protected void enterMenuItem() {

    
        if (selectedMenuItem == 0) {
            // Mode 21 is painted synchronously by serviceRepaints before the slow resource loading
            // starts, so that screen stays visible while loading.
            mode = 0;
            mode = 21;
            repaint();
            serviceRepaints();
            releaseMenuResources();
            loadGameResources();
            loadGame("B");
        }

        if (selectedMenuItem == 1) {
            mode = 0;
            mode = 21;
            repaint();
            serviceRepaints();
            releaseMenuResources();
            loadGameResources();
            newGame();
        } else if (selectedMenuItem == 2) {
            // The page height is what remains of 128 after the menu borders.
            prepareHintFromFile("/ins.d", 128 - (2 * sprMenuBordersHeight + sprMenuBordersHeight2));
            mode = 11;
        } else if (selectedMenuItem == 3) {
            hintLines = null;
            garbageCollect();
            hintLines = new Vector();
            
            int hintHeight = 128 - (2 * sprMenuBordersHeight + sprMenuBordersHeight2);
            int lineSpace = 1;
            int lineHeight = FONT_HEIGHT + lineSpace;
            int linesH = hintHeight;
            int endX = 128 - hintWidth;
            // One line per page is held back. With hintHeight 100 and FONT_HEIGHT 12, lineHeight
            // is 13, so 100/13 = 7 and 6 lines fit per page.
            hintLinesOnPage = (linesH / lineHeight) - 1;

            hintLines.addElement("Easter Nightmare");
            hintLines.addElement("(c)2009");
            hintLines.addElement("");
            hintLines.addElement("Developed by");
            hintLines.addElement("Northwind Studio");
            hintLines.addElement("www.northwind.example");

            // This is a ceiling division. 6 lines at 6 per page give 1 page, and 7 lines give 2.
            hintPages = (hintLines.size() / hintLinesOnPage) + ((hintLines.size() % hintLinesOnPage) > 0 ? 1 : 0);
            hintPage = 0;
            mode = 12;
        } else if (selectedMenuItem == 4) {
            mode = 0;
            X.quitApp();
        }
    }

    protected void enterIngameMenuItem() {
        if (selectedMenuItem == 0) {
            mode = 5;
        }
        // Item 1 restarts the level, and item 2 saves to "B" before returning to the menu.
        if (selectedMenuItem == 1) {
            prepareGame();
        }
        if (selectedMenuItem == 2) {
            saveGame("B");
            stopMusic();
            mainMenu();
        }
    }

    void keyPressed_Menu(int keyCode) {
        updateKeys(keyCode);
        switch (mode) {
            case 3:
                // the first item (continue) is only offered once a game was started
                if (key_left) {
                    leftArrowOfs = -3;
                    prevSelectedMenuItem = selectedMenuItem;
                    // The lowest item is 0 (continue) only after a game was started, otherwise 1.
                    // Moving left from the lowest item wraps to the last one.
                    if (selectedMenuItem > (gameStarted ? 0 : 1)) {
                        selectedMenuItem--;
                    } else {
                        selectedMenuItem = menuItemsCount - 1;
                    }
                    keyReleasedHandled();
                } else if (key_right) {
                    rightArrowOfs = -3;
                    prevSelectedMenuItem = selectedMenuItem;
                    if (selectedMenuItem < menuItemsCount - 1) {
                        selectedMenuItem++;
                    } else {
                        // Wrapping right goes back to the same lowest item as above.
                        selectedMenuItem = (gameStarted ? 0 : 1);
                    }
                    keyReleasedHandled();
                } else if (key_fire) {
                    enterMenuItem();
                    // Mode 0 is set just before quitting, and then the key state is left as it is.
                    if (mode != 0) {
                        keyReleasedHandled();
                    }
                }
                break;

            case 4:
                if (key_left) {
                    leftArrowOfs = -3;
                    prevSelectedMenuItem = selectedMenuItem;
                    if (selectedMenuItem > 0) {
                        selectedMenuItem--;
                    } else {
                        selectedMenuItem = ingameMenuItemsCount - 1;
                    }
                    keyReleasedHandled();
                } else if (key_right) {
                    rightArrowOfs = -3;
                    prevSelectedMenuItem = selectedMenuItem;
                    if (selectedMenuItem < ingameMenuItemsCount - 1) {
                        selectedMenuItem++;
                    } else {
                        selectedMenuItem = 0;
                    }
                    keyReleasedHandled();
                } else if (key_fire) {
                    enterIngameMenuItem();
                    if (mode != 0) {
                        keyReleasedHandled();
                    }
                }
                break;

            case 11:
                if (key_down) {
                    if (hintPage < hintPages - 1) {
                        hintPage++;
                        keyReleasedHandled();
                    }
                } else if (key_up) {
                    if (hintPage > 0) {
                        hintPage--;
                        keyReleasedHandled();
                    }
                } else if (key_fire || key_fn1) {
                    releaseHintData();
                    // The instructions item stays selected on return, and the credits item does
                    // the same below.
                    selectedMenuItem = 2;
                    mainMenu();
                    keyReleasedHandled();
                }
                break;

            case 12:
                if (key_down) {
                    if (hintPage < hintPages - 1) {
                        hintPage++;
                        keyReleasedHandled();
                    }
                } else if (key_up) {
                    if (hintPage > 0) {
                        hintPage--;
                        keyReleasedHandled();
                    }
                } else if (key_fire || key_fn1) {
                    releaseHintData();
                    selectedMenuItem = 3;
                    mainMenu();
                    keyReleasedHandled();
                }
                break;
        }
    }

    protected void keyReleased(int keyCode) {
        gameKey = 9999;
        // This snapshot is taken before any bit is cleared, so it holds the state as it was while
        // the key was still down.
        lastKeyStates = keyStates;
        if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) {
            gameKey = getGameAction(keyCode);
        }
        // Diagonal keys clear both of their bits. Every branch ends with keyDown false, including
        // keys with no bit.
        if (keyCode == Canvas.KEY_NUM9) {
            keyStates &= ~(0x40 | 0x20);
            keyDown = false;
        } else if (keyCode == Canvas.KEY_NUM3) {
            keyStates &= ~(0x02 | 0x20);
            keyDown = false;

        } else if (keyCode == Canvas.KEY_NUM7) {
            keyStates &= ~(0x40 | 4);
            keyDown = false;
        } else if (keyCode == Canvas.KEY_NUM1) {
            keyStates &= ~(0x02 | 0x04);
            keyDown = false;
        } else if (keyCode == Canvas.KEY_NUM8 || gameKey == Canvas.DOWN) {
            keyStates &= ~0x40;
            keyDown = false;
        } else if (keyCode == Canvas.KEY_NUM2 || gameKey == Canvas.UP) {
            keyStates &= ~0x02;
            keyDown = false;
        } else if (keyCode == Canvas.KEY_NUM4 || gameKey == Canvas.LEFT) {
            keyStates &= ~0x04;
            keyDown = false;
        } else if (keyCode == Canvas.KEY_NUM6 || gameKey == Canvas.RIGHT) {
            keyStates &= ~0x20;
            keyDown = false;
        } else if (keyCode == Canvas.KEY_NUM5 || gameKey == Canvas.FIRE) {
            keyStates &= ~0x100;
            keyDown = false;
        } else {
            keyDown = false;
        }
        keyReleased_Game(keyCode);
    }
    // </editor-fold>

}
