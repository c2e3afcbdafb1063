import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The island: its areas, the actors on the current one, the script runner, the castaway's
 * inventory and activities, and the saved game. GameCanvas2.startGame builds it; update and
 * paintScreen run once a frame in screen state 10.
 */
public final class GameWorld
{
  public static GameWorld instance;

  /**
   * Each row is the inclusive [first, last] range of texts that belong to the chapter equal to the
   * row number. Read by Main.loadTexts at start-up, so it is a plain constant.
   */
  public static final int[][] chapterTextRanges = { { 100, 149 }, { 150, 199 } };

  // The count tables are filled as soon as the class loads, which is before any Actor or Record
  // exists. Actor kinds 0 to 22 and Record types 0 to 36.
  static
  {
    //                                 0   1   2  3  4  5  6  7  8  9 10  11 12 13 14 15 16 17 18 19 20 21 22
    Actor.intSlotCounts = new byte[] { 0, 17, 16, 1, 0, 0, 0, 0, 0, 3, 0, 32, 6, 2, 0, 0, 2, 0, 9, 1, 4, 1, 0 };
    Actor.boolSlotCounts = new byte[] { 0, 3, 3, 1, 0, 0, 0, 0, 0, 0, 0, 3, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0 };
    Actor.actorSlotCounts = new byte[] { 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    Actor.secondaryActorSlotCounts = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    Record.intCounts = new byte[37];
    Record.nestedIntCounts = new byte[37];
    Record.longCounts = new byte[37];
    Record.stringCounts = new byte[37];
    Record.stringArrayCounts = new byte[37];
    Record.boolCounts = new byte[37];
    // 2 triple (an operation and two values), 5 text (text, speaker, script run after it), 11
    // exchange (subtype, done, asking text, thanking text), 12 camera, 14 move, 17 show, 21 wait
    // length, 22 command, 25 area, 34 pair, 36 chapter the islander waits for.
    byte[] ints = { 0, 0, 3, 0, 0, 3, 0, 0, 0, 0, 0, 4, 5, 0, 8, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1 };
    System.arraycopy(ints, 0, Record.intCounts, 0, ints.length);
    Record.nestedIntCounts[11] = 2;
    Record.longCounts[21] = 1;
    Record.stringArrayCounts[5] = 1;
    Record.boolCounts[12] = 2;
    Record.boolCounts[14] = 2;
  }

  /**
   * Frame slots of the sprites, by the index Actor reads. Each used index i is loaded from the
   * archive entry "e" + i into slot i; -1 marks an index this island has no sprite for. 3 is the
   * totem, 6 the raft, 14 the float, 47 and 48 the islanders.
   */
  public static final int[] effectData = { -1, 1, 2, 3, 4, 5, 6, -1, 8, 9, 10, -1, -1, -1, 14, -1, 16, 17, 18, -1, 20,
      -1, -1, -1, 24, -1, -1, -1, -1, -1, 30, -1, -1, 33, 34, 35, 36, 37, -1, 39, 40, -1, 42, -1, -1, -1, 46, 47, 48 };
  /** Islander sprite by islander type. */
  public static final int[] islanderSprites = { 47, 48 };
  /** Walker types by variant: the crab (variant 0), the boar, the bird. */
  public static final byte[] crabTypes = { 0 };
  public static final byte[] boarTypes = { 1 };
  public static final byte[] birdTypes = { 2 };
  /** Stats row of each walker type in its variant's table. */
  public static final byte[] walkerStatRows = { 0, 0, 0 };
  /**
   * One row of 11 per walker: path speed, seek spread, unused, wait bounds, range, chance, cooldown,
   * health in hits, reaction (0 flees, 1 chases) and contact damage.
   */
  public static final short[] crabStats = { 256, 2, 0, 1000, 3000, 80, 50, 1000, 2, 0, 0 };
  public static final short[] boarStats = { 384, 2, 0, 1000, 2500, 100, 60, 1500, 3, 1, 1 };
  public static final short[] birdStats = { 512, 3, 0, 800, 2000, 90, 70, 800, 1, 0, 0 };
  /** What each walker type is taken as once defeated: crab, boar meat, feather. */
  private static final int[] walkerItems = { 30, 31, 32 };
  /** Item id and frame slot pairs: a taken crab looks like the crab, the raft has its own sprite. */
  public static final byte[] itemSpriteSlots = { 30, 1, 70, 6 };
  /** Buried items, drawn from effectData[24]. */
  public static final byte[] buriedItems = { 16 };
  /** Fish, drawn from effectData[17] with frame id - 26. */
  public static final byte[] fishItems = { 26, 27, 28 };
  /** The raft is never taken, and it floats where other items sink. */
  public static final byte[] untakeableItems = { 70 };
  public static final byte[] sinkExemptIds = { 70 };
  public static final byte[] cellSize2Ids = {};
  public static final byte[] lockedTiles = {};
  public static final byte[] idleFrames = {};
  /** Tiles of the mats at an interior's way out. */
  public static final int[] exitMatTiles = { 50, 51 };
  /** Arrow damage by arrowLevel. */
  public static final int[] arrowDamage = { 1, 2 };
  /** Frames of holding select during a pull before the line breaks, by difficulty. */
  public static final short[] strainLimits = { 40, 30, 20 };
  /** Line colours from slack to breaking. */
  public static final int[] lineColors = { 0xFFFFFF, 0xFFFF80, 0xFF9040, 0xFF2020 };
  /** Column 0 is 1 when the held item is drawn: 0 rod, 2 shovel, 3 bow. */
  public static final int[][] weaponInfo = { { 0 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 } };
  /** Row 2 is this 134% build's. */
  public static final int[][] drawOffsets = { { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { -6, -6, 0, 0, 12, 0 } };
  public static final int[][] cardOffsets = { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { -20, -72, -6, -68 } };
  /** Per tile id: 1 walkable, 4 fishing water, 8 dig spot, 16 soil, 64 wet, 128 hammock or lookout. */
  private static final short[] tileTable = new short[80];

  static
  {
    tileTable[0] = tileTable[1] = tileTable[4] = tileTable[7] = tileTable[50] = tileTable[51] = 1;
    tileTable[5] = 1 | 8;
    tileTable[6] = 1 | 16;
    tileTable[23] = 4 | 64;
    tileTable[28] = 1 | 64;
    tileTable[61] = tileTable[62] = tileTable[72] = 128;
  }

  public static Sprite cursorSprite, markerSprite, leftCard, leftIcon, rightCard, rightIcon;
  public static Sprite[] ammoIcons;
  public static int cellWidth = GameCanvas2.applyScale(24);
  public static int cellHeight = GameCanvas2.applyScale(24);
  /** Always 0 on this build, so the rod is drawn and select is the world's while fishing. */
  public static int frameCounter;
  public static boolean wallHit;
  public static byte[] savedGame;
  /** False until the sprites are loaded, and again once returnToTitle has released them. */
  public static boolean worldLoaded;
  /** Extra cell flags (256 dug) per area. */
  public static int[][] cellFlags;
  /** Changed tiles per area, as cell and tile pairs. */
  public static short[][] changedTiles;
  /** Placement states per area: 0 present, 1 taken, 2 used, 3 defeated. */
  public static byte[][] placementStates;
  /** Islanders by type. */
  public static Actor[] islanders;
  /** Item counts by id. */
  public static int[] itemCounts;
  /** Queued script nodes. */
  public static Vector scriptQueue;
  // Released with the world by returnToTitle; nothing on this island fills them.
  public static Object[] tileImages, objectSprites, npcSprites, eventData, dialogData, pathData, collisionData,
      animationData, effectSprites, enemyData, bulletData, shopData, questData;

  public int chapter;
  public Actor player;
  public int playerHealth = 5000;
  public boolean paused;
  public boolean talking;
  public Actor focusedActor;
  /** The float while a line is out. */
  public Actor fishingFloat;
  /** The fish on the line. */
  public Actor hookedFish;
  /** 1 while the rod is out. */
  public int selectedIndex;
  public int weaponIndex = -1;
  public int bowShotTime;
  /** End of the item note; a select press while it shows does nothing. -1 for none. */
  public int noteEnd = -1;
  /** Script nodes still queued. */
  public int queuedScripts;
  public String[] dialogLines;
  /** True while a line is out. */
  public boolean lineOut;
  /** Conversation of each islander type. */
  public ScriptNode[] conversations;
  /** Milliseconds of game time, 50 a frame. */
  public int elapsedTicks;
  /** Fishing phase: 0 casting, 1 float down, 2 fish coming, 3 hooked, 4 line broken. */
  public int fishingPhase;
  public int pullEnd;
  public int waitUntil = -1;
  public int lineBroken;
  public int lineStrain;
  public int difficulty;
  public int driftLevel;
  /** 1: friend of the village (the totems take offerings), 2: the raft is free. */
  public int[] counters = new int[3];
  public boolean[] defeated = new boolean[3];
  public int arrowLevel;
  /** Totems that took an offering, per area. */
  public short[][] offeredTotems = new short[32][];
  public int activeLayer = -1;
  public int terrainMode;
  public Actor actorHead;
  public int viewX, viewY, viewWidth = 240, viewHeight = 320, viewMargin = cellHeight;
  /** Rows and columns, then the scaled and unscaled size. */
  public int mapRows, mapCols, scaledMapWidth, scaledMapHeight, pixelWidth, pixelHeight;

  /** Story routes: bit 1 hunting, bit 2 fishing. */
  private int route = 1;
  /** 0 normal, 1 keeping watch at the lookout, 2 resting in the hammock. */
  private int mode;
  private int placements;
  private Actor[] placed;
  private boolean hidden;
  private boolean gameEnded;
  private int waitMode;
  private int waitEnd;
  private int dialogPage;
  private Record pendingTalk;
  /** The note under the view, wrapped to the screen. */
  private String[] note;
  private int[] savedClip = new int[4];
  private int musicResumes;

  /**
   * Level 0 starts a new game, level 1 puts back the game saved in record 1.
   */
  public GameWorld(int level)
  {
    // A world left without returnToTitle, as after the demo screen, still holds its map's frames.
    if (instance != null)
      Main.releaseAllFrames();
    Actor.game = this;
    instance = this;
    cellFlags = new int[32][];
    changedTiles = new short[32][];
    placementStates = new byte[32][];
    itemCounts = new int[128];
    scriptQueue = new Vector();
    for (int i = 0; i < offeredTotems.length; i++)
      offeredTotems[i] = new short[0];
    Main.openResource("/res_0.pak");
    if (!worldLoaded)
    {
      // Sprites live in slots below slotBase, which the maps' tile sheets use.
      Main.autoLoad = false;
      Main.slotBase = 64;
      Main.allocateFrames(68);
      for (int i = 0; i < effectData.length; i++)
        if (effectData[i] >= 0)
          Main.loadFrames(effectData[i], "e" + i);
      cursorSprite = new Sprite("cl.png");
      markerSprite = new Sprite("mk.png");
      leftCard = new Sprite("lc.png");
      leftIcon = new Sprite("li.png");
      rightCard = new Sprite("rc.png");
      rightIcon = new Sprite("ri.png");
      ammoIcons = new Sprite("am.png").splitColumns(2);
      worldLoaded = true;
    }
    Main.clearResourceSlots();
    conversations = new ScriptNode[islanderSprites.length];
    islanders = new Actor[islanderSprites.length];
    for (int t = 0; t < islanders.length; t++)
    {
      conversations[t] = loadStoredScript(5000 + t);
      islanders[t] = Actor.createIslander(t);
    }
    player = Actor.createPlayer();
    int area = 0;
    if (level == 1)
    {
      Main.loadRecord(1);
      area = restore(savedGame);
    }
    Main.loadTexts(GameCanvas2.currentLangPath);
    loadArea(Math.max(area, 0), level != 1 || area < 0);
    GameCanvas2.endLoading();
  }

  public static Actor createSprite(int kind, int x, int y)
  {
    return new Actor(kind, x, y);
  }

  public static Actor createSpriteAt(int kind)
  {
    return new Actor(kind, 0, 0);
  }

  /**
   * The door at the cell: destination area, row, column and facing, or null.
   */
  public static int[] findEntry(int layer, int row, int col)
  {
    return instance.entry(4, row, col, false);
  }

  /**
   * The way out of an interior nearest to the cell, so a player on either mat finds it.
   */
  public static int[] findNearEntry(int layer, int row, int col)
  {
    return instance.entry(7, row, col, true);
  }

  /**
   * Outdoor areas lie in a grid four wide, so the area across an edge is one step away.
   */
  public static int nextArea(int layer, int facing)
  {
    return layer + (facing == 8 ? -1 : facing == 16 ? 1 : facing == 2 ? -4 : 4);
  }

  /**
   * Called by Main.paintObjects after each object; the actors stand on the ground layer.
   */
  public static void drawOverlay(Graphics g, int handle, int x, int y)
  {
    if (handle >> 24 == 0)
      instance.drawActors(g);
  }

  private int[] entry(int kind, int row, int col, boolean nearest)
  {
    int[] found = null;
    int best = Integer.MAX_VALUE;
    for (int k = 1; k < placements; k++)
      if (value(k, 0) == kind)
      {
        int dr = Main.getTileY(placedList(), k) - row;
        int dc = Main.getTileX(placedList(), k) - col;
        int d = dr * dr + dc * dc;
        if (d < best && (nearest || d == 0))
        {
          best = d;
          found = new int[] { value(k, 1), value(k, 2), value(k, 3), value(k, 4) };
        }
      }
    return found;
  }

  private static int placedList()
  {
    return Main.getObjectIndex(1 << 24);
  }

  private static int value(int placement, int i)
  {
    return Main.getTileData(placedList(), placement, i);
  }

  private static int centre(int cell)
  {
    return cell * 24 + 12 << 8;
  }

  /**
   * Replaces the actors with the area's own. Placements that were taken stay away, dug cells and
   * planted tiles come back, and islanders join where their layer is this area.
   */
  private void loadArea(int id, boolean atStart)
  {
    Main.openResource("/res_0.pak");
    while (actorHead != null)
      removeActor(actorHead);
    stopFishing();
    setFocusedActor(null);
    Main.loadScript("m" + id);
    activeLayer = id;
    mapRows = Main.getBlockHeight(0);
    mapCols = Main.getBlockWidth(0);
    scaledMapWidth = mapCols * cellWidth;
    scaledMapHeight = mapRows * cellHeight;
    pixelWidth = mapCols * 24;
    pixelHeight = mapRows * 24;
    placements = Main.getTileCount(placedList());
    terrainMode = value(0, 2);
    if (cellFlags[id] == null)
    {
      cellFlags[id] = new int[mapRows * mapCols];
      changedTiles[id] = new short[0];
      placementStates[id] = new byte[placements];
    }
    for (int i = 0; i < changedTiles[id].length; i += 2)
      Main.setBlockPixel(0, changedTiles[id][i] % mapCols, changedTiles[id][i] / mapCols, 0, changedTiles[id][i + 1]);
    placed = new Actor[placements];
    for (int k = 1; k < placements; k++)
    {
      int row = Main.getTileY(placedList(), k);
      int col = Main.getTileX(placedList(), k);
      int a = value(k, 1);
      if (placementStates[id][k] == 1)
        continue;
      Actor actor = null;
      switch (value(k, 0))
      {
      case 1:
        actor = Actor.createItem(a, centre(col), centre(row));
        break;
      case 2:
        actor = Actor.createWalker(centre(col), centre(row), a);
        // A walker defeated before lies there again.
        if (placementStates[id][k] == 3)
          actor.applyDamage(actor.intSlots[26]);
        break;
      case 3:
        if (islanders[a].intSlots[15] == -1)
        {
          Record move = ScriptNode.createRichNode(100 + a, centre(col), centre(row), false, value(k, 2), true, false).data;
          move.intValues[3] = -2;
          islanders[a].postMessage(move);
          islanders[a].processMessages();
        }
        break;
      case 5:
        actor = createSprite(3, centre(col), centre(row));
        actor.intSlots[0] = a;
        actor.hitWidth = actor.hitHeight = cellWidth >> 1;
        actor.setSpriteId(effectData[3]);
        actor.addFlags(1);
        actor.addFlags(4);
        actor.boolSlots[0] = hasOffering(a);
        break;
      case 6:
        actor = Actor.createSignalFire(30, a, centre(col), centre(row));
        actor.auxActors[0].intSlots[2] = -1;
        if (placementStates[id][k] == 2)
          lightFire(actor);
        addActor(actor.auxActors[0]);
        addActor(actor.auxActors[1]);
        break;
      case 8:
        if (atStart)
        {
          player.setXFixed(centre(col));
          player.setYFixed(centre(row));
        }
        break;
      case 9:
        if (hasFlag(row, col, 256))
          actor = Actor.createItem(a, centre(col), centre(row));
        break;
      }
      if (actor != null)
      {
        // Sizes set after the position take effect on the next move; these never move.
        actor.setXFixed(actor.xFixed);
        actor.setYFixed(actor.yFixed);
        placed[k] = actor;
        addActor(actor);
      }
    }
    for (int t = 0; t < islanders.length; t++)
      if (islanders[t].intSlots[15] == id)
      {
        addActor(islanders[t]);
        islanders[t].updateTalkIndicator();
      }
    addActor(player);
    GameScreen.dispatchCommand(3, value(0, 1));
    updateCamera();
  }

  public void update()
  {
    elapsedTicks += 50;
    // The left soft key and the dialog are read before the player, whose update eats the select
    // press.
    if (GameCanvas2.consumeKeyPress(64))
    {
      Main.openMenu(8, true);
      return;
    }
    if (dialogLines != null && GameCanvas2.consumeKeyPress(16))
    {
      dialogPage += 3;
      if (dialogPage >= dialogLines.length)
      {
        dialogLines = null;
        if (pendingTalk != null)
          pendingTalk.secondaryRef.postMessage(pendingTalk);
        pendingTalk = null;
      }
    }
    for (int t = 0; t < islanders.length; t++)
      if (!isLinked(islanders[t]))
        islanders[t].processMessages();
    Actor[] actors = listActors();
    for (int i = 0; i < actors.length; i++)
      if (isLinked(actors[i]))
        actors[i].update();
    runScripts();
    if (gameEnded)
      return;
    updateFishing();
    if (noteEnd != -1 && elapsedTicks >= noteEnd)
      noteEnd = -1;
    if (mode != 0 && player.intSlots[11] != 0)
      setMode(mode == 2 ? 0 : 1);
    if (mode == 2 && playerHealth < 5000)
      playerHealth += 25;
    if (weaponIndex > 0 && player.intSlots[11] != 0)
      weaponIndex = -1;
    updateCamera();
    // A sound effect stops the music; it is started again a second later.
    if (musicResumes != 0 && elapsedTicks >= musicResumes)
    {
      musicResumes = 0;
      GameScreen.runCommand(2);
    }
  }

  private void updateCamera()
  {
    viewX = clampView(player.xPixel - (viewWidth >> 1), scaledMapWidth - viewWidth);
    viewY = clampView(player.yPixel - (viewHeight >> 1), scaledMapHeight - viewHeight);
  }

  /**
   * A map smaller than the view is centred.
   */
  private static int clampView(int v, int max)
  {
    return max < 0 ? max / 2 : Math.max(0, Math.min(v, max));
  }

  private Actor[] listActors()
  {
    int count = 0;
    for (Actor a = actorHead; a != null; a = a.nextActor)
      count++;
    Actor[] actors = new Actor[count];
    count = 0;
    for (Actor a = actorHead; a != null; a = a.nextActor)
      actors[count++] = a;
    return actors;
  }

  private boolean isLinked(Actor a)
  {
    return a == actorHead || a.prevActor != null;
  }

  public void addActor(Actor a)
  {
    if (a == null || isLinked(a))
      return;
    a.nextActor = actorHead;
    if (actorHead != null)
      actorHead.prevActor = a;
    actorHead = a;
  }

  /**
   * Safe for an actor that is not linked, so a second call does nothing.
   */
  public void removeActor(Actor a)
  {
    if (!isLinked(a))
      return;
    if (a.prevActor != null)
      a.prevActor.nextActor = a.nextActor;
    else
      actorHead = a.nextActor;
    if (a.nextActor != null)
      a.nextActor.prevActor = a.prevActor;
    a.prevActor = a.nextActor = null;
    if (a == focusedActor)
      focusedActor = null;
  }

  public boolean isIslanderHere(int type)
  {
    return isLinked(islanders[type]);
  }

  public void setFocusedActor(Actor a)
  {
    focusedActor = a;
  }

  public int tileAt(int row, int col)
  {
    if (row < 0 || col < 0 || row >= mapRows || col >= mapCols)
      return -1;
    return Main.getTileAt(0, col * cellWidth, row * cellHeight);
  }

  /**
   * Outside the map no flag is set, so it counts as not walkable.
   */
  public boolean hasFlag(int row, int col, int flag)
  {
    int tile = tileAt(row, col);
    if (tile < 0)
      return false;
    return ((tileTable[tile] | cellFlags[activeLayer][row * mapCols + col]) & flag) != 0;
  }

  public void setCellFlag(int row, int col, int flag)
  {
    if (tileAt(row, col) >= 0)
      cellFlags[activeLayer][row * mapCols + col] |= flag;
  }

  public boolean hasItem(int id)
  {
    return itemCounts[id] > 0;
  }

  public void consumeItem(int id, int count)
  {
    itemCounts[id] = Math.max(0, itemCounts[id] - count);
  }

  private void gainItem(int id)
  {
    itemCounts[id]++;
    showNote(Main.formatTextStrings(200, new String[] { Main.getText(300 + id) }));
    playEffect(9);
  }

  /**
   * 7 bow, 8 line stress, 9 positive feedback, 10 rumble.
   */
  private void playEffect(int effect)
  {
    GameScreen.dispatchCommand(3, effect);
    musicResumes = elapsedTicks + 1000;
  }

  private void showNote(String text)
  {
    note = GameCanvas2.wrapText(text, 224, GameScreen.smallFont);
    noteEnd = elapsedTicks + 1500;
  }

  public int currentRoute()
  {
    return route;
  }

  public boolean hasHuntingRoute()
  {
    return (route & 1) != 0;
  }

  public boolean hasFishingRoute()
  {
    return (route & 2) != 0;
  }

  /**
   * True once the totem with this id took an offering.
   */
  public boolean hasOffering(int id)
  {
    return GameCanvas2.containsShort(id, offeredTotems[activeLayer]);
  }

  /**
   * An exchange is done once the item was handed over.
   */
  public boolean isRecordDone(Record record)
  {
    return record.intValues[1] != 0;
  }

  /**
   * Tiles 61 and 62 are the hammock (mode 0), where the castaway lies down (state 2) and gets his
   * health back; tile 72 is the lookout (mode 1), where he keeps watch (state 1) with weapon 6, so
   * the islanders' indicators stay shown. The same tile again, or walking off, ends it.
   */
  public void setMode(int spot)
  {
    int state = spot == 0 ? 2 : 1;
    mode = mode == state ? 0 : state;
    if (mode == 1 || weaponIndex == 6)
      weaponIndex = mode == 1 ? 6 : -1;
    player.setSpriteId(effectData[mode == 2 ? 9 : 8]);
    player.updateDirectionAnimation();
    if (mode != 0)
      showNote(Main.getText(mode == 2 ? 207 : 208));
  }

  public boolean isInMode(int index, int value)
  {
    return mode == value;
  }

  public void gameOver()
  {
    if (gameEnded)
      return;
    gameEnded = true;
    queueScripts(new ScriptNode[] { ScriptNode.createArrayNode(201, null, null, 11), ScriptNode.createIntNode(4) });
  }

  /**
   * A walker placed on this area that was just defeated falls with a rumble, and stays defeated
   * when the area is loaded again.
   */
  public void onWalkerDefeated(int type)
  {
    for (int k = 1; k < placements; k++)
      if (placed[k] != null && placed[k].kind == 11 && placed[k].intSlots[25] == 4 && placementStates[activeLayer][k] == 0)
      {
        placementStates[activeLayer][k] = 3;
        playEffect(10);
      }
  }

  /**
   * 6 takes, 2 shoots an arrow, 3 lights the signal fire, 1 digs, 0 casts and 4 plants.
   */
  public void performAction(int action)
  {
    Actor target = focusedActor;
    switch (action)
    {
    case 6:
      gainItem(target.kind == 11 ? walkerItems[target.intSlots[28]] : target.intSlots[0]);
      markPlacement(target, 1);
      removeActor(target);
      break;
    case 2:
    {
      // The arrow starts 20 pixels up and comes down, some frames later, where the walker will be.
      weaponIndex = 3;
      bowShotTime = elapsedTicks;
      playEffect(7);
      int frames = Math.max(4, (Math.abs(target.xFixed - player.xFixed) + Math.abs(target.yFixed - player.yFixed)) / 1024);
      int dx = target.xFixed + target.velocityX * frames - player.xFixed;
      int dy = target.yFixed + target.velocityY * frames - player.yFixed;
      addActor(Actor.createArrow(player.xFixed, player.yFixed, 18, dx / frames, dy / frames, (64 * frames * (frames - 1) - 5120) / frames - 1));
      break;
    }
    case 3:
      consumeItem(2, 1);
      lightFire(target);
      markPlacement(target, 2);
      queueText(205);
      break;
    case 1:
    {
      int row = target.intSlots[1];
      int col = target.intSlots[2];
      weaponIndex = 2;
      setFocusedActor(null);
      setCellFlag(row, col, 256);
      for (int k = 1; k < placements; k++)
        if (value(k, 0) == 9 && Main.getTileY(placedList(), k) == row && Main.getTileX(placedList(), k) == col && placementStates[activeLayer][k] == 0)
          addActor(placed[k] = Actor.createItem(value(k, 1), centre(col), centre(row)));
      break;
    }
    case 0:
    {
      // The float flies 10 frames from the castaway to the cell's centre and comes down there.
      Actor bob = Actor.createGeneric(13, effectData[14], player.xFixed, player.yFixed);
      bob.addFlags(128);
      bob.zHeight = 2560;
      bob.gravity = -128;
      bob.velocityX = (centre(target.intSlots[2]) - player.xFixed) / 10;
      bob.velocityY = (centre(target.intSlots[1]) - player.yFixed) / 10;
      bob.velocityZ = 345;
      addActor(bob);
      fishingFloat = bob;
      selectedIndex = 1;
      weaponIndex = 0;
      lineOut = true;
      break;
    }
    case 4:
    {
      short cell = (short) (target.intSlots[1] * mapCols + target.intSlots[2]);
      Main.setBlockPixel(0, target.intSlots[2], target.intSlots[1], 0, 7);
      changedTiles[activeLayer] = GameCanvas2.concatShorts(changedTiles[activeLayer], new short[] { cell, 7 });
      queueText(206);
      break;
    }
    }
  }

  /**
   * The signal fire burns from now on, and the sign above it is gone.
   */
  private void lightFire(Actor fire)
  {
    fire.boolSlots[0] = true;
    fire.setVariant(1);
    fire.auxActors[0].renderable = false;
  }

  private void markPlacement(Actor a, int state)
  {
    for (int k = 1; k < placements; k++)
      if (placed[k] == a)
        placementStates[activeLayer][k] = (byte) state;
  }

  /**
   * Ends fishing: the float and the fish leave, and the rod is put away.
   */
  public void stopFishing()
  {
    if (fishingFloat != null)
      removeActor(fishingFloat);
    if (hookedFish != null)
      removeActor(hookedFish);
    fishingFloat = null;
    hookedFish = null;
    fishingPhase = 0;
    lineStrain = 0;
    lineBroken = 0;
    waitUntil = -1;
    pullEnd = 0;
    selectedIndex = 0;
    weaponIndex = -1;
    lineOut = false;
  }

  /**
   * Phase 1 waits for a fish, which then swims to the float (2). Once it bites (3) it pulls away in
   * bursts; holding select reels it in between bursts and strains the line during one, and too much
   * strain breaks it (4).
   */
  private void updateFishing()
  {
    if (fishingFloat == null)
      return;
    if (player.intSlots[11] != 0)
    {
      stopFishing();
      return;
    }
    Actor fish = hookedFish;
    switch (fishingPhase)
    {
    case 1:
      if (waitUntil == -1)
        waitUntil = elapsedTicks + 1000 + GameCanvas2.randomNonNegative(2000);
      else if (elapsedTicks >= waitUntil)
        spawnFish();
      break;
    case 2:
      if (GameCanvas2.distanceSquared(fish.xFixed, fish.yFixed, fishingFloat.xFixed, fishingFloat.yFixed) < 16384)
      {
        fishingPhase = 3;
        showNote(Main.getText(203));
        startPull();
      }
      break;
    case 3:
      if (elapsedTicks >= pullEnd && GameCanvas2.randomNonNegative(100) < 2)
        startPull();
      if (GameCanvas2.isKeyHeld(16))
      {
        if (elapsedTicks < pullEnd)
        {
          if (++lineStrain >= strainLimits[difficulty])
          {
            fishingPhase = 4;
            lineBroken = 1;
            waitUntil = elapsedTicks + 1000;
            queueText(202);
          }
        }
        else
          reel(fish);
      }
      else if (lineStrain > 0 && elapsedTicks % 200 == 0)
        lineStrain--;
      if (fishingFloat != null)
      {
        fishingFloat.intSlots[0] = fish.intSlots[0];
        fishingFloat.intSlots[1] = fish.intSlots[1];
      }
      break;
    case 4:
      if (elapsedTicks >= waitUntil)
        stopFishing();
      break;
    }
  }

  private void startPull()
  {
    pullEnd = elapsedTicks + 400 + GameCanvas2.randomNonNegative(500);
    playEffect(8);
  }

  /**
   * The fish comes from 16 pixels beyond the float, seen from the castaway, or from under the float
   * where that is not deep water.
   */
  private void spawnFish()
  {
    int angle = GameCanvas2.angleBetween(player.xFixed, player.yFixed, fishingFloat.xFixed, fishingFloat.yFixed);
    int x = fishingFloat.xFixed + GameCanvas2.multiplyFixed(4096L, GameCanvas2.cosDegrees(angle));
    int y = fishingFloat.yFixed + GameCanvas2.multiplyFixed(4096L, -GameCanvas2.sinDegrees(angle));
    if (tileUnder(x, y) != 23)
    {
      x = fishingFloat.xFixed;
      y = fishingFloat.yFixed;
    }
    Actor fish = Actor.createFish(x, y);
    addActor(fish);
    hookedFish = fish;
    difficulty = GameCanvas2.randomNonNegative(strainLimits.length);
    driftLevel = difficulty;
    fishingPhase = 2;
  }

  /**
   * Pulls the fish 4 pixels toward the castaway; it is caught when that would take it out of the
   * deep water.
   */
  private void reel(Actor fish)
  {
    int angle = GameCanvas2.angleBetween(fish.xFixed, fish.yFixed, player.xFixed, player.yFixed);
    int x = fish.intSlots[0] + GameCanvas2.multiplyFixed(1024L, GameCanvas2.cosDegrees(angle));
    int y = fish.intSlots[1] + GameCanvas2.multiplyFixed(1024L, -GameCanvas2.sinDegrees(angle));
    if (tileUnder(x, y) != 23)
    {
      gainItem(26 + difficulty);
      stopFishing();
      return;
    }
    fish.intSlots[0] = x;
    fish.intSlots[1] = y;
  }

  private int tileUnder(int xFixed, int yFixed)
  {
    return tileAt((GameCanvas2.applyScale(yFixed) >> 8) / cellHeight, (GameCanvas2.applyScale(xFixed) >> 8) / cellWidth);
  }

  private void queueText(int text)
  {
    queueScripts(new ScriptNode[] { ScriptNode.createArrayNode(text, null, null, 11) });
  }

  public void queueScripts(ScriptNode[] nodes)
  {
    for (int i = 0; i < nodes.length; i++)
      scriptQueue.addElement(nodes[i]);
    paused = true;
  }

  /**
   * Appends the stored script's steps after whatever is queued.
   */
  public void queueScript(ScriptNode script)
  {
    queueScripts(script.children);
  }

  public void enqueue(ScriptNode script)
  {
    queueScript(script);
  }

  /**
   * A fresh copy of the stored script with this id, so its cursor is its own.
   */
  public ScriptNode loadStoredScript(int id)
  {
    Main.openResource("/res_0.pak");
    return new ScriptNode(Main.readResourceBytes("s" + id));
  }

  /**
   * Type 1 asks to talk to the islander it names; type 15 says a move has ended.
   */
  public void addEvent(Record event)
  {
    if (event.typeId == 1)
    {
      ScriptNode talk = new ScriptNode();
      talk.data = event;
      queueScripts(new ScriptNode[] { talk });
    }
    else if (event.typeId == 15 && waitMode == 2)
      waitMode = 0;
  }

  /**
   * Runs queued nodes in order until one has to wait: for a dialog to be read, a move to end, or
   * time to pass. Play goes on once the queue is empty.
   */
  private void runScripts()
  {
    while (true)
    {
      if (dialogLines != null || waitMode == 2 && elapsedTicks < waitEnd || waitMode == 3 && elapsedTicks < waitEnd)
        return;
      waitMode = 0;
      queuedScripts = scriptQueue.size();
      if (queuedScripts == 0)
        break;
      ScriptNode node = (ScriptNode) scriptQueue.elementAt(0);
      scriptQueue.removeElementAt(0);
      runNode(node);
      if (gameEnded && scriptQueue.size() == 0)
        return;
    }
    paused = false;
  }

  private void runNode(ScriptNode node)
  {
    if (node.data == null)
    {
      // A wait node: its length is in the literal that follows.
      if (node.opcode == 20)
      {
        ScriptNode literal = (ScriptNode) scriptQueue.elementAt(0);
        scriptQueue.removeElementAt(0);
        waitMode = 3;
        waitEnd = elapsedTicks + (int) literal.data.longValues[0];
      }
      return;
    }
    Record r = node.data;
    switch (r.typeId)
    {
    case 1:
      talk(r);
      break;
    case 2:
      if (r.intValues[0] == 0)
        counters[r.intValues[1]] = r.intValues[2];
      else if (r.intValues[0] == 1)
        gainItem(r.intValues[1]);
      else if (r.intValues[0] == 2)
        setChapter(r.intValues[1]);
      else
        route |= r.intValues[1];
      break;
    case 5:
      showText(r.intValues[0]);
      break;
    case 12:
      updateCamera();
      break;
    case 14:
      waitMode = 2;
      waitEnd = elapsedTicks + 5000;
      (r.intValues[7] == 11 ? player : islanders[r.intValues[7] - 100]).postMessage(r);
      break;
    case 17:
      hidden = r.intValues[0] == 0;
      break;
    case 22:
      if (r.intValues[0] == 4)
        GameCanvas2.instance.returnToTitle();
      else
        paused = false;
      break;
    case 25:
      loadArea(r.intValues[0], false);
      // The demo's part of the island ends at an area that is not in it.
      if (GameCanvas2.instance.demoMode != 0 && value(0, 3) == 0)
      {
        scriptQueue.removeAllElements();
        hidden = false;
        GameCanvas2.instance.startDemoIfEnabled();
      }
      break;
    }
  }

  private void setChapter(int c)
  {
    chapter = c;
    Main.loadTexts(GameCanvas2.currentLangPath);
    for (int t = 0; t < islanders.length; t++)
      islanders[t].updateTalkIndicator();
  }

  private void showText(int text)
  {
    dialogLines = GameCanvas2.wrapText(Main.getText(text), 224, GameScreen.smallFont);
    dialogPage = 0;
  }

  /**
   * Runs the islander's next step. Child 0 is the line said when no step is left. A text step is
   * said once; an exchange takes a wanted item and gives the paired one (subtype 2) or sets the
   * paired counter (subtype 3), else tells what is wanted; a chapter step waits for that chapter.
   * The record goes back to the islander when the dialog closes.
   */
  private void talk(Record r)
  {
    Actor npc = r.secondaryRef;
    ScriptNode script = conversations[npc.intSlots[14]];
    int text = -1;
    while (text == -1)
    {
      int next = script.cursor + 1;
      Record step = next < script.childCount() ? script.children[next].data : null;
      if (step == null || step.typeId == 36 && chapter < step.intValues[0])
        text = script.children[0].data.intValues[0];
      else if (step.typeId == 5)
      {
        text = step.intValues[0];
        script.children[next].completed = true;
        script.cursor = next;
        if (step.intValues[2] != 0)
          queueScript(loadStoredScript(step.intValues[2]));
      }
      else if (step.typeId == 11 && step.intValues[1] == 0)
      {
        script.children[next].completed = true;
        text = step.intValues[2];
        for (int k = 0; k < step.intTables[0].length; k++)
          if (hasItem(step.intTables[0][k]))
          {
            int wanted = step.intTables[0][k];
            int paired = npc.findTargetValue(wanted);
            consumeItem(wanted, 1);
            if (step.intValues[0] == 2)
              gainItem(paired);
            else
              counters[paired] = 1;
            step.intValues[1] = 1;
            text = step.intValues[3];
            break;
          }
      }
      else
        script.cursor = next;
    }
    showText(text);
    pendingTalk = r;
  }

  public void paintScreen(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    if (!hidden)
    {
      Main.setClip(0, 0, 240, 320);
      Main.setViewPosition(viewX, viewY);
      Main.paintObjects(g, 0);
      Actor f = focusedActor;
      if (f != null)
      {
        g.setColor(0xFFFFFF);
        if (f.kind == 9)
          g.drawRect(f.intSlots[2] * cellWidth - viewX, f.intSlots[1] * cellHeight - viewY, cellWidth - 1, cellHeight - 1);
        else
          g.fillTriangle(f.xPixel - viewX - 4, f.yPixel + f.drawOffsetY - viewY - 8, f.xPixel - viewX + 4,
              f.yPixel + f.drawOffsetY - viewY - 8, f.xPixel - viewX, f.yPixel + f.drawOffsetY - viewY - 3);
      }
    }
    // Health in hearts of 1000, then what the castaway carries.
    g.setColor(0xE02020);
    for (int i = 0; i < (playerHealth + 999) / 1000; i++)
      g.fillRect(4 + i * 12, 4, 10, 10);
    StringBuffer items = new StringBuffer();
    for (int id = 0; id < itemCounts.length; id++)
      if (itemCounts[id] > 0)
        items.append(items.length() > 0 ? ", " : "").append(Main.getText(300 + id)).append(itemCounts[id] > 1 ? " x" + itemCounts[id] : "");
    g.setColor(0xFFFFFF);
    if (items.length() > 0)
      drawLines(g, GameCanvas2.wrapText(items.toString(), 232, GameScreen.smallFont), 4, 18, 0);
    // The note's last line stays above the dialog box.
    if (noteEnd != -1 && note != null)
      drawLines(g, note, 120, 230 - (note.length - 1) * 16, 1);
    if (dialogLines != null)
    {
      g.setColor(0);
      g.fillRect(4, 244, 232, 52);
      g.setColor(0xFFFFFF);
      g.drawRect(4, 244, 231, 51);
      for (int i = dialogPage; i < Math.min(dialogPage + 3, dialogLines.length); i++)
        GameCanvas2.drawAlignedText(g, GameScreen.smallFont, dialogLines[i], 0, 10, 248 + (i - dialogPage) * 16, 0);
    }
    GameCanvas2.drawButtons(g, 2);
  }

  /**
   * Shadowed lines 16 pixels apart, as the dialog's.
   */
  private static void drawLines(Graphics g, String[] lines, int x, int y, int flags)
  {
    for (int i = 0; i < lines.length; i++)
      GameCanvas2.drawAlignedText(g, GameScreen.smallFont, lines[i], 1, x, y + i * 16, flags);
  }

  private void drawActors(Graphics g)
  {
    // Farther up the screen is drawn first.
    Actor[] actors = listActors();
    for (int i = 1; i < actors.length; i++)
      for (int j = i; j > 0 && actors[j - 1].yFixed > actors[j].yFixed; j--)
      {
        Actor a = actors[j];
        actors[j] = actors[j - 1];
        actors[j - 1] = a;
      }
    for (int i = 0; i < actors.length; i++)
      actors[i].draw(g, -viewX, -viewY);
  }

  public void saveAndSetClip(Graphics g, int x, int y, int w, int h)
  {
    savedClip[0] = g.getClipX();
    savedClip[1] = g.getClipY();
    savedClip[2] = g.getClipWidth();
    savedClip[3] = g.getClipHeight();
    g.clipRect(x, y, w, h);
  }

  public void restoreClip(Graphics g)
  {
    g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
  }

  /**
   * Saves the game into record 1 and marks that a save exists, so Continue shows in the main menu.
   */
  public void saveGame()
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(activeLayer);
      out.writeInt(player.xFixed);
      out.writeInt(player.yFixed);
      out.writeByte(player.intSlots[12]);
      out.writeInt(playerHealth);
      out.writeByte(chapter);
      out.writeByte(route);
      for (int i = 0; i < counters.length; i++)
        out.writeInt(counters[i]);
      for (int i = 0; i < defeated.length; i++)
        out.writeBoolean(defeated[i]);
      for (int id = 0; id < itemCounts.length; id++)
        out.writeShort(itemCounts[id]);
      for (int a = 0; a < cellFlags.length; a++)
      {
        out.writeBoolean(cellFlags[a] != null);
        if (cellFlags[a] != null)
        {
          writeShorts(out, changedTiles[a]);
          writeShorts(out, offeredTotems[a]);
          out.writeShort(placementStates[a].length);
          out.write(placementStates[a]);
          out.writeShort(cellFlags[a].length);
          for (int i = 0; i < cellFlags[a].length; i++)
            out.writeShort(cellFlags[a][i]);
        }
      }
      for (int t = 0; t < islanders.length; t++)
      {
        out.writeByte(islanders[t].intSlots[15]);
        out.writeInt(islanders[t].xFixed);
        out.writeInt(islanders[t].yFixed);
        out.writeByte(islanders[t].intSlots[12]);
        byte[] script = conversations[t].serialize();
        out.writeShort(script.length);
        out.write(script);
      }
      savedGame = bytes.toByteArray();
    }
    catch (Exception ex)
    {
    }
    Main.saveRecord(1);
    GameCanvas2.extraFlag = true;
    Main.saveRecord(0);
    Main.buildMenus();
    GameCanvas2.beginLoading();
  }

  private static void writeShorts(DataOutputStream out, short[] values) throws Exception
  {
    out.writeShort(values.length);
    for (int i = 0; i < values.length; i++)
      out.writeShort(values[i]);
  }

  private static short[] readShorts(DataInputStream in) throws Exception
  {
    short[] values = new short[in.readShort()];
    for (int i = 0; i < values.length; i++)
      values[i] = in.readShort();
    return values;
  }

  /**
   * Puts back what saveGame wrote and returns the saved area, or -1 without a save.
   */
  private int restore(byte[] saved)
  {
    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
      int area = in.readByte();
      player.setXFixed(in.readInt());
      player.setYFixed(in.readInt());
      player.intSlots[12] = in.readByte();
      player.updateDirectionAnimation();
      playerHealth = in.readInt();
      chapter = in.readByte();
      route = in.readByte();
      for (int i = 0; i < counters.length; i++)
        counters[i] = in.readInt();
      for (int i = 0; i < defeated.length; i++)
        defeated[i] = in.readBoolean();
      for (int id = 0; id < itemCounts.length; id++)
        itemCounts[id] = in.readShort();
      for (int a = 0; a < cellFlags.length; a++)
        if (in.readBoolean())
        {
          changedTiles[a] = readShorts(in);
          offeredTotems[a] = readShorts(in);
          placementStates[a] = new byte[in.readShort()];
          in.readFully(placementStates[a]);
          cellFlags[a] = new int[in.readShort()];
          for (int i = 0; i < cellFlags[a].length; i++)
            cellFlags[a][i] = in.readShort();
        }
      for (int t = 0; t < islanders.length; t++)
      {
        islanders[t].intSlots[15] = in.readByte();
        islanders[t].setXFixed(in.readInt());
        islanders[t].setYFixed(in.readInt());
        islanders[t].intSlots[12] = in.readByte();
        islanders[t].updateDirectionAnimation();
        byte[] script = new byte[in.readShort()];
        in.readFully(script);
        conversations[t] = new ScriptNode(script);
      }
      return area;
    }
    catch (Exception ex)
    {
      return -1;
    }
  }
}
