// Stand-in for Crashlytics (not served): logged exceptions go to java.util.logging on this machine, nothing is sent.
package com.crashlytics.android;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Crashlytics {
    private static final Crashlytics INSTANCE = new Crashlytics();

    public final Core core = new Core();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static final class Core {
        public void logException(Throwable throwable) {
            Logger.getLogger("Crashlytics").log(Level.WARNING, "non-fatal", throwable);
        }
    }
}
