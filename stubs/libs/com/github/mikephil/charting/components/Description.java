// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// the description text of a chart, which may be switched off.
package com.github.mikephil.charting.components;

public class Description {
    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
