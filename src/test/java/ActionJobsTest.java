import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each thing the castaway can do, done with the keys on a fresh island. */
public class ActionJobsTest
{
  static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT;
  GameWorld w;

  @BeforeClass
  public static void startPhone() throws Exception
  {
    Phone.playing();
  }

  @Before
  public void freshIsland() throws Exception
  {
    w = Castaway.freshIsland();
  }

  static void select() throws Exception
  {
    Phone.press(Phone.FIRE);
  }

  /** The flint lies at row 8 col 9 of the beach: select takes it into the inventory. */
  @Test
  public void takesAnItem() throws Exception
  {
    Castaway.standAt(8, 8, RIGHT);
    Actor flint = Castaway.focusOn(21);
    assertEquals(2, flint.intSlots[0]);
    select();
    Phone.waitFor(() -> w.hasItem(2), 2000);
    assertFalse(Castaway.onMap(flint));
    assertArrayEquals(new String[] { "You got: Flint" }, (String[]) Castaway.get(w, "note"));
  }

  /** The shovel digs the flag 8 cell at row 9 col 4; the old coin comes up and is taken. */
  @Test
  public void digsUpTheCoin() throws Exception
  {
    Castaway.removeWalkers();
    w.itemCounts[0] = 1;
    Castaway.standAt(9, 5, LEFT);
    Castaway.focusOn(9, 9, 4);
    select();
    Actor coin = Castaway.focusOn(21);
    assertEquals(16, coin.intSlots[0]);
    assertTrue(w.hasFlag(9, 4, 256));
    select();
    Phone.waitFor(() -> w.hasItem(16), 2000);
    assertFalse(Castaway.onMap(coin));
  }

  /** With route 2 open and the rod, cast into the sea and reel between the pulls until a fish bites and comes in. */
  @Test
  public void fishesUntilACatch() throws Exception
  {
    Castaway.removeWalkers();
    Castaway.set(w, "route", 3);
    w.itemCounts[54] = 1;
    Castaway.standAt(11, 5, DOWN);
    long end = System.currentTimeMillis() + 40000;
    int casts = 0;
    while (w.itemCounts[26] + w.itemCounts[27] + w.itemCounts[28] == 0)
    {
      assertTrue("no catch in " + casts + " casts", System.currentTimeMillis() < end);
      Castaway.focusOn(9, 12, 5);
      select();
      casts++;
      Phone.waitFor(() -> w.fishingFloat != null, 2000);
      Phone.waitFor(() -> w.fishingFloat == null || w.fishingPhase == 3 && w.noteEnd == -1, 10000);
      boolean held = false;
      while (w.fishingFloat != null)
      {
        boolean pull = w.elapsedTicks < w.pullEnd || w.fishingPhase != 3;
        if (pull == held)
        {
          held = !pull;
          if (held)
            GameCanvas2.instance.keyPressed(Phone.FIRE);
          else
            GameCanvas2.instance.keyReleased(Phone.FIRE);
        }
        Thread.sleep(20);
      }
      GameCanvas2.instance.keyReleased(Phone.FIRE);
      while (w.dialogLines != null || w.paused)
        select();
    }
  }

  /** Arrows at the crab until it is defeated; then it is taken as a crab. */
  @Test
  public void huntsTheCrab() throws Exception
  {
    w.itemCounts[55] = 1;
    Actor crab = Castaway.walker(0);
    long end = System.currentTimeMillis() + 20000;
    int shots = 0;
    while (crab.intSlots[25] != 4)
    {
      assertTrue("crab alive after " + shots + " arrows", System.currentTimeMillis() < end);
      if (w.focusedActor != crab)
        Castaway.standAt(crab.getTileRow() - 1, crab.getTileCol(), DOWN);
      if (w.focusedActor == crab)
      {
        select();
        shots++;
        assertEquals(3, w.weaponIndex);
        Phone.waitFor(() -> !arrowInFlight(), 2000);
      }
    }
    assertTrue(w.defeated[0]);
    Castaway.standAt(crab.getTileRow() - 1, crab.getTileCol(), DOWN);
    Castaway.focusOn(11);
    select();
    Phone.waitFor(() -> w.hasItem(30), 2000);
    assertFalse(Castaway.onMap(crab));
  }

  boolean arrowInFlight()
  {
    for (Actor a = w.actorHead; a != null; a = a.nextActor)
      if (a.kind == 18 && a.zHeight > 0)
        return true;
    return false;
  }

  /** The flint lights the signal fire (row 3 col 2): it burns from now on, its sign is gone. */
  @Test
  public void lightsTheSignalFire() throws Exception
  {
    Castaway.removeWalkers();
    w.itemCounts[2] = 1;
    Castaway.standAt(4, 2, UP);
    Actor fire = Castaway.focusOn(12);
    select();
    Castaway.says(205);
    assertTrue(fire.boolSlots[0]);
    assertFalse(fire.auxActors[0].renderable);
    assertFalse(w.hasItem(2));
  }

  /** Select on the soil (row 4 col 3): without seeds text 216, with seeds a sprout tile (7). */
  @Test
  public void plantsTheSeeds() throws Exception
  {
    Castaway.removeWalkers();
    Castaway.standAt(5, 3, UP);
    Castaway.focusOn(9, 4, 3);
    select();
    Castaway.says(216);
    w.itemCounts[56] = 1;
    select();
    Castaway.says(206);
    assertEquals(7, w.tileAt(4, 3));
    assertFalse(w.hasItem(56));
  }

  /**
   * The hammock in the hut: the castaway lies down (his look changes) until he walks off; then the
   * lookout in the forest, where he keeps watch with weapon 6 until he selects it again, and its
   * note wraps inside the screen.
   */
  @Test
  public void restsInTheHammockAndKeepsWatch() throws Exception
  {
    Castaway.removeWalkers();
    Castaway.standAt(3, 6, UP);
    Castaway.walk(UP, () -> w.activeLayer == 16 && !w.paused);
    Castaway.walk(UP, () -> w.focusedActor != null && w.focusedActor.kind == 9);
    assertEquals(61, w.focusedActor.intSlots[0]);
    w.playerHealth = 3000;
    select();
    Phone.waitFor(() -> w.isInMode(0, 2), 2000);
    assertEquals(GameWorld.effectData[9], w.player.spriteId);
    Phone.waitFor(() -> w.playerHealth > 3000, 2000);
    Phone.press(DOWN);
    Phone.waitFor(() -> w.isInMode(0, 0), 2000);
    assertEquals(GameWorld.effectData[8], w.player.spriteId);

    Castaway.freshIsland();
    w = GameWorld.instance;
    Castaway.removeWalkers();
    Castaway.toForest();
    Castaway.removeWalkers();
    Castaway.standAt(3, 3, UP);
    Castaway.focusOn(9, 2, 3);
    select();
    Phone.waitFor(() -> w.isInMode(0, 1), 2000);
    assertEquals(6, w.weaponIndex);
    String[] note = (String[]) Castaway.get(w, "note");
    assertEquals(Main.getText(208), String.join(" ", note));
    for (String line : note)
      assertTrue(line, GameScreen.smallFont.stringWidth(line) <= 224);
    Phone.waitFor(() -> w.noteEnd == -1, 3000);
    select();
    Phone.waitFor(() -> w.isInMode(0, 0), 2000);
    assertEquals(-1, w.weaponIndex);
  }

  /** A totem takes the offering only from a friend of the village: marked, and script 6005 (route 1) or 6006 (route 3) runs. */
  @Test
  public void offersAtTheTotems() throws Exception
  {
    Castaway.toForest();
    Castaway.removeWalkers();
    Castaway.standAt(10, 3, DOWN);
    Actor totem = Castaway.focusOn(3);
    select();
    Castaway.says(260);
    w.counters[1] = 1;
    w.itemCounts[58] = 2;
    select();
    Castaway.says(262);
    Castaway.says(120);
    Phone.waitFor(() -> !w.paused, 6000);
    assertEquals(1, w.counters[2]);
    assertTrue(totem.boolSlots[0]);
    assertArrayEquals(new short[] { 1 }, w.offeredTotems[1]);
    assertEquals(1, w.itemCounts[58]);
    Castaway.standAt(10, 3, DOWN);
    Castaway.focusOn(3);
    select();
    Castaway.says(261);

    Castaway.set(w, "route", 3);
    Castaway.standAt(10, 8, DOWN);
    Phone.waitFor(() -> w.focusedActor != null && w.focusedActor.kind == 3 && w.focusedActor.intSlots[0] == 2, 3000);
    select();
    Castaway.says(262);
    Castaway.says(241);
    assertFalse(w.hasItem(58));
  }

  /** Once the raft is free (counters[2] == 1), select on it runs script 7100: the next chapter. */
  @Test
  public void sailsOnTheRaft() throws Exception
  {
    Castaway.removeWalkers();
    w.counters[2] = 1;
    Castaway.standAt(10, 8, DOWN);
    Actor raft = Castaway.focusOn(21);
    assertEquals(70, raft.intSlots[0]);
    select();
    Castaway.says(242);
    Phone.waitFor(() -> w.chapter == 1 && !w.paused, 5000);
  }

  /** The boar chases and hurts the castaway; at no health the game ends with a message and the main menu. */
  @Test
  public void losesAllHealth() throws Exception
  {
    Castaway.toForest();
    Actor boar = Castaway.walker(1);
    w.playerHealth = 1000;
    Castaway.standAt(boar.getTileRow() - 2, boar.getTileCol(), DOWN);
    Phone.waitFor(() -> w.dialogLines != null, 20000);
    Castaway.says(201);
    Phone.waitFor(() -> GameCanvas2.screenState == 6 && Phone.menu() == 0, 3000);
    assertNull(GameCanvas2.instance.gameState);
  }
}
