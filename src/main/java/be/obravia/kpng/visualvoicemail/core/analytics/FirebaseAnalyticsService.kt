/*
 * Implements the Analytics contract by sending both screens and events to Firebase Analytics as
 * logged events.
 */
package be.obravia.kpng.visualvoicemail.core.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAnalyticsService(context: Context) : Analytics {

    /**
     * The Firebase instance is fetched on the first logged event, not at construction.
     */
    private val tracker : FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(context.applicationContext)
    }

    /**
     * A screen is logged as an event named by the screen string, with null parameters.
     */
    override fun trackScreen(name: String) {
        tracker.logEvent(name, null)
    }

    override fun trackEvent(name: String, params: Bundle?) {
        tracker.logEvent(name, params)
    }
}
