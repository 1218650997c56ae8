/*
 * Calls Game's helpers directly from the test thread, on the game that Emu.start launched, and
 * checks image building, checksums, the collision grid and its save format, cliff and pit marks,
 * picking a squirrel under the selector, clearing the back buffer, text wrapping, UTF-8 decoding
 * and string lookup. No method order is fixed, so each test sets up the static grid, slots or
 * buffer sizes it reads instead of relying on another test. Grids are sized in pixels at 14 per
 * cell.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import java.util.zip.CRC32;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, checked on the game that the emulator started. */
public class RulesTest {

  @BeforeClass
  public static void start() {
    Emu.start();
  }

  @Test
  public void pngcreateBuildsAnImageAndItsMirror() {
    // Four RGB triples, black, red, green and blue, so pixel index 1 is red and 3 is blue, which
    // the asserts on a[0] and a[2] check.
    byte[] rgb = {0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255};
    byte[] pixels = {1, 2, 3, 3, 2, 1};
    Image plain = Game.pngcreate(3, 2, 4, pixels, rgb, -1, 0, 0, 0);
    Image mirror = Game.pngcreate(3, 2, 4, pixels, rgb, -1, 1, 0, 0);
    assertEquals(3, plain.getWidth());
    assertEquals(2, plain.getHeight());
    int[] a = new int[6], b = new int[6];
    plain.getRGB(a, 0, 3, 0, 0, 3, 2);
    mirror.getRGB(b, 0, 3, 0, 0, 3, 2);
    assertEquals(0xFF0000, a[0] & 0xFFFFFF);
    assertEquals(0x0000FF, a[2] & 0xFFFFFF);
    for (int y = 0; y < 2; y++) {
      // Each mirrored row is the plain row reversed: with a width of 3, x in one matches 2 - x in
      // the other.
      for (int x = 0; x < 3; x++) assertEquals(a[y * 3 + x], b[y * 3 + 2 - x]);
    }
  }

  @Test
  public void calcCrcAgreesWithCrc32() {
    byte[] data = new byte[300];
    new Random(7).nextBytes(data);
    CRC32 crc = new CRC32();
    // CRC32 over the 250 bytes from offset 20 is the value calc_crc must give for the same range.
    crc.update(data, 20, 250);
    assertEquals(crc.getValue(), Game.calc_crc(data, 20, 250));
  }

  @Test
  public void collisionsRecordCellsOnceAndRoundTripThroughASave() throws Exception {
    // A grid of 6 by 5 cells.
    Game.initCollisions(6 * 14, 5 * 14);
    Emu.game.layerFore = new byte[6][5];
    Game.modifyCollision(2, 3, (byte) 1);
    Game.modifyCollision(2, 3, (byte) 2);
    Game.modifyCollision(4, 1, (byte) 0);
    Game.modifyCollision(9, 1, (byte) 1);
    // Two cells are recorded: (2, 3), written twice but counted once, and (4, 1), set to 0. (9, 1)
    // lies outside the 6 columns and is not recorded.
    assertEquals(2, Game.intsInArray(Game.modifiedCollisions));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Game.saveCollisions(new DataOutputStream(out));
    Game.initCollisions(6 * 14, 5 * 14);
    // After a reset, (4, 1) is made solid with a foreground tile, so the load must clear both from
    // the saved 0.
    Game.setCollision(4, 1, (byte) 2);
    Emu.game.layerFore[4][1] = 7;
    Emu.game.loadCollisions(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
    assertEquals(2, Game.collisions[2][3]);
    assertEquals(0, Game.collisions[4][1]);
    assertEquals(0, Emu.game.layerFore[4][1]);
  }

  @Test
  public void aLedgeOverADropIsMarkedAndPitsAreTwoEmptyCells() {
    Game.initCollisions(5 * 14, 8 * 14);
    // On a 5 by 8 grid, column 0 is solid from row 1, (3, 1) is a single cell, and column 4 is
    // solid from row 3.
    for (int y = 1; y < 8; y++) Game.setCollision(0, y, (byte) 2);
    Game.setCollision(3, 1, (byte) 1);
    for (int y = 3; y < 8; y++) Game.setCollision(4, y, (byte) 2);
    Emu.game.updateCliffCollisions();
    assertEquals("over a drop", 3, Game.collisions[1][0]);
    assertEquals("not where ground is near", 0, Game.collisions[4][0]);
    assertEquals("under the ledge", 0, Game.collisions[1][1]);
    assertTrue(Emu.game.isPit(1, 1));
    assertFalse(Emu.game.isPit(3, 0));
    // A column off the grid is not a pit.
    assertFalse(Emu.game.isPit(-1, 1));
    // On a 3 by 4 grid a cell at row 1 leaves too few rows below it for the mark.
    Game.initCollisions(3 * 14, 4 * 14);
    Game.setCollision(1, 1, (byte) 1);
    Emu.game.updateCliffCollisions();
    assertEquals("no mark from a cell too near the bottom", 0, Game.collisions[0][0]);
  }

  @Test
  public void theSelectorTakesTheNearestSquirrel() {
    // A 20 by 20 selector box; all squirrel slots are emptied so only the placed ones compete.
    Game.imgSelectorWidth = Game.imgSelectorHeight = 20;
    Game.resetIntsArray(Game.squirrelPosX);
    place(5, 48, 50);
    place(3, 60, 50);
    // From (50, 45), slot 5 is 2 px off in x and slot 3 is 10 px off; both are 5 px off in y.
    assertEquals("not the one further left", 5, Game.getSquirrelAtPos(50, 45));
    place(3, 51, 58);
    // At (51, 58) slot 3 is 1 px off in x but 13 px off in y, against 2 and 5 for slot 5.
    assertEquals("not the one nearer on one axis only", 5, Game.getSquirrelAtPos(50, 45));
    place(3, 50, 51);
    // At (50, 51) slot 3 is 0 px off in x and 6 px off in y, and it beats slot 5.
    assertEquals(3, Game.getSquirrelAtPos(50, 45));
  }

  private static void place(int i, int x, int y) {
    // The test stores x shifted left by 3 in squirrelPosX next to the plain pixel value, and sets
    // a height for the sprite as well.
    Game.squirrelPosX[i] = x << 3;
    Game.squirrelPosXPx[i] = x;
    Game.squirrelPosYPx[i] = y;
    Game.sprSquirrelHeight[i] = 10;
  }

  @Test
  public void theBackBufferIsClearedToItsFullWidth() {
    Emu.game.backBufferWidth = 135;
    Emu.game.backBufferHeight = 99;
    Game.backBuffer = Image.createImage(135, 99);
    Graphics g = Game.backBuffer.getGraphics();
    g.setColor(0xFF0000);
    // The buffer is filled red first, so any pixel the clear misses stays red.
    g.fillRect(0, 0, 135, 99);
    Emu.game.layerFore = new byte[26][10];
    Emu.game.updateBackBuffer();
    int[] px = new int[1];
    // (132, 98) lies near the right and bottom edges of the 135 by 99 buffer.
    Game.backBuffer.getRGB(px, 0, 1, 132, 98, 1, 1);
    assertEquals(Game.backgroundColor, px[0] & 0xFFFFFF);
  }

  @Test
  public void separateTextWrapsWithinTheWidthAndBreaksAtNewLines() {
    Vector lines = Emu.game.separateText("one two three four five six seven eight nine ten\nend of it", 60);
    assertTrue(lines.size() > 2);
    for (int i = 0; i < lines.size(); i++) {
      // Each line is measured with the selected font against Game.hintWidth.
      assertTrue(lines.elementAt(i) + " fits", Game.selectedFont.stringWidth((String) lines.elementAt(i)) <= Game.hintWidth);
    }
    int ten = lines.indexOf("ten");
    // The newline forces a break after ten; ten > 0 also shows that ten is not the first line.
    assertTrue("the line breaks after ten: " + lines, ten > 0);
    assertTrue(((String) lines.elementAt(ten + 1)).startsWith("end"));
  }

  @Test
  public void fromUtf8DecodesTwoAndThreeByteSequencesAndSkipsTheByteOrderMark() {
    // EF BB BF is the UTF-8 byte order mark, C3 A9 encodes é and E2 82 AC the euro sign.
    byte[] utf8 = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', (byte) 0xC3, (byte) 0xA9, (byte) 0xE2, (byte) 0x82, (byte) 0xAC};
    assertEquals("a\u00e9\u20ac", Emu.game.fromUTF8(utf8));
  }

  @Test
  public void getStringGivesNullForAMissingKey() {
    assertEquals("Back", Emu.game.getString(Game.IDS_BACK));
    // A key with no entry gives null, not a default string.
    assertNull(Emu.game.getString("99"));
  }
}
