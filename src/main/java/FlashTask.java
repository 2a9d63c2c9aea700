/**
 * Calls pressKey, waits 200 ms, then calls releaseKey with the same value: -6 in mode 1, -7 in mode 2.
 */
public final class FlashTask implements Runnable {
private int mode;

public FlashTask(int mode) {
this.mode = mode;
}

public final void run() {
GameCanvas canvas = GameConfig.canvas;
if (mode == 1) {
canvas.pressKey(-6);
try { Thread.sleep(200L); } catch(InterruptedException e) { e.printStackTrace(); }
canvas.releaseKey(-6);
} else if (mode == 2) {
canvas.pressKey(-7);
try { Thread.sleep(200L); } catch(InterruptedException e) { e.printStackTrace(); }
canvas.releaseKey(-7);
}
}
}
