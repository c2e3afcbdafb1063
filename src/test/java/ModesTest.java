import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The optional modes of the .jad: upsell, demo and swapped soft keys. */
public class ModesTest
{
  static void restart(String... properties) throws Exception
  {
    if (System.getProperty("phone.home") != null)
      Phone.stop();
    Phone.start(properties);
  }

  /** The extra item opens text 43; select hands ms-upSellUrl to platformRequest and the MIDlet ends. */
  @Test
  public void upsellOpensTheLinkAndEnds() throws Exception
  {
    Vector<String> requests = new Vector<>();
    org.microemu.app.ui.Message.addListener((level, title, text, ex) -> requests.add(text));
    restart("ms-upSell: 1");
    Phone.toMainMenu();
    Phone.choose(Main.getText(42));
    assertEquals(5, Phone.menu());
    assertEquals(Main.getText(42), ((String[]) Phone.field("menuTitles"))[5]);
    assertArrayEquals(GameCanvas2.wrapText(Main.getText(43), 230, GameScreen.smallFont), Phone.items());
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> !GameCanvas2.running, 2000);
    Phone.waitFor(() -> requests.toString().contains("URL: http://localhost/upsell"), 2000);
  }

  /** White pixels of the footer line (text 37) at the bottom centre of the screen painted in this state. */
  static int footerPixels(int state) throws Exception
  {
    Image image = Image.createImage(240, 320);
    GameCanvas2.updatesPaused = true;
    GameCanvas2.screenState = state;
    GameCanvas2.instance.paint(image.getGraphics());
    GameCanvas2.screenState = 6;
    GameCanvas2.updatesPaused = false;
    int[] rgb = new int[120 * 24];
    image.getRGB(rgb, 0, 120, 60, 296, 120, 24);
    int white = 0;
    for (int p : rgb)
      white += (p & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
    return white;
  }

  /** With a save in record 0, demo mode still offers no Continue; the footer shows on title and menu. */
  @Test
  public void demoShowsFooterAndNoContinue() throws Exception
  {
    restart("ms-demoMode: 1");
    GameCanvas2.extraFlag = true; // a game has been saved; record 0 keeps it over the restart
    restart("ms-demoMode: 1");
    assertTrue(GameCanvas2.extraFlag);
    Phone.toMainMenu();
    assertFalse(Arrays.asList(Phone.items()).contains(Main.getText(4)));
    assertTrue("footer on the menu", footerPixels(6) > 0);
    assertTrue("footer on the title", footerPixels(2) > 0);
  }

  /** With ms-skPos=1 the right soft key selects and the left one goes back, as Help tells. */
  @Test
  public void softKeysSwapSides() throws Exception
  {
    restart("ms-skPos: 1");
    Phone.toMainMenu();
    Phone.choose(Main.getText(5));
    assertEquals(Main.getText(11), Phone.items()[0]);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor(() -> Main.getText(10).equals(Phone.items()[0]), 3000);
    Phone.press(Phone.SOFT_LEFT);
    // Turning sound on tries to start the music, which can hold that frame up here (no audio device).
    Phone.waitFor(() -> Phone.menu() == 0, 5000);
    Phone.choose(Main.getText(7));
    String help = String.join(" ", Phone.items());
    assertTrue(help, help.startsWith("Right soft key: game menu. ") && help.contains(" Left soft key: back. "));
    Phone.press(Phone.SOFT_LEFT);
    assertEquals(0, Phone.menu());
  }
}
