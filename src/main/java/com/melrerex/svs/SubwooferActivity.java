/*
 * Landing screen that offers connecting a subwoofer or skipping ahead; both paths leave through
 * onBackPressed. Connecting first sets MainActivity.subwooferSetupMode, clears setupCompleted and
 * hides the footer; RadioSelectDialog later reads subwooferSetupMode to switch into its setup
 * layout. setupViews wires the connect button, the layout around it and the skip link to this
 * activity's onClick. It also adds a PageIndicatorView to the picture area.
 */
package com.melrerex.svs;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrerex.svs.views.FooterView;
import com.melrerex.svs.views.PageIndicatorView;

public class SubwooferActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Must run after setContentView, since every view is looked up in the inflated layout.
     */
    private void setupViews() {

        LinearLayout layout = (LinearLayout) findViewById(R.id.connect_subwoofer_lay);
        TextView connectSubwoofer = (TextView) findViewById(R.id.connect_subwoofer);
        TextView skipToPreview = (TextView) findViewById(R.id.skip_to_preview);

        connectSubwoofer.setOnClickListener(this);
        skipToPreview.setOnClickListener(this);
        layout.setOnClickListener(this);

        // show the connect button as pressed while the surrounding layout is touched
        layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning false lets the click listener still fire. The pressed state is set
                // here; the layout clears it with its own, as the button is its child.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    connectSubwoofer.setPressed(true);

                return false;
            }
        });

        RelativeLayout path = (RelativeLayout) findViewById(R.id.selete_pic_view);
        PageIndicatorView view = new PageIndicatorView(getBaseContext(), 0, 5, path);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, (int)(getResources().getDimension(R.dimen.dialog_item_margin)));
        // The indicator fills the width of the picture area, with the dialog item margin below it.
        path.addView(view, layoutParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_subwoofer_layout);
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // The layout and the button share one case, so a tap anywhere on the layout acts as
            // the connect button.
            case R.id.connect_subwoofer_lay:
            case R.id.connect_subwoofer:
                MainActivity.subwooferSetupMode = true;
                MainActivity.setupCompleted = false;
                FooterView.instance.hideFooter();
                onBackPressed();
                break;

            case R.id.skip_to_preview:
                onBackPressed();
                break;
        }
    }
}
