/*
 * Volume control used by gesture handling: read, set, mute, unmute and save levels.
 */
package app.gesture;

public interface AudioController {
    float getVolume();
    void mute();
    void unmute();
    float getMaxVolume();
    void setSavedVolume(float oldVolume);
    void setVolume(float volume);
}
