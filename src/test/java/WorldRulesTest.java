/*
 * Tests world rules by calling GameWorld and Actor methods directly on one shared game, with the
 * loop paused before each test and resumed after. Each test starts in area 0 with the player at
 * row 7, column 5, whatever the previous test did. Covered are the script queue driven by update,
 * map bounds and cell flags, area entries and neighbours, unlinking actors during update, path
 * finding around the hut wall and one frame of tile collision; the private findPath is reached by
 * reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The world's rules, called directly on the world while the game loop is paused. */
public class WorldRulesTest
{
  /**
   * Set once from Phone.playing() and shared by every test.
   */
  static GameWorld w;

  @BeforeClass
  public static void newGame() throws Exception
  {
    w = Phone.playing();
  }

  @Before
  public void pause() throws Exception
  {
    GameCanvas2.updatesPaused = true;
    Thread.sleep(60);
    if (w.activeLayer != 0)
      run(ScriptNode.createPairNode(0, 1));
    put(w.player, 7, 5);
  }

  @After
  public void resume()
  {
    GameCanvas2.updatesPaused = false;
  }

  static void put(Actor a, int row, int col)
  {
    // Cell centre in 24-px cells, shifted into fixed point: row 7 gives 7*24+12 = 180 px, or
    // 46080.
    a.setXFixed(col * 24 + 12 << 8);
    a.setYFixed(row * 24 + 12 << 8);
  }

  static void run(ScriptNode... nodes)
  {
    w.queueScripts(nodes);
    // One update starts the queued nodes; nodes that wait need further update calls.
    w.update();
  }

  @Test
  public void scriptRunnerKeepsOrderAndWaits()
  {
    // The target is 9*24+12 = 228 px across and 4*24+12 = 108 px down, so column 9 and row 4 as
    // checked below.
    ScriptNode move = ScriptNode.createRichNode(11, 9 * 24 + 12 << 8, 4 * 24 + 12 << 8, false, 16, true, false);
    ScriptNode[] wait = ScriptNode.createTimedPair(120);
    run(ScriptNode.createTripleNode(0, 0, 7), move, ScriptNode.createTripleNode(0, 0, 8), wait[0], wait[1],
        ScriptNode.createTripleNode(0, 0, 9));
    // The move is posted to the player; the runner waits for its type 15 event.
    assertEquals(7, w.counters[0]);
    // The runner stopped at the move, so the world is paused and the node that writes 8 has not
    // run yet.
    assertTrue(w.paused);
    w.update();
    assertEquals(4, w.player.getTileRow());
    assertEquals(9, w.player.getTileCol());
    assertEquals(16, w.player.intSlots[12]);
    // One update delivers the move, and the runner goes on to the node that writes 8.
    assertEquals(8, w.counters[0]);
    w.update(); // 50 and 100 ms of the 120 ms wait
    w.update();
    assertEquals(8, w.counters[0]);
    assertTrue(w.paused);
    // The third update passes the 120 ms, so the last node writes 9, the queue empties and the
    // world unpauses.
    w.update();
    assertEquals(9, w.counters[0]);
    assertFalse(w.paused);
    assertEquals(0, GameWorld.scriptQueue.size());
  }

  @Test
  public void tilesAndFlagsOffTheMapAreNothing()
  {
    int rows = w.mapRows, cols = w.mapCols;
    assertEquals(15, rows);
    assertEquals(12, cols);
    // Each probe lies outside the 15 by 12 map on one side; reads give -1 and false, and
    // setCellFlag there must not throw.
    for (int[] c : new int[][] { { -1, 5 }, { 5, -1 }, { rows, 5 }, { 5, cols }, { -100, -100 } })
    {
      assertEquals(-1, w.tileAt(c[0], c[1]));
      assertFalse(w.hasFlag(c[0], c[1], 1 | 256));
      w.setCellFlag(c[0], c[1], 256);
    }
    assertEquals(3, w.tileAt(0, 0));
    assertEquals(23, w.tileAt(rows - 1, cols - 1));
    // Flag 1 marks walkable cells, as the path test also uses it.
    assertTrue(w.hasFlag(7, 5, 1));
    assertFalse(w.hasFlag(0, 0, 1));
    assertTrue(w.hasFlag(rows - 1, cols - 1, 4));
    assertFalse(w.hasFlag(9, 9, 256));
    w.setCellFlag(9, 9, 256);
    assertTrue(w.hasFlag(9, 9, 256));
    // setCellFlag adds bits to that one cell without clearing the tile's own flags.
    assertTrue("tile flags stay", w.hasFlag(9, 9, 1));
    assertFalse("only that cell", w.hasFlag(9, 8, 256));
  }

  @Test
  public void entriesAndNeighbouringAreas()
  {
    // The door cell (2,6) gives the hut arrival seen when walking: area 16, row 7, column 3,
    // facing 2; the cells around it give null.
    assertArrayEquals(new int[] { 16, 7, 3, 2 }, GameWorld.findEntry(0, 2, 6));
    assertNull(GameWorld.findEntry(0, 3, 6));
    assertNull(GameWorld.findEntry(0, 7, 5));
    // The directions match the facing after crossing: 16 from area 0 leads to area 1, 8 from area
    // 1 back to area 0.
    assertEquals(1, GameWorld.nextArea(0, 16));
    assertEquals(0, GameWorld.nextArea(1, 8));
    assertEquals(1, GameWorld.nextArea(5, 2));
    assertEquals(5, GameWorld.nextArea(1, 4));
    // Entering from the left edge with no row given (-1) lands at mid-height.
    w.player.postMessage(ScriptNode.createRichNode(11, -1, -1, false, 16, true, true).data);
    w.player.processMessages();
    // Half the pixel height, then shifted 8 bits into fixed point.
    assertEquals(w.pixelHeight >> 1 << 8, w.player.yFixed);
    run(ScriptNode.createPairNode(16, 1));
    assertEquals(16, w.activeLayer);
    assertEquals(2, w.terrainMode);
    assertNull(GameWorld.findEntry(16, 8, 3));
    // Every cell on or near the hut exit maps to the way back to area 0 at (3,6) facing 4, even
    // where findEntry gives nothing.
    for (int[] cell : new int[][] { { 8, 3 }, { 8, 4 }, { 7, 3 }, { 8, 6 } })
      assertArrayEquals(new int[] { 0, 3, 6, 4 }, GameWorld.findNearEntry(16, cell[0], cell[1]));
  }

  static boolean linked(Actor x)
  {
    for (Actor a = w.actorHead; a != null; a = a.nextActor)
    {
      // Checks back links on every node up to x, so a removal that leaves prevActor stale is
      // caught.
      assertTrue("links both ways", a.nextActor == null || a.nextActor.prevActor == a);
      if (a == x)
        return true;
    }
    return false;
  }

  @Test
  public void actorsRemovedDuringUpdateLeaveTheListWhole()
  {
    java.util.List<Actor> others = new java.util.ArrayList<>();
    for (Actor a = w.actorHead; a != null; a = a.nextActor)
      others.add(a);
    Actor[] gone = new Actor[3];
    for (int i = 0; i < 3; i++)
    {
      gone[i] = Actor.createMarker(100 << 8, 100 << 8);
      gone[i].expireTime = 1; // expired: removes itself in its update
      w.addActor(gone[i]);
    }
    // A repeated add of gone[1] must still leave the list whole once it removes itself.
    w.addActor(gone[1]);
    // Focus on an expiring actor, so update must clear focusedActor.
    w.focusedActor = gone[0];
    w.update();
    for (Actor a : gone)
      assertFalse(linked(a));
    assertNull(w.focusedActor);
    // Removing an actor that is already gone must leave the list unchanged.
    w.removeActor(gone[2]);
    for (Actor a : others)
      assertTrue(a.kind == 14 || linked(a));
    assertNull(w.actorHead.prevActor);
  }

  static short[] path(int fromRow, int fromCol, int toRow, int toCol) throws Exception
  {
    // findPath is private; setAccessible opens it, taking start row and column as shorts and
    // target row and column as ints.
    Method m = Actor.class.getDeclaredMethod("findPath", short.class, short.class, int.class, int.class);
    m.setAccessible(true);
    return (short[]) m.invoke(w.player, (short) fromRow, (short) fromCol, toRow, toCol);
  }

  @Test
  public void pathsGoAroundTheHutWall() throws Exception
  {
    // Row 2: walkable at columns 1-4 and 8-10, the hut wall and door at 5-7.
    short[] p = path(2, 4, 2, 8);
    int row = 2, col = 4;
    // The result is flat row and column pairs, each one orthogonal step from the previous cell and
    // on a walkable cell.
    for (int i = 0; i < p.length; i += 2)
    {
      assertEquals("one orthogonal step", 1, Math.abs(p[i] - row) + Math.abs(p[i + 1] - col));
      row = p[i];
      col = p[i + 1];
      assertTrue("walkable " + row + "," + col, w.hasFlag(row, col, 1));
    }
    assertEquals(2, row);
    assertEquals(8, col);
    // A start equal to the target gives just that cell.
    assertArrayEquals(new short[] { 3, 3 }, path(3, 3, 3, 3));
    assertNull("the corner is walled in", path(7, 5, 0, 0));
  }

  /** One frame of the player moving with the given velocity from the given unscaled pixel. */
  static void step(int x, int y, int vx, int vy)
  {
    // Positions go in as whole pixels shifted 8 bits, and velocity is fixed point too: 1024 >> 8 =
    // 4 px per update, so 80 becomes 76.
    w.player.setXFixed(x << 8);
    w.player.setYFixed(y << 8);
    w.player.velocityX = vx;
    w.player.velocityY = vy;
    w.player.update();
  }

  @Test
  public void tileCollisionStopsOneAxisAndSlidesAroundCorners()
  {
    // Hit boxes are 16 scaled pixels; row 2 is free at column 4 and wall at column 5.
    step(108, 80, 0, -1024); // centred in column 4: up into row 2
    assertEquals(76 << 8, w.player.yFixed);
    step(108, 56, 0, -1024); // against the wall of row 1
    assertEquals(56 << 8, w.player.yFixed);
    assertEquals(108 << 8, w.player.xFixed);
    step(116, 80, 0, -1024); // slightly over column 5: y is kept, x slides left by at most 4 px
    assertEquals(80 << 8, w.player.yFixed);
    int slid = 116 - (w.player.xFixed >> 8);
    assertTrue("slid " + slid, slid > 0 && slid <= 4);
    step(228, 56, 1024, -1024); // diagonal along the wall of row 1: x goes on
    // 228 + 4 = 232 while y stays at 56, so the blocked axis does not stop the free one.
    assertEquals(232 << 8, w.player.xFixed);
    assertEquals(56 << 8, w.player.yFixed);
    step(31, 84, -1024, 0); // column 0 is wall
    assertEquals(31 << 8, w.player.xFixed);
  }
}
