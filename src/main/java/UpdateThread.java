/**
 * Calls CGame.canvas.render about every 40 ms until stopRequested is set; the flag is volatile so
 * the loop sees a stop set from another thread.
 */
public final class UpdateThread extends Thread {

    public volatile boolean stopRequested;

    public final void run() {
        while (!stopRequested) {
            CGame.canvas.render();
            try {
                Thread.sleep(40L);
            } catch (InterruptedException ex) {
            }
        }
    }
}
