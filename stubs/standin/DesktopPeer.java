package standin;

import com.peldaria.airdrive.util.AirDriveCrypt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Security;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the desktop PC program that the phone app calls NetDriveDesktop (outside code). It
 * speaks the app's protocol: AirDriveCrypt's cipher with Base64 text; UDP on port 32562, where a
 * signed "discover" is answered by "found" (response and signature = MD5 of response then
 * "netdrive_desktop"); TCP on port 32564 in 4-byte big-endian length frames, where "connect" is
 * answered by "connected" with pc_id, name and port. It prints each message it receives, and on
 * "allow" it logs in to the FTP server with the user, password, ip and port it was handed and
 * prints the root listing, as a desktop would before it mounts the phone.
 *
 * Run on its own: java standin.DesktopPeer [address] [name] [pc_id], address defaulting to
 * 127.0.0.5 (a loopback address of this PC's own); the pc_id defaults to one made from the name
 * and the address, so a desktop keeps it from run to run.
 */
public class DesktopPeer {
	public static final int DISCOVERY_PORT = 32562;
	public static final int LINK_PORT = 32564;
	private static final String REMOTE_KEY = "netdrive_desktop";

	private final String mAddress;
	private final String mName;
	private final String mPcId;
	private final PrintStream mOut;
	private final AirDriveCrypt mCrypt = new AirDriveCrypt();
	private final Set<String> mLoggedIn = new HashSet<String>();
	private volatile boolean mRunning = true;
	private DatagramSocket mUdp;
	private ServerSocket mTcp;

	public DesktopPeer(String address, String name, String pcId, PrintStream out) {
		mAddress = address;
		mName = name;
		mPcId = pcId;
		mOut = out;
	}

	public static void main(String[] args) throws Exception {
		// Outside Android the JDK has no PKCS7Padding; BouncyCastle brings it.
		Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
		String address = args.length > 0 ? args[0] : "127.0.0.5";
		String name = args.length > 1 ? args[1] : "Desktop";
		String pcId = args.length > 2 ? args[2] : Integer.toHexString((name + "@" + address).hashCode());
		DesktopPeer peer = new DesktopPeer(address, name, pcId, System.out);
		peer.start();
		System.out.println("desktop " + name + " (pc_id " + pcId + ") on " + address + ", UDP "
				+ DISCOVERY_PORT + ", TCP " + LINK_PORT + "; Ctrl-C ends it");
		Thread.currentThread().join();
	}

	/**
	 * Binds both ports and answers on background threads until stop.
	 */
	public void start() throws IOException {
		mUdp = new DatagramSocket(null);
		mUdp.setReuseAddress(true);
		mUdp.bind(new InetSocketAddress(DISCOVERY_PORT));
		mUdp.setSoTimeout(500);
		mTcp = new ServerSocket();
		mTcp.setReuseAddress(true);
		mTcp.bind(new InetSocketAddress(mAddress, LINK_PORT));
		startThread(new Runnable() {
			public void run() {
				udpLoop();
			}
		});
		startThread(new Runnable() {
			public void run() {
				tcpLoop();
			}
		});
	}

	public void stop() {
		mRunning = false;
		mUdp.close();
		try {
			mTcp.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static void startThread(Runnable r) {
		Thread t = new Thread(r, "desktop-peer");
		t.setDaemon(true);
		t.start();
	}

	private void udpLoop() {
		byte[] buf = new byte[4096];
		while (mRunning) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				mUdp.receive(packet);
				JSONObject msg = decrypt(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII));
				mOut.println("UDP from " + packet.getAddress().getHostAddress() + ": " + msg);
				if (!"discover".equals(msg.optString("cmd"))
						|| !signature(msg.optString("challenge")).equals(msg.optString("signature"))) {
					continue;
				}
				String response = UUID.randomUUID().toString();
				JSONObject found = new JSONObject();
				found.put("cmd", "found");
				found.put("airdrive_id", msg.optString("airdrive_id"));
				found.put("response", response);
				found.put("signature", signature(response));
				found.put("pc_id", mPcId);
				found.put("name", mName);
				found.put("port", LINK_PORT);
				byte[] data = encrypt(found).getBytes(StandardCharsets.US_ASCII);
				DatagramSocket reply = new DatagramSocket(new InetSocketAddress(mAddress, 0));
				reply.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
				reply.close();
			} catch (SocketTimeoutException e) {
				// look at mRunning again
			} catch (Exception e) {
				if (mRunning) {
					mOut.println("UDP error: " + e);
				}
			}
		}
	}

	private void tcpLoop() {
		while (mRunning) {
			try {
				final Socket socket = mTcp.accept();
				startThread(new Runnable() {
					public void run() {
						link(socket);
					}
				});
			} catch (IOException e) {
				// closed by stop
			}
		}
	}

	private void link(Socket socket) {
		String from = socket.getInetAddress().getHostAddress();
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (mRunning) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				JSONObject msg = decrypt(new String(frame, StandardCharsets.US_ASCII));
				String cmd = msg.optString("cmd");
				mOut.println("TCP from " + from + ": " + ("allow".equals(cmd) ? "allow " + msg.optJSONArray("users") : msg));
				if ("connect".equals(cmd)) {
					JSONObject connected = new JSONObject();
					connected.put("cmd", "connected");
					connected.put("pc_id", mPcId);
					connected.put("name", mName);
					connected.put("port", LINK_PORT);
					byte[] data = encrypt(connected).getBytes(StandardCharsets.US_ASCII);
					out.writeInt(data.length);
					out.write(data);
					out.flush();
				} else if ("allow".equals(cmd)) {
					JSONArray users = msg.getJSONArray("users");
					for (int i = 0; i < users.length(); i++) {
						listFtpRoot(users.getJSONObject(i));
					}
				}
			}
		} catch (Exception e) {
			mOut.println("TCP link from " + from + " closed");
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing left to close
			}
		}
	}

	/**
	 * Logs in once for each set of credentials and prints the names in the root.
	 */
	private void listFtpRoot(JSONObject user) throws Exception {
		String ip = user.getString("ip");
		int port = user.getInt("port");
		String id = user.getString("id");
		String password = user.getString("password");
		synchronized (mLoggedIn) {
			if (!mLoggedIn.add(ip + ":" + port + ":" + id + ":" + password)) {
				return;
			}
		}
		FTPClient ftp = new FTPClient();
		ftp.connect(ip, port);
		try {
			if (!ftp.login(id, password)) {
				mOut.println("FTP login refused for " + id + " at " + ip + ":" + port);
				return;
			}
			ftp.enterLocalPassiveMode();
			StringBuilder names = new StringBuilder();
			for (FTPFile file : ftp.listFiles("/")) {
				names.append(names.length() > 0 ? ", " : "").append(file.getName());
			}
			mOut.println("FTP root of " + ip + ":" + port + " as " + id + ": " + names);
			ftp.logout();
		} finally {
			ftp.disconnect();
		}
	}

	private static String signature(String text) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(text.getBytes());
		md5.update(REMOTE_KEY.getBytes());
		StringBuilder hex = new StringBuilder();
		for (byte b : md5.digest()) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private String encrypt(JSONObject msg) throws Exception {
		synchronized (mCrypt) {
			return mCrypt.encrypt(msg.toString());
		}
	}

	private JSONObject decrypt(String text) throws Exception {
		synchronized (mCrypt) {
			return new JSONObject(mCrypt.decrypt(text));
		}
	}
}
