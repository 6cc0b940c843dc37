/*
 * Stand-in for the Titanium SDK's TiCompositeLayout: only its layout parameters are used here.
 */
package org.appcelerator.titanium.view;

import android.view.ViewGroup;

public final class TiCompositeLayout {

    private TiCompositeLayout() {
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {

        public boolean autoFillsHeight;
        public boolean autoFillsWidth;

        public LayoutParams() {
            super(WRAP_CONTENT, WRAP_CONTENT);
        }
    }
}
