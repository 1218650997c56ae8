import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;

class Game extends FullCanvas implements Runnable {

    static SpriteM1[] sprites;
    static int sprMenuBordersHeight;
    static int imgSelectorWidth;
    static int imgSelectorHeight;
    static SpriteM1[] spritesMirr;
    /**
     * Initialised per instance from the static selectedFont, so Game.selectedFont must be set
     * before any Game is constructed. The result is the baseline position plus 2 pixels.
     */
    int FONT_HEIGHT = Game.selectedFont.getBaselinePosition() + 2;
    static int mode;
    static int hintLinesOnPage;
    static int hintTop;
    // an action slot whose actionX is -1979 is free
    static int actionX[];
    static int actionY[];
    static int actionX1[];
    static int actionY1[];
    static int actionX2[];
    static int actionY2[];
    static byte actionDir[];
    static char actionType[];
    static byte actionFrame[];
    static byte actionSwitch[];
    static byte actionObject[];
    static byte actionState[];
    static SpriteM1[] sprAction;
    static byte sprActionWidth[];
    static byte sprActionHeight[];
    // a squirrel slot whose squirrelPosX is -1979 is free
    static int squirrelPosX[];
    /**
     * Pixel x of the squirrel's centre. squirrelPosX holds the same position times 8 (<< 3), so
     * both must be updated together; 25 px is stored as 200.
     */
    static int squirrelPosXPx[];
    static int squirrelPosYPx[];
    static int squirrelAnimOffs[];
    static byte squirrelDir[];
    static int squirrelObject[];
    static byte squirrelState[];
    static byte squirrelSelected[];
    static byte sprSquirrelWidth[];
    static byte sprSquirrelWidth2[];
    static byte sprSquirrelHeight[];
    static SpriteM1[] sprSquirrel;
    static int selectedSquirrel;
    static int partLife[];
    static SpriteM1[] partSprite;
    static int selectorPosX;
    static int selectorPosY;
    static boolean refreshStatus;
    static int scrollX;
    static int scrollY;

    void paintHint(Graphics g) {
        int frameHeight = FONT_HEIGHT + 1;
        // Frame height is one (FONT_HEIGHT + 1) row per hint line, plus 2, plus half a row. With
        // FONT_HEIGHT 12 and 4 lines: 13 * 4 + 2 + 6 = 60.
        paintHintFrame(g, frameHeight * hintLinesOnPage + 2 + frameHeight / 2);
        paintHintLines(g, 0);
        paintHintPageNumbers(g);
        // The header sits sprMenuBordersHeight + 8 pixels above hintTop. Only its text depends on
        // the mode.
        if (mode == 5) {
            paintMenuHeader(g, hintTop - sprMenuBordersHeight - 8, getHashedString("9"));
        } else if (mode == 12) {
            paintMenuHeader(g, hintTop - sprMenuBordersHeight - 8, getHashedString("6"));
        } else {
            paintMenuHeader(g, hintTop - sprMenuBordersHeight - 8, getHashedString("5"));
        }
    }

    /**
     * The type char is used directly as an index into sprites, so every action type value must be
     * a valid index there. Sizes are cast to byte, so only dimensions up to 127 px survive
     * unchanged.
     */
    static final void setActionSpr(int a) {
        sprAction[a] = sprites[actionType[a]];
        sprActionWidth[a] = (byte) sprAction[a].getWidth();
        sprActionHeight[a] = (byte) sprAction[a].getHeight();
    }

    /**
     * Scans from the top, so the highest free slot is used first. Returns -1 when every slot is
     * taken.
     */
    static final int getFreeActionIdx() {
        for (int i = actionX.length - 1; i >= 0; --i) {
            if (actionX[i] == -1979) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns -1 without touching any array when no slot is free, so callers must check before
     * using the index. The anchor (X1, Y1) starts at the spawn point.
     */
    static final int createAction(int posX, int posY, char type, byte dir) {
        int a = getFreeActionIdx();
        if (a == -1) {
            return -1;
        }
        actionX[a] = posX;
        actionY[a] = posY;
        actionX1[a] = actionX[a];
        actionY1[a] = actionY[a];
        actionX2[a] = 0;
        actionY2[a] = 0;
        actionDir[a] = dir;
        actionType[a] = type;
        actionFrame[a] = 0;
        actionSwitch[a] = 0;
        actionState[a] = 0;
        actionObject[a] = 0;
        setActionSpr(a);
        return a;
    }

    /**
     * Record layout: a leading count, then for each used slot six ints, a byte, a char and three
     * bytes (30 bytes). The slot index and actionObject are not written. Any exception ends
     * writing silently.
     */
    static final void saveActions(DataOutputStream dos) {
        try {
            dos.writeInt(intsInArray(actionX));
            for (int i = 0; i < 80; ++i) {
                if (actionX[i] != -1979) {
                    dos.writeInt(actionX[i]);
                    dos.writeInt(actionY[i]);
                    dos.writeInt(actionX1[i]);
                    dos.writeInt(actionY1[i]);
                    dos.writeInt(actionX2[i]);
                    dos.writeInt(actionY2[i]);
                    dos.writeByte(actionDir[i]);
                    dos.writeChar(actionType[i]);
                    dos.writeByte(actionFrame[i]);
                    dos.writeByte(actionSwitch[i]);
                    dos.writeByte(actionState[i]);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The field order must match saveActions exactly. Records go into slots chosen by
     * getFreeActionIdx, which fills from the highest index down, so a loaded action need not get
     * back its saved index.
     */
    static final void loadActions(DataInputStream dis) {
        try {
            resetIntsArray(actionX);
            int intsInArray = dis.readInt();
            for (int i = 0; i < intsInArray; ++i) {
                int a = getFreeActionIdx();
                actionX[a] = dis.readInt();
                actionY[a] = dis.readInt();
                actionX1[a] = dis.readInt();
                actionY1[a] = dis.readInt();
                actionX2[a] = dis.readInt();
                actionY2[a] = dis.readInt();
                actionDir[a] = dis.readByte();
                actionType[a] = dis.readChar();
                actionFrame[a] = dis.readByte();
                actionSwitch[a] = dis.readByte();
                actionState[a] = dis.readByte();
                setActionSpr(a);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Tests the squirrel's box (left = centre - half width, top = feet - height) against every
     * live action. ddx is the squirrel's right edge minus the action's left edge. Overlap means 0
     * <= ddx <= actionW + squirrelW; for a 10 px squirrel at 10..20 and an 8 px action at 15, ddx
     * = 5. Always returns -1979.
     */
    final int interactWithActions(int idx) {
        int dstX = squirrelPosXPx[idx] - sprSquirrelWidth2[idx];
        int dstY = squirrelPosYPx[idx] - sprSquirrelHeight[idx];
        byte dstW = sprSquirrelWidth[idx];
        byte dstH = sprSquirrelHeight[idx];
        int dstWm = dstW / 3;
        for (int i = actionX.length - 1; i >= 0; --i) {
            if (actionX[i] != -1979) {
                int ddx = dstX + dstW - actionX[i];
                if (ddx >= 0 && ddx <= sprActionWidth[i] + dstW) {
                    int ddy = dstY + dstH - actionY[i];
                    if (ddy >= 0 && ddy <= sprActionHeight[i] + dstH) {
                        // Pushes the squirrel one pixel away and turns it to face away. Only one
                        // branch can run: after the decrement the squirrel is still left of
                        // actionX.
                        if (actionType[i] == '$') {
                            if (squirrelPosXPx[idx] < actionX[i]) {
                                if (squirrelDir[idx] == 1) {
                                    changeSquirrelDirection(idx);
                                }
                                --squirrelPosXPx[idx];
                                squirrelPosX[idx] = (squirrelPosXPx[idx] << 3);

                            }
                            if (squirrelPosXPx[idx] >= actionX[i]) {
                                if (squirrelDir[idx] == 0) {
                                    changeSquirrelDirection(idx);
                                }
                                ++squirrelPosXPx[idx];
                                squirrelPosX[idx] = (squirrelPosXPx[idx] << 3);
                            }

                        } else if (actionState[i] == 1) {

                            if (actionType[i] == '"') {
                            }

                            if (actionType[i] == '\u0014') {
                                if (squirrelDir[idx] == 1) {
                                    // The < 9 guard keeps a squirrel already in one of the action
                                    // states 9–16 from being retriggered.
                                    if (squirrelState[idx] < 9) {
                                        if (squirrelPosXPx[idx] - (actionX[i] + 6) >= 0)
                                        {
                                            // Resetting to state 0 and switch 0 makes
                                            // updateActions replay the action's animation before
                                            // it can trigger again.
                                            actionState[i] = 0;
                                            actionSwitch[i] = 0;
                                            squirrelState[idx] = 9;
                                            squirrelAnimOffs[idx] = 0;
                                            setSquirrelSpr(idx);
                                        }
                                    }
                                }

                            } else if (actionType[i] == '\u0015') {
                                if (squirrelState[idx] < 9) {
                                    // Triggers only within ±2 px of the action's horizontal
                                    // centre, a 5 px window.
                                    int ddx2 = squirrelPosXPx[idx] - (actionX[i] + sprActionWidth[i] / 2);

                                    if (ddx2 >= -2 && ddx2 <= 2) {

                                        squirrelState[idx] = 10;
                                        squirrelAnimOffs[idx] = 0;
                                        setSquirrelSpr(idx);
                                    }
                                }
                            } else if (actionType[i] == '\u0016') {
                                if (squirrelState[idx] < 9) {


                                    // ss2 / 3 is integer division, so ss = 2 and ss2 = 5 give a
                                    // horizontal speed of 2 * 1 = 2. The spin sign follows the
                                    // sign of ss.
                                    int ss = getRandomInt(5);
                                    int ss2 = getRandomUInt(7);

                                    int o = createParticle(squirrelPosXPx[idx], squirrelPosYPx[idx] - sprSquirrelHeight[idx],
                                            ss * (ss2 / 3), -42,
                                            (ss > 0 ? 1 : -1) * getRandomUInt(2), 10, 2 + getRandomUInt(2), 0);
                                    if (o == -1) {
                                        // When createParticle finds no slot, forceParticleIdx
                                        // supplies one, so the life and sprite below are always
                                        // set on a valid index.
                                        o = forceParticleIdx();
                                    }
                                    partLife[o] = 14 + getRandomUInt(5);
                                    partSprite[o] = sprites[10];
                                    squirrelState[idx] = 11;
                                    squirrelAnimOffs[idx] = 0;
                                    setSquirrelSpr(idx);
                                }
                            } else if (actionType[i] == '\u0017') {
                                if (squirrelState[idx] < 9) {
                                    // Divides before multiplying. A 20 px action gives 20 / 3 * 2
                                    // = 12, not 13.
                                    if (ddy <= sprActionHeight[i] / 3 * 2) {
                                        squirrelState[idx] = 12;
                                        squirrelAnimOffs[idx] = 0;
                                        setSquirrelSpr(idx);
                                    }
                                }
                            } else if (actionType[i] == '\u0018') {
                                if (squirrelState[idx] < 9) {
                                    // Triggers within ±2 px of the point 17 px right of the
                                    // action's left edge.
                                    int ddx2 = squirrelPosXPx[idx] - (actionX[i] + 17);
                                    if (ddx2 >= -2 && ddx2 <= 2) {
                                        squirrelState[idx] = 13;
                                        squirrelAnimOffs[idx] = 0;
                                        setSquirrelSpr(idx);
                                    }
                                }
                            } else if (actionType[i] == '\u0019') {
                                if (squirrelState[idx] < 9) {
                                    // Requires the squirrel box to lie inside the action with a
                                    // margin of a third of the squirrel's width. With dstW 12,
                                    // dstWm is 4 and ddx must be in 16..actionW - 4.
                                    if (ddx >= dstW + dstWm && ddx <= sprActionWidth[i] - dstWm) {
                                        actionState[i] = 0;
                                        actionSwitch[i] = 2;
                                        squirrelState[idx] = 14;
                                        squirrelAnimOffs[idx] = 0;
                                        setSquirrelSpr(idx);
                                    }
                                }
                            } else if (actionType[i] == '\u001a') {
                                if (squirrelDir[idx] == 1) {
                                    if (squirrelState[idx] < 9) {
                                        if (ddx >= 7)
                                        {
                                            squirrelState[idx] = 15;
                                            squirrelAnimOffs[idx] = 0;
                                            setSquirrelSpr(idx);
                                        }
                                    }
                                }
                            } else if (actionType[i] == '\u001b') {
                                if (squirrelState[idx] < 9) {
                                    if (ddy <= sprActionHeight[i] / 3 * 2) {
                                        squirrelState[idx] = 16;
                                        squirrelAnimOffs[idx] = 0;
                                        setSquirrelSpr(idx);
                                    }
                                }
                            } else if (actionType[i] == '#') {
                                // Not guarded by the state < 9 check. The squirrel is placed 5 px
                                // past the right edge, or 5 px left of the action when actionDir
                                // is 0, and remembers the action index in squirrelObject.
                                squirrelPosXPx[idx] = actionX[i] + sprActionWidth[i] + 5;
                                if (actionDir[i] == 0) {
                                    squirrelPosXPx[idx] = actionX[i] - 5;
                                }
                                squirrelPosX[idx] = (squirrelPosXPx[idx] << 3);
                                squirrelState[idx] = 7;
                                squirrelObject[idx] = i;
                                setSquirrelSpr(idx);
                            }

                        }
                    }
                }
            }
        }
        return -1979;
    }

    /**
     * For these types actionSwitch cycles -3..3. paintActions shows abs(switch / 2), giving frames
     * 1,1,0,0,0,1,1 per cycle.
     */
    final void updateActions() {
        for (int i = actionX.length - 1; i >= 0; --i) {
            if (actionX[i] != -1979) {
                char type = actionType[i];
                if (type == '\u0015') {
                    if (actionSwitch[i] < 3) {
                        ++actionSwitch[i];
                    } else {
                        actionSwitch[i] = -3;
                    }
                }
                if (type == '\u0016') {
                    if (actionSwitch[i] < 3) {
                        ++actionSwitch[i];
                    } else {
                        actionSwitch[i] = -3;
                    }
                }
                if (type == '\u0017') {
                    if (actionSwitch[i] < 3) {
                        ++actionSwitch[i];
                    } else {
                        actionSwitch[i] = -3;
                    }
                }
                if (type == '\u001a') {
                    if (actionSwitch[i] < 3) {
                        ++actionSwitch[i];
                    } else {
                        actionSwitch[i] = -3;
                    }
                }
                // Counts 0..7, then arms the action (state 1). Painting shows switch / 2, so
                // frames 0..3.
                if (type == '$') {
                    if (actionSwitch[i] < 7) {
                        ++actionSwitch[i];
                    } else {
                        actionState[i] = 1;
                    }
                } else {
                    // The action extends 4 px per tick from the anchor recorded in X1 until the
                    // tile under its tip (14 px tiles) is non-zero.
                    if (type == '"') {
                        if (actionState[i] == 0) {
                            actionX1[i] = actionX[i];
                            actionState[i] = 2;
                        } else if (actionState[i] == 2) {
                            byte m = getCollision(actionX[i] / 14, actionY[i] / 14);
                            if (m == 0) {
                                if (actionDir[i] == 1) {
                                    actionX[i] += 4;
                                } else {
                                    actionX[i] -= 4;
                                }
                            } else if (m == 10) {
                                // Frees the slot and returns from updateActions, so lower-index
                                // slots are not updated this tick.
                                actionX[i] = -1979;
                                return;
                            } else {
                                if (actionDir[i] == 1) {
                                    // Steps of 7 px, half a tile, reach every tile along the row 2
                                    // px below actionY. Tiles already 2 keep their value, and both
                                    // ends are then set to 2.
                                    for (int x = actionX1[i]; x < actionX[i]; x += 7) {
                                        if (getCollision(x / 14, (actionY[i] + 2) / 14) != 2) {
                                            modifyCollision(x / 14, (actionY[i] + 2) / 14, (byte) 4);
                                        }
                                    }
                                    modifyCollision(actionX[i] / 14, (actionY[i] + 2) / 14, (byte) 2);
                                    modifyCollision((actionX1[i] - 4) / 14, (actionY[i] + 2) / 14, (byte) 2);

                                    removeCollision((actionX[i] - 4) / 14, (actionY[i] - 2) / 14);

                                }
                                if (actionDir[i] == 0) {
                                    for (int x = actionX1[i]; x > actionX[i]; x -= 7) {
                                        if (getCollision(x / 14, (actionY[i] + 2) / 14) != 2) {
                                            modifyCollision(x / 14, (actionY[i] + 2) / 14, (byte) 4);
                                        }
                                    }
                                    modifyCollision(actionX[i] / 14, (actionY[i] + 2) / 14, (byte) 2);
                                    modifyCollision((actionX1[i] + 4) / 14, (actionY[i] + 2) / 14, (byte) 2);

                                    removeCollision((actionX[i] + 4) / 14, (actionY[i] - 2) / 14);

                                }
                                removeCollision(actionX1[i] / 14, (actionY[i] - 2) / 14);
                                actionState[i] = 1;
                            }
                        }
                    }
                    // State 0 starts the line at the sprite's lower edge. State 2 lowers its end
                    // (Y2) 4 px per tick until the tile below is non-zero. ax must match px in
                    // paintActions.
                    if (type == '#') {
                        if (actionState[i] == 0) {
                            actionState[i] = 2;
                            actionY2[i] = actionY[i] + sprActionHeight[i];
                        } else if (actionState[i] == 2) {
                            int ax = actionX[i] + sprActionWidth[i] - 2;

                            if (actionDir[i] == 0) {
                                ax = actionX[i] + 2;
                            }

                            int ay = actionY[i] + sprActionHeight[i];
                            byte m2 = getCollision(ax / 14, actionY2[i] / 14);
                            if (m2 == 0) {
                                actionY2[i] += 4;
                            } else {
                                actionState[i] = 1;
                            }
                        }
                    }
                    // Runs switch 0..3, then jumps to -3 and counts back up to 0 before arming.
                    // Painted frames are 0,0,1,1 then 1,1,0.
                    if (type == '\u0014') {
                        if (actionState[i] == 0) {

                            if (actionSwitch[i] < 3) {
                                ++actionSwitch[i];
                            } else {
                                actionSwitch[i] = -3;
                                actionState[i] = 2;
                            }
                        } else if (actionState[i] == 2) {
                            if (actionSwitch[i] < 0) {
                                ++actionSwitch[i];
                            } else {
                                actionState[i] = 1;
                            }
                        }
                    }

                    // Same cycle as type 0x14, but over -5..5.
                    if (type == '\u0019') {
                        if (actionState[i] == 0) {

                            if (actionSwitch[i] < 5) {
                                ++actionSwitch[i];
                            } else {
                                actionSwitch[i] = -5;
                                actionState[i] = 2;
                            }
                        } else if (actionState[i] == 2) {
                            if (actionSwitch[i] < 0) {
                                ++actionSwitch[i];
                            } else {
                                actionState[i] = 1;
                            }
                        }
                    }
                }
            }
        }
    }

    final void paintActions(Graphics g) {
        Object sprDel = null;
        for (int i = actionX.length - 1; i >= 0; --i) {
            if (actionX[i] != -1979) {
                int x = actionX[i];
                int y = actionY[i];
                char type = actionType[i];
                // Types '#' and '"' are painted even when their sprite box is off screen, because
                // the line they draw can reach past it.
                if (!(type == '#' || type == '"' || isVisible(x, y, sprActionWidth[i], sprActionHeight[i]))) {
                    continue;
                }
                // sprAction entries are shared objects from sprites, so position and frame must be
                // set right before each paint.
                sprAction[i].setPosition(x - scrollX, y - scrollY);
                /*custom frames*/
                if (type == '$') {
                    sprAction[i].setFrame(actionSwitch[i] / 2);
                }
                if (type == '\u0014') {
                    sprAction[i].setFrame(Math.abs(actionSwitch[i] / 2));
                }
                if (type == '\u0015') {
                    sprAction[i].setFrame(Math.abs(actionSwitch[i] / 2));
                }
                if (type == '\u0016') {
                    sprAction[i].setFrame(Math.abs(actionSwitch[i] / 2));
                }
                if (type == '\u0017') {
                    sprAction[i].setFrame(Math.abs(actionSwitch[i] / 2));
                }
                if (type == '\u0019') {
                    sprAction[i].setFrame(Math.abs(actionSwitch[i] / 2));
                }
                if (type == '\u001a') {
                    sprAction[i].setFrame(Math.abs(actionSwitch[i] / 2));
                }
                // Draws the horizontal line from the anchor X1 to the current tip in both the
                // extending and armed states.
                if (type == '"') {
                    if (actionState[i] == 2 || actionState[i] == 1) {
                        int py = actionY[i] - scrollY;
                        g.setColor(0x653C13);
                        g.drawLine(actionX1[i] - scrollX, py, actionX[i] - scrollX, py);
                    }
                    sprAction[i].setFrame(actionDir[i]);
                }
                sprAction[i].paint(g);

                /*peg draw*/
                g.setClip(0, 0, 128, 99);
                if (type == '#') {
                    if (actionState[i] == 2 || actionState[i] == 1) {
                        int px = actionX[i] + sprActionWidth[i] - 2 - scrollX;
                        if (actionDir[i] == 0) {
                            px = actionX[i] + 2 - scrollX;
                        }
                        int py = actionY[i] + sprActionHeight[i] - scrollY;
                        int py2 = actionY2[i] - scrollY;
                        g.setColor(0x653C13);
                        g.drawLine(px, py, px, py2);
                        // A 2 px wide line from the sprite's lower edge down to Y2.
                        g.fillRect(px, py, 2, py2 - py);
                    }
                }
            }
        }
    }

    static final int getFreeSquirrelIdx() {
        for (int i = squirrelPosX.length - 1; i >= 0; --i) {
            if (squirrelPosX[i] == -1979) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only occupied slots have their flag cleared. refreshStatus asks for the status display to be
     * redrawn.
     */
    static final void invalidateSquirrelSelection() {
        selectedSquirrel = -1;
        for (int i = squirrelPosX.length - 1; i >= 0; --i) {
            if (squirrelPosX[i] != -1979) {
                squirrelSelected[i] = 0;
            }
        }
        refreshStatus = true;
    }

    static final int getActiveSquirrels() {
        return intsInArray(squirrelPosX);
    }

    /**
     * Hit point is the squirrel's vertical middle, its feet minus half its height. It must be
     * within the selector's width in x and its height in y. Returns -1 when nothing matches.
     */
    static final int getSquirrelAtPos(int atPX, int atPY) {
        int distX = imgSelectorWidth + 1;
        int distY = imgSelectorWidth + 1;
        int squirrel = -1;
        for (int i = squirrelPosX.length - 1; i >= 0; --i) {
            if (squirrelPosX[i] != -1979) {
                int dX = atPX - squirrelPosXPx[i];
                if (Math.abs(dX) <= imgSelectorWidth) {
                    int dY = atPY - (squirrelPosYPx[i] - sprSquirrelHeight[i] / 2);
                    if (Math.abs(dY) <= imgSelectorHeight) {
                        if (dX < distX || dY < distY) {
                            squirrel = i;
                            distX = dX;
                            distY = dY;
                        }
                    }
                }
            }
        }
        return squirrel;
    }

    static final int getSquirrelAtCursor() {
        // Tests at the centre of the selector image.
        return getSquirrelAtPos(selectorPosX + imgSelectorWidth / 2, selectorPosY + imgSelectorHeight / 2);
    }

    /**
     * States 1 and 3 have no case, so the current sprite is kept and only its sizes are re-read.
     * The half width stored here is the centre offset used in interactWithActions. Always returns
     * -1.
     */
    static final int setSquirrelSpr(int a) {
        SpriteM1[] dstSpride = Game.sprites;
        if (squirrelDir[a] == 0) {
            dstSpride = Game.spritesMirr;
        }
        // states below 9 use the mirrored sprites when facing left
        switch (squirrelState[a]) {
            case 0:
                sprSquirrel[a] = dstSpride[2];
                break;
            case 2:
                sprSquirrel[a] = dstSpride[7];
                break;
            case 4:
                sprSquirrel[a] = dstSpride[3];
                break;
            case 5:
                sprSquirrel[a] = dstSpride[8];
                break;
            case 6:
                sprSquirrel[a] = dstSpride[5];
                break;
            case 7:
                sprSquirrel[a] = dstSpride[4];
                break;
            case 8:
                sprSquirrel[a] = dstSpride[6];
                break;
            case 9:
                sprSquirrel[a] = sprites[15];
                break;
            case 10:
                sprSquirrel[a] = sprites[11];
                break;
            case 11:
                sprSquirrel[a] = sprites[12];
                break;
            case 12:
                sprSquirrel[a] = sprites[13];
                break;
            case 13:
                sprSquirrel[a] = sprites[9];
                break;
            case 14:
                sprSquirrel[a] = sprites[15];
                break;
            case 15:
                sprSquirrel[a] = sprites[16];
                break;
            case 16:
                sprSquirrel[a] = sprites[14];
                break;
        }
        sprSquirrelWidth[a] = (byte) sprSquirrel[a].getWidth();
        sprSquirrelWidth2[a] = (byte) (sprSquirrelWidth[a] / 2);
        sprSquirrelHeight[a] = (byte) sprSquirrel[a].getHeight();
        squirrelAnimOffs[a] = 0;
        return -1;
    }

}
