import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Moves the castaway around a running game (set-up only: teleports, facing taps, walking) and
 * reads the world's private state, for the activity and save tests.
 */
final class Castaway
{
  interface Step
  {
    void run() throws Exception;
  }

  private Castaway()
  {
  }

  static GameWorld w()
  {
    return GameWorld.instance;
  }

  /** Runs the step on the test thread while the game loop stands still. */
  static void paused(Step step) throws Exception
  {
    GameCanvas2.updatesPaused = true;
    Thread.sleep(100); // lets a frame under way finish; there is no state to wait for
    try
    {
      step.run();
    }
    finally
    {
      GameCanvas2.updatesPaused = false;
    }
  }

  /** A new island, as Quit to title and then New game build it. */
  static GameWorld freshIsland() throws Exception
  {
    paused(() -> {
      if (GameCanvas2.instance.gameState != null)
        GameCanvas2.instance.returnToTitle();
      GameCanvas2.instance.startGame(0);
    });
    return w();
  }

  /** Puts the castaway on the centre of the cell, then taps the key so he faces that way. */
  static void standAt(int row, int col, int key) throws Exception
  {
    paused(() -> {
      w().player.setXFixed(col * 24 + 12 << 8);
      w().player.setYFixed(row * 24 + 12 << 8);
    });
    Phone.press(key);
  }

  /** Holds the key until the condition holds. */
  static void walk(int key, java.util.function.BooleanSupplier until) throws Exception
  {
    GameCanvas2.instance.keyPressed(key);
    try
    {
      Phone.waitFor(until, 8000);
    }
    finally
    {
      GameCanvas2.instance.keyReleased(key);
    }
    Thread.sleep(150);
  }

  /** Walks east out of the beach into the forest (area 1). */
  static void toForest() throws Exception
  {
    standAt(7, 10, Phone.RIGHT);
    walk(Phone.RIGHT, () -> w().activeLayer == 1 && !w().paused);
  }

  /** Takes the walkers off the area, so none of them catches the focus meant for something else. */
  static void removeWalkers() throws Exception
  {
    paused(() -> {
      for (Actor a = w().actorHead, next; a != null; a = next)
      {
        next = a.nextActor;
        if (a.kind == 11)
          w().removeActor(a);
      }
    });
  }

  static Actor walker(int type)
  {
    for (Actor a = w().actorHead; a != null; a = a.nextActor)
      if (a.kind == 11 && a.intSlots[28] == type)
        return a;
    return null;
  }

  static boolean onMap(Actor actor)
  {
    for (Actor a = w().actorHead; a != null; a = a.nextActor)
      if (a == actor)
        return true;
    return false;
  }

  /** Waits until an actor of the kind (a kind 9 cell: at that row and column) has the focus. */
  static Actor focusOn(int kind, int... cell) throws Exception
  {
    Phone.waitFor(() -> {
      Actor f = w().focusedActor;
      return f != null && f.kind == kind && (cell.length == 0 || f.intSlots[1] == cell[0] && f.intSlots[2] == cell[1]);
    }, 5000);
    return w().focusedActor;
  }

  /** Waits for the dialog, checks it says the text and pages it away with select. */
  static void says(int text) throws Exception
  {
    Phone.waitFor(() -> w().dialogLines != null, 5000);
    String[] lines = w().dialogLines;
    assertEquals(Main.getText(text), String.join(" ", lines));
    // One press a page: the next queued text may open as soon as this one closes.
    for (int page = 0; page < lines.length; page += 3)
      Phone.press(Phone.FIRE);
    Phone.waitFor(() -> w().dialogLines != lines, 2000);
  }

  static Object get(Object target, String name) throws Exception
  {
    return field(target, name).get(target);
  }

  static void set(Object target, String name, Object value) throws Exception
  {
    field(target, name).set(target, value);
  }

  private static Field field(Object target, String name) throws Exception
  {
    Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /** Calls a private method by name (the only one of that name). */
  static Object call(Object target, String name, Object... args) throws Exception
  {
    for (Method m : target.getClass().getDeclaredMethods())
      if (m.getName().equals(name))
      {
        m.setAccessible(true);
        return m.invoke(target, args);
      }
    throw new NoSuchMethodException(name);
  }
}
