import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Canvas that keeps every squirrel in parallel static arrays indexed by slot. Positions are held
 * in 1/8 pixels with pixel copies beside them, and tiles are 14 pixels square.
 */
class Game extends FullCanvas implements Runnable {

    boolean                   bImmediateBBufferUpdate;
    static int                actionY2[];
    static boolean            refreshStatus;
    /**
     * Foreground tiles indexed as [tile x][tile y].
     */
    byte          layerFore[][];
    /** x position of a squirrel in 1/8 pixels, -1979 marks a free slot */
    static int                squirrelPosX[];
    /**
     * y position of a squirrel in 1/8 pixels; in pixels it is the bottom row of the sprite.
     */
    static int                squirrelPosY[];
    /**
     * x position of a squirrel in pixels, set from squirrelPosX >> 3 after a move.
     */
    static int                squirrelPosXPx[];
    /** y position of a squirrel in pixels */
    static int                squirrelPosYPx[];
    /**
     * Walking speed in 1/8 pixels per update: 6 facing right, -6 facing left.
     */
    static byte               squirrelSpdX[];
    /**
     * Extra sideways speed used while falling. It is set to ±12 when a climb ends and cleared on
     * landing.
     */
    static byte               squirrelVelX[];
    /**
     * Vertical speed in 1/8 pixels per update, positive downwards.
     */
    static byte               squirrelSpdY[];
    static int                squirrelAnimOffs[];
    /** 1 - right, 0 - left */
    static byte               squirrelDir[];
    /**
     * Index into actionY2, used in state 7.
     */
    static int                squirrelObject[];
    static byte               squirrelState[];
    /**
     * Pending state that setSquirrelPos turns into squirrelState when the matching tile or pit is
     * met.
     */
    static byte               squirrelPState[];
    static byte               squirrelSelected[];
    static boolean            squirrelCollX[];
    static boolean            squirrelCollY[];
    static byte               sprSquirrelWidth2[];
    static byte               sprSquirrelHeight[];
    /** what index of squirrels array is currently selected, -1 for none */
    static int                selectedSquirrel;
    static int                spawnPosX;
    static int                spawnPosY;
    /**
     * Counts down by 40 each update until the next spawn.
     */
    static int                spawnDelay;
    static int                spawnFrame;
    static int                squirrelsToCreate;
    static int                squirrelsToSave;
    static int                squirrelAbility[];
    static int                levelHeightPx;

  /**
   * Places a squirrel in slot idx at pixel position (posX, posY), walking right with no fall
   * speed. Example: (20, 40) is stored as 160 and 320.
   */
  static final void createSquirrel( int idx, int posX, int posY )
    {
        squirrelPosXPx[idx] = posX;
        squirrelPosYPx[idx] = posY;
        squirrelPosX[idx] = posX << 3;
        squirrelPosY[idx] = posY << 3;
        squirrelSpdX[idx] = 6;
        squirrelVelX[idx] = 0;
        squirrelSpdY[idx] = 0;
        squirrelState[idx] = 0;
        squirrelPState[idx] = 0;
        squirrelSelected[idx] = 0;
        squirrelDir[idx] = 1;
        setSquirrelSpr( idx );
    }

    /**
     * Turns the squirrel around, flipping the sign of its walking speed and updating its sprite.
     */
    final void  changeSquirrelDirection( int idx )
    {
        if ( squirrelDir[idx] == 1 )
        {
            squirrelDir[idx] = 0;
            squirrelSpdX[idx] = -6;
            setSquirrelSpr( idx );
        }
        else
        {
            squirrelDir[idx] = 1;
            squirrelSpdX[idx] = 6;
            setSquirrelSpr( idx );
        }
    }

    final void  setSquirrelPos( int idx, int x, int y )
    {
        setSquirrelPos( idx, x, y, false );
    }

    /**
     * Moves a squirrel to (x, y), given in 1/8 pixels, after resolving tile collisions. Ground
     * under the new y stops the fall. A wall ahead turns the squirrel around or, with a matching
     * pending state, starts that state instead.
     */
    final void setSquirrelPos( int idx, int x, int y, boolean applyPState ) {
        squirrelCollX[idx] = false;
        int tpx = x >> 3;
        int tpy = y >> 3;
        // The wall probe sits 7 pixels ahead in the facing direction.
        if (squirrelDir[idx] == 1) {
            tpx += 7;
        } else {
            tpx -= 7;
        }
        // A non-positive probe maps to tile -1. Integer division truncates toward zero, so -5 / 14
        // would otherwise give tile 0.
        byte tCollX = getCollision( tpx > 0 ? tpx / 14 : -1, squirrelPosYPx[idx] / 14);
        byte tCollY = getCollision( squirrelPosXPx[idx] / 14, tpy > 0 ? tpy / 14 : -1);
        boolean isPit = isPit( tpx > 0 ? tpx / 14 : -1, squirrelPosYPx[idx] / 14);
        if ((tCollY == 1) || (tCollY == 2) || (tCollY == 4)) {
            squirrelSpdY[idx] = 0;
            if (y > squirrelPosY[idx]) {
                squirrelCollY[idx] = true;
                // Snaps the feet onto the last row of the tile above when they are in the upper
                // half of a tile. Example: posYPx 30 gives v 2, so the squirrel rises to 27, which
                // is row 13 of tile 1.
                int v = squirrelPosYPx[idx] % 14;
                if (v < 7) {
                    squirrelPosYPx[idx] -= v + 1;
                    squirrelPosY[idx] = squirrelPosYPx[idx] << 3;
                }
                // On landing, y is held at the current position so the fall does not continue into
                // the ground.
                y = squirrelPosY[idx];
            }
        } else {
            squirrelCollY[idx] = false;
        }
        // A pit starts pending state 2 only when there is no ground underfoot and only in the
        // walking step.
        if (!squirrelCollY[idx] && applyPState && isPit) {
            if (squirrelPState[idx] == 2) {
            	squirrelPState[idx] = 0;
                squirrelState[idx] = 2;
                squirrelAnimOffs[idx] = 0;
                setSquirrelSpr( idx );
                // Returning here leaves the position unchanged for this update.
                return;
            }
        }
        if (tCollX == 3) {
            if (squirrelPState[idx] == 1) {
                squirrelPState[idx] = 0;
                squirrelState[idx] = 1;
                squirrelAnimOffs[idx] = 0;
                setSquirrelSpr( idx );
                return;
            } else if (squirrelPState[idx] == 2) {
                squirrelPState[idx] = 0;
                squirrelState[idx] = 2;
                squirrelAnimOffs[idx] = 0;
                setSquirrelSpr( idx );
                return;
            } else {
                changeSquirrelDirection( idx );
                // Keeping the old x means the squirrel does not step into the wall this update.
                x = squirrelPosX[idx];
                squirrelCollX[idx] = true;
            }
        } else if (tCollX == 10) {
            changeSquirrelDirection( idx );
            x = squirrelPosX[idx];
            squirrelCollX[idx] = true;
        } else if ((tCollX == 1) || (tCollX == 2)) {
            if (squirrelPState[idx] == 6) {
                squirrelPState[idx] = 0;
                squirrelState[idx] = 6;
                setSquirrelSpr( idx );
                if(squirrelDir[idx] == 0)
                    squirrelPosX[idx] -= 2;
                else
                    squirrelPosX[idx] += 2;
                squirrelCollX[idx] = false;
            }
            else if (squirrelPState[idx] == 4) {
                squirrelPState[idx] = 0;
                squirrelState[idx] = 4;
                setSquirrelSpr( idx );
                squirrelCollX[idx] = false;
            } else {
                changeSquirrelDirection( idx );
                x = squirrelPosX[idx];
                squirrelCollX[idx] = true;
            }
        }
        squirrelPosX[idx] = x;
        squirrelPosY[idx] = y;
        squirrelPosXPx[idx] = squirrelPosX[idx] >> 3;
        squirrelPosYPx[idx] = squirrelPosY[idx] >> 3;
    }

    /**
     * Writes the squirrel data in a fixed order that loadSquirrels reads back field for field. All
     * 30 slots are written, free ones included. Pixel copies, selection flags and collision flags
     * are not stored. Stream errors are swallowed, which can leave a partial record.
     */
    static final void  saveSquirrels( DataOutputStream os )
    {
        try
        {
            os.writeInt(selectedSquirrel);
            os.writeInt(squirrelsToCreate);
            os.writeInt( squirrelsToSave );
            for (int ia_idx = 0; ia_idx < squirrelAbility.length; ia_idx++)
                os.writeInt(squirrelAbility[ia_idx]);

            os.writeInt( intsInArray(squirrelPosX));
            for ( int i = 0; i < 30; i++ )
            {
                os.writeInt(squirrelPosX[i]);
                os.writeInt(squirrelPosY[i]);
                os.writeByte(squirrelSpdX[i]);
                os.writeByte(squirrelVelX[i]);
                os.writeByte(squirrelSpdY[i]);
                os.writeByte(squirrelAnimOffs[i]);
                os.writeByte(squirrelDir[i]);
                os.writeInt(squirrelObject[i]);
                os.writeByte(squirrelState[i]);
                os.writeByte(squirrelPState[i]);
            }
        }
        catch ( Exception e ) {}
    }

    /**
     * Reads the record from saveSquirrels in the same order and sets the selection flag of the
     * saved index again. Errors are swallowed, so a short stream leaves the remaining fields as
     * they were.
     */
    static final void  loadSquirrels( DataInputStream is )
    {
        try
        {
            selectedSquirrel = is.readInt();
            squirrelsToCreate = is.readInt();
            squirrelsToSave = is.readInt();
            if(selectedSquirrel != -1)
                squirrelSelected[selectedSquirrel] = 1;

            for (int ia_idx = 0; ia_idx < squirrelAbility.length; ia_idx++)
                squirrelAbility[ia_idx] = is.readInt();
            resetIntsArray(squirrelPosX);
            // stored count of used slots, all 30 slots follow anyway
            is.readInt();
            for ( int i = 0; i < 30; i++ )
            {
                int idx = getFreeSquirrelIdx();
                squirrelPosX[idx] = is.readInt();
                squirrelPosY[idx] = is.readInt();
                squirrelPosXPx[idx] = squirrelPosX[i] >> 3;
                squirrelPosYPx[idx] = squirrelPosY[i] >> 3;
                squirrelSpdX[idx] = is.readByte();
                squirrelVelX[idx] = is.readByte();
                squirrelSpdY[idx] = is.readByte();
                squirrelAnimOffs[idx] = is.readByte();
                squirrelDir[idx] = is.readByte();
                squirrelObject[idx] = is.readInt();
                squirrelState[idx] = is.readByte();
                squirrelPState[idx] = is.readByte();
                setSquirrelSpr(idx);
            }

        }
        catch ( Exception e ) {}
    }

    /**
     * Clears a foreground tile and asks for the back buffer to be redrawn at once.
     */
    final void resetTile(int tpx, int tpy) {
        layerFore[tpx][tpy] = 0;
        bImmediateBBufferUpdate = true;
    }

    final void updateSquirrels() {
        // spawnFrame cycles through 0 to 3.
        if (spawnFrame < 3) {
            ++spawnFrame;
        } else {
            spawnFrame = 0;
        }
        if (squirrelsToCreate > 0) {
            if (spawnDelay <= 0) {
                // New squirrels appear 9 pixels right of and 19 pixels below the spawn point.
                int posX = spawnPosX + 9;
                int posY = spawnPosY + 19;
                createSquirrel(getFreeSquirrelIdx(), posX, posY);
                createExplosion(posX, posY, 0xFFE559, 20);
                squirrelsToCreate--;
                // The base 1000 lasts 25 updates at 40 per update, and each added 500 lasts 12.5
                // more.
                spawnDelay = 1000 + getRandomUInt(4) * 500;
            } else {
                spawnDelay -= 40;
            }
        }
        // Slots are walked from last to first, and free ones are skipped.
        for (int idx = squirrelPosX.length - 1; idx >= 0; idx--) {
            if (squirrelPosX[idx] != -1979) {
                byte stateOld = squirrelState[idx];
                interactWithActions(idx);
                interactWithBonuses(idx);
                // The state is read after the two interaction calls, so the frame count and
                // movement below follow whatever state those calls leave.
                byte state = squirrelState[idx];
                byte swidth2 = sprSquirrelWidth2[idx];
                // number of animation frames of the current state
                int animStates = 0;
                switch (state) {
                    case 0:
                        animStates = 4;
                        break;

                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        animStates = 2;
                        break;

                    case 8:
                    case 13:
                        animStates = 8;
                        break;

                    case 9:
                    case 10:
                    case 14:
                        animStates = 4;
                        break;

                    case 11:
                    case 12:
                        animStates = 12;
                        break;

                    case 15:
                        animStates = 9;
                        break;

                    case 16:
                        animStates = 8;
                        break;

                    default:
                        break;
                }
                // Frames run from 0 to animStates - 1, and reaching the last one ends the
                // animation. States without a count, such as 1 and 3, have 0 frames and end their
                // animation every update.
                if (squirrelAnimOffs[idx] < animStates - 1) {
                    ++squirrelAnimOffs[idx];
                    if (squirrelState[idx] == 9) {
                        createBlood(squirrelPosXPx[idx], squirrelPosYPx[idx], 0xFF0000, 20);
                    }
                    if (squirrelState[idx] == 10) {
                        createAsh(squirrelPosXPx[idx], squirrelPosYPx[idx], 20);
                    }
                    if (squirrelState[idx] == 11) {
                        int ex = squirrelPosXPx[idx] + sprSquirrelWidth2[idx] - 2;
                        int ey = (squirrelPosYPx[idx] - sprSquirrelHeight[idx]) + 1;
                        createBlood(ex, ey, 0xFF0000, 5);
                    }
                    if (squirrelState[idx] == 12) {
                        createAcidSplash(squirrelPosXPx[idx], squirrelPosYPx[idx] + 1, 8);
                    }
                    if (squirrelState[idx] == 13) {
                        createElectricAsh(squirrelPosXPx[idx], squirrelPosYPx[idx], 10);
                    }
                    if (squirrelState[idx] == 14) {
                        createBloodSplash(squirrelPosXPx[idx], squirrelPosYPx[idx], 0xFF0000, 20);
                    }
                    if (squirrelState[idx] == 15) {
                        createBlood(squirrelPosXPx[idx], squirrelPosYPx[idx], 0xFF0000, 10);
                    }
                    if (squirrelState[idx] == 16) {
                        createSpikesBlood(squirrelPosXPx[idx], squirrelPosYPx[idx], 0xFF0000, 5);
                    }
                } else {
                    // death animations end by freeing the slot
                    if (squirrelState[idx] >= 9) {
                        squirrelPosX[idx] = -1979;
                        // When a selected squirrel dies, the selector moves on and its selection
                        // is cleared.
                        if (squirrelSelected[idx] == 1) {
                            selectorToSelectedSquirrel();
                            invalidateSquirrelSelection();
                        }
                        continue;
                    }
                    squirrelAnimOffs[idx] = 0;
                    if (state == 8) {
                        int ticksUntillAction = squirrelPosXPx[idx];
                        if (squirrelDir[idx] == 1) {
                            ticksUntillAction += 10;
                        }
                        if (squirrelDir[idx] == 0) {
                            ticksUntillAction -= 10;
                        }
                        // Looks 10 pixels ahead and 2 pixels below the feet. The '$' action is
                        // placed only in front of a type 1 or 2 tile.
                        byte collideWithTile = getCollision(ticksUntillAction / 14, (squirrelPosYPx[idx] + 2) / 14);
                        if ((collideWithTile == 1) || (collideWithTile == 2)) {
                            createAction(ticksUntillAction, squirrelPosYPx[idx] - 17, '$', squirrelDir[idx]);
                        }
                        squirrelPState[idx] = 0;
                        squirrelState[idx] = 0;
                        squirrelAnimOffs[idx] = 0;
                        setSquirrelSpr( idx );
                        if (selectedSquirrel == idx) {
                            refreshStatus = true;
                        }
                        continue;
                    } else if (state == 1) {
                        // Places the '#' action 4 pixels ahead when facing right, or 16 pixels
                        // behind when facing left.
                        int ticksUntillAction = squirrelPosXPx[idx] + 4;
                        if (squirrelDir[idx] == 0) {
                            ticksUntillAction = squirrelPosXPx[idx] - 16;
                        }
                        createAction(ticksUntillAction, squirrelPosYPx[idx] - 6, '#', squirrelDir[idx]);
                        squirrelPState[idx] = 0;
                        squirrelState[idx] = 0;
                        squirrelAnimOffs[idx] = 0;
                        setSquirrelSpr( idx );
                        if (selectedSquirrel == idx) {
                            refreshStatus = true;
                        }
                        continue;
                    } else if (state == 2) {
                        // Places the '"' action 8 pixels ahead and 1 pixel below the feet, then
                        // the squirrel turns around.
                        int ticksUntillAction = ((squirrelPosXPx[idx] + 7) + 1);
                        if (squirrelDir[idx] == 0) {
                            ticksUntillAction = ((squirrelPosXPx[idx] - 7) - 1);
                        }
                        createAction(ticksUntillAction, squirrelPosYPx[idx] + 1, '"', squirrelDir[idx]);
                        squirrelPState[idx] = 0;
                        squirrelState[idx] = 0;
                        squirrelAnimOffs[idx] = 0;
                        changeSquirrelDirection( idx );
                        setSquirrelSpr( idx );
                        if (selectedSquirrel == idx) {
                            refreshStatus = true;
                        }
                        continue;
                    }
                }
                // States 9, 10 and 14 stay in place while their death animation plays; the other
                // dying states keep moving.
                if ((squirrelState[idx] != 9) && (squirrelState[idx] != 10) && (squirrelState[idx] != 14)) {
                    if (squirrelState[idx] == 15) {
                        squirrelSpdX[idx] = 9;
                    }
                    if (squirrelState[idx] == 12) {
                        squirrelSpdY[idx] = 3;
                    }
                    // States 8 and 2 stand still while their animation runs.
                    if ((state == 8) || (state == 2)) {
                        // do nothing
                    } else {
                        if (state == 6) {
                            if (squirrelAnimOffs[idx] == 0) {
                                int deltaX = squirrelDir[idx] == 1 ? (int) sprSquirrelWidth2[idx] : -sprSquirrelWidth2[idx];
                                createSparkles(squirrelPosXPx[idx] + deltaX, squirrelPosYPx[idx], squirrelDir[idx], 5);
                            }
                            if (squirrelDir[idx] == 0) {
                                // Tunnelling advances 1/8 pixel per update, so the pixel position
                                // changes every 8 updates.
                                squirrelPosX[idx] -= 1;
                            } else {
                                squirrelPosX[idx] += 1;
                            }
                            squirrelPosXPx[idx] = squirrelPosX[idx] >> 3;
                            int ticksUntillAction = squirrelPosXPx[idx];
                            if (squirrelDir[idx] == 1) {
                                ticksUntillAction += 7;
                            } else {
                                ticksUntillAction -= 7;
                            }
                            byte collideWithTile = getCollision(ticksUntillAction / 14, squirrelPosYPx[idx] / 14);
                            if (collideWithTile == 1) {
                                // The tile is removed once the probe reaches its far edge: pixel 0
                                // when moving left, pixel 13 when moving right. By then the whole
                                // tile has been crossed.
                                if (((squirrelDir[idx] == 0) && ((ticksUntillAction % 14) == 0)) || (squirrelDir[idx] == 1) && ((ticksUntillAction % 14) == 13)) {
                                    removeCollision(ticksUntillAction / 14, squirrelPosYPx[idx] / 14);
                                    resetTile(ticksUntillAction / 14, squirrelPosYPx[idx] / 14);
                                    // If the next tile is also type 1, the squirrel steps one more
                                    // pixel, so the next probe lands in that tile rather than in
                                    // the one just cleared.
                                    if (squirrelDir[idx] == 0) {
                                        if (getCollision((ticksUntillAction - 1) / 14, squirrelPosYPx[idx] / 14) == 1) {
                                            squirrelPosXPx[idx] -= 1;
                                        }
                                    } else {
                                        if (getCollision((ticksUntillAction + 1) / 14, squirrelPosYPx[idx] / 14) == 1) {
                                            squirrelPosXPx[idx] += 1;
                                        }
                                    }
                                    // Rebuilding from pixels drops the sub-pixel fraction.
                                    // Example: 50 pixels gives 400.
                                    squirrelPosX[idx] = squirrelPosXPx[idx] << 3;
                                }
                            } else {
                                // Any tile other than type 1 ends tunnelling.
                                squirrelState[idx] = 0;
                                setSquirrelSpr( idx );
                                if(collideWithTile != 0) {
                                    // Any other non-empty tile pushes the squirrel 24 pixels back.
                                    // Example: facing right at 100 gives 76.
                                    if (squirrelDir[idx] == 0)
                                        squirrelPosXPx[idx] += 24;
                                    else
                                        squirrelPosXPx[idx] -= 24;
                                    squirrelPosX[idx] = squirrelPosXPx[idx] << 3;
                                }
                                if (selectedSquirrel == idx) {
                                    refreshStatus = true;
                                }
                            }
                        } else {
                            if (state == 5) {
                                if (squirrelAnimOffs[idx] == 0) {
                                    createDig(squirrelPosXPx[idx], squirrelPosYPx[idx] + sprSquirrelHeight[idx] / 2, 5);
                                }
                                // Digging sinks 2/8 pixel per update, which is one pixel every 4
                                // updates.
                                squirrelPosY[idx] += 2;
                                squirrelPosYPx[idx] = squirrelPosY[idx] >> 3;
                                if (squirrelPosYPx[idx] > levelHeightPx) {
                                    squirrelPosXPx[idx] = -1979;
                                } else {
                                    if (getCollision(squirrelPosXPx[idx] / 14, squirrelPosYPx[idx] / 14) != 1) {
                                        squirrelState[idx] = 0;
                                        setSquirrelSpr( idx );
                                        if (selectedSquirrel == idx) {
                                            refreshStatus = true;
                                        }
                                    } else {
                                        // When the feet reach row 13 of the tile, the tile is
                                        // removed and the squirrel drops 2 pixels onto row 1 of
                                        // the next one. Example: 41 (tile 2) becomes 43 (tile 3).
                                        if ((squirrelPosYPx[idx] % 14) == 13) {
                                            removeCollision(squirrelPosXPx[idx] / 14, squirrelPosYPx[idx] / 14);
                                            resetTile(squirrelPosXPx[idx] / 14, squirrelPosYPx[idx] / 14);
                                            squirrelPosYPx[idx] += 2;
                                            squirrelPosY[idx] = squirrelPosYPx[idx] << 3;
                                        }
                                    }
                                }
                            } else if (state == 4) {
                                // Climbing rises 7/8 pixel per update.
                                squirrelPosY[idx] -= 7;
                                squirrelPosYPx[idx] = squirrelPosY[idx] >> 3;
                                // Checks the tile at the head, plus the tiles one tile left and
                                // one tile right at a third of the sprite height below the feet
                                // row. The left tile is used when facing left, the right one when
                                // facing right.
                                byte collisionFrontUp = getCollision(squirrelPosXPx[idx] / 14, (squirrelPosYPx[idx] - sprSquirrelHeight[idx]) / 14);
                                byte collisionBackUp = getCollision((squirrelPosXPx[idx] - 14) / 14, (squirrelPosYPx[idx] + sprSquirrelHeight[idx] / 3) / 14);
                                byte collisionFrontDown = getCollision((squirrelPosXPx[idx] + 14) / 14, (squirrelPosYPx[idx] + sprSquirrelHeight[idx] / 3) / 14);
                                // A type 1 or 2 tile at the head ends the climb with a sideways
                                // speed of 12 in the facing direction.
                                if ((collisionFrontUp == 1) || (collisionFrontUp == 2)) {
                                    squirrelState[idx] = 0;
                                    setSquirrelSpr( idx );
                                    squirrelVelX[idx] = 12;
                                    if (squirrelDir[idx] == 0) {
                                        squirrelVelX[idx] = -12;
                                    }
                                    if (selectedSquirrel == idx) {
                                        refreshStatus = true;
                                    }
                                }
                                // An empty tile beside the climbed side ends the climb with a
                                // sideways speed of 12 towards that side.
                                if ((squirrelDir[idx] == 0) && (collisionBackUp == 0)) {
                                    squirrelState[idx] = 0;
                                    setSquirrelSpr( idx );
                                    squirrelVelX[idx] = -12;
                                    if (selectedSquirrel == idx) {
                                        refreshStatus = true;
                                    }
                                }
                                if ((squirrelDir[idx] == 1) && (collisionFrontDown == 0)) {
                                    squirrelState[idx] = 0;
                                    setSquirrelSpr( idx );
                                    squirrelVelX[idx] = 12;
                                    if (selectedSquirrel == idx) {
                                        refreshStatus = true;
                                    }
                                }
                            } else if (state == 7) {
                                // Slides down 7/8 pixel per update until the feet are within 2
                                // pixels of actionY2 of its object.
                                if ((squirrelPosYPx[idx] + 2) < actionY2[squirrelObject[idx]]) {
                                    squirrelPosY[idx] += 7;
                                    squirrelPosYPx[idx] = squirrelPosY[idx] >> 3;
                                } else {
                                    squirrelState[idx] = 0;
                                    setSquirrelSpr( idx );
                                    if (selectedSquirrel == idx) {
                                        refreshStatus = true;
                                    }
                                }
                            } else {
                                if (((squirrelPosY[idx] + squirrelSpdY[idx]) >> 3) == levelHeightPx) {
                                    squirrelPosXPx[idx] = -1979;
                                } else {
                                    // The first move applies the fall and any sideways speed left
                                    // over from a climb.
                                    setSquirrelPos( idx, squirrelPosX[idx] + squirrelVelX[idx], squirrelPosY[idx] + squirrelSpdY[idx]);
                                    if (!squirrelCollY[idx]) {
                                        // Gravity adds 3 per update while the speed is below 14.
                                        // It runs 0, 3, 6, 9, 12, 15 and stays at 15.
                                        if (squirrelSpdY[idx] < 14) {
                                            squirrelSpdY[idx] += 3;
                                        }
                                    } else {
                                        // On the ground the fall speed is 1, not 0, so each next
                                        // update still moves down and the ground test in
                                        // setSquirrelPos runs again.
                                        squirrelSpdY[idx] = 1;
                                        squirrelVelX[idx] = 0;
                                        // Only this walking step passes applyPState, so pending
                                        // states start only from the ground.
                                        setSquirrelPos( idx, squirrelPosX[idx] + squirrelSpdX[idx], squirrelPosY[idx], true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
