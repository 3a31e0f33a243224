package com.peldaria.airdrive;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.os.Looper;

import com.peldaria.airdrive.db.AirDriveDBManager;
import com.peldaria.airdrive.ftp.mediastore.AirDriveMediaStore;
import com.peldaria.airdrive.netdrive.NetDriveDesktop;
import com.peldaria.airdrive.host.PhoneOs;
import com.peldaria.airdrive.service.BDServiceControl;
import com.peldaria.airdrive.service.ServiceDiscoverer;
import com.peldaria.airdrive.task.AsyncTaskTcpConnector;
import com.peldaria.airdrive.util.BDUtilBroadcast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.apache.commons.net.ftp.FTPClient;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the application with the host's PhoneOs, a clean start (the app keeps
 * process-wide state in singletons, which outlive one test's application) and a clean end.
 */
public class Rig {
	public final Application app = RuntimeEnvironment.getApplication();
	public final PhoneOs os = new PhoneOs(app);

	public Rig() throws Exception {
		Field helper = AirDriveDBManager.class.getDeclaredField("mHelper");
		helper.setAccessible(true);
		helper.set(AirDriveDBManager.INSTANCE, null);
		AirDriveGlobal.INSTANCE.getUserManager().deleteAll();
		AirDriveGlobal.INSTANCE.getNativeFtpUserManager().deleteAll();
		AirDriveMediaStore.INSTANCE.removeAll();
		AsyncTaskTcpConnector.disconnectAll();
		BDServiceControl.setFtpServerState(BDServiceControl.FTP_SERVER_STATE_STOPPED);
		BDServiceControl.setPort(-1);
		BDUtilBroadcast.setContext(null);
	}

	public void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			os.step(50);
		}
	}

	/**
	 * Starts the media FTP server through the app's restart command and waits until it runs.
	 */
	public int startMediaServer() throws InterruptedException {
		BDServiceControl.restartFtpServer(app);
		waitFor("media FTP server", 10000, () -> BDServiceControl.getFtpServerState() == 1 && BDServiceControl.getPort() > 0);
		return BDServiceControl.getPort();
	}

	/**
	 * Stops what a test may have started: discovery, the media FTP server and every link.
	 */
	public void stopAll() throws Exception {
		BDServiceControl.stopDiscoverer(app);
		BDServiceControl.stopFtpServer(app);
		os.runStartedServices();
		// The stop must reach the discoverer's thread before Robolectric ends the test's loopers.
		Service discoverer = os.service(ServiceDiscoverer.class);
		if (discoverer != null) {
			shadowOf(discovererLooper(discoverer)).idle();
		}
		waitFor("media FTP server to stop", 10000, () -> BDServiceControl.getFtpServerState() == 0);
		AsyncTaskTcpConnector.disconnectAll();
	}

	/**
	 * The looper of the discoverer's handler thread.
	 */
	public static Looper discovererLooper(Service discoverer) throws Exception {
		Field looper = ServiceDiscoverer.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		return (Looper) looper.get(discoverer);
	}

	public static NetDriveDesktop desktop(String name, String pcId, String ssid, String ip, int port, int allow) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("name", name);
		values.put("unique_id", pcId);
		values.put("ssid", ssid);
		values.put("ip", ip);
		values.put("port", port);
		values.put("allow", allow);
		return new NetDriveDesktop(values);
	}

	public static String password(String user) {
		return AirDriveGlobal.INSTANCE.getUserManager().getUserByName(user).getPassword();
	}

	public static FTPClient login(int port, String user, String password) throws Exception {
		FTPClient ftp = new FTPClient();
		ftp.connect("127.0.0.1", port);
		if (!ftp.login(user, password)) {
			ftp.disconnect();
			return null;
		}
		ftp.enterLocalPassiveMode();
		return ftp;
	}
}
