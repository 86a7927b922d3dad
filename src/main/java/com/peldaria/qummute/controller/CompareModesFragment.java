/*
 * Shows a list comparing commute modes for the user's current matches, with one row per mode that
 * has a route plus a closing footer row. On each resume the fragment shows a loading dialog and
 * asks CommuteMileageRate to fetch a rate. The answer comes back as an EventBus message, which
 * rebuilds the list of row kinds and hands it to the RecyclerView adapter. Rows read routes from
 * the Matches singleton and a savings figure kept in mSavings, which is derived once from the
 * driving distance and the fetched rate. A failed fetch shows an alert whose OK button dismisses
 * the fragment, and an info menu item shows an explanatory alert.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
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
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.CommuteMileageRate;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.Route;
import com.peldaria.qummute.view.BaseSpans;
import com.peldaria.qummute.view.DividerItemHorizontalLine;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CompareModesFragment extends BaseFragment {

    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    private static final String TAG = "QM_CompareModesFragment";

    /**
     * Adapter view types: every mode row uses RECYCLER_VIEW_TYPE_MODE, and any other value, which
     * here means LIST_ITEM_FOOTER, uses RECYCLER_VIEW_TYPE_FOOTER.
     */
    private static final int RECYCLER_VIEW_TYPE_MODE = 11;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 15;

    /**
     * Row kinds stored in mListItems in the order onGotCommuteMileageRateMessage adds them, so the
     * screen lists carpool, vanpool, transit, bike, walk and then the footer, skipping any mode
     * without a route.
     */
    private static final int LIST_ITEM_CARPOOL = 1;
    private static final int LIST_ITEM_VANPOOL = 2;
    private static final int LIST_ITEM_TRANSIT = 3;
    private static final int LIST_ITEM_BIKE = 4;
    private static final int LIST_ITEM_WALK = 5;
    private static final int LIST_ITEM_FOOTER = 6;

    /**
     * Menu handed over by the MenuProvider; updateOptionsMenu does nothing until it is set.
     */
    private Menu mOptionsMenu;

    /**
     * Recreated each time the menu is reinflated, and matched by reference in onMenuItemSelected.
     */
    private MenuItem mInfoMenuItem;

    private RecyclerView mRecyclerView;
    private ModeAdapter mAdapter;

    /**
     * Same list object the adapter holds, so clearing and refilling it here changes what the
     * adapter shows without building a new adapter.
     */
    private List<Integer> mListItems;

    private SystemActivityDialog mSystemActivityDialog;

    /**
     * Estimated cost of driving the route alone, taken as the driving distance in miles times the
     * fetched rate. Zero means not yet computed, so onResume resets it and the first bound mode
     * row fills it in.
     */
    private double mSavings;

    public CompareModesFragment() {}

    public static CompareModesFragment newInstance() {
        return new CompareModesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, before any view, so the reference passed to the
        // adapter stays the same when the view is recreated.
        mListItems = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Paired with unregister in onDestroyView, so the rate messages are received only while a
        // view exists.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.huboi_fragment_resultslist, container, false);

        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.huboi_list_fragment_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemHorizontalLine dividerItemDecoration = new DividerItemHorizontalLine(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        SwipeRefreshLayout swipeLayout = view.findViewById(R.id.huboi_list_fragment_swipe_refresh_layout);
        // The layout includes a pull-to-refresh container; it is disabled because the list is
        // rebuilt only from the rate fetch.
        swipeLayout.setEnabled(false);

        // Loading dialog shown while the mileage rate is fetched, hidden in onPause and dismissed
        // with the view.
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Tied to the view lifecycle at CREATED, so the provider is removed when the view is
        // destroyed and added again with the next view.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Kept so updateOptionsMenu can rebuild the menu later, for example from onResume.
                mOptionsMenu = menu;

                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // The reference check works because mInfoMenuItem is refreshed every time the menu
                // is reinflated.
                if (menuItem == mInfoMenuItem) {
                    showOKAlert(getString(R.string.huboi_alert_title_comparemodes), getString(R.string.huboi_alert_comparemodes_message));
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    private void updateOptionsMenu() {

        // Either may be missing: the menu arrives only after the provider runs, and there is no
        // activity once the fragment is detached.
        if ((getActivity() == null) || (mOptionsMenu == null)) {
            return;
        }

        // Clearing first keeps repeated calls from adding the menu items twice.
        mOptionsMenu.clear();
        getActivity().getMenuInflater().inflate(R.menu.huboi_fragment_comparemodes_menu, mOptionsMenu);

        mInfoMenuItem = mOptionsMenu.findItem(R.id.huboi_fragment_menu_item_info);
        if (mInfoMenuItem != null) {

            mInfoMenuItem.setTitle(getString(R.string.huboi_general_info_caps));
            mInfoMenuItem.setIcon(R.drawable.huboi_icon_info);

            Drawable infoDrawable = mInfoMenuItem.getIcon();
            if (infoDrawable == null) {
                return;
            }

            if (getActivity() != null) {
                // Mutating gives this icon its own drawable state, so tinting it does not change
                // other uses of the same drawable resource.
                infoDrawable.mutate();
                // SRC_IN keeps the icon's shape and replaces its colour with the tint.
                infoDrawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(getActivity().getColor(R.color.huboi_primary_text_dark), BlendModeCompat.SRC_IN));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        showActionBar();

        updateOptionsMenu();

        // Reset so savings are recomputed from the driving route and the newly fetched rate when
        // rows are next bound.
        mSavings = 0;

        setTitle();

        // The result arrives later through one of the two EventBus handlers below.
        getCommuteMileageRate();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only hidden here, because the same dialog object is reused when the fragment resumes.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSystemActivityDialog.dismiss();
        EventBus.getDefault().unregister(this);
    }

    private void getCommuteMileageRate() {

        // The loading indicator stays up until either the success message or the failure message
        // hides it.
        mSystemActivityDialog.showLoading(false);

        CommuteMileageRate.get().fetchRate(getActivity());
    }

    /**
     * Delivered on the main thread, so the dialog and the list can be changed directly.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onGotCommuteMileageRateMessage(CommuteMileageRate.GotCommuteMileageRateMessage message) {

        mSystemActivityDialog.hide();

        // The list is rebuilt from scratch on each rate message, so repeated resumes don't add
        // duplicate rows.
        mListItems.clear();

        // The carpool row needs a driving route, and the vanpool row also needs trip type 1. For
        // example, a driving route with trip type 2, where the only other route is a bike route,
        // gives CARPOOL, BIKE, FOOTER.
        if (Matches.get().getUsersDrivingRoute() != null) {
            mListItems.add(LIST_ITEM_CARPOOL);
            if (Matches.get().getCriteria().getTripType() == 1) {
                mListItems.add(LIST_ITEM_VANPOOL);
            }
        }
        if (!Matches.get().getUsersTransitRoutes().isEmpty()) {
            mListItems.add(LIST_ITEM_TRANSIT);
        }
        if (Matches.get().getUsersBikeRoute() != null) {
            mListItems.add(LIST_ITEM_BIKE);
        }
        if (Matches.get().getUsersWalkRoute() != null) {
            mListItems.add(LIST_ITEM_WALK);
        }
        // The footer is always added, so the list is never empty even when no mode has a route.
        mListItems.add(LIST_ITEM_FOOTER);

        updateUI();
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onFailedToGetCommuteMileageRateMessage(CommuteMileageRate.FailedToGetCommuteMileageRateMessage message) {

        mSystemActivityDialog.hide();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.huboi_general_temporary_problem));
        builder.setMessage(getString(R.string.huboi_error_please_try_again));
        // Confirming the error closes this screen rather than retrying.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dismissFragment());
        builder.create();
        builder.show();
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.huboi_alert_title_comparemodes));
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    private void updateAdapter() {

        // The message may arrive while the fragment is not attached, when getString and the
        // activity would not be available to the rows.
        if (!this.isAdded()) {
            return;
        }

        // Built once; later calls reuse it with the refilled mListItems.
        if (mAdapter == null) {
            mAdapter = new ModeAdapter(mListItems);
        }

        // Setting the adapter again makes the RecyclerView drop its views and bind every row anew,
        // which picks up the refilled list.
        mRecyclerView.setAdapter(mAdapter);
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
     * Common base for both row kinds. It inflates the given layout without attaching it and
     * registers the holder as the row's click listener, though onClick does nothing.
     */
    private abstract static class ModeHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private ModeHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
        }
    }

    private class ModeViewHolder extends ModeHolder {

        private final ImageView mIconImageView;
        private final TextView mTitleTextView;
        private final TextView mDetailsTextView;

        private ModeViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.huboi_fragment_comparemodes_item);

            mIconImageView = itemView.findViewById(R.id.huboi_fragment_comparemodes_item_icon_imageview);
            mTitleTextView = itemView.findViewById(R.id.huboi_fragment_comparemodes_item_title_textview);
            mDetailsTextView = itemView.findViewById(R.id.huboi_fragment_comparemodes_item_details_textview);
        }

        /**
         * Sets the icon and the upper-cased title for one mode, builds a multi-line details string
         * and passes it through subscriptCO2.
         */
        private void bind(int listItemType) {

            // Savings always come from the driving route, even on other modes' rows. For example,
            // a driving route of 16093.4 m is about 10 miles, and with a rate of 0.5 mSavings
            // becomes 5.0. It stays 0 when there is no driving route or its distance is not
            // positive.
            if (mSavings == 0) {
                if ((Matches.get().getUsersDrivingRoute() != null) && (Matches.get().getUsersDrivingRoute().getDistance() > 0)) {
                    mSavings = (Matches.get().getUsersDrivingRoute().getDistance() * 0.000621371) * CommuteMileageRate.get().getRate();
                }
            }

            // setOnClickListener in ModeHolder makes the row clickable, so this turns that off,
            // along with the child views.
            itemView.setClickable(false);
            mIconImageView.setClickable(false);
            mTitleTextView.setClickable(false);
            mDetailsTextView.setClickable(false);

            if (getActivity() != null) {
                mTitleTextView.setTextColor(getActivity().getColor(R.color.huboi_primary_text_light));
                mDetailsTextView.setTextColor(getActivity().getColor(R.color.huboi_primary_text_light));
            }

            String text = "";

            switch (listItemType) {

                case LIST_ITEM_CARPOOL:
                    mIconImageView.setImageResource(R.drawable.huboi_fragment_comparemodes_item_carpool_icon);
                    mTitleTextView.setText(getString(R.string.huboi_carpool).toUpperCase(Locale.getDefault()));
                    if (mSavings > 0) {
                        // Carpool shows half of mSavings, so the example's 5.0 is formatted as
                        // 2.50.
                        text += getString(R.string.huboi_fragment_comparemodes_item_carpool_savings_text, Format.get().moneyDollarsCents(mSavings / 2));
                    }
                    // A newline follows only when a savings line was added, which puts emissions
                    // on their own line.
                    if (!text.isEmpty()) {
                        text += "\n";
                    }
                    if (!emissionsText().isEmpty()) {
                        text += getString(R.string.huboi_emissions_saved_text, emissionsText());
                    }
                    if (!text.isEmpty()) {
                        mDetailsTextView.setText(subscriptCO2(text));
                    } else {
                        // Fallback text used when neither savings nor emissions are available.
                        mDetailsTextView.setText(getString(R.string.huboi_fragment_comparemodes_item_carpool_details_text));
                    }
                    break;

                case LIST_ITEM_VANPOOL:
                    mIconImageView.setImageResource(R.drawable.huboi_fragment_comparemodes_item_vanpool_icon);
                    mTitleTextView.setText(getString(R.string.huboi_vanpool).toUpperCase(Locale.getDefault()));
                    // Vanpool always shows its fixed details text; emissions go on the line below
                    // when emissionsText supplies them.
                    text += getString(R.string.huboi_fragment_comparemodes_item_vanpool_details_text);
                    text += "\n";
                    if (!emissionsText().isEmpty()) {
                        text += getString(R.string.huboi_emissions_saved_text, emissionsText());
                    }
                    mDetailsTextView.setText(subscriptCO2(text));
                    break;

                case LIST_ITEM_TRANSIT:
                    mIconImageView.setImageResource(R.drawable.huboi_fragment_comparemodes_item_mtd_icon);
                    mTitleTextView.setText(getString(R.string.huboi_mtd).toUpperCase(Locale.getDefault()));
                    // Only the first transit route is summarized.
                    if (!Matches.get().getUsersTransitRoutes().isEmpty()) {
                        Route transitInfo = Matches.get().getUsersTransitRoutes().get(0);
                        if (transitInfo.getDuration() > 0) {
                            text += Format.get().elapsedTime(getActivity(), (long) transitInfo.getDuration());
                        }
                        if (!text.isEmpty()) {
                            // Duration and distance share one line, separated by a bullet.
                            text += "  \u2022  ";
                        }
                        if (transitInfo.getDistance() > 0) {
                            text += Format.get().miles(getActivity(), transitInfo.getDistance() * 0.000621371, true);
                        }
                        // The fare line appears only when mSavings is positive. A fare is shown
                        // only if its value is positive and its text is non-empty; otherwise the
                        // unavailable text is used.
                        if (mSavings > 0) {
                            if (!text.isEmpty()) {
                                text += "\n";
                            }
                            if ((transitInfo.getFare() != null) && (transitInfo.getFare().getValue() > 0) && (transitInfo.getFare().getText() != null) && (!transitInfo.getFare().getText().isEmpty())) {
                                text += getString(R.string.huboi_estimated_fare_text, transitInfo.getFare().getText());
                            } else {
                                text += getString(R.string.huboi_estimated_fare_unavailable_text);

                            }
                        }
                        if (!text.isEmpty()) {
                            text += "\n";
                        }
                        // Emissions are shown for transit only when the transit route has a
                        // positive distance.
                        if (!emissionsText().isEmpty() && (transitInfo.getDistance() > 0)) {
                            text += getString(R.string.huboi_emissions_saved_text, emissionsText());
                        }
                        if (!text.isEmpty()) {
                            mDetailsTextView.setText(subscriptCO2(text));
                        } else {
                            // Shown when no duration, distance, fare or emissions text was
                            // produced for the first transit route.
                            mDetailsTextView.setText(getString(R.string.huboi_fragment_comparemodes_item_mtd_no_route_message));
                        }
                    }
                    break;

                case LIST_ITEM_BIKE:
                    mIconImageView.setImageResource(R.drawable.huboi_fragment_comparemodes_item_bike_icon);
                    mTitleTextView.setText(getString(R.string.huboi_bike).toUpperCase(Locale.getDefault()));
                    if (Matches.get().getUsersBikeRoute() != null) {
                        double distance = Matches.get().getUsersBikeRoute().getDistance();
                        double duration = Matches.get().getUsersBikeRoute().getDuration();
                        // Duration is treated as seconds and converted to hours for the calorie
                        // estimate.
                        double hours = duration / 60 / 60;
                        // For example, a 1800-second ride is 0.5 hours, and the larger of 146 and
                        // 182 gives 182 calories.
                        double cals = Math.max(292 * hours, 364 * hours);
                        text += (Format.get().elapsedTime(getActivity(), (long) duration));
                        text += ("  \u2022  " + Format.get().miles(getActivity(), distance * 0.000621371, true));
                        text += "\n";
                        text += getString(R.string.huboi_fragment_comparemodes_item_bike_details_text, Format.get().calories(cals));
                        text += "\n";
                        if (mSavings > 0) {
                            // Bike and walk rows show the full mSavings, not the carpool half.
                            text += getString(R.string.huboi_fragment_comparemodes_item_savings_text, Format.get().moneyDollarsCents(mSavings));
                            text += "\n";
                        }
                        if (!emissionsText().isEmpty()) {
                            text += getString(R.string.huboi_emissions_saved_text, emissionsText());
                        }
                        mDetailsTextView.setText(subscriptCO2(text));
                    } else {
                        mDetailsTextView.setText(getString(R.string.huboi_fragment_comparemodes_item_bike_details_label));
                    }
                    break;

                case LIST_ITEM_WALK:
                    mIconImageView.setImageResource(R.drawable.huboi_fragment_comparemodes_item_walk_icon);
                    mTitleTextView.setText(getString(R.string.huboi_walk).toUpperCase(Locale.getDefault()));
                    if (Matches.get().getUsersWalkRoute() != null) {
                        double distance = Matches.get().getUsersWalkRoute().getDistance();
                        double duration = Matches.get().getUsersWalkRoute().getDuration();
                        double hours = duration / 60 / 60;
                        // For example, a 3600-second walk is 1 hour, and the larger of 255 and 204
                        // gives 255 calories.
                        double cals = Math.max(255 * hours, 204 * hours);
                        text += (Format.get().elapsedTime(getActivity(), (long) duration));
                        text += ("  \u2022  " + Format.get().miles(getActivity(), distance * 0.000621371, true));
                        text += "\n";
                        // The walk row reuses the bike calorie string resource.
                        text += getString(R.string.huboi_fragment_comparemodes_item_bike_details_text, Format.get().calories(cals));
                        text += "\n";
                        if (mSavings > 0) {
                            text += getString(R.string.huboi_fragment_comparemodes_item_savings_text, Format.get().moneyDollarsCents(mSavings));
                            text += "\n";
                        }
                        if (!emissionsText().isEmpty()) {
                            text += getString(R.string.huboi_emissions_saved_text, emissionsText());
                        }
                        mDetailsTextView.setText(subscriptCO2(text));
                    } else {
                        mDetailsTextView.setText(getString(R.string.huboi_fragment_comparemodes_item_walk_details_label));
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Returns the formatted CO2 saved by not driving, but only in green mode and only when a
         * driving route with positive distance exists. Otherwise it returns an empty string, which
         * callers treat as no emissions line.
         */
        private String emissionsText() {

            if (Branding.get(getActivity()).isGreenMode()) {
                double distance = 0;
                if ((Matches.get().getUsersDrivingRoute() != null) && (Matches.get().getUsersDrivingRoute().getDistance() > 0)) {
                    distance = Matches.get().getUsersDrivingRoute().getDistance();
                }
                if (distance > 0) {
                    // Example: 16093.4 m is about 10 miles, which at 22 mpg is about 0.455
                    // gallons, and times 19.6 that gives about 8.9 lbs.
                    return Format.get().emissions(getActivity(), (((distance * 0.000621371) / 22 /* mpg */) * 19.6 /* lbs CO2 per gallon of gas */), true);
                }
            }
            return "";
        }

        /**
         * Returns the text as a SpannableString. When the text mentions CO2 in any letter case,
         * the last '2' is shrunk to a subscript.
         */
        private SpannableString subscriptCO2(String text) {

            if (text.toLowerCase().contains("co2")) {
                SpannableString ss = new SpannableString(text);
                // Every mode row appends its emissions text last, so the last '2' is normally the
                // one in CO2, and earlier digits in times or amounts stay unchanged.
                int subscriptCharPosition = text.lastIndexOf("2");
                // A '2' at index 0 is left as is, and so is text with no '2'.
                if (subscriptCharPosition > 0) {
                    ss.setSpan(BaseSpans.SubscriptSizeSpan(), subscriptCharPosition, subscriptCharPosition + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return new SpannableString(ss);
                } else {
                    return new SpannableString(text);
                }
            } else {
                return new SpannableString(text);
            }
        }

    }

    /**
     * Footer row with no data; it matches the activity background and is not clickable.
     */
    private class FooterViewHolder extends ModeHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.huboi_fragment_comparemodes_footer_item);

            itemView.setClickable(false);
            itemView.setBackgroundColor(getActivityBackgroundColor());
        }

        private void bind() {
        }
    }

    /**
     * Maps row kinds from mListItems to two view types, and casts each holder to the matching
     * class when binding.
     */
    private class ModeAdapter extends RecyclerView.Adapter<ModeHolder> {

        List<Integer> mListItems;

        private ModeAdapter(List<Integer> listItems) { mListItems = listItems; }

        @Override
        public int getItemViewType(int position) {
            // Any value that is not a mode constant is treated as the footer.
            int listItemType = mListItems.get(position);
            switch (listItemType) {
                case LIST_ITEM_CARPOOL:
                case LIST_ITEM_VANPOOL:
                case LIST_ITEM_TRANSIT:
                case LIST_ITEM_BIKE:
                case LIST_ITEM_WALK:
                    return RECYCLER_VIEW_TYPE_MODE;
                default:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        @Override
        public @NonNull ModeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates with the activity's context rather than the parent's.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            if (viewType == RECYCLER_VIEW_TYPE_MODE) {
                return new ModeViewHolder(inflater, parent);
            } else {
                return new FooterViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ModeHolder holder, int position) {
            // These cases mirror getItemViewType, so each cast matches the holder class built for
            // that position.
            int listItemType = mListItems.get(position);

            switch (listItemType) {
                case LIST_ITEM_CARPOOL:
                case LIST_ITEM_VANPOOL:
                case LIST_ITEM_TRANSIT:
                case LIST_ITEM_BIKE:
                case LIST_ITEM_WALK:
                    ((ModeViewHolder)holder).bind(listItemType);
                    break;
                default:
                    ((FooterViewHolder)holder).bind();
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        /**
         * Replaces only the list reference and calls no notify method, so the RecyclerView is not
         * told about the change.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }
}
