/*
 * Plays level 0 and then level 1 through the emulator, each test picking up the state the one
 * before left, so the a_ to f_ name order is needed. It checks the loaded level data, the clock
 * held by the hint and then running at 40 ms a pass, the spawning and walking of squirrels, the
 * selector keys, the end of a level with no squirrel left, and a level failed by time. The waits
 * poll Game's static fields from the test thread.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game of level 0 and 1, played in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

  @BeforeClass
  public static void start() {
    Emu.start();
  }

  @Test
  public void a_newGameLoadsLevel0AndShowsItsHint() {
    // Fire on the main menu, whose selected item is New game (item 1), starts level 0.
    Emu.key(Emu.FIRE);
    Emu.waitMode(14, 10000);
    assertEquals(0, Game.level);
    assertEquals(26, Game.levelWidth);
    assertEquals(10, Game.levelHeight);
    assertEquals(60000, Game.levelTime);
    assertEquals(3, Game.squirrelsToCreate);
    for (int i = 0; i < 6; i++) assertEquals(2, Game.squirrelAbility[i]);
    // Level 0 holds a single bonus, in slot 99, and a single action, in slot 79, which level 1
    // changes to type 21 in e_.
    assertEquals(1, Game.intsInArray(Game.bonusX));
    assertEquals(90, Game.bonusX[99]);
    assertEquals(1, Game.intsInArray(Game.actionX));
    assertEquals(20, Game.actionType[79]);
    assertEquals(1, Game.collisions[10][4]);
    assertEquals(2, Game.collisions[10][6]);
    assertTrue(Game.hintVisible);
    assertTrue(((String) Game.hintLines.elementAt(0)).startsWith("Squirrels"));
    Emu.key(Emu.FIRE);
    assertEquals(5, Game.mode);
    Emu.sleep(300);
    // 300 ms spans several passes, yet the open hint must keep the clock at its full 60000.
    assertEquals("the hint stops the clock", 60000, Game.levelTime);
    assertEquals(0, Emu.squirrels());
    Emu.key(Emu.FIRE);
    assertFalse(Game.hintVisible);
  }

  @Test
  public void b_aSquirrelOnTheBonusAddsItsCountToItsTask() {
    Emu.waitFor("the bonus to be taken", 10000, new Emu.Cond() {
      public boolean ok() { return Game.intsInArray(Game.bonusX) == 0; }
    });
    // The bonus raised the charges of task 0 from 2, like the other tasks, to 4.
    assertEquals(4, Game.squirrelAbility[0]);
    assertEquals(2, Game.squirrelAbility[1]);
  }

  @Test
  public void c_squirrelsSpawnAndWalkWhileTheClockRunsAt25PassesASecond() {
    int s = Emu.firstSquirrel();
    int x = Game.squirrelPosXPx[s];
    assertEquals("feet on the ground", 69, Game.squirrelPosYPx[s]);
    // At normal speed the clock loses about as many ms as pass on the wall; the * key toggles
    // fastTime, which doubles that.
    ratio(1.0);
    assertTrue(Game.squirrelPosXPx[s] != x);
    assertEquals(69, Game.squirrelPosYPx[s]);
    Emu.key(Canvas.KEY_STAR);
    assertTrue(Game.fastTime);
    ratio(2.0);
    Emu.key(Canvas.KEY_STAR);
    assertFalse(Game.fastTime);
    Emu.waitFor("every squirrel", 10000, new Emu.Cond() {
      public boolean ok() { return Game.squirrelsToCreate == 0; }
    });
    assertEquals(3, Emu.squirrels());
  }

  /** The level clock loses 40 ms a pass: its loss against wall time is about the given ratio. */
  private static void ratio(double expected) {
    long t0 = System.currentTimeMillis();
    int left = Game.levelTime;
    Emu.sleep(2000);
    // E.g. 2000 ms of wall time at 25 passes a second is 50 passes, and 50 * 40 = 2000 ms off the
    // clock, a ratio of 1.0. The bounds, 0.6 to 1.15 times the expected value, leave more room for
    // a slow host than for a fast one.
    double r = (left - Game.levelTime) / (double) (System.currentTimeMillis() - t0);
    assertTrue("ratio " + r, r > expected * 0.6 && r < expected * 1.15);
  }

  @Test
  public void d_theSelectorMovesSelectsAndDrops() {
    Game.selectorPosX = 60;
    Game.selectorPosY = 40;
    int[][] moves = { {Emu.RIGHT, 1, 0}, {Emu.LEFT, -1, 0}, {Emu.DOWN, 0, 1}, {Emu.UP, 0, -1},
        {Canvas.KEY_NUM3, 1, -1}, {Canvas.KEY_NUM7, -1, 1}, {Canvas.KEY_NUM9, 1, 1}, {Canvas.KEY_NUM1, -1, -1} };
    for (int[] m : moves) {
      int x = Game.selectorPosX, y = Game.selectorPosY;
      Emu.key(m[0]);
      Emu.sleep(200);
      // Only the sign of each axis's change is checked, since how far the selector moves depends
      // on how many passes ran while the key was held.
      assertEquals("key " + m[0], m[1], Integer.signum(Game.selectorPosX - x));
      assertEquals("key " + m[0], m[2], Integer.signum(Game.selectorPosY - y));
    }
    int s = Emu.firstSquirrel();
    // The same offsets of 10 and 17 that Emu.select uses put the selector over the squirrel.
    Game.selectorPosX = Game.squirrelPosXPx[s] - 10;
    Game.selectorPosY = Game.squirrelPosYPx[s] - 17;
    Emu.key(Emu.FIRE);
    s = Game.selectedSquirrel;
    assertTrue(s != -1);
    assertEquals(1, Game.squirrelSelected[s]);
    // The squirrel taken need not be slot s from firstSquirrel, only one within 20 px horizontally
    // of where the selector aims.
    assertTrue(Math.abs(Game.squirrelPosXPx[s] - Game.selectorPosX - 10) <= 20);
    Emu.key(Canvas.KEY_NUM0);
    assertEquals(-1, Game.selectedSquirrel);
    assertEquals(0, Game.squirrelSelected[s]);
  }

  @Test
  public void e_aSquirrelInTheTrapDiesAndTheLevelIsDoneWhenNoneIsLeft() {
    final int s = Emu.firstSquirrel();
    Emu.waitFor("a squirrel in the trap", 30000, new Emu.Cond() {
      // The wait also ends if the slot is already free, since the squirrel may die and be removed
      // between two polls.
      public boolean ok() { return Game.squirrelState[s] >= 9 || Game.squirrelPosX[s] == -1979; }
    });
    assertTrue(Game.squirrelPosXPx[s] < 30);
    Emu.waitFor("its slot to be freed", 5000, new Emu.Cond() {
      public boolean ok() { return Game.squirrelPosX[s] == -1979; }
    });
    // With no squirrel left, the level ends in mode 6 and the level number moves to 1; fire then
    // loads it.
    Emu.waitMode(6, 40000);
    assertEquals(1, Game.level);
    Emu.key(Emu.FIRE);
    Emu.waitMode(14, 10000);
    assertEquals(21, Game.actionType[79]);
  }

  @Test
  public void f_runningOutOfTimeFailsTheLevelAnd5RestartsIt() {
    Emu.key(Emu.FIRE);
    Emu.key(Emu.FIRE);
    assertFalse(Game.hintVisible);
    // 400 ms is about 10 passes at 40 ms each before time runs out and mode 16 shows the failed
    // level.
    Game.levelTime = 400;
    Emu.waitMode(16, 3000);
    Emu.key(Emu.FIRE);
    Emu.waitMode(14, 10000);
    assertEquals(1, Game.level);
    // Fire on the failure screen loads level 1 again with its full 60000 ms clock.
    assertEquals(60000, Game.levelTime);
  }
}
