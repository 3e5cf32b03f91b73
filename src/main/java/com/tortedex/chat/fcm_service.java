/*
 * Firebase messaging service that turns pushes and token refreshes into broadcasts limited to this
 * app's package. A new token goes out on Statics.mainAction under chatCode204. An incoming message
 * is read from its data map: a chatCode203 code is forwarded on mainAction with its chatSlot23
 * payload, and any other code is unpacked into room and caller fields and sent as an ordered
 * broadcast on Statics.pushMessageAction. When Statics.receiverCount is zero or less and this
 * service has no receiver yet, it registers a receiver_notification.
 */
package com.tortedex.chat;

import android.content.Intent;

import com.tortedex.chat.broadcast_receiver.receiver_notification;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class fcm_service extends FirebaseMessagingService {

	public receiver_notification notificationReceiver;

	public fcm_service() {
		notificationReceiver = null;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		if( Statics.foregroundCount > 0 ) {
		}
	}
	
	@Override
	public final void onNewToken(String token) {
		Intent iToken = new Intent(Statics.mainAction);
		iToken.putExtra(Staticskw.chatCode202, Staticskw.chatCode204);
		iToken.putExtra(Staticskw.chatCode210, token);
		// setPackage keeps the broadcast inside this app.
		iToken.setPackage(getPackageName());
		sendBroadcast(iToken);
	}
	
	@Override
	public final void onMessageReceived(RemoteMessage remoteMessage) {
		// Loads the config before the Statics values below are read.
		Statics.initConfig(fcm_service.this);

		// register the notification receiver if none is registered yet
		if( Statics.receiverCount <= 0 ) {
			if( notificationReceiver == null ) {
				notificationReceiver = new receiver_notification();
				notificationReceiver.register(this.getApplicationContext());
				Statics.receiverCount++;
			}
		}

		try {
			// The data map holds string values, so getInt parses numeric text and throws on
			// anything else.
			JSONObject json = new JSONObject(remoteMessage.getData());
			
			if( json.has(Staticskw.chatSlot20) ) {
				String code = json.getString(Staticskw.chatSlot20);
				if( code != null && code.equals(Staticskw.chatCode203) ) {
					String data = json.getString(Staticskw.chatSlot23);
					Intent iCodeM = new Intent(Statics.mainAction);
					iCodeM.putExtra(Staticskw.chatCode202, Staticskw.chatCode203);
					iCodeM.putExtra(Staticskw.chatCode208, data);
					iCodeM.setPackage(getPackageName());
					sendBroadcast(iCodeM);
				} else {
					// A missing field makes getString or getInt throw. The catch below then logs
					// it, and nothing is broadcast.
					String callerId = json.getString(Staticskw.chatCode212);
					if( callerId == null ) callerId = "0";
					// An empty caller id is sent as "0".
					if( callerId.length() <= 0 )  callerId = "0";
					String callerName = json.getString(Staticskw.chatCode214);
					if( callerName == null ) {
						return;
					}
					int roomMax = json.getInt(Staticskw.chatCode215);
					int roomCurrent = json.getInt(Staticskw.chatCode216);
					String roomId = json.getString(Staticskw.chatCode218);
					String expert = json.getString(Staticskw.chatCode217);
					int bEnd = json.getInt(Staticskw.chatCode220);
					String key = json.getString(Staticskw.chatCode221);
					int mike = json.getInt(Staticskw.chatCode222);
					String cryptToken = json.getString(Staticskw.chatSlot16);

					String fileToken = json.getString(Staticskw.chatCode219);
					// The grade is parsed from the chatCode219 text, so "3" gives 3. Non-numeric
					// text throws NumberFormatException, which the catch below also handles.
					int callerGrade = fileToken != null ? Integer.parseInt(fileToken) : 1;

					if (key == null) {
						return;
					}
					Intent i = new Intent();
					i.setAction(Statics.pushMessageAction);
					i.setPackage(getPackageName());
					i.putExtra(Staticskw.chatCode212, callerId);
					i.putExtra(Staticskw.chatCode214, callerName);
					i.putExtra(Staticskw.chatCode215, roomMax);
					i.putExtra(Staticskw.chatCode216, roomCurrent);
					i.putExtra(Staticskw.chatCode217, expert);
					i.putExtra(Staticskw.chatCode218, roomId);
					i.putExtra(Staticskw.chatCode219, callerGrade);
					i.putExtra(Staticskw.chatCode220, bEnd);
					i.putExtra(Staticskw.chatCode221, key);
					i.putExtra(Staticskw.chatCode222, mike);
					i.putExtra(Staticskw.chatSlot16, cryptToken);

					// Ordered delivery lets receivers handle the message by priority, and any of
					// them may stop it from going further.
					sendOrderedBroadcast(i, null);
				}
			}
		} catch (Exception ex) {
			// Any JSON or number-parsing failure drops the message after printing the stack trace.
			ex.printStackTrace();
		}
	}
}
