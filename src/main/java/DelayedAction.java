/**
 * Simulates a short press of a soft key on a background thread.
 *
 * <p>The key (-6 or -7) is pressed on {@link GameCanvas}, held for
 * 200ms and then released.</p>
 */
public final class DelayedAction
  implements Runnable
{
  /** The key to press: 1 for key -6, 2 for key -7. */
  private int mode;

  /**
   * Creates a new delayed action.
   *
   * @param action the action type: 1 = key -6, 2 = key -7
   */
  public DelayedAction(int action)
  {
    // Mode 1 presses key -6 and mode 2 presses key -7; any other value makes run do nothing.
    this.mode = action;
  }

  /**
   * Presses the selected key, sleeps for 200ms, then releases it.
   */
  public final void run()
  {
    // The canvas is read from GameConfig.canvas each time run starts.
    GameCanvas canvas = GameConfig.canvas;
    if (this.mode == 1)
    {
      canvas.pressKey(-6);
      try
      {
        // The sleep holds the key down for 200 ms on this thread; if it is interrupted, the trace
        // is printed and the key is still released.
        Thread.sleep(200L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      canvas.releaseKey(-6);
      // Returning here keeps the mode 2 branch from being checked.
      return;
    }
    if (this.mode == 2)
    {
      canvas.pressKey(-7);
      try
      {
        Thread.sleep(200L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      canvas.releaseKey(-7);
    }
  }
}
