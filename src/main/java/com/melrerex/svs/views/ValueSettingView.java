/*
 * Builds a stepped value control: a SeekBar between down and up buttons, a large value label, two
 * unit labels and an optional icon, all configured from styled attributes. Progress maps to a
 * value as progress * stepSize + minValue. Drags, button clicks, long-press repeats and setValue
 * all act through the seek bar's progress, and onProgressChanged turns that progress into the
 * value and lays out the label. The ValueChangeListener hears of changes only through
 * notifyValueChanged, which drops repeats of the last reported value. After a touch ends, a
 * delayed task logs an analytics action, and the label's width, spacing and gravity depend on
 * MenuManager's selected id, the screen width and the density.
 */
package com.melrerex.svs.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melrerex.svs.MenuManager;
import com.melrerex.svs.R;
import com.melrerex.svs.StyleableIds;

import analytics.AnalyticsTracker;

import app.common.AnalyticsHub;
import app.common.AppConstants;
import app.common.BitmapUtil;

/**
 * A SeekBar based view for adjusting a value, with step buttons.
 */
public class ValueSettingView extends LinearLayout implements SeekBar.OnSeekBarChangeListener, View.OnClickListener,
		View.OnLongClickListener, View.OnTouchListener {

	/**
	 * onValueChanged receives each distinct value passed through notifyValueChanged. onEditEnd
	 * fires when a seek-bar touch lands close to the thumb.
	 */
	public interface ValueChangeListener {
		public void onEditEnd();

		public void onValueChanged(int value);
	}

	private ImageView upButton, downButton;
	private SeekBar seekBar;
	private TextView nameView, unitDownView, unitUpView;
	protected TextView valueView;
	private ImageView iconView;
	/**
	 * The range and step are read in init, which gives the seek bar (maxValue - minValue) /
	 * stepSize positions.
	 */
	protected int minValue = 0;
	protected int maxValue = 0;
	protected int stepSize = 1;
	protected int value = 0;
	protected int initialValue = 0;
	/**
	 * The value last passed to the listener. notifyValueChanged skips any value equal to it, and
	 * setValue sets it so a programmatic change is never reported.
	 */
	protected int lastNotifiedValue = 0;
	protected boolean keepUnitVisible = true;
	/**
	 * The length of the throttle window that scheduleRepeat uses for click reports.
	 */
	private int messageIntervalMs = 100;
	protected int repeatIntervalMs = 300;
	/**
	 * The last accepted progress, used as the reference for onProgressChanged's jump check. It
	 * starts at 40 until setInitProgress, setValue, a step or an accepted change replaces it.
	 */
	private int pendingProgress = 40;
	/**
	 * Set by onLongClick and cleared on the button's ACTION_UP. The repeat runnables only repost
	 * while it is set.
	 */
	private boolean longPressActive = false;
	protected ValueChangeListener valueChangeListener;
	private float lastTouchX = 0;
	/**
	 * Set whenever a value is reported, and cleared once scheduleValueReport has logged it. The
	 * fast-drag check in the touch listener also reads it.
	 */
	protected boolean valueChangedFlag = false;
	private long lastTouchTime = 0;
	private int maxJumpStep = 10;
	private int unusedCounter = 0;

	public ValueSettingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ValueSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr);
	}

	/**
	 * Reports the value every repeatIntervalMs and reposts itself until onStopTrackingTouch or a
	 * seek-bar touch release removes it.
	 */
	Runnable periodicUpdater = new Runnable() {
		public void run() {
			notifyValueChanged();
			repeatHandler.postDelayed(periodicUpdater, repeatIntervalMs);
		}
	};

	/**
	 * Steps up one position on each run. It reposts only while the button is pressed, the long
	 * press is active and the previous report differs from value. The check runs before this run's
	 * notify, so at the top of the range the step does nothing, value equals the last reported
	 * value, and the chain stops.
	 */
	Runnable repeatUpRunnable = new Runnable() {
		public void run() {
			Log.d("ValueSettingView", "longClickUpRunnable");
			stepProgress(1);
			if (upButton.isPressed() && longPressActive
					&& lastNotifiedValue != value) {
				repeatHandler.postDelayed(repeatUpRunnable, repeatIntervalMs);
			}
			notifyValueChanged();
		}
	};

	/**
	 * Throttles click reports with two message codes. what 2 is only a marker that the handler
	 * ignores, while what 1 reports later and queues a fresh marker. Example: clicks at 0, 30 and
	 * 60 ms report at once at 0 and once more at 130 ms with the latest value; the click at 60 ms
	 * adds nothing.
	 */
	private void scheduleRepeat() {
		if (!repeatHandler.hasMessages(1)) {
			if (!repeatHandler.hasMessages(2)) {
				notifyValueChanged();
				repeatHandler.sendMessageDelayed(
						repeatHandler.obtainMessage(2), messageIntervalMs);
			} else {
				repeatHandler.sendMessageDelayed(
						repeatHandler.obtainMessage(1), messageIntervalMs);
			}
		}
	}

	/**
	 * After 300 ms, logs one adjust action under the current screen name if a value was reported
	 * since the last log. It clears the flag, so two quick releases log only once.
	 */
	private void scheduleValueReport() {
		this.seekBar.postDelayed(new Runnable() {

			@Override
			public void run() {
				String actionName = AnalyticsHub.instance
						.getScreenName();
				// For these two screens the action label becomes Frequency, but the screen name is
				// still passed as the first argument.
				if (actionName.equals("RGC") || actionName.equals("LOW PASS"))
					actionName = "Frequency";

				if (valueChangedFlag) {
					AnalyticsTracker
							.logAction(AnalyticsHub.instance
									.getScreenName(), AppConstants.adjustLabel,
									actionName, null);
					valueChangedFlag = false;
				}

			}

		}, 300);
	}

	Runnable repeatDownRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d("ValueSettingView", "longClickDownRunnable");
			stepProgress(-1);

			// Uses the same stop rule as the up repeat: the chain ends at the bottom of the range
			// or when the button is released.
			if (downButton.isPressed() && longPressActive
					&& lastNotifiedValue != value) {
				repeatHandler.postDelayed(repeatDownRunnable, repeatIntervalMs);
			}
			notifyValueChanged();
		}
	};

	/**
	 * Built with the no-argument constructor, so it uses the looper of the thread that creates the
	 * view. what 2 messages exist only so that hasMessages can find them.
	 */
	private Handler repeatHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (message.what == 1) {
				notifyValueChanged();
				sendMessageDelayed(repeatHandler.obtainMessage(2),
						messageIntervalMs);
			}
		}
	};

	private void init(Context context, AttributeSet attrs, int defStyleAttr) {
		Log.d("ValueSettingView", "init");
		View.inflate(context, R.layout.value_setting_view, this);
		seekBar = (SeekBar) findViewById(R.id.seekbar_setting);
		downButton = (ImageView) findViewById(R.id.btn_setting_down);
		upButton = (ImageView) findViewById(R.id.btn_setting_up);

		// setup listeners
		downButton.setOnClickListener(this);
		upButton.setOnClickListener(this);
		downButton.setOnTouchListener(this);
		upButton.setOnTouchListener(this);

		downButton.setOnLongClickListener(this);
		upButton.setOnLongClickListener(this);

		// find other views
		unitDownView = (TextView) findViewById(R.id.textView_setting_unit_down);
		unitUpView = (TextView) findViewById(R.id.textView_setting_unit_up);
		valueView = (TextView) findViewById(R.id.textView_setting_value);
		nameView = (TextView) findViewById(R.id.textView_setting_name);
		iconView = (ImageView) findViewById(R.id.head_ico);

		// Attributes are read by index: 5 name, 1 initial value, 6 lower unit, 0 keepUnitVisible,
		// 7 upper unit, 3 max, 4 min, 8 step, 2 icon.
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				StyleableIds.ValueSettingView, defStyleAttr, 0);

		// set view name
		String name = a.getString(5);
		nameView.setText(name);

		// set initial value
		value = initialValue = a.getInteger(1, 0);
		valueView.setText("" + value);
		valueView.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
				"fonts/RobotoCondensed-Bold.ttf"));
		valueView.setLetterSpacing(-0.05f);

		// set underview unit
		unitDownView.setTypeface(Typeface.createFromAsset(getContext()
				.getAssets(), "fonts/Roboto-Thin.ttf"));
		String unitDownStr = a.getString(6);
		unitDownView.setText(unitDownStr);
		keepUnitVisible = a.getBoolean(0, true);

		// set upperview unit
		unitUpView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Thin.ttf"));
		if (a.hasValue(7)) {
			String unitUpStr = a.getString(7);
			unitUpView.setText(unitUpStr);
		}

		// init functionality rules
		maxValue = a.getInteger(3, 0);
		minValue = a.getInteger(4, 0);
		stepSize = a.getInteger(8, 1);
		// Integer division sets the number of positions: min 0, max 100 and step 5 give 20. Any
		// remainder is dropped, and stepSize must not be 0.
		seekBar.setMax((maxValue - minValue) / stepSize);
		seekBar.setOnSeekBarChangeListener(this);
		// The listener is already attached, so this call can run onProgressChanged and its jump
		// check.
		seekBar.setProgress((value - minValue) / stepSize);

		// Posted rather than called directly, so it runs after construction. updateValueTextStyle
		// does nothing while valueView is 30 px wide or less.
		seekBar.postDelayed(new Runnable() {

			@Override
			public void run() {
				updateValueTextStyle();

			}

		}, 0);

		seekBar.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// ranges of fewer than five steps move one step per 20px drag
					if (maxValue < 5 && maxValue > 0) {
						float delta = event.getX() - lastTouchX;

						// A drag of more than 20 px to the right splits the bar into maxValue
						// segments and adds one. For example, width 400 and max 4 give 100 px
						// segments, so x 250 yields progress 3. A drag to the left leaves out the
						// +1.
						if (delta > 20) {
							int progress = (int) (event.getX() / (seekBar
									.getWidth() / maxValue)) + 1;
							if (progress != seekBar.getProgress()) {
								seekBar.setProgress(progress);
								applyProgress(seekBar, progress);
								// Small-range moves are also forwarded to
								// RGCValueSettingView.instance, which must exist whenever such a
								// view is dragged.
								RGCValueSettingView.instance.onProgressChanged(
										seekBar, progress, true);
							}
							lastTouchX = event.getX();
						} else if (delta < -20) {
							int progress = (int) (event.getX() / (seekBar
									.getWidth() / maxValue));
							if (progress != seekBar.getProgress()) {
								seekBar.setProgress(progress);
								applyProgress(seekBar, progress);
								RGCValueSettingView.instance.onProgressChanged(
										seekBar, progress, true);
							}
							lastTouchX = event.getX();
						}

						updateValueTextStyle();
						// Consuming the move keeps the SeekBar's own drag handling out of small
						// ranges.
						return true;
					} else {
						// Speed is |dx| / dt in px per ms. Above 0.6, once a value has been
						// reported, jumps of up to 50 positions are allowed; otherwise the limit
						// is a sixth of the positions, so 60 positions allow 10.
						float delta = event.getX() - lastTouchX;
						if (delta < 0)
							delta = 0 - delta;
						float timeDelta = System.currentTimeMillis()
								- lastTouchTime;

						// fast drags may jump further per progress update
						if (delta / timeDelta > 0.6 && valueChangedFlag) {
							maxJumpStep = 50;
						} else {
							maxJumpStep = Math.abs((maxValue - minValue)
									/ stepSize)
									/ 6;
						}

						lastTouchX = event.getX();
						lastTouchTime = System.currentTimeMillis();
						// Returning false lets the SeekBar move the thumb itself, which reaches
						// onProgressChanged.
						return false;
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					// On release or cancel this stops periodic reporting, reports the final value
					// and queues the analytics log.
					repeatHandler.removeCallbacks(periodicUpdater);
					notifyValueChanged();
					scheduleValueReport();
				} else {
					// For small ranges periodicUpdater starts here, and the release or
					// onStopTrackingTouch removes it.
					if (maxValue < 5 && maxValue > 0) {
						repeatHandler.postDelayed(periodicUpdater,
								repeatIntervalMs);
					}
					lastTouchX = event.getX();
					// onEditEnd fires when the touch lies within 0.17 of the bar width from the
					// thumb's fraction. For example, progress 5 of 10 is 0.5, and a touch at 60%
					// differs by 0.1. There is no null check, so a listener must be set first.
					if (Math.abs((float) seekBar.getProgress() / seekBar.getMax()
							- (lastTouchX / (float) seekBar.getWidth())) < 0.17f) {
						valueChangeListener.onEditEnd();
					}
				}
				// Returning true keeps DOWN, UP and CANCEL away from the SeekBar's own touch
				// handling.
				return true;
			}
		});

		// If no icon attribute is given, the value is -1 and the icon is removed from layout with
		// GONE.
		int iconRes = a.getResourceId(2, -1);
		if (iconRes == -1) {
			iconView.setVisibility(View.GONE);
		} else
			iconView.setImageResource(iconRes);

		// Called only after every attribute has been read.
		a.recycle();
	}

	/**
	 * Used by the small-range drag path. It reads the progress back from the bar, which was just
	 * set to the same value, and toggles the lower unit without any label layout.
	 */
	private void applyProgress(SeekBar seekBar2, int progress) {
		pendingProgress = progress;
		value = seekBar2.getProgress() * stepSize + minValue;
		valueView.setText("" + value);
		if (value != initialValue && !keepUnitVisible) {
			unitDownView.setVisibility(View.GONE);
		} else
			unitDownView.setVisibility(View.VISIBLE);

	}

	/**
	 * Clamps the step to [0, max], so +1 at max 20 changes nothing. pendingProgress is updated
	 * before setProgress so that the jump check accepts the step.
	 */
	private void stepProgress(int delta) {
		int newProgress = seekBar.getProgress() + delta;
		if (newProgress > seekBar.getMax())
			newProgress = seekBar.getMax();
		else if (newProgress < 0) {
			newProgress = 0;
		}
		if (newProgress != seekBar.getProgress()) {
			pendingProgress = newProgress;
			seekBar.setProgress(newProgress);
		}
	}

	@Override
	public void onClick(View v) {
		Log.d("ValueSettingView", "onClick");
		if (v.equals(upButton))
			stepProgress(1);
		else
			stepProgress(-1);

		// Reports are throttled so rapid taps do not flood the listener.
		scheduleRepeat();
	}

	@Override
	public boolean onLongClick(View v) {
		Log.d("ValueSettingView", "onLongClick");
		longPressActive = true;
		if (v.equals(upButton))
			repeatHandler.post(repeatUpRunnable);
		else
			repeatHandler.post(repeatDownRunnable);
		// Returning false leaves the long press unconsumed, so the framework still delivers
		// onClick when the finger lifts.
		return false;
	}

	@Override
	public void onProgressChanged(SeekBar bar, int prog, boolean fromUser) {
		Log.d("ValueSettingView", "onProgressChanged:" + bar.getProgress());

		// jumps larger than maxJumpStep are reverted
		if (prog > pendingProgress + maxJumpStep
				|| prog < pendingProgress - maxJumpStep) {
			// Resetting to pendingProgress re-enters this method with a progress that passes the
			// check. For example, with pending 10 and a max jump of 10, a progress of 25 reverts
			// to 10.
			seekBar.setProgress(pendingProgress);
		} else {
			pendingProgress = prog;
			value = bar.getProgress() * stepSize + minValue;
			valueView.setText("" + value);

			// Layout runs only once valueView is wider than 30 px. Letter spacing tightens for
			// 10-19 and loosens for 40-49.
			if (valueView.getWidth() > 30) {
				valueView.setLetterSpacing(-0.07f);
				if (Math.abs(value) > 9 && Math.abs(value) < 20) {
					valueView.setLetterSpacing(-0.15f);
				} else if (Math.abs(value) > 39 && Math.abs(value) < 50) {
					valueView.setLetterSpacing(-0.06f);
				} else {
					valueView.setLetterSpacing(-0.07f);
				}

				// For ids other than 0, 2 and 6, the width is (height * 5 / 12 + 5) per character.
				// Under id 3, values of 20 and above whose last digit is 5 or 7 keep the CENTER
				// gravity set just below.
				if (MenuManager.getInstance().getSelectedId() != 0
						&& MenuManager.getInstance().getSelectedId() != 2
						&& MenuManager.getInstance().getSelectedId() != 6) {
					valueView.setWidth((valueView.getHeight() * 5 / 12 + 5)
							* valueView.getText().length());
					if (MenuManager.getInstance().getSelectedId() == 3) {
						// ratio scales offsets against a 720 px screen width, so a 1080 px screen
						// gives 1.5.
						float ratio = AnalyticsTracker.getScreenWidth() / 720f;
						valueView.setGravity(Gravity.CENTER);

						if (Math.abs(value) < 10) {
							unitUpView.setGravity(Gravity.CENTER);
							valueView.setGravity(Gravity.RIGHT);
						} else if (Math.abs(value) > 9 && Math.abs(value) < 20) {
							valueView.setWidth((valueView.getHeight() * 5 / 12 + 5)
									* valueView.getText().length() - (int) (ratio * 30));
							unitUpView.setGravity(Gravity.LEFT);
						} else if (Math.abs(value) > 19 && Math.abs(value) < 100
								&& !String.valueOf(Math.abs(value) % 10).contains("7")
								&& !String.valueOf(Math.abs(value) % 10).contains("5")) {
							valueView.setGravity(Gravity.RIGHT);
							unitUpView.setGravity(Gravity.LEFT);
						} else if (Math.abs(value) > 99
								&& !String.valueOf(Math.abs(value) % 10).contains("7")
								&& !String.valueOf(Math.abs(value) % 10).contains("5")) {
							valueView.setGravity(Gravity.RIGHT);
							unitUpView.setGravity(Gravity.LEFT);
						}
					}
				} else {
					float ratio = AnalyticsTracker.getScreenWidth() / 720f;
					// The per-character offset is 0 for id 6 and -5 by default. For id 2 it is 4 *
					// ratio, or -1 * ratio once |value| is above 99.
					int wOffsetToHeight = MenuManager.getInstance().getSelectedId() == 6 ? 0 : -5;

					if (MenuManager.getInstance().getSelectedId() == 2) {
						wOffsetToHeight = (int) (4 * ratio);
						if ((Math.abs(value) <= 29 || Math.abs(value) >= 99) && Math.abs(value) > 99) {
							wOffsetToHeight = (int) (-1 * ratio);
						}
					}
					if (MenuManager.getInstance().getSelectedId() == 0) {
						float density = BitmapUtil.getDensity(getContext());
						int baseOffset = (int) (-10 * ratio);

						if (Math.abs(value) == 0) {
							baseOffset = (int) (-6 * ratio);
						} else if (Math.abs(value) > 9 && Math.abs(value) < 20) {
							baseOffset = (int) (-18 * ratio);
						} else if (Math.abs(value) > 19 && Math.abs(value) < 40
								|| Math.abs(value) > 39 && Math.abs(value) < 61) {
							baseOffset = (int) (-7 * ratio);
						}

						// Density is clamped to 200..560 and scaled against 320. For example,
						// density 480, value 15 and ratio 1 give -18 * 1.5 = -27 px per character.
						if (density > 560) {
							density = 560;
						} else if (density < 200) {
							density = 200;
						}

						wOffsetToHeight = (int) (baseOffset * (density / 320f));
					}
					valueView.setWidth((valueView.getHeight() * 5 / 12 + wOffsetToHeight)
							* valueView.getText().length());
				}
			}

			// Under id 3 the lower unit is blanked or set to DEFAULT instead of hidden, so its
			// space stays reserved.
			if (value != initialValue && !keepUnitVisible) {
				if (MenuManager.getInstance().getSelectedId() == 3) {
					unitDownView.setText(" ");
				} else
					unitDownView.setVisibility(View.GONE);
			} else {
				if (MenuManager.getInstance().getSelectedId() == 3) {
					unitDownView.setText("DEFAULT");
				}
				unitDownView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		Log.d("ValueSettingView",
				"onStartTrackingTouch:" + seekBar.getProgress());
		repeatHandler.postDelayed(periodicUpdater, repeatIntervalMs);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Log.d("ValueSettingView",
				"onStopTrackingTouch:" + seekBar.getProgress());
		repeatHandler.removeCallbacks(periodicUpdater);
		// value is recomputed from the final progress, so the last report matches where the thumb
		// stopped.
		value = seekBar.getProgress() * stepSize + minValue;
		notifyValueChanged();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_UP matters here: it ends that button's repeat chain and queues the analytics
		// log. Returning false lets click and long-click detection go on.
		Log.e("ValueSettingView", "OnTouch");
		if (v.equals(downButton)) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				longPressActive = false;
				repeatHandler.removeCallbacks(repeatDownRunnable);
				scheduleValueReport();
			}
		} else if (v.equals(upButton)) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				longPressActive = false;
				repeatHandler.removeCallbacks(repeatUpRunnable);
				scheduleValueReport();
			}
		}
		return false;
	}

	/**
	 * Without a listener nothing is recorded, so lastNotifiedValue and valueChangedFlag stay as
	 * they were.
	 */
	protected void notifyValueChanged() {
		if (valueChangeListener != null) {
			if (lastNotifiedValue != value) {
				valueChangeListener.onValueChanged(value);
				lastNotifiedValue = this.value;
				valueChangedFlag = true;
			}

		}
	}

	/**
	 * Sets the reference for the jump check without moving the bar.
	 */
	public void setInitProgress(int progress) {
		this.pendingProgress = progress;
	}

	public void setOnValueChangeListener(ValueChangeListener listener) {
		valueChangeListener = listener;
	}

	public void setTextviewDownSize(int size) {
		this.unitDownView.setTextSize(size);
	}

	/**
	 * Marks the value as already reported, so the listener is not called for it. pendingProgress
	 * is set before setProgress so that the jump check passes. The value is not clamped, and with
	 * min 0 and step 5 a value of 12 maps to progress 2.
	 */
	public void setValue(int value) {
		this.value = value;
		int progress = (value - minValue) / stepSize;
		lastNotifiedValue = value;
		pendingProgress = progress;
		seekBar.setProgress(progress);
		if (maxValue < 5 && maxValue > 0) {
			RGCValueSettingView.instance.onProgressChanged(seekBar, progress,
					true);
		}
	}

	public void setWidgetEnable(boolean enabled) {
		seekBar.setEnabled(enabled);
		upButton.setEnabled(enabled);
		downButton.setEnabled(enabled);
	}

	/**
	 * Repeats the label layout from onProgressChanged with its own constants. It uses -0.05
	 * spacing for 40-49 and a default offset of -3. Under id 0 it has separate -7 and -8 base
	 * offsets for 20-39 and 40-60. The unit labels' text and visibility are left unchanged.
	 */
	public void updateValueTextStyle() {
		if (valueView.getWidth() > 30) {
			valueView.setLetterSpacing(-0.07f);
			if (Math.abs(value) > 9 && Math.abs(value) < 20) {
				valueView.setLetterSpacing(-0.15f);
			} else if (Math.abs(value) > 39 && Math.abs(value) < 50) {
				valueView.setLetterSpacing(-0.05f);
			} else {
				valueView.setLetterSpacing(-0.07f);
			}

			if (MenuManager.getInstance().getSelectedId() != 0
					&& MenuManager.getInstance().getSelectedId() != 2
					&& MenuManager.getInstance().getSelectedId() != 6) {
				valueView.setWidth((valueView.getHeight() * 5 / 12 + 5)
						* valueView.getText().length());
				if (MenuManager.getInstance().getSelectedId() == 3) {
					float ratio = AnalyticsTracker.getScreenWidth() / 720f;
					valueView.setGravity(Gravity.CENTER);

					if (Math.abs(value) < 10) {
						unitUpView.setGravity(Gravity.CENTER);
						valueView.setGravity(Gravity.RIGHT);
					} else if (Math.abs(value) > 9 && Math.abs(value) < 20) {
						valueView.setWidth((valueView.getHeight() * 5 / 12 + 5)
								* valueView.getText().length() - (int) (ratio * 30));
						unitUpView.setGravity(Gravity.LEFT);
					} else if (Math.abs(value) > 19 && Math.abs(value) < 100
							&& !String.valueOf(Math.abs(value) % 10).contains("7")
							&& !String.valueOf(Math.abs(value) % 10).contains("5")) {
						valueView.setGravity(Gravity.RIGHT);
						unitUpView.setGravity(Gravity.LEFT);
					} else if (Math.abs(value) > 99
							&& !String.valueOf(Math.abs(value) % 10).contains("7")
							&& !String.valueOf(Math.abs(value) % 10).contains("5")) {
						valueView.setGravity(Gravity.RIGHT);
						unitUpView.setGravity(Gravity.LEFT);
					}
				}
			} else {
				float ratio = AnalyticsTracker.getScreenWidth() / 720f;
				int wOffsetToHeight = MenuManager.getInstance().getSelectedId() == 6 ? 0 : -3;

				if (MenuManager.getInstance().getSelectedId() == 2) {
					wOffsetToHeight = (int) (4 * ratio);
					if ((Math.abs(value) <= 29 || Math.abs(value) >= 50) && Math.abs(value) > 99) {
						wOffsetToHeight = (int) (-1 * ratio);
					}
				}
				if (MenuManager.getInstance().getSelectedId() == 0) {
					float density = BitmapUtil.getDensity(getContext());
					int baseOffset = (int) (-10 * ratio);

					if (Math.abs(value) == 0) {
						baseOffset = (int) (-6 * ratio);
					} else if (Math.abs(value) > 9 && Math.abs(value) < 20) {
						baseOffset = (int) (-18 * ratio);
					} else if (Math.abs(value) > 19 && Math.abs(value) < 40) {
						baseOffset = (int) (-7 * ratio);
					} else if (Math.abs(value) > 39 && Math.abs(value) < 61) {
						baseOffset = (int) (-8 * ratio);
					}

					if (density > 560) {
						density = 560;
					} else if (density < 200) {
						density = 200;
					}

					wOffsetToHeight = (int) (baseOffset * (density / 320f));
				}
				valueView.setWidth((valueView.getHeight() * 5 / 12 + wOffsetToHeight)
						* valueView.getText().length());
			}
		}
	}

}
