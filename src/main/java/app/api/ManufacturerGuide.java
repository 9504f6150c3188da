/*
 * Immutable value holding one phone maker's instructions for letting the app run in the
 * background. It carries a display name, a title, ordered steps and an optional Intent that opens
 * the matching settings screen. Equality, hashing and toString cover all four fields, and
 * settingsIntent is the only one that may be null.
 */
package app.api;

import android.content.Intent;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ManufacturerGuide {
    public final String manufacturer;
    public final String title;
    public final List<String> steps;
    /**
     * Null when no direct settings screen is offered for this maker, so callers must check it
     * before starting it.
     */
    public final Intent settingsIntent;

    public ManufacturerGuide(String manufacturer, String title, List<String> steps, Intent settingsIntent) {
        Intrinsics.checkNotNullParameter(manufacturer, "manufacturer");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(steps, "steps");
        this.manufacturer = manufacturer;
        this.title = title;
        this.steps = steps;
        this.settingsIntent = settingsIntent;
    }

    public final String getManufacturer() {
        return this.manufacturer;
    }

    public final String getTitle() {
        return this.title;
    }

    public final List<String> getSteps() {
        return this.steps;
    }

    public final Intent getSettingsIntent() {
        return this.settingsIntent;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ManufacturerGuide)) {
            return false;
        }
        ManufacturerGuide manufacturerGuide = (ManufacturerGuide) other;
        // Intrinsics.areEqual accepts nulls, so two guides that both lack an intent still compare
        // equal on that field. Intents are compared with Intent's own equals, which
        // android.content.Intent inherits from Object, so separately built intents never match.
        return Intrinsics.areEqual(this.manufacturer, manufacturerGuide.manufacturer) && Intrinsics.areEqual(this.title, manufacturerGuide.title) && Intrinsics.areEqual(this.steps, manufacturerGuide.steps) && Intrinsics.areEqual(this.settingsIntent, manufacturerGuide.settingsIntent);
    }

    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 chain over the fields in declaration order. A null intent
        // adds 0, which keeps the result consistent with equals.
        int hash = ((((this.manufacturer.hashCode() * 31) + this.title.hashCode()) * 31) + this.steps.hashCode()) * 31;
        Intent intent = this.settingsIntent;
        return hash + (intent == null ? 0 : intent.hashCode());
    }

    @Override
    public String toString() {
        return "ManufacturerGuide(manufacturer=" + this.manufacturer + ", title=" + this.title + ", steps=" + this.steps + ", settingsIntent=" + this.settingsIntent + ')';
    }
}
