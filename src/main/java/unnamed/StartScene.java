package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Opening scene (SceneManager mode 0): shown once per launch, it holds the title picture on a
 * black screen for a few seconds, or until a key is pressed, then opens the title menu.
 */
public final class StartScene extends GameScene
{
	private int ticks;

	public StartScene(GameEngine game) {
		super(game);
	}

	public final void onToggle(boolean on) {
		if(on) {
			// Loaded on entering and freed on leaving; render relies on it being present.
			DataStore.loadResource("/other/3.png", "title");
		} else {
			DataStore.removeResource("title");
		}
	}

	public final void update() {
		// About 40 frames of 71 ms; any key ends it sooner.
		if(++ticks > 40 || KeyInput.pressedKey() >= 0) {
			// Cleared so the key that ended this scene is not read again by the title menu.
			KeyInput.reset();
			game.switchLayer(0, 1);
		}
	}

	public final void render(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		Sprite title = DataStore.getResource("title");
		// Centred on the 176x220 screen.
		title.drawFrame(g, 0, (176 - title.getWidth()) / 2, (220 - title.height()) / 2);
	}
}
