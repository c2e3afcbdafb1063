/*
 * Models every moving or drawn game object as one class whose integer kind selects its factory
 * setup, its per-tick behaviour and its extra drawing, with kind-specific state kept in slot
 * arrays sized from static per-kind count tables. Positions are fixed point with 8 fractional
 * bits, and setXFixed and setYFixed derive the pixel position, the centred hit box edges and the
 * children's pixel positions from them. Each update drains queued messages and snapshots the
 * position. It then moves one axis at a time with tile and actor collision that can roll back to
 * the snapshot, clamps at the map edges, and runs animation, expiry and sinking. Last come the
 * kind's behaviour and steering along any path from the grid search in findPath. draw paints the
 * shadow, the current animation frame and per-kind overlays, clipping sprites that are sinking.
 * Actor.game and the slot count tables must be set before any actor is built, because the
 * constructors read them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * Running count of constructed actors; each constructor call adds one.
     */
    private static int instanceCount;
    public int kind;
    /**
     * Map position with 8 fractional bits; the centre of column 3 is (3 * 24 + 12) << 8 = 21504.
     * Write it only through setXFixed and setYFixed so that xPixel, leftEdge and the children stay
     * in step.
     */
    public int xFixed;
    public int yFixed;
    /**
     * Height above ground in the same fixed units, changed by velocityZ each tick. draw raises the
     * sprite by it, and several kinds treat a negative value as having landed.
     */
    public int zHeight;
    /**
     * Position at the start of the current update, taken after messages are processed. Tile
     * collision, blocking actors and the map-edge clamp roll back to it.
     */
    private int savedX;
    private int savedY;
    /**
     * Per-tick displacement in fixed units. The player's key speed is 1024 (4 << 8), and path
     * steering caps each axis at 1024 unless a walker's slot 30 gives another cap.
     */
    public int velocityX;
    public int velocityY;
    public int velocityZ;
    /**
     * Added to the velocity after each move. applyKnockback gives it the sign opposite the
     * velocity, so flag 256 actors slow and then stop.
     */
    private int accelX;
    private int accelY;
    /**
     * Added to velocityZ every tick after zHeight moves. It is -128 for knockback and arrows, and
     * is cleared by stopMovement and by the flag 256 bounce once the actor settles.
     */
    public int gravity;
    /**
     * Neighbours in the game's actor list, which focus picking and resolveCollisions walk from
     * game.actorHead.
     */
    public Actor prevActor;
    public Actor nextActor;
    public Actor linkedHead;
    public static GameWorld game;
    /**
     * Queue of Record messages, created lazily by postMessage and emptied front first by
     * processMessages at the start of each update.
     */
    private Vector messages;
    /**
     * Bits: 1 takes part in collisions, 2 may be taken, 4 blocks movement, 8 draws in screen
     * space, 32 tracks direction in slots 3, 4 and 9 to 13. 128 casts a shadow, 256 decelerates
     * and bounces, 512 sinks on flag 64 tiles.
     */
    private int flags;
    /**
     * One bit per other actor kind this actor collides with (see resolveCollisions), set through
     * addCollisionKind.
     */
    private int collisionKinds;
    /**
     * When false, update skips advancing the animation and skips the end-of-animation removal, so
     * the actor holds its current frame. Projectiles, items, arrows and fish start inactive.
     */
    public boolean active = true;
    /**
     * When true and the current variant's loop mode is 2, the actor removes itself from the game
     * once its animation ends.
     */
    private boolean removeAtAnimEnd = true;
    public int behaviour;
    /**
     * Index of the current row, column pair in path; the waypoint itself sits in intSlots[0] and
     * intSlots[1].
     */
    private int pathIndex;
    /**
     * Grid path from findPath as row, column pairs of shorts, without the start cell; null when
     * the actor is not following a path.
     */
    private short[] path;
    /**
     * Counts update calls for this actor. The periodic effects use it with modulo, such as every
     * 18th tick for pickups from a resting actor.
     */
    private int frameCounter;
    public int spawnTime;
    /**
     * Tick at which update removes the actor, or -1 for never. The actor flashes from 800 ticks
     * before that tick, and focus picking skips any actor whose expireTime is not -1.
     */
    public int expireTime = -1;
    /**
     * Toggled every other tick while flashing is set; draw paints nothing while it is false.
     */
    public boolean blinkOn = true;
    public boolean flashing;
    public boolean renderable = true;
    public boolean untakeable;
    public int groupId;
    /**
     * Pixels by which the sprite is drawn lower and clipped while it stands on a flag 64 tile;
     * update sets and clears it and draw reads it.
     */
    private int sinkDepth;
    /**
     * Reusable buffer for the row and column the player faces, filled each tick by focus picking.
     */
    private int[] tileTarget = new int[2];
    /**
     * Per-kind slot counts indexed by kind. The kind constructor allocates an array only when its
     * count is above 0.
     */
    public static byte[] intSlotCounts;
    public static byte[] longSlotCounts;
    public static byte[] stringSlotCounts;
    public static byte[] boolSlotCounts;
    public static byte[] actorSlotCounts;
    public static byte[] secondaryActorSlotCounts;
    /**
     * The meaning of each slot depends on kind. For walkers slot 25 is the state and slot 26 the
     * health; with flag 32, slots 3, 4 and 9 to 13 track tile and direction; while a path is
     * followed, slots 0 to 2 hold the waypoint and the arrival facing.
     */
    public int[] intSlots;
    public boolean[] boolSlots;
    public Actor[] childActors;
    public Actor[] auxActors;
    /**
     * Packed frame state for variant 0, used as the base when bonusIconIds sets a frame.
     */
    private static int frameIndexBase = Main.packFrameIndex(0);
    /**
     * Pixel position derived by setXFixed and setYFixed; children receive the same values.
     */
    public int xPixel;
    public int yPixel;
    public int spriteWidth;
    public int spriteHeight;
    /**
     * Offset from the pixel position to the sprite's top-left corner, set by updateDrawOffset and
     * overridden by some factories.
     */
    public int drawOffsetX;
    public int drawOffsetY;
    /**
     * Left and top of the hit box in pixels; the box is centred on the pixel position.
     */
    private int leftEdge;
    private int topEdge;
    public int hitWidth;
    public int hitHeight;
    /**
     * Cell rows and columns under the corners of the hit box, refreshed by each
     * resolveTileCollision call.
     */
    private int bottomRow;
    private int topRow;
    private int leftCol;
    private int rightCol;
    /**
     * Whether each corner cell has map flag 1, as last computed by resolveTileCollision; a false
     * value blocks movement.
     */
    private boolean topLeftFree = true;
    private boolean bottomLeftFree = true;
    private boolean topRightFree = true;
    private boolean bottomRightFree = true;
    /**
     * Passed to Main.advanceAnimation each tick.
     */
    public int animSpeed = 1;
    /**
     * -1 means no sprite: nothing is drawn, the animation is not advanced and the offsets fall
     * back to centring.
     */
    public int spriteId = -1;
    public int variant = -1;
    /**
     * Packed variant and frame state from Main.packFrameIndex. setVariant restarts it, while
     * setFrame keeps the variant.
     */
    private int animFrame = -1;

    /**
     * Actor.game must be set before any actor is built. spawnTime feeds the 1000 tick grace in
     * canBeTaken.
     */
    public Actor() {
        Actor.instanceCount += 1;
        this.spawnTime = Actor.game.elapsedTicks;
    }

    /**
     * Builds an actor of the given kind at position 0. A kind whose count is 0 leaves that array
     * null, so code for that kind must not index it, and the count tables must cover every kind
     * number in use.
     */
    private Actor(int kind) {
        this();
        this.kind = kind;
        if (Actor.intSlotCounts[this.kind] > 0) {
            this.intSlots = new int[Actor.intSlotCounts[this.kind]];
        }
        if (Actor.boolSlotCounts[this.kind] > 0) {
            this.boolSlots = new boolean[Actor.boolSlotCounts[this.kind]];
        }
        if (Actor.actorSlotCounts[this.kind] > 0) {
            this.childActors = new Actor[Actor.actorSlotCounts[this.kind]];
        }
        if (Actor.secondaryActorSlotCounts[this.kind] > 0) {
            this.auxActors = new Actor[Actor.secondaryActorSlotCounts[this.kind]];
        }
    }

    /**
     * The kind is set first so childActors exists when setXFixed copies the pixel position to it.
     * The edges here use a hit size of 0, because the factories set hitWidth and hitHeight
     * afterwards.
     */
    public Actor(int kind, int xFixed, int yFixed) {
        this(kind);
        this.setXFixed(xFixed);
        this.setYFixed(yFixed);
    }

    /**
     * The hit box is a square 80% of the sprite width, so 30 pixels gives 24. collisionKinds bits 12,
     * 3, 4 and 2 are the kinds it collides with. Slot 5 = 100 is its range against live walkers,
     * and slot 16 = 130 its view sector in degrees. removeAtAnimEnd false keeps it from being removed at
     * the end of an animation.
     */
    public static Actor createPlayer() {
        Actor actor;
        (actor = GameWorld.createSpriteAt(1)).setSpriteId(GameWorld.effectData[8]);
        // Child 0 is drawn beside the player in draw and follows the player's facing in
        // updateDirectionAnimation.
        actor.childActors[0] = createFromSpriteId(GameWorld.effectData[10]);
        actor.hitWidth = 80 * actor.spriteWidth / 100;
        actor.hitHeight = actor.hitWidth;
        actor.addFlags(32);
        actor.addFlags(1);
        actor.addFlags(512);
        actor.addCollisionKind(12);
        actor.addCollisionKind(3);
        actor.addCollisionKind(4);
        actor.addCollisionKind(2);
        actor.intSlots[5] = 100;
        actor.intSlots[16] = 130;
        actor.behaviour = 2;
        // Flag 32 is already set, so this stores 4 in slot 12 and selects idle variant 1 for both
        // the player and its child.
        actor.setFacing(4);
        actor.removeAtAnimEnd = false;
        return actor;
    }

    /**
     * Slot 14 is the islander, indexing islanderSprites and conversations. Slot 15 is its layer, -1
     * until a message places it.
     */
    public static Actor createIslander(int islander) {
        Actor actor;
        (actor = GameWorld.createSpriteAt(2)).intSlots[14] = islander;
        actor.setSpriteId(GameWorld.islanderSprites[islander]);
        actor.intSlots[15] = -1;
        // Flag 4 makes the player, which collides with kind 2, stop against this actor in
        // resolveCollisions.
        actor.addFlags(4);
        actor.addFlags(32);
        actor.addFlags(1);
        actor.addFlags(512);
        actor.hitWidth = 80 * actor.spriteWidth / 100;
        // A slightly flatter box: a sprite 30 pixels wide gives a box of 24 by 20.
        actor.hitHeight = actor.hitWidth - 4;
        actor.behaviour = 2;
        // Child 0 is the indicator whose variant playAnimation switches and which draw shows while
        // boolSlots[1] is set.
        actor.childActors[0] = createFromSpriteId(GameWorld.effectData[20]);
        return actor;
    }

    /**
     * Builds a kind 10 object flung with the given velocity. Flag 256 stops each horizontal axis
     * once the deceleration drives it past zero, and flag 128 gives it a shadow.
     */
    public static Actor createProjectile(int kind, int spriteId, int xFixed, int yFixed, int velocityX, int velocityY, int velocityZ, int deceleration) {
        Actor actor;
        (actor = GameWorld.createSprite(10, xFixed, yFixed)).setSpriteId(spriteId);
        // Starts at a frame picked by randomNonNegative over the sprite's frame count. Because the
        // actor is inactive, that frame is kept.
        actor.setFrame(GameCanvas2.randomNonNegative(Main.getFrameCount(actor.spriteId)));
        actor.active = false;
        actor.addFlags(256);
        actor.addFlags(128);
        actor.addFlags(1);
        actor.addFlags(512);
        actor.hitWidth = actor.spriteWidth;
        actor.hitHeight = actor.spriteHeight;
        // The unary minus applies before the shift, so a width of 15 gives -15 >> 1 = -8. The
        // sprite is centred on x with its bottom on y.
        actor.drawOffsetX = -actor.spriteWidth >> 1;
        actor.drawOffsetY = -actor.spriteHeight;
        // Also sets gravity to -128. An axis passed as 0 keeps its acceleration, which is 0 on a
        // new actor.
        actor.applyKnockback(velocityX, velocityY, velocityZ, deceleration);
        // Lives 1500 ticks plus a random part below 1000; update starts flashing it 800 ticks
        // before removal.
        actor.expireTime = Actor.game.elapsedTicks + 1500 + GameCanvas2.randomNonNegative(1000);
        actor.behaviour = 2;
        return actor;
    }

    /**
     * intSlots[29] picks the variant: 1 for boarTypes, 0 for crabTypes, 2 for birdTypes. Each variant
     * reads its stats from its own table, 11 shorts per row.
     */
    public static Actor createWalker(int xFixed, int yFixed, int walkerType) {
        Actor actor;
        (actor = GameWorld.createSprite(11, xFixed, yFixed)).intSlots[28] = walkerType;
        // A type in none of the three lists keeps slot 29 at 0 and spriteId at -1, and therefore
        // reads crabStats.
        if (GameCanvas2.containsByte(walkerType, GameWorld.boarTypes)) {
            actor.intSlots[29] = 1;
            actor.setSpriteId(GameWorld.effectData[2]);
            // Set after setSpriteId, which centred the sprite; any later setSpriteId call resets
            // this offset.
            actor.drawOffsetY = -26;
        } else if (GameCanvas2.containsByte(walkerType, GameWorld.crabTypes)) {
            actor.intSlots[29] = 0;
            actor.setSpriteId(GameWorld.effectData[1]);
            actor.drawOffsetY = -actor.spriteHeight >> 1;
        } else if (GameCanvas2.containsByte(walkerType, GameWorld.birdTypes)) {
            actor.intSlots[29] = 2;
            actor.setSpriteId(GameWorld.effectData[35]);
        }
        actor.behaviour = 2;
        actor.addFlags(512);
        actor.addFlags(32);
        actor.addFlags(1);
        // Collides only with kind 1, so resolveCollisions reports contact with the player and no
        // other actor.
        actor.addCollisionKind(1);
        // Capped at 8 pixels under a cell: with cellWidth 24 and a sprite 30 pixels wide, min(16,
        // 24) gives 16.
        actor.hitWidth = Math.min(GameWorld.cellWidth - 8, 80 * actor.spriteWidth / 100);
        actor.hitHeight = actor.hitWidth;
        byte typeIndex = GameWorld.walkerStatRows[walkerType];
        short[] table;
        if (actor.intSlots[29] == 0) {
            table = GameWorld.crabStats;
        } else if (actor.intSlots[29] == 1) {
            table = GameWorld.boarStats;
        } else {
            table = GameWorld.birdStats;
        }
        // The row comes from walkerStatRows; row 2 reads entries 22 to 32. Slot uses: 30 path speed,
        // 16 seek spread, 18 and 19 wait bounds, 5 range, 14 chance in percent, 15 cooldown ticks,
        // 26 health, 27 reaction mode, 31 contact damage.
        int base = typeIndex * 11;
        actor.intSlots[30] = table[base];
        actor.intSlots[16] = table[base + 1];
        actor.intSlots[17] = table[base + 2];
        actor.intSlots[18] = table[base + 3];
        actor.intSlots[19] = table[base + 4];
        actor.intSlots[5] = table[base + 5];
        actor.intSlots[14] = table[base + 6];
        actor.intSlots[15] = table[base + 7];
        actor.intSlots[26] = table[base + 8];
        actor.intSlots[27] = table[base + 9];
        actor.intSlots[31] = table[base + 10];
        // Starts in state 0, which begins a random wait on the first update.
        actor.intSlots[25] = 0;
        actor.childActors[0] = createFromSpriteId(GameWorld.effectData[5]);
        // Idle facing down; flag 32 stores it in slot 12.
        actor.setFacing(4);
        return actor;
    }

    public static Actor createClamped(int xFixed, int yFixed) {
        Actor actor;
        // Keeps the pixel position at least half a view from each map edge, converting the clamped
        // pixel back through removeScale and << 8. With viewWidth 240, an xPixel of 50 is replaced
        // by the fixed position of pixel 120.
        if ((actor = GameWorld.createSprite(0, xFixed, yFixed)).xPixel < Actor.game.viewWidth >> 1) {
            actor.setXFixed(GameCanvas2.removeScale(Actor.game.viewWidth >> 1) << 8);
        } else if (actor.xPixel > Actor.game.scaledMapWidth - (Actor.game.viewWidth >> 1)) {
            actor.setXFixed(GameCanvas2.removeScale(Actor.game.pixelWidth - (Actor.game.viewWidth >> 1)) << 8);
        }
        if (actor.yPixel < Actor.game.viewHeight >> 1) {
            actor.setYFixed(GameCanvas2.removeScale(Actor.game.viewHeight >> 1) << 8);
        } else if (actor.yPixel > Actor.game.scaledMapHeight - (Actor.game.viewHeight >> 1)) {
            actor.setYFixed(GameCanvas2.removeScale(Actor.game.pixelHeight - (Actor.game.viewHeight >> 1)) << 8);
        }
        return actor;
    }

    /**
     * Kind 15 effect at the given point; updateDrawOffset gives kind 15 the fixed offset -14, -14.
     */
    public static Actor createMarker(int xFixed, int yFixed) {
        Actor actor;
        (actor = GameWorld.createSprite(15, xFixed, yFixed)).setSpriteId(GameWorld.effectData[37]);
        return actor;
    }

    /**
     * Kind 14 effect centred on the given point. Update spawns these when actors sink, from the
     * fishing float and fish, from landed arrows and from kind 22 and item 70.
     */
    private static Actor createPickup(int xFixed, int yFixed) {
        Actor actor;
        (actor = GameWorld.createSprite(14, xFixed, yFixed)).setSpriteId(GameWorld.effectData[46]);
        actor.drawOffsetX = -(actor.spriteWidth >> 1);
        actor.drawOffsetY = -(actor.spriteHeight >> 1);
        actor.behaviour = 1;
        return actor;
    }

    /**
     * Slots 0 and 1 hold the anchor that easeToAnchor eases toward.
     */
    public static Actor createFish(int xFixed, int yFixed) {
        Actor actor;
        (actor = GameWorld.createSprite(16, xFixed, yFixed)).setSpriteId(GameWorld.effectData[16]);
        // -256 is 1 << 8 below ground level.
        actor.zHeight = -256;
        actor.active = false;
        actor.intSlots[0] = xFixed;
        actor.intSlots[1] = yFixed;
        return actor;
    }

    public static Actor createGeneric(int kind, int spriteId, int xFixed, int yFixed) {
        Actor actor;
        (actor = GameWorld.createSprite(kind, xFixed, yFixed)).setSpriteId(spriteId);
        actor.behaviour = 2;
        return actor;
    }

    /**
     * Sprite choice in priority order: itemSpriteSlots lookup, buriedItems, fishItems, else the default.
     * For the start frame, buriedItems ids below 21 use itemId - 16 (18 gives 2) and ids from 21 up
     * use 3. fishItems use itemId - 26.
     */
    public static Actor createItem(int itemId, int xFixed, int yFixed) {
        Actor actor = GameWorld.createSprite(21, xFixed, yFixed);
        int spriteIndex = GameWorld.effectData[4];
        int lookup;
        // lookupByteValue gives -1 when itemSpriteSlots has no entry, and then the list checks
        // below decide the sprite.
        if ((lookup = GameCanvas2.lookupByteValue(GameWorld.itemSpriteSlots, itemId)) != -1) {
            spriteIndex = lookup;
        } else if (GameCanvas2.containsByte(itemId, GameWorld.buriedItems)) {
            spriteIndex = GameWorld.effectData[24];
        } else if (GameCanvas2.containsByte(itemId, GameWorld.fishItems)) {
            spriteIndex = GameWorld.effectData[17];
        }
        // Slot 0 keeps the item id, which canBeTaken, updateDrawOffset, the sink rules and the
        // select key read.
        actor.intSlots[0] = itemId;
        actor.setSpriteId(spriteIndex);
        actor.active = false;
        if (GameCanvas2.containsByte(itemId, GameWorld.buriedItems)) {
            if (itemId >= 21) {
                actor.setFrame(3);
            } else {
                actor.setFrame(itemId - 16);
            }
            // Marks the item's cell with map flag 256. Focus picking tests this flag, so a dig
            // cell that already holds an item is not offered.
            Actor.game.setCellFlag(actor.getTileRow(), actor.getTileCol(), 256);
        } else if (GameCanvas2.containsByte(itemId, GameWorld.fishItems)) {
            actor.setFrame(itemId - 26);
        }
        // The box is the full sprite, so these items overlap anything that touches their image.
        actor.hitWidth = actor.spriteWidth;
        actor.hitHeight = actor.spriteHeight;
        actor.addFlags(1);
        actor.addFlags(2);
        actor.addFlags(256);
        actor.addFlags(512);
        actor.behaviour = 2;
        return actor;
    }

    /**
     * Returns the sprite id and the packed frame state for fish item i, using the same sprite and
     * the same i - 26 frame rule as createItem; item 28 gives frame 2.
     */
    public static int[] bonusIconIds(int i) {
        int[] ids;
        (ids = new int[2])[0] = GameWorld.effectData[17];
        ids[1] = Main.setFrameIndex(Actor.frameIndexBase, i - 26);
        return ids;
    }

    public final void updateDrawOffset() {
        // With no sprite, and for kinds not listed, the sprite is centred: 20 by 30 gives -10,
        // -15. Kind 21 items use offsets per id and otherwise centre on x with the bottom raised
        // 10 pixels.
        if (this.spriteId >= 0) {
            if (this.kind == 21) {
                if (GameCanvas2.containsByte(this.intSlots[0], GameWorld.buriedItems)) {
                    this.drawOffsetX = -(this.spriteWidth >> 1) + 1;
                    this.drawOffsetY = -(this.spriteHeight >> 1);
                    return;
                }
                if (this.intSlots[0] == 6) {
                    this.drawOffsetX = -14;
                    this.drawOffsetY = -14;
                    return;
                }
                if (this.intSlots[0] == 11) {
                    this.drawOffsetX = -13;
                    this.drawOffsetY = -6;
                    return;
                }
                if (this.intSlots[0] == 71) {
                    this.drawOffsetX = -7;
                    this.drawOffsetY = -90;
                    return;
                }
                if (this.intSlots[0] == 70) {
                    this.drawOffsetX = -24;
                    this.drawOffsetY = -20;
                    return;
                }
                this.drawOffsetX = -(this.spriteWidth >> 1);
                this.drawOffsetY = -this.spriteHeight + 10;
                return;
            }
            if (this.kind == 15) {
                this.drawOffsetX = -14;
                this.drawOffsetY = -14;
                return;
            }
            if (this.kind == 3) {
                this.drawOffsetX = -(this.hitWidth >> 1);
                // Centres on the hit box and lines the sprite bottom up with the box bottom:
                // hitHeight 24 and spriteHeight 60 give 12 - 60 = -48.
                this.drawOffsetY = (this.hitHeight >> 1) - this.spriteHeight;
                return;
            }
            if (this.kind == 4) {
                this.drawOffsetX = -47;
                this.drawOffsetY = -65;
                return;
            }
            if (this.kind == 2) {
                // Islander 3 uses this offset only while it shows sprite effectData[13].
                if (this.intSlots[14] == 3 && this.spriteId == GameWorld.effectData[13]) {
                    this.drawOffsetX = -22;
                    this.drawOffsetY = -13;
                    return;
                }
                if (this.intSlots[14] == 4) {
                    this.drawOffsetX = -6;
                    this.drawOffsetY = -23;
                    return;
                }
                if (this.intSlots[14] == 9) {
                    this.drawOffsetX = -6;
                    this.drawOffsetY = -30;
                    return;
                }
                this.drawOffsetX = -9;
                this.drawOffsetY = -43;
                return;
            }
            if (this.kind == 1) {
                // The player's offset depends on game mode (0, 2), which also changes its
                // direction animation and whether damage can end the game.
                if (Actor.game.isInMode(0, 2)) {
                    this.drawOffsetX = -(this.spriteWidth >> 1);
                    this.drawOffsetY = -35;
                    return;
                }
                this.drawOffsetX = -10;
                this.drawOffsetY = -49;
                return;
            }
            if (this.kind == 13) {
                this.drawOffsetX = -4;
                this.drawOffsetY = -8;
                return;
            }
            this.drawOffsetX = -(this.spriteWidth >> 1);
            this.drawOffsetY = -(this.spriteHeight >> 1);
            return;
        }
        this.drawOffsetX = -(this.spriteWidth >> 1);
        this.drawOffsetY = -(this.spriteHeight >> 1);
    }

    /**
     * Builds a kind 12 object with a kind 20 child 50 pixels above it (12800 = 50 << 8) in
     * auxActors[0]. When GameScreen.nativeKeys is set it adds a second, inactive kind 19 child in
     * auxActors[1]. isInViewport and draw read auxActors[0] for kind 12, so that child must be
     * present.
     */
    public static Actor createSignalFire(int spriteIndex, int value, int xFixed, int yFixed) {
        Actor actor;
        (actor = GameWorld.createSprite(12, xFixed, yFixed)).setSpriteId(GameWorld.effectData[spriteIndex]);
        actor.addFlags(1);
        actor.addFlags(4);
        actor.addFlags(16);
        // Box half a cell each way, centred on the position.
        actor.hitWidth = GameWorld.cellWidth >> 1;
        actor.hitHeight = GameWorld.cellHeight >> 1;
        actor.behaviour = 2;
        actor.intSlots[2] = 10;
        actor.intSlots[4] = value;
        Actor child = GameWorld.createSprite(20, xFixed, yFixed - 12800);
        // Slot 5 chooses the card and icon pair that draw uses: 0 for the left pair, 1 for the
        // right.
        if (spriteIndex == 30) {
            actor.intSlots[5] = 0;
            child.setSpriteId(GameWorld.effectData[39]);
        } else {
            actor.intSlots[5] = 1;
            child.setSpriteId(GameWorld.effectData[40]);
        }
        child.behaviour = 4;
        child.groupId = 2;
        if (GameScreen.nativeKeys) {
            Actor extra;
            (extra = GameWorld.createSprite(19, xFixed, yFixed)).setSpriteId(GameWorld.effectData[42]);
            extra.behaviour = 5;
            extra.groupId = 2;
            extra.active = false;
            actor.auxActors[1] = extra;
        }
        actor.auxActors[0] = child;
        return actor;
    }

    /**
     * Launches a kind 18 arrow 20 pixels up (5120 = 20 << 8). It collides only with walkers of
     * kind 11 and falls by gravity -128 each tick.
     */
    public static Actor createArrow(int xFixed, int yFixed, int kind, int velocityX, int velocityY, int velocityZ) {
        Actor actor;
        (actor = GameWorld.createSprite(18, xFixed, yFixed)).zHeight = 5120;
        actor.velocityX = velocityX;
        actor.velocityY = velocityY;
        actor.velocityZ = velocityZ;
        actor.gravity = -128;
        actor.addFlags(1);
        actor.addFlags(128);
        actor.addCollisionKind(11);
        // Slots 0 to 2 are the first trail point. updateTrailPoints fills slots 0 to 8 while the
        // arrow flies, and draw reads them as three line segments.
        actor.intSlots[0] = xFixed;
        actor.intSlots[1] = yFixed;
        actor.intSlots[2] = 5120;
        actor.active = false;
        actor.behaviour = 2;
        return actor;
    }

    public final void setXFixed(int xFixed) {
        this.xFixed = xFixed;
        // applyScale and then the 8-bit shift give pixels, and leftEdge centres the box: xPixel
        // 100 with hitWidth 24 gives 88. The edge uses the hit width current at the call, so set
        // the position again after changing hitWidth.
        this.xPixel = GameCanvas2.applyScale(xFixed) >> 8;
        this.leftEdge = this.xPixel - (this.hitWidth >> 1);
        // Children get only the pixel value. Their fixed position and edges are left alone, and
        // each child is drawn from the parent's draw.
        if (this.childActors != null) {
            for (int i = 0; i < this.childActors.length; ++i) {
                if (this.childActors[i] != null) {
                    this.childActors[i].xPixel = this.xPixel;
                }
            }
        }
    }

    /**
     * Mirrors setXFixed on the vertical axis, setting yPixel, topEdge from hitHeight and the
     * children's yPixel.
     */
    public final void setYFixed(int yFixed) {
        this.yFixed = yFixed;
        this.yPixel = GameCanvas2.applyScale(yFixed) >> 8;
        this.topEdge = this.yPixel - (this.hitHeight >> 1);
        if (this.childActors != null) {
            for (int i = 0; i < this.childActors.length; ++i) {
                if (this.childActors[i] != null) {
                    this.childActors[i].yPixel = this.yPixel;
                }
            }
        }
    }

    private void restoreSavedPosition() {
        this.setXFixed(this.savedX);
        this.setYFixed(this.savedY);
    }

    /**
     * Integer division truncates toward zero, so with cellHeight 24 a pixel y of -5 still gives
     * row 0.
     */
    public final int getTileRow() {
        return this.yPixel / GameWorld.cellHeight;
    }

    public final int getTileCol() {
        return this.xPixel / GameWorld.cellWidth;
    }

    public final void snapToTileCenter() {
        // Uses a fixed cell of 24 pixels: column 3 gives (3 * 24 + 12) << 8 = 21504, since + binds
        // before <<.
        this.setXFixed(this.getTileCol() * 24 + 12 << 8);
        this.setYFixed(this.getTileRow() * 24 + 12 << 8);
    }

    private void addCollisionKind(int kind) {
        // Kind 12 sets bit 4096; resolveCollisions tests 1 << other.kind against this mask.
        this.collisionKinds |= 1 << kind;
    }

    public final void addFlags(int bits) {
        this.flags |= bits;
    }

    /**
     * True when any of the given bits is set, so hasFlag(3) holds with flag 1 or flag 2 alone.
     */
    public final boolean hasFlag(int bits) {
        if ((this.flags & bits) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Reloads the frame size, recomputes the draw offsets and restarts variant 0, so any offsets
     * or variant set before this call are lost.
     */
    public final void setSpriteId(int spriteId) {
        this.spriteId = spriteId;
        this.spriteWidth = Main.getFrameWidth(this.spriteId);
        this.spriteHeight = Main.getFrameHeight(this.spriteId);
        this.updateDrawOffset();
        this.setVariant(0);
    }

    /**
     * A defeated walker is always takeable. Otherwise the actor needs flag 2, an id outside
     * untakeableItems, untakeable unset, a height of at most 1280 (5 pixels) and 1000 ticks since
     * spawning.
     */
    public final boolean canBeTaken() {
        // Tested before flag 2, because createWalker never gives walkers flag 2.
        if (this.kind == 11 && this.intSlots[25] == 4) {
            return true;
        }
        if (!this.hasFlag(2)) {
            return false;
        }
        // Reads slot 0 as an item id, which is what kind 21 items store there.
        if (GameCanvas2.containsByte(this.intSlots[0], GameWorld.untakeableItems)) {
            return false;
        }
        if (this.untakeable) {
            return false;
        }
        if (this.zHeight > 1280) {
            return false;
        }
        if (Actor.game.elapsedTicks - this.spawnTime < 1000) {
            return false;
        }
        return true;
    }

    /**
     * True when the id is in any of cellSize2Ids, lockedTiles or idleFrames.
     */
    public static boolean isTowerId(int kind) {
        if (!GameCanvas2.containsByte(kind, GameWorld.cellSize2Ids) && !GameCanvas2.containsByte(kind, GameWorld.lockedTiles) && !GameCanvas2.containsByte(kind, GameWorld.idleFrames)) {
            return false;
        }
        return true;
    }

    /**
     * Messages wait until this actor's next update, where processMessages handles them before the
     * position snapshot.
     */
    public final void postMessage(Record message) {
        if (this.messages == null) {
            this.messages = new Vector();
        }
        this.messages.addElement(message);
    }

    // Looks ahead in this actor's script for the next relevant record and shows the matching indicator.
    public final Record updateTalkIndicator() {
        Record found = null;
        int animation = -1;
        ScriptNode node;
        // Nothing is found when the islander has no conversation or its cursor is on the last
        // child, and the indicator is then turned off.
        if ((node = Actor.game.conversations[this.intSlots[14]]) != null && node.cursor < node.childCount() - 1) {
            // Scans only the children after the cursor. Type 11 records whose first value is not 2
            // or 3, and records of other types, are passed over.
            for (int i = node.cursor + 1; i < node.childCount(); ++i) {
                ScriptNode child;
                Record record;
                if ((record = (child = node.children[i]).data) != null) {
                    // Type 5 stops the scan. When it is not completed it shows code 3 (child
                    // variant 1); when completed, animation stays -1 and the indicator is hidden,
                    // but the record is still returned.
                    if (record.typeId == 5) {
                        if (!child.completed) {
                            animation = 3;
                        }
                        found = record;
                        break;
                    }
                    if (record.typeId == 11) {
                        if (record.intValues[0] == 2 || record.intValues[0] == 3) {
                            found = record;
                            // A completed type 11 record gives code 5 (variant 3) once
                            // game.isRecordDone accepts it, else code 4 (variant 2); one not
                            // completed gives code 3 (variant 1).
                            if (child.completed) {
                                if (Actor.game.isRecordDone(record)) {
                                    animation = 5;
                                    break;
                                }
                                animation = 4;
                                break;
                            }
                            animation = 3;
                            break;
                        }
                    } else if (record.typeId == 36) {
                        animation = 6;
                        break;
                    }
                }
            }
        }
        if (animation == -1) {
            this.boolSlots[1] = false;
        } else {
            this.playAnimation(animation);
        }
        return found;
    }

    /**
     * Looks up value in the first int table of each type 11 record whose first value is 2 or 3,
     * starting at the cursor child itself, and returns the paired entry of the second table, or -1
     * when nothing matches. The conversation for slot 14 must exist.
     */
    public final int findTargetValue(int value) {
        ScriptNode node;
        for (int j = (node = Actor.game.conversations[this.intSlots[14]]).cursor; j < node.childCount(); ++j) {
            ScriptNode child;
            Record record;
            if ((record = (child = node.children[j]).data) != null && record.typeId == 11 && (record.intValues[0] == 2 || record.intValues[0] == 3)) {
                for (int i1 = 0; i1 < record.intTables[0].length; ++i1) {
                    if (record.intTables[0][i1] == value) {
                        return record.intTables[1][i1];
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Turns the indicator on and maps the code to child 0's variant: codes 0 to 2 as they are, 3
     * to 1, 4 to 2, 5 to 3 and 6 to 0; other codes leave the variant alone.
     */
    private void playAnimation(int animation) {
        this.boolSlots[1] = true;
        switch (animation) {
            case 0:
            case 1:
            case 2: {
                this.childActors[0].setVariant(animation);
                break;
            }
            case 3: {
                this.childActors[0].setVariant(1);
                break;
            }
            case 4: {
                this.childActors[0].setVariant(2);
                break;
            }
            case 5: {
                this.childActors[0].setVariant(3);
                break;
            }
            case 6: {
                this.childActors[0].setVariant(0);
                break;
            }
            default: {
                break;
            }
        }
        // The islander update compares this with frameCounter, so it restarts the variant on the
        // next tick and then every 100 ticks.
        this.intSlots[8] = this.frameCounter + 1;
    }

    public final void hideIndicator() {
        this.boolSlots[1] = false;
    }

    /**
     * With velocityX 2048 and deceleration 128, accelX becomes -128. With flag 256, that axis is
     * zeroed on the tick its velocity turns negative, 17 ticks later. An axis with velocity 0
     * keeps its old acceleration.
     */
    public final void applyKnockback(int velocityX, int velocityY, int velocityZ, int deceleration) {
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.velocityZ = velocityZ;
        this.gravity = -128;
        if (velocityX > 0) {
            this.accelX = -deceleration;
        } else if (velocityX < 0) {
            this.accelX = deceleration;
        }
        if (velocityY > 0) {
            this.accelY = -deceleration;
            return;
        }
        if (velocityY < 0) {
            this.accelY = deceleration;
        }
    }

    /**
     * Looks at the four neighbours of the current cell in the order up, down, left, right and
     * takes the first door tile. Ids 64 or 10 count in terrainMode 0, only 10 in terrainMode 1,
     * and none in other modes.
     */
    private void tryEnterDoor() {
        int row = this.getTileRow();
        int col = this.getTileCol();
        int[][] tileQueries;
        (tileQueries = new int[4][3])[0] = new int[] { Actor.game.tileAt(row - 1, col), row - 1, col };
        tileQueries[1] = new int[] { Actor.game.tileAt(row + 1, col), row + 1, col };
        tileQueries[2] = new int[] { Actor.game.tileAt(row, col - 1), row, col - 1 };
        tileQueries[3] = new int[] { Actor.game.tileAt(row, col + 1), row, col + 1 };
        boolean found = false;
        int direction = -1;
        for (int i = 0; i < 4; ++i) {
            if (Actor.game.terrainMode == 0 && (tileQueries[i][0] == 64 || tileQueries[i][0] == 10) || Actor.game.terrainMode == 1 && tileQueries[i][0] == 10) {
                found = true;
                direction = i;
                break;
            }
        }
        int facing = this.intSlots[12];
        // The player must face the door: up needs facing 2, down 4, left 8 and right 16. Facing
        // right toward a door above is ignored.
        if (direction == 0 && facing != 2 || direction == 1 && facing != 4 || direction == 2 && facing != 8 || direction == 3 && facing != 16) {
            found = false;
        }
        if (found) {
            // Stops and pauses the game before looking up the door entry. With an entry it queues
            // a six-node script whose third node carries the destination cell centre, built from
            // entry[2] and entry[1] with the 24 pixel cell rule.
            this.stopMovement();
            Actor.game.paused = true;
            int[] door;
            if ((door = GameWorld.findEntry(Actor.game.activeLayer, tileQueries[direction][1], tileQueries[direction][2])) != null) {
                ScriptNode first = ScriptNode.createValueNode(0);
                ScriptNode second = ScriptNode.createPairNode(door[0], 1);
                ScriptNode third = ScriptNode.createRichNode(11, door[2] * 24 + 12 << 8, door[1] * 24 + 12 << 8, false, door[3], true, false);
                ScriptNode fourth = ScriptNode.createFlagNode(11, true);
                ScriptNode fifth = ScriptNode.createValueNode(1);
                ScriptNode sixth = ScriptNode.createIntNode(2);
                Actor.game.queueScripts(new ScriptNode[] { first, second, third, fourth, fifth, sixth });
            }
        }
    }

    public final void update() {
        // Messages run first, so a scripted move lands before the snapshot and a later rollback
        // cannot return the actor to its old spot.
        this.processMessages();
        this.savedX = this.xFixed;
        this.savedY = this.yFixed;
        // Slots 9 and 10 keep last tick's direction bits and facing for the change checks below;
        // slots 3 and 4 keep the starting tile.
        if (this.hasFlag(32)) {
            this.intSlots[9] = this.intSlots[11];
            this.intSlots[10] = this.intSlots[12];
            this.intSlots[3] = this.getTileRow();
            this.intSlots[4] = this.getTileCol();
        }
        // Reset on each player tick. resolveTileCollision sets it on a wall hit, and
        // resolveCollisions then undoes both axes.
        if (this.kind == 1) {
            GameWorld.wallHit = false;
        }
        // Height moves by the old velocityZ before gravity is added, so an arrow launched with
        // velocityZ 0 first drops 128 units one tick later.
        if (this.velocityZ != 0) {
            this.zHeight += this.velocityZ;
        }
        this.velocityZ += this.gravity;
        // A live walker takes the x step every tick even while standing still, so its contact with
        // the player is tested on each tick.
        if (this.kind == 11 && this.intSlots[25] != 4 || this.velocityX != 0) {
            this.setXFixed(this.xFixed + this.velocityX);
            // The player and kind 21 items test tiles one axis at a time, and the player tries a
            // door only when the move hit a wall. Walkers and arrows test actors only.
            if (this.kind == 1 || this.kind == 21) {
                if (this.resolveTileCollision(1) && this.kind == 1) {
                    this.tryEnterDoor();
                }
                this.resolveCollisions(1);
            } else if (this.kind == 11 || this.kind == 18) {
                this.resolveCollisions(1);
            }
        }
        if (this.velocityY != 0) {
            this.setYFixed(this.yFixed + this.velocityY);
            if (this.kind == 1 || this.kind == 21) {
                if (this.resolveTileCollision(2) && this.kind == 1) {
                    this.tryEnterDoor();
                }
                this.resolveCollisions(2);
            } else if (this.kind == 11 || this.kind == 18) {
                this.resolveCollisions(2);
            }
        }
        // Map-edge clamp: facing records the edge crossed, 8 for left, 16 for right, 2 for top and
        // 4 for bottom.
        if (this.velocityX != 0 || this.velocityY != 0) {
            int facing = 0;
            if (this.leftEdge < 0) {
                facing = 8;
                // A box 24 pixels wide is put at (12 + 1) << 8 = 3328, just inside the left edge.
                this.setXFixed((this.hitWidth >> 1) + 1 << 8);
            } else if (this.leftEdge + this.hitWidth - 2 > Actor.game.scaledMapWidth) {
                facing = 16;
                this.setXFixed(this.savedX);
            }
            // Walkers clamp on their hit box; other actors test the top of their sprite (yPixel +
            // drawOffsetY) at the top edge.
            if (this.kind == 11) {
                if (this.topEdge < 0) {
                    facing = 2;
                    this.setYFixed((this.hitHeight >> 1) + 2 << 8);
                } else if (this.topEdge + this.hitHeight > Actor.game.scaledMapHeight) {
                    facing = 4;
                    this.setYFixed(Actor.game.pixelHeight - (this.hitHeight >> 1) - 2 << 8);
                }
            } else if (this.yPixel + this.drawOffsetY < 0) {
                facing = 2;
                this.setYFixed(-GameCanvas2.removeScale(this.drawOffsetY) << 8);
            } else if (this.topEdge + this.hitHeight - 2 > Actor.game.scaledMapHeight) {
                facing = 4;
                this.setYFixed(this.savedY);
            }
            // Crossing an edge outdoors (activeLayer below 16) always leaves the area. Indoors it
            // does so only when terrainMode is 2 and the current or upper tile is an exit mat;
            // otherwise the clamp stands.
            if (this.kind == 1 && facing != 0) {
                final int tile = Actor.game.tileAt(this.getTileRow(), this.getTileCol());
                final boolean indoors = Actor.game.activeLayer >= 16;
                boolean onExitMat = indoors && Actor.game.terrainMode == 2 && (tile == GameWorld.exitMatTiles[0] || tile == GameWorld.exitMatTiles[1]);
                if (!onExitMat) {
                    final int tileAbove = Actor.game.tileAt(this.getTileRow() - 1, this.getTileCol());
                    onExitMat = indoors && Actor.game.terrainMode == 2 && (tileAbove == GameWorld.exitMatTiles[0] || tileAbove == GameWorld.exitMatTiles[1]);
                }
                if (!indoors || onExitMat) {
                    // The crossing is undone, movement stopped and the game paused. The queued
                    // six-node script then carries the destination area and position.
                    this.restoreSavedPosition();
                    this.stopMovement();
                    Actor.game.paused = true;
                    final ScriptNode first = ScriptNode.createValueNode(0);
                    ScriptNode second;
                    ScriptNode third;
                    if (onExitMat) {
                        int[] entry;
                        // Checks the current cell first, then the one above, matching the two
                        // tiles tested for the exit mat.
                        if ((entry = GameWorld.findNearEntry(Actor.game.activeLayer, this.getTileRow(), this.getTileCol())) == null) {
                            entry = GameWorld.findNearEntry(Actor.game.activeLayer, this.getTileRow() - 1, this.getTileCol());
                        }
                        second = ScriptNode.createPairNode(entry[0], 1);
                        third = ScriptNode.createRichNode(11, entry[2] * 24 + 12 << 8, entry[1] * 24 + 12 << 8, false, entry[3], true, false);
                    } else {
                        // Faces the crossed edge, so nextArea gets that direction and the third
                        // node keeps the current position with that facing.
                        this.intSlots[12] = facing;
                        this.updateDirectionAnimation();
                        second = ScriptNode.createPairNode(GameWorld.nextArea(Actor.game.activeLayer, facing), 1);
                        third = ScriptNode.createRichNode(11, this.xFixed, this.yFixed, false, facing, true, true);
                    }
                    final ScriptNode fourth = ScriptNode.createFlagNode(11, true);
                    final ScriptNode fifth = ScriptNode.createValueNode(1);
                    final ScriptNode sixth = ScriptNode.createIntNode(2);
                    Actor.game.queueScripts(new ScriptNode[] { first, second, third, fourth, fifth, sixth });
                }
            }
        }
        // Acceleration applies after the move, so a change shows in position on the next tick.
        this.velocityX += this.accelX;
        this.velocityY += this.accelY;
        // Slot 11 collects the bits of the current velocity, and slot 12 takes the last axis
        // written, so x wins. For example vx -1024 with vy 1024 gives slot 11 = 4 | 8 = 12 and
        // slot 12 = 8.
        if (this.hasFlag(32)) {
            this.intSlots[11] = 0;
            if (this.velocityY < 0) {
                this.intSlots[11] |= 2;
                this.intSlots[12] = 2;
            } else if (this.velocityY > 0) {
                this.intSlots[11] |= 4;
                this.intSlots[12] = 4;
            }
            if (this.velocityX < 0) {
                this.intSlots[11] |= 8;
                this.intSlots[12] = 8;
            } else if (this.velocityX > 0) {
                this.intSlots[11] |= 16;
                this.intSlots[12] = 16;
            }
            // The animation is reselected only when the bits change, so a walk cycle in progress
            // is not restarted.
            if (this.intSlots[11] != this.intSlots[9]) {
                this.updateDirectionAnimation();
            }
        }
        if (this.active) {
            if (this.spriteId >= 0) {
                this.animFrame = Main.advanceAnimation(this.spriteId, this.animFrame, this.animSpeed);
            }
            // An actor whose current variant has frame op 2 removes itself at the end of the
            // animation. removeAtAnimEnd false (the player) opts out.
            if (this.removeAtAnimEnd && Main.getLoopMode(this.spriteId, this.variant) == 2 && Main.isAnimationEnd(this.animFrame)) {
                Actor.game.removeActor(this);
            }
        }
        // Flips on even counts, so the sprite is shown for two ticks and hidden for two.
        if (this.flashing && this.frameCounter % 2 == 0) {
            this.blinkOn = !this.blinkOn;
        }
        // Only positive values count, so both -1 and 0 mean no expiry.
        if (this.expireTime > 0) {
            if (Actor.game.elapsedTicks >= this.expireTime) {
                Actor.game.removeActor(this);
            } else if (Actor.game.elapsedTicks >= this.expireTime - 800) {
                this.flashing = true;
            }
        }
        // Zeroes an axis once its velocity has the same sign as its acceleration, or at once when
        // the acceleration is 0.
        if (this.hasFlag(256)) {
            if ((this.accelX >= 0 && this.velocityX > 0) || (this.accelX <= 0 && this.velocityX < 0)) {
                this.velocityX = 0;
                this.accelX = 0;
            }
            if ((this.accelY >= 0 && this.velocityY > 0) || (this.accelY <= 0 && this.velocityY < 0)) {
                this.velocityY = 0;
                this.accelY = 0;
            }
            // Landing bounce: a height below ground snaps to 0 and velocityZ reverses at a third,
            // so -900 becomes 300. Under 256 either way, the actor settles with gravity off.
            if (this.zHeight < 0) {
                this.zHeight = 0;
                if (Math.abs(this.velocityZ) < 256) {
                    this.gravity = 0;
                    this.velocityZ = 0;
                } else {
                    this.velocityZ = -(this.velocityZ / 3);
                }
            }
        }
        // Flag 512 actors on a tile with map flag 64 sink by sinkDepth pixels (see draw) and shed
        // pickups. sinkDepth is cleared when they leave such tiles.
        if (this.hasFlag(512) && this.isInViewport()) {
            if (Actor.game.hasFlag(this.getTileRow(), this.getTileCol(), 64)) {
                final int score = this.computeTileScore();
                // sinkDepth is the tile score (0 to 10). Walkers of variant 0 or 2 get a third of it,
                // kind 21 gets half, and ids in sinkExemptIds get 0.
                if (this.kind == 21 && GameCanvas2.containsByte(this.intSlots[0], GameWorld.sinkExemptIds)) {
                    this.sinkDepth = 0;
                } else {
                    this.sinkDepth = score;
                    if (this.kind == 11 && (this.intSlots[29] == 0 || this.intSlots[29] == 2)) {
                        this.sinkDepth /= 3;
                    } else if (this.kind == 21) {
                        this.sinkDepth >>= 1;
                    }
                }
                // Pickups appear only for a score of at least 2. At rest one spawns every 18
                // ticks, jittered by randomSigned of a quarter of the box. While moving one spawns
                // every 4 ticks with half-box jitter, plus a marker every 8 ticks.
                if (this.isInViewport() && score >= 2) {
                    if (this.velocityX == 0 && this.velocityY == 0) {
                        if (this.frameCounter % 18 == 0) {
                            int pickupY = this.yFixed + GameCanvas2.randomSigned(this.hitHeight >> 2 << 8);
                            if (this.kind == 21) {
                                // Pickups from kind 21 are lowered by the sink depth to match the
                                // drawn sprite.
                                pickupY += this.sinkDepth << 8;
                            }
                            Actor.game.addActor(createPickup(this.xFixed + GameCanvas2.randomSigned(this.hitWidth >> 2 << 8), pickupY));
                        }
                    } else if (this.frameCounter % 4 == 0) {
                        Actor.game.addActor(createPickup(this.xFixed + GameCanvas2.randomSigned(this.hitWidth >> 1 << 8), this.yFixed + GameCanvas2.randomSigned(this.hitHeight >> 1 << 8)));
                        if (this.frameCounter % 8 == 0) {
                            Actor.game.addActor(createMarker(this.xFixed + GameCanvas2.randomSigned(this.hitWidth >> 1 << 8), this.yFixed + GameCanvas2.randomSigned(this.hitHeight >> 1 << 8)));
                        }
                    }
                }
            } else if (this.sinkDepth != 0) {
                this.sinkDepth = 0;
            }
        }
        switch (this.kind) {
            case 1: {
                // Turning drops the focus, so the tile or actor ahead is picked again for the new
                // facing.
                if (this.intSlots[12] != this.intSlots[10]) {
                    Actor.game.setFocusedActor(null);
                }
                // Velocity is rebuilt from held keys each tick, so the player stops when the keys
                // are released. Left wins over right and up wins over down.
                this.velocityX = 0;
                this.velocityY = 0;
                // Any movement clears noteEnd.
                if (Actor.game.noteEnd != -1 && this.intSlots[11] != 0) {
                    Actor.game.noteEnd = -1;
                }
                if (!Actor.game.paused) {
                    if (GameCanvas2.isKeyHeld(4)) {
                        this.velocityX = -1024;
                    } else if (GameCanvas2.isKeyHeld(8)) {
                        this.velocityX = 1024;
                    }
                    if (GameCanvas2.isKeyHeld(1)) {
                        this.velocityY = -1024;
                    } else if (GameCanvas2.isKeyHeld(2)) {
                        this.velocityY = 1024;
                    }
                }
                // The select key acts on focusedActor. While noteEnd is set, the press is only
                // consumed.
                if (GameCanvas2.consumeKeyPress(16) && !Actor.game.paused) {
                    if (Actor.game.noteEnd != -1) {
                        GameCanvas2.clearSelectKeys(16);
                    } else if ((GameWorld.frameCounter != 0 || Actor.game.selectedIndex != 1) && Actor.game.focusedActor != null) {
                        if (Actor.game.focusedActor.canBeTaken()) {
                            Actor.game.performAction(6);
                        } else if (Actor.game.focusedActor.kind == 11) {
                            if (Actor.game.focusedActor.intSlots[25] == 4) {
                                Actor.game.performAction(6);
                            } else if (Actor.game.hasItem(55)) {
                                Actor.game.performAction(2);
                            }
                        } else if (Actor.game.focusedActor.kind == 12) {
                            if (!Actor.game.focusedActor.boolSlots[0]) {
                                Actor.game.performAction(3);
                            }
                        } else if (Actor.game.focusedActor.kind == 9) {
                            // A kind 9 cell focus carries the tile id, row and column in slots 0
                            // to 2, as set by focus picking below. Map flags 8, 4, 16 and 128 are
                            // tried in that order.
                            final int cellRow = Actor.game.focusedActor.intSlots[1];
                            final int cellCol = Actor.game.focusedActor.intSlots[2];
                            if (Actor.game.hasFlag(cellRow, cellCol, 8)) {
                                // Flag 8 needs item 0 for action 1.
                                if (Actor.game.hasItem(0)) {
                                    Actor.game.performAction(1);
                                }
                            } else if (Actor.game.hasFlag(cellRow, cellCol, 4)) {
                                // Flag 4 starts action 0 with item 54 when no fishing float is
                                // out; without the item it queues node 215.
                                if (Actor.game.fishingFloat == null) {
                                    if (Actor.game.hasItem(54)) {
                                        Actor.game.performAction(0);
                                    } else {
                                        Actor.game.queueScripts(new ScriptNode[] { ScriptNode.createArrayNode(215, null, null, 11) });
                                    }
                                }
                            } else if (Actor.game.hasFlag(cellRow, cellCol, 16)) {
                                // Flag 16 uses up one item 56 for action 4, else queues node 216.
                                if (Actor.game.hasItem(56)) {
                                    Actor.game.consumeItem(56, 1);
                                    Actor.game.performAction(4);
                                } else {
                                    Actor.game.queueScripts(new ScriptNode[] { ScriptNode.createArrayNode(216, null, null, 11) });
                                }
                            } else if (Actor.game.hasFlag(cellRow, cellCol, 128)) {
                                // Flag 128 switches the mode by tile id: 61 or 62 to mode 0, and
                                // 72 to mode 1.
                                switch (Actor.game.focusedActor.intSlots[0]) {
                                    case 61:
                                    case 62: {
                                        Actor.game.setMode(0);
                                        break;
                                    }
                                    case 72: {
                                        Actor.game.setMode(1);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                        } else if (Actor.game.focusedActor.kind == 12) {
                            Actor.game.performAction(3);
                        } else if (Actor.game.focusedActor.kind == 3) {
                            // Kind 3 already offered gives node 261. With counters[1] at 1 and
                            // item 58 held, it is marked offered, its id is appended to this
                            // layer's offeredTotems, one item 58 is used and node 262 is queued,
                            // plus stored script 6005 on route 1 or 6006 on route 3. Otherwise
                            // node 260 is queued.
                            if (Actor.game.hasOffering(Actor.game.focusedActor.intSlots[0])) {
                                Actor.game.queueScripts(new ScriptNode[] { ScriptNode.createArrayNode(261, null, null, 11) });
                            } else if (Actor.game.counters[1] == 1 && Actor.game.hasItem(58)) {
                                Actor.game.focusedActor.boolSlots[0] = true;
                                Actor.game.offeredTotems[Actor.game.activeLayer] = GameCanvas2.concatShorts(Actor.game.offeredTotems[Actor.game.activeLayer], new short[] { (short) Actor.game.focusedActor.intSlots[0] });
                                Actor.game.consumeItem(58, 1);
                                Actor.game.queueScripts(new ScriptNode[] { ScriptNode.createArrayNode(262, null, null, 11) });
                                switch (Actor.game.currentRoute()) {
                                    case 1: {
                                        Actor.game.queueScript(Actor.game.loadStoredScript(6005));
                                        break;
                                    }
                                    case 3: {
                                        Actor.game.queueScript(Actor.game.loadStoredScript(6006));
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            } else {
                                Actor.game.queueScripts(new ScriptNode[] { ScriptNode.createArrayNode(260, null, null, 11) });
                            }
                        } else if (Actor.game.focusedActor.kind == 21) {
                            // Only item 70 responds, with stored script 7100.
                            if (Actor.game.focusedActor.intSlots[0] == 70) {
                                Actor.game.enqueue(Actor.game.loadStoredScript(7100));
                            }
                        } else {
                            // Any other focus gets a type 1 event from the player. Islanders also
                            // set game.talking, which processMessages clears for a kind 2 actor
                            // named as the second reference of a type 1 message.
                            if (Actor.game.focusedActor.kind == 2) {
                                Actor.game.talking = true;
                            }
                            Actor.game.addEvent(new Record(1, this, Actor.game.focusedActor));
                        }
                    }
                }
                // While selectedIndex is 2, no focus is kept or picked.
                if (Actor.game.selectedIndex == 2) {
                    if (Actor.game.focusedActor != null) {
                        Actor.game.setFocusedActor(null);
                    }
                    break;
                }
                // Picks a focus among on-screen actors that are not expiring. A takeable actor
                // always beats a non-takeable one. Within the same class the nearest wins by
                // squared distance, which nearestDistanceSquared holds.
                Actor nearest = null;
                int nearestDistanceSquared = -1;
                Actor current = Actor.game.actorHead;
                while (current != null) {
                    if (current.isInViewport() && current.expireTime == -1) {
                        final boolean takeable = current.canBeTaken();
                        // Non-takeable kinds qualify as follows: islanders with a conversation,
                        // kind 3 always, walkers only with a hunting route and no queued scripts
                        // or dialogue, kind 12 while unlit and item 2 is held, and item 70 when
                        // counters[2] is 1.
                        int priority = 0;
                        if (takeable) {
                            priority = 1;
                        } else {
                            switch (current.kind) {
                                case 2: {
                                    if (Actor.game.conversations[current.intSlots[14]] != null) {
                                        priority = 1;
                                    }
                                    break;
                                }
                                case 3: {
                                    priority = 1;
                                    break;
                                }
                                case 11: {
                                    if (Actor.game.queuedScripts == 0 && Actor.game.dialogLines == null && !Actor.game.lineOut) {
                                        if (Actor.game.hasHuntingRoute()) {
                                            priority = 1;
                                        }
                                        break;
                                    }
                                    // While scripts or dialogue run, a walker candidate also
                                    // clears any focus; a later candidate in the list can still
                                    // set one.
                                    if (Actor.game.focusedActor != null) {
                                        Actor.game.setFocusedActor(null);
                                    }
                                    break;
                                }
                                case 12: {
                                    if (!current.boolSlots[0] && Actor.game.hasItem(2)) {
                                        priority = 1;
                                    }
                                    break;
                                }
                                case 21: {
                                    if (Actor.game.counters[2] == 1 && current.intSlots[0] == 70) {
                                        priority = 1;
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        // canTarget also applies a range and, beyond 25600 (160 squared), the
                        // player's view sector.
                        if (priority != 0 && this.canTarget(current)) {
                            final int distanceSquared = GameCanvas2.distanceSquared(this.xFixed, this.yFixed, current.xFixed, current.yFixed);
                            // Example: nearest is a non-takeable islander at squared distance 400
                            // and current is a takeable item at 9000. betterRole is true, so the
                            // item wins despite being farther.
                            final boolean noBetter = !takeable && nearest != null && nearest.canBeTaken();
                            final boolean betterRole = takeable && (nearest == null || !nearest.canBeTaken());
                            if (!noBetter && (nearest == null || betterRole || distanceSquared < nearestDistanceSquared)) {
                                nearest = current;
                                nearestDistanceSquared = distanceSquared;
                            }
                        }
                    }
                    current = current.nextActor;
                }
                if (nearest != null) {
                    // Slots 14 and 15 cache the last faced cell as column and row. Clearing them
                    // makes the cell check run again on the first tick no actor qualifies.
                    this.intSlots[15] = -1;
                    this.intSlots[14] = -1;
                    Actor.game.setFocusedActor(nearest);
                    break;
                }
                int tileCol = this.xPixel / GameWorld.cellWidth;
                int tileRow = this.yPixel / GameWorld.cellHeight;
                final int xInCell = this.xPixel % GameWorld.cellWidth;
                final int yInCell = this.yPixel % GameWorld.cellHeight;
                // The faced cell is the neighbour once past the cell midpoint. With cellWidth 24,
                // facing right at xInCell 15 steps to the next column, and facing left at 12 or
                // less steps back one.
                if (this.intSlots[12] == 16) {
                    if (xInCell >= GameWorld.cellWidth >> 1) {
                        ++tileCol;
                    }
                } else if (this.intSlots[12] == 8) {
                    if (xInCell <= GameWorld.cellWidth >> 1) {
                        --tileCol;
                    }
                } else if (this.intSlots[12] == 4) {
                    if (yInCell >= GameWorld.cellHeight >> 1) {
                        ++tileRow;
                    }
                } else if (this.intSlots[12] == 2 && yInCell <= GameWorld.cellHeight >> 1) {
                    --tileRow;
                }
                this.tileTarget[0] = tileRow;
                this.tileTarget[1] = tileCol;
                final int[] target = this.tileTarget;
                // The same cell as last tick keeps the current focus instead of building a new
                // cell actor.
                if (this.intSlots[14] == target[1] && this.intSlots[15] == target[0]) {
                    break;
                }
                // A cell qualifies by map flag: 8 without 256 while item 0 is held, 4 with a
                // fishing route, or 16 or 128 alone.
                if (Actor.game.hasFlag(target[0], target[1], 8) && !Actor.game.hasFlag(target[0], target[1], 256) && Actor.game.hasItem(0)
                        || Actor.game.hasFlag(target[0], target[1], 4) && Actor.game.hasFishingRoute() || Actor.game.hasFlag(target[0], target[1], 16)
                        || Actor.game.hasFlag(target[0], target[1], 128)) {
                    Actor cell;
                    (cell = GameWorld.createSpriteAt(9)).intSlots[0] = Actor.game.tileAt(target[0], target[1]);
                    cell.intSlots[1] = target[0];
                    cell.intSlots[2] = target[1];
                    Actor.game.setFocusedActor(cell);
                } else {
                    Actor.game.setFocusedActor(null);
                }
                this.intSlots[15] = target[0];
                this.intSlots[14] = target[1];
                break;
            }
            case 2: {
                // While the indicator is on, the child animates. The variant restarts when
                // frameCounter reaches slot 8, and slot 8 then moves 100 ticks on.
                if (this.boolSlots[1]) {
                    this.childActors[0].update();
                    if (this.frameCounter >= this.intSlots[8]) {
                        this.childActors[0].setVariant(this.childActors[0].variant);
                        this.intSlots[8] = this.frameCounter + 100;
                    }
                }
                break;
            }
            case 11: {
                // An indicator is shown only for a focused live walker. When the walker is focused
                // without one, the variant shows health: min(health - 1, 2) gives 0 for 1, 1 for 2
                // and 2 from 3 up.
                if (this.boolSlots[1] && this.intSlots[25] != 4 && this.childActors[0].variant != -1) {
                    this.childActors[0].update();
                } else if (this == Actor.game.focusedActor) {
                    this.playAnimation(Math.min(this.intSlots[26] - 1, 2));
                }
                // The indicator is switched off once focus moves away or the walker is defeated.
                if (this.boolSlots[1] && (this != Actor.game.focusedActor || this.intSlots[25] == 4)) {
                    this.boolSlots[1] = false;
                }
                // Slot 25 is the walker state. 0 decides, 1 waits, 2 follows a path toward the
                // player, 3 follows a path from fleeFrom, and 4 is defeated. States 2 and 3 fall
                // back to 0 when the path ends.
                switch (this.intSlots[25]) {
                    case 0: {
                        // With no path, start a wait of slot 18 plus a random part up to slot 19 -
                        // slot 18 ticks, timed from slot 22.
                        if (this.path == null) {
                            this.intSlots[22] = Actor.game.elapsedTicks;
                            this.intSlots[20] = this.intSlots[18] + GameCanvas2.randomNonNegative(this.intSlots[19] - this.intSlots[18]);
                            this.intSlots[25] = 1;
                            break;
                        }
                        // With a path, only chooseWaypoint runs, and it can switch the walker to
                        // chasing or fleeing.
                        this.chooseWaypoint();
                        break;
                    }
                    case 1: {
                        // Wait over and idle: try up to 100 random offsets, rejecting those whose
                        // absolute values sum to 2 and cells without map flag 1. If all fail, the
                        // walker stays in state 1 and tries again next tick.
                        if (this.path == null && Actor.game.elapsedTicks - this.intSlots[22] >= this.intSlots[20]) {
                            int tries = 0;
                            int deltaRow;
                            int deltaCol;
                            int i;
                            int j;
                            do {
                                deltaRow = GameCanvas2.randomSigned(2);
                                deltaCol = GameCanvas2.randomSigned(2);
                                i = this.getTileRow() + deltaRow;
                                j = this.getTileCol() + deltaCol;
                                if (++tries > 100) {
                                    i = -1;
                                    break;
                                }
                            } while (Math.abs(deltaRow) + Math.abs(deltaCol) == 2 || !Actor.game.hasFlag(i, j, 1));
                            if (i >= 0 && j >= 0) {
                                this.startPath(i, j, 0);
                                this.intSlots[25] = 0;
                            }
                            break;
                        }
                        // While still waiting or walking a wander path, chooseWaypoint can still
                        // react to the player.
                        this.chooseWaypoint();
                        break;
                    }
                    case 2: {
                        if (this.path == null) {
                            this.intSlots[25] = 0;
                            break;
                        }
                        // A chasing walker of variant 1 emits a kind 17 effect every 6 ticks, 20
                        // pixels (5120) behind its facing with up to 5 pixels (1280) of jitter.
                        if (this.intSlots[29] == 1 && this.frameCounter % 6 == 0) {
                            final int n15 = GameCanvas2.normalizeAngle(directionToAngle(this.intSlots[12]) + 180);
                            Actor.game.addActor(createGeneric(17, GameWorld.effectData[33], this.xFixed + GameCanvas2.multiplyFixed(5120L, GameCanvas2.cosDegrees(n15)) + GameCanvas2.randomSigned(1280), this.yFixed + GameCanvas2.multiplyFixed(5120L, -GameCanvas2.sinDegrees(n15)) + GameCanvas2.randomSigned(1280)));
                        }
                        break;
                    }
                    case 3: {
                        if (this.path == null) {
                            this.intSlots[25] = 0;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Birds animate only while moving.
                if (this.intSlots[29] == 2) {
                    this.active = (this.intSlots[11] != 0);
                }
                break;
            }
            case 13: {
                // A float below height 512 is landing. A tile score above 1 rests it at 512, stops
                // it, drops the shadow bit 0x80, adds a marker, anchors it at the landing point
                // and sets fishingPhase 1. Any other tile ends fishing with node 217.
                if (this.zHeight < 512) {
                    if (this.computeTileScore() > 1) {
                        this.zHeight = 512;
                        this.stopMovement();
                        this.flags &= ~0x80;
                        this.setVariant(0);
                        Actor.game.addActor(createMarker(this.xFixed, this.yFixed));
                        this.intSlots[0] = this.xFixed;
                        this.intSlots[1] = this.yFixed;
                        Actor.game.waitUntil = -1;
                        Actor.game.fishingPhase = 1;
                        break;
                    }
                    Actor.game.stopFishing();
                    Actor.game.queueScripts(new ScriptNode[] { ScriptNode.createArrayNode(217, null, null, 11) });
                    break;
                }
                // A resting float eases toward its anchor. During a pull (pullEnd still ahead) it
                // sheds a pickup every 8 ticks; otherwise every 5 ticks while 4096 or more from
                // the anchor, and every 20 ticks regardless.
                if (this.zHeight == 512) {
                    this.easeToAnchor();
                    boolean b = false;
                    if (Actor.game.pullEnd > Actor.game.elapsedTicks ? this.frameCounter % 8 == 0
                            : this.frameCounter % 5 == 0 && (GameCanvas2.distanceSquared(this.xFixed, this.yFixed, this.intSlots[0], this.intSlots[1]) >= 4096 || this.frameCounter % 20 == 0)) {
                        b = true;
                    }
                    if (b) {
                        Actor.game.addActor(createPickup(this.xFixed, this.yFixed));
                    }
                    // Drifting off tile 23 ends fishing.
                    if (Actor.game.tileAt(this.getTileRow(), this.getTileCol()) != 23) {
                        Actor.game.stopFishing();
                        Actor.game.queueScripts(new ScriptNode[] { ScriptNode.createArrayNode(217, null, null, 11) });
                    }
                }
                break;
            }
            case 16: {
                // Runs only while a fish is hooked. The fish must stay on tile 23 with a score
                // above 1, or fishing stops with node 217.
                if (Actor.game.hookedFish != null) {
                    if (Actor.game.tileAt(this.getTileRow(), this.getTileCol()) == 23 && this.computeTileScore() > 1) {
                        this.easeToAnchor();
                        if (Actor.game.fishingFloat != null) {
                            int frame;
                            if (Actor.game.fishingPhase == 3 && Actor.game.elapsedTicks < Actor.game.pullEnd) {
                                frame = 1;
                            } else {
                                final int n19 = GameCanvas2.distanceSquared(this.xFixed, this.yFixed, Actor.game.fishingFloat.xFixed, Actor.game.fishingFloat.yFixed);
                                // The frame comes from the squared distance to fishingFloat. Below
                                // 16384, 25600 and 57600 (squares of 128, 160 and 240) it is frame
                                // 3, 2 or 1, else frame 0.
                                if (n19 < 16384) {
                                    frame = 3;
                                } else if (n19 < 25600) {
                                    frame = 2;
                                } else if (n19 < 57600) {
                                    frame = 1;
                                } else {
                                    frame = 0;
                                }
                            }
                            // The frame is written only when it differs, leaving the rest of the
                            // packed state alone.
                            if (Main.getAnimFrame(this.animFrame) != frame) {
                                this.animFrame = Main.setFrameIndex(this.animFrame, frame);
                            }
                            if (Actor.game.fishingPhase == 3) {
                                if (Actor.game.elapsedTicks < Actor.game.pullEnd) {
                                    final int n20 = GameCanvas2.normalizeAngle(GameCanvas2.angleBetween(Actor.game.player.xFixed, Actor.game.player.yFixed, this.xFixed, this.yFixed) + GameCanvas2.randomSigned(90));
                                    // While fishingPhase is 3 and the cooldown runs, the anchor
                                    // drifts away from the player by a fishDriftSpeeds step, at an angle
                                    // spread up to 90 degrees.
                                    this.intSlots[0] += GameCanvas2.multiplyFixed(GameScreen.fishDriftSpeeds[Actor.game.driftLevel], GameCanvas2.cosDegrees(n20));
                                    this.intSlots[1] += GameCanvas2.multiplyFixed(GameScreen.fishDriftSpeeds[Actor.game.driftLevel], -GameCanvas2.sinDegrees(n20));
                                }
                                break;
                            }
                            // Otherwise the anchor moves 128 units toward fishingFloat about half
                            // the time.
                            if (GameCanvas2.randomNonNegative(101) < 50) {
                                final int n23 = GameCanvas2.angleBetween(this.xFixed, this.yFixed, Actor.game.fishingFloat.xFixed, Actor.game.fishingFloat.yFixed);
                                this.intSlots[0] += GameCanvas2.multiplyFixed(128L, GameCanvas2.cosDegrees(n23));
                                this.intSlots[1] += GameCanvas2.multiplyFixed(128L, -GameCanvas2.sinDegrees(n23));
                            }
                        }
                        break;
                    }
                    Actor.game.stopFishing();
                    Actor.game.queueScripts(new ScriptNode[] { ScriptNode.createArrayNode(217, null, null, 11) });
                }
                break;
            }
            case 18: {
                // Below ground on tile 23, the arrow leaves a pickup and a marker and is removed.
                // Elsewhere it rests at height 0, freezes its trail and stops, which gives it an
                // expiry 1800 ticks later.
                if (this.zHeight < 0) {
                    final int tile;
                    if ((tile = Actor.game.tileAt(this.getTileRow(), this.getTileCol())) == 23) {
                        Actor.game.addActor(createPickup(this.xFixed, this.yFixed));
                        Actor.game.addActor(createMarker(this.xFixed, this.yFixed));
                    }
                    if (tile == 23) {
                        Actor.game.removeActor(this);
                        break;
                    }
                    this.zHeight = 0;
                    this.updateTrailPoints();
                    this.stopMovement();
                    break;
                }
                // The trail points follow the arrow while it flies above ground.
                if (this.zHeight > 0 && (this.velocityX != 0 || this.velocityY != 0)) {
                    this.updateTrailPoints();
                }
                break;
            }
            case 21: {
                // In chapter 8, item 70 emits a pickup every 10 ticks, 18 pixels to its left
                // (4608) with jitter, drifting left at 128.
                if (Actor.game.chapter == 8 && this.intSlots[0] == 70 && this.frameCounter % 10 == 0) {
                    final Actor pickup;
                    (pickup = createPickup(this.xFixed - 4608 + GameCanvas2.randomSigned(1280), this.yFixed + GameCanvas2.randomSigned(1280))).velocityX = -128;
                    Actor.game.addActor(pickup);
                }
                break;
            }
            case 22: {
                // On landing it stops, goes inactive and expires 2300 ticks later, leaving a
                // pickup when on a flag 64 tile.
                if (this.zHeight < 0) {
                    this.zHeight = 0;
                    this.stopMovement();
                    this.active = false;
                    this.expireTime = Actor.game.elapsedTicks + 1500 + 800;
                    if (Actor.game.hasFlag(this.getTileRow(), this.getTileCol(), 64)) {
                        Actor.game.addActor(createPickup(this.xFixed, this.yFixed));
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        if (this.path != null) {
            // A slot 0 of 0 means no waypoint is loaded, so the next pair is loaded. A cell centre
            // is never 0, since it is at least 12 << 8.
            if (this.intSlots[0] == 0) {
                ++this.pathIndex;
                if (this.path != null && this.pathIndex < this.path.length >> 1) {
                    this.intSlots[0] = this.path[(this.pathIndex << 1) + 1] * 24 + 12 << 8;
                    this.intSlots[1] = this.path[this.pathIndex << 1] * 24 + 12 << 8;
                }
            } else {
                int targetX = this.intSlots[0];
                int targetY = this.intSlots[1];
                // On reaching the waypoint exactly, it loads the next one or finishes. Finishing
                // clears the path and slots, applies the arrival facing from slot 2, and sends
                // event 15 when a scripted move set boolSlots[2].
                if (this.xFixed == targetX && this.yFixed == targetY) {
                    this.velocityX = 0;
                    this.velocityY = 0;
                    if (this.path != null && this.pathIndex < (this.path.length >> 1) - 1) {
                        ++this.pathIndex;
                        this.intSlots[0] = this.path[(this.pathIndex << 1) + 1] * 24 + 12 << 8;
                        this.intSlots[1] = this.path[this.pathIndex << 1] * 24 + 12 << 8;
                        targetX = this.intSlots[0];
                        targetY = this.intSlots[1];
                    } else {
                        this.path = null;
                        this.intSlots[0] = 0;
                        this.intSlots[1] = 0;
                        if (this.intSlots[2] != 0) {
                            this.setFacing(this.intSlots[2]);
                        }
                        if (this.boolSlots[2]) {
                            this.boolSlots[2] = false;
                            Actor.game.addEvent(new Record(15, this));
                        }
                    }
                }
                // Speed cap per axis: 1024 by default. Walkers use slot 30, doubled in chase
                // (state 2) and flee (state 3), so 512 becomes 1024.
                int n27 = 1024;
                if (this.kind == 11) {
                    n27 = this.intSlots[30];
                    if (this.intSlots[25] == 2) {
                        n27 <<= 1;
                    } else if (this.intSlots[25] == 3) {
                        n27 <<= 1;
                    }
                }
                // Each axis moves by at most the cap and never past the target: with 300 left and
                // cap 1024 it moves 300, so the exact-equality arrival test is reached.
                if (this.xFixed < targetX) {
                    this.velocityX = Math.min(targetX - this.xFixed, n27);
                } else if (this.xFixed > targetX) {
                    this.velocityX = -Math.min(this.xFixed - targetX, n27);
                } else {
                    this.velocityX = 0;
                }
                if (this.yFixed < targetY) {
                    this.velocityY = Math.min(targetY - this.yFixed, n27);
                } else if (this.yFixed > targetY) {
                    this.velocityY = -Math.min(this.yFixed - targetY, n27);
                } else {
                    this.velocityY = 0;
                }
            }
        }
        ++this.frameCounter;
    }

    /**
     * Clears all velocity, acceleration and gravity. With flag 32 the direction bits are cleared
     * so the idle variant for slot 12 is chosen, and arrows then expire 1800 ticks later.
     */
    public final void stopMovement() {
        this.velocityX = 0;
        this.accelX = 0;
        this.velocityY = 0;
        this.accelY = 0;
        this.velocityZ = 0;
        this.gravity = 0;
        if (this.hasFlag(32)) {
            this.intSlots[11] = 0;
            this.updateDirectionAnimation();
        }
        if (this.kind == 18) {
            this.expireTime = Actor.game.elapsedTicks + 1000 + 800;
        }
    }

    /**
     * Scores how far the actor stands into the shape of its current tile, from 0 to 10. Tile 23
     * counts as full, and pairs such as 34 and 46 measure from one cell side. Corner tiles combine
     * the distances from two sides with max or min, and any other tile scores 0.
     */
    private int computeTileScore() {
        final int tile = Actor.game.tileAt(this.getTileRow(), this.getTileCol());
        int n = 0;
        if (tile == 23) {
            n = GameWorld.cellWidth;
        } else if (tile == 34 || tile == 46) {
            n = GameWorld.cellWidth - this.xPixel % GameWorld.cellWidth;
        } else if (tile == 35 || tile == 47) {
            n = this.xPixel % GameWorld.cellWidth;
        } else if (tile == 28 || tile == 40) {
            n = this.yPixel % GameWorld.cellHeight;
        } else if (tile == 25 || tile == 37) {
            n = GameWorld.cellHeight - this.yPixel % GameWorld.cellHeight;
        } else {
            int n2 = 0;
            int n3 = 0;
            if (tile == 27 || tile == 39 || tile == 33 || tile == 45) {
                n2 = GameWorld.cellWidth - this.xPixel % GameWorld.cellWidth;
                n3 = this.yPixel % GameWorld.cellHeight;
            } else if (tile == 24 || tile == 36 || tile == 30 || tile == 42) {
                n2 = GameWorld.cellWidth - this.xPixel % GameWorld.cellWidth;
                n3 = GameWorld.cellHeight - this.yPixel % GameWorld.cellHeight;
            } else if (tile == 26 || tile == 38 || tile == 31 || tile == 43) {
                n2 = this.xPixel % GameWorld.cellWidth;
                n3 = GameWorld.cellHeight - this.yPixel % GameWorld.cellHeight;
            } else if (tile == 29 || tile == 41 || tile == 32 || tile == 44) {
                n2 = this.xPixel % GameWorld.cellWidth;
                n3 = this.yPixel % GameWorld.cellHeight;
            } else {
                return 0;
            }
            if (tile == 27 || tile == 39) {
                n = Math.max(n2, n3);
            } else if (tile == 33 || tile == 45) {
                n = Math.min(n2, n3);
            } else if (tile == 24 || tile == 36) {
                n = Math.max(n2, n3);
            } else if (tile == 30 || tile == 42) {
                n = Math.min(n2, n3);
            } else if (tile == 26 || tile == 38) {
                n = Math.max(n2, n3);
            } else if (tile == 31 || tile == 43) {
                n = Math.min(n2, n3);
            } else if (tile == 29 || tile == 41) {
                n = Math.max(n2, n3);
            } else if (tile == 32 || tile == 44) {
                n = Math.min(n2, n3);
            }
        }
        // Scaled to tenths of a cell. With cellWidth 24, depth 24 gives 2400 / 24 * 10 / 100 = 10,
        // depth 12 gives 5, depth 5 gives 20 * 10 / 100 = 2 and depth 2 gives 0.
        return n * 100 / GameWorld.cellWidth * 10 / 100;
    }

    /**
     * Puts three points behind the arrow along its unit direction, at multiples 15, 2 and 12 of
     * the normalised velocity. They go into slots 0-2, 3-5 and 6-8 as x, y and z. Nothing happens
     * when all three velocities are 0, which also avoids dividing by a zero speed.
     */
    public final void updateTrailPoints() {
        if (this.velocityX != 0 || this.velocityY != 0 || this.velocityZ != 0) {
            int n = (int) GameCanvas2.sqrtFixed(GameCanvas2.multiplyFixed(this.velocityX, this.velocityX) + GameCanvas2.multiplyFixed(this.velocityY, this.velocityY) + GameCanvas2.multiplyFixed(this.velocityZ, this.velocityZ));
            int n2 = -15 * GameCanvas2.divideFixed(this.velocityX, n);
            int n3 = -15 * GameCanvas2.divideFixed(this.velocityY, n);
            int n4 = -15 * GameCanvas2.divideFixed(this.velocityZ, n);
            this.intSlots[0] = this.xFixed + n2;
            this.intSlots[1] = this.yFixed + n3;
            this.intSlots[2] = this.zHeight + n4;
            n2 = -2 * GameCanvas2.divideFixed(this.velocityX, n);
            n3 = -2 * GameCanvas2.divideFixed(this.velocityY, n);
            n4 = -2 * GameCanvas2.divideFixed(this.velocityZ, n);
            this.intSlots[3] = this.xFixed + n2;
            this.intSlots[4] = this.yFixed + n3;
            this.intSlots[5] = this.zHeight + n4;
            n2 = -12 * GameCanvas2.divideFixed(this.velocityX, n);
            n3 = -12 * GameCanvas2.divideFixed(this.velocityY, n);
            n4 = -12 * GameCanvas2.divideFixed(this.velocityZ, n);
            this.intSlots[6] = this.xFixed + n2;
            this.intSlots[7] = this.yFixed + n3;
            this.intSlots[8] = this.zHeight + n4;
        }
    }

    /**
     * Moves toward the anchor in slots 0 and 1. An axis within 256 units snaps onto it, otherwise
     * it steps by an eighth of the gap; a y gap of 2048 steps 256.
     */
    private void easeToAnchor() {
        if (Math.abs(this.xFixed - this.intSlots[0]) >> 8 == 0) {
            this.setXFixed(this.intSlots[0]);
        } else {
            this.setXFixed(this.xFixed + (this.intSlots[0] - Math.abs(this.xFixed) >> 3));
        }
        if (Math.abs(this.yFixed - this.intSlots[1]) >> 8 == 0) {
            this.setYFixed(this.intSlots[1]);
            return;
        }
        this.setYFixed(this.yFixed + (this.intSlots[1] - this.yFixed >> 3));
    }

    /**
     * Acts only when targeting is on, slot 15 ticks have passed since slot 23, and the player is
     * in reach. Slot 27 selects the reaction. 0 moves away through fleeFrom, and 1 paths to the
     * player and enters state 2.
     */
    private void chooseWaypoint() {
        if (Actor.game.selectedIndex != 2) {
            final int reaction = this.intSlots[27];
            // canTarget stamps slot 23 for walkers, and the cooldown is checked first, so the
            // player is considered at most once per slot 15 ticks.
            if (Actor.game.elapsedTicks - this.intSlots[23] >= this.intSlots[15] && this.canTarget(Actor.game.player)) {
                if (reaction == 0) {
                    this.fleeFrom(Actor.game.player);
                    return;
                }
                if (reaction == 1 && !Actor.game.paused) {
                    Actor player = Actor.game.player;
                    this.startPath(player.getTileRow(), player.getTileCol(), 0);
                    if (this.path != null) {
                        this.intSlots[25] = 2;
                    }
                }
            }
        }
    }

    /**
     * Samples up to 51 random cells within slot 16 * 3 rows and columns of the walker and
     * classifies each by its direction from the walker, rows before columns. A walkable cell
     * straight away from the threat is always accepted, one toward it never, and others pass on a
     * random roll.
     */
    private void fleeFrom(final Actor actor) {
        int i = 0;
        int j = 0;
        final int towardDir = angleToDirectionBit(GameCanvas2.angleBetween(this.xFixed, this.yFixed, actor.xFixed, actor.yFixed));
        int n;
        for (n = 0; n <= 50; ++n) {
            i = this.getTileRow() + GameCanvas2.randomSigned(this.intSlots[16] * 3);
            j = this.getTileCol() + GameCanvas2.randomSigned(this.intSlots[16] * 3);
            final int tileRow = this.getTileRow();
            final int tileCol = this.getTileCol();
            int n4;
            if (tileRow < i) {
                n4 = 4;
            } else if (tileRow > i) {
                n4 = 2;
            } else if (tileCol < j) {
                n4 = 16;
            } else if (tileCol > j) {
                n4 = 8;
            } else {
                n4 = 0;
            }
            if (Actor.game.hasFlag(i, j, 1) && n4 != towardDir
                    && (n4 == angleToDirectionBit(GameCanvas2.normalizeAngle(directionToAngle(towardDir) + 180))
                    || (GameCanvas2.normalizeAngle(directionToAngle(n4) + 180) == towardDir ? GameCanvas2.randomNonNegative(101) < 15 : GameCanvas2.randomNonNegative(101) < 30))) {
                break;
            }
        }
        // Only a cell accepted in the first 50 tries starts a path, and a path that is found sets
        // state 3.
        if (n < 50) {
            this.startPath(i, j, 0);
            if (this.path != null) {
                this.intSlots[25] = 3;
            }
        }
    }

    /**
     * Returns 0 to 3 for up, down, left, right, used to pick a group of four entries in
     * rodOffsets. Anything else gives -1.
     */
    private static int directionFromBit(final int directionBit) {
        if (directionBit == 2) {
            return 0;
        }
        if (directionBit == 4) {
            return 1;
        }
        if (directionBit == 8) {
            return 2;
        }
        if (directionBit == 16) {
            return 3;
        }
        return -1;
    }

    /**
     * Degrees counterclockwise from right: 16 gives 0, 2 (up) gives 90, 8 gives 180 and 4 gives
     * 270; unknown bits give 0. Callers negate the sine for screen y.
     */
    public static int directionToAngle(final int directionBit) {
        switch (directionBit) {
            case 16: {
                return 0;
            }
            case 8: {
                return 180;
            }
            case 2: {
                return 90;
            }
            case 4: {
                return 270;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Splits the circle into 90 degree sectors centred on the axes. 100 gives 2, 200 gives 8 and
     * 300 gives 4, while 340, 10 or any value outside 0 to 359 gives 16.
     */
    private static int angleToDirectionBit(final int angle) {
        if (angle >= 45 && angle < 135) {
            return 2;
        }
        if (angle >= 135 && angle < 225) {
            return 8;
        }
        if (angle >= 225 && angle < 315) {
            return 4;
        }
        return 16;
    }

    /**
     * A range test, then a random hit chance. Walkers use slot 5 for range and slot 14 as the
     * percent chance. The player uses slot 5 only against live walkers and 30 otherwise, with a
     * chance of 100.
     */
    private boolean canTarget(final Actor actor) {
        if (this.kind == 11) {
            this.intSlots[23] = Actor.game.elapsedTicks;
        }
        final int hitChance = (this.kind == 11) ? this.intSlots[14] : 100;
        int range = 0;
        if (this.kind == 11 || (actor.kind == 11 && actor.intSlots[25] != 4)) {
            range = this.intSlots[5];
        } else {
            range = 30;
        }
        int seen;
        // Compares the squared distance with range * range << 8; a range of 100 gives 2560000.
        if (GameCanvas2.distanceSquared(this.xFixed, this.yFixed, actor.xFixed, actor.yFixed) <= range * range << 8) {
            seen = 1;
        } else {
            seen = 0;
        }
        if (seen != 0 && GameCanvas2.randomNonNegative(100) < hitChance) {
            seen = 1;
            if (this.kind == 1) {
                // Within 25600 the player sees in every direction. Farther away the target must
                // lie in a sector of slot 16 degrees centred on the facing. Facing up (90) with
                // 130 gives 25 to 155, so a target at 160 is offset 135, beyond 130, and is not
                // seen.
                if (GameCanvas2.distanceSquared(this.xFixed, this.yFixed, actor.xFixed, actor.yFixed) <= 25600) {
                    seen = 1;
                } else {
                    final int facingAngle = directionToAngle(this.intSlots[12]);
                    final int fieldOfView = this.intSlots[16];
                    final int sectorStart = GameCanvas2.normalizeAngle(facingAngle - (fieldOfView >> 1));
                    final int sectorEnd = GameCanvas2.normalizeAngle(facingAngle + (fieldOfView >> 1));
                    final int targetOffset = GameCanvas2.normalizeAngle(GameCanvas2.angleBetween(this.xPixel, this.yPixel, actor.xPixel, actor.yPixel) - sectorStart);
                    final int sectorSpan = GameCanvas2.normalizeAngle(sectorEnd - sectorStart);
                    if (targetOffset >= 0 && targetOffset <= sectorSpan) {
                        seen = 1;
                    } else {
                        seen = 0;
                    }
                }
            }
            if (seen != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Replaces any current path. When no path is found, path becomes null and the waypoint slots
     * keep their old values. arrivalFacing is the facing applied on arrival, 0 for none.
     */
    private void startPath(int tileRow, final int tileCol, final int arrivalFacing) {
        this.path = this.findPath((short) this.getTileRow(), (short) this.getTileCol(), tileRow, tileCol);
        if (this.path != null) {
            this.pathIndex = 0;
            // The column (odd index) gives x and the row gives y, each at the centre of a 24 pixel
            // cell.
            this.intSlots[0] = this.path[(this.pathIndex << 1) + 1] * 24 + 12 << 8;
            this.intSlots[1] = this.path[this.pathIndex << 1] * 24 + 12 << 8;
            this.intSlots[2] = arrivalFacing;
        }
    }

    public final void updateDirectionAnimation() {
        if (this.spriteId >= 0) {
            // Birds moving vertically use sprite effectData[36], with variant 1 unless facing up.
            // Moving horizontally they use effectData[35], with variant 1 when facing left. A
            // still bird keeps its sprite and variant.
            if (this.kind == 11 && this.intSlots[29] == 2) {
                if (this.intSlots[11] != 0) {
                    if (this.intSlots[11] == 2 || this.intSlots[11] == 4) {
                        if (this.spriteId != GameWorld.effectData[36]) {
                            this.setSpriteId(GameWorld.effectData[36]);
                        }
                        if (this.intSlots[12] != 2) {
                            this.setVariant(1);
                            return;
                        }
                        this.setVariant(0);
                    } else {
                        if (this.spriteId != GameWorld.effectData[35]) {
                            this.setSpriteId(GameWorld.effectData[35]);
                        }
                        if (this.intSlots[12] == 8) {
                            this.setVariant(1);
                            return;
                        }
                        this.setVariant(0);
                    }
                }
                return;
            }
            // Standing uses idle variants 0 up, 1 down, 2 left and 3 right, copied to the player's
            // child; in mode (0, 2) the player keeps its variant. Slot 13 is cleared so the next
            // walk always picks a variant.
            if (this.intSlots[11] == 0) {
                if (this.kind == 1) {
                    this.childActors[0].spriteId = GameWorld.effectData[10];
                }
                if (this.kind != 1 || !Actor.game.isInMode(0, 2)) {
                    switch (this.intSlots[12]) {
                        case 8: {
                            this.setVariant(2);
                            if (this.kind == 1) {
                                this.childActors[0].setVariant(2);
                            }
                            break;
                        }
                        case 2: {
                            this.setVariant(0);
                            if (this.kind == 1) {
                                this.childActors[0].setVariant(0);
                            }
                            break;
                        }
                        case 16: {
                            this.setVariant(3);
                            if (this.kind == 1) {
                                this.childActors[0].setVariant(3);
                            }
                            break;
                        }
                        case 4: {
                            this.setVariant(1);
                            if (this.kind == 1) {
                                this.childActors[0].setVariant(1);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                this.intSlots[13] = 0;
            } else {
                // Moving: slot 13 holds the direction whose walk variant is playing, and nothing
                // changes while the current bits still include it. Walking up (13 = 2) and adding
                // right gives bits 18 and facing 16, but bit 2 remains set, so the up walk
                // continues.
                if (this.intSlots[13] != 0) {
                    boolean b = false;
                    switch (this.intSlots[13]) {
                        case 2: {
                            if ((this.intSlots[11] & 0x2) != 0x0) {
                                b = false;
                                break;
                            }
                            if ((this.intSlots[11] & 0x2) != 0x0 && (this.intSlots[11] & 0x8) != 0x0) {
                                b = false;
                                break;
                            }
                            if ((this.intSlots[11] & 0x2) != 0x0 && (this.intSlots[11] & 0x10) != 0x0) {
                                b = false;
                                break;
                            }
                            b = true;
                            break;
                        }
                        case 4: {
                            if ((this.intSlots[11] & 0x4) != 0x0) {
                                b = false;
                                break;
                            }
                            if ((this.intSlots[11] & 0x4) != 0x0 && (this.intSlots[11] & 0x8) != 0x0) {
                                b = false;
                                break;
                            }
                            if ((this.intSlots[11] & 0x4) != 0x0 && (this.intSlots[11] & 0x10) != 0x0) {
                                b = false;
                                break;
                            }
                            b = true;
                            break;
                        }
                        case 8: {
                            if ((this.intSlots[11] & 0x8) != 0x0) {
                                b = false;
                                break;
                            }
                            if ((this.intSlots[11] & 0x8) != 0x0 && (this.intSlots[11] & 0x2) != 0x0) {
                                b = false;
                                break;
                            }
                            if ((this.intSlots[11] & 0x8) != 0x0 && (this.intSlots[11] & 0x4) != 0x0) {
                                b = false;
                                break;
                            }
                            b = true;
                            break;
                        }
                        case 16: {
                            if ((this.intSlots[11] & 0x10) != 0x0) {
                                b = false;
                                break;
                            }
                            if ((this.intSlots[11] & 0x10) != 0x0 && (this.intSlots[11] & 0x2) != 0x0) {
                                b = false;
                                break;
                            }
                            if ((this.intSlots[11] & 0x10) != 0x0 && (this.intSlots[11] & 0x4) != 0x0) {
                                b = false;
                                break;
                            }
                            b = true;
                            break;
                        }
                        default: {
                            b = true;
                            break;
                        }
                    }
                    if (!b) {
                        return;
                    }
                }
                // Walk variants are 4 up, 5 down, 6 left and 7 right.
                switch (this.intSlots[12]) {
                    case 16: {
                        this.setVariant(7);
                        break;
                    }
                    case 8: {
                        this.setVariant(6);
                        break;
                    }
                    case 2: {
                        this.setVariant(4);
                        break;
                    }
                    case 4: {
                        this.setVariant(5);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                this.intSlots[13] = this.intSlots[12];
            }
        }
    }

    /**
     * After a move on one axis (1 for x, 2 for y), tests the four corner cells of the hit box for
     * map flag 1 and returns whether any was blocked.
     */
    private boolean resolveTileCollision(final int axis) {
        boolean collided = false;
        // bottomRow and topRow hold the rows of the box's bottom and top edges. leftCol and
        // rightCol hold the columns of its left and right edges. The far row is clamped with
        // mapRows - 1 and the far column with mapCols - 1.
        this.bottomRow = Math.min((this.topEdge + this.hitHeight - 1) / GameWorld.cellHeight, Actor.game.mapRows - 1);
        this.topRow = this.topEdge / GameWorld.cellHeight;
        this.leftCol = this.leftEdge / GameWorld.cellWidth;
        this.rightCol = Math.min((this.leftEdge + this.hitWidth - 1) / GameWorld.cellWidth, Actor.game.mapCols - 1);
        // Corner flags by cell: topLeftFree is (top row, left column), bottomLeftFree is (bottom
        // row, left column), topRightFree is (top row, right column), bottomRightFree is (bottom
        // row, right column).
        this.topLeftFree = Actor.game.hasFlag(this.topRow, this.leftCol, 1);
        this.bottomLeftFree = Actor.game.hasFlag(this.bottomRow, this.leftCol, 1);
        this.topRightFree = Actor.game.hasFlag(this.topRow, this.rightCol, 1);
        this.bottomRightFree = Actor.game.hasFlag(this.bottomRow, this.rightCol, 1);
        int blockedCorners = 0;
        if (!this.topLeftFree) {
            ++blockedCorners;
        }
        if (!this.topRightFree) {
            ++blockedCorners;
        }
        if (!this.bottomRightFree) {
            ++blockedCorners;
        }
        if (!this.bottomLeftFree) {
            ++blockedCorners;
        }
        if (this.kind == 1) {
            // How far the box reaches into the cell it moves toward. Moving left it is the
            // distance from leftEdge to the next column line; otherwise it is the part of the box
            // past the start of rightCol. n5 is the same measure vertically.
            final int n4 = (this.velocityX < 0) ? ((this.leftCol + 1) * GameWorld.cellWidth - this.leftEdge) : (this.leftEdge + this.hitWidth - this.rightCol * GameWorld.cellWidth);
            final int n5 = (this.velocityY < 0) ? ((this.topRow + 1) * GameWorld.cellHeight - this.topEdge) : (this.topEdge + this.hitHeight - this.bottomRow * GameWorld.cellHeight);
            // The player undoes only the axis just moved, so movement along the other axis
            // survives.
            if (axis == 1) {
                if (blockedCorners > 0) {
                    collided = true;
                    this.setXFixed(this.savedX);
                }
            } else if (axis == 2 && blockedCorners > 0) {
                collided = true;
                this.setYFixed(this.savedY);
            }
            if (blockedCorners > 0) {
                final int n10 = this.rightCol * GameWorld.cellWidth;
                final int n11 = this.bottomRow * GameWorld.cellHeight;
                // wallHit makes resolveCollisions restore both axes this frame. Saving the
                // corrected position here keeps a later undo from putting the player back into the
                // wall.
                GameWorld.wallHit = true;
                this.savedX = this.xFixed;
                this.savedY = this.yFixed;
                // Slide around corners: nudge along the free axis by at most 4 pixels per frame.
                if (n4 != -1 && n5 != -1) {
                    // When moving only horizontally and not fully inside the far row, the player
                    // is nudged toward whichever corner on its leading side is free, by up to 1024
                    // (4 << 8).
                    if (this.velocityY == 0 && n5 < this.hitHeight) {
                        if (this.velocityX > 0) {
                            if (this.topRightFree && !this.bottomRightFree) {
                                this.setYFixed(this.yFixed - Math.min(1024, this.topEdge + this.hitHeight - n11 << 8));
                            } else if (this.bottomRightFree && !this.topRightFree) {
                                this.setYFixed(this.yFixed + Math.min(1024, n11 - this.topEdge << 8));
                            }
                        } else if (this.topLeftFree && !this.bottomLeftFree) {
                            this.setYFixed(this.yFixed - Math.min(1024, this.topEdge + this.hitHeight - n11 << 8));
                        } else if (this.bottomLeftFree && !this.topLeftFree) {
                            this.setYFixed(this.yFixed + Math.min(1024, n11 - this.topEdge << 8));
                        }
                    }
                    if (this.velocityX == 0 && n4 < this.hitWidth) {
                        if (this.velocityY > 0) {
                            if (this.bottomLeftFree && !this.bottomRightFree) {
                                this.setXFixed(this.xFixed - Math.min(1024, this.leftEdge + this.hitWidth - n10 << 8));
                            } else if (this.bottomRightFree && !this.bottomLeftFree) {
                                this.setXFixed(this.xFixed + Math.min(1024, n10 - this.leftEdge << 8));
                            }
                        } else if (this.topLeftFree && !this.topRightFree) {
                            this.setXFixed(this.xFixed - Math.min(1024, this.leftEdge + this.hitWidth - n10 << 8));
                        } else if (this.topRightFree && !this.topLeftFree) {
                            this.setXFixed(this.xFixed + Math.min(1024, n10 - this.leftEdge << 8));
                        }
                    }
                }
            }
        } else if (axis == 1) {
            // Other actors restore both axes and bounce on the moved axis at two thirds, so
            // velocityX 900 becomes -600.
            if (blockedCorners > 0) {
                collided = true;
                this.restoreSavedPosition();
                this.velocityX = -(2 * this.velocityX / 3);
            }
        } else if (axis == 2 && blockedCorners > 0) {
            collided = true;
            this.restoreSavedPosition();
            this.velocityY = -(2 * this.velocityY / 3);
        }
        return collided;
    }

    /**
     * Handles only the first overlapping actor in list order and returns it, or null. This actor
     * and the other must both have flag 1, and this actor's collisionKinds must hold the bit for the
     * other's kind.
     */
    private Actor resolveCollisions(final int axis) {
        if (!this.hasFlag(1)) {
            return null;
        }
        for (Actor actor = Actor.game.actorHead; actor != null; actor = actor.nextActor) {
            if (actor != this && actor.hasFlag(1)) {
                if ((this.collisionKinds & 1 << actor.kind) != 0x0) {
                    boolean touching;
                    // Two actors both at height 0 need only overlap. Otherwise both must be at or
                    // below ground, so an airborne actor touches nothing.
                    if (this.zHeight == 0 && actor.zHeight == 0) {
                        touching = this.overlapsActor(actor);
                    } else {
                        touching = this.overlapsActor(actor) && this.zHeight <= 0 && actor.zHeight <= 0;
                    }
                    if (touching) {
                        // Flag 4 actors block. The move is undone on the given axis, or on both
                        // axes when wallHit is set or axis is 0.
                        if (actor.hasFlag(4)) {
                            if (GameWorld.wallHit || axis == 0 || axis == 1) {
                                this.setXFixed(this.savedX);
                            }
                            if (GameWorld.wallHit || axis == 0 || axis == 2) {
                                this.setYFixed(this.savedY);
                            }
                        }
                        switch (this.kind) {
                            // A walker touching the player outside dialogue, while chasing with
                            // contact damage, deals slot 31 * 1000 (2 gives 2000) and spawns a
                            // kind 0 effect. Unless it is already fleeing or defeated, it then
                            // flees.
                            case 11: {
                                if (Actor.game.dialogLines == null && actor.kind == 1) {
                                    if (this.intSlots[31] > 0 && this.intSlots[25] == 2) {
                                        actor.applyDamage(this.intSlots[31] * 1000);
                                        Actor.game.addActor(createGeneric(0, GameWorld.effectData[18], actor.xFixed, actor.yFixed));
                                    }
                                    if (this.intSlots[25] != 3 && this.intSlots[25] != 4) {
                                        this.fleeFrom(actor);
                                    }
                                }
                                break;
                            }
                            case 18: {
                                // An arrow damages a live walker once, by arrowDamage for the
                                // current arrowLevel, then removes itself.
                                if (actor.kind == 11 && !this.boolSlots[0] && actor.intSlots[25] != 4) {
                                    this.boolSlots[0] = true;
                                    actor.applyDamage(GameWorld.arrowDamage[Actor.game.arrowLevel]);
                                    Actor.game.removeActor(this);
                                    Actor.game.addActor(createGeneric(0, GameWorld.effectData[18], this.xFixed, this.yFixed));
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // Returns after the first hit, so other overlapping actors wait for the
                        // next call.
                        return actor;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Edges are inclusive, so boxes that only touch count as overlapping: one at left 0 with width
     * 10 overlaps one at left 10.
     */
    private boolean overlapsActor(final Actor actor) {
        return actor.topEdge + actor.hitHeight >= this.topEdge && actor.topEdge <= this.topEdge + this.hitHeight && actor.leftEdge + actor.hitWidth >= this.leftEdge && actor.leftEdge <= this.leftEdge + this.hitWidth;
    }

    public final void applyDamage(final int amount) {
        if (this.kind == 1) {
            // The player takes no damage while talking. At 0 health or less the game ends, unless
            // the game is in mode (0, 2).
            if (!Actor.game.talking) {
                Actor.game.playerHealth -= amount;
                if (Actor.game.playerHealth <= 0 && !Actor.game.isInMode(0, 2)) {
                    Actor.game.gameOver();
                    return;
                }
            }
        } else if (this.kind == 11) {
            // Walker health is slot 26. At 0 or less the walker stops and drops its path, then
            // switches to variant 8 (crab and boar variants) or sprite effectData[34] (birds). It
            // goes inactive into state 4, reports its type and loses focus.
            this.intSlots[26] -= amount;
            if (this.intSlots[26] <= 0) {
                this.stopMovement();
                this.path = null;
                if (this.intSlots[29] != 1 && this.intSlots[29] != 0) {
                    if (this.intSlots[29] == 2) {
                        this.setSpriteId(GameWorld.effectData[34]);
                    }
                } else {
                    this.setVariant(8);
                }
                this.active = false;
                this.intSlots[25] = 4;
                Actor.game.onWalkerDefeated(this.intSlots[28]);
                Actor.game.defeated[this.intSlots[28]] = true;
                if (this == Actor.game.focusedActor) {
                    Actor.game.setFocusedActor(null);
                }
            }
            // Shows the remaining health on the indicator, as the walker update does.
            this.playAnimation(Math.min(this.intSlots[26] - 1, 2));
        }
    }

    public final void processMessages() {
        // Each message is removed before it is handled, so messages posted while handling are
        // processed in the same call.
        while (this.messages != null && this.messages.size() > 0) {
            final Record message = (Record) this.messages.elementAt(0);
            this.messages.removeElement(message);
            switch (message.typeId) {
                case 1: {
                    // Type 1 ends talking when this islander is the message's second reference,
                    // and refreshes its indicator.
                    if (this == message.secondaryRef && this.kind == 2) {
                        Actor.game.talking = false;
                        this.updateTalkIndicator();
                    }
                    continue;
                }
                case 14: {
                    // Type 14 moves the actor. A nonzero intValues[6] places it at the map edge
                    // opposite that direction and faces it that way. For example 8 puts it at
                    // (pixelWidth - hitWidth / 2 - 2) << 8, which is 226 << 8 with pixelWidth 240
                    // and a 24 box. A -1 in intValues[1] or intValues[2] means the map centre.
                    if (message.intValues[6] != 0) {
                        int edgeX = message.intValues[1] == -1 ? (Actor.game.pixelWidth >> 1) << 8 : message.intValues[1];
                        int edgeY = message.intValues[2] == -1 ? (Actor.game.pixelHeight >> 1) << 8 : message.intValues[2];
                        if (message.intValues[6] == 8) {
                            edgeX = Actor.game.pixelWidth - (this.hitWidth >> 1) - 2 << 8;
                        } else if (message.intValues[6] == 16) {
                            edgeX = (this.hitWidth >> 1) + 2 << 8;
                        } else if (message.intValues[6] == 4) {
                            edgeY = -GameCanvas2.removeScale(this.drawOffsetY) + 2 << 8;
                        } else if (message.intValues[6] == 2) {
                            edgeY = Actor.game.pixelHeight - (this.hitHeight >> 1) - 2 << 8;
                        }
                        this.setXFixed(edgeX);
                        this.setYFixed(edgeY);
                        this.setFacing(message.intValues[6]);
                        Actor.game.addEvent(new Record(15));
                        continue;
                    }
                    int targetX = message.intValues[1];
                    int targetY = message.intValues[2];
                    // boolValues[0] makes the target relative to the current position.
                    if (message.boolValues[0]) {
                        targetX += this.xFixed;
                        targetY += this.yFixed;
                    }
                    // In an active layer, unless boolValues[1] forces a jump, the actor walks
                    // there by path. (targetY >> 8) / 24 gives the row, so a y of 21504 is row 3,
                    // and boolSlots[2] makes arrival post event 15.
                    if (Actor.game.activeLayer != -1 && !message.boolValues[1]) {
                        this.boolSlots[2] = true;
                        this.startPath((targetY >> 8) / 24, (targetX >> 8) / 24, message.intValues[5]);
                        continue;
                    }
                    // Islanders also change layer, taken from intValues[3] with -2 meaning the
                    // current one. One arriving in the current layer and not present is added, and
                    // one present whose recorded layer differs is removed. Slot 15 records the
                    // layer.
                    if (this.kind == 2) {
                        int layer;
                        if ((layer = message.intValues[3]) == -2) {
                            layer = Actor.game.activeLayer;
                        }
                        if (layer == Actor.game.activeLayer && !Actor.game.isIslanderHere(this.intSlots[14])) {
                            Actor.game.addActor(this);
                        } else if (Actor.game.isIslanderHere(this.intSlots[14]) && layer != this.intSlots[15]) {
                            Actor.game.removeActor(this);
                        }
                        this.intSlots[15] = layer;
                    }
                    // Teleports and posts event 15 at once.
                    this.setXFixed(targetX);
                    this.setYFixed(targetY);
                    this.setFacing(message.intValues[5]);
                    Actor.game.addEvent(new Record(15));
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
    }

    /**
     * Only flag 32 actors store the facing, but the direction animation is refreshed for all of
     * them.
     */
    private void setFacing(final int facing) {
        if (this.hasFlag(32)) {
            this.intSlots[12] = facing;
        }
        this.updateDirectionAnimation();
    }

    // Grid search over walkable tiles; each node is 8 shorts: row, col, closed, index, parent, cost, heuristic, total.
    private short[] findPath(final short startRow, final short startCol, final int goalRow, final int goalCol) {
        // A start equal to the goal returns just that cell.
        if (startRow == goalRow && startCol == goalCol) {
            return new short[] { startRow, startCol };
        }
        final long startTime = System.currentTimeMillis();
        try {
            final short[] empty = new short[0];
            short[] current = { startRow, startCol, 0, 0, 0, 0, 0, 0 };
            short[] nodes = GameCanvas2.concatShorts(empty, current);
            // Walkers give up after 50 ms and get null, while other kinds search until the goal is
            // found. When no open node remains, the selected node is null, the next access throws,
            // and the catch returns null.
            while (this.kind != 11 || System.currentTimeMillis() - startTime <= 50L) {
                current[2] = 1;
                // Slot 3 is the node's own index, so the copy in the list is closed as well.
                nodes[(current[3] << 3) + 2] = 1;
                for (int dRow = -1; dRow <= 1; ++dRow) {
                    for (int dCol = -1; dCol <= 1; ++dCol) {
                        // Skips diagonals; the centre cell is excluded because it is closed.
                        if (Math.abs(dCol) + Math.abs(dRow) != 2) {
                            final int row = current[0] + dRow;
                            final int col = current[1] + dCol;
                            // The goal is accepted before the walkability test, so a path may end
                            // on a cell without flag 1.
                            if (row == goalRow && col == goalCol) {
                                final Vector steps;
                                (steps = new Vector()).addElement(new int[] { row, col });
                                // Follows parent indices (slot 4) back to the start, collecting
                                // cells goal first, then reverses them into row, column pairs
                                // without the start cell. From (5, 5) to (5, 7) this yields {5, 6,
                                // 5, 7}.
                                for (; current[0] != startRow || current[1] != startCol; current = GameCanvas2.copyShortRange(nodes, current[4] << 3, (current[4] << 3) + 8)) {
                                    steps.addElement(new int[] { current[0], current[1] });
                                }
                                final short[] result = new short[steps.size() << 1];
                                int i = steps.size() - 1;
                                int j = 0;
                                while (i >= 0) {
                                    final int[] step = (int[]) steps.elementAt(i);
                                    result[j] = (short) step[0];
                                    result[j + 1] = (short) step[1];
                                    --i;
                                    j += 2;
                                }
                                return result;
                            }
                            // Rows are bounded by mapRows and columns by mapCols, the same
                            // pairing resolveTileCollision uses. Only cells with map flag 1 are
                            // expanded.
                            if (row >= 0 && row < Actor.game.mapRows && col >= 0 && col < Actor.game.mapCols && !isInPathList(nodes, row, col, 1)
                                    && Actor.game.hasFlag(row, col, 1)) {
                                final int cost = current[5] + 1;
                                final int heuristic = Math.abs(row - goalRow) + Math.abs(col - goalCol);
                                final int total = cost + heuristic;
                                // A cell that is already open is neither added again nor given a
                                // cheaper cost.
                                if (!isInPathList(nodes, row, col, 0)) {
                                    nodes = GameCanvas2.concatShorts(nodes,
                                            new short[] { (short) row, (short) col, 0, (short) (nodes.length >> 3), current[3],
                                            (short) cost, (short) heuristic, (short) total });
                                }
                            }
                        }
                    }
                }
                current = null;
                // The next node is the open one with the smallest heuristic in slot 6; earlier
                // nodes win ties, and the total in slot 7 is not used.
                for (int i = 0; i < nodes.length; i += 8) {
                    final short[] candidate = GameCanvas2.copyShortRange(nodes, i, i + 8);
                    if ((current == null || candidate[6] < current[6]) && !isInPathList(nodes, candidate[0], candidate[1], 1)) {
                        current = candidate;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Slot 2 of each node is 0 while open and 1 once closed. state selects which one must match.
     */
    private static boolean isInPathList(final short[] nodes, final int row, final int col, final int state) {
        for (int i = 0; i < nodes.length; i += 8) {
            final short[] node = GameCanvas2.copyShortRange(nodes, i, i + 8);
            if (node[0] == row && node[1] == col && node[2] == state) {
                return true;
            }
        }
        return false;
    }

    public final boolean isInViewport() {
        // An unlit kind 12 also counts as visible when its child auxActors[0], 50 pixels higher,
        // is visible.
        if (this.kind == 12 && !this.boolSlots[0]) {
            if (!overlapsViewport(this.xPixel + this.drawOffsetX, this.yPixel + this.drawOffsetY, this.spriteWidth, this.spriteHeight) && !this.auxActors[0].isInViewport()) {
                return false;
            }
            return true;
        }
        return overlapsViewport(this.xPixel + this.drawOffsetX, this.yPixel + this.drawOffsetY, this.spriteWidth, this.spriteHeight);
    }

    /**
     * Bounds are inclusive and in map pixels, and the bottom is extended by viewMargin.
     */
    private static boolean overlapsViewport(int x, int y, final int width, final int height) {
        final int viewX = Actor.game.viewX;
        final int viewRight = Actor.game.viewX + Actor.game.viewWidth;
        final int viewY2 = Actor.game.viewY;
        final int viewBottom = Actor.game.viewY + Actor.game.viewHeight + Actor.game.viewMargin;
        return x <= viewRight && x + width >= viewX && y <= viewBottom && y + height >= viewY2;
    }

    public final void draw(final Graphics graphics, int n, int i) {
        if (this.blinkOn && this.renderable) {
            // n and i are screen offsets added to map pixel positions; flag 8 actors ignore them.
            if (this.hasFlag(8)) {
                n = 0;
                i = 0;
            }
            int n2 = n + this.drawOffsetX;
            // Height lifts the sprite by its pixel value.
            int drawY = i - (GameCanvas2.applyScale(this.zHeight) >> 8) + this.drawOffsetY;
            if (this.hasFlag(128)) {
                int n3;
                // The shadow has an odd diameter of at least 3 that shrinks with height. Width 20
                // at height 2560 gives 10, made 9, for an ellipse of 9 by 4.
                if ((n3 = Math.max(3, this.spriteWidth - (this.zHeight >> 8))) % 2 == 0) {
                    --n3;
                }
                graphics.setColor(0);
                graphics.fillArc(this.xPixel - (n3 >> 1) + n, this.yPixel - (n3 >> 2) + i, n3, n3 >> 1, 0, 360);
            }
            switch (this.kind) {
                case 1:
                case 2: {
                    // The player and islanders have cursorSprite centred on their position, drawn
                    // before the sprite.
                    GameWorld.cursorSprite.draw(graphics, this.xPixel - (GameWorld.cursorSprite.width >> 1) + n, this.yPixel - (GameWorld.cursorSprite.height >> 1) + i);
                    break;
                }
                case 18: {
                    // Arrow trail: lines from the tip to the points in slots 0-2 and 3-5, then
                    // from the first point to the one in slots 6-8, each in its own colour.
                    final int x1 = GameCanvas2.applyScale(this.intSlots[0]) >> 8;
                    final int y1 = GameCanvas2.applyScale(this.intSlots[1]) >> 8;
                    final int z1 = i - (GameCanvas2.applyScale(this.intSlots[2]) >> 8);
                    graphics.setColor(8614203);
                    graphics.drawLine(this.xPixel + n2, this.yPixel + drawY, x1 + n2, y1 + z1);
                    final int z2 = i - (GameCanvas2.applyScale(this.intSlots[5]) >> 8);
                    final int x2 = GameCanvas2.applyScale(this.intSlots[3]) >> 8;
                    final int y2 = GameCanvas2.applyScale(this.intSlots[4]) >> 8;
                    graphics.setColor(11842740);
                    graphics.drawLine(this.xPixel + n2, this.yPixel + drawY, x2 + n2, y2 + z2);
                    final int z3 = i - (GameCanvas2.applyScale(this.intSlots[8]) >> 8);
                    final int x3 = GameCanvas2.applyScale(this.intSlots[6]) >> 8;
                    final int y3 = GameCanvas2.applyScale(this.intSlots[7]) >> 8;
                    graphics.setColor(16711680);
                    graphics.drawLine(x1 + n2, y1 + z1, x3 + n2, y3 + z3);
                    break;
                }
                case 19: {
                    // Kinds 19 and 20 shift horizontally by slot 0.
                    n2 += GameCanvas2.applyScale(this.intSlots[0]) >> 8;
                    break;
                }
                case 20: {
                    n2 += GameCanvas2.applyScale(this.intSlots[0]) >> 8;
                    // Kind 20 draws sprite slot 2 with state slot 3 at two offsets from
                    // drawOffsets[2] when slot 2 is not negative.
                    if (this.intSlots[2] >= 0) {
                        final int baseX = this.xPixel + n2 + GameWorld.drawOffsets[2][0];
                        final int baseY = this.yPixel + drawY + GameWorld.drawOffsets[2][1];
                        drawSpriteFrame(graphics, this.intSlots[2], this.intSlots[3], baseX + GameWorld.drawOffsets[2][2], baseY + GameWorld.drawOffsets[2][3]);
                        drawSpriteFrame(graphics, this.intSlots[2], this.intSlots[3], baseX + GameWorld.drawOffsets[2][4], baseY + GameWorld.drawOffsets[2][5]);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // Sinking sprites are drawn sinkDepth pixels lower and clipped so the sunk part is
            // hidden. The clip must be restored below, after the per-kind extras.
            if (this.hasFlag(512) && this.sinkDepth > 0) {
                drawY += this.sinkDepth;
                Actor.game.saveAndSetClip(graphics, 0, 0, 240, this.yPixel + this.spriteHeight + drawY - this.sinkDepth + (this.zHeight >> 8));
            }
            if (this.spriteId >= 0) {
                // The frame is drawn at xPixel + drawOffsetX + n, lowered by sinkDepth when
                // sinking.
                Main.drawFrame(graphics, this.spriteId, this.animFrame, this.xPixel + n2, this.yPixel + drawY);
            }
            switch (this.kind) {
                case 1: {
                    // A standing player outside variants 9 to 12 draws child 0, with shovel or bow
                    // offsets by facing. This needs a sprite other than effectData[9],
                    // selectedIndex other than 2, and either no weapon or one whose weaponInfo
                    // entry starts with 1. Within 200 ticks of a bow shot, an ammo icon is added.
                    if (this.intSlots[11] == 0 && this.variant != 10 && this.variant != 11 && this.variant != 9 && this.variant != 12) {
                        if (Actor.game.player.spriteId != GameWorld.effectData[9] && (Actor.game.selectedIndex != 2 && Actor.game.weaponIndex == -1
                                || Actor.game.selectedIndex != 2 && Actor.game.weaponIndex >= 0 && GameWorld.weaponInfo[Actor.game.weaponIndex][0] == 1)) {
                            int weaponX = 0;
                            int weaponY = 0;
                            if (Actor.game.weaponIndex == 2) {
                                if (this.intSlots[12] == 8) {
                                    weaponX = GameScreen.shovelOffsetsX[0];
                                } else if (this.intSlots[12] == 16) {
                                    weaponX = GameScreen.shovelOffsetsX[1];
                                }
                            } else if (Actor.game.weaponIndex == 3) {
                                if (this.intSlots[12] == 8) {
                                    weaponX = GameScreen.bowOffsetsX[0];
                                } else if (this.intSlots[12] == 16) {
                                    weaponX = GameScreen.bowOffsetsX[1];
                                }
                                weaponY += 2;
                                if (Actor.game.elapsedTicks - Actor.game.bowShotTime < 200) {
                                    if (this.intSlots[12] == 8) {
                                        GameWorld.ammoIcons[0].draw(graphics, this.xPixel + GameScreen.arrowIconOffsetsX[0] + n2, this.yPixel + 30 + drawY);
                                    } else if (this.intSlots[12] == 16) {
                                        GameWorld.ammoIcons[1].draw(graphics, this.xPixel + GameScreen.arrowIconOffsetsX[1] + n2, this.yPixel + 30 + drawY);
                                    }
                                }
                            }
                            this.childActors[0].draw(graphics, weaponX + n2, weaponY - this.childActors[0].spriteHeight + 32 + drawY);
                        }
                        // Rod line from rodOffsets, which holds four entries per direction. The
                        // facing must be one of the four direction bits for the index to be valid.
                        if (GameWorld.frameCounter == 0 && Actor.game.selectedIndex == 1 && Actor.game.weaponIndex == 0) {
                            final int dirIndex = directionFromBit(this.intSlots[12]);
                            final int rodRise = 13 + GameScreen.rodOffsets[(dirIndex << 2) + 1];
                            graphics.setColor(7499840);
                            graphics.drawLine(this.xPixel + GameScreen.rodOffsets[dirIndex << 2] + n2, this.yPixel + GameScreen.rodOffsets[(dirIndex << 2) + 1] + drawY,
                                    this.xPixel + GameScreen.rodOffsets[dirIndex << 2] + GameScreen.rodOffsets[(dirIndex << 2) + 2] + n2, this.yPixel + GameScreen.rodOffsets[(dirIndex << 2) + 1] - rodRise + drawY);
                        }
                    }
                    break;
                }
                case 2: {
                    // Shown while the indicator is on, unless this islander is the focus while the
                    // game is paused, except in mode (0, 1) with weapon 6. Islander 3 on sprite
                    // effectData[13] draws it centred above, and others to the right of the
                    // sprite.
                    if (this.boolSlots[1] && (this != Actor.game.focusedActor || !Actor.game.paused || Actor.game.isInMode(0, 1) && Actor.game.weaponIndex == 6)) {
                        if (this.intSlots[14] == 3 && this.spriteId == GameWorld.effectData[13]) {
                            this.childActors[0].draw(graphics, -(this.childActors[0].spriteWidth >> 1) + n, -this.childActors[0].spriteHeight + drawY);
                            break;
                        }
                        this.childActors[0].draw(graphics, this.spriteWidth + n2, drawY);
                    }
                    break;
                }
                case 3: {
                    // Kind 3 shows markerSprite once boolSlots[0] marks it offered.
                    if (this.boolSlots[0]) {
                        GameWorld.markerSprite.draw(graphics, this.xPixel - (GameWorld.markerSprite.width >> 1) + n, this.yPixel + GameCanvas2.applyScale(24) + drawY);
                    }
                    break;
                }
                case 11: {
                    if (this.intSlots[25] != 4 && this.childActors[0].variant != -1 && this.boolSlots[1]) {
                        // The child shares the walker's pixel position through setXFixed, so only
                        // the screen offsets and the centring are passed.
                        this.childActors[0].draw(graphics, -(this.childActors[0].spriteWidth >> 1) + n, -(this.childActors[0].spriteHeight >> 1) + i);
                    }
                    break;
                }
                case 12: {
                    // Kind 12 draws its card and icon only while child auxActors[0] is visible,
                    // and the icon shifts by slot 0.
                    if (this.auxActors[0].renderable && this.auxActors[0].blinkOn) {
                        Sprite card;
                        Sprite icon;
                        if (this.intSlots[5] == 0) {
                            card = GameWorld.leftCard;
                            icon = GameWorld.leftIcon;
                        } else {
                            card = GameWorld.rightCard;
                            icon = GameWorld.rightIcon;
                        }
                        card.draw(graphics, this.xPixel + GameWorld.cardOffsets[2][0] + n, this.yPixel + GameWorld.cardOffsets[2][1] + i);
                        icon.draw(graphics, this.xPixel + GameWorld.cardOffsets[2][2] + (GameCanvas2.applyScale(this.intSlots[0]) >> 8) + n, this.yPixel + GameWorld.cardOffsets[2][3] + i);
                    }
                    break;
                }
                case 13: {
                    // No line is drawn when fishingPhase is 4 and lineBroken is 1.
                    if (Actor.game.fishingPhase == 4 && Actor.game.lineBroken == 1) {
                        break;
                    }
                    final int dirIndex = directionFromBit(Actor.game.player.intSlots[12]);
                    final int rodRise = 13 + GameScreen.rodOffsets[(dirIndex << 2) + 1];
                    final Actor player = Actor.game.player;
                    // The line starts at the rod tip, worked out as for the player's rod. It
                    // includes the player's sinkDepth so it follows a sunk sprite.
                    final int tipX = player.xPixel + player.drawOffsetX + GameScreen.rodOffsets[dirIndex << 2] + GameScreen.rodOffsets[(dirIndex << 2) + 2];
                    final int tipY = player.yPixel + player.drawOffsetY - (player.zHeight >> 8) + GameScreen.rodOffsets[(dirIndex << 2) + 1] - rodRise + player.sinkDepth;
                    // The colour index grows with lineStrain as a share of the time limit and is
                    // clamped to the last entry. With 4 colours, 60% gives index 2.
                    final int strainPercent = 100 * Actor.game.lineStrain / GameWorld.strainLimits[Actor.game.difficulty];
                    final int colorIndex = Math.min(GameWorld.lineColors.length - 1, strainPercent * GameWorld.lineColors.length / 100);
                    graphics.setColor(GameWorld.lineColors[colorIndex]);
                    graphics.drawLine(tipX + n, tipY + i, this.xPixel + n, this.yPixel + GameScreen.floatLineOffsetsY[Main.getAnimImage(this.spriteId, this.animFrame)] + drawY);
                    break;
                }
                default: {
                    break;
                }
            }
            // Must use the same test as the clip save above, so each save has exactly one restore.
            if (this.hasFlag(512) && this.sinkDepth > 0) {
                Actor.game.restoreClip(graphics);
            }
        }
    }

    public final void remove() {
        Actor.game.removeActor(this);
    }

    /**
     * Bare actor for child indicators and held items. It has no kind slots, position 0 and draw
     * offsets 0 unless set, and no variant until setVariant.
     */
    public static Actor createFromSpriteId(final int spriteId) {
        final Actor actor;
        (actor = new Actor()).spriteId = spriteId;
        actor.spriteWidth = Main.getFrameWidth(spriteId);
        actor.spriteHeight = Main.getFrameHeight(spriteId);
        return actor;
    }

    /**
     * Restarts the animation at the variant's first frame even when the variant is unchanged,
     * which the islander update uses to replay it.
     */
    public final void setVariant(final int variant) {
        this.variant = variant;
        this.animFrame = Main.packFrameIndex(variant);
    }

    /**
     * Keeps the packed variant and replaces only the frame.
     */
    private void setFrame(final int frame) {
        this.animFrame = Main.setFrameIndex(this.animFrame, frame);
    }

    /**
     * Static wrapper over Main.drawFrame for callers that have a sprite id and a packed state.
     */
    public static void drawSpriteFrame(final Graphics graphics, final int spriteId, final int frameState, final int x, final int y) {
        Main.drawFrame(graphics, spriteId, frameState, x, y);
    }
}
