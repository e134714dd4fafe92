package be.obravia.kpng.visualvoicemail.activity.util;

/**
 * Told by VoiceMailAdapter each time a row's selection box is ticked or cleared.
 */
public interface VoiceMailToggledListener {
	void onVoiceMailToggled();
}
