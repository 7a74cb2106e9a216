package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Client of the game server's "/ServiceServlet". The server address comes from the app property
 * "Game-Server" (e.g. "http://127.0.0.1:8089"); in proxy mode (SoundSettings.enabled) a request
 * goes to the address of "Game-Proxy" (e.g. "http://127.0.0.1:8090") with the server's host in an
 * "X-Online-Host" header. The server's session cookie from login is sent back on later requests.
 */
public final class ServerClient
{
	/** canvas whose app properties hold the settings; set by BasePanel */
	public static GameCanvas host;

	/**
	 * Only the name=value part of the latest Set-Cookie is kept. It is static, so every later
	 * request shares it.
	 */
	private static String cookie;

	public static String getServerUrl() {
		return host.readProperty("Game-Server");
	}

	/**
	 * POSTs body to url and returns the whole reply; throws IOException on any failure or a
	 * status other than 200.
	 */
	public static DataInputStream request(String url, byte[] body) throws IOException {
		String target = url;
		String onlineHost = null;
		if(SoundSettings.enabled) {
			// "http://host:port/path" becomes "<Game-Proxy>/path"
			int start = url.indexOf("://") + 3;
			int end = url.indexOf('/', start);
			// A URL with no path: all of it after "://" is the host, and nothing is appended.
			if(end < 0) {
				end = url.length();
			}
			onlineHost = url.substring(start, end);
			target = host.readProperty("Game-Proxy") + url.substring(end);
		}
		HttpConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			// The third argument asks for timeout exceptions rather than an endless wait.
			conn = (HttpConnection)Connector.open(target, Connector.READ_WRITE, true);
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setRequestProperty("Content-Length", String.valueOf(body.length));
			if(onlineHost != null) {
				conn.setRequestProperty("X-Online-Host", onlineHost);
			}
			if(cookie != null) {
				conn.setRequestProperty("Cookie", cookie);
			}
			out = conn.openOutputStream();
			out.write(body);
			out.close();
			// Nulled so the finally block does not close it a second time.
			out = null;
			// Cookie and body are read only on a 200 reply.
			if(conn.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			String setCookie = conn.getHeaderField("Set-Cookie");
			if(setCookie != null) {
				int semi = setCookie.indexOf(';');
				cookie = semi < 0 ? setCookie : setCookie.substring(0, semi);
			}
			// The reply is read whole so the connection can be closed here.
			in = conn.openInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while((n = in.read(buffer)) > 0) {
				reply.write(buffer, 0, n);
			}
			return new DataInputStream(new ByteArrayInputStream(reply.toByteArray()));
		} finally {
			// A close failure is ignored so it does not replace the returned reply or the
			// exception already thrown.
			try {
				if(out != null) {
					out.close();
				}
				if(in != null) {
					in.close();
				}
				if(conn != null) {
					conn.close();
				}
			} catch(IOException e) {
			}
		}
	}
}
