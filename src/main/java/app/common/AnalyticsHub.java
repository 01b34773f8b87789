package app.common;

import com.melrerex.svs.MenuManager;
import com.melrerex.svs.views.FooterView;

/**
 * The analytics name of the screen on show: the footer's label for it, else its menu title.
 */
public class AnalyticsHub {
    public static final AnalyticsHub instance = new AnalyticsHub();

    public String getScreenName() {
        String label = FooterView.screenLabel;
        if (label != null && !label.isEmpty()) {
            return label;
        }
        MenuManager menu = MenuManager.getInstance();
        return menu == null ? "" : String.valueOf(menu.getTitle(menu.getSelectedId()));
    }
}
