/*
 * Plays a video kept in the app's private directory, with timed subtitles drawn over it. onCreate
 * copies the file named by the "path" extra into a temp file on a background task. On success, a
 * main-thread handler runs parseRunnable, which parses an .srt file named by the "lang" extra, and
 * the parser's finish callback calls startVideo. A timer then polls the playback position every
 * 100 ms to pick the subtitle text and to sync the subtitle, action bar and controller. onDestroy
 * cancels the timer and deletes the temp copy.
 */
package fr.calvirel.happli_day;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerWithSubTitles extends Activity {

	private File videofile;
	private SubtitleParser subtitleparser;
	private boolean showSubtitles;
	private TextView subtitleview;
	private MediaController videocontroller;
	private Handler parseHandle;
	private Timer timerTestVisibility;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		try {
			// The temp file's suffix is the extension of the path, including its dot, so
			// "clips/intro.mp4" gives ".mp4".
			videofile = File.createTempFile("video", getIntent().getStringExtra("path").substring(getIntent().getStringExtra("path").lastIndexOf(".")));
		} catch (IOException e1) {}
		// The copy starts before the layout exists; the source is the path resolved under the
		// private directory.
		new CopyVideo().execute(new File(getDir("SNC-servier", MODE_PRIVATE), getIntent().getStringExtra("path")));
		
		// Fullscreen is set before the content view is inflated.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player_with_sub_titles);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		showSubtitles = true;

		final VideoView videoview = (VideoView) findViewById(R.id.videoView);
		videoview.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Once prepared, the spinner is hidden and playback starts on its own.
				findViewById(R.id.progressBarVideo).setVisibility(View.INVISIBLE);
				mp.start();
			}
		});
		videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// When the video ends, the player screen closes.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		});
		
		subtitleview = (TextView) findViewById(R.id.textViewSubtitles);
		
	}

	@Override
	protected void onDestroy() {
		if (timerTestVisibility != null)
			timerTestVisibility.cancel();
		// Removes the temporary copy so it does not pile up in the cache.
		videofile.delete();
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_video_player_with_sub_titles, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.showsubtitle_settings:
				// The timer reads showSubtitles, so the toggle takes effect within 100 ms.
				item.setChecked(!item.isChecked());
				showSubtitles = item.isChecked();
				// The parent's result is ignored; handled stays true for this item.
				super.onOptionsItemSelected(item);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	private class CopyVideo extends AsyncTask<File, Void, Boolean> {
		@Override
		protected Boolean doInBackground(File... params) {
			try {
				InputStream input = new FileInputStream(params[0]);
				OutputStream output = new FileOutputStream(videofile);
				byte[] buffer = new byte[1024];
				int len;
				// read returns -1 at end of stream, which stops the loop.
				while((len = input.read(buffer)) >= 0) {
					output.write(buffer, 0, len);
				}
				input.close();
				output.flush();
				output.close();
				
				return true;
			} catch (FileNotFoundException e) {return false;} catch (IOException e) {return false;}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// If the copy failed, the activity closes without playing anything.
			if(result) {
				// Made here on the main thread, this Handler runs parsing on the UI thread's
				// looper.
				parseHandle = new Handler();
				parseHandle.post(parseRunnable);
			} else
				finish();
		}
	}

	protected void startVideo() {

		VideoView videoview = (VideoView) findViewById(R.id.videoView);

		videocontroller = new MediaController(this);
		videoview.setMediaController(videocontroller);
		videoview.setVideoPath(videofile.getAbsolutePath());
		videoview.requestFocus();
		videoview.setKeepScreenOn(true);
		
		//Thread to check playing position and update subtitle label
		timerTestVisibility = new Timer();	
		// Runs on the timer's own thread from time 0 every 100 ms; view changes are posted with
		// runOnUiThread.
		timerTestVisibility.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				VideoView videoview = (VideoView) findViewById(R.id.videoView);
				// The position in seconds, with its fraction, so 2999 ms becomes 2.999.
				float currentTime = videoview.getCurrentPosition()/1000f;
				//Get subtitle
				final String sub;
				String temp = "";
				// The first item whose open interval holds the time wins; with begin 2.0 and end
				// 5.0, time 2.0 gives an empty string while 2.1 gives the text.
				for(int i=0; i<subtitleparser.getItems().size(); i++) {
					Subtitle subtitle = subtitleparser.getItems().get(i);
					if(currentTime>subtitle.getBegin()&&currentTime<subtitle.getEnd()) {
						temp = subtitle.getText();
						break;
					}
				}
				sub = temp;
				// Text is only posted when it differs from what is shown.
				if(!subtitleview.getText().equals(sub)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							subtitleview.setText(sub);
						}
					});
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						subtitleview.setVisibility(showSubtitles?View.VISIBLE:View.INVISIBLE);
						// While the controller is visible, the action bar shows and the subtitle
						// is lifted by the controller's height so it is not covered.
						if(videocontroller.isShown()) {
							getActionBar().show();
							subtitleview.setPadding(0, 0, 0, videocontroller.getHeight());
						} else {
							getActionBar().hide();
							subtitleview.setPadding(0, 0, 0, 0);
						}
					}
				});
			}
		}, 0, 100);
	}
	
	private Runnable parseRunnable = new Runnable() {
		public void run() {
			subtitleparser = new SubtitleParser();
			subtitleparser.setSubtitleParserListener(new SubtitleParserListener() {
				@Override
				public void subtitleParserFinish() {
					startVideo();
				}
			});
			// The .srt sits beside the video: path "videos/a.mp4" with lang "fr" gives "<private
			// dir>/videos/fr.srt".
			subtitleparser.parseFile(new File(getDir("SNC-servier", MODE_PRIVATE),getIntent().getStringExtra("path")).getParent()+"/"+getIntent().getStringExtra("lang")+".srt");
		}
	};
}
