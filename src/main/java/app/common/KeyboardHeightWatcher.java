/*
 * Detects the soft keyboard opening or closing by watching the activity window's visible height on
 * every global layout pass and comparing it with the last recorded height. attach registers a
 * watcher together with its listener. The layout callback keeps the watcher reachable, and nothing
 * unregisters it.
 */
package app.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 描述：软键盘高度监听类
 */
public class KeyboardHeightWatcher {
    private View rootView; // activity根视图
    /**
     * Visible window height at the last reported change; 0 means no baseline has been taken yet.
     */
    private int lastHeight;
    private KeyboardListener listener;

    public static void attach(Activity activity, KeyboardListener listener) {
        new KeyboardHeightWatcher(activity).setListener(listener);
    }

    private void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    public interface KeyboardListener {
        void onKeyboardShown(int height); // 当键盘显示的时候所需要做的事情

        void onKeyboardHidden(int height);// 当键盘隐藏的时候所需要做的事情
    }

    public KeyboardHeightWatcher(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                // 获取屏幕的可用区域（屏幕大小减去键盘高度）
                rootView.getWindowVisibleDisplayFrame(rect);
                int height = rect.height();
                if (lastHeight == 0) {
                    lastHeight = height;
                    return;
                }
                if (lastHeight == height) {
                    return;
                }
                // 可用区域变小的情况
                if ((lastHeight - height) > 200) {
                    // 键盘显示
                    if (listener != null) {
                        // Only a drop of more than 200 pixels counts: 1800 to 1000 reports 800,
                        // while a drop of 150 leaves lastHeight unchanged.
                        listener.onKeyboardShown(lastHeight - height);
                    }
                    lastHeight = height;
                    return;
                }
                // 可用区域变大的情况
                if (height - lastHeight > 200) {
                    // 键盘隐藏
                    if (listener != null) {
                        // Mirror of the shown case: 1000 back to 1800 reports 800.
                        listener.onKeyboardHidden(height - lastHeight);
                    }
                    lastHeight = height;
                }
            }
        });
    }
}
