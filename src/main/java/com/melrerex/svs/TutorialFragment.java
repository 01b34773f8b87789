/*
 * Shows the tutorial menu and starts TutorialActivity in three ways. "All features" starts it with
 * no extra, so it shows every image. The feature list opens RadioSelectDialog through an
 * activity-result launcher, and the chosen index comes back in "EXTRA_KEY_SELECTED_ITEM" and is
 * passed on unchanged as "TUTORIAL_LIST_NUMBER". The connecting entry opens SubwooferActivity,
 * logs the action and selects menu item 0. The launcher is registered in onCreate, which the
 * Activity Result API requires to happen before the fragment is started.
 */
package com.melrerex.svs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import analytics.AnalyticsTracker;

import app.common.AnalyticsHub;
import app.common.AppConstants;

import com.melrerex.svs.views.OptionView;

import java.util.ArrayList;

public class TutorialFragment extends BaseSystemFragment {

    private ActivityResultLauncher<Intent> launcher;


    /**
     * The order matters: each index is sent to TutorialActivity as its list number, so reordering
     * this array changes which tutorial each entry opens.
     */
    private String[] featureNames = {
            "HOME / VOLUME",
            "LOW PASS FILTER",
            "PHASE",
            "POLARITY",
            "PARAMETRIC EQ",
            "ROOM GAIN COMPENSATION",
            "PORT TUNING"
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast narrows the callback argument to ActivityResult for handleResult.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> handleResult((ActivityResult) result));
    }

    private void handleResult(ActivityResult result) {
        // A cancelled dialog or one with no data starts nothing.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            launchTutorial(result.getData());
        }
    }

    private void launchTutorial(Intent data) {
        int selectedIndex = data.getIntExtra("EXTRA_KEY_SELECTED_ITEM", -1);
        // Accepts only 0 up to the last feature index, so the -1 default for a missing extra is
        // ignored.
        if (selectedIndex > -1 && selectedIndex < featureNames.length) {
            // requireContext throws when the fragment is detached, so the result is dropped and
            // logged instead.
            if (isAdded()) {
                Context context = requireContext();
                final Intent ftIntent = new Intent(context, TutorialActivity.class);

                // Each case passes its own index as the list number. Example: choosing "PARAMETRIC
                // EQ" (index 4) sends 4, and TutorialActivity then shows two images.
                switch (selectedIndex) {
                    case 0:
                        ftIntent.putExtra("TUTORIAL_LIST_NUMBER", 0);
                        context.startActivity(ftIntent);
                        break;
                    case 1:
                        ftIntent.putExtra("TUTORIAL_LIST_NUMBER", 1);
                        context.startActivity(ftIntent);
                        break;
                    case 2:
                        ftIntent.putExtra("TUTORIAL_LIST_NUMBER", 2);
                        context.startActivity(ftIntent);
                        break;
                    case 3:
                        ftIntent.putExtra("TUTORIAL_LIST_NUMBER", 3);
                        context.startActivity(ftIntent);
                        break;
                    case 4:
                        ftIntent.putExtra("TUTORIAL_LIST_NUMBER", 4);
                        context.startActivity(ftIntent);
                        break;
                    case 5:
                        ftIntent.putExtra("TUTORIAL_LIST_NUMBER", 5);
                        context.startActivity(ftIntent);
                        break;
                    case 6:
                        ftIntent.putExtra("TUTORIAL_LIST_NUMBER", 6);
                        context.startActivity(ftIntent);
                        break;
                }
            } else {
                Log.e("TutorialFragment", "Fragment not attached to an activity");
            }
        }
    }

    private void setupClickListeners(View view) {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.display_all_feature:
                        final Intent intent = new Intent(getActivity(), TutorialActivity.class);
                        getActivity().startActivity(intent);
                        break;
                    // Besides opening setup, this selects menu item 0; TutorialActivity's close
                    // button reads that selection.
                    case R.id.display_connecting:
                        final Intent connectIntent = new Intent(getActivity(), SubwooferActivity.class);
                        getActivity().startActivity(connectIntent);

                        AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.openLabel, AppConstants.setupLabel, null);

                        MenuManager.getInstance().onMenuSelected(0);
                        break;
                    case R.id.option_feature_list:
                        final ArrayList<String> names = new ArrayList<>();
                        for (String name : featureNames) {
                            names.add(name);
                        }

                        // No second dialog is launched while RadioSelectDialog.dialogOpen is set.
                        if (!RadioSelectDialog.dialogOpen) {
                            final Intent popDialog = new Intent(getActivity(), RadioSelectDialog.class);
                            popDialog.putStringArrayListExtra("EXTRA_KEY_SELECT_ITEMS", names);
                            popDialog.putExtra("EXTRA_KEY_TITLE", "FEATURE TUTORIAL LIST");
                            launcher.launch(popDialog);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        TextView displayAllFeatures = (TextView)view.findViewById(R.id.display_all_feature);
        displayAllFeatures.setOnClickListener(clickListener);
        TextView displayConnecting = (TextView)view.findViewById(R.id.display_connecting);
        displayConnecting.setOnClickListener(clickListener);
        OptionView optionFL = (OptionView)view.findViewById(R.id.option_feature_list);
        // The feature list gets its own listener through OptionView's option-select hook. Like the
        // shared listener, it copies featureNames into the ArrayList that the dialog extra needs.
        optionFL.setOptionSelectClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayList<String> names = new ArrayList<>();
                for(String name : featureNames) {
                    names.add(name);
                }
                if (!RadioSelectDialog.dialogOpen) {
                    final Intent popDialog = new Intent(getActivity(), RadioSelectDialog.class);
                    popDialog.putStringArrayListExtra("EXTRA_KEY_SELECT_ITEMS", names);
                    popDialog.putExtra("EXTRA_KEY_TITLE", "FEATURE TUTORIAL LIST");
                    launcher.launch(popDialog);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);

        setupClickListeners(view);

        return view;
    }
}
