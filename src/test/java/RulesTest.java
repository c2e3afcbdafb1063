import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the screens before the game rest on; the MIDlet starts once, with a new game. */
public class RulesTest
{
  static String[] startTexts;
  static GameWorld world;

  @BeforeClass
  public static void startOnce() throws Exception
  {
    Phone.start();
    Phone.toMainMenu();
    startTexts = Main.texts; // loaded with no world
    world = Phone.newGame();
  }

  interface Step
  {
    void run() throws Exception;
  }

  /** Runs calls into the program from this thread while the game loop stands still. */
  static void paused(Step step) throws Exception
  {
    GameCanvas2.updatesPaused = true;
    try
    {
      step.run();
    }
    finally
    {
      GameCanvas2.updatesPaused = false;
    }
  }

  static int rows(String name)
  {
    return (Integer) Phone.field(name);
  }

  /** Type 0 and 1 menus wrap; type 2 dialogs page by their top row and stop at both ends. */
  @Test
  public void menusWrapAndDialogsPage() throws Exception
  {
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor(() -> GameCanvas2.screenState == 6 && Phone.menu() == 8, 3000);
    Phone.press(Phone.UP);
    assertEquals(Phone.items().length - 1, Phone.selection());
    Phone.press(Phone.DOWN);
    assertEquals(0, Phone.selection());

    Phone.choose(Main.getText(7));
    int lines = Phone.items().length;
    assertTrue(lines > 7);
    Phone.press(Phone.UP);
    assertEquals(0, Phone.selection());
    for (int i = 0; i < lines; i++)
      Phone.press(Phone.DOWN);
    assertEquals("last page starts 7 lines before the end", lines - 7, Phone.selection());
    assertEquals(lines - 7, rows("firstVisibleRow"));
    assertEquals(lines, rows("lastVisibleRow"));
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(8, Phone.menu());

    // A dialog shorter than a page (like About, 3 lines) has nothing to page to.
    Method dialog = Main.class.getDeclaredMethod("showDialog", String.class, String.class, int.class, int.class);
    dialog.setAccessible(true);
    paused(() -> dialog.invoke(null, Main.getText(6), "A\nB\nC", 8, -1));
    Phone.press(Phone.DOWN);
    String shown = Phone.selection() + " " + rows("firstVisibleRow") + "-" + rows("lastVisibleRow");
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor(() -> GameCanvas2.screenState == 10, 3000);
    assertEquals("selection, visible rows", "0 0-3", shown);
  }

  static int count(String text)
  {
    return (text.length() - text.replace("%U", "").length()) / 2;
  }

  /** %U markers fill from the left: a string wins over the text index at its place. */
  @Test
  public void formatTextFillsMarkersInOrder() throws Exception
  {
    assertEquals(11, count(Main.getText(95)));
    assertEquals(Main.getText(95), Main.formatText(95, null, null));
    assertEquals(Main.getText(16).replace("%U", "2.5"), Main.formatTextStrings(16, new String[] { "2.5" }));
    String mixed = Main.formatText(95, new int[] { 30, 31 }, new String[] { null, "B" });
    assertTrue(mixed, mixed.startsWith(Main.getText(30) + ": game menu.\nWalk: B, %U"));
    assertEquals(9, count(mixed));
    // A value holding a marker is filled by the next value, as the search starts again at the front.
    assertTrue(Main.formatTextStrings(95, new String[] { "%U", "x" }).startsWith("x: game menu."));
  }

  /** Lines fill greedily up to the width, a newline always breaks, and a too-wide word is cut. */
  @Test
  public void wrapTextBreaksToTheWidth() throws Exception
  {
    Font font = GameScreen.smallFont;
    assertArrayEquals(new String[] { "one two", "three" }, GameCanvas2.wrapText("one two\nthree", 230, font));
    String text = Main.getText(43);
    String[] lines = GameCanvas2.wrapText(text, 100, font);
    assertEquals(text, String.join(" ", lines));
    for (int i = 0; i < lines.length; i++)
    {
      assertTrue(lines[i], font.stringWidth(lines[i]) <= 100);
      if (i + 1 < lines.length)
        assertTrue("room for the next word", font.stringWidth(lines[i] + " " + lines[i + 1].split(" ")[0]) > 100);
    }
    String word = "W".repeat(30);
    lines = GameCanvas2.wrapText(word, 100, font);
    assertTrue(lines.length > 1);
    assertEquals(word, String.join("", lines));
    for (int i = 0; i < lines.length; i++)
      assertTrue(lines[i], font.stringWidth(lines[i]) <= 100 && (i + 1 == lines.length || font.stringWidth(lines[i] + "W") > 100));
  }

  /** Texts 99, 100, 149, 150, 199, 200: '+' loaded, '-' skipped as another chapter's. */
  static String kept(String[] texts)
  {
    String s = "";
    for (int i : new int[] { 99, 100, 149, 150, 199, 200 })
      s += texts[i] == null ? "-" : "+";
    return s;
  }

  /** chapterTextRanges rows are chapter 0 and 1 ranges; with no world both are skipped; chapter 6 keeps row 0. */
  @Test
  public void loadTextsSkipsOtherChapters() throws Exception
  {
    assertEquals("+----+", kept(startTexts));
    assertEquals("+++--+", kept(Main.texts));
    int chapter = world.chapter;
    paused(() -> {
      try
      {
        String shown = "";
        for (int c : new int[] { 0, 1, 2, 6 })
        {
          world.chapter = c;
          Main.loadTexts(GameCanvas2.currentLangPath);
          shown += kept(Main.texts) + " ";
        }
        assertEquals("+++--+ +--+++ +----+ +++--+ ", shown);
      }
      finally
      {
        world.chapter = chapter;
        Main.loadTexts(GameCanvas2.currentLangPath);
      }
    });
  }

  /** "WxH" from a PNG's header, or what came instead. */
  static String png(byte[] data)
  {
    if (data == null || data.length < 24 || data[1] != 'P' || data[12] != 'I')
      return data == null ? "null" : "not a png";
    java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(data);
    return b.getInt(16) + "x" + b.getInt(20);
  }

  /** Entries read in any order: a later one (seek forward), an earlier one (reopen and skip), unknown null. */
  @Test
  public void archiveReadsEntriesInAnyOrder() throws Exception
  {
    paused(() -> {
      Main.closeResource(true);
      Main.openResource("/res_0.pak");
      String read = "";
      for (String name : new String[] { "br.png", "title.png", "br.png", "nothing.png", "title.png" })
        read += png(Main.readResourceBytes(name)) + " ";
      assertEquals("200x80 200x40 200x80 null 200x40 ", read);
    });
  }

  /** A whole image drawn with a transform is taken from its own top left corner. */
  @Test
  public void wholeImageDrawsWithATransform() throws Exception
  {
    Sprite bar = GameCanvas2.menuBarSprite;
    javax.microedition.lcdui.Image drawn = javax.microedition.lcdui.Image.createImage(bar.width, bar.height);
    bar.drawFrame(drawn.getGraphics(), 0, 0, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
    int[] pixel = new int[1];
    drawn.getRGB(pixel, 0, 1, 0, 0, 1, 1);
    assertEquals(0x1A2A40, pixel[0] & 0xFFFFFF);
  }

  /** Frame, timer, direction and end flag of an animation state. */
  static String anim(int state)
  {
    return "f" + Main.getAnimFrame(state) + " t" + (state & 255) + ((state >> 24 & 1) == 1 ? " back" : "")
        + (Main.isAnimationEnd(state) ? " end" : "");
  }

  /** Loop modes 1 (wrap), 2 (hold the last frame) and 3 (bounce) on the sprites a new game loads. */
  @Test
  public void advanceAnimationLoopModes() throws Exception
  {
    int flt = GameWorld.effectData[14], spark = GameWorld.effectData[18], totem = GameWorld.effectData[3];
    assertEquals(1, Main.getLoopMode(flt, 0)); // 4 frames of 5
    assertEquals(2, Main.getLoopMode(spark, 0)); // 3 frames of 3
    int start = Main.packFrameIndex(0);
    assertEquals("f0 t5", anim(Main.advanceAnimation(flt, start, 5)));
    assertEquals("f1 t1", anim(Main.advanceAnimation(flt, start, 6)));
    assertEquals("f0 t1 end", anim(Main.advanceAnimation(flt, Main.advanceAnimation(flt, start, 6), 15)));
    assertEquals("8-bit timer: stops at the frame's end", "f0 t5", anim(Main.advanceAnimation(flt, start, 300)));
    assertEquals("f2 t1 end", anim(Main.advanceAnimation(spark, start, 100)));
    assertEquals("a zero duration holds", start, Main.advanceAnimation(totem, start, 50));

    byte[][][] data = (byte[][][]) Phone.field("frameAnimData");
    byte[] sequence = data[flt][0];
    byte[] bounce = sequence.clone();
    bounce[1] = 3;
    paused(() -> {
      data[flt][0] = bounce;
      try
      {
        int s = Main.advanceAnimation(flt, Main.setFrameIndex(start, 3), 6);
        String steps = anim(s);
        s = Main.advanceAnimation(flt, s, 5);
        steps += ", " + anim(s);
        steps += ", " + anim(Main.advanceAnimation(flt, s, 10));
        assertEquals("f2 t1 back end, f1 t1 back, f1 t1 end", steps);
      }
      finally
      {
        data[flt][0] = sequence;
      }
    });
  }

  /** 8-bit fixed point: 256 is 1.0. */
  @Test
  public void fixedPointArithmetic() throws Exception
  {
    assertEquals(1536, GameCanvas2.multiplyFixed(768, 512));
    assertEquals(-1536, GameCanvas2.multiplyFixed(-768, 512));
    assertEquals(384, GameCanvas2.divideFixed(768, 512));
    assertEquals(-384, GameCanvas2.divideFixed(768, -512));
    assertEquals("divisor below 1.0 returns the dividend", 768, GameCanvas2.divideFixed(768, 128));
    assertEquals(768, GameCanvas2.divideFixed(768, 0));
    assertEquals(512, GameCanvas2.sqrtFixed(1024), 1);
    assertEquals(768, GameCanvas2.sqrtFixed(2304), 1);
    assertEquals(0, GameCanvas2.sqrtFixed(0));
    assertEquals(6400, GameCanvas2.distanceSquared(0, 0, 768, 1024));
    assertEquals(6400, GameCanvas2.distanceSquared(768, 1024, 0, 0));
  }

  /** The angle from point 1 to point 2 with screen y pointing down, as atan2 gives it. */
  @Test
  public void angleBetweenPoints() throws Exception
  {
    int[][] deltas = { { 5, 0 }, { 0, 5 }, { -5, 0 }, { 0, -5 }, { 5, 5 }, { -5, 5 }, { -5, -5 }, { 5, -5 },
        { 3, 1 }, { 1, 3 }, { -7, 2 }, { -2, -9 }, { 9, -4 }, { 100, 1 } };
    for (int[] d : deltas)
    {
      double expected = (Math.toDegrees(Math.atan2(-d[1], d[0])) + 360) % 360;
      int angle = GameCanvas2.angleBetween(0, 0, d[0], d[1]);
      double off = Math.abs(angle - expected);
      // The lookup table works in tenths of |dx| : |dy|, which is good to about 7 degrees.
      assertTrue(d[0] + "," + d[1] + ": " + angle + " for " + expected, Math.min(off, 360 - off) <= 7);
    }
  }

  /** sin and cos in 8-bit fixed point for -360..359 degrees, from the table loadResources builds. */
  @Test
  public void sinAndCos() throws Exception
  {
    assertEquals("0 256 -256 256 -256", GameCanvas2.sinDegrees(0) + " " + GameCanvas2.sinDegrees(90) + " "
        + GameCanvas2.sinDegrees(-90) + " " + GameCanvas2.cosDegrees(-360) + " " + GameCanvas2.cosDegrees(180 - 360));
    // The table comes from a difference recurrence that drifts by up to 3 % late in the turn.
    for (int a = -360; a < 360; a += 5)
    {
      assertEquals("sin " + a, 256 * Math.sin(Math.toRadians(a)), GameCanvas2.sinDegrees(a), 8);
      assertEquals("cos " + a, 256 * Math.cos(Math.toRadians(a)), GameCanvas2.cosDegrees(a), 8);
    }
  }
}
