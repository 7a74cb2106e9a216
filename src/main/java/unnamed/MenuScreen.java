/*
 * Title screen built on a NestedListView of five lists: main menu, three save slots, help text,
 * volume levels and network mode. update() acts on confirmed selections in whichever list is
 * current, and render() draws a falling star field, title art and the menu. The help list is drawn
 * by drawOverlay() into an offscreen buffer with its own scrolling and scrollbar, and
 * notifyEvent() adds play time to each save slot row. onToggle() loads art and music when the
 * screen turns on and releases them when it turns off.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends GameScene {

  private NestedListView menu;
  private Vector mainItems = new Vector();
  private Vector saveSlots = new Vector();
  private Vector helpList = new Vector();
  private Vector volumeOptions = new Vector();
  private Vector networkOptions = new Vector();
  private Item helpEntry = new Item(0, (byte) 0, "无", "", (short) 0, null, null);
  private String helpText;
  private int scrollOffset;
  /**
   * Help scrolling state: scrollOffset is a row offset kept at or below zero, scrollDirection is
   * the next step, and scrollTimer is shared by update() and drawOverlay().
   */
  private int scrollDirection;
  private int scrollTimer;
  /**
   * A hintTimer of 1 makes drawOverlay() redraw the help buffer; 2 puts that redraw off by one
   * frame.
   */
  private int hintTimer;
  /**
   * 25 stars of five ints each: sprite frame, x, y, x step and y step; the first and last rows are
   * never used.
   */
  private int[][] starField;

  public MenuScreen(GameEngine engine) {
    super(engine);
    Vector[] vectors = {
            mainItems, saveSlots, helpList, volumeOptions, networkOptions
    };
    short[][] layoutData = {
            {80, 3, 0, 1, 1, -1, -1},
            {104, 3, 0, 1, 0, -1, -1},
            {0, 1, 0, 0, 0, -1, -1},
            {48, 4, 0, 1, 1, -1, -1},
            {48, 2, 0, 1, 1, -1, -1}
    };
    menu = new NestedListView(vectors, layoutData);
    helpText = new String("在游戏中对人物和菜单的操作都统一如下|(向上：)方向键或2键|(向下：)方向键或5键|(向左：)方向键或4键|(向右：)方向键或6键|(确定：)左软键或1键|(取消：)右软键或3键||菜单专用键|(滚动：)8键，物品说明显示不全时使用||战斗专用键|(速攻：)7键，自动攻击，再按则取消|(速逃：)9键，自动逃跑，再按则取消||贴心设定|(奔跑：)双击方向键启动自动行走模式，按与运动方向相反的键退出||星河工坊旗下小组|Demo.works|倾力制作|www.demo-works.example|wap.demo-works.example");
    starField = new int[25][5];
    // The final array gives each main entry a list index, matching the lists update() prepares:
    // entry 1 with list 1, entry 2 with list 3, entry 6 with list 4 and entry 7 with list 2.
    GameUtil.fillList(mainItems, new String[]{"新的故事", "继续游戏", "声音选项", "帐号同步", "备份存档", "恢复存档", "网络设置", "操作指南", "退出游戏"}, null, new int[]{-1, 1, 3, -1, -1, -1, 4, 2, -1});
    GameUtil.fillList(saveSlots, new String[]{"存档一", "存档二", "存档三"}, null, null);
    helpEntry.count = -1;
    helpList.addElement(helpEntry);
    GameUtil.fillList(volumeOptions, new String[]{"关闭", "较小", "中等", "较大"}, null, null);
    GameUtil.fillList(networkOptions, new String[]{"直连", "代理"}, null, null);
    menu.padding = 2;
  }

  public final void onToggle(boolean on) {
    if (on) {
      DataStore.loadResource("/other/3.png", "title");
      DataStore.loadResource("/other/4.png", "circle");
      DataStore.loadResource("/other/5.png", "stars", 5, 7);
      // The rows start zeroed, so the first call spawns every star and the next six spread them
      // down the screen.
      for (int i = 0; i < 7; i++) {
        updateStars();
      }
      MusicPlayer.getInstance().play("0.mid", -1);
      // preselect "continue" when any save record exists
      if (GameUtil.loadStore("record1") != null || GameUtil.loadStore("record2") != null || GameUtil.loadStore("record3") != null) {
        menu.setIndex(0, 1);
      }
    } else {
      MusicPlayer.getInstance().stop();
      DataStore.removeResource("title");
      DataStore.removeResource("circle");
      DataStore.removeResource("stars");
    }
  }

  private void updateStars() {
    for (int i = 1; i < starField.length - 1; i++) {
      int[] star;
      // A star respawns once it leaves the 0..176 horizontal range or falls below y 220.
      if (!((star = starField[i])[1] > 0 && star[1] < 176 && star[2] <= 220)) {
        // Spawns fan out from the middle: for i = 1, startX is 7, endX is -74 and dist is 3, so
        // with speed 2 the x step is -81 * 2 / 130 = -1; for i = 12, startX 84 and endX 80 give
        // almost straight-down motion.
        int startX = 176 * i / starField.length;
        int endX = 352 * i / starField.length - 88;
        int dist = Math.abs(i - starField.length / 2) * 8 / starField.length;
        int speed = 5 - dist + GameUtil.randomBelow(4 - dist);
        star[0] = GameUtil.randomBelow(4 - dist);
        star[1] = startX;
        star[2] = 90;
        star[3] = (endX - startX) * speed / (220 - star[2]);
        star[4] = speed;
        continue;
      }
      star[1] += star[3];
      star[2] += star[4];
    }
  }

  public final void update() {
    updateStars();
    // Input is ignored while a text message is still showing.
    if (game.textOverlay.isDismissed()) {
      int input = menu.handleInput();
      int listIndex = menu.getListAt(menu.level);
      int itemIndex = menu.getIndexAt(menu.level);
      switch (listIndex) {
        case 0:
          if (input == 2) {
            if (itemIndex == 0) {
              // A new story resets the play-time base and hands control to script trigger 0.
              GameUtil.setTimerOffset(0L);
              game.pushScript(new String[]{"trigger", "0"}, false);
            }
            if (itemIndex == 1) {
              // timestamps[0] holds a one-based slot number, converted to a zero-based list index.
              menu.setIndex(1, (int) game.timestamps[0] - 1);
            }
            if (itemIndex == 2) {
              menu.setIndex(3, GameCanvas.volume);
            }
            if (itemIndex == 3) {
              game.pushScript(new String[]{"stage", String.valueOf(0), String.valueOf(7)}, false);
            }
            if (itemIndex == 4) {
              game.pushScript(new String[]{"stage", String.valueOf(0), String.valueOf(9)}, false);
            }
            if (itemIndex == 5) {
              game.pushScript(new String[]{"stage", String.valueOf(0), String.valueOf(10)}, false);
            }
            if (itemIndex == 6) {
              menu.setIndex(4, GameCanvas.useProxy ? 1 : 0);
            }
            if (itemIndex == 7) {
              hintTimer = 1;
            }
            if (itemIndex == 8) {
              game.quit();
              return;
            }
          }
          break;
        case 1:
          String error;
          // loadGame takes a one-based slot and returns an error message on failure, which is
          // shown while the menu stays open.
          if (input == 2 && (error = game.loadGame(itemIndex + 1, null)) != null) {
            game.showMessage(-1, error, null, true);
            return;
          }
          break;
        case 2:
          // A scroll starts only when scrollTimer is 0; the 3 becomes 4 below, passes
          // drawOverlay()'s > 3 test for one step and is reset to 1, so scrollTimer must return to
          // 0 before the next step.
          if (KeyInput.isPressed(0) && scrollTimer == 0) {
            scrollDirection = 1;
            scrollTimer = 3;
          } else if (KeyInput.isPressed(2) && scrollTimer == 0) {
            scrollDirection = -1;
            scrollTimer = 3;
          } else {
            scrollDirection = 0;
          }
          // hintTimer 2 lets drawOverlay() apply the new offset now and redraw the text on the
          // next frame.
          if (scrollDirection != 0) {
            scrollTimer++;
            hintTimer = 2;
          } else {
            scrollTimer = 0;
          }
          if (input == 2) {
            menu.delta = 1;
            return;
          }
          break;
        case 3:
          if (input == 2) {
            // The title tune is restarted so the new volume is heard at once, and
            // GameCanvas.volume keeps the level for saveConfig().
            MusicPlayer.getInstance().setVolume(itemIndex * 33);
            MusicPlayer.getInstance().stop();
            MusicPlayer.getInstance().play("0.mid", -1);
            GameCanvas.volume = itemIndex;
            menu.delta = 1;
            return;
          }
          break;
        case 4:
          if (input == 2) {
            GameCanvas.useProxy = itemIndex != 0;
            SoundSettings.setEnabled(GameCanvas.useProxy);
            menu.delta = 1;
          }
          break;
      }
    }
  }

  public final void render(Graphics graphics) {
    graphics.setClip(0, 0, 176, 220);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 220);
    // The help list fills the whole screen from its own buffer, so the background is skipped for
    // it.
    if (menu.getListAt(menu.level) != 2) {
      Sprite stars = DataStore.getResource("stars");
      for (int i = 1; i < starField.length - 1; i++) {
        int[] star = starField[i];
        stars.drawFrame(graphics, star[0], star[1], star[2]);
      }
      DataStore.getResource("circle").draw(graphics, 0, 0);
      Sprite title;
      (title = DataStore.getResource("title")).draw(graphics, (176 - title.getWidth()) / 2, 15);
    }
    menu.paint(this, graphics);
  }

  public final boolean drawOverlay(Graphics graphics, int index) {
    menu.top += 56;
    int listIndex;
    if ((listIndex = menu.getListAt(index)) == 2) {
      Graphics screen;
      int lineHeight;
      // The text box is the screen less padding; with padding 2 it is 168 by 212 and shows 212 /
      // 18 = 11 rows.
      int boxWidth = 172 - menu.padding * 2;
      int boxHeight = 216 - menu.padding * 2;
      int boxX = menu.padding + 4;
      int boxY = menu.padding + 2;
      int barX = boxX + boxWidth - 3;
      int visibleRows = boxHeight / 18;
      screen = GameUtil.screenGraphics[0];
      // The buffer is redrawn only when hintTimer is 1; otherwise the earlier image is reused, and
      // drawWrappedText is still called so that lineHeight is known for the limits below.
      if (hintTimer == 1) {
        screen.setColor(0);
        screen.fillRect(0, 0, 176, 220);
        GameUtil.drawFrame(screen, boxX, boxY, boxWidth, boxHeight, menu.padding);
        lineHeight = GameUtil.drawWrappedText(helpText, boxWidth - 4, -scrollOffset, 11, screen, boxX, boxY + 1);
        GameUtil.drawBorder(screen, boxX, boxY, boxWidth, boxHeight, menu.padding);
      } else {
        lineHeight = GameUtil.drawWrappedText(helpText, boxWidth - 4, 99, 11, screen, boxX, boxY + 1);
      }
      if (scrollTimer > 3) {
        scrollOffset += scrollDirection;
        // The offset is clamped between visibleRows - lineHeight and 0, so the last text row can
        // reach the bottom of the box but not go past it.
        if (scrollOffset < visibleRows - lineHeight) {
          scrollOffset = visibleRows - lineHeight;
        }
        if (scrollOffset > 0) {
          scrollOffset = 0;
        }
        scrollTimer = 1;
      }
      if (hintTimer == 1) {
        screen.setClip(0, 0, 176, 220);
        screen.setColor(6710886);
        screen.fillRect(barX, boxY, 3, boxHeight);
        screen.setColor(11184810);
        int thumbTop = -scrollOffset * boxHeight / lineHeight;
        int thumbLength = visibleRows * boxHeight / lineHeight;
        // Snaps the thumb to the bottom when rounding leaves it within 2 pixels: 30 rows at offset
        // -19 give top 134 and length 77, ending at 211, so the length becomes 78.
        if (Math.abs(thumbTop + thumbLength - boxHeight) < 2) {
          thumbLength = boxHeight - thumbTop;
        }
        screen.fillRect(barX, boxY + thumbTop, 3, thumbLength);
      }
      if (hintTimer > 0) {
        hintTimer--;
      }
      // The buffer is copied to the screen, and true is returned only for the help list.
      graphics.drawImage(GameUtil.screenBuffers[0], 0, 0, 0);
      return true;
    }
    return false;
  }

  public final void notifyEvent(Graphics graphics, int index, Object item, int slot, int x, int y) {
    int listIndex;
    if ((listIndex = menu.getListAt(index)) == 1) {
      long elapsed;
      // timestamps[slot + 1] holds elapsed milliseconds; hours are capped at 99 to fit two digits,
      // e.g. 3,723,000 ms shows 01:02.
      int shownHours = Math.min((int) ((elapsed = game.timestamps[slot + 1]) / 1000L / 3600L), 99);
      int minutes = (int) (elapsed / 1000L % 3600L / 60L);
      Sprite asciiSprite = DataStore.getResource("ascii");
      // Hours are drawn 72 pixels right of the row and minutes 24 pixels further on, with frame 25
      // of the ascii sprite between them.
      int px = x + 48 + 24;
      GameUtil.drawNumber(shownHours, false, 2, graphics, px, y);
      asciiSprite.drawFrame(graphics, 25, px, y + 1);
      px += 24;
      GameUtil.drawNumber(minutes, false, 2, graphics, px, y);
      return;
    }
  }

  public final boolean drawsLevel(int level) {
    // Only the current menu level reports itself as drawn.
    if (level == menu.level) {
      return true;
    }
    return false;
  }
}
