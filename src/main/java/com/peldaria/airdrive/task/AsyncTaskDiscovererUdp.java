/*
 * Discovers desktop peers on the local Wi-Fi network over UDP broadcast and reacts to their
 * encrypted replies. Running the task opens a broadcast socket in the background and loops
 * receiving datagrams until quitTask is called, while sendDiscoveryMessage broadcasts an encrypted
 * discover request on that same socket. Each reply is decrypted, parsed as JSON, checked against
 * this device's id and an MD5-based signature, turned into a NetDriveDesktop and handed to the
 * Receiver. The entry the Receiver returns decides whether the TCP connector connects or
 * disconnects. Outgoing discover, allow and deny messages all share the cmd, application,
 * airdrive_id, challenge and signature fields.
 */
package com.peldaria.airdrive.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.peldaria.airdrive.AirDriveGlobal;
import com.peldaria.airdrive.BDConst;
import com.peldaria.airdrive.ftp.AirDriveUserManager;
import com.peldaria.airdrive.netdrive.NetDriveDesktop;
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
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.ftpserver.ftplet.User;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The execute parameters are ignored and no progress is published; all work happens in the receive
 * loop of doInBackground.
 */
public class AsyncTaskDiscovererUdp extends AsyncTask<Object, Void, Void> {
    /**
     * Callbacks to the owner of the task. addAnnouncedServer receives each verified desktop and
     * returns the entry whose allow value drives connecting, or null to take no action.
     * udpSearchTimeout is called on the background thread each time a receive times out, and
     * finishedUdpSearching is called on the UI thread after the loop ends.
     */
    public static interface Receiver {
        public void startUdpSearching();
        public NetDriveDesktop addAnnouncedServer(NetDriveDesktop netdrive);
        public void finishedUdpSearching();
        public void udpSearchTimeout();
    }

    private static final String TAG = AsyncTaskDiscovererUdp.class
            .getSimpleName();
    /**
     * Suffix appended to a challenge before hashing in getSignature; replies are accepted only
     * when their signature equals a hash built with this value.
     */
    private static final String REMOTE_KEY = "netdrive_desktop";
    private static final int DISCOVERY_PORT = 32562;

    /**
     * Fixed challenge sent in every outgoing message together with its signature from
     * getSignature.
     */
    private static final String mChallenge = "netdrive_android";
    /**
     * Volatile so the flag set by quitTask on another thread is seen by the receive loop; the loop
     * notices it only after the current receive returns or times out.
     */
    private volatile boolean bPendingExit = false;
    private Context mContext;
    private Receiver mReceiver;
    private WifiManager mWifi;
    /**
     * Created in doInBackground and null before then, so sends attempted earlier are skipped.
     */
    private DatagramSocket mSocket;
    /**
     * Stable per-device id; replies whose airdrive_id differs from it are ignored.
     */
    private String mAirDriveId;
    private String mDeviceLabel = "Media files";

    /**
     * Resolves the device id once here so every outgoing message and the reply filter use the same
     * value.
     */
    public AsyncTaskDiscovererUdp(Context context, Receiver receiver) {
        mContext = context;
        mWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mReceiver = receiver;
        DeviceUuidFactory uuid = new DeviceUuidFactory(mContext);
        mAirDriveId = uuid.getDeviceUuid().toString();
    }

    /**
     * Broadcasts a discover request on the task's socket. Nothing is sent before doInBackground
     * has created the socket, without Wi-Fi, or while the FTP server is stopped.
     */
    public void sendDiscoveryMessage() throws IOException, JSONException {
        sendDiscoveryPacket(mSocket);
    }

    /**
     * Only requests exit. The loop closes the socket once it observes the flag, at most one
     * receive timeout later.
     */
    public void quitTask() {
        bPendingExit = true;
    }

    @Override
    protected void onPreExecute() {
        BDLog.v(TAG, "onPreExecute");
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Object... params) {
        BDLog.v(TAG, "doInBackground");
        try {
            mSocket = createDatagramSocket();
            // Each pass blocks at most DISCOVERY_WAIT_TIMEOUT_MS; a timeout yields a null packet
            // that processPacket skips, and the exit flag is then rechecked.
            while (!bPendingExit) {
                DatagramPacket packet = waitForPacket(mSocket);
                processPacket(packet);
            }
            mSocket.close();
        } catch (IOException e) {
            // An I/O or JSON error from any single packet ends the whole loop, and onPostExecute
            // still reports finishedUdpSearching.
            Log.e(TAG, "Could not send discovery request", e);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        BDLog.v(TAG, "onPostExecute");
        super.onPostExecute(result);
        // Runs on the UI thread after doInBackground returns, whether the loop ended through
        // quitTask or through an exception.
        mReceiver.finishedUdpSearching();
    }

    private DatagramSocket createDatagramSocket() throws SocketException,
            UnknownHostException {
        BDLog.v(TAG, "createDatagramSocket");

        // The no-arg constructor binds an ephemeral local port, so replies come back to whatever
        // port the discovery broadcast was sent from.
        DatagramSocket socket = new DatagramSocket();
        socket.setReuseAddress(true);
        // Needed to send to the broadcast address used by sendDiscoveryPacket.
        socket.setBroadcast(true);
        // The timeout makes receive return periodically so the loop can check bPendingExit.
        socket.setSoTimeout(BDConst.DISCOVERY_WAIT_TIMEOUT_MS);

        return socket;
    }

    private DatagramPacket waitForPacket(DatagramSocket socket)
            throws IOException {
        BDLog.v(TAG, "waitForPacket");

        long start = System.currentTimeMillis();
        // Datagrams longer than 1024 bytes are truncated to fit this buffer.
        byte[] buf = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        try {
            BDLog.v(TAG, "wait for response");
            socket.receive(packet);
            BDLog.v(TAG, "Packet received after "
                    + (System.currentTimeMillis() - start));
        } catch (SocketTimeoutException e) {
            BDLog.v(TAG, "wait timeout");
            mReceiver.udpSearchTimeout();
            // null signals a timeout to processPacket rather than an error.
            packet = null;
        }
        return packet;
    }

    private void processPacket(DatagramPacket packet) throws IOException,
            JSONException {
        if (packet == null) {
            BDLog.v(TAG, "packet is null. skip.");
        } else {
            // getLength limits decoding to the bytes actually received, not the rest of the
            // 1024-byte buffer; the platform default charset is used.
            String strResponse = new String(packet.getData(), 0,
                    packet.getLength());
            InetSocketAddress socketAddr = (InetSocketAddress) packet
                    .getSocketAddress();
            InetAddress inetAddr = socketAddr.getAddress();

            BDLog.v(TAG, "processPacket() from " + inetAddr.getHostAddress());

            // decrypt returns null on any failure, which parseResponse logs and skips.
            strResponse = decrypt(strResponse);
            parseResponse(strResponse, inetAddr);
        }
    }

    /**
     * Accepts only a "found" reply addressed to this device with a matching signature. Every
     * failed check logs and returns without throwing.
     */
    @SuppressLint("DefaultLocale")
    private void parseResponse(String responseString, InetAddress address)
            throws IOException, JSONException {
        BDLog.v(TAG, "parseResponse: " + responseString);

        if (responseString == null) {
            BDLog.e(TAG, "parseResponse(): responseString is null. skip");
        } else {
            // Malformed JSON throws JSONException here, which propagates through processPacket and
            // ends the receive loop in doInBackground.
            JSONObject response = new JSONObject(responseString);

            String airdrive_id = BDJSONUtil.getString(response, "airdrive_id",
                    null);
            if (airdrive_id == null) {
                Log.e(TAG, "airdrive_id not found in " + response);
            } else if (!airdrive_id.contentEquals(mAirDriveId)) {
                Log.i(TAG, "it's not my message");
            } else {
                String cmd = BDJSONUtil.getString(response, "cmd", null);
                if (cmd == null) {
                    Log.e(TAG, "Bad cmd in " + response);
                } else if (cmd.equals("found")) {
                    String challenge_response = BDJSONUtil.getString(response,
                            "response", null);
                    String signature = BDJSONUtil.getString(response,
                            "signature", null);
                    if (challenge_response == null || signature == null) {
                        Log.e(TAG,
                                "Signature verification failed. 'response' and 'signature' required.");
                    } else {
                        // The peer must send the hash of its own challenge combined with
                        // REMOTE_KEY. Both sides are lowercased, so differences in hex letter case
                        // don't cause a mismatch.
                        String legit_response = getSignature(challenge_response)
                                .toLowerCase();
                        if (!legit_response.equals(signature.toLowerCase())) {
                            Log.e(TAG, "Signature verification failed "
                                    + legit_response + " vs " + signature);
                        } else {
                            // Obtain pc_id
                            String pc_id = BDJSONUtil.getString(response,
                                    "pc_id", null);
                            // -1 when the port is absent; it is passed unchanged to the connector.
                            int pc_port = BDJSONUtil.getInteger(response,
                                    "port", -1);
                            // Obtain ip from InetSocketAddress
                            String pc_ip = address.getHostAddress();

                            if (!BDUtil.isPcIdValid(pc_id)) {
                                BDLog.e(TAG, "pc_id is invalid. skip: " + pc_id);
                            } else {
                                // Construct NetDriveDesktop
                                HashMap<String, Object> values = new HashMap<String, Object>();
                                values.put("name", BDJSONUtil
                                        .getString(response, "name",
                                                "No Name"));
                                values.put("unique_id", pc_id);
                                values.put("build_number",
                                        BDJSONUtil.getInteger(response,
                                                "build_number", 0));
                                // -1 for ignore, auto_connect and allow marks these values as
                                // unset in this fresh entry. The test below uses the allow value
                                // of the entry returned by the Receiver, not of this one.
                                values.put("ignore", -1);
                                values.put("auto_connect", -1);
                                values.put("ssid",
                                        BDNetworkUtil.getWiFiSSID(mContext));
                                // The IP comes from the datagram's source address rather than from
                                // the JSON body.
                                values.put("ip", pc_ip);
                                values.put("allow", -1);
                                values.put("last_update",
                                        System.currentTimeMillis());
                                values.put("port", pc_port);

                                NetDriveDesktop netdrive = new NetDriveDesktop(
                                        values);

                                // Add NetDriveDesktop entry
                                NetDriveDesktop updatedNetdrive = mReceiver
                                        .addAnnouncedServer(netdrive);
                                if (updatedNetdrive != null) {
                                    // Connect or disconnect depending on the stored allow state
                                    BDLog.v(TAG, "Found " + updatedNetdrive);

                                    // allow 1 connects, 0 disconnects, and any other value such as
                                    // -1 leaves the connection as it is.
                                    if (updatedNetdrive.allow() == 1) {
                                        connectToNetDrive(pc_id, pc_ip, pc_port);
                                    } else if (updatedNetdrive.allow() == 0) {
                                        disconnectFromNetDrive(pc_id);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Synchronized with connectToNetDrive so connect and disconnect requests made through this
     * task don't interleave; a null id is ignored.
     */
    public synchronized void disconnectFromNetDrive(String pc_id) {
        if (pc_id == null) {
            return;
        }
        AsyncTaskTcpConnector.disconnect(pc_id);
    }

    /**
     * Hands off to AsyncTaskTcpConnector with the announced port, which may be -1 if the reply
     * lacked one; a null id or ip is ignored.
     */
    public synchronized void connectToNetDrive(String pc_id, String ip,
            int pc_port) {
        if (pc_id == null || ip == null) {
            return;
        }

        AsyncTaskTcpConnector.connect(mContext, pc_id, ip, pc_port);
    }

    /**
     * Broadcasts an encrypted allow message when netdrive.allow() is 1 and a deny message
     * otherwise. Nothing is sent when either argument is null, Wi-Fi is down or the socket doesn't
     * exist yet.
     */
    private void sendAllowDenyPacket(NetDriveDesktop netdrive,
            InetAddress address) throws IOException, JSONException {
        BDLog.v(TAG, "sendAllowDenyPacket");

        if (netdrive == null || address == null) {
            return;
        }

        boolean isWifiConnected = BDNetworkUtil.haveWifiConnection(mContext);
        if (!isWifiConnected) {
            BDLog.w(TAG, "WIFI not connected. skip");
            return;
        } else {
            String ssid = BDNetworkUtil.getWiFiSSID(mContext);
            BDLog.v(TAG, "WIFI SSID is " + ssid);
        }

        if (mSocket == null) {
            BDLog.e(TAG, "socket is null. skip");
            return;
        }

        String data = null;
        if (netdrive.allow() == 1) {
            String userId = "user";
            String userPw = "password";
            try {
                data = makeMessageForAllow(netdrive.uniqueId(), userId, userPw);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            data = makeMessageForDeny(netdrive.uniqueId());
        }
        if (data != null) {
            Log.v(TAG, "Sending data for " + netdrive.uniqueId());
            data = encrypt(data);
            Log.v(TAG, "Sending data " + data);

            DatagramPacket packet = new DatagramPacket(data.getBytes(),
                    data.length(), BDNetworkUtil.getBroadcastAddress(mContext),
                    DISCOVERY_PORT);
            mSocket.send(packet);
        }
    }

    /**
     * Checks run in the order Wi-Fi, socket, FTP server state, and any failing check returns
     * silently, so callers may invoke this at any time.
     */
    private void sendDiscoveryPacket(DatagramSocket socket) throws IOException,
            JSONException {
        BDLog.v(TAG, "## sendDiscoveryPacket");

        boolean isWifiConnected = BDNetworkUtil.haveWifiConnection(mContext);
        if (!isWifiConnected) {
            BDLog.w(TAG, "WIFI not connected. skip");
            return;
        }

        if (socket == null) {
            BDLog.e(TAG, "socket is null. skip");
            return;
        }

        if (BDServiceControl.getFtpServerState() == BDServiceControl.FTP_SERVER_STATE_STOPPED) {
            BDLog.w(TAG, "FTP server is not running. skip");
            return;
        }

        String data = makeMessageForDiscovery();
        BDLog.v(TAG, "Sending data " + data);
        data = encrypt(data);
        BDLog.v(TAG, "Sending data " + data);

        // Sent to the subnet broadcast address on DISCOVERY_PORT so any desktop on the same Wi-Fi
        // segment can receive it.
        DatagramPacket packet = new DatagramPacket(data.getBytes(), data
                .length(), BDNetworkUtil
                .getBroadcastAddress(mContext), DISCOVERY_PORT);

        socket.send(packet);
    }

    private String makeMessageForDiscovery() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("cmd", "discover");
        obj.put("application", "netdrive_android");
        obj.put("airdrive_id", mAirDriveId);
        obj.put("challenge", mChallenge);
        obj.put("signature", getSignature(mChallenge));
        obj.put("device_name", getDeviceName());
        obj.put("device_label", mDeviceLabel);

        return obj.toString();
    }

    /**
     * Lists each FTP user with its name, password, this device's Wi-Fi address, the FTP port and
     * the label, plus total and free space summed over all storages. For example, storages of 8 GB
     * total with 2 GB free and 32 GB with 10 GB free yield total_space 40 GB and free_space 12 GB,
     * both sent in bytes.
     */
    private String makeMessageForAllow(String uniqueId, String userId,
            String userPw) throws JSONException {
        JSONObject msg = new JSONObject();
        JSONArray userArray = new JSONArray();

        AirDriveUserManager userManager = AirDriveGlobal.INSTANCE
                .getUserManager();
        String[] userNames = userManager.getAllUserNames();

        Integer port = BDServiceControl.getPort();
        for (int i = 0; i < userNames.length; i++) {
            JSONObject userObj = new JSONObject();

            User user = userManager.getUserByName(userNames[i]);
            // Users whose names begin with "test" are left out of the list.
            if (userNames[i].startsWith("test")) {
                continue;
            }
            BDLog.v(TAG, userNames[i]);
            BDLog.v(TAG, user.getHomeDirectory());

            userObj.put("id", user.getName());
            userObj.put("password", user.getPassword());

            userObj.put("ip", BDNetworkUtil.getWifiAddress(mContext));
            userObj.put("port", port);
            userObj.put("device_label", mDeviceLabel);

            userArray.put(userObj);
        }

        long totalB = 0;
        long availB = 0;
        long totalMB = 0;
        long availMB = 0;

        List<BDStorageInfo> storages = BDStorageUtil.getStorageInfo();
        for (BDStorageInfo storage : storages) {
            totalB += storage.totalBytes;
            availB += storage.availableBytes;
            totalMB += storage.totalMBytes;
            availMB += storage.availableMBytes;
        }

        // Errors here are printed, and the partly filled message is still returned.
        try {
            msg.put("users", userArray);
            msg.put("cmd", "allow");
            msg.put("application", "netdrive_android");
            msg.put("pc_id", uniqueId);
            msg.put("airdrive_id", mAirDriveId);
            msg.put("challenge", mChallenge);
            msg.put("signature", getSignature(mChallenge));
            msg.put("device_name", getDeviceName());
            msg.put("total_space", totalB);
            msg.put("free_space", availB);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BDLog.v(TAG, "allow message built for " + uniqueId);

        return msg.toString();
    }

    private String makeMessageForDeny(String uniquePcId) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("cmd", "deny");
        obj.put("application", "netdrive_android");
        obj.put("pc_id", uniquePcId);
        obj.put("airdrive_id", mAirDriveId);
        obj.put("challenge", mChallenge);
        obj.put("signature", getSignature(mChallenge));
        obj.put("device_name", getDeviceName());
        obj.put("device_label", mDeviceLabel);

        return obj.toString();
    }

    /**
     * Returns the lowercase hex MD5 of the challenge bytes followed by the REMOTE_KEY bytes, 32
     * characters for the 16-byte digest.
     */
    private String getSignature(String challenge) {
        byte[] md5sum = null;
        try {
            MessageDigest mdAlgorithm = MessageDigest.getInstance("MD5");
            mdAlgorithm.update(challenge.getBytes());
            mdAlgorithm.update(REMOTE_KEY.getBytes());
            md5sum = mdAlgorithm.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        StringBuffer hexString = new StringBuffer();
        String s;
        for (int k = 0; k < md5sum.length; k++) {
            // Masking with 0xff turns a negative byte into 0 to 255, so -1 becomes 255 and prints
            // "ff". A single digit gets a leading zero, so 10 prints "0a" and every byte takes two
            // characters.
            s = Integer.toHexString(md5sum[k] & 0x00ff);
            if (s.length() == 1) {
                hexString.append('0');
            }
            hexString.append(s);
        }

        return hexString.toString();
    }

    /**
     * A user-set name from preferences wins; otherwise the hardware model string is used.
     */
    private String getDeviceName() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return pref.getString("pref_key_device_name", Build.MODEL);
    }

    /**
     * Returns null when encryption throws.
     */
    private String encrypt(String in) {
        AirDriveCrypt crypt = AirDriveGlobal.INSTANCE.getCrypt();
        try {
            return crypt.encrypt(in);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any exception during decryption, including bad padding from a mismatched key or a corrupted
     * packet, is printed and turned into null.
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
}
