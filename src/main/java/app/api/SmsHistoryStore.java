/*
 * Persists the list of sent-message records as one JSON array string under "sms_history_data" in
 * the "sms_history" preferences file. Each change loads the whole list, alters it in memory and
 * writes it back through save, so add, the pruning method and removeByIds each rewrite the full
 * array. load returns records newest first and turns any read or parse failure into an empty list.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;

public final class SmsHistoryStore {
    public static final Companion companion = new Companion(null);
    public final Context context;
    public final SharedPreferences prefs;

    /**
     * Has no members; instances are made only through the constructor.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }

    // Orders histories newest first.
    public static final class SentAtDescComparator implements Comparator<SmsHistory> {
        @Override
        public final int compare(SmsHistory first, SmsHistory second) {
            return ComparisonsKt.compareValues(second.getSentAt(), first.getSentAt());
        }
    }

    public SmsHistoryStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        SharedPreferences sharedPreferences = context.getSharedPreferences("sms_history", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026ME, Context.MODE_PRIVATE)");
        this.prefs = sharedPreferences;
    }

    /**
     * A missing key gives an empty list. One malformed entry makes the whole load fail and return
     * empty rather than a partial list.
     */
    public final List<SmsHistory> load() {
        String json = this.prefs.getString("sms_history_data", null);
        if (json == null) {
            return CollectionsKt.emptyList();
        }
        try {
            JSONArray array = new JSONArray(json);
            ArrayList<SmsHistory> histories = new ArrayList<>();
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                Intrinsics.checkNotNullExpressionValue(jsonObject, "jsonObject");
                histories.add(SmsHistory.companion.fromJson(jsonObject));
            }
            // The sort is stable, so records with equal sentAt keep their stored order.
            return CollectionsKt.sortedWith(histories, new SentAtDescComparator());
        } catch (Exception e) {
            e.printStackTrace();
            return CollectionsKt.emptyList();
        }
    }

    public final void save(List<SmsHistory> items) {
        try {
            JSONArray array = new JSONArray();
            for (SmsHistory history : items) {
                array.put(history.toJson());
            }
            // apply writes to disk in the background, but the in-memory preferences update at
            // once, so a following load in the same process sees the new array.
            this.prefs.edit().putString("sms_history_data", array.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void add(SmsHistory history) {
        Intrinsics.checkNotNullParameter(history, "history");
        // A mutable copy is needed because load can return the immutable empty list.
        List<SmsHistory> histories = CollectionsKt.toMutableList(load());
        histories.add(history);
        save(histories);
    }

    public final void removeOlderThanWeek() {
        Iterable<SmsHistory> histories = load();
        // 604800000 equals 7 × 24 × 60 × 60 × 1000, one week in milliseconds. The strict > drops a
        // record sent exactly at the cutoff.
        long cutoff = System.currentTimeMillis() - 604800000L;
        ArrayList<SmsHistory> recent = new ArrayList<>();
        for (SmsHistory smsHistory : histories) {
            if (smsHistory.getSentAt() > cutoff) {
                recent.add(smsHistory);
            }
        }
        save(recent);
    }

    // Returns true when nothing of this type has been sent to the recipient today.
    public final boolean isNotSentToday(String recipient, String type) {
        Intrinsics.checkNotNullParameter(recipient, "recipient");
        Intrinsics.checkNotNullParameter(type, "type");
        List<SmsHistory> histories = load();
        long now = System.currentTimeMillis();
        boolean found = false;
        for (SmsHistory smsHistory : histories) {
            // The comparison is by local calendar date, not a 24-hour window. A message sent
            // yesterday at 23:59 does not block one sent today at 00:01.
            if (Intrinsics.areEqual(smsHistory.getRecipient(), recipient) && Intrinsics.areEqual(smsHistory.getType(), type) && smsHistory.isSameDay(now)) {
                found = true;
                break;
            }
        }
        return !found;
    }

    /**
     * True means the filtered list was handed to save. It is also returned when no ID matched, and
     * IDs not present in the store are ignored.
     */
    public final boolean removeByIds(List<String> historyIds) {
        Intrinsics.checkNotNullParameter(historyIds, "historyIds");
        try {
            Iterable<SmsHistory> histories = load();
            ArrayList<SmsHistory> remaining = new ArrayList<>();
            for (SmsHistory smsHistory : histories) {
                if (!historyIds.contains(smsHistory.getId())) {
                    remaining.add(smsHistory);
                }
            }
            save(remaining);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
