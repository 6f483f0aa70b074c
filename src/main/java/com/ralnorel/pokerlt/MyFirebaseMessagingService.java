/*
 * Turns incoming push data messages into system notifications. onMessageReceived reads the
 * optional title, text and msg_id keys from the data map. It then calls sendNotification, which
 * builds a notification whose tap opens OFCActivity with the whole data map as a JSON extra. On
 * newer Android it registers a channel, then posts the notification tagged with msg_id. A
 * notification payload is only logged.
 */
package com.ralnorel.pokerlt;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{

	NotificationCompat.Builder  builder;
	private NotificationManager mNotificationManager;

	 /**
	  * Registers the "message" channel and sets the builder's channel id; it must run before
	  * build() so the posted notification carries the channel.
	  */
	 void CreateChannel( NotificationManager manager, NotificationCompat.Builder notBuilder )
	 {
		 // Notification channels exist from API 26 on.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
	     {
	    	 int importance = NotificationManager.IMPORTANCE_DEFAULT;
	    	 String mChannelId = "message";
	    	 NotificationChannel messageChannel = new NotificationChannel(mChannelId, "message", importance);
	    	 notBuilder.setChannelId(mChannelId);
	    	 manager.createNotificationChannel(messageChannel);    		  	    		 
	     }
	 }
	 
	  /**
	     * Called when message is received.
	     *
	     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
	     */
	    @Override
	    public void onMessageReceived(RemoteMessage remoteMessage) 
	    {
	    	
	        Log.d(Constants.LOG_TAG, "From: " + remoteMessage.getFrom());
	        Log.d(Constants.LOG_TAG, "Message data payload: " + remoteMessage.getData());
	        
	        // Only a non-empty data map leads to a notification; a message that carries only a
	        // notification payload shows nothing from this code.
	        if (remoteMessage.getData().size() > 0) 
	        {
	            Log.d(Constants.LOG_TAG, "Message data payload: " + remoteMessage.getData());
	          
	            // The app name is the default title when the data has no title key.
	            String title = getString(R.string.app_name);
	            if( remoteMessage.getData().containsKey("title"))
	            {
	            	title = remoteMessage.getData().get("title");
	            }
	            
	            String text = "";
	            if( remoteMessage.getData().containsKey("text"))
	            {
	            	text = remoteMessage.getData().get("text");
	            } 	        
	            
	            String msg_id = "";
	            if( remoteMessage.getData().containsKey("msg_id"))
	            {
 	            	msg_id = remoteMessage.getData().get("msg_id");
 	            }	     	                   
	            
	            // Given the app-name default, the notification is skipped only when the data
	            // carries an empty title and the text is empty or absent.
	            if( !title.isEmpty() || !text.isEmpty() )
	            {
	            	// The full data map, not just the three keys read above, is serialized and
	            	// passed as the link extra.
	            	sendNotification(title, text, msg_id, new JSONObject(remoteMessage.getData()).toString());
	            }
	            
	        }
	        
	        

	        // Check if message contains a notification payload.
	        if (remoteMessage.getNotification() != null)
	        {
	            Log.i(Constants.LOG_TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());	            
	        }
	    }
	    
	    
	    private void sendNotification(String title, String msg, String tag, String link) 
	    {
	    	mNotificationManager = (NotificationManager)
	                 this.getSystemService(Context.NOTIFICATION_SERVICE);
	    	
	    	Intent intent = new Intent(this, OFCActivity.class);
	  	    intent.putExtra(Constants.EXTRA_LINK_PROPERTY, link);
	  	    Log.i(Constants.LOG_TAG, "sendNotification: " + tag + " link " + link);
	        // The request code is the current time modulo Integer.MAX_VALUE, so pending intents
	        // for successive notifications differ and do not reuse another's extras.
	        PendingIntent contentIntent = PendingIntent.getActivity(this, (int)(System.currentTimeMillis() % Integer.MAX_VALUE), intent, 0);
	    	
	    	NotificationCompat.Builder builder =
	    			new NotificationCompat.Builder(this)
	    			.setAutoCancel(true)
	    			.setSmallIcon(R.drawable.ic_launcher)
	    			.setContentTitle(title)
	    			.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
	    			.setContentText(msg);
	    	
	    	builder.setContentIntent(contentIntent);
	    	CreateChannel(mNotificationManager, builder);
	    	// msg_id is the tag with fixed id 1, so a repeated msg_id replaces its earlier
	    	// notification, and messages without one share the empty tag and replace each other.
	    	mNotificationManager.notify(tag,1, builder.build());
	                  
	    }
	 
}
