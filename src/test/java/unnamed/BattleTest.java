/*
 * Drives battles through the running game and checks the battle rules underneath them. Tests a, b
 * and z start fights with "fight" scripts, then loop through nextCommand. That loop confirms
 * dialogs and banners, recording each in seen, until a party member's command turn comes up.
 * Commands are entered with menu picks or quick keys, and the tests then assert HP, MP,
 * experience, money and items. Tests c to f build Fighter and BattleScreen objects directly,
 * calling their methods through Play.call. The game from launch and the seen list carry over
 * between tests, which run in name order so that z, ending at the title menu, runs last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battle through the running MIDlet, and the battle rules it rests on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    /**
     * Every banner, dialog text and banner line that nextCommand saw, kept across all tests;
     * seenLine searches all of it, so a line shown in an earlier test also passes a later check.
     */
    private static final Vector seen = new Vector();

    @BeforeClass
    public static void launch() {
        // One new game for the whole class; every test runs in it.
        Play.newGame();
    }

    private static BattleScreen battle() {
        return (BattleScreen) Play.get(Play.game(), "battleScreen");
    }

    private static NestedListView menu() {
        return (NestedListView) Play.get(battle(), "menu");
    }

    private static Record banners() {
        return (Record) Play.get(battle(), "bannerLines");
    }

    private static Fighter enemy(int unit) {
        Record fighters = (Record) Play.get(battle(), "fighters");
        for (int i = 0; i < fighters.size; i++) {
            Fighter f = (Fighter) fighters.get(i);
            // A negative unit changes every fighter of both sides and returns null, so callers use
            // enemy(-1) only for this side effect; otherwise the first enemy of that unit type is
            // returned.
            if (unit < 0) {
                // no dodges, no critical hits: every hit is the plain formula
                f.stats[11][3] = 0;
                f.stats[12][3] = -1;
            } else if (f.isEnemy && f.unitType == unit) {
                return f;
            }
        }
        return null;
    }

    /**
     * Confirms lines and banners (remembering them) until a party member waits for a command;
     * null once the battle layer has closed.
     */
    private static Fighter nextCommand() {
        // Gives up after 30 seconds with an AssertionError rather than waiting forever.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Layer 3 closing means the fight is over (victory, flight or defeat), which callers
            // assert as null.
            if (!Play.layerActive(3)) {
                return null;
            }
            Record lines = banners();
            String shown = (String) Play.get(battle(), "banner");
            // A banner is stored only when it differs from the last stored entry, so one banner
            // held over many polls is recorded once.
            if (shown != null && (seen.isEmpty() || !shown.equals(seen.lastElement()))) {
                seen.addElement(shown);
            }
            // While a dialog waits or banner lines are queued, what is visible is recorded (at
            // most four queued lines per pass) and FIRE advances it.
            if (Play.dialogWaits() || lines.size > 0) {
                if (Play.dialogOpen()) {
                    seen.addElement(Play.dialogText());
                }
                for (int i = 0; i < 4 && i < lines.size; i++) {
                    seen.addElement(lines.get(i));
                }
                GameHarness.press(GameHarness.FIRE);
                continue;
            }
            Fighter actor = (Fighter) Play.get(battle(), "actingFighter");
            // A party member's turn counts only once nothing is still playing: phase 0, no banner
            // timer, no floating texts and command mode 0.
            if (actor != null && !actor.isEnemy && Play.getInt(battle(), "phase") == 0
                    && Play.getInt(battle(), "bannerTimer") == 0
                    && ((Record) Play.get(battle(), "floatingTexts")).size == 0
                    && Play.getInt(battle(), "commandMode") == 0) {
                GameHarness.pause(100);
                return actor;
            }
            GameHarness.pause(40);
        }
        throw new AssertionError("no command turn");
    }

    private static void seenLine(String line) {
        for (int i = 0; i < seen.size(); i++) {
            // A substring match, unlike recorded below, which needs the whole text.
            if (((String) seen.elementAt(i)).indexOf(line) >= 0) {
                return;
            }
        }
        throw new AssertionError("not shown: " + line + " in " + seen);
    }

    @Test
    public void a_fightWithLinesMenusEnemyTurnsQuickAttackAndVictory() {
        GameEngine game = Play.game();
        // One item 4 (大药草) for the item turn below; using it leaves the count at 0.
        Play.run("item", "4", "1");
        // The "2" is followed by the two enemy unit types, 10 and 11; '&' splits the opening line
        // from the one shown after victory, both checked with seenLine.
        Play.run("fight", "1", "1", "20", "2", "10", "11", "史莱姆和哥布林挡住了去路！&总算结束了。");
        GameHarness.waitFor("the battle", () -> Play.layerActive(3));
        // Without dodges or critical hits, each damage value below follows the plain formula.
        enemy(-1);
        Fighter hero = Play.member(1);
        Fighter mage = Play.member(3);
        Fighter slime = enemy(10);
        Fighter goblin = enemy(11);
        // Below the 150 maximum, so the mage's heal has room to show.
        hero.setStat(3, 0, 100, true);
        int money = game.money;
        int herbs = Play.count(1);
        NestedListView menu = menu();

        // the hero is fastest: attack, one target (the slime)
        assertSame(hero, nextCommand());
        seenLine("史莱姆和哥布林挡住了去路");
        seenLine("史莱姆出现了");
        Play.pickAndConfirm(menu, 0);
        assertEquals(3, menu.getListAt(menu.level));
        Play.pickAndConfirm(menu, 0);
        // then the white mage: magic, 治愈术 on the hero
        assertSame(mage, nextCommand());
        // The hero's hit: (24 attack - 6 defence) * 11 / 10 = 19.8, kept as 19.
        assertEquals(60 - 19, slime.getStat(3, 0));
        assertEquals(80, goblin.getStat(3, 0));
        Play.pickAndConfirm(menu, 1);
        assertEquals(1, menu.getListAt(menu.level));
        Play.pickAndConfirm(menu, 0);
        assertEquals(3, menu.getListAt(menu.level));
        Play.pickAndConfirm(menu, 0);
        // the goblin and the slime take their turns on the party
        assertSame(hero, nextCommand());
        seenLine("勇者生命+50");
        // The heal cost the mage 6 MP.
        assertEquals(70 - 6, mage.getStat(5, 0));
        int heroHp = hero.getStat(3, 0);
        int mageHp = mage.getStat(3, 0);
        assertTrue("enemies hit", heroHp < 150 || mageHp < 110);
        // item: 大药草 heals the whole side
        Play.pickAndConfirm(menu, 2);
        Play.pickAndConfirm(menu, Play.indexOf((Vector) Play.get(battle(), "itemList"), 4));
        // An expanded level means the whole side is selected; FIRE confirms it.
        assertTrue("whole side targeted", menu.isExpanded(menu.level));
        GameHarness.press(GameHarness.FIRE);
        assertSame(mage, nextCommand());
        // 大药草 adds 30 to each member, capped at the maxima of 150 and 110.
        assertEquals(Math.min(150, heroHp + 30), hero.getStat(3, 0));
        assertEquals(Math.min(110, mageHp + 30), mage.getStat(3, 0));
        assertEquals(0, Play.count(4));
        // quick attack (key 7): every turn attacks the first enemy until the fight is won
        hero.stats[6][3] = 200;
        GameHarness.press('7');
        assertNull(nextCommand());
        seenLine("总算结束了");
        seenLine("敌人全灭，战斗胜利");
        seenLine("获得经验170点");
        seenLine("勇者(等级提升");
        seenLine("习得(猛击");
        seenLine("获得银币55枚");
        seenLine("获得(药草");
        Play.settleInWorld();
        // 1 after victory; the flight and defeat tests see 0.
        assertEquals(1, game.battleResult);
        assertEquals(money + 55, game.money);
        assertEquals(herbs + 1, Play.count(1));
        // 120 exp took the hero from level 2 to 3; 50 are left towards the next 210
        assertEquals(3, hero.getStat(0, 0));
        assertEquals(50, hero.getStat(1, 4));
        assertEquals(210, hero.getStat(1, 0));
        // After the level-up, the new maximum is 157 and HP is filled up to it.
        assertEquals(157, hero.getStat(2, 3));
        assertEquals(157, hero.getStat(3, 0));
        assertEquals(26, hero.getStat(6, 3));
        assertTrue(Play.indexOf(hero.skills, 523) >= 0);
        // the white mage needs 600 at level 6
        assertEquals(6, mage.getStat(0, 0));
        assertEquals(170, mage.getStat(1, 4));
    }

    @Test
    public void b_failedFleeLosesTheTurnAndQuickFleeLeaves() {
        GameEngine game = Play.game();
        // Set to 1 first, so the 0 checked at the end must come from the flight.
        game.battleResult = 1;
        Play.run("fight", "1", "0", "20", "1", "11");
        GameHarness.waitFor("the battle", () -> Play.layerActive(3));
        Fighter hero = Play.member(1);
        Fighter mage = Play.member(3);
        int exp = hero.getStat(1, 4);
        assertSame(hero, nextCommand());
        // With 0, the hero's flee fails and the turn passes to the mage; the mage's 100 lets quick
        // flee (key 9) succeed.
        hero.stats[13][3] = 0;
        mage.stats[13][3] = 100;
        // Entry 3 of the command menu is flee.
        Play.pickAndConfirm(menu(), 3);
        assertSame(mage, nextCommand());
        seenLine("逃跑失败");
        GameHarness.press('9');
        assertNull(nextCommand());
        seenLine("逃离战斗");
        Play.settleInWorld();
        assertEquals(0, game.battleResult);
        // no experience for a fight left
        assertEquals(exp, hero.getStat(1, 4));
    }

    @Test
    public void c_attackDamageCriticalFloorAndBuffs() {
        Fighter hero = new Fighter(1, false);
        Fighter slime = new Fighter(10, true);
        // (24 attack - 6 defence) * 11 / 10
        slime.attack(hero, 1);
        assertEquals(-19, slime.lastDamage);
        assertEquals(41, slime.getStat(3, 0));
        // a player's critical hit counts three times; HP stops at 0
        slime.attack(hero, 3);
        assertEquals(-41, slime.lastDamage);
        assertEquals(0, slime.getStat(3, 0));
        // attack below defence still hurts 1 to 3
        Fighter tough = new Fighter(1, false);
        tough.stats[8][3] = 40;
        tough.attack(new Fighter(10, true), 1);
        assertTrue(tough.lastDamage <= -1 && tough.lastDamage >= -3);
        // +50 % attack for two turns, then +10 flat, then nothing
        hero.buffs[6] = new int[] {2, 50, 2};
        Fighter target = new Fighter(10, true);
        target.attack(hero, 1);
        assertEquals(-33, target.lastDamage);
        hero.updateBuffs(false);
        assertEquals(36, hero.getBuffedStat(6));
        hero.updateBuffs(false);
        assertEquals(24, hero.getBuffedStat(6));
        hero.buffs[6] = new int[] {1, 10, 3};
        assertEquals(34, hero.getBuffedStat(6));
        hero.updateBuffs(true);
        assertEquals(24, hero.getBuffedStat(6));
    }

    @Test
    public void d_healingMagicDamageReviveAndBuffSkills() {
        Fighter hero = new Fighter(1, false);
        Fighter mage = new Fighter(3, false);
        Fighter blackMage = new Fighter(2, false);
        hero.setStat(3, 0, 40, true);
        // The first heal of 60 fits under the 150 maximum; the second is cut to the 50 still
        // missing.
        hero.applyItemEffects(mage, DataStore.getItem(500));
        assertEquals(60, hero.lastDamage);
        assertEquals(100, hero.getStat(3, 0));
        hero.applyItemEffects(mage, DataStore.getItem(500));
        assertEquals(50, hero.lastDamage);
        assertEquals(150, hero.getStat(3, 0));
        // a heal by % of the maximum: 10 % of 150
        hero.setStat(3, 0, 40, true);
        hero.applyItemEffects(mage, new Item(0, (byte) 20, "", "", (short) 0, new short[] {20, 7, 6, 0, 2, 10, 1, 0}, null));
        assertEquals(15, hero.lastDamage);
        // 火球: (26 m.atk * 100 * 120 / 100 - 4 m.def * 144) / 100
        Fighter slime = new Fighter(10, true);
        // 26 * 100 * 120 / 100 = 3120, minus 4 * 144 = 576, gives 2544; / 100 = 25, and 60 - 25
        // leaves 35.
        slime.applyItemEffects(blackMage, DataStore.getItem(516));
        assertEquals(-25, slime.lastDamage);
        assertEquals(35, slime.getStat(3, 0));
        // 50 % weakness to fire adds half
        Fighter weak = new Fighter(10, true);
        weak.stats[14][3] = 50;
        weak.applyItemEffects(blackMage, DataStore.getItem(516));
        // 25 plus half of it, 12, makes 37.
        assertEquals(-37, weak.lastDamage);
        // 复活术 brings a fallen member back with 50
        hero.setStat(3, 0, 0, true);
        hero.fallen = true;
        hero.applyItemEffects(mage, DataStore.getItem(529));
        assertFalse(hero.fallen);
        assertEquals(50, hero.getStat(3, 0));
        // 守护: +20 % defence for three turns
        hero.applyItemEffects(mage, DataStore.getItem(507));
        // Defence 12 * 120 / 100 = 14.4, kept as 14.
        assertEquals(14, hero.getBuffedStat(8));
        // consumables: 药草 +50, 魔法水 +20 MP up to the maximum, 复活草 revives
        hero.useItem(DataStore.getItem(1));
        assertEquals(100, hero.getStat(3, 0));
        hero.setStat(5, 0, 5, true);
        // From 5 MP, 20 is added but capped at the maximum of 20, so lastHeal is the 15 actually
        // gained.
        hero.useItem(DataStore.getItem(2));
        assertEquals(20, hero.getStat(5, 0));
        assertEquals(15, hero.lastHeal);
        hero.setStat(3, 0, 0, true);
        hero.fallen = true;
        hero.useItem(DataStore.getItem(3));
        assertFalse(hero.fallen);
        assertEquals(50, hero.getStat(3, 0));
    }

    @Test
    public void e_enemyTurnFollowsItsScriptAndNeedsMagicPoints() throws Exception {
        // A screen outside the running battle, whose takeTurn is called directly on the slime.
        BattleScreen b = new BattleScreen(Play.game());
        Fighter hero = new Fighter(1, false);
        Fighter slime = new Fighter(10, true);
        b.addFighter(hero);
        b.addFighter(slime);
        Class[] types = {Fighter.class};
        // the hero never dodges, so each attack goes on to its hit (phase 1)
        hero.stats[12][3] = -1;
        // "0,0,516": the third action is the fireball, then the script starts over
        slime.scriptCursor = 2;
        Play.call(b, "takeTurn", types, new Object[] {slime});
        // Phase 2 follows a skill (516) and phase 1 a plain attack.
        assertEquals(2, Play.getInt(b, "phase"));
        assertEquals(516, Play.getInt(b, "actionId"));
        // Taking the last entry wraps the cursor to 0, so the next call attacks.
        assertEquals(0, slime.scriptCursor);
        assertSame(hero, ((Vector) Play.get(b, "selectedTargets")).elementAt(0));
        Play.call(b, "takeTurn", types, new Object[] {slime});
        assertEquals(1, Play.getInt(b, "phase"));
        // with less MP than the fireball costs, the slime attacks instead
        slime.scriptCursor = 2;
        slime.setStat(5, 0, 7, true);
        Play.call(b, "takeTurn", types, new Object[] {slime});
        // 7 MP is too little for the fireball, so the turn falls back to an attack.
        assertEquals(1, Play.getInt(b, "phase"));
        // "-2,516,516,0": the block picks one of its two entries, then the cursor is past it
        slime.skills = new short[] {-2, 516, 516, 0};
        slime.scriptCursor = 0;
        slime.setStat(5, 0, 30, true);
        Play.call(b, "takeTurn", types, new Object[] {slime});
        assertEquals(516, Play.getInt(b, "actionId"));
        assertEquals(3, slime.scriptCursor);
    }

    private static boolean recorded(Record r, String text) {
        for (int i = 0; i < r.size; i++) {
            // Whole-text equality, unlike seenLine's substring search.
            if (text.equals(r.get(i))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void f_dodgeEndsTheAttackAndCriticalHitsMultiply() throws Exception {
        BattleScreen b = new BattleScreen(Play.game());
        Fighter hero = new Fighter(1, false);
        Fighter slime = new Fighter(10, true);
        b.addFighter(hero);
        b.addFighter(slime);
        Class[] types = {int.class, int.class, boolean.class, int.class};
        Record texts = (Record) Play.get(b, "floatingTexts");
        int[] hitTypes = (int[]) Play.get(b, "hitTypes");
        // With both critical chance and dodge at 100, the dodge still ends the attack: phase 0 and
        // the slime's HP unchanged.
        hero.stats[11][3] = 100;
        slime.stats[12][3] = 100;
        Play.set(b, "actingFighter", hero);
        Play.call(b, "startAction", types, new Object[] {1, slime.battleId, false, 0});
        assertTrue(recorded(texts, "史莱姆躲过攻击"));
        assertEquals(0, Play.getInt(b, "phase"));
        assertEquals(60, slime.getStat(3, 0));
        // a player's critical hit: three times (24 - 6) * 11 / 10
        slime.stats[12][3] = -1;
        Play.set(b, "actingFighter", hero);
        Play.set(b, "activeFighter", hero);
        Play.call(b, "startAction", types, new Object[] {1, slime.battleId, false, 0});
        assertEquals(1, Play.getInt(b, "phase"));
        // 3 marks a player's critical hit, the same value passed to attack in test c.
        assertEquals(3, hitTypes[0]);
        assertTrue(recorded(texts, "致命一击"));
        Play.call(b, "applyAttack", new Class[0], new Object[0]);
        // 3 * (24 - 6) * 11 / 10 = 59.4, kept as 59.
        assertEquals(60 - 59, slime.getStat(3, 0));
        // painted on the tick its hit starts
        DataStore.loadResource("/fighter.bin", slime.spriteName);
        slime.paint(Image.createImage(176, 220).getGraphics());
        // an enemy's critical hit: twice (18 - 12) * 11 / 10
        slime.stats[11][3] = 100;
        hero.stats[12][3] = -1;
        Play.set(b, "actingFighter", slime);
        Play.set(b, "activeFighter", slime);
        Play.call(b, "startAction", types, new Object[] {1, hero.battleId, false, 0});
        // 2 marks an enemy's critical hit.
        assertEquals(2, hitTypes[0]);
        Play.call(b, "applyAttack", new Class[0], new Object[0]);
        // 2 * (18 - 12) * 11 / 10 = 13.2, kept as 13.
        assertEquals(150 - 13, hero.getStat(3, 0));
    }

    @Test
    public void z_defeatShowsTheDefeatSceneThenTheTitle() {
        Play.run("fplayer", "3");
        Play.run("fight", "0", "1", "20", "1", "11");
        GameHarness.waitFor("the battle", () -> Play.layerActive(3));
        Fighter hero = Play.member(1);
        assertSame(hero, nextCommand());
        // no fleeing from this fight: the hero keeps the turn
        Play.pickAndConfirm(menu(), 3);
        assertSame(hero, Play.get(battle(), "actingFighter"));
        // Without dodges, the goblin's huge attack reaches the hero, left at 1 HP.
        enemy(-1);
        hero.setStat(3, 0, 1, true);
        enemy(11).stats[6][3] = 999;
        Play.pickAndConfirm(menu(), 0);
        Play.pickAndConfirm(menu(), 0);
        // Null here is the defeat closing the battle layer.
        assertNull(nextCommand());
        seenLine("勇者无法战斗");
        seenLine("我方全灭，战斗失败");
        GameHarness.waitFor("the defeat scene", () -> GameHarness.scene() instanceof BattleScene);
        assertEquals(0, Play.game().battleResult);
        // The defeat scene is held for 1300 ms before FIRE is pressed, and only then does the
        // title menu appear.
        GameHarness.pause(1300);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the title menu", () -> GameHarness.scene() instanceof MenuScreen);
    }
}
