/*
 * Plain stand-in for the game's network server ("/ServiceServlet?action=..."), which does not
 * exist: it answers every action the game calls (ShopScreen, AccountSyncPanel, ArchiveScene,
 * ArchiveScreen) with exactly the reply layout those callers read, and keeps what it is sent
 * (accounts, tokens, uploads, backups, purchases) in memory only. It listens on 127.0.0.1 only.
 *
 *   java stubs/server/GameServer.java [PORT [PROXYPORT]]     (default 8089; 0 picks a free port)
 *
 * The game finds it through its app properties "Game-Server" (http://127.0.0.1:PORT) and, in
 * proxy mode, "Game-Proxy" (http://127.0.0.1:PROXYPORT). The proxy port, when given, serves the
 * same requests (the X-Online-Host header the game adds there is not needed): it stands in for
 * the proxy too.
 *
 * Requests are POSTs whose body is the caller's DataOutputStream data. Login answers true for any
 * non-empty name and sets a session cookie; buy, upload, download, backup and restore act on the
 * account of that session. The purchase check ("verify") answers unpaid unless the token was
 * marked paid by "action=markpaid&token=T": only tests call that action, the game never does.
 *
 * Java 8 syntax, JDK classes only.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer implements HttpHandler {

    /** downloads granted by each upload */
    static final int DOWNLOADS_PER_UPLOAD = 3;
    /** account syncs granted by a paid token */
    static final int SYNCS_PER_TOKEN = 3;

    /** catalog directories: id, name, description */
    static final String[][] DIRECTORIES = {
        {"1", "药品", "恢复体力和魔力的药品"},
        {"2", "珍品", "难得一见的物品"},
    };

    /** goods: id, directory id, then the item record fields */
    static final Goods[] GOODS = {
        new Goods("101", "1", 901, 0, "神圣药水", "恢复(200)点体力", 300,
                new short[]{0, 0, 0, 0, 1, 200, 0, 0}, new short[0]),
        new Goods("102", "1", 902, 0, "魔法圣水", "恢复(100)点魔力", 400,
                new short[]{0, 0, 0, 0, 0, 0, 1, 100}, new short[0]),
        new Goods("201", "2", 903, 0, "万能灵药", "恢复(500)点体力和(200)点魔力", 1000,
                new short[]{0, 0, 0, 0, 1, 500, 1, 200}, new short[0]),
    };

    static class Goods {
        final String id;
        final String directory;
        final int itemId;
        final int type;
        final String name;
        final String text;
        final int price;
        final short[] params;
        final short[] buffs;

        Goods(String id, String directory, int itemId, int type, String name, String text, int price,
                short[] params, short[] buffs) {
            this.id = id;
            this.directory = directory;
            this.itemId = itemId;
            this.type = type;
            this.name = name;
            this.text = text;
            this.price = price;
            this.params = params;
            this.buffs = buffs;
        }
    }

    static class Account {
        byte[] upload;
        int downloadsLeft;
        byte[] backup;
        long backupTime;
        List<Goods> bought = new ArrayList<Goods>();
    }

    static class Token {
        boolean paid;
        int syncsLeft = SYNCS_PER_TOKEN;
    }

    final Map<String, Account> accounts = new HashMap<String, Account>();
    final Map<String, Token> tokens = new HashMap<String, Token>();
    final Map<String, String> sessions = new HashMap<String, String>();
    int nextToken = 1;
    int nextSession = 1;

    public static void main(String[] args) throws IOException {
        GameServer handler = new GameServer();
        for (int i = 0; i < Math.max(1, Math.min(args.length, 2)); i++) {
            int port = args.length > i ? Integer.parseInt(args[i]) : 8089;
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/ServiceServlet", handler);
            server.start();
            System.out.println("GameServer " + (i == 0 ? "" : "proxy ") + "listening on http://127.0.0.1:"
                    + server.getAddress().getPort());
        }
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            String action = query.get("action");
            Account account = accounts.get(sessionName(ex));
            if ("connect".equals(action)) {
                out.writeBoolean(true);
                out.writeUTF("服务器连接正常。");
            } else if ("login".equals(action)) {
                String name = in.readUTF();
                boolean ok = name.length() > 0;
                if (ok) {
                    if (!accounts.containsKey(name)) {
                        accounts.put(name, new Account());
                    }
                    String session = "S" + (nextSession++);
                    sessions.put(session, name);
                    ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
                }
                out.writeBoolean(ok);
            } else if ("list".equals(action)) {
                out.writeBoolean(true);
                if ("directory".equals(query.get("mode"))) {
                    out.writeInt(DIRECTORIES.length);
                    for (String[] d : DIRECTORIES) {
                        out.writeUTF(d[0]);
                        out.writeUTF(d[1]);
                        out.writeUTF(d[2]);
                    }
                } else {
                    List<Goods> list = new ArrayList<Goods>();
                    for (Goods g : GOODS) {
                        if (g.directory.equals(query.get("directory_id"))) {
                            list.add(g);
                        }
                    }
                    out.writeInt(list.size());
                    for (Goods g : list) {
                        byte[] record = itemRecord(g);
                        out.writeUTF(g.id);
                        out.writeInt(record.length);
                        out.write(record);
                    }
                }
            } else if ("buy".equals(action)) {
                Goods goods = findGoods(query.get("goods_id"));
                boolean ok = account != null && goods != null;
                if (ok && !account.bought.contains(goods)) {
                    account.bought.add(goods);
                }
                out.writeBoolean(ok);
            } else if ("register".equals(action)) {
                in.readUTF();   // "1"
                in.readUTF();   // Game-Site
                in.readUTF();   // Game-Edition
                String token = "U" + (100000 + nextToken++);
                tokens.put(token, new Token());
                out.writeBoolean(true);
                out.writeUTF(token);
            } else if ("verify".equals(action)) {
                Token token = tokens.get(in.readUTF());
                boolean ok = token != null && token.paid && token.syncsLeft > 0;
                out.writeBoolean(ok);
                if (ok) {
                    token.syncsLeft--;
                    out.writeInt(1);    // payments on record: the game's "verify" count
                    out.writeInt(token.syncsLeft);
                }
            } else if ("markpaid".equals(action)) {
                // test only: the game never sends this
                Token token = tokens.get(query.get("token"));
                if (token != null) {
                    token.paid = true;
                }
                out.writeBoolean(token != null);
            } else if ("upload".equals(action)) {
                // body: UTF header, then the save as GameEngine.saveGame writes it
                boolean ok = account != null && body.length > 2;
                if (ok) {
                    account.upload = body;
                    account.downloadsLeft = DOWNLOADS_PER_UPLOAD;
                }
                out.writeBoolean(ok);
            } else if ("download".equals(action)) {
                boolean ok = account != null && account.upload != null && account.downloadsLeft > 0;
                out.writeBoolean(ok);
                if (ok) {
                    account.downloadsLeft--;
                    out.writeInt(account.downloadsLeft);
                    out.write(account.upload);  // UTF header, then the save
                }
            } else if ("backup".equals(action)) {
                // body: the slot's record bytes, then the slot's play time as a long
                boolean ok = account != null && body.length > 8;
                if (ok) {
                    account.backup = new byte[body.length - 8];
                    System.arraycopy(body, 0, account.backup, 0, account.backup.length);
                    in.skipBytes(account.backup.length);
                    account.backupTime = in.readLong();
                }
                out.writeBoolean(ok);
            } else if ("restore".equals(action)) {
                boolean ok = account != null && account.backup != null;
                out.writeBoolean(ok);
                if (ok) {
                    // the length counts the record and the play time int after it
                    out.writeInt(account.backup.length + 4);
                    out.write(account.backup);
                    out.writeInt((int) account.backupTime);
                    out.writeInt(account.bought.size());
                    for (Goods g : account.bought) {
                        out.write(itemRecord(g));
                    }
                }
            } else {
                reply(ex, 404, new byte[0]);
                return;
            }
            out.flush();
            reply(ex, 200, buf.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, new byte[0]);
        }
    }

    /** An item record as DataStore.readItem reads it. */
    static byte[] itemRecord(Goods g) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeInt(g.itemId);
        out.writeByte(g.type);
        writeString(out, g.name);
        writeString(out, g.text);
        out.writeShort(g.price);
        writeShortTokens(out, g.params);
        writeShortTokens(out, g.buffs);
        out.flush();
        return buf.toByteArray();
    }

    /** as GameUtil.readString reads it: UTF */
    static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeUTF(s);
    }

    /** as GameUtil.readShortTokens reads it: UTF "1,2,3", "" for none */
    static void writeShortTokens(DataOutputStream out, short[] values) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(i > 0 ? "," : "").append(values[i]);
        }
        out.writeUTF(sb.toString());
    }

    static Goods findGoods(String id) {
        for (Goods g : GOODS) {
            if (g.id.equals(id)) {
                return g;
            }
        }
        return null;
    }

    String sessionName(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String header : cookies) {
            for (String part : header.split(";")) {
                part = part.trim();
                if (part.startsWith("JSESSIONID=")) {
                    return sessions.get(part.substring("JSESSIONID=".length()));
                }
            }
        }
        return null;
    }

    static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    static void reply(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }
}
