/*
 * Tests that boot the game, then step frames one at a time and check mode changes, scoring, lives,
 * the stored high score and the small-screen camera. Every test follows the same path: boot stops
 * the frame thread, play walks the opening and the title into mode 1, and frames, untilMode and
 * key then drive the game from the test thread. The "score" record store is shared with Pman,
 * which reads it at boot and writes it at game over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the MIDlet in MicroEmulator's Headless runner as a phone would, stops its frame thread
 * and drives the frames with Pman.frame(), the body of that thread's loop.
 */
public class PmanTest {

  static final String SMALL_PHONE = "org/microemu/device/default/small.xml";

  static Pman boot( String device ) throws Exception {
    Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "--device", device, "Pman" } );
    Pman pman = (Pman) MIDletBridge.getCurrentMIDlet();
    // Taken before pauseApp nulls the field. The join waits until run sees the change and returns,
    // so from here on only the test calls frame().
    Thread frameThread = pman.thread;
    pman.pauseApp();
    frameThread.join();
    return pman;
  }

  /**
   * Through the opening and the title to the first frame of play.
   */
  static Pman play( String device ) throws Exception {
    Pman pman = boot( device );
    assertEquals( 11, pman.mode );
    untilMode( pman, 6 );
    // Entering mode 6 sets phase to 0, and the title takes keys only at phase > 50. After these 50
    // frames phase is 50, so the frame after the key reaches 51 and starts the game.
    frames( pman, 50 );
    // The title starts a game on pacman.requestedDir != -1, which showHighScore left at -1.
    key( pman, Canvas.FIRE );
    untilMode( pman, 1 );
    return pman;
  }

  static Pman play() throws Exception {
    return play( "org/microemu/device/default/device.xml" );
  }

  static void key( Pman pman, int gameAction ) {
    pman.canvas.keyPressed( pman.canvas.getKeyCode( gameAction ) );
  }

  static void frames( Pman pman, int count ) {
    for(int frame = 0; frame < count; frame++) {
      pman.frame();
    }
  }

  /**
   * Frames until the mode is reached, failing when it is not within 1000.
   */
  static void untilMode( Pman pman, int mode ) {
    // The 1000 bound turns a mode that is never reached into an assertion failure instead of an
    // endless loop.
    for(int frame = 0; frame < 1000 && pman.mode != mode; frame++) {
      pman.frame();
    }
    assertEquals( mode, pman.mode );
  }

  static void onPacman( Pman pman, Sprite ghost ) {
    // Same position, so meets() holds: 0 is under 1024 on both axes.
    ghost.posX = pman.pacman.posX;
    ghost.posY = pman.pacman.posY;
  }

  static String storedHighScore() throws Exception {
    RecordStore store = RecordStore.openRecordStore( "score", true );
    // null means no record was ever added; any stored value comes back as the digits gameOver
    // wrote.
    String stored = store.getNumRecords() > 0 ? new String( store.getRecord(1) ) : null;
    store.closeRecordStore();
    return stored;
  }

  @Test
  public void keyOnTitleStartsAGameWherePacmanEatsPellets() throws Exception {
    Pman pman = play();

    assertEquals( 3, pman.lives );
    assertEquals( 1, pman.level );
    int pellets = pman.canvas.pelletsLeft;
    frames( pman, 30 );

    assertTrue( pman.pacman.posX < 52 << 8 );
    assertTrue( pman.canvas.pelletsLeft < pellets );
    // Every pellet eaten in these 30 frames is worth 10, and nothing else scored.
    assertEquals( 10 * (pellets - pman.canvas.pelletsLeft), pman.score );
  }

  @Test
  public void caughtLosesALifeAndPlayResumesFromTheStart() throws Exception {
    Pman pman = play();
    frames( pman, 10 );
    onPacman( pman, pman.ghosts[1] );
    pman.frame();
    // A state-0 ghost that meets pacman switches to mode 4 in that same frame.
    assertEquals( 4, pman.mode );

    untilMode( pman, 3 );
    // The lost life is taken once mode 4 passes phase 50. resetPositions puts pacman back at 52,
    // 88.
    assertEquals( 2, pman.lives );
    assertEquals( 52 << 8, pman.pacman.posX );
    assertEquals( 88 << 8, pman.pacman.posY );
    untilMode( pman, 1 );
  }

  @Test
  public void lastLifeEndsOnTheHighScoreBoxWithTheHighScoreStored() throws Exception {
    // The small phone, where drawScore does not raise the high score during play.
    Pman pman = play( SMALL_PHONE );
    // With one life, --lives reaches 0 and gameOver runs. 1230 is above the high score, so the
    // record is written.
    pman.lives = 1;
    pman.score = 1230;
    onPacman( pman, pman.ghosts[1] );

    untilMode( pman, 6 );
    // Pellets eaten before the catch may add to 1230.
    assertTrue( pman.score >= 1230 );
    assertEquals( pman.score, pman.highScore );
    assertEquals( "" + pman.score, storedHighScore() );

    frames( pman, 50 );
    key( pman, Canvas.LEFT );
    pman.frame();
    assertEquals( 3, pman.mode );
    assertEquals( 0, pman.score );
    assertEquals( 3, pman.lives );
  }

  @Test
  public void scoreBelowTheHighScoreLeavesItAndTheRecordAlone() throws Exception {
    Pman pman = play();
    // Above any score this game reaches, so newHighScore stays false and gameOver writes nothing.
    pman.highScore = 5000;
    pman.lives = 1;
    onPacman( pman, pman.ghosts[1] );

    untilMode( pman, 6 );
    assertEquals( 5000, pman.highScore );
    assertEquals( null, storedHighScore() );
  }

  @Test
  public void frightenedGhostsScoreDoublingPointsAndGoHome() throws Exception {
    Pman pman = play();
    Sprite first = pman.ghosts[1], second = pman.ghosts[2];
    // Out of the door, as the cage lets it go.
    second.setPosition( 50, 40 );
    second.dir = 4;
    second.state = 0;
    // Onto the power pellet at column 3 of pacman's row; the wall then stops him.
    pman.pacman.setPosition( 4, 88 );
    frames( pman, 3 );
    assertEquals( 1, first.state );
    assertEquals( 1, second.state );

    int score = pman.score;
    onPacman( pman, first );
    pman.frame();
    // The first ghost eaten gives ghostPoints, which gameOver does not touch. 200 here, then
    // doubled to 400.
    assertEquals( score + 200, pman.score );
    assertEquals( 2, first.state );
    assertEquals( 53, pman.canvas.popupBaseY );

    onPacman( pman, second );
    pman.frame();
    assertEquals( score + 600, pman.score );
    // The popup base moves 8 per sheet row. 400 needs one loop step (200 < 400), so row 1 gives 53
    // + 8 = 61.
    assertEquals( 61, pman.canvas.popupBaseY );

    for(int frame = 0; frame < 1000 && first.state == 2; frame++) {
      pman.frame();
    }
    assertEquals( 5, first.state );
  }

  @Test
  public void returningOrCagedGhostMeetsNothing() throws Exception {
    Pman pman = play();
    // frame() handles only state 0, which catches pacman, and state 1, which is eaten. The
    // returning ghost and the caged ghosts[3] are passed over.
    pman.ghosts[1].state = 2;
    onPacman( pman, pman.ghosts[1] );
    onPacman( pman, pman.ghosts[3] );
    pman.frame();

    assertEquals( 1, pman.mode );
    assertEquals( 3, pman.lives );
    assertEquals( 3, pman.ghosts[3].state );
    assertEquals( 0, pman.canvas.popupTimer );
  }

  @Test
  public void lastPelletLeadsToTheNextStage() throws Exception {
    Pman pman = play();
    // The next pellet eaten clears the maze and brings mode 2.
    pman.canvas.pelletsLeft = 1;
    untilMode( pman, 2 );

    untilMode( pman, 3 );
    assertEquals( 1, pman.stage );
    assertEquals( 2, pman.level );
    // buildMaze for the new stage stocks the full 252 pellets again.
    assertEquals( 252, pman.canvas.pelletsLeft );
    untilMode( pman, 1 );
  }

  @Test
  public void activeBonusScoresItsPointsOnceAndGoes() throws Exception {
    Pman pman = play();
    pman.bonus.active = true;
    // The bonus spot, on a row without pellets.
    pman.pacman.setPosition( 52, 64 );
    int score = pman.score;
    pman.frame();

    assertEquals( score + 100, pman.score );
    assertFalse( pman.bonus.active );
    assertEquals( (4 << 3) + 53, pman.canvas.popupBaseY );
    // Inactive after the first hit, so the bonus is not scored again.
    frames( pman, 10 );
    assertEquals( score + 100, pman.score );
  }

  @Test
  public void frightenedFrameFollowsTheBlink() throws Exception {
    Pman pman = play();
    Sprite ghost = pman.ghosts[1];
    ghost.state = 1;
    pman.canvas.powerTimer = 20;
    boolean blinked = false;

    while(pman.canvas.powerTimer > 1) {
      pman.frame();
      // Mode 1 sets the frightened frame from blinkOn right after the paint of that frame.
      assertEquals( pman.canvas.blinkOn ? 11 : 10, ghost.frame );
      blinked |= pman.canvas.blinkOn;
    }
    assertTrue( blinked );
    pman.frame();
    assertEquals( 0, ghost.state );
    assertEquals( 6, ghost.frame );
  }

  @Test
  public void passing20000GivesOneLifeOnce() throws Exception {
    Pman pman = play();
    // Pellets eaten in the next frames cross 20000. The following frames must not add a second
    // life.
    pman.score = 19990;
    frames( pman, 20 );
    assertTrue( pman.score > 20000 );
    assertEquals( 4, pman.lives );

    frames( pman, 20 );
    assertEquals( 4, pman.lives );
  }

  @Test
  public void smallMonochromePhoneFollowsPacmanAndShowsTheScoreBox() throws Exception {
    Pman pman = play( SMALL_PHONE );
    // Message resource 3, the monochrome one for small screens.
    assertFalse( pman.canvas.display.isColor() );
    assertEquals( 96, pman.canvas.messageImage.getWidth() );
    assertEquals( 64, pman.canvas.messageImage.getHeight() );

    int cameraX = pman.canvas.cameraX;
    frames( pman, 10 );
    assertTrue( pman.canvas.cameraX < cameraX );
    // Sprite.originX follows the camera: it stays cameraX's negation plus 1.
    assertEquals( -pman.canvas.cameraX + 1, Sprite.originX );

    onPacman( pman, pman.ghosts[1] );
    frames( pman, 20 );
    assertEquals( 4, pman.mode );
    // The box slides down as phase * 4 - 50, so at phase 19 it is at 26, above -50.
    assertTrue( pman.canvas.scoreBoxY > -50 );
    untilMode( pman, 3 );
    // Past phase 50 the box is drawn at -50 again, out of view.
    assertEquals( -50, pman.canvas.scoreBoxY );
  }
}
