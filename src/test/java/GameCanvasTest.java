import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The canvas rules that a game rests on, in a game booted as PmanTest boots it.
 */
public class GameCanvasTest {

  @Test
  public void loadResourceCutsPiecesByTheOffsetTable() throws Exception {
    GameCanvas canvas = PmanTest.boot( "org/microemu/device/default/device.xml" ).canvas;

    assertEquals( 1, canvas.loadResource( 0, -1 )[0] );
    assertEquals( 6, canvas.loadResource( 1, -1 )[0] );
    assertEquals( 248, canvas.loadResource( 0, 0 ).length );

    // Each piece of /1 is one whole PNG: its signature first, the IEND chunk's CRC last.
    for(int piece = 0; piece < 6; piece++) {
      byte[] image = canvas.loadResource( 1, piece );
      assertEquals( (byte) 0x89, image[0] );
      assertEquals( 'P', image[1] );
      assertEquals( (byte) 0x82, image[image.length - 1] );
      assertEquals( 'D', image[image.length - 5] );
    }
  }

  @Test
  public void buildMazeCountsPelletsAndMarksJunctions() throws Exception {
    GameCanvas canvas = PmanTest.play().canvas;

    assertEquals( 252, canvas.pelletsLeft );
    // Row 4, column 7 and its mirror 24 cross; row 1, column 5 runs straight; row 1, column 3
    // turns down and right. Tiles are row * 32 + column.
    assertEquals( 0xF, canvas.openDirs[(4 << 5) + 7] );
    assertEquals( 0xF, canvas.openDirs[(4 << 5) + 24] );
    assertEquals( 0, canvas.openDirs[(1 << 5) + 5] );
    assertEquals( 0xC, canvas.openDirsFull[(1 << 5) + 5] );
    assertEquals( 0xA, canvas.openDirs[(1 << 5) + 3] );
    assertEquals( 0, canvas.openDirsFull[0] );
  }

  @Test
  public void turnWaitsForAnOpenTile() throws Exception {
    Pman pman = PmanTest.play();
    // Pacman runs left on row 23, where up first opens at column 11, x 32.
    PmanTest.key( pman, Canvas.UP );

    while(pman.pacman.velY == 0) {
      assertEquals( 1, pman.pacman.requestedDir );
      pman.frame();
    }
    assertEquals( 32, pman.pacman.posX >> 8 );
    assertEquals( 1, pman.pacman.dir );
    assertEquals( -1, pman.pacman.requestedDir );
  }

  @Test
  public void ghostStopsAtTheWallWhenItReachesTheTileBeforeIt() throws Exception {
    GameCanvas canvas = PmanTest.play().canvas;
    Sprite ghost = canvas.state.ghosts[1];
    // Down column 3 from y 24, where row 8 is the last open row, and right along row 1 from x 96,
    // where column 28 is the last open column: a whole tile is left, more than this frame's 456.
    ghost.dir = 2;
    ghost.setPosition( 0, 24 );
    ghost.setVelocity( 0, 456 );
    canvas.checkWall( ghost );
    assertEquals( 24 << 8, ghost.posY );
    assertEquals( 456, ghost.velY );

    ghost.dir = 8;
    ghost.setPosition( 96, 0 );
    ghost.setVelocity( 456, 0 );
    canvas.checkWall( ghost );
    assertEquals( 96 << 8, ghost.posX );
    assertEquals( 456, ghost.velX );

    // With 256 left, this frame reaches the tile: it stops there.
    ghost.posX += 3 << 8;
    canvas.checkWall( ghost );
    assertEquals( 100 << 8, ghost.posX );
    assertEquals( 0, ghost.velX );
  }

  @Test
  public void tunnelWrapsPacmanToTheOtherSide() throws Exception {
    Pman pman = PmanTest.play();
    // The tunnel row 14 at y 52, running left from the left edge.
    pman.pacman.setPosition( 0, 52 );
    PmanTest.frames( pman, 4 );

    assertEquals( 100, pman.pacman.posX >> 8 );
  }
}
