import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: holds the game state that GameCanvas reads and writes, and runs the frames. The
 * canvas moves, steers and feeds the sprites in mode 1; what changes the mode is here. Modes: 11
 * the opening message, 6 the title or game over with the high score box, 3 get ready, 1 play, 4
 * pacman caught, 2 maze cleared. phase counts the frames of the current mode.
 */
public class Pman extends MIDlet implements Runnable {

  int   score, highScore, lives, level, stage, mode, phase,
        lastScore, lastLives, ghostPoints;

  boolean  newHighScore, extraLifeGiven;

  /**
   * Pacman is ghosts[0] and the bonus ghosts[5], so that the canvas moves and places them by id.
   */
  Sprite[] ghosts = new Sprite[6];
  Sprite pacman, bonus;

  /**
   * Points of the bonus, by its sheet row.
   */
  int[] bonusPoints = { 100, 300, 500, 700 };

  GameCanvas canvas;

  /**
   * The frame thread runs while it is this field.
   */
  Thread thread;

  public void startApp() {

    // startApp comes again after pauseApp, which keeps the game as it is.
    if(canvas == null) {
      canvas = new GameCanvas( Display.getDisplay(this), this );

      for(int id = 0; id < 6; id++) {
        ghosts[id] = new Sprite( id, canvas.spriteSheet );
      }
      pacman = ghosts[0];
      bonus = ghosts[5];

      try {
        RecordStore scoreStore = RecordStore.openRecordStore( "score", true );
        if(scoreStore.getNumRecords() > 0) {
          highScore = Integer.parseInt( new String( scoreStore.getRecord(1) ) );
        }
        scoreStore.closeRecordStore();
      } catch (Exception e) {}

      setMode( 11 );
    }

    Display.getDisplay(this).setCurrent( canvas );
    thread = new Thread( this );
    thread.start();
  }

  public void pauseApp() {
    thread = null;
  }

  public void destroyApp( boolean unconditional ) {
    thread = null;
  }

  public void run() {

    // 50 ms a frame, less the time the frame took.
    while(thread == Thread.currentThread()) {
      long frameStart = System.currentTimeMillis();
      frame();
      long rest = 50 - (System.currentTimeMillis() - frameStart);
      try {
        Thread.sleep( rest > 0 ? rest : 1 );
      } catch (InterruptedException e) {}
    }
  }

  void setMode( int newMode ) {
    mode = newMode;
    phase = 0;
  }

  /**
   * One frame: the canvas paints (and in mode 1 moves everything), then the mode's own work.
   */
  void frame() {

    canvas.repaint();
    canvas.serviceRepaints();
    phase++;

    switch(mode) {

      case 11:
        if(phase > 40) {
          canvas.reloadMessageImage();
          showHighScore();
        }
        break;

      case 6:
        // Keys count once the high score box is drawn at phase 50.
        if(phase > 50 && pacman.requestedDir != -1) {
          score = 0;
          lives = 3;
          level = 1;
          stage = 0;
          newHighScore = extraLifeGiven = false;
          canvas.buildMaze();
          setMode( 3 );
        }
        break;

      case 3:
        if(phase > 40) {
          setMode( 1 );
        }
        break;

      case 1:
        for(int id = 1; id < 5; id++) {
          Sprite ghost = ghosts[id];
          if(ghost.active && meets( ghost )) {
            if(ghost.state == 0) {
              setMode( 4 );
              return;
            }
            if(ghost.state == 1) {
              eatGhost( ghost );
            }
          }
          // The frightened frame blinks once the power is nearly gone.
          if(ghost.state == 1) {
            ghost.frame = canvas.blinkOn ? 11 : 10;
          }
        }

        if(bonus.active && meets( bonus )) {
          score += bonusPoints[bonus.sheetRow];
          canvas.showPopup( 0, 4 + bonus.sheetRow, 20 );
          bonus.active = false;
        }
        break;

      case 2:
      case 4:
        // Small screens slide the score box in from above, to the middle of the view.
        canvas.drawScoreBox( Math.min( phase * 4 - 50, (canvas.viewHeight - 50) >> 1 ) );

        if(phase > 50) {
          canvas.drawScoreBox( -50 );

          if(mode == 2) {
            stage++;
            level++;
            canvas.buildMaze();
            setMode( 3 );
          } else if(--lives > 0) {
            canvas.resetPositions();
            setMode( 3 );
          } else {
            gameOver();
          }
        }
        break;
    }
  }

  /**
   * Closer than a tile to pacman on both axes.
   */
  boolean meets( Sprite other ) {
    return Math.abs( other.posX - pacman.posX ) < 1024 && Math.abs( other.posY - pacman.posY ) < 1024;
  }

  void eatGhost( Sprite ghost ) {

    score += ghostPoints;

    // Popup rows 0 to 3 show 200 to 1600.
    int popupRow = 0;
    while((200 << popupRow) < ghostPoints) {
      popupRow++;
    }
    canvas.showPopupAt( 0, popupRow, 20, ghost.posX >> 8, ghost.posY >> 8 );

    ghostPoints <<= 1;
    // Returning: the canvas steers it home to the cage.
    ghost.state = 2;
  }

  void gameOver() {

    // drawScore raises the high score on large screens only.
    if(score > highScore) {
      highScore = score;
      newHighScore = true;
    }

    if(newHighScore) {
      try {
        RecordStore scoreStore = RecordStore.openRecordStore( "score", true );
        byte[] record = ("" + highScore).getBytes();
        if(scoreStore.getNumRecords() > 0) {
          scoreStore.setRecord( 1, record, 0, record.length );
        } else {
          scoreStore.addRecord( record, 0, record.length );
        }
        scoreStore.closeRecordStore();
      } catch (Exception e) {}
    }

    showHighScore();
  }

  /**
   * The message image, then the high score box; a key there starts a game.
   */
  void showHighScore() {
    setMode( 6 );
    canvas.firstFrame = true;
    pacman.requestedDir = -1;
  }
}
