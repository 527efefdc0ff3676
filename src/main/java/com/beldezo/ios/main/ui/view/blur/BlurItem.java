package com.beldezo.ios.main.ui.view.blur;

/**
 * A row whose blurred background sits beside an action area.
 */
public interface BlurItem {
    float getActionWidth();
}
