package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen message panel of the network screens (shop, account sync, uploads, backups): the
 * message in a framed box at the top of a black screen, fitted to the text, scrolled a line at a
 * time with the up and down keys when the text is longer than the screen.
 */
public abstract class BasePanel extends GameScene
{
	/** step of the screen's wizard */
	public byte state;

	/** the message shown */
	public String text = "";
	/** first line of the message shown */
	public int textPos;

	/** key labels for the messages */
	public String leftKey = "(确定键)";
	public String rightKey = "(取消键)";

	/** the text box: left, top and width inside its frame */
	public int panelX = 4;
	public int panelY = 6;
	public int panelWidth = 168;

	private int panelHeight;
	private int rows;

	public BasePanel(GameEngine game) {
		super(game);
		// ServerClient reads its settings from the app properties through this canvas.
		ServerClient.host = game.host;
	}

	/**
	 * Fits the box to the message and scrolls it by the up and down keys; called before
	 * drawMessage.
	 */
	public final void layoutText() {
		// Drawing from line 99 only measures: it returns the line count.
		int lines = GameUtil.drawWrappedText(text, panelWidth, 99, 1, GameUtil.screenGraphics[0], 0, 0);
		// Rows that fit the 220 px screen at 18 px each: with panelY 6, (220 - 12 - 4) / 18 = 11.
		int maxRows = (220 - panelY * 2 - 4) / 18;
		rows = Math.min(lines, maxRows);
		// Scrolling is read only when the text overflows, so a short message leaves the keys for
		// the screen.
		if(lines > rows && KeyInput.isPressed(0)) {
			KeyInput.consume();
			textPos--;
		}
		if(lines > rows && KeyInput.isPressed(2)) {
			KeyInput.consume();
			textPos++;
		}
		// Keeps the first line within 0..lines - rows; a text that fits always starts at 0.
		textPos = GameUtil.clamp(textPos, lines - rows);
		// 18 px per row plus 2 px above and below, matching the text drawn at panelY + 2.
		panelHeight = rows * 18 + 4;
	}

	public final void drawMessage(Graphics g, String message) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		GameUtil.drawFrame(g, panelX, panelY, panelWidth, panelHeight, 2);
		g.setColor(0xFFFFFF);
		// Lines and rows come from layoutText on text, so message should be the same string.
		GameUtil.drawWrappedText(message, panelWidth, textPos, rows, g, panelX + 2, panelY + 2);
		// Drawn last so the text never covers the edge.
		GameUtil.drawBorder(g, panelX, panelY, panelWidth, panelHeight, 2);
	}
}
