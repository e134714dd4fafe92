package be.obravia.kpng.visualvoicemail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import be.obravia.kpng.visualvoicemail.permissions.Permissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does (README: mvn test -Dtest=StartApp [-Dgrant]): launches the
 * manifest's launcher activity, follows the activities it starts until one stays, prints that
 * one's class and saves its screen as target/start-NAME.png. -Dgrant grants the required
 * permissions first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("grant") != null) {
            shadowOf(app).grantPermissions(Permissions.REQUIRED_PERMISSIONS);
        }
        Activity screen = follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        System.out.println("Started: " + screen.getClass().getName());
        System.out.println("Screenshot: " + screenshot(screen, "start"));
    }

    /** Runs the activity of the intent, and the ones it starts while it finishes at once. */
    public static Activity follow(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().visible().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        return activity.isFinishing() && next != null ? follow(next) : activity;
    }

    /** Draws the activity's window into target/NAME-ActivityName.png and returns that file. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
