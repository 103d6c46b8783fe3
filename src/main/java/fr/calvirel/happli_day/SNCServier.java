/*
 * Hosts a full-screen WebView that shows a locally installed HTML app and links it to Java. On
 * first launch, when script.json is missing from the private SNC-servier directory, UnzipperTask
 * extracts the bundled zip asset there. Then startUpdate starts and binds ServierUpdaterService,
 * whose listener drives the progress dialog. When the service reports that all files are done,
 * loadHTML unbinds and stops it and loads the splash page. The first onPageFinished then posts
 * onStartupRunnable to close the dialog and show the WebView. Pause state and the AlarmManager are
 * static, so every instance of this activity shares them and other classes can read them.
 */
package fr.calvirel.happli_day;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@SuppressLint("SetJavaScriptEnabled")
public class SNCServier extends Activity {
	
	/**
	 * Alias of this instance for the anonymous listeners below, where this refers to the listener
	 * itself.
	 */
	private final Activity activity = this;
	private ServierUpdaterService updaterService;
	private WebView webview;
	/**
	 * Static and set by onPause/onResume. If the update ends while it is true, the activity is
	 * finished.
	 */
	private static boolean isPaused;
	/**
	 * Set in onCreate and exposed through getAlarmManager; it stays null until an instance has
	 * been created.
	 */
	private static AlarmManager alarmManager; 
	/**
	 * True until the first onPageFinished, so only the first page load triggers the delayed
	 * reveal.
	 */
	private boolean onStartup;
	private Runnable onStartupRunnable;
	private Handler onStartupHandle;
	private ProgressDialog loadingDialog;
	
	{
		// Runs before the constructor body. It reads loadingDialog only when it runs, so it
		// dismisses whichever dialog the field holds at that moment, which is normally the one
		// made by startUpdate.
		onStartupRunnable = new Runnable() {
			@Override
			public void run() {
				loadingDialog.dismiss();
				webview.setVisibility(View.VISIBLE);
			}
		};
	}
	
	private ServiceConnection updateConnection = new ServiceConnection() {
	
		@Override
		public void onServiceConnected(ComponentName className,	IBinder iservice) {
			
			// The binder hands back the service instance; the listener set on it sends update
			// progress to the dialog.
			updaterService = ((ServierUpdaterService.UpdaterBinder)iservice).getService();
			updaterService.setOnUpdaterListener(new ServierUpdaterListener() {
				
				@Override
				public void onNewFileUpdateProgress(Integer progress) {
					loadingDialog.setProgress(progress);
				}
				
				@Override
				public void onNewFileUpdateFinish(int index, int sizeFiles) {
					// Switches from the indeterminate search spinner to a per-file bar. index is
					// zero-based, so index 0 of 3 shows "Mise à jour 1 sur 3", and progress
					// restarts at 0 for each new file.
					loadingDialog.setCancelable(false);
					loadingDialog.setIndeterminate(false);
					loadingDialog.setMessage("Mise à jour " + (index+1) + " sur " + sizeFiles);
					loadingDialog.setProgress(0);
				}
				
				@Override
				public void onAllFileUpdateFinish() {
					// If the user has left the screen the activity is finished, but stopping the
					// service and loading the page still follow.
					if (isPaused)
						activity.finish();
					updaterService.stopSelf();
					loadHTML();
				}
			});

		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			unbindService(updateConnection);
			// Clears the reference so no later code reaches the disconnected service.
			updaterService = null;
			Toast.makeText(getApplicationContext(), "Mise à jour terminée", Toast.LENGTH_SHORT).show();
		}
		
	};
	
	public static AlarmManager getAlarmManager() {
		return alarmManager;
	}
	
    @SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
	@Override
    public void onCreate(Bundle savedInstanceState) {

    	// Removes every notification this app has posted, such as those from ServierNotification,
    	// once the app is opened.
    	NotificationManager notificationMgr = 
    		    (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	notificationMgr.cancelAll();
    	
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sncservier);
        
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        onStartup = true;
        
        getActionBar().hide();
        
    	webview = (WebView) findViewById(R.id.webView);
    	WebSettings settings = webview.getSettings();
    	// JavaScript, DOM storage and a database are enabled for the local HTML app; the database
    	// lives in the app-private "db" directory.
    	settings.setJavaScriptEnabled(true);
    	settings.setDomStorageEnabled(true);
    	settings.setDatabaseEnabled(true);
    	String dbpath = getApplicationContext().getDir("db", Context.MODE_PRIVATE).getPath();
    	settings.setDatabasePath(dbpath);
    	
    	webview.setWebChromeClient(new WebChromeClient() {
    		
    		@Override
    		public boolean onConsoleMessage (ConsoleMessage consoleMessage) {
    			// Returning true marks every console message as handled, so the WebView does not
    			// process it further.
    			return true;
    		}
    		
    	});
		webview.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				// Call coming from the JavaScript side of the bridge
				if (url.startsWith("JSBridge://")) {
					// Id of the pending object is the last value of the url
					String notificationId = url.substring(url.lastIndexOf("=") + 1);
					// Hand the stored object to the Java bridge and release it
					webview.loadUrl("javascript: "
							+ "var jsonStr = "
							+ "JSBridge_objArray["+notificationId+"];"
							+ "JSBridge_objArray["+notificationId+"] = null;"
							+ "window.JSBridgeToAndroid.readJSNotification"
							+ "('{'+jsonStr+'}');");
					
					handled = true;
				}
				return handled;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				
				if (onStartup) {
					onStartup = false;
					onStartupHandle = new Handler();
					// The 500 ms delay comes before the dialog is hidden and the page is shown.
					onStartupHandle.postDelayed(onStartupRunnable, 500);
				}
				
			}
			
		});
		
		
		JSBridge bridge = new JSBridge(this, webview);
		// Registered as JSBridgeToAndroid, the object on which the injected script above calls
		// readJSNotification.
		webview.addJavascriptInterface(bridge, "JSBridgeToAndroid");
		
    	loadingDialog = new ProgressDialog(this);
    	
    	File scriptFile = new File(getDir("SNC-servier", Context.MODE_PRIVATE), "script.json");
    	// script.json exists only after the bundled zip has been extracted, so its absence marks a
    	// first install.
    	if (!scriptFile.exists()) {
    		loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);
			loadingDialog.setMessage("Installation de fichiers supplémentaires.");
			loadingDialog.show();
			// Back sends the whole task to the background instead of closing the non-cancelable
			// dialog. Returning false leaves the key to the dialog's default handling.
			loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						activity.moveTaskToBack(true);
					}
					return false;
				}
			});
	    	UnzipperTask unzipper = new UnzipperTask();
	    	unzipper.setUnzipperListener(new UnzipperListener() {
				
				@Override
				public void onSuccess() {
					loadingDialog.dismiss();
					// The update check starts only after extraction has finished.
					startUpdate();
				}
				
				@Override
				public void onError() {
					// TODO Handle unzipper error
				}
			});
	    	unzipper.execute(new Void[0]);
    	} else {
    		startUpdate();
    	}
    	
    	
    }

	@Override
	protected void onPause() {
		isPaused = true;
		super.onPause();
	}
	@Override
	protected void onResume() {
		isPaused = false;				
		super.onResume();
	}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_sncservier, menu);
        return true;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	// WebView history and state go into the same bundle and are read back in
    	// onRestoreInstanceState.
    	webview.saveState(savedInstanceState);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	webview.restoreState(savedInstanceState);
    }

	private interface UnzipperListener {
		public void onSuccess();
		public void onError();
	}
	
	private class UnzipperTask extends AsyncTask<Void, Void, Boolean> {
		
		private UnzipperListener listener;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			AssetManager am = getResources().getAssets();
			try {
				// Scans the asset root for snc-servier.zip in any letter case. Only the first
				// match is used, and the method returns true right after extracting it. If there
				// is no match, or any IOException occurs, it returns false and onError runs.
				String[] head = am.list("");
				
				for (int i = 0; i < head.length; ++i) {
					String item = head[i];
					
					if (item.equalsIgnoreCase("snc-servier.zip")) {
			
						// ZipFile opens a file path, so the asset stream is first copied to a temp
						// file.
						File file = File.createTempFile("snc-servier", ".zip");
			
						InputStream in = am.open(item);
						OutputStream out = new FileOutputStream(file);
					
						byte[] buf = new byte[1024];
					    int len;
					    while ((len = in.read(buf)) >= 0) {
					        out.write(buf, 0, len);
					    }
					    in.close();
				        out.close();
					    
					    ZipFile zipfile = new ZipFile(file);
					    Enumeration<? extends ZipEntry> entries = zipfile.entries();
					    
					    while(entries.hasMoreElements()) {
					       ZipEntry entry = entries.nextElement();

					       // The first path segment of each entry name is dropped:
					       // "snc-servier/_assets/a.html" becomes "_assets/a.html". A name with no
					       // "/" gives indexOf -1, so the whole name is kept.
					       if (entry.isDirectory()) {
					          
					    	  (new File(getDir("SNC-servier", Context.MODE_PRIVATE), entry.getName().substring(entry.getName().indexOf("/")+1))).mkdirs();
					          
					       } else {
	
					          InputStream handle = zipfile.getInputStream(entry);
					          File f = new File(getDir("SNC-servier", Context.MODE_PRIVATE), entry.getName().substring(entry.getName().indexOf("/")+1));
					          out = new FileOutputStream(f);
	
					          byte[] buffer = new byte[1024];
					          int readlen;
					          while ((readlen = handle.read(buffer)) >= 0) {
					             out.write(buffer, 0, readlen);
					          }
					          handle.close();
					          out.close();
					          // Copies the entry's timestamp onto the extracted file.
					          f.setLastModified(entry.getTime());
					       }
					    }
					    zipfile.close();
					    return true;
					}
				}
			} catch (IOException e) { 
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread. The listener must have been set before execute, because both
			// branches call it.
			if (result)
				listener.onSuccess();
			else
				listener.onError();
		}
		
		public void setUnzipperListener(UnzipperListener _listener) {
			listener = _listener;
		}

	}

	 /**
	  * Called once every file is updated. It disconnects from and stops the updater, then loads
	  * _assets/01_SPLASH/index.html from the extraction directory as a file URL.
	  */
	 public void loadHTML() {

		Intent updateIntent = new Intent(this, ServierUpdaterService.class);
		unbindService(updateConnection);
		stopService(updateIntent);

		try {
			webview.loadUrl(new File(getDir("SNC-servier", Context.MODE_PRIVATE), "_assets/01_SPLASH/index.html").toURL().toString());
		} catch (IOException e) {
		}
	}
	
	/**
	 * Starting the service keeps it running apart from the binding, and binding delivers the
	 * instance to updateConnection. A new non-cancelable dialog replaces the field and shows an
	 * indeterminate search until the first file finishes.
	 */
	public void startUpdate() {
		Intent updateIntent = new Intent(this, ServierUpdaterService.class);
		startService(updateIntent);
		bindService(updateIntent, updateConnection, BIND_AUTO_CREATE);
		
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage("Recherche de mises à jour.");
		loadingDialog.setCancelable(false);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		loadingDialog.setProgress(0);
		loadingDialog.show();
		loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					activity.moveTaskToBack(true);
				}
				return false;
			}
		});
	}
}
