package fr.calvirel.happli_day;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class JSBridgeTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets its own Host and its own
	 * launch.
	 */
	private final Host host = new Host();
	private SNCServier activity;
	private JSBridge bridge;
	/**
	 * Counts the calls made in this test, so each call() uses its own index N, starting at 0.
	 */
	private int calls;

	@Before
	public void showThePage() throws Exception {
		activity = host.launch();
		host.runUntilPageShows();
		// This is the object the page reaches under the name JSBridgeToAndroid; calls go straight
		// to it, as the page's JavaScript would.
		bridge = (JSBridge) shadowOf(host.webView()).getJavascriptInterface("JSBridgeToAndroid");
	}

	/**
	 * Sends a call as the page does: its fields stored at index N of JSBridge_objArray, announced by
	 * a JSBridge:// URL that SNCServier's WebViewClient turns into the bridge's call. Returns the URL
	 * that the bridge loads last.
	 */
	private String call(Object... namesAndValues) throws JSONException {
		// Names sit at even indexes and values after them, so an odd count runs past the array.
		// Each value is wrapped as {"value":v}, so call("task", "Get_Storage") sends
		// {"task":{"value":"Get_Storage"}}.
		StringBuilder fields = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			fields.append(i == 0 ? "" : ",").append(JSONObject.quote((String) namesAndValues[i])).append(':')
				.append(new JSONObject().put("value", namesAndValues[i + 1]));
		}
		// Post-increment: the first call uses index 0 and the next one 1.
		int n = calls++;
		WebView webView = host.webView();
		// true means the client handles the JSBridge URL itself rather than letting the WebView
		// navigate to it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "JSBridge://call?id=" + n));
		// The client's reply must read JSBridge_objArray[n] and pass it to readJSNotification; no
		// JavaScript runs here, so only the URL text is checked.
		assertTrue(host.lastUrl().contains("JSBridge_objArray[" + n + "]") && host.lastUrl().contains("readJSNotification('{'+jsonStr+'}')"));
		// Plays the part of that JavaScript by giving the bridge the fields wrapped in braces.
		bridge.readJSNotification("{" + fields + "}");
		// When the task loads nothing of its own, this is still the readJSNotification URL checked
		// above.
		return host.lastUrl();
	}

	/** The JSON that the bridge's answer URL hands to the given callback. */
	private static String answer(String url, String callback) {
		// A reply looks like javascript: cb('json'); the test fails if either end differs.
		String prefix = "javascript: " + callback + "('";
		assertTrue(url, url.startsWith(prefix) && url.endsWith("');"));
		Matcher escaped = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(url.substring(prefix.length(), url.length() - 3));
		StringBuffer json = new StringBuffer();
		while (escaped.find())
			escaped.appendReplacement(json, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(escaped.group(1), 16))));
		return escaped.appendTail(json).toString();
	}

	/**
	 * Local time, days from today at hour:minute:00.000; adding days rolls over month ends.
	 */
	private static Calendar today(int days, int hour, int minute) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		day.set(Calendar.HOUR_OF_DAY, hour);
		day.set(Calendar.MINUTE, minute);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	/**
	 * Whole seconds, the unit the bridge's date fields use.
	 */
	private static long seconds(Calendar day) {
		return day.getTimeInMillis() / 1000;
	}

	/** The next time, now or later, that falls on the weekday at hour:minute. */
	private static long next(int weekday, int hour, int minute) {
		Calendar day = today(0, hour, minute);
		// Moves forward a day at a time until the weekday matches and the time is no more than a
		// minute past. For example, on a Monday at 12:00:30, next(MONDAY, 12, 0) still gives today
		// at 12:00.
		while (day.get(Calendar.DAY_OF_WEEK) != weekday || day.getTimeInMillis() < System.currentTimeMillis() - 60000)
			day.add(Calendar.DAY_OF_MONTH, 1);
		return seconds(day);
	}

	private List<ScheduledAlarm> alarms() {
		// Only alarms still scheduled are listed, so cancelled reminders drop out.
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private static Intent opened(ScheduledAlarm alarm) {
		// The intent that the alarm's PendingIntent would send.
		return shadowOf(alarm.operation).getSavedIntent();
	}

	/** Each alarm as "weekday content at seconds, weekly". */
	private List<String> describedAlarms() {
		List<String> described = new ArrayList<String>();
		for (ScheduledAlarm alarm : alarms()) {
			Intent intent = opened(alarm);
			// Each alarm must open ServierNotification, wake the device on wall-clock time and
			// repeat every 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
			assertEquals(ServierNotification.class.getName(), intent.getComponent().getClassName());
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
			assertEquals(7L * 24 * 60 * 60 * 1000, alarm.getIntervalMs());
			described.add(intent.getStringExtra(ServierNotification.WEEKDAY) + " " + intent.getStringExtra(ServierNotification.CONTENT)
					+ " at " + alarm.getTriggerAtMs() / 1000);
		}
		// Sorted in natural order so the order of scheduling doesn't matter; "lundi …" comes
		// before "mercredi …".
		described.sort(null);
		return described;
	}

	@Test
	public void answersOfTheDayKeepTheLastAnswerAndComeGroupedByDay() throws Exception {
		// Two answers to the same question on the same day: only the later one, "très bien",
		// should come back.
		call("task", "Save_Reponse", "question", "Humeur ?", "reponse", "bien", "commentaire", "ok");
		call("task", "Save_Reponse", "question", "Humeur ?", "reponse", "très bien", "commentaire", "merci");
		call("task", "Save_Reponse", "question", "Sommeil ?", "reponse", "8 h", "commentaire", "");
		String expected = "[{\"date\":\"" + new SimpleDateFormat("yyyy-MM-dd").format(today(0, 0, 0).getTime()) + "\",\"questions\":["
				+ "{\"question\":\"Humeur ?\",\"reponse\":\"très bien\",\"commentaire\":\"merci\"},"
				+ "{\"question\":\"Sommeil ?\",\"reponse\":\"8 h\",\"commentaire\":\"\"}]}]";

		// The window runs from yesterday's midnight to tomorrow's, with the callback named
		// explicitly.
		assertEquals(expected, answer(call("task", "Get_Reponses", "begin", seconds(today(-1, 0, 0)), "end", seconds(today(1, 0, 0)), "callback", "maPage"), "maPage"));
		// Without a callback field the reply goes to onGetResponses; today 00:00 to 23:59 still
		// holds both answers.
		assertEquals(expected, answer(call("task", "Get_Reponses", "begin", seconds(today(0, 0, 0)), "end", seconds(today(0, 23, 59))), "onGetResponses"));
		// A window that starts tomorrow holds no answers, so the reply is an empty array.
		assertEquals("[]", answer(call("task", "Get_Reponses", "begin", seconds(today(1, 0, 0)), "end", seconds(today(2, 0, 0))), "onGetResponses"));
	}

	@Test
	public void storageMirrorsVerrou1AndAnswersOnGetInfoByDefault() throws Exception {
		call("task", "Save_Storage", "key", "PRENOM", "value", "Léa");
		call("task", "Save_Storage", "key", "VERROU1", "value", "oui");
		// Saving VERROU1 also stores VERROU with the same value. The expected string fixes the key
		// order as insertion order, with the mirror last.
		assertEquals("{\"PRENOM\":\"Léa\",\"VERROU1\":\"oui\",\"VERROU\":\"oui\"}", answer(call("task", "Get_Storage"), "onGetInfo"));

		// Overwriting VERROU1 updates the mirror too.
		call("task", "Save_Storage", "key", "VERROU1", "value", "non");
		assertEquals("{\"PRENOM\":\"Léa\",\"VERROU1\":\"non\",\"VERROU\":\"non\"}", answer(call("task", "Get_Storage", "callback", "infos"), "infos"));
	}

	@Test
	public void remindersAreWeeklyAlarmsOnTheirWeekdaysAtTheStoredTime() throws Exception {
		// weekdays is a list separated by |, and one alarm is set per day. With no time stored,
		// the alarms ring at 12:00.
		call("task", "Set_LocalNotification", "weekdays", "lundi|mercredi", "content", "Pensez à répondre");
		assertEquals(List.of("lundi Pensez à répondre at " + next(Calendar.MONDAY, 12, 0),
				"mercredi Pensez à répondre at " + next(Calendar.WEDNESDAY, 12, 0)), describedAlarms());

		// A new time moves the reminders already set, so the alarms are rescheduled at 08:05.
		call("task", "Set_LocalNotificationTime", "notificationTime", "08:05");
		assertEquals(List.of("lundi Pensez à répondre at " + next(Calendar.MONDAY, 8, 5),
				"mercredi Pensez à répondre at " + next(Calendar.WEDNESDAY, 8, 5)), describedAlarms());

		// Deleting one weekday cancels only its alarm, and Get_LocalNotification then lists only
		// lundi.
		call("task", "Delete_LocalNotification", "weekdays", "mercredi");
		assertEquals(List.of("lundi Pensez à répondre at " + next(Calendar.MONDAY, 8, 5)), describedAlarms());
		assertEquals("[\"lundi\"]", answer(call("task", "Get_LocalNotification"), "onGetLocalNotification"));
	}

	@Test
	public void reminderTimeSetBeforeAnyReminderIsKeptForTheFirstOne() throws Exception {
		// Storing a time schedules nothing by itself; the time is applied when the first reminder
		// is set.
		call("task", "Set_LocalNotificationTime", "notificationTime", "07:45");
		assertEquals(0, alarms().size());
		call("task", "Set_LocalNotification", "weekdays", "vendredi", "content", "Rappel");
		assertEquals(List.of("vendredi Rappel at " + next(Calendar.FRIDAY, 7, 45)), describedAlarms());
	}

	@Test
	public void reminderWithoutContentRingsWithAnEmptyText() throws Exception {
		call("task", "Set_LocalNotification", "weekdays", "dimanche");
		// With no content the CONTENT extra is empty, which leaves two spaces in the description.
		assertEquals(List.of("dimanche  at " + next(Calendar.SUNDAY, 12, 0)), describedAlarms());
		assertEquals("[\"dimanche\"]", answer(call("task", "Get_LocalNotification"), "onGetLocalNotification"));
	}

	@Test
	public void reminderAlarmPostsTheNotificationThenFinishes() throws Exception {
		call("task", "Set_LocalNotification", "weekdays", "jeudi", "content", "Votre rappel");
		// Builds the activity the alarm would open, from that alarm's own intent.
		ServierNotification opened = Robolectric.buildActivity(ServierNotification.class, opened(alarms().get(0))).create().get();

		// Looks up the notification posted with id 1.
		Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Happli Day", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Votre rappel", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(SNCServier.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// The activity finishes itself once the notification is posted.
		assertTrue(opened.isFinishing());
	}

	@Test
	public void agendaEntriesAreAddedChangedDeletedAndGroupedByType() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Calendar tomorrow = today(1, 10, 0);
		Calendar later = today(3, 9, 30);
		// Saving an agenda entry answers by reloading the page's agenda rather than with data.
		assertEquals("javascript: $.vinto.initAgenda();",
				call("task", "Set_Agenda", "id", -1, "type", "rdv", "titre", "Médecin", "content", "Dr Martin", "date", seconds(tomorrow)));
		call("task", "Set_Agenda", "id", -1, "type", "sport", "titre", "Marche", "content", "30 min", "date", seconds(later));
		// Entry 3 is dated yesterday and is missing from Get_Agenda, so past entries are left out.
		call("task", "Set_Agenda", "id", -1, "type", "rdv", "titre", "Passé", "content", "", "date", seconds(today(-1, 10, 0)));
		call("task", "Set_Agenda", "id", -1, "type", "rdv", "titre", "Pharmacie", "content", "", "date", seconds(later));
		// id 1 changes the first entry; type is not sent, and the entry stays under rdv.
		call("task", "Set_Agenda", "id", 1, "titre", "Dentiste", "content", "Dr Petit", "date", seconds(tomorrow));
		// Entries are grouped by type, rdv before sport, and each entry's date is formatted as
		// yyyy-MM-dd HH:mm.
		assertEquals("[{\"type\":\"rdv\",\"dates\":["
				+ "{\"id\":1,\"date\":\"" + format.format(tomorrow.getTime()) + "\",\"titre\":\"Dentiste\",\"content\":\"Dr Petit\"},"
				+ "{\"id\":4,\"date\":\"" + format.format(later.getTime()) + "\",\"titre\":\"Pharmacie\",\"content\":\"\"}]},"
				+ "{\"type\":\"sport\",\"dates\":[{\"id\":2,\"date\":\"" + format.format(later.getTime()) + "\",\"titre\":\"Marche\",\"content\":\"30 min\"}]}]",
				answer(call("task", "Get_Agenda"), "onGetAgenda"));

		// Deletes reply with the same agenda reload as saves.
		assertEquals("javascript: $.vinto.initAgenda();", call("task", "Delete_Agenda", "id", 1));
		call("task", "Delete_Agenda", "id", 4);
		assertEquals("[{\"type\":\"sport\",\"dates\":[{\"id\":2,\"date\":\"" + format.format(later.getTime()) + "\",\"titre\":\"Marche\",\"content\":\"30 min\"}]}]",
				answer(call("task", "Get_Agenda", "callback", "agenda"), "agenda"));
	}

	@Test
	public void playVideoOpensThePlayerWithPathAndLanguage() throws Exception {
		call("task", "Play_Video", "video", "_assets/videos/clip.mp4", "langue", "fr");
		// The bridge starts the player as an activity, with the video path in the extra "path" and
		// the language in "lang".
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoPlayerWithSubTitles.class.getName(), started.getComponent().getClassName());
		assertEquals("_assets/videos/clip.mp4", started.getStringExtra("path"));
		assertEquals("fr", started.getStringExtra("lang"));
	}

	@Test
	public void resetEmptiesEveryTableAndCancelsTheReminders() throws Exception {
		call("task", "Save_Reponse", "question", "Humeur ?", "reponse", "bien", "commentaire", "");
		call("task", "Save_Storage", "key", "PRENOM", "value", "Léa");
		call("task", "Set_LocalNotification", "weekdays", "mardi|samedi", "content", "Rappel");
		call("task", "Set_Agenda", "id", -1, "type", "rdv", "titre", "Médecin", "content", "", "date", seconds(today(1, 10, 0)));
		// Two alarms, one for each weekday in mardi|samedi.
		assertEquals(2, alarms().size());

		// After Reset_DB the alarms are cancelled, and answers, storage, reminders and agenda all
		// come back empty.
		call("task", "Reset_DB");
		assertEquals(0, alarms().size());
		assertEquals("[]", answer(call("task", "Get_Reponses", "begin", seconds(today(-1, 0, 0)), "end", seconds(today(1, 0, 0))), "onGetResponses"));
		assertEquals("{}", answer(call("task", "Get_Storage"), "onGetInfo"));
		assertEquals("[]", answer(call("task", "Get_LocalNotification"), "onGetLocalNotification"));
		assertEquals("[]", answer(call("task", "Get_Agenda"), "onGetAgenda"));
	}

	@Test
	public void callLackingAFieldChangesNothing() throws Exception {
		// Save_Storage without a value and Set_LocalNotification without weekdays store nothing
		// and schedule no alarm.
		call("task", "Save_Storage", "key", "PRENOM");
		call("task", "Set_LocalNotification", "content", "Rappel");
		assertEquals("{}", answer(call("task", "Get_Storage"), "onGetInfo"));
		assertEquals("[]", answer(call("task", "Get_LocalNotification"), "onGetLocalNotification"));
		assertEquals(0, alarms().size());
	}
}
