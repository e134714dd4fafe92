// Stand-in for Firebase JobDispatcher's JobParameters: one run of a job, handed to its JobService.
package com.firebase.jobdispatcher;

public abstract class JobParameters {

    /** Ends this run; the driver unbinds the service and retries it when asked to. */
    abstract void finished(boolean needsReschedule);
}
