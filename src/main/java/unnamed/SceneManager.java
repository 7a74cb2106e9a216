/*
 * Holds at most one child scene, creating it from `mode` when activated and dropping it when
 * deactivated, and forwards `update` and `render` to it. Modes with no case, such as 8, leave no
 * child, because deactivation always clears `current`.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏场景控制类
 */
public final class SceneManager extends GameScene
{
	private GameScene current;

	public SceneManager(GameEngine game) {
		super(game);
	}

	public final void onToggle(boolean on) {
		if(on) {	//载入场景
			switch(mode) {
			case 0:
				current = new StartScene(game);
				break;
			case 1:
				current = new MenuScreen(game);
				break;
			case 2:
				current = new BattleScene(game);
				break;
			case 3:
				// 无场景
				current = null;
				break;
			case 4:
				current = new ArchiveScene(game,true);
				break;
			case 5:
				current = new ArchiveScene(game,false);
				break;
			case 6:
				current = new ShopScreen(game);
				break;
			case 7:
				current = new AccountSyncPanel(game);
				break;
			case 9:
				current = new ArchiveScreen(game, true);
				break;
			case 10:
				current = new ArchiveScreen(game, false);
				break;
			}
			// The new child gets its own activation callback so it can reset its state.
			if(current != null) {
				current.onToggle(true);
			}
		} else {	//清空场景
			if(current != null) {
				current.onToggle(false);
			}
			current = null;
			System.gc();
		}
	}

	public final void update() {
		if(current != null) {
			current.update();
		}
	}

	public final void render(Graphics g) {
		if(current != null) {
			current.render(g);
		}
	}

}
