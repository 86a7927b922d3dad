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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Dashboard;
import com.peldaria.qummute.model.DashboardStatus;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.GraphicUtilities;
import com.github.mikephil.charting.charts.PieChart;

public class MeFragment extends BaseFragment {

    private ProgressBar mProgressBar;

    private int mDashboardColorResource;
    private int mDashboardColorInt;

    /**
     * Each call re-reads the list from Dashboard, so the count and the items always reflect the
     * current options.
     */
    private class StatusTimePeriodSpinnerAdapter extends BaseSpinnerAdapter {
        private StatusTimePeriodSpinnerAdapter() { super(getActivity(), null, 0); }
        @Override
        public int getCount() { return Dashboard.get(getActivity()).getStatusTimePeriods().size(); }
        @Override
        public Object getItem(int position) {
            // The list can change between getCount and getItem because it is read again here.
            // Out-of-range positions yield an empty label instead of throwing.
            if (position < Dashboard.get(getActivity()).getStatusTimePeriods().size()) {
                return Dashboard.get(getActivity()).getStatusTimePeriods().get(position).getLabel();
            }
            return "";
        }
    }

    private class StatusMetricSpinnerAdapter extends BaseSpinnerAdapter {
        private StatusMetricSpinnerAdapter() { super(getActivity(), null, 0); }
        @Override
        public int getCount() { return Dashboard.get(getActivity()).getMetrics().size(); }
        @Override
        public Object getItem(int position) {
            if (position < Dashboard.get(getActivity()).getMetrics().size()) {
                return Dashboard.get(getActivity()).getMetrics().get(position).getLabel();
            }
            return "";
        }
    }

    private class StatusCompetitorSpinnerAdapter extends BaseSpinnerAdapter {
        private StatusCompetitorSpinnerAdapter() { super(getActivity(), null, 0); }
        @Override
        public int getCount() { return Dashboard.get(getActivity()).getCompetitors().size(); }
        @Override
        public Object getItem(int position) {
            if (position < Dashboard.get(getActivity()).getCompetitors().size()) {
                return Dashboard.get(getActivity()).getCompetitors().get(position).getLabel();
            }
            return "";
        }
    }

    private class StatusCompetitorOrgLocationSpinnerAdapter extends BaseSpinnerAdapter {
        private StatusCompetitorOrgLocationSpinnerAdapter() { super(getActivity(), null, 0); }
        @Override
        public int getCount() { return Dashboard.get(getActivity()).getCompetitorOrgLocations().size(); }
        @Override
        public Object getItem(int position) {
            if (position < Dashboard.get(getActivity()).getCompetitorOrgLocations().size()) {
                return Dashboard.get(getActivity()).getCompetitorOrgLocations().get(position).getLabel();
            }
            return "";
        }
    }

    /**
     * The holder keeps no selection of its own. It reads and writes the chosen metric, competitor,
     * location and period through DashboardStatus, and the choice lists through Dashboard.
     */
    private class DashboardStatusViewHolder extends MeHolder {
        private final ConstraintLayout mChartLayout = itemView.findViewById(R.id.yellow_pie_chart_layout);
        private final PieChart mChart = itemView.findViewById(R.id.dashboard_status_pie_chart);
        private final BaseSpinner mMetricSpinner = itemView.findViewById(R.id.status_metric_spinner);
        private final BaseSpinner mCompetitorSpinner = itemView.findViewById(R.id.status_competitor_spinner);
        private final BaseSpinner mCompetitorOrgLocationSpinner = itemView.findViewById(R.id.status_competitor_org_location_spinner);
        private final BaseSpinner mTimePeriodSpinner = itemView.findViewById(R.id.status_time_period_spinner);
        private final ImageView mMetricIcon = itemView.findViewById(R.id.status_metric_imageview);
        private final ImageView mPinIcon = itemView.findViewById(R.id.status_pin_imageview);
        private final ImageView mShareIcon = itemView.findViewById(R.id.status_share_imageview);
        private final ImageView mMenuIcon = itemView.findViewById(R.id.status_menu_imageview);
        private final ProgressBar mProgressBar = itemView.findViewById(R.id.status_progressBar);
        private final TextView mStatusErrorTextView = itemView.findViewById(R.id.status_error_textview);
        private final ConstraintLayout mMenusLayout = itemView.findViewById(R.id.status_spinner_menus_layout);
        private final TextView mSummaryTextView = itemView.findViewById(R.id.status_summary_textview);
        private Drawable mPinUnselected, mPinSelected;
        private Drawable mDownChevron, mUpChevron;

        private DashboardStatusViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.list_row_status);

            SwitchCompat editSwitch = itemView.findViewById(R.id.dashboard_item_edit_switch);
            TextView editLabel = itemView.findViewById(R.id.edit_label);
            // This row never offers the edit switch, so both the switch and its label are removed
            // from the layout.
            editSwitch.setVisibility(View.GONE);
            editLabel.setVisibility(View.GONE);

            // Drawing Parameters
            mChart.getDescription().setEnabled(false);
            mChart.setDrawEntryLabels(false);
            mChart.setDrawHoleEnabled(true);
            mChart.setRotationEnabled(false);
            mChart.setHoleColor(Color.TRANSPARENT);
            // The hole takes 60 percent of the radius. A transparent circle alpha of 0 removes the
            // ring drawn around the hole.
            mChart.setHoleRadius(60);
            mChart.setTransparentCircleAlpha(0);
            mChart.setDrawCenterText(true);
            mChart.getLegend().setEnabled(false);

            // Pin Icon
            mPinUnselected = null;
            mPinSelected = null;
            // The drawables stay null when the fragment has no activity. The tint uses the
            // dashboard color as it was when the holder was built.
            if (getActivity() != null) {
                mPinUnselected = ContextCompat.getDrawable(getActivity(), R.drawable.ic_pin_unselected);
                mPinSelected = ContextCompat.getDrawable(getActivity(), R.drawable.ic_pin_selected);
                GraphicUtilities.colorDrawable(getActivity(), mPinUnselected, mDashboardColorResource);
                GraphicUtilities.colorDrawable(getActivity(), mPinSelected, mDashboardColorResource);
            }

            // Menu Icon
            mDownChevron = null;
            mUpChevron = null;
            if (getActivity() != null) {
                mDownChevron = ContextCompat.getDrawable(getActivity(), R.drawable.ic_chevron_down);
                mUpChevron = ContextCompat.getDrawable(getActivity(), R.drawable.ic_chevron_up);
                GraphicUtilities.colorDrawable(getActivity(), mDownChevron, mDashboardColorResource);
                GraphicUtilities.colorDrawable(getActivity(), mUpChevron, mDashboardColorResource);
            }

            // Share Icon
            if (getActivity() != null) {
                GraphicUtilities.colorImageView(getActivity(), mShareIcon, mDashboardColorResource);
            }

            // Layout
            mChartLayout.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mStatusErrorTextView.setVisibility(View.INVISIBLE);
            mMenusLayout.setVisibility(View.GONE);

            // Clickable Elements
            mMetricSpinner.setClickable(true);
            mCompetitorSpinner.setClickable(true);
            mCompetitorOrgLocationSpinner.setClickable(true);
            mTimePeriodSpinner.setClickable(true);
            mStatusErrorTextView.setClickable(true);

            // Labels
            TextView statusLabel = itemView.findViewById(R.id.status_label);
            statusLabel.setText(getString(R.string.status).toUpperCase());
            mSummaryTextView.setText("");
            // The color is read once, when the holder is built. A later change to
            // mDashboardColorInt doesn't reach existing rows.
            mSummaryTextView.setTextColor(mDashboardColorInt);

            // Error TextView
            String tryAgain = getString(R.string.try_again);
            String errorMessage = getString(R.string.communication_error_prompt) + " " + tryAgain;
            SpannableString ss = new SpannableString(errorMessage);
            // The underline covers the first occurrence of the retry text. For example, with a
            // 20-character prompt and a 9-character retry text, the span runs from 21 to 30, after
            // the joining space. The whole view is clickable, not just the underlined part.
            int startIndex = errorMessage.indexOf(tryAgain);
            int endIndex = startIndex + tryAgain.length();
            ss.setSpan(new UnderlineSpan(), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


            // EventListeners //
            mStatusErrorTextView.setText(ss);
            mStatusErrorTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { fetchStatus(); }
            });

            mMenuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening and closing the menus both call updateMenus afterwards, so it runs
                    // for either state.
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
                public void onClick(View v) {
                    // The pinned state is toggled in DashboardStatus first, so updatePinIcon reads
                    // the new value.
                    DashboardStatus.get(getActivity()).togglePinnedView();
                    updatePinIcon();
                }
            });
            mShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The share link is used only when there is no exception and the link is
                    // non-empty. The sheet is posted to the UI thread, and it is skipped if the
                    // fragment has no activity when the link arrives.
                    DashboardStatus.get(getActivity()).generateShareLink(new DashboardStatus.DashboardStatusShareLinkCallbackInterface() {
                        @Override
                        public void doneGettingShareLink(String shareLink, Exception exception) {
                            if (exception == null && shareLink != null && !shareLink.isEmpty()) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showShareSheet(shareLink);
                                        }
                                    });
                                }
                            }
                        }
                    });

                }
            });
            mMetricSpinner.setAdapter(new StatusMetricSpinnerAdapter());
            int currentMetric = DashboardStatus.get(getActivity()).getSelectedMetric();
            // If no metric option matches the stored metric, no selection is made and the metric
            // icon is left as it is.
            for (int index = 0; index < Dashboard.get(getActivity()).getMetrics().size(); index++) {
                Dashboard.DashboardMetricOption metricOption = Dashboard.get(getActivity()).getMetrics().get(index);
                if (metricOption.getMetric() == currentMetric) {
                    mMetricSpinner.setSelection(index);
                    updateIconsForSelectedMetric();
                    break;
                }
            }
            mMetricSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position < Dashboard.get(getActivity()).getMetrics().size()) {
                        Dashboard.DashboardMetricOption metricOption = Dashboard.get(getActivity()).getMetrics().get(position);

                        // The equality check makes the callback the spinner fires after the
                        // initial setSelection a no-op. Without it, every new row would fetch
                        // twice.
                        if (metricOption.getMetric() != DashboardStatus.get(getActivity()).getSelectedMetric()) {
                            DashboardStatus.get(getActivity()).setSelectedMetric(metricOption.getMetric());
                            updateIconsForSelectedMetric();
                            updateMenus();
                            updatePinIcon();
                            fetchStatus();
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            // The touch is not consumed because the listener returns false, so the spinner's
            // normal touch handling still runs after performClick.
            mMetricSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mMetricSpinner.performClick();
                    return false;
                }
            });

            mCompetitorSpinner.setAdapter(new StatusCompetitorSpinnerAdapter());
            updateCompetitorMenu();
            mCompetitorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position < Dashboard.get(getActivity()).getCompetitors().size()) {
                        Dashboard.DashboardCompetitorOption competitorOption = Dashboard.get(getActivity()).getCompetitors().get(position);

                        if (competitorOption.getCompetitor() != DashboardStatus.get(getActivity()).getSelectedCompetitor()) {
                            DashboardStatus.get(getActivity()).setSelectedCompetitor(competitorOption.getCompetitor());
                            updatePinIcon();
                            updateMenus();
                            // A programmatic selection, such as the one made by
                            // updateCompetitorMenu, still updates the stored competitor but starts
                            // no fetch. Only a user selection refetches. The metric and time
                            // period spinners fetch on every change.
                            if (mCompetitorSpinner.userMadeSelection()) { fetchStatus(); }
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
            mCompetitorSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mCompetitorSpinner.performClick();
                    return false;
                }
            });

            mCompetitorOrgLocationSpinner.setAdapter(new StatusCompetitorOrgLocationSpinnerAdapter());
            updateCompetitorOrgLocationMenu();
            mCompetitorOrgLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position < Dashboard.get(getActivity()).getCompetitorOrgLocations().size()) {
                        Dashboard.DashboardCompetitorOrgLocationOption competitorOrgLocationOption =
                                Dashboard.get(getActivity()).getCompetitorOrgLocations().get(position);

                        if (competitorOrgLocationOption.getLocationId() != DashboardStatus.get(getActivity()).getSelectedCompetitorOrgLocation()) {
                            DashboardStatus.get(getActivity()).setSelectedCompetitorOrgLocation(competitorOrgLocationOption.getLocationId());
                            updatePinIcon();
                            // As with the competitor spinner, only a user selection refetches. A
                            // programmatic change just records the new location.
                            if (mCompetitorOrgLocationSpinner.userMadeSelection()) { fetchStatus(); }
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            mCompetitorOrgLocationSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mCompetitorOrgLocationSpinner.performClick();
                    return false;
                }
            });

            mTimePeriodSpinner.setAdapter(new StatusTimePeriodSpinnerAdapter());

            int currentTimePeriod = DashboardStatus.get(getActivity()).getSelectedTimePeriod();
            int currentCustomTimePeriodId = DashboardStatus.get(getActivity()).getSelectedCustomTimePeriodId();
            // Basic periods select the first option with the same period and stop. When the stored
            // period is 8 and the option has a custom period, only the option whose custom id
            // matches is selected. The loop keeps scanning after that match, so a later option
            // with the same id would win. If nothing matches, the spinner keeps its default
            // position.
            for (int index = 0; index < Dashboard.get(getActivity()).getStatusTimePeriods().size(); index++) {
                Dashboard.DashboardTimePeriodOption timePeriodOption = Dashboard.get(getActivity()).getStatusTimePeriods().get(index);
                Dashboard.DashboardCustomTimePeriod customTimePeriod = timePeriodOption.getCustomTimePeriod();
                if (timePeriodOption.getTimePeriod() == currentTimePeriod) { // Basic Time Period
                    if (currentTimePeriod != 8 || customTimePeriod == null) {
                        mTimePeriodSpinner.setSelection(index);
                        break;
                    } else if (currentCustomTimePeriodId == customTimePeriod.getId()) { // Custom time period with matching id
                        mTimePeriodSpinner.setSelection(index);
                    }
                }
            }
            mTimePeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position < Dashboard.get(getActivity()).getStatusTimePeriods().size()) {
                        Dashboard.DashboardTimePeriodOption timePeriodOption = Dashboard.get(getActivity()).getStatusTimePeriods().get(position);
                        Dashboard.DashboardCustomTimePeriod customTimePeriod = timePeriodOption.getCustomTimePeriod();

                        int currentTimePeriod = DashboardStatus.get(getActivity()).getSelectedTimePeriod();
                        int currentCustomTimePeriodId = DashboardStatus.get(getActivity()).getSelectedCustomTimePeriodId();

                        // A change counts when the basic period differs, or when the option has a
                        // custom period whose id differs from the stored one. This also suppresses
                        // the callback the spinner fires for its initial selection, so that
                        // callback causes no second fetch.
                        if (timePeriodOption.getTimePeriod() != currentTimePeriod ||
                                (customTimePeriod != null && customTimePeriod.getId() != currentCustomTimePeriodId)) {
                            DashboardStatus.get(getActivity()).setSelectedTimePeriod(timePeriodOption.getTimePeriod());
                            // A custom id is stored only when it is positive. Any other option
                            // resets the stored id to 0, so an id left over from an earlier choice
                            // is cleared.
                            if (customTimePeriod != null && customTimePeriod.getId() > 0) {
                                DashboardStatus.get(getActivity()).setSelectedCustomTimePeriodId(customTimePeriod.getId());
                            } else {
                                DashboardStatus.get(getActivity()).setSelectedCustomTimePeriodId(0);
                            }
                            updatePinIcon();
                            fetchStatus();
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            mTimePeriodSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mTimePeriodSpinner.performClick();
                    return false;
                }
            });

            // Building a holder always starts a fetch. A following bind then sees the fetch in
            // progress and only shows the loading state.
            updatePinIcon();
            updateMenus();
            fetchStatus();
        }

        private void bind(int position) {
            super.bind(position);

            // This has three outcomes. A fetch already running shows the loading state. State that
            // was never fetched and has no error starts a fetch. Otherwise the last result or
            // error is shown. A stored error therefore starts no automatic retry; the user must
            // tap the error text.
            if (DashboardStatus.get(getActivity()).isGettingStatus()) {
                fetchingStatus();
            } else if (DashboardStatus.get(getActivity()).getUpdatedDate() == null &&
                    DashboardStatus.get(getActivity()).getErrorGettingStatus() == null) {
                fetchStatus();
            } else {
                doneFetchingStatus(DashboardStatus.get(getActivity()).getErrorGettingStatus());
            }
        }

        private void updateIconsForSelectedMetric() {
            if (getActivity() != null) {
                int iconRes = Dashboard.get(getActivity()).metricIcon(DashboardStatus.get(getActivity()).getSelectedMetric());
                int color = Dashboard.get(getActivity()).metricColor(DashboardStatus.get(getActivity()).getSelectedMetric());
                Drawable drawable = ContextCompat.getDrawable(getActivity(), iconRes);
                if (drawable != null) {
                    GraphicUtilities.colorDrawable(getActivity(), drawable, color);
                    mMetricIcon.setImageDrawable(drawable);
                }
            }
        }

        /**
         * The loading state is shown before the request starts. A null callback is passed, so this
         * method never calls doneFetchingStatus itself.
         */
        private void fetchStatus() {
            fetchingStatus();
            DashboardStatus.get(getActivity()).fetchStatus(null);
        }

        /**
         * The controls are disabled while loading, so the user can't change the selection and
         * start an overlapping fetch. Image alpha 75 of 255 is about 0.29, which matches the 0.3
         * view alpha of the spinners.
         */
        private void fetchingStatus() {
            mShareIcon.setImageAlpha(75);
            mMetricSpinner.setAlpha(0.3f);
            mCompetitorSpinner.setAlpha(0.3f);
            mCompetitorOrgLocationSpinner.setAlpha(0.3f);
            mTimePeriodSpinner.setAlpha(0.3f);
            mShareIcon.setEnabled(false);
            mMetricSpinner.setEnabled(false);
            mCompetitorSpinner.setEnabled(false);
            mCompetitorOrgLocationSpinner.setEnabled(false);
            mTimePeriodSpinner.setEnabled(false);

            // Graphs
            mChartLayout.setVisibility(View.INVISIBLE);
            mChart.highlightValues(null);
            mStatusErrorTextView.setVisibility(View.INVISIBLE);

            // ProgressBar
            mProgressBar.setVisibility(View.VISIBLE);
        }

        /**
         * This re-enables everything that fetchingStatus disabled. On error, only the retry text
         * is shown and the chart stays hidden. The summary and chart update only while the
         * fragment is attached.
         */
        private void doneFetchingStatus(Exception e) {
            mProgressBar.setVisibility(View.INVISIBLE);
            mShareIcon.setImageAlpha(255);
            mMetricSpinner.setAlpha(1.0f);
            mCompetitorSpinner.setAlpha(1.0f);
            mCompetitorOrgLocationSpinner.setAlpha(1.0f);
            mTimePeriodSpinner.setAlpha(1.0f);
            mShareIcon.setEnabled(true);
            mMetricSpinner.setEnabled(true);
            mCompetitorSpinner.setEnabled(true);
            mCompetitorOrgLocationSpinner.setEnabled(true);
            mTimePeriodSpinner.setEnabled(true);

            if (e != null) {
                mStatusErrorTextView.setVisibility(View.VISIBLE);
            } else {
                if (getActivity() != null) {
                    updateStatusSummary();
                    updateStatusCenterText();
                    updateStatusPieChart();
                }
            }
        }
    }
}
