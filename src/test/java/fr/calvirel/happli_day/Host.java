package fr.calvirel.happli_day;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The phone's part that Robolectric leaves out: starting and binding the update service when
 * SNCServier asks, and telling the page's client that the page has loaded.
 */
class Host {

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
	ServiceController<ServierUpdaterService> service;
	boolean serviceStarted;
	SNCServier activity;
	/** Each message that the dialogs showed, in turn. */
	final List<String> messages = new ArrayList<String>();
	private final Map<Dialog, String> shown = new HashMap<Dialog, String>();

	Host() {
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	/** Launches SNCServier as the launcher does, with a new update service to bind. */
	SNCServier launch() {
		service = Robolectric.buildService(ServierUpdaterService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, ServierUpdaterService.class),
				new ComponentName(app, ServierUpdaterService.class), service.get().onBind(null));
		serviceStarted = false;
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		activity = Robolectric.buildActivity(SNCServier.class, launcher).setup().get();
		recordMessages();
		return activity;
	}

	/** Runs the main thread one task at a time, while background tasks work, until done holds. */
	void runUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			if (!serviceStarted && shadowOf(app).getNextStartedService() != null) {
				serviceStarted = true;
				service.startCommand(0, 1);
			}
			if (mainLooper.isIdle())
				Thread.sleep(5);
			else
				mainLooper.runOneTask();
			recordMessages();
		}
		if (!done.getAsBoolean())
			throw new AssertionError("timed out");
	}

	/** Runs until the page is loaded, then tells the WebView's client so and waits the 500 ms. */
	void runUntilPageShows() throws InterruptedException {
		runUntil(() -> String.valueOf(lastUrl()).endsWith("_assets/01_SPLASH/index.html"));
		shadowOf(webView()).getWebViewClient().onPageFinished(webView(), lastUrl());
		mainLooper.idle();
		mainLooper.idleFor(Duration.ofMillis(500));
	}

	WebView webView() {
		return (WebView) activity.findViewById(R.id.webView);
	}

	String lastUrl() {
		return shadowOf(webView()).getLastLoadedUrl();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private void recordMessages() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			String message = String.valueOf(shadowOf((ProgressDialog) dialog).getMessage());
			if (!message.equals(shown.put(dialog, message)))
				messages.add(message);
		}
	}

	File installed(String path) {
		return new File(app.getDir("SNC-servier", Context.MODE_PRIVATE), path);
	}
}
