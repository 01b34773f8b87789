package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.melrerex.svs.R;
import com.melrerex.svs.views.SwitchView;

/** View binding of layout_measure_main, the room-EQ overview. */
public final class AutoEqViewModel {
    private final View rootView;
    public final SwitchView switchView;
    public final View titleText;
    public final LineChart chartView;
    public final TextView gainText;
    public final TextView freqText;
    public final View eqLayout;
    public final RecyclerView recyclerView;

    private AutoEqViewModel(View rootView, SwitchView switchView, View titleText, LineChart chartView, TextView gainText,
                            TextView freqText, View eqLayout, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.switchView = switchView;
        this.titleText = titleText;
        this.chartView = chartView;
        this.gainText = gainText;
        this.freqText = freqText;
        this.eqLayout = eqLayout;
        this.recyclerView = recyclerView;
    }

    public View getRoot() {
        return rootView;
    }

    /** Finds every view or throws, naming the first that is missing. */
    public static AutoEqViewModel bind(View view) {
        int[] ids = {R.id.switchView, R.id.titleText, R.id.chartView, R.id.gainText, R.id.freqText, R.id.eqLayout, R.id.recyclerView};
        View[] found = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            found[i] = view.findViewById(ids[i]);
            if (found[i] == null) {
                throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(ids[i]));
            }
        }
        return new AutoEqViewModel(view, (SwitchView) found[0], found[1], (LineChart) found[2], (TextView) found[3],
                (TextView) found[4], found[5], (RecyclerView) found[6]);
    }
}
