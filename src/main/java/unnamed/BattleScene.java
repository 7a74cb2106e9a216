package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Defeat scene (SceneManager mode 2), pushed by BattleScreen when the whole party falls. It waits
 * for a key, then "reset" brings the title back.
 */
public final class BattleScene extends GameScene {
	private int ticks;
	private boolean leaving;

	public BattleScene(GameEngine game) {
		super(game);
	}

	public final void onToggle(boolean on) {
		if (on) {
			// Reset on every entry, so the one-second wait and the blink restart each time the
			// scene shows.
			this.ticks = 0;
			this.leaving = false;
			MusicPlayer.getInstance().stop();
		}
	}

	public final void update() {
		++this.ticks;
		// About a second passes before a key counts, so a press left from the battle does not skip it.
		if (!this.leaving && this.ticks > 14 && this.game.textOverlay.isDismissed()
				&& KeyInput.pressedKey() != -1) {
			KeyInput.consume();
			// Blocks a second "reset" push on the ticks before the script takes over.
			this.leaving = true;
			this.game.pushScript(new String[] { "reset" }, true);
		}
	}

	public final void render(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		g.setColor(16777215);
		g.drawString("全军覆没", 88, 90, Graphics.TOP | Graphics.HCENTER);
		// Blinks with 7 ticks on, 7 off, once the wait has passed.
		if (this.ticks > 14 && this.ticks / 7 % 2 == 0) {
			g.drawString("按任意键返回标题", 88, 120,
					Graphics.TOP | Graphics.HCENTER);
		}
	}
}
