/*
 * Builds the push settings screen in code: three check boxes bound to the keys NotificationService
 * reads, with titles and summaries looked up by resource name. The first box also swaps its own
 * title between the enabled and disabled text as it changes.
 */
package org.elderen.takeaway.client;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/**
 * Notification settings: receive push messages, sound and vibrate, read by NotificationService.
 * The app's strings are found by name, as the client is not built with the app's R.
 */
public class NotificationSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(string("elderen_push_setting_title"));
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        // Rows are added in this order, so the list shows the on/off switch at 0, sound at 1 and
        // vibrate at 2; PushTest taps by these positions.
        CheckBoxPreference enabled = checkBox(screen, NotificationService.SETTINGS_NOTIFICATION_ENABLED,
                "elderen_Notifications_Enabled", "elderen_Receive_push_messages",
                "elderen_Do_not_receive_push_messages");
        // Having been added to the screen, the box holds the stored value here, so its title
        // matches that value from the start rather than keeping the enabled text that checkBox
        // set.
        enabled.setTitle(enabledTitle(enabled.isChecked()));
        enabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setTitle(enabledTitle((Boolean) newValue));
                // Returning true lets the new value be saved.
                return true;
            }
        });
        checkBox(screen, NotificationService.SETTINGS_SOUND_ENABLED, "elderen_Sound",
                "elderen_Play_a_sound_for_notifications", null);
        checkBox(screen, NotificationService.SETTINGS_VIBRATE_ENABLED, "elderen_Vibrate",
                "elderen_Vibrate_the_phone_for_notifications", null);
        setPreferenceScreen(screen);
    }

    private CheckBoxPreference checkBox(PreferenceScreen screen, String key, String title,
            String summaryOn, String summaryOff) {
        CheckBoxPreference preference = new CheckBoxPreference(this);
        preference.setKey(key);
        // Matches the default of true that NotificationService uses when the key has never been
        // written.
        preference.setDefaultValue(true);
        preference.setTitle(string(title));
        preference.setSummaryOn(string(summaryOn));
        // With no off summary, both states show the same summary.
        preference.setSummaryOff(string(summaryOff == null ? summaryOn : summaryOff));
        screen.addPreference(preference);
        return preference;
    }

    private String enabledTitle(boolean on) {
        return string(on ? "elderen_Notifications_Enabled" : "elderen_Notifications_Disabled");
    }

    private String string(String name) {
        // Looks the id up by resource type and name through GlobalUtil.
        return getString(GlobalUtil.getInstance().getResid(this, "string", name));
    }
}
