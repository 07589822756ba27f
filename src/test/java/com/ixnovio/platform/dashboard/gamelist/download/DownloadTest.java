package com.ixnovio.platform.dashboard.gamelist.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.ixnovio.platform.dashboard.DashboardPageTestCase;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity.PAGE;
import com.ixnovio.platform.helper.ui.AutoScrollImageView;
import com.lidroid.xutils.http.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.backend.BackendServer;

public class DownloadTest extends DashboardPageTestCase {

	// where the first-commit code puts downloads
	private static final File ROOT = new File("/sdcard/com.ixnovio.platform");
	private static final File DIR = new File(ROOT, "download/cn");
	// the label a paused download's button shows
	private static final String PAUSED = "\u6682\u505c";

	@Before
	public void noDownloads() {
		delete(ROOT);
		DownloadService.getDownloadManager(game).getDownloadInfoList().clear();
	}

	@After
	public void removeDownloads() {
		backend.holdDownloads(false);
		delete(ROOT);
		new File("/sdcard").delete(); // only if empty
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	private static DownloadProgressButton button(View root, String game) {
		View row = row(root, game);
		return find(row != null ? row : root, DownloadProgressButton.class);
	}

	private DownloadInfo download() {
		return DownloadService.getDownloadManager(game).getDownloadInfoList().get(0);
	}

	private byte[] apk(String appId) throws Exception {
		try (InputStream in = new URL(backend.getBaseUrl() + "download/" + appId + "/game" + appId + ".apk").openStream()) {
			byte[] all = new byte[64 * 1024];
			int n = 0, r;
			while ((r = in.read(all, n, all.length - n)) > 0) {
				n += r;
			}
			return Arrays.copyOf(all, n);
		}
	}

	@Test
	public void listDownloadShowsProgressPausesResumesAndOpensTheInstaller() throws Exception {
		login();
		KNPlatformDashboardActivity dash = openDashboard(PAGE.GAMES);
		final View root = dash.getWindow().getDecorView();
		idleUntil(() -> row(root, "Star Harbor") != null);
		byte[] whole = apk("20001");
		backend.holdDownloads(true);
		button(root, "Star Harbor").performClick();
		awaitHalf(root, "Star Harbor");

		// pause: the part on disk stays
		button(root, "Star Harbor").performClick();
		idle();
		assertEquals(PAUSED, button(root, "Star Harbor").text);
		assertEquals(HttpHandler.State.CANCELLED, download().getState());
		File apk = new File(DIR, "game20001.apk");
		long kept = apk.length();
		assertTrue(kept > 0 && kept < whole.length);

		// resume: the rest is fetched, and the finished apk goes to the installer
		resume(root, "Star Harbor");
		assertArrayEquals(whole, Files.readAllBytes(apk.toPath()));
		assertInstaller(dash, apk);
	}

	@Test
	public void detailDownloadGoesOnAcrossPagesAndOpensTheInstaller() throws Exception {
		login();
		KNPlatformDashboardActivity dash = openDashboard(PAGE.GAME_DETAIL, "appid", "20002");
		final View root = dash.getWindow().getDecorView();
		idleUntil(() -> findText(root, "Race dragons through ten mountain lanes.") != null);
		byte[] whole = apk("20002");
		backend.holdDownloads(true);
		button(root, "Dragon Lanes").performClick();
		awaitHalf(root, "Dragon Lanes");
		button(root, "Dragon Lanes").performClick();
		idle();
		assertEquals(HttpHandler.State.CANCELLED, download().getState());

		// back on the games tab, the game's row shows the paused download
		dash.getBackView().performClick();
		idleUntil(() -> row(root, "Dragon Lanes") != null);
		assertEquals(PAUSED, button(root, "Dragon Lanes").text);

		// and so does its detail, opened again, which resumes it to the end
		row(root, "Dragon Lanes").performClick();
		idleUntil(() -> row(root, "Dragon Lanes") == null && PAUSED.equals(button(root, "Dragon Lanes").text));
		backend.holdDownloads(false);
		button(root, "Dragon Lanes").performClick();
		idleUntil(() -> download().getState() == HttpHandler.State.SUCCESS);
		File apk = new File(DIR, "game20002.apk");
		assertArrayEquals(whole, Files.readAllBytes(apk.toPath()));
		assertInstaller(dash, apk);
	}

	@Test
	public void failedDownloadResumesOnTap() throws Exception {
		login();
		KNPlatformDashboardActivity dash = openDashboard(PAGE.GAMES);
		final View root = dash.getWindow().getDecorView();
		idleUntil(() -> row(root, "Tile Garden") != null);
		int port = backend.getPort();
		backend.stop();
		button(root, "Tile Garden").performClick();
		idleUntil(() -> download().getState() == HttpHandler.State.FAILURE);

		// the same server back: a tap fetches the apk
		backend = new BackendServer(port);
		backend.start();
		backend.holdDownloads(true);
		resume(root, "Tile Garden");
		File apk = new File(DIR, "game20003.apk");
		assertArrayEquals(apk("20003"), Files.readAllBytes(apk.toPath()));
		assertInstaller(dash, apk);
	}

	@Test
	public void rowReusedForAnotherGameInstallsItsOwnDownload() throws Exception {
		login();
		KNPlatformDashboardActivity dash = openDashboard(PAGE.GAMES);
		final View root = dash.getWindow().getDecorView();
		idleUntil(() -> row(root, "Tile Garden") != null);
		backend.holdDownloads(true);
		// Star Harbor half done; Tile Garden half done and paused
		button(root, "Star Harbor").performClick();
		awaitHalf(root, "Star Harbor");
		button(root, "Tile Garden").performClick();
		awaitHalf(root, "Tile Garden");
		button(root, "Tile Garden").performClick();
		idle();

		// a list one row high (as when more games than fit), shown again after a banner's detail and
		// scrolled down to Tile Garden: row views are reused for the rows that come into sight
		final ListView list = find(root, ListView.class);
		final int rowHeight = row(root, "Star Harbor").getHeight();
		list.getLayoutParams().height = rowHeight;
		list.requestLayout();
		idleUntilTimed(() -> list.getHeight() == rowHeight);
		find(root, AutoScrollImageView.class).getChildAt(0).performClick();
		dash.getBackView().performClick();
		idleUntilTimed(() -> list.isShown() && !list.isLayoutRequested());
		while (row(root, "Tile Garden") == null) {
			list.scrollListBy(rowHeight / 2);
		}

		// Star Harbor's download ends: its own apk goes to the installer
		backend.holdDownloads(false);
		idleUntil(() -> DownloadService.getDownloadManager(game).getDownloadInfoList().get(0).getState()
				== HttpHandler.State.SUCCESS);
		assertInstaller(dash, new File(DIR, "game20001.apk"));
	}

	/** The download is half done (the backend holds the rest): the button shows how far. */
	private void awaitHalf(final View root, final String game) {
		idleUntil(() -> button(root, game).getProgress() > 0);
		DownloadProgressButton button = button(root, game);
		assertTrue(button.getProgress() < 100);
		assertEquals(button.getProgress() + "%", button.text);
	}

	/**
	 * Taps a stopped download's button: the download goes on, its row shows it, and the backend
	 * (holding the apk) then lets the rest go.
	 */
	private void resume(final View root, final String game) {
		button(root, game).performClick();
		idleUntilTimed(() -> download().getState() == HttpHandler.State.LOADING
				&& button(root, game).getProgress() > 0
				&& (button(root, game).getProgress() + "%").equals(button(root, game).text));
		backend.holdDownloads(false);
		idleUntil(() -> download().getState() == HttpHandler.State.SUCCESS);
	}

	private static void assertInstaller(Activity activity, File apk) {
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
	}
}
