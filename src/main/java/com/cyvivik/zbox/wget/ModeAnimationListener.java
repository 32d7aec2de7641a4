/*
 * Forwards each setType animation value to ChangeModeView's handler as a ModeSwitchRunnable
 * carrying this listener's mode; onFinish does nothing.
 */
package com.cyvivik.zbox.wget;

class ModeAnimationListener implements FloatAnimator.FloatListener{
    final int mode;
    final ChangeModeView changeModeView;
    ModeAnimationListener(ChangeModeView view, int mode){
        this.changeModeView = view;
        this.mode = mode;
    }

    @Override
    public void onUpdate(float value) {
        changeModeView.handler.post(new ModeSwitchRunnable(this, value));
    }

    @Override
    public void onFinish() {

    }
}
