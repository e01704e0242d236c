package unnamed;

import android.os.SystemClock;

/** The SMS-code resend countdown (60 s), kept app-wide so a reopened screen resumes it. */
public class CountdownManager {
    private static final CountdownManager INSTANCE = new CountdownManager();
    private long endAt;

    public static CountdownManager getInstance() { return INSTANCE; }

    public void start() { endAt = SystemClock.elapsedRealtime() + 60_000; }

    /** Whole seconds left, 0 when no countdown runs. */
    public int getRemainingSeconds() {
        long left = endAt - SystemClock.elapsedRealtime();
        return left <= 0 ? 0 : (int) ((left + 999) / 1000);
    }
}
