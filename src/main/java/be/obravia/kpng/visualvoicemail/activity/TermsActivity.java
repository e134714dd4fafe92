/*
 * Shows the terms text, rendered from an HTML string resource, and records a terms-screen view for
 * analytics each time the screen starts. The up button opens the dashboard with CLEAR_TOP. It
 * returns true to mark the item as handled; unlike the other screens, it does not call finish().
 */
package be.obravia.kpng.visualvoicemail.activity;

import android.content.Intent;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.core.CoreActivity;
import be.obravia.kpng.visualvoicemail.core.analytics.Analytics;
import be.obravia.kpng.visualvoicemail.dashboard.DashboardActivity;

import co.selrania.android.serviceprovider.core.ServiceProvider;

public class TermsActivity extends CoreActivity {

    @Override
    protected void onCreate() {
        setContentView(R.layout.terms);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        ((TextView) findViewById(R.id.txt_terms)).setText(Html.fromHtml(getString(R.string.tutorial_terms)));

    }

    @Override
    protected void onStart() {
        super.onStart();
        ServiceProvider.get(Analytics.class).trackScreenSettingsTerms();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                Intent dashboardIntent = new Intent(TermsActivity.this, DashboardActivity.class);
                dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(dashboardIntent);

                // True consumes the event, so the superclass never sees the home item.
                return true;

            default:

                // Use default implementation for all other items
                return super.onOptionsItemSelected(item);
        }
    }
}
