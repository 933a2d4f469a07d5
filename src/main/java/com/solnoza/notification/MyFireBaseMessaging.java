/*
 * Turns each incoming FCM message into a system notification. Messages that carry a post_id open
 * PostSwipeActivity on that post, and all others open ExploreActivity. The message field of the
 * data payload becomes the ticker and body text.
 */
package com.solnoza.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solnoza.dagelan.ExploreActivity.ExploreActivity;
import com.solnoza.dagelan.PostActivities.PostSwipeActivity;
import com.solnoza.dagelan.R;

public class MyFireBaseMessaging extends FirebaseMessagingService {

	private static String TAG = "FCM-NOTIFICATION";
	/**
	 * Every notification is posted with this same id, so a new one replaces the previous one
	 * instead of stacking.
	 */
	private static final int NOTIFICATION_ID = 100;
	
	@Override
	public void onMessageReceived(RemoteMessage message){
		Log.d(TAG, "From: " + message.getFrom());
		if (message.getData().size() > 0) {
			Log.d(TAG, "Message data payload: " + message.getData());
		}
		
		if (message.getNotification() != null) {
			Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());
		}
		
		// Map.get returns null when the payload has no message key, and the ticker and content
		// text are then null.
		String message_data = message.getData().get("message");
		Intent intent;
		if(message.getData().containsKey("post_id")){
			String postId = message.getData().get("post_id");
			intent = new Intent(getApplicationContext(), PostSwipeActivity.class);
			// For post_id "42" the extras become categoryId 1, position 0, postId "42", postsCount
			// 2 and listPosts "42,0".
			intent.putExtra("categoryId", 1);
			intent.putExtra("position", 0);
			intent.putExtra("postId", postId);
			intent.putExtra("postsCount", 2);
			intent.putExtra("listPosts", postId + "," + 0);
		}else{
			intent = new Intent(getApplicationContext(), ExploreActivity.class);
		}
		// Request code 0 is reused every time, so FLAG_CANCEL_CURRENT cancels any earlier pending
		// intent and the newest extras take effect.
		PendingIntent pendingIntent = 
			PendingIntent.getActivity(getApplicationContext(), 
				0, 
				intent, 
				PendingIntent.FLAG_CANCEL_CURRENT
			);
		
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		
		// The title is fixed and only the text follows the message; auto-cancel removes the
		// notification once it is tapped, and the launcher icon serves as both the small and the
		// large icon.
		Notification notification = 
			new NotificationCompat.Builder(getApplicationContext())
				.setSmallIcon(R.mipmap.ic_launcher)
				.setTicker(message_data)
				.setWhen(0)
				.setAutoCancel(true)
				.setContentTitle("Dagelan")
				.setStyle(inboxStyle)
				.setContentIntent(pendingIntent)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setLargeIcon(BitmapFactory.decodeResource(
					getApplicationContext().getResources(), 
					R.mipmap.ic_launcher
				))
				.setContentText(message_data).build();
		
		NotificationManager notificationManager =  (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
		// Posting under the fixed NOTIFICATION_ID replaces any notification from this service that
		// is still showing.
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

}
