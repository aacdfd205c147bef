/*
 * Mirrors the device's active notifications as short plain-text lines and lists the apps that can
 * be picked as sources. The connected service instance is kept in a static field so that static
 * helpers can read `getActiveNotifications()` from outside the service. `current` keeps only
 * packages in the "notificationApps" set of the "y1" preferences. It groups lines per app, caps
 * them, and returns one newline-joined string. A disconnect, or a read with no connected instance,
 * asks the system to rebind whenever listener access is still granted.
 */
package cn.obrovan.y1;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NotificationMirror extends NotificationListenerService {
    /**
     * Set on connect and cleared on disconnect; it is read by the static helpers, so it is
     * volatile. Null means no bound instance, and the helpers then see no notifications.
     */
    private static volatile NotificationMirror listener;

    @Override
    public void onListenerConnected() {
        listener = this;
    }

    @Override
    public void onListenerDisconnected() {
        // Cleared before calling `reconnect`, because `reconnect` only requests a rebind while
        // this field is null.
        listener = null;
        reconnect(this);
    }

    static boolean hasAccess(Context context) {
        return context.getSystemService(NotificationManager.class)
                .isNotificationListenerAccessGranted(new ComponentName(context, NotificationMirror.class));
    }

    /**
     * Does nothing if an instance is already connected or the user has not granted listener
     * access; otherwise it asks the system to bind this component again.
     */
    static void reconnect(Context context) {
        if (listener == null && hasAccess(context)) {
            requestRebind(new ComponentName(context, NotificationMirror.class));
        }
    }

    /**
     * Keys are package names and values are display labels. Launcher apps come first in query
     * order, then any package with an active notification that was not already present, labelled
     * through `appName`.
     */
    static Map<String, String> availableApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Map<String, String> apps = new LinkedHashMap<>();
        for (ResolveInfo app : packageManager.queryIntentActivities(launcher, 0)) {
            apps.put(app.activityInfo.packageName, app.loadLabel(packageManager).toString());
        }
        // Copied into a local so a disconnect between the null check and the call cannot clear it
        // midway.
        NotificationMirror listener = NotificationMirror.listener;
        StatusBarNotification[] notifications = listener == null ? null : listener.getActiveNotifications();
        if (notifications != null) {
            for (StatusBarNotification notification : notifications) {
                apps.computeIfAbsent(notification.getPackageName(), packageName -> appName(context, packageName));
            }
        }
        // Removed last, so this app's own package never appears, even when it has notifications
        // showing.
        apps.remove(context.getPackageName());
        return apps;
    }

    /**
     * Returns "unavailable" when no instance is connected; otherwise returns up to 8 lines. The
     * result is empty when no selected app has usable text.
     */
    static String current(Context context) {
        NotificationMirror listener = NotificationMirror.listener;
        StatusBarNotification[] notifications = listener == null ? null : listener.getActiveNotifications();
        if (notifications == null) {
            Log.d("Y1LockSync", hasAccess(context) ? "Notification listener unavailable" : "Notification access missing");
            reconnect(context);
            return "unavailable";
        }
        Set<String> selected = context.getSharedPreferences("y1", Context.MODE_PRIVATE)
                .getStringSet("notificationApps", Collections.emptySet());
        // Newest first, with ties broken by key so the order is stable. The map below therefore
        // orders apps by their newest notification, and each app's lines run newest first.
        Arrays.sort(notifications, Comparator.comparingLong(StatusBarNotification::getPostTime).reversed()
                .thenComparing(StatusBarNotification::getKey));
        Map<String, List<String>> appLines = new LinkedHashMap<>();
        for (StatusBarNotification notification : notifications) {
            if (!selected.contains(notification.getPackageName())) continue;
            Notification item = notification.getNotification();
            // A group summary is skipped when a non-summary member of the same group is also
            // active, so one conversation is not counted twice; a summary standing alone is kept.
            if ((item.flags & Notification.FLAG_GROUP_SUMMARY) != 0 && Arrays.stream(notifications).anyMatch(other ->
                    other != notification && other.getGroupKey().equals(notification.getGroupKey()) &&
                            (other.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == 0)) {
                continue;
            }
            Bundle extras = item.extras;
            CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence body = messageText(extras);
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body)) continue;
            // The list is created before the line is known. An app whose title cleans to an empty
            // string can therefore end up with an empty list, which the output loop skips.
            List<String> lines = appLines.computeIfAbsent(notification.getPackageName(), packageName -> new ArrayList<>());
            String from = TextUtils.isEmpty(title) ? "" : clean(title.toString(), 9);
            String message = TextUtils.isEmpty(body) ? "" : clean(body.toString(), 22);
            // Body alone when there is no title or it equals the title, title alone when there is
            // no body, else "title · body" with the body cut to 16. Example: "Alice" and "Running
            // late again" give "Alice · Running late aga".
            String line = message.isEmpty() ? from : from.isEmpty() || TextUtils.equals(title, body) ? message :
                    from + " \u00b7 " + clean(message, 16);
            // Keeps at most 3 distinct lines per app; later duplicates and extras are dropped.
            if (!line.isEmpty() && lines.size() < 3 && !lines.contains(line)) lines.add(line);
        }

        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, List<String>> app : appLines.entrySet()) {
            if (app.getValue().isEmpty()) continue;
            if (lines.size() > 6) break;
            lines.add(clean(appName(context, app.getKey()), 22));
            for (String line : app.getValue()) {
                lines.add("\u00b7 " + line);
                if (lines.size() == 8) break;
            }
        }
        return TextUtils.join("\n", lines);
    }

    /**
     * Order of preference: the newest non-empty MessagingStyle message (only on R and later), then
     * big text, then plain text, then the last of the text lines, else an empty string.
     */
    private static CharSequence messageText(Bundle extras) {
        Parcelable[] messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && messages != null) {
            List<Notification.MessagingStyle.Message> parsed = Notification.MessagingStyle.Message.getMessagesFromBundleArray(messages);
            for (int index = parsed.size() - 1; index >= 0; index--) {
                CharSequence text = parsed.get(index).getText();
                if (!TextUtils.isEmpty(text)) return text;
            }
        }
        CharSequence text = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        if (TextUtils.isEmpty(text)) text = extras.getCharSequence(Notification.EXTRA_TEXT);
        if (!TextUtils.isEmpty(text)) return text;
        CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        return lines == null || lines.length == 0 ? "" : lines[lines.length - 1];
    }

    /**
     * Line breaks become spaces and the text is trimmed, then cut by code points so a surrogate
     * pair is never split. Example: "Hi\nthere" with 4 gives "Hi t".
     */
    static String clean(String text, int maxCharacters) {
        text = text.replace('\n', ' ').replace('\r', ' ').trim();
        int length = text.codePointCount(0, text.length());
        return text.substring(0, text.offsetByCodePoints(0, Math.min(maxCharacters, length)));
    }

    /**
     * Falls back to the package name when the package cannot be found.
     */
    private static String appName(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException ignored) {
            return packageName;
        }
    }
}
