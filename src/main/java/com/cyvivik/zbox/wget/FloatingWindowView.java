/*
 * Shows a draggable prompt icon with a mute badge, a volume ring and an arc area, all inflated
 * from one layout, and changes their images and visibility as outside code reports volume steps,
 * media keys, arc slides and call state. onVolumeChanged, onMediaKeyChanged, showArrow and
 * refreshPrompt stamp a last-event time, unless they return early, and start a Timer that ticks
 * until that time is old enough. The timer then posts its reset through the handler, so view
 * changes run on the handler's thread. promptParams is set on the first window focus and
 * onVolumeChanged uses mvDealer unchecked, so both must happen first.
 */
package com.cyvivik.zbox.wget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.util.ViewUtil;
import app.navi.ui.ConfigManager;
import app.gesture.AudioController;
import app.gesture.GestureManager;
import app.phonecall.overlay.PhoneCallOverlay;
import app.elnetra.PromptWindow;

import com.cyvivik.zbox2.R;

import java.util.Timer;
import java.util.TimerTask;

/** 
* @Description  显示手势提示及音量旋钮悬浮窗的布局
 */ 
public class FloatingWindowView extends LinearLayout {
	/** 远光灯弧形，音量滚轮，手势提示图片父布局，手势提示图片，静音图标 */
	private ArrowAreaView arrowArea;
	private RingVolumeView ringVolume;
	private FrameLayout promptLayout;
	private ImageView promptImage;
	private ImageView muteImage;
	//是否在手势状态(true手势状态,false旋钮状态)
	private boolean canUseGestureAndKnob = false;
	//远光灯区域和音量滚轮当前是否可以弹出
	private boolean arrowReady = true;
	/** 手势提示图标是否隐藏 */
	private boolean promptHidden = false;

	/** 
	* @Description 手势提示图片的布局参数
	*/  
	private FrameLayout.LayoutParams imageParams;
	/**
	 * Read from promptLayout's own layout params on the first window focus, then reused by
	 * dragging and setPromptMargins, which write its margins and set it back; before that focus it
	 * is null.
	 */
	private RelativeLayout.LayoutParams promptParams;
	/** 
	* @Description 本次触摸是否算作点击（未拖动）
	*/  
	private boolean clickValid = true;
	/** 
	* @Description true电话处于在响铃阶段，false没有响铃
	*/  
	private boolean phoneRingOn= false;
	/** 
	* @Description true电话处于在通话状态，false没有电话
	*/  
	private boolean phoneCallOn =false;

	/** 音量控制 */
	private AudioController mvDealer;
	/** 
	 * @Description  竖屏时状态栏高度偏移
	*/
	private int verticalOffset=0;

	/** 主线程消息处理 */
	private Handler handler=new Handler();
	/**
	 * Raw screen position of the last handled event: set on DOWN and again after each MOVE, so dx
	 * and dy below are deltas since the previous event.
	 */
	private int downRawX;
	private int downRawY;
	private float downX;
	private float downY;
	private float moveDistX;
	private float moveDistY;
	/** 手势悬浮点击及拖动监听 */
	private OnTouchListener touchListener=new OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				clickValid = true;
				downRawX = (int) event.getRawX();
				downRawY = (int) event.getRawY();
				downX = event.getX();
				downY = event.getY();
				moveDistX = 0;
				moveDistY = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				int dx = (int) event.getRawX() - downRawX;
				int dy = (int) event.getRawY() - downRawY;

				// The sums only grow, so once either reaches 10 the touch stays a drag until the
				// next DOWN. Example: three MOVE events each 4 px from downX add up to 12, so
				// clickValid turns false.
				moveDistX += Math.abs(event.getX() - downX);
				moveDistY += Math.abs(event.getY() - downY);
				clickValid = moveDistX >= 10 || moveDistY >= 10 ? false : true;

				// The new position is the current one plus the delta; right and bottom margins are
				// what is left of the parent size after the icon, with verticalOffset also taken
				// from the bottom margin.
				int lwLeft = promptLayout.getLeft() + dx;
				int lwTop = promptLayout.getTop() + dy;

				int lwBottom = getHeight() - lwTop - v.getHeight()-verticalOffset;
				int lwRight = getWidth() - lwLeft - v.getWidth();

				// Each clamp pins one edge at 0 and recomputes the opposite margin. Example:
				// parent width 800, icon width 100 and lwLeft -20 give left 0 and right 700.
				if (lwLeft < 0) {
					lwLeft = 0;
					lwRight = getWidth() - v.getWidth();
				}

				if (lwTop < 0) {
					lwTop = 0;
					lwBottom = getHeight() - v.getHeight()-verticalOffset;
				}

				if (lwRight < 0) {
					lwRight = 0;
					lwLeft = getWidth() - v.getWidth();
				}

				if (lwBottom < 0) {
					lwBottom = 0;
					lwTop = getHeight() - v.getHeight()-verticalOffset;
				}

				promptParams.leftMargin = lwLeft;
				promptParams.topMargin = lwTop;
				promptParams.bottomMargin = lwBottom;
				promptParams.rightMargin = lwRight;
				v.setLayoutParams(promptParams);
				downRawX = (int) event.getRawX();
				downRawY = (int) event.getRawY();
				v.postInvalidate();
				break;
			case MotionEvent.ACTION_UP:
				int location[] = new int[2];
				v.getLocationOnScreen(location);
				PromptWindow.getInstance().setPosition(location[0],location[1]);
				updateMuteIcon();
				if (!clickValid) {
					break;
				}
				if (canUseGestureAndKnob) {
					canUseGestureAndKnob = false;
				} else {
					canUseGestureAndKnob = true;
				}
				updatePromptImage();
				// While ringing, the new mode is also passed to GestureManager.setPhoneCallShown
				// and its inverse to the overlay's knob visibility.
				if (phoneRingOn) {
					GestureManager.getInstance().setPhoneCallShown(canUseGestureAndKnob);
					PhoneCallOverlay.getInstance().setKnobVisible(!canUseGestureAndKnob);
				}
				GestureManager.getInstance().setGestureEnabled(canUseGestureAndKnob);
				break;
			default:
				break;
			}

			return true;
		}
	};

	public FloatingWindowView(Context context) {
		super(context);
		initViews();
	}

	public FloatingWindowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public FloatingWindowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	/** 
	* @Description  初始化view
	*/  
	private void initViews() {
		// Inflating with this view as root attaches the layout to it; the prompt's touch listener
		// is then attached or removed according to ConfigManager.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.view_floating_window, this);
		arrowArea = (ArrowAreaView) view.findViewById(R.id.aav_floating_window);//-----------远光灯显示区域
		ringVolume = (RingVolumeView) view.findViewById(R.id.rvv_floating_window);//-----旋钮区域
		promptLayout = (FrameLayout) view.findViewById(R.id.rl_prompt_floating_window);
		promptImage = (ImageView) view.findViewById(R.id.iv_main_prompt_floating_window);
		muteImage = (ImageView) view.findViewById(R.id.iv_prompt_mute_floating_window);
		updateTouchEnabled();
	}

	/** 
	* @Description  更新手势提示图片的状态
	*/  
	private void updatePromptImage() {
		// Picks the icon in order: during an active call the on or off gesture icon; otherwise the
		// knob icon when volume is 0, the only case that marks the overlay ready; otherwise the
		// transparent icon. With touch disabled, or mvDealer unset, the transparent icon is used.
		if(touchEnabled){
			if(GestureManager.getInstance().isCallActive()){
				if(canUseGestureAndKnob)
					promptImage.setImageResource(R.drawable.icon_gesture_true);
				else
					promptImage.setImageResource(R.drawable.icon_gesture_false);
				PhoneCallOverlay.getInstance().setReady(false);
				return;
			}
			if(mvDealer!=null) {
				if(mvDealer.getVolume()==0) {
					promptImage.setImageResource(R.drawable.icon_knob);
					PhoneCallOverlay.getInstance().setReady(true);
					return;
				}
			}	
			promptImage.setImageResource(R.drawable.ic_gesture_trans);
		}else{
			promptImage.setImageResource(R.drawable.ic_gesture_trans);
		}
		PhoneCallOverlay.getInstance().setReady(false);
	}

	public void setCanUseGestureAndKnob(boolean canUseGestureAndKnob) {
		this.canUseGestureAndKnob = canUseGestureAndKnob;
	}

	/**
	 * Each of these idle flags lets only one timer of its kind be started until that timer fires
	 * its reset and sets the flag back.
	 */
	private boolean arrowTimerIdle = true;
	/** 
	* @Description  300毫秒未再滑动，远光灯区域收回
	*/  
	private void scheduleArrowHide() {
		// Ticks every 300 ms starting at once, and waits until 300 ms have passed since
		// lastArrowTime. Example: showArrow at t=0 makes the first tick return, and the tick at
		// 300 hides the arc and re-arms arrowReady.
		if (!arrowTimerIdle)
			return;
		arrowTimerIdle = false;
		final Timer arrowTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if (System.currentTimeMillis()-lastArrowTime<300) {
					return;
				}
				arrowTimerIdle = true;
				handler.post(new Runnable() {
					public void run() {
						arrowArea.setVisibility(GONE);
						arrowReady = true;
						refreshPrompt(true);
					}
				});
				arrowTimer.cancel();
			}
		};
		arrowTimer.scheduleAtFixedRate(task, 0, 300);
	}

	private boolean mediaTimerIdle = true;
	/** 
	* @Description 700毫秒后恢复手势输入和手势提示图片
	*/  
	private void scheduleMediaReset() {
		// Polls every 7*1000/10 = 700 ms. Example: keys at t=0 and t=500 make the ticks at 0 and
		// 700 return (elapsed 0 and 200), and the tick at 1400 resets, so the reset lands between
		// 700 and 1400 ms after the last key.
		if (!mediaTimerIdle)
			return;
		mediaTimerIdle = false;
		final Timer mediaTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if (System.currentTimeMillis()-lastMediaTime<7*1000/10) {
					return;
				}
				mediaTimerIdle = true;
				handler.post(new Runnable() {
					public void run() {
						// Re-enables gesture input, replaces the key icon with the default one
						// through refreshPrompt(true), and clears the overlay's handled flag.
						GestureManager.getInstance().setAcceptingInput(true);
						refreshPrompt(true);
						PhoneCallOverlay.getInstance().setHandled(false);
					}
				});
				mediaTimer.cancel();
			}
		};
		mediaTimer.scheduleAtFixedRate(task, 0, 7*1000/10);
	}

	private boolean activityTimerIdle = true;
	/** 
	* @Description  10秒未控制自动消失图标
	*/  
	private void scheduleActivityHide() {
		// Polls every 10 s, so the prompt hides between 10 and 20 s after the last refreshPrompt.
		if (!activityTimerIdle)
			return;
		activityTimerIdle = false;
		final Timer activityTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if (System.currentTimeMillis()-lastActivityTime<10*1000) {
					return;
				}
				activityTimerIdle = true;
				handler.post(new Runnable() {
					public void run() {
						if(!PhoneCallOverlay.getInstance().isReady()) {
							promptLayout.setVisibility(GONE);
							promptHidden = true;
						}
						// On idle, an active call is marked inactive in GestureManager, and the
						// call UI is hidden unless the overlay has handled it.
						if(GestureManager.getInstance().isCallActive()) {
							GestureManager.getInstance().setCallActive(false);
							if(!PhoneCallOverlay.getInstance().isHandled())
								GestureManager.getInstance().setPhoneCallShown(false);
						}
					}
				});
				activityTimer.cancel();
			}
		};
		activityTimer.scheduleAtFixedRate(task, 0, 10*1000);
	}

	private boolean volumeTimerIdle = true;
	/** 
	* @Description  1s未调节音量，音量滚轮收回
	*/  
	private void scheduleVolumeHide() {
		// Same polling with a 1 s period, so the ring hides 1 to 2 s after the last volume step.
		if (!volumeTimerIdle)
			return;
		volumeTimerIdle = false;
		final Timer volumeTimer = new Timer();

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if (System.currentTimeMillis() - lastVolumeTime < 1*1000) {
					return;
				}
				volumeTimerIdle = true;
				handler.post(new Runnable() {
					public void run() {
						ringVolume.setVisibility(INVISIBLE);
						arrowReady = true;
						// With GestureManager.enabled, the first onVolumeChanged after the ring
						// hides is swallowed.
						if(GestureManager.enabled) {
							skipNextVolume = true;
						}
						GestureManager.getInstance().setAcceptingInput(true);
						if(!phoneCallOn)
							GestureManager.getInstance().setPhoneFlags(true,true);
						PhoneCallOverlay.getInstance().setHandled(false);
						refreshPrompt(true);
					}
				});
				volumeTimer.cancel();
			}
		};
		volumeTimer.scheduleAtFixedRate(task, 0, 1*1000);
	}

	private boolean touchEnabled = true;
	/**
	 * Runs at init and on every focus gain, so a change in ConfigManager.isAppInGestureShow takes
	 * effect at the next focus; touchEnabled false also makes updatePromptImage show only the
	 * transparent icon.
	 */
	private void updateTouchEnabled(){
		if(ConfigManager.isAppInGestureShow()){
			promptLayout.setOnTouchListener(touchListener);
			touchEnabled = true;
		}else{
			touchEnabled = false;
			promptLayout.setOnTouchListener(null);
			promptLayout.setClickable(false);
		}
	}
	
	/**
	 * Sizes the prompt image from the GestureManager constants times ConfigManager.getScale,
	 * truncated by the int cast, for example 75 at scale 1.5 gives 112; it runs on every
	 * refreshPrompt, so a scale change applies at the next refresh.
	 */
	private void updateLayoutSize() {
		imageParams = (FrameLayout.LayoutParams)promptImage.getLayoutParams();
		imageParams.width=(int) (GestureManager.PROMPT_WIDTH*ConfigManager.getScale());
		imageParams.height=(int) (GestureManager.PROMPT_HEIGHT*ConfigManager.getScale());
		promptImage.setLayoutParams(imageParams);			
	}
	
	public void updateMuteIcon() {
		if(mvDealer!=null&&muteImage!=null) {
			if(mvDealer.getVolume()==0)
				muteImage.setVisibility(VISIBLE);
			else
				muteImage.setVisibility(GONE);
		}
	}

	private boolean skipNextVolume = true;
	private boolean muteRequested = false;
	/** 
	* @Description 设置静音状态，下次调节音量时恢复静音前的音量
	*/  
	public void setMute(boolean muted){
		muteRequested = muted ;
	}
	
	public void setMuteVisible(int value) {
		muteImage.setVisibility(value);
	}
	private long lastVolumeTime = 0;
	/** 
	* @Description  音量调节时更新手势提示图片和音量滚轮
	*/  
	public void onVolumeChanged(final float direction, final int levelNum) {
		// A skipped call returns before any image, ring or timer update, and clears the flag so
		// the next one goes through.
		if (skipNextVolume&&GestureManager.enabled) {
			skipNextVolume = false;
			return;
		}
		// direction: -1 lowers and 1 raises. Any other value updates the wheel
		// without changing the icon, and it is passed on to updateValue as is.
		if (direction == -1) {
			// Lowering while muted sets the volume to mvDealer.getMaxVolume() and shows the lower
			// icon rather than the mute icon.
			if(muteRequested){ //静音
				setMuteVisible(View.GONE);
				mvDealer.setVolume(mvDealer.getMaxVolume());
				setPromptImageRes(R.drawable.icon_sound_less);
			} else {
				if (mvDealer.getVolume() == 0) {
					setPromptImageRes(R.drawable.icon_mute_yellow);
				} else {
					setPromptImageRes(R.drawable.icon_sound_less);
				}
			}

			refreshPrompt(false);

		} else if (direction == 1){ //音量加
			setMuteVisible(View.GONE);
			setPromptImageRes(R.drawable.icon_sound_plus);
			refreshPrompt(false);
		}
		
		// The listener is replaced on every call; dragging the ring writes each new value straight
		// to mvDealer.
		ringVolume.setOnValueChange(new RingVolumeView.ValueChangeListener() {

			@Override
			public void onValueChanged(float newValue) {
				//实时更新音量
				mvDealer.setVolume(newValue);
			}

		});

		// Muted: the ring starts from the maximum volume, the flag is cleared here and in
		// GestureManager, and mvDealer.unmute runs after the ring update.
		if (muteRequested) { //恢复静音前的音量
			ringVolume.updateValue(mvDealer.getMaxVolume(), direction, levelNum);
			muteRequested = false;
			GestureManager.getInstance().setMuted(muteRequested);
			mvDealer.unmute();
		} else { 
			ringVolume.updateValue(mvDealer.getVolume(), direction, levelNum);
		}
		
		RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		para.width= GestureManager.RING_WIDTH;
		para.height=GestureManager.RING_HEIGHT;
		para.addRule(RelativeLayout.CENTER_IN_PARENT);
		ringVolume.setLayoutParams(para);
		
		// Outside a call, phone flags are switched off while the ring shows; scheduleVolumeHide
		// switches them back on.
		if(!phoneCallOn) {
			GestureManager.getInstance().setPhoneFlags(false, false);
		}
		
		// Only the first step of a burst shows the ring and blocks gesture input; later steps just
		// update it until the hide timer re-arms arrowReady.
		if (arrowReady) {
			ringVolume.setVisibility(VISIBLE);
			arrowReady = false;
			GestureManager.getInstance().setAcceptingInput(false);
		}
		// Every call within 1 s pushes the wheel hide further out. The time is set before the
		// timer starts, since its first tick runs at once on the timer's thread.
		lastVolumeTime = System.currentTimeMillis();
		scheduleVolumeHide();
	}

	private long lastMediaTime = 0;
	/**
	 * Codes without a case keep the current icon, and -1 recomputes the default one.
	 * refreshPrompt(false) then keeps the chosen icon while re-showing the prompt and restarting
	 * the idle hide, until scheduleMediaReset swaps it back.
	 */
	public void onMediaKeyChanged(int destGesKCode) {
		updateMuteIcon();
		Log.i("FloatingWindow","showMediaType destGesKCode:"+destGesKCode);
		switch (destGesKCode) {
		case 1500:
			promptImage.setImageResource(R.drawable.ic_siri);
			break;
		case 3:
			promptImage.setImageResource(R.drawable.ic_home);
			break;
		case 1505:
			promptImage.setImageResource(R.drawable.telphone);
			break;
		case 1504:
			promptImage.setImageResource(R.drawable.navi);
			break;
		case 1507:
			promptImage.setImageResource(R.drawable.music);
			break;

		case 85:
			promptImage.setImageResource(R.drawable.icon_play_or_pause_yellow);
			break;
		case 88:
			promptImage.setImageResource(R.drawable.ic_pre_media);
			break;
		case 87:
			promptImage.setImageResource(R.drawable.ic_next_media);
			break;
		case 1510:
			promptImage.setImageResource(R.drawable.icon_recover_yellow);
			break;
		case 1509:
			promptImage.setImageResource(R.drawable.icon_mute_yellow);
			break;
		case 5:
			promptImage.setImageResource(R.drawable.telphone);
			break;
		case 6:
			promptImage.setImageResource(R.drawable.telphone_endcall);
			break;
		case -1:
			updatePromptImage();
			break;
		default:
			break;
		}
		refreshPrompt(false);
		lastMediaTime=System.currentTimeMillis();
		scheduleMediaReset();
	}

	private long lastActivityTime = 0;

	public void setPhoneCallOn(boolean value) {
		this.phoneCallOn = value;
	}

	public void setPhoneRingOn(boolean value) {
		this.phoneRingOn = value;
	}

	public void setPromptImageRes(int value) {
		promptImage.setImageResource(value);
	}

	/**
	 * Writes promptParams, which is only set on the first window focus, so calls need that focus
	 * to have happened; the top margin is reduced by verticalOffset.
	 */
	public void setPromptMargins(int l, int t, int r, int b) {
		if (promptLayout != null) {
			promptParams.leftMargin = l;
			promptParams.rightMargin = r;
			promptParams.topMargin = t-verticalOffset;
			promptParams.bottomMargin = b;
			promptLayout.setLayoutParams(promptParams);
			promptLayout.postInvalidate();
		}
	}

	private long lastArrowTime = 0;
	/**
	 * Ignored while arrowReady is false, that is while the ring or arc is up. getContext() is cast
	 * to Activity, so the view must be built from an Activity context.
	 */
	public void showArrow(String type) {
		if (!arrowReady)
			return;
		RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		para.width=LayoutParams.MATCH_PARENT;
		para.height=LayoutParams.MATCH_PARENT;
		para.addRule(RelativeLayout.CENTER_IN_PARENT);
		arrowArea.setLayoutParams(para);
		arrowArea.setAct((Activity) getContext());
		arrowArea.slide(type);
		arrowArea.setVisibility(VISIBLE);
		arrowReady = false;
		lastArrowTime = System.currentTimeMillis();
		scheduleArrowHide();
	}

	public void refreshPrompt(boolean changeImage) {
		// false keeps an icon the caller has just set; true recomputes the icon and the mute
		// badge.
		if (changeImage) {
			updateMuteIcon();
			updatePromptImage();
		}
		updateLayoutSize();
		if (promptHidden) {
			promptLayout.setVisibility(VISIBLE);
			promptHidden = false;
			// When a hidden prompt comes back during an active, unhandled, ringing call, the call
			// UI is shown again.
			if(GestureManager.getInstance().isCallActive()&&!PhoneCallOverlay.getInstance().isHandled()&&phoneRingOn)
				GestureManager.getInstance().setPhoneCallShown(true);
		}
		lastActivityTime = System.currentTimeMillis();
		scheduleActivityHide();
	}

	private boolean firstFocus = true;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && firstFocus) {
			firstFocus = false;
			// Places the prompt PROMPT_TOP from the top and PROMPT_MARGIN from the right edge.
			// Example: width 1080, prompt width 120 and margin 20 give left 940.
			promptParams = (RelativeLayout.LayoutParams) promptLayout.getLayoutParams();
			promptParams.topMargin = GestureManager.PROMPT_TOP;
			promptParams.leftMargin = getWidth() - promptLayout.getWidth() - GestureManager.PROMPT_MARGIN;
			promptLayout.setLayoutParams(promptParams);
		}
		if (hasFocus) {
			updateTouchEnabled();
		}
	}

	public void setMvDealer(AudioController mvDealer) {
		this.mvDealer = mvDealer;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
	}

	public void setVerticalScreen(boolean value) {
		verticalOffset = value?ViewUtil.getStatusBarHeight(getContext()):0;
	}


}
