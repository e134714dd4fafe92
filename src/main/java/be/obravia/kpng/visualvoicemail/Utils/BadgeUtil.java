/*
 * Sets an unread count badge on the app's launcher icon through one of three vendor launcher
 * mechanisms, picked by matching Build.MANUFACTURER. The first two send broadcast intents carrying
 * the count as text; the third writes a row into a launcher content provider. All three identify
 * the app through the component of its launch intent. Nothing is kept between calls, so each call
 * restates the current count.
 */
package be.obravia.kpng.visualvoicemail.Utils;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;

public final class BadgeUtil
{
    /**
     * Read once when the class loads; each branch lowercases it with Locale.US so matching does
     * not depend on the device's language rules.
     */
    private static final String MANUFACTURER = Build.MANUFACTURER;

    private static final CharSequence HTC = "htc";

    private static final String HTC_NOTIFICATION_ACTION = "com.htc.launcher.action.SET_NOTIFICATION";
    private static final String HTC_COMPONENT = "com.htc.launcher.extra.COMPONENT";
    private static final String HTC_BADGE_VALUE = "com.htc.launcher.extra.COUNT";
    private static final String HTC_UPDATE_ACTION = "com.htc.launcher.action.UPDATE_SHORTCUT";
    private static final String HTC_PACKAGE = "packagename";
    private static final String HTC_COUNT = "count";

    private static final CharSequence SONY = "sony";

    private static final String SONY_UPDATE_ACTION = "com.sonyericsson.home.action.UPDATE_BADGE";
    private static final String SONY_ACTIVITY_NAME = "com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME";
    private static final String SONY_PACKAGE_NAME = "com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME";
    private static final String SONY_BADGE_VALUE = "com.sonyericsson.home.intent.extra.badge.MESSAGE";
    private static final String SONY_MESSAGE_VISIBLE = "com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE";

    private static final CharSequence SAMSUNG = "samsung";

    private static final String SAMSUNG_CONTENT = "content://com.sec.badge/apps";
    private static final String SAMSUNG_PACKAGE_NAME = "package";
    private static final String SAMSUNG_CLASS_NAME = "class";
    private static final String SAMSUNG_BADGE_VALUE = "badgecount";
    private static final String SAMSUNG_ICON = "icon";
    /**
     * Selection "package=? AND class=?" for the provider update; its two placeholders are filled
     * in this order with the package name and the launcher class name.
     */
    private static final String SAMSUNG_RESOLUTION = SAMSUNG_PACKAGE_NAME + "=? AND " + SAMSUNG_CLASS_NAME + "=?";

    public static void showBadge(Context context, int count)
    {
        String packageName = context.getPackageName();
        // Requires the package to declare a launcher activity: the component of its launch intent
        // supplies the class name that the branches below send.
        ComponentName componentName = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent();
        // Branches are tried in order and only the first match runs; a substring test lets
        // manufacturer strings with extra words still match, and any other manufacturer falls
        // through with no effect.
        if (MANUFACTURER.toLowerCase(Locale.US).contains(BadgeUtil.HTC))
        {
            //Update the shortcut of the app
            Intent intent = new Intent(HTC_UPDATE_ACTION);
            intent.putExtra(HTC_PACKAGE, packageName);
            // The count travels as decimal text, so 7 is sent as "7".
            intent.putExtra(HTC_COUNT, Integer.toString(count));
            context.sendBroadcast(intent);

            //Set badge number
            Intent badgeIntent = new Intent(HTC_NOTIFICATION_ACTION);
            // The short flattened form is "package/class", with the class shortened to ".Name"
            // when it sits inside the package.
            badgeIntent.putExtra(HTC_COMPONENT, componentName.flattenToShortString());
            badgeIntent.putExtra(HTC_BADGE_VALUE, Integer.toString(count));
            context.sendBroadcast(badgeIntent);
        }
        else if (MANUFACTURER.toLowerCase(Locale.US).contains(BadgeUtil.SONY))
        {
            Intent intent = new Intent(SONY_UPDATE_ACTION);

            //name of the launcher activity
            intent.putExtra(SONY_ACTIVITY_NAME, componentName.getClassName());

            //show the badge message
            intent.putExtra(SONY_MESSAGE_VISIBLE, true);

            intent.putExtra(SONY_BADGE_VALUE, Integer.toString(count));
            intent.putExtra(SONY_PACKAGE_NAME, packageName);

            context.sendBroadcast(intent);
        }
        else if (MANUFACTURER.toLowerCase(Locale.US).contains(BadgeUtil.SAMSUNG))
        {
            // The provider calls below are wrapped so that any failure, such as the content URI
            // not resolving on this device, is ignored and never reaches the caller.
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = Uri.parse(SAMSUNG_CONTENT);

            // Create a new row of values to insert.
            ContentValues values = new ContentValues();
            values.put(SAMSUNG_PACKAGE_NAME, packageName);
            values.put(SAMSUNG_CLASS_NAME, componentName.getClassName());
            // Unlike the broadcast branches, the provider row stores the count as an integer.
            values.put(SAMSUNG_BADGE_VALUE, count);
            values.put(SAMSUNG_ICON, "");

            // Update the existing row, or insert it when there is none.
            try
            {
                // update returns how many rows matched the package and class; 0 means no badge row
                // exists yet, so the row is inserted, and repeated calls then keep one row per
                // launcher activity.
                int updatedBadges = contentResolver.update(uri, values, SAMSUNG_RESOLUTION, new String[]{packageName, componentName.getClassName()});
                if (updatedBadges == 0)
                {
                    contentResolver.insert(uri, values);
                }
            }
            catch (Exception e)
            {
                //swallow
            }
        }
    }
}
