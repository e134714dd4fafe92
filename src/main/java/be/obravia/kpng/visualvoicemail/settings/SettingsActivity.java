/*
 * Settings screen: CoreActivity's hook turns on the Up arrow and puts SettingsFragment in the
 * content area, and each start reports the screen to analytics.
 */
package be.obravia.kpng.visualvoicemail.settings;

import be.obravia.kpng.visualvoicemail.core.CoreActivity;
import be.obravia.kpng.visualvoicemail.core.analytics.Analytics;

import co.selrania.android.serviceprovider.core.ServiceProvider;

/**
 * Hosts SettingsFragment; Up returns to the dashboard (the parent named in the manifest).
 */
public class SettingsActivity extends CoreActivity {

	@Override
	protected void onCreate() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// This is the framework FragmentManager, not the support one, so SettingsFragment has to
		// be a framework fragment.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment())
				.commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		ServiceProvider.get(Analytics.class).trackScreenSettings();
	}
}
