/*
 * Defines an analytics service contract with two abstract calls, trackScreen and trackEvent, and
 * builds every other method on them as a default. Screen helpers send a fixed screen name. Event
 * helpers send a fixed event name, plus a Bundle of parameters where needed. An implementation
 * only needs the two abstract calls to support every helper.
 */
package be.obravia.kpng.visualvoicemail.core.analytics

import android.os.Bundle
import androidx.core.os.bundleOf
import co.selrania.android.serviceprovider.core.IService

interface Analytics : IService {
    fun trackScreen(name: String)
    /**
     * The null default sits on the interface, so helpers such as trackBtnPressRoaming send events
     * with no parameters.
     */
    fun trackEvent(name: String, params: Bundle? = null)

    /**
     * Each screen helper sends only its fixed name, for example "screen_registration", with no
     * parameters.
     */
    fun trackScreenRegistration() = trackScreen("screen_registration")
    fun trackScreenMessagesAll() = trackScreen("screen_messages_all")
    fun trackScreenMessagesNew() = trackScreen("screen_messages_new")
    fun trackScreenMessagesEdit() = trackScreen("screen_messages_edit")
    fun trackScreenDetail() = trackScreen("screen_detail")
    fun trackScreenSettings() = trackScreen("screen_settings")
    fun trackScreenSettingsAbout() = trackScreen("screen_settings_about")
    fun trackScreenSettingsChangePassword() = trackScreen("screen_settings_changepassword")
    fun trackScreenSettingsGreetings() = trackScreen("screen_settings_greetings")
    fun trackScreenSettingsTerms() = trackScreen("screen_settings_terms")

    /**
     * The IMSI is put into the Bundle as a Long under the key "imsi".
     */
    fun trackWrongCustomer(imsi: Long) =
        trackEvent("wrong_customer", bundleOf(
            "imsi" to imsi
        ))

    fun trackBtnPressRoaming() = trackEvent("action_btn_press_roaming")
    fun trackBtnPressPlay() = trackEvent("action_btn_press_play")
    fun trackToggleOnOff(value: Boolean) =
        trackEvent("action_toggle_on_off", bundleOf(
            "value" to value
        ))

    fun trackToggleAutoDownload(value: Boolean) =
        trackEvent("action_toggle_auto_download", bundleOf(
            "value" to value
        ))

    /**
     * Both this helper and trackChangeNotificationSound send "success" as true, unlike
     * trackChangeGreeting, which passes the caller's value.
     */
    fun trackChangePassword()
        = trackEvent("action_change_password", bundleOf(
            "success" to true
        ))

    fun trackChangeNotificationSound()
        = trackEvent("action_change_notification_sound", bundleOf(
            "success" to true
        ))

    fun trackChangeGreeting(success: Boolean)
        = trackEvent("action_change_greeting", bundleOf(
            "success" to success
        ))

    /**
     * Overload resolution picks the event by argument type: trackError(5) logs "sms_error" with
     * code 5, while trackError("x") logs "other_error" with name "x".
     */
    fun trackError(code: Int)
        = trackEvent("sms_error", bundleOf(
            "code" to code
        ))

    fun trackError(name: String)
        = trackEvent("other_error", bundleOf(
            "name" to name
        ))
}
