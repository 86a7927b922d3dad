/*
 * Shows the user's vehicles in a swipeable list and lets them add, delete or make a vehicle
 * primary. All data work is delegated to the Vehicles singleton, and its results come back as
 * EventBus messages on the main thread, where handlers refresh the spinner, progress bar,
 * empty-list text, menu state and adapter through updateUI. Selection is shared through
 * mSelectedVehicle: a swipe or a row tap sets it, and the delete and options paths read it.
 * Adapter rebuilds are held back while a fragment transition animation runs and are replayed when
 * it ends.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Vehicle;
import com.peldaria.qummute.model.Vehicles;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Must live inside a BottomNavActivity, because showAddVehicle casts the host to that type.
 * Registers with EventBus in onCreateView and unregisters in onDestroyView, so the message
 * handlers below only run while a view exists.
 */
public class VehiclesFragment extends BaseFragment {

    private final static String TAG = "QM_VehiclesFragment";

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private VehicleAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private SystemActivityDialog mSystemActivityDialog;
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;
    private MenuItem mAddVehicleMenuItem;
    private Menu mOptionsMenu;
    private BottomSheetDialog mVehicleOptionsDialog;
    /**
     * The vehicle the current action applies to. A left swipe or a row tap sets it.
     * checkToDeleteVehicle, deleteVehicle and the cached options sheet's listeners read it when
     * they run, not when they were created.
     */
    private Vehicle mSelectedVehicle;
    private LinearLayout mViewEPADataLayout;
    private LinearLayout mMakePrimaryVehicleLayout;
    private Dialog mVehicleDeleteDialog;
    /**
     * Set only by makePrimaryVehicle and cleared by either primary-vehicle result. It lets the
     * failure handler tell whether this fragment started the request before it shows an error.
     */
    private boolean mSettingPrimaryVehicle;
    private Dialog mErrorDeletingVehicleDialog;
    private Dialog mErrorSettingPrimaryVehicleDialog;
    /**
     * Records that an adapter update was asked for while mFragmentAnimating was true, so
     * onAnimationEnd can apply it later.
     */
    private boolean mRefreshAdapter;
    private boolean mFragmentAnimating;

    public static VehiclesFragment newInstance() {
        return new VehiclesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Registration happens before any fetch is started from onResume, so no Got/Failed message
        // for this view is missed; onDestroyView undoes it.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recycler, container,
                false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.setEnabled(true);

        // The pull distance needed to trigger a refresh comes from the Device helper rather than
        // the widget default.
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());

        // Starts a refresh only when no fetch is already running. If one is running and the centre
        // progress bar is visible, the pull spinner is stopped at once so two indicators never
        // show. Otherwise the spinner keeps going until a Got or Failed message clears it.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            if (!Vehicles.get().isGettingVehicles()){
                refreshVehicles();
                updateOptionMenuItems();
            } else if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        // Drag directions are 0 and the swipe direction is LEFT only, so rows can't be reordered
        // and only a leftward swipe counts.
        ItemTouchHelper.SimpleCallback itemSwapHelperCallback =
                new ItemTouchHelper.SimpleCallback(0,
                        ItemTouchHelper.LEFT) {

                    // Each draw and selection hook forwards to the default UI util with the
                    // holder's foreground view instead of the whole item view. Only that inner
                    // layer slides during a swipe; the rest of the row stays in place.
                    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                        if (viewHolder instanceof TitleImageViewHolder) {
                            TitleImageViewHolder holder = (TitleImageViewHolder) viewHolder;

                            getDefaultUIUtil().onSelected(holder.mForegroundView);
                        }
                    }

                    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                        if (viewHolder instanceof TitleImageViewHolder) {
                            TitleImageViewHolder holder = (TitleImageViewHolder) viewHolder;

                            getDefaultUIUtil().onDrawOver(c,
                                    recyclerView,
                                    holder.mForegroundView,
                                    dX,
                                    dY,
                                    actionState,
                                    isCurrentlyActive);
                        }
                    }

                    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        if (viewHolder instanceof TitleImageViewHolder) {
                            TitleImageViewHolder holder = (TitleImageViewHolder) viewHolder;

                            getDefaultUIUtil().clearView(holder.mForegroundView);
                        }
                    }

                    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                            RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                        if (viewHolder instanceof TitleImageViewHolder) {
                            TitleImageViewHolder holder = (TitleImageViewHolder) viewHolder;

                            getDefaultUIUtil().onDraw(c,
                                    recyclerView,
                                    holder.mForegroundView,
                                    dX,
                                    dY,
                                    actionState,
                                    isCurrentlyActive);
                        }
                    }

                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                          RecyclerView.ViewHolder target) {
                        return false;
                    }

                    // A finished swipe does not remove the row itself. It only selects the vehicle
                    // and starts the delete flow. A later updateUI re-sets the adapter, and that
                    // rebind puts the row back or drops it.
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                        if (viewHolder instanceof TitleImageViewHolder) {

                            TitleImageViewHolder holder = (TitleImageViewHolder) viewHolder;

                            mSelectedVehicle = holder.mVehicle;
                            checkToDeleteVehicle();
                        }
                    }

                    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
                        return super.convertToAbsoluteDirection(flags, layoutDirection);
                    }
                };
        ItemTouchHelper itemSwapHelper = new ItemTouchHelper(itemSwapHelperCallback);
        itemSwapHelper.attachToRecyclerView(mRecyclerView);

        mEmptyListTextView = (TextView) view.findViewById(R.id.empty_list_view);

        mRecyclerProgressBar = (ProgressBar) view.findViewById(R.id.recycler_progress_bar);
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // The provider is bound to the view lifecycle at CREATED, so it is removed when the view
        // is destroyed and a recreated view adds a fresh one. Menu items are compared by identity
        // with the cached mAddVehicleMenuItem, so that field must come from the current inflation.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem == mAddVehicleMenuItem) {
                    showAddVehicle();
                    return true;
                }

                return false;
            }

            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Keeps the menu so onResume can rebuild it through updateOptionsMenu.
                mOptionsMenu = menu;
                updateOptionsMenu();
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    /**
     * Clears before inflating, so calling this from both onCreateMenu and onResume never leaves
     * duplicate items. It then re-caches the add item and syncs its enabled state. It does nothing
     * until a menu has been supplied.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null && mOptionsMenu != null) {
            mOptionsMenu.clear();
            getActivity().getMenuInflater().inflate(R.menu.fragment_vehicles_list, mOptionsMenu);

            mAddVehicleMenuItem = mOptionsMenu.findItem(R.id.action_add_vehicle);
            if (mAddVehicleMenuItem != null) {
                mAddVehicleMenuItem.setTitle(getString(R.string.add_vehicle_title));
            }
            updateOptionMenuItems();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter,
                                       int nextAnim) {
        // A nextAnim of 0 means no custom transition, so the default path is used. For a real
        // animation, the listener brackets it with mFragmentAnimating. Any updateAdapter call made
        // in between is recorded in mRefreshAdapter and replayed in onAnimationEnd. Setting an
        // adapter mid-transition is avoided this way.
        if (nextAnim > 0) {
            Animation rotation = AnimationUtils.loadAnimation(getActivity(),
                    nextAnim);
            rotation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;

                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

            });
            return rotation;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        showActionBar();
        updateOptionsMenu();

        // The title is set and a fetch started only when the base class's updateMeFragment()
        // returns true. The menu and action bar are refreshed on every resume either way.
        if (updateMeFragment()) {
            setTitle();
            fetchVehicles();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only hides the activity dialog, so it can be shown again after resume. onDestroyView
        // dismisses it for good.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSystemActivityDialog.dismiss();
        EventBus.getDefault().unregister(this);
    }

    /**
     * fetchVehicles and refreshVehicles both hand the activity to the Vehicles singleton and
     * return at once. Results come back through the Subscribe handlers below.
     */
    private void fetchVehicles() {
        Vehicles.get().fetchVehicles(getActivity());
    }

    private void refreshVehicles() {
        Vehicles.get().refreshVehicles(getActivity());
    }

    /**
     * Runs on the main thread by ThreadMode.MAIN, so it can touch views directly. It stops the
     * pull spinner, then re-derives the menu state and the list from the singleton's current data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotVehiclesMessage(Vehicles.GotVehiclesMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);

        updateOptionMenuItems();
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetVehiclesMessage(Vehicles.FailedToGetVehiclesMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.error_loading_vehicles_title));
        builder.setMessage(getString(R.string.error_loading_vehicles_message));
        // Confirming the load error closes the whole fragment through dismissFragment, because
        // without data the screen has nothing to show.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dismissFragment());
        builder.show();
    }

    /**
     * A confirmation is asked for only when exactly one vehicle remains. With more vehicles, or a
     * null list, the delete starts at once. The dialog is built once and reused. Both cancel
     * routes call updateUI, which rebinds the list so a swiped-away row slides back.
     */
    private void checkToDeleteVehicle() {
        if (mSelectedVehicle != null) {
            if ((Vehicles.get().getVehicles() != null)
                    && (Vehicles.get().getVehicles().size() == 1)) {

                if (mVehicleDeleteDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.delete_last_vehicle_title));
                    builder.setMessage(getString(R.string.delete_last_vehicle_message));
                    builder.setNegativeButton(getString(R.string.cancel_button_text), (dialog, which) -> updateUI());
                    builder.setOnCancelListener(dialog -> updateUI());
                    builder.setPositiveButton(getString(R.string.ok_button_text), (dialog, which) -> deleteVehicle());
                    mVehicleDeleteDialog = builder.create();
                }

                mVehicleDeleteDialog.show();
            } else {
                deleteVehicle();
            }
        }
    }

    /**
     * Shows the blocking deleting indicator until onDeletedVehicleMessage or
     * onFailedToDeleteVehicleMessage hides it.
     */
    private void deleteVehicle() {
        if (mSelectedVehicle != null) {
            mSystemActivityDialog.showDeleting(true);
            Vehicles.get().deleteVehicle(getActivity(), mSelectedVehicle);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedVehicleMessage(Vehicles.DeletedVehicleMessage message) {
        mSystemActivityDialog.hide();

        updateOptionMenuItems();
        updateUI();
    }

    /**
     * Refreshes the list before showing the error, so a row swiped out for deletion is drawn
     * again. The error dialog is created once and reused.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteVehicleMessage(Vehicles.FailedToDeleteVehicleMessage message) {
        mSystemActivityDialog.hide();

        updateOptionMenuItems();
        updateUI();

        if (mErrorDeletingVehicleDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.error_loading_vehicles_title));
            builder.setMessage(getString(R.string.error_deleting_vehicle_message));
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorDeletingVehicleDialog = builder.create();
        }

        mErrorDeletingVehicleDialog.show();
    }

    /**
     * The flag is raised before the request goes out, so a failure that arrives quickly is still
     * matched to this request.
     */
    private void makePrimaryVehicle(Vehicle vehicle) {
        mSettingPrimaryVehicle = true;

        mSystemActivityDialog.showUpdating(true);
        Vehicles.get().makePrimary(getActivity(), vehicle);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetPrimaryVehicleMessage(Vehicles.SetPrimaryVehicleMessage message) {
        mSystemActivityDialog.hide();

        updateOptionMenuItems();
        updateUI();

        mSettingPrimaryVehicle = false;
    }

    /**
     * The error dialog is shown only when mSettingPrimaryVehicle is true. A failure message from a
     * request this fragment did not start still refreshes the UI but stays silent. The flag is
     * reset at the end either way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToSetPrimaryVehicleMessage(Vehicles.FailedToSetPrimaryVehicleMessage message) {
        mSystemActivityDialog.hide();

        updateOptionMenuItems();
        updateUI();

        if (mSettingPrimaryVehicle) {
            if (mErrorSettingPrimaryVehicleDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.error_loading_vehicles_title));
                builder.setMessage(getString(R.string.error_setting_primary_vehicle_message));
                builder.setPositiveButton(android.R.string.ok, null);
                mErrorSettingPrimaryVehicleDialog = builder.create();
            }

            mErrorSettingPrimaryVehicleDialog.show();
        }

        mSettingPrimaryVehicle = false;
    }

    /**
     * The add item is enabled only when the store has an updated date, meaning some fetch has
     * finished, and no fetch is running. For example, on first launch during the initial fetch the
     * date is null, so the disabled icon is shown. It is a no-op before the menu exists.
     */
    private void updateOptionMenuItems() {
        if (mAddVehicleMenuItem != null) {
            if ((Vehicles.get().getUpdatedDate() != null)
                    && !Vehicles.get().isGettingVehicles()) {

                mAddVehicleMenuItem.setEnabled(true);
                mAddVehicleMenuItem.setIcon(R.drawable.ic_action_add);
            } else {
                mAddVehicleMenuItem.setEnabled(false);
                mAddVehicleMenuItem.setIcon(R.drawable.ic_action_add_disabled);
            }
        }
    }

    /**
     * Rechecks updateMeFragment and the activity so a late call from a detached fragment does
     * nothing.
     */
    private void setTitle() {
        if (updateMeFragment() && getActivity() != null) {
            getActivity().setTitle(getString(R.string.vehicles_title));
        }
    }

    /**
     * Order matters little, but both steps read the singleton's current list, so call this after
     * any message that changes it.
     */
    public void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    /**
     * Relies on getVehicles() returning a list, never null. While fetching, the centre bar shows
     * only if no rows are cached. For example, refreshing with 2 cached vehicles keeps the list
     * visible and the bar hidden. When idle, the bar hides and the text reads empty, the
     * load-error string if there was an error and no rows, or a fixed prefix followed by the
     * add-vehicle prompt.
     */
    private void updateProgressBar() {
        if (Vehicles.get().isGettingVehicles()) {
            mEmptyListTextView.setText("");

            if (!Vehicles.get().getVehicles().isEmpty()) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            if (!Vehicles.get().getVehicles().isEmpty()) {
                mEmptyListTextView.setText("");
            } else if (Vehicles.get().getErrorGettingVehicles() != null) {
                mEmptyListTextView.setText(getString(R.string.error_loading_list));
            } else {
                String emptyListString = "\uD83D\uDE97  ";
                emptyListString += getString(R.string.empty_list_add_vehicle_message);
                mEmptyListTextView.setText(emptyListString);
            }
        }
    }

    /**
     * Skipped entirely when the fragment is not attached, so late EventBus messages can't touch a
     * detached view. Re-setting the adapter, even the same instance, makes the RecyclerView rebind
     * every row. That is how the reference swap in setVehicles and swiped rows become visible
     * without notify calls.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;
                if (mAdapter == null) {
                    mAdapter = new VehicleAdapter(Vehicles.get().getVehicles());
                } else {
                    mAdapter.setVehicles(Vehicles.get().getVehicles());
                }
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    /**
     * View type ids only need to be distinct. onCreateViewHolder treats any type other than the
     * footer value as a vehicle row.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 4;

    /**
     * Base holder that inflates the given layout without attaching it and routes item clicks to
     * onClick, which subclasses override.
     */
    private abstract static class VehicleHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        private VehicleHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Override in subclasses
        }
    }

    /**
     * The sheet is built once and cached. Its listeners read mSelectedVehicle when clicked, so one
     * sheet serves whichever vehicle was selected last. The visibility of the make-primary and EPA
     * rows is recalculated on every call, after the cached branch, because it depends on the
     * current selection.
     */
    private void showVehicleOptions() {
        if (mSelectedVehicle != null) {
            if (mVehicleOptionsDialog == null) {
                LayoutInflater layoutInflater = getLayoutInflater();
                View view = layoutInflater.inflate(R.layout.bottom_sheet_vehicle_options, mRecyclerView, false);

                mViewEPADataLayout = view.findViewById(R.id.view_epa_data_layout);
                mMakePrimaryVehicleLayout = view.findViewById(R.id.make_primary_vehicle_layout);
                LinearLayout deleteLayout = view.findViewById(R.id.delete_layout);

                mViewEPADataLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mVehicleOptionsDialog.hide();

                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        // The EPA id is appended as the id query parameter of the public
                        // fuel-economy site's vehicle page, which is opened through ACTION_VIEW.
                        String fuelEconomyLinkString = "https://www.fueleconomy.gov/m/m.do?action=vehicles&id=" + mSelectedVehicle.getEpaId();
                        intent.setData(Uri.parse(fuelEconomyLinkString));

                        startActivity(intent);
                    }
                });

                mMakePrimaryVehicleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mVehicleOptionsDialog.hide();
                        makePrimaryVehicle(mSelectedVehicle);
                    }
                });

                deleteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mVehicleOptionsDialog.hide();
                        checkToDeleteVehicle();
                    }
                });

                TextView optionsTitle = (TextView) view.findViewById(R.id.options_title);
                TextView viewFuelEconomyText = (TextView) view.findViewById(R.id.view_fuel_economy_gov_id_text);
                TextView primaryOptionText = (TextView) view.findViewById(R.id.primary_description_text);
                TextView deleteOptionText = (TextView) view.findViewById(R.id.delete_description_text);

                ImageView viewFuelEconomyImage = (ImageView) view.findViewById(R.id.view_fuel_economy_gov_icon);
                ImageView primaryOptionImage = (ImageView) view.findViewById(R.id.primary_icon);
                ImageView deleteOptionImage = (ImageView) view.findViewById(R.id.delete_icon);

                optionsTitle.setText(getString(R.string.vehicle_options_title));
                viewFuelEconomyText.setText(getString(R.string.view_fuel_economy_dot_gov_menu_title));
                primaryOptionText.setText(getString(R.string.make_primary_vehicle_menu_title));
                deleteOptionText.setText(getString(R.string.delete));

                // All three option icons share one grey tint applied with SRC_IN, so only their
                // shape from the drawable is kept.
                int optionsIconTint = ResourcesCompat.getColor(getResources(), R.color.neutral_grey_800, null);

                viewFuelEconomyImage.setImageResource(R.drawable.ic_vehicle);
                viewFuelEconomyImage.setColorFilter(optionsIconTint, PorterDuff.Mode.SRC_IN);

                primaryOptionImage.setImageResource(R.drawable.ic_success);
                primaryOptionImage.setColorFilter(optionsIconTint, PorterDuff.Mode.SRC_IN);

                deleteOptionImage.setImageResource(R.drawable.ic_destroy);
                deleteOptionImage.setColorFilter(optionsIconTint, PorterDuff.Mode.SRC_IN);

                if (getActivity() != null) {
                    mVehicleOptionsDialog = new BottomSheetDialog(getActivity());
                    mVehicleOptionsDialog.setContentView(view);

                    // The sheet is forced to its expanded state so all option rows are visible at
                    // once, not a partial peek.
                    FrameLayout bottomSheet = mVehicleOptionsDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

                    if (bottomSheet != null) {
                        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }

            if (!mSelectedVehicle.isPrimary()) {
                mMakePrimaryVehicleLayout.setVisibility(View.VISIBLE);
            } else {
                mMakePrimaryVehicleLayout.setVisibility(View.GONE);
            }

            // The EPA link is offered only when both the vehicle id and the EPA id are positive. A
            // vehicle with EPA id 0 hides the row.
            if ((mSelectedVehicle.getVehicleId() > 0) && (mSelectedVehicle.getEpaId() > 0)) {
                mViewEPADataLayout.setVisibility(View.VISIBLE);
            } else {
                mViewEPADataLayout.setVisibility(View.GONE);
            }

            mVehicleOptionsDialog.show();
        }
    }

    /**
     * Holds the row's bound vehicle so both a tap and a swipe know which vehicle they act on.
     */
    private class TitleImageViewHolder extends VehicleHolder {
        private final View mForegroundView;
        private final TextView mTitleTextView;
        private final ImageView mCheckImageView;

        private Vehicle mVehicle;

        private TitleImageViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_check);

            mForegroundView = itemView.findViewById(R.id.view_fore_ground);
            mTitleTextView =
                    (TextView) itemView
                            .findViewById(R.id.title_text_view);
            mCheckImageView = (ImageView) itemView.findViewById(R.id.check_icon);

            mCheckImageView.setImageResource(R.drawable.ic_success);
            // The check icon is tinted white and starts INVISIBLE rather than GONE, so the row
            // layout keeps its space whether or not the vehicle is primary.
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.neutral_white, null), PorterDuff.Mode.SRC_IN);

            mCheckImageView.setVisibility(View.INVISIBLE); //will set to VISIBLE in bind()
        }

        /**
         * A null vehicle leaves the holder showing whatever it was last bound to. The default
         * vehicle shows a fixed localized title instead of its stored name. Only a primary vehicle
         * shows the check.
         */
        private void bind(Vehicle vehicle) {
            if (vehicle != null) {
                mVehicle = vehicle;

                if (mVehicle.isDefaultVehicle()){
                    mTitleTextView.setText(getString(R.string.default_vehicle_title));
                } else {
                    mTitleTextView.setText(mVehicle.getName());
                }

                if (mVehicle.isPrimary()){
                    mCheckImageView.setVisibility(View.VISIBLE);
                } else {
                    mCheckImageView.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * A tap selects this row's vehicle and opens the options sheet for it.
         */
        @Override
        public void onClick(View v) {
            super.onClick(v);

            mSelectedVehicle = mVehicle;
            showVehicleOptions();
        }
    }

    /**
     * The trailing non-clickable row. It carries no data, so bind has nothing to do.
     */
    private class FooterViewHolder extends VehicleHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);
            this.itemView.setClickable(false);
        }

        private void bind() {
        }
    }

    /**
     * Keeps a reference to the singleton's list rather than its own copy. setVehicles only swaps
     * that reference and sends no notify calls, so updateAdapter must re-set the adapter
     * afterwards.
     */
    private class VehicleAdapter extends RecyclerView.Adapter<VehicleHolder> {

        private List<Vehicle> mVehicles;

        private VehicleAdapter(List<Vehicle> vehicles) {
            mVehicles = vehicles;
        }

        @NonNull
        @Override
        public VehicleHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            VehicleHolder viewHolder;

            // Inflates from the activity context, so themed attributes match the host.
            LayoutInflater thisLayoutInflater = LayoutInflater.from(getActivity());
            switch (viewType) {

                case RECYCLER_VIEW_TYPE_FOOTER:
                    viewHolder = new FooterViewHolder(thisLayoutInflater, parent);
                    break;

                default:
                    viewHolder = new TitleImageViewHolder(thisLayoutInflater, parent);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull VehicleHolder holder, int position) {
            // The position check mirrors getItemViewType, so each cast matches the holder type
            // created for that slot. Positions before the list size hold vehicles, and the last
            // slot is the footer.
            if (position < mVehicles.size()) {
                Vehicle vehicle = mVehicles.get(position);
                ((TitleImageViewHolder) holder).bind(vehicle);
            } else {
                ((FooterViewHolder) holder).bind();
            }
        }

        @Override
        public int getItemCount() {
            // For example, 3 vehicles give 4 items: positions 0 to 2 are vehicle rows and 3 is the
            // footer. An empty list gives 1 item, the footer alone.
            return mVehicles.size() + 1; //+1 for footer
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mVehicles.size()) {
                return RECYCLER_VIEW_TYPE_TITLE;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        void setVehicles(List<Vehicle> vehicles) {
            mVehicles = vehicles;
        }
    }

    /**
     * Swaps in a new add-vehicle fragment through the host's own navigation method. If the
     * fragment is detached, getActivity() is null and nothing happens.
     */
    private void showAddVehicle() {
        VehicleAddFragment addVehicleFragment = VehicleAddFragment.newInstance();

        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(addVehicleFragment);
        }
    }
}
