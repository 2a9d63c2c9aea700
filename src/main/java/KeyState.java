/*
 * Set by GameCanvas2 only while it dispatches a key to handleKey, so that mapKeyCode passes the
 * already normalized code through unchanged.
 */
public final class KeyState {
    public static boolean dispatching = false;
}
