/*
 * Runs a multi-screen account sync wizard, one step per update() call. It first posts a register
 * request to test the connection and obtain a token. It then sends an SMS carrying that token with
 * the site and edition, and polls a verify request until the server confirms or a tick limit
 * passes. On success it stores the token and a returned count in the game and saves both. state
 * selects the phase (0, 2 or 3) and step the screen within it, while render only draws the current
 * text.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class AccountSyncPanel extends BasePanel {

	/**
	 * Destination of the activation SMS; the sent body is smsTemplate followed by
	 * activationPayload.
	 */
	private String smsAddress = "sms://000000";
	/**
	 * Token read from the register reply; it is embedded in the SMS, sent in every verify poll and
	 * becomes game.deviceId on success.
	 */
	private String serverToken;
	private String smsTemplate = "1YX:XJLHD000S00:00010001000:0001:0001 JLHD";
	private String activationPayload;
	/**
	 * Screen within the current state; it is set back to 0 whenever state changes, so the next
	 * call builds that state's text first.
	 */
	private int step;
	/**
	 * Frames counted while polling for verification; reset at step 5.
	 */
	private int tick;

	public AccountSyncPanel(GameEngine game) {
		super(game);
		this.mode = 2;
	}

	/**
	 * Only a true argument restarts the wizard; it raises game.blackoutDepth, which leaveScreen
	 * lowers again, so every entry must be matched by exactly one exit.
	 */
	public final void onToggle(boolean param) {
		if (param) {
			this.state = 0;
			this.step = 0;
			this.game.blackoutDepth++;
		}
	}

	/**
	 * Each exit branch of update calls this and then returns, undoing the blackoutDepth increment
	 * made by onToggle(true).
	 */
	private void leaveScreen() {
		this.game.pushScript(new String[] { "reset" }, true);
		this.game.blackoutDepth--;
	}

	/**
	 * Most branches return after one action, so a call shows one screen or makes one request; the
	 * loop repeats only through the continue at the verification timeout.
	 */
	public final void update() {
		while (true) {
			switch (this.state) {
			case 0:
				if (this.step == 0) {
					this.text = "◆帐号同步◆|从服务器(下载缴费信息)并(获取网络帐号)。||用户需要：|1.用目前的手机号在游戏中缴过费|2.开通了GPRS||" + this.leftKey + "继续|"
							+ this.rightKey + "退出";
					this.textPos = 0;
					++this.step;
					return;
				} else {
					// Key 4 here only reaches step 2, so the connection test starts only after a
					// second press of key 4.
					if (this.step == 1) {
						if (KeyInput.isPressed(4)) {
							KeyInput.consume();
							++this.step;
						}

						if (KeyInput.isPressed(5)) {
							KeyInput.consume();
							this.leaveScreen();
							return;
						}
						break;
					}

					if (this.step == 2) {
						if (KeyInput.isPressed(4)) {
							KeyInput.consume();
							// With step 0 the next call only sets the test text and returns, so
							// that text is shown before the request in step 1 runs.
							this.state = 2;
							this.step = 0;
						}

						if (KeyInput.isPressed(5)) {
							KeyInput.consume();
							this.leaveScreen();
							return;
						}
					}
					break;
				}
			case 2:
				if (this.step == 0) {
					this.text = "◆测试连接◆|测试您的手机是否开通了GPRS，大约需要一分钟，请稍等……";
					this.textPos = 0;
					++this.step;
					return;
				} else {
					if (this.step == 1) {
						// The request body is three UTF strings: "1", the localized site and the
						// localized edition; a true reply is followed by the token.
						String serverAddress = ServerClient.getServerUrl() + "/ServiceServlet?action=register";

						try {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos;
							(dos = new DataOutputStream(baos)).writeUTF(String.valueOf(1));
							dos.writeUTF(this.game.localize("Game-Site"));
							dos.writeUTF(this.game.localize("Game-Edition"));
							DataInputStream response;
							if ((response = ServerClient.request(serverAddress, baos.toByteArray())).readBoolean()) {
								this.serverToken = response.readUTF();
								this.state = 3;
								this.step = 0;
								return;
							}

							// A false reply is turned into an exception, so it gets the same retry
							// screen as a network failure.
							throw new RuntimeException();
						} catch (Exception e) {
							this.text = "(无法连接网络)，请确定您的手机开通了GPRS而且设置正常。||或使用开始菜单中的(网络设置)功能改变连接方式。||(确定键)重试|(取消键)退出";
							++this.step;
							return;
						}
					} else {
						if (this.step == 2) {
							if (KeyInput.isPressed(4)) {
								KeyInput.consume();
								// Going back to step 0 shows the test text again, and the step
								// after it repeats the request.
								this.step = 0;
							}

							if (KeyInput.isPressed(5)) {
								KeyInput.consume();
								this.leaveScreen();
								return;
							}
						}
						break;
					}
				}
			case 3:
				if (this.step == 0) {
					// Fields are joined with "I": token "abc", site "s" and edition "e" give
					// "actIabcIsIe".
					this.activationPayload = "actI" + this.serverToken
							+ "I" + this.game.localize("Game-Site")
							+ "I" + this.game.localize("Game-Edition");
					this.text = "◆发送申请◆|本功能通过(发送一条免费短信)来实现。||验证通过后，即可(找回缴费信息)并能使用游戏中的(网络功能)。||" + this.leftKey + "发送|" + this.rightKey + "退出";
					this.textPos = 0;
					++this.step;
					return;
				} else {
					if (this.step == 1) {
						if (KeyInput.isPressed(4)) {
							KeyInput.consume();
							++this.step;
						}

						if (KeyInput.isPressed(5)) {
							KeyInput.consume();
							this.leaveScreen();
							return;
						}
						break;
					}

					if (this.step == 2) {
						// This screen is set one call before sendSms runs, so it is visible while
						// sending.
						this.text = "◆发送短信◆||在发送完成前请不要退出退出程序!||共需发送 1条||已经发送 0条";
						this.textPos = 0;
						++this.step;
						return;
					}

					if (this.step == 3) {
						// On a cancelled message, step ends at 4 (failure screen); otherwise at 5 (verification)
						if (!GameUtil.sendSms(this.smsAddress, this.smsTemplate + this.activationPayload)) {
							this.text = "◆申请失败◆|您取消了短信，本次申请失败。||" + this.rightKey + "退出";
							--this.step;
						}

						this.step += 2;
						return;
					}

					if (this.step == 4) {
						if (KeyInput.isPressed(5)) {
							KeyInput.consume();
							this.leaveScreen();
							return;
						}
						break;
					}

					if (this.step == 5) {
						this.text = "◆用户验证◆|正在进行(用户验证)，该过程根据网络情况，可能需要(三到六分钟)。||在收到验证结果前请勿进行其他操作。";
						this.textPos = 0;
						this.tick = 0;
						++this.step;
						return;
					}

					if (this.step == 6) {
						// Poll the server every 210 ticks until the timeout is reached
						if (++this.tick > 3360) {
							this.step += 2;
							continue;
						}

						if (this.tick % 210 != 0) {
							return;
						}

						// A false reply or any exception leaves step at 6, so polling goes on
						// until the tick limit.
						try {
							String url = ServerClient.getServerUrl() + "/ServiceServlet?action=verify";
							ByteArrayOutputStream buffer = new ByteArrayOutputStream();
							DataOutputStream out;
							(out = new DataOutputStream(buffer)).writeUTF(this.serverToken);
							DataInputStream in;
							if ((in = ServerClient.request(url, buffer.toByteArray())).readBoolean()) {
								// The first int goes to launchCount and is saved with the token;
								// the second int is only shown as the remaining sync count.
								this.game.deviceId = this.serverToken;
								this.game.launchCount = in.readInt();
								GameUtil.saveMemberName(this.game.deviceId);
								GameUtil.saveVerify(this.game.launchCount);
								int remaining = in.readInt();
								this.text = "◆同步完成◆|已成功从服务器获取了(缴费信息和网络帐号)，还剩 " + remaining
										+ "次同步的机会。||" + this.rightKey + "退出";
								this.textPos = 0;
								++this.step;
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						return;
					}

					if (this.step == 7) {
						if (KeyInput.isPressed(5)) {
							KeyInput.consume();
							this.leaveScreen();
							return;
						}
						break;
					}

					if (this.step == 8) {
						this.text = "◆同步失败◆|网络连接超时，或者您不满足帐号同步的条件。||" + this.rightKey + "退出";
						this.textPos = 0;
						++this.step;
						return;
					}

					if (this.step == 9 && KeyInput.isPressed(5)) {
						KeyInput.consume();
						this.leaveScreen();
					}
					break;
				}
			default:
				break;
			}
			return;
		}
	}

	/**
	 * Lays out and draws whatever text the last update left.
	 */
	public final void render(Graphics g) {
		this.layoutText();
		this.drawMessage(g, this.text);
	}
}
