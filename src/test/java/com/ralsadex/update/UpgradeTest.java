/*
 * Tests the update flow. UpgradeService reads the version XML from a local Cloud server and
 * compares it with the installed versionName. When the server's version is newer, it starts
 * UpgradeActivity with newver, apkurl and uptips extras. The activity's dialog offers Upgrade,
 * which downloads the APK into the files directory with a progress bar and then starts a
 * package-install VIEW intent. It also offers Later, which finishes the activity, as cancelling
 * the download does. check() creates the service and joins the threads it spawned, so the started
 * intent can be read right after.
 */
package com.ralsadex.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ProgressBar;

import com.ralsadex.epg.MyConstant;
import com.ralsadex.tvAssist.R;

import java.io.File;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.Cloud;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	private Cloud cloud;
	private Application app;

	@Before
	public void setUp() throws Exception {
		cloud = new Cloud(0).start();
		cloud.version = "1.1";
		cloud.description = "修复了一些问题";
		MyConstant.mXmlURL = cloud.getBaseUrl() + "/update/version.xml";
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		cloud.stop();
	}

	/**
	 * Idles the main looper between 20 ms sleeps so tasks posted to the main thread can run.
	 * Returns whether done held within tries passes.
	 */
	private static boolean waitFor(int tries, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return done.getAsBoolean();
	}

	// what UpgradeService started, or null when its thread opened nothing
	private Intent check() throws InterruptedException {
		// Threads that existed before create() are skipped; only new threads with the default
		// Thread- name are joined, for up to 20 s each.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Robolectric.buildService(UpgradeService.class).create();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Thread-")) {
				t.join(20000);
			}
		}
		return shadowOf(app).getNextStartedActivity();
	}

	private AlertDialog open() throws InterruptedException {
		Intent i = check();
		Robolectric.buildActivity(UpgradeActivity.class, i).setup();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idling after the click runs whatever the button posted to the main looper.
	 */
	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newerVersionOpensUpgradeActivity() throws Exception {
		Intent i = check();
		assertEquals(UpgradeActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("1.1", i.getStringExtra("newver"));
		assertEquals(cloud.getBaseUrl() + "/update/UpdateRelease.apk", i.getStringExtra("apkurl"));
		assertEquals("修复了一些问题", i.getStringExtra("uptips"));
		Robolectric.buildActivity(UpgradeActivity.class, i).setup();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.SW_upgrade), shadowOf(d).getTitle());
		assertEquals("修复了一些问题", shadowOf(d).getMessage());
		assertEquals(app.getString(R.string.upgrade), d.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals(app.getString(R.string.later), d.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
	}

	@Test
	public void upgradeDownloadsAndInstalls() throws Exception {
		click(open(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		ProgressBar bar = download.findViewById(R.id.progress);
		assertTrue(waitFor(500, () -> UpgradeActivity.at.isFinishing()));
		// The bar must have passed half way by the time the activity finished.
		assertTrue(bar.getProgress() > 50);
		File apk = new File(app.getFilesDir(), "UpdateRelease.apk");
		assertEquals(cloud.apk.length, apk.length());
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		assertEquals("file://" + apk, view.getDataString());
	}

	@Test
	public void laterAndCancelFinish() throws Exception {
		click(open(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(UpgradeActivity.at.isFinishing());
		// An 8 MiB APK keeps the download running long enough for Cancel on the progress dialog to
		// be pressed mid-transfer.
		cloud.apk = new byte[8 * 1024 * 1024];
		click(open(), DialogInterface.BUTTON_POSITIVE);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(UpgradeActivity.at.isFinishing());
	}

	@Test
	public void sameOlderOrUnreachableOpensNothing() throws Exception {
		cloud.version = "1.0";
		assertNull(check());
		cloud.version = "0.9";
		assertNull(check());
		// Port 1 refuses the connection, so an unreachable server also opens nothing.
		MyConstant.mXmlURL = "http://127.0.0.1:1/update/version.xml";
		assertNull(check());
	}

	@Test
	public void versionPartsCompareAsNumbers() throws Exception {
		// The installed versionName is changed in place. 1.9 < 1.10 when the parts are compared as
		// numbers, although "1.10" < "1.9" as strings.
		PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		installed.versionName = "1.9";
		cloud.version = "1.10";
		assertEquals("1.10", check().getStringExtra("newver"));
		installed.versionName = "1.10";
		cloud.version = "1.9";
		assertNull(check());
	}

	@Test
	public void failedDownloadShowsError() throws Exception {
		// With no APK to serve, the download fails: the activity finishes with the download_err
		// toast and starts no install intent.
		cloud.apk = null;
		click(open(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitFor(500, () -> UpgradeActivity.at.isFinishing()));
		assertEquals(app.getString(R.string.download_err), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
