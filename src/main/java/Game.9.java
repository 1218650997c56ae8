import com.nokia.mid.ui.FullCanvas;

class Game extends FullCanvas implements Runnable {
	
	static boolean key_num0;

	
	static int mode;
	static boolean hintVisible;
	
	int levelDoneDelay;
	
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

	/**
	 * Returns the value in the _index-th occupied slot, skipping empty ones. For {5,-1979,7},
	 * index 1 gives 7. Returns -1979 when fewer values are stored.
	 */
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
	
	/**
	 * Each intInArray call rescans from the start, so printing is quadratic in the array length.
	 */
	static final void printIntArray(int[] _array)
	{	
		int l = intsInArray( _array );
		for ( int j = 0; j < l; j++ )
			System.out.print( intInArray( _array, j ) + "," );
		System.out.println( "" );
	}
	
	static final void removeIntFromArray(int[] _array, int _int)
	{
		// Scans from the end, so only the last matching slot is cleared.
		for ( int j = _array.length - 1; j >= 0; --j )
			if ( _array[ j ] == _int )
			{
				_array[ j ] = -1979;
				break;
			}
	}
	
	// SQUIRREL
	
	static int keyStates = 0;
	static boolean key_num1, key_num2, key_num3, key_num4, key_num5, key_num6;
	
	static int[] actionX;
	
	static int[] squirrelPosX; // in pixels * 8
	static int[] squirrelPosY; // in pixels * 8
	static int[] squirrelPosXPx;
	static int[] squirrelPosYPx;
	static byte[] squirrelDir; // 1 - right, 0 - left
	static byte[] squirrelState;
	static byte[] squirrelPState;
	static byte[] squirrelSelected;
	static byte[] sprSquirrelWidth2;
	static byte[] sprSquirrelHeight;
	
	static int selectedSquirrel;
	static int spawnPosX;
	static int spawnPosY;
	static int squirrelsToCreate;
	static int[] squirrelAbility;
	
	static int imgSelectorWidth;
	static int imgSelectorHeight;
	static int[] bonusX;
	
	// SELECTOR
	
	static boolean selectorMovingLeft, selectorMovingRight, selectorMovingUp, selectorMovingDown;
	static boolean selectorActivating;
	
	static int selectorPosX, selectorPosY;
	static int selectorSpdX, selectorSpdY;
	
	// GENERIC
	
	static boolean fastTime;
	
	// LEVEL
	
	static int level;
	static int levelTime;
	
	static int levelWidthPx, levelHeightPx; // in pixels
	
	static boolean refreshStatus;

	static int scrollX, scrollY;
	
	static int backgroundColor;

	final void initLevel() {
		resetIntsArray( Game.squirrelPosX );
		resetIntsArray( Game.squirrelAbility );
		resetIntsArray( Game.actionX );
		resetIntsArray( Game.bonusX );
		Game.selectedSquirrel = -1;
		resetParticles();
		Game.backgroundColor = 0x0021232;				
		// The arrays are reset before loading so the level data fills empty slots. A levelTime
		// still 0 afterwards falls back to 180000 ms, which is 3 minutes.
		loadLevel( Game.level );
		if ( levelTime == 0 )
			levelTime = 180000;
		fastTime = false;
		updateClifCollisions();
				
		selectorPosX = spawnPosX;
		selectorPosY = spawnPosY;
		// Centers the view on the spawn point. Half of 128 is used on both axes, then the clamp
		// pulls it inside the level.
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

		// The upper clamp runs after the lower one. A level narrower than 128 px or shorter than
		// 99 px therefore ends with a negative scroll.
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
		// The selector is kept inside the level first. Then the scroll is dragged so the whole
		// selector stays in the 128x99 view.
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
		// Each frame takes 40 ms, so the default 180000 ms lasts 4500 frames. Under fastTime this
		// runs twice per frame.
		levelTime -= 1000 / 25; // milliseconds per frame
		// Time-out is tested first, so if the squirrels finish on the frame the time runs out, the
		// level still fails.
		if ( levelTime < 0 )
		{			
			levelTime = 0;
			mode = 16;
			// 10000 / 40 gives 250.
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
		selectorMovingLeft = ( Game.keyStates & 4 ) != 0;
		selectorMovingRight = ( Game.keyStates & 0x20 ) != 0;
		selectorMovingUp = ( Game.keyStates & 2 ) != 0;
		selectorMovingDown = ( Game.keyStates & 0x40 ) != 0;
		selectorActivating = ( Game.keyStates & 0x100 ) != 0;		
		if ( Game.selectedSquirrel != -1 )
		{
			
			// scroll level according to squirrel
			int scrollBound_x = 64;
			int scrollBound_y = 64;
			int scrollSpd = 1;
			if ( fastTime )
				scrollSpd++;
			// When the squirrel is moving toward the edge it is nearing, the scroll may take one
			// extra pixel so the view keeps up.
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
			
			// Key 0 drops the selection and leaves the selector on the squirrel.
			if ( Game.key_num0 )
			{
				selectorToSelectedSquirrel();
				Game.invalidateSquirrelSelection();
				Game.invalidateKeys();
				return;
			}

			// Abilities apply only when both squirrelState and squirrelPState are 0. Each key from
			// 1 to 6 spends one charge from squirrelAbility[key - 1].
			if ( Game.squirrelState[ Game.selectedSquirrel ] == 0 )
			if ( Game.squirrelPState[ Game.selectedSquirrel ] == 0 )
			{

				if ( Game.key_num1 )
				{
					if ( squirrelAbility[0] <= 0 )
						return;
					squirrelAbility[0]--;
					int posX = squirrelPosXPx[Game.selectedSquirrel] - sprSquirrelWidth2[Game.selectedSquirrel];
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
					int posX = squirrelPosXPx[Game.selectedSquirrel] - sprSquirrelWidth2[Game.selectedSquirrel];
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
					
					int posX = squirrelPosXPx[Game.selectedSquirrel] - sprSquirrelWidth2[Game.selectedSquirrel];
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
					int posX = squirrelPosXPx[Game.selectedSquirrel] - sprSquirrelWidth2[Game.selectedSquirrel];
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
					int offset = oldPos % 14;
					// For a non-negative position, oldPos is never below the floor, so the +7
					// branch is taken. For example, 30 becomes 28 and then 35, the middle of its
					// tile.
					squirrelPosXPx[ Game.selectedSquirrel ] = ( oldPos / 14 ) * 14;
					if ( oldPos < squirrelPosXPx[ Game.selectedSquirrel ] )
						squirrelPosXPx[ Game.selectedSquirrel ] -= 7;
					else
						squirrelPosXPx[ Game.selectedSquirrel ] += 7;						
					// The fixed-point copies (pixels * 8) must be rewritten too, or the next
					// update would restore the old position.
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
					int posX = squirrelPosXPx[Game.selectedSquirrel] - sprSquirrelWidth2[Game.selectedSquirrel];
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
			// Speed decays by 1 each frame before the key adds 2, so it rests once the key is
			// released. With the key held, the steps settle into alternating 5 px and 4 px.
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
				// Existing selections are cleared before the new flag is set, so only one squirrel
				// is ever selected.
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
		// While a hint shows, or in mode 4 or 19, no update runs, so the level timer stops too.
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
				// fastTime repeats the whole update chain, so everything, including the timer,
				// runs at double speed.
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
