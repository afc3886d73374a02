// Stand-in for the chart library's PieDataSet: the slices' entries and how they are drawn.
// Colour lists are kept by reference, so changes to them show on the next draw.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

public class PieDataSet {

    private final List<Entry> yVals;
    private List<Integer> colors = Arrays.asList(Color.GRAY);
    private List<Integer> valueTextColors;
    private float sliceSpace;
    private float selectionShift;

    /** The label is accepted for the caller's sake; the chart does not draw it. */
    public PieDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals;
    }

    public List<Entry> getYVals() {
        return yVals;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public List<Integer> getColors() {
        return colors;
    }

    /** Label colours by slice index; null means use PieData's value text colour. */
    public void setValueTextColors(List<Integer> colors) {
        this.valueTextColors = colors;
    }

    public List<Integer> getValueTextColors() {
        return valueTextColors;
    }

    /** Gap between slices, in dp. */
    public void setSliceSpace(float dp) {
        this.sliceSpace = dp;
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    /** How far a highlighted slice is pushed out, in dp. */
    public void setSelectionShift(float dp) {
        this.selectionShift = dp;
    }

    public float getSelectionShift() {
        return selectionShift;
    }
}
