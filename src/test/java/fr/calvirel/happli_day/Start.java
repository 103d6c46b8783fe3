package fr.calvirel.happli_day;

import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import updateserver.UpdateServer;

/**
 * The start: runs the app as a phone would, in Robolectric, against the update server's
 * stand-in (stubs/) on a free local port, and prints what a user would see.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		// the stand-in publishes its content now, so it is newer than the bundled copy
		long now = System.currentTimeMillis();
		try (Stream<Path> files = Files.walk(new File("stubs/content").toPath())) {
			files.forEach(p -> p.toFile().setLastModified(now));
		}
		UpdateServer server = new UpdateServer(new File("stubs/content"), 0);
		System.setProperty("happli_day.updateurl", server.synchroUrl());
		System.out.println("Update server stand-in: " + server.synchroUrl());
		try {
			Host host = new Host();
			host.launch();
			host.runUntilPageShows();
			for (String message : host.messages)
				System.out.println("Dialog: " + message);
			System.out.println("Page loaded: " + host.lastUrl());
			System.out.println("Dialog showing: " + Host.dialog().isShowing());
			System.out.println("Page visible: " + (host.webView().getVisibility() == View.VISIBLE));
			System.out.println("Installed files:");
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Path root = host.installed("").toPath();
			try (Stream<Path> files = Files.walk(root)) {
				files.filter(Files::isRegularFile).sorted().forEach(p -> System.out.println("  "
						+ root.relativize(p) + "  " + p.toFile().length() + " bytes  "
						+ format.format(new Date(p.toFile().lastModified()))));
			}
		} finally {
			server.stop();
		}
	}
}
