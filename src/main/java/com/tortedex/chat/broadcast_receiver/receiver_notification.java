/*
 * Turns an incoming push-message broadcast into an in-app toast, a system notification, a
 * lock-screen popup and a launcher badge bump, depending on device and app state. onReceive reads
 * the sender and message extras and checks the chat database for a confirm row; sender codes below
 * 100 count as confirmed without one. Whether the sender is confirmed decides whether the real
 * avatar and message content appear or a generic placeholder. Every branch reads shared switches
 * on Statics (foregroundCount, currentChatUser and the popup, notification, preview, sound and
 * vibration flags). register attaches the receiver at priority 1, so aborting the ordered
 * broadcast keeps lower-priority receivers from handling the same message.
 */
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

import app.chat.ui.ChatDbHelper;
import app.chat.ui.BadgeCounter;
import app.chat.ui.ChatMessageView;

import androidx.core.app.NotificationCompat;

/**
 * Dynamically registered receiver for Statics.pushMessageAction; it does nothing until register
 * has been called with a Context.
 */
public class receiver_notification extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {

                // Only the push action is handled; any other action leaves the method without
                // doing anything.
                if (intent.getAction().equals(Statics.pushMessageAction )) {
                        try {
                                // Missing extras fall back to sex 0, age 20, picture level 1,
                                // message type 0 and status 0; missing strings stay null.
                                String UserCode = intent.getStringExtra(Staticskw.chatCode212);
                                String NickName = intent.getStringExtra(Staticskw.chatCode214);
                                int UserSex = intent.getIntExtra(Staticskw.chatCode215, 0);
                                int UserAge = intent.getIntExtra(Staticskw.chatCode216, 20);
                                String PictureURL = intent.getStringExtra(Staticskw.chatCode217);
                                String PictureNo = intent.getStringExtra(Staticskw.chatCode218);
                                int PictureLevel = intent.getIntExtra(Staticskw.chatCode219, 1);
                                int MessageType = intent.getIntExtra(Staticskw.chatCode220, 0);
                                String MessageContent = intent.getStringExtra(Staticskw.chatCode221);
                                int StatusTag = intent.getIntExtra(Staticskw.chatCode222, 0);
                                String server_url_module = intent.getStringExtra(Staticskw.chatSlot16);

                                // The database is opened, queried for a confirm row for this
                                // sender and closed again before any view work starts.
                                ChatDbHelper cdb = new ChatDbHelper(context);
                                cdb.loadAllSettings();
                                // A missing or non-numeric UserCode throws here; the catch below
                                // absorbs it, so nothing is shown, but the broadcast is still
                                // aborted after the try.
                                boolean isConfirmUser = cdb.hasConfirmRow(Integer.valueOf(UserCode));
                                cdb.close();
                                
                                // Low sender codes always count as confirmed, for example "42" is
                                // confirmed while "150" depends on the row lookup above.
                                if (Integer.parseInt(UserCode) < 100) {isConfirmUser = true;}
                                
                                // One color picked from the sender's sex index tints both the
                                // nickname and the sex/age text.
                                int mainColor = Statics.getColorByIndex(context, UserSex);
                                
                                KeyguardManager kgMgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                                // No toast while the device is locked or while the chat with this
                                // sender is already open; the refresh, notification, popup and
                                // badge steps below still run.
                                if ( kgMgr.inKeyguardRestrictedInputMode() || UserCode.equals(Statics.currentChatUser) ) {
                                
                                }
                                else {

                                // In the foreground the toast needs normalPopupEnabled; in the
                                // background it needs both notificationEnabled and
                                // notiPopupEnabled, so foregroundCount 0 with notiPopupEnabled
                                // false shows no toast.
                                if ( (Statics.foregroundCount > 0 && Statics.normalPopupEnabled) || (Statics.foregroundCount <= 0 && Statics.notificationEnabled && Statics.notiPopupEnabled) ) {                                
                                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        // Inflated with no parent because the view is handed to a
                                        // Toast rather than placed in a layout.
                                        View layout = inflater.inflate(R.layout.abe_msg_toast, null);

                                        _FadeInNetworkImageView imgToastMsgPhoto = (_FadeInNetworkImageView) layout.findViewById(R.id.imgToastMsgPhoto);
                                        TextView txtToastMsgNickName = (TextView) layout.findViewById(R.id.txtToastMsgNickName);
                                        TextView txtToastMsgSexAge = (TextView) layout.findViewById(R.id.txtToastMsgSexAge);
                                        TextView txtToastMsgContent = (TextView) layout.findViewById(R.id.txtToastMsgContent);
                                        _FadeInNetworkImageView imgToastMsgPicture = (_FadeInNetworkImageView) layout.findViewById(R.id.imgToastMsgPicture);

                                        // The shared image loader is set up here because both
                                        // image views below load through Statics.imageLoader.
                                        Statics.initImageLoader(context.getApplicationContext());
                                        imgToastMsgPhoto.setVisibility(View.VISIBLE);

                                        // The real avatar is fetched only for a confirmed sender
                                        // whose picture name differs from the chatCode308
                                        // constant.
                                        if (isConfirmUser && !PictureURL.equals(Staticskw.chatCode308)) {
                                                // Avatar URL is the server module URL, then the
                                                // chatCode295 path part, then "/" and the picture
                                                // name.
                                                imgToastMsgPhoto.setImageUrl(server_url_module + Staticskw.chatCode295 + "/" + PictureURL, Statics.imageLoader);
                                        }
                                        else {
                                                // Otherwise the sex-based avatar drawable serves as
                                                // both default and error image, and the null URL
                                                // makes the view show that placeholder.
                                                int tmp_res = Statics.getAvatarDrawable(UserSex);                                        
                                                imgToastMsgPhoto.setDefaultImageResId(tmp_res);
                                                imgToastMsgPhoto.setErrorImageResId(tmp_res);
                                                imgToastMsgPhoto.setImageUrl(null, null);
                                        }

                                        txtToastMsgNickName.setText(NickName);
                                        txtToastMsgNickName.setTextColor(mainColor);                                        
                                        // The leading space separates this text from the nickname
                                        // shown beside it.
                                        txtToastMsgSexAge.setText(" " + Statics.formatSexAge(context, UserSex, UserAge));
                                        txtToastMsgSexAge.setTextColor(mainColor);
                                        

                                        String temp_url = "";
                                        // A non-zero message type from a confirmed sender with
                                        // previews on shows an image in place of the text line.
                                        if (MessageType != 0 && isConfirmUser && Statics.previewEnabled) {                                                
                                                imgToastMsgPicture.setVisibility(View.VISIBLE);
                                                txtToastMsgContent.setVisibility(View.GONE);                                                                                                
                                                
                                                imgToastMsgPicture.setCornerRadius(0);

                                                // Type 1 loads the message content as the file name
                                                // unchanged; any other non-zero type loads the name
                                                // returned by Statics.replaceExtensionWithPng
                                                // instead.
                                                if (MessageType == 1) {
                                                        temp_url = server_url_module + Staticskw.chatCode296 + "/" + MessageContent;                                                
                                                }
                                                else {
                                                        String pngName = Statics.replaceExtensionWithPng( MessageContent );
                                                        temp_url = server_url_module + Staticskw.chatCode296 + "/" + pngName;                                                
                                                }
                                                imgToastMsgPicture.setImageUrl(temp_url, Statics.imageLoader);
                                        }
                                        else {
                                                imgToastMsgPicture.setVisibility(View.GONE);
                                                txtToastMsgContent.setVisibility(View.VISIBLE);
                                                
                                                // The raw text appears only for a confirmed sender
                                                // with previews on; otherwise the generic
                                                // new-message string hides the content.
                                                if (isConfirmUser && Statics.previewEnabled) {
                                                        int contentMode = ChatMessageView.DEFAULT_VALUE;
                                                        txtToastMsgContent.setText(MessageContent);
                                                }
                                                else {
                                                        txtToastMsgContent.setText(context.getResources().getString(R.string.msg_new_msg));
                                                }
                                        }

                                        // show toast
                                        Toast toast = new Toast(context.getApplicationContext());
                                        // Anchored to the top of the screen, shifted 200 pixels
                                        // down.
                                        toast.setGravity(Gravity.TOP, 0, 200);
                                        toast.setDuration(Toast.LENGTH_LONG);
                                        toast.setView(layout);
                                        toast.show();
                                }

                        }

                                // Sender code "0" skips the refresh; any other code asks the main
                                // screen to refresh through a broadcast with fixed extras.
                                if (UserCode.equals("0")) {}
                                else {
                                // IN-APP REFRESH
                                Intent messageIntent = new Intent(Statics.mainAction );
                                messageIntent.putExtra(Staticskw.chatCode202, Staticskw.chatCode205);
                                messageIntent.putExtra(Staticskw.chatSlot31, "1");
                                context.sendBroadcast(messageIntent);
                                }

                                // With any activity in the foreground the toast and refresh are
                                // enough: the broadcast is aborted and the method returns, so no
                                // notification, lock popup or badge change follows.
                                if (Statics.foregroundCount > 0) {
                                        abortBroadcast();
                                        return;
                                }

                                // The notification title fills R.string.msg_title with the
                                // sender's name, sex and age wrapped in brackets.
                                String subTitle = String.format(context.getResources().getString(R.string.msg_title), "[" + Statics.formatNameWithSexAge(context, NickName, UserSex, UserAge) + "]");
                                
                                
                                // The system notification is posted only when notifications are
                                // switched on.
                                if (Statics.notificationEnabled) {
                                        String supTitle;

                                        // Confirmed senders with previews on get "picture" for
                                        // type 1, "video" for type 2 and the raw content for any
                                        // other type; everyone else gets the generic new-message
                                        // string.
                                        if (isConfirmUser && Statics.previewEnabled) {
                                                if (MessageType == 1) {
                                                        supTitle = context.getResources().getString(R.string.msg_picture);
                                                }
                                                else if (MessageType == 2) {
                                                        supTitle = context.getResources().getString(R.string.msg_video);
                                                }
                                                else {
                                                        int contentMode = ChatMessageView.DEFAULT_VALUE;
                                                        supTitle = MessageContent;
                                                }
                                        }
                                        else {
                                                supTitle = context.getResources().getString(R.string.msg_new_msg);
                                        }

                                        // Tapping the notification starts main_activity in a fresh
                                        // task, carrying the same sender and message extras as
                                        // received except the server URL.
                                        Intent intent_tmp = new Intent(context, main_activity.class);
                                        intent_tmp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                        intent_tmp.putExtra(Staticskw.chatCode212, UserCode);
                                        intent_tmp.putExtra(Staticskw.chatCode214, NickName);
                                        intent_tmp.putExtra(Staticskw.chatCode215, UserSex);
                                        intent_tmp.putExtra(Staticskw.chatCode216, UserAge);
                                        intent_tmp.putExtra(Staticskw.chatCode217, PictureURL);
                                        intent_tmp.putExtra(Staticskw.chatCode218, PictureNo);
                                        intent_tmp.putExtra(Staticskw.chatCode219, PictureLevel);
                                        intent_tmp.putExtra(Staticskw.chatCode220, MessageType);
                                        intent_tmp.putExtra(Staticskw.chatCode221, MessageContent);
                                        intent_tmp.putExtra(Staticskw.chatCode222, StatusTag);

                                        PendingIntent pIntent;
                            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                            // overwrites its extras, so a tap opens with the latest message's
                            // data; API 23 and up also marks it immutable.
                            if( Build.VERSION.SDK_INT >= 23) {
                                pIntent = PendingIntent.getActivity(context, 0, intent_tmp, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                            } else {
                                pIntent = PendingIntent.getActivity(context, 0, intent_tmp, PendingIntent.FLAG_UPDATE_CURRENT);
                            }
                                    Notification n  = null;

                            // Before API 26 there are no channels, so the builder gets a null
                            // channel id.
                            if( Build.VERSION.SDK_INT < 26) {
                                    NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, (String) null);

                                    builder.setContentTitle(subTitle);
                                    builder.setContentText(supTitle);
                                    builder.setSmallIcon(R.mipmap.ic_launcher);
                                    builder.setAutoCancel( true );
                                    builder.setContentIntent(pIntent);

                                    n= builder.build();

                                    // Sound and vibration are OR-ed into the defaults bitmask only
                                    // when their switches are on.
                                    if (Statics.soundEnabled) n.defaults |= Notification.DEFAULT_SOUND;
                                    if (Statics.vibrationEnabled) n.defaults |= Notification.DEFAULT_VIBRATE;

                                    // Notification id 0 is fixed, so each new message replaces the
                                    // previous notification instead of stacking.
                                    notificationmanager.notify(0, n);
                            } else {
                                NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                                // From Android 8 a channel's sound and vibration outweigh the notification's own, so
                                // each setting of the two has its own channel.
                                NotificationChannel channel = new NotificationChannel("channel_msg" + (Statics.soundEnabled ? "" : "_nosound") + (Statics.vibrationEnabled ? "" : "_novibrate"), context.getResources().getString(R.string.setting_notify), NotificationManager.IMPORTANCE_DEFAULT);
                                // Passing null as the sound silences the channel itself, which is
                                // what counts on API 26 and up.
                                if (!Statics.soundEnabled) channel.setSound(null, null);
                                channel.enableVibration(Statics.vibrationEnabled);

                                // Re-creating a channel whose id already exists leaves its sound
                                // and vibration as they were, which is why each combination gets
                                // its own id.
                                notificationmanager.createNotificationChannel(channel);                                
                                NotificationCompat.Builder builder = new NotificationCompat.Builder( context, channel.getId() );                                        
                                        builder.setContentTitle(subTitle);
                                        builder.setContentText(supTitle);
                                        builder.setSmallIcon(R.mipmap.ic_launcher);
                                        builder.setAutoCancel( true );
                                    builder.setContentIntent(pIntent);                                  
                                n= builder.build();                                        
    
                                // The defaults are still set here, but on these versions the
                                // channel's settings decide what actually plays.
                                if (Statics.soundEnabled) n.defaults |= Notification.DEFAULT_SOUND;
                                if (Statics.vibrationEnabled) n.defaults |= Notification.DEFAULT_VIBRATE;
    
                                notificationmanager.notify(0, n);
                            }
                                        
                                }


                                // The lock-screen popup needs the device locked plus both the
                                // notification and lock-popup switches on.
                                if (kgMgr.inKeyguardRestrictedInputMode() && Statics.notificationEnabled && Statics.lockPopupEnabled ) {
                                        // the popup receives the display text in place of the raw content
                                        if (isConfirmUser && Statics.previewEnabled) {
                                                if (MessageType == 1) {
                                                        MessageContent = context.getResources().getString(R.string.msg_picture);
                                                }
                                                else if (MessageType == 2) {
                                                        MessageContent = context.getResources().getString(R.string.msg_video);
                                                }
                                                else {
                                                        // Text messages keep their raw content for the
                                                        // popup.
                                                        int contentMode = ChatMessageView.DEFAULT_VALUE;
                                                }
                                        }
                                        else {
                                                MessageContent = context.getResources().getString(R.string.msg_new_msg);
                                        }                                
                                        MessageType = 0; // so the popup shows that text, not an image of that name

                                        Intent intent_tmp = new Intent(context, msg_popup_activity.class);
                                        // NEW_TASK is needed to start an activity from a receiver
                                        // context; CLEAR_TOP reuses an existing popup instead of
                                        // stacking another one above it.
                                        intent_tmp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                                        intent_tmp.putExtra(Staticskw.chatCode212, UserCode);
                                        intent_tmp.putExtra(Staticskw.chatCode214, NickName);
                                        intent_tmp.putExtra(Staticskw.chatCode215, UserSex);
                                        intent_tmp.putExtra(Staticskw.chatCode216, UserAge);
                                        intent_tmp.putExtra(Staticskw.chatCode217, PictureURL);
                                        intent_tmp.putExtra(Staticskw.chatCode218, PictureNo);
                                        intent_tmp.putExtra(Staticskw.chatCode219, PictureLevel);
                                        intent_tmp.putExtra(Staticskw.chatCode220, MessageType);
                                        intent_tmp.putExtra(Staticskw.chatCode221, MessageContent);
                                        intent_tmp.putExtra(Staticskw.chatCode222, StatusTag);
                                        // Unlike the notification intent, the popup also gets the
                                        // server URL, which it needs to load images.
                                        intent_tmp.putExtra(Staticskw.chatSlot16, server_url_module);                                                

                                        context.startActivity(intent_tmp);                                        

                                }


                                // The badge singleton is bound to the launcher, and the unread
                                // count is raised, saved and pushed to the launcher icon.
                                BadgeCounter bcmgr = BadgeCounter.getInstance();
                                bcmgr.initLauncher(context);
                                // If the increment overflows, for example from Integer.MAX_VALUE
                                // to a negative value, the count restarts at 0.
                                if (++bcmgr.unreadCount < 0) {
                                        bcmgr.unreadCount = 0;
                                }
                                bcmgr.saveUnreadCount(context, bcmgr.unreadCount);
                                bcmgr.sendBadgeUpdate(context);
                                
                                
                        }
                        catch (Exception e) {
                                
                        }
                        
                        // Reached after both normal handling and a caught exception, so
                        // lower-priority receivers do not handle the same push.
                        abortBroadcast();


                }
                
        }


        /**
         * Registers for the push action at priority 1 so that this receiver runs before receivers
         * of lower priority.
         */
        public final void register(Context context) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Statics.pushMessageAction );
                filter.setPriority(1);
                // From API 33 the receiver is registered as not exported, so broadcasts from other
                // apps are not delivered to it.
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, filter);
            }
        }

                
}
