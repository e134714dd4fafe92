package be.obravia.kpng.visualvoicemail.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import be.obravia.kpng.visualvoicemail.activity.BlockDialog;
import be.obravia.kpng.visualvoicemail.activity.util.AppInfo;
import be.obravia.kpng.visualvoicemail.activity.util.MultipleInstancesChecker;

import java.util.ArrayList;

/**
 * Base of every screen: checks for other listed apps first (blocked, with BlockDialog naming
 * them), then runs the screen's own no-argument onCreate().
 */
public abstract class CoreActivity extends AppCompatActivity {

    protected boolean blocked;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<AppInfo> apps = new MultipleInstancesChecker().checkForInstances(this);
        blocked = !apps.isEmpty();
        if (blocked) {
            new BlockDialog(this, apps).show();
        }

        onCreate();
    }

    protected void onCreate() {
    }

    /**
     * Opens this app's page in the system settings, where the user can grant its permissions.
     */
    public void openOSSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
