package co.selrania.android.serviceprovider.core.logging

import android.util.Log
import co.selrania.android.serviceprovider.core.IService

/**
 * Writes to the Android log. The tag is a String, or the simple class name of the object passed.
 */
open class LoggingService : IService {

    open fun log(tag: Any, message: String) {
        Log.d(tagOf(tag), message)
    }

    open fun log(tag: Any, error: Throwable) {
        Log.e(tagOf(tag), error.message, error)
    }

    private fun tagOf(tag: Any): String = tag as? String ?: tag.javaClass.simpleName
}
