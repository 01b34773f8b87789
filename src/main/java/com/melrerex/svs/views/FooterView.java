/*
 * A slide-up footer panel that resets, explains or saves settings for whichever menu screen
 * MenuManager reports as selected. Tapping the baseboard toggles the panel, and showPanel calls
 * updateResetState, which maps the selected id to a reset property and a label. The reset button
 * then sends that property to the device through the BLE system service, mostly from postDelayed
 * runnables. Progress is tracked in the static flags resetActive and resetPending, which the DSP
 * observer callback didUpdateEqualizer also reads: while a reset is active, each equalizer update
 * re-runs the display-menu or PEQ reset step.
 */
package com.melrerex.svs.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrerex.svs.MainActivity;
import com.melrerex.svs.MenuManager;
import com.melrerex.svs.MultiSelectDialog;
import com.melrerex.svs.PEQFragment;
import com.melrerex.svs.R;
import com.melrerex.svs.TutorialActivity;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingService;
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingServiceObserver;
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemService;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import analytics.AnalyticsTracker;

import app.common.AnalyticsHub;
import app.common.AppConstants;
import app.common.RoomFixCache;

public class FooterView extends RelativeLayout implements TADigitalSignalProcessingServiceObserver {
    /**
     * Set by the constructor, so it holds the most recently constructed footer.
     */
    public static FooterView instance;
    TASystemService systemService;
    private TADigitalSignalProcessingService dspService;
    TASystem system;
    /**
     * Set when a settings or PEQ reset starts, and cleared by the 3-second unlock timer, by
     * resetDisplayMenus once every display value is back at its default, or by resetSelectedPeq
     * when no band has changed; didUpdateEqualizer only acts while it is true.
     */
    public static boolean resetActive = false;
    /**
     * True while the reset button is locked after a click; onResetStep only reacts while both this
     * and resetActive are set.
     */
    public static boolean resetPending = false;
    /**
     * Raw list handed to the dialog as a string array list extra; saveClick refills it with the
     * three current preset names.
     */
    private ArrayList selectedItems = new ArrayList();
    /**
     * Chosen by updateResetState from the selected menu id; while it is Unknown, a reset click
     * sends nothing to the device and only logs and locks the button.
     */
    TAPropertyType currentProperty = TAPropertyType.Unknown;
    private View baseboard;
    /**
     * Set by saveClick; when the hide animation ends, it makes the baseboard fade out over 250 ms
     * instead of vanishing at once, and is cleared after that fade.
     */
    private boolean presetMode;
    private View panel;
    private View footerContext;         // footer content
    private View resetButton;
    private View aboutButton;
    private View saveButton;
    private TextView resetText;
    /**
     * Dims the pressed button to half opacity on ACTION_DOWN and restores it on ACTION_UP; it
     * returns false, so the button's click listener still runs.
     */
    private OnTouchListener pressFeedback = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setAlpha(0.5f);
            } else if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                view.setAlpha(1f);
            }

            return false;
        }
    };
    /**
     * True from the start to the end of the hide animation, so togglePanel ignores taps during
     * that time; showPanel does not set it.
     */
    private boolean animating = false;
    OnClickListener baseboardClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePanel();
        }
    };
    /**
     * Resets the screen chosen in updateResetState, then locks the reset button for 3 seconds.
     */
    OnClickListener resetClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String isConnect = "点击了";
            Log.e("robin",isConnect);

            // The system is re-read from the current fragment on each click; the delayed runnables
            // below read this field and currentProperty when they run, not when they are posted.
            system = MenuManager.getInstance().getFragment().getSystem();
            if (system == null) {
                Log.e("robin", "taSystem == null");
                return;
            }
            // Brightness is read only when standby is 0 or 1.
            if (AppConstants.standby == 1 || AppConstants.standby == 0) {
                systemService.readProperty(system, TAPropertyType.Brightness);
            }

            if (currentProperty != TAPropertyType.Unknown) {
                // Sends the generic menu reset 30 ms later for every property except room EQ and
                // PEQ, which have their own paths below.
                if (currentProperty != TAPropertyType.RstPEQ1 && currentProperty != TAPropertyType.RstRoomEQ) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            systemService.resetMenu(system, currentProperty);
                        }
                    }, 30);
                }

                // A room EQ reset clears the app's 16 cached bands to off, 50 frequency, 0 boost
                // and Q factor 1, then writes two band lists to the device 100 ms and 1000 ms
                // later, so the two writes are spaced apart.
                if (currentProperty == TAPropertyType.RstRoomEQ) {
                        final List<Integer> freq_1_8 = new ArrayList<>();
                        final List<Integer> gain_1_8 = new ArrayList<>();

                        for (int i = 0; i < 16; i++) {
                            AppConstants.bandOn[i] = false;
                            AppConstants.bandFreq[i] = 50;
                            AppConstants.bandBoost[i] = 0;
                            AppConstants.bandQFactor[i] = 1;
                        }

                        // Each of the 8 passes appends 0, 500, 0, 10 to both lists, so each list
                        // ends with 32 values.
                        for (int i = 0; i < 8; i++) {
                            freq_1_8.add(0);
                            freq_1_8.add(500);
                            freq_1_8.add(0);
                            freq_1_8.add(10);

                            gain_1_8.add(0);
                            gain_1_8.add(500);
                            gain_1_8.add(0);
                            gain_1_8.add(10);
                        }
                        // Only the first list gets this trailing value, making it 33 entries long
                        // against 32 in the second.
                        freq_1_8.add(10);
                        // Drops the stored room EQ band number for this device address.
                        RoomFixCache.removeRoomEQBandNumber(getContext(), system.deviceAddress);
                        System.out.println(freq_1_8.toString());
                        System.out.println(gain_1_8.toString());
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                systemService.writeProperty(system,TAPropertyType.SetRoomEQ1To8AndGainData,freq_1_8);
                            }
                        }, 100);
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                systemService.writeProperty(system,TAPropertyType.SetRoomEQ9To16Data,gain_1_8);
                            }
                        }, 1000);
                }

                // Port tuning, which has no reset property of its own, also sends RstTurnning 30
                // ms later, in addition to the generic reset posted above.
                if (currentProperty == TAPropertyType.Turning) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            systemService.resetMenu(system, TAPropertyType.RstTurnning);
                        }
                    }, 30);
                }

                // A settings reset starts the display chain at once only when standby is already
                // 2; in every case resetActive is set, so later equalizer updates can drive the
                // chain through didUpdateEqualizer.
                if (currentProperty == TAPropertyType.RstStandby) {
                    if(AppConstants.standby == 2) {
                        resetDisplayMenus();
                    }
                    resetActive = true;
                    onResetStep(1);
                    MenuManager.getInstance().fireReadyCallback();
                } else if (currentProperty == TAPropertyType.RstPEQ1) {
                    resetActive = true;
                    resetSelectedPeq();
                }
                // Does anything only when the current property is RstPresetName.
                resetPresetNames();
            }

            AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.resetLabel, "", null);

            // On the volume screen (id 0), MenuManager's contact callback is also fired.
            if(MenuManager.getInstance().getSelectedId() == 0)
                MenuManager.getInstance().fireContactCallback();



            // Locks and dims the reset button; after 3 seconds the timer clears both flags and
            // re-enables it, whatever state the reset chains have reached.
            resetPending = true;
            resetButton.setEnabled(false);
            resetButton.setAlpha(.1f);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetPending = false;
                    resetActive = false;
                    resetButton.setAlpha(1f);
                    resetButton.setEnabled(true);
                }
            }, 3000);
        }
    };
    /**
     * Opens the tutorial at the page for the current screen: id 0 opens page 0, and ids 2 to 7
     * open page id minus 1 (for example, id 4 opens page 3). Other ids do nothing, which matches
     * the ids updateAboutButton enables. The panel is hidden first, and the context is cast to
     * Activity to start the tutorial.
     */
    OnClickListener aboutClick = new OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(getContext(), TutorialActivity.class);
            int pagenumber = 0;
            switch (MenuManager.getInstance().getSelectedId()) {
                case 0:
                    hidePanel();
                    intent.putExtra("TUTORIAL_LIST_NUMBER", 0);
                    ((Activity)getContext()).startActivity(intent);
                    break;
                case 2:
                    pagenumber = 1;
                    hidePanel();
                    intent.putExtra("TUTORIAL_LIST_NUMBER", pagenumber);
                    ((Activity)getContext()).startActivity(intent);
                    break;
                case 3:
                    pagenumber = 2;
                    hidePanel();
                    intent.putExtra("TUTORIAL_LIST_NUMBER", pagenumber);
                    ((Activity)getContext()).startActivity(intent);
                    break;
                case 4:
                    pagenumber = 3;
                    hidePanel();
                    intent.putExtra("TUTORIAL_LIST_NUMBER", pagenumber);
                    ((Activity)getContext()).startActivity(intent);
                    break;
                case 5:
                    pagenumber = 4;
                    hidePanel();
                    intent.putExtra("TUTORIAL_LIST_NUMBER", pagenumber);
                    ((Activity)getContext()).startActivity(intent);
                    break;
                case 6:
                    pagenumber = 5;
                    hidePanel();
                    intent.putExtra("TUTORIAL_LIST_NUMBER", pagenumber);
                    ((Activity)getContext()).startActivity(intent);
                    break;
                case 7:
                    pagenumber = 6;
                    hidePanel();
                    intent.putExtra("TUTORIAL_LIST_NUMBER", pagenumber);
                    ((Activity)getContext()).startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Offers the three current preset names in MultiSelectDialog with request code 1004, so the
     * result is delivered to the hosting activity; nothing opens when the context is not an
     * Activity, though presetMode is still set.
     */
    OnClickListener saveClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            presetMode = true;
            selectedItems.clear();
            selectedItems.add(AppConstants.movieMode);
            selectedItems.add(AppConstants.musicMode);
            selectedItems.add(AppConstants.customMode);

            Intent intent = new Intent(getContext(), MultiSelectDialog.class);
            intent.putStringArrayListExtra("EXTRA_KEY_SELECT_ITEMS", selectedItems);
            intent.putExtra("EXTRA_KEY_TITLE", "SAVE TO PRESET");
            Context ctx = getContext();
            if(ctx instanceof Activity)
                ((Activity) ctx).startActivityForResult(intent, 1004);
        }
    };

    public FooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The view is published as instance only after initViews has finished wiring it.
        initViews(context, attrs, defStyle);
        instance = this;
    }

    /**
     * Inflates the layout and wires the buttons. The footer content starts visible and the
     * baseboard starts gone. The system and DSP services are created over BLE, and the view
     * registers as the DSP observer, which is how didUpdateEqualizer gets called.
     */
    private void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        inflate(context, R.layout.footer_view, this);
        baseboard = findViewById(R.id.footer_baseboard);
        baseboard.setOnClickListener(baseboardClick);
        panel = findViewById(R.id.footer_panel);
        footerContext = findViewById(R.id.view_footer_context);

        resetButton = findViewById(R.id.view_reset);
        resetButton.setOnClickListener(resetClick);
        aboutButton = findViewById(R.id.view_about);
        aboutButton.setOnClickListener(aboutClick);
        saveButton = findViewById(R.id.view_save);
        saveButton.setOnClickListener(saveClick);

        resetButton.setOnTouchListener(pressFeedback);
        aboutButton.setOnTouchListener(pressFeedback);
        saveButton.setOnTouchListener(pressFeedback);

        resetText = (TextView) findViewById(R.id.textView_reset);

        footerContext.setVisibility(VISIBLE);
        baseboard.setVisibility(GONE);

        systemService = new TASystemService(context, TAProtocol.ProtocolType.BLE);
        dspService = new TADigitalSignalProcessingService(getContext(), TAProtocol.ProtocolType.BLE);
        dspService.registerObserver(this);
    }

    /**
     * Slides the panel out. At the end, footerContext is left visible and only the baseboard is
     * hidden, so togglePanel picks showPanel only after hideFooter has hidden the content.
     */
    private void hidePanel() {
        Animation hideAnim = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_out);

        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                footerContext.setVisibility(VISIBLE);

                if(presetMode) {
                    Animation transAlphaAnim = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_out);
                    baseboard.startAnimation(transAlphaAnim);
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            presetMode = false;
                            baseboard.setVisibility(GONE);
                            animating = false;
                        }
                    }, 250);
                } else {
                    baseboard.setVisibility(GONE);
                    animating = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        panel.startAnimation(hideAnim);
    }

    /**
     * The baseboard is made visible so taps on it reach togglePanel, and both buttons are
     * refreshed for the current screen each time the panel opens.
     */
    private void showPanel() {
        baseboard.setVisibility(VISIBLE);
        footerContext.setVisibility(VISIBLE);
        Animation showAnim = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_in);
        panel.startAnimation(showAnim);

        updateResetState();
        updateAboutButton();
    }

    /**
     * After 50 ms, resets only the first changed band among six (index 0 sends RstPEQ1, and so on
     * up to index 5 and RstPEQ6). Each equalizer update on screen 5 calls this again for the next
     * step. When no band reports a change, resetActive is cleared, which ends the chain.
     */
    private void resetSelectedPeq() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PEQFragment.instance.hasBandChanged(0))
                    systemService.resetMenu(system, TAPropertyType.RstPEQ1);
                else if(PEQFragment.instance.hasBandChanged(1))
                    systemService.resetMenu(system, TAPropertyType.RstPEQ2);
                else if(PEQFragment.instance.hasBandChanged(2))
                    systemService.resetMenu(system, TAPropertyType.RstPEQ3);
                else if(PEQFragment.instance.hasBandChanged(3))
                    systemService.resetMenu(system, TAPropertyType.RstPEQ4);
                else if(PEQFragment.instance.hasBandChanged(4))
                    systemService.resetMenu(system, TAPropertyType.RstPEQ5);
                else if(PEQFragment.instance.hasBandChanged(5))
                    systemService.resetMenu(system, TAPropertyType.RstPEQ6);
                else {
                    resetActive = false;
                }
            }
        }, 50);
    }

    /**
     * Taps are ignored while the hide animation runs, so a second tap cannot restart it halfway.
     */
    private void togglePanel() {
        if(!animating) {
            if (footerContext.getVisibility() == View.VISIBLE)
                hidePanel();
            else
                showPanel();
        }
    }

    /**
     * Two seconds after a preset reset, if the system is still connected, the default preset names
     * MOVIE, MUSIC and CUSTOM are restored, the preset index is set to 0, and the contact callback
     * is fired.
     */
    private void resetPresetNames() {
        if(currentProperty == TAPropertyType.RstPresetName){
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(MainActivity.isSystemConnected()) {
                        if(!AppConstants.movieMode.equals("MOVIE"))
                            AppConstants.movieMode = "MOVIE";
                        if(!AppConstants.musicMode.equals("MUSIC"))
                            AppConstants.musicMode = "MUSIC";
                        if(!AppConstants.customMode.equals("CUSTOM"))
                            AppConstants.customMode = "CUSTOM";
                        AppConstants.presetMode = 0;
                        Log.e("Robin","Config.currentPresetIndex = 0");
                        MenuManager.getInstance().fireContactCallback();
                    }
                }
            }, 2000);
        }
    }

    /**
     * Acts only while a reset is active and the selected id is not 9. On screen 5 it advances the
     * PEQ chain. On other screens it copies Display, Timeout, Standby and Brightness from the
     * update, each divided by 10 in integer math (a Short of 25 becomes 2), and then runs the next
     * display-menu step.
     */
    @Override
    public void didUpdateEqualizer(TASystem tASystem, HashMap hashMap) {
        if(MenuManager.getInstance().getSelectedId() != 9 && resetActive) {
            if(MenuManager.getInstance().getSelectedId() != 5) {
                if (hashMap.containsKey(TAPropertyType.Display))
                    AppConstants.display = ((Short) hashMap.get(TAPropertyType.Display)) / 10;
                if (hashMap.containsKey(TAPropertyType.Timeout))
                    AppConstants.timeout = ((Short) hashMap.get(TAPropertyType.Timeout)) / 10;
                if (hashMap.containsKey(TAPropertyType.Standby))
                    AppConstants.standby = ((Short) hashMap.get(TAPropertyType.Standby)) / 10;
                if (hashMap.containsKey(TAPropertyType.Brightness))
                    AppConstants.brightness = ((Short) hashMap.get(TAPropertyType.Brightness)) / 10;

                resetDisplayMenus();
            } else {
                resetSelectedPeq();
            }
        }
    }

    /**
     * With the content gone, the next togglePanel call takes the showPanel branch.
     */
    public void hideFooter() {
        footerContext.setVisibility(GONE);
    }

    /**
     * Starts disabled and dimmed, and is enabled only for ids 0 and 2 to 7, the ids aboutClick
     * maps to a tutorial page.
     */
    public void updateAboutButton() {
        if(MenuManager.getInstance() != null) {
            aboutButton.setEnabled(false);
            aboutButton.setAlpha(.1f);

            switch (MenuManager.getInstance().getSelectedId()) {
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    aboutButton.setEnabled(true);
                    aboutButton.setAlpha(1f);
                    break;
                case 1:
                case 8:
                case 9:
                case 10:
                case 11:
                case 13:
                default:
                    break;
            }
        }
    }

    /**
     * Called with step 1 by the settings reset, and reacts only while both reset flags are set.
     */
    public void onResetStep(int step) {
        if(resetPending && resetActive) {
            switch(step) {
                case 1:
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 2000);
                    break;
                case 2:
                    break;
            }
        }
    }

    /**
     * After 50 ms, when standby is 2, resets only the first value that is off its default: display
     * 0, then timeout 10, then brightness 2. For example, display 1 with timeout 10 sends only
     * RstDisplay. The next equalizer update repeats the check, and once all four values match
     * their defaults, both flags are cleared.
     */
    public void resetDisplayMenus() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if(AppConstants.standby == 2) {
                    if (AppConstants.display != 0) {
                        systemService.resetMenu(system, TAPropertyType.RstDisplay);
                    } else if (AppConstants.timeout != 10) {
                        systemService.resetMenu(system, TAPropertyType.RstTimeout);
                    } else if (AppConstants.brightness != 2) {
                        systemService.resetMenu(system, TAPropertyType.RstBrightness);
                    }
                }

                if(AppConstants.display == 0 && AppConstants.timeout == 10 && AppConstants.standby == 2 && AppConstants.brightness == 2) {
                    resetPending = false;
                    resetActive = false;
                }
            }
        }, 50);
    }

    /** The label of the screen the reset acts on; AnalyticsHub reports it as the screen name. */
    public static String screenLabel = "";

    public void showFooter() {
        footerContext.setVisibility(VISIBLE);
    }

    /**
     * Maps the selected id to a reset property and a label: 0 volume, 1 room EQ (label from
     * resources), 2 low pass, 3 phase, 4 polarity, 5 PEQ, 6 RGC, 7 port tuning, 8 presets, 9
     * settings. Any other id gives Unknown and an empty label. The label also goes to screenLabel
     * for analytics.
     */
    public void updateResetState() {
        system = MenuManager.getInstance().getFragment().getSystem();

        String context = "";
        switch(MenuManager.getInstance().getSelectedId()) {
            case 0:
                currentProperty = TAPropertyType.RstVolume;
                context = "VOLUME";
                break;
            case 1:
                currentProperty = TAPropertyType.RstRoomEQ;
                context = getContext().getString(R.string.foot_view_RoomFix);
                break;
            case 2:
                currentProperty = TAPropertyType.RstLpf;
                context = "LOW PASS";
                break;
            case 3:
                currentProperty = TAPropertyType.RstPhase;
                context = "PHASE";
                break;
            case 4:
                currentProperty = TAPropertyType.RstPolarity;
                context = "POLARITY";
                break;
            case 5:
                currentProperty = TAPropertyType.RstPEQ1;
                context = "PEQs";
                break;
            case 6:
                currentProperty = TAPropertyType.RstRGC;
                context = "RGC";
                break;
            case 7:
                currentProperty = TAPropertyType.Turning;
                context = "PORT TUNING";
                break;
            case 8:
                currentProperty = TAPropertyType.RstPresetName;
                context = "PRESETS";
                break;
            case 9:
                currentProperty = TAPropertyType.RstStandby;
                context = "SETTINGS";
                break;
            default:
                currentProperty = TAPropertyType.Unknown;
                break;
        }
        screenLabel = context;
        // With an empty label, the text reads "RESET" followed by "TO DEFAULT", and the button is
        // disabled just below.
        resetText.setText("RESET " + context + "\nTO DEFAULT");

        if(context.isEmpty()) {
            resetButton.setEnabled(false);
            resetButton.setAlpha(.1f);
        } else {
            resetButton.setEnabled(true);
            resetButton.setAlpha(1f);
        }

        // Saving to a preset is disabled on screens 1, 9, 10, 11 and 13.
        switch(MenuManager.getInstance().getSelectedId()) {
            case 1:
            case 9:
            case 10:
            case 11:
            case 13:
                saveButton.setEnabled(false);
                saveButton.setAlpha(.1f);
                break;
            default:
                saveButton.setEnabled(true);
                saveButton.setAlpha(1f);
                break;
        }
        // Room EQ reset stays disabled unless showHelp is true, which overrides the enabling
        // above.
        if(MenuManager.getInstance().getSelectedId() == 1) {
            if(!AppConstants.showHelp) {
                resetButton.setEnabled(false);
                resetButton.setAlpha(.1f);
            }
        }
    }
}
