package com.peldaria.qummute.controller;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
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
import com.peldaria.qummute.view.ChartOverTimeXAxisFormatter;
import com.peldaria.qummute.view.ChartOverTimeYAxisFormatter;
import com.peldaria.qummute.view.GraphicUtilities;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Fragment for the "Me" dashboard. The card colour is kept both as a resource id, for tinting
 * drawables through GraphicUtilities, and as a resolved int, for text and legend colours.
 */
public class MeFragment extends BaseFragment {
    private int                mDashboardColorResource;
    private int                mDashboardColorInt;

    private ProgressBar mProgressBar;

    /**
     * Lists the Dashboard modes by label; positions line up with Dashboard.getModes().
     */
    private class ActivityModeSpinnerAdapter extends BaseSpinnerAdapter {
        private ActivityModeSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            // The count is read from the Dashboard singleton on every call, so the spinner follows
            // the current list without a copy.
            return Dashboard.get(getActivity()).getModes().size();
        }

        @Override
        public Object getItem(int i) {
            if (i >= Dashboard.get(getActivity()).getModes().size()) {
                return "";
            } else {
                return ((Dashboard.DashboardModeOption)Dashboard.get(getActivity()).getModes().get(i)).getLabel();
            }
        }
    }

    /**
     * Lists the Dashboard time periods by label, including custom periods; positions line up with
     * Dashboard.getTimePeriods().
     */
    private class ActivityTimePeriodSpinnerAdapter extends BaseSpinnerAdapter {
        private ActivityTimePeriodSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return Dashboard.get(getActivity()).getTimePeriods().size();
        }

        @Override
        public Object getItem(int i) {
            if (i >= Dashboard.get(getActivity()).getTimePeriods().size()) {
                return "";
            } else {
                return ((Dashboard.DashboardTimePeriodOption)Dashboard.get(getActivity()).getTimePeriods().get(i)).getLabel();
            }
        }
    }

    private class ActivityChartSpinnerAdapter extends BaseSpinnerAdapter {
        private ActivityChartSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return Dashboard.get(getActivity()).getActivityCharts().size();
        }

        @Override
        public Object getItem(int i) {
            // Out-of-range positions return null here, while the mode and time period adapters
            // return an empty string.
            if (i >= Dashboard.get(getActivity()).getActivityCharts().size()) {
                return null;
            } else {
                return ((Dashboard.DashboardActivityChartOption)Dashboard.get(getActivity()).getActivityCharts().get(i)).getLabel();
            }
        }
    }

    /**
     * Card holder for the activity charts. It restores the saved mode, time period, chart and
     * percentage choices from DashboardActivity, writes user changes back there, and refetches
     * whenever a choice actually changes.
     */
    private class DashboardActivityViewHolder extends MeHolder implements OnChartValueSelectedListener {
        private final ImageView    mModeIcon;
        private final ImageView    mShareIcon;
        private final ImageView    mMenuIcon;

        private final ProgressBar  mProgressBar;

        private final TextView     mActivityErrorTextView;

        private final SwitchCompat mPercentSwitch;
        private final TextView     mPercentTextView;

        /**
         * These field initializers run right after super() returns and before the rest of the
         * constructor body, so itemView is already inflated from card_dashboard_activity when they
         * execute.
         */
        private final BarChart     mChartOverTime = (BarChart)itemView.findViewById(R.id.chartOverTime);
        private final ConstraintLayout mChartOverTimeLayout = (ConstraintLayout)itemView.findViewById(R.id.chartOverTimeLayout);

        private final PieChart     mChartByMode = (PieChart)itemView.findViewById(R.id.chartByMode);
        private final ConstraintLayout mChartByModeLayout = (ConstraintLayout)itemView.findViewById(R.id.chartByModeLayout);

        private final BaseSpinner   mModeSpinner = (BaseSpinner)itemView.findViewById(R.id.spinnerMode);
        private final BaseSpinner   mTimePeriodSpinner = (BaseSpinner)itemView.findViewById(R.id.spinnerTimePeriod);
        private final BaseSpinner   mChartSpinner = (BaseSpinner)itemView.findViewById(R.id.spinnerChart);

        private final ImageView     mPinIcon;
        private final ConstraintLayout mMenusLayout;
        private final TextView mTripsOverTimeTotal;
        private final TextView mTripsOverTimeSummary;

        private Drawable mPinUnselected, mPinSelected;

        private Drawable mDownChevron, mUpChevron;

        private DashboardActivityViewHolder(LayoutInflater layoutInflater, ViewGroup container) {
            super(layoutInflater, container, R.layout.card_dashboard_activity);

            BaseSpinner invisibleSpinner = (BaseSpinner)itemView.findViewById(R.id.invisibleSpinner);

            mModeIcon = (ImageView)itemView.findViewById(R.id.modeIcon);
            mPinIcon = (ImageView)itemView.findViewById(R.id.pinIcon);
            mShareIcon = (ImageView)itemView.findViewById(R.id.shareIcon);
            mMenuIcon = (ImageView)itemView.findViewById(R.id.menuIcon);

            mProgressBar = (ProgressBar)itemView.findViewById(R.id.activityProgressBar);
            mActivityErrorTextView = (TextView)itemView.findViewById(R.id.textActivityError);
            mMenusLayout = (ConstraintLayout)itemView.findViewById(R.id.menusLayout);

            mTripsOverTimeTotal = (TextView)itemView.findViewById(R.id.textTripsOverTimeTotal);
            mTripsOverTimeSummary = (TextView)itemView.findViewById(R.id.textTripsOverTimeSummary);

            mPercentSwitch = (SwitchCompat)itemView.findViewById(R.id.percentSwitch);
            mPercentTextView = (TextView)itemView.findViewById(R.id.percentTextView);

            mChartOverTime.setOnChartValueSelectedListener(this);
            mChartOverTime.setDrawBarShadow(false);
            mChartOverTime.setDrawValueAboveBar(false);
            mChartOverTime.getDescription().setEnabled(false);
            // The library draws per-bar values only while fewer than 60 entries are visible.
            mChartOverTime.setMaxVisibleValueCount(60);
            mChartOverTime.setPinchZoom(false);
            mChartOverTime.setScaleEnabled(false);
            mChartOverTime.setDoubleTapToZoomEnabled(false);
            mChartOverTime.setDragEnabled(false);

            mChartOverTime.setDrawGridBackground(false);

            mChartOverTime.getXAxis().setDrawAxisLine(false);
            mChartOverTime.getXAxis().setDrawLabels(true);
            mChartOverTime.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            mChartOverTime.getXAxis().setTextColor(R.color.chartTextColor);
            mChartOverTime.getXAxis().setDrawGridLines(false);
            mChartOverTime.getXAxis().setValueFormatter(new ChartOverTimeXAxisFormatter(getActivity()));

            mChartOverTime.getAxisLeft().setDrawAxisLine(false);
            mChartOverTime.getAxisLeft().setDrawLabels(true);
            mChartOverTime.getAxisLeft().setTextColor(R.color.chartTextColor);
            mChartOverTime.getAxisLeft().setDrawGridLines(false);
            // Pins the value axis at zero so bars always start from the baseline.
            mChartOverTime.getAxisLeft().setAxisMinimum(0.0f);
            mChartOverTime.getAxisLeft().setValueFormatter(new ChartOverTimeYAxisFormatter());

            mChartOverTime.getAxisRight().setDrawAxisLine(false);
            mChartOverTime.getAxisRight().setDrawLabels(false);
            mChartOverTime.getAxisRight().setDrawGridLines(false);

            mChartOverTime.setExtraBottomOffset(8.0f);

            Legend overTimeLegend = mChartOverTime.getLegend();

            overTimeLegend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            overTimeLegend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
            overTimeLegend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            overTimeLegend.setDrawInside(false);
            overTimeLegend.setXEntrySpace(16.0f);
            overTimeLegend.setXOffset(0.0f);

            // Reads the outer fragment's colour at construction time, so mDashboardColorInt has to
            // be set before any holder is created; a later change does not recolour existing
            // legends.
            overTimeLegend.setTextColor(mDashboardColorInt);
            overTimeLegend.setTextSize(11.0f);
            overTimeLegend.setEnabled(true);

            mChartByMode.setOnChartValueSelectedListener(this);
            mChartByMode.getDescription().setEnabled(false);

            mChartByMode.setRotationEnabled(false);
            mChartByMode.setDrawEntryLabels(false);
            mChartByMode.setDrawHoleEnabled(true);
            mChartByMode.setHoleColor(Color.TRANSPARENT);
            mChartByMode.setHoleRadius(60.0f);
            // An alpha of 0 hides the translucent ring around the hole, so only the 60% hole is
            // shown.
            mChartByMode.setTransparentCircleAlpha(0);
            mChartByMode.setDrawCenterText(true);
            // The 60 right offset leaves room for the vertical legend aligned to the right edge.
            mChartByMode.setExtraOffsets(0.0f, 8.0f, 60.0f, 8.0f);

            Legend byModeLegend = mChartByMode.getLegend();

            byModeLegend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            byModeLegend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
            byModeLegend.setOrientation(Legend.LegendOrientation.VERTICAL);
            byModeLegend.setDrawInside(false);
            byModeLegend.setXOffset(0.0f);
            byModeLegend.setXEntrySpace(0.0f);
            byModeLegend.setTextColor(mDashboardColorInt);
            byModeLegend.setTextSize(13.0f);
            byModeLegend.setForm(Legend.LegendForm.CIRCLE);

            // This spinner only exists in the layout and is never shown.
            invisibleSpinner.setVisibility(View.GONE);

            mPinUnselected = null;
            mPinSelected = null;

            // When the fragment is detached, the drawables stay null and the views keep their
            // layout defaults.
            if (getActivity() != null) {
                mPinUnselected = ContextCompat.getDrawable(getActivity(), R.drawable.pin);
                mPinSelected = ContextCompat.getDrawable(getActivity(), R.drawable.pin_selected);

                GraphicUtilities.colorDrawable(getActivity(), mPinUnselected, mDashboardColorResource);
                GraphicUtilities.colorDrawable(getActivity(), mPinSelected, mDashboardColorResource);
            }

            mDownChevron = null;
            mUpChevron = null;

            if (getActivity() != null) {
                mDownChevron = ContextCompat.getDrawable(getActivity(), R.drawable.chevron_down);
                mUpChevron = ContextCompat.getDrawable(getActivity(), R.drawable.chevron_up);

                GraphicUtilities.colorDrawable(getActivity(), mDownChevron, mDashboardColorResource);
                GraphicUtilities.colorDrawable(getActivity(), mUpChevron, mDashboardColorResource);

                GraphicUtilities.colorImageView(getActivity(), mShareIcon, mDashboardColorResource);

                // Both charts stay hidden until fetched data arrives; INVISIBLE keeps their space
                // in the layout.
                mChartOverTimeLayout.setVisibility(View.INVISIBLE);
                mChartByModeLayout.setVisibility(View.INVISIBLE);

                mProgressBar.setVisibility(View.INVISIBLE);
                mActivityErrorTextView.setVisibility(View.INVISIBLE);
                // The menus start collapsed and are toggled by the menu icon.
                mMenusLayout.setVisibility(View.GONE);

                mModeSpinner.setClickable(true);
                mTimePeriodSpinner.setClickable(true);
                mChartSpinner.setClickable(true);

                mActivityErrorTextView.setClickable(true);

                TextView titleTextView = (TextView)itemView.findViewById(R.id.myActivityText);

                // Upper-cased with the device's default locale.
                titleTextView.setText(getString(R.string.myActivityText).toUpperCase());

                mTripsOverTimeTotal.setText("");
                mTripsOverTimeSummary.setText("");

                mTripsOverTimeTotal.setTextColor(getActivity().getColor(R.color.avenirNextDemiBoldColor));
                mTripsOverTimeSummary.setTextColor(mDashboardColorInt);
            }

            String linkText = getString(R.string.tapToRetryText);
            String combinedLinkText = getString(R.string.internetUnavailableText) + " " + linkText;

            SpannableString spannableString = new SpannableString(combinedLinkText);

            // Uses the first occurrence of the link text. If the message text also contains it,
            // the underline lands there instead. For example, a 20-character message plus a space
            // and a 12-character link gives i1 = 21 and i2 = 33.
            int i1 = combinedLinkText.indexOf(linkText);
            int i2 = i1 + linkText.length();

            spannableString.setSpan(new UnderlineSpan(), i1, i2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mActivityErrorTextView.setText(spannableString);

            mActivityErrorTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchData();
                }
            });

            mPercentSwitch.setChecked(DashboardActivity.get(getActivity()).isSelectedChartPercentages());
            mPercentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DashboardActivity.get(getActivity()).setSelectedChartPercentages(isChecked);

                    // Toggling percentages only redraws the pie chart from existing data, without
                    // a refetch. The pin icon is refreshed because the pinned view depends on this
                    // setting.
                    updatePinIcon();

                    updateChartByMode();
                }
            });

            mMenuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap flips the menus between VISIBLE and GONE, and then the menu
                    // contents are refreshed.
                    if (mMenusLayout.getVisibility() == View.GONE) {
                        mMenusLayout.setVisibility(View.VISIBLE);
                    } else {
                        mMenusLayout.setVisibility(View.GONE);
                    }

                    updateMenus();
                }
            });

            mPinIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The pinned state is kept in DashboardActivity; the holder only redraws the
                    // icon to match.
                    DashboardActivity.get(getActivity()).togglePinnedView();

                    updatePinIcon();
                }
            });

            mShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DashboardActivity.get(getActivity()).generateShareLink(new DashboardActivity.DashboardActivityShareLinkCallbackInterface() {
                        @Override
                        public void doneGettingShareLink(final String urlString, Exception e) {
                            // The share link is only shown when there is no error and the URL is
                            // non-empty. It is posted to the UI thread because the callback may
                            // arrive on another thread, and it is dropped if the fragment has been
                            // detached by then.
                            if (e == null && urlString != null && !urlString.isEmpty()) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showShareSheet(urlString);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            });

            mModeSpinner.setAdapter(new ActivityModeSpinnerAdapter());

            int savedMetric = DashboardActivity.get(getActivity()).getSelectedMetric();

            for (int i = 0; i < Dashboard.get(getActivity()).getModes().size(); i++) {
                Dashboard.DashboardModeOption option = (Dashboard.DashboardModeOption)Dashboard.get(getActivity()).getModes().get(i);

                if (option.getMode() == savedMetric) {
                    mModeSpinner.setSelection(i);

                    // Icons are updated only when the saved metric is found. Otherwise the spinner
                    // stays at its default position with the layout's icons.
                    updateIconsForSelectedMode();
                    break;
                }
            }

            // The saved selection is applied before this listener is attached. If the spinner
            // still reports that position later, the metric comparison below makes it a no-op
            // instead of a second fetch.
            mModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position < Dashboard.get(getActivity()).getModes().size()) {
                        Dashboard.DashboardModeOption option = (Dashboard.DashboardModeOption)Dashboard.get(getActivity()).getModes().get(position);

                        // Only a real change of metric updates state and refetches. Re-selecting
                        // the current mode does nothing.
                        if (option.getMode() != DashboardActivity.get(getActivity()).getSelectedMetric()) {
                            DashboardActivity.get(getActivity()).setSelectedMetric(option.getMode());

                            updateIconsForSelectedMode();
                            updateMenus();
                            updatePinIcon();

                            updatePercentSwitch();

                            fetchData();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            mModeSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mModeSpinner.performClick();

                    // Returning false lets the spinner's own touch handling continue after
                    // performClick.
                    return false;
                }
            });

            mTimePeriodSpinner.setAdapter(new ActivityTimePeriodSpinnerAdapter());

            int savedTimePeriod = DashboardActivity.get(getActivity()).getSelectedTimePeriod(), savedCustomId = DashboardActivity.get(getActivity()).getSelectedCustomTimePeriodId();

            for (int i = 0; i < Dashboard.get(getActivity()).getTimePeriods().size(); i++) {
                Dashboard.DashboardTimePeriodOption option = (Dashboard.DashboardTimePeriodOption)Dashboard.get(getActivity()).getTimePeriods().get(i);
                Dashboard.DashboardCustomTimePeriod customPeriod = option.getCustomTimePeriod();

                // A non-custom match selects and stops. A custom match does not break, so the scan
                // continues and a later entry with the same custom id would win. If no custom id
                // matches, the spinner stays on its default position.
                if (option.getTimePeriod() == savedTimePeriod) {
                    // Time period 8 with a custom period also has to match the saved custom id
                    if (savedTimePeriod == 8 && customPeriod != null) {
                        if (savedCustomId == customPeriod.getId()) {
                            mTimePeriodSpinner.setSelection(i);
                        }
                    } else {
                        mTimePeriodSpinner.setSelection(i);

                        break;
                    }
                }
            }

            mTimePeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position < Dashboard.get(getActivity()).getTimePeriods().size()) {
                        Dashboard.DashboardTimePeriodOption option = (Dashboard.DashboardTimePeriodOption)Dashboard.get(getActivity()).getTimePeriods().get(position);
                        Dashboard.DashboardCustomTimePeriod customPeriod = option.getCustomTimePeriod();

                        int savedTimePeriod = DashboardActivity.get(getActivity()).getSelectedTimePeriod(), savedCustomId = DashboardActivity.get(getActivity()).getSelectedCustomTimePeriodId();

                        // The custom id is part of the change test, so switching between two
                        // custom periods that share a time period value still saves and refetches.
                        if (option.getTimePeriod() != savedTimePeriod || (customPeriod != null && customPeriod.getId() != savedCustomId)) {
                            DashboardActivity.get(getActivity()).setSelectedTimePeriod(option.getTimePeriod());

                            // Only a positive custom id is stored; anything else is saved as 0,
                            // both for non-custom options and for custom ones without a usable id.
                            if (customPeriod != null && customPeriod.getId() > 0) {
                                DashboardActivity.get(getActivity()).setSelectedCustomTimePeriodId(customPeriod.getId());
                            } else {
                                DashboardActivity.get(getActivity()).setSelectedCustomTimePeriodId(0);
                            }

                            updatePinIcon();

                            fetchData();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            mTimePeriodSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mTimePeriodSpinner.performClick();

                    return false;
                }
            });

            mChartSpinner.setAdapter(new ActivityChartSpinnerAdapter());

            int savedActivityChart = DashboardActivity.get(getActivity()).getSelectedChart();

            for (int i = 0; i < Dashboard.get(getActivity()).getActivityCharts().size(); i++) {
                Dashboard.DashboardActivityChartOption option = (Dashboard.DashboardActivityChartOption)Dashboard.get(getActivity()).getActivityCharts().get(i);

                if (option.getChart() == savedActivityChart) {
                    mChartSpinner.setSelection(i);

                    break;
                }
            }

            // Must follow the chart selection restore, because the switch state depends on which
            // chart is selected.
            updatePercentSwitch();

            mChartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position < Dashboard.get(getActivity()).getActivityCharts().size()) {
                        Dashboard.DashboardActivityChartOption option = (Dashboard.DashboardActivityChartOption)Dashboard.get(getActivity()).getActivityCharts().get(position);

                        if (option.getChart() != DashboardActivity.get(getActivity()).getSelectedChart()) {
                            DashboardActivity.get(getActivity()).setSelectedChart(option.getChart());

                            updatePinIcon();

                            updatePercentSwitch();

                            fetchData();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            mChartSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mChartSpinner.performClick();

                    return false;
                }
            });

            // These run after all three spinners are restored, so the first fetch and the pin and
            // menu state use the saved selections rather than spinner defaults.
            updatePinIcon();

            updateMenus();

            fetchData();
        }
    }
}
