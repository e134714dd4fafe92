package be.obravia.kpng.visualvoicemail.data.storage

import android.content.Context
import java.io.File

/**
 * Keeps the voicemail files in the app's private files folder; shareAs copies one into its
 * "sharing" folder under another name, for VoicemailFileProvider to serve.
 */
class SimpleFileStore(context: Context) {
    private val root: File = context.filesDir
    val sharingDir: File = File(root, SHARING_DIR)

    fun getFile(filename: String): File = File(root, filename)

    fun contains(filename: String): Boolean = getFile(filename).exists()

    fun save(filename: String, data: ByteArray): Boolean {
        return try {
            getFile(filename).writeBytes(data)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun shareAs(filename: String, shareName: String): File {
        sharingDir.mkdirs()
        return getFile(filename).copyTo(File(sharingDir, shareName), true)
    }

    companion object {
        const val SHARING_DIR = "sharing"
    }
}
