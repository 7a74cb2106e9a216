package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The world map (layer 4): a tile map, its walls, and the actors on it. Actor 0 is the hero.
 *
 * Scene data: entry "scene id" of /scene.bin (GameUtil.openResource("/scene.bin", id)), read
 * with java.io.DataInputStream (big-endian):
 *
 *   short  width                 map width in tiles
 *   short  height                map height in tiles
 *   UTF    tileset               sprite resource name in /sprite.bin, e.g. "sprite_20"; 16x16 frames
 *   short  tiles[width*height]   tileset frame per tile, row by row; -1 draws nothing (black)
 *   byte   walls[width*height]   0 open, 7 wall (values 7..9 block)
 *   byte   canSave               1: the menu may save here, 0: "此场景不能"
 *   short  n                     no-save tiles
 *   n x    short x, short y
 *   row    entry script          GameUtil.readRow layout; 0 commands for none
 *   short  n                     touch scripts (run when the hero ends a step on the tile)
 *   n x    short x, short y, row script
 *
 * A row (as in /event.bin) is: short nCommands, then per command short nWords and nWords x UTF.
 * The packed file itself is: int count, then per entry int id, int length, byte[length].
 * Actors other than the hero are created by "csprite" in the entry script.
 */
public final class WorldScene extends GameScene {
    public int sceneNumber;
    /** Scene state saved with the game and restored after the scene loads; load sets it to 0. */
    public int variant;
    public Object[] entryScript;
    public boolean canSave;
    /** Flat (x, y) pairs of the tiles where saving is refused. */
    public short[] blockedTiles;
    /** Sprite resources this scene loaded; they are freed when the next scene loads. */
    public Vector spriteNames = new Vector();
    /** The actor the camera follows; null after centerOn. */
    public Actor followed;
    /** Top-left pixel of the view on the map. */
    public int cameraX;
    public int cameraY;
    /** Pixels per tick the camera pans toward a centerOn point; 0 jumps. */
    private int cameraSpeed;
    /** While stopped, random walkers (AutoMover) stand still. */
    public boolean stopped;

    private Vector actors = new Vector();
    private boolean running = true;
    private int mapWidth;
    private int mapHeight;
    private short[] tiles;
    private byte[] collision;
    private String tileset;
    private short[] touchTiles;
    private Object[] touchScripts;
    private int targetX;
    private int targetY;

    public WorldScene(GameEngine game) {
        super(game);
    }

    /**
     * Loads scene data and puts the hero on tile (x, y) facing facing, with the "manual" mover.
     */
    public final void load(DataInputStream in, int scene, int x, int y, int facing) {
        // Frees the sprites the previous scene loaded before this scene's data is read.
        for (int i = 0; i < this.spriteNames.size(); i++) {
            // The hero's sprite stays even when an NPC of this scene used the same one.
            if (!this.spriteNames.elementAt(i).equals(this.game.playerSprite)) {
                DataStore.removeResource((String) this.spriteNames.elementAt(i));
            }
        }
        this.spriteNames.removeAllElements();
        // A new vector, so an update loop still walking the old one sees the change.
        this.actors = new Vector();
        this.followed = null;
        this.sceneNumber = scene;
        // Left at 0 here; whoever restores a saved game sets it after the load.
        this.variant = 0;
        // A pause left over from the previous scene does not carry into this one.
        this.running = true;
        this.stopped = false;
        try {
            // The fields are read strictly in the layout's order; no field may be skipped or
            // reordered.
            this.mapWidth = in.readShort();
            this.mapHeight = in.readShort();
            this.tileset = in.readUTF();
            // E.g. a 20x15 map: 300 shorts of tiles, then 300 bytes of walls.
            int size = this.mapWidth * this.mapHeight;
            this.tiles = new short[size];
            for (int i = 0; i < size; i++) {
                this.tiles[i] = in.readShort();
            }
            this.collision = new byte[size];
            in.readFully(this.collision);
            this.canSave = in.readByte() != 0;
            // n pairs read as 2n shorts.
            this.blockedTiles = new short[in.readShort() * 2];
            for (int i = 0; i < this.blockedTiles.length; i++) {
                this.blockedTiles[i] = in.readShort();
            }
            this.entryScript = GameUtil.readRow(in);
            int n = in.readShort();
            this.touchTiles = new short[n * 2];
            this.touchScripts = new Object[n];
            for (int i = 0; i < n; i++) {
                this.touchTiles[i * 2] = in.readShort();
                this.touchTiles[(i * 2) + 1] = in.readShort();
                this.touchScripts[i] = GameUtil.readRow(in);
            }
        } catch (Exception e) {
            // Any read error becomes an unchecked exception with no message. Fields read before
            // the error already hold the new scene's values.
            throw new RuntimeException();
        }
        // Recorded so the next load frees it.
        this.spriteNames.addElement(this.tileset);
        // 16x16 frames match the 16-px grid used by render and the camera.
        DataStore.loadResource("/sprite.bin", this.tileset, 16, 16);
        if (this.game.playerSprite != null) {
            // After a restart only "splayer" had loaded it; a loaded save names it too.
            DataStore.loadResource("/sprite.bin", this.game.playerSprite, HERO_FRAME_WIDTH, HERO_FRAME_HEIGHT);
        }
        // Stays empty when there is no active party member.
        String heroName = "";
        if (this.game.activePlayers.size() > 0) {
            heroName = ((Fighter) this.game.activePlayers.elementAt(0)).displayName;
        }
        // Hero speed is 1 << speedLevel pixels per tick (level 2: 4 px, a tile in 4 ticks).
        Actor hero = new Actor(-1, heroName, x, y, (byte) facing, (byte) (1 << this.game.speedLevel), (byte) 0, (byte) 1,
                DataStore.getSpriteSet(this.game.animationName), this.game.playerSprite, DataStore.getScript("manual"),
                null, (byte) 2, null);
        // The actor list was just replaced, so the hero gets index 0.
        addActor(hero);
        this.followed = hero;
        // Places the view at once, with no pan from the old scene's camera.
        updateCamera(true);
    }

    /**
     * Loads a sprite resource from /sprite.bin (the hero's frame size) and gives it to the hero.
     */
    public final void loadSprite(String name) {
        DataStore.loadResource("/sprite.bin", name, HERO_FRAME_WIDTH, HERO_FRAME_HEIGHT);
        // The hero may have been removed, leaving null at index 0.
        if (this.actors.size() > 0 && actorAt(0) != null) {
            actorAt(0).spriteId = name;
        }
    }

    /** Frame size of the hero's sprite sheet ("splayer"). */
    public static final int HERO_FRAME_WIDTH = 16;
    public static final int HERO_FRAME_HEIGHT = 24;

    /** Actor n; null once "dsprite" removed it. Indices never shift. */
    public final Actor actorAt(int n) {
        return (Actor) this.actors.elementAt(n);
    }

    /** Gives the actor the next index, puts it on the map and starts its mover. */
    public final void addActor(Actor actor) {
        // Index is the vector position. Removal stores null instead of shrinking, so indices stay
        // valid.
        actor.index = this.actors.size();
        // Every actor shares this scene's collision array and marks tiles in it directly.
        actor.collisionMap = this.collision;
        actor.mapWidth = this.mapWidth;
        actor.mapHeight = this.mapHeight;
        this.actors.addElement(actor);
        if (actor.mover != null) {
            actor.mover.start(actor);
        }
    }

    /** Takes actor n off the map; the other actors keep their indices. */
    public final void removeSprite(int n) {
        Actor actor = actorAt(n);
        if (actor != null) {
            // Puts back the wall value the actor's mark covered.
            this.collision[(actor.markedTileY * this.mapWidth) + actor.markedTileX] = (byte) actor.coveredTile;
            this.actors.setElementAt(null, n);
            // The camera then stays at its last target.
            if (this.followed == actor) {
                this.followed = null;
            }
        }
    }

    /** The touch script of tile (x, y), or null. */
    public final Object[] findTouchScript(int x, int y) {
        // For duplicate tiles the first entry wins.
        for (int i = 0; i < this.touchScripts.length; i++) {
            if (this.touchTiles[i * 2] == x && this.touchTiles[(i * 2) + 1] == y) {
                return (Object[]) this.touchScripts[i];
            }
        }
        return null;
    }

    /** "map x y tile wall": sets one map cell's tileset frame and collision value. */
    public final void setMapCell(int x, int y, int tile, int wall) {
        // x and y must lie inside the map; nothing checks them.
        int i = (y * this.mapWidth) + x;
        this.tiles[i] = (short) tile;
        // An actor standing there keeps its mark; the wall value is restored when it leaves.
        Actor actor = null;
        for (int k = 0; k < this.actors.size(); k++) {
            Actor a = (Actor) this.actors.elementAt(k);
            // If more than one actor marks the cell, the last one in the list is used.
            if (a != null && (a.markedTileY * this.mapWidth) + a.markedTileX == i) {
                actor = a;
            }
        }
        if (actor != null) {
            // The cell takes the new wall value when that actor leaves it.
            actor.coveredTile = wall;
        } else {
            this.collision[i] = (byte) wall;
        }
    }

    /** The camera stops following and pans to centre pixel (x, y) at speed px per tick. */
    public final void centerOn(int x, int y, int speed) {
        // Without a followed actor, updateCamera pans instead of jumping.
        this.followed = null;
        this.targetX = x;
        this.targetY = y;
        this.cameraSpeed = speed;
    }

    public final void stop() {
        this.stopped = true;
    }

    public final void resume() {
        this.stopped = false;
    }

    /** Paused while a dialog or blackout holds the world: no actor moves. */
    public final void setPaused(boolean paused) {
        // The camera still moves while paused, because update calls updateCamera either way.
        this.running = !paused;
    }

    public final void update() {
        if (this.running) {
            // Kept locally so the check below can notice the list being replaced.
            Vector list = this.actors;
            for (int i = 0; i < list.size(); i++) {
                Actor actor = (Actor) list.elementAt(i);
                if (actor == null) {
                    continue;
                }
                if (actor.mover != null) {
                    actor.mover.update(actor);
                }
                // A touch script may have loaded another scene.
                if (list != this.actors) {
                    // The old scene's remaining actors are not updated.
                    break;
                }
                if (actor.animation != null) {
                    actor.animation.advance(actor);
                }
            }
        }
        updateCamera(false);
    }

    private void updateCamera(boolean jump) {
        if (this.followed != null) {
            // 8 and 12 are half of the 16x24 hero frame.
            this.targetX = this.followed.pixelX + 8;
            this.targetY = this.followed.pixelY + 12;
            // A followed actor always snaps the view; panning applies only after centerOn.
            jump = true;
        }
        // 88 and 110 are half the 176x220 view. E.g. target x 300 on a 640-px map gives 212;
        // target 600 clamps to 464.
        int x = clampView(this.targetX - 88, this.mapWidth * 16, 176);
        int y = clampView(this.targetY - 110, this.mapHeight * 16, 220);
        // A speed of 0 or less jumps straight to the target.
        if (jump || this.cameraSpeed <= 0) {
            this.cameraX = x;
            this.cameraY = y;
            return;
        }
        this.cameraX = approach(this.cameraX, x, this.cameraSpeed);
        this.cameraY = approach(this.cameraY, y, this.cameraSpeed);
    }

    /** Keeps the view inside the map; a map smaller than the view is centred. */
    private static int clampView(int v, int mapSize, int viewSize) {
        if (mapSize <= viewSize) {
            // Negative, so the map is centred. E.g. a 160-px map: (160 - 176) / 2 = -8, and the
            // map is drawn from x 8.
            return (mapSize - viewSize) / 2;
        }
        if (v < 0) {
            return 0;
        }
        if (v > mapSize - viewSize) {
            return mapSize - viewSize;
        }
        return v;
    }

    private static int approach(int v, int target, int step) {
        if (v < target) {
            // A step never overshoots the target.
            return Math.min(v + step, target);
        }
        return Math.max(v - step, target);
    }

    public final void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        if (this.tiles == null) {
            return;
        }
        Sprite tileSprite = DataStore.getResource(this.tileset);
        // A negative camera (map smaller than the view) starts at tile 0.
        int x0 = this.cameraX < 0 ? 0 : this.cameraX / 16;
        int y0 = this.cameraY < 0 ? 0 : this.cameraY / 16;
        // 175 and 219 are the view's last pixel, limited to the map's last tile.
        int x1 = Math.min(this.mapWidth - 1, (this.cameraX + 175) / 16);
        int y1 = Math.min(this.mapHeight - 1, (this.cameraY + 219) / 16);
        if (tileSprite != null) {
            for (int ty = y0; ty <= y1; ty++) {
                for (int tx = x0; tx <= x1; tx++) {
                    int t = this.tiles[(ty * this.mapWidth) + tx];
                    // Tiles of -1 stay black from the fill.
                    if (t >= 0) {
                        tileSprite.drawFrame(g, t, (tx * 16) - this.cameraX, (ty * 16) - this.cameraY);
                    }
                }
            }
        }
        // Actors are drawn top to bottom, so a lower one overlaps the one behind it.
        Actor[] order = new Actor[this.actors.size()];
        int count = 0;
        for (int i = 0; i < order.length; i++) {
            Actor actor = (Actor) this.actors.elementAt(i);
            // Removed, hidden, or unanimated actors, and actors without a sprite, are skipped.
            if (actor == null || !actor.visible || actor.animation == null || actor.spriteId == null) {
                continue;
            }
            int k = count++;
            // Insertion by pixelY. The strict > keeps list order for actors on the same row.
            while (k > 0 && order[k - 1].pixelY > actor.pixelY) {
                order[k] = order[k - 1];
                k--;
            }
            order[k] = actor;
        }
        for (int i = 0; i < count; i++) {
            order[i].animation.draw(g, order[i].pixelX - this.cameraX, order[i].pixelY - this.cameraY, order[i]);
        }
        // Leaves the clip at the full screen for whatever draws next.
        g.setClip(0, 0, 176, 220);
    }
}
