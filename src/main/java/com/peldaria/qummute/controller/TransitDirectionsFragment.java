/*
 * Shows one Route's directions as a scrolling list. onCreate reads the Route from the fragment
 * arguments and builds mListItems, a flat list of row kinds: one row per step except the last,
 * then an optional buy-passes header with one row per transit app, then a footer. The adapter
 * turns each row kind into a view type and a matching holder. Step rows render spanned instruction
 * text from attributedInstructions, whose clickable spans flip a Step's selected flag and rebind
 * that row. Transit-app rows open a dialog with an optional deep link for logged-in users;
 * otherwise an alert hands off to the trip planner's join or sign-in screen and dismisses this
 * fragment.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.Route;
import com.peldaria.qummute.model.Step;
import com.peldaria.qummute.model.TransitApp;
import com.peldaria.qummute.model.TransitApps;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseURLSpan;
import com.peldaria.qummute.view.DirectionsRouteView;
import com.peldaria.qummute.view.Format;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TransitDirectionsFragment extends BaseFragment {
    private static final String TAG = "QM_TransitDirectionsFragment";
    /**
     * Bundle key under which newInstance stores the Route and onCreate reads it back.
     */
    private static final String ARGUMENT_ROUTE  = "route";

    /**
     * View types returned by getItemViewType; they are kept apart from the LIST_ITEM_* values,
     * which describe model rows, and the adapter maps one to the other.
     */
    private static final int RECYCLER_VIEW_TYPE_STEP                    = 11;
    private static final int RECYCLER_VIEW_TYPE_HEADER_BUY_PASSES       = 12;
    private static final int RECYCLER_VIEW_TYPE_TRANSIT_APP             = 14;
    private static final int RECYCLER_VIEW_TYPE_FOOTER                  = 15;

    /**
     * Row kinds stored in mListItems; a row's place in that list is its adapter position.
     */
    private static final int LIST_ITEM_STEP                             = 1;
    private static final int LIST_ITEM_HEADER_BUY_PASSES                = 2;
    private static final int LIST_ITEM_TRANSIT_APP                      = 4;
    private static final int LIST_ITEM_FOOTER                           = 5;

    private RecyclerView    mRecyclerView;
    private Menu            mOptionsMenu;
    private TransitDirectionsAdapter mAdapter;

    private Route mRoute;
    private List<TransitApp>    mTransitApps;
    /**
     * Adapter position of the first transit-app row, used to turn a position into an index in
     * mTransitApps; stays 0 when there are no apps.
     */
    private int                 mTransitAppsStartingIndex;
    /**
     * Built once in onCreate and handed to the adapter, which keeps a reference to the same list.
     */
    private List<Integer>       mListItems;

    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * Passes the Route through fragment arguments, which the framework keeps when it recreates the
     * fragment, so onCreate can always read it back from there.
     */
    public static TransitDirectionsFragment newInstance(Route route) {
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_ROUTE, route);
        TransitDirectionsFragment fragment = new TransitDirectionsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mRoute = (Route) args.getSerializable(ARGUMENT_ROUTE);
        }
        // All list state depends on the route; without one, mTransitApps and mListItems are left
        // unset.
        if (mRoute != null) {
            mTransitApps = mRoute.transitApps(getActivity(), TransitApps.get().getTransitApps());
            mTransitAppsStartingIndex = 0;

            mListItems = new ArrayList<>();
            // The last step gets no row of its own; the second-to-last row shows it as the arrival
            // line. Example: 4 steps and 2 apps give step rows 0–2, header 3,
            // mTransitAppsStartingIndex 4, app rows 4–5, footer 6, for 7 rows in all.
            for (int i = 0; i < (mRoute.getSteps().size() - 1); i++ ) {
                mListItems.add(LIST_ITEM_STEP);
            }
            if (!mTransitApps.isEmpty()) {
                mListItems.add(LIST_ITEM_HEADER_BUY_PASSES);
                // Read after the header is added, so it equals the position of the first app row.
                mTransitAppsStartingIndex = mListItems.size();

                // Only the number of apps matters here; each app adds one row, and the row binds
                // to its app by position.
                for (TransitApp transitApp : mTransitApps) {
                    mListItems.add(LIST_ITEM_TRANSIT_APP);
                }
            }

            // The footer is appended even when there are no steps or apps.
            mListItems.add(LIST_ITEM_FOOTER);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_list, container, false);
        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.itemListRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.itemsSwipeRefreshLayout);
        // Pull-to-refresh is switched off, because the rows are built once from the route.
        swipeRefreshLayout.setEnabled(false);

        // Tying the provider to the view lifecycle removes it when the view is destroyed. It keeps
        // the menu and clears it, so this screen shows no option items, and it consumes no item
        // selection.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    /**
     * Removes every item from the stored menu. Runs from onCreateMenu and again on each resume,
     * and does nothing while detached or before the menu exists.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null) {
            if (mOptionsMenu != null) {
                mOptionsMenu.clear();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        showActionBar();
        updateOptionsMenu();
        setTitle();
        updateUI();
    }

    @Override
    public void onDestroy() {
        // Resets the selected flag that the View stops spans toggle, leaving every step of this
        // route collapsed.
        super.onDestroy();

        if (mRoute != null) {
            for (Step step : mRoute.getSteps()) {
                step.setSelected(false);
            }
        }
    }

    /**
     * The returned span flips the step's selected flag and rebinds the row at indexPath. The
     * rebind calls attributedInstructions again, which either lists the sub-steps or shows the
     * view_stops link. indexPath is the adapter position captured when the row was bound.
     */
    private BaseClickableSpan toggleInstructionsClickableSpan(Step step, int indexPath) {
        return new BaseClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                super.onClick(view);
                step.setSelected(!step.isSelected());
                mAdapter.notifyItemChanged(indexPath);
            }
        };
    }

    /**
     * Builds the text from the step's instructions, an optional walking summary, and then either
     * the sub-step list (when selected) or the view_stops text (when not). It then styles each
     * part. Each span is placed by searching the finished text for the first occurrence of that
     * part.
     */
    private SpannableString attributedInstructions(Step step, int indexPath) {
        StringBuilder sb = new StringBuilder(step.getInstructions());
        StringBuilder sbSubInstructions = new StringBuilder();
        StringBuilder sbSummary = new StringBuilder();

        // mode 2 is walking
        if (step.getMode() == 2 && step.getDuration() > 0 && step.getDistance() > 0) {
            // getDuration() is in seconds, since bind adds it times 1000 to a millisecond time, so
            // this string holds the formatted walking time. Example: a distance of 1609 becomes
            // about 1.0 after the factor below.
            String distanceString = Format.get().elapsedTime(getActivity(), (long) step.getDuration());
            // meters to miles
            String distanceUnits = Format.get().distance(getActivity(), step.getDistance() * 0.000621371);
            sbSummary.append(getString(R.string.walk_approximately_time_distance, distanceString, distanceUnits));

            // A blank line separates the summary from the main instructions.
            sb.append("\n\n");
            sb.append(sbSummary);
        }

        if (!step.getSteps().isEmpty()) {
            // The separator is added only when some text comes before it, so a step with empty
            // instructions and no summary doesn't start with blank lines.
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
            if (step.isSelected()) {
                for (Step subStep : step.getSteps()) {
                    // Sub-steps with null or empty instructions are skipped, and a blank line goes
                    // between the ones kept.
                    if (subStep.getInstructions() != null && !subStep.getInstructions().isEmpty()) {
                        if (sbSubInstructions.length() > 0) {
                            sbSubInstructions.append("\n\n");
                        }
                        sbSubInstructions.append(subStep.getInstructions());
                    }
                }

                if (sbSubInstructions.length() > 0) {
                    sb.append(sbSubInstructions);
                }
            } else {
                // In the collapsed state, the view_stops text stands in for the sub-steps; it is
                // turned into an expand link further down.
                sb.append(getString(R.string.view_stops));
            }
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder(sb);

        // Spans are applied only when there is text to style.
        if (sb.length() > 0) {
            // transit line agency name URL span
            if (step.getTransitLineAgencyWebsite() != null && !step.getTransitLineAgencyWebsite().isEmpty() &&
                    step.getTransitLineAgencyName() != null && !step.getTransitLineAgencyName().isEmpty()) {
                // Links the agency name to its website only when both values are non-empty and the
                // name appears in the text.
                int startIndex = ssb.toString().indexOf(step.getTransitLineAgencyName());
                int endIndex = startIndex + step.getTransitLineAgencyName().length();
                if (startIndex != -1 && endIndex > startIndex) {
                    BaseURLSpan span = new BaseURLSpan(step.getTransitLineAgencyWebsite());
                    ssb.setSpan(span, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            // transit line long name span
            int startIndex = ssb.toString().indexOf(step.getTransitLineLongName());
            // The long name is tried first. The else branch tries the short line name only when
            // the long name is absent, so at most one of them gets the line's text and background
            // colors.
            if (startIndex != -1) {
                int endIndex = startIndex + step.getTransitLineLongName().length();
                if (endIndex > startIndex) {
                    // text color
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(step.getTransitLineTextColor());
                    ssb.setSpan(colorSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // background color
                    BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(step.getTransitLineColor());
                    ssb.setSpan(backgroundColorSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                // transit line name span
                startIndex = ssb.toString().indexOf(step.getTransitLineName());
                if (startIndex != -1) {
                    int endIndex = startIndex + step.getTransitLineName().length();
                    if (endIndex > startIndex) {
                        // text color
                        ForegroundColorSpan colorSpan = new ForegroundColorSpan(step.getTransitLineTextColor());
                        ssb.setSpan(colorSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // background color
                        BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(step.getTransitLineColor());
                        ssb.setSpan(backgroundColorSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            // expand/collapse sub instructions
            if (sbSubInstructions.length() > 0) {
                // Expanded sub-steps are clickable so a tap collapses them again. They are set in
                // light-gray italics to stand apart from the main instructions.
                startIndex = ssb.toString().indexOf(sbSubInstructions.toString());
                if (startIndex != -1) {
                    int endIndex = startIndex + sbSubInstructions.toString().length();
                    if (endIndex > startIndex) {
                        BaseClickableSpan span = toggleInstructionsClickableSpan(step, indexPath);
                        ssb.setSpan(span, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        StyleSpan styleSpan = new StyleSpan(Typeface.ITALIC);
                        ssb.setSpan(styleSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        if (getActivity() != null) {
                            // Color lookups need the Activity, so each of these color spans is
                            // skipped while detached.
                            ForegroundColorSpan colorSpan = new ForegroundColorSpan(getActivity().getColor(R.color.light_gray));
                            ssb.setSpan(colorSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }

            // sub summary instructions
            if (sbSummary.length() > 0) {
                // The walking summary gets the same light-gray italic look but no click action.
                startIndex = ssb.toString().indexOf(sbSummary.toString());
                if (startIndex != -1) {
                    int endIndex = startIndex + sbSummary.toString().length();
                    if (endIndex > startIndex) {
                        StyleSpan styleSpan = new StyleSpan(Typeface.ITALIC);
                        ssb.setSpan(styleSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        if (getActivity() != null) {
                            ForegroundColorSpan colorSpan = new ForegroundColorSpan(getActivity().getColor(R.color.light_gray));
                            ssb.setSpan(colorSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }

            // expand or collapse sub steps
            String collapseExpand = getString(R.string.view_stops);
            // The view_stops text is found only in the collapsed state, because expanding replaces
            // it with the sub-step lines; tapping it expands the row.
            startIndex = ssb.toString().indexOf(collapseExpand);
            if (startIndex != -1) {
                int endIndex = startIndex + collapseExpand.length();
                if (endIndex > startIndex) {
                    BaseClickableSpan span = toggleInstructionsClickableSpan(step, indexPath);
                    ssb.setSpan(span, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    if (getActivity() != null) {
                        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getActivity().getColor(R.color.default_blue_color));
                        ssb.setSpan(colorSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        // Copies the builder into an immutable SpannableString, spans included, for setText.
        return new SpannableString(ssb);
    }

    /**
     * Acts only when the rides tab is selected and its current fragment is a TripPlannerFragment.
     * It then asks that fragment to show join and dismisses this screen; in any other case nothing
     * happens.
     */
    private void showJoin() {
        if (getActivity() != null) {
            BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
            if (bottomNavActivity != null && bottomNavActivity.ridesTabSelected()) {
                BaseFragment baseFragment = bottomNavActivity.currentRidesFragment();
                if (baseFragment instanceof TripPlannerFragment) {
                    TripPlannerFragment fragment = (TripPlannerFragment) baseFragment;
                    fragment.showJoin();
                    dismissFragment();
                }
            }
        }
    }

    /**
     * Same hand-off as showJoin, but opens sign-in on the trip planner.
     */
    private void showSignIn() {
        if (getActivity() != null) {
            BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
            if (bottomNavActivity != null && bottomNavActivity.ridesTabSelected()) {
                BaseFragment baseFragment = bottomNavActivity.currentRidesFragment();
                if (baseFragment instanceof TripPlannerFragment) {
                    TripPlannerFragment fragment = (TripPlannerFragment) baseFragment;
                    fragment.showSignIn();
                    dismissFragment();
                }
            }
        }
    }

    /**
     * Shown when a logged-out user taps a transit-app row. It offers cancel, join, or sign in, and
     * both join and sign in set setJoinOrSignInFromTripPlanner on the User before handing off.
     */
    private void showNotLoggedInAlert() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.not_logged_in));
            builder.setMessage(getString(R.string.please_sign_in_or_join_to_access_app_purchase_links, Branding.get(getActivity()).getAppName()));
            builder.setNeutralButton(android.R.string.cancel, null);
            builder.setNegativeButton(getString(R.string.join),
                    (dialog, which) -> {
                        (User.get(getActivity())).setJoinOrSignInFromTripPlanner(true);
                        showJoin();
            });
            builder.setPositiveButton(getString(R.string.sign_in),
                    (dialog, which) -> {
                        (User.get(getActivity())).setJoinOrSignInFromTripPlanner(true);
                        showSignIn();
                    });
            builder.create();
            builder.show();
        }
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.transit_directions));
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    /**
     * The adapter is created once and reused. It is set again on each resume so a RecyclerView
     * built by a later onCreateView gets it too. isAdded guards against running while detached.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (mAdapter == null) {
                mAdapter = new TransitDirectionsAdapter(mListItems);
            }
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    /**
     * Base holder that inflates the given layout and registers itself as the row's click listener.
     * Its onClick does nothing; only the transit-app holder overrides it.
     */
    private static abstract class TransitDirectionsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TransitDirectionsHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
        }
    }

    private class FooterViewHolder extends TransitDirectionsHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.view_show_more);

            // setOnClickListener makes a view clickable, so clickability is switched off
            // afterwards to keep the footer inert.
            itemView.setClickable(false);
        }

        private void bind() {

        }
    }

    private class HeaderViewHolder extends TransitDirectionsHolder {
        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.fragment_choose_type_header);

            // The header text is set once here, so bind has nothing to update.
            TextView headerTextView = itemView.findViewById(R.id.chooseHeaderTextView);
            itemView.setClickable(false);
            headerTextView.setClickable(false);

            headerTextView.setText(getString(R.string.buy_passes));
        }

        private void bind() {

        }
    }

    /**
     * Transit-app row. It remembers the bound row kind and app so onClick can build its dialog.
     */
    private class TitleSubtitleIconViewHolder extends TransitDirectionsHolder {
        private final TextView mTitleTextView;
        private final TextView mTitleSingleTextView;
        private final TextView mSubtitleTextView;

        private int                 mListItem;
        private TransitApp          mTransitApp;

        private TitleSubtitleIconViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.view_title_subtitle_icon);

            mTitleTextView = itemView.findViewById(R.id.titleSubtitleTitleTextView);
            mTitleSingleTextView = itemView.findViewById(R.id.titleSubtitleSingleTitleTextView);
            mSubtitleTextView = itemView.findViewById(R.id.titleSubtitleSubtitleTextView);

            ImageView imageView = itemView.findViewById(R.id.titleSubtitleImageView);
            imageView.setImageResource(R.drawable.ic_outline_add_circle_outline_24);
            imageView.setVisibility(View.VISIBLE);
        }

        /**
         * Maps the adapter position to an app index. Example: position 5 with
         * mTransitAppsStartingIndex 4 gives app 1. An out-of-range index clears mTransitApp. Only
         * the single-title view is shown; the other two are made invisible, so they still keep
         * their space.
         */
        private void bind(int indexPath, int listItem) {
            mListItem = listItem;
            if (listItem == LIST_ITEM_TRANSIT_APP) {
                int index = indexPath - mTransitAppsStartingIndex;
                if (index >= 0 && index < mTransitApps.size()) {
                    mTransitApp = mTransitApps.get(index);

                    mTitleTextView.setVisibility(View.INVISIBLE);
                    mTitleSingleTextView.setVisibility(View.VISIBLE);
                    mSubtitleTextView.setVisibility(View.INVISIBLE);

                    mTitleSingleTextView.setText(mTransitApp.getName());
                } else {
                    mTransitApp = null;
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Logged-out users get the join/sign-in alert instead of the app dialog.
            if ((User.get(getActivity())).isLoggedIn()) {
                if (mListItem == LIST_ITEM_TRANSIT_APP) {
                    String transitNeeded = "";

                    // The list of lines the app covers comes from a matcher chosen by the route
                    // source, compared case-insensitively. Any other source leaves the sentence
                    // empty.
                    if (mRoute.getSource().equalsIgnoreCase("google")) {
                        transitNeeded = Format.get().combineStringsIntoSentence(getActivity(), mTransitApp.googleNamesForRoute(mRoute));
                    } else if (mRoute.getSource().equalsIgnoreCase("otp")) {
                        transitNeeded = Format.get().combineStringsIntoSentence(getActivity(), mTransitApp.otpNamesForRoute(mRoute));
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(mTransitApp.getName());
                    builder.setMessage(getString(R.string.this_route_requires_transit_so_you_should_consider_getting_it, transitNeeded, mTransitApp.getName()));
                    builder.setNegativeButton(android.R.string.cancel, null);

                    // The open button is added only when the search origin and destination both
                    // have coordinates and the app returns a non-empty deep link; otherwise the
                    // dialog offers cancel alone.
                    if (Matches.get().getCriteria().getOrigin() != null && Matches.get().getCriteria().getOrigin().haveLatitudeAndLongitude() &&
                            Matches.get().getCriteria().getDestination() != null && Matches.get().getCriteria().getDestination().haveLatitudeAndLongitude()) {
                        String deepLinkURL = mTransitApp.deepLinkURL(Matches.get().getCriteria().getOrigin(), Matches.get().getCriteria().getDestination());
                        if (deepLinkURL != null && !deepLinkURL.isEmpty()) {
                            builder.setPositiveButton(getString(R.string.open, mTransitApp.getName()),
                                    (dialog, which) -> {
                                        Uri uri = Uri.parse(deepLinkURL);
                                        if (uri != null) {
                                            // An ACTION_VIEW intent lets any installed handler
                                            // open the link. If none exists, the exception is
                                            // caught and nothing opens.
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(uri);
                                            try {
                                                startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                                // No installed app handles this link.
                                            }
                                        }
                                    });
                        }
                    }

                    builder.create();
                    builder.show();
                }
            } else {
                showNotLoggedInAlert();
            }
        }
    }

    private class TransitStepViewHolder extends TransitDirectionsHolder {
        private final TextView              mLeaveTimeTextView;
        private final TextView              mArriveTimeTextView;
        private final TextView              mInstructionsTextView;
        private final TextView              mArriveTextView;
        private final ImageView             mModeImageView;
        private final DirectionsRouteView   mLineView;
        private final ImageView             mStartImageView;
        private final ImageView             mEndImageView;
        private final View                  mBottomLineView;
        private final SimpleDateFormat      mDateFormat;

        /**
         * A step row draws its line and markers in the step's color and shows depart and arrive
         * times.
         */
        private TransitStepViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.view_directions_step);

            mLeaveTimeTextView = itemView.findViewById(R.id.leaveAtTimeTextView);
            mArriveTimeTextView = itemView.findViewById(R.id.arriveByTimeTextView);
            mInstructionsTextView = itemView.findViewById(R.id.instructionsTextView);
            mArriveTextView = itemView.findViewById(R.id.arriveTextView);
            mModeImageView = itemView.findViewById(R.id.directionsModeImageView);
            mLineView = itemView.findViewById(R.id.directionsLineView);
            mStartImageView = itemView.findViewById(R.id.directionsStartImageView);
            mEndImageView = itemView.findViewById(R.id.directionsEndImageView);
            mBottomLineView = itemView.findViewById(R.id.directionsBottomLineView);

            // 12-hour clock with AM/PM in the default locale, created once per holder.
            mDateFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());

            // LinkMovementMethod is needed for the clickable and URL spans in the instructions to
            // respond to taps.
            mInstructionsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        private void bind(int indexPath) {
            // Only step-row positions are bound; the final step is never bound as its own row.
            if (indexPath >= 0 && indexPath < mRoute.getSteps().size() - 1) {
                boolean haveTransitMode = false;
                boolean haveFerryMode = false;
                // Scans every step of the route. Times are shown only when at least one step has
                // mode 4 and none has mode 5.
                for (Step step : mRoute.getSteps()) {
                    if (step.getMode() == 4) {
                        haveTransitMode = true;
                    } else if (step.getMode() == 5) {
                        haveFerryMode = true;
                    }
                }

                Step step = mRoute.getSteps().get(indexPath);

                if (step.getDepartTime() != null && haveTransitMode && !haveFerryMode) {
                    mLeaveTimeTextView.setText(mDateFormat.format(step.getDepartTime()));
                } else {
                    mLeaveTimeTextView.setText("");
                }

                mModeImageView.setImageDrawable(step.getModeIcon(getActivity()));
                mInstructionsTextView.setText(attributedInstructions(step, indexPath));

                // The second-to-last row also shows the arrival: the final step's instructions,
                // and a time equal to depart plus duration seconds. Example: depart 8:00 AM with
                // duration 900 gives 8:15 AM.
                if (indexPath == (mRoute.getSteps().size() - 2)) {
                    Step destinationStep = mRoute.getSteps().get(indexPath + 1);

                    if (step.getDepartTime() != null && haveTransitMode && !haveFerryMode) {
                        Date arriveTimeDate = new Date(step.getDepartTime().getTime() +
                                (long) (step.getDuration() * 1000));
                        mArriveTimeTextView.setText(mDateFormat.format(arriveTimeDate));
                    }

                    mArriveTextView.setText(destinationStep.getInstructions());
                } else {
                    mArriveTextView.setText("");
                    mArriveTimeTextView.setText("");
                }

                // A line color equal to directions_default_line_color is swapped for
                // directions_transit_line_color. The result tints the start and end icons through
                // SRC_IN and colors the connecting line.
                int lineColor = step.getTransitLineColor();
                if (getActivity() != null && lineColor == getActivity().getColor(R.color.directions_default_line_color)) {
                    lineColor = getActivity().getColor(R.color.directions_transit_line_color);
                }

                mStartImageView.setColorFilter(lineColor, PorterDuff.Mode.SRC_IN);
                mEndImageView.setColorFilter(lineColor, PorterDuff.Mode.SRC_IN);
                mLineView.setColor(lineColor);
                // mode 2 is walking
                mLineView.setWalk(step.getMode() == 2);
            }

            // The bottom connector is hidden on the last step row so the drawn route ends there.
            if (indexPath == (mRoute.getSteps().size() - 2)) {
                mBottomLineView.setVisibility(View.INVISIBLE);
            } else {
                mBottomLineView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Turns each row kind from mListItems into a view type and a bound holder.
     */
    private class TransitDirectionsAdapter extends RecyclerView.Adapter<TransitDirectionsHolder> {
        List<Integer> mListItems;

        private TransitDirectionsAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public TransitDirectionsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_STEP:
                    return new TransitStepViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_HEADER_BUY_PASSES:
                    return new HeaderViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_TRANSIT_APP:
                    return new TitleSubtitleIconViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_FOOTER:
                // Unknown view types fall back to the footer holder.
                default:
                    return new FooterViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(TransitDirectionsHolder holder, int position) {
            // The casts rely on getItemViewType having mapped this same row kind to the matching
            // holder type.
            int listItem = mListItems.get(position);
            switch (listItem) {
                case LIST_ITEM_STEP:
                    TransitStepViewHolder transitStepViewHolder = (TransitStepViewHolder) holder;
                    transitStepViewHolder.bind(position);
                    break;
                case LIST_ITEM_HEADER_BUY_PASSES:
                    HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                    headerViewHolder.bind();
                    break;
                case LIST_ITEM_TRANSIT_APP:
                    TitleSubtitleIconViewHolder transitAppViewHolder = (TitleSubtitleIconViewHolder) holder;
                    transitAppViewHolder.bind(position, listItem);
                    break;
                case LIST_ITEM_FOOTER:
                    FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
                    footerViewHolder.bind();
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Any row kind not listed maps to the footer type, matching the holder fallback in
            // onCreateViewHolder.
            int listItem = mListItems.get(position);
            switch (listItem) {
                case LIST_ITEM_STEP:
                    return RECYCLER_VIEW_TYPE_STEP;
                case LIST_ITEM_HEADER_BUY_PASSES:
                    return RECYCLER_VIEW_TYPE_HEADER_BUY_PASSES;
                case LIST_ITEM_TRANSIT_APP:
                    return RECYCLER_VIEW_TYPE_TRANSIT_APP;
                case LIST_ITEM_FOOTER:
                default:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }
    }
}
