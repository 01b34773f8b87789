package plot;

import android.graphics.Paint;

import com.melrerex.svs.views.peq.BiquadFilter;

/**
 * One band of the PEQ plot: the paint its curve is drawn with and the filter it draws.
 */
public class FilterBand extends Paint {
    private final BiquadFilter filter = new BiquadFilter();
    private boolean active;

    public FilterBand() {
        super(ANTI_ALIAS_FLAG);
        setStrokeWidth(3f);
    }

    public BiquadFilter getFilter() {
        return filter;
    }

    public boolean isEnabled() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
