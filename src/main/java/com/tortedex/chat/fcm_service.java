package com.tortedex.chat;

import android.content.Intent;

import com.tortedex.chat.broadcast_receiver.receiver_notification;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

/**
 * Turns FCM data messages into broadcasts inside this package: token changes, notices and room
 * invitations.
 */
public class fcm_service extends FirebaseMessagingService {

	public receiver_notification notificationReceiver;

	public fcm_service() {
		notificationReceiver = null;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		if( Statics.activeCount > 0 ) {
		}
	}
	
	@Override
	public final void onNewToken(String token) {
		// setPackage limits delivery to this app's own receivers.
		Intent iToken = new Intent(Statics.actionToken);
		iToken.putExtra(Staticskw.keyCommand, Staticskw.cmdNewToken);
		iToken.putExtra(Staticskw.keyFcmToken, token);
		iToken.setPackage(getPackageName());
		sendBroadcast(iToken);
	}
	
	@Override
	public final void onMessageReceived(RemoteMessage remoteMessage) {
		// A message can arrive before any activity has run, so config is loaded first.
		Statics.initConfig(fcm_service.this);

		// register the notification receiver if none is registered yet
		if( Statics.receiverCount <= 0 ) {
			if( notificationReceiver == null ) {
				notificationReceiver = new receiver_notification();
				notificationReceiver.register(this.getApplicationContext());
			}
		}

		try {
			// getData holds only strings. getInt parses numeric strings ("3" gives 3), and a
			// missing key or non-numeric value throws JSONException. The catch below then drops
			// the whole message. Messages without keyCode are ignored.
			JSONObject json = new JSONObject(remoteMessage.getData());
			
			if( json.has(Staticskw.keyCode) ) {
				String code = json.getString(Staticskw.keyCode);
				if( code != null && code.equals(Staticskw.codeNotice) ) {
					String data = json.getString(Staticskw.keyNoticeData);
					Intent iCodeM = new Intent(Statics.actionNotice);
					iCodeM.putExtra(Staticskw.keyCommand, Staticskw.codeNotice);
					iCodeM.putExtra(Staticskw.keyNoticeExtra, data);
					iCodeM.setPackage(getPackageName());
					sendBroadcast(iCodeM);
				} else {
					String callerId = json.getString(Staticskw.keyCallerId);
					// An empty caller id is sent as "0".
					if( callerId == null ) callerId = "0";
					if( callerId.length() <= 0 )  callerId = "0";
					String callerName = json.getString(Staticskw.keyCallerName);
					if( callerName == null ) {
						return;
					}
					int roomMax = json.getInt(Staticskw.keyRoomMax);
					int roomCurrent = json.getInt(Staticskw.keyRoomCurrent);
					String roomId = json.getString(Staticskw.keyRoomId);
					String expert = json.getString(Staticskw.keyExpert);
					int bEnd = json.getInt(Staticskw.keyRoomEnd);
					String key = json.getString(Staticskw.keyRoomKey);
					int mike = json.getInt(Staticskw.keyMike);
					String cryptToken = json.getString(Staticskw.keyCryptToken);

					String fileToken = json.getString(Staticskw.keyGrade);
					// A non-numeric grade throws NumberFormatException, and the message is dropped
					// the same way.
					int callerGrade = fileToken != null ? Integer.parseInt(fileToken) : 1;

					if (key == null) {
						return;
					}
					Intent i = new Intent();
					i.setAction(Statics.actionNotification);
					i.setPackage(getPackageName());
					i.putExtra(Staticskw.keyCallerId, callerId);
					i.putExtra(Staticskw.keyCallerName, callerName);
					i.putExtra(Staticskw.keyRoomMax, roomMax);
					i.putExtra(Staticskw.keyRoomCurrent, roomCurrent);
					i.putExtra(Staticskw.keyExpert, expert);
					i.putExtra(Staticskw.keyRoomId, roomId);
					i.putExtra(Staticskw.keyGrade, callerGrade);
					i.putExtra(Staticskw.keyRoomEnd, bEnd);
					i.putExtra(Staticskw.keyRoomKey, key);
					i.putExtra(Staticskw.keyMike, mike);
					i.putExtra(Staticskw.keyCryptToken, cryptToken);

					// Ordered, so receivers run one at a time by priority and any of them can
					// abort delivery.
					sendOrderedBroadcast(i, null);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
