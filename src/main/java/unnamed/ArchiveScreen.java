/*
 * Runs the backup and restore flow for the three save slots as a state machine driven by update,
 * with these states: account check (0), intro (1), server login (2), slot selection (3), and then
 * confirm, transfer and result (4). Within each state, step is a sub-phase. Step 0 usually sets
 * the message and returns so the message is in place before the next phase acts, and continue
 * re-enters the switch so a new state starts in the same call. backupMode is fixed at construction
 * and picks both the wording and the server action. While state is 3, render draws the slot menu,
 * notifyEvent adds each slot's play time, and drawOverlay places the list near the bottom.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ArchiveScreen extends BasePanel {
   public NestedListView menu;
   private boolean backupMode;
   /**
    * The menu's only list, holding the three slot labels; menu row r stands for slot r + 1.
    */
   private Vector slotNames = new Vector();
   /**
    * Slot number counted from 1; it builds the store name "record" + n and indexes game.timestamps
    * directly.
    */
   private int selectedSlot;
   /**
    * Result of the last transfer, read by the result message and by the retry key in state 4.
    */
   private boolean failed;
   private int step;

   public ArchiveScreen(GameEngine engine, boolean backupMode) {
      super(engine);
      this.backupMode = backupMode;
      Vector[] lists = new Vector[]{this.slotNames};
      short[][] layouts = new short[1][];
      short[] layout = new short[]{168, 9, 0, 1, 0, -1, 92};
      layouts[0] = layout;
      this.menu = new NestedListView(lists, layouts);
      GameUtil.fillList(this.slotNames, new String[]{"存档一", "存档二", "存档三"}, null, null);
      this.menu.padding = 2;
   }

   /**
    * Activation always restarts at the account check and clears any earlier failure.
    */
   public final void onToggle(boolean active) {
      if(active) {
         this.state = 0;
         this.step = 0;
         this.failed = false;
      }

   }

   /**
    * Reads exactly length bytes in chunks of at most 1024; for example, 2500 takes at least three
    * reads (1024, 1024, 452). A negative length throws IOException, and an early end of stream
    * throws EOFException instead of returning a short array.
    */
   private static byte[] readBlock(DataInputStream in, int length) throws IOException {
      if(length < 0) {
         throw new IOException();
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];
      while(length > 0) {
         // read may return fewer bytes than asked, so the loop subtracts only what actually
         // arrived.
         int n = in.read(chunk, 0, Math.min(chunk.length, length));
         if(n < 0) {
            throw new EOFException();
         }

         out.write(chunk, 0, n);
         length -= n;
      }

      return out.toByteArray();
   }

   /**
    * Every exit from this screen goes through this script push, with the arguments 0 and 1.
    */
   private void exitToMenu() {
      this.game.pushScript(new String[]{"stage", String.valueOf(0), String.valueOf(1)}, false);
   }

   /**
    * Only continue repeats the loop; every break falls through to the return at the bottom, so
    * each call handles at most one phase per state and chains states only after a continue.
    */
   public final void update() {
      while(true) {
         switch(this.state) {
         case 0:
            if(this.step == 0) {
               // An empty deviceId means there is no account, so login is skipped and this message
               // stays until key 5 exits.
               if(this.game.deviceId.equals("")) {
                  this.text = "(您还没有网络帐号)，请使用开始菜单中的(帐号同步)功能来获取网络帐号。||(取消键)退出";
                  // Step 1 here only listens for key 5; there is no way forward from this state.
                  ++this.step;
                  return;
               }

               this.state = 1;
               this.step = 0;
               continue;
            }

            // Reached only when step is not 0, that is, after the no-account message was set.
            if(KeyInput.isPressed(5)) {
               KeyInput.consume();
               this.exitToMenu();
               return;
            }
            break;
         case 1:
            if(this.step == 0) {
               if(this.backupMode) {
                  this.text = (new StringBuffer("欢迎使用(备份存档)功能，您可以把指定的存档(备份)至服务器。||服务器上只能存放最后一次的备份。||")).append(leftKey).append("继续|").append(rightKey).append("退出").toString();
               } else {
                  this.text = (new StringBuffer("欢迎使用(恢复存档)功能，如果您以前(备份)过存档，那么您可以将服务器中的数据恢复到指定的存档中。||")).append(leftKey).append("继续|").append(rightKey).append("退出").toString();
               }

               this.textPos = 0;
               ++this.step;
               return;
            }

            // Key 4 starts the login, but without continue, so the waiting message is set on the
            // next call and the request runs on the call after that.
            if(KeyInput.isPressed(4)) {
               KeyInput.consume();
               this.state = 2;
               this.step = 0;
            }

            if(KeyInput.isPressed(5)) {
               KeyInput.consume();
               this.exitToMenu();
               return;
            }
            break;
         case 2:
            if(this.step == 0) {
               this.text = "正在登陆服务器进行用户验证，请稍等……";
               this.textPos = 0;
               ++this.step;
               return;
            }

            // The request body is the deviceId written with writeUTF; the first boolean of the
            // reply decides between slot selection and the failure message.
            if(this.step == 1) {
               String url = ServerClient.getServerUrl() + "/ServiceServlet?action=login";

               try {
                  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                  DataOutputStream out = new DataOutputStream(bytes);
                  out.writeUTF(this.game.deviceId);
                  DataInputStream in = ServerClient.request(url, bytes.toByteArray());
                  if(in.readBoolean()) {
                     this.state = 3;
                     this.step = 0;
                     continue;
                  }

                  // Both failure paths move step to 2, where key 4 sets step back to 0 and so
                  // shows the waiting message again and retries.
                  this.text = "(用户验证失败)，可能是网络连接超时，或者是您暂不可使用网络服务。||(确定键)重试|(取消键)退出";
                  this.textPos = 0;
                  ++this.step;
                  return;
               } catch (Exception e) {
                  this.text = "(无法连接网络)，请确定您的手机开通了GPRS而且设置正常。||或使用开始菜单中的(网络设置)功能改变连接方式。||(确定键)重试|(取消键)退出";
                  this.textPos = 0;
                  ++this.step;
                  return;
               }
            }

            if(KeyInput.isPressed(4)) {
               KeyInput.consume();
               this.step = 0;
            }

            if(KeyInput.isPressed(5)) {
               KeyInput.consume();
               this.exitToMenu();
               return;
            }
            break;
         case 3:
            if(this.step == 0) {
               if(this.backupMode) {
                  this.text = "选择备份的存档";
               } else {
                  this.text = "选择恢复的存档";
               }

               this.textPos = 0;
               ++this.step;
               return;
            }

            // 2: a slot was confirmed, 3: the menu was cancelled
            int action = this.menu.handleInput();
            // Read on every call, but used only when action is 2.
            int index = this.menu.getIndexAt(this.menu.level);
            if(action == 2) {
               // Converts the zero-based menu row to the slot number, for example row 0 to slot 1
               // and "record1".
               this.selectedSlot = index + 1;
               this.state = 4;
               this.step = 0;
               continue;
            }

            if(action == 3) {
               this.exitToMenu();
               return;
            }
            break;
         case 4:
            // Step 0 sets the confirmation text without returning; the step checks below then skip
            // because step is now 1, and the call ends at the bottom.
            if(this.step == 0) {
               if(this.backupMode) {
                  this.text = (new StringBuffer("服务器上的数据将被您选择的存档覆盖，确定要继续么？||")).append(leftKey).append("备份|").append(rightKey).append("退出").toString();
               } else {
                  this.text = (new StringBuffer("您选择的存档将被服务器上的数据覆盖，确定要继续么？||")).append(leftKey).append("恢复|").append(rightKey).append("退出").toString();
               }

               this.textPos = 0;
               ++this.step;
            } else if(this.step == 1) {
               // Key 4 raises step to 2, so the "please wait" text below is set in the same call
               // and the transfer runs on the next one.
               if(KeyInput.isPressed(4)) {
                  KeyInput.consume();
                  ++this.step;
               }

               if(KeyInput.isPressed(5)) {
                  KeyInput.consume();
                  this.exitToMenu();
               }
            }

            if(this.step == 2) {
               if(this.backupMode) {
                  this.text = "正在备份存档数据，请等待……";
               } else {
                  this.text = "正在恢复存档数据，请等待……";
               }

               this.textPos = 0;
               ++this.step;
               return;
            }

            // Runs the transfer once and always moves on to step 4. Any exception counts as a
            // failure, so step 4 always has a result to show.
            if(this.step == 3) {
               String url;
               if(this.backupMode) {
                  try {
                     url = ServerClient.getServerUrl() + "/ServiceServlet?action=backup";
                     // The body is the raw record bytes followed by the slot's timestamp as a
                     // long.
                     ByteArrayOutputStream buffer = new ByteArrayOutputStream(10240);
                     DataOutputStream out = new DataOutputStream(buffer);
                     // The reply holds only a success flag; the slot's timestamp is sent along
                     // with the record bytes.
                     out.write(GameUtil.loadStore("record" + this.selectedSlot));
                     out.writeLong(this.game.timestamps[this.selectedSlot]);
                     // failed is the inverse of the reply's boolean.
                     this.failed = !ServerClient.request(url, buffer.toByteArray()).readBoolean();
                  } catch (Exception e) {
                     this.failed = true;
                  }
               } else {
                  int itemCount;
                  byte[] data;
                  url = ServerClient.getServerUrl() + "/ServiceServlet?action=restore";

                  try {
                     // The restore request carries a one-byte body and no slot number; the slot
                     // only decides where the reply is stored.
                     data = new byte[1];
                     DataInputStream in = ServerClient.request(url, data);
                     this.failed = !in.readBoolean();
                     if(!this.failed) {
                        // reply: record data, timer offset, then the dynamic items
                        data = readBlock(in, in.readInt() - 4);
                        GameUtil.setTimerOffset(in.readInt());
                        // The slot's play time is recorded from the restored timer offset before
                        // the record is stored.
                        this.game.saveTimestamp(this.selectedSlot);
                        GameUtil.saveStore("record" + this.selectedSlot, data, data.length);
                        // After the record come a count and that many items, each added as a
                        // dynamic item; the full set is written out once after the loop.
                        itemCount = in.readInt();

                        for(int i = 0; i < itemCount; ++i) {
                           Item item = DataStore.readItem(in);
                           DataStore.addDynamicItem(item);
                        }

                        DataStore.writeDynamicItems();
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                     this.failed = true;
                  }
               }

               ++this.step;
               return;
            }

            // The retry choice appears only on failure; after a success only the exit key is
            // offered.
            if(this.step == 4) {
               if(this.failed) {
                  this.text = (new StringBuffer("数据操作(出现错误)，可能是网络超时或中断。||")).append(leftKey).append("重试|").append(rightKey).append("退出。").toString();
               } else if(this.backupMode) {
                  this.text = (new StringBuffer("(备份存档)成功，您可以在需要时用此数据进行恢复。||")).append(rightKey).append("退出").toString();
               } else {
                  this.text = (new StringBuffer("(恢复存档)成功，读取存档后即可回到备份时的状态。||")).append(rightKey).append("退出").toString();
               }

               ++this.step;
               return;
            }

            // Retry goes back to step 0 of this state, the confirmation prompt, without logging in
            // again.
            if(KeyInput.isPressed(4)) {
               KeyInput.consume();
               if(this.failed) {
                  this.step = 0;
               }
            }

            if(KeyInput.isPressed(5)) {
               KeyInput.consume();
               this.exitToMenu();
            }
         }

         return;
      }
   }

   public final void render(Graphics g) {
      if(this.state == 3) {
         g.setColor(0);
         g.fillRect(0, 0, 176, 220);
         // The text box ends 18 pixels above the menu's height measured up from the bottom of the
         // 220-pixel screen, so the prompt and the slot list do not overlap.
         GameUtil.drawBox(g, this.panelX, this.panelY, this.panelWidth, 220 - this.menu.boxHeight - 18, 2);
         GameUtil.drawBorder(g, this.panelX, this.panelY, this.panelWidth, 220 - this.menu.boxHeight - 18, 2);
         g.setColor(16777215);
         GameUtil.drawWrappedText(this.text, this.panelWidth, 0, 99, g, this.panelX + 2, this.panelY + 2);
         this.menu.paint(this, g);
      } else {
         this.layoutText();
         this.drawMessage(g, this.text);
      }
   }

   public final void notifyEvent(Graphics g, int node, Object item, int row, int x, int y) {
      if(this.menu.getListAt(node) == 0) {
         // saved play time of the slot, shown as hours and minutes
         long seconds = this.game.timestamps[row + 1] / 1000L;
         // Worked example: a timestamp of 5,400,000 gives 5400 seconds, 1 hour and 30 minutes.
         int hours = (int)(seconds / 3600L);
         int minutes = (int)(seconds % 3600L / 60L);
         // Slots with no recorded time, or a time below one second, show no time at all.
         if(seconds > 0L) {
            Sprite ascii = DataStore.getResource("ascii");
            // Hours are drawn 72 pixels right of the row's x, then frame 25 of the ascii sprite,
            // then minutes 24 pixels further right, each as a two-digit number.
            int drawX = x + 48 + 24;
            GameUtil.drawNumber(hours, false, 2, g, drawX, y);
            ascii.drawFrame(g, 25, drawX, y + 1);
            drawX += 24;
            GameUtil.drawNumber(minutes, false, 2, g, drawX, y);
         }
      }

   }

   /**
    * Only the menu level currently in use reports that it draws.
    */
   public final boolean drawsLevel(int node) {
      return node == this.menu.level;
   }

   public final boolean drawOverlay(Graphics g, int node) {
      // Pins the list 4 pixels above the bottom of the screen, whatever its current height; the
      // false return is the same as TradeScreen's.
      this.menu.top = 220 - this.menu.boxHeight - 4;
      return false;
   }
}
