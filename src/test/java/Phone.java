import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Starts the real MIDlet in MicroEmulator without a window, presses its keys as a user would and
 * reads its state. Each test class runs in its own JVM (see the pom), and the record store is a
 * file store under a fresh user.home, so a save survives a restart of the MIDlet.
 */
final class Phone
{
  static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;

  private Phone()
  {
  }

  /**
   * Starts the MIDlet with island.jad, each "key: value" line given replacing or adding that
   * property, and waits for the sound question.
   */
  static void start(String... properties) throws Exception
  {
    StringBuilder jad = new StringBuilder();
    for (String line : Files.readAllLines(Paths.get("island.jad")))
    {
      boolean replaced = false;
      for (String p : properties)
        replaced |= line.startsWith(p.substring(0, p.indexOf(':') + 1));
      if (!replaced)
        jad.append(line).append('\n');
    }
    for (String p : properties)
      jad.append(p).append('\n');
    File file = File.createTempFile("phone", ".jad");
    try (FileWriter out = new FileWriter(file))
    {
      out.write(jad.toString());
    }
    if (System.getProperty("phone.home") == null)
    {
      System.setProperty("phone.home", Files.createTempDirectory("phone").toString());
      System.setProperty("user.home", System.getProperty("phone.home"));
    }
    else
    {
      // A restart in the same JVM: what a new process would not carry over.
      GameCanvas2.pauseRequested = false;
      GameCanvas2.updatesPaused = false;
      GameCanvas2.screenState = -1;
    }
    org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--propertiesjad",
        file.getPath(), "Main" });
    waitFor(() -> GameCanvas2.screenState == 6 || GameCanvas2.screenState == 1, 15000);
  }

  /** Answers the sound question with "No", skips the logo and waits for the main menu. */
  static void toMainMenu() throws Exception
  {
    waitFor(() -> menu() == 9, 5000);
    press(FIRE);
    waitFor(() -> GameCanvas2.screenState == 5, 5000);
    press(SOFT_LEFT);
    waitFor(() -> GameCanvas2.screenState == 6 && menu() == 0, 5000);
  }

  /** Starts the MIDlet, goes through the start-up screens and starts a new game. */
  static GameWorld playing(String... properties) throws Exception
  {
    start(properties);
    toMainMenu();
    return newGame();
  }

  /** From the main menu, starts a new game and waits for the island. */
  static GameWorld newGame() throws Exception
  {
    choose(Main.getText(2));
    waitFor(() -> GameCanvas2.screenState == 10 && GameWorld.instance != null
        && GameWorld.instance == GameCanvas2.instance.gameState, 10000);
    return GameWorld.instance;
  }

  /** Stops the MIDlet as the exit confirmation does and waits until its loop has ended. */
  static void stop() throws Exception
  {
    GameCanvas2.stopRunning();
    waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(
        trace -> java.util.Arrays.stream(trace).anyMatch(e -> e.getClassName().equals("GameCanvas2") && e.getMethodName().equals("run"))), 15000);
    Thread.sleep(300);
  }

  static void press(int keyCode) throws Exception
  {
    GameCanvas2.instance.keyPressed(keyCode);
    Thread.sleep(60);
    GameCanvas2.instance.keyReleased(keyCode);
    Thread.sleep(150);
  }

  static void hold(int keyCode, long millis) throws Exception
  {
    GameCanvas2.instance.keyPressed(keyCode);
    Thread.sleep(millis);
    GameCanvas2.instance.keyReleased(keyCode);
    Thread.sleep(150);
  }

  /** Fails the test when the condition does not come true in time. */
  static void waitFor(BooleanSupplier condition, long millis) throws Exception
  {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean())
    {
      assertTrue("timed out waiting", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  static int menu()
  {
    return (Integer) field("currentMenu");
  }

  static String[] items()
  {
    return ((String[][]) field("menuItems"))[menu()];
  }

  static int selection()
  {
    return ((int[]) field("menuSelection"))[menu()];
  }

  /** Moves down the current menu to the item with this text and selects it. */
  static void choose(String text) throws Exception
  {
    for (int i = 0; i <= items().length && !items()[selection()].equals(text); i++)
      press(DOWN);
    assertTrue("no item " + text, items()[selection()].equals(text));
    press(FIRE);
  }

  static Object field(String name)
  {
    try
    {
      Field f = Main.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(ex);
    }
  }
}
