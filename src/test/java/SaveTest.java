/*
 * Plays level 0 of a new game through the in-game menu, a save made by leaving to the main menu,
 * and Continue, then jumps to the last level to see the ending. The tests rest on each other in a_
 * to c_ order: b_ saves and continues the game that c_ plays on, and c_ checks that finishing
 * deletes the save. state() turns every live slot and the collision grid into one string, so the
 * game before the save and after the load can be compared as a whole.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu, a saved game and the ending, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

  @BeforeClass
  public static void start() {
    Emu.start();
    Emu.newGame();
  }

  @Test
  public void a_theInGameMenuContinuesAndRestartsTheLevel() {
    Emu.key(Emu.SOFT_RIGHT);
    assertEquals(4, Game.mode);
    Emu.key(Emu.FIRE);
    assertEquals(5, Game.mode);
    // hideNotify, called as the system does when the canvas is hidden, switches to the in-game
    // menu with Continue (item 0) selected.
    Emu.onEventThread(new Runnable() { public void run() { Emu.game.hideNotify(); } });
    assertEquals(4, Game.mode);
    assertEquals(0, Game.selectedMenuItem);
    Emu.key(Emu.FIRE);
    assertEquals(5, Game.mode);
    Emu.sleep(2000);
    int left = Game.levelTime;
    assertTrue(left < 60000);
    Emu.restartLevel();
    assertEquals(0, Game.level);
    // After 2 s of play the clock is below 60000, and the restart must give it back more time.
    assertTrue(Game.levelTime > left);
  }

  @Test
  public void b_mainMenuSavesAndContinueBringsTheGameBack() {
    Emu.waitFor("a squirrel on the ground", 10000, new Emu.Cond() {
      // Slot 29 is filled first and has landed once its feet are at y 69.
      public boolean ok() { return Game.squirrelPosX[29] != -1979 && Game.squirrelPosYPx[29] == 69; }
    });
    Emu.select(29);
    // Key 3, the blocker task in TaskTest, goes to squirrel 29.
    Emu.key(Canvas.KEY_NUM3);
    Emu.waitFor("two squirrels on the ground", 10000, new Emu.Cond() {
      public boolean ok() { return Emu.squirrels() == 2 && Game.squirrelPosYPx[28] == 69; }
    });
    final int s = 28;
    Emu.select(s);
    Emu.key(Canvas.KEY_NUM5);
    // Cells are 14 px wide, so pixel x / 14 is the squirrel's column; row 5, which starts at 70,
    // is the ground under feet at 69.
    final int col = Game.squirrelPosXPx[s] / 14;
    Emu.waitFor("a dug tile", 5000, new Emu.Cond() { public boolean ok() { return Game.collisions[col][5] == 0; } });
    // Selecting it again means the saved state includes a selected squirrel.
    Emu.select(s);
    // A bonus count set at run time must come back from the save.
    Game.bonusCount[99] = 7;
    Emu.key(Emu.SOFT_LEFT);
    assertEquals(4, Game.mode);
    String before = state();
    int time = Game.levelTime;
    // Left then fire leaves the in-game menu for the main menu (mode 3), which saves the game.
    Emu.key(Emu.LEFT);
    Emu.key(Emu.FIRE);
    Emu.waitMode(3, 5000);
    // With a save, Continue is item 0 and is selected; left wraps to Quit (4), and right comes
    // back.
    assertEquals("Continue is offered", 0, Game.selectedMenuItem);
    Emu.key(Emu.LEFT);
    assertEquals(4, Game.selectedMenuItem);
    Emu.key(Emu.RIGHT);
    assertEquals(0, Game.selectedMenuItem);
    Emu.key(Emu.FIRE);
    Emu.waitMode(14, 10000);
    // Continue restores the clock exactly, as well as every slot, the selection, the tasks and the
    // tiles.
    assertEquals(time, Game.levelTime);
    assertEquals(before, state());
    // The dug tile stays gone in the foreground layer too, not only in the collision grid.
    assertEquals(0, Emu.game.layerFore[col][5]);
  }

  /** Level, selection, squirrels and actions in their slots, bonuses and tiles. */
  private static String state() {
    List<String> parts = new ArrayList<String>();
    for (int i = 0; i < 30; i++) {
      if (Game.squirrelPosX[i] != -1979) {
        parts.add("squirrel " + i + " " + Game.squirrelPosXPx[i] + "," + Game.squirrelPosYPx[i] + " " + Game.squirrelPosX[i] + ","
            + Game.squirrelPosY[i] + " state " + Game.squirrelState[i] + " dir " + Game.squirrelDir[i] + " on " + Game.squirrelObject[i]);
      }
    }
    // 80 action slots and 100 bonus slots are scanned; -1979 in an X field marks an empty slot, as
    // Emu.firstSquirrel reads it.
    for (int i = 0; i < 80; i++) {
      if (Game.actionX[i] != -1979) parts.add("action " + i + " " + (int) Game.actionType[i] + " " + Game.actionX[i] + "," + Game.actionY[i]);
    }
    for (int i = 0; i < 100; i++) {
      if (Game.bonusX[i] != -1979) {
        parts.add("bonus " + (int) Game.bonusType[i] + "x" + (int) Game.bonusCount[i] + " " + Game.bonusX[i] + "," + Game.bonusY[i]);
      }
    }
    Collections.sort(parts);
    StringBuilder sb = new StringBuilder("level " + Game.level + " selected " + Game.selectedSquirrel + " tasks");
    for (int i = 0; i < 6; i++) sb.append(" " + Game.squirrelAbility[i]);
    // The grid is appended column by column, with no separator between cells.
    for (int x = 0; x < Game.collisionsWidth; x++) {
      for (int y = 0; y < Game.collisionsHeight; y++) sb.append(Game.collisions[x][y]);
    }
    return sb + "\n" + parts;
  }

  @Test
  public void c_finishingTheLastLevelShowsTheEndingAndDeletesTheSave() {
    Emu.key(Emu.FIRE);
    Emu.waitMode(5, 2000);
    Emu.key(Emu.FIRE);
    assertFalse(Game.hintVisible);
    // Level 23 is set so that the restart loads it; slot 79 of that level holds action type 27.
    Game.level = 23;
    Emu.restartLevel();
    assertEquals(27, Game.actionType[79]);
    // Fast time halves the wait for the level to end.
    Emu.key(Canvas.KEY_STAR);
    Emu.waitMode(6, 40000);
    // Finishing level 23 moves the level number to 24, and fire then shows the ending in mode 15.
    assertEquals(24, Game.level);
    Emu.key(Emu.FIRE);
    assertEquals(15, Game.mode);
    assertEquals("Well done!", Game.hintLines.elementAt(0));
    // After the ending, canLoadGame finds no save to load.
    assertFalse(Emu.game.canLoadGame("B"));
    Emu.key(Emu.FIRE);
    assertEquals(3, Game.mode);
    // Back on the main menu New game is selected, since no save is left for Continue.
    assertEquals(1, Game.selectedMenuItem);
  }
}
