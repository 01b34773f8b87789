/*
 * Shows a dialog activity that lists the labels passed in EXTRA_KEY_SELECT_ITEMS as selectable
 * rows, titled by EXTRA_KEY_TITLE, and returns the chosen row indices. onCreate adds one
 * MultiSelectItemView per label and finishes at once when the list is missing or empty. Save
 * returns the selected indices in EXTRA_KEY_SELECTED_ITEM_LIST with RESULT_OK and logs them as
 * preset names. Cancel returns RESULT_CANCELED.
 */
package com.melrerex.svs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerex.svs.views.MultiSelectItemView;

import java.util.ArrayList;
import java.util.List;

import analytics.AnalyticsTracker;

import app.common.AnalyticsHub;
import app.common.AppConstants;

public class MultiSelectDialog extends Activity implements View.OnClickListener {
    private TextView titleView;
    private LinearLayout itemContainer;
    private TextView saveView;
    private TextView cancelView;
    /**
     * Rows in insertion order, so a row's position here equals its label's index in the input
     * list.
     */
    private List itemViews = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_dialog);
        titleView = (TextView) findViewById(R.id.textView_dialog_title);
        itemContainer = (LinearLayout) findViewById(R.id.view_select_items);
        saveView = (TextView) findViewById(R.id.tv_save);
        saveView.setOnClickListener(this);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        cancelView.setOnClickListener(this);
        Intent intent = getIntent();
        String title = intent.getStringExtra("EXTRA_KEY_TITLE");
        titleView.setText(title);
        ArrayList selectedItems = intent.getStringArrayListExtra("EXTRA_KEY_SELECT_ITEMS");
        if (selectedItems != null && !selectedItems.isEmpty()) {
            for (int i = 0; i < selectedItems.size(); i++) {
                addItemView(i, (String) selectedItems.get(i));
            }
        } else {
            // With no items there is nothing to choose, so the dialog closes without calling
            // setResult, which the caller receives as RESULT_CANCELED.
            finish();
        }
    }

    private void addItemView(int index, String itemName) {
        MultiSelectItemView itemView = new MultiSelectItemView(this);
        // The tag stores the row index, which matches the row's position in itemViews.
        itemView.setTag(Integer.valueOf(index));
        itemView.setItemName(itemName);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        itemContainer.addView(itemView, params);
        itemViews.add(itemView);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        int resultCode = RESULT_OK;
        if (v.equals(saveView)) {
            StringBuffer list = new StringBuffer();
            ArrayList selectedItems = new ArrayList();
            // Collects selected indices in ascending order. For example, selecting rows 0 and 2
            // gives [0, 2] and the log label "Preset1 Preset3". Rows past index 2 are still
            // returned but add nothing to the label.
            for (int i = 0; i < itemViews.size(); i++) {
                MultiSelectItemView itemView = (MultiSelectItemView) itemViews.get(i);
                if (itemView.isSelected()) {
                    selectedItems.add(i);
                    switch (i) {
                        case 0:
                            list.append("Preset1 ");
                            break;
                        case 1:
                            list.append("Preset2 ");
                            break;
                        case 2:
                            list.append("Preset3");
                            break;
                        default:
                            break;
                    }
                }
            }
            if (selectedItems.size() != 0) {
                intent.putIntegerArrayListExtra("EXTRA_KEY_SELECTED_ITEM_LIST", selectedItems);
                AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.saveLabel, list.toString(), null);
                // When the menu's selected ID is 8, the current fragment's onStart is called
                // directly before this dialog closes.
                if (MenuManager.getInstance().getSelectedId() == 8) {
                    MenuManager.getInstance().getFragment().onStart();
                }
            } else {
                // Returns without finishing, so the dialog stays open until at least one row is
                // selected or the user cancels.
                Toast.makeText(this, "Please selected at least one preset to save to. ", Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            // Any click other than Save, which here can only be Cancel, returns RESULT_CANCELED
            // with an empty intent.
            resultCode = RESULT_CANCELED;
        }
        setResult(resultCode, intent);
        finish();
    }
}
