package com.peldaria.qummute.controller;

import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Dashboard;
import com.peldaria.qummute.model.DashboardBadges;
import com.peldaria.qummute.model.DashboardImpact;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.GraphicUtilities;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import java.util.List;

/**
 * Dashboard screen built from view holders for impact, badges and activity. Each holder reads
 * shared state from model singletons fetched through the activity.
 */
public class MeFragment extends BaseFragment {

    private ProgressBar mProgressBar;
    /**
     * Read when a badges holder is constructed to tint its icons. A later change does not retint
     * holders that already exist.
     */
    private int mDashboardColorResource;

    /**
     * Impact rows keep parallel lists. Index i of the icons, analogies, menus and both chevron
     * lists all belong to the same row, so the lists must stay the same length and order.
     */
    private class DashboardImpactViewHolder extends MeHolder {

        private final ImageView mPinIcon;
        private Drawable mPinUnselected;
        private Drawable mPinSelected;

        private final ConstraintLayout mMenusLayout;
        private final ImageView mMenuIcon;
        private Drawable mDownChevron;
        private Drawable mUpChevron;

        private final List<ImageView> mImpactIcons;
        private final List<TextView> mImpactAnalogies;
        private final List<ImageView> mImpactMenus;
        private final List<Drawable> mImpactMenuDownChevrons;
        private final List<Drawable> mImpactMenuUpChevrons;
        private Drawable mImpactLastRowIconBackgroundClosed;
        private Drawable mImpactLastRowIconBackgroundOpen;

        /**
         * Collapses every analogy at once with no animation and resets all row chevrons to closed.
         */
        private void hideAnalogies() {
            for (TextView analogy : mImpactAnalogies) {
                hideAnalogy(analogy, false);
            }
        }

        /**
         * An analogy counts as open while its layout height is above zero, so collapsing to 0 is
         * what marks it closed. A duration of 0 applies the final height at once.
         */
        private void hideAnalogy(View view, boolean animated) {
            // Passing false sets every row's chevron down, not just this one.
            updateImpactMenu(view, false);

            final View analogy = view;
            final ViewGroup.LayoutParams layoutParams = analogy.getLayoutParams();

            // Starts from the current height, so hiding a half-open analogy animates only the
            // remaining distance.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(analogy.getLayoutParams().height, 0);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // Changing the height needs requestLayout on every frame, or the view keeps
                    // its old size until the next layout pass.
                    layoutParams.height = (Integer) animator.getAnimatedValue();
                    analogy.requestLayout();
                }
            });
            valueAnimator.setDuration(animated ? 300 : 0);
            valueAnimator.start();
        }

        private void showAnalogy(View view) {
            // Sets this row's chevron up and all others down before the height animation starts.
            updateImpactMenu(view, true);

            view.requestLayout();

            // Measure the full height of the analogy at the parent's width.
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY);
            // UNSPECIFIED lets the text report the height it needs for its wrapped lines, not the
            // collapsed height of 0.
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(widthMeasureSpec, heightMeasureSpec);

            final View analogy = view;
            final ViewGroup.LayoutParams layoutParams = analogy.getLayoutParams();

            // Animates from the current height, usually 0, to the natural height just measured.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(analogy.getLayoutParams().height, analogy.getMeasuredHeight());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    layoutParams.height = (Integer) animator.getAnimatedValue();
                    analogy.requestLayout();
                }
            });
            valueAnimator.setDuration(300);
            valueAnimator.start();
        }

        /**
         * Only TextView senders change the chevrons. Any other view leaves them as they are.
         */
        private void updateImpactMenu(View view, boolean open) {
            if (view instanceof TextView) {
                for (int i = 0; i < mImpactAnalogies.size(); i++) {
                    // Reference equality: the sender must be the same view object as the one held
                    // in the list.
                    if (mImpactAnalogies.get(i) == view && open) {
                        mImpactMenus.get(i).setImageDrawable(mImpactMenuUpChevrons.get(i));
                    } else {
                        mImpactMenus.get(i).setImageDrawable(mImpactMenuDownChevrons.get(i));
                    }

                    // The last row's icon has its own open and closed backgrounds, swapped here
                    // along with its chevron.
                    if (i == mImpactAnalogies.size() - 1) {
                        if (mImpactAnalogies.get(i) == view && open) {
                            mImpactIcons.get(i).setBackground(mImpactLastRowIconBackgroundOpen);
                        } else {
                            mImpactIcons.get(i).setBackground(mImpactLastRowIconBackgroundClosed);
                        }
                    }
                }
            }
        }

        /**
         * Toggles one analogy: tapping an open one closes it, tapping a closed one opens it.
         */
        private void selectImpact(View sender) {
            TextView selectedFactoid = null;

            // Height above zero is the open state set by showAnalogy.
            if (sender.getLayoutParams().height > 0) {
                hideAnalogy(sender, true);
            } else {
                // Only one analogy is open at a time: close the open one first.
                for (TextView formatPiece : mImpactAnalogies) {
                    if (formatPiece.getLayoutParams().height > 0) {
                        selectedFactoid = formatPiece;
                        break;
                    }
                }

                // Nothing is open on the first tap, so there may be nothing to close.
                if (selectedFactoid != null) {
                    hideAnalogy(selectedFactoid, true);
                }

                showAnalogy(sender);
            }
        }

        private void updatePinIcon() {
            // Without an activity the model cannot be read, so the icon falls back to the unpinned
            // state.
            if (getActivity() != null && DashboardImpact.get(getActivity()).showingPinnedView()) {
                mPinIcon.setImageDrawable(mPinSelected);
                mPinIcon.setContentDescription(getString(2132018914));
            } else {
                mPinIcon.setImageDrawable(mPinUnselected);
                mPinIcon.setContentDescription(getString(2132018928));
            }
        }

        /**
         * The chevron follows the menu layout's visibility. Opening also scrolls so the menus at
         * this holder's position are on screen.
         */
        private void updateMenus() {
            if (mMenusLayout.getVisibility() == View.VISIBLE) {
                mMenuIcon.setImageDrawable(mUpChevron);
                mMenuIcon.setContentDescription(getString(2132018911));
                checkToScrollAndShowMenus(getLayoutPosition());
            } else {
                mMenuIcon.setImageDrawable(mDownChevron);
                mMenuIcon.setContentDescription(getString(2132018922));
            }
        }
    }

    private class DashboardBadgesViewHolder extends MeHolder {

        private final ProgressBar mProgressBar;
        private final TextView mStatusErrorTextView;
        private final ConstraintLayout mBadgesLayout;
        private final TextView mEarnedTextView;
        private final TextView mAvailableTextView;
        private final ImageView mShareIcon;
        private final ImageView mBadgeImageView;
        private final TextView mBadgeTitle;
        private final TextView mBadgeDescription;
        private final TextView mBadgeCount;
        private Drawable mAvailableBadgeBackground;
        private Drawable mAvailableBadgeSelectedBackground;
        private int mAvailableBadgeIndex;
        private Drawable mEarnedBadgeBackground;
        private Drawable mEarnedBadgeSelectedBackground;
        private int mEarnedBadgeIndex;

        /**
         * Badges start hidden behind the progress bar. A fetch starts as soon as the holder is
         * built.
         */
        private DashboardBadgesViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {

            super(layoutInflater, parent, 2131624024);

            mBadgesLayout = itemView.findViewById(R.id.fragment_dashboard_holder_badge_layout);
            ConstraintLayout badgeLayout = itemView.findViewById(R.id.fragment_dashboard_holder_badge_menu_layout);
            ImageView badgeIcon = itemView.findViewById(R.id.fragment_dashboard_holder_badge_menu_icon);
            ImageView commuteBuddyIcon = itemView.findViewById(R.id.fragment_dashboard_holder_badge_menu_commute_buddy_icon);
            mShareIcon = itemView.findViewById(R.id.fragment_dashboard_holder_badge_menu_share_icon);
            ImageView shareButton = itemView.findViewById(R.id.fragment_dashboard_holder_badge_menu_share_button);

            mProgressBar = itemView.findViewById(R.id.fragment_dashboard_holder_badge_progress_bar);
            mStatusErrorTextView = itemView.findViewById(R.id.fragment_dashboard_holder_badge_status_error_text_view);

            mBadgeImageView = itemView.findViewById(R.id.fragment_dashboard_holder_badge_image_view);
            mBadgeTitle = itemView.findViewById(R.id.fragment_dashboard_holder_badge_title);
            mBadgeDescription = itemView.findViewById(R.id.fragment_dashboard_holder_badge_description);
            mBadgeCount = itemView.findViewById(R.id.fragment_dashboard_holder_badge_count);
            ImageView previousBadgeImageView = itemView.findViewById(R.id.fragment_dashboard_holder_badge_previous_image_view);
            ImageView nextBadgeImageView = itemView.findViewById(R.id.fragment_dashboard_holder_badge_next_image_view);
            mEarnedTextView = itemView.findViewById(R.id.fragment_dashboard_holder_badge_earned_title);
            mAvailableTextView = itemView.findViewById(R.id.fragment_dashboard_holder_badge_available_title);

            // The background drawables stay null if the holder is built without an activity.
            if (getActivity() != null) {
                mEarnedBadgeBackground = ContextCompat.getDrawable(getActivity(), 2131230848);
                mEarnedBadgeSelectedBackground = ContextCompat.getDrawable(getActivity(), 2131230846);
                mAvailableBadgeBackground = ContextCompat.getDrawable(getActivity(), 2131230847);
                mAvailableBadgeSelectedBackground = ContextCompat.getDrawable(getActivity(), 2131230845);
            }

            commuteBuddyIcon.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);

            if (getActivity() != null) {
                Drawable eye = ContextCompat.getDrawable(getActivity(), 2131230924);
                GraphicUtilities.colorDrawable(getActivity(), eye, mDashboardColorResource);
                badgeIcon.setImageDrawable(eye);
            }

            if (getActivity() != null) {
                GraphicUtilities.colorImageView(getActivity(), mShareIcon, mDashboardColorResource);
            }

            if (getActivity() != null) {
                GraphicUtilities.colorImageView(getActivity(), previousBadgeImageView, mDashboardColorResource);
                GraphicUtilities.colorImageView(getActivity(), nextBadgeImageView, mDashboardColorResource);
            }

            mBadgesLayout.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mStatusErrorTextView.setVisibility(View.INVISIBLE);
            // Sharing applies only to earned badges, so the share icon stays invisible and
            // disabled until that type is selected.
            mShareIcon.setImageAlpha(0);
            mShareIcon.setEnabled(false);

            mStatusErrorTextView.setClickable(true);

            ((TextView) itemView.findViewById(R.id.fragment_dashboard_holder_badge_menu_title)).setText(getString(2132017595).toUpperCase());

            // Underline the retry link that follows the error message.
            String statusErrorString = getString(2132018677);
            String viewAllBadgesString = getString(2132018678);
            // If the message is 15 characters and the link text 5, the link starts at 16 and the
            // underline covers 16 to 21, end exclusive.
            String fullString = statusErrorString + " " + viewAllBadgesString;
            SpannableString spannableString = new SpannableString(fullString);
            int start = fullString.indexOf(viewAllBadgesString);
            int end = viewAllBadgesString.length() + start;
            spannableString.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mStatusErrorTextView.setText(spannableString);
            // Tapping the error text retries the fetch.
            mStatusErrorTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchBadges();
                }
            });

            mShareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks the index against the current list, because the earned list can
                    // change size after the index was set.
                    if (mEarnedBadgeIndex >= 0 && mEarnedBadgeIndex < DashboardBadges.get(getActivity()).getEarnedBadges().size()) {

                        DashboardBadges.DashboardBadge badge = DashboardBadges.get(getActivity()).getEarnedBadges().get(mEarnedBadgeIndex);
                        String badgeLink = Dashboard.get(getActivity()).shareBadgeLink(badge.getId());

                        // An empty link means there is nothing to share. The share is reported
                        // only after the sheet is shown.
                        if (!badgeLink.isEmpty()) {
                            showShareSheet(badgeLink);

                            DashboardBadges.get(getActivity()).postShare(badge.getId(), null);
                        }
                    }
                }
            });

            previousBadgeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPreviousBadge();
                }
            });

            nextBadgeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNextBadge();
                }
            });

            // A horizontal swipe moves to the previous or next badge, once per gesture.
            badgeLayout.setOnTouchListener(new View.OnTouchListener() {

                // These fields persist between events, so they carry state from ACTION_DOWN to the
                // later ACTION_MOVE events of the same gesture.
                float dx;
                float startX;
                boolean swiped;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = motionEvent.getX();
                            swiped = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            dx = motionEvent.getX() - startX;
                            // Any nonzero horizontal movement counts. Moving right shows the
                            // previous badge and moving left the next one. The swiped flag stops
                            // further moves in the gesture from stepping again.
                            if (dx > 0 && !swiped) {
                                swiped = true;
                                showPreviousBadge();
                            } else if (dx < 0 && !swiped) {
                                swiped = true;
                                showNextBadge();
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            break;
                    }

                    // Consuming ACTION_DOWN is what makes the layout receive the later move events
                    // of the gesture.
                    return true;
                }
            });

            mEarnedTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Type 1 is earned badges. Every other value is treated as available.
                    selectBadgesType(1);
                }
            });

            mAvailableTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectBadgesType(2);
                }
            });

            fetchBadges();
        }

        /**
         * Three states: a first load still running shows the progress bar. No data and no error
         * starts a fetch. Anything else shows either the loaded badges or the error.
         */
        private void bind(int position) {
            super.bind(position);

            // Once a date exists, a fetch in progress still shows the earlier results instead of
            // the spinner.
            if (DashboardBadges.get(getActivity()).isGettingBadges() && DashboardBadges.get(getActivity()).getUpdatedDate() == null) {

                fetchingBadges();
            } else if (DashboardBadges.get(getActivity()).getUpdatedDate() == null && DashboardBadges.get(getActivity()).getErrorGettingBadges() == null) {

                fetchBadges();
            } else {

                doneFetchingBadges(DashboardBadges.get(getActivity()).getErrorGettingBadges());
            }
        }

        private void fetchBadges() {

            fetchingBadges();
            DashboardBadges.get(getActivity()).fetchBadges(null);
        }

        private void fetchingBadges() {
            mBadgesLayout.setVisibility(View.INVISIBLE);
            mStatusErrorTextView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        /**
         * On error only the retry text shows. The badges layout stays invisible.
         */
        private void doneFetchingBadges(Exception exception) {
            mProgressBar.setVisibility(View.INVISIBLE);
            if (exception != null) {
                mStatusErrorTextView.setVisibility(View.VISIBLE);
            } else {
                updateBadges();
            }
        }

        /**
         * Wraps to the first badge after the last. With 3 badges, index 2 goes to 0. With none,
         * the index stays 0 and updateBadge finds no badge.
         */
        private void showNextBadge() {
            if (DashboardBadges.get(getActivity()).getSelectedBadgeType() == 1) {
                if (mEarnedBadgeIndex < DashboardBadges.get(getActivity()).getEarnedBadges().size() - 1) {
                    mEarnedBadgeIndex++;
                } else {
                    mEarnedBadgeIndex = 0;
                }
                updateBadge();
            } else {
                if (mAvailableBadgeIndex < DashboardBadges.get(getActivity()).getAvailableBadges().size() - 1) {
                    mAvailableBadgeIndex++;
                } else {
                    mAvailableBadgeIndex = 0;
                }
                updateBadge();
            }
        }

        /**
         * Wraps to the last badge before the first. With an empty list the index becomes -1, which
         * updateBadge's bounds check skips.
         */
        private void showPreviousBadge() {
            if (DashboardBadges.get(getActivity()).getSelectedBadgeType() == 1) {
                if (mEarnedBadgeIndex > 0) {
                    mEarnedBadgeIndex--;
                } else {
                    mEarnedBadgeIndex = DashboardBadges.get(getActivity()).getEarnedBadges().size() - 1;
                }
                updateBadge();
            } else {
                if (mAvailableBadgeIndex > 0) {
                    mAvailableBadgeIndex--;
                } else {
                    mAvailableBadgeIndex = DashboardBadges.get(getActivity()).getAvailableBadges().size() - 1;
                }
                updateBadge();
            }
        }

        /**
         * Shows a 1-based position. Index 0 of 5 badges reads "1 / 5", and an empty list with
         * index -1 reads "0 / 0".
         */
        private void updatePreviousNextButtons() {
            int index = 0;
            int count = 0;

            if (DashboardBadges.get(getActivity()).getSelectedBadgeType() == 1) {
                index = mEarnedBadgeIndex + 1;
                count = DashboardBadges.get(getActivity()).getEarnedBadges().size();
            } else {
                index = mAvailableBadgeIndex + 1;
                count = DashboardBadges.get(getActivity()).getAvailableBadges().size();
            }

            String text = Format.get().integer(index) + " / " + Format.get().integer(count);
            mBadgeCount.setText(text);
        }

        private void selectBadgesType(int badgesType) {
            if (getActivity() != null) {
                // Selecting the type already shown does nothing and does not redraw.
                if (DashboardBadges.get(getActivity()).getSelectedBadgeType() != badgesType) {
                    DashboardBadges.get(getActivity()).setSelectedBadgeType(badgesType);

                    updateBadgeTypeButtons();

                    updateBadge();
                }
            }
        }

        private void updateBadgeTypeButtons() {
            if (getActivity() != null) {
                if (DashboardBadges.get(getActivity()).getSelectedBadgeType() == 1) {
                    mEarnedTextView.setBackground(mEarnedBadgeSelectedBackground);
                    mEarnedTextView.setTypeface(null, Typeface.BOLD);
                    mAvailableTextView.setBackground(mAvailableBadgeBackground);
                    mAvailableTextView.setTypeface(null, Typeface.NORMAL);
                    // Full alpha together with enabled makes the share icon usable only while
                    // earned badges are shown.
                    mShareIcon.setImageAlpha(255);
                    mShareIcon.setEnabled(true);
                } else {
                    mEarnedTextView.setBackground(mEarnedBadgeBackground);
                    mEarnedTextView.setTypeface(null, Typeface.NORMAL);
                    mAvailableTextView.setBackground(mAvailableBadgeSelectedBackground);
                    mAvailableTextView.setTypeface(null, Typeface.BOLD);
                    mShareIcon.setImageAlpha(0);
                    mShareIcon.setEnabled(false);
                }

                // Both labels show their list sizes, so they are refreshed whichever type is
                // selected.
                mEarnedTextView.setText(getString(2132017593, Format.get().integer(DashboardBadges.get(getActivity()).getEarnedBadges().size())));
                mAvailableTextView.setText(getString(2132017592, Format.get().integer(DashboardBadges.get(getActivity()).getAvailableBadges().size())));
            }
        }

        private void updateBadge() {
            if (getActivity() != null) {
                // The counter updates even when the index is out of range and no badge is drawn.
                updatePreviousNextButtons();

                DashboardBadges.DashboardBadge badge = null;
                if (DashboardBadges.get(getActivity()).getSelectedBadgeType() == 1) {
                    // Each type keeps its own index, so switching types returns to the badge last
                    // shown for that type.
                    if (mEarnedBadgeIndex >= 0 && mEarnedBadgeIndex < DashboardBadges.get(getActivity()).getEarnedBadges().size()) {
                        badge = DashboardBadges.get(getActivity()).getEarnedBadges().get(mEarnedBadgeIndex);
                    }
                } else {
                    if (mAvailableBadgeIndex >= 0 && mAvailableBadgeIndex < DashboardBadges.get(getActivity()).getAvailableBadges().size()) {
                        badge = DashboardBadges.get(getActivity()).getAvailableBadges().get(mAvailableBadgeIndex);
                    }
                }

                if (badge != null) {
                    mBadgeTitle.setText(badge.getName());
                    mBadgeDescription.setText(badge.getDescription());

                    String url = badge.getImageLightUrlString();
                    // The image loads only from a non-empty URL. While it loads, the holder's
                    // progress bar doubles as the image's loading indicator.
                    if (!url.isEmpty()) {
                        mBadgeImageView.setVisibility(View.INVISIBLE);
                        mProgressBar.setVisibility(View.VISIBLE);

                        Picasso.get().load(url).into(mBadgeImageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                mBadgeImageView.setVisibility(View.VISIBLE);
                                mProgressBar.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onError(Exception exception) {
                                // On a failed load the image stays hidden and the spinner stops,
                                // leaving an empty image area.
                                mBadgeImageView.setVisibility(View.INVISIBLE);
                                mProgressBar.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }
            }
        }

        /**
         * The type buttons and badge content are filled before the layout is made visible, so no
         * stale content shows.
         */
        private void updateBadges() {
            if (getActivity() != null) {
                updateBadgeTypeButtons();
                updateBadge();

                mBadgesLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private class DashboardActivityViewHolder extends MeHolder implements OnChartValueSelectedListener {

        private final ImageView mModeIcon;
        private Runnable mChartSelectionRunnable;
        /**
         * The no-argument Handler binds to the looper of the thread that builds the holder.
         */
        private final Handler mChartSelectionHandler = new Handler();
        /**
         * Field initializers run after the superclass constructor returns, so itemView is already
         * inflated when these lookups run.
         */
        private final BarChart mChartOverTime = itemView.findViewById(R.id.fragment_dashboard_holder_activity_chart_over_time);
        private final ConstraintLayout mChartOverTimeLayout = itemView.findViewById(R.id.fragment_dashboard_holder_activity_chart_over_time_layout);
        private final PieChart mChartByMode = itemView.findViewById(R.id.fragment_dashboard_holder_activity_chart_by_mode);
        private final ConstraintLayout mChartByModeLayout = itemView.findViewById(R.id.fragment_dashboard_holder_activity_chart_by_mode_layout);
        private final BaseSpinner mModeSpinner = itemView.findViewById(R.id.fragment_dashboard_holder_activity_mode_spinner);
        private final BaseSpinner mTimePeriodSpinner = itemView.findViewById(R.id.fragment_dashboard_holder_activity_time_period_spinner);
        private final BaseSpinner mChartSpinner = itemView.findViewById(R.id.fragment_dashboard_holder_activity_chart_spinner);
        private final ImageView mPinIcon;
        private Drawable mPinUnselected;
        private final ImageView mMenuIcon;
        private final ConstraintLayout mMenusLayout;
        private final ImageView mShareIcon;
        private final ProgressBar mProgressBar;
        private final TextView mActivityErrorTextView;

        private final TextView mTripsOverTimeTotal;
        private final TextView mTripsOverTimeSummary;
        private final SwitchCompat mPercentSwitch;
        private final TextView mPercentTextView;

    }

}
