package unnamed;

/**
 * One figure on the world map: the hero (actor 0), an NPC or an object. It stands on tile
 * (tileX, tileY); pixelX/pixelY is where it is drawn, 16 pixels per tile. Directions are
 * 0 up, 1 right, 2 down, 3 left; a mover step with direction 4 or more only waits.
 */
public final class Actor {
    /** Flag whose script a bump runs (GameEngine.runEvent). */
    public int eventId;
    /** Speaker name shown by "say"/"choose". */
    public String name;
    public short tileX;
    public short tileY;
    public int pixelX;
    public int pixelY;
    /** Direction of movement. */
    public byte direction;
    /** Direction shown. */
    public byte facing;
    /** Pixels per tick; must divide 16. */
    public short speed;
    public boolean ignoresWalls;
    public boolean visible;
    public AnimationTable animation;
    /** Name of the sprite resource, e.g. "sprite_3". */
    public String spriteId;
    public GridMover mover;
    /** Path the serial mover walks: rows of (direction, steps). */
    public Record record;
    /** Action table; when it is not empty, a bump by the hero triggers this actor's event. */
    public Object[] actions;
    public int heroState;

    // Set by WorldScene.addActor.
    public int index;
    public byte[] collisionMap;
    public int mapWidth;
    public int mapHeight;

    // Mover state.
    public short homeTileX;
    public short homeTileY;
    public short markedTileX;
    public short markedTileY;
    public int coveredTile;
    public boolean moving;
    public short stepTicks;
    public short stepX;
    public short stepY;
    public int stepsLeft;
    /**
     * -1 means no direction is held; queuedDirection uses the same value.
     */
    public byte restoreDirection = -1;
    public boolean triggered;
    public byte triggerDirection;
    public boolean keepWalking;
    public boolean turnBack;
    public boolean settled;
    public byte queuedDirection = -1;

    // Animation state: animKey is facing * 100 + animState.
    public ItemRef animKey = new ItemRef();
    /**
     * With facing 2 and animState 1, the key is 201.
     */
    public byte animState;
    public byte frame;
    public byte frameStep = 1;
    public int frameTick;
    /** Ticks per animation frame; for the "1*1*1" layout it picks frame frameDelay - 1. */
    public int frameDelay;

    /**
     * collisionMap is still null when the constructor runs, so its moveTo sets only position and
     * direction and marks no tile.
     */
    public Actor(int eventId, String name, int x, int y, byte direction, byte speed, byte ignoresWalls, byte visible,
            AnimationTable animation, String spriteId, GridMover mover, Record record, byte frameDelay, Object[] actions) {
        this.eventId = eventId;
        this.name = name;
        this.speed = speed;
        this.ignoresWalls = ignoresWalls != 0;
        this.visible = visible != 0;
        this.animation = animation;
        this.spriteId = spriteId;
        this.mover = mover;
        this.record = record;
        this.frameDelay = frameDelay;
        this.actions = actions;
        moveTo(x, y, direction);
    }

    public final void face(int dir) {
        this.facing = (byte) dir;
        // This uses the same formula as setAnimState, so animKey always matches both facing and
        // state.
        this.animKey.id = this.facing * 100 + this.animState;
    }

    /** 0 standing, 1 walking. A change restarts the animation. */
    public final void setAnimState(byte state) {
        if (this.animState != state) {
            this.animState = state;
            this.frame = 0;
            this.frameStep = 1;
            this.frameTick = 0;
        }
        this.animKey.id = this.facing * 100 + this.animState;
    }

    /**
     * Puts the actor on tile (x, y) at once, facing dir, and moves its collision mark there.
     */
    public final void moveTo(int x, int y, int dir) {
        if (this.collisionMap != null) {
            // The old mark is lifted before the new tile is read. Moving onto the same tile then
            // stores its real value, not the actor's own mark.
            this.collisionMap[this.markedTileY * this.mapWidth + this.markedTileX] = (byte) this.coveredTile;
        }
        this.tileX = this.markedTileX = (short) x;
        this.tileY = this.markedTileY = (short) y;
        // With 16 pixels per tile, tile (3, 2) is drawn at (48, 32).
        this.pixelX = x * 16;
        this.pixelY = y * 16;
        this.moving = false;
        this.stepX = this.stepY = 0;
        if (this.collisionMap != null) {
            this.coveredTile = this.collisionMap[y * this.mapWidth + x];
            // The mark is index + 10: actor 0 writes 10 and actor 2 writes 12.
            this.collisionMap[y * this.mapWidth + x] = (byte) (this.index + 10);
        }
        this.direction = (byte) dir;
        face(dir);
    }

    public final void setPosition(int x, int y, byte dir) {
        moveTo(x, y, dir);
    }

    /**
     * Hands the actor to another mover; it stops on its tile and the new mover starts there.
     */
    public final void setMover(GridMover mover) {
        moveTo(this.tileX, this.tileY, this.facing);
        if (this.collisionMap != null) {
            // This lifts the mark moveTo just wrote, so the map holds the tile's covered value
            // again.
            this.collisionMap[this.markedTileY * this.mapWidth + this.markedTileX] = (byte) this.coveredTile;
        }
        this.stepsLeft = 0;
        setAnimState((byte) 0);
        this.mover = mover;
        if (mover != null) {
            mover.start(this);
        }
    }

    public final void setRecord(Record record) {
        this.record = record;
    }

    public final void setAnimation(AnimationTable animation) {
        this.animation = animation;
        this.frame = 0;
        this.frameStep = 1;
        this.frameTick = 0;
    }

    /** A bump from the hero: on its next idle update the actor faces dir and runs its event. */
    public final void setAction(int dir) {
        // The bump is only recorded here; the event runs on a later update.
        this.triggered = true;
        this.triggerDirection = (byte) dir;
    }

    /** The hero steps one tile back (PlayerMover). */
    public final void reverse() {
        this.turnBack = true;
    }
}
