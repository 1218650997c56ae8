import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas holding static level, collision and hint state, plus helpers that assemble palette
 * PNG images in memory from raw pixel indices.
 */
class Game extends FullCanvas implements Runnable {
    // System vars
    static Enumeration e;
    /**
     * Shared scratch text buffer: prepareHint wraps whatever it holds, and hint and page-number
     * painting overwrite it.
     */
    static final StringBuffer stringBuffer = new StringBuffer();
    static SpriteM1[] sprites = null;
    static Font selectedFont = Game.smallFont;
    int FONT_HEIGHT = selectedFont.getBaselinePosition() + 2;

    // PNG create vars
    static int crc_table[];                              // CRC lookup table
    static int dataptr; // Write position in data
    static int crcfrom; // CRC block start
    static int pngsize; // Size of the created file
    static byte data[];
    static byte[] PNG_header = new byte[]{
        (byte) 0x89, // -119
        (byte) 0x50,            // 'P'
        (byte) 0x4E,            // 'N'
        (byte) 0x47,            // 'G'
        (byte) 0x0d,            // CR
        (byte) 0x0a,            // LF
        (byte) 0x1a,            // EOF
        (byte) 0x0a,            // LF
        (byte) 0x00,            // IHDR chunk length (13)
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x0d,
        (byte) 0x49,            // 'I'
        (byte) 0x48,            // 'H'
        (byte) 0x44,            // 'D'
        (byte) 0x52,            // 'R'
        (byte) 0x00,            // width, low byte set later (0..255)
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,            // height, low byte set later (0..255)
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x08,            // Image depth (8bits)
        (byte) 0x03,            // PNG type(3=pallette)
        (byte) 0x00,            // Compression: 0 = deflate
        (byte) 0x00,            // Filter type
        (byte) 0x00             // Interlace none
    };

    static byte[] PNG_End = new byte[]{
        (byte) 0x00,            // IEND chunk length (0)
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x49,            // 'I'
        (byte) 0x45,            // 'E'
        (byte) 0x4E,            // 'N'
        (byte) 0x44,            // 'D'
        (byte) 0xae,            // IEND CRC
        (byte) 0x42,
        (byte) 0x60,
        (byte) 0x82,
    };

    // Build Pixel Array into PNG Image
    public static final Image pngcreate(int w, int h, int ncolor, byte pixels[], byte rgb[], int transparent, int flip, int shift, int compressed) {
        int i, k,
                p, wh,
                pp, xx, s1, s2;

        // Rotations swap output width and height. The source rows are then h (new) pixels long.
        if (flip > 3) {
            i = w;
            w = h;
            h = i;
        }

        // Exact output size. 29 header bytes, 4 for the IHDR CRC, 12 + 3*ncolor for PLTE, 23 +
        // (w+1)*h for IDAT and 12 for IEND add up to 80 + 3*ncolor + (w+1)*h. For example, w=16,
        // h=16, ncolor=4 gives 80+12+272 = 364.
        pngsize = ncolor * 3 + (w + 1) * h + 80;
        if (transparent > -1) {
            // The tRNS chunk adds 12 bytes of framing plus transparent+1 alpha bytes.
            pngsize += 13 + transparent;
        }

        // Create and fill the array with the pallette file..
        data = new byte[pngsize];              // Create the required size

        for (k = 0; k < PNG_header.length; k++) {
            data[k] = PNG_header[k]; // Add the PNG header
        }

        // Only the low byte of each big-endian width and height field is written, so both must
        // stay within 0..255.
        data[17 + 2] = (byte) w;
        data[17 + 6] = (byte) h;

        dataptr = 17 + 12;
        // The IHDR CRC covers the chunk type and the 13 data bytes, which are 17 bytes from offset
        // 12. Length fields are never part of a CRC.
        writeInt(calc_crc(data, 12, 17));
        writeInt(ncolor * 3);
        crcfrom = dataptr;
        // PNG chunk type "PLTE".
        writeInt(0x504c5445);

        // Save all pallette colours
        for (k = 0; k < ncolor * 3; k++) {
            // Palette entries are taken starting at entry `compressed` of rgb.
            data[dataptr++] = rgb[k + compressed * 3];
        }

        writeInt(calc_crc(data, crcfrom, dataptr - crcfrom));
        if (transparent > -1) {
            writeInt(transparent + 1);
            crcfrom = dataptr;
            // PNG chunk type "tRNS".
            writeInt(0x74524e53);
            // Palette entries below `transparent` are opaque, and entry `transparent` gets alpha
            // 0. Entries after it default to opaque in PNG.
            for (k = 0; k < transparent; k++) {
                data[dataptr++] = (byte) 255;
            }
            data[dataptr++] = (byte) 0;
            writeInt(calc_crc(data, crcfrom, dataptr - crcfrom));
        }

        // Save image data
        wh = (w + 1) * h;
        // 11 = 2 zlib header bytes + 5 stored-block header bytes + 4 Adler-32 bytes.
        writeInt(wh + 11);
        crcfrom = dataptr;
        // PNG chunk type "IDAT".
        writeInt(0x49444154);
        // zlib header 0x78 0xDA. 0x78DA is a multiple of 31, as the zlib check bits require.
        data[dataptr++] = 120;
        data[dataptr++] = (byte) 0x0DA;
        // A single final deflate block of type "stored" (uncompressed). Its length is 16 bits, so
        // wh must not exceed 65535, and 256*255 = 65280 fits.
        data[dataptr++] = 1;
        // The stored-block length is little-endian, unlike the PNG chunk fields.
        data[dataptr++] = (byte) (wh & 0xFF);
        data[dataptr++] = (byte) ((wh >>> 8) & 0xFF);
        // One's complement of the stored block length
        data[dataptr] = (byte) (~data[dataptr - 2]);
        dataptr++;
        data[dataptr] = (byte) (~data[dataptr - 2]);
        dataptr++;
        s1 = 1;
        s2 = 0;
        // p marks the first raw scanline byte, the start of the Adler-32 range.
        p = dataptr;

        // Each output row starts with filter byte 0 (None). A flip value outside 0..5 writes no
        // pixels.
        switch (flip) {
            case 0:                  // no transformation
                k = shift;
                for (i = 0; i < h; i++) {
                    data[dataptr++] = 0;
                    for (xx = 0; xx < w; xx++) {
                        data[dataptr++] = pixels[k++];
                    }
                }
                break;

            case 1:                  // mirror horizontally
                for (i = 0; i < h; i++) {
                    k = i * w + w - 1 + shift;
                    data[dataptr++] = 0;
                    for (xx = 0; xx < w; xx++) {
                        pp = k--;
                        data[dataptr++] = pixels[pp];
                    }
                }
                break;

            case 2:                  // mirror vertically
                for (i = 0; i < h; i++) {
                    k = (h - i - 1) * w + shift;
                    data[dataptr++] = 0;
                    for (xx = 0; xx < w; xx++) {
                        data[dataptr++] = pixels[k++];
                    }
                }
                break;

            case 3:                  // mirror both ways
                for (i = 0; i < h; i++) {
                    // Starts at the last pixel of source row h-1-i.
                    k = (h - i) * w - 1 + shift;
                    data[dataptr++] = 0;
                    for (xx = 0; xx < w; xx++) {
                        pp = k--;
                        data[dataptr++] = pixels[pp];
                    }
                }
                break;

            case 4:             // rotate 90
                // Output row i reads source column i from the bottom source row upward.
                k = (w - 1) * h + shift;
                for (i = 0; i < h; i++) {
                    pp = k + i;
                    data[dataptr++] = 0;
                    for (xx = 0; xx < w; xx++) {
                        data[dataptr++] = pixels[pp];
                        pp -= h;
                    }
                }
                break;

            case 5:             // rotate 270
                // Output row i reads source column h-1-i from the top source row downward.
                k = h + shift - 1;
                for (i = 0; i < h; i++) {
                    pp = k - i;
                    data[dataptr++] = 0;
                    for (xx = 0; xx < w; xx++) {
                        data[dataptr++] = pixels[pp];
                        pp += h;
                    }
                }
                break;
        }

        // Adler-32 checksum of the image data
        for (i = 0; i < wh; i++) {
            s1 += (data[p + i] & 0xff);
            s2 += s1;
            s1 %= 65521;
            s2 %= 65521;
        }

        // Adler-32 is stored with s2 in the high half, big-endian.
        writeInt((s2 << 16) | s1);
        writeInt(calc_crc(data, crcfrom, dataptr - crcfrom));

        // Save the real end of file
        for (k = 0; k < PNG_End.length; k++) {
            data[dataptr++] = PNG_End[k]; // Add the PNG end
        }

        garbageCollect();
        Image I = Image.createImage(data, 0, dataptr);
        garbageCollect();
        data = null;
        garbageCollect();
        return I;
    }

    // Save 32 bit value to data
    public static final void writeInt(long a) {
        // PNG stores all multi-byte fields big-endian.
        data[dataptr++] = (byte) (a >>> 24  & 0xFF);
        data[dataptr++] = (byte) (a >>> 16  & 0xFF);
        data[dataptr++] = (byte) (a >>> 8   & 0xFF);
        data[dataptr++] = (byte) (a         & 0xFF);
    }

    // get the CRC value from a block of data
    public static final long calc_crc(byte[] buf, int sp, int sl) {
        // CRC-32 with inverted start and end values. crc_table must be filled before the first
        // call.
        int b = 0xFFFFFFFF;
        while (--sl >= 0) {
            b = crc_table[(b ^ buf[sp++]) & 0xFF] ^ (b >>> 8);
        }
        // Masks to an unsigned 32-bit value held in a long.
        return (b ^ 0xFFFFFFFF) & 0xFFFFFFFFL;
    }

    // Read a file from res, support: skip and auto size
    public byte[] readFile(String fileName, int SkipBytes, int Size) {
        byte[] data = null;
        try {
            InputStream strm = getClass().getResourceAsStream("/" + fileName);
            strm.skip(SkipBytes);
            // A Size of 0 means a 4-byte big-endian length follows the skipped bytes.
            if (Size == 0) {
                Size = ((strm.read() & 255) << 24) | ((strm.read() & 255) << 16) | ((strm.read() & 255) << 8) | strm.read() & 255;
            }

            data = new byte[Size];
            strm.read(data, 0, data.length);

            strm.close();
            strm = null;
            garbageCollect();
        } catch (Exception e) {
            data = null;
            e.printStackTrace();
            garbageCollect();
        }
        return data;
    }

    // Load all the tiles from bin
    public final Image[] loadTilesFromBin(String a, byte[] rgb) {
        DataInputStream in = null;
        char count = 0;
        char w, h;
        byte[] p;
        Image[] images = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream(a));

            // File format: a count byte, then for each tile a width byte, a height byte and
            // width*height palette indices.
            count = (char) in.readUnsignedByte();
            // The first count slots hold the tiles as stored. Slots count..2*count-1 hold their
            // horizontal mirrors.
            images = new Image[count + count];
            for (int k = 0; k < count; k++) {
                w = (char) in.readUnsignedByte();
                h = (char) in.readUnsignedByte();
                p = new byte[w * h];
                in.read(p, 0, p.length);

                // Get image
                Image temp = null;
                try {
                    // Palette entry 0 is transparent. If this image fails, the slot stays null and
                    // loading continues.
                    temp = pngcreate(w, h, rgb.length / 3, p, rgb, 0, 0, 0, 0);
                } catch (Exception ex) {
                }

                images[k] = temp;

                // Get image mirrored horizontally
                images[k + count] = pngcreate(w, h, rgb.length / 3, p, rgb, 0, 1, 0, 0);

                p = null;
                garbageCollect();

            }

            in.close();
            in = null;
        } catch (Exception e) {
            return null;
        }
        return images;
    }
    static final Random randGenerator;

    static final int getRandomInt(int value) {
        // Java's % keeps the sign, so the result lies in -(value-1)..value-1. A value of 0 throws
        // ArithmeticException.
        return randGenerator.nextInt() % value;
    }

    static final int getRandomUInt(int value) {
        // Result lies in 0..value-1, since the remainder's magnitude is always below value.
        return Math.abs(randGenerator.nextInt() % value);
    }

    static final byte getRandomByte(int value) {
        // The byte cast wraps results above 127.
        return (byte) Math.abs(getRandomInt(value));
    }

    static void vibrate( int duration ) {
    }


    final void stopMusic() {
    }

    static int collisionsWidth, collisionsHeight;
    static byte[][] collisions;
    static int modifiedCollisions[]; // collisions changed during the game
    byte[][] layerFore;
    static Vector hintLines;
    static int hintLinesOnPage, hintPage, hintPages, hintWidth, hintHeight, hintLeft, hintTop, hintBottom;
    static byte[] actionState;
    static int spawnPosX, spawnPosY, squirrelsToCreate, squirrelsToSave;
    static int[] squirrelAbility;
    static int levelTime;
    static int levelWidth, levelHeight,
            levelWidthPx, levelHeightPx;

    static final void resetCollisions() {
        modifiedCollisions = null;
        garbageCollect();
    }

    // ==============================================
    //
    //                   COLLISIONS
    //
    // ==============================================

    static final void initCollisions(final int levelWidthPx, final int levelHeightPx) {
        Game.levelWidthPx = levelWidthPx;
        Game.levelHeightPx = levelHeightPx;
        // Cells are 14 px, rounded to the nearest cell. For example, 100 px gives (100+7)/14 = 7
        // cells, and 14*n px gives exactly n.
        collisionsWidth = (Game.levelWidthPx + 7) / 14;
        collisionsHeight = (Game.levelHeightPx + 7) / 14;

        resetCollisions();

        collisions = new byte[collisionsWidth][collisionsHeight];

        // At most a third of the cells can be recorded as modified.
        modifiedCollisions = new int[(collisionsWidth * collisionsHeight) / 3];
        resetIntsArray( modifiedCollisions);
    }

    static final void setCollision(final int x, final int y, final byte collision) {
    	// Writes outside the grid are ignored.
    	if( x < 0 )	return;
    	if( y < 0 )	return;
    	if( x >= collisionsWidth )	return;
    	if( y >= collisionsHeight )	return;      
        collisions[x][y] = collision;
    }

    static final void modifyCollision(final int x, final int y, final byte collision) {
    	if( x < 0 )	return;
    	if( y < 0 )	return;
    	if( x >= collisionsWidth )	return;
    	if( y >= collisionsHeight )	return;
        collisions[x][y] = collision;
        // The cell index is recorded once per cell, so saveCollisions can store only changed
        // cells.
        addUniqueIntToArray( modifiedCollisions, y * collisionsWidth + x );
    }

    final void removeCollision(final int x, final int y) {
        modifyCollision(x, y, (byte) 0);        
        // Cliff markers depend on the neighbouring cells, so they are recomputed after every
        // removal.
        updateClifCollisions();
    }

    static final byte getCollision(final int x, final int y) {
    	// Cells outside the grid read as 10.
    	if( x < 0 )	return 10;
    	if( y < 0 )	return 10;
    	if( x >= collisionsWidth )	return 10;
    	if( y >= collisionsHeight )	return 10;
        return collisions[x][y];

    }

    /**
     * True when the cell at row y and the one below are both 0. Columns outside the grid and rows
     * at or past the bottom give false. y must not be negative.
     */
    final boolean isPit(final int x, final int y) {
        if (x < 0) {
            return false;
        }
        if (x > collisionsWidth - 1) {
            return false;
        }

        byte depth = 0;
        for (int i = y; i < collisionsHeight; ++i) {
            if (depth >= 2) {
                break;
            }
            byte collision = collisions[x][i];
            if (collision != (byte) 0) {
                break;
            }
            ++depth;
        }

        return (depth >= 2);
    }

    /**
     * For a solid cell (1 or 2) with empty space above and an empty side neighbour, marks the cell
     * diagonally above that neighbour with 3. This happens only when none of the three cells below
     * the neighbour are 1, 2 or 4. These marks bypass modifiedCollisions and are not saved.
     */
    final void updateClifCollisions() {
        
        for (int x = 0; x < collisionsWidth; ++x) {
             // y stops at height-3, so y+3 stays inside the grid.
             for (int y = 1; y < collisionsHeight - 2; ++y) {
                if (collisions[x][y - 1] == (byte) 0) {
                    byte cell = collisions[x][y];
                    if (cell == (byte) 1 || cell == (byte) 2) {
                        if (x > 0 && collisions[x - 1][y] == 0) {
                            boolean blocked = false;
                            for (int by = 1; by <= 3 && blocked == false; ++by) {
                                byte field = collisions[x - 1][y + by];
                                if (field == (byte) 1 || field == (byte) 2 || field == (byte) 4) { 
                                    blocked = true;
                                }
                            }
                            if (blocked == false && collisions[x - 1][y - 1] == 0) {
                                collisions[x - 1][y - 1] = (byte) 3;
                            }
                        }
                        if (x < collisionsWidth - 1 && collisions[x + 1][y] == 0) {
                            boolean blocked = false;
                            for (int by = 1; by <= 3 && blocked == false; ++by) {
                                byte field = collisions[x + 1][y + by];
                                if (field == (byte) 1 || field == (byte) 2 || field == (byte) 4) { 
                                    blocked = true;
                                }
                            }
                            if (blocked == false && collisions[x + 1][y - 1] == 0) {
                                collisions[x + 1][y - 1] = (byte) 3;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Format: an entry count, then an int cell index and a byte value per entry. Write errors are
     * silently dropped.
     */
    static final void saveCollisions(final DataOutputStream out) {
        try {
        	int size = intsInArray( modifiedCollisions );
            out.writeInt(size);
            for (int i = 0; i < size; ++i) {
                final int index = intInArray( modifiedCollisions, i );
                out.writeInt(index);
                final int y = index / collisionsWidth;
                final int x = index % collisionsWidth;
                out.writeByte(collisions[x][y]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Must run after loadLevel for the same level, because the indices are decoded with the
     * current collisionsWidth. modifyCollision re-records each cell, so the next save includes it
     * again.
     */
    final void loadCollisions(final DataInputStream in) {
        try {
            int size = in.readInt();
            for (int i = 0; i < size; ++i) {
                int index = in.readInt();                
                int y = index / collisionsWidth;
                int x = index % collisionsWidth;
                modifyCollision(x, y, in.readByte());                
                // Cleared cells also reset their tile.
                if( collisions[x][y] == 0 ) {
                	resetTile( x, y );
                }
            }
        } catch (Exception e) {
        }
    }   

    final void releaseLevel() {
        layerFore = null;

        garbageCollect();
    }

    final void updateLoadingProgress() {
    }

    /**
     * Reads resource "/<n>.b". Any read error ends loading silently, leaving whatever was set so
     * far.
     */
    final void loadLevel(final int levelNumber) {
        try {
            releaseLevel();
            InputStream fileIn = getClass().getResourceAsStream("/" + levelNumber + ".b");
            DataInputStream in = new DataInputStream(fileIn);

            final int numLayers = in.readChar();
            levelWidth = in.readChar();
            levelHeight = in.readChar();

            initCollisions(levelWidth * 14, levelHeight * 14);

                for (int i = 0; i < numLayers; ++i) {
                    updateLoadingProgress();
                    in.readChar(); // layer id
                    // layers are handled in file order
                    switch (i) {
                        case 0: { //gfxInfo:
                            // Skips one char before the tiles. Tiles are stored column by column,
                            // and only the low byte of each char is kept.
                            in.readChar();
                            layerFore = new byte[levelWidth][levelHeight];

                            for (int l = 0; l < levelWidth; ++l) {
                                for (int j = 0; j < levelHeight; ++j) {
                                    char tile = in.readChar();
                                    layerFore[l][j] = (byte) tile;
                                }
                            }
                            break;
                        }

                        case 1: { //collisionMap:
                            int maxX = levelHeight;
                            int maxY = levelWidth;

                            // Unlike the tile layer, collisions are stored row by row.
                            for (int j = 0; j < maxX; ++j) {
                                for (int l = 0; l < maxY; ++l) {
                                    if (((j * l) % 20) == 0) {
                                        updateLoadingProgress();
                                    }

                                    byte data = in.readByte(); // read bit field
                                    setCollision(l, j, data);
                                }
                            }
                            break;
                        }

                        case 2: { //gameInfo:
                            final int gameInfoSize = (int) in.readShort();
                            // With several records, the last one wins.
                            for (int l = 0; l < gameInfoSize; ++l) {

                                squirrelsToCreate = (byte) in.readChar();
                                squirrelsToSave = (byte) in.readChar();
                                // Stored value times 1000. For example, 90 becomes 90000.
                                levelTime = in.readChar() * 1000;
                                spawnPosX = in.readInt();
                                spawnPosY = in.readInt();
                            }

                            // Bonuses
                            final short bonusCout = in.readShort();
                            for (int l = 0; l < bonusCout; ++l) {
                                int type = (int) in.readChar();
                                int subType = (int) in.readChar();
                                int xPos = in.readInt();
                                int yPos = in.readInt();
                                createBonus( xPos, yPos, type, subType );
                            }

                            // Abilities
                            final short abilitiesCout = in.readShort();
                            for (int l = 0; l < abilitiesCout; ++l) {
                                int type = (int) in.readChar();
                                int subType = (int) in.readChar();
                                // squirrelAbility must already hold an entry for every type in the
                                // file.
                                squirrelAbility[type] = (byte) subType;
                            }

                            // Actions
                            final short acctionCount = in.readShort();
                            for (int l = 0; l < acctionCount; ++l) {
                                char action = in.readChar();
                                int xPos = in.readInt();
                                int yPos = in.readInt();
                                int id = createAction(xPos, yPos, (char)action, (byte)1);
                                // actionState must already cover every id createAction returns.
                                actionState[id] = (byte) 1;
                            }

                            break;
                        }

                    }
                }

        } catch (Exception ex) {
        }
    }


    final void prepareHint( int hintHeigth) {
        hintLines = null;
        garbageCollect();

        // Wrap width is 122 - (128 - hintWidth) = hintWidth - 6. For example, hintWidth 120 wraps
        // at 114 px.
        int right = 128 - hintWidth;

        int lineHeight = FONT_HEIGHT + 1;
        // One line is held back. hintHeigth must give at least 2 line heights, or the page count
        // below divides by zero.
        hintLinesOnPage = ( hintHeigth / lineHeight ) - 1;
        hintLines = separateText(stringBuffer.toString(), 
                                    122 - right 
                                );
        // Ceiling division. For example, 7 lines at 3 per page gives 3 pages.
        hintPages = hintLines.size() / hintLinesOnPage + ((hintLines.size() % hintLinesOnPage) > 0 ? 1 : 0);
        hintPage = 0;
    }

    final void releaseHintData() {
        stringBuffer.setLength(0);
        hintLines = null;
        garbageCollect();
    }

    final void prepareHintFromFile(String path, int hintHeight) {
        loadTextResource( path );
        prepareHint( hintHeight);
    }

    void paintFrame(Graphics g, int posY, int height) {
        g.setColor(0x00FFFFFF);
        // Spans x -2..127, so only the top and bottom white edges show on the 128 px screen.
        g.fillRect(-2, posY, 130, height);
        g.setColor(0x00D4003B);
        g.fillRect(-2, posY + 2, 130, height - 5);
        g.setColor(0x00D4003B);
        g.drawRect(-2, posY + 2, 130, height - 5);
    }
    void paintHintFrame(Graphics g, int h) {
        hintHeight = h;

        // Centred on the 128 px screen, then lifted half a font height.
        hintTop = (128 - hintHeight) / 2;
        g.setClip(0, 0, 128, 128);
        int y = hintTop - (FONT_HEIGHT / 2);
        hintBottom = y + hintHeight;
        paintFrame(g, y, hintHeight);
    }

    void paintHintLines(Graphics g, int yOffset) {
        int startLineId = hintPage * hintLinesOnPage;
        int lines = hintLines.size();        
        final int lineHeight = FONT_HEIGHT + 1;
        g.setClip(0, 0, 128, 128);
        g.setColor(0xFFFFFF);
        for (int i = startLineId; i < lines; ++i) {
            if (i >= (startLineId + hintLinesOnPage)) {
                break;
            }
            stringBuffer.setLength(0);
            stringBuffer.append((String) hintLines.elementAt(i)); 

            // Width is measured before any "#" prefix is removed, so prefixed lines centre by
            // their full text.
            int textWidth = selectedFont.stringWidth(stringBuffer.toString());
            int textOffset = 0;
            int textHeightOffset = 0;

            if (stringBuffer.length() != 0) {
                // "#<digit>" prefix: line starts with an icon frame
                if (stringBuffer.charAt(0) == '#') {                    
                    // The digit after "#" selects the frame of sprite 43. Such lines need at least
                    // two characters.
                    char ch = stringBuffer.charAt(1);
                    stringBuffer.delete(0, 2);
                    g.setColor(0x510F25);
                    g.fillRect(0, hintTop + yOffset + ((i - startLineId) * lineHeight) - 1, 128, lineHeight );
                    g.setColor(0xFFFFFF);
                    sprites[43].setFrame( ch - (char)0x30 );
                    sprites[43].setPosition( hintLeft + ((hintWidth - textWidth) / 2), hintTop + yOffset + ((i - startLineId) * lineHeight) - (16 - lineHeight) );
                    sprites[43].paint(g);
                    // Text is pushed right past the 16 px icon.
                    textOffset += (17);
                    g.setClip(0, 0, 128, 128);
                }
                drawString(stringBuffer.toString(), hintLeft + ((hintWidth - textWidth) / 2) + textOffset, hintTop + yOffset + ((i - startLineId) * lineHeight), g);
                yOffset = yOffset + textHeightOffset;
            }
        }
    }

    void paintHintPageNumbers(Graphics g) {
        // A page counter such as "2/5" appears only when there is more than one page.
        if (hintPages > 1) {
            stringBuffer.setLength(0);
            stringBuffer.append(hintPage + 1);
            stringBuffer.append("/");
            stringBuffer.append(hintPages);
            paintRightButton(g, stringBuffer.toString());
        }
    }
}
