/*
 * Checks VideoPlayerWithSubTitles and SubtitleParser against files written into the app's install
 * folder, driving playback through Robolectric's VideoView and MediaPlayer shadows. SRT holds
 * three cues, the third timed between the other two, so seeking shows that the current subtitle is
 * found by time and not by order in the file. parse() writes its text to fr.srt and waits for the
 * parser's listener. The listener records how many items the parser holds at that moment.
 */
package fr.calvirel.happli_day;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerWithSubTitlesTest {

	/**
	 * Cue 1 runs 1.0–3.5 s, cue 2 5.0–7.0 s and cue 3 4.2–4.8 s; cue 1 has two lines of text.
	 */
	private static final String SRT = "1\n00:00:01,000 --> 00:00:03,500\nBonjour\nà tous\n\n2\n00:00:05,000 --> 00:00:07,000\nAu revoir\n\n3\n00:00:04,200 --> 00:00:04,800\nVite\n";
	private final Host host = new Host();
	/**
	 * One entry per listener call, holding the item count at that moment; empty until the parser
	 * reports.
	 */
	private final List<Integer> parsedWhenCalled = new ArrayList<Integer>();

	private File write(String path, String text) throws Exception {
		// Paths are relative to the folder that Host.installed() resolves in the app's private
		// storage.
		File file = host.installed(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private ActivityController<VideoPlayerWithSubTitles> open(String path) {
		Intent intent = new Intent(host.app, VideoPlayerWithSubTitles.class).putExtra("path", path).putExtra("lang", "fr");
		// setup() takes the activity through creation, start and resume; the extra lang is fr, and
		// fr.srt is written beside the video.
		return Robolectric.buildActivity(VideoPlayerWithSubTitles.class, intent).setup();
	}

	@Test
	public void playsTheCopyAndShowsTheSubtitleOfTheCurrentPosition() throws Exception {
		write("_assets/videos/clip.mp4", "pas vraiment une vidéo");
		write("_assets/videos/fr.srt", SRT);
		ActivityController<VideoPlayerWithSubTitles> controller = open("_assets/videos/clip.mp4");
		VideoPlayerWithSubTitles player = controller.get();
		VideoView video = (VideoView) player.findViewById(R.id.videoView);
		final TextView subtitles = (TextView) player.findViewById(R.id.textViewSubtitles);
		// The video path is set only once the player has finished its work, so the test waits for
		// it.
		host.runUntil(() -> shadowOf(video).getVideoPath() != null);

		File copy = new File(shadowOf(video).getVideoPath());
		// The player plays a copy of the installed file; the copy differs in path but holds the
		// same bytes.
		assertNotEquals(host.installed("_assets/videos/clip.mp4"), copy);
		assertEquals("pas vraiment une vidéo", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
		// Gives the shadow MediaPlayer an 8000 ms duration for the copy's path, with no
		// preparation delay, so prepare() succeeds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(8000, 0));
		MediaPlayer media = new MediaPlayer();
		media.setDataSource(copy.getPath());
		media.prepare();
		// Calls the player's prepared listener by hand; the player then starts playback and hides
		// its progress bar.
		shadowOf(video).getOnPreparedListener().onPrepared(media);
		assertTrue(media.isPlaying());
		assertEquals(View.INVISIBLE, player.findViewById(R.id.progressBarVideo).getVisibility());

		// 2000 ms lies inside cue 1, which runs 1000–3500 ms.
		video.seekTo(2000);
		host.runUntil(() -> subtitles.getText().toString().equals("Bonjour\nà tous"));
		// 4000 ms falls in the gap between 3500 and 4200 ms, so the text is empty.
		video.seekTo(4000);
		host.runUntil(() -> subtitles.getText().toString().isEmpty());
		// 4500 ms lies inside cue 3, even though cue 3 comes last in the file.
		video.seekTo(4500);
		host.runUntil(() -> subtitles.getText().toString().equals("Vite"));
		// 6999 ms is one millisecond before cue 2 ends.
		video.seekTo(6999);
		host.runUntil(() -> subtitles.getText().toString().equals("Au revoir"));
		assertEquals(View.VISIBLE, subtitles.getVisibility());

		RoboMenu menu = new RoboMenu(player);
		player.onCreateOptionsMenu(menu);
		MenuItem showSubtitles = menu.findItem(R.id.showsubtitle_settings);
		// The show-subtitles item starts checked; selecting it hides the subtitles.
		assertTrue(showSubtitles.isChecked());
		player.onOptionsItemSelected(showSubtitles);
		host.runUntil(() -> subtitles.getVisibility() == View.INVISIBLE);

		// The home item makes the player finish.
		player.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(player.isFinishing());
		// once destroyed, the player leaves its views alone
		controller.destroy();
		// After destroy(), the test sets this text and waits 300 ms and for the main looper; the
		// text must stay unchanged.
		subtitles.setText("fermé");
		Thread.sleep(300);
		host.mainLooper.idle();
		assertEquals("fermé", subtitles.getText().toString());
	}

	@Test
	public void videoThatCannotBeCopiedClosesThePlayer() throws Exception {
		// No file exists at this path, so the copy fails and the player finishes by itself.
		VideoPlayerWithSubTitles player = open("_assets/videos/absente.mp4").get();
		host.runUntil(player::isFinishing);
	}

	/** Parses the text as fr.srt until the listener is called, which records how many subtitles it finds then. */
	private SubtitleParser parse(String text) throws Exception {
		File srt = write("fr.srt", text);
		SubtitleParser parser = new SubtitleParser();
		// The lambda reads getItems() at call time, so it records the count at the moment the
		// listener runs.
		parser.setSubtitleParserListener(() -> parsedWhenCalled.add(parser.getItems().size()));
		parser.parseFile(srt.getPath());
		host.runUntil(() -> !parsedWhenCalled.isEmpty());
		return parser;
	}

	@Test
	public void subtitleParserReadsTimesTextsAndIndexes() throws Exception {
		SubtitleParser parser = parse("1\n00:00:00,500 --> 00:00:02,250\nUne ligne\n\n"
				+ "2\n01:02:03,125 --> 01:02:04,000\nPremière\nDeuxième\n\n3\n00:10:00,000 --> 00:10:01,500\nFin\n");
		// The listener ran once, when all three cues had been read.
		assertEquals(List.of(3), parsedWhenCalled);

		List<Subtitle> items = parser.getItems();
		// Times become seconds as floats: 01:02:03,125 is 3600 + 120 + 3 + 0.125 = 3723.125.
		assertArrayEquals(new float[] {0.5f, 2.25f, 3723.125f, 3724f, 600f, 601.5f},
				new float[] {items.get(0).getBegin(), items.get(0).getEnd(), items.get(1).getBegin(), items.get(1).getEnd(),
						items.get(2).getBegin(), items.get(2).getEnd()}, 0.001f);
		assertEquals("Une ligne", items.get(0).getText());
		// The text lines of one cue are joined with \n.
		assertEquals("Première\nDeuxième", items.get(1).getText());
		assertArrayEquals(new int[] {1, 2, 3}, new int[] {items.get(0).getIndex(), items.get(1).getIndex(), items.get(2).getIndex()});
	}

	@Test
	public void subtitleParserPassesOverAByteOrderMarkAndBlankLinesAndSkipsAMalformedCue() throws Exception {
		// Holds a leading byte-order mark, extra blank lines, and a cue 2 whose time line is
		// missing.
		SubtitleParser parser = parse("\uFEFF1\n00:00:01,000 --> 00:00:02,000\nUn\n\n\n2\nsans horaire\n\n"
				+ "3\n00:00:03,000 --> 00:00:04,000\nTrois\n\n\n");
		assertEquals(List.of(2), parsedWhenCalled);
		// Cue 2 is dropped, while cues 1 and 3 keep their own indexes.
		assertEquals("1 Un, 3 Trois", parser.getItems().get(0).getIndex() + " " + parser.getItems().get(0).getText() + ", "
				+ parser.getItems().get(1).getIndex() + " " + parser.getItems().get(1).getText());
	}
}
