/*
 * A slide-in side menu: the list, the close button, the logo and taps on the dimmed baseboard all
 * close it through setMenuVisible, which starts the show or hide animation only when the current
 * state needs changing and no animation is running. A list selection closes the menu first and
 * then goes to the listener set by setOnItemClickListener. The logo instead asks MenuManager to
 * select menu 13.
 */
package com.melrerex.svs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrerex.svs.MenuManager;
import com.melrerex.svs.R;

public class MenuView extends RelativeLayout {
    private TextView closeButton;
    private ListView listView;
    /**
     * Optional outer listener; null means selections only close the menu.
     */
    AdapterView.OnItemClickListener itemClickListener = null;
    private View baseboard;
    private LinearLayout menuLayout;
    /**
     * True only while the hide animation runs; showMenu does not set it.
     */
    private boolean animating = false;

    /**
     * Closes the menu before passing the selection on, so the listener runs while the hide
     * animation is starting.
     */
    private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            setMenuVisible(false);
            if(itemClickListener != null)
                itemClickListener.onItemClick(parent, view, position, id);
        }
    };

    /**
     * A touch-down on the baseboard while the menu is shown closes it and consumes the event, so
     * the touch does not reach views behind it.
     */
    private OnTouchListener baseboardTouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(isShown() && event.getAction() == MotionEvent.ACTION_DOWN) {
                setMenuVisible(false);
                return true;
            }
            return false;
        }
    };

    OnClickListener closeClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setMenuVisible(false);
        }
    };

    OnClickListener logoClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setMenuVisible(false);
            MenuManager.getInstance().onMenuSelected(13);
        }
    };

    public MenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle);
    }

    /**
     * The menu starts GONE, so the first setMenuVisible(true) passes the isShown check.
     */
    private void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        inflate(context, R.layout.menu_view, this);
        menuLayout = (LinearLayout)findViewById(R.id.layout_menu);
        closeButton = (TextView) findViewById(R.id.btn_close_menu);
        closeButton.setOnClickListener(closeClick);
        listView = (ListView) findViewById(R.id.listView_menu);
        listView.setOnItemClickListener(itemClick);
        baseboard = findViewById(R.id.menu_baseboard);
        baseboard.setOnTouchListener(baseboardTouch);

        ImageView logo = (ImageView) findViewById(R.id.main_nav_logo);
        logo.setOnClickListener(logoClick);

        setVisibility(GONE);
    }

    public boolean isAnimating() {return animating;}

    /**
     * Visibility switches to GONE only when the slide-out ends, so isShown stays true while the
     * menu is animating out.
     */
    protected void hideMenu() {
        Animation hideAnim = AnimationUtils.loadAnimation(getContext(), R.anim.right_out);
        hideAnim.setStartTime(100);
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        menuLayout.startAnimation(hideAnim);
    }

    /**
     * Visibility switches to VISIBLE right away, so isShown is true for the whole slide-in.
     */
    protected void showMenu() {
        Animation showAnim = AnimationUtils.loadAnimation(getContext(), R.anim.right_in);
        menuLayout.startAnimation(showAnim);
        setVisibility(VISIBLE);
    }

    /**
     * isShown also checks ancestor visibility, so the menu is not shown while a parent is hidden;
     * focus is requested before showing.
     */
    public void setMenuVisible(boolean visible) {
        if(visible && !isShown() && !animating) {
            requestFocus();
            showMenu();
        }

        if(!visible && isShown() && !animating) {
            hideMenu();
        }
    }

    public void setListAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
    {
        itemClickListener = listener;
    }
}
