import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Save, stop, start again and continue; the overwrite question; the end of the demo. */
public class SaveJobsTest
{
  static boolean running;

  static void launch(String... properties) throws Exception
  {
    if (running)
      Phone.stop();
    Phone.start(properties);
    running = true;
    Phone.toMainMenu();
  }

  /** New game, answering Yes when asked whether to overwrite the save. */
  static GameWorld newGame() throws Exception
  {
    Phone.choose(Main.getText(2));
    if (Phone.menu() == 2)
    {
      Phone.press(Phone.UP);
      Phone.press(Phone.FIRE);
    }
    Phone.waitFor(() -> GameCanvas2.screenState == 10 && GameWorld.instance != null
        && GameWorld.instance == GameCanvas2.instance.gameState, 10000);
    return GameWorld.instance;
  }

  /** Saves from the in-game menu; text 26 shows for two seconds; menu 8 is back. */
  static void save() throws Exception
  {
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor(() -> Phone.menu() == 8, 2000);
    Phone.choose(Main.getText(3));
    if (Phone.menu() == 3)
    {
      Phone.press(Phone.UP);
      Phone.press(Phone.FIRE);
    }
    assertTrue(GameCanvas2.instance.connectFailed);
    Phone.waitFor(() -> !GameCanvas2.instance.connectFailed && Phone.menu() == 8, 4000);
  }

  /** Plays a little (takes the flint, digs, talks to the chief, enters the hut), saves, stops, continues. */
  @Test
  public void continueBringsBackTheSavedGame() throws Exception
  {
    launch();
    GameWorld w = newGame();
    Castaway.removeWalkers();
    Castaway.standAt(8, 8, Phone.RIGHT);
    Castaway.focusOn(21);
    Phone.press(Phone.FIRE);
    w.itemCounts[0] = 1;
    Castaway.standAt(9, 5, Phone.LEFT);
    Castaway.focusOn(9, 9, 4);
    Phone.press(Phone.FIRE);
    Castaway.standAt(6, 8, Phone.UP);
    Castaway.focusOn(2);
    Phone.press(Phone.FIRE);
    Castaway.says(101);
    Castaway.standAt(3, 6, Phone.UP);
    Castaway.walk(Phone.UP, () -> w.activeLayer == 16 && !w.paused);
    int x = w.player.xFixed, y = w.player.yFixed;
    save();

    launch();
    assertEquals(Main.getText(4), Phone.items()[0]);
    Phone.choose(Main.getText(4));
    Phone.waitFor(() -> GameCanvas2.screenState == 10 && GameCanvas2.instance.gameState != null, 10000);
    GameWorld c = GameWorld.instance;
    assertNotSame(w, c);
    assertEquals(16, c.activeLayer);
    assertEquals(x, c.player.xFixed);
    assertEquals(y, c.player.yFixed);
    assertTrue(c.hasItem(0) && c.hasItem(2));
    assertTrue(GameWorld.cellFlags[0][9 * 12 + 4] >= 256);
    assertEquals(1, c.conversations[0].cursor);
  }

  /** With a save, New game asks first; No goes back to the main menu and the save stays. */
  @Test
  public void newGameAsksBeforeOverwriting() throws Exception
  {
    launch();
    if (!Arrays.asList(Phone.items()).contains(Main.getText(4)))
    {
      newGame();
      save();
      Phone.choose(Main.getText(1));
      Phone.press(Phone.UP);
      Phone.press(Phone.FIRE);
      Phone.waitFor(() -> GameCanvas2.screenState == 6 && Phone.menu() == 0, 5000);
    }
    Main.loadRecord(1);
    byte[] saved = GameWorld.savedGame.clone();
    Phone.choose(Main.getText(2));
    assertEquals(2, Phone.menu());
    assertEquals(Main.getText(21), Phone.items()[Phone.selection()]);
    Phone.press(Phone.FIRE);
    assertEquals(0, Phone.menu());
    assertEquals(Main.getText(4), Phone.items()[0]);
    GameWorld.savedGame = null;
    Main.loadRecord(1);
    assertArrayEquals(saved, GameWorld.savedGame);
  }

  /** In demo mode 2, walking east off the beach shows the demo screen with the link; select asks to open it. */
  @Test
  public void demoEndsAtTheEdgeOfTheBeach() throws Exception
  {
    launch("ms-demoMode: 2", "ms-demoUrl: http://example.com/island");
    Phone.newGame();
    Castaway.standAt(7, 10, Phone.RIGHT);
    Castaway.walk(Phone.RIGHT, () -> GameCanvas2.screenState == 6);
    assertEquals(7, Phone.menu());
    assertTrue(String.join(" ", Phone.items()).contains("http://example.com/island"));
    Phone.press(Phone.FIRE);
    assertEquals(6, Phone.menu());
    assertEquals(Main.getText(41), ((String[]) Phone.field("menuTitles"))[6]);
    // No: back to the main menu, where New game starts the beach again.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals(0, Phone.menu());
    GameWorld w = Phone.newGame();
    assertEquals(0, w.activeLayer);
  }
}
