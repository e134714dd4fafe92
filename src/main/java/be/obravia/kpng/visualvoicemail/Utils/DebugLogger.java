/*
 * Sets up process-wide log4j output to a rolling file under the public Downloads directory, in a
 * folder named after the app label, and to logcat, and mirrors each message to LoggingService.
 * getInstance lazily builds the single instance, whose constructor configures log4j once. log
 * writes through the root logger, and flushAllLogs forces buffered file appenders to disk.
 * getLogFileLocations lists whichever of the current and rolled files exist.
 */
package be.obravia.kpng.visualvoicemail.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import androidx.annotation.NonNull;

import co.selrania.android.serviceprovider.core.ServiceProvider;
import co.selrania.android.serviceprovider.core.logging.LoggingService;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DebugLogger {

    private static final String LOG_FILENAME = "activity.log";
    /**
     * Collects the log4j settings that the constructor applies once; configure() then installs
     * them on the root logger.
     */
    private final LogConfigurator logConfigurator = new LogConfigurator();
    private Context mContext;
    private Logger mRootLogger;

    private static DebugLogger mInstance;

    /**
     * 500 * 1024 = 512000 bytes per file; with the single backup set in the constructor, output is
     * the current file plus vvm_log.1, which getLogFileLocations looks for.
     */
    private static final long MAX_FILESIZE = 500 * 1024;

    /**
     * The root and "obravia_vvm" loggers are opened to every level, with output both to the file
     * and to logcat.
     */
    private DebugLogger(Context context) {

        mContext = context;
        logConfigurator.setFileName(getLogFileLocation());
        logConfigurator.setRootLevel(Level.ALL);
        logConfigurator.setLevel("obravia_vvm", Level.ALL);
        logConfigurator.setMaxFileSize(MAX_FILESIZE);
        logConfigurator.setUseLogCatAppender(true);
        logConfigurator.setMaxBackupSize(1);

        // A configuration failure is ignored; the root logger is still fetched below, so log keeps
        // a logger to write to.
        try {
            logConfigurator.configure();
        } catch (Exception e) {
            //swallow
        }

        mRootLogger = Logger.getRootLogger();
    }

    /**
     * The context from the first call is kept for the life of the process; contexts passed later
     * are ignored.
     */
    public static DebugLogger getInstance(@NonNull Context context) {
        if (mInstance == null)
            mInstance = new DebugLogger(context);

        return mInstance;
    }

    /**
     * Builds Downloads/<app label>/vvm_log; this must stay in step with the paths
     * getLogFileLocations checks.
     */
    public String getLogFileLocation() {
        String outDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        return outDir + File.separator + mContext.getString(mContext.getApplicationInfo().labelRes) + File.separator + "vvm_log";
    }

    /**
     * Returns only files that exist, current log first and rolled backup second, so the array has
     * 0, 1 or 2 entries.
     */
    public String[] getLogFileLocations() {
        String outDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        File outFile1 = new File(outDir + File.separator + mContext.getString(mContext.getApplicationInfo().labelRes) + File.separator + "vvm_log.1");
        File outFile2 = new File(outDir + File.separator + mContext.getString(mContext.getApplicationInfo().labelRes) + File.separator + "vvm_log");

        List<String> paths = new ArrayList<>(2);
        if (outFile2.exists())
            paths.add(outFile2.toString());
        if (outFile1.exists())
            paths.add(outFile1.toString());


        String[] strings = new String[paths.size()];
        return paths.toArray(strings);
    }


    /**
     * Writes a test line, records every receiver registered for incoming SMS broadcasts together
     * with its priority, then flushes so these lines reach the file at once.
     */
    public void requestLog() {
        log("obravia_vvm", "test");

        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> list = pm.queryBroadcastReceivers(intent, 0);

        for (ResolveInfo resolveInfo : list) {
            DebugLogger.getInstance(mContext).log("obravia_vvm", "Receiver name:" + resolveInfo.activityInfo.name
                    + "; priority=" + resolveInfo.priority);
        }

        flushAllLogs(mContext);

    }

    /**
     * For each buffering FileAppender, immediate flush is switched on just long enough to log one
     * "FLUSH" line, which makes log4j flush the writer and with it the earlier buffered lines; the
     * set keeps an appender from being handled twice.
     */
    public static void flushAllLogs(@NonNull Context context) {
        try {
            Set<Object> flushedAppenders = new HashSet<Object>();
            Logger rootLogger = Logger.getRootLogger();
            @SuppressWarnings("unchecked")
            Enumeration<Appender> appenders = rootLogger.getAllAppenders();
            while (appenders.hasMoreElements()) {
                Appender appender = appenders.nextElement();
                if (appender instanceof FileAppender) {
                    FileAppender fileAppender = (FileAppender) appender;
                    if (!flushedAppenders.contains(fileAppender) && !fileAppender.getImmediateFlush()) {
                        flushedAppenders.add(fileAppender);
                        fileAppender.setImmediateFlush(true);
                        rootLogger.info("FLUSH");
                        fileAppender.setImmediateFlush(false);
                    }
                }
            }
        } catch (RuntimeException e) {
            // A runtime failure while walking the appenders is itself logged instead of being
            // thrown to the caller.
            DebugLogger.getInstance(context).log("obravia_vvm", "Failed flushing logs");
        }
    }

    /**
     * The message goes to the root logger at debug level whatever the tag; the tag is used only by
     * LoggingService, and failures in either are dropped.
     */
    public void log(String tag, String message) {
        try {
            mRootLogger.debug(message);
            ServiceProvider.get(LoggingService.class).log(tag, message);
        } catch (Exception e) {
            //swallow log on this level
        }
    }


}
