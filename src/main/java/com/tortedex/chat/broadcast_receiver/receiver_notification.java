package com.tortedex.chat.broadcast_receiver;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tortedex.chat.R;
import com.tortedex.chat.Statics;
import com.tortedex.chat.Staticskw;
import com.tortedex.chat._FadeInNetworkImageView;
import com.tortedex.chat.main_activity;
import com.tortedex.chat.msg_popup_activity;

import compat.ReceiverCompat;

import util.ChatDbHelper;
import app.chat.ui.BadgeCounter;
import app.chat.ui.ChatMessageView;

import notification.NotificationBuilder;

public class receiver_notification extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(Statics.actionMessageReceived )) {
                        try {
                                String UserCode = intent.getStringExtra(Staticskw.keyUserCode);
                                String NickName = intent.getStringExtra(Staticskw.keyNickName);
                                int UserSex = intent.getIntExtra(Staticskw.keyUserSex, 0);
                                int UserAge = intent.getIntExtra(Staticskw.keyUserAge, 20);
                                String PictureURL = intent.getStringExtra(Staticskw.keyPictureUrl);
                                String PictureNo = intent.getStringExtra(Staticskw.keyPictureNo);
                                int PictureLevel = intent.getIntExtra(Staticskw.keyPictureLevel, 1);
                                int MessageType = intent.getIntExtra(Staticskw.keyMessageType, 0);
                                String MessageContent = intent.getStringExtra(Staticskw.keyMessageContent);
                                int StatusTag = intent.getIntExtra(Staticskw.keyStatusTag, 0);
                                String server_url_module = intent.getStringExtra(Staticskw.keyServerUrl);

                                ChatDbHelper cdb = new ChatDbHelper(context);
                                cdb.loadAllSettings();
                                boolean isConfirmUser = cdb.hasConfirmRow(Integer.valueOf(UserCode));
                                cdb.close();
                                
                                if (Integer.parseInt(UserCode) < 100) {isConfirmUser = true;}
                                
                                int mainColor = Statics.getColorByIndex(context, UserSex);
                                
                                KeyguardManager kgMgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                                if ( kgMgr.inKeyguardRestrictedInputMode() || UserCode.equals(Statics.currentChatUserCode) ) {
                                
                                }
                                else {

                                if ( (Statics.foregroundCount > 0 && Statics.toastInForeground) || (Statics.foregroundCount <= 0 && Statics.notificationEnabled && Statics.toastInBackground) ) {                                
                                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        View layout = inflater.inflate(R.layout.abe_msg_toast, null);

                                        _FadeInNetworkImageView imgToastMsgPhoto = (_FadeInNetworkImageView) layout.findViewById(R.id.imgToastMsgPhoto);
                                        TextView txtToastMsgNickName = (TextView) layout.findViewById(R.id.txtToastMsgNickName);
                                        TextView txtToastMsgSexAge = (TextView) layout.findViewById(R.id.txtToastMsgSexAge);
                                        TextView txtToastMsgContent = (TextView) layout.findViewById(R.id.txtToastMsgContent);
                                        _FadeInNetworkImageView imgToastMsgPicture = (_FadeInNetworkImageView) layout.findViewById(R.id.imgToastMsgPicture);

                                        Statics.initImageLoader(context.getApplicationContext());
                                        imgToastMsgPhoto.setVisibility(View.VISIBLE);

                                        if (isConfirmUser && !PictureURL.equals(Staticskw.emptyPicture)) {
                                                imgToastMsgPhoto.setImageUrl(server_url_module + Staticskw.pathProfilePhoto + "/" + PictureURL, Statics.imageLoader);
                                        }
                                        else {
                                                int tmp_res = Statics.getAvatarDrawable(UserSex);                                        
                                                imgToastMsgPhoto.setDefaultImageResId(tmp_res);
                                                imgToastMsgPhoto.setErrorImageResId(tmp_res);
                                                imgToastMsgPhoto.setImageUrl(null, null);
                                        }

                                        txtToastMsgNickName.setText(NickName);
                                        txtToastMsgNickName.setTextColor(mainColor);                                        
                                        txtToastMsgSexAge.setText(" " + Statics.formatSexAge(context, UserSex, UserAge));
                                        txtToastMsgSexAge.setTextColor(mainColor);
                                        

                                        String temp_url = "";
                                        if (MessageType != 0 && Statics.showMessagePreview) {                                                
                                                imgToastMsgPicture.setVisibility(View.VISIBLE);
                                                txtToastMsgContent.setVisibility(View.GONE);                                                                                                
                                                
                                                imgToastMsgPicture.setCornerRadius(0);

                                                if (MessageType == 1) {
                                                        temp_url = server_url_module + Staticskw.pathMessagePicture + "/" + MessageContent;                                                
                                                }
                                                else {
                                                        String pngName = Statics.replaceExtensionWithPng( MessageContent );
                                                        temp_url = server_url_module + Staticskw.pathMessagePicture + "/" + pngName;                                                
                                                }
                                                imgToastMsgPicture.setImageUrl(temp_url, Statics.imageLoader);
                                        }
                                        else {
                                                imgToastMsgPicture.setVisibility(View.GONE);
                                                txtToastMsgContent.setVisibility(View.VISIBLE);
                                                
                                                if (isConfirmUser && Statics.showMessagePreview) {
                                                        int contentMode = ChatMessageView.contentMode;
                                                        txtToastMsgContent.setText(MessageContent);
                                                }
                                                else {
                                                        txtToastMsgContent.setText(context.getResources().getString(R.string.msg_new_msg));
                                                }
                                        }

                                        // show toast
                                        Toast toast = new Toast(context.getApplicationContext());
                                        toast.setGravity(Gravity.TOP, 0, 200);
                                        toast.setDuration(Toast.LENGTH_LONG);
                                        toast.setView(layout);
                                        toast.show();
                                }

                        }

                                if (UserCode.equals("0")) {}
                                else {
                                // IN-APP REFRESH
                                Intent messageIntent = new Intent(Statics.actionRefreshChat );
                                messageIntent.putExtra(Staticskw.keyRefreshType, Staticskw.refreshTypeMessage);
                                messageIntent.putExtra(Staticskw.keyNewMessage, "1");
                                context.sendBroadcast(messageIntent);
                                }

                                if (Statics.foregroundCount > 0) {
                                        abortBroadcast();
                                        return;
                                }

                                String subTitle = String.format(context.getResources().getString(R.string.msg_title), "[" + Statics.formatNameWithSexAge(context, NickName, UserSex, UserAge) + "]");
                                
                                
                                if (Statics.notificationEnabled) {
                                        String supTitle;

                                        if (isConfirmUser && Statics.showMessagePreview) {
                                                if (MessageType == 1) {
                                                        supTitle = context.getResources().getString(R.string.msg_picture);
                                                }
                                                else if (MessageType == 2) {
                                                        supTitle = context.getResources().getString(R.string.msg_video);
                                                }
                                                else {
                                                        int contentMode = ChatMessageView.contentMode;
                                                        supTitle = MessageContent;
                                                }
                                        }
                                        else {
                                                supTitle = context.getResources().getString(R.string.msg_new_msg);
                                        }

                                        Intent intent_tmp = new Intent(context, main_activity.class);
                                        intent_tmp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                        intent_tmp.putExtra(Staticskw.keyUserCode, UserCode);
                                        intent_tmp.putExtra(Staticskw.keyNickName, NickName);
                                        intent_tmp.putExtra(Staticskw.keyUserSex, UserSex);
                                        intent_tmp.putExtra(Staticskw.keyUserAge, UserAge);
                                        intent_tmp.putExtra(Staticskw.keyPictureUrl, PictureURL);
                                        intent_tmp.putExtra(Staticskw.keyPictureNo, PictureNo);
                                        intent_tmp.putExtra(Staticskw.keyPictureLevel, PictureLevel);
                                        intent_tmp.putExtra(Staticskw.keyMessageType, MessageType);
                                        intent_tmp.putExtra(Staticskw.keyMessageContent, MessageContent);
                                        intent_tmp.putExtra(Staticskw.keyStatusTag, StatusTag);

                                        PendingIntent pIntent;
                            if( Build.VERSION.SDK_INT >= 23) {
                                pIntent = PendingIntent.getActivity(context, 0, intent_tmp, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                            } else {
                                pIntent = PendingIntent.getActivity(context, 0, intent_tmp, PendingIntent.FLAG_UPDATE_CURRENT);
                            }
                                    Notification n  = null;

                            if( Build.VERSION.SDK_INT < 26) {
                                    NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    NotificationBuilder builder = new NotificationBuilder(context, null);

                                    builder.contentTitle = NotificationBuilder.limitLength(subTitle);
                                    builder.contentText = NotificationBuilder.limitLength(supTitle);
                                    builder.notification.icon = R.mipmap.ic_launcher;
                                    builder.setAutoCancel( true );
                                    builder.contentIntent = pIntent;

                                    n= builder.build();

                                    if (Statics.notificationSound) n.defaults |= Notification.DEFAULT_SOUND;
                                    if (Statics.notificationVibrate) n.defaults |= Notification.DEFAULT_VIBRATE;

                                    notificationmanager.notify(0, n);
                            } else {
                                NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                                NotificationChannel channel = new NotificationChannel("channel_msg", context.getResources().getString(R.string.setting_notify), NotificationManager.IMPORTANCE_DEFAULT);

                                notificationmanager.createNotificationChannel(channel);                                
                                NotificationBuilder builder = new NotificationBuilder( context, channel.getId() );                                        
                                        builder.contentTitle = NotificationBuilder.limitLength(subTitle);
                                        builder.contentText = NotificationBuilder.limitLength(supTitle);
                                        builder.notification.icon = R.mipmap.ic_launcher;
                                        builder.setAutoCancel( true );
                                    builder.contentIntent = pIntent;                                  
                                n= builder.build();                                        
    
                                if (Statics.notificationSound) n.defaults |= Notification.DEFAULT_SOUND;
                                if (Statics.notificationVibrate) n.defaults |= Notification.DEFAULT_VIBRATE;
    
                                notificationmanager.notify(0, n);
                            }
                                        
                                }


                                if (kgMgr.inKeyguardRestrictedInputMode() && Statics.notificationEnabled && Statics.lockScreenPopup ) {
                                        // the popup receives the display text in place of the raw content
                                        if (isConfirmUser && Statics.showMessagePreview) {
                                                if (MessageType == 1) {
                                                        MessageContent = context.getResources().getString(R.string.msg_picture);
                                                }
                                                else if (MessageType == 2) {
                                                        MessageContent = context.getResources().getString(R.string.msg_video);
                                                }
                                                else {
                                                        int contentMode = ChatMessageView.contentMode;
                                                }
                                        }
                                        else {
                                                MessageContent = context.getResources().getString(R.string.msg_new_msg);
                                        }                                

                                        Intent intent_tmp = new Intent(context, msg_popup_activity.class);
                                        intent_tmp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                                        intent_tmp.putExtra(Staticskw.keyUserCode, UserCode);
                                        intent_tmp.putExtra(Staticskw.keyNickName, NickName);
                                        intent_tmp.putExtra(Staticskw.keyUserSex, UserSex);
                                        intent_tmp.putExtra(Staticskw.keyUserAge, UserAge);
                                        intent_tmp.putExtra(Staticskw.keyPictureUrl, PictureURL);
                                        intent_tmp.putExtra(Staticskw.keyPictureNo, PictureNo);
                                        intent_tmp.putExtra(Staticskw.keyPictureLevel, PictureLevel);
                                        intent_tmp.putExtra(Staticskw.keyMessageType, MessageType);
                                        intent_tmp.putExtra(Staticskw.keyMessageContent, MessageContent);
                                        intent_tmp.putExtra(Staticskw.keyStatusTag, StatusTag);
                                        intent_tmp.putExtra(Staticskw.keyServerUrl, server_url_module);                                                

                                        context.startActivity(intent_tmp);                                        

                                }


                                BadgeCounter bcmgr = BadgeCounter.getInstance();
                                bcmgr.initLauncher(context);
                                if (++bcmgr.unreadCount < 0) {
                                        bcmgr.unreadCount = 0;
                                }
                                bcmgr.setBadgeCount(context, bcmgr.unreadCount);
                                bcmgr.resetUnreadChatNoList(context);
                                
                                
                        }
                        catch (Exception e) {
                                
                        }
                        
                        abortBroadcast();


                }
                
        }


        public final void register(Context context) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Statics.actionMessageReceived );
                filter.setPriority(1);
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                ReceiverCompat.registerReceiver(context, this, filter);
            } else {
                context.registerReceiver(this, filter);
            }
        }

                
}
