/*
 * Runs a save upload or download with a game server as a series of screens. `state` advances
 * through five stages: the account check, the explanation, the login, the warning and the transfer
 * with its result. Within each stage, `step` 0 sets the message text once, and later steps wait
 * for key 4 (confirm) or key 5 (cancel). Network calls run in the step after the text is set, so
 * the waiting message is drawn before the blocking request. Every exit goes through `runAction`,
 * which pushes scripts to the engine.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 存档面板
 */
public final class ArchiveScene extends BasePanel
{
	/**
	 * Selects the upload or download texts and transfer branch, and decides which exit action
	 * follows a successful transfer.
	 */
	private boolean isUpload;

	/**
	 * Set by the transfer step of state 4 and read by its later steps to choose the error text and
	 * allow retry.
	 */
	private boolean failed;
	/**
	 * Sub-step within the current `state`; it is set back to 0 on every state change so the next
	 * stage rebuilds its text.
	 */
	private int step;
	/**
	 * Remaining-download count read from a successful download reply; it only appears in the
	 * success message.
	 */
	private int downloadsLeft;

	public ArchiveScene(GameEngine game,boolean isUpload) {
		super(game);
		this.isUpload = isUpload;
	}
	
	/**
	 * 完成某个动作后统一执行的语句
	 */
	private void runAction(int action) {
		// Action 0 pushes the stage script with arguments 4 and 0, and action 1 pushes a reset.
		// Action 2 clears the timer offset, pushes the same stage script, then pushes a scene
		// script built from the engine's current scene id, x, y and facing.
		switch(action){
		case 0:
			game.pushScript(new String[] {"stage",String.valueOf(4),"0"},false);
			break;

		case 1:
			game.pushScript(new String[] {"reset"},false);	//重开
			break;

		case 2: {
			GameUtil.setTimerOffset(0L);
			String arg1 = String.valueOf(game.sceneId);
			String arg2 = String.valueOf(game.sceneX);
			String arg3 = String.valueOf(game.sceneY);
			String arg4 = String.valueOf(game.sceneFacing);
			game.pushScript(new String[] {"stage",String.valueOf(4),"0"},false);
			game.pushScript(new String[] {"scene",arg1,arg2,arg3,arg4},false);
		} break;
		default:
			break;
		}
	}

	public final void onToggle(boolean on) {
		if(on) {	//转入自身
			// Resetting here makes every activation start again from the account check with no
			// earlier failure.
			this.state = 0;
			this.step = 0;
			this.failed = false;
		}
	}

	public final void update() {
		switch(state)
		{
		case 0:					//提示玩家没有账号
			if(step == 0) {
				// An empty device id leaves the player on this message, where only the cancel key
				// leaves.
				if(game.deviceId.equals("")) {									//没有设备id
					text = "(您还没有网络帐号)，请使用开始菜单中的(帐号同步)功能来获取网络帐号。||(取消键)退出";
					step++;
				} else {
					state = 1;
					step = 0;
					// Calling `update` again lets state 1 build its text in the same frame instead
					// of showing a stale one.
					update();													//立即进入下一状态
				}
			}
			else {
				if(KeyInput.isPressed(5)) {										//取消键：退出
					KeyInput.consume();
					runAction(0);
				}
			}
			break;

		case 1:				//说明存档的用途
			if(step == 0) {
				if(isUpload) {													//上传存档
					text = new StringBuffer("欢迎使用(上传存档)功能，您可以把本章的游戏数据(上传)至服务器，数据限于(人物级别)和(特殊物品)。||")
						.append("上传的数据可以在(下一章)中使用。||").append(leftKey).append("继续|").append(rightKey).append("退出").toString();
				} else {
					text = new StringBuffer("欢迎使用(下载存档)功能，如果您在前章(上传)过存档，那么您将可以(用上传的数据开始新游戏)。||")
					.append(leftKey).append("继续|").append(rightKey).append("退出").toString();
				}
				textPos = 0;
				step++;
			}
			else {
				if(KeyInput.isPressed(4)) {										//确定键：下一步
					KeyInput.consume();
					state = 2;
					step = 0;
				}
				if(KeyInput.isPressed(5)) {										//取消键：退出
					KeyInput.consume();
					runAction(0);
				}
			}
			break;

		case 2:					//登陆服务器进行用户验证
			if(step == 0) {														//显示消息提示玩家
				text = "正在登陆服务器进行用户验证，请稍等……";
				textPos = 0;
				step++;
			}
			else if(step == 1) {
				// The login body is just the device id written with `writeUTF`; the first boolean
				// of the reply decides success.
				String url = new StringBuffer(String.valueOf(ServerClient.getServerUrl())).append("/ServiceServlet?action=login").toString();	//计算登录服务器的地址
				try {
					{										//上传设备id
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);
						dos.writeUTF(game.deviceId);
						DataInputStream dis = ServerClient.request(url, baos.toByteArray());
						if(dis.readBoolean()) {
							state = 3;
							step = 0;
							return;
						}
						else {
							text = "(用户验证失败)，可能是网络连接超时，或者是您暂不可使用网络服务。||(确定键)重试|(取消键)退出";
							textPos = 0;
							step++;
						}
					}
				} catch(Exception e) {
					// Any exception from building or sending the request or reading the reply ends
					// up here as a connection failure.
					text = "(无法连接网络)，请确定您的手机开通了GPRS而且设置正常。||或使用开始菜单中的(网络设置)功能改变连接方式。||(确定键)重试|(取消键)退出";
					textPos = 0;
					step++;
				}
			}
			else {																	//等待用户确认
				if(KeyInput.isPressed(4)) {											//确定键：重试
					KeyInput.consume();
					// Going back to step 0 shows the waiting text again, and the request repeats
					// on the following frame.
					step = 0;
				}
				if(KeyInput.isPressed(5)) {
					KeyInput.consume();
					runAction(0);
				}
			}
			break;

		case 3:
			if(step == 0) {
				if(isUpload) {
					text = new StringBuffer("请注意：(存档上传)之后，游戏将(重新启动)。||")
						.append(leftKey).append("上传|").append(rightKey).append("退出").toString();
				} else {
					text = new StringBuffer("请注意：(下载存档)之后， 请务必(保存)游戏。||")
						.append(leftKey).append("下载|").append(rightKey).append("退出").toString();
				}
				textPos = 0;
				step++;
			}
			else {
				if(KeyInput.isPressed(4)) {
					KeyInput.consume();
					state = 4;
					step = 0;
				}
				if(KeyInput.isPressed(5)) {
					KeyInput.consume();
					runAction(0);
				}
			}
			break;

		case 4:			//准备上传/下载数据
			if(step == 0) {
				if(isUpload) {
					text = "正在上传存档数据，请等待……";
				} else {
					text = "正在下载存档数据，请等待……";
				}
				textPos = 0;
				step++;
			}
			else if(step == 1) {
				if(isUpload) {													/* 上传存档 */
					// Every equipped item (entry above 0) on active and bench players is removed
					// before saving, so the save holds players without equipment.
					game.setAllPlayerState(-1, -1);
					Vector[] playerLists = new Vector[]{game.activePlayers,game.benchPlayers};
					for(int i=0;i<playerLists.length;++i){
						Vector vPlayers = playerLists[i];
						for(int j=0;j<vPlayers.size();++j) {
							Fighter player = (Fighter)vPlayers.elementAt(j);
							for(int k=0;k<player.equipment.length;++k) {			//卸下装备
								if(player.equipment[k] > 0) {
									player.setEquipped(DataStore.getItem(player.equipment[k]), false);
								}
							}
						}
					}
					Vector vItems = new Vector();
					// Items of these types whose id is above 129 have their count lowered by 99
					// before the save is written.
					short[] itemTypes = new short[]{0,1,2,3,10,11,12,13,14,30};
					DataStore.collectActiveItems(itemTypes,vItems,-1);
					for(int i=0;i<vItems.size();++i) {
						ItemRef itemRef = (ItemRef)vItems.elementAt(i);
						Item item = DataStore.getItem(itemRef.id);
						if(item.id > 129) {
							DataStore.adjustItemCount(item.id,-99);
						}
					}
					ByteArrayOutputStream boas = new ByteArrayOutputStream(10240);
					DataOutputStream dos = new DataOutputStream(boas);
					try {
						dos.writeUTF("彩虹城堡存档");
						String errMsg = game.saveGame(0,dos);
						// A non-null message from `saveGame` is turned into an exception so the
						// catch block records the failure.
						if(errMsg != null)throw new RuntimeException();
						String url = new StringBuffer(String.valueOf(ServerClient.getServerUrl())).append("/ServiceServlet?action=upload").toString(); //上传服务器地址
						DataInputStream dis = ServerClient.request(url, boas.toByteArray());
						failed = ! dis.readBoolean();
					}
					catch(Exception e){failed = true;}
				} else {														/* 下载存档 */
					String url = new StringBuffer(String.valueOf(ServerClient.getServerUrl()))
							.append("/ServiceServlet?action=download").toString();	//下载服务器地址
					try {
						// The download sends a one-byte body. The reply is read as a success
						// boolean, an int count, a UTF string that is discarded, and then the save
						// data passed to `loadGame`.
						DataInputStream dis = ServerClient.request(url, new byte[1]);
						failed = ! dis.readBoolean();
						if(! failed) {
							downloadsLeft = dis.readInt();							//剩余下载次数
							String dummy = dis.readUTF();
							String errMsg = game.loadGame(0, dis);
							if(errMsg != null)throw new RuntimeException();
						}
					} catch(Exception e) {
						failed = true;
					}
				}
				step++;
			}
			else if(step == 2){
				if(failed) {
					text = new StringBuffer("数据操作(出现错误)，可能是网络超时或中断||")
					.append(leftKey).append("重试|").append(rightKey).append("退出。").toString();
				} else if(isUpload){
					text = new StringBuffer("(上传存档)成功，您可以在下一章中使用本章的数据了。||").append(rightKey).append("退出").toString();
				} else{
					text = new StringBuffer("(下载存档)成功，还剩 ").append(downloadsLeft).append("次下载机会。您可以用下载的数据开始新游戏了。||").append(rightKey).append("退出").toString();
				}
				++step;
			}
			else {
				if(KeyInput.isPressed(4)) {
					KeyInput.consume();
					// Confirm only retries after a failure, restarting from the transfer's waiting
					// text; after success it does nothing.
					if(failed) step = 0;
				}
				if(KeyInput.isPressed(5)) {
					KeyInput.consume();
					// A failure or a finished upload resets the game, while a successful download
					// re-enters the scene at the position held by the engine.
					if(failed || isUpload) {
						runAction(1);
					} else {
						runAction(2);
					}
				}
			}
			break;
		}
	}

	public final void render(Graphics g) {
		layoutText();
		drawMessage(g,text);
	}

}
