/*
 * Drives three colored lights on a multi-state checkbox through a cycle of states: -1 is yellow
 * only, 0 red only, 1 green only, and 80384 any other combination. setFlags stores a combination
 * that setState(80384) later restores, and cycleState reads the lights through getState before
 * advancing them.
 */
package com.melsazo.android.ui;

import android.content.Context;
import android.util.AttributeSet;

public class CounterStateCheckbox extends MultiStateCheckbox {

    boolean storedGreen;
    boolean storedRed;
    boolean storedYellow;

    public CounterStateCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setFlags(boolean storedGreen, boolean storedYellow, boolean storedRed) {
        this.storedGreen = storedGreen;
        this.storedRed = storedRed;
        this.storedYellow = storedYellow;
    }

    /**
     * True when at least two stored flags are set, since every pair must contain one; green alone
     * gives true && true && false, so false.
     */
    boolean atLeastTwoSet() {
        return (this.storedGreen || this.storedRed) && (this.storedGreen || this.storedYellow) && (this.storedYellow || this.storedRed);
    }

    void setState(int state) {
        switch (state) {
            case -1:
                setGreen(false);
                setRed(false);
                setYellow(true);
                return;
            case 0:
                setGreen(false);
                setRed(true);
                setYellow(false);
                return;
            case 1:
                setGreen(true);
                setRed(false);
                setYellow(false);
                return;
            case 80384:
                // mixed state: restore the stored flags
                setGreen(this.storedGreen);
                setRed(this.storedRed);
                setYellow(this.storedYellow);
                return;
            default:
                return;
        }
    }

    /**
     * Counts the lit lights first, so two or more lit, or none lit, both yield 80384.
     */
    int getState() {
        int litCount = 0;
        if (isGreen()) {
            litCount = 1;
        }
        if (isYellow()) {
            litCount++;
        }
        if (isRed()) {
            litCount++;
        }
        if (litCount > 1) {
            return 80384;
        }
        if (isGreen()) {
            return 1;
        }
        if (isYellow()) {
            return -1;
        }
        return isRed() ? 0 : 80384;
    }

    int cycleState() {
        int state = getState();
        switch (state) {
            case -1:
                setState(0);
                break;
            case 0:
                setState(1);
                break;
            case 1:
                // Green steps to the stored combination only when it holds two or more flags,
                // since a single stored flag would read back as a one-light state; otherwise it
                // goes to yellow.
                setState(atLeastTwoSet() ? 80384 : -1);
                break;
            case 80384:
                setState(-1);
                break;
        }
        // Returns the state before the step, not the new one.
        return state;
    }
}
