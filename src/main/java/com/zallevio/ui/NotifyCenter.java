/*
 * Posts, updates or clears a single status-bar notification for queued packets. The same class is
 * the activity that a tap on the notification opens; it reads the notification id from its intent
 * and cancels that notification. Init must run first to store the NotificationManager in a static
 * field; until then, posting and clearing do nothing.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/*
 * Placeholder screen opened from the notification; it cancels the
 * notification and finishes right away.
 */
public class NotifyCenter extends Activity  {
    
	private final static String Id_Key = "ID";
	private final static int notifyIcon = R.drawable.cheetah_medsmall;
	
	// IDs
	private static final int Id_PacketQueued = R.layout.cheetah_home;
	
	// track/control the cancel of notifications
	private static NotificationManager notifyMgr;

	// can use whatever unique id to track the notification
	private int notifyId;
	
	public static void Init(Context ctx) {
		notifyMgr = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);		
	}
	public static void Clear() {
		if (notifyMgr != null) notifyMgr.cancel(Id_PacketQueued);
	}
	
	public static void HandlePacketQueued(Context ctx, int count) {
  	  // A null context or a count of zero or less removes the notification instead of posting one.
  	  if (ctx == null || count <= 0) {
  		Clear();
  		return;
  	  }
  	  
  	  String sTitle, sMessage;      	
      sTitle = ctx.getString(R.string.notify_packetqueued_title);
      // Count 1 uses the singular string; for example count 3 gives "3 " followed by the plural
      // string.
      if (count == 1) {
    	  sMessage = String.format("%d %s", count, (ctx.getString(R.string.notify_packetqueued)));
      }
      else {
    	  sMessage = String.format("%d %s", count, (ctx.getString(R.string.notify_packetsqueued)));      	  
      }
      
  	  Notification notification = new Notification(notifyIcon,
  			  sTitle, System.currentTimeMillis());

  	  Intent notifyIntent = new Intent(ctx, NotifyCenter.class)
        .putExtra(Id_Key, Id_PacketQueued);
      // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the ID
      // extra stays current.
      PendingIntent intent = PendingIntent.getActivity(ctx, 0,
    		  notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      // Notification - Goto that Screen
      notification.setLatestEventInfo(ctx, sTitle, sMessage, intent);

      if (notifyMgr != null) {
    	  // Posting under the same fixed id replaces any earlier queued-packet notification
    	  // instead of adding a second one.
    	  notifyMgr.notify(Id_PacketQueued, notification); 
      }
	} // End - HandlePacketQueued


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing ID extra gives 0. finish() leads to onDestroy, which does the actual cancel.
        notifyId = getIntent().getIntExtra(Id_Key, 0);
        
        finish();
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        cancel();
    }
    
    private void cancel() {
    	if (notifyMgr != null) notifyMgr.cancel(notifyId);
    }

}
