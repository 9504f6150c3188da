/*
 * Wraps the NotificationChannel constructor so a channel can be built from an id, a name and an
 * importance level.
 */
package app.api;

import android.app.NotificationChannel;

public abstract class NotificationChannels {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
