/*
 * Runs a 240×320 MIDP canvas on its own thread: a white logo splash for about 2.5 s, then a
 * fixed-rate loop that updates and repaints according to screenState (startup load, language pick,
 * logo, title, pause, menu, in-game). Key and pointer events only set bit masks in keysHeld and
 * keysPressed, which the loop reads through isKeyHeld and consumeKeyPress. While the static
 * loading flag is set, paint draws a status message instead of the current state. The rest of the
 * class is shared helpers: text wrapping and aligned drawing, 8-bit fixed-point arithmetic,
 * table-based sine and angle lookup, random numbers and small short/byte array utilities.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends GameScreen
  implements Runnable, CommandListener {

/**
 * Passed to GameScreen.dispatchCommand(3, …) when the pause screen closes; -1 skips that call.
 */
public static int    resumeTrack = -1;
/**
 * Main loop condition; once stopRunning clears it, run finishes the current frame and then ends
 * the MIDlet.
 */
public static boolean running;
/**
 * While set, the loop skips both update and repaint but keeps its frame pacing.
 */
public static boolean updatesPaused;
/**
 * Consumed by the next frame of run, which switches to pause state 4 and remembers the state to
 * return to in previousState.
 */
public static boolean pauseRequested;
public static boolean fastModeEnabled=   false;
public static boolean soundEnabled=   true;
public static Main mainMidlet;
private static Display display;
public                 GameWorld gameState;
private static Random  random = new Random();
public static GameCanvas2    instance;
public static int      menuTextColor= 0xA0A0A0;
private static int     frameCount = 0;

public static Sprite[] tipSprites;
public static Sprite[] chevronSprites;
public static Sprite titleSprite, menuBarSprite;
private long stateStartTime;
private Sprite splashSprite;
public Sprite loadingSprite;
private Sprite logoSprite;
/**
 * Selects the branch in both paint and run: 0 startup load, 1 language pick, 2 title, 4 pause, 5
 * logo, 6 menu, 10 game; it is -1 until run starts.
 */
public static int screenState = -1;
private static int previousState;
/**
 * When true, paint shows only a status message; beginLoading sets it and each load path clears it
 * directly.
 */
private static boolean loading;
/**
 * Filled by loadResources; sinDegrees and cosDegrees index it, so they must not be called before
 * that.
 */
private static short[] sinTable;
    // quarter-circle angle lookup, indexed by the 0..9 ratios of |dx| and |dy|
    private static final byte[] angleTable = { 45, 27, 18, 14, 11, 9, 8, 7, 6, 6,
        63, 45, 34, 27, 22, 18, 16, 14, 13, 11,
        72, 56, 45, 37, 31, 27, 23, 21, 18, 17,
        76, 63, 53, 45, 39, 34, 30, 27, 24, 22,
        79, 68, 59, 51, 45, 40, 36, 32, 29, 27,
        81, 72, 63, 56, 50, 45, 41, 37, 34, 31,
        82, 74, 67, 60, 54, 49, 45, 41, 38, 35,
        83, 76, 69, 63, 58, 53, 49, 45, 42, 39,
        84, 77, 72, 66, 61, 56, 52, 48, 45, 42,
        84, 79, 73, 68, 63, 59, 55, 51, 48, 45 };
private boolean splashActive = true;
private Image logoImage = null;
public int menuOffsetX = 90, menuOffsetY = 65;
public int scrollLimit    =  112640;
public int scrollOffset   = -47104;
private static boolean skipSplashEnabled = true;
public static boolean confirmAllowed = false;
private int selectedLang;
/**
 * Set to ±2 on each flag change and moved one step toward zero per frame in state 1.
 */
private int langScrollVelocity;
private Sprite[] flagSprites;
private static final String[] langFileNames ={ "lang.dat", "fr.dat", "de.dat",
                                               "it.dat", "es.dat","pt.dat" };
/**
 * Text 27 wrapped to 230 px by loadLanguage and drawn centred on the pause screen.
 */
private static String[] pauseLines;
public static String  currentLangPath;
public static boolean softKeyOnRight;
public int demoMode;
public String pendingText;
public static int lineHeight =   GameScreen.smallFontHeight;
public static boolean upsellEnabled;
public static boolean extraFlag;
/**
 * Bits of mapped keys currently down: keyPressed sets them and keyReleased clears them per key.
 */
public static int  keysHeld;
/**
 * Bits of keys pressed since they were last consumed; a release does not clear them, so a short
 * tap is still seen by the next update.
 */
private static int keysPressed;
private static boolean stateChanged = false;
public boolean loadFailed, connectFailed;
/**
 * Absolute time in ms after which a loading wait ends by itself; -1 means no deadline.
 */
public long    timeoutDeadline        = -1;

	/**
	 * instance is set before the thread starts because run and repaintNow reach the canvas through
	 * it.
	 */
	public GameCanvas2(Main midlet) {
		 mainMidlet=midlet;
     instance=this;
    
     // A missing or unreadable image leaves logoImage null, and the splash then shows only a white
     // screen.
     try{	 if(logoImage==null)logoImage = Image.createImage("/cmcc.png"); }
     catch(Exception e) { e.printStackTrace();	}
     display = Display.getDisplay(mainMidlet);
     display.setCurrent(this);
     // The new thread executes run, which plays the splash and then drives the whole state
     // machine.
     new Thread(this).start();
	}
 
  
/**
 * Drops the splash and loading sprite references and requests a collection before GameWorld is
 * constructed; screenState 10 then routes run to gameState.update and paint to
 * gameState.paintScreen.
 */
public final void startGame(int startMode) {
     beginLoading();
     GameScreen.runCommand(1);
     loadingSprite=null;
     splashSprite=null;
     System.gc();
     this.gameState = new GameWorld(startMode); 
     Main.openMenu(8, true);
     screenState=10;
}
public final void loadResources() {
      beginLoading();
      // fixed-point sine table built by a difference recurrence
      sinTable = new short[360];
      // Each step stores value/57, subtracts that from velocity and adds velocity/57 to value;
      // angle 0 stores 0 and value becomes 1024, angle 1 stores 1024/57 = 17 and value becomes
      // 2047, so entries rise by about 17 per degree near zero.
      int velocity = 57 * 1024;
      int value = 0;

      for(int angle = 0; angle < 360; ++angle) {
         int step;
         sinTable[angle] =  (short)(step = value / 57);
         velocity -= step;
         value +=  velocity / 57;
      }
      
      Main.openResource("/res_0.pak");
      logoSprite=new Sprite("br.png");
      menuBarSprite=new Sprite("mb.png");
      splashSprite=  new Sprite("sp.png");
      titleSprite=new Sprite("title.png");
      GameScreen.runCommand(0);
       
      
      selectedLang=0;
      
      // Start time for the logo state 5, which advances after 2000 ms or on key 64.
      stateStartTime=System.currentTimeMillis();
     
      clearKeys();
      
      Main.closeResource(true);
      loading=false;
      screenState=5;
}
public static void fillBackground(Graphics gfx, int color) {
    gfx.setColor(color);
    gfx.fillRect(0, 0, 240, 320);
}
/**
 * Loads the text set at path, repaints synchronously, rewraps the pause text and rebuilds the
 * menus; the callers in run clear loading themselves afterwards.
 */
private static void loadLanguage(String path) {
    Main.loadTexts(path);
    repaintNow();
    pauseLines = wrapText(Main.getText(27), 230, smallFont);
    Main.buildMenus();
}
/**
 * Flag 1 draws tip 1 in one bottom corner; flags 2, 8 and 4 draw tip 0, 4 or 2 in the other,
 * tested in that order so only the first set one shows, e.g. flags 10 draws tip 0. softKeyOnRight
 * swaps the corners.
 */
public static void drawButtons(Graphics g, int flags) {
      // The right-hand position leaves 2 px to the edge and the row sits 3 px above the bottom,
      // both measured with tip 0's size.
      int rightX = 240 - tipSprites[0].width - 2;
      int buttonY = 320 - tipSprites[0].height - 3;
      if((flags & 1) != 0) {
    	  Sprite sprite = tipSprites[1];
         int posX = softKeyOnRight?1:rightX;
         sprite.draw(g, posX, buttonY);
      }

      if((flags & 2) != 0) {
    	  Sprite sprite = tipSprites[0];
         int posX = softKeyOnRight?rightX:1;
         sprite.draw(g, posX, buttonY);
      } else if((flags & 8) != 0) {
    	   Sprite sprite = tipSprites[4];
           int posX = softKeyOnRight?rightX:1;
           sprite.draw(g, posX, buttonY);
         } else if((flags & 4) != 0) {
        	 Sprite sprite = tipSprites[2];
             int posX = softKeyOnRight?rightX:1;
             sprite.draw(g, posX, buttonY);
         }
}
public final void startDemoIfEnabled() {
    if(this.demoMode != 0) {
       Main.openMenu(7, true);
    }

 }
/**
 * Returns the named application property with surrounding whitespace trimmed, or null when it is
 * absent.
 */
public static String getProperty(String key) {
      String value;
      if((value = mainMidlet.getAppProperty(key)) != null) {
         return value.trim();
      } else {
         return null;
      }
}
public static void drawFooter(Graphics g) {
   g.setColor(16777215);
   // Flags 65 combine 1 and 64, so the text is centred on x 120 and lifted by its whole baseline
   // to end just above y 318.
   drawAlignedText(g, smallFont, Main.getText(37), 2, 120, 318, 65);
}
/**
 * Clears the world and its static tables so the collector can reclaim them before the splash
 * sprite is reloaded; gameState stays null until startGame builds a new one.
 */
public final void returnToTitle() {
   gameState = null;
   beginLoading();
   
 Main.releaseAllFrames();
  for (int i = 0; i < GameWorld.effectData.length; i++)  Main.releaseFrames(GameWorld.effectData[i]);
  Main.clearResourceSlots();
  
  GameWorld.cellFlags = null;
  GameWorld.changedTiles = null;
  GameWorld.tileImages = null;
  GameWorld.objectSprites = null;
  GameWorld.placementStates = null;
  GameWorld.npcSprites = null;
  GameWorld.islanders = null;
  GameWorld.itemCounts = null;
  GameWorld.eventData = null;
  GameWorld.scriptQueue = null;
  GameWorld.dialogData = null;
  GameWorld.pathData = null;
  GameWorld.collisionData = null;
  GameWorld.animationData = null;
  GameWorld.effectSprites = null;
  GameWorld.enemyData = null;
  GameWorld.bulletData = null;
  GameWorld.shopData = null;
  GameWorld.questData = null;
  GameWorld.worldLoaded = false;
  System.gc();
  Main.openResource("/res_0.pak");
  this.splashSprite= new Sprite("sp.png");
  Main.closeResource(true);
   loading=false;
   // The same dispatch the logo state makes when it ends, followed by opening menu 0.
   GameScreen.dispatchCommand(3,5);
   Main.openMenu(0, true);
   
  
}

public final void commandAction(Command command, Displayable displayable) {
}

 /**
  * Draws without shadow, anchored at x 120, the horizontal centre of the screen, and returns the
  * font's baseline position.
  */
 public static int drawTextAt(Graphics g, Font font, String text, int x, int y, int flags) {
     return  drawAlignedText(g, font, text, 0, 120, y, flags);
  }
  /**
   * Flag 1 centers and flag 8 right-aligns on x. Flag 2 lifts by half the baseline and flag 64 by
   * the whole baseline. Returns the baseline position, which callers use
   * as the line advance.
   */
  public static int drawAlignedText(Graphics g, Font font, String text, int style, int x, int y,int flags) {
     // Example: a 60 px string with flags 1 at x 120 gets offsetX -30 and starts at x 90; flags 3
     // also lifts it by half the baseline.
     int savedColor = 0, offsetX = 0, offsetY = 0;
     g.setFont(font);
     int baseline = font.getBaselinePosition();
     if((flags & 1) != 0) { offsetX = -(font.stringWidth(text) >> 1);
     } else if((flags & 8) != 0) offsetX = -font.stringWidth(text);
     
     
    if((flags & 2) != 0) {
         offsetY = -(baseline >> 1);
      } else if((flags & 64) != 0) {
         offsetY = -baseline;
      }
     // styles 1 and 3 draw a black shadow first
     if(style == 1 || style == 3) {
         // The shadow sits one pixel right and below; the caller's color is saved and restored so
         // the main string is drawn in it.
         savedColor = g.getColor();
         g.setColor(0);
         g.drawString(text, x + 1 + offsetX, y + 1 + offsetY, Graphics.TOP | Graphics.LEFT);
         g.setColor(savedColor);
     }
     g.drawString(text, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
   
     return font.getBaselinePosition();
  }
 /**
  * Grows a snippet from lineStart one word at a time and emits it when the next word would
  * overflow maxWidth; a newline (char 10) always ends a line. Example: if "ab cd" is too wide,
  * "ab" fits, adding "cd" overflows, so "ab" is emitted and the next pass starts at "cd".
  */
 public static String[] wrapText(String inputText, int maxWidth, Font textFont) {
      Vector result = new Vector();
      int lineStart = 0;
      int textLength = inputText.length();
      String snippet = null;
      while(true) {
         int candidate = lineStart;
         int nextNewline = inputText.indexOf(10, candidate);
         while(true) {
            int wordStart = candidate;
            String lastSnippet = snippet;
            candidate = nextWordEnd(inputText, candidate);
            // A newline before the word's end cuts the snippet there.
            if(nextNewline > -1 && nextNewline < candidate) {
               candidate = nextNewline;
            }

            snippet = inputText.substring(lineStart, candidate).trim();
            // On overflow, a word that follows other words is pushed to the next line by restoring
            // the previous snippet and position.
            if(measureText(textFont, snippet) > maxWidth) {
               if(wordStart == lineStart) {
                  // a single word wider than the line is cut to fit
                  int trimLen = snippet.length() - 1;

                  // Characters are dropped from the end until the prefix fits; if none fits,
                  // trimLen reaches 0 and the whole word is emitted on its own line.
                  while(true) {
                     if(trimLen <= 0) {
                        break;
                     }

                     String trimmedSnippet = snippet.substring(0, trimLen);
                     if(measureText(textFont, trimmedSnippet) <= maxWidth) {
                        candidate = wordStart + trimLen;
                        snippet = trimmedSnippet;
                        break;
                     }

                     --trimLen;
                  }
               } else {
                  candidate = wordStart;
                  snippet = lastSnippet;
               }
            } else if(candidate == nextNewline) {
               // The newline is consumed so it does not begin the next line.
               ++candidate;
            } else if(candidate < textLength) {
               // The snippet still fits and text remains, so the next word is tried on the same
               // line.
               continue;
            }

            result.addElement(snippet);
            lineStart = candidate;
            // Remaining text starts a new outer pass with a fresh newline search; otherwise the
            // collected lines are copied out.
            if(candidate < textLength) {
               break;
            }

            String[] lines = new String[result.size()];
            result.copyInto(lines);
            return lines;
         }
      }
   }
   /**
    * With a null font the width comes from Main.getTextWidth on the upper-cased text; otherwise
    * from the Font.
    */
   public static int measureText(Font font, String text) {
      return  font == null?Main.getTextWidth(text.toUpperCase()):font.stringWidth(text);
  }
  /**
   * Returns the exclusive end of the word at start: one character for a CJK-range character,
   * otherwise just past the next space or at the text end, cut back to the first CJK-range
   * character after start. Example: "hi there" from 0 gives 3, covering "hi ".
   */
  private static int nextWordEnd(String text, int start) {
      char first = text.charAt(start);
      if(isCjkChar(first)) {
         return start+1;
      } else {
         int spaceIdx;
         // indexOf returns an absolute index, so this advances only past a space at index 0.
         while((spaceIdx = text.indexOf(32, start)) == 0) {
            ++start;
         }

         int end = spaceIdx;
         if(spaceIdx == -1) {
        	 end = text.length();
         } else {
        	 ++end;
         }

         for(int idx = start + 1; idx < end; ++idx) {
            char ch = text.charAt(idx);
            if(isCjkChar(ch)) {
               end = idx;
               break;
            }
         }

         return end;
      }
}

  /**
   * True for characters in 0x2E80–0xABFF, 0xF900–0xFAFF and 0xFF00–0xFFDF; nextWordEnd treats each
   * such character as a word by itself.
   */
  private static boolean isCjkChar(int ch) {
      if((ch < 11904 || ch >= 44032) && (ch < 63744 || ch >= 64256) && (ch < 65280 || ch >= 65504)) {
         return false;
      } else {
         return true;
      }
   }
 /**
  * Returns a value strictly between -bound and bound, carrying the sign of the raw random int;
  * bound 0 returns 0.
  */
 public static int randomSigned(int bound) {
      if(bound == 0) {
         return 0;
      }

      return random.nextInt() %  bound;
   }
 /**
  * Returns 0 to bound-1; unlike randomSigned, a bound of 0 reaches % and throws
  * ArithmeticException.
  */
 public static int randomNonNegative(int bound) {
     return Math.abs(random.nextInt() % bound);
  }
  
 public static boolean isKeyHeld(int key) { 
      return (keysHeld & key) != 0;
  }

   /**
    * Succeeds if any bit of key is pending and then clears every pending press, not just the
    * matched one, so a second check in the same frame sees nothing.
    */
   public static boolean consumeKeyPress(int key) {
      if((keysPressed & key) != 0) {
         keysPressed = 0;
         return true;
      } else {
         return false;
      }
   }

   public static void clearKeys() {
      keysPressed =  0;
      keysHeld =  0;
   }

	/**
	 * Synchronized with keyReleased; a mapKeyCode failure is swallowed and leaves both masks
	 * unchanged.
	 */
	public final synchronized void keyPressed(int keyCode) {
	    try {
	    	int mapped=mapKeyCode(keyCode);
	    	keysHeld|=mapped; 
	    	keysPressed|=mapped;
	    	} catch(Exception ex) { }
  }
	   /**
	    * -17 is ~16, so bit 16 is cleared from both the held and the pending mask.
	    */
	   public static void clearSelectKeys(int key) {
	      keysHeld &=  -17;
	      keysPressed &=  -17;
	   }
   
	/**
	 * Clears only the held bit; a pending press remains until consumed.
	 */
	public final synchronized void keyReleased(int keyCode) {
	    try {
	    	int mapped=mapKeyCode(keyCode);
	    	keysHeld &= ~mapped;
	    } catch(Exception ex) {
	    }

}
	/**
	 * Checks the splash first, then the loading message, then screenState; an exception while
	 * drawing a state is caught and that frame is left as far as it got.
	 */
	public final void paint(Graphics g) {
		if(splashActive) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 240, 320);
			if(logoImage != null) {
			 g.drawImage(logoImage, (240-logoImage.getWidth())/2, (320-logoImage.getHeight())/2, Graphics.TOP|Graphics.LEFT);
			}
			return;
		}
		// Before any text set exists a literal "..." is shown; afterwards loadFailed picks text
		// 25, connectFailed text 26, otherwise text 24.
		if(loading) {
	         fillBackground(g, 0);
	         g.setColor(16777215);
	         if(Main.texts == null) {
	            drawTextAt(g,  this.smallFont, "...", 120, 160, 3);
	         } else if( this.loadFailed) {
	            drawAlignedText(g,  this.smallFont, Main.getText(25), 2, 120, 160, 3);
	         } else if( this.connectFailed) {
	            drawAlignedText(g,  this.smallFont, Main.getText(26), 2, 120, 160, 3);
	         } else {
	            drawAlignedText(g,  this.smallFont, Main.getText(24), 2, 120, 160, 3);
	         }
	      } else {
	         try {
	            int offset;
	         
	            
	            switch(screenState) {
	            
	            case 0:
	               break;
	           case 1:
	               fillBackground(g, 0);
	               if(this.flagSprites != null) {
	                  // Subtraction binds tighter than >>, so this is (240 - width) / 2; the
	                  // chevrons sit 10 px outside the flag at the screen's vertical middle.
	                  int flagX = 240 - this.flagSprites[this.selectedLang].width >> 1;
	                  int flagY = 320 - this.flagSprites[this.selectedLang].height >> 1;
	                  this.flagSprites[this.selectedLang].draw(g, flagX, flagY);
	                  offset = 320 - chevronSprites[0].height >> 1;
	                  chevronSprites[1].draw(g, flagX - chevronSprites[0].width - 10, offset);
	                  chevronSprites[0].draw(g, flagX + this.flagSprites[this.selectedLang].width + 10, offset);
	                  drawButtons(g, 2);
	               }
	              
	               break;
	           case 2:
	               fillBackground(g, 6536703);
	               if(this.splashSprite == null) {
	                  this.splashSprite = new Sprite("sp.png");
	               }

	               this.splashSprite.draw(g, 0, 0);
	               // The same offset serves as x and y, so the title sits as far below the top as
	               // it is from the left edge.
	               offset = 240 - titleSprite.width >> 1;
	               titleSprite.draw(g, offset, offset);
	               if(this.demoMode != 0) {
	                  drawFooter(g);
	               }

	               g.setClip(0, 0, 240, 320);
	               drawButtons(g, 8);           
	               break;
	           case 3:
	              
	               break;
	           case 4:
	        	   fillBackground(g, 0);
		               g.setColor(16777215);
		              // Centres the block of lines, each smallFontHeight + 1 tall; with 3 lines of
		              // height 14 this gives (320 - 45) >> 1 = 137.
		              int lineY = 320 - pauseLines.length * (GameScreen.smallFontHeight+1) >> 1;
		               for(int line = 0; line < pauseLines.length; ++line) {
		                 // Flags 17 include 1 for horizontal centring; the returned baseline plus
		                 // 1 advances y to the next line.
		                 lineY += drawAlignedText(g, this.smallFont, pauseLines[line], 3, 120, lineY, 17) + 1;
		               }
		           
	               break;
	           case 5:
	               fillBackground(g, 0);
	              if(this.logoSprite != null) {
	               this.logoSprite.draw(g, 240 - this.logoSprite.width >> 1, 320 - this.logoSprite.height >> 1);
	               }

	              drawButtons(g, 8);
	               
	               break;
	           case 6:
	            	   Main.paintMenu(g);
	               break;
	           case 7: break;
	           case 8:  break;
	           case 9: break;
	           case 10:
	                  this.gameState.paintScreen(g);
	                 
	               break;
	            }
	         } catch (Exception ex) {         }
	      }
}
	 /**
	  * Sets loading and repaints synchronously so the loading message is on screen before the
	  * caller's work blocks this thread.
	  */
	 public static void beginLoading() {
	      loading = true;
	      stateChanged = true;
	      repaintNow();
	   }

	   public static void endLoading() {
		      loading = false;
	   }
   /**
    * serviceRepaints waits until the pending paint has run, so the screen is current when this
    * returns.
    */
   private static void repaintNow() {
		 instance.repaint();
		 instance.serviceRepaints();
	}

   public static void logDebug(String msg) {
	      System.out.println(msg);
	   }
   
	/**
	 * Each splash pass sleeps 500 ms and repaints; the fifth pass clears splashActive, so the logo
	 * shows for about 2.5 s before logoImage is released.
	 */
	public final void run() {
		running = true;
		int splashTicks= 0;
		screenState=0;
					
			while(splashActive)
				{
				try {	Thread.sleep(500); } catch(Exception ex) { }
				  instance.repaint();
					 instance.serviceRepaints();
					if(splashTicks<4) splashTicks++;
					else {
						splashActive=false;
						logoImage=null;
					}
				}
		while(running) { // main game loop
			long startTime=System.currentTimeMillis();
			 try {
				// A pause request always discards pending presses; it enters state 4 only when not
				// already paused and texts exist, since the pause screen draws text 27.
				if(pauseRequested)
				{
		               pauseRequested = false;
		               keysPressed = 0;
		               if(screenState != 4) {
		                  GameScreen.runCommand(1);
		                  if(Main.texts != null) {
		                     clearKeys();
		                     previousState = screenState;
		                     screenState = 4;
		                  }
		               }
				}
				
				if(!updatesPaused) {
				        	 try {
								   stateChanged = false;
								  // With a deadline set, loading ends by itself once the time
								  // passes; keys are cleared on every such frame, so presses made
								  // while loading are lost.
								  if(loading && timeoutDeadline!=-1) {
								    if(System.currentTimeMillis()>=timeoutDeadline) {
								    	connectFailed=false;
								    	timeoutDeadline=-1;
								    	loading=false;
								    }
								    clearKeys();
								  }
								  switch(screenState) {
								  // One-time startup: loads shared sprites, reads application
								  // properties, calls Main.loadRecord(0) then Main.saveRecord(0),
								  // and finally chooses a language.
								  case 0:
									   beginLoading();
									Main.openResource("/res_0.pak");
									chevronSprites = (new Sprite("ma.png"))
										                  .splitColumns(2);
										              tipSprites = (new Sprite("tips.png")).splitColumns(5);
										              lineHeight = GameScreen.smallFontHeight;
										              String skPos;
										              // A value of "1" sets softKeyOnRight, which swaps
										              // the tip corners in drawButtons.
										              if((skPos = mainMidlet.getAppProperty("ms-skPos")) != null) {
										                 softKeyOnRight = skPos.trim().equals("1");
										              }

										              String property = getProperty("ms-upSell");
										              String upSellUrl = getProperty("ms-upSellUrl");
										              // upsellEnabled is set only when both properties
										              // exist.
										              if(property != null && upSellUrl != null) {
										                 upsellEnabled = property.equals("1");
										              }

										              property = getProperty("ms-demoMode");
										              if(property != null) {
										                 this.demoMode = Integer.valueOf(property).intValue();
										              }
										              
										              Main.loadRecord(0);
										              Main.saveRecord(0);
										              Main.closeResource(true);
										              
										              // A value of "1" opens the flag picker in state 1
										              // with six flags; any other value is used as a file
										              // name under the root, and without the property
										              // "/lang.dat" is loaded.
										              if((property = mainMidlet.getAppProperty("ms-multiLang")) != null) {
										            	  if((property= property.trim()).equals("1")) {
										                      Main.openResource("/res_0.pak");
										                      this.flagSprites = (new Sprite("flags.png")).splitColumns(6);
										                      this.selectedLang = 0;
										                      screenState = 1;
										                   } else {
										                      currentLangPath = "/" + property;
										                      loadLanguage(currentLangPath);
										                      Main.showMenu(9, 1);
										                   }
										              
										              loading=false;
										            } else {
										            	currentLangPath = "/lang.dat";
									                      loadLanguage(currentLangPath);
									                      loading=false;
									                      Main.showMenu(9, 1);
									                   }
								                 
										  break;
								  case 1:
									  if(this.langScrollVelocity > 0) {
					                         --this.langScrollVelocity;
					                      } else if(this.langScrollVelocity < 0) {
					                         ++this.langScrollVelocity;
					                      }

					                      // Keys 4 and 8 step through the six languages with
					                      // wrap-around (left from 0 goes to 5, right from 5 goes
					                      // to 0); key 16 or 64 confirms and loads langFileNames
					                      // at that index.
					                      if(consumeKeyPress(4)) {
					                         --this.selectedLang;
					                         if(this.selectedLang < 0) {
					                            this.selectedLang = 5;
					                         }

					                         this.langScrollVelocity = 2;
					                     } else if(consumeKeyPress(8)) {
					                         ++this.selectedLang;
					                         if(this.selectedLang > 5) {
					                            this.selectedLang = 0;
					                         }

					                         this.langScrollVelocity = -2;
					                      } else if(consumeKeyPress(16) || consumeKeyPress(64)) {
					                beginLoading();
					                         this.flagSprites = null;
					                         loadLanguage(currentLangPath = "/" + langFileNames[this.selectedLang]);
					                         Main.showMenu(9, 1);
					                         loading = false;
					                      }
					                   break;
					                 case 2:
					                     // While skipSplashEnabled is set, the title opens menu 0
					                     // on its first update without waiting for key 64.
					                     if(consumeKeyPress(64) || skipSplashEnabled) {
					                        this.splashSprite = null;
					                        Main.openMenu(0, true);
					                     }
				                 	break;
				                 case 3:
				                break;
					                 case 4:
					                	  // Any pending key closes the pause screen and returns to
					                	  // the state saved when it opened; stateStartTime
					                	  // restarts so timed states do not count the pause.
					                	  boolean proceed = false;  
					                      if(keysPressed != 0) {
					                         keysPressed = 0;
					                         proceed = true;
					                      }
					                      if(proceed) {
					                         // Any key leaves the pause screen. resumeTrack -1
					                         // means nothing is dispatched on resume.
					                         screenState = previousState;
					                         if(resumeTrack !=  -1) {
					                            GameScreen.dispatchCommand(3,resumeTrack);
					                         }
					                         this.stateStartTime=System.currentTimeMillis();
					                      }
					                     break;
					                   // The logo ends on key 64 or once 2000 ms have passed since
					                   // stateStartTime, then moves to the title state 2.
					                   case 5:
					                       proceed = false;
					                       if(consumeKeyPress(64)) {
					                          proceed = true;
					                       } else if(System.currentTimeMillis() - this.stateStartTime > 2000L) {
					                          proceed = true;
					                       }

					                       if(proceed) {
					                         this.logoSprite = null;
					                         GameScreen.dispatchCommand(3,5);
					                         keysPressed = 0;
					                         screenState=2;
					                       }
				                 	break;
				                 case 6:
				                	 Main.updateInput();
					                 	break;
				                 case 7: break;
				                 case 8: break;
				                 case 9: break;
				                 case 10: this.gameState.update();  break;
				                 
	                        }
				        		 frameCount++;
					} catch(Exception ex) {
						}
					repaintNow();
				}
			
			// A frame under 45 ms is padded to 50 ms in total, e.g. 20 ms of work sleeps 30 ms; a
			// longer frame sleeps only 5 ms.
			long elapsed=System.currentTimeMillis() - startTime;
			   if(elapsed < 45L) { // ms sleep
		                Thread.sleep(50L - elapsed);
		            } else {
		               Thread.sleep(5L);
		            }
			 } catch(Exception e) {}
         }
		// Reached after stopRunning; the MIDlet is destroyed and the platform notified from this
		// thread.
		GameScreen.runCommand(1);
		 mainMidlet.destroyApp(true);
         mainMidlet.notifyDestroyed();
	 }
   public static void stopRunning() {
      running =  false;
   
   }
   /*************
    *          auxilliary methods
    * *****************/
   public static int multiplyFixed(long left, long right) {
      // 8-bit fixed point with 1.0 as 256: 512 × 384 >> 8 = 768, i.e. 2.0 × 1.5 = 3.0.
      return (int)((left * right) >> 8);
   }

 
   public static int divideFixed(long dividend, long divisor) {
      long quotient;
      // A divisor from 0 to 255 returns the dividend unchanged instead of dividing; otherwise (512
      // << 8) / 512 = 256, i.e. 2.0 / 2.0 = 1.0.
      if((divisor >> 8) == 0L) {
         quotient = dividend;
      } else {
         quotient = (dividend << 8) / divisor;
      }

      return (int)quotient;
   }

   public static int clampMagnitude(int value, int limit) {
      if(value < 0) {
         return Math.max(value, -limit);
      } else if(value > 0) {
         return Math.min(value, limit);
      } else {
         return value;
      }
   }

 
   // Newton iteration in 8-bit fixed point
   public static long sqrtFixed(long value) {
      // Starts from (value + 1.0) / 2 and runs eight averaging steps; for 1024 (4.0) the estimate
      // goes 640, 524, 512 and then stays at 512 (2.0).
      long estimate = (value + 256L) >> 1;

      for(int step = 0; step < 8; ++step) {
         estimate = (estimate +  divideFixed(value, estimate)) >> 1;
      }

      return estimate;
   }

   public static int distanceSquared(long x1, long y1, long x2, long y2) {
      // The squared distance in the same fixed-point scale; no square root is taken.
      return multiplyFixed(x2 - x1, x2 - x1) + multiplyFixed(y2 - y1, y2 - y1);
   }

   /**
    * dx and dy run from the second point to the first; the shares of |dx| and |dy| in |dx|+|dy|
    * are scaled to 0..9 to index angleTable, a quadrant base of 0, 90, 180 or 270 is added, and
    * (450 - angle) % 360 gives the result. Example: dx -3, dy 1 gives indices 7 and 2, reading
    * entry 72.
    */
   public static int angleBetween(int x1, int y1, int x2, int y2) {
      boolean xPositive = true;
      boolean yPositive = true;
      int dx = x1 - x2;
      int dy;
      if((dy = y1 - y2) < 0) {
         yPositive = false;
      }
 
      if(dx < 0) {
         xPositive = false;
      }

      int angle;
      // Axis cases skip the table: dx 0 gives 90 for dy ≥ 0 and 270 otherwise; dy 0 gives 180 for
      // dx > 0 and 0 for dx < 0.
      if(dx == 0) {
         angle = dy >= 0?0:180;
         return (450 - angle) % 360;
      } else if(dy == 0) {
         angle = dx >= 0?270:90;
         return (450 - angle) % 360;
      } else {
         int absX = Math.abs(dx);
         int absY = Math.abs(dy);
         int total = absX + absY;
         // Neither share reaches 10 because the other component is non-zero here, so each index
         // stays within 0..9.
         int xIndex = absX * 10 / total;
         int yIndex = absY * 10 / total;
         if(!xPositive && yPositive) {
            angle = angleTable[xIndex * 10 + yIndex];
         } else if(!xPositive) {
            angle = 90 + angleTable[yIndex * 10 + xIndex];
         } else if(!yPositive) {
            angle = 180 + angleTable[xIndex * 10 + yIndex];
         } else {
            angle = 270 + angleTable[yIndex * 10 + xIndex];
         }

         return (450 - angle) % 360;
      }
   }

   /**
    * Accepts degrees from -360 upward; the table value is scaled down by 4 with >> 2.
    */
   public static int sinDegrees(int degrees) {
      if(degrees < 0) {
         degrees += 360;
      }

      degrees %= 360;
      return sinTable[degrees] >> 2;
   }

   /**
    * Reads the table 90 degrees ahead, so cosDegrees(0) equals sinDegrees(90).
    */
   public static int cosDegrees(int degrees) {
      if(degrees < 0) {
         degrees += 360;
      }

      degrees = (degrees + 90) % 360;
      return sinTable[degrees] >> 2;
   }

   /**
    * Example: -725 becomes -365, then -5, then 355; 725 becomes 5.
    */
   public static int normalizeAngle(int degrees) {
      if(degrees < 0) {
         while(degrees < 0) {
            degrees += 360;
         }

         return degrees;
      } else {
         return degrees > 359?degrees % 360:degrees;
      }
   }

   /**
    * The first array is copied with System.arraycopy, the second element by element; either may be
    * empty.
    */
   public static short[] concatShorts(short[] first, short[] second) {
      short[] combined = new short[first.length + second.length];
      System.arraycopy(first, 0, combined, 0, first.length);

      for(int i = 0; i < second.length; ++i) {
         combined[first.length + i] = second[i];
      }

      return combined;
   }

   /**
    * Removes the inclusive range from..to; with length 5, from 1 and to 2 it keeps elements 0, 3
    * and 4, giving length 3.
    */
   public static short[] removeShortRange(short[] source, int from, int to) {
      short[] head = new short[from];
      System.arraycopy(source, 0, head, 0, head.length);
      short[] tail = new short[Math.max(0, source.length - to - 1)];
      System.arraycopy(source, to + 1, tail, 0, tail.length);
      short[] combined = new short[source.length - (to - from) - 1];
      System.arraycopy(head, 0, combined, 0, head.length);
      System.arraycopy(tail, 0, combined, head.length, tail.length);
      return combined;
   }

   /**
    * Copies from inclusive to to exclusive, giving to - from elements.
    */
   public static short[] copyShortRange(short[] source, int from, int to) {
      short[] copy = new short[to - from];
      System.arraycopy(source, from, copy, 0, copy.length);
      return copy;
   }

   public static boolean containsShort(int value, short[] values) {
      for(int i = 0; i < values.length; ++i) {
         if(value == values[i]) {
            return true;
         }
      }

      return false;
   }

   public static boolean containsByte(int value, byte[] values) {
      for(int i = 0; i < values.length; ++i) {
         if(value == values[i]) {
            return true;
         }
      }

      return false;
   }

   public static int indexOfByte(int value, byte[] values) {
      for(int i = 0; i < values.length; ++i) {
         if(value == values[i]) {
            return i;
         }
      }

      return -1;
   }

   /**
    * pairs alternates key, value; the first match wins, and -1 for no match cannot be told apart
    * from a stored -1.
    */
   public static int lookupByteValue(byte[] pairs, int key) {
      for(int i = 0; i < pairs.length; i += 2) {
         if(key == pairs[i]) {
            return pairs[i + 1];
         }
      }

      return -1;
   }

   /**
    * Reverse lookup over the same layout: matches the value slot and returns its key.
    */
   public static int lookupByteKey(byte[] pairs,  int value) {
      for(int i = 0; i < pairs.length; i += 2) {
         if(value == pairs[i + 1]) {
            return pairs[i];
         }
      }

      return -1;
   }
   /**
    * Only smallFont and boldFont are recognised; any other font gives 0.
    */
   public static int getFontHeight(Font font, int unused){
      if (font==smallFont)
          return smallFontHeight;
      if (font==boldFont)
          return boldFontHeight;
      return 0;
      }   
    
    
   /**
    * Returns value unchanged when the third scale entry is 'd'; otherwise multiplies by that
    * entry's char code and divides by 100, truncating, so a round trip through removeScale can
    * lose a unit.
    */
   public static int applyScale(int value) {
      if(scaleFactors[2] == 'd') {
         return value;
      } else {
         return scaleFactors[2] * value / 100;
      }
   }

   public static int removeScale(int value) {
      if(scaleFactors[2] == 'd') {
         return value;
      } else {
         return value * 100 / scaleFactors[2];
      }
   }
	
	private static char[] scaleFactors = new char[] {
		'C', 'd', '\u0086'
			};


	/**
	 * A tap in the bottom-left 30 px corner below y 296 goes through keyPressed as key code -6,
	 * the bottom-right corner as -7.
	 */
	protected final void pointerPressed(int x, int y) {
		if(x > 0 && x < 30 && y > 296) {
			keyPressed(-6);
			return;
	  } else if(x > 210 && x<240&& y > 296) {
		  keyPressed(-7);
	  }
	}

	/**
	 * Releases map the same corners to keyReleased so the held bit set by pointerPressed is
	 * cleared.
	 */
	protected final void pointerReleased(int x, int y) {
		if(x > 0 && x < 30 && y > 296) {
			keyReleased(-6);
		} else if(x > 210 && x < 240 && y > 290) {
			   keyReleased(-7);
		  }
	}
}
