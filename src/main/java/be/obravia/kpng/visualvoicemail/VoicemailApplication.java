/*
 * Process start-up: fills the ServiceProvider registry that screens such as AboutActivity read
 * with ServiceProvider.get, then opens FileStorage with the application itself as its context.
 */
package be.obravia.kpng.visualvoicemail;

import android.app.Application;

import be.obravia.kpng.visualvoicemail.core.FileStorage;
import be.obravia.kpng.visualvoicemail.core.analytics.Analytics;
import be.obravia.kpng.visualvoicemail.core.analytics.FirebaseAnalyticsService;

import co.selrania.android.serviceprovider.core.ServiceProvider;
import co.selrania.android.serviceprovider.core.logging.LoggingService;

/**
 * Registers the app's services and opens the file storage before any screen or receiver runs.
 */
public class VoicemailApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before any screen can call ServiceProvider.get, since onCreate of the
        // application runs first.
        ServiceProvider.register(LoggingService.class, new LoggingService());
        ServiceProvider.register(Analytics.class, new FirebaseAnalyticsService(this));
        FileStorage.init(this);
    }
}
