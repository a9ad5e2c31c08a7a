/*
 * Button that shows a combination of three boolean lights by merging one custom attribute per lit
 * light into its drawable state. Each setter stores its flag and calls refreshDrawableState, which
 * makes the framework call onCreateDrawableState and rebuild the state set.
 */
package com.melsazo.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.melsazo.android.apps.anybalance.R;

public class MultiStateCheckbox extends Button {
    private static final int[] indicatorBackgroundAttrs;
    private static final int[] indicatorGravityAttrs;
    private static final int[] rowBackgroundAttrs;
    private boolean green;
    private boolean red;
    private boolean yellow;

    static {
        indicatorBackgroundAttrs = new int[]{R.attr.indicator_background};
        rowBackgroundAttrs = new int[]{R.attr.row_background};
        indicatorGravityAttrs = new int[]{R.attr.indicator_gravity};
    }

    public MultiStateCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // All lights start off, so the first drawable state adds no custom attributes.
        this.green = false;
        this.red = false;
        this.yellow = false;
        setBackgroundResource(R.drawable.ic_menu_home);
    }

    public boolean isGreen() {
        return this.green;
    }

    public boolean isRed() {
        return this.red;
    }

    public boolean isYellow() {
        return this.yellow;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves three extra slots, one per light, so merging all three attributes fits into the
        // array.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
        if (this.green) {
            mergeDrawableStates(drawableState, indicatorBackgroundAttrs);
        }
        if (this.red) {
            mergeDrawableStates(drawableState, indicatorGravityAttrs);
        }
        if (this.yellow) {
            mergeDrawableStates(drawableState, rowBackgroundAttrs);
        }
        return drawableState;
    }

    public void setGreen(boolean aGreen) {
        this.green = aGreen;
        refreshDrawableState();
    }

    public void setRed(boolean aRed) {
        this.red = aRed;
        refreshDrawableState();
    }


    public void setYellow(boolean aYellow) {
        this.yellow = aYellow;
        refreshDrawableState();
    }

}
