// Stand-in for Firebase JobDispatcher's Job and Job.Builder: what to run, when, and how to retry.
package com.firebase.jobdispatcher;

public final class Job {
    Class<? extends JobService> service;
    String tag;
    // Kept for the caller's sake: this stand-in holds jobs in memory, so none outlives the process.
    int lifetime;
    Trigger trigger;
    int[] constraints = new int[0];
    RetryStrategy retryStrategy;

    boolean needs(int constraint) {
        for (int c : constraints) {
            if (c == constraint) {
                return true;
            }
        }
        return false;
    }

    public static final class Builder {
        private final Job mJob = new Job();

        public Builder setService(Class<? extends JobService> service) {
            mJob.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            mJob.tag = tag;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            mJob.lifetime = lifetime;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            mJob.trigger = trigger;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            mJob.constraints = constraints;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            mJob.retryStrategy = retryStrategy;
            return this;
        }

        public Job build() {
            return mJob;
        }
    }
}
