/*
 * Drives the main menu through the emulator, each test starting from the mode and menu item the
 * one before left, so the a_ to f_ name order is needed: the splash and loading modes, item
 * wrapping, instructions, credits, a pause and resume of the MIDlet, then Quit. The last test ends
 * the MIDlet, so no test may sort after it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

  @BeforeClass
  public static void start() {
    Emu.start();
  }

  @Test
  public void a_startShowsSplashThenLoadingThenMainMenuWithLabels() {
    // Mode 1, then 17, are the first modes Emu.start recorded, and 3 is where its polling stopped;
    // the message shows the whole sequence on failure.
    assertTrue(Emu.modesSeen, Emu.modesSeen.startsWith("1 17 "));
    assertTrue(Emu.modesSeen, Emu.modesSeen.endsWith(" 3 "));
    assertTrue(Game.resourcesLoaded);
    assertEquals("New game", Emu.game.getHashedString(Game.IDS_NEW_GAME));
    assertEquals("Quit", Emu.game.getHashedString(Game.IDS_QUIT));
    assertEquals(1, Game.selectedMenuItem);
  }

  @Test
  public void b_leftAndRightMoveAndWrapPastContinueWithoutASave() {
    Emu.key(Emu.RIGHT);
    assertEquals(2, Game.selectedMenuItem);
    Emu.key(Emu.LEFT);
    assertEquals(1, Game.selectedMenuItem);
    Emu.key(Emu.LEFT);
    // With no save, Continue (item 0) is skipped: left from item 1 wraps to 4, and right from 4
    // comes back to 1.
    assertEquals(4, Game.selectedMenuItem);
    Emu.key(Emu.RIGHT);
    assertEquals(1, Game.selectedMenuItem);
  }

  @Test
  public void c_instructionsTurnPagesAndBackKeepsTheItem() {
    Emu.key(Emu.RIGHT);
    Emu.key(Emu.FIRE);
    assertEquals(11, Game.mode);
    assertTrue(((String) Game.hintLines.elementAt(0)).startsWith("Squirrels"));
    assertTrue(Game.hintPages > 1);
    Emu.key(Emu.DOWN);
    assertEquals(1, Game.hintPage);
    Emu.key(Emu.UP);
    assertEquals(0, Game.hintPage);
    Emu.key(Emu.SOFT_LEFT);
    assertEquals(3, Game.mode);
    assertEquals(2, Game.selectedMenuItem);
  }

  @Test
  public void d_creditsShowTheirLinesAndBackKeepsTheItem() {
    Emu.key(Emu.RIGHT);
    Emu.key(Emu.FIRE);
    assertEquals(12, Game.mode);
    assertTrue(Game.hintLines.contains("Developed by"));
    Emu.key(Emu.FIRE);
    assertEquals(3, Game.mode);
    assertEquals(3, Game.selectedMenuItem);
  }

  @Test
  public void e_startAppAfterAPauseShowsTheSameGame() {
    X.singleton.pauseApp();
    X.singleton.startApp();
    assertSame(Emu.game, X.game);
    assertSame(Emu.game, Display.getDisplay(X.singleton).getCurrent());
    assertEquals(3, Game.mode);
  }

  @Test
  public void f_quitEndsTheMidlet() {
    Emu.key(Emu.RIGHT);
    assertEquals(4, Game.selectedMenuItem);
    // Only the press is sent, on the event thread, and waited for. No release follows, so the
    // asserts see the state just after quitting.
    Emu.onEventThread(new Runnable() { public void run() { Emu.game.keyPressed(Emu.FIRE); } });
    assertNull(X.game);
    assertEquals(0, Game.mode);
  }
}
