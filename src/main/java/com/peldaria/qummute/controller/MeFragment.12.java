package com.peldaria.qummute.controller;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Dashboard;
import com.peldaria.qummute.model.DashboardActivity;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.GraphicUtilities;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

public class MeFragment extends BaseFragment {

    private ProgressBar mProgressBar;

    private int mDashboardColorInt;

    private class DashboardActivityViewHolder extends MeHolder implements OnChartValueSelectedListener {

        private Runnable mChartSelectionRunnable;
        private final Handler mChartSelectionHandler;

        private final BarChart mChartOverTime;
        private final ConstraintLayout mChartOverTimeLayout;

        private final PieChart mChartByMode;
        private final ConstraintLayout mChartByModeLayout;

        private final BaseSpinner mModeSpinner;
        private final BaseSpinner mTimePeriodSpinner;
        private final BaseSpinner mChartSpinner;

        private final ImageView mModeIcon;

        private final ImageView mShareIcon;
        private final ImageView mPinIcon;
        private Drawable mPinUnselected;
        private Drawable mPinSelected;

        private final ConstraintLayout mMenusLayout;
        private final ImageView mMenuIcon;
        private Drawable mDownChevron;
        private Drawable mUpChevron;

        private final TextView mTripsOverTimeTotal;
        private final TextView mTripsOverTimeSummary;
        private final SwitchCompat mPercentSwitch;
        private final TextView mPercentTextView;

        private final TextView mActivityErrorTextView;
        private final ProgressBar mProgressBar;

        private void bind(int position) {
            super.bind(position);

            int selectedChart = DashboardActivity.get(getActivity()).getSelectedChart();
            int selectedMetric = DashboardActivity.get(getActivity()).getSelectedMetric();

            // check if getting data
            if(selectedChart == 11 &&
                    (selectedMetric == 0 ||
                            selectedMetric == 20)
            ) {
                // A fetch in flight only shows the loading state. A fetch starts only when there
                // is neither a result nor an error. Otherwise the stored result or error is drawn
                // again without a new request.
                if (DashboardActivity.get(getActivity()).isGettingTripsByMode()) {
                    fetchingData();
                } else {
                    if (DashboardActivity.get(getActivity()).getTripsByModeUpdatedDate() == null &&
                            DashboardActivity.get(getActivity()).getErrorGettingTripsByMode() == null) {
                        fetchData();
                    } else {
                        doneFetchingData(DashboardActivity.get(getActivity()).getErrorGettingTripsByMode());
                    }
                }
            } else {
                if (DashboardActivity.get(getActivity()).isGettingTripsOverTime()) {
                    fetchingData();
                } else {
                    if (DashboardActivity.get(getActivity()).getTripsOverTimeUpdatedDate() == null &&
                            DashboardActivity.get(getActivity()).getErrorGettingTripsOverTime() == null) {
                        fetchData();
                    } else {
                        doneFetchingData(DashboardActivity.get(getActivity()).getErrorGettingTripsOverTime());
                    }
                }
            }
        }

        /**
         * The icon is tinted in the color of the selected metric's mode. If the drawable fails to
         * load, the previous icon stays.
         */
        private void updateIconsForSelectedMode() {
            if(getActivity() != null) {
                int iconResId = Dashboard.get(getActivity()).modeIcon(DashboardActivity.get(getActivity()).getSelectedMetric());
                int iconColor = Dashboard.get(getActivity()).modeColor(DashboardActivity.get(getActivity()).getSelectedMetric());
                Drawable icon = ContextCompat.getDrawable(getActivity(), iconResId);
                if(icon != null) {
                    GraphicUtilities.colorDrawable(getActivity(), icon, iconColor);
                    mModeIcon.setImageDrawable(icon);
                }
            }
        }

        private void fetchData() {
            fetchingData();
            DashboardActivity.get(getActivity()).fetchData(null);
        }

        /**
         * Shows the loading state. It greys out and disables the controls so the selections cannot
         * change mid fetch. It also clears highlights and hides both charts, so no stale data
         * shows behind the progress bar.
         */
        private void fetchingData() {
            // grey out
            mShareIcon.setImageAlpha(75);
            mModeSpinner.setAlpha(0.3f);
            mTimePeriodSpinner.setAlpha(0.3f);
            mChartSpinner.setAlpha(0.3f);
            // disable
            mShareIcon.setEnabled(false);
            mModeSpinner.setEnabled(false);
            mTimePeriodSpinner.setEnabled(false);
            mChartSpinner.setEnabled(false);
            // reset and hide charts
            mChartOverTime.highlightValues(null);
            mChartOverTimeLayout.setVisibility(View.INVISIBLE);
            mChartByMode.highlightValues(null);
            mChartByModeLayout.setVisibility(View.INVISIBLE);
            // hide error bar
            mActivityErrorTextView.setVisibility(View.INVISIBLE);
            // show progress bar
            mProgressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Ends the loading state. The controls are re-enabled even when the fetch fails. On an
         * error the charts stay hidden from fetchingData and only the error text shows.
         */
        private void doneFetchingData(Exception error) {
            mProgressBar.setVisibility(View.INVISIBLE);

            // restore
            mShareIcon.setImageAlpha(255);
            mModeSpinner.setAlpha(1.0f);
            mTimePeriodSpinner.setAlpha(1.0f);
            mChartSpinner.setAlpha(1.0f);
            // enable
            mShareIcon.setEnabled(true);
            mModeSpinner.setEnabled(true);
            mTimePeriodSpinner.setEnabled(true);
            mChartSpinner.setEnabled(true);

            if(error != null) {
                // show error
                mActivityErrorTextView.setVisibility(View.VISIBLE);
            } else {
                if (getActivity() != null) {
                    int selectedChart = DashboardActivity.get(getActivity()).getSelectedChart();
                    int selectedMetric = DashboardActivity.get(getActivity()).getSelectedMetric();

                    if (selectedChart == 11 && (selectedMetric == 0 ||
                            selectedMetric == 20)) {
                        // An index of -1 resets the center text to the totals before the new pie
                        // data is drawn.
                        updatePieChartCenterText(-1);
                        updateChartByMode();
                    } else {
                        // An index of -1 resets the summary to the totals for the new data.
                        updateTripsOverTimeSummary(-1);

                        ArrayList<BarEntry> entries = new ArrayList<>();
                        ArrayList<BarEntry> maxEntries = new ArrayList<>();

                        List<DashboardActivity.DashboardActivityTripsOverTime> data = DashboardActivity.get(getActivity()).getTripsOverTime();

                        int maxCount = 0;
                        int maxRecommended = 0;
                        for (int i = 0; i < data.size(); i++) {
                            DashboardActivity.DashboardActivityTripsOverTime item = data.get(i);
                            maxCount = Math.max(maxCount, item.getCount());
                            // maxCount is compared as well as each goal, so the floor scales with
                            // the tallest bar even when there are no goals.
                            maxRecommended = Math.max(maxRecommended, Math.max(maxCount, item.getRecommended()));
                        }
                        // smallest visible height for a non-empty bar
                        int minVisible = (int) (maxRecommended * 0.1);

                        for (int i = 0; i < data.size(); i++) {
                            DashboardActivity.DashboardActivityTripsOverTime item = data.get(i);
                            int count = item.getCount();
                            // Only the drawn height changes here. The summary for a selected bar
                            // reads the stored count through updateTripsOverTimeSummary, so it
                            // shows 1 even when the bar is drawn as 2.
                            if (count > 0 && count < minVisible) {
                                count = minVisible;
                            }
                            entries.add(new BarEntry(i, count));

                            maxEntries.add(new BarEntry(i, item.getRecommended()));
                        }

                        // With counts below 10, a granularity of 1 keeps the left axis from
                        // labelling fractional trip counts.
                        if (maxCount < 10) {
                            mChartOverTime.getAxisLeft().setGranularity(1.0f);
                        }

                        // One x-axis label per bar.
                        mChartOverTime.getXAxis().setLabelCount(entries.size());

                        BarDataSet set1 = new BarDataSet(entries, "");
                        BarDataSet set2 = new BarDataSet(maxEntries, "");

                        set1.setDrawValues(false);
                        set2.setDrawValues(false);

                        set1.setColor(getActivity().getColor(Dashboard.get(getActivity()).metricColor(selectedMetric)));
                        set2.setColor(getActivity().getColor(2131099719));

                        List<LegendEntry> legendEntries = new ArrayList<>();
                        legendEntries.add(new LegendEntry(Dashboard.get(getActivity()).modeLabel(selectedMetric),
                                Legend.LegendForm.CIRCLE, 8f, 0f, null, getActivity().getColor(Dashboard.get(getActivity()).metricColor(selectedMetric))));
                        // Metric 16 gets no goal entry in the legend, though its goal bars are
                        // still added to the chart.
                        if (selectedMetric != 16) {
                            legendEntries.add(new LegendEntry(getString(R.string.Goal), Legend.LegendForm.CIRCLE, 8f, 0f, null, getActivity().getColor(2131099719)));
                        }

                        mChartOverTime.getLegend().setCustom(legendEntries);

                        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                        // The goal set is added before the count set, so the count bars, which
                        // share the same x index, are drawn on top of the goal bars.
                        dataSets.add(set2);
                        dataSets.add(set1);

                        BarData data2 = new BarData(dataSets);

                        mChartOverTime.setData(data2);

                        mChartOverTimeLayout.setVisibility(View.VISIBLE);

                        // A redraw is forced, and then both axes animate over 300 ms.
                        mChartOverTime.invalidate();

                        mChartOverTime.animateXY(300, 300);
                    }
                }
            }
        }

        private void updateChartByMode() {
            if(getActivity() != null) {
                ArrayList<PieEntry> entries = new ArrayList<>();
                ArrayList<Integer> colors = new ArrayList<>();

                List<DashboardActivity.DashboardActivityTripsByMode> data = DashboardActivity.get(getActivity()).getTripsByMode();
                float total = DashboardActivity.get(getActivity()).getTotalTripsByMode();
                // This guard keeps the division below from dividing by zero when there are no
                // trips.
                if (total > 0) {
                    for (int i = 0; i < data.size(); i++) {
                        DashboardActivity.DashboardActivityTripsByMode tripsByMode = data.get(i);

                        // get %
                        float percent = (float) tripsByMode.getCount() / total;

                        String label = ((DashboardActivity.get(getActivity()).isSelectedChartPercentages()) ?
                                Format.get().percentString(percent) : Format.get().integer(tripsByMode.getCount())) +
                                " - " + DashboardActivity.get(getActivity()).legend(tripsByMode.getMode());
                        entries.add(new PieEntry(percent, label));
                        colors.add(getActivity().getColor(Dashboard.get(getActivity()).modeColor(tripsByMode.getMode())));
                    }
                }

                // If the total is zero or there are no modes, a single full slice with an empty
                // label is drawn and the legend is turned off. The empty ring then still shows
                // instead of a blank chart.
                if(entries.isEmpty()) {
                    entries.add(new PieEntry(1.0f, ""));
                    colors.add(getActivity().getColor(2131099719));
                    mChartByMode.getLegend().setEnabled(false);
                } else {
                    mChartByMode.getLegend().setEnabled(true);
                }

                PieDataSet set1 = new PieDataSet(entries, "");
                set1.setSliceSpace(4f);
                set1.setDrawValues(false);
                set1.setColors(colors);

                PieData pieData = new PieData(set1);

                mChartByMode.setData(pieData);
                // undo all highlights
                mChartByMode.highlightValues(null);
                // show chart
                mChartByModeLayout.setVisibility(View.VISIBLE);
                // invalidate
                mChartByMode.invalidate();
                // animate
                mChartByMode.animateXY(300, 300);
            }
        }

        private void updatePinIcon() {
            // When pinned, the selected pin drawable shows. Its content description names the
            // action a tap would take, which is to unpin.
            if (getActivity() != null && DashboardActivity.get(getActivity()).showingPinnedView()) {
                mPinIcon.setImageDrawable(mPinSelected);
                mPinIcon.setContentDescription(getString(R.string.Unpin_Stats));

            } else {
                mPinIcon.setImageDrawable(mPinUnselected);
                mPinIcon.setContentDescription(getString(R.string.Pin_Stats));
            }
        }

        private void updatePercentSwitch() {
            if(DashboardActivity.get(getActivity()).getSelectedChart() == 11 &&
                    (DashboardActivity.get(getActivity()).getSelectedMetric() == 0 ||
                            DashboardActivity.get(getActivity()).getSelectedMetric() == 20)) {
                mPercentSwitch.setVisibility(View.VISIBLE);
                mPercentTextView.setVisibility(View.VISIBLE);

            } else {
                mPercentSwitch.setVisibility(View.GONE);
                mPercentTextView.setVisibility(View.GONE);
            }
        }

        private void updateMenus() {
            // show or hide charts
            if(DashboardActivity.get(getActivity()).getSelectedMetric() == 0 ||
                    DashboardActivity.get(getActivity()).getSelectedMetric() == 20) {
                mChartSpinner.setVisibility(View.VISIBLE);
            } else {
                mChartSpinner.setVisibility(View.GONE);
                // Hiding the chart spinner also moves it to position 1. When that changes the
                // selection, its listener stores chart 1 and fetches again.
                mChartSpinner.setSelection(1);
            }

            // show or hide
            if(mMenusLayout.getVisibility() == View.VISIBLE) {
                mMenuIcon.setImageDrawable(mUpChevron);
                mMenuIcon.setContentDescription(getString(R.string.Hide_Menus));

                // scroll into view if not visible at all
                checkToScrollAndShowMenus(getLayoutPosition());

            } else {
                mMenuIcon.setImageDrawable(mDownChevron);
                mMenuIcon.setContentDescription(getString(R.string.Show_Menus));
            }
        }

        /**
         * An index of -1 or any index outside the data shows the overall total and description. A
         * valid index shows that bar's count and its per-bar text.
         */
        private void updateTripsOverTimeSummary(int barIndex) {
            if(barIndex < 0 || getActivity() == null || barIndex >= DashboardActivity.get(getActivity()).getTripsOverTime().size()) {
                mTripsOverTimeTotal.setText(DashboardActivity.get(getActivity()).getTotalTripsOverTimeFormatted());
                mTripsOverTimeSummary.setText(DashboardActivity.get(getActivity()).getTripsOverTimeDescription());
            } else {
                DashboardActivity.DashboardActivityTripsOverTime tripsOverTime = DashboardActivity.get(getActivity()).getTripsOverTime().get(barIndex);
                mTripsOverTimeTotal.setText(Format.get().integer(tripsOverTime.getCount()));
                mTripsOverTimeSummary.setText(DashboardActivity.get(getActivity()).resultsPerBarMark(barIndex));
            }
        }

        /**
         * A pieIndex of -1 or any index outside the data shows the total with the Trips label. The
         * number is drawn 1.6 times larger, bold and black, and the label is drawn in the
         * dashboard color.
         */
        private void updatePieChartCenterText(int pieIndex) {

            String number = null;
            String label = null;
            if(pieIndex >= 0 && pieIndex < (DashboardActivity.get(getActivity()).getTripsByMode().size())) {
                DashboardActivity.DashboardActivityTripsByMode data = DashboardActivity.get(getActivity()).getTripsByMode().get(pieIndex);
                if(DashboardActivity.get(getActivity()).isSelectedChartPercentages()) {
                    double percent = 0.0f;
                    // A total of zero leaves the percentage at 0 instead of dividing by zero.
                    if(DashboardActivity.get(getActivity()).getTotalTripsByMode() > 0) {
                        percent = ((double)data.getCount()) / DashboardActivity.get(getActivity()).getTotalTripsByMode();
                    }

                    number = Format.get().percentString(percent);
                } else {
                    number = Format.get().integer(data.getCount());
                }
                label = DashboardActivity.get(getActivity()).legend(data.getMode());
            } else {
                number = DashboardActivity.get(getActivity()).getTotalTripsByModeFormatted();
                label = getString(R.string.Trips);
            }
            String text = number + "\n" + label;
            SpannableString s = new SpannableString(text);

            // Spans are placed by searching the text for the number and then for the label, each
            // taking the first match.
            int start = text.indexOf(number);
            int end = start + number.length();
            s.setSpan(new RelativeSizeSpan(1.6f), start, end, 0);
            s.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, 0);
            s.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);

            start = text.indexOf(label);
            end = start + label.length();
            s.setSpan(new ForegroundColorSpan(mDashboardColorInt), start, end, 0);

            mChartByMode.setCenterText(s);
        }

        @Override
        public void onValueSelected(Entry e, Highlight h) {
            if(e instanceof PieEntry) {
                // For a pie entry the highlight x is the entry's index in the trips by mode list.
                // That index is what the center text looks up.
                if(h.getX() < 0)
                    return;

                updatePieChartCenterText((int) h.getX());

                if(mChartSelectionRunnable != null)
                    mChartSelectionHandler.removeCallbacks(mChartSelectionRunnable);

                mChartSelectionRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mChartByMode.highlightValues(null);
                        updatePieChartCenterText(-1);
                    }
                };
                // The highlight and the center text revert to the totals after one second. A new
                // selection cancels the pending revert first, so each selection gets its own full
                // second and only one revert is ever queued.
                mChartSelectionHandler.postDelayed(mChartSelectionRunnable, 1000);

            } else if(e instanceof BarEntry) {
                if(e.getX() < 0)
                    return;

                updateTripsOverTimeSummary((int) e.getX());

                if(mChartSelectionRunnable != null)
                    mChartSelectionHandler.removeCallbacks(mChartSelectionRunnable);

                mChartSelectionRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mChartOverTime.highlightValues(null);
                        updateTripsOverTimeSummary(-1);
                    }
                };
                mChartSelectionHandler.postDelayed(mChartSelectionRunnable, 1000);
            }
        }

        /**
         * Only the bars summary is reset here. Any pending revert is cancelled, so it cannot fire
         * after the selection is cleared.
         */
        @Override
        public void onNothingSelected() {

            updateTripsOverTimeSummary(-1);

            // cancel
            if(mChartSelectionRunnable != null)
                mChartSelectionHandler.removeCallbacks(mChartSelectionRunnable);
        }

        public DashboardActivityViewHolder(View itemView) {
            super(itemView);

            // The Handler is tied to the looper of the thread that builds the holder, and the
            // revert runnables run on that thread.
            mChartSelectionHandler = new Handler();

            // activity charts
            mChartOverTime = itemView.findViewById(R.id.chart_over_time);
            mChartOverTimeLayout = itemView.findViewById(R.id.dashboard_chart_over_time_layout);
            mChartByMode = itemView.findViewById(R.id.chart_by_mode);
            mChartByModeLayout = itemView.findViewById(R.id.dashboard_chart_by_mode_layout);

            // set descriptions
            mChartOverTime.getDescription().setEnabled(false);
            mChartByMode.getDescription().setEnabled(false);

            // set no data text
            mChartOverTime.setNoDataText("");
            mChartByMode.setNoDataText("");

            // disable touch gestures
            mChartOverTime.setTouchEnabled(false);
            mChartByMode.setTouchEnabled(false);

            // set non touch config
            mChartOverTime.setScaleEnabled(false);
            mChartOverTime.setDrawBarShadow(false);
            mChartOverTime.setDrawValueAboveBar(false);
            mChartOverTime.setDrawGridBackground(false);

            mChartByMode.setUsePercentValues(false);
            mChartByMode.setExtraOffsets(0f, 0f, 0f, 0f);
            mChartByMode.setDragDecelerationFrictionCoef(0.95f);
            mChartByMode.setDrawHoleEnabled(true);
            mChartByMode.setHoleColor(Color.WHITE);
            mChartByMode.setTransparentCircleColor(Color.WHITE);
            mChartByMode.setTransparentCircleAlpha(110);
            // The hole covers 70 percent of the radius, so the slices form a thin ring around the
            // center text.
            mChartByMode.setHoleRadius(70f);
            mChartByMode.setTransparentCircleRadius(15f);
            mChartByMode.setDrawCenterText(true);
            mChartByMode.setRotationEnabled(false);
            // Tapping a slice does not highlight it.
            mChartByMode.setHighlightPerTapEnabled(false);
            // The angles are in degrees. The pie spans 240 degrees starting at a rotation of 270,
            // and rotation is turned off so that layout stays fixed.
            mChartByMode.setMaxAngle((float) 240d);
            mChartByMode.setRotationAngle((float) 270d);
            mChartByMode.setCenterText("");

            // mode spinner
            mModeSpinner = itemView.findViewById(R.id.dashboard_mode_spinner);
            // Each spinner's adapter reads its items from Dashboard, so the spinner positions are
            // the indexes that are stored as the selected metric, time period and chart.
            mModeSpinner.setAdapter(new ActivityModeSpinnerAdapter());

            // mode icon
            mModeIcon = itemView.findViewById(R.id.trips_over_time_icon);

            // time period spinner
            mTimePeriodSpinner = itemView.findViewById(R.id.dashboard_time_period_spinner);
            mTimePeriodSpinner.setAdapter(new ActivityTimePeriodSpinnerAdapter());

            // chart spinner
            mChartSpinner = itemView.findViewById(R.id.dashboard_chart_spinner);
            mChartSpinner.setAdapter(new ActivityChartSpinnerAdapter());

            // summary
            mTripsOverTimeTotal = itemView.findViewById(R.id.dashboard_trips_over_time_total);
            mTripsOverTimeSummary = itemView.findViewById(R.id.dashboard_trips_over_time_summary);

            // percent switch and textview
            mPercentSwitch = itemView.findViewById(R.id.dashboard_percent_switch);
            mPercentTextView = itemView.findViewById(R.id.dashboard_percent_textview);

            // menus layout
            mMenusLayout = itemView.findViewById(R.id.dashboard_menus_layout);

            mMenuIcon = itemView.findViewById(R.id.dashboard_down_chevron);
            mMenuIcon.setOnClickListener(this);

            // progress bar
            mProgressBar = itemView.findViewById(R.id.dashboard_progress);
            mActivityErrorTextView = itemView.findViewById(R.id.dashboard_activity_error);

            // share icon
            mShareIcon = itemView.findViewById(R.id.dashboard_share_icon);
            // The share drawable is set only when it loads, and otherwise the layout's image is
            // kept.
            Drawable shareDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.baseline_share_grey_24);
            if(shareDrawable != null) {
                mShareIcon.setImageDrawable(shareDrawable);
            }

            // pin icon
            mPinIcon = itemView.findViewById(R.id.dashboard_pin_icon);
            mPinUnselected = ContextCompat.getDrawable(getActivity(), R.drawable.baseline_push_pin_off_24);
            mPinSelected = ContextCompat.getDrawable(getActivity(), R.drawable.baseline_push_pin_grey_24);

            // down chevron
            mDownChevron = ContextCompat.getDrawable(getActivity(), R.drawable.baseline_keyboard_arrow_down_white_24);

            // up chevron
            mUpChevron = ContextCompat.getDrawable(getActivity(), R.drawable.baseline_keyboard_arrow_up_white_24);

            // update percent switch
            updatePercentSwitch();

            // listeners for menus
            mModeSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(mModeSpinner.isEnabled()) {
                        mModeSpinner.performClick();
                    }
                    return true;
                }
            });
            mModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The selection is stored before fetchData, because the fetch and the redraw
                    // read the current metric from DashboardActivity.
                    DashboardActivity.get(getActivity()).setSelectedMetric(position);
                    fetchData();
                    // update the icons
                    updateIconsForSelectedMode();
                    // update percent switch
                    updatePercentSwitch();
                    // update chart spinner
                    updateMenus();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            mTimePeriodSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(mTimePeriodSpinner.isEnabled()) {
                        mTimePeriodSpinner.performClick();
                    }
                    return true;
                }
            });
            mTimePeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A new time period always triggers a new fetch with the stored metric and
                    // chart.
                    DashboardActivity.get(getActivity()).setSelectedTimePeriod(position);
                    fetchData();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            mChartSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(mChartSpinner.isEnabled()) {
                        mChartSpinner.performClick();
                    }
                    return true;
                }
            });
            mChartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Changing the chart refetches because the pie and bar charts read different
                    // data sets.
                    DashboardActivity.get(getActivity()).setSelectedChart(position);
                    fetchData();

                    // update percent switch
                    updatePercentSwitch();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    private class ActivityTimePeriodSpinnerAdapter extends BaseSpinnerAdapter {

        @Override
        public int getCount() {
            return Dashboard.get(getActivity()).getTimePeriods().size();
        }

        @Override
        public Object getItem(int position) {
            // Positions past the end return an empty label instead of throwing.
            if(position < Dashboard.get(getActivity()).getTimePeriods().size()) {
                return Dashboard.get(getActivity()).getTimePeriods().get(position).getLabel();
            }
            return "";
        }

        private ActivityTimePeriodSpinnerAdapter() {
            super(getActivity(), null, 0);
        }
    }

    private class ActivityModeSpinnerAdapter extends BaseSpinnerAdapter {

        @Override
        public int getCount() {
            return Dashboard.get(getActivity()).getModes().size();
        }

        @Override
        public Object getItem(int position) {
            if(position < Dashboard.get(getActivity()).getModes().size()) {
                return Dashboard.get(getActivity()).getModes().get(position).getLabel();
            }
            return "";
        }

        private ActivityModeSpinnerAdapter() {
            super(getActivity(), null, 0);
        }
    }

    private class ActivityChartSpinnerAdapter extends BaseSpinnerAdapter {

        @Override
        public int getCount() {
            return Dashboard.get(getActivity()).getActivityCharts().size();
        }

        @Override
        public Object getItem(int position) {
            // Unlike the other two adapters, this one returns null for positions past the end.
            if(position < Dashboard.get(getActivity()).getActivityCharts().size()) {
                return Dashboard.get(getActivity()).getActivityCharts().get(position).getLabel();
            }
            return null;
        }

        private ActivityChartSpinnerAdapter() {
            super(getActivity(), null, 0);
        }
    }
}
