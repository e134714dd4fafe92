package be.obravia.kpng.visualvoicemail.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;

import be.obravia.kpng.visualvoicemail.core.CoreActivity;
import be.obravia.kpng.visualvoicemail.dashboard.DashboardActivity;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;
import be.obravia.kpng.visualvoicemail.manager.ShareManager;
import be.obravia.kpng.visualvoicemail.permissions.PermissionRequestActivity;
import be.obravia.kpng.visualvoicemail.permissions.Permissions;
import be.obravia.kpng.visualvoicemail.tutorial.TutorialActivity;

import java.io.File;

/**
 * Entry screen without a layout. It routes to the permission request, the tutorial or the
 * dashboard, then finishes.
 */
public class StartActivity extends CoreActivity {

    /**
     * On create
     */
    @Override
    protected void onCreate() {

        // Permissions are checked before anything else. The tutorial is shown only when no
        // configuration is stored.
        if (!Permissions.hasPermission(this, Permissions.REQUIRED_PERMISSIONS)) {

            startActivity(new Intent(this, PermissionRequestActivity.class));

        } else if (isFirstTime()) {
            Intent myIntent = new Intent(getApplicationContext(),
                    TutorialActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(myIntent);
        } else {
            Intent myIntent = new Intent(getApplicationContext(),
                    DashboardActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(myIntent);
        }

        // Cleanup of Downloads/<app label>/sharing runs in the background whichever screen is
        // opened.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // remove old shared files
                ShareManager.DeleteRecursive(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
                        + '/' + getString(getApplicationInfo().labelRes) + "/sharing"));
                return null;
            }

        }.execute();


        // Removes this screen from the back stack.
        finish();
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // Every transition from this activity runs without animation, whatever the caller asks
        // for.
        super.overridePendingTransition(0, 0);
    }

    /**
     * Try to find out via the config manager if the app has been started
     * before. If a config has been created then the app is opened before.
     *
     * @return True if its the first time
     */
    private boolean isFirstTime() {
        // check if there is an active configuration stored
        return (!ConfigManager.getInstance(getApplicationContext())
                .hasConfig());
    }
}
