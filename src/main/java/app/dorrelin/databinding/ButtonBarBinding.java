package app.dorrelin.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBindings;

import com.melrerex.svs.R;

/**
 * The measurement screen's button bar (lyCustom): measure and restore.
 */
public final class ButtonBarBinding {
    public final LinearLayout rootView;
    public final Button btnCalculate;
    public final Button btnRestart;

    private ButtonBarBinding(LinearLayout rootView, Button btnCalculate, Button btnRestart) {
        this.rootView = rootView;
        this.btnCalculate = btnCalculate;
        this.btnRestart = btnRestart;
    }

    public static ButtonBarBinding bind(View rootView) {
        Button btnCalculate = ViewBindings.findChildViewById(rootView, R.id.btnCalculate);
        Button btnRestart = ViewBindings.findChildViewById(rootView, R.id.btnRestart);
        if (btnCalculate == null || btnRestart == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(btnCalculate == null ? R.id.btnCalculate : R.id.btnRestart));
        }
        return new ButtonBarBinding((LinearLayout) rootView, btnCalculate, btnRestart);
    }
}
