import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Starts the game the way a phone does, through the launcher MIDlet in MicroEmulator's headless
 * mode, and presses its keys. Game's state is static, so each test class runs in its own JVM.
 */
class Emu {
  static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  static final int FIRE = Canvas.KEY_NUM5;
  static Game game;
  static Display display;
  /** The modes the game went through until its main menu, e.g. "1 17 0 3". */
  static String modesSeen = "";

  static void start() {
    System.setProperty("java.awt.headless", "true");
    new Thread(new Runnable() {
      public void run() {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Launcher"});
      }
    }).start();
    int last = -1;
    long end = System.currentTimeMillis() + 30000;
    while (last != 3 && System.currentTimeMillis() < end) {
      if (X.game != null && Game.mode != last) modesSeen += (last = Game.mode) + " ";
      sleep(1);
    }
    waitMode(3, 0);
    game = X.game;
    display = Display.getDisplay(X.singleton);
  }

  /**
   * Holds the key for some passes of the game loop, as a player's press does. The key
   * events go through the display's event queue, one at a time with its paints, as on a phone.
   */
  static void key(final int code) {
    onEventThread(new Runnable() { public void run() { game.keyPressed(code); } });
    sleep(150);
    onEventThread(new Runnable() { public void run() { game.keyReleased(code); } });
    sleep(60);
  }

  static void onEventThread(final Runnable r) {
    final boolean[] done = {false};
    display.callSerially(new Runnable() {
      public void run() {
        try { r.run(); } finally { synchronized (done) { done[0] = true; done.notifyAll(); } }
      }
    });
    synchronized (done) {
      while (!done[0]) {
        try { done.wait(); } catch (InterruptedException e) { throw new RuntimeException(e); }
      }
    }
  }

  interface Cond { boolean ok(); }

  static void waitFor(String what, long ms, Cond c) {
    long end = System.currentTimeMillis() + ms;
    while (!c.ok()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      sleep(10);
    }
  }

  static void waitMode(final int mode, long ms) {
    waitFor("mode " + mode + " (now " + Game.mode + ")", ms, new Cond() { public boolean ok() { return Game.mode == mode; } });
  }

  static void sleep(long ms) {
    try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
  }

  /** From the main menu: New game, past "press 5", with the level's hint closed. */
  static void newGame() {
    while (Game.selectedMenuItem != 1) key(RIGHT);
    key(FIRE);
    waitMode(14, 10000);
    key(FIRE);
    waitMode(5, 2000);
    if (Game.hintVisible) key(FIRE);
  }

  /** In-game menu, Restart level, and play from the start of the level with its hint closed. */
  static void restartLevel() {
    key(SOFT_LEFT);
    waitMode(4, 2000);
    key(RIGHT);
    key(FIRE);
    waitMode(14, 10000);
    key(FIRE);
    waitMode(5, 2000);
    if (Game.hintVisible) key(FIRE);
  }

  static int squirrels() {
    return Game.getActiveSquirrels();
  }

  /** The first live squirrel slot from the top, as the game fills them; -1 for none. */
  static int firstSquirrel() {
    for (int i = Game.squirrelPosX.length - 1; i >= 0; i--) if (Game.squirrelPosX[i] != -1979) return i;
    return -1;
  }

  /** Places the selector on squirrel s and presses fire, as a player selects it. */
  static void select(final int s) {
    for (int tries = 0; tries < 30 && Game.selectedSquirrel != s; tries++) {
      if (Game.selectedSquirrel != -1) key(Canvas.KEY_NUM0);
      Game.selectorPosX = Game.squirrelPosXPx[s] - 10;
      Game.selectorPosY = Game.squirrelPosYPx[s] - 17;
      key(FIRE);
    }
    if (Game.selectedSquirrel != s) throw new AssertionError("could not select squirrel " + s);
  }
}
