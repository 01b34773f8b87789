/*
 * Lets the user pick a port tuning from parallel lists of names, explanations and values (20, 16,
 * 12), with images chosen by product type. A pick in RadioSelectDialog (request 1010) sets
 * AppConstants.tuning and writes it, times ten, to the connected system. Device reports come back
 * through didUpdateEqualizer, which divides by ten. updateRunnable, posted to the handler, finds
 * the tuning's index and shows the matching name and image. onEvent and onResume drop the EXTENDED
 * entry while tuningExtVisibility is 8.
 */
package com.melrerex.svs.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melrerex.svs.BaseSystemFragment;
import com.melrerex.svs.MenuManager;
import com.melrerex.svs.R;
import com.melrerex.svs.RadioSelectDialog;
import com.melrerex.svs.model.TAPSystemProductInfo;
import com.melrerex.svs.model.TAPSystemProductType;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingService;
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingServiceObserver;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.ArrayList;
import java.util.HashMap;

import analytics.AnalyticsTracker;

import app.common.AnalyticsHub;
import app.common.AppConstants;

public class TuningFragment extends BaseSystemFragment implements TADigitalSignalProcessingServiceObserver, MenuManager.ResetCallback {

    /**
     * Set in onCreate and cleared in onDestroy only while it still refers to this fragment.
     */
    public static TuningFragment instance = null;
    OptionView optionView;
    ImageView tuningImage;
    /**
     * These lists are read by the same index, so position i must describe one option in each of
     * them; updateRunnable and onActivityResult both rely on this.
     */
    private ArrayList optionNames = new ArrayList();
    private ArrayList explainTexts = new ArrayList();
    private ArrayList tuningValues = new ArrayList();
    private ArrayList drawableIds = new ArrayList();
    private TADigitalSignalProcessingService signalProcessingService;
    private final boolean initialized = true;


    /**
     * The lists are filled at construction, so they exist before any view or device callback uses
     * them; the drawables come from the current session, or the defaults when there is none.
     */
    public TuningFragment() {
        super();
        initOptionNames();
        initExplainTexts();
        initTuningValues();
        refreshDrawables();
    }

    /**
     * A null or unlisted product type falls back to the three default images; the PC 2000 Pro and
     * dual-port groups add only two entries.
     */
    private void addDrawablesForType(final TAPSystemProductType type) {
        if (type == null) {
            addDefaultDrawables();
            return;
        }

        switch (type) {
            case SVS_PC_4000:
            case SVS_PC_13_ULTRA:
            case SVS_PC_12_PLUS: {
                addPcDrawables();
                break;
            }

            case SVS_PB_3000:
            case SVS_PB_2000_PRO:
            case SVS_PB_1000_PRO:
            case SVS_PB_3000_REVOLUTION: {
                addDualPortDrawables();
                break;
            }

            case SVS_PC_2000_PRO: {
                addPc2kpDrawables();
                break;
            }

            default: {
                addDefaultDrawables();
                break;
            }
        }
    }

    private void addDefaultDrawables() {
        drawableIds.add(R.drawable.port_tuning_20);
        drawableIds.add(R.drawable.port_tuning_16);
        drawableIds.add(R.drawable.port_tuning_sealed);
    }

    private void addPcDrawables() {
        drawableIds.add(R.drawable.port_tuning_pc);
        drawableIds.add(R.drawable.port_tuning_pc_ex);
        drawableIds.add(R.drawable.port_tuning_pc_sealed);
    }

    private void addPc2kpDrawables() {
        drawableIds.add(R.drawable.port_tuning_pc2kp);
        drawableIds.add(R.drawable.port_tuning_pc2kp_sealed);
    }

    private void addDualPortDrawables() {
        drawableIds.add(R.drawable.port_tuning_dual_port);
        drawableIds.add(R.drawable.port_tuning_dual_port_sealed);
    }

    private void refreshDrawables() {
        // Clearing first keeps repeated refreshes in onEvent and onResume from appending
        // duplicates.
        drawableIds.clear();

        final TAPSystemProductInfo sessionInfo = AppConstants.currentSession;
        if (sessionInfo == null) {
            addDefaultDrawables();
            return;
        }

        final TAPSystemProductType type = sessionInfo.getProductType();
        addDrawablesForType(type);
    }

    private void initExplainTexts() {
        explainTexts.clear();
        explainTexts.add("All ports open");
        explainTexts.add("One port plugged ");
        explainTexts.add("All ports plugged ");
    }

    private void initOptionNames() {
        optionNames.clear();
        optionNames.add("STANDARD (DEFAULT)");
        optionNames.add("EXTENDED");
        optionNames.add("SEALED");
    }

    private void initTuningValues() {
        tuningValues.clear();
        tuningValues.add(20);
        tuningValues.add(16);
        tuningValues.add(12);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case 1010: {
                // result is the position picked in the dialog, or -1 when the extra is missing.
                // Example with the full lists: picking SEALED gives 2, so tuning becomes 12 and
                // 120 is written.
                int result = data.getIntExtra("EXTRA_KEY_SELECTED_ITEM", -1);
                if (result != -1) {
                    AppConstants.tuning = (Integer) tuningValues.get(result);

                    optionView.setSelectedOptionName((String) optionNames.get(result));
                    tuningImage.setImageResource((int) drawableIds.get(result));

                    // The local value and the view are updated even without a system; only the
                    // write to the device needs one.
                    if (getSystem() != null) {
                        syncPresetIndex();
                        // The device value is scaled by ten, e.g. 16 is written as 160, and
                        // didUpdateEqualizer reverses this.
                        signalProcessingService.writeEqualizer(getSystem(), TAPropertyType.Turning, AppConstants.tuning * 10);
                    }
                    AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.selectLabel, AppConstants.frequencyLabel, null);

                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        // Each fragment creates its own BLE service and registers as its observer; onDestroy
        // unregisters it.
        signalProcessingService = new TADigitalSignalProcessingService(getActivity(), TAProtocol.ProtocolType.BLE);
        signalProcessingService.registerObserver(this);

        if(MenuManager.getInstance() != null)
            MenuManager.getInstance().setResetCallback(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_turning, container, false);

        optionView = (OptionView) root.findViewById(R.id.option_tuning);
        tuningImage = (ImageView) root.findViewById(R.id.tuning_drawable);

        optionView.setOptionSelectClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The dialogOpen flag stops repeated taps from opening a second selection dialog.
                if(!RadioSelectDialog.dialogOpen) {
                    Intent intent = new Intent(getActivity(), RadioSelectDialog.class);
                    intent.putStringArrayListExtra("EXTRA_KEY_SELECT_ITEMS", optionNames);
                    intent.putStringArrayListExtra("EXTRA_KEY_SELECT_ITEMS_EXPLAIN", explainTexts);
                    intent.putExtra("EXTRA_KEY_TITLE", "SELECT TUNING");
                    startActivityForResult(intent, 1010);
                }
            }
        });

        return root;
    }

    @Override
    public void onDestroy() {

        Log.d("TuningFragment", "onDestroy");

        signalProcessingService.unregisterObserver(this);
        if(MenuManager.getInstance() != null)
            MenuManager.getInstance().setResetCallback(null);
        // The comparison keeps a newer fragment's reference from being cleared by an older one
        // being destroyed.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /**
     * Requests the port tuning value and rebuilds the option lists.
     */
    @Override
    public void onEvent() {
        Log.e("Robin", "upDateUI: ");
        ArrayList<TAPropertyType> arrayList = new ArrayList<>();
        arrayList.add(TAPropertyType.Turning);
        // Asks the system for the Turning property; reports that include it are handled in
        // didUpdateEqualizer.
        signalProcessingService.equalizer(getSystem(), arrayList);

        refreshDrawables();
        // When tuningExtVisibility is 8 (GONE), the EXTENDED option is dropped from three of the
        // lists. Removing an absent item does nothing, so repeated calls are harmless. Otherwise
        // the full lists are rebuilt, restoring anything removed earlier.
        if (AppConstants.tuningExtVisibility == 8) {
            optionNames.remove("EXTENDED");
            explainTexts.remove("One port plugged ");
            tuningValues.remove(Integer.valueOf(16));
        } else {
            initOptionNames();
            initExplainTexts();
            initTuningValues();
        }
        // The view refresh is posted rather than run directly, so it happens on the handler's
        // thread after the lists are rebuilt.
        handler.post(updateRunnable);
    }

    /**
     * Receives equalizer values and stores the port tuning when it is included.
     */
    @Override
    public void didUpdateEqualizer(TASystem system, final HashMap hashMap) {
        // Reports for any other system, or without a Turning entry, are ignored.
        if (getSystem() != null && system.equals(getSystem()))
            if (hashMap.containsKey(TAPropertyType.Turning)) {
                // The map value is unboxed as a short and then divided with integer division, e.g.
                // 160 gives 16 and 165 also gives 16.
                AppConstants.tuning = (short) hashMap.get(TAPropertyType.Turning)/10;
                Log.d("TuningFragment", "portTuning:" + AppConstants.tuning);
                handler.post(updateRunnable);
            }
    }

    @Override
    public void setSystem(TASystem sub) {
        Log.d("TuningFragment", "didConnectToSystem");
        super.setSystem(sub);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume so the lists follow the current session and tuningExtVisibility.
        refreshDrawables();
        if(AppConstants.tuningExtVisibility == 8){
            optionNames.remove("EXTENDED");
            explainTexts.remove("One port plugged ");
            tuningValues.remove(Integer.valueOf(16));
        }else {
            initOptionNames();
            initExplainTexts();
            initTuningValues();
        }
        handler.post(updateRunnable);
    }

    /**
     * Shows the option name and image matching the current port tuning.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {

            if (optionView == null) {
                Log.e("TuningFragment", "OptionView is null");
                return;
            }

            // A tuning not in the list gives -1, e.g. 16 after EXTENDED was removed, and the
            // displayed option is then left unchanged.
            int index = tuningValues.indexOf(AppConstants.tuning);
            Log.e("Robin", " run: index=" + index + " , tuning=" + AppConstants.tuning + " , valueList=" + tuningValues.toString());
            if (index >= 0 && index < tuningValues.size()) {
                syncPresetIndex();
                optionView.setSelectedOptionName((String) optionNames.get(index));
                tuningImage.setImageResource((int) drawableIds.get(index));
            }
        }
    };

}
