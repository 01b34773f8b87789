/*
 * Activity shown as a dialog that lists the strings passed in EXTRA_KEY_SELECT_ITEMS and finishes
 * with RESULT_OK and the tapped item's index in EXTRA_KEY_SELECTED_ITEM. onCreate builds one
 * TextView per item through addItem, tagging each with its list position so onClick can report it.
 * The static dialogOpen flag is true from onCreate to onDestroy, which callers check to avoid
 * opening a second instance. With request code 1008, a broadcast receiver appends newly discovered
 * devices while the dialog is open. An empty list shows a not-in-range or connected-device panel
 * instead, and MainActivity.subwooferSetupMode switches the theme and shows close panels.
 */
package com.melrerex.svs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrerex.svs.views.peq.TymTextView;

import java.util.ArrayList;

public class RadioSelectDialog extends Activity implements View.OnClickListener {

    public final static String EXTRA_KEY_TITLE = "EXTRA_KEY_TITLE";
    public final static String EXTRA_KEY_SELECT_ITEMS = "EXTRA_KEY_SELECT_ITEMS";
    public final static String EXTRA_KEY_SELECTED_ITEM = "EXTRA_KEY_SELECTED_ITEM";
    public final static String EXTRA_KEY_SELECT_ITEMS_EXPLAIN = "EXTRA_KEY_SELECT_ITEMS_EXPLAIN";
    public final static String EXTRA_KEY_REQUEST_CODE = "EXTRA_KEY_REQUEST_CODE";

    private TextView titleView;
    private LinearLayout itemsLayout;
    private ArrayList explainItems;
    /**
     * Size of the list given at start; also the default index for a broadcast item that carries no
     * index.
     */
    private int itemCount = 0;
    private int requestCode = 0;
    /**
     * True only for the "SELECT TUNING" title; explainItems must then hold an entry at every item
     * index.
     */
    private boolean showExplain = false;

    public static boolean dialogOpen = false;

    private LinearLayout notInRangeLayout;
    private LinearLayout onlyOneLayout;

    private TymTextView connectedText;

    /**
     * The index becomes the view's tag, which onClick returns to the caller. set highlights the
     * row with the DialogBg color over the default item background.
     */
    private void addItem(int index, String resValue, boolean set) {

        TextView textView = new TextView(this);
        textView.setTag(index);
        textView.setOnClickListener(this);
        textView.setTextAppearance(this, R.style.text_dialog_item_style);
        textView.setBackgroundResource(R.drawable.pup_item_bg);

        if (set)
            textView.setBackgroundColor(getResources().getColor(R.color.DialogBg));

        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, (int) (getResources().getDimension(R.dimen.dialog_item_padding)), 0, (int) (getResources().getDimension(R.dimen.dialog_item_padding)));
        textView.setPadding(0, (int) (getResources().getDimension(R.dimen.dialog_item_padding)), 0, (int) (getResources().getDimension(R.dimen.dialog_item_padding)));
        textView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
        textView.setTextSize(13);
        textView.setTextColor(Color.WHITE);

        if (showExplain) {

            String explain = (String) explainItems.get(index);
            SpannableString ss1 = new SpannableString(resValue + "\n" + explain);
            // The span starts at the end of resValue, so the line break and explanation render at
            // 80% size while the item name keeps full size.
            ss1.setSpan(new RelativeSizeSpan(0.8f), resValue.length(), ss1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(ss1);
        } else
            textView.setText(resValue);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, (int) (getResources().getDimension(R.dimen.dialog_item_margin)));

        itemsLayout.addView(textView, layoutParams);

        // Adding any item hides both empty-list panels, so a device arriving through the receiver
        // replaces the not-in-range message.
        notInRangeLayout.setVisibility(View.GONE);
        onlyOneLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // Every view using this listener is an item TextView whose tag is an Integer index; the
        // exit and close views have their own listeners.
        intent.putExtra(EXTRA_KEY_SELECTED_ITEM, (int) v.getTag());
        setResult(RESULT_OK, intent);
        finish();

    }

    private BroadcastReceiver itemReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("ACTION_DISCOVERED_NEW_DEVICE".equals(intent.getAction())) {

                // A broadcast without EXTRA_KEY_INDEX gets itemCount, the size of the initial
                // list.
                int index = intent.getIntExtra("EXTRA_KEY_INDEX", itemCount);
                String item = intent.getStringExtra("EXTRA_KEY_NAME");
                addItem(index, item, false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags and requestWindowFeature must come before setContentView, and setTheme
        // before super.onCreate, so this order is required.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogOpen = true;

        if (MainActivity.subwooferSetupMode) {
            this.setTheme(R.style.NoBacegroundDialog);
            // In setup mode a touch outside the dialog does not finish it; the user leaves through
            // the exit or close views instead.
            setFinishOnTouchOutside(false);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_select_dialog);

        titleView = (TextView) findViewById(R.id.textView_dialog_title);
        itemsLayout = (LinearLayout) findViewById(R.id.layout_dialog);

        notInRangeLayout = findViewById(R.id.subwoofer_not_in_range);
        onlyOneLayout = findViewById(R.id.subwoofer_onlu_one_connect);
        connectedText = findViewById(R.id.connected_subwoofer);

        notInRangeLayout.setVisibility(View.GONE);

        TextView connectSubwooferExit = (TextView) findViewById(R.id.connect_subwoofer_exit);
        connectSubwooferExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                MainActivity.subwooferSetupMode = false;
                finish();
            }
        });

        Intent intent = getIntent();
        String title = intent.getStringExtra(EXTRA_KEY_TITLE);
        // Only this exact title turns on the two-line layout with explanations.
        if (title != null && title.equals("SELECT TUNING"))
            showExplain = true;
        titleView.setText(title);

        explainItems = intent.getStringArrayListExtra(EXTRA_KEY_SELECT_ITEMS_EXPLAIN);

        ArrayList<String> items = intent.getStringArrayListExtra(EXTRA_KEY_SELECT_ITEMS);
        if (items == null)
            items = new ArrayList<String>();

        itemCount = items.size();

        // -1 when the caller passes no selection, so no row is highlighted.
        int currentSelectedItem = intent.getIntExtra(EXTRA_KEY_SELECTED_ITEM, -1);
        for (int index = 0; index < items.size(); index++) {
            // Null entries are skipped but keep their index, so tags still match positions in the
            // caller's list.
            if (items.get(index) != null)
                addItem(index, items.get(index), index == currentSelectedItem);
        }

        if (itemCount == 0) {

            // With no items, the panel depends on the connection: not in range when disconnected,
            // otherwise the name of the connected system.
            if (!MainActivity.isSystemConnected()) {

                onlyOneLayout.setVisibility(View.GONE);
                notInRangeLayout.setVisibility(View.VISIBLE);
            } else {

                connectedText.setText("CONNECTED TO " + MainActivity.currentActivity.getConnectedSystem().deviceName);
                onlyOneLayout.setVisibility(View.VISIBLE);
                notInRangeLayout.setVisibility(View.GONE);
            }

        } else {
            notInRangeLayout.setVisibility(View.GONE);
        }

        // newly discovered devices are added to the list while the dialog is open
        requestCode = intent.getIntExtra(EXTRA_KEY_REQUEST_CODE, 0);
        // The receiver is registered only for request code 1008, and onDestroy unregisters it
        // under the same check. RECEIVER_NOT_EXPORTED keeps other apps from delivering the
        // broadcast.
        if (requestCode == 1008) {

            IntentFilter filter = new IntentFilter();

            filter.addAction("ACTION_DISCOVERED_NEW_DEVICE");
            registerReceiver(itemReceiver, filter, RECEIVER_NOT_EXPORTED);
        }

        RelativeLayout closeSubwooferPanel = findViewById(R.id.subwoofer_text_close_lay);
        RelativeLayout closeAppPanel = findViewById(R.id.subwoofer_connect_end);

        // Outside setup mode both close panels are hidden. In setup mode, tapping the close panel
        // leaves setup mode and finishes, like the exit view.
        if (!MainActivity.subwooferSetupMode) {

            closeSubwooferPanel.setVisibility(View.GONE);
            closeAppPanel.setVisibility(View.GONE);
        } else {

            closeSubwooferPanel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    MainActivity.subwooferSetupMode = false;
                    finish();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {

        if (requestCode == 1008)
            unregisterReceiver(itemReceiver);

        dialogOpen = false;
        // Stops the scan on every close, whatever request code opened the dialog.
        MainActivity.currentActivity.stopScan();
        super.onDestroy();
    }
}
