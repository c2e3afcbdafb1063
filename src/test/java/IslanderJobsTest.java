import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The islanders, played with keys: talking, exchanges, and the stored scripts Actor runs. */
public class IslanderJobsTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Phone.start();
    Phone.toMainMenu();
  }

  /** Every test plays a fresh island: quit to title (when playing) and start a new game. */
  @Before
  public void freshGame() throws Exception
  {
    if (GameCanvas2.instance.gameState != null)
    {
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitFor(() -> GameCanvas2.screenState == 6 && Phone.menu() == 8, 2000);
      Phone.choose(Main.getText(1));
      Phone.choose(Main.getText(20));
      Phone.waitFor(() -> Phone.menu() == 0 && GameCanvas2.screenState == 6, 5000);
    }
    Phone.newGame();
  }

  static GameWorld w()
  {
    return GameWorld.instance;
  }

  /** Runs the setup between two frames of the game loop. */
  static void between(Runnable setup) throws Exception
  {
    GameCanvas2.updatesPaused = true;
    Thread.sleep(60);
    try
    {
      setup.run();
    }
    finally
    {
      GameCanvas2.updatesPaused = false;
    }
  }

  /** Puts the player at the centre of a cell, facing that way. */
  static void put(int row, int col, int facing) throws Exception
  {
    between(() -> {
      w().player.setXFixed(col * 24 + 12 << 8);
      w().player.setYFixed(row * 24 + 12 << 8);
      w().player.intSlots[12] = facing;
    });
  }

  /** Walks across the opening into the other area; its walkers are sent away, so none takes the focus. */
  static void toArea(int id) throws Exception
  {
    put(7, id == 1 ? 10 : 1, 0);
    GameCanvas2.instance.keyPressed(id == 1 ? Phone.RIGHT : Phone.LEFT);
    Phone.waitFor(() -> w().activeLayer == id, 5000);
    GameCanvas2.instance.keyReleased(id == 1 ? Phone.RIGHT : Phone.LEFT);
    Phone.waitFor(() -> !w().paused, 3000);
    between(() -> {
      for (Actor a = w().actorHead, next; a != null; a = next)
      {
        next = a.nextActor;
        if (a.kind == 11)
          w().removeActor(a);
      }
    });
  }

  /** Presses select and returns the dialog box that opens, unpaged. */
  static String say() throws Exception
  {
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> w().dialogLines != null, 3000);
    return String.join(" ", w().dialogLines);
  }

  /** Reads the open dialog: select turns each page of three lines, the last one closes it. */
  static void read() throws Exception
  {
    String[] lines = w().dialogLines;
    for (int page = 1; page < (lines.length + 2) / 3; page++)
    {
      Phone.press(Phone.FIRE);
      assertSame("still open at page " + page, lines, w().dialogLines);
    }
    GameCanvas2.instance.keyPressed(Phone.FIRE);
    Phone.waitFor(() -> w().dialogLines != lines, 2000);
    GameCanvas2.instance.keyReleased(Phone.FIRE);
  }

  static String text(int i)
  {
    return String.join(" ", GameCanvas2.wrapText(Main.getText(i), 224, GameScreen.smallFont));
  }

  static int indicator(Actor islander)
  {
    return islander.boolSlots[1] ? islander.childActors[0].variant : -1;
  }

  /** Waits for the islander to be focused, then talks: the text it says. */
  static String talkTo(Actor islander) throws Exception
  {
    Phone.waitFor(() -> w().focusedActor == islander, 2000);
    return say();
  }

  @Test
  public void theChiefTalksInPagesWhileWalkersDoNoHarm() throws Exception
  {
    Actor chief = GameWorld.islanders[0];
    assertEquals("something to say", 1, indicator(chief));
    put(8, 8, 2);
    GameCanvas2.instance.keyPressed(Phone.UP); // walk up to him
    Phone.waitFor(() -> w().focusedActor == chief, 3000);
    GameCanvas2.instance.keyReleased(Phone.UP);
    assertEquals(text(101), talkTo(chief));
    assertTrue(w().talking);
    // A charging boar on the player while he listens.
    int health = w().playerHealth;
    Actor boar = Actor.createWalker(w().player.xFixed, w().player.yFixed, 1);
    boar.intSlots[25] = 2;
    between(() -> w().addActor(boar));
    Thread.sleep(300);
    assertEquals(health, w().playerHealth);
    between(() -> w().removeActor(boar));
    read();
    Phone.waitFor(() -> !w().talking && !w().paused, 2000);
    assertEquals(1, w().conversations[0].cursor);
    assertEquals(text(102), talkTo(chief)); // he asks for the necklace
    read();
    Phone.waitFor(() -> !w().talking, 2000);
    assertEquals("waiting for the necklace", 2, indicator(chief));
  }

  @Test
  public void theFisherTellsWhatHeWantsAndTradesHisRodForAFeather() throws Exception
  {
    toArea(1);
    Actor fisher = GameWorld.islanders[1];
    put(9, 6, 2);
    assertEquals(text(231), talkTo(fisher));
    read();
    assertTrue("the fishing route opens", w().hasFishingRoute());
    assertEquals(text(234), talkTo(fisher));
    read();
    assertFalse(w().hasItem(54));
    GameWorld.itemCounts[32] = 1;
    assertEquals(text(235), talkTo(fisher));
    assertEquals(1, GameWorld.itemCounts[54]);
    assertEquals(0, GameWorld.itemCounts[32]);
    read();
    Phone.waitFor(() -> !w().talking, 2000);
    assertEquals("exchange done", 3, indicator(fisher));
  }

  /** Select on the focused actor, then every dialog that follows until the game runs on. */
  static String[] selectAndRead(int texts) throws Exception
  {
    String[] said = new String[texts];
    Phone.press(Phone.FIRE);
    for (int i = 0; i < texts; i++)
    {
      Phone.waitFor(() -> w().dialogLines != null, 3000);
      said[i] = String.join(" ", w().dialogLines);
      read();
    }
    return said;
  }

  /** Chapter 1 with the fisher's exchanges pending: both islanders still talk, and then a walker hurts again. */
  @Test
  public void totemsAndTheRaftRunTheirStoredScripts() throws Exception
  {
    toArea(1);
    Actor chief = GameWorld.islanders[0];
    // As after the chief's route: the necklace exchanged and his offering handed over.
    w().counters[1] = 1;
    w().conversations[0].cursor = 3;
    GameWorld.itemCounts[58] = 1;
    put(10, 3, 4);
    Phone.waitFor(() -> w().focusedActor != null && w().focusedActor.kind == 3, 2000);
    assertArrayEquals(new String[] { text(262), text(120) }, selectAndRead(2)); // script 6005
    Phone.waitFor(() -> !w().paused, 2000);
    assertEquals(1, w().counters[2]);
    assertTrue("the chief came over", w().isIslanderHere(0));
    assertEquals(9, chief.getTileRow());
    assertEquals(3, chief.getTileCol());
    // With the fishing route open too, the other totem runs 6006, which ends with a wait.
    put(9, 6, 2);
    talkTo(GameWorld.islanders[1]);
    read();
    GameWorld.itemCounts[58] = 1;
    put(10, 8, 4);
    Phone.waitFor(() -> w().focusedActor != null && w().focusedActor.kind == 3, 2000);
    assertArrayEquals(new String[] { text(262), text(241) }, selectAndRead(2));
    int t = w().elapsedTicks;
    assertTrue(w().paused);
    Phone.waitFor(() -> !w().paused, 3000);
    assertTrue("waited " + (w().elapsedTicks - t), w().elapsedTicks - t >= 400);
    // The raft, free now, runs 7100: the next chapter.
    toArea(0);
    put(10, 8, 4);
    Phone.waitFor(() -> w().focusedActor != null && w().focusedActor.intSlots[0] == 70, 2000);
    assertArrayEquals(new String[] { text(242) }, selectAndRead(1));
    Phone.waitFor(() -> !w().paused, 3000);
    assertEquals(1, w().chapter);
    assertEquals("Your raft floats well! Come back with news from the sea.", Main.getText(150));
    assertNull(Main.getText(103));
    assertSame(w(), GameCanvas2.instance.gameState);
    toArea(1);
    put(10, 3, 2);
    assertEquals(text(151), talkTo(chief));
    read();
    assertEquals(text(220), talkTo(chief));
    read();
    Actor fisher = GameWorld.islanders[1];
    put(9, 6, 2);
    assertEquals(text(234), talkTo(fisher));
    read();
    GameWorld.itemCounts[32] = 1;
    assertEquals(text(235), talkTo(fisher));
    assertEquals(1, GameWorld.itemCounts[54]);
    read();
    Phone.waitFor(() -> !w().talking, 2000);
    int health = w().playerHealth;
    Actor boar = Actor.createWalker(w().player.xFixed, w().player.yFixed, 1);
    boar.intSlots[25] = 2;
    between(() -> w().addActor(boar));
    Phone.waitFor(() -> w().playerHealth < health, 3000);
  }
}
