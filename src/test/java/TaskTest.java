/*
 * Checks each squirrel task on level 0 by restarting the level, waiting for its first squirrel to
 * stand at y 69, and giving it the task of a number key through the selector. task(), give() and
 * climbOver() share the slot held in s: task() sets it, and the wait conditions read it. give()
 * also asserts that the task spent one charge and cleared the selection. The name order puts
 * withNoGround... last, which it needs.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 0, restarted for each task: the first squirrel walks right towards the diggable wall. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaskTest {
  /**
   * Slot of the current test's first squirrel; the anonymous Cond classes read it, so it is a
   * static field and not a local.
   */
  static int s;

  @BeforeClass
  public static void start() {
    Emu.start();
    Emu.newGame();
  }

  /** Restarts the level and gives its first squirrel the task of the key. */
  private static void task(int key) {
    Emu.restartLevel();
    Emu.waitFor("a squirrel", 5000, new Emu.Cond() { public boolean ok() { return Emu.squirrels() > 0; } });
    s = Emu.firstSquirrel();
    // Feet at y 69 mean the squirrel stands on row 5; tasks are only given after that.
    Emu.waitFor("it to land", 5000, new Emu.Cond() { public boolean ok() { return Game.squirrelPosYPx[s] == 69; } });
    give(s, key);
  }

  /** Gives the task, which spends one of its charges. */
  private static void give(int squirrel, int key) {
    // Keys 1 to 6 map to ability slots 0 to 5 by subtracting KEY_NUM1; e.g. key 5 uses slot 4.
    int charges = Game.squirrelAbility[key - Canvas.KEY_NUM1];
    Emu.select(squirrel);
    Emu.key(key);
    assertEquals(-1, Game.selectedSquirrel);
    assertEquals(charges - 1, Game.squirrelAbility[key - Canvas.KEY_NUM1]);
  }

  /** Waits for the first squirrel to climb to the top of the wall and reach the floor beyond it. */
  private static void climbOver() {
    // First state 4, then y above 30 px, then x past 165 px with the feet back at 69.
    Emu.waitFor("the climb", 10000, new Emu.Cond() { public boolean ok() { return Game.squirrelState[s] == 4; } });
    Emu.waitFor("the top of the wall", 5000, new Emu.Cond() { public boolean ok() { return Game.squirrelPosYPx[s] < 30; } });
    Emu.waitFor("the floor past the wall", 10000, new Emu.Cond() {
      public boolean ok() { return Game.squirrelPosXPx[s] > 165 && Game.squirrelPosYPx[s] == 69; }
    });
  }

  @Test
  public void climbTakesTheSquirrelUpAndOverTheWall() {
    task(Canvas.KEY_NUM4);
    assertEquals(4, Game.squirrelPState[s]);
    climbOver();
  }

  @Test
  public void tunnelRemovesTheWallTile() {
    task(Canvas.KEY_NUM6);
    Emu.waitFor("the tunnel", 20000, new Emu.Cond() {
      // (10, 4) is the wall cell that PlayTest sees loaded as 1; the tunnel clears both its
      // collision and its foreground tile, while (10, 3) above it stays solid.
      public boolean ok() { return Game.collisions[10][4] == 0 && Emu.game.layerFore[10][4] == 0; }
    });
    assertEquals(0, Emu.game.layerFore[10][4]);
    assertEquals(1, Game.collisions[10][3]);
  }

  @Test
  public void digRemovesGroundDownToSolidRock() {
    task(Canvas.KEY_NUM5);
    assertEquals(5, Game.squirrelState[s]);
    // Column from pixel x / 14, as in SaveTest.
    final int col = Game.squirrelPosXPx[s] / 14;
    Emu.waitFor("the end of the dig", 10000, new Emu.Cond() { public boolean ok() { return Game.squirrelState[s] == 0; } });
    assertEquals(0, Game.collisions[col][5]);
    assertEquals(0, Emu.game.layerFore[col][5]);
    // Row 6 keeps its value of 2 while row 5 is dug, and the squirrel ends below y 69.
    assertEquals(2, Game.collisions[col][6]);
    assertTrue(Game.squirrelPosYPx[s] > 69);
  }

  @Test
  public void blockerTurnsTheOthers() {
    task(Canvas.KEY_NUM3);
    Emu.waitFor("the blocker", 3000, new Emu.Cond() {
      public boolean ok() { return Game.intsInArray(Game.actionX) == 2; }
    });
    // The blocker takes action slot 78, next to the level's own action in 79, which makes the two
    // live actions.
    final int b = 78;
    assertEquals('$', Game.actionType[b]);
    Emu.waitFor("another squirrel", 5000, new Emu.Cond() { public boolean ok() { return Emu.squirrels() > 1; } });
    // The slot just above the first free one is the newest squirrel, as slots fill from the top
    // down.
    final int other = Game.getFreeSquirrelIdx() + 1;
    assertTrue(other != s);
    Emu.waitFor("it to turn", 10000, new Emu.Cond() { public boolean ok() { return Game.squirrelDir[other] == 0; } });
    // It turned while still to the left of the blocker.
    assertTrue(Game.squirrelPosXPx[other] < Game.actionX[b]);
  }

  @Test
  public void bridgeSpansThePit() {
    task(Canvas.KEY_NUM4);
    climbOver();
    give(s, Canvas.KEY_NUM2);
    // Cells 15 and 16 of row 5 are the pit past the wall; the bridge fills both with 4.
    Emu.waitFor("the bridge", 10000, new Emu.Cond() { public boolean ok() { return Game.collisions[16][5] == 4; } });
    assertEquals(4, Game.collisions[15][5]);
  }

  @Test
  public void ropeLetsTheSquirrelDownTheLedge() {
    task(Canvas.KEY_NUM4);
    climbOver();
    give(s, Canvas.KEY_NUM1);
    Emu.waitFor("the bottom of the pit", 15000, new Emu.Cond() { public boolean ok() { return Game.squirrelPosYPx[s] > 110; } });
    // In the pit, squirrelObject points to the '#' action it hangs on.
    assertEquals('#', Game.actionType[Game.squirrelObject[s]]);
  }

  @Test
  public void aTaskWithNoChargeLeftChangesNothing() {
    task(Canvas.KEY_NUM3);
    Emu.waitFor("the blocker", 3000, new Emu.Cond() { public boolean ok() { return Game.squirrelState[s] == 0; } });
    // A second blocker spends the last of the two charges that level 0 gives each task.
    give(s, Canvas.KEY_NUM3);
    Emu.waitFor("the blocker", 3000, new Emu.Cond() { public boolean ok() { return Game.squirrelState[s] == 0; } });
    assertEquals(0, Game.squirrelAbility[2]);
    Emu.select(s);
    Emu.key(Canvas.KEY_NUM3);
    // With no charge left, key 3 leaves the squirrel's state unchanged and keeps it selected.
    assertEquals(0, Game.squirrelState[s]);
    assertEquals(0, Game.squirrelAbility[2]);
    assertEquals(s, Game.selectedSquirrel);
  }

  /** Last, since no squirrel may be left for a restart: one digs into a hole and falls out, one digs out. */
  @Test
  public void withNoGroundBelowASquirrelFallsOrDigsOutOfTheLevel() {
    task(Canvas.KEY_NUM5);
    final int col = Game.squirrelPosXPx[s] / 14;
    // Rows 6 to 9 below it are cleared, down to the last row of the 10-row level.
    for (int y = 6; y < 10; y++) Game.modifyCollision(col, y, (byte) 0);
    Emu.waitFor("it to dig through the ground", 10000, new Emu.Cond() { public boolean ok() { return Game.squirrelPosYPx[s] > 84; } });
    // 84 px is the top of row 6 (6 * 14), past the dug row 5, which is then made solid again above
    // the falling squirrel.
    Game.modifyCollision(col, 5, (byte) 1);
    Emu.waitFor("the faller to leave", 5000, new Emu.Cond() { public boolean ok() { return Game.squirrelPosX[s] == -1979; } });
    Emu.waitFor("another squirrel to land", 5000, new Emu.Cond() {
      public boolean ok() { return Emu.firstSquirrel() != -1 && Game.squirrelPosYPx[Emu.firstSquirrel()] == 69; }
    });
    give(s = Emu.firstSquirrel(), Canvas.KEY_NUM5);
    final int col2 = Game.squirrelPosXPx[s] / 14;
    // This time rows 6 to 9 are made solid, so this squirrel has to dig through them to leave the
    // level; fast time shortens the wait.
    for (int y = 6; y < 10; y++) Game.modifyCollision(col2, y, (byte) 1);
    Emu.key(Canvas.KEY_STAR);
    Emu.waitFor("the digger to leave", 15000, new Emu.Cond() { public boolean ok() { return Game.squirrelPosX[s] == -1979; } });
  }
}
