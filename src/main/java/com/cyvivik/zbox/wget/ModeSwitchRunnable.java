/*
 * Applies one frame of ChangeModeView.setType on the view's handler. The row for the chosen mode
 * becomes fully opaque, and the other three all take the animated offset as their right margin.
 */
package com.cyvivik.zbox.wget;

class ModeSwitchRunnable implements Runnable {
    final ModeAnimationListener listener;
    final float offset;

    ModeSwitchRunnable(ModeAnimationListener listener, float offset) {
        this.listener = listener;
        this.offset = offset;
    }

    @Override
    public void run() {
        // listener.mode is the value passed to setType, and anything outside 1 to 4 falls to
        // default and changes nothing. Example: mode 2 with offset -37.8 sets layoutCl's alpha to
        // 1 and gives layoutCp, layoutAt and layoutAp a right margin of -37, because the cast
        // truncates toward zero.
        switch (listener.mode) {
            case 1:
                listener.changeModeView.layoutCp.setAlpha(1.0f);

                listener.changeModeView.setRightMargins(
                        listener.changeModeView.layoutCl,
                        listener.changeModeView.layoutAt,
                        listener.changeModeView.layoutAp,
                        (int) offset
                );
                break;
            case 2:
                listener.changeModeView.layoutCl.setAlpha(1.0f);

                listener.changeModeView.setRightMargins(
                        listener.changeModeView.layoutCp,
                        listener.changeModeView.layoutAt,
                        listener.changeModeView.layoutAp,
                        (int) offset
                );
                break;
            case 3:
                listener.changeModeView.layoutAt.setAlpha(1.0f);

                listener.changeModeView.setRightMargins(
                        listener.changeModeView.layoutCp,
                        listener.changeModeView.layoutCl,
                        listener.changeModeView.layoutAp,
                        (int) offset
                );
                break;
            case 4:
                listener.changeModeView.layoutAp.setAlpha(1.0f);

                listener.changeModeView.setRightMargins(
                        listener.changeModeView.layoutCp,
                        listener.changeModeView.layoutCl,
                        listener.changeModeView.layoutAt,
                        (int) offset
                );
                break;
                default:
                    break;

        }
    }
}
