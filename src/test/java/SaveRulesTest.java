/*
 * Checks saving and loading on a paused world: each test takes a fresh island from
 * Castaway.freshIsland(), stops the loop through GameCanvas2.updatesPaused and calls world methods
 * directly. The round-trip test changes many parts of the state, saves, clears savedGame and
 * continues with startGame(1). It then compares the rebuilt world field by field and saves again,
 * expecting identical bytes. The record test starts from an empty store and checks that absent
 * records leave memory untouched, that written records load back, and where Continue puts the
 * player when nothing is saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** What a save holds and how the records behave, called directly while the loop stands still. */
public class SaveRulesTest
{
  /**
   * Replaced before every test, so no test sees another's changes.
   */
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
    // The flag is set first, and the short sleep gives a frame already under way time to end
    // before the test edits the world.
    GameCanvas2.updatesPaused = true;
    Thread.sleep(100);
  }

  @After
  public void resume()
  {
    // Runs even when a test fails, so the loop never stays stopped for later classes.
    GameCanvas2.updatesPaused = false;
  }

  /**
   * Walks actorHead through nextActor and returns the first actor matching kind and tile cell, or
   * null if none does.
   */
  Actor placed(int kind, int row, int col)
  {
    for (Actor a = w.actorHead; a != null; a = a.nextActor)
      if (a.kind == kind && a.getTileRow() == row && a.getTileCol() == col)
        return a;
    return null;
  }

  void act(Actor focus, int action)
  {
    // performAction takes no target, so the actor it acts on has to be focused first.
    w.setFocusedActor(focus);
    w.performAction(action);
  }

  Actor cell(int row, int col)
  {
    // A bare sprite that only carries a cell, row in slot 1 and column in slot 2, used as the
    // target for actions on open ground.
    Actor cell = GameWorld.createSpriteAt(9);
    cell.intSlots[1] = row;
    cell.intSlots[2] = col;
    return cell;
  }

  /** Everything play changes goes into savedGame and record 1, and Continue puts it all back. */
  @Test
  public void stateRoundTripsThroughLevelBytes() throws Exception
  {
    w.elapsedTicks += 2000;
    act(placed(21, 8, 9), 6); // the flint taken
    act(placed(12, 3, 2), 3); // the fire lit with it
    w.itemCounts[0] = 1;
    act(cell(9, 4), 1); // the coin dug up, left lying
    act(cell(4, 3), 4); // seeds planted
    w.itemCounts[57] = 2;
    w.offeredTotems[0] = new short[] { 5 };
    // Shift binds looser than arithmetic, so this is (7*24+3) << 8 = 171 << 8 = 43776, which is 3
    // px into column 7.
    w.player.setXFixed(7 * 24 + 3 << 8);
    w.player.setYFixed(4 * 24 + 12 << 8);
    w.player.intSlots[12] = 8;
    w.playerHealth = 3000;
    w.chapter = 1;
    Castaway.set(w, "route", 3);
    w.counters[1] = 1;
    placed(11, 10, 6).applyDamage(2); // the crab defeated, left lying
    // Two steps into the first conversation, with child 2's record changed, so the reload has to
    // restore cursor, completion flags and record data separately.
    ScriptNode chief = w.conversations[0];
    chief.cursor = 2;
    chief.children[1].completed = chief.children[2].completed = true;
    chief.children[2].data.intValues[1] = 1;
    w.saveGame();
    // Cloned so the final comparison uses the bytes of this first save.
    byte[] saved = GameWorld.savedGame.clone();
    assertTrue(GameCanvas2.extraFlag);
    assertEquals(Main.getText(4), ((String[][]) Phone.field("menuItems"))[0][0]);

    // With savedGame cleared, the state can come back only through the record that saveGame also
    // wrote.
    GameWorld.savedGame = null;
    GameCanvas2.instance.startGame(1);
    GameWorld c = GameWorld.instance;
    assertEquals(0, c.activeLayer);
    assertEquals(w.player.xFixed, c.player.xFixed);
    assertEquals(w.player.yFixed, c.player.yFixed);
    assertEquals(8, c.player.intSlots[12]);
    assertEquals(3000, c.playerHealth);
    assertEquals(1, c.chapter);
    assertTrue(c.hasFishingRoute());
    // Only counters[1] was changed, so the other two must come back as 0.
    assertArrayEquals(new int[] { 0, 1, 0 }, c.counters);
    assertTrue(c.defeated[0]);
    assertEquals(2, c.itemCounts[57]);
    assertFalse(c.hasItem(2));
    assertEquals(null, placed(21, 8, 9));
    assertTrue(placed(12, 3, 2).boolSlots[0]);
    assertEquals(16, placed(21, 9, 4).intSlots[0]);
    assertEquals(7, c.tileAt(4, 3));
    assertArrayEquals(new short[] { 5 }, c.offeredTotems[0]);
    ScriptNode back = c.conversations[0];
    assertEquals(2, back.cursor);
    assertTrue(back.children[1].completed && back.children[2].completed && c.isRecordDone(back.children[2].data));
    assertFalse(back.children[3].completed);
    // Saving the reloaded world has to give the same bytes, so nothing is lost or reordered in the
    // round trip.
    c.saveGame();
    assertArrayEquals(saved, GameWorld.savedGame);
    assertEquals("the crab stays defeated", 4, Castaway.walker(0).intSlots[25]);
  }

  /** Missing records leave what is in memory alone; Continue without a save starts at the start cell. */
  @Test
  public void missingRecords() throws Exception
  {
    // Starts from an empty store, so neither record exists.
    RecordStore.deleteRecordStore("stranded");
    byte[] mine = { 1, 2, 3 };
    GameWorld.savedGame = mine;
    GameCanvas2.extraFlag = true;
    Main.loadRecord(0);
    Main.loadRecord(1);
    assertTrue(GameCanvas2.extraFlag);
    // assertEquals on arrays compares identity, so the very same array must still be there.
    assertEquals(mine, GameWorld.savedGame);

    // saveRecord returns true on success; with only record 0 written, record 1 is still absent and
    // loading it changes nothing.
    assertTrue(Main.saveRecord(0));
    Main.loadRecord(1);
    assertEquals(mine, GameWorld.savedGame);
    assertTrue(Main.saveRecord(1));
    GameWorld.savedGame = null;
    GameCanvas2.extraFlag = false;
    Main.loadRecord(0);
    Main.loadRecord(1);
    assertTrue(GameCanvas2.extraFlag);
    // Both records present: loading sets extraFlag and refills savedGame with the same bytes.
    assertArrayEquals(mine, GameWorld.savedGame);

    // No store and nothing in memory: Continue starts at row 7, column 5 of area 0 with 5000
    // health.
    RecordStore.deleteRecordStore("stranded");
    GameWorld.savedGame = null;
    GameCanvas2.instance.startGame(1);
    GameWorld c = GameWorld.instance;
    assertEquals(0, c.activeLayer);
    assertEquals(7, c.player.getTileRow());
    assertEquals(5, c.player.getTileCol());
    assertEquals(5000, c.playerHealth);
  }
}
