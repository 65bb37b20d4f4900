import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pacman, a ghost or the bonus: one 8 x 8 cell of the sprite sheet, at column frame and row
 * sheetRow (the row faces right 0, left 1, up 2, down 3). GameCanvas moves and steers it;
 * positions have 8 fraction bits, as there.
 */
public class Sprite {

  /**
   * Screen point of maze pixel (0, 0), set with the camera.
   */
  static int originX, originY;

  int   posX, posY, velX, velY, id, state, frame, dir, requestedDir,
        turnDelay, sheetRow, waitTimer, ruleIndex,
        firstFrame, lastFrame, frameStep;

  boolean  active, loop;

  Image sheet;

  Sprite(int initId, Image initSheet) {
    id = initId;
    sheet = initSheet;
    reset();
  }

  public void reset() {
    posX = posY = velX = velY = 0;
    state = frame = sheetRow = turnDelay = waitTimer = ruleIndex = frameStep = 0;
    // -1 is no direction: the keys and the cage exit set one.
    dir = requestedDir = -1;
    active = false;
  }

  public void setTile( int row, int column ) {
    sheetRow = row;
    frame = column;
  }

  public void setPosition( int x, int y ) {
    posX = x << 8;
    posY = y << 8;
  }

  public void setVelocity( int x, int y ) {
    velX = x;
    velY = y;
  }

  /**
   * The frames advance() steps at a time; reset() leaves 0, a still sprite.
   */
  public void setMode( int step ) {
    frameStep = step;
  }

  public void start( int first, int last, boolean repeat ) {
    firstFrame = first;
    lastFrame = last;
    loop = repeat;
    frame = first;
  }

  public void advance() {
    frame += frameStep;
    if(frame > lastFrame) {
      frame = loop ? firstFrame : lastFrame;
    }
  }

  public void paint( Graphics g ) {
    int x = originX + (posX >> 8);
    int y = originY + (posY >> 8);

    // The sheet is offset so that only the cell shows through the clip.
    g.setClip( x, y, 8, 8 );
    g.drawImage( sheet, x - (frame << 3), y - (sheetRow << 3), Graphics.LEFT | Graphics.TOP );
  }
}
