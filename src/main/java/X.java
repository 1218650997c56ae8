/*
 * The MIDlet entry point creates one Game screen, loads a shared image and shows the screen.
 * quitApp resets Game state and tells the platform the MIDlet is finished.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class X extends MIDlet {
  static X         singleton;
  static Game game = null;

  public X() {
    singleton = this;
  }
  
  public void startApp() {
    // A later startApp reuses the existing game.
    if ( game==null ) {
      game = new Game();

      // load common resources
      try {
        Game.img = Image.createImage("/l.png");
      } catch (Throwable e) {
      } 

    }
    Display.getDisplay(singleton).setCurrent(game);
  }

  public void pauseApp() {
  }

  // Called to destroy MIDlet
  public void destroyApp(boolean isUnconditional) {
    Game.mode = 0;
    game=null;
  }

  static void quitApp() {
    singleton.destroyApp(true);  
    singleton.notifyDestroyed();
  }

}
