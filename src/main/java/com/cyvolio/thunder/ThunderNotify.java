/*
 * Posts and clears status-bar notifications through a NotificationManager kept in a static field.
 * Notify fetches the manager from the given activity and posts under id, so the same id replaces
 * an earlier notification. ClearNotify reuses the stored manager, so it needs a prior Notify.
 */
package com.cyvolio.thunder;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class ThunderNotify 
{
    static NotificationManager nm;
    
    static void Notify(int id, Activity context, String strTicker, String strEventTitle, String strEvent, int Flag)
    {
    	nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	Notification n = new Notification();
    	n.icon = R.drawable.icon;
    	n.tickerText = strTicker;
    	n.when = System.currentTimeMillis();
    	n.flags = Flag;

    	// Tapping the notification relaunches the activity with the intent it was started with.
    	Intent intent = context.getIntent();
    	PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);    		

    	
    	n.setLatestEventInfo(context, strEventTitle, strEvent, pi);           		
		    	
    	nm.notify(id, n);
    }
    
    static void ClearNotify()
    {
    	nm.cancelAll();
    }
} // end of ThunderNotify
