/*
 * Runs a maze-chase game on a MIDP Canvas. It unpacks mazes and sprite sheets from packed resource
 * streams and renders the maze once into an off-screen image. Each paint call draws the frame for
 * state.mode, and in mode 1 also advances one step of movement, pellet eating and ghost steering;
 * timers then count down. buildMaze fills the shared grids tiles, openDirs and openDirsFull (32
 * cells per row, index row*32+col) and then resets positions, so it must run before paint reaches
 * mode 1, and the first paint after it only clears the screen. Positions and velocities are fixed
 * point with 8 fractional bits, so posX >> 8 is a pixel and posX >> 10 a 4-pixel cell. keyPressed
 * only records a requested direction.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps the maze geometry, grids, camera and timers; score, lives, mode, phase and the sprites
 * live in the Pman object passed in and are read and written directly.
 */
public class GameCanvas extends Canvas {

  /**
   * Number of mazes in resource 0, taken as the stream's count byte minus one; buildMaze loads
   * stage modulo this value, so with 3 mazes stage 4 loads maze 1.
   */
  private static int mazeCount;

  /**
   * Pixel quantities: cameraX/Y is the maze point at the screen's top-left, centerX/Y the screen
   * point the player is kept at, panelX/Y where the centered maze sits, popup* the popup's box and
   * sheet source; powerTimer, bonusTimer and popupTimer count paint frames.
   */
  int   cameraX, cameraY, maxCameraX, maxCameraY,
        centerX, centerY,
        viewWidth, viewHeight, bufferWidth, bufferHeight,
        powerTimer, pelletsLeft, bonusTimer,
        scoreBoxY, popupX, popupY, popupBaseY, popupOffset, popupWidth, popupTimer,
        panelX, panelY, clipX, clipY, panelWidth, panelHeight;

  /**
   * clampX/clampY are set when the maze is no wider or taller than the screen, which freezes that
   * camera axis; firstFrame makes the next paint only clear the screen.
   */
  boolean  firstFrame, clampX, clampY, blinkOn, largeScreen;

  String title;

  /**
   * Grids of 1024 cells: tiles holds each cell's cost (below 4 is walkable, 1 a pellet, 2 a power
   * pellet), openDirsFull the open-neighbour bits of every walkable cell, openDirs the same bits
   * kept only at corners and junctions.
   */
  int[] openDirs, openDirsFull, tiles;

  /**
   * Direction sequences for steerSprite: eight entries per ghost id, read as four consecutive bits
   * from the offset given by ruleRows. The id 0 row is all zero; entries 16 to 19 (up, down, left,
   * right) double as the fixed sweep order.
   */
  int[] turnRules = {
    0, 0, 0, 0, 0, 0, 0, 0,
    1, 2, 4, 8,
    1, 2, 4, 8,
    1, 2, 4, 8,
    1, 2, 8, 4,
    1, 4, 2, 8,
    1, 4, 2, 8,
    4, 1, 8, 2,
    4, 1, 8, 2 };

  /**
   * Sixteen entries per ghost id, selected by the sprite's ruleIndex: 0 to 4 is an offset into
   * that id's turnRules row, 5 selects the fixed first-open-direction sweep. For id 1 at ruleIndex
   * 10 the value is 5.
   */
  int[] ruleRows = {
    0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,
    0,  1,  2,  3,  4,  0,  1,  2,  3,  4,  5,  1,  2,  3,  4,  0,
    0,  2,  4,  1,  3,  5,  4,  0,  2,  4,  1,  3,  5,  2,  0,  0,
    0,  5,  1,  5,  2,  5,  3,  0,  1,  2,  3,  5,  4,  3,  2,  0,
    0,  1,  2,  3,  5,  4,  2,  0,  5,  2,  3,  4,  5,  1,  2,  0 };

  /**
   * Maps a direction bit (up 1, down 2, left 4, right 8) to its reverse; other indexes give 0.
   */
  int[] oppositeDir = { 0x0, 0x2, 0x1, 0x0, 0x8, 0x0, 0x0, 0x0, 0x4 };

  /**
   * Sprite-sheet row per direction bit: right 0, left 1, up 2, down 3.
   */
  int[] facingRow = { 0x0, 0x2, 0x3, 0x0, 0x1, 0x0, 0x0, 0x0, 0x0 };

  /**
   * Speeds in 1/256 pixel per frame, read as speeds[speedLevel + id] with speedLevel a multiple of
   * 5, so each stage uses five consecutive entries; 512 is 2 pixels per frame.
   */
  int[] speeds = {
                  512, 428, 300, 256, 480, 512,
                  460, 500, 356, 500, 700, 580,
                  540, 456, 620, 700, 620, 570,
                  526, 680, 700, 680, 600, 560,
                  700, 740, 700, 640, 600, 720 };

  /**
   * Power-pellet duration in frames, indexed by stage capped at 5.
   */
  int[] powerDurations = { 340, 240, 180, 100, 60, 30 };

  /**
   * Start of the current stage's five entries in speeds, min(stage, 5) * 5.
   */
  int speedLevel = 0;

  Pman state;
  Display display;

  public Image spriteSheet;
  public Image messageImage;
  public Image mazeImage;
  public Image scoreImage;
  /**
   * Ten 4x7 digit images cut from the sprite sheet in the constructor and drawn by drawNumber.
   */
  public Image[] digitImages = new Image[10];

  Font fontSmall  = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL ),
       fontMedium = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM ),
       fontLarge  = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE );

  Graphics mazeGraphics, scoreGraphics;

  Graphics[] digitGraphics = new Graphics[10];

  /**
   * Tile value drawn for the mirrored right half; besides the pair named in buildMaze, 7/8, 9/10,
   * 11/12 and 13/14 also swap.
   */
  int[] mirrorTile = {
    0x0, 0x1, 0x2, 0x4, 0x3, 0x5, 0x6, 0x8, 0x7,
    0xA, 0x9, 0xC, 0xB, 0xE, 0xD, 0xF };

  /**
   * Cost stored in tiles per maze tile value: 0 open, 1 pellet, 2 power pellet, and 4 for every
   * wall value from 3 to 15.
   */
  byte[] tileCost = {
    0x0,
    0x1, 0x2, 0x4,
    0x4, 0x4, 0x4, 0x4,
    0x4, 0x4, 0x4, 0x4,
    0x4, 0x4, 0x4, 0x4 };


  /**
   * Derives view geometry from the 110x122 maze, allocates the maze and score images and loads the
   * maze count, sprite sheet and message sprites. On a 176x208 screen maxCameraX is -66, so clampX
   * is set and panelX is 33; largeScreen needs more than 143 rows, leaving room for the score row
   * 9 pixels above the maze and the lives row below it.
   */
  GameCanvas(Display initDisplay, Pman initState) {
    super();

    state = initState;
    display = initDisplay;

    viewWidth  = getWidth();
    viewHeight = getHeight();
    cameraY = cameraX = 0;
    firstFrame = true;
    clampX = clampY = false;
    bonusTimer = 0;
    maxCameraX = 110 - viewWidth;
    maxCameraY = 122 - viewHeight;

    panelX = (viewWidth - 110) >> 1;
    panelY = (viewHeight - 122) >> 1;

    if(viewHeight > 143) {
      largeScreen = true;
    }

    panelWidth = 110;
    panelHeight = 122;

    // The camera is placed so the player's pixel position lands 4 pixels left of and above the
    // screen middle.
    centerX = viewWidth / 2 - 4;
    centerY = viewHeight / 2 - 4;

    if(maxCameraX <= 0) {
      clampX = true;
    }

    if(maxCameraY <= 0) {
      clampY = true;
    }

    // The buffers are never smaller than the maze, so clears sized by them cover the whole maze
    // image.
    bufferWidth  = (viewWidth < 110) ? 110 : viewWidth;
    bufferHeight = (viewHeight < 122) ? 122 : viewHeight;

    mazeImage = Image.createImage( 110, 122 );
    mazeGraphics = mazeImage.getGraphics();
    scoreImage = Image.createImage( 90, 50 );
    scoreGraphics = scoreImage.getGraphics();

    // -50 is the box's full height above the top, the hidden value that mode 4 tests for.
    scoreBoxY = -50;

    // load the maze count, the color or monochrome sprite sheet,
    // and the message sprites
    try {
      // Id -1 returns only the count; sprite resource 0 is the color sheet, 1 the monochrome one
      // and 5 the message sprites. Any failure here is swallowed and leaves the images unset.
      mazeCount = loadResource( 0, -1 )[0];
      byte[] sheetData = loadResource( 1, display.isColor() ? 0 : 1);
      spriteSheet = Image.createImage( sheetData, 0, sheetData.length );
      sheetData = loadResource( 1, 5 );
      messageImage = Image.createImage( sheetData, 0, sheetData.length );
    } catch (Exception e) {}

    // generate digits from the sprites that actually got loaded
    for(int digit = 0; digit < 10; digit++) {
      digitImages[digit] = Image.createImage(4, 7);
      digitGraphics[digit] = digitImages[digit].getGraphics();
      // The negative offset places the sheet region at x = 60 + 4*digit, y = 32 into the 4x7
      // image, so digit 3 comes from x 72.
      digitGraphics[digit].drawImage( spriteSheet, -(60 + (digit << 2)), -32, Graphics.LEFT | Graphics.TOP );
    }
  }

  /**
   * Stream layout: a count byte, one ignored byte, count little-endian 16-bit offsets, then the
   * data. Resource n spans from offset n to offset n+1, so count offsets describe count-1
   * resources: with offsets 0, 100, 250, resource 1 is the 150 bytes starting 100 bytes after the
   * table.
   */
  public byte[] loadResource( int resType, int resId ) {

    // resTypes: 0 for mazes, 1 for sprites
    byte[] resData = { 0 };
    DataInputStream resStream = null;

    try {
      resStream = new DataInputStream( this.getClass().getResourceAsStream( "/" + resType ) );

      int resCount = resStream.read();
      int resLength;

      resStream.read();

      if(resId == -1) {
          resData[0] = (byte) (resCount - 1);
          return resData;
      }

      resData = new byte[resCount << 1];

      resStream.readFully( resData );

      // Table entries are two bytes, so id n starts at byte 2n.
      resId <<= 1;
      resLength = readWord( resData[resId + 2], resData[resId + 3] ) - readWord( resData[resId], resData[resId + 1] );
      // The stream now stands just past the table, so skipping the start offset lands on the
      // resource's first byte.
      resStream.skipBytes( readWord( resData[resId], resData[resId + 1] ) );
      resData = new byte[resLength];

      resStream.readFully( resData );
    } catch (Exception e) {
    } finally {
      try {
        resStream.close();
      } catch (Exception e) {}
    }

    // After any exception the array is returned as it stood, such as the one-byte {0} when the
    // stream could not be read at all.
    return resData;
  }

  /**
   * Bytes 0x10 and 0x02 give 16 + 2*256 = 528; Java bytes are signed, so negative values are
   * lifted by 256 first.
   */
  private int readWord( byte firstByte, byte secondByte) {

    // interpret two bytes as an unsigned little-endian 16-bit value
    return (firstByte >= 0 ? firstByte : 256 + firstByte ) + ( (secondByte >= 0 ? secondByte : 256 + secondByte ) << 8 );
  }

  /**
   * Screens taller than 127 rows use resource 4 whatever the color support; smaller ones use 2 for
   * color or 3 for monochrome. The result replaces the constructor's image and is what modes 6 and
   * 11 draw.
   */
  public void reloadMessageImage() {

    // reload the message sprites, picked by screen height and color support
    System.gc();
    int displayMode = display.isColor() ? 0 : 1;

    byte[] messageData = (viewHeight > 127) ? loadResource(1, 4) : loadResource(1, displayMode + 2);

    messageImage = Image.createImage(messageData, 0, messageData.length);
    System.gc();
  }

  /**
   * Resets the clip first so the whole buffer is filled whatever clip was left on mazeGraphics.
   */
  public void clearMaze() {
    mazeGraphics.setClip( 0, 0, bufferWidth, bufferHeight );
    mazeGraphics.setColor( 0x000000 );
    mazeGraphics.fillRect( 0, 0, bufferWidth, bufferHeight);
  }

  /**
   * Renders the score panel into the 90x50 scoreImage and records the y at which modes 2 and 4
   * draw it on small screens; calling again with a new y moves it.
   */
  public void drawScoreBox( int scoreBoxYPos ) {

    scoreBoxY = scoreBoxYPos;

    scoreGraphics.setColor( 0x000044 );
    scoreGraphics.fillRect( 0, 0, 90, 50 );

    scoreGraphics.setColor( 0xFFFF00 );
    scoreGraphics.drawRect( 0, 0, 89, 49 );
    scoreGraphics.drawRect( 2, 2, 85, 45 );

    scoreGraphics.setColor( 0xFFFFFD );
    scoreGraphics.setFont( fontSmall );
    scoreGraphics.drawString( "Score", 45, 10, Graphics.HCENTER | Graphics.TOP );
    scoreGraphics.setFont( fontMedium );

    scoreGraphics.setColor( 0xFFFF88 );
    scoreGraphics.drawString( state.score + "", 45, 20, Graphics.HCENTER | Graphics.TOP );
  }

  /**
   * Overwrites scoreImage with the high and last scores; mode 6 phase 50 calls this on every
   * paint.
   */
  public void drawHighScoreBox() {

    scoreGraphics.setColor( 0x000000 );
    scoreGraphics.fillRect( 0, 0, 90, 50 );

    scoreGraphics.setColor( 0xFFFF00 );
    scoreGraphics.setFont( fontSmall );
    scoreGraphics.drawString( "HIGH SCORE", 45, 0, Graphics.HCENTER | Graphics.TOP );
    scoreGraphics.drawString( "LAST SCORE", 45, 25, Graphics.HCENTER | Graphics.TOP );
    scoreGraphics.setColor( 0x00FFFF );
    scoreGraphics.drawString( state.highScore + "", 45, 10, Graphics.HCENTER | Graphics.TOP );
    scoreGraphics.drawString( state.score + "", 45, 35, Graphics.HCENTER | Graphics.TOP );
  }

  /**
   * Six digits 21 pixels right of the maze's left edge and 9 above it. A score passing the high
   * score updates highScore at once, sets newHighScore and redraws the high score digits.
   */
  public void drawScore( Graphics scoreG ) {

    drawNumber( scoreG, panelX + 21, panelY - 9, state.score, 6 );

    if(state.score > state.highScore) {
      state.newHighScore = true;
      state.highScore = state.score;
      drawHighScore( scoreG );
    }
  }

  public void drawHighScore( Graphics scoreG ) {

    drawNumber( scoreG, panelX + 76, panelY - 9, state.highScore, 6 );
  }

  /**
   * Three 8x8 slots run leftward from panelX + 103, 9 pixels apart. Slot i shows an icon only when
   * i + 1 < lives, so lives - 1 icons appear, at most 3: with 3 lives slots 0 and 1 show icons and
   * slot 2 is blacked out.
   */
  public void drawLives( Graphics scoreG ) {

    scoreG.setColor( 0x000000 );

    for(int life = 0; life < 3; life++) {

      scoreG.setClip( panelX + 103 - life * 9, panelY + 123, 8, 8 );
      if(life + 1 >= state.lives) {
        scoreG.fillRect( panelX + 103 - life * 9, panelY + 123, 8, 8 );
      } else {
        // Drawing the sheet 24 pixels left of the clip shows its 8x8 region at x 24.
        scoreG.drawImage( spriteSheet, panelX + 103 - 24 - life * 9, panelY + 123, Graphics.LEFT | Graphics.TOP );
      }
    }
  }

  /**
   * Two digits in the lives row, so level 105 shows as 05.
   */
  public void drawLevel( Graphics scoreG ) {

    drawNumber( scoreG, panelX + 21, panelY + 123, state.level, 2 );
  }

  /**
   * Right-aligned and zero-padded at 5 pixels per digit: drawing starts at numX + numDigits*5 with
   * the least significant digit and moves left, so 1234 with 6 digits shows 001234 with the ones
   * digit at numX + 30. Digits beyond numDigits are dropped.
   */
  public void drawNumber( Graphics scoreG, int numX, int numY, int numValue, int numDigits) {
    numX += numDigits * 5;

    for(int digit = 0; digit < numDigits; digit++) {
      scoreG.drawImage( digitImages[numValue % 10], numX, numY, Graphics.LEFT | Graphics.TOP );
      numValue /= 10;
      numX -= 5;
    }
  }

  /**
   * Starts a popup over the player that paint draws for popupDuration frames. popupId 1 selects
   * the 67-pixel strip at sheet x 23, any other id a 23-pixel strip at x 0; the sheet row is
   * popupPhase*8 + 53, so phase 7 reads the 8-pixel row at y 109.
   */
  public void showPopup( int popupId, int popupPhase, int popupDuration ) {

    popupWidth = ( popupId == 1 ) ? 67 : 23;
    // Centered on the sprite (x + 4), then kept inside the 110-pixel maze: at x 100 a 67-wide
    // popup would start at 71 and is moved to 43.
    popupX = (state.pacman.posX >> 8) - (popupWidth >> 1) + 4;

    if(popupX < 0) {
      popupX = 0;
    }

    if(popupX + popupWidth > 110) {
      popupX = 110 - popupWidth;
    }

    popupY = state.pacman.posY >> 8;

    popupOffset = (popupId == 1) ? 23 : 0;

    popupBaseY = (popupPhase << 3) + 53;

    popupTimer = popupDuration;
  }

  /**
   * Same as showPopup but anchored at given maze pixels; only the left edge is clamped.
   */
  public void showPopupAt( int popupId, int popupPhase, int popupDuration, int anchorX, int anchorY ) {

    popupWidth = popupId == 1 ? 67 : 23;
    popupX = anchorX - (popupWidth >> 1) + 4;

    if(popupX < 0) {
      popupX = 0;
    }

    popupY = anchorY;
    popupOffset = (popupId == 1) ? 23 : 0;

    popupBaseY = (popupPhase << 3) + 53;

    popupTimer = popupDuration;
  }

  /**
   * Clamps the request to 0..maxCameraX/Y, applies it only on unclamped axes, then moves the
   * shared Sprite origin so sprites draw at maze position minus camera plus one pixel.
   */
  public void setCamera( int cameraXPos, int cameraYPos ) {

    if(cameraXPos < 0) {
      cameraXPos = 0;
    }

    if(cameraYPos < 0) {
      cameraYPos = 0;
    }

    if(cameraXPos >= maxCameraX) {
      cameraXPos = maxCameraX;
    }

    if(cameraYPos >= maxCameraY) {
      cameraYPos = maxCameraY;
    }

    if(!clampX) {
      cameraX = cameraXPos;
    }

    if(!clampY) {
      cameraY = cameraYPos;
    }

    Sprite.originX = -cameraX + 1;
    Sprite.originY = -cameraY + 1;
  }

  /**
   * Each maze byte carries two 4-bit tiles, low nibble first, for a 16-column left half over 31
   * rows; every tile is also stored at column 31 - col, so the 32-column grid is symmetric and
   * pelletsLeft counts both halves.
   */
  public void buildMaze() {

    firstFrame = true;

    pelletsLeft = 0;

    int lowNibble = 1, byteIndex = 0;

    byte[] mazeBits = loadResource(0, state.stage % mazeCount );
    byte tileValue;
    int freeTiles = 0;
    // Five color variants cycle by level: level 7 uses row 1, read from sheet y 36.
    int colorRow = ((state.level - 1) % 5);

    tiles = new int[1024];

    mazeGraphics.setClip( 0, 0, bufferWidth + 1, bufferHeight + 1 );
    mazeGraphics.setColor( 0x000000 );
    mazeGraphics.fillRect( 0, 0, bufferWidth, bufferHeight );

    // draw maze by retrieving the tile images from the sprite sheet, and
    // copying them into the appropriate places in the maze buffer
    for(int row = 0; row < 31; row++) {
      for(int col = 0; col < 16; col++) {

        // Converts the signed byte to 0..255.
        int byteValue = (mazeBits[byteIndex] >= 0) ? mazeBits[byteIndex] : mazeBits[byteIndex] + 256;

        tileValue = (byte) ( (lowNibble != 0) ? (byteValue & 0xF) : (byteValue >> 4) );
        // The byte index advances after each high nibble, so byte k holds tiles 2k and 2k+1.
        lowNibble = (lowNibble == 0) ? 1 : 0;
        if(lowNibble != 0) {
          byteIndex++;
        }

        // Values 0 and 15 draw nothing; per tileCost 0 is open floor and 15 a wall.
        if( tileValue > 0 && tileValue < 15 ) {

          // draw original tile from the left of the sprite sheet,
          // then mirror it horizontally to draw it on the right
          int leftX = (col << 2) - 9;
          int leftY = (row << 2) - 1;

          mazeGraphics.setClip( leftX, leftY, 4, 4 );
          // The tile image lies at sheet x 4*tileValue, so the sheet is shifted left by that much
          // inside the 4x4 clip.
          mazeGraphics.drawImage( spriteSheet, leftX - (tileValue << 2), leftY - (32 + (colorRow << 2)), Graphics.LEFT | Graphics.TOP );
          mazeGraphics.setClip( 106 - leftX, leftY, 4, 4 );
          // mirrorTile picks the partner tile for the right half: 3 and 4 swap, while 0, 1, 2, 5,
          // 6 and 15 map to themselves.
          mazeGraphics.drawImage( spriteSheet, 106 - leftX - (mirrorTile[tileValue] << 2), leftY - (32 + (colorRow << 2)), Graphics.LEFT | Graphics.TOP );

          if( tileValue == 1 ) {
            // Two: the pellet and its mirror.
            pelletsLeft += 2;
          }

        }

        tiles[(row << 5) + col] = tileCost[tileValue];
        tiles[(row << 5) + (31 - col)] = tileCost[tileValue];
      }
    }

    mazeGraphics.setClip( 0, 0, bufferWidth + 1, bufferHeight + 1 );

    int mapSize = 1024;

    openDirs = new int[mapSize];
    openDirsFull = new int[mapSize];

    // record the open directions of every free tile (openDirsFull),
    // keeping in openDirs only the tiles where a turn is possible
    // (only straight or single-exit tiles are excluded)
    for(int tile = 34; tile < (mapSize - 34); tile++) {

      // check all four directions, marking the open ones
      // (bitflag: up=1, down=2, left=4, right=8)
      openDirs[tile] = 0;
      freeTiles = 0;

      // The 34-cell margin of the loop keeps tile ± 32 inside the array. Walls keep the 0 of the
      // fresh arrays, which checkWall reads as blocked.
      if(tiles[tile] < 4) {
        if(tiles[tile - 32] < 4) {
          openDirs[tile] = 1;
          freeTiles++;
        }

        if(tiles[tile + 32] < 4) {
          openDirs[tile] |= 2;
          freeTiles++;
        }

        if(tiles[tile - 1] < 4) {
          openDirs[tile] |= 4;
          freeTiles++;
        }

        if(tiles[tile + 1] < 4) {
          openDirs[tile] |= 8;
          freeTiles++;
        }

        openDirsFull[tile] = openDirs[tile];

        // discard straights and dead ends
        if(freeTiles < 2 || openDirs[tile] == 0x3 || openDirs[tile] == 0xC) {
          // A corner open up and right (0x9) is kept, while a horizontal corridor (0xC) is
          // dropped, so ghosts steer only where a turn exists.
          openDirs[tile] = 0;
        }
      }
    }

    resetPositions();
  }

  /**
   * Clears the power and bonus timers, picks the stage's speed row, centers the camera on the maze
   * and places the sprites. cameraX = -(viewWidth - 110)/2 is -33 on a 176-wide screen, giving a
   * Sprite origin of 34.
   */
  public void resetPositions() {

    powerTimer = 0;
    bonusTimer = 0;

    // Stage 2 gives 10, so ids 0 to 4 read 700, 580, 540, 456 and 620.
    speedLevel = (state.stage < 6 ? state.stage : 5) * 5;

    cameraX = -(viewWidth - 110) / 2;
    cameraY = -(viewHeight - 122) / 2;

    Sprite.originX = -cameraX + 1;
    Sprite.originY = -cameraY + 1;

    clipX = clipY = 0;
    // On clamped axes the camera offset also becomes the clip origin set after modes 1 and 3.
    if(clampX) {clipX = cameraX;}
    if(clampY) {clipY = cameraY;}

    placeSprites();
  }

  // reset all sprites to their starting positions
  public void placeSprites() {

    // Five rows of five values for ghosts[0..4]: the two setTile arguments, start x and y in
    // pixels, and waitTimer, which moveSprite counts down while a sprite bounces in the cage.
    int[] spriteReset = { 1, 0, 52, 88,  1,
                          1, 6, 50, 40,  1,
                          2, 7, 42, 53, 150,
                          3, 8, 50, 53,  80,
                          2, 9, 58, 53, 200 };

    // All six slots are reset, though only the first five get start data here and are moved by
    // paint.
    for(int ghost = 0; ghost < 6; ghost++) {
      state.ghosts[ghost].reset();
    }

    for(int ghostInit = 0; ghostInit < spriteReset.length; ghostInit += 5) {

      state.ghosts[ghostInit / 5].setTile( spriteReset[ghostInit], spriteReset[ghostInit + 1] );
      state.ghosts[ghostInit / 5].setPosition( spriteReset[ghostInit + 2], spriteReset[ghostInit + 3] );
      state.ghosts[ghostInit / 5].waitTimer = spriteReset[ghostInit + 4];
      state.ghosts[ghostInit / 5].active = true;
      state.ghosts[ghostInit / 5].setMode( 1 );
    }

    // The player starts moving left at its stage speed.
    state.pacman.start(1,5,true);
    state.pacman.setVelocity(-speeds[speedLevel], 0);
    state.pacman.dir = 4;
    state.pacman.requestedDir = -1;

    // Ghost 1 starts at the cage exit (50, 40) heading left at 1 pixel per frame; ghosts 2 to 4
    // start bouncing in the cage (state 3), 2 and 4 downward, 3 upward.
    state.ghosts[1].dir = 4;
    state.ghosts[1].setVelocity(-256, 0);
    state.ghosts[2].state = 3;
    state.ghosts[2].setVelocity(0, 256);
    state.ghosts[3].state = 3;
    state.ghosts[3].setVelocity(0, -256);
    state.ghosts[4].state = 3;
    state.ghosts[4].setVelocity(0, 256);

    state.bonus.setVelocity(0, 0);
    // The bonus column follows the stage up to 3; it stays hidden until moveAndEat activates it.
    state.bonus.setTile((state.stage < 4) ? state.stage : 3, 12);
    state.bonus.setPosition(52, 64);
    state.bonus.state = 0x9;
    state.bonus.active = false;

  }

  /**
   * Draws one frame; in mode 1 it also advances the game one step, so game speed follows how often
   * paint runs. The camera follows the player on every call, and the timers at the end run in
   * every mode except on the first frame and while a popup freezes mode 1.
   */
  protected void paint(Graphics g) {

    setCamera( (state.pacman.posX >> 8) - centerX, (state.pacman.posY >> 8) - centerY);

    if(firstFrame) {
      // clear the screen on the first frame
      g.setClip(0, 0, viewWidth, viewHeight);
      g.setColor(0x000000);
      g.fillRect(0, 0, viewWidth, viewHeight);
      firstFrame = false;
      return;
    }

    // Modes below 6 show the maze: fixed at the panel on large screens, scrolled by the camera
    // otherwise.
    if(state.mode < 6) {
      if(largeScreen) {
        g.drawImage(mazeImage, panelX, panelY, Graphics.LEFT | Graphics.TOP);
      } else {
        g.drawImage(mazeImage, -cameraX, -cameraY, Graphics.LEFT | Graphics.TOP);
      }
    }

    // if a popup is being shown, draw it and count down its timer
    if(popupTimer > 0) {

      popupTimer--;
      // The clip is the popup's 8-pixel-high box; shifting the sheet by popupOffset and popupBaseY
      // puts the chosen strip inside it.
      g.setClip(popupX + Sprite.originX, popupY + Sprite.originY, popupWidth, 8);
      g.drawImage(spriteSheet, Sprite.originX + popupX - popupOffset, Sprite.originY + popupY - popupBaseY, Graphics.LEFT | Graphics.TOP);

      // Returning early also skips the timers below, so power and bonus time pause while the popup
      // shows.
      if(state.mode == 1) {
        // in the game phase, the rest of the frame is skipped while the popup shows
        return;
      }
    }

    switch(state.mode) {

      // === pacman and ghosts are in motion ===
      case 1:

        // 27648 is 108 pixels in fixed point: below -4 the player wraps to the right (x -5 becomes
        // 103), above 106 to the left.
        if(state.pacman.posX >> 8 < -4) {
          state.pacman.posX += 27648;
        } else if(state.pacman.posX >> 8 > 106) {
          state.pacman.posX -= 27648;
        }

        state.pacman.advance();

        // ghosts[0..4] all run this pipeline; moveAndEat handles the sprite with id 0 as the
        // pellet eater.
        for(int ghost = 0; ghost < 5; ghost++) {

          Sprite currentGhost = state.ghosts[ghost];

          if(currentGhost.active) {

            // States below 3 (normal, frightened, returning) stop at walls; cage states move by
            // explicit steps in moveSprite.
            if(currentGhost.state < 3) {
              checkWall(currentGhost);
            }

            currentGhost.posX += currentGhost.velX;
            currentGhost.posY += currentGhost.velY;

            // Painting comes before moveAndEat, so a new velocity shows on the next frame.
            currentGhost.paint(g);
            moveAndEat(currentGhost);

            moveSprite(currentGhost);
          }
        }

        if(state.bonus.active) {
          state.bonus.paint(g);
        }

        // if needed, draw score and lives (high resolution version)
        if(largeScreen) {
          // Score and lives are redrawn only when they differ from the values drawn last.
          if(state.score != state.lastScore) {
            g.setClip(0, 0, viewWidth, viewHeight);
            drawScore(g);
            state.lastScore = state.score;
            // The extra life is given once, on the first frame the score exceeds 20000, with popup
            // strip 1, phase 7, for 20 frames.
            if(!state.extraLifeGiven) {
              if(state.score > 20000) {
                showPopup(1, 7, 20);
                state.extraLifeGiven = true;
                state.lives++;
              }
            }
          }

          if(state.lives != state.lastLives) {
            g.setClip(0, 0, viewWidth, viewHeight);
            drawLives(g);
            state.lastLives = state.lives;
          }

        } else {

          if(!state.extraLifeGiven) {
            if(state.score > 20000) {
              showPopup(1, 7, 20);
              state.extraLifeGiven = true;
              state.lives++;
            }
          }
        }

        g.setClip(clipX, clipY, panelWidth, panelHeight);

        break;

      // === only pacman is drawn, plus the score box on small screens ===
      case 2:

        // moveAndEat switches to this mode when the last pellet is eaten; only the player is
        // drawn.
        state.pacman.paint(g);

        if(!largeScreen) {
          g.setColor(0x000000);
          g.setClip(0, 0, bufferWidth, bufferHeight);
          // Blackens the band above the maze, whose height -cameraY is positive when the camera
          // sits above the maze.
          g.fillRect(0, -1, bufferWidth, -cameraY);
          g.setClip((viewWidth - 90) / 2, clipY, panelWidth, panelHeight);
          g.drawImage(scoreImage, (viewWidth - 90) / 2, scoreBoxY, Graphics.LEFT | Graphics.TOP);
        }
        break;


      // === sprites standing still, with the full score panel on large screens ===
      case 3:

        // All five are painted whether active or not.
        for(int ghost = 0; ghost < 5; ghost++) {
          state.ghosts[ghost].paint(g);
        }

        if(largeScreen) {

          // Three clipped sheet regions are drawn beside the score and level rows, then the
          // numbers themselves.
          g.setClip(panelX, (viewHeight >> 1) - 70, 23, 7);
          g.drawImage(spriteSheet, (viewWidth >> 1) - 115, (viewHeight >> 1) - 109, Graphics.LEFT | Graphics.TOP);

          g.setClip((viewWidth >> 1) - 55 + 70, (viewHeight >> 1) - 70, 9, 7);
          g.drawImage(spriteSheet, (viewWidth >> 1) - 138 + 70, (viewHeight >> 1) - 109, Graphics.LEFT | Graphics.TOP);

          g.setClip(panelX, (viewHeight >> 1) + 62, 24, 7);
          g.drawImage(spriteSheet, (viewWidth >> 1) - 115, (viewHeight >> 1) + 16, Graphics.LEFT | Graphics.TOP);

          g.setClip(0, 0, viewWidth, viewHeight);
          drawScore(g);
          drawHighScore(g);
          drawLevel(g);
          drawLives(g);
        }

        g.setClip(clipX, clipY, panelWidth, panelHeight);

        break;

      // === active sprites, plus the score box on small screens ===
      case 4:

        // draw the ghosts
        for(int ghost = 4; ghost > -1; ghost--) {
          // Painting from 4 down to 0 leaves lower ids on top.
          if(state.ghosts[ghost].active) {
            state.ghosts[ghost].paint(g);
          }
        }

        // on small screens, draw the score box once it is in view
        if(!largeScreen) {
          g.setColor(0x000000);
          g.setClip(0, 0, bufferWidth, bufferHeight);
          g.fillRect(0, -1, bufferWidth, -cameraY);
          g.setClip((viewWidth - 90) / 2, clipY, panelWidth, panelHeight);
          // -50 is the hidden start value, so the box appears only once scoreBoxY has been set
          // lower.
          if(scoreBoxY > -50) {
            g.drawImage(scoreImage, (viewWidth - 90) / 2, scoreBoxY, Graphics.LEFT | Graphics.TOP);
          }
        }
        break;

      // === message image, or the high score box ===
      case 6:

        g.setClip(0, 0, viewWidth, viewHeight);

        // Phases 0 to 2 show the message and phase 50 the score box; other phases draw nothing
        // here.
        if(state.phase < 3) {
          // draw the message image centered over the current screen
          int xOffset = (viewWidth - messageImage.getWidth()) / 2;
          int yOffset = (viewHeight - messageImage.getHeight()) / 2;

          g.drawImage(messageImage,
           xOffset > 0 ? xOffset : 0, yOffset > 0 ? yOffset : 0,
           Graphics.LEFT | Graphics.TOP);
        } else if(state.phase == 50) {
         // scoreImage is rebuilt on every such frame before being centered on black.
         drawHighScoreBox();
         g.setColor(0);
         g.fillRect(0, 0, viewWidth, viewHeight);
         g.drawImage(scoreImage, (viewWidth - scoreImage.getWidth()) / 2, (viewHeight - scoreImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
       }

        break;

      // === message image on a white screen ===
      case 11:

        if(state.phase < 3) {
           // clear screen with a white rect before drawing the message image on it
           g.setClip(0, 0, viewWidth, viewHeight);
           g.setColor(0xFFFFFF);
           g.fillRect(0, 0, viewWidth, viewHeight);

           int xOffset = (viewWidth - messageImage.getWidth()) / 2;
           int yOffset = (viewHeight - messageImage.getHeight()) / 2;

           g.drawImage(messageImage,
            xOffset > 0 ? xOffset : 0, yOffset > 0 ? yOffset : 0,
            Graphics.LEFT | Graphics.TOP);
        }

        break;
    }

    // When bonusTimer runs out the bonus is hidden; 0 means no countdown.
    if(bonusTimer > 0) {
      bonusTimer--;
      if(bonusTimer == 0) {
        state.bonus.active = false;
      }
    }

    if(powerTimer > 0) {

      // In the last 49 frames blinkOn flips every third frame; eating a power pellet resets it to
      // false.
      if(powerTimer < 50) {
        // blink for the last seconds of superpower
        if(powerTimer % 3 == 0) {
          blinkOn = !blinkOn;
        }
      }

      powerTimer--;

      if(powerTimer == 0) {
        // reset all ghosts from frightened state
        for(int ghost = 1; ghost < 5; ghost++) {
          // Only frightened ghosts (state 1) revert, to state 0 and their own frame 5 + index;
          // returning or caged ghosts are untouched.
          if(state.ghosts[ghost].state == 1) {
            state.ghosts[ghost].state = 0;
            state.ghosts[ghost].frame = 5 + ghost;
          }
        }
      }
    }
  }

  /**
   * Applies the side wrap and the cage states: 3 bounces until waitTimer ends, 4 walks to the exit
   * at (50, 40) and leaves heading left, 2 travels until it reaches the exit, 5 drops into the
   * cage and then becomes 4. States 0 and 1 only wrap here.
   */
  public void moveSprite(Sprite movedSprite) {

    if(movedSprite.posX >> 8 < -4) {
      movedSprite.posX += 27648;
    } else if(movedSprite.posX >> 8 > 106) {
      movedSprite.posX -= 27648;
    }

    // ghost is bouncing inside the cage
    if(movedSprite.state == 3) {

      // setPosition is given pixel values, so only whole pixels of posY + velY are kept.
      movedSprite.setPosition(movedSprite.posX >> 8, (movedSprite.posY + movedSprite.velY) >> 8);

      // 12800 and 14336 are y 50 and 56; past either, velY flips, so the sprite oscillates between
      // them.
      if(movedSprite.posY > 14336 || movedSprite.posY < 12800) {
        movedSprite.velY = -movedSprite.velY;
      }

      // A waitTimer of 150 keeps the ghost bouncing for about 150 frames.
      if(movedSprite.waitTimer == 0) {
        movedSprite.setVelocity(0, 0);
        movedSprite.state = 4;
      } else {
        movedSprite.waitTimer--;
      }

    } else if(movedSprite.state == 4) {

      // move one pixel per frame to the cage exit, then leave it heading left
      if(movedSprite.posX >> 8 < 50) {
        // x is aligned to 50 first, then y is moved up, so the ghost leaves straight up through
        // the door.
        movedSprite.posX += 256;
      } else if(movedSprite.posX >> 8 > 50) {
        movedSprite.posX -= 256;
      } else if(movedSprite.posY >> 8 > 40) {
        movedSprite.posY -= 256;
      } else {
        movedSprite.state = 0;
        movedSprite.dir = 4;
        // turnDelay 4 keeps moveAndEat from steering for the next four frames.
        movedSprite.setVelocity(-speeds[speedLevel + movedSprite.id], 0);
        movedSprite.turnDelay = 4;
      }

    // ghost is returning to the cage
    } else if(movedSprite.state == 2) {

      // The exit window is pixels 48 to 52 with y exactly 40.
      if( movedSprite.posX >> 8 > 47 && movedSprite.posX >> 8 < 53 && movedSprite.posY >> 8 == 40 ) {
        movedSprite.setPosition(50, 40);
        movedSprite.setVelocity(0, 0);
        movedSprite.state = 5;
      }

    } else if(movedSprite.state == 5) {

      // ghost is moving down through the cage door
      if(movedSprite.posY >> 8 < 53) {
        // Two pixels per frame until y 53, then state 4 walks it back out.
        movedSprite.posY += 512;
      } else {
        movedSprite.frame = 5 + movedSprite.id;
        movedSprite.state = 4;
      }
    }
  }

  /**
   * Chooses requestedDir for a ghost at a corner or junction; moveAndEat applies it only if that
   * side is open. 99 marks no choice yet.
   */
  public void steerSprite( Sprite steeredSprite, int possibleTurns) {

    // max(1, 5 - speeds[id] / 256) from the first stage's speeds, so id 1 (428) gets 4.
    steeredSprite.turnDelay = (5 - (speeds[steeredSprite.id] >> 8) > 0) ? (5 - (speeds[steeredSprite.id] >> 8)) : 1;

    // get the sprite's possible turns excluding the 'behind me' direction
    possibleTurns = possibleTurns - oppositeDir[steeredSprite.dir];

    steeredSprite.requestedDir = 99;

    // After removing the reverse bit, so that 0xD while moving left becomes 0x5, a single
    // remaining bit means a forced path.
    if(possibleTurns == 1 || possibleTurns == 2 || possibleTurns == 4 || possibleTurns == 8) {

      // it's a one way forward, so go that way
      steeredSprite.requestedDir = possibleTurns;

    } else {

      int openDir = 0;

      // see which direction pacman is in, and choose the rule set by ghost state (normal, frightened or returning)
      if(ruleRows[(steeredSprite.id << 4) + steeredSprite.ruleIndex] < 5) {

        // The value switched on is a turnRules bit plus 0 in the normal state, 10 when frightened
        // or 20 when returning: a frightened ghost whose rule is left reaches case 0xE and goes
        // left only when the player is to its right, while returning cases aim at the cage exit.
        for(int decisionRule = 0; decisionRule < 4; decisionRule++) {

          switch(turnRules[(steeredSprite.id << 3) + decisionRule +
                            ruleRows[(steeredSprite.id << 4) + steeredSprite.ruleIndex]] +
                            ((steeredSprite.state == 1) ? 0xA : ((steeredSprite.state == 2) ? 0x14: 0))) {
            case 0x1:
              // if up is allowed and pacman is above, move up
              if((possibleTurns & 0x1) == 0x1 && state.pacman.posY < steeredSprite.posY) {
                steeredSprite.requestedDir = 0x1;
              }
              break;
            case 0x2:
              // if down is allowed and pacman is below, move down
              if((possibleTurns & 0x2) == 0x2 && state.pacman.posY > steeredSprite.posY) {
                steeredSprite.requestedDir = 0x2;
              }
              break;
            case 0x4:
              // if left is allowed and pacman is to the left, move left
              if((possibleTurns & 0x4) == 0x4 && state.pacman.posX < steeredSprite.posX) {
                steeredSprite.requestedDir = 0x4;
              }
              break;
            case 0x8:
              // if right is allowed and pacman is to the right, move right
              if((possibleTurns & 0x8) == 0x8 && state.pacman.posX > steeredSprite.posX) {
                steeredSprite.requestedDir = 0x8;
              }
              break;
            case 0xB:
              if((possibleTurns & 0x1) == 0x1 && state.pacman.posY > steeredSprite.posY) {
                steeredSprite.requestedDir = 0x1;
              }
              break;
            case 0xC:
              if((possibleTurns & 0x2) == 0x2 && state.pacman.posY < steeredSprite.posY) {
                steeredSprite.requestedDir = 0x2;
              }
              break;
            case 0xE:
              // inverted X coord
              if((possibleTurns & 0x4) == 0x4 && state.pacman.posX > steeredSprite.posX) {
                steeredSprite.requestedDir = 0x4;
              }
              break;
            case 0x12:
              // inverted X coord
              if((possibleTurns & 0x8) == 0x8 && state.pacman.posX < steeredSprite.posX) {
                steeredSprite.requestedDir = 0x8;
              }
              break;
            case 0x15:
              // up if below y=40
              if((possibleTurns & 0x1) == 0x1 && steeredSprite.posY > 10240) {
                steeredSprite.requestedDir = 0x1;
              }
              break;
            case 0x16:
              // down if above y=40
              if((possibleTurns & 0x2) == 0x2 && steeredSprite.posY < 10240) {
                steeredSprite.requestedDir = 0x2;
              }
              break;
            case 0x18:
              // left if to the right of x=50
              if((possibleTurns & 0x4) == 0x4 && steeredSprite.posX > 12800) {
                steeredSprite.requestedDir = 0x4;
              }
              break;
            case 0x1C:
              // right if to the left of x=50
              if((possibleTurns & 0x8) == 0x8 && steeredSprite.posX < 12800) {
                steeredSprite.requestedDir = 0x8;
              }
              break;
          }

          // found a viable move in this direction, so move, don't bother checking the others
          if(steeredSprite.requestedDir != 99) {
            return;
          }
        }

        // otherwise turn sideways if not level with pacman, else go up or down
        if((possibleTurns & 0xC) > 0 && state.pacman.posY >> 8 != steeredSprite.posY >> 8) {
          // Left is preferred over right whatever the player's x.
          if((possibleTurns & 0x4) > 0) {
            steeredSprite.requestedDir = 0x4;
          } else {
            steeredSprite.requestedDir = 0x8;
          }
        } else {
          if((possibleTurns & 0x1) > 0) {
            steeredSprite.requestedDir = 0x1;
          } else {
            steeredSprite.requestedDir = 0x2;
          }
        }
      } else {

        // take the first open direction in a fixed order, then advance to the next rule
        for(int decisionRule = 0; decisionRule < 4; decisionRule++) {

          // turnRules 0x10 to 0x13 hold 1, 2, 4, 8, so the first open of up, down, left, right
          // wins.
          openDir = possibleTurns & turnRules[0x10 + decisionRule];

          if(openDir > 0) {
            steeredSprite.requestedDir = openDir;
            break;
          }
        }

        // The wrap at 15 cycles ruleIndex through 0 to 14 within the id's 16-entry ruleRows row.
        if(++steeredSprite.ruleIndex == 0xF) {
          steeredSprite.ruleIndex = 0;
        }
      }
    }
  }

  /**
   * Per-frame cell logic for one sprite: ghosts (id above 0) may steer at junctions, id 0 eats
   * what lies under it, and then either sprite tries to apply requestedDir at its state's speed. A
   * request is cleared only when applied, so a blocked turn stays pending and is retried on later
   * frames.
   */
  public void moveAndEat( Sprite movingSprite ) {

    int id = movingSprite.id;
    // The added 3072 and 1024 (3 and 1 cells) shift sprite coordinates onto the grid: a sprite at
    // pixel (52, 88) lies in column 16, row 23, cell 752.
    int currentTile = ((movingSprite.posX+3072) >> 10) + (((movingSprite.posY+1024) >> 10) << 5);

    int possibleTurns;

    if(id > 0) {

      possibleTurns = openDirs[currentTile];

      // Steering needs turnDelay 0, a corner or junction and a state below 3; otherwise the delay
      // counts down, holding off the next steer for that many frames.
      if( movingSprite.turnDelay == 0 && possibleTurns > 0 && movingSprite.state < 3 ) {
        steerSprite(movingSprite, possibleTurns);
      } else if(movingSprite.turnDelay > 0) {
        movingSprite.turnDelay--;
      }

    } else {

      // The eater may turn at any open side, so it uses openDirsFull.
      possibleTurns = openDirsFull[currentTile];

      if(tiles[currentTile] == 1) {

        state.score += 10;

        // The last pellet ends the maze by switching to mode 2, phase 0.
        if(--pelletsLeft == 0) {
          state.phase = 0;
          state.mode = 2;
        }

        // The bonus appears for 90 frames when 180 pellets remain and again at 80.
        if( pelletsLeft == 180 || pelletsLeft == 80 ) {
          bonusTimer = 90;
          state.bonus.active = true;
        }

        // Clearing the cell makes each pellet count once.
        tiles[currentTile] = 0;

        mazeGraphics.setColor( 0x000000 );
        // Masking with ~0x3FF rounds down to the cell's 4-pixel corner and the dot is 4 pixels in:
        // a sprite at x 53 clears the pixel at 56.
        mazeGraphics.fillRect( 4 + ((movingSprite.posX & ~0x3FF) >> 8), 4 + ((movingSprite.posY & ~0x3FF) >> 8), 1, 1 );

      } else if(tiles[currentTile] == 2) {

        // Stage 3 gives 100 frames; ghostPoints restarts at 200.
        powerTimer = powerDurations[(state.stage < 6 ? state.stage : 5)];
        blinkOn = false;
        state.ghostPoints = 200;

        tiles[currentTile] = 0;

        mazeGraphics.setColor( 0x000000 );
          // A 3x3 block starting 3 pixels in erases the larger dot.
          mazeGraphics.fillRect( 3 + ((movingSprite.posX & ~0x3FF) >> 8), 3 + ((movingSprite.posY & ~0x3FF) >> 8), 3, 3 );

        for(int ghost = 1; ghost < 5; ghost++) {
          // only scare ghosts in the normal state
          if(state.ghosts[ghost].state == 0) {
            // reverse the ghost's direction
            if(state.ghosts[ghost].dir > -1) {
              state.ghosts[ghost].velX = -state.ghosts[ghost].velX;
              state.ghosts[ghost].velY = -state.ghosts[ghost].velY;
              state.ghosts[ghost].dir = oppositeDir[state.ghosts[ghost].dir];
            }
            state.ghosts[ghost].state = 1;
            state.ghosts[ghost].frame = 10;
          }
        }
      }
    }

    // set speed depending on ghost state
    int targetSpeed;
    // In 1/256 pixel per frame, 300 is about 1.2 pixels and 768 is 3.
    if(movingSprite.state == 1) {
      // ghost is scared
      targetSpeed = 300;
    } else {
      if(movingSprite.state == 2) {
        // ghost is returning to the cage
        targetSpeed = 768;
      } else {
        // normal speed for the current level
        targetSpeed = speeds[id + speedLevel];
      }
    }

    // The velocity changes only if the requested side is open; vertical moves snap x to the cell
    // column and horizontal moves snap y to its row, aligning the sprite with the grid. Values
    // outside the cases, such as -1 or 99, change nothing, and 0x10 stops the sprite.
    switch(movingSprite.requestedDir) {

      case 0x1:
        if( (possibleTurns & 0x1) == 0x1 ) {
          movingSprite.setVelocity(0, -targetSpeed);
          movingSprite.sheetRow = (id == 0) ? 0x2 : facingRow[0x1];
          movingSprite.dir = movingSprite.requestedDir;
          movingSprite.requestedDir = -1;
          movingSprite.posX &= ~0x3FF;
        }
        break;

      case 0x2:
        if( (possibleTurns & 0x2) == 0x2 ) {
          movingSprite.setVelocity(0, targetSpeed);
          movingSprite.sheetRow = (id == 0) ? 0x3 : facingRow[0x2];
          movingSprite.dir = movingSprite.requestedDir;
          movingSprite.requestedDir = -1;
          movingSprite.posX &= ~0x3FF;
        }
        break;

      case 0x4:
        if( (possibleTurns & 0x4) == 0x4 ) {
          movingSprite.setVelocity(-targetSpeed, 0);
          movingSprite.sheetRow = (id == 0) ? 0x1 : facingRow[0x4];
          movingSprite.dir = movingSprite.requestedDir;
          movingSprite.requestedDir = -1;
          movingSprite.posY &= ~0x3FF;
        }
        break;

      case 0x8:
          if((possibleTurns & 0x8) == 0x8) {
            movingSprite.setVelocity(targetSpeed, 0);
            movingSprite.sheetRow = (id == 0) ? 0x0 : facingRow[0x8];
            movingSprite.dir = movingSprite.requestedDir;
            movingSprite.requestedDir = -1;
            movingSprite.posY &= ~0x3FF;
          }
          break;

      case 0x10:
          movingSprite.setVelocity(0, 0);
          break;
    }
  }


  /**
   * Stops a sprite at a wall before its velocity is applied: it looks up the cell it is heading
   * into and, if openDirsFull there is 0, snaps the moving coordinate to the cell boundary and
   * zeroes that velocity. Only dir 1, 2, 4 and 8 are handled.
   */
  public void checkWall( Sprite checkSprite ) {

    int x, y;

    switch(checkSprite.dir) {

      case 1:
        // Up tests the next y, with a column offset of 3328, one pixel more than moveAndEat's
        // 3072.
        if(openDirsFull[((checkSprite.posX + 3328) >> 10) + (((checkSprite.posY + checkSprite.velY + 1024) >> 10) << 5)] == 0) {
          checkSprite.posY &= ~0x3FF;
          checkSprite.velY = 0;
        }
        break;

      case 2:
        // For a sprite at pixel (48, 40) this gives x 13 and y 11; adding 34 selects column 15,
        // row 12, the cell below the sprite's own cell (row 11) in moveAndEat's grid.
        x = ((checkSprite.posX >> 8) + 5) >> 2;
        y = ((checkSprite.posY >> 8) + 4) >> 2;
        if(openDirsFull[x + (y << 5) + 34] == 0) {
          checkSprite.posY &= ~0x3FF;
          checkSprite.velY = 0;
        } else {
          // If the cell below is open but the one after it (+66) is a wall, and this frame's step
          // would cross the next boundary, the sprite moves to that boundary and stops: with a
          // fraction of 768 and velY 512, 256 is less than 512, so posY jumps to the next multiple
          // of 1024.
          if(openDirsFull[x + (y << 5) + 66] == 0) {
            if(1024 - (checkSprite.posY & 0x3FF) < checkSprite.velY) {
              checkSprite.posY += 1024;
              checkSprite.posY &= ~0x3FF;
              checkSprite.velY = 0;
            }
          }
        }
        break;

      case 4:
        // Left tests the cell at the next x with the same offsets as moveAndEat.
        if( openDirsFull[(((checkSprite.posX + checkSprite.velX + 3072) >> 10) + (((checkSprite.posY+1024) >> 10) << 5))] == 0 ) {
          checkSprite.posX &= ~0x3FF;
          checkSprite.velX = 0;
        }
        break;

      case 8:
        // Mirrors the down case: +3 selects the cell to the right, +4 the one after it.
        x = ((checkSprite.posX >> 8) + 4) >> 2;
        y = ((checkSprite.posY >> 8) + 5) >> 2;
        if(openDirsFull[x + (y << 5) + 3] == 0) {
          checkSprite.posX &= ~0x3FF;
          checkSprite.velX = 0;
        } else {
          if(openDirsFull[x + (y << 5) + 4] == 0) {
            if(1024 - (checkSprite.posX & 0x3FF) < checkSprite.velX) {
              checkSprite.posX += 1024;
              checkSprite.posX &= ~0x3FF;
              checkSprite.velX = 0;
            }
          }
        }
        break;
    }
  }

  /**
   * Maps game actions to direction bits in state.pacman.requestedDir, with FIRE giving down; it
   * only records the request, and other keys are ignored.
   */
  public void keyPressed(int keyCode) {

    switch (getGameAction(keyCode)) {

      // pacman is always following player input
      case UP:
        state.pacman.requestedDir = 1;
        break;
      case DOWN:
        state.pacman.requestedDir = 2;
        break;
      case LEFT:
        state.pacman.requestedDir = 4;
        break;
      case RIGHT:
        state.pacman.requestedDir = 8;
        break;
      case FIRE:
        // fire acts like down
        state.pacman.requestedDir = 2;
        break;
    }
  }
}
