package com.peldaria.qummute.controller;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Dashboard;
import com.peldaria.qummute.model.DashboardStatus;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.GraphicUtilities;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing the user's dashboard cards, each bound by one of the inner MeHolder view
 * holders below.
 */
public class MeFragment extends BaseFragment {
    // color resource used to tint the dashboard icons
    private int mDashboardColorResource;

    // region private inner classes

//region status view holder

    private class DashboardStatusViewHolder extends MeHolder {
        // status chart views
        private final ConstraintLayout mChartLayout = itemView.findViewById(R.id.pie_chart_layout);
        /**
         * Field initializers run after the MeHolder constructor returns, so itemView is already
         * set when these lookups run.
         */
        private final PieChart mChart = itemView.findViewById(R.id.status_chart);
        private final BaseSpinner mCompetitorSpinner =
                itemView.findViewById(R.id.competitor_spinner);
        private final BaseSpinner mCompetitorOrgLocationSpinner =
                itemView.findViewById(R.id.competitor_org_location_spinner);
        private final ImageView mPinIcon = itemView.findViewById(R.id.pin_image_view);
        private final ImageView mMenuIcon =
                itemView.findViewById(R.id.me_card_menu_icon_image_view);
        private final ConstraintLayout mMenusLayout = itemView.findViewById(R.id.dashboard_menus_layout);
        private final TextView mSummaryTextView = itemView.findViewById(R.id.summary_text_view);
        // graphics
        private Drawable mPinUnselected;
        private Drawable mPinSelected;
        private Drawable mDownChevron;
        private Drawable mUpChevron;

        /**
         * Draws the status ring and does nothing while the fragment has no activity. The user
         * result is used as a fraction of the whole ring.
         */
        private void updateStatusPieChart() {
            if(getActivity() != null) {
                // pie chart data entries
                ArrayList<PieEntry> entries = new ArrayList<>();
                // Colors are matched to entries by position, so each color must be added in the
                // same order as its slice.
                ArrayList<Integer> colors = new ArrayList<>();

                // get user result
                double userResult = DashboardStatus.get(getActivity()).getUserResult();

                // user has metric data
                if (userResult > 0.0) {
                    // user result to highlight
                    entries.add(new PieEntry((float) userResult, ""));
                    // remaining result
                    entries.add(new PieEntry((float) (1.0 - userResult),
                            ""));

                    // highlighted portion is metric type color
                    colors.add(getActivity().getColor(Dashboard.get(getActivity()).metricColor(
                            DashboardStatus.get(getActivity()).getSelectedMetric())));

                    // remaining result is the light grey color
                    colors.add(getActivity().getColor(R.color.md_grey_300));
                    // user has no metric data
                } else {
                    // With no result above zero, one slice of 1.0 fills the ring in grey instead
                    // of showing a zero-sized slice.
                    entries.add(new PieEntry(1.0F,
                            ""));

                    // no data is light grey color
                    colors.add(getActivity().getColor(R.color.md_grey_300));
                }

                // pie chart data set
                PieDataSet dataSet = new PieDataSet(entries, "");
                // set size for gap between slices
                dataSet.setSliceSpace(4.0F);
                // hide values
                dataSet.setDrawValues(false);
                // colors of slices
                dataSet.setColors(colors);

                // pie chart data
                PieData pieData = new PieData(dataSet);

                // setData replaces the previous data, and highlightValues(null) clears any slice
                // selection left over from it.
                mChart.setData(pieData);
                mChart.highlightValues(null);
                // show the chart
                mChartLayout.setVisibility(View.VISIBLE);
                // update chart
                mChart.invalidate();

                // entry animation
                mChart.animateXY(300,
                        300);
            }
        }

        /**
         * update the pin icon state
         */
        private void updatePinIcon() {
            // If the activity is gone, the pin falls back to the unselected image and description.
            if (getActivity() != null && DashboardStatus.get(getActivity()).showingPinnedView()) {
                mPinIcon.setImageDrawable(mPinSelected);
                // update content description
                mPinIcon.setContentDescription(getString(R.string.accessibility_pin_selected));
            } else {
                mPinIcon.setImageDrawable(mPinUnselected);
                // update content description
                mPinIcon.setContentDescription(getString(R.string.accessibility_pin_unselected));
            }
        }

        /**
         * update the menus display
         */
        private void updateMenus() {
            // competitor with organization locations is selected
            if (DashboardStatus.get(getActivity()).getSelectedCompetitor() == 2) {
                // Only competitor value 2 shows the organization location menu; every other value
                // hides it.
                mCompetitorOrgLocationSpinner.setVisibility(View.VISIBLE);
            // other competitor keep org location spinner hidden
            } else {
                // GONE rather than INVISIBLE, so the hidden menu takes no room in the layout.
                mCompetitorOrgLocationSpinner.setVisibility(View.GONE);
            }

            // showing menus
            if (mMenusLayout.getVisibility() == View.VISIBLE) {
                // menu icon is up chevron
                mMenuIcon.setImageDrawable(mUpChevron);
                // update content description
                mMenuIcon.setContentDescription(getString(
                        R.string.accessibility_menu_icon_hide_menus));
                // get current layout position of me card
                int layoutPosition = getLayoutPosition();
                // ensure the me card is visible
                checkToScrollAndShowMenus(layoutPosition);
            // not showing menus
            } else {
                // menu icon is down chevron
                mMenuIcon.setImageDrawable(mDownChevron);
                // update content description
                mMenuIcon.setContentDescription(getString(
                        R.string.accessibility_menu_icon_show_menus));
            }
        }

        /**
         * update the summary text view of the status
         */
        private void updateStatusSummary() {
            // The summary is taken as a whole from DashboardStatus; this holder adds no
            // formatting.
            mSummaryTextView.setText(DashboardStatus.get(getActivity()).summary());
        }

        /**
         * update the text displayed in the center of the status pie chart
         */
        private void updateStatusCenterText() {
            // The same user result that sizes the ring is shown as a percent in its center.
            String centerText = Format.get().percentString(
                    DashboardStatus.get(getActivity()).getUserResult());

            SpannableString spannable = new SpannableString(centerText);
            // center text range, start index
            int start = centerText.indexOf(centerText);
            // center text range, end index
            int end = centerText.length() + start;

            // All three spans share one range, so size, color and bold apply to the same
            // characters.
            spannable.setSpan(new RelativeSizeSpan(1.6F), start, end, 0);
            spannable.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, 0);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);

            mChart.setCenterText(spannable);
        }

        /**
         * update the competitor menu
         */
        private void updateCompetitorMenu() {
            // get current selected competitor
            int currentCompetitor = DashboardStatus.get(getActivity()).getSelectedCompetitor();
            // match competitor in menu
            for (int i = 0; i < Dashboard.get(getActivity()).getCompetitors().size(); i++) {
                // is this the competitor menu that matches the current competitor
                if (Dashboard.get(getActivity()).getCompetitors().get(i).getCompetitor() ==
                        currentCompetitor) {
                    // then update selected position
                    mCompetitorSpinner.setSelection(i);
                    // Stops at the first matching competitor. If none matches, the spinner keeps
                    // its current selection.
                    return;
                }
            }
        }

        /**
         * update the competitor organization location menu
         */
        private void updateCompetitorOrgLocationMenu() {
            // get current selected competitor organization location
            int currentCompetitorOrgLocation =
                    DashboardStatus.get(getActivity()).getSelectedCompetitorOrgLocation();
            // match competitor organization location in menu
            for (int i = 0;
                 i < Dashboard.get(getActivity()).getCompetitorOrgLocations().size();
                 i++) {
                // is this the competitor organization location menu that matches the
                // current competitor organization location
                if (Dashboard.get(getActivity()).getCompetitorOrgLocations()
                        .get(i).getLocationId() == currentCompetitorOrgLocation) {
                    // then update selected position
                    mCompetitorOrgLocationSpinner.setSelection(i);
                    // Stops at the first matching location id. If none matches, the spinner keeps
                    // its current selection.
                    return;
                }
            }
        }
    }

    //endregion status view holder

//region points view holder

    private class DashboardPointsViewHolder extends MeHolder {
        // points views
        private final TextView mPointsAwardedTextView;
        private final TextView mPointsBalanceTextView;

        private DashboardPointsViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            // Inflates the points card layout. The views below are looked up in it after super
            // returns.
            super(layoutInflater, parent, R.layout.me_points_card);

            ImageView pointsAwardedIcon = itemView.findViewById(R.id.points_awarded_image_view);
            ImageView pointsBalanceIcon = itemView.findViewById(R.id.points_balance_image_view);
            mPointsAwardedTextView = itemView.findViewById(R.id.points_awarded_text_view);
            mPointsBalanceTextView = itemView.findViewById(R.id.points_balance_text_view);

            // color my points icons
            if (getActivity() != null) {
                // Icons are tinted once, when the holder is created, with the color resource set
                // at that moment. Without an activity they stay untinted.
                GraphicUtilities.colorImageView(getActivity(), pointsAwardedIcon,
                        mDashboardColorResource);
                GraphicUtilities.colorImageView(getActivity(), pointsBalanceIcon,
                        mDashboardColorResource);
            }
        }

        /**
         * Runs the base binding first, then fills both values from the current user.
         */
        private void bind(int position) {
            super.bind(position);

            // set points awarded value
            mPointsAwardedTextView.setText(
                    Format.get().points(User.get(getActivity()).getPointsAwarded()));
            // set points balance value
            mPointsBalanceTextView.setText(
                    Format.get().points(User.get(getActivity()).getPointsBalance()));
        }
    }

    //endregion points view holder

//region impact view holder

    private class DashboardImpactViewHolder extends MeHolder {
        // impact chart views
        private final ConstraintLayout mImpactLayout =
                itemView.findViewById(R.id.impact_layout);
        /**
         * The impact holder assigns these views itself, since they are not set where they are
         * declared.
         */
        private final ProgressBar mProgressBar;
        private final TextView mStatusErrorTextView;
        private final ConstraintLayout mMenusLayout;
        private final BaseSpinner mTimePeriodSpinner =
                itemView.findViewById(R.id.time_period_spinner);
        private final ImageView mMenuIcon;
        private final ImageView mPinIcon;
        private final ImageView mShareIcon;
        private final TextView mSummaryTextView;
        // impact chart arrays
        private final List<ImageView> mImpactIcons;
        /**
         * The impact icons, values, labels, analogies and menus are kept as separate lists, one
         * per kind of view.
         */
        private final List<TextView> mImpactValues;
        private final List<TextView> mImpactLabels;
        private final List<TextView> mImpactAnalogies;
        private final List<ImageView> mImpactMenus;
        private final List<Drawable> mImpactMenuDownChevrons;
        private final List<Drawable> mImpactMenuUpChevrons;
        // graphics
        private Drawable mImpactLastRowIconBackgroundClosed;
        private Drawable mImpactLastRowIconBackgroundOpen;
        private Drawable mPinUnselected;
        private Drawable mPinSelected;
        private Drawable mDownChevron;
        private Drawable mUpChevron;
    }

    //endregion impact view holder

    // endregion private inner classes

}
