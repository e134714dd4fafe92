package be.obravia.kpng.visualvoicemail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.AppState;
import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.StartApp;
import be.obravia.kpng.visualvoicemail.dashboard.DashboardActivity;
import be.obravia.kpng.visualvoicemail.data.models.Config;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;
import be.obravia.kpng.visualvoicemail.manager.PreferencesManager;
import be.obravia.kpng.visualvoicemail.permissions.PermissionDeniedActivity;
import be.obravia.kpng.visualvoicemail.permissions.PermissionRequestActivity;
import be.obravia.kpng.visualvoicemail.tutorial.TutorialActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The start: the launcher's StartActivity routes to permissions, tutorial or dashboard. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void freshApp() throws Exception {
        AppState.reset();
    }

    private static Intent continueAndAnswer(Activity screen, boolean grant) {
        screen.findViewById(R.id.btnContinue).performClick();
        return AppState.answerPermissions(screen, grant);
    }

    @Test
    public void withoutPermissionsTheRequestScreenOpens() throws Exception {
        assertEquals(PermissionRequestActivity.class, StartApp.follow(AppState.launcher()).getClass());
    }

    @Test
    public void aGrantGoesBackThroughStartToTheTutorialWhenNoConfigIsStored() throws Exception {
        Activity request = StartApp.follow(AppState.launcher());
        Intent next = continueAndAnswer(request, true);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(request.isFinishing());
        assertEquals(TutorialActivity.class, StartApp.follow(next).getClass());
    }

    @Test
    public void aDenialOpensTheDeniedScreenWhichAsksAgainOrOpensTheAppSettings() throws Exception {
        Intent denied = continueAndAnswer(StartApp.follow(AppState.launcher()), false);
        assertEquals(PermissionDeniedActivity.class.getName(), denied.getComponent().getClassName());

        Intent settings = continueAndAnswer(StartApp.follow(denied), false);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:be.basecompany.vvm.base", settings.getDataString());

        Intent again = continueAndAnswer(StartApp.follow(denied), true);
        assertEquals(StartActivity.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void aStoredConfigOpensTheDashboard() throws Exception {
        AppState.grantedWithSim();
        Config config = new Config();
        config.mServer = "localhost";
        ConfigManager.getInstance(AppState.app()).updateConfig(config);
        PreferencesManager.getInstance(AppState.app()).setImsi(AppState.IMSI);
        assertEquals(DashboardActivity.class, StartApp.follow(AppState.launcher()).getClass());
    }

    @Test
    public void anotherListedAppInstalledShowsTheBlockDialogWithThatApp() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "be.basecompany.vvm.contact";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.nonLocalizedLabel = "Other voicemail";
        Shadows.shadowOf(AppState.app().getPackageManager()).installPackage(other);

        StartApp.follow(AppState.launcher());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BlockDialog && dialog.isShowing());
        assertEquals("Other voicemail", ((TextView) dialog.findViewById(R.id.txt_blocking_app)).getText().toString());
    }
}
