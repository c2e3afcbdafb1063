import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The language picker (ms-multiLang=1) and a language file named in ms-multiLang. */
public class LanguageTest
{
  /** Text index from src/main/data/lang/fr.txt, the source of /fr.dat. */
  static String french(int index) throws Exception
  {
    for (String line : Files.readAllLines(Paths.get("src/main/data/lang/fr.txt")))
      if (line.startsWith(index + "\t"))
        return line.substring(line.indexOf('\t') + 1);
    throw new AssertionError("no French text " + index);
  }

  static Object canvas(String name) throws Exception
  {
    Field f = GameCanvas2.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(GameCanvas2.instance);
  }

  static void restart(String multiLang) throws Exception
  {
    if (System.getProperty("phone.home") != null)
      Phone.stop();
    Phone.start("ms-multiLang: " + multiLang);
  }

  /** Six flags; left wraps to the last, right moves on; select loads fr.dat and the menus read French. */
  @Test
  public void pickerLoadsTheChosenLanguage() throws Exception
  {
    restart("1");
    assertEquals(1, GameCanvas2.screenState);
    assertEquals(6, ((Sprite[]) canvas("flagSprites")).length);
    Phone.press(Phone.LEFT);
    assertEquals(5, canvas("selectedLang"));
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.RIGHT);
    assertEquals(1, canvas("selectedLang"));
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> GameCanvas2.screenState == 6 && Phone.menu() == 9, 5000);
    assertEquals("/fr.dat", GameCanvas2.currentLangPath);
    assertEquals(french(18), ((String[]) Phone.field("menuTitles"))[9]);
    Phone.toMainMenu();
    assertArrayEquals(new String[] { french(2), french(5), french(7), french(6), french(8) }, Phone.items());
  }

  /** ms-multiLang=fr.dat skips the picker and loads the French file. */
  @Test
  public void namedFileLoadsDirectly() throws Exception
  {
    restart("fr.dat");
    assertEquals(6, GameCanvas2.screenState);
    assertEquals("/fr.dat", GameCanvas2.currentLangPath);
    assertEquals(french(18), ((String[]) Phone.field("menuTitles"))[9]);
  }
}
