/*
 * Full-screen canvas that drives the game: its run() thread ticks and repaints a GameEngine about
 * every 71 ms while visible, and key events go straight to KeyInput. paint() draws the 176x220
 * game view offset by (72, 10) and blacks out the rest of a 320x240 area. Volume and the proxy
 * flag are static fields read from the "config" store at construction and written back by stop().
 */
package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

  private GameMIDlet midlet;
  private GameEngine game;
  public static boolean ready;
  /**
   * Volume level index; the music volume is set to this times 33.
   */
  public static int volume = 2;
  public static boolean useProxy = true;
  private volatile boolean running;
  private volatile boolean hidden;
  private boolean loading;
  private int frameCount;

  public GameCanvas(GameMIDlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
    running = true;
    loadConfig();
    MusicPlayer.getInstance().setVolume(volume * 33);
    SoundSettings.setEnabled(useProxy);
  }

  public final void keyPressed(int key) {
    KeyInput.onKey(true, key);
  }

  public final void keyReleased(int key) {
    KeyInput.onKey(false, key);
  }

  public final void hideNotify() {
    hidden = true;
    // Clearing key state on hide keeps keys from staying pressed after the canvas returns.
    KeyInput.reset();
    MusicPlayer.getInstance().stop();
  }

  public final void showNotify() {
    hidden = false;
    KeyInput.reset();
  }

  public final void run() {
    try {
      while (running) {
        if (!hidden) {
          long startTime = System.currentTimeMillis();
          // The engine is built lazily on the loop thread, and rebuilt on the next frame after
          // restartGame() clears it.
          if (game == null) {
            game = new GameEngine(this);
          }
          System.currentTimeMillis();
          game.tick();
          System.currentTimeMillis();
          repaint();
          serviceRepaints();
          System.currentTimeMillis();
          long sleepTime;
          // Sleeps for the rest of a 71 ms frame less 7 ms: a frame taking 30 ms sleeps 34 ms, and
          // one taking 64 ms or more does not sleep.
          if ((sleepTime = 71L - System.currentTimeMillis() + startTime) - 7L > 0L) {
            try {
              Thread.sleep(sleepTime - 7L);
            } catch (Exception ex) {
            }
          }
        } else {
          Thread.yield();
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // Reached when stop() clears running or an exception escapes a frame.
    midlet.notifyDestroyed();
    midlet.destroyApp(true);
  }

  public final void paint(Graphics graphics) {
    graphics.setFont(GameConstants.defaultFont);
    graphics.translate(72, 10);
    if (!loading && game != null) {
      game.paint(graphics);
    } else {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      graphics.setColor(16777215);
      graphics.drawString("读取中", 125, 199, 0);
    }
    graphics.translate(-72, -10);
    graphics.setClip(0, 0, 320, 240);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 72, 240);
    graphics.fillRect(248, 0, 72, 240);
    graphics.fillRect(0, 0, 320, 10);
    graphics.fillRect(0, 230, 320, 10);
    // Forces a garbage collection every 140 painted frames.
    if (++frameCount == 140) {
      frameCount = 0;
      System.gc();
    }
  }

  public final void setLoading(boolean loading) {
    this.loading = loading;
    // Painting at once lets the loading text appear before the caller's blocking work begins.
    if (loading) {
      repaint();
      serviceRepaints();
    }
  }

  public final void restartGame() {
    DataStore.clearAll();
    game = null;
    System.gc();
  }

  public final void stop() {
    running = false;
    saveConfig();
  }

  private static void saveConfig() {
    byte[] data = {(byte) volume, (byte) (useProxy ? 1 : 0)};
    GameUtil.saveStore("config", data, data.length);
  }

  private static void loadConfig() {
    byte[] data;
    // A missing or empty store keeps the default values.
    if ((data = GameUtil.loadStore("config")) != null && data.length > 0) {
      volume = data[0];
      useProxy = data[1] != 0;
    }
  }

  public final String readProperty(String name) {
    return midlet.getAppProperty(name);
  }
}
