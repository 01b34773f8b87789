package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrerex.svs.R;

/** View binding of item_marker, the chart marker's label. */
public final class FrequencyMarkerBinding {
    private final View rootView;
    public final TextView tvMarker;

    private FrequencyMarkerBinding(View rootView, TextView tvMarker) {
        this.rootView = rootView;
        this.tvMarker = tvMarker;
    }

    public View getRoot() {
        return rootView;
    }

    public static FrequencyMarkerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_marker, parent, false);
        if (attachToParent) parent.addView(root);
        TextView tvMarker = root.findViewById(R.id.tvMarker);
        if (tvMarker == null) throw new NullPointerException("Missing required view with ID: tvMarker");
        return new FrequencyMarkerBinding(root, tvMarker);
    }
}
