import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Game extends FullCanvas implements Runnable {

	static int mode;
	Thread mainThread;

	// game stuff
	static boolean hintVisible = false;

	static int[] squirrelPosX;
	static int[] squirrelPosXPx;
	static int[] squirrelPosYPx;
	static int[] squirrelAnimOffs;
	static byte[] squirrelDir;
	static byte[] squirrelState;
	static byte[] squirrelPState;
	static byte[] squirrelSelected;
	static byte[] sprSquirrelWidth;
	static byte[] sprSquirrelWidth2;
	static byte[] sprSquirrelHeight;
	static SpriteM1[] sprSquirrel;
	static int spawnPosX, spawnPosY, spawnFrame;
	static int[] squirrelAbility;

	// Bonuses
	static int[] bonusX;
	static int[] bonusY;
	static char[] bonusType;
	static char[] bonusCount;
	static byte[] bonusBounce;

	// [Particles]
	static int[] partX;
	static int[] partY;
	static int[] partVelX;
	static int[] partVelY;
	static int[] partAccX;
	static int[] partAccY;
	static int[] partCol;
	static int[] partSize;
	static int[] partLife;
	static javax.microedition.lcdui.Image[] partImage;
	static int[] partFrame;
	static SpriteM1[] partSprite;
	static final int digColors[];
	static final int sparklesColors[];

	static boolean gameStarted = false;

	static int playerScore;
	static int level;

	static boolean refreshStatus;

	static int scrollX, scrollY;

	static int selectedMenuItem = 0;
	static int prevSelectedMenuItem = 0;
	static int selectedOptionsMenuItem = 0;
	private Vector menuItems = null;
	private Vector ingameMenuItems = null;
	static int menuItemsCount;
	static int ingameMenuItemsCount;

	public Game() {
		initFont();

		selectedMenuItem = 1;
		prevSelectedMenuItem = selectedMenuItem;
		selectedOptionsMenuItem = 0;

		// Defaults are set first so that loaded settings overwrite them.
		defaultSettings();
		loadSettings();

		sprMenuBorders = createSprite("/smb.png", 2, 1);
		sprMenuBordersWidth = sprMenuBorders.getWidth();
		sprMenuBordersHeight = sprMenuBorders.getHeight();
		sprMenuBordersHeight2 = sprMenuBordersHeight >> 1;

		menuItems = new Vector();

		menuItems.addElement(getString("3"));
		menuItems.addElement(getString("2"));
		menuItems.addElement(getString("5"));
		menuItems.addElement(getString("6"));
		menuItems.addElement(getString("8"));

		menuItemsCount = menuItems.size();

		ingameMenuItems = new Vector();

		ingameMenuItems.addElement(getString("3"));
		ingameMenuItems.addElement(getString("10"));
		ingameMenuItems.addElement(getString("11"));

		ingameMenuItemsCount = ingameMenuItems.size();

		mode = 1;
		switch (mode) {

			case 1:
				mainThread = new Thread(this);
				mainThread.start();
				break;
		}
	}	

	protected void showNotify() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Losing visibility while in mode 5 switches to the in-game menu.
	 */
	protected void hideNotify() {
		if (mode == 5) {
			ingameMenu();
		}
	}

	final void freeArray(Object obj[]) {
		if (obj == null) {
			return;
		}

		int cnt = obj.length;
		for (int i = 0; i < cnt; i++) {
			obj[i] = null;
		}
	}

	final void newGame() {
		// Saved games "B" and "C" are deleted before a fresh start.
		deleteSavedGame("B");
		deleteSavedGame("C");

		restartGame();
	}

	final void restartGame() {
		level = 0;
		playerScore = 0;
		refreshStatus = true;

		prepareGame();
	}

	final void prepareGame() {
		stopMusic();

		initGame();

		// Mode 14 is painted at once, before music starts and the hint is prepared.
		mode = 14;
		repaint();
		serviceRepaints();

		playMusic_LevelStarted();

		// Only levels 0 to 5 show a hint. Level 2 reads "/2.d".
		if (level < 6) {
			stringBuffer.setLength(0);
			stringBuffer.append('/');
			stringBuffer.append(level);
			stringBuffer.append(".d");
			prepareHintFromFile(stringBuffer.toString(), 75);

			hintVisible = true;
		}
	}

	final void mainMenu() {
		mode = 0;

		releaseLevel();
		releaseGameResources();

		loadMenuResources();

		if (img == null) {
			img = createImage("/s.png");
		}

		gameStarted = canLoadGame("B");

		// Item 0 is skipped unless a game saved as "B" can be loaded.
		selectedMenuItem = 0;
		if (selectedMenuItem == 0 && !gameStarted) {
			selectedMenuItem = 1;
		}

		playMusic_MainMenu();

		mode = 3;
		repaint();
		serviceRepaints();
	}

	final void ingameMenu() {
		selectedMenuItem = 0;
		mode = 4;
	}

	static Image img;
	static final StringBuffer stringBuffer = new StringBuffer();
	static SpriteM1[] sprites = null;
	static SpriteM1 sprMenuBorders = null;
	static int sprMenuBordersWidth;
	static int sprMenuBordersHeight;
	static int sprMenuBordersHeight2;

	public final void resizeArray(Object obj[], int size) {
		Object tmp[] = new Object[size];
		System.arraycopy(obj, 0, tmp, 0, obj.length);
		tmp = obj;
		tmp = null;
	}

	static final int objectsInArray(Object obj[]) {
		int result = 0;

		for (int i = 0; i < obj.length; i++) {
			if (obj[i] != null) {
				result++;
			}
		}

		return result;
	}

	/**
	 * index counts only non-null entries. For [null, a, null, b], index 1 gives b. Returns null
	 * when there are fewer entries.
	 */
	static final Object objectInArray(Object obj[], int index) {
		int cnt = 0;

		for (int i = 0; i < obj.length; i++) {
			if (obj[i] != null) {
				if (cnt == index) {
					return obj[i];
				}
				cnt++;
			}
		}

		return null;
	}

	static final void resetObjectsArray(Object obj[]) {
		for (int i = 0; i < obj.length; i++) {
			obj[i] = null;
		}
	}

	/**
	 * When no slot is null the element is dropped without notice.
	 */
	static final void addObjectToArray(Object[] obj, Object elem) {
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] == null) {
				obj[i] = elem;
				return;
			}
		}
	}

	/**
	 * Compares by identity, not equals.
	 */
	static final boolean arrayContainsObject(Object obj[], Object elem) {
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] == elem) {
				return true;
			}
		}

		return false;
	}

	static final void resetIntsArray(int obj[]) {
		for (int i = 0, cnt = obj.length; i < cnt; i++) {
			// -1979 marks a free slot. Only the first array of each parallel set (squirrelPosX,
			// bonusX, partX) is checked for it.
			obj[i] = -1979;
		}
	}

	static final void paintSquirrels(Graphics g) {
		/* draw spawn drop */
		sprites[32].setFrame(spawnFrame / 2);
		sprites[32].setPosition(spawnPosX - scrollX, spawnPosY - scrollY);
		sprites[32].paint(g);

		for (int i = squirrelPosX.length - 1; i >= 0; i--) {
			if (squirrelPosX[i] == -1979) {
				continue;
			}

			// squirrelPosXPx is the horizontal centre and squirrelPosYPx the bottom edge, so the
			// sprite's top-left is found from half-width and height.
			int x = squirrelPosXPx[i] - sprSquirrelWidth2[i];
			int y = squirrelPosYPx[i] - sprSquirrelHeight[i];

			if (isVisible(x, y, sprSquirrelWidth[i], sprSquirrelHeight[i])) {
				x -= scrollX;
				y -= scrollY;

				if (squirrelDir[i] == 1) {
				}

				if (squirrelState[i] == 2) {
					y += 6;
				}

				int squIdx = squirrelAnimOffs[i];
				int chState = squirrelState[i];

				// slow down the animation depending on the squirrel state
				switch (chState) {
					case 0:
					case 2:
					case 4:
					case 5:
					case 6:
					case 7:
					case 9:
					case 10:
					case 14:
						squIdx /= 2;
						break;
					case 8:
						squIdx = 0;
						break;
					case 11:
						squIdx /= 12;
						break;
					case 12:
						squIdx /= 6;
						break;
					case 13:
						squIdx /= 4;
						break;
					case 15:
						squIdx /= 3;
						break;
					case 16:
						squIdx /= 4;
						break;
				}

				sprSquirrel[i].setFrame(squIdx);
				sprSquirrel[i].setPosition(x, y + 1);
				sprSquirrel[i].paint(g);

				if (squirrelPState[i] != 0) {
					x = squirrelPosXPx[i] - scrollX;
					y = squirrelPosYPx[i] - sprSquirrelHeight[i] - scrollY;

					sprites[44].setFrame(squirrelPState[i] - 1);
					sprites[44].setPosition(x - 8, y - 16 - 2);
					sprites[44].paint(g);
				}

				// draw selection
				g.setClip(0, 0, 128, 99);

				if (squirrelSelected[i] == 1) {
					g.setColor(16776960);
					g.drawRect(squirrelPosXPx[i] - sprSquirrelWidth2[i] - scrollX - 2, squirrelPosYPx[i]
							- sprSquirrelHeight[i] - scrollY - 2, sprSquirrelWidth[i] + 4, sprSquirrelHeight[i] + 4);
				}
			}
		}
	}

	static final int getFreeBonusIdx() {
		for (int i = bonusX.length - 1; i >= 0; i--) {
			if (bonusX[i] == -1979) {
				return i;
			}
		}

		return -1;
	}

	static final int createBonus(int x, int y, int type, int count) {
		int bonusIdx = getFreeBonusIdx();
		if (bonusIdx == -1) {
			return -1;
		}

		bonusX[bonusIdx] = x;
		bonusY[bonusIdx] = y;
		// Casting to char keeps only the low 16 bits of type and count.
		bonusType[bonusIdx] = (char) type;
		bonusCount[bonusIdx] = (char) count;
		bonusBounce[bonusIdx] = getRandomByte(4);

		return bonusIdx;
	}

	/**
	 * Record layout is a count, then per bonus x, y (int), type (char) and bounce (byte).
	 * loadBonuses reads in this exact order, so both must change together. Any stream error is
	 * swallowed.
	 */
	static final void saveBonuses(DataOutputStream dos) {
		try {
			dos.writeInt(intsInArray(bonusX));
			for (int i = 0; i < 100; i++) {
				if (bonusX[i] == -1979) continue;

				dos.writeInt(bonusX[i]);
				dos.writeInt(bonusY[i]);

				dos.writeChar(bonusType[i]);

				dos.writeByte(bonusBounce[i]);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Clears every slot first so getFreeBonusIdx hands out slots from the top down. A count larger
	 * than the array makes the index -1; the write then throws, which is caught, and loading stops
	 * with the bonuses read so far kept.
	 */
	static final void loadBonuses(DataInputStream dis) {
		try {
			resetIntsArray(bonusX);
			int cnt = dis.readInt();

			for (int i = 0; i < cnt; i++) {
				int bonusIdx = getFreeBonusIdx();

				bonusX[bonusIdx] = dis.readInt();
				bonusY[bonusIdx] = dis.readInt();

				bonusType[bonusIdx] = dis.readChar();

				bonusBounce[bonusIdx] = dis.readByte();
			}
		} catch (Exception e) {
		}
	}

	/* colision with bonuses, if any */
	final void interactWithBonuses(int sqIdx) {
		int sqX = squirrelPosXPx[sqIdx] - sprSquirrelWidth2[sqIdx];
		int sqY = squirrelPosYPx[sqIdx] - sprSquirrelHeight[sqIdx];
		int sqWidth = sprSquirrelWidth[sqIdx];
		int sqHeight = sprSquirrelHeight[sqIdx];

		for (int i = bonusX.length - 1; i >= 0; i--) {
			if (bonusX[i] == -1979) continue;

			// collision with a squirrel
			int diffX = sqX + sqWidth - bonusX[i];

			if (diffX >= 0 && diffX <= sqWidth + 17) {
				int diffY = sqY + sqHeight - bonusY[i];

				if (diffY >= 0 && diffY <= sqHeight + 17) {
					// the bonus type is used as an index into the squirrel abilities
					if (squirrelAbility[bonusType[i]] < 0) {
						squirrelAbility[bonusType[i]] = 0;
					}

					squirrelAbility[bonusType[i]] += bonusCount[i];
					refreshStatus = true;

					createExplosion(bonusX[i], bonusY[i], 15983453, 10);

					bonusX[i] = -1979;
				}
			}
		}
	}

	final void updateBonuses() {
		for (int i = bonusX.length - 1; i >= 0; i--) {
			if (bonusX[i] == -1979) continue;

			// Bounce cycles -4..4. paintBonuses draws abs(bounce)/2, so the offset runs
			// 2,1,1,0,0,0,1,1,2 over nine updates.
			if (bonusBounce[i] < 4) {
				bonusBounce[i]++;
			} else {
				bonusBounce[i] = -4;
			}
		}
	}

	static final void paintBonuses(Graphics g) {
		// Widened to 128 rows while bonuses paint, then set back to 99 before returning.
		g.setClip(0, 0, 128, 128);

		/* paint bonuses */
		for (int i = bonusX.length - 1; i >= 0; i--) {
			if (bonusX[i] == -1979) {
				continue;
			}

			int bounce = Math.abs(bonusBounce[i]) / 2;

			int x = bonusX[i];
			int y = bonusY[i] + bounce;

			if (isVisible(x, y, 17, 16)) {
				x -= scrollX;
				y -= scrollY;

				sprites[43].setFrame(bonusType[i]);
				sprites[43].setPosition(x, y);
				sprites[43].paint(g);
			}
		}

		g.setClip(0, 0, 128, 99);
	}

	/**
	 * Only partX is reset, which frees every slot. Images are nulled so they can be reclaimed.
	 */
	static final void resetParticles() {
		resetIntsArray(partX);

		resetObjectsArray(partImage);

		garbageCollect();
	}

	/**
	 * Evicts the last-found active particle that has no sprite and returns its slot, now marked
	 * free. Sprite particles are never evicted. Returns -1 when none qualifies.
	 */
	static final int forceParticleIdx() {
		for (int i = partX.length - 1; i >= 0; i--) {
			if (partX[i] != -1979 && partSprite[i] == null) {
				partX[i] = -1979;
				return i;
			}
		}

		return -1;
	}

	static final int createParticle(int x, int y, int velX, int velY, int accX, int accY, int size, int col) {
		for (int i = partX.length - 1; i >= 0; i--) {
			if (partX[i] != -1979) continue;

			partX[i] = x;
			partY[i] = y;
			partVelX[i] = velX;
			partVelY[i] = velY;
			partAccX[i] = accX;
			partAccY[i] = accY;
			partSize[i] = size;
			partCol[i] = col;
			// Default life of 3 plus a random amount. Most creators overwrite it after a
			// successful create.
			partLife[i] = 3 + getRandomUInt(3);
			partImage[i] = null;
			partSprite[i] = null;
			return i;
		}

		return -1;
	}

	static final void updateParticles() {
		for (int i = partX.length - 1; i >= 0; i--) {
			if (partX[i] != -1979) {
				// A particle is freed on the update after its life reaches 0. A life of 3 gives
				// three moves and is freed on the fourth update.
				if (partLife[i] <= 0) {
					partX[i] = -1979;
				} else {
					partLife[i] -= 1;

					// Velocities are in tenths of a pixel, and the position moves before
					// acceleration is applied. Example: velY -35 with accY 10 moves -3, -2, -1, 0,
					// then +1 per update.
					partX[i] += partVelX[i] / 10;
					partY[i] += partVelY[i] / 10;
					partVelX[i] += partAccX[i];
					partVelY[i] += partAccY[i];
				}
			}
		}
	}

	static final void paintParticles(Graphics g) {
		for (int i = partX.length - 1; i >= 0; i--) {
			if (partX[i] == -1979) continue;

			// Sprites and images are centred on x+o, while plain squares start at x-o, so a square
			// is centred on x.
			int o = partSize[i] / 2;

			// paint animated particle
			if (partSprite[i] != null) {
				partSprite[i].setPosition(partX[i] + o - scrollX, partY[i] - scrollY + o);
				partSprite[i].setFrame(partFrame[i] / 2);
				// partFrame cycles 0..3 and the sprite shows partFrame/2, so each of frames 0 and
				// 1 lasts two paints.
				if (partFrame[i] < 3) {
					partFrame[i]++;
				} else {
					partFrame[i] = 0;
				}
				partSprite[i].paint(g);
			} else {
				if (partImage[i] != null) {
					g.drawImage(partImage[i], partX[i] + o - scrollX, partY[i] - scrollY + o, javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.VCENTER);
				} else {
					g.setColor(partCol[i]);
					g.fillRect(partX[i] - o - scrollX, partY[i] - o - scrollY, partSize[i], partSize[i]);
				}
			}
		}
	}

	static final int activeParticles() {
		return intsInArray(partX);
	}

	static final void createExplosion(int x, int y, int col, int cnt) {
		// Creates cnt/2 particles, so cnt 10 gives 5. A full pool drops the rest.
		for (int i = (cnt / 2) - 1; i >= 0; i--) {
			int velX = getRandomInt(4) * 8;
			int velY = getRandomInt(4) * 8;

			// Acceleration has the sign of the velocity, so particles speed up outward. A zero
			// velocity gets -1.
			createParticle(x, y, velX, velY, velX <= 0 ? -1 : 1, velY <= 0 ? -1 : 1, 2
					+ getRandomUInt(2), col);
		}
	}

	static final void createMineExplosion(int x, int y, int col, int cnt) {
		for (int i = (cnt / 2) - 1; i >= 0; i--) {
			int velX = getRandomInt(4) * 3;
			int velY = -((getRandomInt(3) + 4) * 7);

			// Launched upward and pulled back down by accY 10.
			int idx = createParticle(x, y, velX, velY, velX == 0 ? -1 : 0, 10, 2
					+ getRandomUInt(2), col);

			if (idx != -1) {
				partLife[idx] = 9 + getRandomUInt(3);
			}
		}
	}

	static final void createDig(int x, int y, int cnt) {
		for (int i = (cnt / 2) - 1; i >= 0; i--) {
			int velX = getRandomInt(5);
			int rndY = getRandomUInt(14);
			int velY = -35;

			// Horizontal speed grows with rndY, so particles spawned higher spread wider.
			int idx = createParticle(x, y - rndY, velX * (rndY / 3), velY, velX <= 0 ? -getRandomUInt(2)
					: getRandomUInt(2), 10, 2
					+ getRandomUInt(2), digColors[getRandomUInt(3)]);

			if (idx != -1) {
				partLife[idx] = 9 + getRandomUInt(3);
			}
		}
	}

	static final void createSparkles(int x, int y, int dir, int cnt) {
		for (int i = (cnt / 2) - 1; i >= 0; i--) {
			int velX = getRandomUInt(5) * (dir == 0 ? 1 : -1);
			int rndY = getRandomUInt(14);
			int velY = -21;

			int idx = createParticle(x, y - rndY, velX * (rndY / 3), velY, velX <= 0 ? -getRandomUInt(2)
					: getRandomUInt(2), 7,
					2 + getRandomUInt(2), sparklesColors[getRandomUInt(3)]);

			if (idx != -1) {
				partLife[idx] = 9 + getRandomUInt(3);
			}
		}
	}

	static final void createBlood(int x, int y, int col, int cnt) {
		for (int i = (cnt / 2) - 1; i >= 0; i--) {
			int velX = getRandomInt(5);
			int rndY = getRandomUInt(7);
			int velY = -35;

			int idx = createParticle(x, y - rndY, velX * (rndY / 4), velY, velX <= 0 ? -1
					: 1, 10, 2 + getRandomUInt(2), col);

			if (idx != -1) {
				partLife[idx] = 9 + getRandomUInt(3);
			}
		}
	}

	static final void createBloodSplash(int x, int y, int col, int cnt) {
		for (int i = (cnt / 2) - 1; i >= 0; i--) {
			int velX = getRandomInt(5);
			int rndY = getRandomUInt(7);
			int velY = -14;

			int idx = createParticle(x, y - rndY, velX * (rndY / 2), velY, velX <= 0 ? -getRandomUInt(2)
					: getRandomUInt(2), 5,
					2 + getRandomUInt(2), col);

			if (idx != -1) {
				partLife[idx] = 9 + getRandomUInt(3);
			}
		}
	}

	static final void createAcidSplash(int x, int y, int cnt) {
		for (int i = (cnt / 2) - 1; i >= 0; i--) {
			int velX = getRandomInt(5);
			int rndY = getRandomUInt(7);
			int velY = -14;

			int idx = createParticle(x + getRandomInt(7), y - 2, velX * (rndY / 2), velY, velX <= 0 ? -getRandomUInt(2)
					: getRandomUInt(2), 5,
					2 + getRandomUInt(2), 0x911F38);

			if (idx != -1) {
				partLife[idx] = 6 + getRandomUInt(3);
			}
		}
	}

	static final void createAsh(int x, int y, int cnt) {
		for (int i = (cnt / 2) - 1; i >= 0; i--) {
			int velX = getRandomInt(5);
			int rndY = getRandomUInt(7);
			int velY = -35;

			int idx = createParticle(x, y - rndY, velX * (rndY / 4), velY, velX <= 0 ? -1 : 1,
					10, 2 + getRandomUInt(2),
					sparklesColors[getRandomUInt(3)]);

			if (idx != -1) {
				partLife[idx] = 9 + getRandomUInt(3);
			}
		}
	}

	static final void createElectricAsh(int x, int y, int cnt) {
		for (int i = (cnt / 2) - 1; i >= 0; i--) {
			int velX = getRandomInt(5);
			int rndY = getRandomUInt(7);
			int velY = -21;

			int idx = createParticle(x, y - rndY, velX * (rndY / 4), velY, velX <= 0 ? -1 : 1,
					10, 2 + getRandomUInt(2),
					0x000000);

			if (idx != -1) {
				partLife[idx] = 6 + getRandomUInt(3);
			}
		}
	}

	static final void createSpikesBlood(int x, int y, int col, int cnt) {
		for (int i = (cnt / 2) - 1; i >= 0; i--) {
			int velX = getRandomInt(5);
			int rndY = getRandomUInt(7);
			int velY = -21;

			int idx = createParticle(x + velX, y - rndY, (velX * (rndY / 4)), velY, velX <= 0 ? -1
					: 1, 10, 2 + getRandomUInt(2), col);

			if (idx != -1) {
				partLife[idx] = 4 + getRandomUInt(3);
			}
		}
	}
}
