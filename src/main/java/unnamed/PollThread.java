package unnamed;

/**
 * Background thread that loops forever. Exceptions are swallowed so a single failure never stops
 * the loop.
 */
public class PollThread extends Thread
{
    // polls the shown screen, which flushes deferred repaints and animates; slows down while no
    // screen is shown or nothing changes
    public void run() {
        long delay = 100L;
        int idlePolls = 0;
        while (true) {
            try {
                Thread.sleep(delay);
                final BaseScreen screen = FormStyles.currentScreen;
                if (screen != null) {
                    if (screen.refreshIfChanged()) {
                        delay = 100L;
                        idlePolls = 0;
                    }
                    else if (++idlePolls > 10) {
                        delay = 500L;
                        idlePolls = 0;
                    }
                }
                else {
                    delay = 500L;
                }
            }
            catch (InterruptedException ex) {}
            catch (Exception ex2) {}
        }
    }
}
