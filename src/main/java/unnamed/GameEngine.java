/*
 * Runs a script-driven handheld RPG: it owns the five screen layers, a queue of script entries and
 * the party lists, and drives them once per frame through tick() and paint(). Script entries are
 * string arrays whose first element names a command; pushScript() queues them, and runScript()
 * drains the queue until it is empty or a command must wait for the screen, a dialog or a delay.
 * tick() decides when the queue may run again, using delayTicks and the blackout counters that
 * paint() counts down. Save and load write the party, flags, items, money and hero position in one
 * fixed order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameEngine {
    /**
     * Loaded once from GameUtil at construction and not changed here.
     */
    public String deviceId;
    /**
     * Loaded at construction, raised by one after a rewarded registration and written back with
     * GameUtil.saveVerify.
     */
    public int launchCount;
    public boolean registered;
    public GameCanvas host;
    /**
     * Count of running blackouts; while above zero, tick() keeps the script queue from running.
     */
    public int blackoutDepth;
    /**
     * Frames left before the queue may run again; tick() counts it down and runs scripts only once
     * it reaches 0.
     */
    public int delayTicks;
    /**
     * Raised together with blackoutDepth; while above zero, tick() keeps the world paused.
     */
    public int blackoutLock;
    /**
     * Remembers that tick() has already paused the world, so setPaused is called once on entry and
     * once on exit of a blackout.
     */
    private boolean sceneFrozen;
    private boolean textPending;
    /**
     * Fighters in the current party, searched by unitType; benchPlayers holds those moved out by
     * "fplayer".
     */
    public Vector activePlayers;
    public Vector benchPlayers;
    /**
     * Holds the "sprite_" prefixed name set by "splayer"; it is saved and restored with the game.
     */
    public String playerSprite;
    public String animationName;
    public byte speedLevel;
    public int money;
    /**
     * Last result of a "random" command, left here for later script conditions to read.
     */
    public int randomValue;
    /**
     * sceneId through sceneVariant hold the position read by the last loadGame call.
     */
    public int sceneId;
    public int sceneX;
    public int sceneY;
    public int sceneFacing;
    public int sceneVariant;
    public int idleTicks;
    public int fightType;
    public int battleResult;
    public int menuIndex;
    public int fightStage;
    /**
     * Index 0 holds the slot last saved, and indexes 1 to 3 hold elapsed milliseconds per save
     * slot.
     */
    public long[] timestamps;
    /**
     * Set by applyAction and cleared by tick() or runEvent, so at most one actor action is applied
     * between script runs.
     */
    private boolean actionLocked;
    /**
     * Ten slots that "caction" and "cserial" fill and that "saction", "sserial" and "csprite" read
     * by index.
     */
    private Object[] scratchSlots;
    /**
     * Used as a first-in, first-out queue of script entries; runScript removes from the front.
     */
    private Record scriptStack;
    /**
     * Set by runScript whenever an entry past the "if" skipping is executed; handleTouch reports
     * it.
     */
    private boolean scriptProgressed;
    /**
     * Reused one-element wrapper, so a single String[] entry can be queued like a list of entries.
     */
    private Object[] singleArgBuffer;
    private SceneManager sceneManager;
    private InventoryScreen menuPanel;
    private BattleScreen battleScreen;
    private TradeScreen shopPanel;
    public WorldScene world;
    private GameScene[] layers;
    /**
     * -1 until the first switchLayer call, which then skips telling a previous layer to leave.
     */
    private int activeLayer;
    public Dialog textOverlay;
    private ExpressionEvaluator conditionEvaluator;
    /**
     * Painted frames left in the current blackout; blackoutText keeps the whole "black" entry,
     * whose lines start at index 2.
     */
    private int blackoutFrames;
    private String[] blackoutText;
    private boolean flashing;
    /**
     * Moved one step per painted frame toward or away from its bound by flashing, giving the
     * letterbox bars their height.
     */
    private int flashLevel;
    private boolean movieMode;

    public GameEngine(GameCanvas host) {
        this.activePlayers = new Vector();
        this.benchPlayers = new Vector();
        // The queue starts with a single "init" entry, so the first tick that runs scripts calls
        // loadResources; the layers must exist before then.
        this.animationName = "4*2*3";
        this.speedLevel = (byte) 2;
        this.timestamps = new long[4];
        this.scratchSlots = new Object[10];
        this.scriptStack = new Record(256);
        this.singleArgBuffer = new Object[1];
        this.activeLayer = -1;
        this.textOverlay = new Dialog(this);
        this.conditionEvaluator = new ExpressionEvaluator(this);
        this.deviceId = GameUtil.loadMemberName();
        this.launchCount = GameUtil.loadVerify();
        this.host = host;
        setLoading(true, 0);
        this.sceneManager = new SceneManager(this);
        this.menuPanel = new InventoryScreen(this);
        this.shopPanel = new TradeScreen(this);
        this.battleScreen = new BattleScreen(this);
        this.world = new WorldScene(this);
        // The index order here is the one switchLayer, tick and paint rely on; paint draws in this
        // order, so the world layer is drawn last.
        this.layers = new GameScene[5];
        this.layers[0] = this.sceneManager;
        this.layers[1] = this.menuPanel;
        this.layers[2] = this.shopPanel;
        this.layers[3] = this.battleScreen;
        this.layers[4] = this.world;
        this.scriptStack.clear();
        this.scriptStack.add(new String[]{"init"});
        // Slot 0 reads the stored times without applying any timer offset.
        loadTimestamp(0);
        setLoading(false, 0);
    }

    /**
     * The second argument is ignored; only the loading flag reaches the host.
     */
    private void setLoading(boolean loading, int unused) {
        this.host.setLoading(loading);
    }

    public final void quit() {
        this.host.stop();
    }

    /**
     * Reached through the "init" script entry; each binary table is read through the shared
     * GameUtil.input, which is cleared and collected after most reads to free memory.
     */
    private void loadResources() {
        setLoading(true, 0);
        DataStore.putSpriteSet("1*1*1", new AnimationTable("1*1*1"));
        DataStore.putSpriteSet("1*1*2", new AnimationTable("1*1*2"));
        DataStore.putSpriteSet("4*1*1", new AnimationTable("4*1*1"));
        DataStore.putSpriteSet("4*2*2", new AnimationTable("4*2*2"));
        DataStore.putSpriteSet("4*2*3", new AnimationTable("4*2*3"));
        // Movers are registered under the names that "control" and "csprite" entries look up.
        DataStore.putScript("still", new GridMover(this));
        DataStore.putScript("manual", new PlayerMover(this));
        DataStore.putScript("auto", new AutoMover(this));
        DataStore.putScript("serial", new SerialMover(this));
        GameUtil.openResource("/event.bin", -1);
        DataStore.readFlags(GameUtil.input);
        GameUtil.input = null;
        System.gc();
        GameUtil.openResource("/property.bin", -1);
        DataStore.readAnimations(GameUtil.input);
        GameUtil.input = null;
        System.gc();
        GameUtil.openResource("/item.bin", -1);
        DataStore.readItems(GameUtil.input);
        GameUtil.openResource("/animation.bin", -1);
        DataStore.loadEffects(GameUtil.input);
        GameUtil.input = null;
        System.gc();
        DataStore.loadResource("/other/50.png", "charface", 40, 44);
        DataStore.loadResource("/other/51.png", "itemface", 36, 35);
        System.gc();
        DataStore.loadResource("/other/20.png", "itemicon", 16, 16);
        DataStore.loadResource("/other/21.png", "flag", 9, 9);
        DataStore.loadResource("/other/22.png", "star", 11, 12);
        DataStore.loadResource("/other/40.png", "ascii", 8, 16);
        DataStore.loadResource("/other/41.png", "statenum", 5, 7);
        DataStore.loadResource("/other/42.png", "goodsnum", 8, 11);
        DataStore.loadResource("/other/27.png", "border", 14, 14);
        DataStore.loadResource("/other/23.png", "shadow");
        DataStore.loadResource("/other/24.png", "cursor", 16, 16);
        DataStore.loadResource("/other/25.png", "spark");
        DataStore.loadResource("/other/43.png", "addnum", 7, 10);
        DataStore.loadResource("/other/44.png", "subnum", 7, 10);
        System.gc();
        setLoading(false, 0);
        // GameCanvas.ready is true when resources were loaded before, so the scene layer is
        // entered in mode 1 instead of mode 0, and only the first load sets the flag.
        if (GameCanvas.ready) {
            switchLayer(0, 1);
            return;
        }
        switchLayer(0, 0);
        GameCanvas.ready = true;
    }

    /**
     * Returns false for a null or empty argument so callers like runEvent can tell that nothing
     * was queued. With doUnshift, the whole queue is drained, the new entries appended, then the
     * old ones re-appended: a queue [A, B] plus [C] becomes [C, A, B].
     */
    public final boolean pushScript(Object[] args, boolean doUnshift) {
        if (args == null || args.length < 1) {
            return false;
        }
        Object[] entries = args;
        // A bare String[] is one entry, not a list of entries, so it is wrapped before the copy
        // loop.
        if (args instanceof String[]) {
            this.singleArgBuffer[0] = args;
            entries = this.singleArgBuffer;
        }
        Object[] prev = null;
        if (doUnshift && this.scriptStack.size > 0) {
            prev = new Object[this.scriptStack.size];
            for (int i = 0; i < prev.length; i++) {
                prev[i] = this.scriptStack.removeFirst();
            }
        }
        for (int i2 = 0; i2 < entries.length; i2++) {
            this.scriptStack.add(entries[i2]);
        }
        if (prev == null) {
            return true;
        }
        for (int i3 = 0; i3 < prev.length; i3++) {
            this.scriptStack.add((String[]) prev[i3]);
        }
        return true;
    }

    /**
     * Linear search by unitType; returns the first match or -1, which every caller checks before
     * using the index.
     */
    private static int indexOfPlayer(Vector list, int unitType) {
        for (int i = 0; i < list.size(); i++) {
            if (((Fighter) list.elementAt(i)).unitType == unitType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Entries run in order until the queue is empty or a command that must wait returns; commands
     * that return leave the rest queued for a later tick.
     */
    private void runScript() {
        while (this.scriptStack.size >= 1) {
            String[] entry = (String[]) this.scriptStack.removeFirst();
            // A true condition falls through to the command chain, where "if" matches nothing, so
            // the following entries run normally; "end" entries reached without skipping are
            // ignored.
            if (entry[0].equals("if")) {
                int depth = 1;
                if (!this.conditionEvaluator.evaluate(entry[1])) {
                    // skip to the matching "end", counting nested "if" blocks
                    do {
                        // Example: "if", "if", "end", "end" skips both nested ends, since depth
                        // goes 1, 2, 1, 0.
                        String[] skip = (String[]) this.scriptStack.removeFirst();
                        if (skip[0].equals("if")) {
                            depth++;
                        }
                        if (skip[0].equals("end")) {
                            depth--;
                        }
                        if (skip == null) {
                            break;
                        }
                    } while (depth != 0);
                    // A skipped block does not set scriptProgressed.
                    continue;
                }
            }
            if (!entry[0].equals("end")) {
                this.scriptProgressed = true;
                // "halt" drops every queued entry, not just the current block.
                if (entry[0].equals("halt")) {
                    this.scriptStack.clear();
                    return;
                }
                if (entry[0].equals("say")) {
                    // Dialogs return so the queue waits; speaker index -1 means no actor name.
                    showMessage(Integer.parseInt(entry[1]), entry[2], null, false);
                    return;
                } else if (entry[0].equals("choose")) {
                    showMessage(Integer.parseInt(entry[1]), entry[2], entry[3], false);
                    return;
                } else if (entry[0].equals("info")) {
                    showMessage(-1, entry[1], null, true);
                    return;
                } else if (entry[0].equals("fight")) {
                    startFight(entry);
                    return;
                } else if (entry[0].equals("trigger")) {
                    // The flag's script is appended behind what is already queued, so it runs
                    // after the rest of this script.
                    pushScript(DataStore.toggleFlag(Integer.parseInt(entry[1])), false);
                } else if (entry[0].equals("item")) {
                    int itemIndex = Integer.parseInt(entry[1]);
                    int qty = Integer.parseInt(entry[2]);
                    Item it = DataStore.getItem(itemIndex);
                    // Counts are capped at 9: with 7 held and a gain of 5, only 2 are added and a
                    // notice is shown, but the loop goes on.
                    if (it.count + qty > 9) {
                        qty = 9 - it.count;
                        showMessage(-1, "该物品已达上限", null, true);
                    }
                    DataStore.adjustItemCount(itemIndex, qty);
                } else if (entry[0].equals("money")) {
                    // Negative amounts spend money, and the total never goes below 0.
                    this.money += Integer.parseInt(entry[1]);
                    if (this.money < 0) {
                        this.money = 0;
                    }
                } else if (entry[0].equals("backward")) {
                    this.world.actorAt(0).reverse();
                    return;
                } else if (entry[0].equals("map")) {
                    this.world.setMapCell(Integer.parseInt(entry[1]), Integer.parseInt(entry[2]), Integer.parseInt(entry[3]), Integer.parseInt(entry[4]));
                } else if (entry[0].equals("random")) {
                    this.randomValue = GameUtil.randomBelow(Integer.parseInt(entry[1]));
                } else if (entry[0].equals("caction")) {
                    // The table is stored now and only reaches an actor when "saction" names this
                    // slot.
                    this.scratchSlots[Integer.parseInt(entry[1])] = GameUtil.parseTable(entry[2], '/', ',');
                } else if (entry[0].equals("saction")) {
                    this.world.actorAt(Integer.parseInt(entry[1])).actions = (Object[]) this.scratchSlots[Integer.parseInt(entry[2])];
                    return;
                } else if (entry[0].equals("cserial")) {
                    this.scratchSlots[Integer.parseInt(entry[1])] = new Record(GameUtil.parseTable(entry[2], '/', ','));
                } else if (entry[0].equals("sserial")) {
                    this.world.actorAt(Integer.parseInt(entry[1])).setRecord((Record) this.scratchSlots[Integer.parseInt(entry[2])]);
                    return;
                } else if (entry[0].equals("scenter")) {
                    this.world.followed = this.world.actorAt(Integer.parseInt(entry[1]));
                } else if (entry[0].equals("pcenter")) {
                    // Tile coordinates become pixels at 16 per tile, 8 in and 12 down: tile (3, 4)
                    // becomes (56, 76).
                    this.world.centerOn((Integer.parseInt(entry[1]) * 16) + 8, (Integer.parseInt(entry[2]) * 16) + 12, Integer.parseInt(entry[3]));
                    return;
                } else if (entry[0].equals("csprite")) {
                    createSprite(entry);
                } else if (entry[0].equals("dsprite")) {
                    this.world.removeSprite(Integer.parseInt(entry[1]));
                } else if (entry[0].equals("control")) {
                    this.world.actorAt(Integer.parseInt(entry[1])).setMover(DataStore.getScript(entry[2]));
                } else if (entry[0].equals("msprite")) {
                    this.world.actorAt(Integer.parseInt(entry[1])).setPosition(Integer.parseInt(entry[2]), Integer.parseInt(entry[3]), (byte) Integer.parseInt(entry[4]));
                } else if (entry[0].equals("aplayer")) {
                    int unit = Integer.parseInt(entry[1]);
                    // A unit is added only when it is in neither the party nor the bench, so
                    // duplicates are never created.
                    if (!(indexOfPlayer(this.activePlayers, unit) >= 0 || indexOfPlayer(this.benchPlayers, unit) >= 0)) {
                        this.activePlayers.addElement(new Fighter(unit, false));
                    }
                } else if (entry[0].equals("dplayer")) {
                    int index = indexOfPlayer(this.activePlayers, Integer.parseInt(entry[1]));
                    if (index >= 0) {
                        this.activePlayers.removeElementAt(index);
                    }
                } else if (entry[0].equals("fplayer")) {
                    // "fplayer" moves a unit from party to bench and "jplayer" moves it back;
                    // unknown units are ignored.
                    int unit = Integer.parseInt(entry[1]);
                    int index = indexOfPlayer(this.activePlayers, unit);
                    if (index >= 0) {
                        this.benchPlayers.addElement(this.activePlayers.elementAt(index));
                        this.activePlayers.removeElementAt(index);
                    }
                } else if (entry[0].equals("jplayer")) {
                    int unit = Integer.parseInt(entry[1]);
                    int index = indexOfPlayer(this.benchPlayers, unit);
                    if (index >= 0) {
                        this.activePlayers.addElement(this.benchPlayers.elementAt(index));
                        this.benchPlayers.removeElementAt(index);
                    }
                } else if (entry[0].equals("sanimation")) {
                    AnimationTable spriteSet = DataStore.getSpriteSet(entry[1]);
                    // An unknown sprite set name leaves both the actor and animationName
                    // unchanged.
                    if (spriteSet != null) {
                        this.world.actorAt(0).setAnimation(spriteSet);
                        this.animationName = entry[1];
                    }
                } else if (entry[0].equals("splayer")) {
                    this.playerSprite = new StringBuffer("sprite_").append(entry[1]).toString();
                    this.world.loadSprite(this.playerSprite);
                } else if (entry[0].equals("state")) {
                    setAllPlayerState(Integer.parseInt(entry[1]), Integer.parseInt(entry[2]));
                } else if (entry[0].equals("init")) {
                    loadResources();
                    return;
                } else if (entry[0].equals("stage")) {
                    switchLayer(Integer.parseInt(entry[1]), Integer.parseInt(entry[2]));
                } else if (entry[0].equals("scene")) {
                    loadScene(Integer.parseInt(entry[1]), Integer.parseInt(entry[2]), Integer.parseInt(entry[3]), Integer.parseInt(entry[4]));
                } else if (entry[0].equals("black")) {
                    // The queue stops here; paint counts blackoutFrames down and releases both
                    // counters when it ends.
                    this.blackoutFrames = Integer.parseInt(entry[1]);
                    this.blackoutText = entry;
                    this.blackoutDepth++;
                    this.blackoutLock++;
                    return;
                } else if (entry[0].equals("save")) {
                    // Save and load errors from script commands are not checked; their returned
                    // message is dropped.
                    saveGame(Integer.parseInt(entry[1]), null);
                } else if (entry[0].equals("load")) {
                    loadGame(Integer.parseInt(entry[1]), null);
                } else if (entry[0].equals("reset")) {
                    this.host.restartGame();
                    return;
                } else if (entry[0].equals("shop")) {
                    openShop(entry);
                    return;
                } else if (entry[0].equals("magic")) {
                    setEquipped(Integer.parseInt(entry[2]), entry[1].equals("1"), Integer.parseInt(entry[3]));
                } else if (entry[0].equals("equip")) {
                    int index = indexOfPlayer(this.activePlayers, Integer.parseInt(entry[1]));
                    if (index != -1) {
                        ((Fighter) this.activePlayers.elementAt(index)).setEquipped(DataStore.getItem(Integer.parseInt(entry[2])), true);
                    }
                } else if (entry[0].equals("psound")) {
                    MusicPlayer.getInstance().play(entry[1], Integer.parseInt(entry[2]));
                } else if (entry[0].equals("ssound")) {
                    MusicPlayer.getInstance().stop();
                } else if (entry[0].equals("csound")) {
                    MusicPlayer.getInstance().setVolume(Integer.parseInt(entry[1]));
                } else if (entry[0].equals("delay")) {
                    this.delayTicks = Integer.parseInt(entry[1]);
                    return;
                } else if (entry[0].equals("show")) {
                    this.world.actorAt(Integer.parseInt(entry[1])).visible = entry[2].equals("1");
                } else if (entry[0].equals("film")) {
                    this.flashing = entry[1].equals("1");
                } else if (entry[0].equals("movie")) {
                    this.movieMode = entry[1].equals("1");
                } else if (entry[0].endsWith("levelup")) {
                    int index = indexOfPlayer(this.activePlayers, Integer.parseInt(entry[1]));
                    if (index != -1) {
                        levelUpPlayer((Fighter) this.activePlayers.elementAt(index));
                    }
                } else if (entry[0].endsWith("push")) {
                    // The target moves one tile away from the hero, along x first when the two
                    // differ in x, and only if the new tile is walkable; if both stand on one tile
                    // it stays put.
                    Actor hero = this.world.actorAt(0);
                    Actor target = this.world.actorAt(Integer.parseInt(entry[1]));
                    int dstX = target.tileX;
                    int dstY = target.tileY;
                    if (hero.tileX < dstX) {
                        dstX++;
                    } else if (hero.tileX > dstX) {
                        dstX--;
                    } else if (hero.tileY < dstY) {
                        dstY++;
                    } else if (hero.tileY > dstY) {
                        dstY--;
                    }
                    if (GameUtil.isWalkable(target, dstX, dstY)) {
                        target.moveTo(dstX, dstY, target.direction);
                    }
                }
                // Checked after the command chain, so a "register" entry, which matches none of
                // the branches, still sends a registration.
                if (entry[0].equals("register")) {
                    sendRegistration(true);
                }
            }
        }
    }

    private void sendRegistration(boolean reward) {
        // The registered flag takes the send result; only a successful send with reward raises and
        // stores launchCount.
        this.registered = GameUtil.sendSms("sms://555000",
                new StringBuffer("<REGISTRATION_CODE>I")
                .append(localize("Game-Site")).append("I").append(localize("Game-Edition")).toString());
        if (this.registered && reward) {
            this.launchCount++;
            GameUtil.saveVerify(this.launchCount);
        }
    }

    /**
     * Equipping writes skillId into the first empty (zero) skill slot, or does nothing when all
     * are full; unequipping clears the first slot holding skillId.
     */
    public final void setEquipped(int unitType, boolean equip, int skillId) {
        int index = indexOfPlayer(this.activePlayers, unitType);
        if (index != -1) {
            Fighter player = (Fighter) this.activePlayers.elementAt(index);
            if (equip) {
                int slot = indexOfShort(player.skills, 0);
                if (slot >= 0) {
                    player.skills[slot] = (short) skillId;
                    return;
                }
                return;
            }
            int slot2 = indexOfShort(player.skills, skillId);
            if (slot2 >= 0) {
                player.skills[slot2] = 0;
            }
        }
    }

    /**
     * Returns the first index holding target, or -1.
     */
    private static int indexOfShort(short[] values, int target) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Entry layout: [1] fight type, [2] stage, [3] background suffix, [4] enemy count n, then n
     * enemy unit ids, then an optional dialog table; with n = 2 the ids are at 5 and 6 and the
     * table at 7.
     */
    private void startFight(String[] args) {
        this.fightType = Integer.parseInt(args[1]);
        this.fightStage = Integer.parseInt(args[2]);
        this.battleScreen.bgName = "effect_" + args[3];
        // Party members are added before the enemies, so they come first in the battle list.
        for (int i = 0; i < this.activePlayers.size(); i++) {
            this.battleScreen.addFighter((Fighter) this.activePlayers.elementAt(i));
        }
        int enemyCount = Integer.parseInt(args[4]);
        for (int i2 = 0; i2 < enemyCount; i2++) {
            this.battleScreen.addFighter(new Fighter(Integer.parseInt(args[i2 + 5]), true));
        }
        int idx = enemyCount + 5;
        if (args.length > idx) {
            // The first row of the parsed table goes to dialogLines and the optional second row to
            // postBattleLines.
            Object[] lines = GameUtil.parseTable(args[idx], '&', '@');
            String[] starts = (String[]) lines[0];
            for (int i3 = 0; i3 < starts.length; i3++) {
                this.battleScreen.dialogLines.add(starts[i3]);
            }
            if (lines.length > 1) {
                String[] ends = (String[]) lines[1];
                for (int i4 = 0; i4 < ends.length; i4++) {
                    this.battleScreen.postBattleLines.add(ends[i4]);
                }
            }
        }
        // Holds the queue for 14 ticks so the battle layer starts before any further script
        // entries run.
        this.delayTicks = 14;
        switchLayer(3, 0);
    }

    /**
     * Mode 0 lists the goods ids from index 2 onward: ["shop","0","4","9"] gives goods 4 and 9;
     * any other mode sets buying to false and keeps the previous goods list.
     */
    private void openShop(String[] args) {
        if (Integer.parseInt(args[1]) == 0) {
            this.shopPanel.buying = true;
            int[] ids = new int[(args.length - 2)];
            for (int i = 2; i < args.length; i++) {
                ids[i - 2] = Integer.parseInt(args[i]);
            }
            this.shopPanel.goodsIds = ids;
        } else {
            this.shopPanel.buying = false;
        }
        switchLayer(2, 0);
    }

    /**
     * For each party member, status 0 or more sets stat row 3, and -1 copies it from row 2 column
     * 3; fury acts the same on row 5 from row 4 column 3; other negatives leave a stat as it is.
     */
    public final void setAllPlayerState(int status, int fury) {
        for (int i = 0; i < this.activePlayers.size(); i++) {
            Fighter player = (Fighter) this.activePlayers.elementAt(i);
            if (status >= 0) {
                player.setStat(3, 0, status, true);
                if (status >= 0) {
                    player.fallen = false;
                } else {
                    player.fallen = true;
                }
            }
            if (status == -1) {
                player.setStat(3, 0, player.getStat(2, 3), true);
                player.fallen = false;
            }
            if (fury >= 0) {
                player.setStat(5, 0, fury, true);
            }
            if (fury == -1) {
                player.setStat(5, 0, player.getStat(4, 3), true);
            }
        }
    }

    /**
     * The scene's entry script is unshifted so it runs before anything already queued.
     */
    private void loadScene(int scene, int x, int y, int facing) {
        setLoading(true, 0);
        GameUtil.openResource("/scene.bin", scene);
        this.world.load(GameUtil.input, scene, x, y, facing);
        this.sceneFrozen = false;
        if (this.world.entryScript != null) {
            pushScript(this.world.entryScript, true);
        }
        GameUtil.input = null;
        System.gc();
        // Clearing key state keeps a key held during loading from acting in the new scene.
        KeyInput.reset();
        setLoading(false, 0);
    }

    /**
     * The current layer is told to leave before the new one enters, and mode is set before enter()
     * so the new layer sees it. Indices match the constructor: 0 scenes, 1 menu, 2 shop, 3 battle,
     * 4 world.
     */
    public final void switchLayer(int layer, int mode) {
        // The loading indicator follows the target layer's visible flag while it is entered.
        setLoading(this.layers[layer].visible, 0);
        if (this.activeLayer != -1) {
            this.layers[this.activeLayer].enter(false, mode);
        }
        this.layers[layer].mode = mode;
        this.layers[layer].enter(true, mode);
        this.activeLayer = layer;
        KeyInput.reset();
        setLoading(false, 0);
    }

    /**
     * Sprite entries read: [1]..[8] event id, name, x, y, direction, speed, ghost and visible
     * flags, [9] sprite set, [10] sprite name suffix, [11] mover script, [12] scratch slot holding
     * a Record, [13] frame delay, [14] scratch slot holding actor actions, and [15],[16] image
     * sizes. Both scratch slots must have been filled earlier by "cserial" and "caction".
     */
    private void createSprite(String[] args) {
        int eventId = Integer.parseInt(args[1]);
        String actorName = args[2];
        int x = Integer.parseInt(args[3]);
        int y = Integer.parseInt(args[4]);
        byte direction = (byte) Integer.parseInt(args[5]);
        byte speed = (byte) Integer.parseInt(args[6]);
        byte ignoresWalls = (byte) Integer.parseInt(args[7]);
        byte visible = (byte) Integer.parseInt(args[8]);
        AnimationTable animationTable = DataStore.getSpriteSet(args[9]);
        String name = new StringBuffer("sprite_").append(args[10]).toString();
        GridMover mover = DataStore.getScript(args[11]);
        Record record = (Record) this.scratchSlots[Integer.parseInt(args[12])];
        byte frameDelay = (byte) Integer.parseInt(args[13]);
        Object[] actions = (Object[]) this.scratchSlots[Integer.parseInt(args[14])];
        // The name is recorded in the world's sprite list before its image is loaded from
        // /sprite.bin with the sizes from [15] and [16].
        this.world.spriteNames.addElement(name);
        DataStore.loadResource("/sprite.bin", name, Integer.parseInt(args[15]), Integer.parseInt(args[16]));
        Actor actor = new Actor(eventId, actorName, x, y, direction, speed, ignoresWalls, visible, animationTable, name, mover, record, frameDelay, actions);
        this.world.addActor(actor);
    }

    /**
     * A non-negative index names the speaker by that actor's name. textPending is set here, but
     * tick() recomputes it from blackoutDepth alone.
     */
    public final void showMessage(int index, String text, String options, boolean wide) {
        this.textOverlay.show(index >= 0 ? this.world.actorAt(index).name : null, text, options, wide);
        this.textPending = true;
    }

    /**
     * With no stream, the game goes to record store "record"+slot after scene checks, and a
     * message string is returned on failure or null on success. With a stream, the same data is
     * written into it without checks or storing, and null is returned.
     */
    public final String saveGame(int slot, DataOutputStream stream) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(10240);
        DataOutputStream out = null;
        if (stream == null) {
            out = new DataOutputStream(baos);
        }
        Actor hero = this.world.actorAt(0);
        if (stream == null) {
            if (!this.world.canSave) {
                return "此场景不能";
            }
            // blockedTiles is a flat list of x, y pairs: six values mean three tiles where saving
            // is refused.
            for (int i = 0; i < this.world.blockedTiles.length / 2; i++) {
                if (hero.tileX == this.world.blockedTiles[i * 2] && hero.tileY == this.world.blockedTiles[(i * 2) + 1]) {
                    return "此位置不能";
                }
            }
            baos = new ByteArrayOutputStream(10240);
            out = new DataOutputStream(baos);
        } else {
            out = stream;
        }
        try {
            // Field order here must match loadGame exactly: each party's count, then each
            // fighter's unitType and data, flags, items, money and position.
            Vector[] parties = {this.activePlayers, this.benchPlayers};
            for (int i2 = 0; i2 < parties.length; i2++) {
                out.writeInt(parties[i2].size());
                for (int j = 0; j < parties[i2].size(); j++) {
                    Fighter fighter = (Fighter) parties[i2].elementAt(j);
                    out.writeInt(fighter.unitType);
                    fighter.save(out);
                }
            }
            DataStore.writeFlags(out, stream != null);
            DataStore.writeItemCounts(out);
            out.writeInt(this.money);
            out.writeUTF(this.animationName);
            out.writeUTF(this.playerSprite);
            out.writeByte(this.speedLevel);
            out.writeInt(this.world.sceneNumber);
            out.writeInt(hero.tileX);
            out.writeInt(hero.tileY);
            out.writeInt(hero.facing);
            out.writeInt(this.world.variant);
            if (stream != null) {
                return null;
            }
            byte[] data = baos.toByteArray();
            StringBuffer stringBuffer = new StringBuffer();
            boolean flag = GameUtil.saveStore(stringBuffer.append("record").append(slot).toString(), data, data.length);
            // The play time is recorded even when the store write failed.
            saveTimestamp(slot);
            if (flag) {
                return null;
            }
            return "文件错误";
        } catch (Exception e) {
            return "存档失败";
        }
    }

    /**
     * Reads the layout written by saveGame. Without a stream, it loads slot "record"+slot and then
     * rebuilds the world; with a stream, it only restores the fields and leaves sceneId to
     * sceneVariant for the caller.
     */
    public final String loadGame(int slot, DataInputStream stream) {
        try {
            DataInputStream in;
            if (stream != null) {
                in = stream;
            } else {
                StringBuffer stringBuffer = new StringBuffer();
                byte[] blob = GameUtil.loadStore(stringBuffer.append("record").append(slot).toString());
                if (blob == null || blob.length < 1) {
                    return "无效存档";
                }
                in = new DataInputStream(new ByteArrayInputStream(blob));
            }
            Vector[] parties = {this.activePlayers, this.benchPlayers};
            for (int i = 0; i < parties.length; i++) {
                int count = in.readInt();
                // Each list is emptied only after its count was read, so a read failure can leave
                // the party partly restored.
                parties[i].removeAllElements();
                for (int j = 0; j < count; j++) {
                    Fighter fighter = new Fighter(in.readInt(), false);
                    fighter.load(in);
                    parties[i].addElement(fighter);
                }
            }
            DataStore.readFlagStates(in, stream != null);
            DataStore.readItemCounts(in, stream != null);
            this.money = in.readInt();
            this.animationName = in.readUTF();
            this.playerSprite = in.readUTF();
            this.speedLevel = in.readByte();
            this.sceneId = in.readInt();
            this.sceneX = in.readInt();
            this.sceneY = in.readInt();
            this.sceneFacing = in.readInt();
            this.sceneVariant = in.readInt();
            if (stream == null) {
                // The world layer is entered before loadScene, and variant is set after it, so the
                // restored variant is the one in place once the scene is up.
                switchLayer(4, 0);
                loadScene(this.sceneId, this.sceneX, this.sceneY, this.sceneFacing);
                this.world.variant = this.sceneVariant;
                loadTimestamp(slot);
                return null;
            }
            return null;
        } catch (Exception e) {
            return "读档失败";
        }
    }

    /**
     * Stores elapsed time for the slot, marks the slot in index 0, and writes all four values as
     * longs to the "time" store; Math.abs keeps every stored value non-negative.
     */
    public final void saveTimestamp(int slot) {
        this.timestamps[slot] = GameUtil.getElapsedMillis();
        this.timestamps[0] = slot;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        try {
            for (int i = 0; i < this.timestamps.length; i++) {
                this.timestamps[i] = Math.abs(this.timestamps[i]);
                out.writeLong(this.timestamps[i]);
            }
        } catch (Exception e) {
        }
        byte[] data = baos.toByteArray();
        GameUtil.saveStore("time", data, data.length);
    }

    /**
     * A missing store leaves timestamps untouched. A short or bad store resets the timer offset to
     * 0. For slot 1 to 3, the timer resumes from that slot's saved time.
     */
    private void loadTimestamp(int slot) {
        byte[] buf = GameUtil.loadStore("time");
        if (buf != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            DataInputStream in = new DataInputStream(bais);
            try {
                for (int i = 0; i < this.timestamps.length; i++) {
                    this.timestamps[i] = in.readLong();
                }
            } catch (Exception e) {
                GameUtil.setTimerOffset(0L);
            }
            if (slot > 0) {
                GameUtil.setTimerOffset(this.timestamps[slot]);
            }
        }
    }

    /**
     * Only one action is applied until tick() clears actionLocked before running scripts. The
     * direction is cut to a byte, so only -128..127 survive.
     */
    public final void applyAction(int actorIndex, int direction) {
        if (!this.actionLocked) {
            this.actionLocked = true;
            Actor worldActor = this.world.actorAt(actorIndex);
            if (worldActor.actions != null && worldActor.actions.length > 0) {
                worldActor.setAction((byte) direction);
            }
        }
    }

    public final void stopWorld() {
        this.world.stop();
    }

    /**
     * Queues the script of flag id, as "trigger" does; with unshift it runs before what is
     * pending. When nothing is queued (a spent one-shot flag), the bump's action lock is
     * released at once, since no script run would release it.
     */
    public final void runEvent(int id, boolean unshift) {
        if (!pushScript(DataStore.toggleFlag(id), unshift)) {
            this.actionLocked = false;
        }
    }

    /**
     * The script bound to the grid cell runs at once, together with anything already queued; a
     * cell with no script queues nothing.
     */
    public final boolean handleTouch(int gridX, int gridY) {
        Object[] bound = this.world.findTouchScript(gridX, gridY);
        pushScript(bound, false);
        this.scriptProgressed = false;
        runScript();
        return this.scriptProgressed;
    }

    public final int getHeroState() {
        return this.world.actorAt(0).heroState;
    }

    public final void resumeWorld() {
        this.world.resume();
    }

    /**
     * Order matters: the delay is counted down before the queue check, the pause state follows the
     * blackout lock after scripts may have changed it, and layers update after both.
     */
    public final void tick() {
        // Recomputed every tick, so only a running blackout holds the queue back here.
        this.textPending = this.blackoutDepth > 0;
        if (this.delayTicks > 0) {
            this.delayTicks--;
        }
        if (!this.textPending && this.delayTicks == 0 && this.scriptStack.size > 0) {
            // Releasing the action lock just before scripts run lets one new action through per
            // script run.
            this.actionLocked = false;
            runScript();
        }
        if (this.blackoutLock > 0 && !this.sceneFrozen) {
            this.world.setPaused(true);
            this.sceneFrozen = true;
        }
        if (this.blackoutLock == 0 && this.sceneFrozen) {
            this.world.setPaused(false);
            this.sceneFrozen = false;
        }
        // Every active layer updates, not just the current one.
        for (int i = 0; i < this.layers.length; i++) {
            if (this.layers[i] != null && this.layers[i].active) {
                this.layers[i].update();
            }
        }
        this.textOverlay.update();
    }

    public final void paint(Graphics g) {
        // The screen is 176 by 220 pixels; every fill below is laid out in that space.
        g.setClip(0, 0, 176, 220);
        for (int i = 0; i < this.layers.length; i++) {
            if (this.layers[i] != null && this.layers[i].active) {
                this.layers[i].render(g);
            }
        }
        if (this.flashing) {
            this.flashLevel++;
        } else {
            this.flashLevel--;
        }
        // At level 7 the bars are 21 pixels high at top and bottom; they show only on the world
        // layer.
        this.flashLevel = GameUtil.clamp(this.flashLevel, 7);
        if (this.flashLevel > 0 && this.activeLayer == 4) {
            int barHeight = this.flashLevel * 3;
            g.setColor(0);
            g.fillRect(0, 0, 176, barHeight);
            g.fillRect(0, 220 - barHeight, 176, barHeight);
        }
        // Movie mode covers rows 0 to 61 and 158 to 219, leaving 96 rows in view.
        if (this.movieMode && this.activeLayer == 4) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 62);
            g.fillRect(0, 158, 176, 62);
        }
        this.textOverlay.paint(g);
        // The blackout is counted in painted frames, not ticks, and is drawn over the layers and
        // the text overlay.
        if (this.blackoutFrames > 0) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            g.setColor(16777215);
            // Lines are spaced 16 pixels but the block is centered as if 18: three lines give a
            // total of 54, so they start at y 83, 99 and 115.
            int totalHeight = 18 * (this.blackoutText.length - 2);
            for (int i2 = 2; i2 < this.blackoutText.length; i2++) {
                GameUtil.drawWrappedText(this.blackoutText[i2], 999, 0, 0, g, (176 - GameUtil.textWidth(this.blackoutText[i2])) / 2, ((220 - totalHeight) / 2) + ((i2 - 2) * 16));
            }
            this.blackoutFrames--;
            // When the count ends, both counters drop, so tick() lets scripts run and unpauses the
            // world.
            if (this.blackoutFrames <= 0) {
                this.blackoutDepth--;
                this.blackoutLock--;
                this.blackoutText = null;
            }
        }
    }

    public final String localize(String key) {
        return this.host.readProperty(key);
    }

    /**
     * Stat rows are updated in place and each stat row from 2 up gets its column 3 recomputed; the
     * level is read back after the first update.
     */
    private void levelUpPlayer(Fighter player) {
        player.setStat(0, 0, 1, false);
        player.setStat(1, 4, 0, true);
        player.setStat(1, 0, GameUtil.levelCost(player.getStat(0, 0)), true);
        int level = player.getStat(0, 0);
        int hpMax = player.getStat(2, 0);
        // Example with hpMax 100 and level 2: 100 + 300 / 60 + 1 = 106.
        player.setStat(2, 0, (hpMax + ((hpMax * (level + 1)) / (level * 30))) + 1, true);
        int mpMax = player.getStat(4, 0);
        player.setStat(4, 0, (mpMax + ((mpMax * (level + 1)) / (level * 28))) + 1, true);
        // Rows 6 to 10 grow by 2 or 3 percent plus a fixed step: 50 in row 6 becomes 51 + 2 = 53.
        player.setStat(6, 0, ((player.getStat(6, 0) * 103) / 100) + 2, true);
        player.setStat(7, 0, ((player.getStat(7, 0) * 103) / 100) + 1, true);
        player.setStat(8, 0, ((player.getStat(8, 0) * 103) / 100) + 1, true);
        player.setStat(9, 0, ((player.getStat(9, 0) * 102) / 100) + 1, true);
        player.setStat(10, 0, ((player.getStat(10, 0) * 103) / 100) + 1, true);
        for (int i = 2; i < player.stats.length; i++) {
            // Column 3 becomes (column 0 + column 1) * column 2 / 100: (100 + 20) * 90 / 100 =
            // 108.
            player.stats[i][3] = (player.stats[i][0] + player.stats[i][1]) * player.stats[i][2];
            player.stats[i][3] = player.stats[i][3] / 100;
        }
        player.setStat(3, 0, player.getStat(2, 3), true);
        player.setStat(5, 0, player.getStat(4, 3), true);
        player.fallen = false;
        // The tier table holds pairs of level and item index; every pair matching the new level
        // equips that item's id as a skill, so {5, 12, 10, 30} equips item 30's id at level 10.
        short[] tierData = GameConstants.tierTable[player.unitType];
        int currentLevel = player.getStat(0, 0);
        for (int i2 = 0; i2 < tierData.length; i2 += 2) {
            if (tierData[i2] == currentLevel) {
                setEquipped(player.unitType, true, DataStore.getItem(tierData[i2 + 1]).id);
            }
        }
    }
}
