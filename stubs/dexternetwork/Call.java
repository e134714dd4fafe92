// Stand-in for the dexternetwork call-inspection library (not served): one named call and its start time, kept locally.
package dexternetwork;

public class Call {
    private final String mName;
    private final long mStartMs = System.currentTimeMillis();

    public Call(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public long getElapsedMs() {
        return System.currentTimeMillis() - mStartMs;
    }
}
