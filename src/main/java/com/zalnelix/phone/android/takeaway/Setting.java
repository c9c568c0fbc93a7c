/*
 * Shows the preference list built from the setting XML resource; SettingTest reaches it from the
 * More screen's setting menu item.
 */
package com.zalnelix.phone.android.takeaway;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * 设置界面：自动检查新版本（setting_auto_version_check，SearchList读取）
 */
public class Setting extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
	}
}
