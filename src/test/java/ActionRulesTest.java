import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the activities rest on. Each test gets a fresh beach without walkers and
 * drives the world frame by frame from the test thread while the game loop stands still.
 */
public class ActionRulesTest
{
  GameWorld w;

  @BeforeClass
  public static void startPhone() throws Exception
  {
    Phone.playing();
  }

  @Before
  public void island() throws Exception
  {
    w = Castaway.freshIsland();
    Castaway.removeWalkers();
    GameCanvas2.updatesPaused = true;
    Thread.sleep(100);
  }

  @After
  public void resume()
  {
    GameCanvas2.keysHeld = 0;
    GameCanvas2.updatesPaused = false;
  }

  void frames(String what, BooleanSupplier until, int max)
  {
    for (int i = 0; !until.getAsBoolean(); i++)
    {
      assertTrue(what + " within " + max + " frames", i < max);
      w.update();
    }
  }

  void put(Actor a, int row, int col)
  {
    a.setXFixed(col * 24 + 12 << 8);
    a.setYFixed(row * 24 + 12 << 8);
  }

  static Actor item(int id, int x, int y)
  {
    return Actor.createItem(id, x, y);
  }

  /** Taken things: old enough, low enough, not ignored, not the raft; a walker only once defeated. */
  @Test
  public void canBeTaken()
  {
    Actor flint = item(2, 0, 0);
    assertFalse("just spawned", flint.canBeTaken());
    w.elapsedTicks += 1000;
    assertTrue(flint.canBeTaken());
    flint.zHeight = 1281;
    assertFalse("in the air", flint.canBeTaken());
    flint.zHeight = 0;
    flint.untakeable = true;
    assertFalse(flint.canBeTaken());
    Actor raft = item(70, 0, 0);
    w.elapsedTicks += 1000;
    assertFalse("the raft is never taken", raft.canBeTaken());
    Actor crab = Actor.createWalker(0, 0, 0);
    assertFalse(crab.canBeTaken());
    crab.intSlots[25] = 4;
    assertTrue("defeated", crab.canBeTaken());
  }

  boolean sees(Actor target, int dx, int dy) throws Exception
  {
    target.setXFixed(w.player.xFixed + (dx << 8));
    target.setYFixed(w.player.yFixed + (dy << 8));
    return (Boolean) Castaway.call(w.player, "canTarget", target);
  }

  /** The player sees things within 30 px (live walkers 100 px) inside 130 degrees around his facing, or within 10 px all round. */
  @Test
  public void playerSeesInsideHisSector() throws Exception
  {
    put(w.player, 7, 5);
    w.player.intSlots[12] = 16;
    Actor flint = item(2, 0, 0);
    assertTrue(sees(flint, 20, 0));
    assertTrue("30 degrees up", sees(flint, 17, -10));
    assertTrue("30 degrees down, across 0", sees(flint, 17, 10));
    assertFalse("straight up", sees(flint, 0, -20));
    assertFalse("behind", sees(flint, -20, 0));
    assertTrue("close behind", sees(flint, -6, 0));
    assertFalse("out of reach", sees(flint, 31, 0));
    Actor crab = Actor.createWalker(0, 0, 0);
    assertTrue("a live walker far ahead", sees(crab, 90, 0));
    assertFalse(sees(crab, -90, 0));
    crab.intSlots[25] = 4;
    assertFalse("a defeated one is an item", sees(crab, 40, 0));
  }

  int score(int row, int col, int dy) throws Exception
  {
    Actor a = item(2, 0, 0);
    put(a, row, col);
    a.setYFixed(a.yFixed + (dy << 8));
    return (Integer) Castaway.call(a, "computeTileScore");
  }

  /** How deep in water: tenths of a cell, the sea 10, wet sand (28) by the depth into its cell, dry sand 0. */
  @Test
  public void computeTileScore() throws Exception
  {
    assertEquals(10, score(12, 5, 0));
    assertEquals(0, score(11, 5, -11));
    assertEquals(5, score(11, 5, 0));
    assertEquals(9, score(11, 5, 10));
    assertEquals(0, score(10, 5, 0));
  }

  /** A cast from the shore: float, fish, bite; held select during a pull breaks the line at strainLimits[difficulty]. */
  @Test
  public void fishBitesAndBreaksTheLine() throws Exception
  {
    put(w.player, 11, 5);
    cast(12, 5);
    Actor bob = w.fishingFloat;
    assertEquals(13, bob.kind);
    assertTrue(w.lineOut);
    assertEquals(0, w.weaponIndex);
    frames("float down", () -> w.fishingPhase == 1, 40);
    assertEquals(512, bob.zHeight);
    frames("a fish", () -> w.fishingPhase == 2, 80);
    Actor fish = w.hookedFish;
    assertEquals(16, fish.kind);
    frames("the bite", () -> w.fishingPhase == 3, 600);
    assertEquals(Main.getText(203), String.join(" ", (String[]) Castaway.get(w, "note")));
    // A pull that lasts, the fish kept in place, select held from now on.
    w.pullEnd = Integer.MAX_VALUE;
    w.noteEnd = -1;
    int x = fish.intSlots[0], y = fish.intSlots[1], limit = GameWorld.strainLimits[w.difficulty];
    GameCanvas2.keysHeld = 16;
    for (int i = 1; i < limit; i++)
    {
      fish.intSlots[0] = x;
      fish.intSlots[1] = y;
      w.update();
      assertEquals(i, w.lineStrain);
    }
    assertEquals(3, w.fishingPhase);
    w.update();
    assertEquals(4, w.fishingPhase);
    assertEquals(1, w.lineBroken);
    GameCanvas2.keysHeld = 0;
    frames("text 202", () -> w.dialogLines != null, 2);
    assertEquals(Main.getText(202), String.join(" ", w.dialogLines));
    frames("the end", () -> w.fishingFloat == null, 21);
    assertNull(w.hookedFish);
    assertFalse(Castaway.onMap(fish) || Castaway.onMap(bob));
    assertEquals(0, w.itemCounts[26] + w.itemCounts[27] + w.itemCounts[28]);
    assertEquals(-1, w.weaponIndex);
  }

  void cast(int row, int col)
  {
    Actor cell = GameWorld.createSpriteAt(9);
    cell.intSlots[1] = row;
    cell.intSlots[2] = col;
    w.setFocusedActor(cell);
    w.performAction(0);
  }

  /** A float that comes down on sand, or drifts out of the deep water, ends fishing with text 217. */
  @Test
  public void floatOutOfTheWater() throws Exception
  {
    put(w.player, 9, 5);
    cast(10, 5);
    frames("float lost", () -> w.fishingFloat == null, 40);
    frames("217", () -> w.dialogLines != null, 5);
    assertEquals(Main.getText(217), String.join(" ", w.dialogLines));
    w.dialogLines = null;
    put(w.player, 11, 5);
    cast(12, 5);
    frames("float down", () -> w.fishingPhase == 1, 40);
    w.fishingFloat.intSlots[1] -= 24 << 8;
    frames("float lost", () -> w.fishingFloat == null, 40);
    frames("217", () -> w.dialogLines != null, 5);
    assertEquals(Main.getText(217), String.join(" ", w.dialogLines));
  }

  /** An arrow lands where the walker stood and takes arrowDamage[arrowLevel]; at no health it is defeated. */
  @Test
  public void arrowsHurtAndDefeatAWalker()
  {
    Actor crab = Actor.createWalker(0, 0, 0);
    put(crab, 9, 6);
    crab.intSlots[14] = 0; // it does not notice the castaway, so it keeps still
    w.addActor(crab);
    put(w.player, 7, 6);
    assertEquals(2, crab.intSlots[26]);
    shoot(crab);
    assertEquals(3, w.weaponIndex);
    assertEquals(w.elapsedTicks, w.bowShotTime);
    frames("a hit", () -> crab.intSlots[26] == 1, 40);
    assertFalse(w.defeated[0]);
    w.arrowLevel = 1;
    shoot(crab);
    frames("defeat", () -> crab.intSlots[25] == 4, 40);
    assertEquals(-1, crab.intSlots[26]);
    assertTrue(w.defeated[0]);
    assertNotSame(crab, w.focusedActor);
    assertTrue(crab.canBeTaken());
  }

  void shoot(Actor target)
  {
    w.setFocusedActor(target);
    w.performAction(2);
    Actor arrow = w.actorHead;
    assertEquals(18, arrow.kind);
  }

  /** Counted items go down to zero, never below. */
  @Test
  public void consumeItemStopsAtZero()
  {
    w.itemCounts[56] = 3;
    w.consumeItem(56, 2);
    assertTrue(w.hasItem(56));
    w.consumeItem(56, 5);
    assertEquals(0, w.itemCounts[56]);
    assertFalse(w.hasItem(56));
  }

  /** No damage while talking; at no health the game ends, except resting in the hammock; only once. */
  @Test
  public void damageAndGameOver() throws Exception
  {
    w.playerHealth = 2000;
    w.talking = true;
    w.player.applyDamage(1000);
    assertEquals(2000, w.playerHealth);
    w.talking = false;
    w.player.applyDamage(1000);
    assertEquals(1000, w.playerHealth);
    w.setMode(0);
    w.player.applyDamage(1000);
    assertEquals(0, GameWorld.scriptQueue.size());
    w.setMode(0);
    w.player.applyDamage(1000);
    w.player.applyDamage(1000);
    assertEquals(2, GameWorld.scriptQueue.size());
    frames("text 201", () -> w.dialogLines != null, 2);
    assertEquals(Main.getText(201), String.join(" ", w.dialogLines));
  }
}
