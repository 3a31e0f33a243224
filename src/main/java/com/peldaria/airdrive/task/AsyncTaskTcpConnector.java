/*
 * Keeps one registered TCP link per PC id to a peer, in a static map keyed by that id: connect
 * skips an id whose connector is still running, and disconnect and disconnectAll close links and
 * drop entries. Each connector connects a blocking socket in doInBackground and starts a receive
 * thread. After one second it sends a "connect" message, then every five seconds sends "nop" until
 * the peer's "connected" reply carries the expected pc_id, after which it sends "allow" with FTP
 * users and storage totals. Both directions frame each message as a 4-byte big-endian length plus
 * the encrypted JSON text in US-ASCII.
 */
package com.peldaria.airdrive.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.peldaria.airdrive.AirDriveGlobal;
import com.peldaria.airdrive.ftp.AirDriveUserManager;
import com.peldaria.airdrive.service.BDServiceControl;
import com.peldaria.airdrive.util.AirDriveCrypt;
import com.peldaria.airdrive.util.BDJSONUtil;
import com.peldaria.airdrive.util.BDLog;
import com.peldaria.airdrive.util.BDUtil;
import com.peldaria.airdrive.util.DeviceUuidFactory;
import com.peldaria.airdrive.util.network.BDNetworkUtil;
import com.peldaria.airdrive.util.storage.BDStorageInfo;
import com.peldaria.airdrive.util.storage.BDStorageUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.ftpserver.ftplet.User;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncTaskTcpConnector extends AsyncTask<Object, Void, Void> {
	private static final String TAG = AsyncTaskTcpConnector.class.getSimpleName();
	private static final long WAIT_TIME = 5000;
	private static final long CONNECT_TIMEOUT = 30000;
	private static final long ONE_SEC = 1000;
	private static final long FIVE_SEC = 5000;
	private static Charset charset = Charset.forName("us-ascii");
	// Each connector has its own, as connectors run in parallel and neither is thread-safe.
	private CharsetEncoder encoder = charset.newEncoder();
	private CharsetDecoder decoder = charset.newDecoder();
	/**
	 * Registry of connectors by PC id; every access in this class happens inside synchronized
	 * (mConnectorMap).
	 */
	private static HashMap<String, AsyncTaskTcpConnector> mConnectorMap = new HashMap<String, AsyncTaskTcpConnector>(10);

	private Context mContext;
	/**
	 * True from construction until doInBackground finishes or fails, so connect treats a freshly
	 * queued connector as already running and does not start a second one.
	 */
	private boolean mRunning = false;
	/**
	 * Set only after the socket has connected, and cleared when the send loop ends;
	 * isConnected(String) reports this value.
	 */
	private boolean mConnected = false;
	private SocketChannel mSocketChannel = null;
	private InetSocketAddress mInetSocketAddress = null;
	private String mIp;
	private int mPort;
	private RecvThread mReceiveThread = null;
	private String mAirdriveId = null;
	private String mDeviceName = null;
	private String mPcId = null;
	/**
	 * These are written by denied() on the caller's thread or by the receive thread, and read by
	 * the send loop; mPcIdValid switches the heartbeat from nop to allow.
	 */
	private volatile boolean mDenied = false;
	private volatile boolean mPcIdReceived = false;
	private volatile boolean mPcIdValid = false;

	public static AsyncTaskTcpConnector newInstance(Context context, String pc_id, String ip, int port) {
		return new AsyncTaskTcpConnector(context, pc_id, ip, port);
	}

	/**
	 * A null pc_id or ip is ignored. An existing connector that is no longer running is replaced.
	 * The new one runs on the thread pool executor, so connectors for different PCs run in
	 * parallel instead of queueing on the serial default executor.
	 */
	public static void connect(Context context, String pc_id, String ip, int pc_port) {
		if (pc_id != null && ip != null) {
			synchronized (mConnectorMap) {
				if (mConnectorMap.containsKey(pc_id)) {
					AsyncTaskTcpConnector c = mConnectorMap.get(pc_id);
					if (c.isRunning()) {
						BDLog.v(TAG, "Already connected to " + c.ip() + ":" + c.port());
						return;
					} else {
						mConnectorMap.remove(pc_id);
					}
				}
				BDLog.v(TAG, "Try connect to " + ip + ":" + pc_port);
				AsyncTaskTcpConnector conn = AsyncTaskTcpConnector.newInstance(context, pc_id, ip, pc_port);
				mConnectorMap.put(pc_id, conn);
				conn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
			}
		}
	}

	/**
	 * Closes the link through denied() and removes the entry, whether or not the connector was
	 * still running.
	 */
	public static void disconnect(String pc_id) {
		if (pc_id != null) {
			synchronized (mConnectorMap) {
				if (mConnectorMap.containsKey(pc_id)) {
					AsyncTaskTcpConnector c = mConnectorMap.get(pc_id);
					c.denied();
					mConnectorMap.remove(pc_id);
				}
			}
		}
	}

	/**
	 * Only running connectors are closed, but every entry is dropped, so a later connect for any
	 * id starts fresh.
	 */
	public static void disconnectAll() {
		synchronized (mConnectorMap) {
			for (AsyncTaskTcpConnector c : mConnectorMap.values()) {
				if (c.isRunning()) {
					BDLog.v(TAG, "disconnect from " + c.ip() + ":" + c.port());
					c.denied();
				}
			}
			mConnectorMap.clear();
		}
	}

	public static boolean isConnected(String pc_id) {
		synchronized (mConnectorMap) {
			if (mConnectorMap.containsKey(pc_id)) {
				AsyncTaskTcpConnector c = mConnectorMap.get(pc_id);
				if (c.mConnected) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * The device id and name are read once here and reused in every outgoing message of this
	 * connector.
	 */
	private AsyncTaskTcpConnector(Context context, String pc_id, String ip, int port) {
		mRunning = true;
		mDenied = false;
		mContext = context;
		mPcId = pc_id;
		mIp = ip;
		mPort = port;
		DeviceUuidFactory uuid = new DeviceUuidFactory(mContext);
		mAirdriveId = uuid.getDeviceUuid().toString();
		mDeviceName = getDeviceName();
	}

	private String getDeviceName() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Falls back to the hardware model when no device name preference is stored.
		return pref.getString("pref_key_device_name", Build.MODEL);
	}

	@Override
	protected void onPreExecute() {
		BDLog.v(TAG, "onPreExecute");
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Object... params) {
		BDLog.v(TAG, "doInBackground");
		BDLog.d(TAG, "connect to " + mIp + ":" + mPort);
		try {
			mSocketChannel = SocketChannel.open();
			mSocketChannel.configureBlocking(true);
			mInetSocketAddress = new InetSocketAddress(mIp, mPort);
			// Blocking connect with a 30-second limit; the receive thread starts only once this
			// succeeds.
			mSocketChannel.socket().connect(mInetSocketAddress, (int) CONNECT_TIMEOUT);
			BDLog.d(TAG, "TCP Connected to " + mIp + ":" + mPort);
			startReceiveThread(mSocketChannel);
		} catch (Exception e) {
			e.printStackTrace();
			BDLog.d(TAG, "FAILED connection to " + mIp + ":" + mPort);
			// Clearing mRunning lets a later connect for the same id replace this failed
			// connector; mConnected was never set.
			mRunning = false;
			if (mSocketChannel != null) {
				try {
					mSocketChannel.close();
				} catch (IOException e1) {
				}
			}
			return null;
		}
		try {
			mConnected = true;
			waitForSeconds(ONE_SEC);
			sendAirdriveId(mSocketChannel, mAirdriveId);

			// Heartbeat: the first message goes out right after the connect message, then one
			// follows every five seconds. After denied() closes the channel, the next send returns
			// -1 or throws an IOException that is caught below, so the loop ends either way.
			while (sendMessage(mSocketChannel) != -1) {
				if (mDenied)
					break;
				waitForSeconds(FIVE_SEC);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			mSocketChannel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached after the loop ends normally or through a caught JSON or I/O error, so both
		// flags are cleared once the socket is closed.
		mRunning = false;
		mConnected = false;
		BDLog.d(TAG, "DISCONNECTED");
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		BDLog.v(TAG, "onPostExecute");
		super.onPostExecute(result);
		BDLog.v(TAG, "AsyncTaskTcpConnector task finished");
		mRunning = false;
	}

	/**
	 * Returns -1 only when the channel is no longer connected, which ends the send loop. Otherwise
	 * it sends allow once the receive thread has validated the pc_id, or nop before that, and
	 * returns 0.
	 */
	private int sendMessage(SocketChannel client) throws JSONException, IOException {
		BDLog.v(TAG, "sendMessage()");
		if (!(client.isConnected())) {
			return -1;
		}
		if (mPcIdValid) {
			sendAllow(client);
		} else {
			sendNOP(client);
		}
		if (refreshRequired()) {
			sendRefresh(client, refresh4ftpCmd(), refresh4path());
		}
		return 0;
	}

	private String refresh4ftpCmd() {
		return "MKDIR";
	}

	private String refresh4path() {
		return "/upload";
	}

	private boolean refreshRequired() {
		return false;
	}

	private void sendAirdriveId(SocketChannel client, String androidId) throws JSONException, IOException {
		JSONObject msg = new JSONObject();
		msg.put("cmd", "connect");
		msg.put("airdrive_id", mAirdriveId);
		sendAirDriveMessage(client, msg);
	}

	private void sendAllow(SocketChannel client) throws JSONException, IOException {
		if (mPcId == null) {
			BDLog.w(TAG, "pc_id is null. skip.");
			return;
		}
		JSONObject msg = makeMessageForAllow(mPcId);
		sendAirDriveMessage(client, msg);
	}

	private void sendNOP(SocketChannel client) throws JSONException, IOException {
		JSONObject msg = makeMessageForNop();
		sendAirDriveMessage(client, msg);
	}

	private void sendRefresh(SocketChannel client, String ftpCmd, String path) throws JSONException, IOException {
		JSONObject msg = new JSONObject();
		msg.put("cmd", "refresh");
		msg.put("path", path);
		msg.put("ftp_cmd", ftpCmd);
		sendAirDriveMessage(client, msg);
	}

	/**
	 * Takes milliseconds, not seconds; an interrupt only cuts the sleep short and is logged.
	 */
	private void waitForSeconds(long waitTime) {
		try {
			Thread.sleep(waitTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Users whose names start with "test" are left out; each remaining user is sent with name,
	 * password, the Wi-Fi address and the FTP service port. total_space and free_space are byte
	 * sums over all storages; for example, volumes of 16 GB and 32 GB report 48 GB total.
	 */
	private JSONObject makeMessageForAllow(String uniqueId) throws JSONException {
		JSONObject msg = new JSONObject();
		JSONArray userArray = new JSONArray();
		AirDriveUserManager userManager = AirDriveGlobal.INSTANCE.getUserManager();
		String[] userNames = userManager.getAllUserNames();
		Integer port = BDServiceControl.getPort();
		for (int i = 0; i < userNames.length; i++) {
			JSONObject userObj = new JSONObject();
			User user = userManager.getUserByName(userNames[i]);
			if (!(userNames[i].startsWith("test"))) {
				BDLog.v(TAG, userNames[i]);
				BDLog.v(TAG, user.getHomeDirectory());
				userObj.put("id", user.getName());
				userObj.put("password", user.getPassword());
				userObj.put("ip", BDNetworkUtil.getWifiAddress(mContext));
				userObj.put("port", port);
				userArray.put(userObj);
			}
		}

		List<BDStorageInfo> storages = BDStorageUtil.getStorageInfo();
		long totalB = 0, availB = 0, totalMB = 0, availMB = 0;
		for (BDStorageInfo storage : storages){
			totalB += storage.totalBytes;
			availB += storage.availableBytes;
			totalMB += storage.totalMBytes;
			availMB += storage.availableMBytes;
		}

		try {
			msg.put("users", userArray);
			msg.put("cmd", "allow");
			msg.put("application", "netdrive_android");
			msg.put("pc_id", uniqueId);
			msg.put("airdrive_id", mAirdriveId);
			msg.put("device_name", mDeviceName);
			msg.put("total_space", totalB);
			msg.put("free_space", availB);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msg;
	}

	private JSONObject makeMessageForNop() throws JSONException {
		JSONObject msg = new JSONObject();
		try {
			msg.put("cmd", "nop");
			msg.put("application", "netdrive_android");
			msg.put("airdrive_id", mAirdriveId);
			msg.put("device_name", mDeviceName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		BDLog.v(TAG, msg.toString());
		return msg;
	}

	/**
	 * Writes the 4-byte length and then the payload, each in a loop because a channel write may
	 * send only part of a buffer. The prefix holds the encoded buffer's capacity; for 344 bytes it
	 * is 00 00 01 58. If encrypt returned null, wrapping it throws inside str_to_bb, which then
	 * returns null, so nothing is sent.
	 */
	private void sendAirDriveMessage(SocketChannel client, JSONObject msg) throws IOException {
		// only the command is logged; "allow" messages carry user passwords
		BDLog.v(TAG, "sending: " + msg.optString("cmd"));
		String encrypted = encrypt(msg.toString());
		ByteBuffer bufData = str_to_bb(encrypted);
		if (bufData != null) {
			ByteBuffer bufLen = ByteBuffer.allocate(4);
			bufLen.putInt(bufData.capacity());
			bufLen.flip();
			while (bufLen.hasRemaining()) {
				client.write(bufLen);
			}
			while (bufData.hasRemaining()) {
				client.write(bufData);
			}
		}
	}

	/**
	 * Returns null on any failure instead of throwing, and sendAirDriveMessage then skips the
	 * message.
	 */
	private String encrypt(String in) {
		AirDriveCrypt crypt = AirDriveGlobal.INSTANCE.getCrypt();
		try {
			return crypt.encrypt(in);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null on any failure; the receive thread then ignores that frame.
	 */
	private String decrypt(String in) {
		AirDriveCrypt crypt = AirDriveGlobal.INSTANCE.getCrypt();
		try {
			return crypt.decrypt(in);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	

	private ByteBuffer str_to_bb(String msg) {
		ByteBuffer buffer = null;
		try {
			buffer = encoder.encode(CharBuffer.wrap(msg));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer;
	}

	private String bb_to_str(ByteBuffer buffer) {
		String data = "";
		try {
			int old_position = buffer.position();
			data = decoder.decode(buffer).toString();
			// reset buffer's position to its original so it is not altered:
			buffer.position(old_position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	private void startReceiveThread(SocketChannel client) {
		mReceiveThread = new RecvThread("Receive Thread", client);
		mReceiveThread.start();
	}

	public boolean isRunning() {
		return mRunning;
	}

	public boolean isConnected() {
		return mConnected;
	}

	/**
	 * Sets the flag before closing so the send loop stops. Closing the channel also makes a read
	 * blocked in the receive thread fail with an IOException, which ends that thread.
	 */
	public void denied() {
		mDenied = true;
		if (mSocketChannel != null) {
			try {
				BDLog.v(TAG, "close socket connection");
				mSocketChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private String ip() {
		return mIp;
	}

	private int port() {
		return mPort;
	}

	/**
	 * Reads framed replies from the outer mSocketChannel. It stops when the peer closes, a length
	 * is out of range, a read or decode fails, or a pc_id mismatch clears valid.
	 */
	public class RecvThread extends Thread {
		public SocketChannel sc = null;
		public boolean valid = true;

		public RecvThread(String name, SocketChannel client) {
			super(name);
			this.sc = client;
		}

		@Override
		public void run() {
			BDLog.v(TAG, "Inside receivemsg");
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// Both buffers are reused for every frame. A payload over 4096 bytes cannot fit, so
			// such a length ends the thread; for example, a prefix of 5000 stops reading.
			ByteBuffer buf_len = ByteBuffer.allocate(4);
			ByteBuffer buf_data = ByteBuffer.allocate(4096);
			int length = 0;
			try {
				while (valid) {
					// The peer closed the link.
					if (mSocketChannel.read(buf_len) < 0) {
						break;
					}
					// A length split across segments is completed by the next read.
					if (buf_len.hasRemaining()) {
						continue;
					}
					buf_len.flip();
					length = buf_len.getInt();
					BDLog.v(TAG, "length = " + length);
					if (length < 0 || length > buf_data.capacity()) {
						BDLog.w(TAG, "invalid message length: " + length);
						valid = false;
						break;
					}
					buf_data.limit(length);
					// A payload split across segments is read until it is whole or the peer closes.
					while (buf_data.hasRemaining()) {
						if (mSocketChannel.read(buf_data) < 0) {
							break;
						}
					}
					buf_data.flip();
					// Bytes outside US-ASCII make decode throw CharacterCodingException, an
					// IOException, which ends the thread through the outer catch.
					CharBuffer charBuffer = decoder.decode(buf_data);
					// Rewinds both buffers to position 0 so the next length and payload are read
					// from the start, also after a frame that does not decrypt.
					buf_len.flip();
					buf_data.flip();
					if (charBuffer != null) {
						String responseEncrypted = charBuffer.toString();
						if (responseEncrypted != null) {
							BDLog.v(TAG, responseEncrypted);
							String response = decrypt(responseEncrypted);
							if (response != null) {
								BDLog.v(TAG, response);

								try {
									JSONObject json = new JSONObject(response);
									String cmd = BDJSONUtil.getString(json, "cmd", null);
									// Only "connected" is acted on; other commands are decoded and
									// dropped.
									if (cmd.equals("connected")) {
										String pc_id = BDJSONUtil.getString(json, "pc_id", null);
										if (BDUtil.isPcIdValid(pc_id)){
											BDLog.v(TAG, "pc_id received: " + pc_id);
											mPcIdReceived = true;
											// The received id is compared case-insensitively with
											// the id this connector was created for. A mismatch
											// sets mDenied, so the send loop stops after its next
											// message, and it also ends this thread.
											mPcIdValid = mPcId.equalsIgnoreCase(pc_id);
											BDLog.v(TAG, "CHECK " + mPcId + " == " + pc_id);
											if (!mPcIdValid) {
												mDenied = true;
												valid = false;
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}

				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
