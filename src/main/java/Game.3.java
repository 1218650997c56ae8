import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Game extends FullCanvas implements Runnable {
	static Image img;
	static final StringBuffer stringBuffer = new StringBuffer();
	
	// MENU 
	static int sprMenuItemHeight;
	static SpriteM1 sprMenuArrows = null;
	static int sprMenuArrowsHeight;
	static SpriteM1 sprMenuBorders = null;
	static int sprMenuBordersWidth;
	static int sprMenuBordersHeight;		

	/**
	 * Tile set image of the foreground layer
	 */
	static Image imgTilesForeground;
	
	static int iResLoadMax = 0;
	static int iResLoadCur = 0;

	static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	/** Font currently used for drawing text */
	static Font selectedFont = Game.smallFont;
	/**
	 * This is computed once from the font selected at construction.
	 */
	int FONT_HEIGHT = Game.selectedFont.getBaselinePosition() + 2;

	static int mode;

	// bouncing of menu arrows
	static int menuArrowsBounce = 0;
	
	int leftArrowOfs = 0;
	int rightArrowOfs = 0;

	int backBufferWidth 	= 0;
	int backBufferHeight 	= 0;
		
	boolean bImmediateBBufferUpdate 	= false;

    byte[][] layerFore;

	/** Flag indicating that the hint is visible */
	static boolean hintVisible;
	/** Width and left edge of visible hint background */
	static int hintWidth, hintLeft; 
	
	static Image backBuffer;
	/** xpos and ypos of <code>backBuffer</code> */
	static int backBufferXOffset;
	static int backBufferYOffset;

	static int scrollX;
	/** Current scroll position in the y */
	static int scrollY;
	static int backgroundColor;
	/** Id of the selected menu item */
	static int selectedMenuItem;

	private Vector menuItems = null;
	private Vector ingameMenuItems = null;
	
	/** Number of menu items in the main menu */
	static int menuItemsCount;
	/** Number of menu items in the ingame menu */
	static int ingameMenuItemsCount;
	
    void paint_Splash(Graphics g)
		{		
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
				// The desk sits one border-width above the bottom edge.
				int Y = 128 - sprMenuBordersHeight - sprMenuBordersWidth;
				paintMenuDesk( g, Y );
				// The percentage is shown only once a maximum is set, which also keeps the
				// division below away from zero.
				if( iResLoadMax != 0 )
					{
					// loading progress in percent, computed in fixed point
					stringBuffer.setLength( 0 );
					// Fixed-point percentage: (cur<<16)/(max<<8) is cur*256/max, then *25600>>16
					// scales that by 100/256. For example, cur=3 and max=8 give 96, then
					// 2457600>>16 = 37. The first division truncates, so steps are 1/256, and cur
					// must stay below 32768 or the shift overflows.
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
						getString("29"),
						(128-FONT_HEIGHT)/2, 
						g, 
						this );
				paintLeftButton( g, getHashedString("30") );
				paintRightButton( g, getHashedString("31") );
				break;
			default:
				break;
			}
		}

	void paint_Menu(Graphics g)
		{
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
		int BUTTON_H = FONT_HEIGHT+2;
		int BUTTON_W = 54;
		
		// At X=-2 the left edge of the button lies off-screen, so only its right end shows the
		// border sprite.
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
		int BUTTON_H = FONT_HEIGHT+2;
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
		// Cycles through -3..3, a period of 7 calls. Math.abs turns this into offsets
		// 3,2,1,0,1,2,3.
		if( menuArrowsBounce < 3 )
		    menuArrowsBounce++;
		else
		    menuArrowsBounce = -3;
    } 
	
	void paintBackButton( Graphics g )
		{
		paintLeftButton( g, getString("18") );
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
				getHashedString("23"), 
				Y+(sprMenuBordersHeight-FONT_HEIGHT)/2, 
				g, this );
		
		final int sw = sprMenuBordersWidth;
		final int SPACING = 3;
		//left arrow
        sprMenuArrows.setFrame( 1 );
        // The arrows move outward as the absolute bounce grows: the left one moves left and the
        // right one moves right.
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
		
		// The fill uses whatever color the caller set. The outline is always black.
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
	    final int sw = sprMenuBordersWidth;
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
		final int mh = ( menuItemsCount + 1 ) * sprMenuItemHeight; 
		
		g.setClip( 0, 0, 128, 128 );
		
		int YY = (128-sprMenuBordersHeight)-sprMenuBordersWidth;
		
		paintMenuDesk( g, YY );
				
		// draw selected menu item text
		final String txt = menuItems.elementAt( selectedMenuItem ).toString();
			
		g.setColor( 0xFFFFFF );
		drawCenterString( 
				txt, 
				YY+(sprMenuBordersHeight-FONT_HEIGHT)/2, 
				g, this );
		
		final int sw = sprMenuBordersWidth;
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
	
	/** Paints game menu which may be painted over game */
	void paintGameMenu( Graphics g )
		{
		final int mh = ( ingameMenuItemsCount + 1 ) * sprMenuItemHeight; 
		
		g.setClip( 0, 0, 128, 128 );
		
		int YY = (128-sprMenuBordersHeight)/2;
		
		paintMenuDesk( g, YY );
				
		// draw selected menu item text
		final String txt = ingameMenuItems.elementAt( selectedMenuItem ).toString();
			
		g.setColor( 0xFFFFFF );
		drawCenterString( 
				txt, 
				YY+(sprMenuBordersHeight-FONT_HEIGHT)/2, 
				g, this );
		
		final int sw = sprMenuBordersWidth;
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
		paintHint( g );
		g.setClip( 0, 0, 128, 128 );	
		paintBackButton( g );
		}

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
		setFont( g, mediumFont );
		
		int textH = FONT_HEIGHT + 2;
		int W = 54;
		int H = sprMenuBordersHeight;

		int X = 128-W;
		int Y = y;
		// widen the header if the label does not fit
		int labelW = selectedFont.stringWidth( label ) + 10;
		// The header grows leftward from the right edge when the label plus padding and border is
		// wider than 54.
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

		// This always restores smallFont, whatever font was selected before the call.
		setFont( g, smallFont );
		}
		
	/** Paints a menu line with a left and a right aligned text */
	void paintMenuLine2( Graphics g, String left, String right, int y, boolean bSelected )
		{
		g.setClip( 0, 0, 128, 128 );
		g.setColor( 0xFFFFFF );
		
		if( bSelected )
			{
			g.setColor( 0x6C0C29 );
			g.fillRect( 2, y-1, 128-4, FONT_HEIGHT + 1 );
			g.setColor( 0xFFFFFF );
			}
		
		// The highlight spans the full width, but the text is clipped to the hint box with a 10
		// pixel inset on each side.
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
						getHashedString("22"), 
						128-2*FONT_HEIGHT, 
						g, this );
				break;
			default:
				break;
			}
		}
	
	/**
	 * Treats the screen as a 128x128 window at the scroll position. Objects that only touch its
	 * edges count as visible.
	 */
	final static boolean isVisible( int X, int Y, int W, int H )
		{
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
		Graphics g = backBuffer.getGraphics();		

		// Centers the screen inside the larger buffer. For example, backBufferWidth=156 gives
		// tmpx=14, so the buffer starts 14 pixels left of scrollX.
		int tmpx = (backBufferWidth-128)/2;
		int tmpy = (backBufferHeight-128+29)/2;
		System.out.println( "tmpy = "+tmpy );

		g.setColor( backgroundColor );
		g.fillRect( 
				0, 
				0, 
				128, 
				99 );
		
		 drawTiledLayer( 
				g, 
				scrollX-tmpx,
				scrollY-tmpy,
				layerFore, 
				imgTilesForeground );
		// The offsets are stored after drawing so that needToUpdateBackBuffer compares against the
		// area actually rendered.
		backBufferXOffset = scrollX-tmpx;
		backBufferYOffset = scrollY-tmpy;
		}

	void paintTime( Graphics g) {
	}

    /**
     * The scrollX and scrollY parameters shadow the static fields of the same name.
     */
    final void drawTiledLayer(
            Graphics g, 
            int scrollX, 
            int scrollY,
            byte[][] layer, 
            Image img ) 
        {
       final int TILE_WIDTH = 14;
       final int TILE_HEIGHT = 14;
       int stx_1 = scrollX / TILE_WIDTH;
       int sty_1 = scrollY / TILE_HEIGHT;
       int stxo_1 = scrollX % TILE_WIDTH;
       int styo_1 = scrollY % TILE_HEIGHT;
       
       // This covers the buffer width in whole tiles plus one partly visible tile. One more is
       // added when the offset is over half a tile.
       int reqx_1 = backBufferWidth/TILE_WIDTH + 1;
       int reqy_1 = backBufferHeight/TILE_HEIGHT + 1;
       if( stxo_1 > TILE_WIDTH/2 ) reqx_1++;
       if( styo_1 > TILE_HEIGHT/2 ) reqy_1++;
       int layerWidth_1 = layer.length;
       // The layer is indexed [column][row] and must hold at least one column.
       int layerHeight_1 = layer[ 0 ].length;
       int i, j;
       int ci, cj;
       for( j = 0; j < reqy_1; j++ )
           {
           for( i = 0; i < reqx_1; i++ )
               {
               // Cells outside the layer are skipped, so scrolling past its edges draws nothing
               // there.
               if( 
            		   ( i + stx_1 >= 0 ) && ( j + sty_1 >= 0 ) && 
            		   ( j + sty_1 < layerHeight_1 ) &&
            		   ( i + stx_1 < layerWidth_1 ) &&
            		   ( j + sty_1 < layerHeight_1 ) 
            		   )
        	       {
	               int cI_1 = layer[ i + stx_1 ][ j + sty_1 ];
	               // Tile value 0 means an empty cell and is not drawn.
	               if ( cI_1 != 0 )
	                   {
	                   ci = i * TILE_WIDTH-stxo_1;
	                   cj = j * TILE_HEIGHT-styo_1;
	                   if( cj + TILE_HEIGHT < 0 ) continue;
	
	                   //clipping
	                   int _cj = ( cj < 0 ) ? 0 : cj;
	                   // The clip limits the whole tile set image to one tile-sized cell, and it
	                   // is left at the last tile drawn.
	                   g.setClip( ci, _cj, TILE_WIDTH, TILE_HEIGHT );
	                   // Values start at 1. For example, value 8 becomes index 7, which is column
	                   // 1 and row 1, so the image is shifted by (14,14).
	                   cI_1--;
	                   // the tile set holds 6 tiles per row
	                   g.drawImage( 
	                   		img, 
	                   		ci - (cI_1%6)*TILE_WIDTH , 
	                   		cj - (cI_1/6)*TILE_HEIGHT, 
	                   		Graphics.TOP | Graphics.LEFT );
	                   }
	               }
               }
           }
    
	}
	
}
