/**
 * Calls setOverlay, waits 200 ms, then calls clearOverlay with the same value: -6 in mode 1, -7 in mode 2.
 */
public final class FlashTask implements Runnable {
private int mode;

public FlashTask(int mode) {
this.mode = mode;
}

public final void run() {
GameCanvas2 game = GameConfig.game;
if (mode == 1) {
game.setOverlay(-6);
try { Thread.sleep(200L); } catch(InterruptedException _ex) { _ex.printStackTrace(); }
game.clearOverlay(-6);
} else if (mode == 2) {
game.setOverlay(-7);
try { Thread.sleep(200L); } catch(InterruptedException _ex) { _ex.printStackTrace(); }
game.clearOverlay(-7);
}
}
}
