import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * A full-screen canvas that turns device keys into bit flags and routes numbered commands to the
 * sound player.
 */
public class GameScreen extends GameCanvas
{
  public static boolean enabled = false;
  public static boolean nativeKeys = true;

  public static final byte[] byteTableA = { -2, 2 };

  public static final byte[] byteTableB = { -6, 5 };

  public static final byte[] byteTableC = { 4, 1, 0, 0 };

  public static final byte[] byteTableD = { 10, 0, 0, 0, 10, 23, 0, 0, 7, 23, -8, 0, 16, 23, 8, 0 };

  public static final byte[] byteTableE = { -3, 9 };
  public static final int[] unused6 = { 768, 1024, 1280 };
  public static final short[] unused7 = { -1, 700, -1, -1, 700, 700, 400, 400 };
  public static final Font smallFont = Font.getFont(0, 0, 8);
  public static final Font boldFont = Font.getFont(0, 1, 8);
  public static final int smallFontHeight = smallFont.getHeight();
  public static final int boldFontHeight = boldFont.getHeight();
  private static SoundPlayer soundPlayer = new SoundPlayer();
  public static boolean isS700;

  static
  {
    String[] keyLabels = { "2", "8", "4", "6", "1", "3", "7", "9" };
  }

  /**
   * Same as dispatchCommand with a value of 0.
   */
  public static int runCommand(int parm)
  {
   return dispatchCommand(parm, 0);
  }

  /**
   * Command 3 plays track value. Command 2 returns 1 when music is playing, when it needs no
   * restart, or when the restart succeeded. Any other command returns 0.
   */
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
        return 1;
      }
      return 0;
    case 3:
       soundPlayer.playSound(value);
      break;
    default:
      break;
    }
    return 0;
  }

  public static int openPlatformUrl(int openType, String url) throws ConnectionNotFoundException
  {
    GameCanvas2.beginLoading();
    ((MIDlet) GameCanvas2.mainMidlet).platformRequest(url);
    return 0;
  }

  public GameScreen()
  {
    super(false);
    setFullScreenMode(true);
    // The platform name may contain S700 or s700. Either one turns native key handling off for
    // that device.
    isS700 = (System.getProperty("microedition.platform").indexOf("S700") != -1) || (System.getProperty("microedition.platform").indexOf("s700") != -1);
    if (isS700)
    {
      nativeKeys = false;
    }
  }

  public void hideNotify()
  {
    // Both flags are set here, but showNotify clears only updatesPaused, so pauseRequested stays
    // set until the game handles it.
    GameCanvas2.pauseRequested = true;
    GameCanvas2.updatesPaused = true;
  }

  public void showNotify()
  {
    GameCanvas2.updatesPaused = false;
  }

  /**
   * Each key maps to one bit, so several keys can be combined in a mask. Digit keys are checked
   * before game actions, and 5 gives the same bit as FIRE (16). Any other key gives 4096.
   */
  public final int mapKeyCode(int keyCode)
  {
    if (keyCode == 53) // key_num5
    {
      return 16;
    }
    else if (keyCode == -6) // soft1
    {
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
    else if (keyCode == 50) // key_num2
    {
      return 1;
    }
    else if (keyCode == 56) // key_num8
    {
      return 2;
    }
    else if (keyCode == 52) // key_num4
    {
      return 4;
    }
    else if (keyCode == 54) // key_num6
    {
      return 8;
    }
    else if (keyCode == 49) // key_num1
    {
      return 256;
    }
    else if (keyCode == 51) // key_num3
    {
      return 512;
    }
    else if (keyCode == 55) // key_num7
    {
      return 1024;
    }
    else if (keyCode == 57) // key_num9
    {
      return 2048;
    }
    switch (getGameAction(keyCode))
    {
    case 1: // UP
      return 1;
    case 6: // DOWN
      return 2;
    case 5: // RIGHT
      return 8;
    case 2: // LEFT
      return 4;
    case 8: // FIRE
      return 16;
    default:
      //check numpad keys when gameaction is unknown
      if (keyCode == 35) // key_num pound
      {
        return 16384;
      }
      else if (keyCode == 42) // key_num asterisk
      {
        return 8192;
      }
      else if (keyCode == 48) // key_num0
      {
        return 32768;
      }

      return 4096;
    }
  }



  /**
   * Builds a prompt from text entry 30 followed by "/2". The sibling methods do the same for keys
   * 8, 4, 6 and 5.
   */
  public static String keyPath2()
  {
    return Main.getText(30) + "/2";
  }
  public static String keyPath8()
  {
    return Main.getText(31) + "/8";
  }
  public static String keyPath4()
  {
    return Main.getText(32) + "/4";
  }
  public static String keyPath6()
  {
    return Main.getText(33) + "/6";
  }
  public static String keyPath5()
  {
    return Main.getText(34) + "/5";
  }


  public void paint(Graphics g)
  {
  }

  /**
   * Labels 35 and 36 change sides when softKeyOnRight is set.
   */
  public static String getLeftSoftKey()
  {
    return GameCanvas2.softKeyOnRight ? Main.getText(36) : Main.getText(35);
  }

  public static String getRightSoftKey()
  {
    return GameCanvas2.softKeyOnRight ? Main.getText(35) : Main.getText(36);
  }

}
