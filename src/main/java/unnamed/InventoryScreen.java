/*
 * Runs the in-game menu: a main menu that opens party status, equipment, items, magic, save, load
 * and quit-confirm lists, all held as nine Vectors inside one NestedListView that tracks the open
 * level and selection. Each frame, update reads the action returned by the list view and switches
 * on which list is open at the current level. It refills the next list (equip slots, choices,
 * items, skills or targets) just before that list opens, so entries reflect current party and
 * inventory state. While painting, the list view calls back into drawOverlay, handleEvent,
 * notifyEvent and drawsLevel, which draw headers, row extras and the cached party overview around
 * the list boxes. Separate index fields remember the chosen party member for status, equipment and
 * magic, and these are only clamped, not reset, when the screen is shown again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class InventoryScreen extends GameScene {
   /**
    * Row labels for the status list; there are eleven of them, matching totalRows, and drawStatus
    * uses each row number directly as an index into this array.
    */
   private static final String[] statLabels = new String[]{"名　称", "职　业", "等　级", "经验值", "生命值", "魔法值", "物　攻", "魔　攻", "物　防", "魔　防", "速　度"};
   private Vector mainMenu = new Vector();
   private Vector statusList = new Vector();
   private Vector equipSlots = new Vector();
   private Vector itemList = new Vector();
   private Vector skillList = new Vector();
   private Vector saveSlots = new Vector();
   private Vector equipChoices = new Vector();
   private Vector targets = new Vector();
   private Vector confirmList = new Vector();
   /**
    * statusIndex, equipIndex and magicIndex index game.activePlayers, one per sub-screen, so each
    * sub-screen keeps its own member; itemCategory instead indexes itemCategories (0 to 2).
    */
   private int statusIndex;
   private int equipIndex;
   private int itemCategory;
   private int magicIndex;
   private NestedListView listView;
   /**
    * Item type groups per item tab and per equipment slot; equipCategories is indexed by the real
    * slot number 0 to 4, so slot 1 has an entry even though no row for it is listed.
    */
   private short[][] itemCategories;
   private short[][] equipCategories;
   private Item emptyItem;
   private Item unequipItem;
   private String[] slotNames;
   /**
    * Top status row shown, kept between 0 and totalRows - visibleRows, that is 0 to 3.
    */
   private int statusScroll;
   /**
    * scrollDir is the held direction this frame (-1, 0 or 1); scrollRepeat counts frames toward
    * the next scroll step.
    */
   private int scrollDir;
   private int scrollRepeat;
   /**
    * Set once the party overview has been drawn into the shared off-screen buffer. It is cleared
    * whenever another list is on top or the screen is shown, so the next main-menu frame redraws
    * the overview.
    */
   private boolean overviewDrawn;
   /**
    * Value returned by the last wrapped-text draw, used to send the description scroll back to 0
    * once listView.descScroll passes it.
    */
   private int descLength;
   /**
    * Real equipment index (0, 2, 3 or 4) of the slot whose choices are open.
    */
   private int equipSlot;
   /**
    * Status rows fit eight at a time out of eleven, which is what makes the scroll bar appear.
    */
   private int visibleRows = 8;
   private int totalRows = 11;

   public InventoryScreen(GameEngine engine) {
      super(engine);
      // list order: main menu, equip slots, items, magic, save slots, equip choices, targets, status, confirm
      Vector[] lists = new Vector[]{this.mainMenu, this.equipSlots, this.itemList, this.skillList, this.saveSlots, this.equipChoices, this.targets, this.statusList, this.confirmList};
      // One row of layout values per list, in the same order as lists, so adding a list means
      // adding a row here at the same position.
      short[][] layouts = new short[][]{
         {40, 7, 0, 1, 1, 4, 4},
         {168, 5, 2, 1, 0, -1, -1},
         {168, 6, 2, 1, 0, -1, -1},
         {168, 5, 2, 1, 0, -1, -1},
         {104, 3, 0, 1, 0, -1, -1},
         {168, 7, 2, 0, 0, -1, -1},
         {80, 4, 0, 0, 0, -1, -1},
         {0, 1, 0, 0, 0, -1, -1},
         {48, 2, 0, 0, 1, -1, -1}};
      this.listView = new NestedListView(lists, layouts);
      // Item tab 0 gathers types 0 to 3, tab 1 types 10 to 14 and tab 2 type 30; drawItemHeader
      // draws icons for exactly three tabs.
      this.itemCategories = new short[][]{{0, 1, 2, 3}, {10, 11, 12, 13, 14}, {30}};
      this.equipCategories = new short[][]{{10}, {11}, {12}, {13}, {14}};
      // These shared instances are placeholders. refreshEquipSlots sets nextList on emptyItem
      // every time it is used.
      this.emptyItem = new Item(0, (byte)0, "", "", (short)0, null, null);
      // notifyEvent recognises this entry by this exact name, so the text must stay the same in
      // both places.
      this.unequipItem = new Item(0, (byte)0, "卸下当前的装备", "", (short)0, null, null);
      this.slotNames = new String[]{"武器", "身体", "手部", "饰品"};
      this.overviewDrawn = false;
      this.descLength = 0;
      this.equipSlot = 0;
      // The int array pairs each entry with a list index from the order above: 属性 opens the status
      // list 7, 装备 opens 1, 物品 opens 2 and 魔法 opens 3. Both 存档 and 读档 open the save slots 4, and
      // 退出 opens the confirm list 8.
      GameUtil.fillList(this.mainMenu, new String[]{"属性", "装备", "物品", "魔法", "存档", "读档", "退出"}, null, new int[]{7, 1, 2, 3, 4, 4, 8});
      GameUtil.fillList(this.saveSlots, new String[]{"存档一", "存档二", "存档三"}, null, null);
      // The status list holds one blank entry with -1, so it leads nowhere; drawOverlay paints the
      // whole status page instead.
      GameUtil.fillList(this.statusList, new String[]{""}, null, new int[]{-1});
      GameUtil.fillList(this.confirmList, new String[]{"确定", "取消"}, null, null);
      this.listView.padding = 2;
      this.visible = false;
   }

   public final void onToggle(boolean shown) {
      if (shown) {
         // Resetting the list view returns to the main menu, and clearing overviewDrawn forces the
         // cached party overview to be redrawn with current stats.
         this.listView.reset();
         this.overviewDrawn = false;
         // The party may have shrunk since the screen was last shown, so each stored member index
         // is pulled back to the last member.
         int size = this.game.activePlayers.size();
         if(this.statusIndex >= size){this.statusIndex = size - 1;}
         if(this.equipIndex >= size){this.equipIndex = size - 1;}
         if(this.itemCategory >= size){this.itemCategory = size - 1;}
         if(this.magicIndex >= size){this.magicIndex = size - 1;}
      }
   }

   private void refreshEquipSlots(Fighter fighter) {
      this.equipSlots.removeAllElements();

      // With five slots, rows 0 to 3 come from slots 0, 2, 3 and 4, matching the four slotNames
      // and the row-to-slot mapping in update.
      for(int slot = 0; slot < fighter.equipment.length; ++slot) {
         // slot 1 is not listed
         if(slot != 1) {
            Item item = this.emptyItem;
            // Ids of 0 or below mean an empty slot, which uses the shared emptyItem.
            if(fighter.equipment[slot] > 0) {
               item = DataStore.getItem(fighter.equipment[slot]);
            }

            // Every row, filled or empty, opens the equip choice list (5); the value is set on the
            // item object itself, which may be shared by several rows.
            item.nextList = 5;
            this.equipSlots.addElement(item);
         }
      }
   }

   private void refreshItems(int category) {
      // Fills itemList with references to held items of the tab's types; each reference's id is
      // looked up again to read counts and type.
      DataStore.collectActiveItems(this.itemCategories[category], this.itemList, 6);

      for(int index = 0; index < this.itemList.size(); ++index) {
         Item item = DataStore.getItem(((ItemRef)this.itemList.elementAt(index)).id);
         // Items whose copies are all equipped are hidden. Types above 4 get nextList -1.
         if(item.count == item.used) {
            // Decrementing index after the removal keeps the loop from skipping the element that
            // slides into this position.
            this.itemList.removeElementAt(index--);
         } else if(item.type > 4) {
            // Those entries open no target list.
            item.nextList = -1;
         }
      }

   }

   private void refreshSkills(Fighter fighter) {
      // Fills skillList from the fighter's own skill ids.
      DataStore.markItems(fighter.skills, this.skillList, 6);

      for(int index = 0; index < this.skillList.size(); ++index) {
         Item item = DataStore.getItem(((ItemRef)this.skillList.elementAt(index)).id);
         // params[2] is the cost that update takes from stat 5, so skills costing more than the
         // fighter's current stat 5 are dropped; for example, a cost of 12 with 10 left hides the
         // skill.
         if(item.params[2] > fighter.getStat(5, 0)) {
            this.skillList.removeElementAt(index--);
         } else if(fighter.fallen || item.type > 23) {
            item.nextList = -1;
         }
      }

   }

   private void refreshEquipChoices(Fighter fighter, int slot) {
      DataStore.collectActiveItems(this.equipCategories[slot], this.equipChoices, -1);

      for(int index = 0; index < this.equipChoices.size(); ++index) {
         Item item = DataStore.getItem(((ItemRef)this.equipChoices.elementAt(index)).id);
         short requiredClass = item.params[1];
         // && binds tighter than ||, so an entry is dropped if its required class is set and
         // differs from fighter.classId, or if every copy is already equipped.
         if(requiredClass != 0 && requiredClass != fighter.classId || item.count == item.used) {
            this.equipChoices.removeElementAt(index--);
         }
      }

      // It is placed first after filtering, so row 0 is the unequip choice and update treats index
      // 0 as removing the current item.
      this.equipChoices.insertElementAt(this.unequipItem, 0);
   }

   private void refreshTargets(int mode) {
      // Rebuilt from activePlayers each time, so target rows follow party order minus the members
      // filtered out by mode.
      this.targets.removeAllElements();

      for(int index = 0; index < this.game.activePlayers.size(); ++index) {
         Fighter fighter = (Fighter)this.game.activePlayers.elementAt(index);
         // Mode 0 lists everyone, 1 only fighters with fallen false, 2 only those with fallen
         // true.
         if(mode == 0 || mode == 1 && !fighter.fallen || mode == 2 && fighter.fallen) {
            // Fighter rows lead nowhere; confirming one runs the effect in update case 6.
            fighter.nextList = -1;
            this.targets.addElement(fighter);
         }
      }
   }

   public final void update() {
      // Menu input waits while a text overlay, such as a save message, is still showing.
      if(this.game.textOverlay.isDismissed()){
         // handleInput moves the selection and returns an action code. In this method, 2 triggers
         // the selected entry and 3 at the main menu leaves the screen. list, index and selected
         // describe the current level after that move.
         int action = this.listView.handleInput();
         int list = this.listView.getListAt(this.listView.level);
         int index = this.listView.getIndexAt(this.listView.level);
         Object selected = this.listView.getSelected(this.listView.level);
         boolean changed;
         Item item;
         switch(list) {
         case 0:
            // Refills the list about to open so it shows current data; for example, index 1
            // rebuilds the slots of the member last viewed in equipment.
            if (action == 2) {
               switch(index) {
               case 1:
                  this.refreshEquipSlots((Fighter)this.game.activePlayers.elementAt(this.equipIndex));
                  break;
               case 2:
                  this.refreshItems(this.itemCategory);
                  break;
               case 3:
                  this.refreshSkills((Fighter)this.game.activePlayers.elementAt(this.magicIndex));
                  break;
               case 4:
               case 5:
                  // timestamps[0] is read as a 1-based slot number, the same numbering saveGame
                  // and loadGame use, and preselects that slot.
                  this.listView.setIndex(4, (int)this.game.timestamps[0] - 1);
                  break;
               default:
                  break;
               }
            }

            if (action == 3) {
               // Leaving the menu hands control to another layer and skips the rest of this frame.
               this.game.switchLayer(4, 0);
               return;
            }
            break;
         case 1:
            changed = false;
            // Keys 3 and 1 step to the previous and next party member with wrap-around; for
            // example, going back from 0 in a party of three lands on 2.
            if (KeyInput.isPressed(3)) {
               --this.equipIndex;
               if(this.equipIndex < 0){
                  this.equipIndex = this.game.activePlayers.size() - 1;
               }

               changed = true;
            } else if (KeyInput.isPressed(1)) {
               ++this.equipIndex;
               if(this.equipIndex >= this.game.activePlayers.size()){
                  this.equipIndex = 0;
               }

               changed = true;
            }
            if (changed){
               KeyInput.consume();
               // The slot rows are rebuilt for the newly chosen member.
               this.refreshEquipSlots((Fighter)this.game.activePlayers.elementAt(this.equipIndex));
            }
            if (action == 2) {
               // the slot list skips slot 1
               this.equipSlot = index == 0?0:index + 1;
               // The choice list is filled with equipable items for that slot before the list view
               // opens it.
               this.refreshEquipChoices((Fighter)this.game.activePlayers.elementAt(this.equipIndex), this.equipSlot);
               return;
            }
            break;
         case 2:
            changed = false;
            if (KeyInput.isPressed(3)) {
               --this.itemCategory;
               if(this.itemCategory < 0){
                  this.itemCategory = this.itemCategories.length - 1;
               }

               changed = true;
            } else if (KeyInput.isPressed(1)) {
               ++this.itemCategory;
               if(this.itemCategory >= this.itemCategories.length){
                  this.itemCategory = 0;
               }

               changed = true;
            }

            if (changed) {
               KeyInput.consume();
               // Changing tab resets the item selection to the first row, since the old index may
               // be past the end of the new list.
               this.listView.setIndex(list, 0);
               this.refreshItems(this.itemCategory);
            }

            if (action == 2) {
               item = (Item)selected;
               // Odd types act on every target, so the target level is marked expanded. Types with
               // type % 4 of 2 or 3 target fallen members, and the others target standing ones.
               // For example, type 3 hits every fallen member and type 0 hits one standing member.
               this.listView.setExpanded(this.listView.level + 1, item.type % 2 > 0);
               if(item.type % 4 > 1) {
                  this.refreshTargets(2);
                  return;
               }
               this.refreshTargets(1);
               return;
            }
            break;
         case 3:
            changed = false;
            if (KeyInput.isPressed(3)) {
               --this.magicIndex;
               if(this.magicIndex < 0){
                  this.magicIndex = this.game.activePlayers.size() - 1;
               }
               changed = true;
            } else if (KeyInput.isPressed(1)) {
               ++this.magicIndex;
               if(this.magicIndex >= this.game.activePlayers.size()) {
                  this.magicIndex = 0;
               }

               changed = true;
            }

            if (changed) {
               KeyInput.consume();
               // Switching member resets the skill selection to the first row, for the same reason
               // as switching item tabs.
               this.listView.setIndex(list, 0);
               this.refreshSkills((Fighter)this.game.activePlayers.elementAt(this.magicIndex));
            }

            if (action == 2) {
               item = (Item)selected;
               // Skills use the same type rules as items for choosing and expanding targets.
               this.listView.setExpanded(this.listView.level + 1, item.type % 2 > 0);
               if(item.type % 4 > 1) {
                  this.refreshTargets(2);
                  return;
               }
               this.refreshTargets(1);
               return;
            }
            break;
         case 4:
            if (action == 2) {
               // The parent main-menu row tells save (4) from load (5), since both open the same
               // slot list.
               if (this.listView.getIndexAt(this.listView.level - 1) == 4) {
                  String error;
                  // Slot numbers passed to saveGame and loadGame are 1-based; a null result means
                  // success, and any other string is the message shown.
                  if((error = this.game.saveGame(index + 1, null)) == null) {
                     this.game.showMessage(-1, "成功 site.example破解", null, true);
                     // After a successful save, a script command is queued behind the message.
                     this.game.pushScript(new String[]{"stage", "4", "0"}, true);
                     return;
                  }

                  this.game.showMessage(-1, error, null, true);
                  return;
               }

               String error;
               // A successful load shows nothing here and falls through to break.
               if((error = this.game.loadGame(index + 1, null)) != null) {
                  this.game.showMessage(-1, error, null, true);
                  return;
               }
            }
            break;
         case 5:
            // The member whose slots are being edited is the one chosen with equipIndex.
            Fighter fighter = (Fighter)this.game.activePlayers.elementAt(this.equipIndex);
            if (action == 2) {
               item = (Item)selected;
               // Row 0 is the unequip entry; it only removes something when the slot currently
               // holds an item id above 0.
               if(index > 0) {
                  fighter.setEquipped(item, true);
               } else if(fighter.equipment[this.equipSlot] > 0) {
                  fighter.setEquipped(DataStore.getItem(fighter.equipment[this.equipSlot]), false);
               }

               // Slots are rebuilt so the change shows, and delta = 1 is the same step the cancel
               // row of the confirm list takes.
               this.refreshEquipSlots(fighter);
               this.listView.delta = 1;
            }

            if (action == 3) {
               // Backing out also refreshes the slot rows.
               this.refreshEquipSlots(fighter);
               return;
            }
            break;
         case 6:
            if (action == 2) {
               int parentList = this.listView.getListAt(this.listView.level - 1);
               // The item or skill comes from the level below, since selected here is the target
               // fighter.
               item = (Item)this.listView.getSelected(this.listView.level - 1);
               // Parent list 2 means an item; any other parent here means a skill from list 3.
               if(parentList == 2) {
                  if(item.type % 2 > 0) {
                     for(int target = 0; target < this.targets.size(); ++target) {
                        ((Fighter)this.targets.elementAt(target)).useItem(item);
                     }
                  } else {
                     ((Fighter)selected).useItem(item);
                  }

                  // One copy is consumed per use however many targets were hit, then the tab is
                  // rebuilt so an item whose last copy was used disappears.
                  DataStore.adjustItemCount(item.id, -1);
                  this.refreshItems(this.itemCategory);
               } else {
                  Fighter caster = (Fighter)this.game.activePlayers.elementAt(this.magicIndex);
                  // The cost in params[2] is subtracted from the caster's stat 5 before effects
                  // are applied, and refreshSkills then hides skills the caster can no longer
                  // afford.
                  caster.setStat(5, 0, -item.params[2], false);
                  if(item.type % 2 > 0) {
                     for(int target = 0; target < this.targets.size(); ++target) {
                        ((Fighter)this.targets.elementAt(target)).applyItemEffects(caster, item);
                     }
                  } else {
                     ((Fighter)selected).applyItemEffects(caster, item);
                  }

                  this.refreshSkills(caster);
               }

               this.listView.delta = 1;
               return;
            }
            break;
         case 7:
            // Cycling members here refreshes no list, because drawStatus reads statusIndex
            // directly.
            if (KeyInput.isPressed(3)) {
               --this.statusIndex;
               if(this.statusIndex < 0) {
                  this.statusIndex = this.game.activePlayers.size() - 1;
               }

               KeyInput.consume();
            } else if (KeyInput.isPressed(1)) {
               ++this.statusIndex;
               if(this.statusIndex >= this.game.activePlayers.size()) {
                  this.statusIndex = 0;
               }

               KeyInput.consume();
            }

            // Key 0 scrolls up and key 2 scrolls down, one row per step.
            this.scrollDir = 0;
            if (KeyInput.isPressed(0)) {
               this.scrollDir = -1;
            } else if (KeyInput.isPressed(2)) {
               this.scrollDir = 1;
            }

            // holding the key scrolls once at once, then again after a short delay
            if (this.scrollDir != 0) {
               if (this.scrollRepeat == 0) {
                  this.scrollRepeat = 3;
               }

               this.scrollRepeat++;
            } else {
               this.scrollRepeat = 0;
            }

            // Tracing a held key: on the first frame scrollRepeat goes from 0 to 3 to 4, so the
            // view scrolls at once and the counter resets to 1. It then climbs 2, 3, 4, so later
            // steps come every third frame. Releasing the key resets the counter to 0.
            if (this.scrollRepeat > 3) {
               this.statusScroll += this.scrollDir;
               if(this.statusScroll < 0){
                  this.statusScroll = 0;
               }

               // The clamp keeps the last visible row at row 10 or above (11 - 8 = 3).
               if(this.statusScroll > this.totalRows - this.visibleRows) {
                  this.statusScroll = this.totalRows - this.visibleRows;
               }

               this.scrollRepeat = 1;
               return;
            }
            break;
         case 8:
            if (action == 2) {
               // Row 0 (确定) restarts the game through the host; row 1 steps back.
               if(index == 0) {
                  this.game.host.restartGame();
                  return;
               }

               this.listView.delta = 1;
            }
            break;
         default:
            break;
         }
      }
   }

   public final void render(Graphics g) {
      // Clears the whole 176 by 220 screen before the list view paints its levels.
      g.setClip(0, 0, 176, 220);
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
      this.listView.paint(this, g);
   }

   public final boolean drawOverlay(Graphics g, int level) {
      int list;
      // Returns true only for the status list; every other branch returns false.
      if((list = this.listView.getListAt(level)) == 0) {
         // the party overview is drawn once into the off-screen buffer
         if(!this.overviewDrawn && level == this.listView.level) {
            this.overviewDrawn = true;
            // The overview is drawn through screenGraphics[0] and shown by copying
            // screenBuffers[0] each frame, so the drawing work runs once per visit rather than
            // once per frame.
            Graphics buffer = GameUtil.screenGraphics[0];
            buffer.setClip(0, 0, 176, 220);
            buffer.setColor(0);
            buffer.fillRect(0, 0, 176, 220);
            this.drawOverview(GameUtil.screenGraphics[0]);
         }

         g.setClip(0, 0, 176, 220);
         g.drawImage(GameUtil.screenBuffers[0], 0, 0, 0);
         return false;
      } else {
         // Any other list on top clears the flag, so returning to the main menu redraws the
         // overview with updated stats or money.
         this.overviewDrawn = false;
         if(list == 7){
            this.drawStatus(g);
            return true;
         }

         if(list == 1){
            this.drawEquipHeader(g);
            return false;
         }

         if(list == 2){
            this.drawItemHeader(g);
            return false;
         }

         if(list == 3){
            this.drawMagicHeader(g);
            return false;
         }

         if(list == 5){
            this.drawEquipDescription(g);
            return false;
         }
      }

      return false;
   }

   private void drawEquipDescription(Graphics g) {
      // Places the list box at the bottom with a 4-pixel margin; the header frame then fills from
      // y = 4 down to 10 pixels plus two paddings above the box.
      this.listView.top = 220 - this.listView.boxHeight - 4;
      Fighter fighter = (Fighter)this.game.activePlayers.elementAt(this.equipIndex);
      String description = null;
      short itemId;
      // Shows the description of what the slot currently holds, not of the highlighted choice; id
      // 0 means empty.
      if((itemId = fighter.equipment[this.equipSlot]) != 0) {
         description = DataStore.getItem(itemId).description;
      }

      int height = this.listView.top - this.listView.padding * 2 - 10;
      int textX = this.listView.left + 3;
      GameUtil.drawFrame(g, this.listView.left, 4, this.listView.itemWidth, height, 2);
      if(description != null) {
         // descLength holds the value returned by the previous draw, and once the list view's
         // scroll passes it, drawing restarts from 0.
         int scroll = this.listView.descScroll > this.descLength?0: this.listView.descScroll;
         this.descLength = GameUtil.drawWrappedText(description, this.listView.itemWidth, scroll, 2, g, textX, 6);
      } else {
         g.drawString("当前位置为空", textX, 6, 0);
      }

      GameUtil.drawBorder(g, this.listView.left, 4, this.listView.itemWidth, height, 2);
   }

   private void drawMagicHeader(Graphics g) {
      this.listView.top = 220 - this.listView.boxHeight - 4;
      int height = this.listView.top - this.listView.padding * 2 - 10;
      GameUtil.drawFrame(g, this.listView.left, 4, this.listView.itemWidth, height, 2);
      this.drawCharacters(g, this.magicIndex, true, 12);
      GameUtil.drawBorder(g, this.listView.left, 4, this.listView.itemWidth, height, 2);
   }

   private void drawItemHeader(Graphics g) {
      this.listView.top = 220 - this.listView.boxHeight - 4;
      int height = this.listView.top - this.listView.padding * 2 - 10;
      GameUtil.drawFrame(g, this.listView.left, 4, this.listView.itemWidth, height, 2);
      Sprite icons = DataStore.getResource("itemface");

      for(int category = 0; category < 3; ++category) {
         // Tabs sit 42 pixels apart at x = 5, 47 and 89, and the current tab gets a 39-pixel box.
         int x = 5 + category * 42;
         if(category == this.itemCategory) {
            g.setColor(10053188);
            GameUtil.drawBox(g, x, 11, 39, 39);
         }

         icons.drawFrame(g, category, x, 12);
         g.setClip(0, 0, 176, 220);
      }

      GameUtil.drawBorder(g, this.listView.left, 4, this.listView.itemWidth, height, 2);
   }

   private void drawEquipHeader(Graphics g) {
      this.listView.top = 220 - this.listView.boxHeight - 4;
      int height = this.listView.top - this.listView.padding * 2 - 10;
      GameUtil.drawFrame(g, this.listView.left, 4, this.listView.itemWidth, height, 2);
      Fighter fighter = (Fighter)this.game.activePlayers.elementAt(this.equipIndex);
      // Faces start at y = 9 here, and the stat line sits below the divider at y = 58.
      this.drawCharacters(g, this.equipIndex, false, 9);
      Sprite digits = DataStore.getResource("statenum");
      Sprite flags = DataStore.getResource("flag");
      g.setColor(7630661);
      g.drawLine(1, 58, 174, 58);
      // Flag frames 4 to 8 label stats 6 to 10 (read with mode 3) in columns 34 pixels apart, with
      // each number 11 pixels right of its flag.
      flags.drawFrame(g, 4, 5, 63);
      GameUtil.drawNumberWithFont(fighter.getStat(6, 3), 0, digits, g, 16, 64);
      flags.drawFrame(g, 5, 39, 63);
      GameUtil.drawNumberWithFont(fighter.getStat(7, 3), 0, digits, g, 50, 64);
      flags.drawFrame(g, 6, 73, 63);
      GameUtil.drawNumberWithFont(fighter.getStat(8, 3), 0, digits, g, 84, 64);
      flags.drawFrame(g, 7, 107, 63);
      GameUtil.drawNumberWithFont(fighter.getStat(9, 3), 0, digits, g, 118, 64);
      flags.drawFrame(g, 8, 141, 63);
      GameUtil.drawNumberWithFont(fighter.getStat(10, 3), 0, digits, g, 152, 64);
      GameUtil.drawBorder(g, this.listView.left, 4, this.listView.itemWidth, height, 2);
   }

   private void drawStatus(Graphics g) {
      // With the default 8 rows and padding 2, listHeight is 144, listTop is 220 - 144 - 4 = 72,
      // boxWidth is 168 and boxLeft is 4. The columns fall at 7, 63, 103 and 119.
      int listHeight = this.visibleRows * 18;
      int listTop = 220 - listHeight - this.listView.padding * 2;
      int boxWidth = 172 - this.listView.padding * 2;
      int boxLeft = 2 + this.listView.padding;
      GameUtil.drawFrame(g, boxLeft, 2 + this.listView.padding, boxWidth, listTop - 10 - this.listView.padding * 2, 2);
      GameUtil.drawFrame(g, boxLeft, listTop, boxWidth, listHeight, 2);
      Fighter fighter = (Fighter)this.game.activePlayers.elementAt(this.statusIndex);
      int labelX = boxLeft + 3;
      int valueX = labelX + 48 + 8;
      int slashX = valueX + 32 + 8;
      int maxX = slashX + 16;
      this.drawCharacters(g, this.statusIndex, false, 11);
      Sprite ascii = DataStore.getResource("ascii");
      int rowY = listTop;
      g.setColor(16777215);

      // Draws only the visibleRows rows starting at statusScroll; each row number also serves as
      // its statLabels index.
      for(int row = this.statusScroll; row < this.statusScroll + this.visibleRows; ++row) {
         if(row == 0) {
            g.drawString(statLabels[row], labelX, rowY + 0, 0);
            g.drawString(fighter.displayName, valueX, rowY + 0, 0);
         } else if(row == 1) {
            g.drawString(statLabels[row], labelX, rowY + 0, 0);
            // Profession names are indexed by fighter.classId, the same field refreshEquipChoices
            // compares against an item's required class.
            g.drawString(GameConstants.classNames[fighter.classId], valueX, rowY + 0, 0);
         } else if(row == 2) {
            g.drawString(statLabels[row], labelX, rowY + 0, 0);
            GameUtil.drawNumber(fighter.getStat(0, 0), false, 0, g, valueX, rowY);
         } else if(row == 3) {
            g.drawString(statLabels[row], labelX, rowY + 0, 0);
            // The experience row shows getStat(1, 0) minus getStat(1, 4), the same pair
            // drawOverview shows next to flag 1.
            GameUtil.drawNumber(fighter.getStat(1, 0) - fighter.getStat(1, 4), false, 0, g, valueX, rowY);
         } else if(row == 4) {
            // Rows 4 and 5 draw a current value, ascii frame 14 between, then a second stat in
            // mode 3; life uses stats 3 and 2, and magic uses stats 5 and 4.
            g.drawString(statLabels[row], labelX, rowY + 0, 0);
            GameUtil.drawNumber(fighter.getStat(3, 0), false, 0, g, valueX, rowY);
            ascii.drawFrame(g, 14, slashX + 4, rowY + 1);
            GameUtil.drawNumber(fighter.getStat(2, 3), false, 0, g, maxX, rowY);
         } else if(row == 5) {
            g.drawString(statLabels[row], labelX, rowY + 0, 0);
            GameUtil.drawNumber(fighter.getStat(5, 0), false, 0, g, valueX, rowY);
            ascii.drawFrame(g, 14, slashX + 4, rowY + 1);
            GameUtil.drawNumber(fighter.getStat(4, 3), false, 0, g, maxX, rowY);
         } else {
            g.drawString(statLabels[row], labelX, rowY + 0, 0);
            // Rows 6 to 10 read the stat whose number equals the row, in mode 3, the same stats
            // drawEquipHeader shows.
            GameUtil.drawNumber(fighter.getStat(row, 3), false, 0, g, valueX, rowY);
         }

         rowY += 18;
      }

      // scroll bar
      if(this.visibleRows < this.totalRows) {
         g.setColor(6710886);
         g.fillRect(boxWidth + 1, listTop, 3, listHeight);
         g.setColor(11184810);
         // Bar position and size are scaled by listHeight / totalRows. With scroll 3, the top is
         // 432 / 11 = 39 and the height is 1152 / 11 = 104, ending at 143. That is within 2 of
         // 144, so the height becomes 105 and the bar reaches the bottom.
         int barTop = this.statusScroll * listHeight / this.totalRows;
         int barHeight = this.visibleRows * listHeight / this.totalRows;
         if(Math.abs(barTop + barHeight - listHeight) < 2){
            barHeight = listHeight - barTop;
         }

         g.fillRect(boxWidth + 1, listTop + barTop, 3, barHeight);
      }

      GameUtil.drawBorder(g, boxLeft, 2 + this.listView.padding, boxWidth, listTop - 10 - this.listView.padding * 2, 2);
      GameUtil.drawBorder(g, boxLeft, listTop, boxWidth, listHeight, 2);
   }

   private void drawCharacters(Graphics g, int selectedIndex, boolean showBars, int y) {
      Sprite faces = DataStore.getResource("charface");
      Sprite flags = DataStore.getResource("flag");

      int index = 0;
      while(index < this.game.activePlayers.size()) {
         // Members sit 42 pixels apart from x = 5, so member 3's box ends at x = 170 on the
         // 176-pixel screen.
         int x = 5 + index * 42;
         Fighter fighter = (Fighter)this.game.activePlayers.elementAt(index);
         if(index == selectedIndex) {
            g.setColor(10053188);
            GameUtil.drawBox(g, x, y, 39, 44);
         }

         // Face frames are chosen by fighterId, not by party position.
         faces.drawFrame(g, fighter.fighterId, x, y + 1);

         g.setClip(0, 0, 176, 220);
         // showBars adds two bars under the face, one drawn with true and one with false as
         // drawStatBar's second argument, labelled by flag frames 9 and 10.
         if(showBars) {
            flags.drawFrame(g, 9, x - 1, y + 44 + 2);
            flags.drawFrame(g, 10, x - 1, y + 44 + 7);
            g.setClip(0, 0, 176, 220);
            GameUtil.drawStatBar(fighter, true, false, false, g, x + 6, y + 44 + 3, 33, 2);
            GameUtil.drawStatBar(fighter, false, false, false, g, x + 6, y + 44 + 8, 33, 2);
         }
         ++index;
      }

   }

   private void drawOverview(Graphics g) {
      // The frame starts right of the list box (itemWidth plus four paddings plus 6) and takes the
      // remaining width, leaving its right edge at x = 172.
      int width = 176 - this.listView.itemWidth - this.listView.padding * 4 - 10;
      GameUtil.drawFrame(g, this.listView.itemWidth + this.listView.padding * 4 + 6, 2 + this.listView.padding, width, 216 - this.listView.padding * 2, 2);

      for(int index = 0; index < this.game.activePlayers.size(); ++index) {
         Fighter fighter = (Fighter)this.game.activePlayers.elementAt(index);
         // Even members put the face at x = 60 and text at x = 107, while odd members put text at
         // x = 60 and the face at x = 128. Each member takes 54 pixels; for example, member 2
         // starts at y = 114.
         int textX = index % 2 == 0?107:60;
         int faceX = index % 2 == 0?60:128;
         int rowY = 6 + index * 54;
         Sprite faces = DataStore.getResource("charface");
         faces.drawFrame(g, fighter.fighterId, faceX, rowY + 4);
         g.setClip(0, 0, 176, 220);
         g.setColor(16773250);
         g.drawString(fighter.displayName, textX - 1, rowY + 0 - 1, 0);
         rowY += 17;
         Sprite digits = DataStore.getResource("statenum");
         Sprite flags = DataStore.getResource("flag");
         flags.drawFrame(g, 0, textX, rowY);
         GameUtil.drawNumberWithFont(fighter.getStat(0, 0), 0, digits, g, textX + 12, rowY);
         flags.drawFrame(g, 1, textX + 25, rowY);
         GameUtil.drawNumberWithFont(fighter.getStat(1, 0) - fighter.getStat(1, 4), 0, digits, g, textX + 37, rowY);
         int barY = rowY + 9;
         GameUtil.drawStatBar(fighter, true, true, false, g, textX, barY, 59, 2);
         barY += 11;
         GameUtil.drawStatBar(fighter, false, true, false, g, textX, barY, 59, 2);

         // Dividers go under members 0 to 2 only, so none is drawn after the fourth.
         if(index < 3) {
            g.setColor(7630661);
            g.drawLine(52, barY + 12, 173, barY + 12);
         }
      }

      GameUtil.drawBorder(g, this.listView.itemWidth + this.listView.padding * 4 + 6, 2 + this.listView.padding, width, 216 - this.listView.padding * 2, 2);
      g.setColor(16773250);
      // Money is drawn at the bottom left, under the list box.
      g.drawString("银币", 9, 184, 0);
      GameUtil.drawNumber(this.game.money, false, 1, g, 25, 202);
      g.setClip(0, 0, 176, 220);
   }

   public final boolean handleEvent(Graphics g, int level, Object entry, int index, int x, int y) {
      int list;
      // Equip-slot rows are drawn here: the slotNames entry by row (rows 0 to 3), the item name 38
      // pixels right, and stars just before the scroll bar. The method returns true only for this
      // list.
      if((list = this.listView.getListAt(level)) == 1) {
         Item item = (Item)entry;
         g.setColor(16777215);
         g.drawString(this.slotNames[index], x, y + 0, 0);
         g.drawString(item.name, x + 38, y + 0, 0);
         GameUtil.drawStars(item, g, x + this.listView.itemWidth - this.listView.padding - this.listView.scrollWidth - 2, y);
         g.setClip(0, 0, 176, 220);
         return true;
      } else {
         // Target rows get two 20-pixel bars placed right of the name column.
         if(list == 6) {
            Fighter fighter = (Fighter)entry;
            GameUtil.drawStatBar(fighter, true, false, false, g, x + 48 + 4, y + 5, 20, 2);
            GameUtil.drawStatBar(fighter, false, false, false, g, x + 48 + 4, y + 10, 20, 2);
            g.setColor(16777215);
            g.setClip(0, 0, 176, 220);
         }

         return false;
      }
   }

   public final void notifyEvent(Graphics g, int level, Object entry, int index, int x, int y) {
      int list;
      // Item, magic and equip-choice rows fall through to the count and value drawing below; of
      // the other lists, only the save slots add anything.
      if((list = this.listView.getListAt(level)) != 2 && list != 3 && list != 5) {
         if(list == 4) {
            // play time of the save slot
            long seconds = this.game.timestamps[index + 1] / 1000L;
            int hours = Math.min((int)(seconds / 3600L), 99);
            int minutes = (int)(seconds % 3600L / 60L);
            Sprite ascii = DataStore.getResource("ascii");
            int textX = x + 48 + 24;
            GameUtil.drawNumber(hours, false, 2, g, textX, y);
            ascii.drawFrame(g, 25, textX, y + 1);
            textX += 24;
            GameUtil.drawNumber(minutes, false, 2, g, textX, y);
         }

         return;
      }

      Item item = (Item)entry;
      // Copies not worn, the same figure refreshItems uses to hide entries.
      int count = item.count - item.used;
      int valueOffset = this.listView.itemWidth - this.listView.scrollWidth - 6;
      // Magic rows show the cost params[2] at the right, while item and equip-choice rows show a
      // count and stars instead.
      if(list != 2 && list != 5) {
         GameUtil.drawNumber(item.params[2], false, 2, g, x + valueOffset, y);
      } else if(!item.name.equals("卸下当前的装备")) {
         // A count badge appears only for two or more copies, using frame count - 1; for example,
         // three copies use frame 2.
         if(count > 1) {
            DataStore.getResource("goodsnum").drawFrame(g, count - 1, x + 8, y + 6);
         }

         GameUtil.drawStars(item, g, x + this.listView.itemWidth - this.listView.padding - this.listView.scrollWidth - 2, y);
         g.setClip(0, 0, 176, 220);
      }
   }

   public final boolean drawsLevel(int level) {
      // The list view asks this for each level; current is the list open at the top level.
      int current = this.listView.getListAt(this.listView.level);
      int list;
      // Items and magic stay drawn while their target list is open. The main menu stays drawn
      // under the save-slot and confirm lists.
      if(((list = this.listView.getListAt(level)) == 2 || list == 3) && current == 6) {
         return true;
      }

      if(list == 0 && (current == 4 || current == 8)) {
         return true;
      }

      // Otherwise only the top level is drawn.
      return level == this.listView.level;
   }
}
