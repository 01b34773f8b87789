/*
 * Slider widget combining a SeekBar with decrement and increment buttons, mapping integer progress
 * to a float as minValue + progress * step. Holding a button steps once after 300 ms and then
 * every 100 ms, and releasing it applies one more step. SeekBar changes pass a jump filter that
 * reverts any move larger than jumpThreshold away from lastProgress, and accepted drag updates
 * reach the value listener at most once per 30 ms. setRange has to run before values are read or
 * set, since it fixes the mapping and the SeekBar maximum.
 */
package com.melrerex.svs.views;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.melrerex.svs.MenuManager;
import com.melrerex.svs.R;

import analytics.AnalyticsTracker;

import app.common.AnalyticsHub;
import app.common.AppConstants;

public class FilterSlider extends LinearLayout implements View.OnTouchListener {

    ImageButton decButton;
    ImageButton incButton;
    SeekBar slider;

    float minValue;
    float maxValue;
    float step;

    public FilterSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    public interface OnValueChangeListener {
        public void onValueChanged(float value, boolean fromUser);
    }
    
    public interface OnValueUpListener {
        public void onValueUp();
    }

    /**
     * Set from the pressed button's tag on touch down (-1 to decrement, +1 to increment);
     * applyStep moves progress by this amount.
     */
    int stepDirection = 0;

    private void applyStep() {
        slider.incrementProgressBy(stepDirection);
        notifyValue(true);
    }

    OnValueChangeListener valueChangeListener = null;
    private OnValueUpListener valueUpListener = null;

    /**
     * The flag is passed as fromUser to the listener; drag updates pass false when they fall
     * inside the 200 ms window in onProgressChanged. sliderValueSentOnce is set only when a
     * listener exists.
     */
    private void notifyValue(boolean final_) {
        if (valueChangeListener != null) {
            // Example: min 20, step 0.5 and progress 10 give 25.0.
            float value = minValue + slider.getProgress() * step;
            Log.d("FilterSlider", "updateValue:" + value);
            valueChangeListener.onValueChanged(value, final_);
            sliderValueSentOnce = true;
        }
    }

    public float getValue() {
        return minValue + slider.getProgress() * step;
    }

    /**
     * Last progress accepted by the jump filter; it starts at 40 until setValue or an accepted
     * change replaces it.
     */
    private int lastProgress = 40;

    public void setRange(float minValue, float maxValue, float step) {
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.step = step;
        // The maximum is the step count, truncated to an int: a range of 20 to 80 with step 0.5
        // gives 120.
        slider.setMax((int)((maxValue - minValue) / (float)(step)));
    }

    private float lastTouchX = 0.0f;
    private long lastTouchTime = 0;
    /**
     * Largest progress change per event that the jump filter accepts; initViews and each drag move
     * recompute it.
     */
    private int jumpThreshold = 10;
    /**
     * True once a value has been sent in the current interaction; the drag handler only raises the
     * jump threshold to 100 after that.
     */
    private boolean sliderValueSentOnce = false;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release applies one final step, so a tap shorter than 300 ms still moves by
                // exactly one step, while a hold gets the repeated steps plus this one.
                applyStep();
                removeCallbacks(repeatRunnable);
                sliderValueSentOnce = false;
                // The analytics label depends on the hub's current screen name: SETTINGS logs a
                // brightness adjustment under Display, and any other screen logs the last saved
                // name.
                if (!AnalyticsHub.instance.getScreenName().equals("SETTINGS")) {
                    AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.adjustLabel, AppConstants.lastSavedName, null);
                } else{
                    AnalyticsTracker.logAction("Display", AppConstants.adjustLabel, AppConstants.brightnessLabel, null);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // The tag is -1 or +1 as set in initViews; the cast needs an Integer tag.
                stepDirection = (int) v.getTag();
                // Pending repeats are removed before a new one is scheduled, so a second press
                // does not start a second repeat chain.
                removeCallbacks(repeatRunnable);
                postDelayed(repeatRunnable, 300l);
        }


        return false;
    }

    // Repeats the step while a step button is held down
    Runnable repeatRunnable = new Runnable() {

        @Override
        public void run() {
            applyStep();
            // Reschedules itself every 100 ms until removeCallbacks runs on release or cancel.
            postDelayed(repeatRunnable, 100);
        }
    };

    protected void initViews(Context context, AttributeSet attrs) {
        inflate(context, R.layout.filter_slider, this);
        decButton = (ImageButton) findViewById(R.id.slider_dec);
        incButton = (ImageButton) findViewById(R.id.slider_inc);
        slider = (SeekBar) findViewById(R.id.slider_bar);
        slider.setOnSeekBarChangeListener(seekBarListener);
        // Selected menu id 9 gets a tight initial threshold of 2; any other menu gets 10.
        if(MenuManager.getInstance().getSelectedId() != 9)
            jumpThreshold = 10;
        else
            jumpThreshold = 2;
        slider.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_MOVE){

                    // a fast drag allows large jumps of the progress
                    float res = (event.getX() - lastTouchX);
                    // Speed is pixels per millisecond since the last move. Above 0.6, once a value
                    // has been sent, the threshold rises to 100 so fast drags can jump. Otherwise
                    // it is one sixth of the step count (120 steps give 20), or 2 for menu 9.
                    float speed = (res<0?0-res:res);
                    speed /= (System.currentTimeMillis() - lastTouchTime);
                    if(speed>0.6&&sliderValueSentOnce){
                        jumpThreshold = 100;
                    }else if(MenuManager.getInstance().getSelectedId() != 9)
                        jumpThreshold = (int) (Math.abs((maxValue - minValue) / step ) / 6);
                    else 
                        jumpThreshold = 2;
                    
                    lastTouchX = event.getX();
                    lastTouchTime = System.currentTimeMillis();
                }
                
                if(event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL){
                    // Sets the global calibrationStep flag, which lets later drag updates through
                    // the 200 ms window in onProgressChanged as final sends.
                    AppConstants.calibrationStep = true;
                    sliderValueSentOnce = true;
                    // For menu ids 5 and 9 the up listener fires 220 ms after release, posted on
                    // the SeekBar.
                    if(MenuManager.getInstance().getSelectedId() == 5 || MenuManager.getInstance().getSelectedId() == 9)
                    	slider.postDelayed(new Runnable() {
    						
    						@Override
    						public void run() {
    			                if(valueUpListener !=null) valueUpListener.onValueUp();
    						}
    					}, 220);
                }
                
                // Returning false leaves the SeekBar's own touch handling in place.
                return false;
            }
        });
        // These tags are what onTouch reads as the step direction.
        decButton.setTag(-1);
        incButton.setTag(+1);
        decButton.setOnTouchListener(this);
        incButton.setOnTouchListener(this);
    }

    @Override
    public void setEnabled(boolean enabled) {
       // Only the children are toggled; super.setEnabled is not called, so this layout's own
       // enabled state stays as it was.
       incButton.setEnabled(enabled);
       decButton.setEnabled(enabled);
       slider.setEnabled(enabled);
    };

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.valueChangeListener = listener;
    }
    
    public void setOnValueUpActionListener(OnValueUpListener l) {
        this.valueUpListener = l;
    }

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {

            // progress jumps beyond the threshold are reverted
            if ((progress > (lastProgress + jumpThreshold)) || (progress < (lastProgress - jumpThreshold))) {
                seekBar.setProgress(lastProgress);

            }else{
            	
                lastProgress = progress;

                // Within 30 ms of the last update nothing is sent. After that, an update within
                // 200 ms of the previous one is marked not final unless calibrationStep is set.
                long nowTime = SystemClock.uptimeMillis();
                if (nowTime - lastValueTime < 30) {
                    return; // at most one update per 30 ms
                }
                boolean now_will_send = true;
                long lastAnalyticsTime = 200;
                if(nowTime - lastAnalyticsBluertoothTime > lastAnalyticsTime)
                    lastAnalyticsBluertoothTime = nowTime;
                else if(!AppConstants.calibrationStep)
                    now_will_send = false;
                else
                    lastAnalyticsBluertoothTime = nowTime;
                lastValueTime = nowTime;
 
                // Only user drags are forwarded; programmatic setProgress calls, including reverts
                // and setValue, are not.
                if(fromUser){
                    notifyValue(now_will_send);
                }
            }}

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Touch start and stop always send, bypassing the throttle, and restart the 30 ms
            // window.
            notifyValue(true);
            lastValueTime = SystemClock.uptimeMillis();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            notifyValue(true);
            lastValueTime = SystemClock.uptimeMillis();
        }
    };

    private long lastValueTime = 0;
    private long lastAnalyticsBluertoothTime = 0;


    public void setValue(float value) {
        // Values outside the range are ignored; for example, min 20, step 0.5 and value 25.2 round
        // to progress 10.
        if (!((value >= minValue) && (value <= maxValue))) return;
        int newValue = Math.round((value - minValue) / step);
        // lastProgress is set first so the jump filter accepts the new progress however far it
        // moves.
        lastProgress = newValue;
        slider.setProgress(newValue);
    }

}
