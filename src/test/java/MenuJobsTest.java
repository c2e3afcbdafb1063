import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The main menu's jobs with the shipped island.jad: Options, Help, About, Exit and Pause. */
public class MenuJobsTest
{
  /** (Re)starts the MIDlet unless it is running at the main menu, and waits for the main menu. */
  static void mainMenu() throws Exception
  {
    // GameCanvas2 is not touched before the first start: its class needs the emulated device.
    if (System.getProperty("phone.home") != null && GameCanvas2.running && GameCanvas2.screenState == 6
        && Phone.menu() == 0)
      return;
    if (System.getProperty("phone.home") != null && GameCanvas2.running)
      Phone.stop();
    Phone.start();
    Phone.toMainMenu();
  }

  static Object staticField(Class<?> type, String name) throws Exception
  {
    Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  /** Selects the sound item; restarting music can hold the frame up, so this waits for the label. */
  static void toggleTo(int text) throws Exception
  {
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Main.getText(text).equals(Phone.items()[0]), 5000);
  }

  static String page()
  {
    return String.join(" ", Phone.items());
  }

  /**
   * Sound toggles 11 <-> 10 (the music itself cannot be checked: no audio device here), and the
   * choice saved in record 0 when the MIDlet ends is read back at the next start.
   */
  @Test
  public void soundOptionTogglesAndSurvivesRestart() throws Exception
  {
    mainMenu();
    Phone.choose(Main.getText(5));
    assertEquals(10, Phone.menu());
    // The sound question was answered "No".
    assertEquals(Main.getText(11), Phone.items()[0]);
    toggleTo(10);
    assertTrue(GameCanvas2.soundEnabled);
    toggleTo(11);
    assertFalse(GameCanvas2.soundEnabled);
    Phone.stop();
    GameCanvas2.soundEnabled = true; // what a new process starts with
    Phone.start();
    assertFalse("record 0 read at start", GameCanvas2.soundEnabled);
    assertEquals(Main.getText(11), ((String[][]) Phone.field("menuItems"))[10][0]);
    Phone.toMainMenu();
  }

  /** Help fills text 95 with the 11 key names and scrolls; About shows the version; back returns. */
  @Test
  public void helpAndAboutDialogs() throws Exception
  {
    mainMenu();
    Phone.choose(Main.getText(7));
    assertEquals(12, Phone.menu());
    assertEquals(Main.getText(7), ((String[]) Phone.field("menuTitles"))[12]);
    String help = page();
    assertFalse(help, help.contains("%U"));
    assertTrue(help, help.startsWith("Left soft key: game menu. ") && help.contains(" Right soft key: back. "));
    for (String key : new String[] { GameScreen.getDownKey(), GameScreen.getUpKey(), GameScreen.getLeftKey(),
        GameScreen.getSelectKey(), GameScreen.getRightKey(), GameScreen.getLeftSoftKey(), GameScreen.getRightSoftKey() })
      assertTrue(key, help.contains(key));
    assertTrue("longer than the screen", Phone.items().length > 7);
    Phone.press(Phone.DOWN);
    assertEquals(1, Phone.selection());
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(0, Phone.menu());
    assertEquals(Main.getText(7), Phone.items()[Phone.selection()]);

    Phone.choose(Main.getText(6));
    assertEquals(12, Phone.menu());
    assertEquals(Main.getText(6), ((String[]) Phone.field("menuTitles"))[12]);
    assertTrue("MIDlet-Version of island.jad", page().contains("1.0.0"));
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(0, Phone.menu());
  }

  /** Exit asks (menu 4, text 19) with "No" selected; no returns, yes ends the MIDlet. */
  @Test
  public void exitAsksFirst() throws Exception
  {
    mainMenu();
    Phone.choose(Main.getText(8));
    assertEquals(4, Phone.menu());
    assertEquals(Main.getText(19), ((String[]) Phone.field("menuTitles"))[4]);
    assertEquals(Main.getText(21), Phone.items()[Phone.selection()]);
    Phone.press(Phone.FIRE);
    assertEquals(0, Phone.menu());
    assertTrue(GameCanvas2.running);
    Phone.choose(Main.getText(8));
    Phone.press(Phone.UP);
    assertEquals(Main.getText(20), Phone.items()[Phone.selection()]);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> !GameCanvas2.running, 2000);
    Phone.stop();
  }

  /** Hiding the canvas shows text 27; any key goes back to the menu without acting on it. */
  @Test
  public void pauseShowsTextAndAnyKeyReturns() throws Exception
  {
    mainMenu();
    GameCanvas2.instance.hideNotify();
    Phone.waitFor(() -> GameCanvas2.screenState == 4, 2000);
    assertEquals(String.join(" ", GameCanvas2.wrapText(Main.getText(27), 230, GameScreen.smallFont)),
        String.join(" ", (String[]) staticField(GameCanvas2.class, "pauseLines")));
    GameCanvas2.instance.showNotify();
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> GameCanvas2.screenState == 6, 2000);
    assertEquals(0, Phone.menu());
    assertNull(GameCanvas2.instance.gameState);
  }
}
