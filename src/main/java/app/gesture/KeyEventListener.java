/*
 * Callback that receives gesture key actions tagged DOWN or UP, and gesture-enable changes.
 */
package app.gesture;

public interface KeyEventListener {
    void onGestureKey(String type, int keyCode);
    void onGestureEnabledChange(boolean enable);
}
