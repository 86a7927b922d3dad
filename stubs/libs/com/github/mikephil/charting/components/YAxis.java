// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// a y axis (left or right) of a bar chart.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
