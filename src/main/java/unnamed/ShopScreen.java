/*
 * Runs an online shop as a per-frame state machine. update moves through a device id check, a
 * server connect test, a login that sends the device id, directory and goods browsing, and a
 * purchase confirmation, tracked by the inherited state and by step within each state. The network
 * states 1 to 3 set their message on one call and send their request on a later call, then wait
 * for key 4 to go on or retry, or key 5 to leave through navigateToStage. Downloaded rows are kept
 * in rows and their names are put into the items Vector that the menu shows. render and the two
 * callbacks draw the browsing state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * State values: 0 device id check, 1 connect test, 2 login, 3 browsing, 4 purchase. step counts
 * sub-steps inside a state and is set back to 0 on most state changes.
 */
public final class ShopScreen
extends BasePanel {
    /**
     * Column 0 of the chosen root row, sent as directory_id when the goods list is requested.
     */
    private String directoryId;
    private NestedListView menu;
    /**
     * The Vector passed to the menu at construction; browsing step 3 refills it from rows.
     */
    private Vector items = new Vector();
    /**
     * Each row holds: 0 server id, 1 name, 2 description, 3 the parsed Item for goods rows and
     * null for directory rows.
     */
    private Object[][] rows;
    /**
     * Chooses the list mode: directories when true, goods of directoryId when false. Back in the
     * goods list sets it true again.
     */
    private boolean atRootDirectory;
    private int step;
    /**
     * Row index of the goods entry being bought, read by every step of state 4.
     */
    private int goodsIndex;
    /**
     * Outcome of the last connect test or purchase. In state 1 it decides whether key 4 moves on
     * to login or retries.
     */
    private boolean failed;

    public ShopScreen(GameEngine gameEngine) {
        super(gameEngine);
        this.menu = new NestedListView(new Vector[]{this.items}, new short[][]{{168, 6, 2, 1, 0, -1, -1}});
        this.menu.padding = 2;
    }

    @Override
    public final void onToggle(boolean on) {
        // Only activation resets. Hiding the screen keeps its state, and reopening always restarts
        // from the device id check.
        if (on) {
            this.state = (byte)0;
            this.failed = false;
            this.step = 0;
        }
    }

    /**
     * Reads exactly length bytes into a new array, looping because one read may return fewer bytes
     * than asked. A negative length throws IOException, and an early end of stream throws
     * EOFException. For length 2500 the buffer holds 1024 bytes and needs at least three reads,
     * for example 1024, 1024 and 452.
     */
    private static byte[] readBlock(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Caps the buffer at 1024 bytes however large the record is. A length of 0 makes an empty
        // buffer, skips the loop and returns an empty array.
        byte[] buffer = new byte[Math.min(length, 1024)];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(buffer, 0, Math.min(remaining, buffer.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Every exit from the shop goes through here, pushing a script with the arguments "stage", "4"
     * and "0".
     */
    private void navigateToStage() {
        this.game.pushScript(new String[]{"stage", String.valueOf(4), "0"}, false);
    }

    @Override
    public final void update() {
        switch (this.state) {
            case 0: {
                if (this.step == 0) {
                    // With no device id, login cannot be sent, so the screen shows a message and
                    // waits for key 5 to leave.
                    if (this.game.deviceId.equals("")) {
                        this.text = "(\u60a8\u8fd8\u6ca1\u6709\u7f51\u7edc\u5e10\u53f7)\uff0c\u8bf7\u4f7f\u7528\u5f00\u59cb\u83dc\u5355\u4e2d\u7684(\u5e10\u53f7\u540c\u6b65)\u529f\u80fd\u6765\u83b7\u53d6\u7f51\u7edc\u5e10\u53f7\u3002||(\u53d6\u6d88\u952e)\u9000\u51fa";
                        ++this.step;
                        break;
                    }
                    this.state = (byte)1;
                    this.step = 0;
                    break;
                }
                // Step 1 of state 0 only waits for key 5.
                if (!KeyInput.isPressed(5)) break;
                KeyInput.consume();
                this.navigateToStage();
                return;
            }
            case 1: {
                if (this.step == 0) {
                    // The text is set one update before the request, so a render between the two
                    // calls can show it while the request runs.
                    this.text = "\u6b63\u5728\u6d4b\u8bd5\u670d\u52a1\u5668\u8fde\u63a5\uff0c\u8bf7\u7a0d\u7b49\u2026\u2026";
                    ++this.step;
                    break;
                }
                if (this.step == 1) {
                    String string = new StringBuffer(String.valueOf(ServerClient.getServerUrl())).append("/ServiceServlet?action=connect&ver=12").toString();
                    try {
                        DataInputStream dataInputStream = ServerClient.request(string, new byte[1]);
                        // The reply is a boolean then a UTF string. The string becomes the
                        // message, followed by the left and right key labels.
                        this.failed = !dataInputStream.readBoolean();
                        this.text = String.valueOf(dataInputStream.readUTF()) + "||" + this.leftKey + "\u7ee7\u7eed|" + this.rightKey + "\u9000\u51fa";
                    }
                    catch (Exception exception) {
                        // Any failure while reading or requesting marks the test as failed, so key
                        // 4 repeats it instead of going on.
                        this.text = "(\u65e0\u6cd5\u8fde\u63a5\u7f51\u7edc)\uff0c\u8bf7\u786e\u5b9a\u60a8\u7684\u624b\u673a\u5f00\u901a\u4e86GPRS\u800c\u4e14\u8bbe\u7f6e\u6b63\u5e38\u3002||\u6216\u4f7f\u7528\u5f00\u59cb\u83dc\u5355\u4e2d\u7684(\u7f51\u7edc\u8bbe\u7f6e)\u529f\u80fd\u6539\u53d8\u8fde\u63a5\u65b9\u5f0f\u3002||(\u786e\u5b9a\u952e)\u91cd\u8bd5|(\u53d6\u6d88\u952e)\u9000\u51fa";
                        this.failed = true;
                    }
                    ++this.step;
                    break;
                }
                // Setting step back to 0 after a failure reruns the connect test from its message.
                // After a success it starts login at step 0.
                if (KeyInput.isPressed(4)) {
                    KeyInput.consume();
                    if (!this.failed) {
                        this.state = (byte)2;
                    }
                    this.step = 0;
                }
                if (KeyInput.isPressed(5)) {
                    KeyInput.consume();
                    this.navigateToStage();
                    return;
                }
                break;
            }
            case 2: {
                if (this.step == 0) {
                    this.text = "\u6b63\u5728\u767b\u9646\u670d\u52a1\u5668\u9a8c\u8bc1\u7528\u6237\uff0c\u8bf7\u7a0d\u7b49\u2026\u2026";
                    ++this.step;
                    break;
                }
                if (this.step == 1) {
                    String string = new StringBuffer(String.valueOf(ServerClient.getServerUrl())).append("/ServiceServlet?action=login").toString();
                    try {
                        DataInputStream dataInputStream;
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // The login body is just the device id written as a modified UTF-8 string.
                        new DataOutputStream(byteArrayOutputStream).writeUTF(this.game.deviceId);
                        dataInputStream = ServerClient.request(string, byteArrayOutputStream.toByteArray());
                        // On success the login goes straight to browsing. A false reply or an
                        // exception shows a message and waits at step 2.
                        if (dataInputStream.readBoolean()) {
                            this.step = 0;
                            this.state = (byte)3;
                            break;
                        }
                        this.text = "(\u7528\u6237\u9a8c\u8bc1\u5931\u8d25)\uff0c\u53ef\u80fd\u662f\u7f51\u7edc\u8fde\u63a5\u8d85\u65f6\uff0c\u6216\u8005\u662f\u60a8\u6682\u4e0d\u53ef\u4f7f\u7528\u7f51\u7edc\u670d\u52a1\u3002||(\u786e\u5b9a\u952e)\u91cd\u8bd5|(\u53d6\u6d88\u952e)\u9000\u51fa";
                        // The new message is shown from its start, since textPos is reset to 0.
                        this.textPos = 0;
                        ++this.step;
                        break;
                    }
                    catch (Exception exception) {
                        this.text = "(\u65e0\u6cd5\u8fde\u63a5\u7f51\u7edc)\uff0c\u8bf7\u786e\u5b9a\u60a8\u7684\u624b\u673a\u5f00\u901a\u4e86GPRS\u800c\u4e14\u8bbe\u7f6e\u6b63\u5e38\u3002||\u6216\u4f7f\u7528\u5f00\u59cb\u83dc\u5355\u4e2d\u7684(\u7f51\u7edc\u8bbe\u7f6e)\u529f\u80fd\u6539\u53d8\u8fde\u63a5\u65b9\u5f0f\u3002||(\u786e\u5b9a\u952e)\u91cd\u8bd5|(\u53d6\u6d88\u952e)\u9000\u51fa";
                        this.textPos = 0;
                        ++this.step;
                        break;
                    }
                }
                // Key 4 sets step to 0 and retries the login, starting with its waiting message.
                if (KeyInput.isPressed(4)) {
                    KeyInput.consume();
                    this.step = 0;
                }
                if (KeyInput.isPressed(5)) {
                    KeyInput.consume();
                    this.navigateToStage();
                    return;
                }
                break;
            }
            case 3: {
                if (this.step == 0) {
                    this.text = "\u8bfb\u53d6\u6570\u636e\u4e2d\u2026\u2026";
                    // Browsing starts empty and at the root. Later directory changes come back to
                    // step 1, not here.
                    this.rows = new Object[0][];
                    this.atRootDirectory = true;
                    ++this.step;
                    break;
                }
                // Re-entry point when moving between the root and a goods list. It shows the
                // loading message before the request in step 2.
                if (this.step == 1) {
                    this.text = "\u8bfb\u53d6\u6570\u636e\u4e2d\u2026\u2026";
                    ++this.step;
                    break;
                }
                if (this.step == 2) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append(ServerClient.getServerUrl()).append("/ServiceServlet?action=list");
                    if (this.atRootDirectory) {
                        stringBuffer.append("&mode=directory");
                    } else {
                        stringBuffer.append("&mode=goods&directory_id=").append(this.directoryId);
                    }
                    try {
                        DataInputStream dataInputStream = ServerClient.request(stringBuffer.toString(), new byte[1]);
                        if (dataInputStream.readBoolean()) {
                            // Reply layout: a boolean, then a count, then count rows. Each row
                            // starts with a UTF id.
                            int count = dataInputStream.readInt();
                            Vector list = new Vector();
                            for (int i = 0; i < count; ++i) {
                                Object[] oArray = new Object[4];
                                list.addElement(oArray);
                                oArray[0] = dataInputStream.readUTF();
                                // Directory rows carry their name and description as two UTF
                                // strings. Goods rows carry a length-prefixed record parsed into
                                // an Item.
                                if (this.atRootDirectory) {
                                    oArray[1] = dataInputStream.readUTF();
                                    oArray[2] = dataInputStream.readUTF();
                                    continue;
                                }
                                byte[] record = ShopScreen.readBlock(dataInputStream, dataInputStream.readInt());
                                Item item = DataStore.readItem(new DataInputStream(new ByteArrayInputStream(record)));
                                oArray[1] = item.name;
                                oArray[2] = item.description;
                                oArray[3] = item;
                                System.gc();
                            }
                            // rows is only replaced after every row has parsed. A failure partway
                            // through, a false reply or an exception leaves an empty list.
                            Object[][] loaded = new Object[list.size()][];
                            list.copyInto(loaded);
                            this.rows = loaded;
                        } else {
                            this.rows = new Object[0][];
                        }
                    }
                    catch (Exception exception) {
                        this.rows = new Object[0][];
                    }
                    ++this.step;
                    break;
                }
                if (this.step == 3) {
                    // Names go into the menu list in row order, so a menu index is also a row
                    // index into rows.
                    this.text = this.atRootDirectory ? "\u8bf7\u9009\u62e9\u5546\u54c1\u76ee\u5f55" : "\u9009\u62e9\u8981\u4e70\u7684\u5546\u54c1";
                    String[] stringArray = new String[this.rows.length];
                    String[] stringArray2 = new String[this.rows.length];
                    int[] nArray = new int[this.rows.length];
                    for (int i = 0; i < stringArray.length; ++i) {
                        stringArray[i] = (String)this.rows[i][1];
                        stringArray2[i] = (String)this.rows[i][2];
                        nArray[i] = -1;
                    }
                    GameUtil.fillList(this.items, stringArray, stringArray2, nArray);
                    ++this.step;
                    break;
                }
                if (this.step == 4) {
                    // A result of 2 acts on the entry at the menu's current index, and a result of
                    // 3 goes back.
                    int n = this.menu.handleInput();
                    int n2 = this.menu.getIndexAt(this.menu.level);
                    if (n == 2) {
                        // Choosing a directory stores its id and goes back to step 1, which loads
                        // that directory's goods.
                        if (this.atRootDirectory) {
                            this.directoryId = (String)this.rows[n2][0];
                            this.atRootDirectory = false;
                            this.step = 1;
                        } else {
                            Item item;
                            item = (Item)this.rows[n2][3];
                            // The purchase screen opens only while the listed item's count is
                            // below 9. For example, a count of 8 is accepted and 9 is not.
                            if (item == null || item.count < 9) {
                                this.goodsIndex = n2;
                                this.state = (byte)4;
                                this.step = 0;
                            }
                        }
                    }
                    if (n != 3) break;
                    if (this.atRootDirectory) {
                        this.navigateToStage();
                        return;
                    }
                    // Back from a goods list reloads the root directories through step 1.
                    this.atRootDirectory = true;
                    this.step = 1;
                    break;
                }
                break;
            }
            case 4: {
                if (this.step == 0) {
                    // The price comes from the Item in column 3 of the chosen row.
                    this.text = "\u7269\u54c1\u4ef7\u503c" + ((Item)this.rows[this.goodsIndex][3]).price + "\u94f6\u5e01\uff0c\u60a8\u786e\u5b9a\u8981\u8d2d\u4e70\u4e48\uff1f||" + this.leftKey + "\u8d2d\u4e70|" + this.rightKey + "\u653e\u5f03";
                    this.textPos = 0;
                    ++this.step;
                    break;
                }
                if (this.step == 1) {
                    if (KeyInput.isPressed(4)) {
                        KeyInput.consume();
                        ++this.step;
                    }
                    // Giving up returns to browsing step 3, which rebuilds the current goods list
                    // from rows without a new request.
                    if (KeyInput.isPressed(5)) {
                        KeyInput.consume();
                        this.state = (byte)3;
                        this.step = 3;
                        return;
                    }
                    break;
                }
                if (this.step == 2) {
                    Item item = (Item)this.rows[this.goodsIndex][3];
                    // Money is checked against the listed price before anything changes.
                    if (this.game.money >= item.price) {
                        // An item not yet in the store is added and written out, and a write
                        // failure is ignored. The stored copy is then looked up again so its own
                        // count is used.
                        if (DataStore.getItem(item.id) == null) {
                            DataStore.addDynamicItem(item);
                            try { DataStore.writeDynamicItems(); } catch (Exception exception) { }
                        }
                        Item item2 = DataStore.getItem(item.id);
                        // Same limit as the list check: a stored count of 8 still allows one more,
                        // which makes 9.
                        if (item2.count > 8) {
                            this.text = "(\u8d2d\u4e70\u5931\u8d25)\uff0c\u8be5\u7269\u54c1\u5df2\u7ecf\u8fbe\u5230\u4e0a\u9650\u3002||" + this.leftKey + "\u7ee7\u7eed";
                            this.failed = true;
                        } else {
                            // Money is taken off and the count raised locally before the server is
                            // told.
                            this.game.money -= item.price;
                            DataStore.adjustItemCount(item2.id, 1);
                            this.text = "(\u8d2d\u4e70\u6210\u529f)\uff0c\u8bf7\u9000\u51fa\u6e38\u620f\u524d\u52a1\u5fc5\u5b58\u6863\u3002||" + this.leftKey + "\u7ee7\u7eed";
                            this.failed = false;
                        }
                    } else {
                        this.text = "(\u8d2d\u4e70\u5931\u8d25)\uff0c\u60a8\u7684\u94b1\u4e0d\u591f\u4e86\uff0c\u52aa\u529b\u5730\u6323\u5427\u2026\u2026||" + this.leftKey + "\u7ee7\u7eed";
                        this.failed = true;
                    }
                    // The buy request is sent only after a local purchase succeeds, using the
                    // row's server id from column 0.
                    if (!this.failed) {
                        String string = new StringBuffer(String.valueOf(ServerClient.getServerUrl())).append("/ServiceServlet?action=buy&goods_id=").append(this.rows[this.goodsIndex][0]).toString();
                        // The reply to the buy request is not read; a failed request is ignored.
                        try { ServerClient.request(string, new byte[1]); } catch (Exception exception) { }
                    }
                    ++this.step;
                    break;
                }
                // Key 4 returns to the goods list at step 3, showing the existing rows again.
                if (KeyInput.isPressed(4)) {
                    KeyInput.consume();
                    this.state = (byte)3;
                    this.atRootDirectory = false;
                    this.step = 3;
                }
                if (!KeyInput.isPressed(5)) break;
                KeyInput.consume();
                this.navigateToStage();
                return;
            }
        }
    }

    @Override
    public final void render(Graphics graphics) {
        // Only browsing draws the menu: a black 176x220 background, a framed text box above the
        // menu, then the menu itself with this screen as its callback.
        if (this.state == 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            // The box height is 220 minus the menu height minus 18, so the box ends above the menu
            // placed by drawOverlay.
            GameUtil.drawFrame(graphics, this.panelX, this.panelY, this.panelWidth, 220 - this.menu.boxHeight - 18, 2);
            GameUtil.drawBorder(graphics, this.panelX, this.panelY, this.panelWidth, 220 - this.menu.boxHeight - 18, 2);
            graphics.setColor(0xFFFFFF);
            GameUtil.drawWrappedText(this.text, this.panelWidth, 0, 99, graphics, this.panelX + 2, this.panelY + 2);
            this.menu.paint(this, graphics);
            return;
        }
        // All other states show text through the inherited layout and message drawing.
        this.layoutText();
        this.drawMessage(graphics, this.text);
    }

    @Override
    public final boolean drawOverlay(Graphics graphics, int level) {
        // Puts the menu 4 pixels above the 220-pixel bottom edge, using its current height.
        this.menu.top = 220 - this.menu.boxHeight - 4;
        return false;
    }

    @Override
    public final boolean handleEvent(Graphics graphics, int level, Object entry, int index, int x, int y) {
        // Only a goods list that is being shown is drawn by this screen. Directory rows return
        // false and are left to the menu.
        if (!this.atRootDirectory && this.step == 4) {
            graphics.setColor(0xFFFFFF);
            // index is used directly as a row of rows, matching the order in which step 3 filled
            // the list.
            graphics.drawString((String)this.rows[index][1], x, y, 0);
            // The stars are drawn at the right edge of the entry, left of the padding, scroll bar
            // and 2 more pixels.
            GameUtil.drawStars((Item)this.rows[index][3], graphics, x + this.menu.itemWidth - this.menu.padding - this.menu.scrollWidth - 2, y);
            // Resets the clip to the full 176x220 screen after the row is drawn.
            graphics.setClip(0, 0, 176, 220);
            return true;
        }
        return false;
    }
}
