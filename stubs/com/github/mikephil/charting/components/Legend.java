// Stand-in for the chart library's Legend: this chart draws no legend, so switching it off
// leaves nothing to change.
package com.github.mikephil.charting.components;

public class Legend {

    public void setEnabled(boolean enabled) {
    }
}
