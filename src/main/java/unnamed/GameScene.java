/*
 * Base for scenes and panels. `enter` calls `onToggle` only when the active flag changes and sets
 * `mode` afterward, so `onToggle` still sees the previous mode. It also requests garbage
 * collection on each call. Subclasses supply `update` and `render` each frame, and the level hooks
 * default to drawing everything and handling nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏场景/面板 基类
 */
public abstract class GameScene
{
	public GameEngine game;

	public boolean active;
	public int mode;

	public boolean visible = true;

	public GameScene(GameEngine game){
		this.game = game;
	}

	public final void enter(boolean active,int mode) {
		if(this.active != active) {	//状态改变时才回调
			this.active = active;
			onToggle(active);
		}
		this.mode = mode;
		
		System.gc();	//模式切换时进行垃圾回收
	}

	/**
	 * 激活状态改变时调用
	 */
	public void onToggle(boolean active) {}

	/**
	 * 每次刷新时调用update()函数 执行关键逻辑
	 */
	public abstract void update();

	/**
	 * 每次刷新时调用render()函数 涉及到画面元素
	 */
	public abstract void render(Graphics g);

	/**
	 * Default draws every list level; subclasses override to hide some.
	 */
	public boolean drawsLevel(int level) {
		return true;
	}

	public boolean drawOverlay(Graphics g,int level) {
		return false;
	}

	public boolean handleEvent(Graphics g,int level,Object entry,int index,int x,int y){return false;}

	public void notifyEvent(Graphics g,int level,Object entry,int index,int x,int y){}

}
