package be.obravia.kpng.visualvoicemail.data.database.repos;

/**
 * Told by VoiceMailRepo.fireUpdateListeners when the stored voice mails changed.
 */
public interface VoiceMailsUpdatedListener {
    void voiceMailsUpdated();
}
