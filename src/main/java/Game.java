import com.nokia.mid.ui.FullCanvas;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class Game extends FullCanvas implements Runnable {

	static Enumeration e;
	
	// Constants
	static final StringBuffer stringBuffer = new StringBuffer();
	/**
	 * Bit values of the MIDP Graphics anchors: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16,
	 * BOTTOM 32.
	 */
	static final int ANCHOR_LEFTTOP = 0x0004 | 0x0010;
	static final int ANCHOR_LEFTBOTTOM = 0x0004 | 0x0020;
	static final int ANCHOR_LEFTCENTER = 0x0002 | 0x0004;
	static final int ANCHOR_CENTER = 0x0001 | 0x0002;
	static final int ANCHOR_CENTERBOTTOM = 0x0001 | 0x0020;
	static final int ANCHOR_CENTERTOP = 0x0001 | 0x0010;
	static final int ANCHOR_RIGHTTOP = 0x0008 | 0x0010;		
	static final int ANCHOR_RIGHTBOTTOM = 0x0008 | 0x0020;	
	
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
	static SpriteM1 sprMenuArrows = null;
	static int sprMenuArrowsWidth;
	static int sprMenuArrowsHeight;
	static SpriteM1 sprMenuBorders = null;
	static int sprMenuBordersWidth;
	static int sprMenuBordersHeight;
	static int sprMenuBordersHeight2;

	// Images
	static Image img;
	static Image imgEnding;
	static int imgSelectorWidth;
	static int imgSelectorHeight;
	static int foregroundTiles = -1;
	static int backgroundTiles = -1;
	static Image imgTilesForeground;
	static int imgTilesForegroundTileW;
	static int imgTilesForegroundTileH;
	static Image imgBackground;
	
	// Mirrored images
	static Image[] resImageMirr = new Image[52];
	
	// Mirrored sprite objects
	static SpriteM1[] spritesMirr = null;

	// -> for resource loading
	static int iResLoadMax = 0;
	static int iResLoadCur = 0;
	static int numberWidth;
	static int numberHeight;
	
	// String ids
    static final String IDS_MENU = "0";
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
	static Font selectedFont = smallFont;
	/**
	 * The line step is the baseline offset plus 2 pixels of spacing.
	 */
	int FONT_HEIGHT = selectedFont.getBaselinePosition()+2;
	static final boolean useShadowedFont = true;

	// Numbers chars needed for drawing string numbers
	static final String NUMBERS = "0123456789/:";
	
	// Modes
	static int mode;
	static int modeDelay = 3000;
	
	private static long lastRun = 0;
	
	// Main thread
	Thread mainThread;

	static int gameKey = 9999;
	static int keyStates = 0;
	static int lastKeyStates = 0;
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
	static int menuArrowsBounce = 0;
	int leftArrowOfs = 0;
	int rightArrowOfs = 0;


	// Backbuffer
	int MAP_WIDTH = 120;
int MAP_HEIGHT = 42; 
	/**
	 * Centres the map on a 128-pixel-wide screen: (128 - 120) / 2 = 4 pixels on each side.
	 */
	int WIDTH_MODULO = (128-MAP_WIDTH)/2;
	int MAP_DSP_LINE = 0;
	
	int backBufferWidth = 0;
	int backBufferHeight = 0;
	
	boolean bImmediateBBufferUpdate = false;
		
	// Record stores for settings and loading games
	static final String RS_SETTINGS = "A";
	static final String RS_LOADSAVE = "B";
	// Temporary 
	static final String RS_TMPSAVE = "C";
	static RecordStore rsobj_settings = null;
	static RecordStore rsobj_loadsave = null;

	static int[] crc_table;
	
	/**
	 * Fills the 256-entry lookup for the reflected CRC-32 with polynomial 0xEDB88320, the checksum
	 * that PNG chunks carry. Entry n is the CRC register after byte n has been shifted through
	 * eight steps, so entry 0 stays 0.
	 */
	static
		{
		// make the table for a fast CRC.
		crc_table = new int[256]; //crc lookup table
		for (int n = 0; n < 256; ++n) 
			{
			int c = n;
			int k = 8;
			// Runs exactly eight times, once per bit of n.
			while (--k >= 0)
				{
				if((c & 1) != 0) 
					{
					// The unsigned shift matters: once the top bit is set c is negative, and a
					// signed shift would drag ones into the high bits.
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

	static int dataptr = 0;
	static int crcfrom;
	static int pngsize;

	static byte[] data;
	static byte[] PNG_header = { //8-bit colormap 
							(byte)0x89, (byte)0x50, (byte)0x4E, (byte)0x47, (byte)0x0D, (byte)0x0A, (byte)0x1A, (byte)0x0A,	
							(byte)0,(byte)0,(byte)0,(byte)0xd,
							(byte)0x49, (byte)0x48, (byte)0x44, (byte)0x52,
							(byte)0,(byte)0,(byte)0,(byte)0, //width
							(byte)0,(byte)0,(byte)0,(byte)0, //height
							(byte)0x08, (byte)0x03,
							(byte)0,  (byte)0,   (byte)0                           
							};	



	static byte[] PNG_End = {
							(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00, 
							(byte) 0x49, 0x45, 0x4E, 0x44, 
							(byte) 0xAE, 0x42, 0x60, (byte) 0x82                            
							};


	// Menu stuff
	static int selectedMenuItem = 0;
	static int prevSelectedMenuItem = 0;
	static int selectedOptionsMenuItem = 0;
	private Vector menuItems = null;
	private Vector ingameMenuItems = null;	
	static int menuItemsCount;
	static int ingameMenuItemsCount;

	
	static final Random randGenerator = new Random();

		
	static int collisionsWidth;
	static int collisionsHeight;
	static byte[][] collisions = null;
	static int[] modifiedCollisions = null;	
	byte[][] layerFore;
	static Vector hintLines;
	static int hintLinesOnPage;
	static int hintPage;
	static int hintPages;
	static boolean hintVisible = false;
	static int hintWidth = 124;
	static int hintHeight = 0;
	/**
	 * (128 - 124) / 2 = 2, so the hint box spans x from 2 to 126.
	 */
	static int hintLeft = (128 - hintWidth) / 2;
	static int hintRight = hintLeft + hintWidth;
	static int hintTop = 0;
	static int hintBottom = 0;


	// Actions
	static int[] poiX = new int[30];
	static int[] poiY = new int[30];
	static int[] actionX = new int[80];
	static int[] actionY = new int[80];
	static int[] actionX1 = new int[80];
	static int[] actionY1 = new int[80];
	static int[] actionX2 = new int[80];
	static int[] actionY2 = new int[80];			
	static byte[] actionDir = new byte[80];
	static char[] actionType = new char[80];
	static byte[] actionFrame = new byte[80];					
	static byte[] actionSwitch = new byte[80];				
	static byte[] actionObject = new byte[80];			
	static byte[] actionState = new byte[80];		
	static SpriteM1[] sprAction = new SpriteM1[80];
	static byte[] sprActionWidth = new byte[80];
	static byte[] sprActionHeight = new byte[80];	
	
	
	// Squirrels
	static int[] squirrelPosX = new int[30];
	static int[] squirrelPosY = new int[30];
	static int[] squirrelPosXPx = new int[30];
	static int[] squirrelPosYPx = new int[30];
	static byte[] squirrelSpdX = new byte[30];
	static byte[] squirrelVelX = new byte[30];
	static byte[] squirrelSpdY = new byte[30];
	static int[] squirrelAnimOffs = new int[30];
	static byte[] squirrelDir = new byte[30];
	static int[] squirrelObject = new int[30];
	static byte[] squirrelState = new byte[30];
	static byte[] squirrelPState = new byte[30];
	static byte[] squirrelSelected = new byte[30];
	static boolean[] squirrelCollX = new boolean[30];
	static boolean[] squirrelCollY = new boolean[30];
	static byte[] sprSquirrelWidth = new byte[30];
	static byte[] sprSquirrelWidth2 = new byte[30];
	static byte[] sprSquirrelHeight = new byte[30];
	static SpriteM1[] sprSquirrel = new SpriteM1[30];
	static int selectedSquirrel;

	
	static int spawnPosX;
	static int spawnPosY;
	static int spawnDelay;
	static int spawnFrame;

	static int squirrelsToCreate;
	static int squirrelsToSave;
	static int[] squirrelAbility = new int[6];
	
	// Bonuses
	static int[] bonusX = new int[100];
	static int[] bonusY = new int[100];
	static char[] bonusType = new char[100];
	static char[] bonusCount = new char[100];	
	static byte[] bonusBounce = new byte[100];	

	// Particles
	static int[] partX = new int[200];
	static int[] partY = new int[200];
	static int[] partY2 = new int[200];
	static int[] partVelX = new int[200];
	static int[] partVelY = new int[200];
	static int[] partAccX = new int[200];
	static int[] partAccY = new int[200];
	static int[] partCol = new int[200];
	static int[] partSize = new int[200];
	static int[] partLife = new int[200];
	static Image[] partImage = new Image[200];
	static int[] partFrame = new int[200];
	static SpriteM1[] partSprite = new SpriteM1[200];


	final static int[] digColors = new int[] { 0x593a2c, 0xc4803b, 0x724a29 };
	final static int[] sparklesColors = new int[] { 0x08fdff, 0x60f9ff, 0x16aeb0 };


	static Image backBuffer = null;
	static int backBufferXOffset = 0;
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
	static int selectorPosX;
	static int selectorPosY;
	static int selectorSpdX = 0;
	static int selectorSpdY = 0;
	
	// Fast speed
	static boolean fastTime = false;
	

	// Level state
	static int playerScore;
	static int level;
	static int levelTime;
	static int levelWidth;
	static int levelHeight;
	static int levelWidthPx;
	static int levelHeightPx;
	static boolean refreshStatus;
	
	static int scrollX;
	static int scrollY;
	
	static int backgroundColor;
	
	int levelDoneDelay;
	
	
	// Update loading progress
	final void updateLoadingProgress(int amount)
		{
		iResLoadCur += amount;
		repaint();
		// serviceRepaints blocks until the pending paint has run, so the loading screen is drawn
		// between the synchronous loads that follow.
		serviceRepaints();
		}
	
	
	// Load a set of resource tiles
	final void loadResources(int[] numbers)
		{
		int iResCount = numbers.length;

		for( int iNum = 0; iNum < iResCount; ++iNum )
			{
			// Progress advances before each load, and memory is collected so each image loads into
			// freed heap. The resource name is the index, so 50 loads "/50".
			updateLoadingProgress(1);
			garbageCollect();
			resImage[numbers[iNum]] = createImage("/" + numbers[iNum]);
			}
		}

	
	
	// Load packed tiles
	final void loadPackedResources(int[] images, String imageName, byte[] palette)
		{
		int iCount = images.length;
		
		// Only the first slot is checked, so a set counts as loaded when its first tile is
		// present. An empty images array throws here.
		if (resImage[images[0]] != null)
			return;
		
		Image[] arr = loadTilesFromBin(imageName, palette);
		// On a null result every slot stays null, yet progress still advances below so the bar
		// does not stall.
		if (arr != null)
			{
			for( int iTile = 0; iTile < iCount; ++iTile )
				{
				resImage[images[iTile]] = arr[iTile];
				// The tile loader's result holds all normal tiles first and their mirrored copies
				// after them, so it must have at least twice images.length entries. With 7 images,
				// the mirror of tile i sits at index 7 + i.
				resImageMirr[images[iTile]] = arr[iCount+iTile];
				}
			}
		updateLoadingProgress();
		}
	
	
	final void loadMenuResources()
		{
		// The old image is released and collected before the new one loads, so the two never sit
		// in memory together.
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
		loadSquirrelsRes();
		loadSquirrelsDeathsRes();
		
		imgTilesForeground = createImage("/0");
		imgTilesForegroundTileW = 14;
		imgTilesForegroundTileH = 14;

		imgBackground = createImage("/b.png");
		imgSelectorWidth = 20;
		imgSelectorHeight = 20;
		}
	
	
	
	
	final void releaseGameResources()
		{
		resetCollisions();
		imgTilesForeground = null;
		// The foreground tiles are collected before the squirrel resources are freed.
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
		byte[] paletteData = readFile("s.pal", 0, 75);
		loadPackedResources(new int[] { 2, 3, 4, 5, 6, 7, 8, }, "/s.p", paletteData);

		byte[] pixels = null;
		sprites[2] = createSprite(resImage[2], 2, 1);
		sprites[3] = createSprite(resImage[3], 1, 1);
		sprites[4] = createSprite(resImage[4], 1, 1);
		sprites[5] = createSprite(resImage[5], 1, 1);
		sprites[6] = createSprite(resImage[6], 1, 1);
		sprites[7] = createSprite(resImage[7], 1, 1);
		sprites[8] = createSprite(resImage[8], 1, 1);
		// Released only after the normal sprites above are built, and collected before the
		// mirrored set is created.
		resImageMirr[8] = null;
		System.gc();
		spritesMirr[2] = createSprite(resImageMirr[2], 2, 1);
		spritesMirr[3] = createSprite(resImageMirr[3], 1, 1);
		spritesMirr[4] = createSprite(resImageMirr[4], 1, 1);
		spritesMirr[5] = createSprite(resImageMirr[5], 1, 1);
		spritesMirr[6] = createSprite(resImageMirr[6], 1, 1);
		spritesMirr[7] = createSprite(resImageMirr[7], 1, 1);
		spritesMirr[8] = createSprite(resImage[7], 1, 1);
		}
	
	
	final void loadSquirrelsDeathsRes()
		{
		byte[] paletteData = readFile("sd.pal", 0, 45);
		loadPackedResources(new int[] { 9, 10, 11, 12, 13, 14, 15, 16 }, "/sd.p", paletteData);

		byte[] pixels = null;
		// The loader also produces mirrored copies of 9 to 16; they are dropped below once these
		// sprites exist.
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
		
		// Each array is checked because sprites and spritesMirr exist only after initSprites has
		// run. Slots 2 to 16 are exactly those the two squirrel loaders fill.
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
		// Total progress units for the loading bar, 75 + 30 = 105. The four images loaded below
		// add 4 to the current count.
		iResLoadMax = 75;
		iResLoadMax += 30;
		
		playMusic_MainMenu();
		loadResources(new int[] {50, 51, 38, 39});
		// Assumes image 50 is a strip of ten equal-width digit cells, so an 80-pixel strip gives
		// 8-pixel cells. Image 50 must be in the list loaded just above.
		numberWidth = resImage[50].getWidth()/10;
		numberHeight = resImage[50].getHeight();
		sprMenuArrows = createSprite("/sma.png", 2, 1);
		sprMenuArrowsWidth = sprMenuArrows.getWidth();
		sprMenuArrowsHeight = sprMenuArrows.getHeight();

		// Set last, so the flag is only true once everything above has loaded.
		resourcesLoaded = true;
		}
	

	// Initialize sprites
	final void initSprites()
		{
		// Arrays of 52 match resImage, so every resource index has a sprite slot. Calling this
		// again replaces all sprites held before.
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
		
		
		sprites[45].setPosition(92, 1);
		}

}
