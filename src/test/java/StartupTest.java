/*
 * Drives the app from launch with key presses, waiting on menu 9 titled with text 18, answering
 * with FIRE, waiting for screen state 5, then pressing the left soft key and expecting the five
 * main-menu items with no Continue.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest
{
  /** Splash, the sound question, the logo, then the main menu without Continue. */
  @Test
  public void startsAtTheMainMenu() throws Exception
  {
    Phone.start();
    Phone.waitFor(() -> Phone.menu() == 9, 5000);
    // The null guard lets the assertion fail instead of throwing if menuTitles is not yet set.
    assertEquals(Main.getText(18), Phone.field("menuTitles") == null ? null : ((String[]) Phone.field("menuTitles"))[9]);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> GameCanvas2.screenState == 5, 5000);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor(() -> GameCanvas2.screenState == 6 && Phone.menu() == 0, 5000);
    assertArrayEquals(new String[] { "New game", "Sound", "Help", "About", "Exit" }, Phone.items());
  }
}
