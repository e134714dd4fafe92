/*
 * Callback for an AMR voicemail download, given the voicemail and a success flag.
 */
package be.obravia.kpng.visualvoicemail.data.api;

import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;

public interface AmrDownloadListener {
    void onAmrDownload(VoiceMail voiceMail, Boolean success);
}
