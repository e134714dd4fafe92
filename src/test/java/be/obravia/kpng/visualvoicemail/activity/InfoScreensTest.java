package be.obravia.kpng.visualvoicemail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.AppState;
import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.StartApp;
import be.obravia.kpng.visualvoicemail.dashboard.DashboardActivity;
import be.obravia.kpng.visualvoicemail.settings.SettingsActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Terms and About, reached from the settings. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private static Intent clickSetting(Activity settings, int titleRes) {
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (settings.getString(titleRes).equals(((Preference) list.getItemAtPosition(i)).getTitle().toString())) {
                list.performItemClick(null, i, i);
            }
        }
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void aboutShowsNameAndVersionAndTermsGoUpToTheDashboard() throws Exception {
        AppState.reset();
        Activity settings = StartApp.follow(new Intent(AppState.app(), SettingsActivity.class));
        Activity about = StartApp.follow(clickSetting(settings, R.string.settings_name_about));
        assertEquals("Visual Voicemail version 1.5.7", ((TextView) about.findViewById(R.id.txt_about)).getText().toString());

        Activity terms = StartApp.follow(clickSetting(settings, R.string.settings_name_terms));
        assertTrue(((TextView) terms.findViewById(R.id.txt_terms)).getText().toString().startsWith("Terms of use"));
        shadowOf(terms).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(terms).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        assertTrue(FirebaseAnalytics.getInstance(about).events.containsAll(List.of(
                "screen_settings", "screen_settings_about", "screen_settings_terms")));
    }
}
