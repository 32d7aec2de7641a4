/*
 * Marker interface with no members, implemented by the gesture manager.
 */
package app.gesture;

public interface GestureHost {
}
