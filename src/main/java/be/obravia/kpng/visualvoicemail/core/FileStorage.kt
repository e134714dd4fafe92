/*
 * Keeps one shared SimpleFileStore and passes file lookups, existence checks and saves straight to
 * it; call init with a Context before any other method.
 */
package be.obravia.kpng.visualvoicemail.core

import android.content.Context
import be.obravia.kpng.visualvoicemail.data.storage.SimpleFileStore
import java.io.File

object FileStorage {
    /**
     * Reading this before init throws UninitializedPropertyAccessException; calling init again
     * replaces the store.
     */
    lateinit var storage: SimpleFileStore

    @JvmStatic
    fun init(context: Context) {
        storage = SimpleFileStore(context)
    }

    @JvmStatic
    fun getFile(filename: String): File {
        return storage.getFile(filename)
    }

    @JvmStatic
    fun contains(filename: String): Boolean {
        return storage.contains(filename)
    }

    @JvmStatic
    fun save(filename: String, data: ByteArray): Boolean {
        return storage.save(filename, data)
    }
}
