/*
 * Shows the about_version text built from the app name and the build's version name. It reports
 * the screen to analytics on each start and closes itself when Up is pressed.
 */
package be.obravia.kpng.visualvoicemail.activity;

import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.BuildConfig;
import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.core.CoreActivity;
import be.obravia.kpng.visualvoicemail.core.analytics.Analytics;

import co.selrania.android.serviceprovider.core.ServiceProvider;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends CoreActivity {

	/**
	 * CoreActivity calls this no-argument hook after its own instance check, so the layout is set
	 * even while its block dialog shows.
	 */
	@Override
	protected void onCreate() {
		setContentView(R.layout.about);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((TextView) findViewById(R.id.txt_about)).setText(
				getString(R.string.about_version, getString(R.string.app_name), BuildConfig.VERSION_NAME));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Tracked in onStart rather than onCreate, so each return to the screen counts too.
		ServiceProvider.get(Analytics.class).trackScreenSettingsAbout();
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up simply finishes, going back to whatever screen lies below; returning true marks the
		// navigation as handled.
		finish();
		return true;
	}
}
