/*
 * Shows the public preference screen and copies each change into IRemember storage under a
 * separate key. Each link helper finds a preference by key and logs an error and skips it when the
 * preference is absent. Otherwise it installs a listener that converts the new value and writes it
 * to IRemember. Every change listener returns true, so the preference framework also stores the
 * value. List and text entries keep their summary showing the current choice, while the
 * exclude-benchmarks entry opens a screen instead of storing anything.
 */
package com.sysalix.vellamo.main;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.sysalix.skunkworks.ui.SwPreferenceActivity;
import com.sysalix.skunkworks.utils.Logger;
import com.sysalix.vellamo.R;
import com.sysalix.vellamo.main.ui.UIDialogs;
import com.sysalix.vellamo.shared.IRemember;

public class SettingsActivity extends SwPreferenceActivity {

	@Override
	@TargetApi(11)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences must be inflated before the link calls, because findPreference would
		// otherwise return null and each link would only log an error.
		addPreferencesFromResource(R.xml.settings_public);

		linkCheckboxBoolean("settings-show-hints", "show_hints");
		linkCheckboxBoolean("settings-hide-duplicates", "hide-prev-scores");
		linkListPreferenceInteger("settings-repeat-count", "repeat-count-int");
		linkCheckboxBoolean("settings-sort-comparisons-by-difference", "sort-by-difference");
		linkCheckboxBoolean("settings-override-safeguards", "override-safeguards");
		linkExcludeBenchmarks("settings-exclude-benchmarks");
		linkEditTextPreferenceString("settings-email-recipient", "email-full-recipient");
		linkCheckboxBoolean("settings-disable-watchdog", "disable-benchmark-watchdog");
		linkListPreferenceInteger("settings-orientation", "debug-orientation");
	}

	private void linkCheckboxBoolean(String prefKey, final String boolVarName) {

		CheckBoxPreference p = (CheckBoxPreference) findPreference(prefKey);
		if (p == null)
			Logger.apierror("SettingsActivity: null checkbox preference");
		else {
			p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {
						// A failed cast is logged and the value is not copied to IRemember, yet
						// the change is still accepted by returning true.
						boolean value = (Boolean) newValue;
						IRemember.set(SettingsActivity.this.getApplication(), boolVarName, value);
					} catch (Exception e) {
						Logger.apierror("SettingsActivity.linkCheckboxBoolean: error in format conversion!");
					}
					return true;
				}

			});
		}

	}

	private void linkListPreferenceInteger(String prefKey, final String intVarName) {

		ListPreference p = (ListPreference) findPreference(prefKey);
		if (p == null)
			Logger.apierror("SettingsActivity: null list (of ints) preference");
		else {
			p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					ListPreference listPref = (ListPreference) preference;
					// Maps the chosen value to its display entry; for example, if value "3" sits
					// at index 2, entries[2] becomes the summary. An index of -1 leaves the
					// summary unchanged.
					int idx = listPref.findIndexOfValue(newValue.toString());
					if (idx >= 0)
						listPref.setSummary(listPref.getEntries()[idx]);
					try {
						// Entry values must be integer strings; a non-numeric one is logged and
						// not saved to IRemember.
						int value = Integer.parseInt(newValue.toString());
						IRemember.setInt(SettingsActivity.this.getApplication(), intVarName, value);
					} catch (Exception e) {
						Logger.apierror("SettingsActivity.linkListPreferenceInteger: error in format conversion!");
					}
					return true;
				}

			});
			// Sets the starting summary, because the listener only runs on later changes.
			p.setSummary(p.getEntry());
		}

	}

	private void linkEditTextPreferenceString(String prefKey, final String stringVarName) {

		final EditTextPreference p = (EditTextPreference) findPreference(prefKey);
		if (p == null)
			Logger.apierror("SettingsActivity: null edit text preference");
		else {
			p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The trimmed text goes to IRemember and the summary, but returning true lets
					// the preference itself keep the untrimmed value.
					String newText = newValue.toString().trim();
					IRemember.setString(SettingsActivity.this.getApplication(), stringVarName, newText);
					p.setSummary(newText);
					return true;
				}

			});
			// Shows the current text as the starting summary, before any change fires the
			// listener.
			p.setSummary(p.getText());
		}

	}

	private void linkExcludeBenchmarks(String prefKey) {

		Preference p = findPreference(prefKey);
		if (p == null)
			Logger.apierror("SettingsActivity: null exclude preference");
		else {
			// This entry stores no value; a click only opens the exclusion screen, and returning
			// true marks the click as handled.
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					UIDialogs.showExcludeBenchmarksActivity(SettingsActivity.this, null);
					return true;
				}
			});
		}

	}

}
