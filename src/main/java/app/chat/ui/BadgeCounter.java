/*
 * Keeps one shared unread-message count and broadcasts it to the launcher as an icon badge.
 * initLauncher should run first: it loads the saved count from the default shared preferences,
 * marks the instance initialized and finds this package's launcher activity. Until then,
 * saveUnreadCount only changes the in-memory count and sendBadgeUpdate sends an empty class name.
 */
package app.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import java.util.List;

public final class BadgeCounter {

    public static BadgeCounter getInstance() {
        if (instance == null) {
            instance = new BadgeCounter();
        } else if (instance.initialized) {
        }
        return instance;
    }

    public void saveUnreadCount(Context context, int unreadCount) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The count is persisted only after initLauncher has run. A count set earlier is replaced
        // once initLauncher loads the stored value.
        if (initialized) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("unread_main", unreadCount);
            editor.commit();
        }
        this.unreadCount = unreadCount;
    }

    public void sendBadgeUpdate(Context context) {
        // 뱃지카운트 업데이트
        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count_package_name", context.getPackageName());
        badgeIntent.putExtra("badge_count_class_name", launcherClass);
        badgeIntent.putExtra("badge_count", unreadCount);
        context.sendBroadcast(badgeIntent);
    }

    public void initLauncher(Context context) {
        if (initialized) {
            return;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        unreadCount = prefs.getInt("unread_main", 0);
        initialized = true;

        // 런처 클레스명 얻기
        {
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            String foundClass = null;
            // Takes the first launcher activity that belongs to this package. If none matches,
            // launcherClass becomes null.
            final List<ResolveInfo> infoList = context.getPackageManager().queryIntentActivities(intent, 0);
            for (final ResolveInfo resolveInfo : infoList) {
                if (resolveInfo.activityInfo.applicationInfo.packageName.equals(context.getPackageName())) {
                    foundClass = resolveInfo.activityInfo.name;
                    break;
                }
            }
            launcherClass = foundClass;
        }
    }

    public static BadgeCounter instance;
    public int unreadCount;
    public boolean initialized = false;
    public String launcherClass = "";
}
