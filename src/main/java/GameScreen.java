/*
 * Serves as the full-screen canvas and as a small static command hub. dispatchCommand sends
 * numeric commands either to resource loading or to the shared SoundPlayer. hideNotify and
 * showNotify set pause flags in GameCanvas2 that SoundPlayer.playSound checks before starting
 * audio. mapKeyCode turns device key codes into single-bit values. The key label helpers pair each
 * text with the digit that mapKeyCode treats alike, and the soft-key label helpers swap under the
 * same GameCanvas2.softKeyOnRight flag that swaps the soft-key codes.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas
{
  public static boolean enabled = false;
  public static boolean nativeKeys = true;

  public static final byte[] shovelOffsetsX = { -2, 2 };

  public static final byte[] bowOffsetsX = { -6, 5 };

  public static final byte[] floatLineOffsetsY = { 4, 1, 0, 0 };

  public static final byte[] rodOffsets = { 10, 0, 0, 0, 10, 23, 0, 0, 7, 23, -8, 0, 16, 23, 8, 0 };

  public static final byte[] arrowIconOffsetsX = { -3, 9 };
  /** How far a pulling fish drifts a frame, by driftLevel. */
  public static final int[] fishDriftSpeeds = { 768, 1024, 1280 };
  public static final short[] unused7 = { -1, 700, -1, -1, 700, 700, 400, 400 };
  public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  public static final int smallFontHeight = smallFont.getHeight();
  public static final int boldFontHeight = boldFont.getHeight();
  /**
   * One shared instance serves every sound command; its Player is static, so stopSound can run
   * without it.
   */
  private static SoundPlayer soundPlayer = new SoundPlayer();
  public static boolean isS700;

  public static int runCommand(int command)
  {
   // Passes 0 as the value, which only command 3 reads.
   return dispatchCommand(command, 0);
  }

  public static int dispatchCommand(int command, int value)
  {
    switch (command)
    {
    case 0:
      Main.openResource("/res_0.pak");
      break;
    case 1:
      SoundPlayer.stopSound();
      break;
    case 2:
      //restarts the current music if it has stopped playing
      if (soundPlayer.ensurePlaying()) {
        // ensurePlaying is false only when sound is on, a resume track is stored, nothing is
        // playing and the restart fails, so 1 means the music is playing or is not needed.
        return 1;
      }
      return 0;
    case 3:
       // value indexes SoundPlayer.trackOrder; values past its end are ignored there.
       soundPlayer.playSound(value);
      break;
    default:
      break;
    }
    return 0;
  }

  public static int openPlatformUrl(int openType, String url) throws ConnectionNotFoundException
  {
    // Flags loading in GameCanvas2 before handing the URL to the platform; a
    // ConnectionNotFoundException from platformRequest propagates to the caller.
    GameCanvas2.beginLoading();
    GameCanvas2.mainMidlet.platformRequest(url);
    return 0;
  }

  public GameScreen()
  {
    // false keeps key events flowing to the canvas key callbacks instead of suppressing them.
    super(false);
    setFullScreenMode(true);
    // The platform string is matched for S700 in either case; on a match nativeKeys is cleared.
    isS700 = (System.getProperty("microedition.platform").indexOf("S700") != -1) || (System.getProperty("microedition.platform").indexOf("s700") != -1);
    if (isS700)
    {
      nativeKeys = false;
    }
  }

  public void hideNotify()
  {
    // Hiding sets both flags, but showing clears only updatesPaused, so pauseRequested stays set
    // until its reader handles it; while updatesPaused is set, playSound stores the resume track
    // but starts no audio.
    GameCanvas2.pauseRequested = true;
    GameCanvas2.updatesPaused = true;
  }

  public void showNotify()
  {
    GameCanvas2.updatesPaused = false;
  }

  /**
   * Each recognized key returns a distinct power of two from 1 to 32768, so results can share one
   * int as bits. Number keys are tested first, so 2, 8, 4, 6 and 5 give the same values as UP,
   * DOWN, LEFT, RIGHT and FIRE whatever the device's game action mapping.
   */
  public final int mapKeyCode(int keyCode)
  {
    if (keyCode == KEY_NUM5)
    {
      return 16;
    }
    else if (keyCode == -6) // soft1
    {
      // The two soft keys swap 64 and 128 when softKeyOnRight is set, matching the swap in
      // getLeftSoftKey and getRightSoftKey.
      if (GameCanvas2.softKeyOnRight)
      {
        return 128;
      }
      else
      {
        return 64;
      }
    }
    else if (keyCode == -7) // soft2
    {
      if (GameCanvas2.softKeyOnRight)
      {
        return 64;
      }
      else
      {
        return 128;
      }
    }
    else if (keyCode == KEY_NUM2)
    {
      return 1;
    }
    else if (keyCode == KEY_NUM8)
    {
      return 2;
    }
    else if (keyCode == KEY_NUM4)
    {
      return 4;
    }
    else if (keyCode == KEY_NUM6)
    {
      return 8;
    }
    else if (keyCode == KEY_NUM1)
    {
      return 256;
    }
    else if (keyCode == KEY_NUM3)
    {
      return 512;
    }
    else if (keyCode == KEY_NUM7)
    {
      return 1024;
    }
    else if (keyCode == KEY_NUM9)
    {
      return 2048;
    }
    // Reached only for keys not matched above, such as arrow keys or a joystick press.
    switch (getGameAction(keyCode))
    {
    case UP:
      return 1;
    case DOWN:
      return 2;
    case RIGHT:
      return 8;
    case LEFT:
      return 4;
    case FIRE:
      return 16;
    default:
      //check numpad keys when gameaction is unknown
      if (keyCode == KEY_POUND)
      {
        return 16384;
      }
      else if (keyCode == KEY_STAR)
      {
        return 8192;
      }
      else if (keyCode == KEY_NUM0)
      {
        return 32768;
      }

      // 4096 belongs to no listed key, so it marks an unrecognized key; pound, star and 0 reach
      // their checks only when the device gives them no matching game action.
      return 4096;
    }
  }



  public static String getUpKey()
  {
    // The digit after the slash is the number key that mapKeyCode maps to the same value as this
    // direction.
    return Main.getText(30) + "/2";
  }
  public static String getDownKey()
  {
    return Main.getText(31) + "/8";
  }
  public static String getLeftKey()
  {
    return Main.getText(32) + "/4";
  }
  public static String getRightKey()
  {
    return Main.getText(33) + "/6";
  }
  public static String getSelectKey()
  {
    return Main.getText(34) + "/5";
  }


  public void paint(Graphics g)
  {
  }

  public static String getLeftSoftKey()
  {
    // Uses the same flag as mapKeyCode, so text 35 always labels the key that yields 64 and text
    // 36 the key that yields 128.
    return GameCanvas2.softKeyOnRight ? Main.getText(36) : Main.getText(35);
  }

  public static String getRightSoftKey()
  {
    return GameCanvas2.softKeyOnRight ? Main.getText(35) : Main.getText(36);
  }

}
