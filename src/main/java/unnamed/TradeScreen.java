/*
 * Shop screen that lists goods to buy (from goodsIds) or goods already held to sell, each with a
 * two-entry confirm list. buying and goodsIds are read when the screen is activated, so they must
 * be set before then. update acts on menu results only while the engine's textOverlay reports it
 * is dismissed; a confirmed choice changes game.money and the item count through DataStore.
 * drawOverlay and notifyEvent add the price panel, stars and spare counts for list 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TradeScreen extends GameScene {
   public boolean buying = true;
   public int[] goodsIds;
   /**
    * Holds the buy list or the sell list, depending on buying; both modes reuse this vector.
    */
   public Vector buyItems = new Vector();
   private Vector buyOptions = new Vector();
   private Vector sellOptions = new Vector();
   private NestedListView menu;
   private short[] sellTypes;

   public TradeScreen(GameEngine engine) {
      super(engine);
      Vector[] lists = new Vector[]{this.buyItems, this.buyOptions, this.sellOptions};
      short[][] layouts = new short[3][];
      layouts[0] = new short[]{168, 6, 2, 1, 0, 4, 4};
      layouts[1] = new short[]{51, 2, 0, 0, 1, -1, -1};
      layouts[2] = new short[]{51, 2, 0, 0, 1, -1, -1};
      this.menu = new NestedListView(lists, layouts);
      // Passed to collectActiveItems to choose which item kinds appear in the sell list.
      this.sellTypes = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14};
      GameUtil.fillList(this.buyOptions, new String[]{"购买", "取消"}, null, null);
      GameUtil.fillList(this.sellOptions, new String[]{"卖出", "取消"}, null, null);
      this.menu.padding = 2;
   }

   public final void onToggle(boolean active) {
      if(active) {
         this.menu.reset();
         if(this.buying) {
            this.refreshBuyList();
         } else {
            this.refreshSellList();
         }

         this.menu.setIndex(0, 0);
      }

   }

   private void refreshBuyList() {
      this.buyItems.removeAllElements();

      for(int i = 0; i < this.goodsIds.length; ++i) {
         Item item = DataStore.getItem(this.goodsIds[i]);
         // nextList is set to 1, the index of buyOptions in the lists array; the sell list passes
         // 2, the index of sellOptions.
         item.nextList = 1;
         this.buyItems.addElement(new ItemRef(item.id));
      }

   }

   private void refreshSellList() {
      // sellTypes is passed to collectActiveItems as the set of item kinds gathered into the sell
      // list.
      DataStore.collectActiveItems(this.sellTypes, this.buyItems, 2);

      // items whose whole count is equipped cannot be sold
      for(int i = 0; i < this.buyItems.size(); ++i) {
         Item item = DataStore.getItem(((ItemRef)this.buyItems.elementAt(i)).id);
         if(item.count == item.used) {
            // Decrementing i keeps the element that shifts into this slot from being skipped.
            this.buyItems.removeElementAt(i--);
         }
      }

   }

   public final void update() {
      if(this.game.textOverlay.isDismissed()) {
         int action = this.menu.handleInput();
         int list = this.menu.getListAt(this.menu.level);
         int selection = this.menu.getIndexAt(this.menu.level);
         // Always the item from the top list, so it stays valid while a confirm sub-list is open.
         Item item = (Item)this.menu.getSelected(0);
         switch(list) {
         case 0:
            if(action == 2 && this.buying) {
               // A purchase is refused when money is short or the held count is already above 8;
               // in either case only a message is shown.
               if(this.game.money < item.price) {
                  this.menu.delta = 1;
                  this.game.showMessage(-1, "银币不足", null, true);
               } else if(item.count > 8) {
                  this.menu.delta = 1;
                  this.game.showMessage(-1, "已达该物品上限", null, true);
               }
            }

            if(action == 3) {
               // Cancelling the top list leaves the shop through switchLayer(4, 0).
               this.game.switchLayer(4, 0);
               return;
            }
            break;
         case 1:
         case 2:
            if(action == 2) {
               // Entry 0 is buy or sell; entry 1, cancel, only sets delta.
               if(selection == 0) {
                  if(this.buying) {
                     this.game.money -= item.price;
                     DataStore.adjustItemCount(item.id, 1);
                  } else {
                     // items sell for 70% of their price
                     this.game.money += item.price * 70 / 100;
                     DataStore.adjustItemCount(item.id, -1);
                     // Rebuilt after each sale so that an item with no unequipped copies left
                     // drops out of the list.
                     this.refreshSellList();
                  }
               }

               this.menu.delta = 1;
            }
         }

      }
   }

   public final void render(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
      this.menu.paint(this, g);
   }

   public final boolean drawOverlay(Graphics g, int node) {
      if(this.menu.getListAt(node) > 0) {
         return false;
      } else {
         Item item;
         try {
            item = (Item)this.menu.getSelected(node);
         } catch (Exception e) {
            // If no item can be fetched for this node, nothing is drawn.
            return false;
         }

         int boxWidth = this.menu.itemWidth;
         // The panel fills the space below the menu. With boxHeight 100 and padding 2, boxY is 114
         // and the height 102, ending 4 pixels (twice the padding) above the bottom.
         int boxHeight = 220 - this.menu.boxHeight - this.menu.padding * 4 - 10;
         int boxY = this.menu.boxHeight + this.menu.padding * 2 + 10;
         int boxX = this.menu.left;
         int lineY = boxY + 6;
         GameUtil.drawBox(g, boxX, boxY, boxWidth, boxHeight, this.menu.padding);
         if(item != null) {
            g.setColor(16777215);
            String label;
            int price;
            if(this.buying) {
               label = "买入价格";
               price = item.price;
            } else {
               label = "卖出价格";
               price = item.price * 70 / 100;
            }

            g.drawString(label, boxX + 3, lineY + 0, 0);
            GameUtil.drawNumber(price, false, 0, g, boxX + 72, lineY);
         }

         lineY += 20;
         g.setColor(7630661);
         g.drawLine(this.menu.left - this.menu.padding, lineY, this.menu.left + this.menu.itemWidth + this.menu.padding, lineY);
         lineY += 4;
         g.setColor(16777215);
         g.drawString("剩余银币", boxX + 3, lineY + 0, 0);
         GameUtil.drawNumber(this.game.money, false, 0, g, boxX + 72, lineY);
         GameUtil.drawBorder(g, boxX, boxY, boxWidth, boxHeight, this.menu.padding);
         return false;
      }
   }

   public final void notifyEvent(Graphics g, int node, Object entry, int row, int x, int y) {
      if(this.menu.getListAt(node) == 0) {
         Item item = (Item)entry;
         GameUtil.drawStars(item, g, x + this.menu.itemWidth - this.menu.padding - this.menu.scrollWidth - 2, y);
         int spare;
         // In sell mode, a count is drawn only when more than one unequipped copy remains; for
         // example, 3 spare gives frame 2.
         if(!this.buying && 1 < (spare = item.count - item.used)) {
            DataStore.getResource("goodsnum").drawFrame(g, spare - 1, x + 8, y + 6);
            g.setClip(0, 0, 176, 220);
         }
      }

   }
}
