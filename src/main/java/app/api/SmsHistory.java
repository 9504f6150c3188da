/*
 * One record of a sent text message: an id, the send time in epoch milliseconds, the recipient,
 * the content and a type string. toJson and Companion.fromJson convert it to and from a JSONObject
 * with the same five keys, so a record written by one can be read back by the other. isSameDay
 * compares the send time with another instant by local calendar date. Equality and hashing use all
 * five fields.
 */
package app.api;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SmsHistory {
    /**
     * Holds fromJson. The marker-taking constructor only forwards to the no-argument one.
     */
    public static final Companion companion = new Companion(null);
    public final String content;
    public final String id;
    public final String recipient;
    /**
     * Epoch milliseconds. It is fed to Calendar.setTimeInMillis and compared with
     * System.currentTimeMillis elsewhere.
     */
    public final long sentAt;
    public final String type;

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }

        /**
         * Every key is read with a required getter, so a missing key throws JSONException instead
         * of yielding a default. The caller decides whether one bad record aborts the whole read.
         */
        public final SmsHistory fromJson(JSONObject json) throws JSONException {
            Intrinsics.checkNotNullParameter(json, "json");
            String id = json.getString("id");
            Intrinsics.checkNotNullExpressionValue(id, "json.getString(\"id\")");
            long sentAt = json.getLong("sentAt");
            String recipient = json.getString("recipient");
            Intrinsics.checkNotNullExpressionValue(recipient, "json.getString(\"recipient\")");
            String content = json.getString("content");
            Intrinsics.checkNotNullExpressionValue(content, "json.getString(\"content\")");
            String type = json.getString("type");
            Intrinsics.checkNotNullExpressionValue(type, "json.getString(\"type\")");
            return new SmsHistory(id, sentAt, recipient, content, type);
        }
    }

    public SmsHistory(String id, long sentAt, String recipient, String content, String type) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(recipient, "recipient");
        Intrinsics.checkNotNullParameter(content, "content");
        Intrinsics.checkNotNullParameter(type, "type");
        this.id = id;
        this.sentAt = sentAt;
        this.recipient = recipient;
        this.content = content;
        this.type = type;
    }

    public final String getId() {
        return this.id;
    }

    public final long getSentAt() {
        return this.sentAt;
    }

    public final String getRecipient() {
        return this.recipient;
    }

    public final String getContent() {
        return this.content;
    }

    public final String getType() {
        return this.type;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", this.id);
        // Stored as a JSON number so that fromJson can read it back with getLong.
        json.put("sentAt", this.sentAt);
        json.put("recipient", this.recipient);
        json.put("content", this.content);
        json.put("type", this.type);
        return json;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SmsHistory)) {
            return false;
        }
        SmsHistory smsHistory = (SmsHistory) other;
        return Intrinsics.areEqual(this.id, smsHistory.id) && this.sentAt == smsHistory.sentAt && Intrinsics.areEqual(this.recipient, smsHistory.recipient) && Intrinsics.areEqual(this.content, smsHistory.content) && Intrinsics.areEqual(this.type, smsHistory.type);
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the upper and lower 32 bits of sentAt together before it enters the
        // multiply-by-31 chain.
        return (((((((this.id.hashCode() * 31) + Long.hashCode(this.sentAt)) * 31) + this.recipient.hashCode()) * 31) + this.content.hashCode()) * 31) + this.type.hashCode();
    }

    @Override
    public String toString() {
        return "SmsHistory(id=" + this.id + ", sentAt=" + this.sentAt + ", recipient=" + this.recipient + ", content=" + this.content + ", type=" + this.type + ')';
    }

    /**
     * Both calendars use the default time zone, so "same day" means the same local date. For
     * example, 23:30 and 00:10 the next night are only forty minutes apart but return false.
     */
    public final boolean isSameDay(long timeMillis) {
        Calendar sentCalendar = Calendar.getInstance();
        sentCalendar.setTimeInMillis(this.sentAt);
        Calendar otherCalendar = Calendar.getInstance();
        otherCalendar.setTimeInMillis(timeMillis);
        // Checking YEAR together with DAY_OF_YEAR is needed because, for example, day 10 of two
        // different years would otherwise match.
        return sentCalendar.get(Calendar.YEAR) == otherCalendar.get(Calendar.YEAR) && sentCalendar.get(Calendar.DAY_OF_YEAR) == otherCalendar.get(Calendar.DAY_OF_YEAR);
    }
}
