/*
 * Empty interface with no members; PhoneCallOverlay implements it.
 */
package app.phonecall.overlay;

public interface CallOverlayMarker {
}
