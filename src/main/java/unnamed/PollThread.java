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
        long n = 100L;
        int n2 = 0;
        while (true) {
            try {
                Thread.sleep(n);
                final BaseScreen screen = FormStyles.currentScreen;
                if (screen != null) {
                    if (screen.refreshIfChanged()) {
                        n = 100L;
                        n2 = 0;
                    }
                    else if (++n2 > 10) {
                        n = 500L;
                        n2 = 0;
                    }
                }
                else {
                    n = 500L;
                }
            }
            catch (InterruptedException ex) {}
            catch (Exception ex2) {}
        }
    }
}
