/*
 * Plays the world through key events on the running loop, sharing one game started once for the
 * class. Helpers pause the loop only long enough to place the player, hold a key until a condition
 * holds, and cross between areas 0 and 1, so each test can start in the area it needs whatever the
 * last one left. Tests cover collision and scrolling, area changes and facing, walkers moving and
 * hurting, and the in-game menu down to quitting and starting a new game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/** The world, played with keys: walking, area changes, walkers, the in-game menu. */
public class WorldJobsTest
{
  @BeforeClass
  public static void newGame() throws Exception
  {
    Phone.playing();
  }

  static GameWorld w()
  {
    // Read afresh on each call because quitting to title and starting anew replaces
    // GameWorld.instance.
    return GameWorld.instance;
  }

  /** Puts the player at the centre of a cell of the current area, between two frames. */
  static void put(int row, int col) throws Exception
  {
    // Pausing around the two setters keeps a frame from running with only one coordinate moved;
    // column 5 gives 5*24+12 = 132 px, shifted 8 bits to 33792.
    GameCanvas2.updatesPaused = true;
    Thread.sleep(60);
    w().player.setXFixed(col * 24 + 12 << 8);
    w().player.setYFixed(row * 24 + 12 << 8);
    GameCanvas2.updatesPaused = false;
  }

  /** Holds the key until the condition holds, then waits for the game to run on. */
  static void walkUntil(int key, BooleanSupplier done) throws Exception
  {
    GameCanvas2.instance.keyPressed(key);
    try
    {
      Phone.waitFor(done, 5000);
    }
    finally
    {
      // Released in finally so a timeout never leaves the key held for later tests.
      GameCanvas2.instance.keyReleased(key);
    }
    // Waits until the world is unpaused, so the next step starts with the game running.
    Phone.waitFor(() -> !w().paused, 3000);
  }

  /** Crosses the opening between areas 0 and 1 when the player is in the other one. */
  static void toArea(int id) throws Exception
  {
    if (w().activeLayer == id)
      return;
    // Handles only areas 0 and 1: from area 0 it starts at column 10 and walks right, from area 1
    // at column 1 and walks left.
    put(7, id == 1 ? 10 : 1);
    walkUntil(id == 1 ? Phone.RIGHT : Phone.LEFT, () -> w().activeLayer == id);
  }

  static void assertCell(int row, int col)
  {
    assertEquals("row", row, w().player.getTileRow());
    assertEquals("col", col, w().player.getTileCol());
  }

  @Test
  public void walkingStopsAtWallsAndWaterSlidesAroundCornersAndScrolls() throws Exception
  {
    toArea(0);
    put(7, 5);
    // Waits until the view has scrolled away from 0, so moves both up and down can be seen to
    // change it.
    Phone.waitFor(() -> w().viewY > 0, 1000);
    int viewY = w().viewY;
    Phone.hold(Phone.UP, 2000); // the hut wall at row 2
    assertCell(3, 5);
    assertTrue("view scrolls up", w().viewY < viewY);
    Phone.hold(Phone.DOWN, 3000); // wet sand at row 11, then the sea
    assertCell(11, 5);
    assertTrue("view scrolls down", w().viewY > viewY);
    // Mostly in column 4, a few pixels over the wall of column 5: going up slides past it.
    put(3, 4);
    // 116 px is 4 px right of column 4's centre at 108.
    w().player.setXFixed(116 << 8);
    Phone.hold(Phone.UP, 1000);
    assertCell(2, 4);
  }

  @Test
  public void edgesAndTheHutDoorLeadToTheNextAreaFacingOn() throws Exception
  {
    toArea(0);
    put(3, 6);
    walkUntil(Phone.UP, () -> w().activeLayer == 16);
    assertCell(7, 3);
    assertEquals("faces into the hut", 2, w().player.intSlots[12]);
    walkUntil(Phone.DOWN, () -> w().activeLayer == 0);
    assertCell(3, 6);
    assertEquals("faces away from the door", 4, w().player.intSlots[12]);
    // Each crossing lands on the opposite edge: column 10 of area 0 to column 0 of area 1, and
    // back to column 11.
    put(7, 10);
    walkUntil(Phone.RIGHT, () -> w().activeLayer == 1);
    assertCell(7, 0);
    assertEquals(16, w().player.intSlots[12]);
    walkUntil(Phone.LEFT, () -> w().activeLayer == 0);
    assertCell(7, 11);
    assertEquals(8, w().player.intSlots[12]);
  }

  static Actor walker(int type)
  {
    // Walkers are kind-11 actors told apart by slot 28; the test fails here rather than getting
    // null.
    for (Actor a = w().actorHead; a != null; a = a.nextActor)
      if (a.kind == 11 && a.intSlots[28] == type)
        return a;
    throw new AssertionError("no walker " + type);
  }

  @Test
  public void walkersMoveByThemselvesAndTheBoarHurts() throws Exception
  {
    toArea(0);
    Actor crab = walker(0);
    int x = crab.xFixed, y = crab.yFixed;
    // Only some movement within 10 s is required, with no key pressed.
    Phone.waitFor(() -> crab.xFixed != x || crab.yFixed != y, 10000);
    toArea(1);
    Actor boar = walker(1);
    int health = w().playerHealth;
    // Two rows above the boar, but never above row 9.
    put(Math.max(boar.getTileRow() - 2, 9), boar.getTileCol());
    Phone.waitFor(() -> w().playerHealth < health, 15000);
    // Leaves the player in area 0, where the next tests expect to begin.
    toArea(0);
  }

  @Test
  public void inGameMenuResumesAndQuitsToTitleForAFreshGame() throws Exception
  {
    // Kept to show that the fresh game after quitting gets a different world.
    GameWorld old = w();
    toArea(0);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor(() -> GameCanvas2.screenState == 6 && Phone.menu() == 8, 2000);
    assertArrayEquals(new String[] { "Save game", "Sound", "Help", "Quit to title", "Exit" }, Phone.items());
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor(() -> GameCanvas2.screenState == 10, 2000);
    // Rising ticks on the same world show that the right soft key resumed play.
    int t = old.elapsedTicks;
    Phone.waitFor(() -> old.elapsedTicks > t, 2000);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor(() -> GameCanvas2.screenState == 6 && Phone.menu() == 8, 2000);
    Phone.choose(Main.getText(7));
    Phone.waitFor(() -> Phone.menu() == 12, 2000);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor(() -> Phone.menu() == 8, 2000);
    // Changed just before quitting so the new game can be seen to reset position and item 57.
    put(9, 9);
    GameWorld.itemCounts[57] = 2;
    Phone.choose(Main.getText(1));
    Phone.waitFor(() -> Phone.menu() == 1, 2000);
    Phone.choose(Main.getText(20));
    Phone.waitFor(() -> GameCanvas2.screenState == 6 && Phone.menu() == 0, 5000);
    assertNull(GameCanvas2.instance.gameState);
    Phone.newGame();
    assertNotSame(old, w());
    assertEquals(0, w().activeLayer);
    assertCell(7, 5);
    assertEquals(0, GameWorld.itemCounts[57]);
  }
}
