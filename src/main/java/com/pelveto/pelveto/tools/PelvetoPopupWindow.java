package com.pelveto.pelveto.tools;

import android.view.View;
import android.widget.PopupWindow;

/**
 * PopupWindow that carries an optional action for after it was dismissed.
 */

public class PelvetoPopupWindow extends PopupWindow {

    /**
     * This class never runs it; dismissal handlers must call it, and it may be null.
     */
    public Runnable afterDismissRunnable;

    public PelvetoPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }

}
