/*
 * Shows an editable list of map display options: toggles for special-location layers and traffic,
 * plus a choice of standard, satellite or hybrid map type. Edits go to a working copy of the
 * options passed in, and saving pushes that copy back to the screen underneath. On each resume it
 * asks SpecialLocations over the EventBus which location types exist, then builds the row list
 * from the answer and sets up the adapter once any transition animation has ended. There is one
 * cached holder per row type, kept in fragment fields. The holders read and write the shared
 * working copy directly, and the map-type rows update one another's check marks through those
 * fields. A save that leaves any location layer on first refetches special locations, and applies
 * the options only if that fetch succeeds.
 */
package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.MapOptions;
import com.peldaria.qummute.model.SpecialLocations;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Relies on inherited helpers such as showActionBar, dismissFragment and
 * matchActivityBackgroundColor, which are called here without being defined in this class.
 */
public class MapOptionsFragment extends BaseFragment {
    private static final String TAG = "QM_MapOptionsFragment";

    /**
     * Bundle key for the serialized options. newInstance only writes it when given a non-null
     * value, so onCreate checks containsKey before reading it.
     */
    private static final String ARGUMENT_MAP_OPTIONS = "map_options";

    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * View-type ids returned by getItemViewType. Each is the matching LIST_ITEM value plus 20, for
     * example header show 1 gives 21 and footer 14 gives 34, so the two number ranges never
     * collide.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER_SHOW = 21;
    private static final int RECYCLER_VIEW_TYPE_PARK_RIDE_LOTS = 22;
    private static final int RECYCLER_VIEW_TYPE_BIKE_SHARE = 23;
    private static final int RECYCLER_VIEW_TYPE_CAR_SHARE = 24;
    private static final int RECYCLER_VIEW_TYPE_EV_CHARGING = 25;
    private static final int RECYCLER_VIEW_TYPE_HITCHING_POSTS = 26;
    private static final int RECYCLER_VIEW_TYPE_BIKE_RACKS = 27;
    private static final int RECYCLER_VIEW_TYPE_HEADER_OVERLAY = 28;
    private static final int RECYCLER_VIEW_TYPE_TRAFFIC = 29;
    private static final int RECYCLER_VIEW_TYPE_HEADER_MAP_TYPE = 30;
    private static final int RECYCLER_VIEW_TYPE_MAP_TYPE_STANDARD = 31;
    private static final int RECYCLER_VIEW_TYPE_MAP_TYPE_SATELLITE = 32;
    private static final int RECYCLER_VIEW_TYPE_MAP_TYPE_HYBRID = 33;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 34;

    /**
     * Row ids stored in mListItems. The holder constructors take these ids as their viewType
     * argument, not the RECYCLER_VIEW_TYPE values.
     */
    private static final int LIST_ITEM_HEADER_SHOW = 1;
    private static final int LIST_ITEM_PARK_RIDE_LOTS = 2;
    private static final int LIST_ITEM_BIKE_SHARE = 3;
    private static final int LIST_ITEM_CAR_SHARE = 4;
    private static final int LIST_ITEM_EV_CHARGING = 5;
    private static final int LIST_ITEM_HITCHING_POSTS = 6;
    private static final int LIST_ITEM_BIKE_RACKS = 7;
    private static final int LIST_ITEM_HEADER_OVERLAY = 8;
    private static final int LIST_ITEM_TRAFFIC = 9;
    private static final int LIST_ITEM_HEADER_MAP_TYPE = 10;
    private static final int LIST_ITEM_MAP_TYPE_STANDARD = 11;
    private static final int LIST_ITEM_MAP_TYPE_SATELLITE = 12;
    private static final int LIST_ITEM_MAP_TYPE_HYBRID = 13;
    private static final int LIST_ITEM_FOOTER = 14;

    private RecyclerView mRecyclerView;
    private MapOptionAdapter mAdapter;
    /**
     * Ordered row ids for the list. The same instance is handed to MapOptionAdapter, so the
     * clear-and-refill in the types handler changes what the adapter reads.
     */
    private List<Integer> mListItems;
    /**
     * Menu received from the MenuProvider. updateOptionsMenu re-inflates into it, and
     * mSaveMenuItem is matched by identity in onMenuItemSelected.
     */
    private Menu mOptionsMenu;
    private MenuItem mSaveMenuItem;

    /**
     * Credit and error dialogs, built on first use and then reused for later shows.
     */
    private AlertDialog mBikeShareCreditsDialog;
    private AlertDialog mEVCreditsDialog;
    private AlertDialog mHitchingPostCreditsDialog;
    private AlertDialog mFailedToGetSpecialLocationDialog;

    /**
     * One cached holder per row type. The adapter returns and binds these fields rather than fresh
     * holders, and updateMapTypeSelection reaches across them to move the check mark.
     * onDestroyView clears all of them.
     */
    private HeaderViewHolder mHeaderShowView;
    private HeaderViewHolder mHeaderOverlayView;
    private HeaderViewHolder mHeaderMapTypeView;
    private TitleIconInfoSwitchViewHolder mParkRideView;
    private TitleIconInfoSwitchViewHolder mBikeShareView;
    private TitleIconInfoSwitchViewHolder mCarShareView;
    private TitleIconInfoSwitchViewHolder mEVChargingView;
    private TitleIconInfoSwitchViewHolder mHitchingPostsView;
    private TitleIconInfoSwitchViewHolder mBikeRacksView;
    private TitleInfoSwitchViewHolder mTrafficView;
    private TitleImageViewHolder mMapTypeStandardView;
    private TitleImageViewHolder mMapTypeSatelliteView;
    private TitleImageViewHolder mMapTypeHybridView;
    private FooterViewHolder mFooterView;

    private SystemActivityDialog mSystemActivityDialog;
    /**
     * Working copy that the switches and map-type rows edit. It is created from
     * mOriginalMapOptions on the first onResume only.
     */
    private MapOptions mMapOptions;
    /**
     * The options as passed in. saveOptions uses them as the baseline for detecting changes, and
     * they stay null if newInstance received null.
     */
    private MapOptions mOriginalMapOptions;
    /**
     * True from a save that needs a special-locations fetch until that fetch reports back. The two
     * location handlers ignore their messages while this is false.
     */
    private boolean mSavingOptions;

    /**
     * Set while the transition animation built in onCreateAnimation is running. updateAdapter
     * postpones creating the adapter while it is true.
     */
    private boolean mFragmentAnimating;
    /**
     * Records that updateAdapter was postponed, so that onAnimationEnd calls it again.
     */
    private boolean mRefreshAdapter;

    /**
     * Packs the options into the arguments bundle. A null value is left out entirely, so the key
     * is absent rather than mapped to null.
     */
    public static MapOptionsFragment newInstance(MapOptions mapOptions) {
        Bundle args = new Bundle();
        if (mapOptions != null ) {
            args.putSerializable(ARGUMENT_MAP_OPTIONS, mapOptions);
        }

        MapOptionsFragment mapOptionsFragment = new MapOptionsFragment();
        mapOptionsFragment.setArguments(args);

        return mapOptionsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the baseline options from the arguments. When the key is missing,
        // mOriginalMapOptions stays null and saveOptions will only dismiss.
        Bundle arguments = getArguments();
        if ( arguments != null && arguments.containsKey(ARGUMENT_MAP_OPTIONS) ) {
            mOriginalMapOptions = (MapOptions) arguments.getSerializable(ARGUMENT_MAP_OPTIONS);
        }

        mListItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration is paired with the unregister call in onDestroyView, so the @Subscribe
        // handlers receive messages only while a view exists.
        EventBus.getDefault().register(this);

        View v = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        // Paints the root to match the host activity's background, using the inherited helper.
        matchActivityBackgroundColor(v);

        mRecyclerView = v.findViewById(R.id.recycler_view);
        // A vertical list with one row per entry in mListItems.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        //don't support refresh
        SwipeRefreshLayout refreshLayout = v.findViewById(R.id.swiperefresh);
        refreshLayout.setEnabled(false);

        // Spinner shown while types load and while saving. It is hidden in onPause and dismissed
        // in onDestroyView.
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // The provider is tied to the view lifecycle at CREATED. Its items are added when the view
        // reaches that state and removed when the view is destroyed, so re-creating the view does
        // not stack duplicate providers.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Only the save item is handled here. Returning false for anything else lets other
                // menu handlers process it.
                if (menuItem == mSaveMenuItem) {
                    saveOptions();
                } else {
                    return false;
                }
                return true;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return v;
    }

    /**
     * Clears the whole menu before inflating, so the repeated calls from onCreateMenu and every
     * onResume leave exactly one save item. Does nothing until both an activity and a menu exist.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null && mOptionsMenu != null) {
            mOptionsMenu.clear();

            getActivity().getMenuInflater().inflate(R.menu.menu_save_menu_item, mOptionsMenu);
            mSaveMenuItem = mOptionsMenu.findItem(R.id.menu_item_save);
            if (mSaveMenuItem != null) {
                mSaveMenuItem.setTitle(getString(R.string.save));
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = null;
        if (nextAnim > 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    // Finishes an adapter setup that arrived while the transition was still
                    // running.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            anim = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return anim;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The inherited helper makes the action bar visible. The menu and title are refreshed on
        // each resume because another screen may have changed them.
        showActionBar();
        updateOptionsMenu();

        setTitle();

        // Makes the working copy on the first resume only, so unsaved toggles are kept when the
        // user leaves and returns. This must run before any holder is created, since the holder
        // constructors read mMapOptions.
        if (mMapOptions == null) {
            mMapOptions = new MapOptions(mOriginalMapOptions);
        }

        // Runs on every resume, not just the first. Its reply handler rebuilds mListItems and may
        // create the adapter.
        fetchSpecialLocationTypes();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only hides the spinner. Requests still in flight finish, and their handlers still run
        // because the EventBus registration lasts until onDestroyView.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing the cached holders and the adapter matters because updateAdapter requires
        // mAdapter to be null. The next view then gets a new adapter, with holders inflated into
        // the new RecyclerView rather than reusing views from the old one.
        mHeaderShowView = null;
        mHeaderOverlayView = null;
        mHeaderMapTypeView = null;
        mParkRideView = null;
        mBikeShareView = null;
        mCarShareView = null;
        mEVChargingView = null;
        mHitchingPostsView = null;
        mBikeRacksView = null;
        mTrafficView = null;
        mMapTypeStandardView = null;
        mMapTypeSatelliteView = null;
        mMapTypeHybridView = null;
        mFooterView = null;
        mAdapter = null;

        // dismiss rather than hide, because the dialog object is replaced in the next
        // onCreateView.
        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    public void fetchSpecialLocationTypes() {
        // The loading spinner stays up until one of the two type messages arrives, and both
        // handlers hide it.
        mSystemActivityDialog.showLoading(true);
        SpecialLocations.get().fetchTypes(getActivity(), null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotSpecialLocationTypesMessage(SpecialLocations.GotSpecialLocationTypesMessage message) {
        mSystemActivityDialog.hide();

        // Rebuilds the list from scratch so that repeated resumes do not duplicate rows. For
        // example, if getTypes() holds only the ids checked for bike share and EV charging, the
        // list becomes 1,3,5,8,9,10,11,12,13,14, which is 10 rows.
        mListItems.clear();
        mListItems.add(LIST_ITEM_HEADER_SHOW);
        // special location type ids as reported by SpecialLocations
        if (SpecialLocations.get().getTypes().contains(1001)) {
            mListItems.add(LIST_ITEM_PARK_RIDE_LOTS);
        }
        if (SpecialLocations.get().getTypes().contains(1002)) {
            mListItems.add(LIST_ITEM_BIKE_SHARE);
        }
        if (SpecialLocations.get().getTypes().contains(1003)) {
            mListItems.add(LIST_ITEM_CAR_SHARE);
        }
        if (SpecialLocations.get().getTypes().contains(1004)) {
            mListItems.add(LIST_ITEM_EV_CHARGING);
        }
        if (SpecialLocations.get().getTypes().contains(1005)) {
            mListItems.add(LIST_ITEM_HITCHING_POSTS);
        }
        if (SpecialLocations.get().getTypes().contains(1006)) {
            mListItems.add(LIST_ITEM_BIKE_RACKS);
        }

        // These seven trailing rows are added whatever the types response contains.
        mListItems.add(LIST_ITEM_HEADER_OVERLAY);
        mListItems.add(LIST_ITEM_TRAFFIC);
        mListItems.add(LIST_ITEM_HEADER_MAP_TYPE);
        mListItems.add(LIST_ITEM_MAP_TYPE_STANDARD);
        mListItems.add(LIST_ITEM_MAP_TYPE_SATELLITE);
        mListItems.add(LIST_ITEM_MAP_TYPE_HYBRID);
        mListItems.add(LIST_ITEM_FOOTER);

        // Creates the adapter on the first reply. Later replies find mAdapter already set and only
        // refill the shared list.
        updateUI();

        // Prefetches locations. The success handler acts only while mSavingOptions is true, so
        // outside a save this result is not used by this class.
        fetchSpecialLocations();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetSpecialLocationTypesMessage(SpecialLocations.FailedToGetSpecialLocationTypesMessage message) {
        // Without the types there are no rows to show. Pressing OK closes the whole fragment, and
        // this dialog is built anew on each failure rather than cached.
        mSystemActivityDialog.hide();

        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.error));
            builder.setMessage(getString(R.string.error_getting_special_location_data));
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dismissFragment());
            builder.create();
            builder.show();
        }
    }

    /**
     * Used as a prefetch after the types load. saveOptions calls SpecialLocations directly instead
     * of going through this method.
     */
    public void fetchSpecialLocations() {
        SpecialLocations.get().fetchSpecialLocations(getActivity(), null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotSpecialLocationsMessage(SpecialLocations.GotSpecialLocationsMessage message) {
        // A pending save succeeded, so the options are applied and the screen closes. Messages
        // outside a save fall through unchanged.
        if (mSavingOptions) {
            mSavingOptions = false;
            mSystemActivityDialog.hide();
            updateUnderlyingFragmentAndDismissFragment();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetSpecialLocationsMessage(SpecialLocations.FailedToGetSpecialLocationsMessage message) {
        // A pending save could not load the location data. All six location layers are switched
        // off in the working copy and the screen stays open. For example, if bike share was turned
        // on and saved, it ends up off, the error dialog appears, and the next save compares the
        // reduced copy to the original.
        if (mSavingOptions) {
            mSavingOptions = false;
            mSystemActivityDialog.hide();

            mMapOptions.setParkRideLots(false);
            mMapOptions.setBikeShareLocations(false);
            mMapOptions.setCarShareLocations(false);
            mMapOptions.setEVChargingLocations(false);
            mMapOptions.setHitchingPosts(false);
            mMapOptions.setBikeRacks(false);

            // A holder is null when its row was never created, for instance when its type was not
            // in the types response. setChecked(false) also fires the switch listener, which
            // writes the same false value back.
            if (mParkRideView != null) {
                mParkRideView.getSwitch().setChecked(false);
            }
            if (mBikeShareView != null) {
                mBikeShareView.getSwitch().setChecked(false);
            }
            if (mCarShareView != null) {
                mCarShareView.getSwitch().setChecked(false);
            }
            if (mEVChargingView != null) {
                mEVChargingView.getSwitch().setChecked(false);
            }
            if (mHitchingPostsView != null) {
                mHitchingPostsView.getSwitch().setChecked(false);
            }
            if (mBikeRacksView != null) {
                mBikeRacksView.getSwitch().setChecked(false);
            }

            if (getActivity() != null) {
                // Built once and reused for later failures. Its OK button only closes the dialog.
                if (mFailedToGetSpecialLocationDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.error));
                    builder.setMessage(getString(R.string.error_getting_special_location_data_try_later));
                    builder.setPositiveButton(android.R.string.ok, null);
                    mFailedToGetSpecialLocationDialog = builder.create();
                }

                mFailedToGetSpecialLocationDialog.show();
            }
        }
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.map_options));
        }
    }

    /**
     * Single entry point for refreshing the screen. It currently only forwards to updateAdapter.
     */
    private void updateUI() {
        updateAdapter();
    }

    private void updateAdapter() {
        // Acts only when the fragment is attached, no adapter exists yet for this view, and rows
        // are available. If the types arrive during the enter animation, mRefreshAdapter is set
        // and onAnimationEnd repeats the call once the animation is done.
        if (isAdded() && mAdapter == null && mListItems != null && !mListItems.isEmpty()) {
            if (!mFragmentAnimating) {
                mAdapter = new MapOptionAdapter(mListItems);
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    /**
     * Reached from the bike share info icon. The dialog is built once per fragment instance.
     */
    private void showBikeShareCredits() {
        if (getActivity() != null) {
            if (mBikeShareCreditsDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.bike_share_credits_title));
                builder.setMessage(getString(R.string.bike_share_credits_text));
                // The negative button opens the provider's page in an external viewer through
                // ACTION_VIEW.
                builder.setNegativeButton(getString(R.string.more_information), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://citybik.es"));
                        startActivity(i);
                    }
                });
                builder.setPositiveButton(android.R.string.ok, null);
                mBikeShareCreditsDialog = builder.create();
            }
            mBikeShareCreditsDialog.show();
        }
    }

    /**
     * Reached from the EV charging info icon, and built the same way as the bike share credits.
     */
    private void showEVCredits() {
        if (getActivity() != null) {
            if (mEVCreditsDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.ev_charging_title));
                builder.setMessage(getString(R.string.ev_charging_text));
                builder.setNegativeButton(getString(R.string.more_information), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://www.nrel.gov/"));
                        startActivity(i);
                    }
                });
                builder.setPositiveButton(android.R.string.ok, null);
                mEVCreditsDialog = builder.create();
            }
            mEVCreditsDialog.show();
        }

    }

    /**
     * Reached from the hitching posts info icon, and built the same way as the other credit
     * dialogs.
     */
    private void showHitchingPostCredits() {
        if (getActivity() != null) {
            if (mHitchingPostCreditsDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.hitching_post_title));
                builder.setMessage(getString(R.string.hitching_post_text));
                builder.setNegativeButton(getString(R.string.more_information), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://thehitchingpost.org"));
                        startActivity(i);
                    }
                });
                builder.setPositiveButton(android.R.string.ok, null);
                mHitchingPostCreditsDialog = builder.create();
            }
            mHitchingPostCreditsDialog.show();
        }
    }

    /**
     * There are three outcomes. If nothing changed, or either options object is missing, the
     * screen just closes. If something changed and specialLocationsOn is true, the saving spinner
     * is shown and the result waits for a location message. If something changed and no location
     * layer is on, the options are applied and the screen closes at once.
     */
    private void saveOptions() {
        if (mMapOptions != null && mOriginalMapOptions != null && !mMapOptions.isEqualToMapOptions(mOriginalMapOptions)) {
            if (mMapOptions.specialLocationsOn()) {
                mSystemActivityDialog.showSaving(true);
                mSavingOptions = true;
                // Calls SpecialLocations directly. onGotSpecialLocationsMessage and
                // onFailedToGetSpecialLocationsMessage finish the save.
                SpecialLocations.get().fetchSpecialLocations(getActivity(), null);
            } else {
                updateUnderlyingFragmentAndDismissFragment();
            }
        } else {
            dismissFragment();
        }
    }

    /**
     * Hands the working copy to the screen under this one: setMapOptions for a LocationsFragment
     * on the me tab, or updateMapOptions for a TripPlannerFragment on the rides tab. Any other tab
     * or fragment receives nothing, and the fragment is dismissed either way.
     */
    private void updateUnderlyingFragmentAndDismissFragment() {
        if (getActivity() != null) {
            // The cast requires the host to be a BottomNavActivity. Any other host would throw
            // ClassCastException here.
            BottomNavActivity activity = (BottomNavActivity) getActivity();
            if (activity != null) {
                if (activity.meTabSelected()) {
                    BaseFragment fragment = activity.currentMeFragment();
                    if (fragment instanceof LocationsFragment) {
                        ((LocationsFragment) fragment).setMapOptions(mMapOptions);
                    }
                } else if (activity.ridesTabSelected()) {
                    BaseFragment fragment = activity.currentRidesFragment();
                    if (fragment instanceof TripPlannerFragment) {
                        ((TripPlannerFragment) fragment).updateMapOptions(mMapOptions);
                    }
                }
            }
        }

        dismissFragment();
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    /**
     * Returns the fixed FRAGMENT_CONTAINER_TYPE value for this screen.
     */
    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    /**
     * Base holder for every row. It inflates the given layout without attaching it, since
     * RecyclerView attaches it, and registers itself as the root's click listener.
     */
    private static abstract class MapOptionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private MapOptionHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));

            // Only TitleImageViewHolder overrides onClick. Taps on the roots of other rows reach
            // the empty method below.
            itemView.setOnClickListener(this);
        }

        /**
         * Records the row id as the root view's tag.
         */
        private void bind(int listId) {
            itemView.setTag(Integer.valueOf(listId));
        }

        @Override
        public void onClick(View v) {

        }
    }

    private class HeaderViewHolder extends MapOptionHolder {
        /**
         * viewType is a LIST_ITEM id. Ids other than the three headers leave the title as the
         * layout defines it.
         */
        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            super(inflater, parent, R.layout.list_item_map_options_header);

            TextView title = itemView.findViewById(R.id.list_item_map_options_header_title_text_view);

            // Headers take no taps, either on the row or on the title.
            itemView.setClickable(false);
            title.setClickable(false);

            switch (viewType) {
                case LIST_ITEM_HEADER_SHOW:
                    title.setText(getString(R.string.show));
                    break;
                case LIST_ITEM_HEADER_MAP_TYPE:
                    title.setText(getString(R.string.type));
                    break;
                case LIST_ITEM_HEADER_OVERLAY:
                    title.setText(getString(R.string.overlay));
                    break;
            }
        }

        private void bind(int listId) {
            super.bind(listId);
        }
    }

    /**
     * Row for a special-location layer, with an icon, title, info icon and switch. Only bike
     * share, EV charging and hitching posts get a credits dialog on their info icon. The other
     * rows make it INVISIBLE, which keeps its space so all rows line up. An unknown viewType
     * leaves layout defaults and attaches no listener.
     */
    private class TitleIconInfoSwitchViewHolder extends MapOptionHolder {
        private final SwitchCompat mSwitch;

        SwitchCompat getSwitch() {
            return mSwitch;
        }

        private TitleIconInfoSwitchViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            super(inflater, parent, R.layout.list_item_map_options_title_icon_info_switch);

            TextView title = itemView.findViewById(R.id.list_item_map_options_title_icon_info_switch_title_text_view);
            ImageView icon = itemView.findViewById(R.id.list_item_map_options_title_icon_info_switch_icon_image_view);
            ImageView info = itemView.findViewById(R.id.list_item_map_options_title_icon_info_switch_info_image_view);
            // Tints the info icon grey.
            info.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.clear_grey, null), PorterDuff.Mode.SRC_IN);
            mSwitch = itemView.findViewById(R.id.list_item_map_options_title_icon_info_switch_switch);

            // Only the info icon and the switch respond to taps. The row, icon and title do not.
            itemView.setClickable(false);
            icon.setClickable(false);
            title.setClickable(false);
            info.setClickable(true);
            mSwitch.setClickable(true);

            switch (viewType) {
                case LIST_ITEM_PARK_RIDE_LOTS:
                    info.setVisibility(View.INVISIBLE);
                    icon.setImageResource(R.drawable.ic_parking);
                    title.setText(getString(R.string.park_and_ride));
                    // Seeds the switch before attaching its listener, so the initial value is not
                    // written back into mMapOptions.
                    mSwitch.setChecked(mMapOptions.isParkRideLots());
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Writes the switch's current state straight into the shared working
                            // copy. isChecked gives the same value.
                            mMapOptions.setParkRideLots(mSwitch.isChecked());
                        }
                    });
                    break;
                case LIST_ITEM_BIKE_SHARE:
                    icon.setImageResource(R.drawable.ic_map_bike_share_type);
                    info.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showBikeShareCredits();
                        }
                    });
                    title.setText(getString(R.string.bike_share_locations));
                    mSwitch.setChecked(mMapOptions.isBikeShareLocations());
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mMapOptions.setBikeShareLocations(mSwitch.isChecked());
                        }
                    });
                    break;
                case LIST_ITEM_CAR_SHARE:
                    info.setVisibility(View.INVISIBLE);
                    icon.setImageResource(R.drawable.ic_map_car_share_type);
                    title.setText(getString(R.string.car_share_locations));
                    mSwitch.setChecked(mMapOptions.isCarShareLocations());
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mMapOptions.setCarShareLocations(mSwitch.isChecked());
                        }
                    });
                    break;
                case LIST_ITEM_EV_CHARGING:
                    icon.setImageResource(R.drawable.ic_ev_charging_type);
                    info.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showEVCredits();
                        }
                    });
                    title.setText(getString(R.string.ev_charging_locations));
                    mSwitch.setChecked(mMapOptions.isEVChargingLocations());
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mMapOptions.setEVChargingLocations(mSwitch.isChecked());
                        }
                    });
                    break;
                case LIST_ITEM_HITCHING_POSTS:
                    icon.setImageResource(R.drawable.ic_map_hitching_post_type);
                    info.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showHitchingPostCredits();
                        }
                    });
                    title.setText(getString(R.string.hitching_posts));
                    mSwitch.setChecked(mMapOptions.isHitchingPosts());
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mMapOptions.setHitchingPosts(mSwitch.isChecked());
                        }
                    });
                    break;
                case LIST_ITEM_BIKE_RACKS:
                    info.setVisibility(View.INVISIBLE);
                    icon.setImageResource(R.drawable.ic_map_bike_rack_type);
                    title.setText(getString(R.string.bike_racks));
                    mSwitch.setChecked(mMapOptions.isBikeRacks());
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mMapOptions.setBikeRacks(mSwitch.isChecked());
                        }
                    });
                    break;
            }
        }

        private void bind(int listId) {
            super.bind(listId);
        }
    }

    /**
     * Overlay row with a title, info button and switch. Only traffic is handled, and its info
     * button is hidden.
     */
    private class TitleInfoSwitchViewHolder extends MapOptionHolder {
        private final SwitchCompat mSwitch;

        SwitchCompat getSwitch() {
            return mSwitch;
        }

        private TitleInfoSwitchViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            super(inflater, parent, R.layout.list_item_map_options_title_info_switch);

            TextView title = itemView.findViewById(R.id.list_item_map_options_title_info_switch_title_text_view);
            ImageButton info = itemView.findViewById(R.id.list_item_map_options_title_info_switch_info_button);
            info.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.clear_grey, null), PorterDuff.Mode.SRC_IN);
            mSwitch = itemView.findViewById(R.id.list_item_map_options_title_info_switch_switch);

            itemView.setClickable(false);
            title.setClickable(false);
            mSwitch.setClickable(true);

            switch (viewType) {
                case LIST_ITEM_TRAFFIC:
                    info.setVisibility(View.INVISIBLE);
                    title.setText(getString(R.string.traffic));
                    // As in the location rows, the switch is seeded before the listener is
                    // attached so seeding causes no write.
                    mSwitch.setChecked(mMapOptions.isTraffic());
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mMapOptions.setTraffic(mSwitch.isChecked());
                        }
                    });
                    break;
            }
        }

        private void bind(int listId) {
            super.bind(listId);
        }
    }

    /**
     * Selectable map-type row. mMapType holds the GoogleMap constant that this row sets when
     * tapped.
     */
    private class TitleImageViewHolder extends MapOptionHolder {
        private final ImageView mCheckImageView;

        ImageView getCheckImageView() {
            return mCheckImageView;
        }

        private int mMapType;

        private TitleImageViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            super(inflater, parent, R.layout.list_item_map_options_title_image);

            TextView title = itemView.findViewById(R.id.list_item_map_options_title_image_title_text_view);
            mCheckImageView = itemView.findViewById(R.id.list_item_map_options_title_image_check_image_view);
            mCheckImageView.setImageResource(R.drawable.ic_check_map_type);
            // Tints the check mark with the app's blue.
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.qummute_blue, null), PorterDuff.Mode.SRC_IN);

            // Hidden until updateMapTypeSelection decides which of the three rows shows it.
            mCheckImageView.setVisibility(View.INVISIBLE);

            switch (viewType) {
                case LIST_ITEM_MAP_TYPE_STANDARD:
                    title.setText(getString(R.string.standard));
                    mMapType = GoogleMap.MAP_TYPE_NORMAL;
                    break;
                case LIST_ITEM_MAP_TYPE_SATELLITE:
                    title.setText(getString(R.string.satellite));
                    mMapType = GoogleMap.MAP_TYPE_SATELLITE;
                    break;
                case LIST_ITEM_MAP_TYPE_HYBRID:
                    title.setText(getString(R.string.hybrid));
                    mMapType = GoogleMap.MAP_TYPE_HYBRID;
                    break;
            }
        }

        private void bind(int listId) {
            // Refreshes all three check marks on bind, so the initial selection shows even before
            // any tap.
            super.bind(listId);
            updateMapTypeSelection();
        }

        @Override
        public void onClick(View v) {
            // A tap anywhere on the row chooses this map type, and the marks on all three rows are
            // then redrawn.
            mMapOptions.setMapType(mMapType);

            updateMapTypeSelection();
        }

        private void updateMapTypeSelection() {
            // Works across the three cached holders rather than only this one. Rows not created
            // yet are skipped and catch up when bound. Any map type other than the three shown
            // leaves every mark as it is. For example, tapping satellite while standard is
            // selected hides the standard and hybrid marks and shows the satellite mark.
            switch (mMapOptions.getMapType()) {
                case GoogleMap.MAP_TYPE_NORMAL:
                    if (mMapTypeStandardView != null) {
                        mMapTypeStandardView.getCheckImageView().setVisibility(View.VISIBLE);
                    }

                    if (mMapTypeSatelliteView != null) {
                        mMapTypeSatelliteView.getCheckImageView().setVisibility(View.INVISIBLE);
                    }

                    if (mMapTypeHybridView != null) {
                        mMapTypeHybridView.getCheckImageView().setVisibility(View.INVISIBLE);
                    }
                    break;
                case GoogleMap.MAP_TYPE_SATELLITE:
                    if (mMapTypeStandardView != null) {
                        mMapTypeStandardView.getCheckImageView().setVisibility(View.INVISIBLE);
                    }

                    if (mMapTypeSatelliteView != null) {
                        mMapTypeSatelliteView.getCheckImageView().setVisibility(View.VISIBLE);
                    }

                    if (mMapTypeHybridView != null) {
                        mMapTypeHybridView.getCheckImageView().setVisibility(View.INVISIBLE);
                    }
                    break;
                case GoogleMap.MAP_TYPE_HYBRID:
                    if (mMapTypeStandardView != null) {
                        mMapTypeStandardView.getCheckImageView().setVisibility(View.INVISIBLE);
                    }

                    if (mMapTypeSatelliteView != null) {
                        mMapTypeSatelliteView.getCheckImageView().setVisibility(View.INVISIBLE);
                    }

                    if (mMapTypeHybridView != null) {
                        mMapTypeHybridView.getCheckImageView().setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }

    /**
     * Static footer row with no binding work beyond the tag.
     */
    private class FooterViewHolder extends MapOptionHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_map_options_footer);

            itemView.setClickable(false);
        }

        private void bind(int listId) {
            super.bind(listId);
        }
    }

    /**
     * Adapter over the shared row list that maps each row id to its one cached holder.
     */
    private class MapOptionAdapter extends RecyclerView.Adapter<MapOptionHolder> {
        /**
         * The same list instance as the fragment's mListItems.
         */
        List<Integer> mListItems;

        private MapOptionAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public MapOptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER_SHOW:
                    if (mHeaderShowView == null) {
                        mHeaderShowView = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER_SHOW);
                    }

                    return mHeaderShowView;
                case RECYCLER_VIEW_TYPE_PARK_RIDE_LOTS:
                    if (mParkRideView == null) {
                        mParkRideView = new TitleIconInfoSwitchViewHolder(inflater, parent, LIST_ITEM_PARK_RIDE_LOTS);
                    }

                    return mParkRideView;
                case RECYCLER_VIEW_TYPE_BIKE_SHARE:
                    if (mBikeShareView == null) {
                        mBikeShareView = new TitleIconInfoSwitchViewHolder(inflater, parent, LIST_ITEM_BIKE_SHARE);
                    }

                    return mBikeShareView;
                case RECYCLER_VIEW_TYPE_CAR_SHARE:
                    if (mCarShareView == null) {
                        mCarShareView = new TitleIconInfoSwitchViewHolder(inflater, parent, LIST_ITEM_CAR_SHARE);
                    }

                    return mCarShareView;
                case RECYCLER_VIEW_TYPE_EV_CHARGING:
                    if (mEVChargingView == null) {
                        mEVChargingView = new TitleIconInfoSwitchViewHolder(inflater, parent, LIST_ITEM_EV_CHARGING);
                    }

                    return mEVChargingView;
                case RECYCLER_VIEW_TYPE_HITCHING_POSTS:
                    if (mHitchingPostsView == null) {
                        mHitchingPostsView = new TitleIconInfoSwitchViewHolder(inflater, parent, LIST_ITEM_HITCHING_POSTS);
                    }

                    return mHitchingPostsView;
                case RECYCLER_VIEW_TYPE_BIKE_RACKS:
                    if (mBikeRacksView == null) {
                        mBikeRacksView = new TitleIconInfoSwitchViewHolder(inflater, parent, LIST_ITEM_BIKE_RACKS);
                    }

                    return mBikeRacksView;
                case RECYCLER_VIEW_TYPE_HEADER_OVERLAY:
                    if (mHeaderOverlayView == null) {
                        mHeaderOverlayView = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER_OVERLAY);
                    }

                    return mHeaderOverlayView;
                case RECYCLER_VIEW_TYPE_TRAFFIC:
                    if (mTrafficView == null) {
                        mTrafficView = new TitleInfoSwitchViewHolder(inflater, parent, LIST_ITEM_TRAFFIC);
                    }

                    return mTrafficView;
                case RECYCLER_VIEW_TYPE_HEADER_MAP_TYPE:
                    if (mHeaderMapTypeView == null) {
                        mHeaderMapTypeView = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER_MAP_TYPE);
                    }

                    return mHeaderMapTypeView;
                case RECYCLER_VIEW_TYPE_MAP_TYPE_STANDARD:
                    if (mMapTypeStandardView == null) {
                        mMapTypeStandardView = new TitleImageViewHolder(inflater, parent, LIST_ITEM_MAP_TYPE_STANDARD);
                    }

                    return mMapTypeStandardView;
                case RECYCLER_VIEW_TYPE_MAP_TYPE_SATELLITE:
                    if (mMapTypeSatelliteView == null) {
                        mMapTypeSatelliteView = new TitleImageViewHolder(inflater, parent, LIST_ITEM_MAP_TYPE_SATELLITE);
                    }

                    return mMapTypeSatelliteView;
                case RECYCLER_VIEW_TYPE_MAP_TYPE_HYBRID:
                    if (mMapTypeHybridView == null) {
                        mMapTypeHybridView = new TitleImageViewHolder(inflater, parent, LIST_ITEM_MAP_TYPE_HYBRID);
                    }

                    return mMapTypeHybridView;
                // The footer type and any unmatched type share the single footer holder.
                default:
                    if (mFooterView == null) {
                        mFooterView = new FooterViewHolder(inflater, parent);
                    }

                    return mFooterView;
            }
        }

        @Override
        public void onBindViewHolder(MapOptionHolder holder, int position) {
            int listItem = mListItems.get(position);
            switch (listItem) {
                case LIST_ITEM_HEADER_SHOW:
                    mHeaderShowView.bind(listItem);
                    break;
                case LIST_ITEM_PARK_RIDE_LOTS:
                    mParkRideView.bind(listItem);
                    break;
                case LIST_ITEM_BIKE_SHARE:
                    mBikeShareView.bind(listItem);
                    break;
                case LIST_ITEM_CAR_SHARE:
                    mCarShareView.bind(listItem);
                    break;
                case LIST_ITEM_EV_CHARGING:
                    mEVChargingView.bind(listItem);
                    break;
                case LIST_ITEM_HITCHING_POSTS:
                    mHitchingPostsView.bind(listItem);
                    break;
                case LIST_ITEM_BIKE_RACKS:
                    mBikeRacksView.bind(listItem);
                    break;
                case LIST_ITEM_HEADER_OVERLAY:
                    mHeaderOverlayView.bind(listItem);
                    break;
                case LIST_ITEM_TRAFFIC:
                    mTrafficView.bind(listItem);
                    break;
                case LIST_ITEM_HEADER_MAP_TYPE:
                    mHeaderMapTypeView.bind(listItem);
                    break;
                case LIST_ITEM_MAP_TYPE_STANDARD:
                    mMapTypeStandardView.bind(listItem);
                    break;
                case LIST_ITEM_MAP_TYPE_SATELLITE:
                    mMapTypeSatelliteView.bind(listItem);
                    break;
                case LIST_ITEM_MAP_TYPE_HYBRID:
                    mMapTypeHybridView.bind(listItem);
                    break;
                case LIST_ITEM_FOOTER:
                    mFooterView.bind(listItem);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            int listItem = mListItems.get(position);
            switch (listItem) {
                case LIST_ITEM_HEADER_SHOW:
                    return RECYCLER_VIEW_TYPE_HEADER_SHOW;
                case LIST_ITEM_PARK_RIDE_LOTS:
                    return RECYCLER_VIEW_TYPE_PARK_RIDE_LOTS;
                case LIST_ITEM_BIKE_SHARE:
                    return RECYCLER_VIEW_TYPE_BIKE_SHARE;
                case LIST_ITEM_CAR_SHARE:
                    return RECYCLER_VIEW_TYPE_CAR_SHARE;
                case LIST_ITEM_EV_CHARGING:
                    return RECYCLER_VIEW_TYPE_EV_CHARGING;
                case LIST_ITEM_HITCHING_POSTS:
                    return RECYCLER_VIEW_TYPE_HITCHING_POSTS;
                case LIST_ITEM_BIKE_RACKS:
                    return RECYCLER_VIEW_TYPE_BIKE_RACKS;
                case LIST_ITEM_HEADER_OVERLAY:
                    return RECYCLER_VIEW_TYPE_HEADER_OVERLAY;
                case LIST_ITEM_TRAFFIC:
                    return RECYCLER_VIEW_TYPE_TRAFFIC;
                case LIST_ITEM_HEADER_MAP_TYPE:
                    return RECYCLER_VIEW_TYPE_HEADER_MAP_TYPE;
                case LIST_ITEM_MAP_TYPE_STANDARD:
                    return RECYCLER_VIEW_TYPE_MAP_TYPE_STANDARD;
                case LIST_ITEM_MAP_TYPE_SATELLITE:
                    return RECYCLER_VIEW_TYPE_MAP_TYPE_SATELLITE;
                case LIST_ITEM_MAP_TYPE_HYBRID:
                    return RECYCLER_VIEW_TYPE_MAP_TYPE_HYBRID;
                default:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Replaces the list read by getItemCount, getItemViewType and onBindViewHolder. No change
         * notification is sent from here.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }
}
