/*
 * Drives the party menu, the shop, saving and continuing through the running MIDlet, and checks
 * equipment and stack rules directly on Fighter, Item and DataStore. One new game is started for
 * the class and the tests run in name order on that shared game. The b test saves slot 1 and
 * records savedMoney and savedHerbs. The c test relies on the inventory of the loaded save, and z
 * reloads slot 1 from the title and compares it with those fields. The helpers reach private
 * fields by reflection through Play and move menu cursors with key presses, so the field names and
 * the order of menu entries are bound to these tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Party menu, shop and continue through the running MIDlet, and the rules of
 * equipment, stacks, prices and saves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyMenuTest {

    /**
     * Both values are taken in b just before slot 1 is saved and are read again in z, which must
     * run after b; the z_ prefix keeps it last.
     */
    private static int savedMoney;
    private static int savedHerbs;

    @BeforeClass
    public static void launch() {
        Play.newGame();
    }

    /**
     * The panel is read from the engine on each call rather than cached.
     */
    private static InventoryScreen panel() {
        return (InventoryScreen) Play.get(Play.game(), "menuPanel");
    }

    private static NestedListView menu() {
        return (NestedListView) Play.get(panel(), "listView");
    }

    private static NestedListView shopMenu() {
        return (NestedListView) Play.get(Play.get(Play.game(), "shopPanel"), "menu");
    }

    /** Cancel in the world opens the party menu. */
    private static NestedListView openMenu() {
        // Settles first so that the soft key reaches the world; pressUntil repeats the key until
        // layer 1, the party menu, is active.
        Play.settleInWorld();
        Play.pressUntil(GameHarness.RIGHT_SOFT, "the party menu", () -> Play.layerActive(1));
        return menu();
    }

    private static void expectNotice(String text) {
        // Waits for the text to appear and then for the dialog to close by itself; a dialog that
        // waits for confirm would time out here.
        GameHarness.waitFor("the notice " + text, () -> Play.dialogOpen() && Play.dialogText().indexOf(text) >= 0);
        GameHarness.waitFor("the notice to close", () -> !Play.dialogOpen());
    }

    /** Confirms the lines before a choice, then answers it with option n. */
    private static void choose(int n) {
        // For up to 6 lines, waits until a line is fully revealed and waits for confirm. A plain
        // line is confirmed with FIRE; at a line with options, RIGHT is pressed n times before
        // FIRE and the method returns. For example, choose(1) after two lines presses FIRE, FIRE,
        // RIGHT, FIRE.
        Object dialog = Play.game().textOverlay;
        for (int i = 0; i < 6; i++) {
            GameHarness.waitFor("a line", () -> Play.dialogWaits()
                    && !((Boolean) Play.get(dialog, "revealing")).booleanValue());
            boolean choice = Play.get(dialog, "options") != null;
            if (choice) {
                GameHarness.press(GameHarness.RIGHT, n);
            }
            GameHarness.press(GameHarness.FIRE);
            if (choice) {
                return;
            }
        }
        throw new AssertionError("no choice");
    }

    @Test
    public void a_statusEquipItemAndMagicFromThePartyMenu() {
        // The staff is given so that its absence from the hero's weapon choices shows a real
        // filter.
        Play.run("item", "105", "1");
        Fighter hero = Play.member(1);
        Fighter mage = Play.member(3);
        NestedListView menu = openMenu();
        // status: switch member, scroll, back
        Play.pickAndConfirm(menu, 0);
        // getListAt(level) gives the id of the list shown, and each confirm is checked by that id.
        assertEquals(7, menu.getListAt(menu.level));
        GameHarness.press(GameHarness.RIGHT);
        // RIGHT moves to the second member and DOWN scrolls the status page; the soft key goes
        // back to level 0.
        assertEquals(1, Play.getInt(panel(), "statusIndex"));
        GameHarness.press(GameHarness.DOWN);
        assertTrue(Play.getInt(panel(), "statusScroll") > 0);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(0, menu.level);
        // equip the sword; the black mage's staff is not offered to the hero
        Play.pickAndConfirm(menu, 1);
        assertEquals(1, menu.getListAt(menu.level));
        Play.pickAndConfirm(menu, 0);
        Vector choices = (Vector) Play.get(panel(), "equipChoices");
        assertEquals(5, menu.getListAt(menu.level));
        // The sword, 101, is offered, but the staff, 105, is not, although both are held.
        assertTrue(Play.indexOf(choices, 101) > 0);
        assertEquals(-1, Play.indexOf(choices, 105));
        Play.pickAndConfirm(menu, Play.indexOf(choices, 101));
        assertEquals(101, hero.equipment[0]);
        assertEquals(1, DataStore.getItem(101).used);
        // The attack stat (6,3) goes from 24 to 32 with the sword and back to 24 once it is taken
        // off.
        assertEquals(32, hero.getStat(6, 3));
        // the worn sword is no longer a choice; the first entry takes it off
        assertEquals(1, menu.getListAt(menu.level));
        Play.pickAndConfirm(menu, 0);
        assertEquals(-1, Play.indexOf(choices, 101));
        Play.pickAndConfirm(menu, 0);
        assertEquals(0, hero.equipment[0]);
        assertEquals(0, DataStore.getItem(101).used);
        assertEquals(24, hero.getStat(6, 3));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(0, menu.level);
        // use a 药草 on the hero
        hero.setStat(3, 0, 50, true);
        int herbs = Play.count(1);
        Play.pickAndConfirm(menu, 2);
        Play.pickAndConfirm(menu, Play.indexOf((Vector) Play.get(panel(), "itemList"), 1));
        assertEquals(6, menu.getListAt(menu.level));
        Play.pickAndConfirm(menu, 0);
        assertEquals(100, hero.getStat(3, 0));
        assertEquals(herbs - 1, Play.count(1));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // the white mage casts 治愈术 on the hero
        Play.pickAndConfirm(menu, 3);
        // RIGHT switches the magic page to the second member, the mage, who casts skill 500: the
        // hero goes from 100 to 150 HP, and the mage's stat (5,0) falls from 70 to 64.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, Play.getInt(panel(), "magicIndex"));
        Play.pickAndConfirm(menu, Play.indexOf((Vector) Play.get(panel(), "skillList"), 500));
        assertEquals(6, menu.getListAt(menu.level));
        Play.pickAndConfirm(menu, 0);
        assertEquals(150, hero.getStat(3, 0));
        assertEquals(70 - 6, mage.getStat(5, 0));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // The first soft key closes the magic page and the second closes the menu, giving back the
        // world layer.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the world", () -> Play.layerActive(4));
    }

    private static void saveFromMenu(int slot) {
        NestedListView menu = openMenu();
        // Entry 4 opens the slot list (id 4), where slot n sits at index n - 1.
        Play.pickAndConfirm(menu, 4);
        assertEquals(4, menu.getListAt(menu.level));
        Play.pickAndConfirm(menu, slot - 1);
    }

    @Test
    public void b_saveRefusedOnNoSaveTileAndSceneThenSavedAndLoaded() {
        GameEngine game = Play.game();
        // the no-save tile of the village
        Play.run("msprite", "0", "2", "2", "2");
        saveFromMenu(1);
        expectNotice("此位置不能");
        assertNull(GameUtil.loadStore("record1"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // the cave allows no saving at all
        Play.run("scene", "1", "5", "2", "2");
        saveFromMenu(1);
        expectNotice("此场景不能");
        assertNull(GameUtil.loadStore("record1"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // back in the village: the sword worn, the gate lever pulled, then save to slot 1
        Play.run("scene", "0", "5", "10", "2");
        Play.run("equip", "1", "101");
        Play.run("trigger", "15");
        Play.settleInWorld();
        assertTrue(DataStore.isFlagSet(15));
        Fighter hero = Play.member(1);
        hero.setStat(3, 0, 77, true);
        savedMoney = game.money;
        savedHerbs = Play.count(1);
        saveFromMenu(1);
        expectNotice("成功");
        GameHarness.waitFor("the world", () -> Play.layerActive(4));
        assertNotNull(GameUtil.loadStore("record1"));
        assertEquals(1, game.timestamps[0]);
        // change everything, then load slot 1 from the menu
        Play.run("trigger", "15");
        Play.run("item", "103", "9");
        Play.run("equip", "1", "103");
        Play.run("msprite", "0", "9", "9", "2");
        Play.settleInWorld();
        assertFalse(DataStore.isFlagSet(15));
        game.money = 1;
        DataStore.adjustItemCount(1, -1);
        hero.setStat(3, 0, 5, true);
        NestedListView menu = openMenu();
        Play.pickAndConfirm(menu, 5);
        // slot 3 holds nothing
        Play.pickAndConfirm(menu, 2);
        expectNotice("无效存档");
        assertTrue(Play.layerActive(1));
        Play.pickAndConfirm(menu, 0);
        GameHarness.waitFor("the world", () -> Play.layerActive(4));
        Play.settleInWorld();
        // The member is looked up again after the load instead of reusing hero.
        Fighter loaded = Play.member(1);
        assertEquals(2, game.activePlayers.size());
        assertEquals(77, loaded.getStat(3, 0));
        assertEquals(101, loaded.equipment[0]);
        // The saved state has 101 worn, 102 in slot 2 and slot 3 empty; the gloves are gone
        // because they were given after the save, and the mage keeps 64 from the earlier cast.
        assertEquals(102, loaded.equipment[2]);
        assertEquals(0, loaded.equipment[3]);
        assertEquals(32, loaded.getStat(6, 3));
        assertEquals(1, DataStore.getItem(101).used);
        assertEquals(0, Play.count(103));
        assertEquals(64, Play.member(3).getStat(5, 0));
        assertEquals(savedMoney, game.money);
        assertEquals(savedHerbs, Play.count(1));
        assertTrue(DataStore.isFlagSet(15));
        assertEquals(0, game.world.sceneNumber);
        assertEquals(5, game.world.actorAt(0).tileX);
        assertEquals(10, game.world.actorAt(0).tileY);
    }

    @Test
    public void c_shopBuysWithinMoneyAndStackAndSellsUnwornAt70Percent() {
        GameEngine game = Play.game();
        Play.settleInWorld();
        // Flag 21 starts the shop talk; option 0 of its choice buys and option 1 sells.
        Play.run("trigger", "21");
        choose(0);
        GameHarness.waitFor("the shop", () -> Play.layerActive(2));
        NestedListView shop = shopMenu();
        // buy one 皮甲 (index 6 of the goods)
        int money = game.money;
        Play.pickAndConfirm(shop, 6);
        assertEquals(1, shop.getListAt(shop.level));
        Play.pickAndConfirm(shop, 0);
        // The 皮甲 costs 100, and the count of 102 becomes 2: the one worn from the save plus the
        // one just bought.
        assertEquals(money - 100, game.money);
        assertEquals(2, DataStore.getItem(102).count);
        // 皮手套 were owned only after the save that was loaded: none now, so one can be bought
        Play.pickAndConfirm(shop, 7);
        assertEquals(1, shop.getListAt(shop.level));
        Play.pickAndConfirm(shop, 0);
        // The gloves cost 60, so money drops by 160 in total.
        assertEquals(money - 160, game.money);
        assertEquals(1, Play.count(103));
        // refused: nine 药草 already
        DataStore.adjustItemCount(1, 9 - Play.count(1));
        Play.pickAndConfirm(shop, 0);
        expectNotice("已达该物品上限");
        assertEquals(0, shop.level);
        assertEquals(9, Play.count(1));
        // refused: not enough money for a 魔法水
        game.money = 39;
        Play.pickAndConfirm(shop, 1);
        expectNotice("银币不足");
        assertEquals(0, shop.level);
        assertEquals(39, game.money);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the world", () -> Play.layerActive(4));
        // sell: the worn sword and the worn 皮甲 are not offered; the spare 皮甲 is, at 70
        Play.run("trigger", "21");
        choose(1);
        GameHarness.waitFor("the shop", () -> Play.layerActive(2));
        GameHarness.pause(200);
        // In the sell mode, buyItems holds the sale list: the worn 101 and item 200 are left out,
        // while the spare 102 and the staff 105 are listed.
        Vector goods = (Vector) Play.get(Play.get(game, "shopPanel"), "buyItems");
        assertEquals(-1, Play.indexOf(goods, 101));
        assertTrue(Play.indexOf(goods, 102) >= 0);
        assertTrue(Play.indexOf(goods, 105) >= 0);
        assertEquals(-1, Play.indexOf(goods, 200));
        Play.pickAndConfirm(shop, Play.indexOf(goods, 102));
        Play.pickAndConfirm(shop, 0);
        // The 皮甲 bought at 100 sells for 70, and with only the worn one left, 102 drops out of the
        // list.
        assertEquals(39 + 70, game.money);
        assertEquals(1, DataStore.getItem(102).count);
        assertEquals(-1, Play.indexOf(goods, 102));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the world", () -> Play.layerActive(4));
    }

    @Test
    public void d_equipSwapsTheSlotAndTakingOffTrimsHp() {
        // The fighter is built outside the party, so these checks leave the game's party
        // untouched.
        Fighter hero = new Fighter(1, false);
        Item sword = DataStore.getItem(101);
        Item staff = DataStore.getItem(105);
        int swordUsed = sword.used;
        // a second weapon replaces the first in slot 0
        hero.setEquipped(sword, true);
        assertEquals(swordUsed + 1, sword.used);
        // Equipping the staff in slot 0 replaces the sword and restores sword.used; the staff
        // raises stat (7,3) from 8 to 18.
        hero.setEquipped(staff, true);
        assertEquals(105, hero.equipment[0]);
        assertEquals(swordUsed, sword.used);
        assertEquals(1, staff.used);
        assertEquals(24, hero.getStat(6, 3));
        assertEquals(18, hero.getStat(7, 3));
        hero.setEquipped(staff, false);
        assertEquals(0, hero.equipment[0]);
        assertEquals(8, hero.getStat(7, 3));
        // taking off a max-HP bonus trims HP to the new maximum
        Item ring = new Item(999, (byte) 14, "r", "", (short) 0, new short[] {0, 0, 1, 2, 1, 50}, null);
        // The ring raises max HP (2,3) from 150 to 200; with HP at 190, taking it off trims HP to
        // the new maximum of 150.
        hero.setEquipped(ring, true);
        assertEquals(200, hero.getStat(2, 3));
        hero.setStat(3, 0, 190, true);
        hero.setEquipped(ring, false);
        assertEquals(150, hero.getStat(2, 3));
        assertEquals(150, hero.getStat(3, 0));
    }

    @Test
    public void e_itemCommandStopsAtNine() {
        Play.settleInWorld();
        // Asking for 20 of item 2 stops at 9 and shows the limit notice.
        Play.run("item", "2", "20");
        expectNotice("该物品已达上限");
        assertEquals(9, Play.count(2));
    }

    @Test
    public void z_exitToTitleThenContinueLoadsTheSlot() {
        NestedListView menu = openMenu();
        // Entry 6 opens list 8; index 1 returns to level 0, while index 0 exits to the title.
        Play.pickAndConfirm(menu, 6);
        assertEquals(8, menu.getListAt(menu.level));
        Play.pickAndConfirm(menu, 1);
        assertEquals(0, menu.level);
        Play.pickAndConfirm(menu, 6);
        Play.pickAndConfirm(menu, 0);
        GameHarness.waitFor("the title menu", () -> GameHarness.scene() instanceof MenuScreen);
        GameHarness.pause(300);
        // "继续游戏" is preselected: slot 1 is listed with its play time
        NestedListView title = (NestedListView) Play.get(GameHarness.scene(), "menu");
        // The title's preselected entry 1 (continue) must come up before FIRE opens the slot list
        // at level 1.
        GameHarness.waitFor("continue preselected", () -> title.getIndexAt(0) == 1);
        Play.pressUntil(GameHarness.FIRE, "the slot list", () -> title.level == 1);
        assertEquals(1, title.getListAt(1));
        assertEquals(0, title.getIndexAt(1));
        assertTrue(Play.game().timestamps[1] > 0);
        // Slot 2 is empty and gives a notice; slot 1 then loads the state saved in b, not the
        // money spent in c.
        Play.pickAndConfirm(title, 1);
        expectNotice("无效存档");
        Play.pickAndConfirm(title, 0);
        GameHarness.waitFor("the world", () -> Play.layerActive(4));
        Play.settleInWorld();
        GameEngine game = Play.game();
        assertEquals(0, game.world.sceneNumber);
        assertEquals(savedMoney, game.money);
        assertEquals(2, game.activePlayers.size());
        assertEquals(77, Play.member(1).getStat(3, 0));
        assertEquals(101, Play.member(1).equipment[0]);
        assertEquals(savedHerbs, Play.count(1));
    }
}
