/*
 * Dispatches JSON messages from the page in a WebView to native work. Each message names a task,
 * and readJSNotification tests that name against every task it knows: it reads or writes SQLite
 * tables through ServierSQLite, starts a video activity, or schedules and cancels weekly alarms
 * through SNCServier's AlarmManager. Every field in a message is an object holding a "value" key.
 * Read tasks build a JSON string and return it by loading a javascript: URL on the UI thread, with
 * the payload escaped by escapeJsString. Set_LocalNotificationTime calls the dispatcher on itself,
 * first through Save_Storage and then through Set_LocalNotification.
 */
package fr.calvirel.happli_day;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSBridge {

	/**
	 * Used to start activities, open ServierSQLite and build PendingIntents; the read and agenda
	 * tasks cast it to SNCServier to reach runOnUiThread, so for those tasks it has to be an
	 * SNCServier or the cast throws.
	 */
	private Context mContext;
	/**
	 * Receives javascript: URLs carrying task results, and is only touched inside the
	 * runOnUiThread runnables.
	 */
	private WebView webview;
	
	// French weekday name -> Calendar.DAY_OF_WEEK value
	private HashMap<String,String> DEFAULTCALENDAR_WEEKDAY;
	
	/**
	 * Builds the weekday table once per bridge. Its values are kept as strings and parsed with
	 * Integer.parseInt wherever a day number is needed.
	 */
	public JSBridge(Context ctx, WebView webView) {
		mContext = ctx;
		webview = webView;
		
		// Values follow Calendar.DAY_OF_WEEK numbering, with dimanche as 1 and samedi as 7. They
		// also serve as PendingIntent request codes, so each weekday gets its own alarm slot.
		DEFAULTCALENDAR_WEEKDAY = new HashMap<String,String>();
		DEFAULTCALENDAR_WEEKDAY.put("dimanche", "1");
		DEFAULTCALENDAR_WEEKDAY.put("lundi", "2");
		DEFAULTCALENDAR_WEEKDAY.put("mardi", "3");
		DEFAULTCALENDAR_WEEKDAY.put("mercredi", "4");
		DEFAULTCALENDAR_WEEKDAY.put("jeudi", "5");
		DEFAULTCALENDAR_WEEKDAY.put("vendredi", "6");
		DEFAULTCALENDAR_WEEKDAY.put("samedi", "7");
	}

	/**
	 * Parses the message once, then compares the task with each name in turn; the names are
	 * distinct, so at most one branch matches. A JSONException, such as a missing field, stops the
	 * branch partway and is only printed, so any database writes made before it stay in place.
	 */
	public void readJSNotification(String message) {
		try {
			final JSONObject json = new JSONObject(message);
			// Every field is wrapped the same way, so a message looks like
			// {"task":{"value":"Save_Reponse"},"question":{"value":...},...}.
			String task = json.getJSONObject("task").getString("value");
			if (task.equals("Play_Video")) {
				Intent videoPlayer = new Intent(mContext, VideoPlayerWithSubTitles.class);
				videoPlayer.putExtra("path", json.getJSONObject("video").getString("value"));
				videoPlayer.putExtra("lang", json.getJSONObject("langue").getString("value"));
				mContext.startActivity(videoPlayer);
			}
			if (task.equals("Save_Reponse")) {
				ServierSQLite sqlite = new ServierSQLite(mContext);
		    	ContentValues values = new ContentValues();
		    	// Today's local midnight in Unix seconds: the Date built with hour, minute and
		    	// second 0 drops the time of day, and dividing by 1000 turns milliseconds into
		    	// seconds. Updating an existing match instead of inserting keeps a question to one
		    	// row per day here.
		    	Cursor c = sqlite.getDB().query("servier_data", new String[] {"data_id"}, "data_date = " + (new Date(new Date().getYear(),new Date().getMonth(),new Date().getDate(),0,0,0).getTime()/1000) + " AND data_question = ?", new String[] {json.getJSONObject("question").getString("value")}, null, null, null);
		    	if (c.getCount() > 0) {
		    		int data_id = -1;
		    		// If several rows match, only the id of the last one read is kept and updated.
		    		while(c.moveToNext()) {
		    			data_id = c.getInt(0);
		    		}
		    		values.put("data_reponse", json.getJSONObject("reponse").getString("value"));
		    		values.put("data_commentaire", json.getJSONObject("commentaire").getString("value"));
		    		sqlite.getDB().update("servier_data", values, "data_id=" + data_id, null);
		    	} else {
		    		values.put("data_question", json.getJSONObject("question").getString("value"));
		    		values.put("data_reponse", json.getJSONObject("reponse").getString("value"));
		    		values.put("data_commentaire", json.getJSONObject("commentaire").getString("value"));
		    		// Stored with the same midnight-seconds value used in the lookup above, so a
		    		// second answer on the same day finds this row.
		    		values.put("data_date", new Date(new Date().getYear(),new Date().getMonth(),new Date().getDate(),0,0,0).getTime()/1000);
		    		sqlite.getDB().insert("servier_data", null, values);
		    	}
		    	c.close();
		    	sqlite.getDB().close();
			}
			if (task.equals("Get_Reponses")) {
				JSONArray returns = new JSONArray();
				ServierSQLite sqlite = new ServierSQLite(mContext);
				// begin and end are compared directly with data_date, so they are Unix seconds and
				// both bounds are inclusive. Sorting by date lets the loop below group the rows in
				// a single pass.
				Cursor c = sqlite.getDB().query("servier_data", new String[] {"data_question", "data_reponse", "data_commentaire","data_date"}, "data_date >= " + json.getJSONObject("begin").getInt("value") + " AND data_date <= " + json.getJSONObject("end").getInt("value"), null, null, null, "data_date ASC");
				if (c.getCount() > 0) {
					JSONArray arrayDay = null;
					long currentDate = 0;
					Calendar resultDate = Calendar.getInstance();
					// Answers are grouped by day
					while (c.moveToNext()) {
						// data_date holds seconds, so it is multiplied by 1000 for Calendar.
						resultDate.setTimeInMillis(c.getLong(3)*1000);
						// A later timestamp starts a new group, and rows with the same data_date
						// share one. Rows saved by Save_Reponse all carry midnight, so each of
						// their groups covers one day.
						if (currentDate < resultDate.getTimeInMillis()) {
							// Flushes the previous group before starting the next; on the first
							// row arrayDay is still null, so nothing is emitted.
							if (arrayDay != null) {
								Calendar groupDate = Calendar.getInstance();
								groupDate.setTimeInMillis(currentDate);
								JSONObject newObject = new JSONObject();
								// Formats yyyy-MM-dd with zero padding. MONTH is zero-based, hence
								// the +1: MONTH 2 and DAY_OF_MONTH 5 print as "-03-05".
								newObject.put("date", groupDate.get(Calendar.YEAR)+"-"+((groupDate.get(Calendar.MONTH)+1 < 10)?"0":"")+(groupDate.get(Calendar.MONTH)+1)+"-"+((groupDate.get(Calendar.DAY_OF_MONTH) < 10)?"0":"")+groupDate.get(Calendar.DAY_OF_MONTH));
								newObject.put("questions", arrayDay);
								returns.put(newObject);
							}
							
							currentDate = resultDate.getTimeInMillis();
							arrayDay = new JSONArray();
						}
						JSONObject questionObject = new JSONObject();
						questionObject.put("question", c.getString(0));
						questionObject.put("reponse", c.getString(1));
						questionObject.put("commentaire", c.getString(2));
						arrayDay.put(questionObject);
					}
					// The loop never flushes the last group, so it is emitted here; resultDate
					// still holds the final row's time, which falls in that group.
					if (arrayDay != null) {
						JSONObject newObject = new JSONObject();
						newObject.put("date", resultDate.get(Calendar.YEAR)+"-"+((resultDate.get(Calendar.MONTH)+1 < 10)?"0":"")+(resultDate.get(Calendar.MONTH)+1)+"-"+((resultDate.get(Calendar.DAY_OF_MONTH) < 10)?"0":"")+resultDate.get(Calendar.DAY_OF_MONTH));
						newObject.put("questions", arrayDay);
						returns.put(newObject);
					}
				}
				c.close();
				sqlite.getDB().close();
				// An empty range yields "[]".
				final String jsonString = returns.toString();
				((SNCServier)mContext).runOnUiThread(new Runnable() {
				     public void run() {
				    	 try {
							// getJSONObject throws when callback is missing, so the default
							// onGetResponses is reached through the catch below. The JSON sits
							// inside single quotes in the script, which is why it goes through
							// escapeJsString.
							webview.loadUrl("javascript: " + ((json.getJSONObject("callback") != null)?json.getJSONObject("callback").getString("value"):"onGetResponses") + "('" + escapeJsString(jsonString) + "');");
						} catch (JSONException e) {
							webview.loadUrl("javascript: onGetResponses('" + escapeJsString(jsonString) + "');");
						}
				     }
				});
			}
			if (task.equals("Save_Storage")) {
				ServierSQLite sqlite = new ServierSQLite(mContext);
		    	ContentValues values = new ContentValues();
		    	// Keyed by storage_key: the last matching row is updated, or a new row is
		    	// inserted.
		    	Cursor c = sqlite.getDB().query("servier_storage", new String[] {"storage_id"}, "storage_key = ?", new String[] {json.getJSONObject("key").getString("value")}, null, null, null);
		    	if (c.getCount() > 0) {
		    		int data_id = -1;
		    		while(c.moveToNext()) {
		    			data_id = c.getInt(0);
		    		}
		    		values.put("storage_value", json.getJSONObject("value").getString("value"));
		    		sqlite.getDB().update("servier_storage", values, "storage_id=" + data_id, null);
		    		sqlite.getDB().close();
		    	} else {
		    		values.put("storage_key", json.getJSONObject("key").getString("value"));
		    		values.put("storage_value", json.getJSONObject("value").getString("value"));
		    		sqlite.getDB().insert("servier_storage", null, values);
		    		sqlite.getDB().close();
		    	}
		    	c.close();
		    	// VERROU1 is mirrored into VERROU
		    	if (json.getJSONObject("key").getString("value").equals("VERROU1")) {
		    		// Repeats the same update-or-insert for the fixed key VERROU, using the value
		    		// just saved.
		    		sqlite = new ServierSQLite(mContext);
			    	values = new ContentValues();
			    	c = sqlite.getDB().query("servier_storage", new String[] {"storage_id"}, "storage_key = 'VERROU'", null, null, null, null);
			    	if (c.getCount() > 0) {
			    		int data_id = -1;
			    		while(c.moveToNext()) {
			    			data_id = c.getInt(0);
			    		}
			    		values.put("storage_value", json.getJSONObject("value").getString("value"));
			    		sqlite.getDB().update("servier_storage", values, "storage_id=" + data_id, null);
			    		sqlite.getDB().close();
			    	} else {
			    		values.put("storage_key", "VERROU");
			    		values.put("storage_value", json.getJSONObject("value").getString("value"));
			    		sqlite.getDB().insert("servier_storage", null, values);
			    		sqlite.getDB().close();
			    	}
			    	c.close();
		    	}
			}
			if (task.equals("Get_Storage")) {
				JSONObject returns = new JSONObject();
				ServierSQLite sqlite = new ServierSQLite(mContext);
				// Returns every stored pair as one flat JSON object. If a key appears twice, the
				// row read last wins, because put overwrites.
				Cursor c = sqlite.getDB().query("servier_storage", new String[] {"storage_key", "storage_value"}, null, null, null, null, null);
				if (c.getCount() > 0) {
					while (c.moveToNext()) {
						returns.put(c.getString(0), c.getString(1));
					}
				}
				c.close();
				sqlite.getDB().close();
				final String jsonString = returns.toString();
				((SNCServier)mContext).runOnUiThread(new Runnable() {
				     public void run() {
				    	 try {
							// optJSONObject returns null for a missing callback, so the default
							// onGetInfo is chosen without an exception.
							webview.loadUrl("javascript: " + ((json.optJSONObject("callback") != null)?json.getJSONObject("callback").getString("value"):"onGetInfo") + "('" + escapeJsString(jsonString) + "');");
						} catch (JSONException e) {
							e.printStackTrace();
						}
				     }
				});
			}
			if (task.equals("Set_LocalNotification")) {
				ServierSQLite sql = new ServierSQLite(mContext);
				ArrayList<String> weekdays = new ArrayList<String>();
				// weekdays.value is one French day name or several joined by "|", such as
				// "lundi|jeudi". Each name has to be a key of DEFAULTCALENDAR_WEEKDAY, because it
				// is looked up and parsed below.
				if (json.getJSONObject("weekdays").getString("value").indexOf("|") != -1) {
					String[] returnedDays = json.getJSONObject("weekdays").getString("value").split("\\|");
					for (String weekday : returnedDays) {
						weekdays.add(weekday);
					}
				} else {
					weekdays.add(json.getJSONObject("weekdays").getString("value"));
				}
				for (String weekday : weekdays) {
					// Defaults to 12:00 when no NOTIFICATIONTIME is stored or the stored value has
					// no colon.
					int hour = 12;
					int min = 0;
					Cursor getNotifTime = sql.getDB().query("servier_storage", new String[] {"storage_value"}, "storage_key = 'NOTIFICATIONTIME'", null, null, null, null);
					if (getNotifTime.getCount() > 0) {
						while(getNotifTime.moveToNext()) {
							// The stored time reads as hours, a colon, then minutes, and a zero
							// right after the colon is skipped. "08:05" gives hour 8 and minutes
							// parsed from "5"; "08:30" gives minutes parsed from "30".
							int separator = getNotifTime.getString(0).indexOf(":");
							if (separator > -1) {
								hour = Integer.parseInt(getNotifTime.getString(0).substring(0,separator));
								min = Integer.parseInt(getNotifTime.getString(0).substring(separator+((getNotifTime.getString(0).substring(separator+1,separator+2).equals("0"))?2:1)));
							}
						}
					}
					getNotifTime.close();
					AlarmManager alarmManager = SNCServier.getAlarmManager();
					ContentValues values = new ContentValues();
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
					calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
					// Days until the next occurrence of the weekday; next week if already past
					int nextdays = Integer.parseInt(DEFAULTCALENDAR_WEEKDAY.get(weekday)) - calendar.get(Calendar.DAY_OF_WEEK);
					// Example with today a Wednesday (4): vendredi (6) gives nextdays 2, while
					// lundi (2) has already passed, so nextdays becomes 7-4+2=5. On the target day
					// itself, the alarm moves a week ahead only when the set time is earlier than
					// the current hour and minute.
					if (calendar.get(Calendar.DAY_OF_WEEK) > Integer.parseInt(DEFAULTCALENDAR_WEEKDAY.get(weekday)) || (calendar.get(Calendar.DAY_OF_WEEK) == Integer.parseInt(DEFAULTCALENDAR_WEEKDAY.get(weekday)) && (hour < calendar.get(Calendar.HOUR_OF_DAY) || (hour == calendar.get(Calendar.HOUR_OF_DAY) && min < calendar.get(Calendar.MINUTE))))) {
						nextdays = 7 - calendar.get(Calendar.DAY_OF_WEEK) + Integer.parseInt(DEFAULTCALENDAR_WEEKDAY.get(weekday));
					}
					// Adding nextdays to DAY_OF_MONTH relies on the lenient Calendar to roll over
					// into the next month or year when the sum overflows.
					calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + nextdays);
					calendar.set(Calendar.HOUR_OF_DAY, hour);
					calendar.set(Calendar.MINUTE, min);
					calendar.set(Calendar.SECOND, 0);
					// The first scheduling of a day stores it with its content. Later calls for a
					// stored day copy the stored content into json's content field, which replaces
					// any content sent in the message.
					Cursor c = sql.getDB().query("servier_notification", new String[] {"notification_id", "notification_content"}, "notification_day = ?", new String[] {weekday}, null, null, null); 
					if (c.getCount() == 0) {
						values.put("notification_day", weekday);
						if (json.optJSONObject("content") != null) {
							values.put("notification_content", json.getJSONObject("content").getString("value"));
						} else {
							values.put("notification_content", "");
						}
						sql.getDB().insert("servier_notification", null, values);
					} else {
						c.moveToFirst();
						JSONObject content = new JSONObject();
						content.put("value", c.getString(1));
						json.put("content", content);
					}
					c.close();
					Intent intent = new Intent(mContext, ServierNotification.class);
					intent.putExtra(ServierNotification.CONTENT, (json.optJSONObject("content") != null)?json.getJSONObject("content").getString("value"):"");
					intent.putExtra(ServierNotification.ID, 1);
					intent.putExtra(ServierNotification.WEEKDAY, weekday);
					// The request code is the weekday number, so rescheduling a day matches its
					// earlier PendingIntent, and cancel removes that alarm before the new
					// repeating one is set.
					PendingIntent pendingIntent = PendingIntent.getActivity(mContext, Integer.parseInt(DEFAULTCALENDAR_WEEKDAY.get(weekday)), intent, 0);
					alarmManager.cancel(pendingIntent);
					// RTC_WAKEUP fires at wall-clock time and wakes the device; the interval is
					// seven times INTERVAL_DAY, so the alarm repeats weekly.
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingIntent);
				}
				sql.getDB().close();
			}
			if (task.equals("Delete_LocalNotification")) {
				ServierSQLite sql = new ServierSQLite(mContext);
				ArrayList<String> weekdays = new ArrayList<String>();
				if (json.getJSONObject("weekdays").getString("value").indexOf("|") != -1) {
					String[] returnedDays = json.getJSONObject("weekdays").getString("value").split("\\|");
					for (String weekday : returnedDays) {
						weekdays.add(weekday);
					}
				} else {
					weekdays.add(json.getJSONObject("weekdays").getString("value"));
				}
				for (String weekday : weekdays) {
					String content = "";
					// The stored content is read before the row is deleted, so the rebuilt Intent
					// carries the same extras used when the alarm was scheduled.
					Cursor c = sql.getDB().query("servier_notification", new String[] {"notification_day","notification_content"}, "notification_day = ?", new String[] {weekday}, null, null, null);
					if (c.getCount() > 0) {
						while (c.moveToNext()) {
							content = c.getString(1);
						}
					}
					c.close();
					sql.getDB().delete("servier_notification", "notification_day = ?", new String[] {weekday});	
					AlarmManager alarmManager = SNCServier.getAlarmManager();
					Intent intent = new Intent(mContext, ServierNotification.class);
					intent.putExtra(ServierNotification.CONTENT, content);
					intent.putExtra(ServierNotification.ID, 1);
					intent.putExtra(ServierNotification.WEEKDAY, weekday);
					// Same target class and the same weekday request code as in
					// Set_LocalNotification, so cancel refers to that scheduled alarm.
					PendingIntent pendingIntent = PendingIntent.getActivity(mContext, Integer.parseInt(DEFAULTCALENDAR_WEEKDAY.get(weekday)), intent, 0);
					alarmManager.cancel(pendingIntent);
				}
				sql.getDB().close();
			}
			if (task.equals("Get_LocalNotification")) {
				JSONArray returns = new JSONArray();
				ServierSQLite sqlite = new ServierSQLite(mContext);
				// Returns the day names that currently have a notification row, such as
				// ["lundi","jeudi"].
				Cursor c = sqlite.getDB().query("servier_notification", new String[] {"notification_day"}, null, null, null, null, null);
				if (c.getCount() > 0) {
					while (c.moveToNext()) {
						returns.put(c.getString(0));
					}
				}
				c.close();
				sqlite.getDB().close();
				final String jsonString = returns.toString();
				((SNCServier)mContext).runOnUiThread(new Runnable() {
				     public void run() {
				    	 try {
							webview.loadUrl("javascript: " + ((json.optJSONObject("callback") != null)?json.getJSONObject("callback").getString("value"):"onGetLocalNotification") + "('" + escapeJsString(jsonString) + "');");
						} catch (JSONException e) {
							e.printStackTrace();
						}
				     }
				});
			}
			if (task.equals("Set_LocalNotificationTime")) {
				// Order matters: the time is stored first, because Set_LocalNotification reads
				// NOTIFICATIONTIME from storage, not from the message.
				String time = json.getJSONObject("notificationTime").getString("value");
				JSONObject saveTask = new JSONObject();
				saveTask.put("value", "Save_Storage");
				
				JSONObject key = new JSONObject();
				key.put("value", "NOTIFICATIONTIME");
				
				JSONObject value = new JSONObject();
				value.put("value", time);
				
				JSONObject saveCall = new JSONObject();
				saveCall.put("task", saveTask);
				saveCall.put("key", key);
				saveCall.put("value", value);
				readJSNotification(saveCall.toString());
				
				// Reschedule every stored notification day with the new time
				StringBuilder returns = new StringBuilder();
				ServierSQLite sqlite = new ServierSQLite(mContext);
				Cursor c = sqlite.getDB().query("servier_notification", new String[] {"notification_day"}, null, null, null, null, null);
				if (c.getCount() > 0) {
					boolean first = true;
					while (c.moveToNext()) {
						// Builds the same "|"-joined form that Set_LocalNotification splits, such
						// as "lundi|jeudi".
						returns.append(((first)?"":"|") + c.getString(0));
						first = false;
					}
				}
				c.close();
				sqlite.getDB().close();
				
				JSONObject rescheduleTask = new JSONObject();
				rescheduleTask.put("value", "Set_LocalNotification");
				
				JSONObject weekdays = new JSONObject();
				weekdays.put("value", returns.toString());
				
				JSONObject rescheduleCall = new JSONObject();
				rescheduleCall.put("task", rescheduleTask);
				rescheduleCall.put("weekdays", weekdays);
				// With no stored days there is nothing to reschedule, so the recursive call is
				// skipped.
				if (returns.length() > 0) {
					readJSNotification(rescheduleCall.toString());
				}
			}
			if (task.equals("Set_Agenda")) {
				ServierSQLite sql = new ServierSQLite(mContext);
				ContentValues values = new ContentValues();
				
				// An id of -1 inserts a new entry; any other id updates that row's title, content
				// and date and leaves agenda_type as it was. date is read as Unix seconds, the
				// unit Get_Agenda compares against midnight seconds.
				int id = json.getJSONObject("id").getInt("value");
				if (id == -1) {
					values.put("agenda_type", json.getJSONObject("type").getString("value"));
					values.put("agenda_titre", json.getJSONObject("titre").getString("value"));
					values.put("agenda_content", json.getJSONObject("content").getString("value"));
					values.put("agenda_date", json.getJSONObject("date").getInt("value"));
					sql.getDB().insert("servier_agenda", null, values);
				} else {
					values.put("agenda_titre", json.getJSONObject("titre").getString("value"));
					values.put("agenda_content", json.getJSONObject("content").getString("value"));
					values.put("agenda_date", json.getJSONObject("date").getInt("value"));
					sql.getDB().update("servier_agenda", values, "agenda_id=" + json.getJSONObject("id").getInt("value"), null);
				}
				sql.getDB().close();
				
				((SNCServier)mContext).runOnUiThread(new Runnable() {
				     public void run() {
			    		 webview.loadUrl("javascript: $.vinto.initAgenda();");
				     }
				});
			}
			if (task.equals("Get_Agenda")) {
				JSONArray result = new JSONArray();
				ServierSQLite sql = new ServierSQLite(mContext);
				// Only entries from today's local midnight onward are returned. Sorting by type
				// and then by date lets one pass group the entries by type.
				Cursor c = sql.getDB().query("servier_agenda", new String[] {"agenda_id","agenda_type","agenda_date","agenda_titre","agenda_content"}, "agenda_date>=" + (new Date(new Date().getYear(),new Date().getMonth(),new Date().getDate(),0,0,0).getTime()/1000), null, null, null, "agenda_type ASC, agenda_date ASC");
				if (c.getCount() > 0) {
					JSONArray arrayType = null;
					String currentType = "";
					while (c.moveToNext()) {
						// A change of agenda_type flushes the previous group as an object holding
						// type and dates.
						if (!currentType.equals(c.getString(1))) {
							if (arrayType != null) {
								JSONObject currentOb = new JSONObject();
								currentOb.put("type", currentType);
								currentOb.put("dates", arrayType);
								result.put(currentOb);
							}
							currentType = c.getString(1);
							arrayType = new JSONArray();
						}
						JSONObject newOb = new JSONObject();
						newOb.put("id", c.getInt(0));
						
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(c.getLong(2)*1000);
						// Formatted as yyyy-MM-dd HH:mm in local time with each field padded to
						// two digits; hour 9 and minute 5 give "09:05".
						newOb.put("date", cal.get(Calendar.YEAR)+"-"+((cal.get(Calendar.MONTH)+1 < 10)?"0":"")+(cal.get(Calendar.MONTH)+1)+"-"+((cal.get(Calendar.DAY_OF_MONTH) < 10)?"0":"")+cal.get(Calendar.DAY_OF_MONTH) + " " + ((cal.get(Calendar.HOUR_OF_DAY) < 10)?"0":"")+ cal.get(Calendar.HOUR_OF_DAY) + ":" + ((cal.get(Calendar.MINUTE) < 10)?"0":"")+cal.get(Calendar.MINUTE)); 
						
						newOb.put("titre", c.getString(3));
						newOb.put("content", c.getString(4));
						arrayType.put(newOb);
					}
					// Emits the last type group, which the loop never flushes.
					if (arrayType != null) {
						JSONObject currentOb = new JSONObject();
						currentOb.put("type", currentType);
						currentOb.put("dates", arrayType);
						result.put(currentOb);
					}
				}
				c.close();
				sql.getDB().close();

				final String jsonString = result.toString();
				((SNCServier)mContext).runOnUiThread(new Runnable() {
				     public void run() {
				    	 try {
							webview.loadUrl("javascript: " + ((json.optJSONObject("callback") != null)?json.getJSONObject("callback").getString("value"):"onGetAgenda") + "('" + escapeJsString(jsonString) + "');");
						} catch (JSONException e) {
							e.printStackTrace();
						}
				     }
				});
			}
			if (task.equals("Delete_Agenda")) {
				ServierSQLite sql = new ServierSQLite(mContext);
				// The agenda row is removed by id, and the page is then told to reload.
				sql.getDB().delete("servier_agenda", "agenda_id=" + json.getJSONObject("id").getInt("value"), null);
				sql.getDB().close();
				
				((SNCServier)mContext).runOnUiThread(new Runnable() {
				     public void run() {
			    		 webview.loadUrl("javascript: $.vinto.initAgenda();");
				     }
				});
			}
			if (task.equals("Reset_DB")) {
				ServierSQLite sql = new ServierSQLite(mContext);
				// Cancels the alarm for each stored weekday, rebuilding an Intent with the same
				// target and request code used when scheduling.
				Cursor c = sql.getDB().query("servier_notification", new String[] {"notification_day","notification_content"}, null, null, null, null, null);
				if (c.getCount() > 0) {
					AlarmManager alarmManager = SNCServier.getAlarmManager();
					while (c.moveToNext()) {
						String weekday = c.getString(0);
						String content = c.getString(1);
						Intent intent = new Intent(mContext, ServierNotification.class);
						intent.putExtra(ServierNotification.CONTENT, content);
						intent.putExtra(ServierNotification.ID, 1);
						intent.putExtra(ServierNotification.WEEKDAY, weekday);
						PendingIntent pendingIntent = PendingIntent.getActivity(mContext, Integer.parseInt(DEFAULTCALENDAR_WEEKDAY.get(weekday)), intent, 0);
						alarmManager.cancel(pendingIntent);
					}
				}
				c.close();
				// Called directly to reset the schema. It runs after the cancel loop, because that
				// loop reads servier_notification to find which alarms exist.
				sql.onUpgrade(sql.getDB(), 0, 0);
				sql.getDB().close();
			}
		   } catch (JSONException e) {
			   // Only JSONException is caught here; other exceptions raised inside a branch reach
			   // the caller.
			   e.printStackTrace();
		   }
	}

	private static String escapeJsString(String s) {
		// The input length is only a starting capacity; each escaped character adds five more
		// characters.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch < 0x20 || ch == '\'' || ch == '"' || ch == '\\' || ch == '%' || ch == '<' || ch == '>' || ch == '&' || ch == '\u2028' || ch == '\u2029') {
				sb.append(String.format("\\u%04x", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

}
