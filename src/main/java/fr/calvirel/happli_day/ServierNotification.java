/*
 * Activity with no screen of its own. It posts a notification whose text comes from the CONTENT
 * extra and whose tap opens SNCServier, then finishes at once.
 */
package fr.calvirel.happli_day;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

public class ServierNotification extends Activity {
	
	public static String ID      = "NotifID";
	public static String CONTENT = "content";
	public static String WEEKDAY = "weekday";

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		String title   = "Happli Day";
		String content = getIntent().getStringExtra(CONTENT);
    	Intent intent = new Intent(this, SNCServier.class);
    	PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
    	NotificationManager notifManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	Notification notif = new Notification(R.drawable.ic_launcher, " ", System.currentTimeMillis());
    	
    	notif.setLatestEventInfo(this, title, content, pendingIntent);
    	notif.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
    	
    	// The ID extra sets the notification id, so a later notification with the same id replaces
    	// this one.
    	notifManager.notify(getIntent().getExtras().getInt(ID), notif);
    	finish();
	}
	
	

}
