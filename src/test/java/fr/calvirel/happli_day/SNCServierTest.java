/*
 * Runs SNCServier through its first launch, the install of its bundled content and its content
 * update, against a local UpdateServer serving a temporary folder. The tests then check the
 * installed files, their modification dates, each dialog message in order and the shown page.
 * serve() points the updater at the server through the system property happli_day.updateurl, and
 * stopServer() puts the property back and stops the server after each test. Host starts and binds
 * ServierUpdaterService when the activity asks for it, and records each new dialog message.
 */
package fr.calvirel.happli_day;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class SNCServierTest {

	/**
	 * The first dialog message, shown while the bundled content is being installed.
	 */
	private static final String INSTALLING = "Installation de fichiers supplémentaires.";
	private static final String URL_SETTING = "happli_day.updateurl";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Read when the test instance is built, before serve() replaces the property.
	 */
	private final String defaultUrl = System.getProperty(URL_SETTING);
	private UpdateServer server;
	private File served;
	private final Host host = new Host();

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
		System.setProperty(URL_SETTING, defaultUrl);
	}

	/** Starts the update server's stand-in on a folder whose files are dated at the given second. */
	private void serve(long seconds, String... pathsAndTexts) throws IOException {
		served = temp.newFolder("served");
		for (int i = 0; i < pathsAndTexts.length; i += 2)
			write(new File(served, pathsAndTexts[i]), pathsAndTexts[i + 1], seconds);
		// Port 0 lets the system pick a free port; synchroUrl() carries the chosen port.
		server = new UpdateServer(served, 0);
		System.setProperty(URL_SETTING, server.synchroUrl());
	}

	private static void write(File file, String text, long seconds) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// The date is set after writing, because writing changes it. Dates are given in whole
		// seconds, the unit that synchro.xml uses.
		file.setLastModified(seconds * 1000);
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void firstLaunchIsFullScreenAndShowsTheInstallation() {
		SNCServier activity = host.launch();

		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertFalse(activity.getActionBar().isShowing());
		// The first dialog shown is the install message, at launch and before any looper task has
		// run.
		ProgressDialog first = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(INSTALLING, shadowOf(first).getMessage().toString());
	}

	@Test
	public void firstRunInstallsTheBundledContentOnce() throws Exception {
		host.launch();
		host.runUntilPageShows();
		assertTrue(host.serviceStarted);
		// The bundled script.json holds "{}\n", so a match proves the bundled copy was installed.
		assertEquals("{}\n", read(host.installed("script.json")));
		File page = host.installed("_assets/01_SPLASH/index.html");
		assertTrue(read(page).contains("JSBridge_objArray"));

		// A second launch on the same Host must leave this edit in place: the bundled content is
		// installed only once.
		Files.write(page.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
		host.launch();
		host.runUntilPageShows();
		assertTrue(host.serviceStarted);
		assertEquals("changed", read(page));
		// Host keeps its message list across both launches, so one INSTALLING in total means the
		// second launch skipped the install.
		assertEquals(1, host.messages.stream().filter(INSTALLING::equals).count());
	}

	@Test
	public void updateInstallsNewerFilesWithTheServersDatesThenShowsThePage() throws Exception {
		// Whole seconds, because the server lists dates in seconds and installed files take the
		// server's date.
		long date = System.currentTimeMillis() / 1000;
		serve(date, "_assets/nouveau.txt", "nouveau", "script.json", "{\"v\": 2}");
		host.launch();
		host.runUntilPageShows();

		assertEquals("nouveau", read(host.installed("_assets/nouveau.txt")));
		assertEquals("{\"v\": 2}", read(host.installed("script.json")));
		assertEquals(date * 1000, host.installed("_assets/nouveau.txt").lastModified());
		assertEquals(date * 1000, host.installed("script.json").lastModified());
		// Each listed file newer than the installed one is counted, and here both served files
		// count, hence "1 sur 2" and "2 sur 2".
		assertEquals(Arrays.asList(INSTALLING, "Recherche de mises à jour.", "Mise à jour 1 sur 2", "Mise à jour 2 sur 2"), host.messages);
		assertFalse(Host.dialog().isShowing());
		assertEquals(View.VISIBLE, host.webView().getVisibility());
	}

	@Test
	public void failedDownloadLeavesTheInstalledFilesThenTheNextLaunchInstallsThemAll() throws Exception {
		long date = System.currentTimeMillis() / 1000;
		serve(date, "_assets/nouveau.txt", "nouveau", "script.json", "{\"v\": 2}");
		File script = new File(served, "script.json");
		File away = new File(temp.getRoot(), "script.json");
		host.launch();
		// Pauses once the first file's message shows, before the second download starts.
		host.runUntil(() -> host.messages.contains("Mise à jour 1 sur 2"));
		// the second file is gone when its download starts
		assertTrue(script.renameTo(away));
		host.runUntilPageShows();

		assertTrue(host.messages.contains("Mise à jour 2 sur 2"));
		// The first file was downloaded, yet nothing from the failed update is installed, and
		// script.json keeps its bundled text.
		assertFalse(host.installed("_assets/nouveau.txt").exists());
		assertEquals("{}\n", read(host.installed("script.json")));
		assertEquals(View.VISIBLE, host.webView().getVisibility());

		// served again: the next launch installs both files
		assertTrue(away.renameTo(script));
		// With both files served again, the next launch installs them both with the server's date.
		host.launch();
		host.runUntilPageShows();
		assertEquals("{\"v\": 2}", read(host.installed("script.json")));
		assertEquals(date * 1000, host.installed("script.json").lastModified());
		assertEquals("nouveau", read(host.installed("_assets/nouveau.txt")));
		assertEquals(date * 1000, host.installed("_assets/nouveau.txt").lastModified());
	}

	@Test
	public void servierUpdaterUpdatesAndReportsTheEnd() throws Exception {
		long date = System.currentTimeMillis() / 1000;
		serve(date, "_assets/nouveau.txt", "nouveau");
		// a whole copy from an earlier, failed update waits in tmp
		write(new File(host.app.getDir("tmp", Context.MODE_PRIVATE), "_assets/nouveau.txt"), "nouveau", date);
		final List<String> events = new ArrayList<String>();
		ServierUpdater updater = new ServierUpdater(host.app);
		updater.setOnUpdaterListener(recorder(events));
		updater.startSearchUpdate();
		// ServierUpdater is used without the activity; host only runs the main looper here.
		host.runUntil(() -> events.contains("end"));

		// The file still counts as one update, and it is installed with the server's date.
		assertEquals(Arrays.asList("1/1", "end"), events);
		assertEquals("nouveau", read(host.installed("_assets/nouveau.txt")));
		assertEquals(date * 1000, host.installed("_assets/nouveau.txt").lastModified());
	}

	@Test
	public void updateServiceStartedBeforeAnyClientBindsTellsTheClientThatBindsLater() throws Exception {
		// The service starts and runs its update before any client has set a listener.
		ServierUpdaterService service = Robolectric.buildService(ServierUpdaterService.class).create().startCommand(0, 1).get();
		host.runUntil(service::hasFinishedUpdate);
		final List<String> events = new ArrayList<String>();
		// A listener set after the update finished still receives the end event.
		service.setOnUpdaterListener(recorder(events));
		assertEquals(Arrays.asList("end"), events);
	}

	private static ServierUpdaterListener recorder(final List<String> events) {
		return new ServierUpdaterListener() {
			public void onAllFileUpdateFinish() { events.add("end"); }
			// index is zero-based, so index 0 of 1 file is recorded as "1/1".
			public void onNewFileUpdateFinish(int index, int sizeFiles) { events.add((index + 1) + "/" + sizeFiles); }
			public void onNewFileUpdateProgress(Integer progress) {}
		};
	}
}
