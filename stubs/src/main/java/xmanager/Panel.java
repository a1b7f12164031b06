// Stand-in for the xManager web panel (stubs/): a WebSocket server on the port given on its command
// line. It prints what the plugin sends, answers register with registered, refuses every licence as
// a licence server stand-in, and sends each line typed on its console to the plugin as it is.
package xmanager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public class Panel extends WebSocketServer {

	public Panel(int port) {
		super(new InetSocketAddress("localhost", port));
		setReuseAddr(true);
	}

	public static void main(String[] args) throws Exception {
		Panel panel = new Panel(Integer.parseInt(args[0]));
		panel.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine())
			panel.broadcast(line);
		panel.stop();
	}

	@Override
	public void onStart() {
		System.out.println("xManager panel stand-in on " + getAddress());
		// Java-WebSocket's server can lose a write demand made while its selector finishes a write:
		// ask again for each connection that still holds data to send
		Thread flusher = new Thread() {
			@Override
			public void run() {
				while (true) {
					try {
						for (WebSocket conn : getConnections()) {
							if (conn.hasBufferedData())
								onWriteDemand(conn);
						}
						Thread.sleep(50);
					} catch (Exception ex) {
					}
				}
			}
		};
		flusher.setDaemon(true);
		flusher.start();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		System.out.println("open " + conn.getRemoteSocketAddress());
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		System.out.println("< " + message);
		JSONObject json = new JSONObject(message);
		String answer = null;
		if (json.getString("methode").equals("register"))
			answer = new JSONObject().put("methode", "registered").put("uuid", json.getString("uuid")).put("mainserver", false).put("connectionState", "CONNECTED").put("build", "current").toString();
		else if (json.getString("methode").equals("checkLicense"))
			answer = "{\"methode\":\"license\",\"mode\":\"INVALID\"}";
		if (answer != null) {
			System.out.println("> " + answer);
			conn.send(answer);
		}
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		System.out.println("closed " + conn.getRemoteSocketAddress());
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		ex.printStackTrace();
	}
}
