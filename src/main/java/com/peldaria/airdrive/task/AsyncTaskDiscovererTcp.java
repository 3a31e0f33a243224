/*
 * Probes each given address for a desktop peer over TCP, on a background thread, and reports every
 * peer that answers to a receiver. For each address in turn, checkNetDrive opens a blocking
 * channel, sends an encrypted connect request and reads length-prefixed encrypted JSON frames
 * until a "connected" reply, end of stream or an error. A valid reply becomes a NetDriveDesktop
 * handed to addAnnouncedServer, and the stored entry's allow flag then starts or drops a
 * connection through AsyncTaskTcpConnector. Once every address has been tried, tcpSearchFinished
 * is called on the main thread.
 */
package com.peldaria.airdrive.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.peldaria.airdrive.AirDriveGlobal;
import com.peldaria.airdrive.BDConst;
import com.peldaria.airdrive.netdrive.NetDriveDesktop;
import com.peldaria.airdrive.util.AirDriveCrypt;
import com.peldaria.airdrive.util.BDJSONUtil;
import com.peldaria.airdrive.util.BDLog;
import com.peldaria.airdrive.util.BDUtil;
import com.peldaria.airdrive.util.DeviceUuidFactory;
import com.peldaria.airdrive.util.network.BDNetworkUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncTaskDiscovererTcp extends AsyncTask<Object, Void, Void> {
    /**
     * Used as the log tag, and in getSignature as the MD5 key appended after the challenge.
     */
    private static final String TAG = AsyncTaskDiscovererTcp.class.getSimpleName();
    private static final String REMOTE_KEY = "netdrive_desktop";
    private Context mContext;
    private WifiManager mWifi;
    private ArrayList<String> mIps;
    private int mPort;
    private InetSocketAddress mInetSocketAddress;
    /**
     * Reassigned for each address probed, so it only ever holds the current connection.
     */
    private SocketChannel mSocketChannel;
    private DiscovererTcpReceiver mReceiver;
    private String mAirDriveId;
    private Object mPcIdValid;
    private boolean mPcIdReceived;

    /**
     * Implemented by the caller: addAnnouncedServer gets each peer found, and tcpSearchFinished
     * fires once after the last address.
     */
    public interface DiscovererTcpReceiver {
        public NetDriveDesktop addAnnouncedServer(NetDriveDesktop netDriveDesktop);
        public void tcpSearchFinished();
    }

    /**
     * The address list must be non-empty, since onPreExecute logs its first entry.
     */
    public AsyncTaskDiscovererTcp(Context context,
                                  DiscovererTcpReceiver receiver,
                                  ArrayList<String> ips) {
        mContext = context;
        mWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mReceiver = receiver;
        mIps = ips;
        mPort = BDConst.NETDRIVE_PORT;

        //AirDrive ID
        DeviceUuidFactory uuid = new DeviceUuidFactory(mContext);
        // The device UUID is read once here and sent to every address.
        mAirDriveId = uuid.getDeviceUuid().toString();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        BDLog.d(TAG, "AsyncTaskDiscovererTcp start from " + mIps.get(0));
    }

    @Override
    protected Void doInBackground(Object... params) {

        for (String ip : mIps) {
            checkNetDrive(ip);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        mReceiver.tcpSearchFinished();
    }


    /**
     * Blocks until the peer replies "connected", closes the stream, sends a bad length or fails.
     * Frames with any other cmd are decrypted, then skipped.
     */
    private void checkNetDrive(String ip) {
		BDLog.d(TAG, "checkNetDrive: " + ip);
        ByteBuffer buf_len = ByteBuffer.allocate(4);
        ByteBuffer buf_data = ByteBuffer.allocate(4096);

        try {
            boolean done = false;
            mSocketChannel = SocketChannel.open();
            mSocketChannel.configureBlocking(true);
            mInetSocketAddress = new InetSocketAddress(ip, mPort);
            mSocketChannel.connect(mInetSocketAddress);
            BDLog.d(TAG, "Connected to " + ip);
            sendAirdriveId(mSocketChannel, mAirDriveId);
            // each message: 4-byte length followed by the encrypted payload
            while (!done) {
                if (mSocketChannel.read(buf_len) < 0) {
                    break;
                }
                // A length split across segments is completed by the next read.
                if (buf_len.hasRemaining()) {
                    continue;
                }
                buf_len.flip();
                // ByteBuffer reads big-endian by default, so header bytes 00 00 01 2C give a
                // length of 300.
                int len = buf_len.getInt();
                BDLog.v(TAG, "length = " + len);
                // A length outside 0..4096 would not fit the payload buffer, so probing of this
                // address stops.
                if (len < 0 || len > buf_data.capacity()) {
                    break;
                }
                buf_data.limit(len);
                // A payload split across segments is read until it is whole or the peer closes.
                while (buf_data.hasRemaining()) {
                    if (mSocketChannel.read(buf_data) < 0) {
                        break;
                    }
                }
                buf_data.flip();
                // Bytes outside ASCII throw CharacterCodingException, an IOException, which ends
                // this address in the outer catch.
                CharBuffer charBuffer = decoder.decode(buf_data); 
                // Rewinds both buffers so the next frame is read from offset 0, also after a frame
                // that does not decrypt.
                buf_len.flip();
                buf_data.flip();
                if (charBuffer != null){
                	String responseEncrypted = charBuffer.toString();
                	if (responseEncrypted != null){
                		BDLog.v(TAG,  responseEncrypted);
                		// Null when decryption fails, in which case the frame is skipped and the
                		// next one is read.
                		String response = decrypt(responseEncrypted);
                		if (response != null){
                			BDLog.v(TAG, response);
                			try {
    							BDLog.d(TAG, response);
    							JSONObject json = new JSONObject(response);
    							String cmd = BDJSONUtil.getString(json, "cmd", null);
    							if ("connected".equals(cmd)){
    								// Ends the read loop after this frame even if pc_id turns out
    								// to be invalid.
    								done = true;
    								String pc_id = BDJSONUtil.getString(json, "pc_id", null);        
    								if (BDUtil.isPcIdValid(pc_id)) {                    
    									BDLog.d(TAG, "pc_id received: " + pc_id);  
    									mPcIdReceived = true;
    									// Falls back to the link port when the reply gives none.
    									// The name falls back to the address.
    									int pc_port = BDJSONUtil.getInteger(json, "port", BDConst.NETDRIVE_PORT);
    									HashMap<String, Object> values = new HashMap<String, Object>();
    									// name
    									values.put("name", BDJSONUtil.getString(json, "name", ip));
    									// unique_id
    									values.put("unique_id", pc_id);
    									// build_number
    									values.put("build_number", BDJSONUtil.getInteger(json, "build_number", 0));
    									// ignore
    									values.put("ignore", -1);
    									// auto_connect
    									values.put("auto_connect", -1);
    									// ssid
    									values.put("ssid", BDNetworkUtil.getWiFiSSID(mContext));
    									// ip
    									values.put("ip", ip);
    									// allow
    									values.put("allow", -1);
    									// last_update
    									values.put("last_update", System.currentTimeMillis());
    									// port
    									values.put("port", pc_port);

    									NetDriveDesktop netdrive = new NetDriveDesktop(values);
    									NetDriveDesktop updatedNetdrive = mReceiver.addAnnouncedServer(netdrive);
    									if (updatedNetdrive != null) {
                    						BDLog.v(TAG, "Found " + updatedNetdrive);
                    						
                    						// The receiver returns its stored entry, and its allow
                    						// flag decides: 1 starts a connection, 0 drops one,
                    						// and any other value does neither.
                    						if (updatedNetdrive.allow() == 1) {
                    							// try to connect
                    							connectToNetDrive(pc_id, ip, pc_port);
                    						} else if (updatedNetdrive.allow() == 0) {
                    							disconnectFromNetDrive(pc_id);
                    						}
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
        } catch (IOException | JSONException e) {
        } finally {
            // Runs after normal exit and after any error alike.
            try {
                if (mSocketChannel != null){
                    mSocketChannel.close();
                }
            } catch (IOException e) {
            }
        }
    }



	/**
	 * Synchronized on this task. A null pc_id is ignored.
	 */
	public synchronized void disconnectFromNetDrive(String pc_id) {
		if (pc_id != null) {
			AsyncTaskTcpConnector.disconnect(pc_id);
        }
	}

	/**
	 * Synchronized on this task, like disconnectFromNetDrive. Does nothing unless both pc_id and
	 * ip are given.
	 */
	public synchronized void connectToNetDrive(String pc_id, String ip, int pc_port){
		if (pc_id != null && ip != null){
			AsyncTaskTcpConnector.connect(mContext, pc_id, ip, pc_port);
		}
	}
	

    /**
     * Sends the opening request with cmd "connect" and the device UUID held in mAirDriveId.
     */
    private void sendAirdriveId(SocketChannel client, String androidId) throws JSONException, IOException {
        JSONObject msg = new JSONObject();
        msg.put("cmd", "connect");        
        msg.put("airdrive_id", mAirDriveId);
        sendAirDriveMessage(client, msg);
    }
    
	/**
	 * Frames the message as a 4-byte big-endian length followed by the ASCII bytes of the
	 * encrypted text. This is the same framing checkNetDrive reads.
	 */
	private void sendAirDriveMessage(SocketChannel client, JSONObject msg) throws IOException {
        BDLog.v(TAG, "sending: " + msg.toString());
        // encrypt send data
        
        String encrypted = encrypt(msg.toString());
        // prepare buffer with encrypted data
        ByteBuffer bufData = str_to_bb(encrypted);
        // If encryption returns null, CharBuffer.wrap throws inside str_to_bb, which returns null.
        // In that case nothing at all is sent.
        if (bufData != null) {
            // prepare buffer with length
            ByteBuffer bufLen = ByteBuffer.allocate(4);
            bufLen.putInt(bufData.capacity());
            bufLen.flip();
            // send
            while(bufLen.hasRemaining()) {
                client.write(bufLen);
            }
            while (bufData.hasRemaining()) {
                client.write(bufData);
            }
        }
    }

    /**
     * The charset is shared; each task has its own encoder and decoder, as the tasks run in
     * parallel. Payloads must be pure ASCII to encode and decode.
     */
    static private Charset charset = Charset.forName("us-ascii");
    private CharsetEncoder encoder = charset.newEncoder();
    private CharsetDecoder decoder = charset.newDecoder();

    /**
     * Returns null when the text holds a character that US-ASCII cannot encode.
     */
    private ByteBuffer str_to_bb(String msg) {
        ByteBuffer buffer = null;
        try {
            buffer = encoder.encode(CharBuffer.wrap(msg));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return buffer;
    }

    /**
     * Restores the position afterwards so the same bytes can be read again. Returns an empty
     * string when decoding fails.
     */
    private String bb_to_str(ByteBuffer buffer) {
        String data = "";
        try {
            int old_position = buffer.position();
            data = decoder.decode(buffer).toString();
            buffer.position(old_position);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
    
	/**
	 * Returns the MD5 of the challenge bytes followed by the key bytes, as 32 lowercase hex
	 * digits.
	 */
	private String getSignature(String challenge) {
		byte[] md5sum = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(challenge.getBytes());
			digest.update(REMOTE_KEY.getBytes());
			md5sum = digest.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < md5sum.length; ++i) {
			String s = Integer.toHexString(0xFF & md5sum[i]);
			// Pads single-digit bytes, so 0x0A becomes "0a" rather than "a" and every byte takes
			// two characters.
			if (s.length() == 1) {
				hexString.append('0');
			}
			hexString.append(s);
		}

		return hexString.toString();
    }

    private String getDeviceName() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Uses the name the user set in preferences, falling back to the device model.
        return pref.getString("pref_key_device_name", Build.MODEL);
    }
    
	/**
	 * Uses the app-wide crypt object. Returns null if the block size or padding is rejected.
	 */
	private String encrypt(String in){
		AirDriveCrypt crypt = AirDriveGlobal.INSTANCE.getCrypt();
		String out = null;
		try {
			out = crypt.encrypt(in);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		
		return out;
	}
	
	/**
	 * Returns null on any exception, which checkNetDrive treats as a frame to skip.
	 */
	private String decrypt(String in){
		AirDriveCrypt crypt = AirDriveGlobal.INSTANCE.getCrypt();
		String out = null;
		try {
			out = crypt.decrypt(in);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return out;
	}
}
