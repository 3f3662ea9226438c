/*
 * Sends one queued HTTP exchange at a time on a background thread that the constructor starts at
 * once. The thread polls every 50 ms. When a request is set, no send is running, and the static
 * pause flag is off or forceSend is set, it sends the request synchronously, hands it to the
 * response processor, records how long it took, and then clears it. stop ends the loop after the
 * current pass, and runningThreads counts the live loops across all instances.
 */
package unnamed;

import java.util.Hashtable;

public class TransportSender
        implements Runnable {
    private final String tag;
    public static boolean transportPaused = false;
    private HttpExchange pendingRequest;
    public volatile boolean stopped;
    public volatile boolean stopRequested;
    public boolean busy;
    public boolean forceSend;
    public boolean failed;
    public int lastResult;
    public Hashtable pending;
    public static volatile int runningThreads;
    public int maxRetries;
    public boolean enabled;
    public int sentCount;
    public static int byteCount;
    public static long lastTimestamp;
    public static long sendStartTime;

    public TransportSender() {
        this.tag = "{Footprint.Transport.Sender}";
        this.pendingRequest = null;
        this.stopped = false;
        this.stopRequested = false;
        this.busy = false;
        this.forceSend = false;
        this.failed = false;
        this.lastResult = -1;
        this.pending = new Hashtable();
        this.maxRetries = 6;
        this.enabled = true;
        this.sentCount = 0;
        byteCount = 0;
        this.stopRequested = false;
        // The thread starts only after every field is set, so run sees the initialised state.
        new Thread(this).start();
    }

    public void setPendingRequest(HttpExchange request) {
        this.stopped = false;
        // Replaces any request the thread has not yet picked up.
        this.pendingRequest = request;
    }

    public void stop() {
        this.stopped = true;
    }

    public void run() {
        runningThreads++;
        while (!this.stopped) {
            if (this.pendingRequest != null && (!transportPaused || this.forceSend) && !this.busy) {
                this.busy = true;
                sendStartTime = System.currentTimeMillis();
                this.lastResult = this.pendingRequest.send();
                // A request interrupted by stop, or a send returning 42, skips response processing
                // and timing.
                if (!this.stopped && this.lastResult != 42) {
                    MessageKinds.processResponse(this.pendingRequest);
                    MessageKinds.lastSendDuration = (short) (System.currentTimeMillis() - sendStartTime);
                }
                this.lastResult = -1;
                this.busy = false;
                this.pendingRequest = null;
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                // ignore
            }
            // stopRequested takes effect only after the sleep, so the loop ends at most one pass
            // later.
            if (this.stopRequested) {
                this.stopped = true;
            }
        }
        runningThreads--;
    }
}
