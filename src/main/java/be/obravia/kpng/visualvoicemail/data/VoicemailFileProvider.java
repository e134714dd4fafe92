package be.obravia.kpng.visualvoicemail.data;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import be.obravia.kpng.visualvoicemail.core.FileStorage;

import java.io.File;

/**
 * Serves the copies that FileStorage's shareAs puts in its sharing folder to other apps.
 */
public class VoicemailFileProvider extends FileProvider {

    public static Uri getUri(Context context, String sharedFileName) {
        File file = new File(FileStorage.INSTANCE.getStorage().getSharingDir(), sharedFileName);
        return getUriForFile(context, context.getPackageName() + ".files", file);
    }
}
