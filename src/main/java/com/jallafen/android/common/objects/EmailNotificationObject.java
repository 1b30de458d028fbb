package com.jallafen.android.common.objects;

import java.io.Serializable;

/**
 * One kind of e-mail the user can opt in to: the settings key it is saved under (e.g.
 * "email_workout_reminders") and whether it is on.
 */
public class EmailNotificationObject implements Serializable {
    protected String key;
    protected boolean selected;

    public EmailNotificationObject(String key, boolean selected) {
        this.key = key;
        this.selected = selected;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * The key as a label: "email_workout_reminders" gives "Workout reminders".
     */
    public String getTitle() {
        // Only a leading "email_" is dropped; later underscores become spaces, so
        // "email_new_followers" reads "New followers".
        String words = this.key.replaceFirst("^email_", "").replace('_', ' ');
        // A key of just "email_" leaves nothing, which is returned as is, since charAt(0) would
        // throw on it.
        return words.isEmpty() ? words : Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
