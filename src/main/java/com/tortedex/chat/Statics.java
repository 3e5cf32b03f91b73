/*
 * Keeps app-wide mutable state in static fields (profile, settings, dialog handles, server and key
 * values) and offers helpers for permissions, images, encryption, dialogs and formatting. Many
 * string fields start as small decimal ids; initConfig swaps each for a value fetched from the
 * native getValueById, decrypting some with a key derived from id 0, and stores two public keys in
 * default SharedPreferences for the RSA helpers to read back. checkPermissions runs image pick,
 * camera capture or screenshot once the needed permissions are held, and createImageUri sets
 * cameraImageFile, which loadOrientedBitmap then uses to read EXIF orientation. The dialog helpers
 * keep at most one progressDialog and one progressAlertDialog referenced, replacing any shown one.
 */
package com.tortedex.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.chat.ui.BitmapCache;
import app.chat.ui.ImageMemoryCache;
import app.chat.ui.WebNoticeDialog;

public class Statics {

    /**
     * Native methods bound from the library loaded in the static initializer, so they can be
     * called once the class has initialized.
     */
    private static native String getMD6(String input);
    private static native String musk(String value, String option, String key);
    private static native String getValueById(int id);
    /**
     * Until initConfig runs, this holds a decimal id that initConfig parses with Integer.valueOf
     * and passes to getValueById; afterwards it holds the decrypted lookup result, or null if
     * decryption failed.
     */
    public static String encodedKeyA = "63";
    public static int videoSizeSmall = 0x1869f;
    public static String adlibKey = "64";
    public static int videoCostLarge = 0x1869f;
    public static String encryptKey = "100";
    public static int videoCostMedium = 0x1869f;
    public static String databaseName = "101";
    public static int videoCostSmall = 0x1869f;
    public static boolean adMobBannerEnabled = true;
    public static String pendingUserId;
    public static boolean adMobInterstitialEnabled;
    public static String pendingNickName;
    public static boolean tabAdEnabled;
    public static int pendingSex;
    public static boolean adlibBannerEnabled = true;
    public static int pendingAge;
    public static boolean adlibInterstitialEnabled;
    public static String pendingPhoto;
    /**
     * Starts empty; nothing in this class assigns it.
     */
    public static String pushToken = "";
    public static int valueJ0;
    /**
     * getDeviceIdToken encrypts this on API 27 and above; while it stays empty,
     * rsaEncryptWithDeviceKey returns null and so does the token.
     */
    public static String deviceKey = "";
    public static boolean viewSwitchEnabled;
    public static boolean flagL = true;
    public static boolean chatPhotoEnabled;
    public static boolean needRestart;
    public static boolean profilePhotoEnabled;
    public static int userLevel;
    public static boolean googlePurchaseEnabled;
    public static String reportServerUrl = "";
    public static boolean flagO0;
    /**
     * Placeholder id until initConfig replaces it with the decrypted lookup for that id.
     */
    public static String serverUrl = "13";
    public static boolean flagP0;
    public static String imageServerUrl = "";
    public static boolean freePoint1Enabled;
    public static String videoServerUrl = "";
    public static boolean freePoint2Enabled;
    public static String purchaseLink = "";
    public static boolean talkTabEnabled;
    public static String loginToken = "";
    public static boolean flagT0;
    public static String accountName = "";
    public static boolean subjectWriteEnabled;
    public static String userId = "";
    public static boolean approveWriteEnabled;
    public static String userToken = "";
    public static boolean flagW0;
    public static String nickName = "";
    public static boolean certRequired;
    /**
     * -1 is neither 0 nor 1, so getSexShortName returns the third short name and getAvatarDrawable
     * the non-zero drawable for it.
     */
    public static int sex = -1;
    public static boolean certBadgeEnabled;
    public static int age = 20;
    public static boolean flagZ0;
    public static int appVersion = 3864;
    public static int subjectIndex = -1;
    public static HashMap<String, String> stringCache;
    public static String encodedKeyLowerB;
    public static String subjectText;
    public static int foregroundCount;
    public static int receiverCount;
    public static String localeCode;
    public static int points;
    public static String currentChatUser;
    public static String mainAction;
    public static String loginType;
    /**
     * Both caches and imageLoader are filled together by initImageLoader on its first call and
     * stay null before it.
     */
    public static ImageMemoryCache imageMemoryCache;
    public static String pushMessageAction;
    public static String boardDraft;
    public static BitmapCache imageLruCache;
    public static String aroundAction;
    public static String messageDraft;
    public static ImageLoader imageLoader;
    public static String messageListAction;
    public static String boardPhoto;
    /**
     * Replaced by showAlertDialog, which dismisses any one still showing first.
     */
    public static OkCancelDialog progressAlertDialog;
    public static String chatAction;
    public static boolean certified;
    public static boolean privacyAgreed;
    public static boolean receiveMessageAllowed;
    /**
     * Grouped whole-number format used by formatFileSize for values under 1024.
     */
    public static final DecimalFormat integerFormat;
    public static String boardAction;
    public static boolean notificationEnabled;
    /**
     * At most one fractional digit, used by formatFileSize for the K, M and G units.
     */
    public static final DecimalFormat decimalFormat;
    public static String encodedKeyLowerJ;
    public static boolean soundEnabled;
    /**
     * Set by createImageUri and cleared by startCameraCapture and startImagePick; when non-null,
     * loadOrientedBitmap reads EXIF orientation from this file instead of querying the content
     * resolver.
     */
    public static File cameraImageFile;
    public static String configUrl;
    public static boolean vibrationEnabled;
    public static long backPressedTime;
    /**
     * The single spinner dialog; showProgressDialog replaces it and dismissProgressDialog clears
     * it.
     */
    public static ProgressDialog progressDialog;
    public static String encodedKeyLowerL;
    public static boolean notiPopupEnabled;
    public static String encodedKeyLowerM;
    public static boolean normalPopupEnabled;
    public static String encodedKeyLowerN;
    public static boolean lockPopupEnabled;
    public static String encodedKeyLowerO;
    public static boolean previewEnabled;
    public static String encodedKeyLowerP;
    public static boolean sendEnterEnabled;
    public static String encodedKeyQ;
    public static Location lastLocation;
    public static String encodedKeyR;
    public static double latitude;
    public static String encodedKeyS;
    public static double longitude;
    public static String encodedKeyT;
    public static double defaultLatitude;
    public static String encodedKeyU;
    public static double defaultLongitude;
    /**
     * Id placeholder; after initConfig it holds the decrypted key, which is also saved under the
     * preference key "DevidePublicKey" for rsaEncryptWithDeviceKey.
     */
    public static String devicePublicKey = "52";
    public static int messageCost = 0x1869f;
    /**
     * Id placeholder; after initConfig it holds the decrypted key, also saved under "RsaPublicKey"
     * for rsaEncryptWithRsaKey.
     */
    public static String rsaPublicKey = "53";
    public static int maxVideoSizeMb = 0x1869f;
    public static String adMobBannerUnitId = "60";
    public static int valueX0 = 0x1869f;
    public static String adMobInterstitialUnitId = "61";
    public static int videoSizeLarge = 0x1869f;
    public static String encodedKeyZ = "62";
    public static int videoSizeMedium = 0x1869f;

    static {
        // Runs in the static initializer, so the native methods are bound before any Statics
        // method can call them.
        System.loadLibrary("native-lib");
        // initConfig runs its body only while this equals "1"; its own first lookup overwrites it,
        // so later calls return at once unless that lookup also yields "1".
        encodedKeyLowerB = "1";
        subjectText = "";
        localeCode = "ko_KR";
        currentChatUser = "";
        mainAction = "3";
        loginType = "none";
        pushMessageAction = "4";
        aroundAction = "5";
        messageListAction = "6";
        boardPhoto = "";
        chatAction = "7";
        // Groups thousands with the default locale's separator, so 1234 prints as "1,234" in an
        // English locale.
        integerFormat = new DecimalFormat("#,##0");
        boardAction = "8";
        notificationEnabled = true;
        // Drops a zero fraction and keeps one digit otherwise: 2.0 prints as "2", 1.46 as "1.5".
        decimalFormat = new DecimalFormat("#,##0.#");
        encodedKeyLowerJ = "9";
        soundEnabled = true;
        cameraImageFile = null;
        configUrl = "10";
        vibrationEnabled = true;
        backPressedTime = -1l;
        progressDialog = null;
        encodedKeyLowerL = "11";
        notiPopupEnabled = true;
        encodedKeyLowerM = "12";
        normalPopupEnabled = true;
        encodedKeyLowerN = "30";
        lockPopupEnabled = true;
        encodedKeyLowerO = "31";
        previewEnabled = true;
        encodedKeyLowerP = "32";
        encodedKeyQ = "33";

        encodedKeyR = "34";
        encodedKeyS = "35";
        encodedKeyT = "36";
        defaultLatitude = -1.0;
        encodedKeyU = "50";
        defaultLongitude = -1.0;
        devicePublicKey = "52";
        messageCost = 0x1869f;

        rsaPublicKey = "53";
        maxVideoSizeMb = 0x1869f;
        adMobBannerUnitId = "60";
        valueX0 = 0x1869f;
        adMobInterstitialUnitId = "61";
        videoSizeLarge = 0x1869f;
        encodedKeyZ = "62";
        videoSizeMedium = 0x1869f;

    }

    /**
     * Returns true only for the chatSlot11 action, after opening the web notice dialog; any other
     * action returns false and does nothing. In that branch bundle must be non-null, or getString
     * throws.
     */
    public static synchronized boolean handleActivityAction(Activity activity, String action, Bundle bundle) {
        if (action.equals(Staticskw.chatSlot11)) {
            // Missing values become empty strings.
            String title = bundle.getString(Staticskw.chatSlot12) != null ? bundle.getString(Staticskw.chatSlot12) : "";
            String height = bundle.getString(Staticskw.chatSlot13) != null ? bundle.getString(Staticskw.chatSlot13) : "";
            String postData = bundle.getString(Staticskw.chatSlot17) != null ? bundle.getString(Staticskw.chatSlot17) : "";
            String url = bundle.getString(Staticskw.chatSlot18) != null ? bundle.getString(Staticskw.chatSlot18) : "";
            // showInfoDialog takes the url before postData, so the order here differs from the
            // order the values were read in.
            Statics.showInfoDialog(activity, title, height, url, postData);
            return true;
        }
        return false;
    }

    /**
     * Saves what the whole window shows as a JPEG and opens it in an image viewer; any failure,
     * including out of memory or no viewer app, is only printed.
     */
    public static synchronized void captureScreenshot(Activity activity) {
        try {
            View view = activity.getWindow().getDecorView().getRootView();
            view.setDrawingCacheEnabled(true);
            // Copied with createBitmap while the drawing cache is still on, because turning the
            // cache off afterwards can release the cached bitmap.
            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);
            // createImageFile only builds the path; the FileOutputStream below creates the file.
            File file = Statics.createImageFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            Statics.openImageInViewer(activity, file);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Request codes: 100 picks an image, 101 takes a camera photo, 102 picks a video, 103 captures
     * a screenshot; 10104 and 10105 only check or request permissions and return true. Any other
     * code returns false at once. Below API 23 no runtime check is made and the action starts
     * directly.
     */
    public static synchronized boolean checkPermissions(Activity activity, int n) {
        String[] stringArray;
        if (Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> arrayList = new ArrayList<>();
            boolean bl = false;
            // API 33 and above use the per-media read permissions; older versions use the shared
            // storage permissions.
            if (Build.VERSION.SDK_INT >= 33) {
                switch (n) {
                    case 100:
                    case 103: {
                        stringArray = new String[]{"android.permission.READ_MEDIA_IMAGES"};
                        break;
                    }
                    case 101: {
                        stringArray = new String[]{"android.permission.CAMERA"};
                        break;
                    }
                    case 10104:
                    case 102: {
                        stringArray = new String[]{"android.permission.READ_MEDIA_VIDEO"};
                        break;
                    }
                    case 10105: {
                        // No runtime permission is needed for this request
                        stringArray = new String[]{};
                        break;
                    }
                    default:
                        // Unknown request codes return false before any permission is checked.
                        return false;
                }
            } else {
                switch (n) {
                    case 100: {
                        stringArray = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
                        break;
                    }
                    case 101:
                    case 102: {
                        stringArray = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};
                        break;
                    }
                    case 103:
                    case 10104:
                    case 10105: {
                        stringArray = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
                        break;
                    }
                    default:
                        return false;
                }
            }
            for (int i = 0; i < stringArray.length; ++i) {
                // A result other than 0 (PERMISSION_GRANTED) marks the permission as still needed.
                if (ContextCompat.checkSelfPermission(activity, stringArray[i]) != 0) {
                    arrayList.add(stringArray[i]);
                    bl = true;
                }
            }
            if (bl) {
                // Only the missing permissions are requested, with n as the request code so the
                // result can be matched to the action; the action is not started in this call.
                ActivityCompat.requestPermissions(activity, arrayList.toArray(new String[arrayList.size()]), n);
                return false;
            }
        }
        // For example, code 101 on API 30 with CAMERA granted but storage write denied requests
        // only the storage permission and returns false; once both are granted, the same call
        // reaches startCameraCapture.
        switch (n) {
            case 100:
            case 102: {
                // Code 102 shares this path, and startImagePick switches to a video pick for it.
                Statics.startImagePick(activity, n);
                return true;
            }
            case 101: {
                Statics.startCameraCapture(activity, n);
                return true;
            }
            case 103: {
                Statics.captureScreenshot(activity);
                return true;
            }
        }
        // Codes 10104 and 10105 reach here once their permissions are held, without starting
        // anything.
        return true;
    }

    /**
     * Clears the field only when the dialog is still showing; a dialog that is already hidden
     * stays referenced until the next showProgressDialog replaces it.
     */
    public static synchronized void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception exception) {
                // Dismissing a dialog whose window is gone may fail; ignore it
            }
            progressDialog = null;
        }
    }

    /**
     * 0 selects the male background; every other value, including -1, selects the female one.
     */
    public static synchronized int getAvatarDrawable(int n) {
        if (n == 0) {
            return R.drawable.abe_bg_male_mtrl;
        }
        return R.drawable.abe_bg_female_mtrl;
    }

    /**
     * Clears cameraImageFile first so a failed or old file is never mistaken for this capture's
     * output.
     */
    public static synchronized void startCameraCapture(Activity activity, int n) {
        Statics.cameraImageFile = null;
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // From API 24 the photo is written to a FileProvider content URI given as the "output"
        // extra; below that no output is set and cameraImageFile stays null.
        if (Build.VERSION.SDK_INT >= 24) {
            intent.putExtra("output", Statics.createImageUri(activity));
        }
        activity.startActivityForResult(intent, n);
    }

    /**
     * Clears cameraImageFile so loadOrientedBitmap looks up the picked item's path instead of
     * reusing an earlier camera file.
     */
    public static synchronized void startImagePick(Activity activity, int n) {
        Statics.cameraImageFile = null;
        Intent intent = new Intent();
        intent.setAction("android.intent.action.PICK");
        intent.setType(n == 102 ? "video/*" : "image/*");
        activity.startActivityForResult(intent, n);
    }

    /**
     * Builds the caches and the Volley loader only on the first call; later calls keep the
     * existing instances. The loader is wired to imageMemoryCache, while imageLruCache is only
     * created here.
     */
    public static synchronized void initImageLoader(Context context) {
        if (imageLoader == null) {
            imageMemoryCache = new ImageMemoryCache();
            imageLruCache = new BitmapCache();
            RequestQueue requestQueue = Volley.newRequestQueue(context);
            imageLoader = new ImageLoader(requestQueue, imageMemoryCache);
        }
    }

    /**
     * Must run before anything that uses the action names, server values or stored public keys; it
     * is not synchronized.
     */
    public static void initConfig(Context context) {
        if (!Statics.encodedKeyLowerB.equals("1")) {
            return;
        }
        // Runs the helper setup in Staticsu and Staticskw before any lookups here.
        Staticsu.buildEndpoints();
        Staticskw.decodeCodes();
        // The value for id 0 serves as both text and key for encryptAes; the first 32 Base64
        // characters of that result become the key for every decryptAes below. A null from
        // encryptAes would make substring throw.
        String string = Statics.getValueById(0);
        String string2 = Statics.encryptAes(string, string).substring(0, 32);
        // Each id string is parsed with Integer.valueOf, so a field already replaced by a
        // non-numeric value would throw NumberFormatException here.
        Statics.encodedKeyLowerB = Statics.getValueById(Integer.valueOf(Statics.encodedKeyLowerB));
        // Action names are prefixed with the package name: package "com.example" and lookup "MAIN"
        // give "com.example.MAIN".
        Statics.mainAction = context.getPackageName() + "." + Statics.getValueById(Integer.valueOf(Statics.mainAction));
        Statics.pushMessageAction = context.getPackageName() + "." + Statics.getValueById(Integer.valueOf(Statics.pushMessageAction));
        Statics.aroundAction = context.getPackageName() + "." + Statics.getValueById(Integer.valueOf(Statics.aroundAction));
        Statics.messageListAction = context.getPackageName() + "." + Statics.getValueById(Integer.valueOf(Statics.messageListAction));
        Statics.chatAction = context.getPackageName() + "." + Statics.getValueById(Integer.valueOf(Statics.chatAction));
        Statics.boardAction = context.getPackageName() + "." + Statics.getValueById(Integer.valueOf(Statics.boardAction));
        // decryptAes returns null on any failure, so a bad lookup leaves this field null rather
        // than throwing.
        Statics.encodedKeyLowerJ = Statics.decryptAes(Statics.getValueById(Integer.valueOf(Statics.encodedKeyLowerJ)), string2);
        Statics.configUrl = Statics.decryptAes(Statics.getValueById(Integer.valueOf(Statics.configUrl)), string2);
        Statics.encodedKeyLowerL = Statics.decryptAes(Statics.getValueById(Integer.valueOf(Statics.encodedKeyLowerL)), string2);
        Statics.encodedKeyLowerM = Statics.decryptAes(Statics.getValueById(Integer.valueOf(Statics.encodedKeyLowerM)), string2);
        Statics.serverUrl = Statics.decryptAes(Statics.getValueById(Integer.valueOf(Statics.serverUrl)), string2);
        // These lookups are stored as returned, without decryption.
        Statics.encodedKeyLowerN = Statics.getValueById(Integer.valueOf(Statics.encodedKeyLowerN));
        Statics.encodedKeyLowerO = Statics.getValueById(Integer.valueOf(Statics.encodedKeyLowerO));
        Statics.encodedKeyLowerP = Statics.getValueById(Integer.valueOf(Statics.encodedKeyLowerP));
        Statics.encodedKeyQ = Statics.getValueById(Integer.valueOf(Statics.encodedKeyQ));
        Statics.encodedKeyR = Statics.getValueById(Integer.valueOf(Statics.encodedKeyR));
        Statics.encodedKeyS = Statics.decryptAes(Statics.getValueById(Integer.valueOf(Statics.encodedKeyS)), string2);
        Statics.encodedKeyT = Statics.decryptAes(Statics.getValueById(Integer.valueOf(Statics.encodedKeyT)), string2);
        Statics.encodedKeyU = Statics.decryptAes(Statics.getValueById(Integer.valueOf(Statics.encodedKeyU)), string2);
        Statics.devicePublicKey = Statics.decryptAes(Statics.getValueById(Integer.valueOf(Statics.devicePublicKey)), string2);
        Statics.rsaPublicKey = Statics.decryptAes(Statics.getValueById(Integer.valueOf(Statics.rsaPublicKey)), string2);
        // commit writes synchronously, so the keys are in preferences before initConfig returns
        // and the RSA helpers can read them at once.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("DevidePublicKey", Statics.devicePublicKey);
        editor.commit();
        SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor2.putString("RsaPublicKey", Statics.rsaPublicKey);
        editor2.commit();
        Statics.adMobBannerUnitId = Statics.decryptAes(Statics.getValueById(Integer.valueOf(Statics.adMobBannerUnitId)), string2);
        Statics.adMobInterstitialUnitId = Statics.decryptAes(Statics.getValueById(Integer.valueOf(Statics.adMobInterstitialUnitId)), string2);
        Statics.encodedKeyZ = Statics.decryptAes(Statics.getValueById(Integer.valueOf(Statics.encodedKeyZ)), string2);
        Statics.encodedKeyA = Statics.decryptAes(Statics.getValueById(Integer.valueOf(Statics.encodedKeyA)), string2);
        Statics.adlibKey = Statics.decryptAes(Statics.getValueById(Integer.valueOf(Statics.adlibKey)), string2);
        Statics.encryptKey = Statics.decryptAes(Statics.getValueById(Integer.valueOf(Statics.encryptKey)), string2);
        // Stored as looked up, without decryption.
        Statics.databaseName = Statics.getValueById(Integer.valueOf(Statics.databaseName));
    }

    /**
     * Maps 0 and 1 to the first two entries and any other value to the third, so sex_name_short
     * needs at least three entries.
     */
    public static synchronized String getSexShortName(Context context, int n) {
        String[] stringArray = context.getResources().getStringArray(R.array.sex_name_short);
        if (n == 0) {
            return stringArray[0];
        }
        if (n == 1) {
            return stringArray[1];
        }
        return stringArray[2];
    }

    /**
     * With short name S and years_old formatting 25 as T, the result is "(ST)" with no space
     * between the two parts.
     */
    public static String formatSexAge(Context context, int sex, int age) {
        String sexName = Statics.getSexShortName(context, sex);
        String ageText = String.format(context.getResources().getString(R.string.years_old), age);
        return "(" + sexName + ageText + ")";
    }

    /**
     * Adds a single space between the name and the parenthesized text.
     */
    public static String formatNameWithSexAge(Context context, String name, int sex, int age) {
        return name + " " + Statics.formatSexAge(context, sex, age);
    }

    /**
     * Passes the current accountName and encodedKeyU to the native call, so the result depends on
     * both being set, encodedKeyU by initConfig.
     */
    public static synchronized String muskString(String string) {
        return Statics.musk(string, accountName, encodedKeyU);
    }

    public static String md6Hash(String string) {
        return Statics.getMD6(string);
    }

    /**
     * The name carries the time to the second, so two calls within the same second return the same
     * path. The folder is named by encodedKeyLowerM under the external Pictures directory; a
     * failed mkdirs is not reported.
     */
    public static synchronized File createImageFile() throws IOException {
        String string = "img_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        File file = new File(Environment.getExternalStorageDirectory() + "/Pictures", encodedKeyLowerM);
        if (!file.exists()) {
            file.mkdirs();
        }
        File file2 = new File(file, string);
        return file2;
    }

    /**
     * Sets cameraImageFile as a side effect and returns null if the path could not be built.
     */
    public static synchronized Uri createImageUri(Context context) {
        Statics.cameraImageFile = null;
        try {
            Statics.cameraImageFile = Statics.createImageFile();
        } catch (IOException iOException) {
            // The message is read and discarded, so the failure only shows as the null return.
            iOException.getMessage();
        }
        if (Statics.cameraImageFile != null) {
            File file = Statics.cameraImageFile;
            // The authority is the package name plus ".FileProvider" and has to match the provider
            // declared for the app.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", file);
        }
        return null;
    }

    public static synchronized void openImageInViewer(Activity activity, File file) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", file);
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(uri, "image/*");
        // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, letting the viewer read the content URI. If no
        // app handles the view intent, startActivity throws.
        intent.addFlags(1);
        activity.startActivity(intent);
    }

    /**
     * 0 gives blue, 1 pink, 2 red, and any other index the normal text color.
     */
    public static synchronized int getColorByIndex(Context context, int n) {
        if (n == 0) {
            return context.getResources().getColor(R.color.color_text_blue);
        }
        if (n == 1) {
            return context.getResources().getColor(R.color.color_text_pink);
        }
        if (n == 2) {
            return context.getResources().getColor(R.color.color_text_red);
        }
        return context.getResources().getColor(R.color.color_text_normal);
    }

    /**
     * Returns null when no identifier is available, encryption fails or, below API 27,
     * READ_PHONE_STATE is not granted. From API 27 the identifier is deviceKey; below that it is
     * the telephony device id.
     */
    public static synchronized String getDeviceIdToken(Context context) {
        byte[] byArray = null;
        try {
            if (Build.VERSION.SDK_INT > 26) {
                String string = Statics.deviceKey;
                byArray = Statics.rsaEncryptWithDeviceKey(context, string);
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
                if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") != 0) {
                    return null;
                }
                String string = telephonyManager.getDeviceId();
                byArray = Statics.rsaEncryptWithDeviceKey(context, string);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (byArray == null) {
            return null;
        }
        // Flag 0 is Base64.DEFAULT, which breaks lines every 76 characters, so the insert
        // positions below count those line breaks.
        String string = Base64.encodeToString(byArray, 0);
        // Interleave the offset words into the encoded text at fixed positions
        String[] stringArray = context.getResources().getStringArray(R.array.offset_words);
        // The encoded text must be at least 187 characters and offset_words must have at least
        // seven entries, or substring or the array access throws.
        int[] nArray = new int[]{12, 19, 48, 81, 99, 123, 187};
        // For encoded text E, the result is E[0,12) + word0 + E[12,19) + word1 + … + E[123,187) +
        // word6 + the rest of E.
        return string.substring(0, nArray[0]) + stringArray[0] + string.substring(nArray[0], nArray[1]) + stringArray[1] + string.substring(nArray[1], nArray[2]) + stringArray[2] + string.substring(nArray[2], nArray[3]) + stringArray[3] + string.substring(nArray[3], nArray[4]) + stringArray[4] + string.substring(nArray[4], nArray[5]) + stringArray[5] + string.substring(nArray[5], nArray[6]) + stringArray[6] + string.substring(nArray[6], string.length());
    }

    /**
     * Same encoding and word interleaving as getDeviceIdToken, but for any given string; returns
     * null for null or empty input or any encryption failure.
     */
    public static synchronized String encryptWithKeyToken(Context context, String string) {
        byte[] byArray = null;
        try {
            byArray = Statics.rsaEncryptWithDeviceKey(context, string);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (byArray == null) {
            return null;
        }
        String string2 = Base64.encodeToString(byArray, 0);
        // Interleave the offset words into the encoded text at fixed positions
        String[] stringArray = context.getResources().getStringArray(R.array.offset_words);
        int[] nArray = new int[]{12, 19, 48, 81, 99, 123, 187};
        return string2.substring(0, nArray[0]) + stringArray[0] + string2.substring(nArray[0], nArray[1]) + stringArray[1] + string2.substring(nArray[1], nArray[2]) + stringArray[2] + string2.substring(nArray[2], nArray[3]) + stringArray[3] + string2.substring(nArray[3], nArray[4]) + stringArray[4] + string2.substring(nArray[4], nArray[5]) + stringArray[5] + string2.substring(nArray[5], nArray[6]) + stringArray[6] + string2.substring(nArray[6], string2.length());
    }

    /**
     * Returns null for null or empty input. The public key comes from the "DevidePublicKey"
     * preference, so initConfig must have stored it first.
     */
    public static byte[] rsaEncryptWithDeviceKey(Context context, String string) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (string == null || string.length() <= 0) {
            return null;
        }
        KeyFactory keyFactory = KeyFactory.getInstance(Staticskw.keyFactoryAlgorithm);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String encodedKey = preferences.getString("DevidePublicKey", "");
        PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(encodedKey, 0)));
        Cipher cipher = Cipher.getInstance(Staticskw.rsaTransformation);
        // Mode 1 is Cipher.ENCRYPT_MODE.
        cipher.init(1, publicKey);

        // Repeat the input until it is at least 256 characters long
        String padded = string;
        while (padded.length() < 256) {
            padded = padded.concat(string);
        }
        // For "abc", 86 copies give 258 characters, cut to 256; longer input is cut to its first
        // 256 characters. The cap counts characters, so non-ASCII text gives more than 256 UTF-8
        // bytes.
        String string3 = padded.length() > 256 ? padded.substring(0, 256) : padded;
        byte[] byArray2 = string3.getBytes("utf-8");
        return cipher.doFinal(byArray2);
    }

    /**
     * profile is used only as the Context for reading the "RsaPublicKey" preference saved by
     * initConfig. Unlike rsaEncryptWithDeviceKey, short input is not repeated; long input is cut
     * to the cipher's reported block size, counted in characters before UTF-8 encoding.
     */
    public static byte[] rsaEncryptWithRsaKey(profile_activity profile, String string) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (string == null || string.length() <= 0) {
            return null;
        }
        KeyFactory keyFactory = KeyFactory.getInstance(Staticskw.keyFactoryAlgorithm);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(profile);
        String encodedKey = preferences.getString("RsaPublicKey", "");
        PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(encodedKey, 0)));
        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
        cipher.init(1, publicKey);
        int n = cipher.getBlockSize();
        if (string.length() > n) {
            string = string.substring(0, n);
        }
        byte[] byArray = string.getBytes("utf-8");
        return cipher.doFinal(byArray);
    }

    /**
     * Returns Base64 text with line breaks, or null on any failure, such as null text or a key
     * whose byte length is not a valid AES size.
     */
    public static synchronized String encryptAes(String text, String key) {
        try {
            // A fixed all-zero IV means the same text and key always give the same output, which
            // decryptAes relies on to reverse it without a stored IV.
            byte[] iv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            byte[] input = text.getBytes(Staticskw.chatCode392);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(Staticskw.chatCode392), Staticskw.aesKeyAlgorithm);
            Cipher cipher = Cipher.getInstance(Staticskw.aesTransformation);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            return Base64.encodeToString(cipher.doFinal(input), 0);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Reverses encryptAes with the same zero IV, charset and transformation; any failure, from bad
     * Base64 to a wrong key or padding, returns null.
     */
    public static synchronized String decryptAes(String text, String key) {
        try {
            byte[] iv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            byte[] input = Base64.decode(text, 0);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(Staticskw.chatCode392), Staticskw.aesKeyAlgorithm);
            Cipher cipher = Cipher.getInstance(Staticskw.aesTransformation);
            // Base64 flag 0 on decode accepts the line breaks that encryptAes adds.
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            return new String(cipher.doFinal(input), Staticskw.chatCode392);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Creates the external Movies folder if needed and returns a path in it without creating the
     * file.
     */
    public static String getMoviesFilePath(String fileName) {
        int n;
        String directory = Environment.getExternalStorageDirectory() + File.separator + "Movies";
        File file = new File(directory);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Keeps only the text after the last slash, then the text after the first underscore:
        // "a/b/video_123_x.mp4" becomes "123_x.mp4", returned as ".../Movies/" + encodedKeyLowerL
        // + "_123_x.mp4".
        if ((n = fileName.lastIndexOf("/")) != -1) {
            fileName = fileName.substring(n + 1);
        }
        if ((n = fileName.indexOf("_")) != -1) {
            fileName = fileName.substring(n + 1);
        }
        return directory + "/" + Statics.encodedKeyLowerL + "_" + fileName;
    }

    /**
     * Returns false when it shows an alert or stores points or loginType, and for unknown actions;
     * returns true after a toast, or when an alert action had nothing to show. action must be
     * non-null and, in the matched branches, bundle too.
     */
    public static synchronized boolean handleServiceEvent(Context context, String action, String title, Bundle bundle) {
        if (action.equals(Staticskw.chatCode203)) {
            String result = bundle.getString(Staticskw.chatCode287);
            if (result != null && context != null) {
                // The code chatCode288 is shown as the localized login message; any other text is
                // shown as is.
                Statics.showToast(context, result.equals(Staticskw.chatCode288)
                        ? context.getResources().getString(R.string.main_toast_login) : result);
            }
            return true;
        }
        if (action.equals(Staticskw.chatCode345)) {
            String message = bundle.getString(Staticskw.chatCode287);
            if (message != null && context != null) {
                Statics.showAlertDialog(context, title, message);
                return false;
            }
            return true;
        }
        if (action.equals(Staticskw.chatCode356)) {
            String message = bundle.getString(Staticskw.chatCode287);
            // Messages shorter than 4 characters are ignored.
            if (message != null && message.length() >= 4 && context != null) {
                // The message may carry its own title in front of "@@"
                int n = message.indexOf("@@");
                // "Hi@@Body" shows title "Hi" and message "Body"; "@@Body" has the marker at index
                // 0, so the whole text is shown under the given title.
                if (n > 0) {
                    title = message.substring(0, n);
                    message = message.substring(n + 2);
                }
                Statics.showAlertDialog(context, title, message);
                return false;
            }
            return true;
        }
        if (action.equals(Staticskw.chatCode273)) {
            String value = bundle.getString(Staticskw.chatCode287);
            if (value != null) {
                // A non-numeric value makes parseInt throw NumberFormatException, which is not
                // caught here.
                Statics.points = Integer.parseInt(value);
            }
            return false;
        }
        if (action.equals(Staticskw.chatSlot19)) {
            // Stores whatever the bundle holds, null included.
            Statics.loginType = bundle.getString(Staticskw.chatCode287);
            return false;
        }
        return false;
    }

    /**
     * Replaces everything from the last dot: "a.b.jpg" becomes "a.b.png", a name without a dot is
     * returned unchanged, and "dir.x/file" becomes "dir.png" because the last dot is in the folder
     * part.
     */
    public static String replaceExtensionWithPng(String fileName) {
        int n;
        if ((n = fileName.lastIndexOf(".")) != -1) {
            fileName = fileName.substring(0, n) + ".png";
        }
        return fileName;
    }

    public static synchronized void showInfoDialog(Activity activity, String title, String height, String url, String postData) {
        // Removes any loading spinner first so it does not stay over the notice dialog.
        Statics.dismissProgressDialog();
        WebNoticeDialog webNoticeDialog = new WebNoticeDialog(activity);
        webNoticeDialog.showPopup(title, height, url, postData);
        webNoticeDialog.show();
    }

    /**
     * Decodes the image downscaled by a power of two so its longer side is at most 2500 px, then
     * rotates it upright from EXIF. Returns null if the URI cannot be opened, decoding fails at
     * every size up to a sample size of 32, or rotation runs out of memory.
     */
    public static synchronized Bitmap loadOrientedBitmap(Context context, Uri uri) {
        AssetFileDescriptor descriptor;
        try {
            descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
        } catch (FileNotFoundException fileNotFoundException) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int rotation = 0;
        Bitmap bmp = null;
        boolean bl = false;
        // Double the sample size until the decoded bitmap is at most 2500 px on its longer side
        while (!bl && options.inSampleSize <= 32) {
            if (bmp != null) {
                // Frees the previous oversized attempt before decoding again.
                bmp.recycle();
                bmp = null;
            }
            try {
                bmp = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, options);
                // Data that decodes to nothing ends the loop with bmp null, and null is returned.
                if (bmp != null && Math.max(bmp.getWidth(), bmp.getHeight()) > 2500.0F) {
                    options.inSampleSize *= 2;
                    continue;
                }
                bl = true;
            } catch (OutOfMemoryError outOfMemoryError) {
                // Out of memory is treated like an oversized result and retried at half the
                // resolution.
                options.inSampleSize *= 2;
            }
        }
        try {
            descriptor.close();
        } catch (IOException ioException) {
            // Closing failures are harmless here
        }
        if (bl && bmp != null) {
            String absolutePath;
            // A camera file set by createImageUri takes precedence over the content resolver's
            // "_data" path.
            if (cameraImageFile != null) {
                absolutePath = cameraImageFile.getAbsolutePath();
            } else {
                String[] stringArray = new String[]{"_data"};
                // A provider without that column gives no path, and the image stays as decoded.
                Cursor cursor = context.getContentResolver().query(uri, stringArray, null, null, null);
                absolutePath = null;
                if (cursor != null) {
                    int n = cursor.getColumnIndex("_data");
                    if (n >= 0 && cursor.moveToFirst()) absolutePath = cursor.getString(n);
                    cursor.close();
                }
            }
            ExifInterface exifInterface;
            try {
                exifInterface = absolutePath == null ? null : new ExifInterface(absolutePath);
            } catch (IOException iOException) {
                iOException.printStackTrace();
                exifInterface = null;
            }
            if (exifInterface != null) {
                // EXIF values 3, 6 and 8 map to 180, 90 and 270 degrees; the mirrored values and a
                // missing tag (-1) leave the image unrotated.
                int orientation = exifInterface.getAttributeInt("Orientation", -1);
                switch (orientation) {
                    case 3: {
                        rotation = 180;
                        break;
                    }
                    case 6: {
                        rotation = 90;
                        break;
                    }
                    case 8: {
                        rotation = 270;
                    }
                }
            }
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                // Rotating about the center lets createBitmap size the output to the rotated
                // bounds, so 90 and 270 degrees swap width and height.
                matrix.setRotate(rotation, bmp.getWidth() / 2.0F, bmp.getHeight() / 2.0F);
                try {
                    Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    // createBitmap may return the same instance, so the source is recycled only
                    // when a new bitmap was made.
                    if (bmp != rotated) {
                        bmp.recycle();
                        return rotated;
                    }
                    return bmp;
                } catch (OutOfMemoryError outOfMemoryError) {
                    bmp.recycle();
                    // Returns null rather than the unrotated bitmap when the rotated copy does not
                    // fit in memory.
                    return null;
                }
            }
            return bmp;
        }
        // Reached when decoding never produced a small enough bitmap, even at sample size 32.
        if (bmp != null) {
            bmp.recycle();
        }
        return null;
    }

    /**
     * Any alert still showing is dismissed even when the new message is null; a new dialog is
     * built only when context and message are both non-null, with the app name as the default
     * title.
     */
    public static synchronized void showAlertDialog(Context context, String title, String message) {
        if (progressAlertDialog != null && progressAlertDialog.isShowing()) {
            progressAlertDialog.dismiss();
        }
        if (context != null && message != null) {
            progressAlertDialog = new OkCancelDialog(context);
            progressAlertDialog.setTitle(title == null ? context.getResources().getString(R.string.app_name) : title);
            progressAlertDialog.setMessage(message);
            progressAlertDialog.setOkText(context.getResources().getString(R.string.button_ok));
            progressAlertDialog.setCancelText(null);
            progressAlertDialog.setButtonListener(null);
            progressAlertDialog.show();
        }
    }

    /**
     * Builds the toast from the abe_toast layout; null message or context shows nothing.
     */
    public static synchronized void showToast(Context context, String message) {
        if (message != null && context != null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");

            View view = layoutInflater.inflate(R.layout.abe_toast, null);
            TextView textView = view.findViewById(R.id.tv_toast);
            textView.setText(message);
            // Uses the application context so the toast does not depend on the calling activity.
            Toast toast = new Toast(context.getApplicationContext());
            // Raised 80 px from the bottom edge.
            toast.setGravity(Gravity.BOTTOM, 0, 80);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(view);
            toast.show();
        }
    }

    /**
     * Shows the spinner with the wait_loading text.
     */
    public static synchronized void showLoading(Context context) {
        String string = context.getResources().getString(R.string.wait_loading);
        Statics.showProgressDialog(context, string);
    }

    public static synchronized void showProgressDialog(Context context, String message) {
        // Dismisses any earlier spinner so only one stays referenced in progressDialog.
        Statics.dismissProgressDialog();
        progressDialog = new ProgressDialog(context, R.style.myProgressBackgroud);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Touches outside the dialog do not close it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Uses binary units: 500 gives "500 " with a trailing space, 1536 gives "1.5 K", 1048576 gives
     * "1 M", and the int maximum gives "2 G". Negative sizes take the plain branch, so -5 gives
     * "-5 ".
     */
    public static String formatFileSize(int n) {

        NumberFormat numberFormat = decimalFormat;
        StringBuilder stringBuilder = new StringBuilder();
        if (n >= 1073741824) {
            // The divisor is 2^30; each branch divides by the unit it checks for.
            Float f = Float.valueOf((float)n / 1.07374182E9f);
            stringBuilder.append(numberFormat.format(f.floatValue()));
            stringBuilder.append(" G");
            return stringBuilder.toString();
        }
        if (n >= 1048576) {
            Float f = Float.valueOf((float)n / 1048576.0f);
            stringBuilder.append(numberFormat.format(f.floatValue()));
            stringBuilder.append(" M");
            return stringBuilder.toString();
        }
        if (n >= 1024) {
            Float f = Float.valueOf((float)n / 1024.0f);
            stringBuilder.append(numberFormat.format(f.floatValue()));
            stringBuilder.append(" K");
            return stringBuilder.toString();
        }
        stringBuilder.append(integerFormat.format(n));
        stringBuilder.append(" ");
        return stringBuilder.toString();
    }

    /**
     * Pairs a fixed Context with a mutable string value; Statics itself does not create one.
     */
    public static final class ContextHolder {
        public String value;
        public final Context context;

        public ContextHolder(Context context) {
            this.context = context;
        }
    }
}
