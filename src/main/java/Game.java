/*
 * Runs a full-screen game on its own thread, which makes a pass every 40 ms and, by the static
 * mode value, counts down the splash, loads resources, animates menus or advances play, while
 * paint draws whichever screen that mode selects. Key presses and releases set static key flags
 * and a keyStates bit set. The menu handlers act on these at once, and updateSelector reads them
 * on the next play pass. Play state lives in fixed static parallel arrays for squirrels, actions,
 * bonuses and particles, where -1979 marks a free slot, beside a byte collision grid and a
 * foreground tile grid over 14-pixel cells read from the level file. Squirrels move and collide
 * through setSquirrelPos, trigger actions and bonuses, and rewrite cells; each rewritten cell is
 * recorded so saveGame stores only the changes, and loadGame replays them after prepareGame
 * rebuilds the level. Sprite images are read as files or rebuilt in memory as palette images from
 * packed pixel indices, together with mirrored copies.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that draws the game, keeps settings and saves in record stores, and loads images, sprites
 * and text. Most state is static, so all instances share it.
 *
 * Game canvas holding static level, collision and hint state, plus helpers that assemble palette
 * PNG images in memory from raw pixel indices.
 *
 * Canvas that keeps every squirrel in parallel static arrays indexed by slot. Positions are held
 * in 1/8 pixels with pixel copies beside them, and tiles are 14 pixels square.
 */
class Game extends FullCanvas implements Runnable {

	static Enumeration e;
	
	// Constants
	/**
	 * Shared scratch buffer. Every user clears it with setLength(0) first, so a caller must copy
	 * out its contents before calling another method that uses it.
	 * Shared scratch text buffer: prepareHint wraps whatever it holds, and hint and page-number
	 * painting overwrite it.
	 */
	static final StringBuffer stringBuffer = new StringBuffer();
	/**
	 * Anchor pairs for drawImage and drawString; each joins one horizontal and one vertical
	 * Graphics flag, as both calls expect.
	 */
	static final int ANCHOR_LEFTTOP = Graphics.LEFT | Graphics.TOP;
	static final int ANCHOR_LEFTBOTTOM = Graphics.LEFT | Graphics.BOTTOM;
	static final int ANCHOR_LEFTCENTER = Graphics.VCENTER | Graphics.LEFT;
	static final int ANCHOR_CENTER = Graphics.HCENTER | Graphics.VCENTER;
	static final int ANCHOR_CENTERBOTTOM = Graphics.HCENTER | Graphics.BOTTOM;
	static final int ANCHOR_CENTERTOP = Graphics.HCENTER | Graphics.TOP;
	static final int ANCHOR_RIGHTTOP = Graphics.RIGHT | Graphics.TOP;		
	static final int ANCHOR_RIGHTBOTTOM = Graphics.RIGHT | Graphics.BOTTOM;	
	
	// Images
	static Image[] resImage = new Image[52];

	
	// Sprite objects
	static SpriteM1[] sprites = null;
	
	// Menu sprites
	static SpriteM1 sprMenuItems = null;
	static SpriteM1 sprMenuItemsSelected = null;
	static int sprMenuItemWidth;
	static int sprMenuItemHeight;
	static SpriteM1 sprOptionsItems = null;
	static int sprOptionsItemWidth;
	static int sprOptionsItemHeight;
	/**
	 * Two-frame arrow strip drawn beside menu text, loaded by loadInitialResources; the main menu
	 * draws its left arrow with frame 0, while the press-5 bar uses frame 1 on the left.
	 */
	static SpriteM1 sprMenuArrows = null;
	static int sprMenuArrowsWidth;
	static int sprMenuArrowsHeight;
	/**
	 * Two-frame bar end, loaded in the constructor before the loop thread starts, because the
	 * loading screen of mode 17 already paints bars with it; its width and height are read once
	 * from the sprite.
	 */
	static SpriteM1 sprMenuBorders = null;
	static int sprMenuBordersWidth;
	static int sprMenuBordersHeight;
	/**
	 * Half of sprMenuBordersHeight, from a right shift; the instruction and credit pages subtract
	 * it when sizing their text area.
	 */
	static int sprMenuBordersHeight2;

	// Images
	static Image img;
	/**
	 * Picture on the game-end screen, loaded from /e.png after the last level and dropped again
	 * when that screen is left; the ending text starts right below it.
	 */
	static Image imgEnding;
	/**
	 * Selector box size, set to 20 by loadGameResources; getSquirrelAtPos also uses the width as
	 * the largest offset that still picks a squirrel.
	 */
	static int imgSelectorWidth;
	static int imgSelectorHeight;
	static int foregroundTiles = -1;
	static int backgroundTiles = -1;
	/**
	 * Tile set image of the foreground layer
	 */
	static Image imgTilesForeground;
	static int imgTilesForegroundTileW;
	static int imgTilesForegroundTileH;
	/**
	 * Background picture read from /b.png together with the other game resources.
	 */
	static Image imgBackground;
	
	// Mirrored images
	static Image[] resImageMirr = new Image[52];
	
	// Mirrored sprite objects
	static SpriteM1[] spritesMirr = null;

	// -> for resource loading
	static int iResLoadMax = 0;
	/**
	 * Loading progress: every loaded image or sprite adds to iResLoadCur, and the mode 17 screen
	 * shows it as a share of iResLoadMax, which loadInitialResources sets to 105.
	 */
	static int iResLoadCur = 0;
	/**
	 * Size of one digit cell, taken as a tenth of the resImage[50] strip width by
	 * loadInitialResources; drawNumbers computes its own cell width instead.
	 */
	static int numberWidth;
	static int numberHeight;
	
	// String ids
    static final String IDS_MENU = "0";
    /**
     * Each id is a key into the /s.b string table; getString returns the matching text, or null
     * when the key is absent.
     */
    static final String IDS_PAUSED = "1";
    static final String IDS_NEW_GAME = "2";
    static final String IDS_CONTINUE = "3";
    static final String IDS_OPTIONS = "4";
    static final String IDS_INSTRUCTIONS = "5";
    static final String IDS_CREDITS = "6";
    static final String IDS_HIGHSCORE = "7";
    static final String IDS_QUIT = "8";
    static final String IDS_TUTORIAL = "9";
    static final String IDS_RESTART = "10";
    static final String IDS_MAIN_MENU = "11";
    static final String IDS_VIBRATION = "12";
    static final String IDS_MUSIC = "13";
    static final String IDS_MUSIC_VOL = "14";
    static final String IDS_SOUNDS = "15";
    static final String IDS_SOUNDS_VOL = "16";
    static final String IDS_SAVE = "17";
    static final String IDS_BACK = "18";
    static final String IDS_OPT_ON = "19";
    static final String IDS_OPT_OFF = "20";
    static final String IDS_TOPSCORE = "21";
    static final String IDS_LOADING = "22";
    static final String IDS_PRESS5TOCONT = "23";
    static final String IDS_LEVEL = "24";
    static final String IDS_COMPLETED = "25";
    static final String IDS_FAILED = "26";
    static final String IDS_GAMEOVER = "27";
    static final String IDS_GAMECOMPLETED = "28";
    static final String IDS_ASKMUSIC = "29";
    static final String IDS_YES = "30";
    static final String IDS_NO = "31";
	static final String IDS_PLAY = "32";

	// Hash table
	Hashtable hashedStrings = new Hashtable();

	// Fonts
	static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	/** Font currently used for drawing text */
	static Font selectedFont = smallFont;
	/**
	 * Line height is the small font's baseline plus 2 pixels. It is an instance field evaluated
	 * once at construction, so later setFont calls, such as the medium font in paintMenuHeader, do
	 * not change it.
	 */
	int FONT_HEIGHT = selectedFont.getBaselinePosition()+2;
	static final boolean useShadowedFont = true;

	// Numbers chars needed for drawing string numbers
	static final String NUMBERS = "0123456789/:";
	
	// Modes
	static int mode;
	/**
	 * mode picks what run, paint and the key handlers do; modeDelay is a millisecond countdown
	 * that run lowers by 40 each pass in modes 1 and 17. No paint method and no case of run
	 * handles mode 0, so nothing is drawn or updated while it is set.
	 */
	static int modeDelay = 3000; // intro delay
	
	/**
	 * Time the last loop pass ended; run sleeps until 40 ms after it. A pass that leaves through
	 * continue does not update it.
	 */
	private static long lastRun = 0;
	
	// Main thread
	Thread mainThread;

	/**
	 * Game action of the last key, or 9999 for none; keyPressed and keyReleased work it out for
	 * every key except the two soft keys.
	 */
	static int gameKey = 9999;
	/**
	 * Bits of the GameCanvas *_PRESSED flags for held direction and fire keys, kept by
	 * keyPressed_Game and keyReleased and read by updateSelector; lastKeyStates keeps its value
	 * from just before each release.
	 */
	static int keyStates = 0;
	static int lastKeyStates = 0;
	/**
	 * True from a key press until its release. updateKeys ANDs every key flag with it, so any
	 * updateKeys call after a release clears them all. actualKeyCode holds the last pressed code,
	 * and 9999 after invalidateKeys.
	 */
	static boolean keyDown = false;
	static int actualKeyCode = 0;
	// Key: menu
	static boolean key_fn1;
	static boolean key_fn2;
	// Key: fire
	static boolean key_fire;
	// Keys: movement
	static boolean key_left;
	static boolean key_right;
	static boolean key_up;
	static boolean key_down;
	// Keys: numeric
	static boolean key_num0;
	static boolean key_num1;
	static boolean key_num2;
	static boolean key_num3;
	static boolean key_num4;
	static boolean key_num5;
	static boolean key_num6;
	static boolean key_num7;
	static boolean key_num8;
	static boolean key_num9;
	static boolean key_pound;
	static boolean key_star;
	/** bouncing of menu arrows */
	static int menuArrowsBounce = 0;
	/**
	 * Arrow push offsets: a left or right menu press sets one to -3, and run adds 1 per pass until
	 * it is 0 again, so the arrow is drawn 3, 2, 1 pixels out and then rests.
	 */
	int leftArrowOfs = 0;
	int rightArrowOfs = 0;


	// Backbuffer
	int MAP_WIDTH = 120;
int MAP_HEIGHT = 42; 
	int WIDTH_MODULO = (128-MAP_WIDTH)/2;
	int MAP_DSP_LINE = 0;
	
	/**
	 * Back buffer size, set to 135 by 99 by paintGame when it creates the buffer; drawTiledLayer
	 * and updateBackBuffer size their work from these.
	 */
	int backBufferWidth = 0;
	int backBufferHeight = 0;
	
	/**
	 * Set by resetTile when a foreground tile is erased; needToUpdateBackBuffer returns true once
	 * and clears it, so the next paint redraws the cached tiles.
	 */
	boolean bImmediateBBufferUpdate = false;
		
	// Record stores for settings and loading games
	static final String RS_SETTINGS = "A";
	/**
	 * RS_LOADSAVE holds the save that the Continue item loads and that mode 14 and the in-game
	 * menu's exit write; RS_TMPSAVE is deleted along with it by newGame and after the last level.
	 */
	static final String RS_LOADSAVE = "B";
	// Temporary 
	static final String RS_TMPSAVE = "C";
	/**
	 * Handles shared by the record store methods; each method opens the store it needs and closes
	 * it before returning, so a handle is never expected to stay open between calls.
	 */
	static RecordStore rsobj_settings = null;
	static RecordStore rsobj_loadsave = null;

	/**
	 * Lookup table of 256 CRC remainders, one per byte value, filled once by the static block and
	 * read by calc_crc.
	 */
	static int[] crc_table; // CRC lookup table
	
	/**
	 * Builds the table bit by bit: for each byte value, eight right shifts, folding in the
	 * constant whenever the bit shifted out was 1. calc_crc can then handle a whole byte with one
	 * lookup.
	 */
	static
		{
		// make the table for a fast CRC.
		crc_table = new int[256]; //crc lookup table
		for (int n = 0; n < 256; ++n) 
			{
			int c = n;
			int k = 8;
			while (--k >= 0)
				{
				if((c & 1) != 0) 
					{
					c = 0xedb88320 ^ (c >>> 1);
					}
				else
					{
					c >>>= 1;
					}
				}
			
			crc_table[n] = c;
			}
		}

	/**
	 * Next write index in data; writeInt and pngcreate advance it as the image bytes are
	 * assembled.
	 */
	static int dataptr = 0; // Write position in data
	/**
	 * Index where the current chunk's type field starts; each chunk CRC runs from here up to
	 * dataptr, so it covers type and payload but not the length field.
	 */
	static int crcfrom; // CRC block start
	/**
	 * Exact byte count of the image being built, so data is allocated once and never grows;
	 * pngcreate shows the worked size.
	 */
	static int pngsize; // Size of the created file

	/**
	 * Output buffer of pngcreate. It is set to null after each image, so writeInt only works while
	 * a pngcreate call is building.
	 */
	static byte[] data;
	/**
	 * Fixed start of every generated image, copied to data before the size bytes are patched in.
	 * pngcreate writes only the lowest byte of the width (index 19) and of the height (index 23),
	 * so both must be below 256.
	 */
	static byte[] PNG_header = { //8-bit colormap 
							(byte)0x89, (byte)0x50, (byte)0x4E, (byte)0x47, (byte)0x0D, (byte)0x0A, (byte)0x1A, (byte)0x0A,	
							(byte)0,(byte)0,(byte)0,(byte)0xd,
							(byte)0x49, (byte)0x48, (byte)0x44, (byte)0x52,
							(byte)0,(byte)0,(byte)0,(byte)0, //width
							(byte)0,(byte)0,(byte)0,(byte)0, //height
							(byte)0x08, (byte)0x03,
							(byte)0,  (byte)0,   (byte)0                           
							};	



	/**
	 * Fixed closing bytes, appended unchanged after the image data chunk.
	 */
	static byte[] PNG_End = {
							(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00, 
							(byte) 0x49, 0x45, 0x4E, 0x44, 
							(byte) 0xAE, 0x42, 0x60, (byte) 0x82                            
							};


	// Menu stuff
	/** Id of the selected menu item */
	static int selectedMenuItem = 0;
	/**
	 * selectedMenuItem indexes menuItems in mode 3 and ingameMenuItems in mode 4, so code that
	 * switches menus must reset it, as mainMenu and ingameMenu do. prevSelectedMenuItem keeps the
	 * item that was selected before the last arrow press.
	 */
	static int prevSelectedMenuItem = 0;
	static int selectedOptionsMenuItem = 0;
	/**
	 * Item labels, filled once by the constructor in the order that enterMenuItem and
	 * enterIngameMenuItem treat as item numbers.
	 */
	private Vector menuItems = null;
	private Vector ingameMenuItems = null;	
	/** Number of menu items in the main menu */
	static int menuItemsCount;
	/** Number of menu items in the ingame menu */
	static int ingameMenuItemsCount;

	
	/**
	 * Single shared generator behind the getRandom helpers, and so behind particle spreads, spawn
	 * delays and bonus bob phases.
	 */
	static final Random randGenerator = new Random();

		
	/**
	 * Collision grid size in 14-pixel cells, computed by initCollisions from the level's pixel
	 * size.
	 */
	static int collisionsWidth;
	static int collisionsHeight;
	/**
	 * Cell values by [x][y]. getCollision returns 10 for any cell outside the grid, and the
	 * movement and action code tests the values 0 to 4 inside it.
	 */
	static byte[][] collisions = null;
	/**
	 * Flat indices y * collisionsWidth + x of cells changed during play, each listed once, with
	 * -1979 in free slots; saveCollisions stores only these cells.
	 */
	static int[] modifiedCollisions = null; // collisions changed during the game
	/**
	 * Foreground tile numbers by [x][y] from layer 0 of the level file; 0 draws nothing and n
	 * draws tile n - 1 of the tile set. resetTile sets entries to 0 when their cell is removed in
	 * play.
	 */
	byte[][] layerFore;
	/**
	 * Wrapped lines of the current tutorial, instructions, credits or ending text; paintHintLines
	 * reads them and releaseHintData drops them.
	 */
	static Vector hintLines;
	/**
	 * hintLinesOnPage lines are shown per page, hintPage is the zero-based page on screen and
	 * hintPages the total; prepareHint and the credits setup always derive the three together.
	 */
	static int hintLinesOnPage;
	static int hintPage;
	static int hintPages;
	/** Flag indicating that the hint is visible */
	static boolean hintVisible = false;
	/** Width and left edge of visible hint background */
	static int hintWidth = 124;
	/**
	 * Height, top and bottom of the last painted hint frame, written by paintHintFrame and read
	 * back by paintHintLines and paintGameEnd.
	 */
	static int hintHeight = 0;
	static int hintLeft = (128 - hintWidth) / 2;
	static int hintRight = hintLeft + hintWidth;
	static int hintTop = 0;
	static int hintBottom = 0;


	// Actions
	static int[] poiX = new int[30];
	static int[] poiY = new int[30];
	/** an action slot whose actionX is -1979 is free */
	static int[] actionX = new int[80];
	static int[] actionY = new int[80];
	/**
	 * Second coordinates: a '"' action keeps its start x in actionX1 while actionX moves on, and a
	 * '#' action grows its lower end in actionY2, where a squirrel climbing down it stops.
	 */
	static int[] actionX1 = new int[80];
	static int[] actionY1 = new int[80];
	static int[] actionX2 = new int[80];
	static int[] actionY2 = new int[80];			
	/**
	 * Facing copied from the squirrel that placed the action, 1 for right and 0 for left; it picks
	 * the extension side and, for '"', the sprite frame.
	 */
	static byte[] actionDir = new byte[80];
	/**
	 * Type char, which is also the index into sprites for the image: '"' is 34, '#' is 35, '$' is
	 * 36, and the control chars 20 to 27 are the slots 20 to 27 that initSprites fills.
	 */
	static char[] actionType = new char[80];
	static byte[] actionFrame = new byte[80];					
	/**
	 * Animation counter; updateActions steps it each pass and paintActions turns it into a sprite
	 * frame, for most types as abs(actionSwitch / 2).
	 */
	static byte[] actionSwitch = new byte[80];				
	static byte[] actionObject = new byte[80];			
	/**
	 * 0 after creation or after a trigger, 2 while extending or replaying its animation, 1 when
	 * finished. interactWithActions fires types other than '$' only in state 1, and loadLevel puts
	 * level actions straight into state 1.
	 */
	static byte[] actionState = new byte[80];		
	/**
	 * Sprite and its size per action, cached by setActionSpr from actionType. Sizes are bytes, so
	 * a sprite wider or taller than 127 pixels would read back negative.
	 */
	static SpriteM1[] sprAction = new SpriteM1[80];
	static byte[] sprActionWidth = new byte[80];
	static byte[] sprActionHeight = new byte[80];	
	
	
	// Squirrels
	/** x position of a squirrel in 1/8 pixels, -1979 marks a free slot */
	static int[] squirrelPosX = new int[30]; // in pixels * 8
	/**
	 * The y values are the feet line: sprites are drawn with their bottom edge at squirrelPosYPx,
	 * and ground probes are taken there.
	 */
	static int[] squirrelPosY = new int[30]; // in pixels * 8
	/**
	 * Pixel x of the squirrel's centre. squirrelPosX holds the same position times 8 (<< 3), so
	 * both must be updated together; 25 px is stored as 200.
	 * x position of a squirrel in pixels, set from squirrelPosX >> 3 after a move.
	 */
	static int[] squirrelPosXPx = new int[30];
	/** y position of a squirrel in pixels */
	static int[] squirrelPosYPx = new int[30];
	/**
	 * Walking step in 1/8 pixels per pass, +6 facing right and -6 facing left, as
	 * changeSquirrelDirection keeps it; state 15 raises it to 9.
	 */
	static byte[] squirrelSpdX = new byte[30];
	/**
	 * Extra horizontal push in 1/8 pixels, added only during the vertical move; set to 12 or -12
	 * when a climb ends and cleared to 0 on landing.
	 */
	static byte[] squirrelVelX = new byte[30];
	/**
	 * Fall speed in 1/8 pixels per pass; it grows by 3 while the squirrel is airborne and is set
	 * to 1 on ground.
	 */
	static byte[] squirrelSpdY = new byte[30];
	/**
	 * Pass counter within the current state's animation; updateSquirrels advances it and
	 * paintSquirrels divides it down to a sprite frame.
	 */
	static int[] squirrelAnimOffs = new int[30];
	/** 1 - right, 0 - left */
	static byte[] squirrelDir = new byte[30]; // 1 - right, 0 - left
	/**
	 * Index of the '#' action that a squirrel in state 7 climbs down, set by interactWithActions.
	 */
	static int[] squirrelObject = new int[30];
	/**
	 * squirrelState is the current behaviour: 0 walks or falls; 1, 2 and 8 play an animation and
	 * then place an action; 4 moves up, 5 down through cells, 6 sideways through cells, 7 down a
	 * '#' line; 9 and above are death animations that free the slot when done. squirrelPState is
	 * an ability waiting to fire, 1 to 6 by its key.
	 */
	static byte[] squirrelState = new byte[30];
	static byte[] squirrelPState = new byte[30];
	/**
	 * 1 only for the selected squirrel; kept in step with selectedSquirrel by
	 * invalidateSquirrelSelection and updateSelector.
	 */
	static byte[] squirrelSelected = new byte[30];
	/**
	 * Set by setSquirrelPos: squirrelCollX when the horizontal probe turned the squirrel,
	 * squirrelCollY when the vertical probe found a solid cell.
	 */
	static boolean[] squirrelCollX = new boolean[30];
	static boolean[] squirrelCollY = new boolean[30];
	/**
	 * Cached sprite width, half width and height, refreshed by setSquirrelSpr whenever the sprite
	 * changes; hit boxes and drawing both use them.
	 */
	static byte[] sprSquirrelWidth = new byte[30];
	static byte[] sprSquirrelWidth2 = new byte[30];
	static byte[] sprSquirrelHeight = new byte[30];
	static SpriteM1[] sprSquirrel = new SpriteM1[30];
	/** what index of squirrels array is currently selected, -1 for none */
	static int selectedSquirrel;

	
	/**
	 * Top-left of the spawn sprite from the level file; squirrels appear 9 pixels right of and 19
	 * pixels below it.
	 */
	static int spawnPosX;
	static int spawnPosY;
	/**
	 * Milliseconds until the next squirrel appears, lowered by 40 per pass.
	 */
	static int spawnDelay;
	/**
	 * Counts 0 to 3 each pass; paintSquirrels shows frame spawnFrame / 2 of the two-frame spawn
	 * sprite.
	 */
	static int spawnFrame;

	/**
	 * Squirrels still to appear in this level; the level can only complete once it is 0.
	 */
	static int squirrelsToCreate;
	static int squirrelsToSave;
	/**
	 * Uses left per ability, indexed by number key minus one; -1979 means the level does not offer
	 * it, and the status strip then leaves it out.
	 */
	static int[] squirrelAbility = new int[6];
	
	// Bonuses
	static int[] bonusX = new int[100];
	static int[] bonusY = new int[100];
	/**
	 * Bonus type indexes both squirrelAbility and the frames of sprites[43]; bonusCount is how
	 * many uses it grants.
	 */
	static char[] bonusType = new char[100];
	static char[] bonusCount = new char[100];	
	/**
	 * Bob counter stepping from -4 to 4; paintBonuses shifts the icon down by abs(bonusBounce) / 2
	 * pixels.
	 */
	static byte[] bonusBounce = new byte[100];	

	// Particles
	static int[] partX = new int[200];
	static int[] partY = new int[200];
	static int[] partY2 = new int[200];
	/**
	 * Velocities and accelerations are in tenths of a pixel per pass; updateParticles adds
	 * velocity / 10 to the position.
	 */
	static int[] partVelX = new int[200];
	static int[] partVelY = new int[200];
	static int[] partAccX = new int[200];
	static int[] partAccY = new int[200];
	static int[] partCol = new int[200];
	static int[] partSize = new int[200];
	/**
	 * Passes left before updateParticles frees the slot.
	 */
	static int[] partLife = new int[200];
	static Image[] partImage = new Image[200];
	static int[] partFrame = new int[200];
	/**
	 * When set, the particle is drawn as an animated sprite instead of a square, and
	 * forceParticleIdx never reuses its slot.
	 */
	static SpriteM1[] partSprite = new SpriteM1[200];


	/**
	 * Three shades picked at random for dirt particles; sparklesColors does the same for
	 * createSparkles and createAsh.
	 */
	final static int[] digColors = new int[] { 0x593a2c, 0xc4803b, 0x724a29 };
	final static int[] sparklesColors = new int[] { 0x08fdff, 0x60f9ff, 0x16aeb0 };


	/**
	 * Offscreen copy of the foreground tiles around the view, created on the first paintGame and
	 * dropped by releaseGameResources.
	 */
	static Image backBuffer = null;
	/** xpos and ypos of <code>backBuffer</code> */
	static int backBufferXOffset = 0;
	/**
	 * backBufferXOffset and backBufferYOffset give the level position of the buffer's top-left
	 * pixel.
	 */
	static int backBufferYOffset = 0;

	// Will be set to TRUE when all resources will be loaded
	static boolean resourcesLoaded = false;
	// Set to TRUE if game started
	static boolean gameStarted = false;

	
	// Selector
	static boolean selectorMovingLeft = false;
	static boolean selectorMovingRight = false;
	static boolean selectorMovingUp = false;
	static boolean selectorMovingDown = false;
	static boolean selectorActivating = false;
	/**
	 * Selector top-left in level pixels; it only moves while no squirrel is selected.
	 */
	static int selectorPosX;
	static int selectorPosY;
	/**
	 * Selector speed in pixels per pass; it decays by 1 each pass and held keys add 2.
	 */
	static int selectorSpdX = 0;
	static int selectorSpdY = 0;
	
	// Fast speed
	static boolean fastTime = false;
	

	// Level state
	static int playerScore;
	/**
	 * Zero-based level index, also the number in the level and hint file names; updateLevel raises
	 * it on completion.
	 */
	static int level;
	/**
	 * Remaining level time in milliseconds, lowered by 40 per update.
	 */
	static int levelTime;
	static int levelWidth;
	static int levelHeight;
	static int levelWidthPx; // in pixels
	static int levelHeightPx;
	/**
	 * Asks for the bottom status strip to be redrawn after abilities, selection or speed change.
	 */
	static boolean refreshStatus;
	
	/**
	 * Top-left of the view in level pixels, kept within the level by checkLimitScrollValues.
	 */
	static int scrollX;
	/** Current scroll position in the y */
	static int scrollY;
	
	/**
	 * Fill colour behind the tiles in the back buffer, set by initLevel.
	 */
	static int backgroundColor;
	
	int levelDoneDelay;
	
	
	// Update loading progress
	final void updateLoadingProgress(int amount)
		{
		// Adds the amount, then forces a paint before returning, so the percentage on the loading
		// screen moves while loading blocks the calling thread.
		iResLoadCur += amount;
		repaint();
		serviceRepaints();
		}
	
	
	// Load a set of resource tiles
	final void loadResources(int[] numbers)
		{
		// Each number is both the resImage slot and the file name, so 50 loads /50 into
		// resImage[50]. Together with createImage's own tick, every image adds 2 to the progress
		// count.
		int iResCount = numbers.length;

		for( int iNum = 0; iNum < iResCount; ++iNum )
			{
			updateLoadingProgress(1);
			garbageCollect();
			resImage[numbers[iNum]] = createImage("/" + numbers[iNum]);
			}
		}

	
	
	// Load packed tiles
	final void loadPackedResources(int[] images, String imageName, byte[] palette)
		{
		int iCount = images.length;
		
		// A set whose first slot is already filled counts as loaded, so a second call reads
		// nothing.
		if (resImage[images[0]] != null)
			return;
		
		// The array holds all normal images first and then their mirrored copies, so tile k's
		// mirror sits at arr[count + k]; images must not list more slots than the file has tiles.
		// A null result leaves every slot untouched.
		Image[] arr = loadTilesFromBin(imageName, palette);
		if (arr != null)
			{
			for( int iTile = 0; iTile < iCount; ++iTile )
				{
				resImage[images[iTile]] = arr[iTile];
				resImageMirr[images[iTile]] = arr[iCount+iTile];
				}
			}
		updateLoadingProgress();
		}
	
	
	final void loadMenuResources()
		{
		// The old picture is released and collected before the new one is read, so it is
		// unreachable while the next one loads.
		img = null;
		garbageCollect();
		img = createImage("/s.png");
		}
	
	
	final void releaseMenuResources()
		{
		img = null;
		garbageCollect();
		}
	

	final void loadGameResources()
		{
		// Global sprites
		initSprites();
		// initSprites must already have run: it allocates the sprites and spritesMirr arrays that
		// the two squirrel loaders fill.
		loadSquirrelsRes();
		loadSquirrelsDeathsRes();
		
		// The tile set is the plain resource named /0; drawTiledLayer takes tiles from it 6 per
		// row.
		imgTilesForeground = createImage("/0");
		// Tile size of the foreground set; drawTiledLayer and the collision grid use the same 14
		// pixels.
		imgTilesForegroundTileW = 14;
		imgTilesForegroundTileH = 14;

		imgBackground = createImage("/b.png");
		imgSelectorWidth = 20;
		imgSelectorHeight = 20;
		}
	
	
	
	
	final void releaseGameResources()
		{
		// Clears the changed-cell list, tile set, squirrel images and back buffer; paintGame
		// creates a new buffer on its next call.
		resetCollisions();
		imgTilesForeground = null;
		garbageCollect();
		freeSquirrelsRes();
		if (backBuffer != null)
			{
			backBuffer = null;
			garbageCollect();
			}
		}
	
	
	final void loadSquirrelsRes()
		{
		// 75 bytes from the start of s.pal give 25 RGB palette entries; loadTilesFromBin makes
		// entry 0 transparent.
		byte[] paletteData = readFile("s.pal", 0, 75);
		loadPackedResources(new int[] { 2, 3, 4, 5, 6, 7, 8, }, "/s.p", paletteData);

		sprites[2] = createSprite(resImage[2], 2, 1);
		sprites[3] = createSprite(resImage[3], 1, 1);
		sprites[4] = createSprite(resImage[4], 1, 1);
		sprites[5] = createSprite(resImage[5], 1, 1);
		sprites[6] = createSprite(resImage[6], 1, 1);
		sprites[7] = createSprite(resImage[7], 1, 1);
		sprites[8] = createSprite(resImage[8], 1, 1);
		// Slot 8 keeps no mirrored image; its mirrored sprite below is built from the normal
		// image.
		resImageMirr[8] = null;
		System.gc();
		spritesMirr[2] = createSprite(resImageMirr[2], 2, 1);
		spritesMirr[3] = createSprite(resImageMirr[3], 1, 1);
		spritesMirr[4] = createSprite(resImageMirr[4], 1, 1);
		spritesMirr[5] = createSprite(resImageMirr[5], 1, 1);
		spritesMirr[6] = createSprite(resImageMirr[6], 1, 1);
		spritesMirr[7] = createSprite(resImageMirr[7], 1, 1);
		spritesMirr[8] = createSprite(resImage[8], 1, 1);
		}
	
	
	final void loadSquirrelsDeathsRes()
		{
		// 45 bytes give 15 palette entries for the death animations.
		byte[] paletteData = readFile("sd.pal", 0, 45);
		loadPackedResources(new int[] { 9, 10, 11, 12, 13, 14, 15, 16 }, "/sd.p", paletteData);

		sprites[9] = createSprite(resImage[9], 2, 1);
		sprites[10] = createSprite(resImage[10], 2, 1);
		sprites[11] = createSprite(resImage[11], 2, 1);
		sprites[12] = createSprite(resImage[12], 1, 1);
		sprites[13] = createSprite(resImage[13], 3, 1);
		sprites[14] = createSprite(resImage[14], 2, 1);
		sprites[15] = createSprite(resImage[15], 2, 1);
		sprites[16] = createSprite(resImage[16], 3, 1);
		// Death animations are not mirrored
		resImageMirr[9] = null;
		resImageMirr[10] = null;
		resImageMirr[11] = null;
		resImageMirr[12] = null;
		resImageMirr[13] = null;
		resImageMirr[14] = null;
		resImageMirr[15] = null;
		resImageMirr[16] = null;
		System.gc();
	}

	
	
	final void freeSquirrelsRes()
		{
		
		// Clears slots 2 to 16 in all four arrays, exactly those the two squirrel loaders fill, so
		// loadPackedResources finds slot 2 or 9 empty and reloads next time. The sprite arrays are
		// null-checked because they exist only after initSprites.
		if (resImage != null)
			{
			resImage[2] = null;
			resImage[3] = null;
			resImage[4] = null;
			resImage[5] = null;
			resImage[6] = null;
			resImage[7] = null;
			resImage[8] = null;

			resImage[9] = null;
			resImage[10] = null;
			resImage[11] = null;
			resImage[12] = null;
			resImage[13] = null;
			resImage[14] = null;
			resImage[15] = null;
			resImage[16] = null;
		}
		
		if (sprites != null)
			{
			sprites[2] = null;
			sprites[3] = null;
			sprites[4] = null;
			sprites[5] = null;
			sprites[6] = null;
			sprites[7] = null;
			sprites[8] = null;

			sprites[9] = null;
			sprites[10] = null;
			sprites[11] = null;
			sprites[12] = null;
			sprites[13] = null;
			sprites[14] = null;
			sprites[15] = null;
			sprites[16] = null;
			}
		
		
		if (resImageMirr != null)
			{
			resImageMirr[2] = null;
			resImageMirr[3] = null;
			resImageMirr[4] = null;
			resImageMirr[5] = null;
			resImageMirr[6] = null;
			resImageMirr[7] = null;
			resImageMirr[8] = null;

			resImageMirr[9] = null;
			resImageMirr[10] = null;
			resImageMirr[11] = null;
			resImageMirr[12] = null;
			resImageMirr[13] = null;
			resImageMirr[14] = null;
			resImageMirr[15] = null;
			resImageMirr[16] = null;
			}

		if (spritesMirr != null)
			{
			spritesMirr[2] = null;
			spritesMirr[3] = null;
			spritesMirr[4] = null;
			spritesMirr[5] = null;
			spritesMirr[6] = null;
			spritesMirr[7] = null;
			spritesMirr[8] = null;

			spritesMirr[9] = null;
			spritesMirr[10] = null;
			spritesMirr[11] = null;
			spritesMirr[12] = null;
			spritesMirr[13] = null;
			spritesMirr[14] = null;
			spritesMirr[15] = null;
			spritesMirr[16] = null;

			}
		
		garbageCollect();
		}
	
	
	final void loadInitialResources()
		{
		// The loading bar's full scale is 105 units. Each file below adds 2, one for the load and
		// one from createImage, so these five items alone give 10.
		iResLoadMax = 75;
		iResLoadMax += 30;
		
		playMusic_MainMenu();
		loadResources(new int[] {50, 51, 38, 39});
		// The digit strip in slot 50 is taken here as ten cells wide.
		numberWidth = resImage[50].getWidth()/10;
		numberHeight = resImage[50].getHeight();
		sprMenuArrows = createSprite("/sma.png", 2, 1);
		sprMenuArrowsWidth = sprMenuArrows.getWidth();
		sprMenuArrowsHeight = sprMenuArrows.getHeight();

		// Set last, so run's mode 17 only calls this method once.
		resourcesLoaded = true;
		}
	

	// Initialize sprites
	final void initSprites()
		{
		// Fresh 52-slot arrays each call, replacing any earlier sprites; the second argument of
		// each createSprite is the number of frames across its image.
		sprites = new SpriteM1[52];
		spritesMirr = new SpriteM1[52];

		sprites[35] = createSprite("/35", 2, 1);
		sprites[36] = createSprite("/36", 4, 1);
		sprites[34] = createSprite("/34", 2, 1);
		sprites[42] = createSprite("/42", 7, 1);
		sprites[40] = createSprite("/40", 7, 1);
		sprites[41] = createSprite("/41", 2, 1);
		sprites[44] = createSprite("/44", 6, 1);
		sprites[45] = createSprite("/45", 2, 1);
		sprites[43] = createSprite("/43", 6, 1);
		sprites[32] = createSprite("/32", 2, 1);
		sprites[20] = createSprite("/20", 2, 1);
		sprites[21] = createSprite("/21", 2, 1);
		sprites[22] = createSprite("/22", 2, 1);
		sprites[23] = createSprite("/23", 2, 1);
		sprites[24] = createSprite("/24", 1, 1);
		sprites[25] = createSprite("/25", 3, 1);
		sprites[26] = createSprite("/26", 2, 1);
		sprites[27] = createSprite("/27", 1, 1);
		
		
		// The speed icon in the top bar keeps this fixed position; paintGame only changes its
		// frame.
		sprites[45].setPosition(92, 1);
		}

    // <editor-fold defaultstate="collapsed" desc=" Strings storage ">

    final String getString(String str) {
        // Reopens /s.b and scans it on every call: an int count, then key and value pairs in
        // modified UTF-8. The first matching key wins and its value is trimmed; a missing key, a
        // missing file or a read error gives null.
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

    final String getHashedString(String str) {
        String gotStr;
        // Caches getString per key in hashedStrings, so each id is scanned for once.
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
        // Keeps selectedFont in step with the Graphics font, because centring and right alignment
        // measure text with selectedFont.
        selectedFont = newFont;
        g.setFont(selectedFont);
    }

    static final void drawString(String s, int x, int y, Graphics g) {
        // Draws the text in a fixed dark shade one pixel lower first, then again in the caller's
        // colour; anchors are always left-top.
        int col = g.getColor();
        // shadow one pixel below the text
        g.setColor(0x770B2C);
        g.drawString(s, x, y + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(col);
        g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
    }

    final void drawCenterString(String s, int y, Graphics g, Canvas c) {
        // Centres within the current clip: with clip x 0, clip width 128 and a 40-pixel string, x
        // is 44.
        drawString(s, g.getClipX() + (g.getClipWidth() - selectedFont.stringWidth(s)) / 2, y, g);
    }

    final void drawCenterString2(String s, int y, Graphics g, Canvas c) {
        // Centres on the midpoint of the clip's left edge and the canvas width: with clip x 0,
        // canvas width 128 and a 40-pixel string, x is (0 + 128 - 40) / 2 = 44.
        drawString(s, (g.getClipX() + c.getWidth() - selectedFont.stringWidth(s)) / 2, y, g);
    }

    final void drawLeftString(String s, int y, Graphics g, Canvas c) {
        drawString(s, g.getClipX() + 3, y, g);
    }

    final void drawLeftButton(String s, Graphics g, Canvas c) {
        // Baseline row for a left soft-key label, a line height plus 3 pixels above the bottom of
        // a 128-pixel screen.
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
        // Each glyph cell is a twelfth of the strip, one per character of NUMBERS. Example: a
        // 96-pixel strip gives 8-pixel cells, and '5' is drawn with the strip shifted 40 pixels
        // left and clipped to the cell.
        int chw = resImage[50].getWidth() / 12;
        int chh = resImage[50].getHeight();
        for (int c = 0; c < s.length(); c++) {
            int chp = NUMBERS.indexOf(s.charAt(c));
            if (chp < 0) {
                // Characters outside NUMBERS, such as a space, only move x on by 3.
                x += 3;
                continue;
            }
            // The clip stays on the last glyph cell afterwards, so callers reset the clip before
            // drawing anything else.
            g.setClip(x, y, chw, chh);
            g.drawImage(im, x - chp * chw, y, Graphics.TOP | Graphics.LEFT);
            x += chw + 1;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" UTF-8 decoding ">
    String fromUTF8(byte[] utf8) {
        // Decodes one-, two- and three-byte UTF-8 sequences. The output array is sized to the byte
        // count, which is never less than the number of decoded chars.
        int len = utf8.length;
        char ch[] = new char[len];
        int length = 0;
        int i = 0;
        while (i < len) {
            int a = utf8[i++] & 0xff;
            if (a >= 0x80) {
                if (a < 0xe0) {
                    // Two-byte form: 5 bits from the lead byte and 6 from the next, so C3 A9 gives
                    // E9.
                    a = ((a & 0x1f) << 6) | (utf8[i++] & 0x3f);
                } else {
                    // Three-byte form: 4 + 6 + 6 bits. A decoded byte order mark is dropped rather
                    // than stored.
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
        return new String(ch, 0, length);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Environment ">

    public void run() {
        // Runs while mainThread still names this thread, so assigning a new thread ends the old
        // loop after its current pass.
        while (mainThread == Thread.currentThread()) {
            Thread.yield();
            // A pass starts no sooner than 40 ms after the last one, so the game runs at 25
            // passes a second.
            long wait = lastRun + 40 - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException ie) {
                }
            }
            
            // No update runs while another displayable is on screen.
            Display d = Display.getDisplay(X.singleton);
            if (d.getCurrent() != this) {
                continue;
            }
            
            switch (mode) {

                case 1:
                    // Passes are 40 ms apart, so each pass takes 40 off the counter. The 3000
                    // start leaves 75 passes, 3 seconds, before mode 17.
                    if (modeDelay > 0) {
                        modeDelay -= 40;
                    } else {
                        mode = 17;
                        loadMenuResources();
                        modeDelay = 0;
                        repaint();
                    }
                    break;

                // Advances particles until all have died, then moves on to loading.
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

                // In-game menu: arrow offsets advance and the screen repaints on every pass.
                case 4:
                    if (leftArrowOfs != 0) {
                        leftArrowOfs++;
                    }
                    if (rightArrowOfs != 0) {
                        rightArrowOfs++;
                    }
                    repaint();
                    break;

                // Play: one game update, two with fast time, and a repaint per pass.
                case 5:
                    processGame();
                    repaint();
                    break;

                // Still screens are only repainted; their key handlers move them on.
                case 6:
                case 13:
                case 14:
                case 15:
                case 16:
                case 19:
                    repaint();
                    break;

                // The first pass here loads the initial resources on this thread, drawing progress
                // as it goes; afterwards modeDelay counts down, and at 0 mainMenu switches to mode
                // 3.
                case 17:
                    if (!resourcesLoaded) {
                        playMusic_MainMenu();
                        loadInitialResources();
                    }
                    if (modeDelay > 0) {
                        modeDelay -= 40;
                    } else {
                        mainMenu();
                        // mainMenu has already repainted, so the pass skips setting lastRun and
                        // goes on to the next wait.
                        continue;
                    }
                    break;

            }

            lastRun = System.currentTimeMillis();
        }
    }

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc=" Key handling ">

    static final void updateKeys(int kCode) {
        // -6 and -7 are the soft keys
        key_fn1 = keyDown && Math.abs(kCode) == Math.abs(-6);
        // Matched by absolute value, so -6 and 6 both set key_fn1, and -7 and 7 both set key_fn2.
        // Fire and directions match either their numeric key or their game action.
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
        // 9999 matches no key code or game action, so every flag ends up false even while the key
        // is still down.
        actualKeyCode = 9999;
        gameKey = 9999;
        updateKeys(actualKeyCode);
    }

    final void keyReleasedHandled() {
        // Clears every key flag and repaints; the next updateKeys call sets the flags again from
        // its code.
        invalidateKeys();
        repaint();
    }

    void keyPressed_Game(int keyCode) {
        
        // Refreshes the flags for this code. In mode 5 a visible hint takes the keys first;
        // otherwise direction keys build keyStates for updateSelector.
        updateKeys(keyCode);

        switch (mode) {
            case 5:

                // While a hint is shown, up and down page through it and fire closes it; no other
                // key in this mode does anything.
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
                        // Closing the hint lets processGame run again.
                        releaseHintData();
                        hintVisible = false;
                        refreshStatus = true;
                    }
                    break;
                }
                
                if (keyCode == Canvas.KEY_NUM9) {
                    // A diagonal sets its two bits and clears the opposite pair, so opposite
                    // directions are never held together.
                    keyStates |= GameCanvas.DOWN_PRESSED | GameCanvas.RIGHT_PRESSED;
                    keyStates &= ~(GameCanvas.LEFT_PRESSED | GameCanvas.UP_PRESSED);
                } else if (keyCode == Canvas.KEY_NUM3) {
                    keyStates |= GameCanvas.UP_PRESSED | GameCanvas.RIGHT_PRESSED;
                    keyStates &= ~(GameCanvas.LEFT_PRESSED | GameCanvas.DOWN_PRESSED);
                } else if (keyCode == Canvas.KEY_NUM7) {
                    keyStates |= GameCanvas.DOWN_PRESSED | GameCanvas.LEFT_PRESSED;
                    keyStates &= ~(GameCanvas.RIGHT_PRESSED | GameCanvas.UP_PRESSED);
                } else if (keyCode == Canvas.KEY_NUM1) {
                    keyStates |= GameCanvas.UP_PRESSED | GameCanvas.LEFT_PRESSED;
                    keyStates &= ~(GameCanvas.DOWN_PRESSED | GameCanvas.RIGHT_PRESSED);
                } else if (keyCode == Canvas.KEY_NUM8 || gameKey == Canvas.DOWN) {
                    // Plain directions only set their bit; left and right also clear the opposite
                    // bit, up and down do not.
                    keyStates |= GameCanvas.DOWN_PRESSED;
                } else if (keyCode == Canvas.KEY_NUM2 || gameKey == Canvas.UP) {
                    keyStates |= GameCanvas.UP_PRESSED;
                } else if (keyCode == Canvas.KEY_NUM4 || gameKey == Canvas.LEFT) {
                    keyStates |= GameCanvas.LEFT_PRESSED;
                    keyStates &= ~GameCanvas.RIGHT_PRESSED;
                } else if (keyCode == Canvas.KEY_NUM6 || gameKey == Canvas.RIGHT) {
                    keyStates |= GameCanvas.RIGHT_PRESSED;
                    keyStates &= ~GameCanvas.LEFT_PRESSED;
                } else if (keyCode == Canvas.KEY_NUM5 || gameKey == Canvas.FIRE) {
                    keyStates += GameCanvas.FIRE_PRESSED;
                }

                // Star toggles fast time, which makes processGame run every update twice per pass.
                if ((keyCode == Canvas.KEY_STAR)) {
                    fastTime = !fastTime;
                    refreshStatus = true;
                    break;
                }

                // Either soft key opens the in-game menu, and processGame makes no updates in mode
                // 4.
                if (key_fn1 || key_fn2) {
                    ingameMenu();
                    break;
                }

                break;

            // Level result screens: fire or the key_fn2 soft key moves on. A completed level was
            // already counted up, so prepareGame starts the next one; a failed level is replayed.
            case 6:
            case 16:
                if (key_fn2 || key_fire) {
                    // Levels run from 0 to 23. Reaching 24 ends the game: both saves are deleted
                    // and the ending text is shown below the picture.
                    if (level < 24) {
                        prepareGame();
                    } else {
                        deleteSavedGame(RS_LOADSAVE);
                        deleteSavedGame(RS_TMPSAVE);
                        imgEnding = createImage("/e.png");
                        // The text area is the screen height minus the picture and one bar.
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
                    // Resuming from this screen also saves to RS_LOADSAVE.
                    saveGame(RS_LOADSAVE);
                    keyReleasedHandled();
                }
                break;

            // Ending screen: up and down page the text, and fire or key_fn1 returns to the menu.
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
        // Stores the code and, for all but the two soft keys, its game action, then offers the
        // press to the splash, menu and game handlers in that order. Each handler re-reads the
        // code and checks mode, so a mode set by an earlier handler is seen by later ones on the
        // same press.
        keyDown = true;
        actualKeyCode = keyCode;
        gameKey = 9999;
        if (Math.abs(actualKeyCode) != Math.abs(-6) && Math.abs(actualKeyCode) != Math.abs(-7)) {
            gameKey = getGameAction(actualKeyCode);
        }
        keyPressed_Splash(actualKeyCode);
        keyPressed_Menu(actualKeyCode);
        keyPressed_Game(actualKeyCode);
    }

    // <editor-fold defaultstate="collapsed" desc=" Input handling ">
    void keyPressed_Splash(int keyCode) {
        // Splash and loading accept fire to end their countdown. Mode 20 takes a soft-key answer,
        // saves settings and starts the loop thread.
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
                if (Math.abs(keyCode) == Math.abs(-7)) {
                    saveSettings();
                    mode = 1;
                    modeDelay = 3000;
                    repaint();
                    serviceRepaints();
                }
                // Any key in mode 20 clears the flags, but only a soft key sets mode 1 and so
                // starts the thread.
                keyReleasedHandled();
                if (mode == 1) {
                    mainThread = new Thread(this);
                    mainThread.start();
                }
                break;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Menus ">

    protected void enterMenuItem() {

        // Item 0 continues the saved game. Mode 21 paints the loading text at once, before the
        // menu picture is dropped and the game images load; loadGame then rebuilds the level and
        // overwrites it from the save.
        if (selectedMenuItem == 0) {
            mode = 0;
            mode = 21;
            repaint();
            serviceRepaints();
            releaseMenuResources();
            loadGameResources();
            loadGame(RS_LOADSAVE);
        }

        // Item 1 starts over in the same way, but through newGame, which deletes the saves first.
        if (selectedMenuItem == 1) {
            mode = 0;
            mode = 21;
            repaint();
            serviceRepaints();
            releaseMenuResources();
            loadGameResources();
            newGame();
        } else if (selectedMenuItem == 2) {
            // Item 2 loads the instructions into hint pages sized to the screen minus two and a
            // half bar heights.
            prepareHintFromFile("/ins.d", 128 - (2 * sprMenuBordersHeight + sprMenuBordersHeight2));
            mode = 11;
        } else if (selectedMenuItem == 3) {
            // Item 3 builds the credit lines in code instead of reading a file.
            hintLines = null;
            garbageCollect();
            hintLines = new Vector();
            
            int hintHeight = 128 - (2 * sprMenuBordersHeight + sprMenuBordersHeight2);
            int lineSpace = 1;
            int lineHeight = FONT_HEIGHT + lineSpace;
            // One line per page is held back, the same rule prepareHint uses; the local hintHeight
            // hides the static field of that name.
            hintLinesOnPage = (hintHeight / lineHeight) - 1;

            hintLines.addElement("Easter Nightmare");
            hintLines.addElement("(c)2009");
            hintLines.addElement("");
            hintLines.addElement("Developed by");
            hintLines.addElement("Northwind Studio");
            hintLines.addElement("www.northwind.example");

            // Ceiling division: 6 lines at 4 per page give 1 + 1 = 2 pages.
            hintPages = (hintLines.size() / hintLinesOnPage) + ((hintLines.size() % hintLinesOnPage) > 0 ? 1 : 0);
            hintPage = 0;
            mode = 12;
        } else if (selectedMenuItem == 4) {
            // Item 4 sets mode 0 first, so keyPressed_Menu skips keyReleasedHandled for it.
            mode = 0;
            X.quitApp();
        }
    }

    protected void enterIngameMenuItem() {
        // Item 0 resumes play by setting mode 5; only mode 4 draws the menu bar over the game.
        if (selectedMenuItem == 0) {
            mode = 5;
        }
        // Item 1 restarts the level, and item 2 saves to RS_LOADSAVE before returning to the menu.
        if (selectedMenuItem == 1) {
            prepareGame();
        }
        if (selectedMenuItem == 2) {
            saveGame(RS_LOADSAVE);
            stopMusic();
            mainMenu();
        }
    }

    void keyPressed_Menu(int keyCode) {
        // Both menus cycle with left and right and wrap around; the instruction and credit pages
        // move with up and down.
        updateKeys(keyCode);
        switch (mode) {
            case 3:
                // the first item (continue) is only offered once a game was started
                if (key_left) {
                    // Example: with no save item 1 comes first, so left from item 1 wraps to item
                    // 4.
                    leftArrowOfs = -3;
                    prevSelectedMenuItem = selectedMenuItem;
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
                        selectedMenuItem = (gameStarted ? 0 : 1);
                    }
                    keyReleasedHandled();
                } else if (key_fire) {
                    enterMenuItem();
                    // Quit leaves mode at 0; after every other item the key flags are cleared.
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

            // Closing instructions or credits goes back to the menu with the same item selected
            // again.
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
                    mainMenu();
                    selectedMenuItem = 2;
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
                    mainMenu();
                    selectedMenuItem = 3;
                    keyReleasedHandled();
                }
                break;
        }
    }

    protected void keyReleased(int keyCode) {
        // Works out the game action of the released code, then clears only the keyStates bits of
        // that key, so other held directions stay set. keyDown ends up false in every branch.
        gameKey = 9999;
        lastKeyStates = keyStates;
        if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) {
            gameKey = getGameAction(keyCode);
        }
        if (keyCode == Canvas.KEY_NUM9) {
            keyStates &= ~(GameCanvas.DOWN_PRESSED | GameCanvas.RIGHT_PRESSED);
            keyDown = false;
        } else if (keyCode == Canvas.KEY_NUM3) {
            keyStates &= ~(GameCanvas.UP_PRESSED | GameCanvas.RIGHT_PRESSED);
            keyDown = false;

        } else if (keyCode == Canvas.KEY_NUM7) {
            keyStates &= ~(GameCanvas.DOWN_PRESSED | GameCanvas.LEFT_PRESSED);
            keyDown = false;
        } else if (keyCode == Canvas.KEY_NUM1) {
            keyStates &= ~(GameCanvas.UP_PRESSED | GameCanvas.LEFT_PRESSED);
            keyDown = false;
        } else if (keyCode == Canvas.KEY_NUM8 || gameKey == Canvas.DOWN) {
            keyStates &= ~GameCanvas.DOWN_PRESSED;
            keyDown = false;
        } else if (keyCode == Canvas.KEY_NUM2 || gameKey == Canvas.UP) {
            keyStates &= ~GameCanvas.UP_PRESSED;
            keyDown = false;
        } else if (keyCode == Canvas.KEY_NUM4 || gameKey == Canvas.LEFT) {
            keyStates &= ~GameCanvas.LEFT_PRESSED;
            keyDown = false;
        } else if (keyCode == Canvas.KEY_NUM6 || gameKey == Canvas.RIGHT) {
            keyStates &= ~GameCanvas.RIGHT_PRESSED;
            keyDown = false;
        } else if (keyCode == Canvas.KEY_NUM5 || gameKey == Canvas.FIRE) {
            keyStates &= ~GameCanvas.FIRE_PRESSED;
            keyDown = false;
        } else {
            keyDown = false;
        }
        // With keyDown now false, updateKeys clears every key flag.
        keyReleased_Game(keyCode);
    }
    // </editor-fold>

	
	// MENU 

    void paint_Splash(Graphics g)
		{		
		// Mode 1 shows img centred, mode 2 shows it top-right behind particles, mode 17 shows it
		// with the loading percentage on a bar, and mode 20 asks a question with yes and no
		// buttons.
		switch( mode )
			{
			case 1:

				g.setColor(0x000000);

				g.fillRect(0, 0, 128, 128);
								
				if( img != null) {
					g.drawImage( img , 64, 64, Graphics.VCENTER | Graphics.HCENTER );
				}
				
				break;
			case 2:
				g.setColor(0x000000);

				g.fillRect(0, 0, 128, 128);

				if( img != null ) 
					g.drawImage( img , 128, 0, 
							Graphics.TOP | Graphics.RIGHT );

				paintParticles(g);
				break;
			case 17:
				{
				g.setColor(0x000000);
				g.fillRect(0, 0, 128, 128);
				if( img != null ) g.drawImage( img , 0, 0, Graphics.TOP | Graphics.LEFT );
				// The bar sits one bar height plus a border width above the bottom edge, the same
				// place as the main menu bar.
				int Y = 128 - sprMenuBordersHeight - sprMenuBordersWidth;
				paintMenuDesk( g, Y );
				if( iResLoadMax != 0 )
					{
					// loading progress in percent, computed in fixed point
					stringBuffer.setLength( 0 );
					// Example: 21 of 105 gives (21 << 16) / (105 << 8) = 51, then 51 * 25600 >> 16
					// = 19, shown as 19%; truncation in both steps can read a point low.
					stringBuffer.append( (iResLoadCur << 8 << 8) / (iResLoadMax << 8) * 25600 >> 8 >> 8 );
					stringBuffer.append( "%" );
					g.setColor( 0xFFFFFF );
					drawCenterString( 
							stringBuffer.toString(), 
							Y + (sprMenuBordersHeight-FONT_HEIGHT)/2, 
							g, 
							this );
					}
				g.setClip( 0, 0, 128, 128 );
				break;
				}
			case 20:
				g.setColor( 0x000000 );
				g.fillRect( 0, 0, 128, 128 );
				g.setColor( 0xFFFFFF );
				drawCenterString( 
						getString(IDS_ASKMUSIC),
						(128-FONT_HEIGHT)/2, 
						g, 
						this );
				paintLeftButton( g, getHashedString(IDS_YES) );
				paintRightButton( g, getHashedString(IDS_NO) );
				break;
			default:
				break;
			}
		}

	void paint_Menu(Graphics g)
		{
		// The main menu (3) and the text pages (11 instructions, 12 credits) share the menu
		// background.
		switch( mode )
			{
			case 3:
				paintMenuBackground( g );
				paintMainMenu( g );
			break;
			case 11:
			case 12:
				paintMenuBackground( g );
				paintInstructions( g );
			break;
			default:
			break;
			}
		}

	/** Paints a button that resides in the left bottom corner 
	 * @param g
	 * @param text
	 */
	void paintLeftButton( Graphics g, String text )
		{
		// Starts at x -2, so the button's left end runs off the screen and the border sprite
		// closes its right end. The text is centred in the 54-pixel width.
		int BUTTON_W = 54;
		
		int X = -2;
		int Y = 128 - sprMenuBordersHeight;
		int W = BUTTON_W;
		int H = sprMenuBordersHeight;

		g.setClip( 0, 0, 128, 128 );
		// background
        g.setColor( 0xFFFFFF );
        g.fillRect( X, Y, W, H );
        g.setColor( 0xD4003B );
        g.fillRect( X, Y+2, W, H-5 );
        g.setColor( 0xD4003B );
        g.drawRect( X, Y+2, W, H-5 );
		
        sprMenuBorders.setFrame( 1 );
        sprMenuBorders.setPosition( 
				W - 2, Y );
			sprMenuBorders.paint( g );

		// text
		g.setClip( 0, 0, 128, 128 );
		final int tW = selectedFont.stringWidth(text);                  
		g.setColor( 0xFFFFFF );
		drawString( 
				text, 
				(BUTTON_W-tW)/2,
				Y + 
					(
						sprMenuBordersHeight
					-FONT_HEIGHT)/2,
				g );
		}
	
	/** Paints a button that resides in the right bottom corner 
	 * @param g
	 * @param text
	 */
	void paintRightButton( Graphics g, String text )
		{
		// Mirror of paintLeftButton at the right edge. Text is centred at 128 - 54 / 2: a 20-pixel
		// label starts at 128 - 37 = 91.
		int BUTTON_W = 54;		
		
		int X = 128-BUTTON_W;
		int Y = 128-sprMenuBordersHeight;
		int W = BUTTON_W;
		int H = sprMenuBordersHeight;

		g.setClip( 0, 0, 128, 128 );
		// background
        g.setColor( 0xFFFFFF );
        g.fillRect( X, Y, W, H );
        g.setColor( 0xD4003B );
        g.fillRect( X, Y+2, W, H-5 );
        g.setColor( 0xD4003B );
        g.drawRect( X, Y+2, W, H-5 );
		
        sprMenuBorders.setFrame( 0 );
        sprMenuBorders.setPosition( X-sprMenuBordersWidth+2, Y );
        
        sprMenuBorders.paint( g );

		// text
		g.setClip( 0, 0, 128, 128 );
		final int tW = selectedFont.stringWidth(text);                  
		g.setColor( 0xFFFFFF );
		drawString( 
				text, 
				128 - (BUTTON_W+tW)/2,
				Y + 
					(
							sprMenuBordersHeight
					-FONT_HEIGHT)/2,
					g );

		}
	
	/** Updates menu arrows bounce animation */
	final static void updateMenuArrowsBounce()
	{
		// Steps -3 to 3 and wraps, so abs() runs 3, 2, 1, 0, 1, 2, 3.
		if( menuArrowsBounce < 3 )
		    menuArrowsBounce++;
		else
		    menuArrowsBounce = -3;
    } 
	
	void paintBackButton( Graphics g )
		{
		paintLeftButton( g, getString(IDS_BACK) );
		}

	void paintFiveToContinue( Graphics g )
		{
		g.setClip( 0, 0, 128, 128 );
		// The bounce advances once per paint, so the arrow speed follows the repaint rate.
		updateMenuArrowsBounce();
		
		g.setClip( 0, 0, 128, 128 );		

		final int Y = (128-sprMenuBordersHeight)/2;
	
		paintMenuDesk( g, Y );
				
		g.setColor( 0xFFFFFF );
		drawCenterString( 
				getHashedString(IDS_PRESS5TOCONT), 
				Y+(sprMenuBordersHeight-FONT_HEIGHT)/2, 
				g, this );
		
		final int SPACING = 3;
		//left arrow
        sprMenuArrows.setFrame( 1 );
        sprMenuArrows.setPosition(
				SPACING+sprMenuBordersWidth
				-Math.abs(menuArrowsBounce), 
				Y+(sprMenuBordersHeight-sprMenuArrowsHeight)/2 );
        sprMenuArrows.paint( g );
        //right arrow
        sprMenuArrows.setFrame( 0 );
		
        sprMenuArrows.setPosition(
				128-SPACING-sprMenuBordersWidth*2
				+Math.abs(menuArrowsBounce), 
				Y+(sprMenuBordersHeight-sprMenuArrowsHeight)/2 );
        sprMenuArrows.paint( g );
		g.setClip( 0, 0, 128, 128 );
		}

	void paintCenteredMessage( Graphics g, String text )
		{
		g.setClip( 0, 0, 128, 128 );
		
		// Band one line tall plus a pixel above and below, centred vertically and filled in the
		// current colour before the text.
		g.fillRect( 0, (128-FONT_HEIGHT)/2-1, 128, FONT_HEIGHT+2 );
		drawCenterString( text.toLowerCase(), (128-FONT_HEIGHT)/2, g , this);
		g.setColor( 0 );
		g.drawRect( 0, (128-FONT_HEIGHT)/2-1, 127, FONT_HEIGHT+2 );
		}
	
	void paintMenuBackground( Graphics g )
		{
		g.setClip( 0, 0, 128, 128 );
		g.setColor( 0 );
		g.fillRect( 0, 0, 128, 128 );
		
		if( img != null ) g.drawImage( img , 0, 0, Graphics.TOP | Graphics.LEFT );
		}
	
	/** Paints the menu desk: a bar with border sprites on both ends */
	void paintMenuDesk( Graphics g, int Y )
	{
	    // Bar inset by the spacing plus one border width at each side, with border sprites at the
	    // outer ends; every menu bar uses this layout.
	    final int SPACING = 3;
		// fill background 
		final int X = SPACING+sprMenuBordersWidth;
		g.setColor( 0xFFFFFF );
		g.fillRect( X-1, Y, 128-2*X+1, sprMenuBordersHeight );
		g.setColor( 0xD4003B );
		g.fillRect( X-1, Y+2, 128-2*X + 1, sprMenuBordersHeight - 5 );
		g.setColor( 0xD4003B );
		g.drawRect( X-1, Y+2, 128-2*X + 1, sprMenuBordersHeight - 5 );
		
		// left border
        sprMenuBorders.setFrame( 0 );
        sprMenuBorders.setPosition( 
		    SPACING,                 
			Y );
		sprMenuBorders.paint( g );
		
		// right border
        sprMenuBorders.setFrame( 1 );        
        sprMenuBorders.setPosition( 
				128-(SPACING+sprMenuBordersWidth), 
				Y );
		sprMenuBorders.paint( g );
		
		g.setClip( 0, 0, 128, 128 );		
	}
	
	/** Paints main menu */
	void paintMainMenu( Graphics g )
	{
		
		g.setClip( 0, 0, 128, 128 );
		
		// Bar raised above the bottom edge by one border width, where the loading bar also sits.
		int YY = (128-sprMenuBordersHeight)-sprMenuBordersWidth;
		
		paintMenuDesk( g, YY );
				
		// draw selected menu item text
		final String txt = menuItems.elementAt( selectedMenuItem ).toString();
			
		g.setColor( 0xFFFFFF );
		drawCenterString( 
				txt, 
				YY+(sprMenuBordersHeight-FONT_HEIGHT)/2, 
				g, this );
		
		final int SPACING = 3;
		//left arrow
        sprMenuArrows.setFrame( 0 );
        // Arrows are pushed out by abs(leftArrowOfs) or abs(rightArrowOfs), which run brings from
        // -3 back to 0.
        sprMenuArrows.setPosition( 
    			SPACING+sprMenuBordersWidth+Math.abs(leftArrowOfs), 
    			YY+(sprMenuBordersHeight-sprMenuArrowsHeight)/2 );
        sprMenuArrows.paint( g );

        //right arrow
        sprMenuArrows.setFrame( 1 );
        sprMenuArrows.setPosition( 
    			128-SPACING-sprMenuBordersWidth*2+Math.abs(rightArrowOfs), 
    			YY+(sprMenuBordersHeight-sprMenuArrowsHeight)/2 );
        sprMenuArrows.paint( g );
	}
	
	/** Paints game menu which may be painted over game */
	void paintGameMenu( Graphics g )
		{
		
		g.setClip( 0, 0, 128, 128 );
		
		// Vertically centred bar painted over the game frame.
		int YY = (128-sprMenuBordersHeight)/2;
		
		paintMenuDesk( g, YY );
				
		// draw selected menu item text
		final String txt = ingameMenuItems.elementAt( selectedMenuItem ).toString();
			
		g.setColor( 0xFFFFFF );
		drawCenterString( 
				txt, 
				YY+(sprMenuBordersHeight-FONT_HEIGHT)/2, 
				g, this );
		
		final int SPACING = 3;
		//left arrow
        sprMenuArrows.setFrame( 0 );
        sprMenuArrows.setPosition( 
    			SPACING+sprMenuBordersWidth+Math.abs(leftArrowOfs), 
    			YY+(sprMenuBordersHeight-sprMenuArrowsHeight)/2 );
        sprMenuArrows.paint( g );

        //right arrow
        sprMenuArrows.setFrame( 1 );
        sprMenuArrows.setPosition( 
    			128-SPACING-sprMenuBordersWidth*2+Math.abs(rightArrowOfs), 
    			YY+(sprMenuBordersHeight-sprMenuArrowsHeight)/2 );
        sprMenuArrows.paint( g );
		}
	
	void paintInstructions( Graphics g )
		{
		// Text pages reuse the hint painter; mode decides the header above them.
		paintHint( g );
		g.setClip( 0, 0, 128, 128 );	
		paintBackButton( g );
		}

	/**
	 * Volume bar: fill colour from bVolumeAlly, inner outline highlighted when bSelected, outer
	 * frame always the same.
	 */
	void paintVolumeBar( Graphics g, 
			boolean bSelected,
			boolean bVolumeAlly,
			int VOLUME_BAR_X,
			int y,
			int volumeBarW,
			int volumeBarH
			)
		{
		// paint background
		g.setColor( (bVolumeAlly) ? 0xFC9032 : 0x04ADEC );
		g.fillRect( 
				VOLUME_BAR_X, 
				y, volumeBarW, volumeBarH );
		g.setColor( (bSelected) ? 0xFCBD59 : 0xFFFFFF );
		g.drawRect( 
				VOLUME_BAR_X + 1, 
				y+1,
				volumeBarW-2,
				volumeBarH-2 );
		g.setColor( 0x0061A2 );
		g.drawRect( 
				VOLUME_BAR_X, 
				y,
				volumeBarW,
				volumeBarH );

		}
	
	void paintMenuHeader( Graphics g, int y, String label )
		{
		// Header box on the right edge, drawn in the medium font with the small font restored at
		// the end; it widens when the label needs room.
		setFont( g, mediumFont );
		
		int textH = FONT_HEIGHT + 2;
		int W = 54;
		int H = sprMenuBordersHeight;

		int X = 128-W;
		int Y = y;
		// widen the header if the label does not fit
		int labelW = selectedFont.stringWidth( label ) + 10;
		// Example: a 60-pixel label gives labelW 70; with a border width of 10, 54 < 82, so the
		// box becomes 82 wide and starts at x 46.
		if( W < labelW+sprMenuBordersWidth+2 ) { W = labelW+sprMenuBordersWidth+2; X = 128-W; }
		
		g.setClip( 0, 0, 128, 128 );
		// background
        g.setColor( 0xFFFFFF );
        g.fillRect( X, Y, W, H );
        g.setColor( 0xD4003B );
        g.fillRect( X, Y+2, W, H-5 );
        g.setColor( 0xD4003B );
        g.drawRect( X, Y+2, W, H-5 );
		
        sprMenuBorders.setFrame( 0 );
        sprMenuBorders.setPosition( 
				(X-sprMenuBordersWidth+2)
				, 
				Y 
				);
        sprMenuBorders.paint( g );

		// text
		g.setClip( 0, 0, 128, 128 );
		final int tW = selectedFont.stringWidth(label);                  
		g.setColor( 0xFFFFFF );
		// draw just text 
		drawString( label, 128 - (W+tW)/2, Y + (H-textH)/2, g );

		setFont( g, smallFont );
		}
		
	/** Paints a menu line with a left and a right aligned text */
	void paintMenuLine2( Graphics g, String left, String right, int y, boolean bSelected )
		{
		// A selected line gets a dark band. The text is clipped to the hint width minus 10 pixels
		// on each side, the left text starting at the clip's left edge and the right text ending
		// at its right edge.
		g.setClip( 0, 0, 128, 128 );
		g.setColor( 0xFFFFFF );
		
		if( bSelected )
			{
			g.setColor( 0x6C0C29 );
			g.fillRect( 2, y-1, 128-4, FONT_HEIGHT + 1 );
			g.setColor( 0xFFFFFF );
			}
		
		g.setClip( 
				hintLeft + 10, 0, 
				hintWidth - 20, 
				128 );

		drawLeftString( left.toLowerCase(), y, g, this );
		drawRightString( 
				right.toLowerCase(), y, 
				g, 
				this );
		}
	
	void paint_Game(Graphics g)
		{

		// Play-related screens: in-game menu (4), play (5), level done (6), press 5 (14), ending
		// (15), level failed (16) and the loading text (21); any other mode draws nothing here.
		switch( mode )
			{
			case 4:
				paintGame( g );
				paintGameMenu( g );
				break;
			case 5:
				paintGame( g );
				if( hintVisible ) paintHint(g);
				break;
			case 6:
				paintGame( g );
				paintLevelDone( g );
				break;
			case 14:
				paintGame( g );
				g.setClip( 0, 0, 128, 128 );
				paintFiveToContinue( g );
			break;
			case 15: 
				{
					paintGameEnd( g );
				} break;
			case 16:
				paintGame( g );
				paintLevelFailed( g );
			break;
			case 21: 

				g.setColor( 0x000000 );
				g.fillRect( 0, 0, 128, 128 );
				g.setColor( 0xFFFFFF );
				drawCenterString( 
						getHashedString(IDS_LOADING), 
						128-2*FONT_HEIGHT, 
						g, this );
				break;
			default:
				break;
			}
		}
	
	final static boolean isVisible( int X, int Y, int W, int H )
		{
		// True when the rectangle touches the 128 by 128 area at the scroll position. Edges count
		// as touching, so an object ending exactly at scrollX is kept.
		if( X > scrollX + 128 ) return false;
		if( X + W < scrollX ) return false;
		if( Y > scrollY + 128 ) return false;
		if( Y + H < scrollY ) return false;
		return true ;
		}

	boolean needToUpdateBackBuffer()
		{
		// if flagged - then it must be updated
		if( bImmediateBBufferUpdate )
			{ bImmediateBBufferUpdate = false; return true; }

		// The flag from resetTile forces one redraw. Otherwise the buffer is redrawn when the view
		// leaves it on any side; the bottom test uses 128 - 29 = 99, the height of the play area.
		if( scrollX < backBufferXOffset )
			{
			System.out.println( "1" );
			return true;
			}
		else if( scrollX + 128 > backBufferXOffset + backBufferWidth ) 
			{
			System.out.println( "2" );
			return true;
			}
		else if( scrollY < backBufferYOffset ) 
			{
			System.out.println( "3 - ["+scrollY+", "+(backBufferYOffset)+"]");
			return true;
			}		
		else if( scrollY + 128 -29 > backBufferYOffset + backBufferHeight ) 
			{
			System.out.println( "4" );
			return true;
			}
		else
			return false;
		}

	void updateBackBuffer()
		{ 
		// Places the buffer so the view sits in its middle: at 135 by 99, tmpx is (135 - 128) / 2
		// = 3 and tmpy is (99 - 128 + 29) / 2 = 0. The offsets are stored after drawing, and
		// paintGame shifts the buffer by its difference from the scroll.
		Graphics g = backBuffer.getGraphics();		

		int tmpx = (backBufferWidth-128)/2;
		int tmpy = (backBufferHeight-128+29)/2;
		System.out.println( "tmpy = "+tmpy );

		g.setColor( backgroundColor );
		g.fillRect( 
				0, 
				0, 
				backBufferWidth, 
				backBufferHeight );
		
		 drawTiledLayer( 
				g, 
				scrollX-tmpx,
				scrollY-tmpy,
				layerFore, 
				imgTilesForeground );
		backBufferXOffset = scrollX-tmpx;
		backBufferYOffset = scrollY-tmpy;
		}

	void paintTime( Graphics g) {
	}

    final void drawTiledLayer(
            Graphics g, 
            int scrollX, 
            int scrollY,
            byte[][] layer, 
            Image img ) 
        {
       // Draws the tiles of layer that cover a backBufferWidth by backBufferHeight area whose
       // top-left is at (scrollX, scrollY); these parameters hide the fields of the same name.
       final int TILE_WIDTH = 14;
       final int TILE_HEIGHT = 14;
       // Start tile and offset within it: scroll 31 gives tile 2 with offset 3.
       int stx = scrollX / TILE_WIDTH;
       int sty = scrollY / TILE_HEIGHT;
       int stxo = scrollX % TILE_WIDTH;
       int styo = scrollY % TILE_HEIGHT;
       
       // Example: 135 / 14 + 1 = 10 columns, one more when the offset is over half a tile.
       int reqx = backBufferWidth/TILE_WIDTH + 1;
       int reqy = backBufferHeight/TILE_HEIGHT + 1;
       if( stxo > TILE_WIDTH/2 ) reqx++;
       if( styo > TILE_HEIGHT/2 ) reqy++;
       int layerWidth = layer.length;
       int layerHeight = layer[ 0 ].length;
       int i, j;
       int ci, cj;
       for( j = 0; j < reqy; j++ )
           {
           for( i = 0; i < reqx; i++ )
               {
               if( 
            		   ( i + stx >= 0 ) && ( j + sty >= 0 ) && 
            		   ( j + sty < layerHeight ) &&
            		   ( i + stx < layerWidth ) &&
            		   ( j + sty < layerHeight ) 
            		   )
        	       {
	               // Cells outside the layer are skipped, and so are entries of 0.
	               int tile = layer[ i + stx ][ j + sty ];
	               if ( tile != 0 )
	                   {
	                   ci = i * TILE_WIDTH-stxo;
	                   cj = j * TILE_HEIGHT-styo;
	                   if( cj + TILE_HEIGHT < 0 ) continue;
	
	                   //clipping
	                   int _cj = ( cj < 0 ) ? 0 : cj;
	                   // Clips to the one cell, then draws the whole tile set shifted so that the
	                   // wanted tile lands in it.
	                   g.setClip( ci, _cj, TILE_WIDTH, TILE_HEIGHT );
	                   // Stored tile numbers start at 1; with 6 tiles a row, tile 8 becomes 7 and
	                   // comes from column 1 of row 1.
	                   tile--;
	                   // the tile set holds 6 tiles per row
	                   g.drawImage( 
	                   		img, 
	                   		ci - (tile%6)*TILE_WIDTH , 
	                   		cj - (tile/6)*TILE_HEIGHT, 
	                   		Graphics.TOP | Graphics.LEFT );
	                   }
	               }
               }
           }
    
	}
	

    // GAME

    void paintGame(Graphics g)
    {
        // Draw order: cached tiles, bonuses, actions, squirrels, particles and selector inside the
        // 99-pixel play area, then the top bar and the bottom status strip.
        g.setClip(0, 0, 128, 99);

        g.setColor(backgroundColor);

        // BACKBUFFER
        if (backBuffer == null)
        {
            // The buffer is made 7 pixels wider than the view and exactly as tall as the play
            // area.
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
        // it. Example: scrollX 10 with offset 8 draws it at x = -2.
        g.drawImage(backBuffer, -(scrollX - backBufferXOffset), -(scrollY - backBufferYOffset), ANCHOR_LEFTTOP);

        paintBonuses(g);

        paintActions(g);
        
        paintSquirrels(g);

        g.setClip(0, 0, 128, 99);
        paintParticles(g);

        // SELECTOR
        g.setClip(0, 0, 128, 99);
        // The selector shows only while no squirrel is selected; resImage[33] is used if loaded,
        // otherwise an outline.
        if (selectedSquirrel == -1)
        {
            if (resImage[33] != null)
            {
                g.drawImage(resImage[33], selectorPosX - scrollX, selectorPosY - scrollY, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                g.setColor(0x00FFFF);
                g.drawRect(selectorPosX - scrollX, selectorPosY - scrollY, 20, 20);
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
        // The active squirrel count ends near x 25: two digits start at 25 - 8 = 17.
        drawNumbers(stringBuffer.toString(), 25 - (stringBuffer.length() * 4), 4, g);

        // Remaining time as m:ss, e.g. 75000 ms is 75 s, shown as 1:15.
        int timeSeconds = levelTime / 1000;
        int minutes = timeSeconds / 60;
        int seconds = (timeSeconds % 60);
        stringBuffer.setLength(0);
        stringBuffer.append(minutes);
        stringBuffer.append(":");
        if (seconds < 10) stringBuffer.append("0");
        stringBuffer.append(seconds);

        drawNumbers(stringBuffer.toString(), 128 - (stringBuffer.length() * 4) - 5, 4, g);

        refreshStatus = true;
        if (refreshStatus == true || mode != 5)
        {
            // Status strip from y 99 down: an 18-pixel slot per offered ability, the selection
            // marker after them, the speed toggle at x 109 and each ability's count.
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
                // With a squirrel selected, frame 6 marks the slot after the last ability; if that
                // squirrel walks with nothing pending, the abilities are redrawn from sprites[40]
                // in the same slots.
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
            // Counts sit 6 pixels right and down inside each slot, in the same order as the icons.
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
        // val and max arrive in milliseconds and are reduced to seconds, so max must be at least
        // 1000. Fill width is val / max * width in 8.8 fixed point: 30 of 60 s at width 40 gives
        // (30 << 16) / (60 << 8) = 128, and 128 * 10240 >> 16 = 20. colors needs five entries.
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
            // A copy of the box 2 pixels down and right forms a shadow; the text starts 20 pixels
            // in and 3 down.
            g.setColor(0);
            g.fillRect(x + 2, y + 2, width, height);
            g.fillRect(x, y, width, height);
            
            g.setColor(0);
            g.drawRect(x, y, width, height);

            drawString(text, x + 20, y + 3, g);
        }
    }

    void paintCenteredMessageWindow(Graphics g, String msg)
    {
        // 20 pixels of padding each side of the text, with the box centred on the screen.
        final int width = selectedFont.stringWidth(msg) + 40;
        final int height = FONT_HEIGHT + 6;
        paintMessageWindow(g, (128 - width) / 2, (128 - height) / 2, width, height, msg);
    }

    void paintLevelDone(Graphics g)
    {
        g.setClip(0, 0, 128, 128);
        final int drawY = (128 - sprMenuBordersHeight) / 2;
        paintMenuDesk(g, drawY);

        g.setColor(0xFFFFFF);            
        stringBuffer.setLength(0);
        stringBuffer.append(getHashedString(IDS_LEVEL));
        stringBuffer.append(" ");
        // level was already raised by updateLevel, so this shows the finished level's one-based
        // number: finishing index 0 reads 1.
        stringBuffer.append(level);
        stringBuffer.append(" ");
        stringBuffer.append(getHashedString(IDS_COMPLETED));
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
        stringBuffer.append(getHashedString(IDS_LEVEL));
        stringBuffer.append(" ");
        // A failed level keeps its index, so adding 1 shows the same one-based number the
        // completion screen would.
        stringBuffer.append(level + 1);
        stringBuffer.append(" ");
        stringBuffer.append(getHashedString(IDS_FAILED));
        g.setColor(0xFFFFFF);
        drawCenterString(stringBuffer.toString(), drawY + (sprMenuBordersHeight - FONT_HEIGHT) / 2, g, this);
    }

    void paintGameEnd(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);

        // The image is centered on x = 64.
        g.drawImage(imgEnding, 64, 0, ANCHOR_CENTERTOP);
        g.setClip(0, 0, 128, 128);
        // Passes the image height minus hintTop, so the first text line starts at a y equal to the
        // image height.
        paintHintLines(g, imgEnding.getHeight() - hintTop);
        paintHintPageNumbers(g);

        paintLeftButton(g, getString(IDS_CONTINUE));
    }

    public void paint(Graphics g)
    {
        // Each paint_ method draws only for its own modes, and their modes do not overlap, so at
        // most one of them draws on a call.
        setFont(g, smallFont);

        paint_Game(g);
        paint_Menu(g);

        // splash
        paint_Splash(g);
    }

    private final void defaultSettings()
    {
    }

    /**
     * Makes sure the settings store exists with one empty record, so saveSettings can always
     * overwrite record id 1.
     */
    private final void createSettings()
    {
        try
        {
            rsobj_settings = RecordStore.openRecordStore(RS_SETTINGS, true);
            if (rsobj_settings.getNumRecords() == 0)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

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
            rsobj_settings = RecordStore.openRecordStore(RS_SETTINGS, false);
            RecordEnumeration re = rsobj_settings.enumerateRecords(null, null, false);
            int recordId = re.nextRecordId();
            // Only checks that a first record can be read; its bytes are not used. Any failure,
            // such as a missing store, falls back to creating it.
            byte[] record = rsobj_settings.getRecord(recordId);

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
            rsobj_settings = RecordStore.openRecordStore(RS_SETTINGS, false);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            rsobj_settings.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);

            rsobj_settings.closeRecordStore();
            baos = null;
        }
        catch (Exception e)
        {
        }
    }

    private void saveGame(DataOutputStream daos) throws IOException
    {
        // The order of these writes is the save format, and loadGame reads them in the same order.
        // level goes out as one byte, enough for indices up to 24.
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

    public void saveGame(String saveName)
    {
        // Deleting first leaves exactly one record in the store after addRecord.
        deleteSavedGame(saveName);

        try
        {
            rsobj_loadsave = RecordStore.openRecordStore(saveName, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream daos = new DataOutputStream(baos);

            saveGame(daos);

            rsobj_loadsave.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            rsobj_loadsave.closeRecordStore();
        }
        catch (Exception e)
        {
            // On any failure the no-argument form deletes RS_LOADSAVE.
            deleteSavedGame();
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

    public void deleteSavedGame(String saveName)
    {
        try
        {
            RecordStore.deleteRecordStore(saveName);
        }
        catch (Exception e)
        {
        }
    }

    public void deleteSavedGame()
    {
        deleteSavedGame(RS_LOADSAVE);
    }

    private void loadGame(DataInputStream dais) throws IOException
    {
        level = dais.readByte();
        // levelTime is held back because prepareGame reloads the level file and resets it;
        // prepareGame also clears squirrels, actions and bonuses, which the reads below fill
        // again.
        int prepareLevelTime = dais.readInt();
        prepareGame();

        levelTime = prepareLevelTime;

        selectorPosX = dais.readInt();
        selectorPosY = dais.readInt();
        selectorSpdX = dais.readInt();
        selectorSpdY = dais.readInt();

        playerScore = dais.readInt();

        scrollX = dais.readInt();
        scrollY = dais.readInt();

        // Collisions come last: loadCollisions replays the changed cells onto the grid and tiles
        // that prepareGame just loaded.
        loadSquirrels(dais);
        loadActions(dais);
        loadBonuses(dais);
        loadCollisions(dais);
    }

    public void loadGame(String saveName)
    {
        try
        {
            rsobj_loadsave = RecordStore.openRecordStore(saveName, false);

            RecordEnumeration recordEnumeration = rsobj_loadsave.enumerateRecords(null, null, false);
            int recordId = recordEnumeration.nextRecordId();
            // Only the first record is read, the one saveGame wrote. An exception leaves whatever
            // state was already set.
            byte record[] = rsobj_loadsave.getRecord(recordId);
            DataInputStream dais = new DataInputStream(new ByteArrayInputStream(record));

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

    public boolean canLoadGame(String saveName)
    {
        boolean flag = false;
        try
        {
            rsobj_loadsave = RecordStore.openRecordStore(saveName, false);
            RecordEnumeration recordEnumeration = rsobj_loadsave.enumerateRecords(null, null, false);
            // True when the store opens and holds at least one record; a missing store throws and
            // leaves false.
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

        garbageCollect();

        try
        {
            im = Image.createImage(name);
        }
        catch (Throwable eout)
        {
        }

        // One unit of progress is counted even when loading failed and null is returned.
        updateLoadingProgress(1);

        garbageCollect();
        return im;
    }

    //=================
    //  SPRITES
    //================

    final SpriteM1 createSprite(String name, int width, int height)
    {
        // Frames lie in a grid: 7 frames across a 140-pixel image give 20-pixel frames. A missing
        // image makes the size call throw, which is caught, so null is returned; two progress
        // units are counted either way.
        SpriteM1 spr = null;
        Image image = null;

        try
        {
            image = createImage(name);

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

    /**
     * Same for an image already in memory; it counts one progress unit.
     */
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
        // Justifies a wrapped line by inserting up to spacesCount spaces, one or two before each
        // existing space from the left. text must hold a space or the division throws;
        // separateText passes lines that end in one. The result is built in stringBuffer.
        int spaces = spacesCount;
        
        int space_size = spaces / getCharsCount(text, ' ');
        String space_char = " ";
        if(space_size < 1) space_size = 1;
        if(space_size > 2) space_size = 2;
        if(space_size == 2) space_char = "  ";

        stringBuffer.setLength(0);
        stringBuffer.append(text);
        
        int beginIndex = 0;
        int bufferLength = stringBuffer.length();
        while (beginIndex < bufferLength && spaces > 0)
        {
            if (stringBuffer.charAt(beginIndex) == ' ')
            {
                // Example: "a b c " with spacesCount 2 has 3 spaces, so space_size is 1, and a
                // space goes in at the first two, giving "a  b  c ".
                stringBuffer.insert(beginIndex, space_char);
                // Skips the inserted space here and the original one through the increment below.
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
        // Greedy wrap to width pixels. Words split at spaces; a line ends when the next word would
        // not fit, or when a newline turns up in the text already taken into the line. Full lines
        // are padded with addSpaces to hintWidth, and a single word too wide for a line gets a
        // line of its own.
        Vector lines = new Vector();
        // The added space lets the last word be found like the others.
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
            // Looks for a newline in the part already accepted into this line, so a break inside a
            // word, as in foo, newline, bar, is seen only after that word is taken.
            int newLineIndex = itext.substring(lastSpaceIndex, beginIndex).indexOf('\n');
            
            if (lineWidth + wordLength > width || newLineIndex != -1)
            {
                lineWidth = 0;

                if (newLineIndex != -1)
                {
                    // Text before the newline becomes a line, a newline straight away gives an
                    // empty line, and scanning restarts right after it.
                    if (newLineIndex > 0)
                    {
                        String lineText = itext.substring(lastSpaceIndex, lastSpaceIndex + newLineIndex);
                        lines.addElement(lineText);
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
                        // A lone word wider than the line becomes its own line, unjustified.
                        lines.addElement(itext.substring(beginIndex, nextSpaceIndex));
                        beginIndex = nextSpaceIndex;
                    }
                    else
                    {
                        // Pending non-blank text is justified and emitted; lastSpaceIndex then
                        // moves to beginIndex, so the word that did not fit is measured again on
                        // the next pass with lineWidth 0.
                        if (!itext.substring(lastSpaceIndex, beginIndex).trim().equals(""))
                        {
                            String lineText = itext.substring(lastSpaceIndex, beginIndex);
                            lineText = addSpaces(lineText, (hintWidth - selectedFont.stringWidth(lineText)) / selectedFont.stringWidth(" "));
                            lines.addElement(lineText);
                        }
                    }
                    lastSpaceIndex = beginIndex;
                }
            }
            else
            {
                // Each accepted word adds its width plus 7 pixels for the gap after it.
                lineWidth += wordLength + 8 - 1;
                beginIndex = nextSpaceIndex + 1;
            }
        }

        // What remains becomes the last line, left unjustified.
        if (!itext.substring(lastSpaceIndex, beginIndex).trim().equals(""))
        {
            lines.addElement(itext.substring(lastSpaceIndex, beginIndex));
        }

        return lines;
    }

    /**
     * Reads the whole resource into stringBuffer one char at a time, re-decodes it as UTF-8 with
     * fromUTF8 and leaves the result in stringBuffer for prepareHint. Returns false if reading
     * failed, and the buffer may then be empty.
     */
    final boolean loadTextResource(String name)
    {
        boolean loaded = false;
        int code;

        stringBuffer.setLength(0);

        try
        {
            InputStream is = this.getClass().getResourceAsStream(name);
            InputStreamReader isr = new InputStreamReader(is);
            code = isr.read();
            while (code != -1)
            {
                stringBuffer.append((char) code);
                code = isr.read();
            }
            is.close();
            is = null;
            isr = null;
            loaded = true;
            garbageCollect();
        }
        catch (Exception ex)
        {
        }

        String text = fromUTF8(stringBuffer.toString().getBytes());
        stringBuffer.setLength(0);
        stringBuffer.append(text);

        text = null;
        garbageCollect();

        return loaded;
    }

    // Build Pixel Array into PNG Image
    public static final Image pngcreate(int w, int h, int ncolor, byte pixels[], byte rgb[], int transparent, int flip, int shift, int compressed) {
        int i, k,
                p, wh,
                pp, xx, s1, s2;

        if (flip > 3) {
            i = w;
            w = h;
            h = i;
        }

        pngsize = ncolor * 3 + (w + 1) * h + 80;
        if (transparent > -1) {
            pngsize += 13 + transparent;
        }

        // Create and fill the array with the pallette file..
        data = new byte[pngsize];              // Create the required size

        for (k = 0; k < PNG_header.length; k++) {
            data[k] = PNG_header[k]; // Add the PNG header
        }

        data[17 + 2] = (byte) w;
        data[17 + 6] = (byte) h;

        dataptr = 17 + 12;
        writeInt(calc_crc(data, 12, 17));
        writeInt(ncolor * 3);
        crcfrom = dataptr;
        writeInt(0x504c5445);

        // Save all pallette colours
        for (k = 0; k < ncolor * 3; k++) {
            data[dataptr++] = rgb[k + compressed * 3];
        }

        writeInt(calc_crc(data, crcfrom, dataptr - crcfrom));
        if (transparent > -1) {
            writeInt(transparent + 1);
            crcfrom = dataptr;
            writeInt(0x74524e53);
            for (k = 0; k < transparent; k++) {
                data[dataptr++] = (byte) 255;
            }
            data[dataptr++] = (byte) 0;
            writeInt(calc_crc(data, crcfrom, dataptr - crcfrom));
        }

        // Save image data
        wh = (w + 1) * h;
        writeInt(wh + 11);
        crcfrom = dataptr;
        writeInt(0x49444154);
        data[dataptr++] = 120;
        data[dataptr++] = (byte) 0x0DA;
        data[dataptr++] = 1;
        data[dataptr++] = (byte) (wh & 0xFF);
        data[dataptr++] = (byte) ((wh >>> 8) & 0xFF);
        // One's complement of the stored block length
        data[dataptr] = (byte) (~data[dataptr - 2]);
        dataptr++;
        data[dataptr] = (byte) (~data[dataptr - 2]);
        dataptr++;
        s1 = 1;
        s2 = 0;
        p = dataptr;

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
                    k = (h - i) * w - 1 + shift;
                    data[dataptr++] = 0;
                    for (xx = 0; xx < w; xx++) {
                        pp = k--;
                        data[dataptr++] = pixels[pp];
                    }
                }
                break;

            case 4:             // rotate 90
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

        writeInt((s2 << 16) | s1);
        writeInt(calc_crc(data, crcfrom, dataptr - crcfrom));

        // Save the real end of file
        for (k = 0; k < PNG_End.length; k++) {
            data[dataptr++] = PNG_End[k]; // Add the PNG end
        }

        garbageCollect();
        Image image = Image.createImage(data, 0, dataptr);
        garbageCollect();
        data = null;
        garbageCollect();
        return image;
    }

    // Save 32 bit value to data
    public static final void writeInt(long value) {
        data[dataptr++] = (byte) (value >>> 24  & 0xFF);
        data[dataptr++] = (byte) (value >>> 16  & 0xFF);
        data[dataptr++] = (byte) (value >>> 8   & 0xFF);
        data[dataptr++] = (byte) (value         & 0xFF);
    }

    // get the CRC value from a block of data
    public static final long calc_crc(byte[] buf, int sp, int sl) {
        int b = 0xFFFFFFFF;
        while (--sl >= 0) {
            b = crc_table[(b ^ buf[sp++]) & 0xFF] ^ (b >>> 8);
        }
        return (b ^ 0xFFFFFFFF) & 0xFFFFFFFFL;
    }

    // Read a file from res, support: skip and auto size
    public byte[] readFile(String fileName, int skipBytes, int size) {
        byte[] data = null;
        try {
            InputStream strm = getClass().getResourceAsStream("/" + fileName);
            strm.skip(skipBytes);
            // A size of 0 means a 4-byte big-endian length follows the skipped bytes.
            if (size == 0) {
                size = ((strm.read() & 255) << 24) | ((strm.read() & 255) << 16) | ((strm.read() & 255) << 8) | strm.read() & 255;
            }

            data = new byte[size];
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
    public final Image[] loadTilesFromBin(String name, byte[] rgb) {
        DataInputStream in = null;
        char count = 0;
        char w, h;
        byte[] p;
        Image[] images = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream(name));

            count = (char) in.readUnsignedByte();
            images = new Image[count + count];
            for (int k = 0; k < count; k++) {
                w = (char) in.readUnsignedByte();
                h = (char) in.readUnsignedByte();
                p = new byte[w * h];
                in.read(p, 0, p.length);

                // Get image
                Image temp = null;
                try {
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
            try { in.close(); } catch (Exception ex) {}
            return null;
        }
        return images;
    }

    static final int getRandomInt(int value) {
        return randGenerator.nextInt() % value;
    }

    static final int getRandomUInt(int value) {
        return Math.abs(randGenerator.nextInt() % value);
    }

    static final byte getRandomByte(int value) {
        return (byte) Math.abs(getRandomInt(value));
    }

    static void vibrate( int duration ) {
    }

    final void stopMusic() {
    }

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
        collisionsWidth = (Game.levelWidthPx + 7) / 14;
        collisionsHeight = (Game.levelHeightPx + 7) / 14;

        resetCollisions();

        collisions = new byte[collisionsWidth][collisionsHeight];

        modifiedCollisions = new int[(collisionsWidth * collisionsHeight) / 3];
        resetIntsArray( modifiedCollisions);
    }

    static final void setCollision(final int x, final int y, final byte collision) {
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
        addUniqueIntToArray( modifiedCollisions, y * collisionsWidth + x );
    }

    final void removeCollision(final int x, final int y) {
        modifyCollision(x, y, (byte) 0);        
        updateCliffCollisions();
    }

    static final byte getCollision(final int x, final int y) {
    	if( x < 0 )	return 10;
    	if( y < 0 )	return 10;
    	if( x >= collisionsWidth )	return 10;
    	if( y >= collisionsHeight )	return 10;
        return collisions[x][y];

    }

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

    final void updateCliffCollisions() {
        
        for (int x = 0; x < collisionsWidth; ++x) {
             for (int y = 1; y < collisionsHeight - 3; ++y) {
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

    final void loadCollisions(final DataInputStream in) {
        try {
            int size = in.readInt();
            for (int i = 0; i < size; ++i) {
                int index = in.readInt();                
                int y = index / collisionsWidth;
                int x = index % collisionsWidth;
                modifyCollision(x, y, in.readByte());                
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
                            final int gameInfoSize = in.readShort();
                            for (int l = 0; l < gameInfoSize; ++l) {

                                squirrelsToCreate = (byte) in.readChar();
                                squirrelsToSave = (byte) in.readChar();
                                levelTime = in.readChar() * 1000;
                                spawnPosX = in.readInt();
                                spawnPosY = in.readInt();
                            }

                            // Bonuses
                            final short bonusesCount = in.readShort();
                            for (int l = 0; l < bonusesCount; ++l) {
                                int type = in.readChar();
                                int subType = in.readChar();
                                int xPos = in.readInt();
                                int yPos = in.readInt();
                                createBonus( xPos, yPos, type, subType );
                            }

                            // Abilities
                            final short abilitiesCount = in.readShort();
                            for (int l = 0; l < abilitiesCount; ++l) {
                                int type = in.readChar();
                                int subType = in.readChar();
                                squirrelAbility[type] = (byte) subType;
                            }

                            // Actions
                            final short actionsCount = in.readShort();
                            for (int l = 0; l < actionsCount; ++l) {
                                char action = in.readChar();
                                int xPos = in.readInt();
                                int yPos = in.readInt();
                                int id = createAction(xPos, yPos, action, (byte)1);
                                actionState[id] = (byte) 1;
                            }

                            break;
                        }

                    }
                }
                in.close();

        } catch (Exception ex) {
        }
    }

    final void prepareHint( int hintHeight) {
        hintLines = null;
        garbageCollect();

        int right = 128 - hintWidth;

        int lineHeight = FONT_HEIGHT + 1;
        // One line is held back. hintHeight must give at least 2 line heights, or the page count
        // below divides by zero.
        hintLinesOnPage = ( hintHeight / lineHeight ) - 1;
        hintLines = separateText(stringBuffer.toString(), 
                                    122 - right 
                                );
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
        g.fillRect(-2, posY, 130, height);
        g.setColor(0x00D4003B);
        g.fillRect(-2, posY + 2, 130, height - 5);
        g.setColor(0x00D4003B);
        g.drawRect(-2, posY + 2, 130, height - 5);
    }
    void paintHintFrame(Graphics g, int h) {
        hintHeight = h;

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

            int textWidth = selectedFont.stringWidth(stringBuffer.toString());
            int textOffset = 0;
            int textHeightOffset = 0;

            if (stringBuffer.length() != 0) {
                // "#<digit>" prefix: line starts with an icon frame
                if (stringBuffer.charAt(0) == '#') {                    
                    char ch = stringBuffer.charAt(1);
                    stringBuffer.delete(0, 2);
                    g.setColor(0x510F25);
                    g.fillRect(0, hintTop + yOffset + ((i - startLineId) * lineHeight) - 1, 128, lineHeight );
                    g.setColor(0xFFFFFF);
                    sprites[43].setFrame( ch - '0' );
                    sprites[43].setPosition( hintLeft + ((hintWidth - textWidth) / 2), hintTop + yOffset + ((i - startLineId) * lineHeight) - (16 - lineHeight) );
                    sprites[43].paint(g);
                    textOffset += (17);
                    g.setClip(0, 0, 128, 128);
                }
                drawString(stringBuffer.toString(), hintLeft + ((hintWidth - textWidth) / 2) + textOffset, hintTop + yOffset + ((i - startLineId) * lineHeight), g);
                yOffset = yOffset + textHeightOffset;
            }
        }
    }

    void paintHintPageNumbers(Graphics g) {
        if (hintPages > 1) {
            stringBuffer.setLength(0);
            stringBuffer.append(hintPage + 1);
            stringBuffer.append("/");
            stringBuffer.append(hintPages);
            paintRightButton(g, stringBuffer.toString());
        }
    }

    void paintHint(Graphics g) {
        int frameHeight = FONT_HEIGHT + 1;
        paintHintFrame(g, frameHeight * hintLinesOnPage + 2 + frameHeight / 2);
        paintHintLines(g, 0);
        paintHintPageNumbers(g);
        if (mode == 5) {
            paintMenuHeader(g, hintTop - sprMenuBordersHeight - 8, getHashedString(IDS_TUTORIAL));
        } else if (mode == 12) {
            paintMenuHeader(g, hintTop - sprMenuBordersHeight - 8, getHashedString(IDS_CREDITS));
        } else {
            paintMenuHeader(g, hintTop - sprMenuBordersHeight - 8, getHashedString(IDS_INSTRUCTIONS));
        }
    }

    static final void setActionSpr(int a) {
        sprAction[a] = sprites[actionType[a]];
        sprActionWidth[a] = (byte) sprAction[a].getWidth();
        sprActionHeight[a] = (byte) sprAction[a].getHeight();
    }

    static final int getFreeActionIdx() {
        for (int i = actionX.length - 1; i >= 0; --i) {
            if (actionX[i] == -1979) {
                return i;
            }
        }
        return -1;
    }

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
     * Record layout: a leading count, then for each used slot its index, six ints, a byte, a char
     * and three bytes (34 bytes). actionObject is not written. Any exception ends writing
     * silently.
     */
    static final void saveActions(DataOutputStream dos) {
        try {
            dos.writeInt(intsInArray(actionX));
            for (int i = 0; i < 80; ++i) {
                if (actionX[i] != -1979) {
                    dos.writeInt(i);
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
     * The field order must match saveActions exactly. Each record goes back into its saved slot,
     * so squirrelObject still names the same action.
     */
    static final void loadActions(DataInputStream dis) {
        try {
            resetIntsArray(actionX);
            int intsInArray = dis.readInt();
            for (int i = 0; i < intsInArray; ++i) {
                int a = dis.readInt();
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
                                    if (squirrelState[idx] < 9) {
                                        if (squirrelPosXPx[idx] - (actionX[i] + 6) >= 0)
                                        {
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
                                    int ddx2 = squirrelPosXPx[idx] - (actionX[i] + sprActionWidth[i] / 2);

                                    if (ddx2 >= -2 && ddx2 <= 2) {

                                        squirrelState[idx] = 10;
                                        squirrelAnimOffs[idx] = 0;
                                        setSquirrelSpr(idx);
                                    }
                                }
                            } else if (actionType[i] == '\u0016') {
                                if (squirrelState[idx] < 9) {

                                    int ss = getRandomInt(5);
                                    int ss2 = getRandomUInt(7);

                                    int o = createParticle(squirrelPosXPx[idx], squirrelPosYPx[idx] - sprSquirrelHeight[idx],
                                            ss * (ss2 / 3), -42,
                                            (ss > 0 ? 1 : -1) * getRandomUInt(2), 10, 2 + getRandomUInt(2), 0);
                                    if (o == -1) {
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
                                    if (ddy <= sprActionHeight[i] / 3 * 2) {
                                        squirrelState[idx] = 12;
                                        squirrelAnimOffs[idx] = 0;
                                        setSquirrelSpr(idx);
                                    }
                                }
                            } else if (actionType[i] == '\u0018') {
                                if (squirrelState[idx] < 9) {
                                    int ddx2 = squirrelPosXPx[idx] - (actionX[i] + 17);
                                    if (ddx2 >= -2 && ddx2 <= 2) {
                                        squirrelState[idx] = 13;
                                        squirrelAnimOffs[idx] = 0;
                                        setSquirrelSpr(idx);
                                    }
                                }
                            } else if (actionType[i] == '\u0019') {
                                if (squirrelState[idx] < 9) {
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
                if (type == '$') {
                    if (actionSwitch[i] < 7) {
                        ++actionSwitch[i];
                    } else {
                        actionState[i] = 1;
                    }
                } else {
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
                                actionX[i] = -1979;
                                return;
                            } else {
                                if (actionDir[i] == 1) {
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
                    if (type == '#') {
                        if (actionState[i] == 0) {
                            actionState[i] = 2;
                            actionY2[i] = actionY[i] + sprActionHeight[i];
                        } else if (actionState[i] == 2) {
                            int ax = actionX[i] + sprActionWidth[i] - 2;

                            if (actionDir[i] == 0) {
                                ax = actionX[i] + 2;
                            }

                            byte m2 = getCollision(ax / 14, actionY2[i] / 14);
                            if (m2 == 0) {
                                actionY2[i] += 4;
                            } else {
                                actionState[i] = 1;
                            }
                        }
                    }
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
        for (int i = actionX.length - 1; i >= 0; --i) {
            if (actionX[i] != -1979) {
                int x = actionX[i];
                int y = actionY[i];
                char type = actionType[i];
                if (!(type == '#' || type == '"' || isVisible(x, y, sprActionWidth[i], sprActionHeight[i]))) {
                    continue;
                }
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
     * within the selector's width in x and its height in y. Of several, the one with the smallest
     * sum of the two offsets wins. Returns -1 when nothing matches.
     */
    static final int getSquirrelAtPos(int atPX, int atPY) {
        int distX = imgSelectorWidth + 1;
        int distY = imgSelectorWidth + 1;
        int squirrel = -1;
        for (int i = squirrelPosX.length - 1; i >= 0; --i) {
            if (squirrelPosX[i] != -1979) {
                int dX = Math.abs(atPX - squirrelPosXPx[i]);
                if (Math.abs(dX) <= imgSelectorWidth) {
                    int dY = Math.abs(atPY - (squirrelPosYPx[i] - sprSquirrelHeight[i] / 2));
                    if (Math.abs(dY) <= imgSelectorHeight) {
                        if (dX + dY < distX + distY) {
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
        return getSquirrelAtPos(selectorPosX + imgSelectorWidth / 2, selectorPosY + imgSelectorHeight / 2);
    }

    static final int setSquirrelSpr(int idx) {
        SpriteM1[] dstSprites = Game.sprites;
        if (squirrelDir[idx] == 0) {
            dstSprites = Game.spritesMirr;
        }
        // states below 9 use the mirrored sprites when facing left
        switch (squirrelState[idx]) {
            case 0:
                sprSquirrel[idx] = dstSprites[2];
                break;
            case 2:
                sprSquirrel[idx] = dstSprites[7];
                break;
            case 4:
                sprSquirrel[idx] = dstSprites[3];
                break;
            case 5:
                sprSquirrel[idx] = dstSprites[8];
                break;
            case 6:
                sprSquirrel[idx] = dstSprites[5];
                break;
            case 7:
                sprSquirrel[idx] = dstSprites[4];
                break;
            case 8:
                sprSquirrel[idx] = dstSprites[6];
                break;
            case 9:
                sprSquirrel[idx] = sprites[15];
                break;
            case 10:
                sprSquirrel[idx] = sprites[11];
                break;
            case 11:
                sprSquirrel[idx] = sprites[12];
                break;
            case 12:
                sprSquirrel[idx] = sprites[13];
                break;
            case 13:
                sprSquirrel[idx] = sprites[9];
                break;
            case 14:
                sprSquirrel[idx] = sprites[15];
                break;
            case 15:
                sprSquirrel[idx] = sprites[16];
                break;
            case 16:
                sprSquirrel[idx] = sprites[14];
                break;
        }
        sprSquirrelWidth[idx] = (byte) sprSquirrel[idx].getWidth();
        sprSquirrelWidth2[idx] = (byte) (sprSquirrelWidth[idx] / 2);
        sprSquirrelHeight[idx] = (byte) sprSquirrel[idx].getHeight();
        squirrelAnimOffs[idx] = 0;
        return -1;
    }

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

    final void setSquirrelPos( int idx, int x, int y, boolean applyPState ) {
        squirrelCollX[idx] = false;
        int tpx = x >> 3;
        int tpy = y >> 3;
        if (squirrelDir[idx] == 1) {
            tpx += 7;
        } else {
            tpx -= 7;
        }
        byte tCollX = getCollision( tpx > 0 ? tpx / 14 : -1, squirrelPosYPx[idx] / 14);
        byte tCollY = getCollision( squirrelPosXPx[idx] / 14, tpy > 0 ? tpy / 14 : -1);
        boolean isPit = isPit( tpx > 0 ? tpx / 14 : -1, squirrelPosYPx[idx] / 14);
        if ((tCollY == 1) || (tCollY == 2) || (tCollY == 4)) {
            squirrelSpdY[idx] = 0;
            if (y > squirrelPosY[idx]) {
                squirrelCollY[idx] = true;
                int v = squirrelPosYPx[idx] % 14;
                if (v < 7) {
                    squirrelPosYPx[idx] -= v + 1;
                    squirrelPosY[idx] = squirrelPosYPx[idx] << 3;
                }
                y = squirrelPosY[idx];
            }
        } else {
            squirrelCollY[idx] = false;
        }
        if (!squirrelCollY[idx] && applyPState && isPit) {
            if (squirrelPState[idx] == 2) {
            	squirrelPState[idx] = 0;
                squirrelState[idx] = 2;
                squirrelAnimOffs[idx] = 0;
                setSquirrelSpr( idx );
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
                    x -= 2;
                else
                    x += 2;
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
     * Reads the record from saveSquirrels in the same order, each slot back into the same slot,
     * and sets the selection flag of the saved index again. Errors are swallowed, so a short
     * stream leaves the remaining fields as they were.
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
            for ( int idx = 0; idx < 30; idx++ )
            {
                squirrelPosX[idx] = is.readInt();
                squirrelPosY[idx] = is.readInt();
                squirrelPosXPx[idx] = squirrelPosX[idx] >> 3;
                squirrelPosYPx[idx] = squirrelPosY[idx] >> 3;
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

    final void resetTile(int tpx, int tpy) {
        layerFore[tpx][tpy] = 0;
        bImmediateBBufferUpdate = true;
    }

    final void updateSquirrels() {
        if (spawnFrame < 3) {
            ++spawnFrame;
        } else {
            spawnFrame = 0;
        }
        if (squirrelsToCreate > 0) {
            if (spawnDelay <= 0) {
                int posX = spawnPosX + 9;
                int posY = spawnPosY + 19;
                createSquirrel(getFreeSquirrelIdx(), posX, posY);
                createExplosion(posX, posY, 0xFFE559, 20);
                squirrelsToCreate--;
                spawnDelay = 1000 + getRandomUInt(4) * 500;
            } else {
                spawnDelay -= 40;
            }
        }
        for (int idx = squirrelPosX.length - 1; idx >= 0; idx--) {
            if (squirrelPosX[idx] != -1979) {
                interactWithActions(idx);
                interactWithBonuses(idx);
                byte state = squirrelState[idx];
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
                        if (squirrelSelected[idx] == 1) {
                            selectorToSelectedSquirrel();
                            invalidateSquirrelSelection();
                        }
                        continue;
                    }
                    squirrelAnimOffs[idx] = 0;
                    if (state == 8) {
                        int targetX = squirrelPosXPx[idx];
                        if (squirrelDir[idx] == 1) {
                            targetX += 10;
                        }
                        if (squirrelDir[idx] == 0) {
                            targetX -= 10;
                        }
                        byte collideWithTile = getCollision(targetX / 14, (squirrelPosYPx[idx] + 2) / 14);
                        if ((collideWithTile == 1) || (collideWithTile == 2)) {
                            createAction(targetX, squirrelPosYPx[idx] - 17, '$', squirrelDir[idx]);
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
                        int targetX = squirrelPosXPx[idx] + 4;
                        if (squirrelDir[idx] == 0) {
                            targetX = squirrelPosXPx[idx] - 16;
                        }
                        createAction(targetX, squirrelPosYPx[idx] - 6, '#', squirrelDir[idx]);
                        squirrelPState[idx] = 0;
                        squirrelState[idx] = 0;
                        squirrelAnimOffs[idx] = 0;
                        setSquirrelSpr( idx );
                        if (selectedSquirrel == idx) {
                            refreshStatus = true;
                        }
                        continue;
                    } else if (state == 2) {
                        int targetX = ((squirrelPosXPx[idx] + 7) + 1);
                        if (squirrelDir[idx] == 0) {
                            targetX = ((squirrelPosXPx[idx] - 7) - 1);
                        }
                        createAction(targetX, squirrelPosYPx[idx] + 1, '"', squirrelDir[idx]);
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
                if ((squirrelState[idx] != 9) && (squirrelState[idx] != 10) && (squirrelState[idx] != 14)) {
                    if (squirrelState[idx] == 15) {
                        squirrelSpdX[idx] = 9;
                    }
                    if (squirrelState[idx] == 12) {
                        squirrelSpdY[idx] = 3;
                    }
                    if ((state == 8) || (state == 2)) {
                        // do nothing
                    } else {
                        if (state == 6) {
                            if (squirrelAnimOffs[idx] == 0) {
                                int deltaX = squirrelDir[idx] == 1 ? (int) sprSquirrelWidth2[idx] : -sprSquirrelWidth2[idx];
                                createSparkles(squirrelPosXPx[idx] + deltaX, squirrelPosYPx[idx], squirrelDir[idx], 5);
                            }
                            if (squirrelDir[idx] == 0) {
                                squirrelPosX[idx] -= 1;
                            } else {
                                squirrelPosX[idx] += 1;
                            }
                            squirrelPosXPx[idx] = squirrelPosX[idx] >> 3;
                            int targetX = squirrelPosXPx[idx];
                            if (squirrelDir[idx] == 1) {
                                targetX += 7;
                            } else {
                                targetX -= 7;
                            }
                            byte collideWithTile = getCollision(targetX / 14, squirrelPosYPx[idx] / 14);
                            if (collideWithTile == 1) {
                                if (((squirrelDir[idx] == 0) && ((targetX % 14) == 0)) || (squirrelDir[idx] == 1) && ((targetX % 14) == 13)) {
                                    removeCollision(targetX / 14, squirrelPosYPx[idx] / 14);
                                    resetTile(targetX / 14, squirrelPosYPx[idx] / 14);
                                    if (squirrelDir[idx] == 0) {
                                        if (getCollision((targetX - 1) / 14, squirrelPosYPx[idx] / 14) == 1) {
                                            squirrelPosXPx[idx] -= 1;
                                        }
                                    } else {
                                        if (getCollision((targetX + 1) / 14, squirrelPosYPx[idx] / 14) == 1) {
                                            squirrelPosXPx[idx] += 1;
                                        }
                                    }
                                    squirrelPosX[idx] = squirrelPosXPx[idx] << 3;
                                }
                            } else {
                                squirrelState[idx] = 0;
                                setSquirrelSpr( idx );
                                if(collideWithTile != 0) {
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
                                squirrelPosY[idx] += 2;
                                squirrelPosYPx[idx] = squirrelPosY[idx] >> 3;
                                if (squirrelPosYPx[idx] > levelHeightPx) {
                                    squirrelPosX[idx] = -1979;
                                } else {
                                    if (getCollision(squirrelPosXPx[idx] / 14, squirrelPosYPx[idx] / 14) != 1) {
                                        squirrelState[idx] = 0;
                                        setSquirrelSpr( idx );
                                        if (selectedSquirrel == idx) {
                                            refreshStatus = true;
                                        }
                                    } else {
                                        if ((squirrelPosYPx[idx] % 14) == 13) {
                                            removeCollision(squirrelPosXPx[idx] / 14, squirrelPosYPx[idx] / 14);
                                            resetTile(squirrelPosXPx[idx] / 14, squirrelPosYPx[idx] / 14);
                                            squirrelPosYPx[idx] += 2;
                                            squirrelPosY[idx] = squirrelPosYPx[idx] << 3;
                                        }
                                    }
                                }
                            } else if (state == 4) {
                                squirrelPosY[idx] -= 7;
                                squirrelPosYPx[idx] = squirrelPosY[idx] >> 3;
                                byte collisionFrontUp = getCollision(squirrelPosXPx[idx] / 14, (squirrelPosYPx[idx] - sprSquirrelHeight[idx]) / 14);
                                byte collisionBackUp = getCollision((squirrelPosXPx[idx] - 14) / 14, (squirrelPosYPx[idx] + sprSquirrelHeight[idx] / 3) / 14);
                                byte collisionFrontDown = getCollision((squirrelPosXPx[idx] + 14) / 14, (squirrelPosYPx[idx] + sprSquirrelHeight[idx] / 3) / 14);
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
                                if (((squirrelPosY[idx] + squirrelSpdY[idx]) >> 3) >= levelHeightPx) {
                                    squirrelPosX[idx] = -1979;
                                } else {
                                    setSquirrelPos( idx, squirrelPosX[idx] + squirrelVelX[idx], squirrelPosY[idx] + squirrelSpdY[idx]);
                                    if (!squirrelCollY[idx]) {
                                        if (squirrelSpdY[idx] < 14) {
                                            squirrelSpdY[idx] += 3;
                                        }
                                    } else {
                                        squirrelSpdY[idx] = 1;
                                        squirrelVelX[idx] = 0;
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

	public Game() {
		initFont();

		selectedMenuItem = 1;
		prevSelectedMenuItem = selectedMenuItem;
		selectedOptionsMenuItem = 0;

		defaultSettings();
		loadSettings();

		sprMenuBorders = createSprite("/smb.png", 2, 1);
		sprMenuBordersWidth = sprMenuBorders.getWidth();
		sprMenuBordersHeight = sprMenuBorders.getHeight();
		sprMenuBordersHeight2 = sprMenuBordersHeight >> 1;

		menuItems = new Vector();

		menuItems.addElement(getString(IDS_CONTINUE));
		menuItems.addElement(getString(IDS_NEW_GAME));
		menuItems.addElement(getString(IDS_INSTRUCTIONS));
		menuItems.addElement(getString(IDS_CREDITS));
		menuItems.addElement(getString(IDS_QUIT));

		menuItemsCount = menuItems.size();

		ingameMenuItems = new Vector();

		ingameMenuItems.addElement(getString(IDS_CONTINUE));
		ingameMenuItems.addElement(getString(IDS_RESTART));
		ingameMenuItems.addElement(getString(IDS_MAIN_MENU));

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
		// The saved games RS_LOADSAVE and RS_TMPSAVE are deleted before a fresh start.
		deleteSavedGame(RS_LOADSAVE);
		deleteSavedGame(RS_TMPSAVE);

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

		mode = 14;
		repaint();
		serviceRepaints();

		playMusic_LevelStarted();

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

		gameStarted = canLoadGame(RS_LOADSAVE);

		// Item 0 is skipped unless a game saved as RS_LOADSAVE can be loaded.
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

	static final void addObjectToArray(Object[] obj, Object elem) {
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] == null) {
				obj[i] = elem;
				return;
			}
		}
	}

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

				int frame = squirrelAnimOffs[i];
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
						frame /= 2;
						break;
					case 8:
						frame = 0;
						break;
					case 11:
						frame /= 12;
						break;
					case 12:
						frame /= 6;
						break;
					case 13:
						frame /= 4;
						break;
					case 15:
						frame /= 3;
						break;
					case 16:
						frame /= 4;
						break;
				}

				sprSquirrel[i].setFrame(frame);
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
					g.setColor(0xFFFF00);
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
		bonusType[bonusIdx] = (char) type;
		bonusCount[bonusIdx] = (char) count;
		bonusBounce[bonusIdx] = getRandomByte(4);

		return bonusIdx;
	}

	/**
	 * Record layout is a count, then per bonus x, y (int), type and count (char) and bounce (byte).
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
				dos.writeChar(bonusCount[i]);

				dos.writeByte(bonusBounce[i]);
			}
		} catch (Exception e) {
		}
	}

	static final void loadBonuses(DataInputStream dis) {
		try {
			resetIntsArray(bonusX);
			int cnt = dis.readInt();

			for (int i = 0; i < cnt; i++) {
				int bonusIdx = getFreeBonusIdx();

				bonusX[bonusIdx] = dis.readInt();
				bonusY[bonusIdx] = dis.readInt();

				bonusType[bonusIdx] = dis.readChar();
				bonusCount[bonusIdx] = dis.readChar();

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

					createExplosion(bonusX[i], bonusY[i], 0xF3E35D, 10);

					bonusX[i] = -1979;
				}
			}
		}
	}

	final void updateBonuses() {
		for (int i = bonusX.length - 1; i >= 0; i--) {
			if (bonusX[i] == -1979) continue;

			if (bonusBounce[i] < 4) {
				bonusBounce[i]++;
			} else {
				bonusBounce[i] = -4;
			}
		}
	}

	static final void paintBonuses(Graphics g) {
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

	static final void resetParticles() {
		resetIntsArray(partX);

		resetObjectsArray(partImage);

		garbageCollect();
	}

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
				if (partLife[i] <= 0) {
					partX[i] = -1979;
				} else {
					partLife[i] -= 1;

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

			int o = partSize[i] / 2;

			// paint animated particle
			if (partSprite[i] != null) {
				partSprite[i].setPosition(partX[i] + o - scrollX, partY[i] - scrollY + o);
				partSprite[i].setFrame(partFrame[i] / 2);
				if (partFrame[i] < 3) {
					partFrame[i]++;
				} else {
					partFrame[i] = 0;
				}
				partSprite[i].paint(g);
			} else {
				if (partImage[i] != null) {
					g.drawImage(partImage[i], partX[i] + o - scrollX, partY[i] - scrollY + o, ANCHOR_CENTER);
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
		for (int i = (cnt / 2) - 1; i >= 0; i--) {
			int velX = getRandomInt(4) * 8;
			int velY = getRandomInt(4) * 8;

			createParticle(x, y, velX, velY, velX <= 0 ? -1 : 1, velY <= 0 ? -1 : 1, 2
					+ getRandomUInt(2), col);
		}
	}

	static final void createMineExplosion(int x, int y, int col, int cnt) {
		for (int i = (cnt / 2) - 1; i >= 0; i--) {
			int velX = getRandomInt(4) * 3;
			int velY = -((getRandomInt(3) + 4) * 7);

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

	// -1979 marks an empty slot in the int arrays
	static final void addIntToArray(int[] _array, int _int)
	{
		int l = _array.length;
		for ( int j = 0; j < l; j++ )
			if ( _array[ j ] == -1979 )
			{
				_array[ j ] = _int;
				break;
			}
	}

	static final int intInArray(int[] _array, int _index)
	{
		int c = 0;
		int l = _array.length;
		for ( int j = 0; j < l; j++ )
		{
			if ( _array[ j ] != -1979 )
			{
				if ( c == _index )
					return _array[ j ];
				c++;
			}
		}
		return -1979;
	}
	
	static final int intsInArray(int[] _array)
	{
		int c = 0;
		int l = _array.length;
		for ( int j = 0; j < l; j++ )
			if ( _array[ j ] != -1979 )
				c++;
		return c;
	}
	
	static final int countIntInArray(int[] _array, int _int)
	{
		int c = 0;
		int l = _array.length;
		for ( int j = 0; j < l; j++ )
			if ( _array[ j ] == _int )
				c++;
		return c;
	}
	
	static final boolean arrayContainsInt(int[] _array, int _int)
	{
		int l = _array.length;
		for ( int j = 0; j < l; j++ )
			if ( _array[ j ] == _int )
				return true;
		return false;
	}
	
	static final void addUniqueIntToArray(int[] _array, int _int)
	{
		if ( !arrayContainsInt( _array, _int ) )
			addIntToArray( _array, _int );
	}
	
	static final void addUniqueIntsToArray(int[] _array, int[] _int)
	{
		int l = _int.length;
		for ( int j = 0; j < l; j++ )
			addUniqueIntToArray( _array, _int[ j ] );
	}
	
	static final void swapIntArrayVals(int[] _array, int _index1, int _index2)
	{
		int n = _array[ _index1 ];
		_array[ _index1 ] = _array[ _index2 ];
		_array[ _index2 ] = n;
	}
	
	static final void printIntArray(int[] _array)
	{	
		int l = intsInArray( _array );
		for ( int j = 0; j < l; j++ )
			System.out.print( intInArray( _array, j ) + "," );
		System.out.println( "" );
	}
	
	static final void removeIntFromArray(int[] _array, int _int)
	{
		for ( int j = _array.length - 1; j >= 0; --j )
			if ( _array[ j ] == _int )
			{
				_array[ j ] = -1979;
				break;
			}
	}
	
	// LEVEL

	final void initLevel() {
		resetIntsArray( Game.squirrelPosX );
		resetIntsArray( Game.squirrelAbility );
		resetIntsArray( Game.actionX );
		resetIntsArray( Game.bonusX );
		Game.selectedSquirrel = -1;
		resetParticles();
		Game.backgroundColor = 0x0021232;				
		loadLevel( Game.level );
		if ( levelTime == 0 )
			levelTime = 180000;
		fastTime = false;
		updateCliffCollisions();
				
		selectorPosX = spawnPosX;
		selectorPosY = spawnPosY;
		scrollX = selectorPosX - 128 / 2;
		scrollY = selectorPosY - 128 / 2;
		checkLimitScrollValues();
		refreshStatus = true;	
	}
	
	final void initGame() {		
		initLevel();		
		refreshStatus = true;
	}
	
	final void checkLimitScrollValues() {
		if ( scrollX < 0 )
			scrollX = 0;
		if ( scrollY < 0 )
			scrollY = 0;

		if ( scrollX + 128 > levelWidthPx )
			scrollX = levelWidthPx - 128;
		if ( scrollY + ( 99 ) > levelHeightPx )
			scrollY = levelHeightPx - ( 99 );
	}
	
	final void checkLimitSelectorValues() {
		if ( selectorPosX < 0 )
			selectorPosX = 0;
		if ( selectorPosY < 0 )
			selectorPosY = 0;		
		if ( selectorPosX > levelWidthPx - imgSelectorWidth )
			selectorPosX = levelWidthPx - imgSelectorWidth;
		if ( selectorPosY > levelHeightPx - imgSelectorHeight )
			selectorPosY = levelHeightPx - imgSelectorHeight;
		if ( selectorPosX < scrollX )
			scrollX = selectorPosX;
		if ( selectorPosX + imgSelectorWidth > scrollX + 128 )
			scrollX = selectorPosX + imgSelectorWidth - 128;
		if ( selectorPosY < scrollY )
			scrollY = selectorPosY;
		if ( selectorPosY + imgSelectorHeight > scrollY + ( 99 ) )
			scrollY = selectorPosY + imgSelectorHeight - ( 99 );		
	}
	
	final void updateLevel() {
		if ( mode != 5 )
			return;
		levelTime -= 1000 / 25; // milliseconds per frame
		if ( levelTime < 0 )
		{			
			levelTime = 0;
			mode = 16;
			levelDoneDelay = 10000 / 40;
			playMusic_LevelFailed();
			repaint();
		}
		else if ( getActiveSquirrels() == 0 && squirrelsToCreate == 0 && activeParticles() == 0 )
		{
			level++;
			mode = 6;
			levelDoneDelay = 10000 / 40;			
			playMusic_LevelCompleted();
			repaint();
		}
	}

	final void selectorToSelectedSquirrel() {
		selectorPosX = squirrelPosXPx[ selectedSquirrel ] - 10;
		selectorPosY = squirrelPosYPx[ selectedSquirrel ] - 20;			
		checkLimitSelectorValues();
	}
	
	final void updateSelector() {
		if ( mode != 5 )
			return;
		selectorMovingLeft = ( Game.keyStates & GameCanvas.LEFT_PRESSED ) != 0;
		selectorMovingRight = ( Game.keyStates & GameCanvas.RIGHT_PRESSED ) != 0;
		selectorMovingUp = ( Game.keyStates & GameCanvas.UP_PRESSED ) != 0;
		selectorMovingDown = ( Game.keyStates & GameCanvas.DOWN_PRESSED ) != 0;
		selectorActivating = ( Game.keyStates & GameCanvas.FIRE_PRESSED ) != 0;		
		if ( Game.selectedSquirrel != -1 )
		{
			
			// scroll level according to squirrel
			int scrollBound_x = 64;
			int scrollBound_y = 64;
			int scrollSpd = 1;
			if ( fastTime )
				scrollSpd++;
			if ( squirrelPosXPx[ Game.selectedSquirrel ] - scrollBound_x < scrollX )
			{
				scrollX -= scrollSpd;
				if ( squirrelDir[Game.selectedSquirrel] == 0 )
					if ( squirrelPosXPx[ Game.selectedSquirrel ] - scrollBound_x < scrollX )
						scrollX--;
			}
			if ( squirrelPosXPx[ Game.selectedSquirrel ] + scrollBound_x > scrollX + 128 )
			{
				scrollX += scrollSpd;
				if ( squirrelDir[Game.selectedSquirrel] == 1 )
					if ( squirrelPosXPx[ Game.selectedSquirrel ] + scrollBound_x > scrollX + 128 )
						scrollX++;
			}
			if ( squirrelPosYPx[ Game.selectedSquirrel ] - scrollBound_y < scrollY )
				scrollY -= scrollSpd;
			if ( squirrelPosYPx[ Game.selectedSquirrel ] + sprSquirrelHeight[selectedSquirrel] + scrollBound_y > scrollY + 128 )
				scrollY += scrollSpd;
			
			checkLimitScrollValues();		
			
			if ( Game.key_num0 )
			{
				selectorToSelectedSquirrel();
				Game.invalidateSquirrelSelection();
				Game.invalidateKeys();
				return;
			}

			if ( Game.squirrelState[ Game.selectedSquirrel ] == 0 )
			if ( Game.squirrelPState[ Game.selectedSquirrel ] == 0 )
			{

				if ( Game.key_num1 )
				{
					if ( squirrelAbility[0] <= 0 )
						return;
					squirrelAbility[0]--;
					Game.squirrelPState[ Game.selectedSquirrel ] = 1;
										
					selectorToSelectedSquirrel();
					invalidateSquirrelSelection();
					keyStates = 0;
				}
				if ( Game.key_num2 )
				{
					if ( squirrelAbility[1] <= 0 )
						return;
					squirrelAbility[1]--;
					Game.squirrelPState[ Game.selectedSquirrel ] = 2;
					
					selectorToSelectedSquirrel();
					invalidateSquirrelSelection();
					keyStates = 0;
				}
				if ( Game.key_num3 )
				{
					if ( squirrelAbility[2] <= 0 )
						return;
					squirrelAbility[2]--;
					
					Game.squirrelState[ Game.selectedSquirrel ] = 8;
					setSquirrelSpr( Game.selectedSquirrel );					
					
					selectorToSelectedSquirrel();
					invalidateSquirrelSelection();
					keyStates = 0;
				}
				if ( Game.key_num4 )
				{
					if ( squirrelAbility[3] <= 0 )
						return;
					squirrelAbility[3]--;
					Game.squirrelPState[ Game.selectedSquirrel ] = 4;
					
					selectorToSelectedSquirrel();
					invalidateSquirrelSelection();
					keyStates = 0;
				}
				if ( Game.key_num5 )
				{
					if ( squirrelAbility[4] <= 0 )
						return;
					squirrelAbility[4]--;
						
					// snap the squirrel to the middle of a 14 px tile
					int oldPos = squirrelPosXPx[ Game.selectedSquirrel ];
					squirrelPosXPx[ Game.selectedSquirrel ] = ( oldPos / 14 ) * 14;
					if ( oldPos < squirrelPosXPx[ Game.selectedSquirrel ] )
						squirrelPosXPx[ Game.selectedSquirrel ] -= 7;
					else
						squirrelPosXPx[ Game.selectedSquirrel ] += 7;						
					squirrelPosX[ Game.selectedSquirrel ] = squirrelPosXPx[ Game.selectedSquirrel ] << 3;
					squirrelPosYPx[ Game.selectedSquirrel ] += 2;
					squirrelPosY[ Game.selectedSquirrel ] = squirrelPosYPx[ Game.selectedSquirrel ] << 3;
					Game.squirrelState[ Game.selectedSquirrel ] = 5;
					setSquirrelSpr( Game.selectedSquirrel );
					selectorToSelectedSquirrel();
					invalidateSquirrelSelection();
					keyStates = 0;
				}
				if ( Game.key_num6 )
				{
					if ( squirrelAbility[5] <= 0 )
						return;
					squirrelAbility[5]--;
					Game.squirrelPState[ Game.selectedSquirrel ] = 6;
						
						selectorToSelectedSquirrel();
						invalidateSquirrelSelection();
						keyStates = 0;
				}
			 
				invalidateKeys();
			}
			
			return;
		}
		checkLimitSelectorValues();
		if ( selectorSpdX != 0 )
		{
			selectorPosX += selectorSpdX;
			if ( selectorPosX < 0 )
				selectorPosX = 0;		
			if ( selectorPosX + imgSelectorWidth > levelWidthPx )
				selectorPosX = levelWidthPx - imgSelectorWidth;
			if ( selectorPosX + imgSelectorWidth > levelWidthPx )
				selectorPosX = levelWidthPx - imgSelectorWidth;
			if ( selectorSpdX < 0 )
				selectorSpdX++;
			else
				selectorSpdX--;
		}
		if ( selectorSpdY != 0 )
		{
			selectorPosY += selectorSpdY;
			if ( selectorPosY < 0 )
				selectorPosY = 0;
			if ( selectorPosY + imgSelectorHeight > levelHeightPx )
				selectorPosY = levelHeightPx - imgSelectorHeight;
			if ( selectorSpdY < 0 )
				selectorSpdY++;
			else
				selectorSpdY--;
		}
		int acc = 2;
		if ( selectorMovingLeft )
			if ( selectorSpdX > -4 )
				selectorSpdX -= acc;
		if ( selectorMovingRight )
			if ( selectorSpdX < 4 )
				selectorSpdX += acc;
			if ( selectorMovingUp )
				if ( selectorSpdY > -4 )
					selectorSpdY -= acc;
		if ( selectorMovingDown )
			if ( selectorSpdY < 4 )
				selectorSpdY += acc;
		if ( selectorActivating )
		{
			int s = getSquirrelAtCursor();
			if ( s != -1 )
			{
				invalidateSquirrelSelection();
				squirrelSelected[ s ] = 1;
				refreshStatus = true;
				selectedSquirrel = s;
			}
			keyStates = 0;
			invalidateKeys();
		}
		
	}
	
	final void processGame() {			
		if ( hintVisible )
			return;		
			switch ( mode )
			{
				case 4:			
				case 19:
				return;		
			}		
			updateSelector();

				updateSquirrels(); 
				updateBonuses();
				updateActions();
				updateParticles();
				updateLevel();
				if ( fastTime )
				{            
					updateSquirrels(); 
					updateBonuses();                        		           
					updateActions();
					updateParticles();
					updateLevel();
				}	
	}

}
