/*
 * Runs a background job that downloads all voicemail messages only when the Scheduler says a sync
 * is due, then reports the outcome back to the Scheduler. onStartJob checks the Scheduler, builds
 * a DownloadAllMessages call with a finished listener, and passes it to ApiManager. It returns
 * true so the job stays open until the listener calls jobFinished.
 */
package be.obravia.kpng.visualvoicemail.manager

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger
import be.obravia.kpng.visualvoicemail.data.api.ApiManager
import be.obravia.kpng.visualvoicemail.data.api.calls.DownloadAllMessages
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService

class SyncService : JobService() {
    val TAG = "SyncService"
    /**
     * Returning false means a job stopped early is not rescheduled.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }

    override fun onStartJob(params: JobParameters): Boolean {
        val scheduler = Scheduler.getInstance(this)
        if (scheduler.hasToSyncVoicemails()) {
            DebugLogger.getInstance(this).log(TAG,"scheduler thinks it good to call download all messages")
            DebugLogger.getInstance(this).log(TAG,"Going to sync voicemails from scheduler")
            val apiManager = ApiManager.getInstance(this)
            val downloadAllMessages = DownloadAllMessages()
            downloadAllMessages.setFinishedListener(object : DownloadAllMessages.FinishedListener {
                // The Scheduler records each outcome. A success ends the job with no retry, while
                // a failure passes true so the dispatcher reschedules it.
                override fun onFinish(success: Boolean) {
                    if (success) {
                        scheduler.onDownloadMessagesSuccess()
                        jobFinished(params,false)
                    } else {
                        scheduler.onDownloadMessagesFailed()
                        jobFinished(params,true)
                    }
                    DebugLogger.getInstance(this@SyncService).log(TAG,"Download finished in scheduler, succeeded: $success")
                }
            })
            apiManager.makeCall(downloadAllMessages)
        } else {
            DebugLogger.getInstance(this).log(TAG,"Trying to sync voicemails from scheduler but sync not required.S")
            // False tells the dispatcher no work is pending, so jobFinished is never called on
            // this path.
            return false
        }
        // Work continues asynchronously until the download reports back
        return true
    }

}
