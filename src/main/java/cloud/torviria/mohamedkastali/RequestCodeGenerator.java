package cloud.torviria.mohamedkastali;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one on each call, so no two replace each other. */
public final class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int nextRequestCode() {
        // Starts at 1 and is shared by all callers in the process. Past Integer.MAX_VALUE it wraps
        // to negative codes.
        return lastCode.incrementAndGet();
    }
}
