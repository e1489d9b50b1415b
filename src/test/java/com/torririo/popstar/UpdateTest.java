/*
 * Robolectric tests of the in-game update flow against an UpdateServer on a loopback port, serving
 * a temporary folder. setUp writes a 100000-byte package of zeros, copies the app icon as the
 * picture, publishes version 1.0.1 and points the update.url property at the server before
 * starting popStar. Flag 10000 starts the check. settle waits for the threads that an action
 * starts, then drains the main looper, so downloads, dialogs and toasts are done before
 * assertions. The tests cover a forced release on WiFi, a tap-to-download release off WiFi, and
 * failures.
 */
package com.torririo.popstar;

import static android.os.Looper.getMainLooper;
import static com.torririo.popstar.PopStarTest.send;
import static com.torririo.popstar.PopStarTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.example.antoupdate.R;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPopStar.class)
public class UpdateTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	UpdateServer server;
	popStar activity;
	File apk;

	@Before
	public void setUp() throws Exception {
		Files.write(folder.newFile("game.apk").toPath(), new byte[100000]);
		Files.copy(Paths.get("src/main/res/drawable/icon.png"), folder.getRoot().toPath().resolve("pic.png"));
		// The server rereads release.properties on every request, so a test can publish a
		// different release by calling release again.
		release("1.0.1", "0");
		// Port 0 lets the system choose a free port.
		server = new UpdateServer(folder.getRoot(), 0);
		System.setProperty("update.url", server.getUpdateUrl());
		activity = start("46000");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The tests expect the downloaded package as game.apk directly under the external storage
		// root.
		apk = new File(Environment.getExternalStorageDirectory(), "game.apk");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	void release(String ver, String force) throws Exception {
		Files.write(folder.getRoot().toPath().resolve("release.properties"),
				("ver=" + ver + "\nforce=" + force + "\nnote=new\napk=game.apk\npic=pic.png").getBytes());
	}

	/** Runs the action, waits for the threads it starts, then for what they post to the main thread. */
	static void settle(Runnable action) throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		action.run();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only threads that are new and not daemon threads are joined, each for at most 10
			// seconds, so a thread that never ends slows the test instead of hanging it.
			if (!before.contains(t) && !t.isDaemon()) {
				t.join(10000);
			}
		}
		// Runs whatever the joined threads posted to the main thread.
		shadowOf(getMainLooper()).idle();
	}

	static Dialog check() throws Exception {
		// Gives the latest dialog, or null if none has been shown yet.
		settle(() -> send(10000, null));
		return ShadowDialog.getLatestDialog();
	}

	void assertInstallScreen(Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(apk), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	@Test
	public void onWifiDownloadsQuietlyThenInstallsOrCloses() throws Exception {
		release("1.0.1", "1");
		// A connected WiFi network makes AlarmUtil.isWifiActive true, which takes the
		// download-at-once path.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Dialog dialog = check();
		// The package is already saved right after the check, before any tap.
		assertTrue(apk.exists());
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		ImageView img = dialog.findViewById(R.id.lay_update_img);
		assertNotNull(img.getDrawable());
		img.performClick();
		assertInstallScreen(shadowOf(activity).getNextStartedActivity());
		dialog.findViewById(R.id.lay_update_close).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void offWifiDownloadsWithNotificationWhenTapped() throws Exception {
		// No WiFi network is set here, so the check only shows the dialog.
		Dialog dialog = check();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).isCancelable());
		assertFalse(apk.exists());
		settle(() -> dialog.findViewById(R.id.lay_update_img).performClick());
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download notification uses id 1002, and its content intent opens the same install
		// screen.
		assertNull(shadowOf(nm).getNotification(0));
		assertInstallScreen(shadowOf(shadowOf(nm).getNotification(1002).contentIntent).getSavedIntent());
		assertInstallScreen(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void updateErrors() throws Exception {
		// current version: no dialog
		release("1.0.0", "0");
		// null relies on no dialog having been shown earlier in this test.
		assertNull(check());
		// the release changed after the check: MD5 differs, download failed
		release("1.0.1", "0");
		Dialog dialog = check();
		// The dialog already holds the MD5 of the 100000-byte file, so serving 99 bytes makes the
		// digest differ; downLoadFile then deletes the file and sends -2.
		Files.write(folder.getRoot().toPath().resolve("game.apk"), new byte[99]);
		settle(() -> dialog.findViewById(R.id.lay_update_img).performClick());
		assertEquals("\u6d93\u5b2d\u6d47\u6fb6\u8fab\u89e6", ShadowToast.getTextOfLatestToast());
		assertFalse(apk.exists());
		// the release is gone: the server's stream can't be had
		Files.delete(folder.getRoot().toPath().resolve("game.apk"));
		// The server now answers 404, so getInputStream throws and downLoadFile sends -3.
		settle(() -> dialog.findViewById(R.id.lay_update_img).performClick());
		assertEquals("\u947e\u5cf0\u5f47\u7f03\u6220\u7cb6\u93c2\u56e6\u6b22\u5a34\u4f78\u3051\u7490?", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// no external storage: no request
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// The socket has a backlog of 1 and is never accepted, so any connection from the check
		// would wait in its queue.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("update.url", "http://127.0.0.1:" + socket.getLocalPort() + "/dsy/update.php");
			check();
			// A 1 ms timeout makes accept fail at once when no connection is queued.
			socket.setSoTimeout(1);
			assertThrows(SocketTimeoutException.class, socket::accept);
		}
	}
}
