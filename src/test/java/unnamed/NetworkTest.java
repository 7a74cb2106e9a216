/*
 * Drives the running MIDlet through its networked features and checks what the panels show and
 * what the game state and record stores hold afterwards. launch starts a loopback HTTP proxy,
 * rewrites the JAD's two loopback host:port pairs to a free port for the server subprocess and to
 * the proxy's port, then starts the server and the MIDlet in this JVM and waits for the title
 * menu. All tests share one MIDlet, server process, proxy log and canned reply, and run in name
 * order. Each test relies on the state the previous one left: the account, saved slots, network
 * mode and whether the title or the world is shown.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

import engine.GameMIDlet;

/**
 * Account sync, backup/restore, network settings, online shop, upload/download and
 * registration: the running MIDlet against the game server stand-in (a subprocess on a free
 * loopback port) and, for proxy mode (the first start's mode), a small forwarding proxy in this JVM
 * that logs each request and can stand in for a server that refuses (a canned reply).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest {

    /**
     * CANCEL is the right soft key's code; the tests press it to leave panels and wizards.
     */
    static final int FIRE = GameHarness.FIRE, CANCEL = GameHarness.RIGHT_SOFT;

    /**
     * Picked once in launch and reused by every startServer, so the JAD, which is rewritten only
     * once, keeps pointing at whichever server process is running.
     */
    static int serverPort;
    /**
     * Null while no server runs; stopServer resets it, and waitText reports whether the process is
     * alive.
     */
    static Process server;
    static HttpServer proxy;
    /** "X-Online-Host path?query" of each request that reached the proxy */
    static final List<String> proxied = Collections.synchronizedList(new ArrayList<String>());
    /** when set, the proxy answers this instead of the server's reply */
    static volatile byte[] canned;

    /**
     * The port must be known before the JAD is rewritten, so both the server port and the proxy
     * come first, and the MIDlet starts last.
     */
    @BeforeClass
    public static void launch() throws Exception {
        // Binding port 0 lets the system pick a free loopback port; the socket is closed at once
        // so the server subprocess can bind that port itself.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            serverPort = s.getLocalPort();
        }
        // Port 0 again picks a free port; a backlog of 0 leaves it to the system default.
        proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One handler serves every path. The request is logged before anything else, so requests
        // answered from canned or failing with 502 still show up in proxied.
        proxy.createContext("/", ex -> {
            String target = ex.getRequestHeaders().getFirst("X-Online-Host");
            proxied.add(target + " " + ex.getRequestURI());
            // The body is read even when a canned reply is sent, so the request is fully consumed
            // either way.
            byte[] body = readAll(ex.getRequestBody());
            // canned is read once into a local, so one exchange uses a single reply even if a test
            // changes the field meanwhile.
            byte[] reply = canned;
            int status = 200;
            try {
                if (reply == null) {
                    // Forwards as a POST to the same path and query at the X-Online-Host target.
                    // Only the Cookie header goes out and only Set-Cookie comes back, so a cookie
                    // the server sets passes through the proxy both ways.
                    HttpURLConnection c = (HttpURLConnection) new URL("http://" + target + ex.getRequestURI()).openConnection();
                    c.setDoOutput(true);
                    c.setRequestMethod("POST");
                    String cookie = ex.getRequestHeaders().getFirst("Cookie");
                    if (cookie != null) {
                        c.setRequestProperty("Cookie", cookie);
                    }
                    c.getOutputStream().write(body);
                    status = c.getResponseCode();
                    // HttpURLConnection's getInputStream throws for error statuses, so the body is
                    // read only on 200; any other status is passed on with an empty body instead
                    // of turning into a 502.
                    reply = status == 200 ? readAll(c.getInputStream()) : new byte[0];
                    if (c.getHeaderField("Set-Cookie") != null) {
                        ex.getResponseHeaders().add("Set-Cookie", c.getHeaderField("Set-Cookie"));
                    }
                }
            } catch (IOException e) {
                // A refused or broken connection to the target becomes a 502 with no body.
                status = 502;   // the server is down
                reply = new byte[0];
            }
            // A length of -1 tells HttpServer there is no body (0 would mean chunked), and writing
            // the empty array afterwards adds nothing.
            ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        proxy.start();
        String props = new String(Files.readAllBytes(Paths.get("src/main/jad/game.jad")), StandardCharsets.UTF_8)
                .replace("127.0.0.1:8089", "127.0.0.1:" + serverPort)
                .replace("127.0.0.1:8090", "127.0.0.1:" + proxy.getAddress().getPort());
        // The temporary JAD is removed when the JVM exits.
        File jad = File.createTempFile("network", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), props.getBytes(StandardCharsets.UTF_8));
        // The server is listening before the MIDlet starts.
        startServer();
        // The same launch as GameHarness.start but with the rewritten JAD; the canvas is stored in
        // GameHarness so its key and field helpers work here.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad.getPath(),
                "engine.GameMIDlet"});
        GameHarness.waitFor("the game canvas",
                () -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
        GameHarness.canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        // titleShown waits for the title menu, with the text overlay closed and loading over.
        titleShown();
    }

    /**
     * stopServer is a no-op when the server is already stopped; proxy is null only if launch
     * failed before creating it.
     */
    @AfterClass
    public static void shutDown() {
        stopServer();
        if (proxy != null) {
            proxy.stop(0);
        }
    }

    /**
     * Runs GameServer.java as a single-file source program with the java launcher of the JVM
     * running the tests, passing the port as its argument. Standard error is merged into standard
     * output, so one reader sees everything.
     */
    static void startServer() throws IOException {
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/GameServer.java", String.valueOf(serverPort)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Blocks until the server prints a line containing "listening", discarding earlier lines,
        // so later requests find a bound socket.
        while ((line = out.readLine()) != null && !line.contains("listening")) {
            // compiler output, if any
        }
        // A null line means the output ended before that line appeared, i.e. the process exited.
        assertNotNull("the stand-in started", line);
        // Keeps reading the output after startup and echoes it with a prefix, so the process's
        // pipe keeps being emptied; as a daemon thread it does not keep the JVM alive.
        Thread drain = new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null;) {
                    System.out.println("GameServer: " + l);
                }
            } catch (IOException e) {
                // ended
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    static void stopServer() {
        if (server != null) {
            // destroy is followed by waitFor, so the process has exited before a test restarts the
            // server on the same port.
            server.destroy();
            try {
                server.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Clearing the field marks the server stopped, which also makes a second call do
            // nothing.
            server = null;
        }
    }

    /** A reply: the flag, then the texts. */
    static byte[] reply(boolean ok, String... texts) throws IOException {
        // DataOutputStream writes the flag as one byte (1 or 0), then each text as a two-byte
        // length and modified UTF-8 bytes. Example: reply(true, "ok") gives 5 bytes: 1, 0, 2, 'o',
        // 'k'; reply(false) gives the single byte 0.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeBoolean(ok);
        for (String t : texts) {
            out.writeUTF(t);
        }
        return buf.toByteArray();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(chunk)) > 0;) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    // ---- the game

    static GameEngine game() {
        return GameHarness.engine();
    }

    static Object scene() {
        return GameHarness.scene();
    }

    static void press(int key) {
        GameHarness.press(key);
    }

    /**
     * Reads the private field "text" of the current scene; if the scene has none, field throws,
     * which waitFor treats as not ready yet.
     */
    static String text() {
        return (String) GameHarness.field(scene(), "text");
    }

    /** Waits until a network panel shows a message holding part. */
    static void waitText(String part) {
        // On timeout the error is rethrown with whether the server process is alive and, for a
        // BasePanel, its state, step and text, to tell a down server from a panel stuck on another
        // step.
        try {
            GameHarness.waitFor("a panel message with " + part, () -> scene() instanceof BasePanel && text().contains(part));
        } catch (AssertionError e) {
            Object s = scene();
            throw new AssertionError(e.getMessage() + "; server up: " + (server != null && server.isAlive()) + "; shown: " + s + " "
                    + (s instanceof BasePanel ? ((BasePanel) s).state + "/" + GameHarness.field(s, "step") + " " + text() : ""));
        }
    }

    static void titleShown() {
        // Besides the menu and the end of loading, the text overlay must be closed, so a speech
        // still shown over the title does not count.
        GameHarness.waitFor("the title menu", () -> scene() instanceof MenuScreen && game().textOverlay.isDismissed()
                && !((Boolean) GameHarness.field(GameHarness.canvas, "loading")).booleanValue());
        GameHarness.pause(200);
    }

    /** Picks entry index of the title menu. */
    static void title(int index) {
        titleShown();
        // getIndexAt(0) is the menu's selection at level 0; one UP or DOWN is pressed at a time
        // until it equals index, then FIRE picks it. Example: from entry 0, title(3) presses DOWN
        // three times.
        NestedListView menu = (NestedListView) GameHarness.field(scene(), "menu");
        while (menu.getIndexAt(0) != index) {
            press(menu.getIndexAt(0) < index ? GameHarness.DOWN : GameHarness.UP);
        }
        press(FIRE);
    }

    static boolean worldIdle() {
        GameEngine g = game();
        // The world counts as idle only when activeLayer is 4, the text overlay is closed, the
        // script stack is empty and no blackout lock is held, so a test acts only after running
        // scripts have finished.
        return ((Integer) GameHarness.field(g, "activeLayer")).intValue() == 4 && g.textOverlay.isDismissed()
                && ((Record) GameHarness.field(g, "scriptStack")).size == 0 && g.blackoutLock == 0;
    }

    static String dialogText() {
        return (String) GameHarness.field(game().textOverlay, "text");
    }

    static boolean waiting() {
        // True once the overlay has stopped revealing text, i.e. the whole text is shown and a key
        // is expected.
        return !((Boolean) GameHarness.field(game().textOverlay, "revealing")).booleanValue();
    }

    /** Waits for a dialog, picks its option (0 for a plain speech) and closes it. */
    static String answer(int option) {
        // option presses of RIGHT move the choice before the first FIRE. The loop then presses
        // FIRE up to 8 times, for texts that take several key presses, and returns the first text
        // once the overlay closes or holds a different String object; texts are compared by
        // reference, so a new object with the same content counts as changed.
        GameHarness.waitFor("a dialog waiting for a key", () -> !game().textOverlay.isDismissed() && waiting());
        String said = dialogText();
        for (int i = 0; i < option; i++) {
            press(GameHarness.RIGHT);
        }
        for (int i = 0; i < 8; i++) {
            GameHarness.waitFor("a key wait", () -> game().textOverlay.isDismissed() || dialogText() != said || waiting());
            if (game().textOverlay.isDismissed() || dialogText() != said) {
                return said;
            }
            press(FIRE);
        }
        throw new AssertionError("the dialog stays: " + said);
    }

    /** Title "新的故事": the world opens after the opening speech. */
    static void newStory() {
        // Entry 0 of the title menu; the opening speech must contain the expected words before the
        // world appears.
        title(0);
        assertTrue(answer(0).contains("该出发了"));
        GameHarness.waitFor("the world", NetworkTest::worldIdle);
    }

    /** Runs an NPC's event as bumping it would, and picks option of its first question. */
    static void talkTo(int event, int option) {
        GameHarness.waitFor("the world", NetworkTest::worldIdle);
        // Pushes the same "trigger" script with the event number that the doc comment ties to
        // bumping the NPC.
        game().pushScript(new String[] {"trigger", String.valueOf(event)}, false);
        while (true) {
            GameHarness.waitFor("the NPC's dialog", () -> !game().textOverlay.isDismissed());
            // Plain speeches have no options and are closed with answer(0); the first dialog with
            // options ends the loop and receives the chosen option.
            if (GameHarness.field(game().textOverlay, "options") != null) {
                break;
            }
            answer(0);
        }
        answer(option);
    }

    /** The world, or a new story when the last test left the title shown. */
    static void world() {
        // The pause lets a key pressed at the end of the previous test finish changing the scene
        // before it is checked.
        GameHarness.pause(300);
        if (scene() instanceof MenuScreen) {
            newStory();
        }
        GameHarness.waitFor("the world", NetworkTest::worldIdle);
    }

    static void account(String name) {
        // Sets the stored member name and deviceId together; with an empty name, test c gets the
        // no-account message.
        GameUtil.saveMemberName(name);
        game().deviceId = name;
    }

    // ---- the tests

    @Test
    public void a_accountSyncRegistersThenSmsFailsUnpaid() {
        // Title entry 3 opens the sync wizard; it reaches the send step, shows a token starting
        // with U1000, and the confirm key then ends in the failure message.
        title(3);
        waitText("◆帐号同步◆");
        press(FIRE);   // the intro takes the confirm key twice (its steps 1 and 2)
        press(FIRE);
        waitText("◆发送申请◆");
        String token = (String) GameHarness.field(scene(), "serverToken");
        assertTrue(token, token.startsWith("U1000"));
        press(FIRE);
        waitText("◆申请失败◆");
        // unpaid: no account, no sync count
        assertEquals("", game().deviceId);
        // No sync count, and the member and verify stores stay empty, because the request failed.
        assertEquals(0, game().launchCount);
        assertNull(GameUtil.loadStore("member"));
        assertNull(GameUtil.loadStore("verify"));
        press(CANCEL);
        titleShown();
    }

    @Test
    public void b_onlineShopBuysAndRefuses() throws IOException {
        // Without an account, NPC 22 only shows the no-account message; with one, a canned refusal
        // shows the server's own text.
        world();
        talkTo(22, 0);
        waitText("(您还没有网络帐号)");
        press(CANCEL);
        account("tester");
        game().money = 350;
        canned = reply(false, "服务器维护中。");
        talkTo(22, 0);
        waitText("服务器维护中。");
        canned = null;
        // The log is cleared here, so it holds the retried connect, the login refused by canned,
        // the second login, the two list requests and the buy.
        proxied.clear();
        press(FIRE);   // a refused connection test only reruns the test
        waitText("服务器连接正常。");
        // reply(false) with no texts makes the login fail.
        canned = reply(false);
        press(FIRE);
        waitText("(用户验证失败)");
        canned = null;
        press(FIRE);
        waitText("请选择商品目录");
        ShopScreen shop = (ShopScreen) scene();
        Object[][] rows = (Object[][]) GameHarness.field(shop, "rows");
        assertEquals(2, rows.length);
        assertEquals("2", rows[1][0]);
        assertEquals("珍品", rows[1][1]);
        assertEquals("难得一见的物品", rows[1][2]);
        press(FIRE);
        waitText("选择要买的商品");
        rows = (Object[][]) GameHarness.field(shop, "rows");
        assertEquals(2, rows.length);
        assertEquals("102", rows[1][0]);
        Item potion = (Item) rows[0][3];
        assertEquals(901, potion.id);
        assertEquals("神圣药水", potion.name);
        assertEquals(300, potion.price);
        press(FIRE);
        waitText("物品价值300银币");
        press(FIRE);
        waitText("(购买成功)");
        // 350 - 300 = 50 after one purchase.
        assertEquals(50, game().money);
        assertEquals(1, DataStore.getItem(901).count);
        String at = "127.0.0.1:" + serverPort + " /ServiceServlet?action=";
        assertEquals(java.util.Arrays.asList(at + "connect&ver=12", at + "login", at + "login",
                at + "list&mode=directory",
                at + "list&mode=goods&directory_id=1", at + "buy&goods_id=101"), proxied);
        press(FIRE);
        waitText("选择要买的商品");
        press(FIRE);
        waitText("物品价值300银币");
        press(FIRE);
        // 50 is less than the price of 300, so the purchase is refused and money and count stay as
        // they were.
        waitText("您的钱不够了");
        assertEquals(50, game().money);
        assertEquals(1, DataStore.getItem(901).count);
        press(FIRE);
        waitText("选择要买的商品");
        game().money = 1000;
        // 1 + 8 = 9 potions in stock before the next tries.
        DataStore.adjustItemCount(901, 8);
        press(FIRE);   // a full stack of the listed goods does not open
        GameHarness.pause(300);
        assertEquals(3, shop.state);
        press(CANCEL);
        waitText("请选择商品目录");
        press(FIRE);
        waitText("选择要买的商品");
        press(FIRE);   // goods read anew count 0: the stored count refuses
        waitText("物品价值300银币");
        press(FIRE);
        waitText("该物品已经达到上限");
        assertEquals(1000, game().money);
        // The refusal leaves money at 1000 and the count at 9.
        assertEquals(9, DataStore.getItem(901).count);
        // Of all the tries, only the first purchase sent a buy request.
        assertEquals(1, proxied.stream().filter(r -> r.contains("action=buy")).count());
        press(CANCEL);
        GameHarness.waitFor("the world", NetworkTest::worldIdle);
    }

    @Test
    public void c_backupThenRestoreIntoAnotherSlotThenContinue() {
        world();
        // Saves to slot 1 and records the scene, the first actor's tile and money for comparison
        // after the restore.
        game().pushScript(new String[] {"save", "1"}, false);
        GameHarness.waitFor("slot 1", () -> GameUtil.loadStore("record1") != null && worldIdle());
        int scene = game().world.sceneNumber;
        int x = game().world.actorAt(0).tileX;
        int y = game().world.actorAt(0).tileY;
        int money = game().money;
        // The reset script returns to the title, where the backup and restore entries live.
        game().pushScript(new String[] {"reset"}, false);
        titleShown();
        // An empty account must give the no-account message before the real account is set.
        account("");
        title(4);
        waitText("(您还没有网络帐号)");
        press(CANCEL);
        account("tester");
        title(4);
        waitText("欢迎使用(备份存档)");
        press(FIRE);
        waitText("选择备份的存档");
        press(FIRE);
        waitText("服务器上的数据将被您选择的存档覆盖");
        press(FIRE);
        waitText("(备份存档)成功");
        // The backed-up slot's timestamp, to compare with the restored slot's.
        long saved = game().timestamps[1];
        press(CANCEL);
        title(5);
        waitText("欢迎使用(恢复存档)");
        press(FIRE);
        waitText("选择恢复的存档");
        // DOWN moves from slot 1 to slot 2 as the restore target.
        press(GameHarness.DOWN);
        press(FIRE);
        waitText("您选择的存档将被服务器上的数据覆盖");
        press(FIRE);
        waitText("(恢复存档)成功");
        // Slot 2 must now hold exactly the bytes of slot 1.
        assertArrayEquals(GameUtil.loadStore("record1"), GameUtil.loadStore("record2"));
        // timestamps[0] holds 2 after the restore into slot 2, and slot 2's time must lie within 2
        // seconds of the backed-up one.
        assertEquals(2, game().timestamps[0]);
        assertTrue(Math.abs(game().timestamps[2] - saved) < 2000);
        assertEquals("神圣药水", DataStore.getItem(901).name);   // the bought goods, read after the play time
        press(CANCEL);
        // Continue (title entry 1) must preselect slot 2 and load the saved scene, position and
        // money.
        title(1);
        NestedListView menu = (NestedListView) GameHarness.field(scene(), "menu");
        assertEquals(1, menu.getIndexAt(1));   // slot 2, the last one written
        press(FIRE);
        GameHarness.waitFor("the restored game", NetworkTest::worldIdle);
        assertEquals(scene, game().world.sceneNumber);
        assertEquals(x, game().world.actorAt(0).tileX);
        assertEquals(y, game().world.actorAt(0).tileY);
        assertEquals(money, game().money);
    }

    @Test
    public void d_uploadThenDownloadIntoANewStory() {
        world();
        // A marked amount is uploaded through NPC 23's first option, then a new story resets money
        // to 300, and the download (option 1) must bring 4321 back.
        game().money = 4321;
        talkTo(23, 0);
        waitText("欢迎使用(上传存档)");
        press(FIRE);
        waitText("游戏将(重新启动)");
        press(FIRE);
        waitText("(上传存档)成功");
        press(CANCEL);
        newStory();
        assertEquals(300, game().money);
        talkTo(23, 1);
        waitText("欢迎使用(下载存档)");
        press(FIRE);
        waitText("请务必(保存)游戏");
        press(FIRE);
        waitText("(下载存档)成功，还剩 2次下载机会");
        press(CANCEL);
        GameHarness.waitFor("the world", NetworkTest::worldIdle);
        assertEquals(4321, game().money);
    }

    @Test
    public void e_registrationStaysUnpaid() {
        world();
        // Registration through NPC 20 fails, so registered stays false and neither launchCount nor
        // the stored verify count changes.
        int count = game().launchCount;
        talkTo(20, 0);
        assertTrue(answer(0).endsWith("短信没有发出去，注册没有成功。"));
        assertFalse(game().registered);
        assertEquals(count, game().launchCount);
        assertEquals(count, GameUtil.loadVerify());
        GameHarness.waitFor("the world", NetworkTest::worldIdle);
        // Leaves the title shown for the next test, which starts from the title menu.
        game().pushScript(new String[] {"reset"}, false);
    }

    /** Runs the sync wizard up to its SMS step (the register request) and leaves it. */
    static void register() {
        // Only reaches the send step and cancels, which is enough for the register request to be
        // logged.
        title(3);
        waitText("◆帐号同步◆");
        press(FIRE);
        press(FIRE);
        waitText("◆发送申请◆");
        press(CANCEL);
    }

    @Test
    public void f_networkSettingsPickDirectOrProxy() {
        // Title entry 6 opens the network settings; level 1 holds 4 entries and starts on index 1.
        title(6);
        NestedListView menu = (NestedListView) GameHarness.field(scene(), "menu");
        assertEquals(4, menu.getListAt(1));
        assertEquals(1, menu.getIndexAt(1));   // 代理, the first start's mode
        // UP then FIRE picks index 0; useProxy becomes false and SoundSettings.enabled follows the
        // same choice.
        press(GameHarness.UP);
        press(FIRE);
        assertFalse(GameCanvas.useProxy);
        assertFalse(SoundSettings.enabled);
        proxied.clear();
        register();
        // In direct mode the MIDlet talks to the server itself, so the proxy log stays empty.
        assertTrue("direct: the proxy saw nothing", proxied.isEmpty());
        title(6);
        menu = (NestedListView) GameHarness.field(scene(), "menu");
        assertEquals(0, menu.getIndexAt(1));   // still 直连 after the wizard's reset
        press(GameHarness.DOWN);
        press(FIRE);
        assertTrue(SoundSettings.enabled);
        register();
        // In proxy mode the log holds exactly the wizard's one register request, addressed to the
        // server's port.
        assertEquals(Collections.singletonList("127.0.0.1:" + serverPort + " /ServiceServlet?action=register"), proxied);
        // back to direct for the rest; the last test reads it from "config"
        title(6);
        // Index 0 again, so the following tests run direct and z finds 0 stored in "config".
        press(GameHarness.UP);
        press(FIRE);
        assertFalse(SoundSettings.enabled);
    }

    @Test
    public void g_serverDownGivesRetryThenRetryWorks() throws IOException {
        // Each of the three flows is tried with the server stopped, shows the connection error,
        // and after startServer one FIRE retries and goes on.
        stopServer();
        title(3);
        waitText("◆帐号同步◆");
        press(FIRE);
        press(FIRE);
        waitText("(无法连接网络)");
        startServer();
        press(FIRE);
        waitText("◆发送申请◆");
        press(CANCEL);

        stopServer();
        title(5);
        waitText("欢迎使用(恢复存档)");
        press(FIRE);
        waitText("(无法连接网络)");
        startServer();
        press(FIRE);
        waitText("选择恢复的存档");
        press(FIRE);
        waitText("您选择的存档将被服务器上的数据覆盖");
        // Slot 1 is kept to check that a failed restore leaves it unchanged.
        byte[] slot = GameUtil.loadStore("record1");
        press(FIRE);
        waitText("数据操作(出现错误)");   // the new server holds no backup
        assertArrayEquals(slot, GameUtil.loadStore("record1"));
        // FIRE after the error returns to the confirm step, and CANCEL leaves the wizard for the
        // title.
        press(FIRE);
        waitText("您选择的存档将被服务器上的数据覆盖");
        press(CANCEL);

        stopServer();
        // The title is shown, so world starts a new story before NPC 22 is reached.
        world();
        talkTo(22, 0);
        waitText("(无法连接网络)");
        startServer();
        press(FIRE);
        waitText("服务器连接正常。");
        press(FIRE);
        waitText("请选择商品目录");
        press(CANCEL);
        GameHarness.waitFor("the world", NetworkTest::worldIdle);
    }

    @Test
    public void z_exitKeepsTheNetworkModeInConfig() {
        // Back to the title, where entry 8 ends the MIDlet; byte 1 of "config" is 0 after test f
        // picked direct mode last.
        game().pushScript(new String[] {"reset"}, false);
        title(8);
        GameHarness.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
        assertEquals(0, GameUtil.loadStore("config")[1]);
    }
}
