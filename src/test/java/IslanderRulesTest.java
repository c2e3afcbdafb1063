/*
 * Checks the islanders' rules by calling world and actor methods straight from the test thread.
 * One game is started for the whole class, and the world and both islanders are kept in static
 * fields, so counters, item counts and chapter carry from test to test. Before each test the loop
 * is paused and the two conversations are rebuilt from stored scripts 5000 and 5001; after it the
 * loop runs again. Tests queue script nodes or post events, then call update themselves, one frame
 * per call, and check the state after each frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The islanders' rules, called directly on the world while the game loop is paused. */
public class IslanderRulesTest
{
  /**
   * Only the conversations are reset before each test; any other world state a test changes stays
   * for the tests that follow.
   */
  static GameWorld w;
  static Actor chief, fisher;

  @BeforeClass
  public static void newGame() throws Exception
  {
    w = Phone.playing();
    chief = GameWorld.islanders[0];
    fisher = GameWorld.islanders[1];
  }

  @Before
  public void pause() throws Exception
  {
    // With updates paused, every frame in a test comes from its own update calls, so each check
    // sees exactly the frames the test ran.
    GameCanvas2.updatesPaused = true;
    Thread.sleep(60);
    // Index 0 is the chief's conversation and 1 the fisher's; reloading them discards cursor moves
    // and completed steps left by the test before.
    w.conversations[0] = w.loadStoredScript(5000);
    w.conversations[1] = w.loadStoredScript(5001);
  }

  @After
  public void resume()
  {
    GameCanvas2.updatesPaused = false;
  }

  static void run(ScriptNode... nodes)
  {
    w.queueScripts(nodes);
    // A single frame runs the queued nodes until one has to wait; a node after a dialog or a move
    // only runs on a later frame, as the counter checks show.
    w.update();
  }

  /** One select press, seen by the next frame. */
  static void select()
  {
    GameCanvas2.instance.keyPressed(Phone.FIRE);
    GameCanvas2.instance.keyReleased(Phone.FIRE);
    w.update();
  }

  static String[] lines(int text)
  {
    // Wraps at 224 px in the small font, as the tests expect the dialog to, so the expected lines
    // compare one for one with dialogLines.
    return GameCanvas2.wrapText(Main.getText(text), 224, GameScreen.smallFont);
  }

  /** The chief talks, as a select on him raises it; returns the lines he says. */
  static String[] talk()
  {
    // Record 1 is the talk event from the player to the chief; the update after it opens his
    // dialog within that frame.
    w.addEvent(new Record(1, w.player, chief));
    w.update();
    return w.dialogLines;
  }

  @Test
  public void messageNodesShowPagedTextAndStoryNodesSetState() throws Exception
  {
    // Text 95 is followed by a triple that sets counter 2 to 5 only after the dialog closes. A
    // page holds three lines, so for 7 lines the loop presses at pages 3 and 6, and the select
    // after the loop closes it.
    run(ScriptNode.createArrayNode(95, null, null, 11), ScriptNode.createTripleNode(0, 2, 5));
    String[] help = w.dialogLines;
    assertArrayEquals(lines(95), help);
    assertTrue("long enough to page", help.length > 3);
    for (int page = 3; page < help.length; page += 3)
    {
      select();
      assertSame(help, w.dialogLines);
      assertEquals("waits for the dialog", 0, w.counters[2]);
    }
    select();
    assertNull(w.dialogLines);
    assertEquals(5, w.counters[2]);
    assertFalse(w.paused);
    // The first triple adds one of item 31; the second opens the routes, after which both are
    // reported open and currentRoute is 3.
    run(ScriptNode.createTripleNode(1, 31, 0), ScriptNode.createTripleNode(3, 2, 0));
    assertEquals(1, GameWorld.itemCounts[31]);
    assertTrue(w.hasFishingRoute() && w.hasHuntingRoute());
    assertEquals(3, w.currentRoute());
    // The field is private, so it is read through reflection; value node 0 sets it and value node
    // 1 clears it.
    java.lang.reflect.Field hidden = GameWorld.class.getDeclaredField("hidden");
    hidden.setAccessible(true);
    run(ScriptNode.createValueNode(0));
    assertTrue(hidden.getBoolean(w));
    run(ScriptNode.createValueNode(1));
    assertFalse(hidden.getBoolean(w));
  }

  @Test
  public void talkAndMoveNodesReachTheIslanders()
  {
    // An exchange of subtype 3: the necklace makes the player a friend (counter 1).
    w.conversations[0].cursor = 1;
    GameWorld.itemCounts[57] = 1;
    w.talking = true;
    assertArrayEquals(lines(103), talk());
    assertEquals(1, w.counters[1]);
    assertEquals(0, GameWorld.itemCounts[57]);
    assertTrue(w.isRecordDone(w.conversations[0].children[2].data));
    select();
    w.update(); // the record is posted back to the chief, who ends the talk
    assertFalse(w.talking);
    assertEquals(3, chief.childActors[0].variant);
    // Type 14 to islander 100 (the chief): to area 1, then back to the current one (-2).
    ScriptNode away = ScriptNode.createRichNode(100, 5 << 8, 5 << 8, false, 4, true, false);
    away.data.intValues[3] = 1;
    away.data.intValues[7] = 100;
    run(away, ScriptNode.createTripleNode(0, 0, 3));
    // The move takes its own frame, so the triple after it is still queued here and sets counter 0
    // to 3 only on the next update.
    assertEquals("waits for the move", 0, w.counters[0]);
    w.update();
    assertEquals(3, w.counters[0]);
    assertFalse(w.isIslanderHere(0));
    assertEquals(1, chief.intSlots[15]);
    // The coordinates are 8*24+12 = 204 and 5*24+12 = 132 px, shifted into fixed point; row 5,
    // checked below, is 132/24.
    ScriptNode back = ScriptNode.createRichNode(100, 8 * 24 + 12 << 8, 5 * 24 + 12 << 8, false, 4, true, false);
    back.data.intValues[3] = -2;
    back.data.intValues[7] = 100;
    run(back);
    w.update();
    assertTrue(w.isIslanderHere(0));
    assertEquals(0, chief.intSlots[15]);
    assertEquals(5, chief.getTileRow());
    assertFalse(w.paused);
  }

  static ScriptNode step(Record r, boolean done)
  {
    // Builds a conversation step from a bare record and a completed flag, so indicator tests need
    // no stored script.
    ScriptNode n = new ScriptNode();
    n.data = r;
    n.completed = done;
    return n;
  }

  static Record exchange(int subtype, boolean handedOver)
  {
    // Record 11 is an exchange: intValues[0] is its subtype, intValues[1] marks it handed over,
    // table 0 lists item 57 and table 1 holds 1.
    Record r = new Record(11);
    r.intValues[0] = subtype;
    r.intValues[1] = handedOver ? 1 : 0;
    r.intTables[0] = new int[] { 57 };
    r.intTables[1] = new int[] { 1 };
    return r;
  }

  /** Gives the chief a script of an idle line and these steps, and returns the indicator. */
  static int indicator(Record expected, ScriptNode... steps)
  {
    ScriptNode s = new ScriptNode();
    // The idle line comes first, so the steps passed in start at child 1, after the cursor's
    // starting position.
    s.addChild(step(new Record(5), false));
    for (ScriptNode n : steps)
      s.addChild(n);
    w.conversations[0] = s;
    chief.boolSlots[1] = true;
    assertSame(expected, chief.updateTalkIndicator());
    // The flag is read after the update because updateTalkIndicator can clear it; -1 then means no
    // indicator is shown.
    return chief.boolSlots[1] ? chief.childActors[0].variant : -1;
  }

  @Test
  public void talkIndicatorShowsTheFirstStepAfterTheCursor()
  {
    // Variants seen below: 1 for new text or an exchange to offer, 2 for an item asked for, 3 for
    // an exchange done, 0 when an unoffered subtype 0 step stands before a chapter step.
    Record text = new Record(5), asked = exchange(2, false), given = exchange(3, true), other = exchange(0, false);
    Record chapter = new Record(36);
    assertEquals("new text", 1, indicator(text, step(text, false)));
    assertEquals("text said", -1, indicator(text, step(text, true), step(asked, false)));
    assertEquals("exchange to offer", 1, indicator(asked, step(null, false), step(asked, false)));
    assertEquals("item asked for", 2, indicator(asked, step(asked, true)));
    assertEquals("exchange done", 3, indicator(given, step(given, true)));
    assertEquals("waits for a chapter", 0, indicator(null, step(other, false), step(chapter, false), step(text, false)));
    w.conversations[0].cursor = 3;
    chief.boolSlots[1] = true;
    assertNull(chief.updateTalkIndicator());
    assertFalse("nothing left", chief.boolSlots[1]);
  }

  @Test
  public void findTargetValuePairsWantedWithGivenFromTheCursorOn()
  {
    // The fisher: 2 feather -> rod, 3 any fish -> offering.
    assertEquals(54, fisher.findTargetValue(32));
    assertEquals(58, fisher.findTargetValue(26));
    assertEquals(58, fisher.findTargetValue(28));
    assertEquals(-1, fisher.findTargetValue(54));
    // Child 3 of script 5001 holds the fish table 26, 27, 28, so from cursor 3 the feather is no
    // longer paired and fish still are; from cursor 4 nothing is.
    w.conversations[1].cursor = 3;
    assertEquals(-1, fisher.findTargetValue(32));
    assertEquals(58, fisher.findTargetValue(27));
    w.conversations[1].cursor = 4;
    assertEquals(-1, fisher.findTargetValue(27));
    w.conversations[0] = new ScriptNode();
    w.conversations[0].addChild(step(exchange(0, false), false));
    assertEquals("subtype 0 is no exchange", -1, chief.findTargetValue(57));
  }

  @Test
  public void storedScriptsAndRecordsSurviveSerializing()
  {
    for (int id : new int[] { 5000, 5001, 6005, 6006, 6101, 6102, 7100 })
    {
      byte[] bytes = w.loadStoredScript(id).serialize();
      assertTrue("script " + id, bytes.length > 0);
      // Each stored script must serialize, parse and serialize back to the same bytes.
      assertArrayEquals("script " + id, bytes, new ScriptNode(bytes).serialize());
    }
    // Conversation progress is kept.
    ScriptNode s = w.conversations[1];
    s.cursor = 2;
    s.children[2].completed = true;
    s.children[2].data.intValues[1] = 1;
    ScriptNode copy = new ScriptNode(s.serialize());
    assertEquals(2, copy.cursor);
    assertTrue(copy.children[2].completed);
    assertFalse(copy.children[1].completed);
    assertEquals(1, copy.children[2].data.intValues[1]);
    assertArrayEquals(new int[] { 26, 27, 28 }, copy.children[3].data.intTables[0]);
    assertEquals(6101, copy.children[1].data.intValues[2]);
    Record wait = new Record(21);
    // 1L << 40 is beyond the int range, so this checks a long value keeps all its bits.
    wait.longValues[0] = 1L << 40;
    assertEquals(1L << 40, new Record(wait.toBytes()).longValues[0]);
    Record said = new Record(5);
    // The second string is not ASCII, so the round trip must keep non-ASCII characters.
    said.stringTables[0] = new String[] { "a", "\u00e9" };
    assertArrayEquals(said.stringTables[0], new Record(said.toBytes()).stringTables[0]);
    // A text node made in play keeps its text and its name list.
    assertEquals(215, new ScriptNode(ScriptNode.createArrayNode(215, null, null, 11).serialize()).data.intValues[0]);
    assertArrayEquals(said.stringTables[0], new ScriptNode(ScriptNode.createArrayNode(216, null, said.stringTables[0], 11).serialize()).data.stringTables[0]);
    assertEquals("a talk event names actors and is never stored", 0, new Record(1, w.player, chief).toBytes().length);
  }

  @Test
  public void chapterChangeReloadsTextsAndOpensTheNextSteps()
  {
    // Holds only while no earlier test has left the shared world in another chapter; this test
    // switches back to chapter 0 at its end.
    assertEquals(0, w.chapter);
    assertEquals("A fine necklace! You are a friend now. Carve an offering and lay it at the totem.", Main.getText(103));
    assertNull(Main.getText(150));
    w.conversations[0].cursor = 3; // all said until the chapter 1 step
    assertArrayEquals("waits for chapter 1", lines(220), talk());
    select();
    // Triple type 2 sets the chapter; with 1 the chapter 1 texts load (150, 151) and 103 is gone,
    // while the shared text 20 stays.
    run(ScriptNode.createTripleNode(2, 1, 0));
    assertEquals(1, w.chapter);
    assertEquals("The chief waves at the sea.", Main.getText(151));
    assertNull(Main.getText(103));
    assertEquals("Yes", Main.getText(20));
    assertArrayEquals(lines(151), talk());
    select();
    run(ScriptNode.createTripleNode(2, 0, 0));
    assertEquals("A fine necklace! You are a friend now. Carve an offering and lay it at the totem.", Main.getText(103));
  }
}
