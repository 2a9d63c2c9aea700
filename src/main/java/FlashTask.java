/**
 * Calls setOverlay, waits 200 ms, then calls clearOverlay with the same value: -6 in mode 1, -7 in mode 2.
 */
public final class FlashTask implements Runnable {
private int mode;

public FlashTask(int mode) {
this.mode = mode;
}

public final void run() {
GameCanvas game = GameConfig.midlet;
if (mode == 1) {
game.pressKey(-6);
try { Thread.sleep(200L); } catch(InterruptedException _ex) { _ex.printStackTrace(); }
game.releaseKey(-6);
} else if (mode == 2) {
game.pressKey(-7);
try { Thread.sleep(200L); } catch(InterruptedException _ex) { _ex.printStackTrace(); }
game.releaseKey(-7);
}
}
}
