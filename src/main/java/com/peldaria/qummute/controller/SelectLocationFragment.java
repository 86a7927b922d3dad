/*
 * Lets the user pick a location and hands it to whichever screen is open underneath. The choices
 * are a saved or caller-supplied location, a search result, the device's current position, or "no
 * location". onResume either fetches saved locations or enables a search field in the action bar.
 * Each edit to that field runs a location check and then submitSearch, which filters the saved or
 * additional locations locally and puts matches ahead of the autocomplete results that
 * MatchAdapter displays. A tapped row becomes mSelectedLocation; checkToSaveSelectedLocation
 * fetches its details if needed, and saveLocation delivers it to the screen found through the
 * selected tab and overlay frame. Asynchronous replies arrive as EventBus messages handled on the
 * main thread, and the boolean flags record which request is outstanding so unrelated messages are
 * ignored.
 */
package com.peldaria.qummute.controller;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.LocateMe;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.LocationAutocomplete;
import com.peldaria.qummute.model.Locations;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.DividerItemHorizontalLine;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectLocationFragment extends BaseFragment {
    private static final String TAG = "QM_SelectMember";
    /**
     * Returned unchanged by getFragmentContainerType at the end of the class.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;
    /**
     * Bundle keys written by newInstance and read back in onCreate. The additional-locations key
     * is only written when that list is non-empty, which is why onCreate checks containsKey before
     * reading it.
     */
    private static final String ARGUMENT_INCLUDE_SAVED_LOCATIONS = "include_saved_locations";
    private static final String ARGUMENT_INCLUDE_CURRENT_LOCATION = "include_current_locations";
    private static final String ARGUMENT_ALLOW_NO_LOCATIONS = "allow_no_locations";
    private static final String ARGUMENT_PREVENT_NEW_LOCATION = "prevent_new_location";
    private static final String ARGUMENT_LOCATION_TO_CHANGE = "location_to_change";
    private static final String ARGUMENT_ADDITIONAL_LOCATIONS = "additional_location";

    /**
     * Row kinds for MatchAdapter. LOCATION covers every tappable row, including the
     * current-location, no-location and new-location rows. FOOTER closes the existing-location
     * list, and GOOGLE_FOOTER closes the search list with the attribution image;
     * onCreateViewHolder maps any other value to that image footer.
     */
    private static final int RECYCLER_VIEW_TYPE_LOCATION = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;
    private static final int RECYCLER_VIEW_TYPE_GOOGLE_FOOTER = 3;

    /**
     * The failure dialogs are created on first use and kept, so later failures show the same
     * instance again. Only mFailedToGetUsersLocationDialog gets its message refreshed on every
     * show.
     */
    private SystemActivityDialog mSystemActivityDialog;
    private AlertDialog mNameLocationDialog;
    private AlertDialog mFailedToGetUsersLocationDialog;
    private AlertDialog mUnabledToGetDetailsDialog;
    private AlertDialog mFailedToGetGoogleLocationDetailDialog;
    private AlertDialog mFailedToSaveLocationDialog;

    private RecyclerView mRecyclerView;
    private EditText mSearchEditText;
    private ProgressBar mRecyclerProgressBar;
    private TextView mEmptyListTextView;

    private MatchAdapter mAdapter;
    private BaseEditText mNameLocationEditText;
    private LocationAutocomplete mLocationAutocomplete;
    /**
     * The location being resolved and delivered. It is null before a tap, after a failure or
     * cancel, and when the no-location row is tapped; in that last case the null itself is what
     * saveLocation passes on.
     */
    private Location mSelectedLocation;

    /**
     * mIncludeCurrentLocation and mAllowNoLocations each add one special row in search mode.
     * mPreventNewLocation removes the new-location row in existing-location mode.
     */
    private boolean mIncludeCurrentLocation;
    private boolean mIncludeSavedLocations;
    private boolean mAllowNoLocations;
    private boolean mPreventNewLocation;
    /**
     * Set only by addNewLocation, so the add-location done and failed handlers react only to adds
     * started from this screen.
     */
    private boolean mAddingLocation;
    /**
     * While true, updateProgressBar keeps the empty-list text blank. Only a non-empty submitSearch
     * clears it.
     */
    private boolean mRequestingLocationPermission;
    /**
     * Makes the search path prompt about location at most once per fragment instance when the
     * location service check fails.
     */
    private boolean mAskedForLocationPermission;
    /**
     * Separates the current-location row flow from the typing flow. The permission callback and
     * both my-location handlers branch on it.
     */
    private boolean mRequestingCurrentLocation;
    /**
     * Set by fetchLocations so onGotLocationsMessage ignores location lists it did not request.
     */
    private boolean mFetchingLocations;
    /**
     * True when caller-supplied locations exist: the list then shows those rows plus an optional
     * new-location row instead of the search bar. Tapping the new-location row clears it for good.
     */
    private boolean mSelectingExistingLocation;
    private Location mLocationToChange;
    private List<Location> mAdditionalLocations;

    private Menu mOptionsMenu;
    /**
     * Registered while the fragment is constructed, because an activity-result launcher has to be
     * registered before the fragment reaches STARTED. The callback picks up where
     * requestAccessToLocation left off.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                            // If current location was requested, a grant goes on to locate the
                            // device. A typed search is submitted whether or not permission was
                            // granted.
                            if (isGranted) {
                                if (mRequestingCurrentLocation)
                                    getCurrentLocation();
                                else
                                    submitSearch();
                            } else {
                                // A denial during the current-location flow ends in the
                                // location-off alert rather than a search.
                                if (mRequestingCurrentLocation)
                                    showLocationServicesTurnedOffAlert();
                                else
                                    submitSearch();
                            }
                    });

    /**
     * locationToChange may be null. additionalLocations is copied into an ArrayList because
     * putSerializable needs a Serializable object. A null or empty list writes no key, so onCreate
     * leaves mAdditionalLocations null and the fragment opens in search mode.
     */
    public static SelectLocationFragment newInstance(boolean includeSavedLocations, boolean includeCurrentLocation,
                                                     boolean allowNoLocations, boolean preventNewLocation,
                                                     Location locationToChange, List<Location> additionalLocations) {
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_INCLUDE_SAVED_LOCATIONS, includeSavedLocations);
        args.putBoolean(ARGUMENT_INCLUDE_CURRENT_LOCATION, includeCurrentLocation);
        args.putBoolean(ARGUMENT_ALLOW_NO_LOCATIONS, allowNoLocations);
        args.putBoolean(ARGUMENT_PREVENT_NEW_LOCATION, preventNewLocation);
        args.putSerializable(ARGUMENT_LOCATION_TO_CHANGE, locationToChange);
        if (additionalLocations != null && !additionalLocations.isEmpty()) {
            ArrayList<Location> locations = new ArrayList<>(additionalLocations);
            args.putSerializable(ARGUMENT_ADDITIONAL_LOCATIONS, locations);
        }

        SelectLocationFragment fragment = new SelectLocationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments every flag stays false and the fragment behaves as a plain search with
        // none of the special rows.
        Bundle args = getArguments();
        if (args != null) {
            mIncludeSavedLocations = args.getBoolean(ARGUMENT_INCLUDE_SAVED_LOCATIONS);
            mIncludeCurrentLocation = args.getBoolean(ARGUMENT_INCLUDE_CURRENT_LOCATION);
            mAllowNoLocations = args.getBoolean(ARGUMENT_ALLOW_NO_LOCATIONS);
            mPreventNewLocation = args.getBoolean(ARGUMENT_PREVENT_NEW_LOCATION);
            mLocationToChange = (Location) args.getSerializable(ARGUMENT_LOCATION_TO_CHANGE);

            // The unchecked cast relies on newInstance having stored an ArrayList of Location
            // under this key.
            if (args.containsKey(ARGUMENT_ADDITIONAL_LOCATIONS))
                mAdditionalLocations = (ArrayList<Location>) args.getSerializable(ARGUMENT_ADDITIONAL_LOCATIONS);
        }

        // The autocomplete's location list is the same list object the adapter displays, so
        // everything that changes results goes through this instance.
        mLocationAutocomplete = new LocationAutocomplete(getActivity());

        // A non-empty caller list starts the screen in existing-location mode: no search bar until
        // the user taps the new-location row.
        if (mAdditionalLocations != null && !mAdditionalLocations.isEmpty()) {
            mSelectingExistingLocation = true;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration follows the view's lifetime and is undone in onDestroyView. The pairing
        // matters because EventBus throws if the same subscriber is registered twice when the view
        // is recreated.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_list_vertical_swipe, container, false);

        matchActivityBackgroundColor(view);

        // The layout's refresh container, empty text and progress bar are all looked up here.
        // Later updates assume onCreateView has run.
        mRecyclerView = (RecyclerView) view.findViewById(R.id.list_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Add a divider in between items
        DividerItemHorizontalLine divider = new DividerItemHorizontalLine(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(divider);

        // Changes to the item list are declared not to change the RecyclerView's own size, so it
        // does not re-measure itself on each update.
        mRecyclerView.setHasFixedSize(true);

        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // The shared layout wraps the list in a swipe container, but pull-to-refresh is switched
        // off on this screen.
        refreshLayout.setEnabled(false);

        mEmptyListTextView = (TextView) view.findViewById(R.id.list_empty_text_view);
        mRecyclerProgressBar = (ProgressBar) view.findViewById(R.id.recycler_view_progress_bar);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // The provider is tied to the view lifecycle, so it is removed with the view. onCreateMenu
        // keeps the menu so updateOptionsMenu can empty it. Returning false from
        // onMenuItemSelected consumes no item.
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
     * Removes every item from the kept menu. It does nothing until onCreateMenu has stored the
     * menu, and runs again from onResume.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null && mOptionsMenu != null) {
            mOptionsMenu.clear();
         }
    }

    /**
     * updateTitle must run before enableSearchBar, because it is what creates mSearchEditText in
     * search mode. When saved locations are fetched, the bar is enabled later by
     * onGotLocationsMessage instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        showActionBar();

        updateOptionsMenu();
        updateTitle();

        if (mIncludeSavedLocations)
            fetchLocations();
        else if (!mSelectingExistingLocation)
            enableSearchBar();

        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both hide and dismiss are called so no progress dialog outlives the visible fragment.
        mSystemActivityDialog.hide();
        mSystemActivityDialog.dismiss();
    }

    @Override
    public void onDestroyView() {
        // Dismisses the remaining dialogs and puts back the normal action bar in place of the
        // search bar that updateTitle installed, before unregistering from the bus.
        super.onDestroyView();
        mSystemActivityDialog.dismiss();
        if (mNameLocationDialog != null)
            mNameLocationDialog.dismiss();

        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null)
            activity.useRegularActionBar();

        EventBus.getDefault().unregister(this);
    }

    /**
     * The autocomplete made in onCreate registered itself for location messages; it goes with
     * this screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(mLocationAutocomplete);
    }

    /**
     * In existing-location mode only the title is set. In search mode each call asks the activity
     * for its search field and attaches fresh listeners, saving the current query first so it
     * survives being reinstalled. The field starts disabled; enableSearchBar turns it on.
     */
    private void updateTitle() {
        String title;
        if (mSelectingExistingLocation) {
            if (getActivity() != null) {
                title = getString(R.string.select_location_title);
                getActivity().setTitle(title);
            }
        } else {
            BottomNavActivity activity = (BottomNavActivity) getActivity();
            if (activity != null) {
                String searchText = "";
                if (mSearchEditText != null)
                    searchText = mSearchEditText.getText().toString();

                mSearchEditText = activity.useSearchActionBar();
                mSearchEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

                title = getString(R.string.choose_location_title);
                mSearchEditText.setHint(title);
                // The old text is restored before this call's watcher is attached, so restoring it
                // does not start a search through that watcher.
                mSearchEditText.setText(searchText);
                mSearchEditText.setEnabled(false);
                mSearchEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Do nothing
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Do Nothing
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every keystroke leaves the current-location flow, empties the previous
                        // results and goes through checkLocationPermissions, which normally ends
                        // in submitSearch. Typing "Pa" therefore runs two full searches, one for
                        // "P" and one for "Pa".
                        mRequestingCurrentLocation = false;
                        mLocationAutocomplete.clearLocations();
                        checkLocationPermissions();
                    }
                });

                mSearchEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Done runs the same path without clearing results first; submitSearch
                        // clears them anyway. Returning true reports every editor action as
                        // handled.
                        if (actionId == (EditorInfo.IME_ACTION_DONE)) {
                            mRequestingCurrentLocation = false;
                            checkLocationPermissions();
                        }

                        return true;
                    }
                });
            }
        }
    }

    /**
     * The reply arrives as GotLocationsMessage or FailedToGetLocationsMessage.
     */
    private void fetchLocations() {
        mFetchingLocations = true;
        Locations.get().fetchLocations(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotLocationsMessage(final Locations.GotLocationsMessage message) {
        // Replies not requested through fetchLocations are dropped. The failure handler calls this
        // with null, since the message is never read, so the search bar is enabled and the list
        // refreshed in either outcome.
        if (mFetchingLocations) {
            mFetchingLocations = false;

            mSystemActivityDialog.hide();
            if (!mSelectingExistingLocation)
                enableSearchBar();
            updateUI();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetLocationsMessage(final Locations.FailedToGetLocationsMessage message) {
        onGotLocationsMessage(null);
    }

    /**
     * Requires mSearchEditText, so it is only called in search mode. Focus, moving the cursor to
     * the end of any restored text, and the keyboard are posted to the main looper to run 300 ms
     * later rather than immediately.
     */
    private void enableSearchBar() {
        mSearchEditText.setEnabled(true);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSearchEditText.requestFocus();
                mSearchEditText.setSelection(mSearchEditText.getText().length());
                showKeyboard();
            }
        }, 300);
    }

    /**
     * Three outcomes. In the current-location flow, locating starts at once if the location
     * service check passes; otherwise access is requested. When typing, the first failed check
     * asks once and leaves the search to the permission callback. Every later call, or any call
     * that passes the check, submits the search directly.
     */
    private void checkLocationPermissions() {
        if (getActivity() == null)
            return;

        if (mRequestingCurrentLocation) {
            if (LocateMe.get(getActivity()).locationServicesOn(getActivity()))
                LocateMe.get(getActivity()).startLocatingMe(getActivity());
            else
                requestAccessToLocation();
        } else if (!mAskedForLocationPermission && !LocateMe.get(getActivity()).locationServicesOn(getActivity())) {
            mAskedForLocationPermission = true;
            requestAccessToLocation();
        } else
            submitSearch();
    }

    /**
     * Closes the keyboard and moves focus away before any prompt. The permission flag set here
     * keeps the empty-list text blank meanwhile. If the app already has location access it goes
     * straight to getCurrentLocation; otherwise the fine-location prompt is launched and its
     * answer reaches the launcher callback.
     */
    private void requestAccessToLocation() {
        closeKeyboard();
        clearFormFocus();
        mSystemActivityDialog.hide();

        if (getContext() == null ) return;

        mRequestingLocationPermission = true;
        if (LocateMe.get(getActivity()).locationServicesOnForThisApp(getActivity())) {
            getCurrentLocation();
        } else {
            requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Rechecks the location service before starting. The outcome comes back as
     * GotMyLocationMessage or FailedToGetMyLocationMessage.
     */
    private void getCurrentLocation() {
        if (LocateMe.get(getActivity()).locationServicesOn(getActivity())) {
            mSystemActivityDialog.hide();
            LocateMe.get(getActivity()).startLocatingMe(getActivity());
        } else {
            showLocationServicesTurnedOffAlert();
        }
    }

    /**
     * Acts only during the current-location flow, so position updates meant for other screens are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMyLocationMessage(final LocateMe.GotMyLocationMessage message) {
        mSystemActivityDialog.hide();

        if (mRequestingCurrentLocation) {
            // The new Location carries coordinates only, so checkToSaveSelectedLocation still has
            // to look up its details before it can be delivered. Without coordinates the failure
            // handler runs directly, with a null message.
            if (LocateMe.get(getActivity()).haveLatitudeAndLongitude()) {
                mRequestingCurrentLocation = false;
                mSelectedLocation = new Location();
                mSelectedLocation.setLatitude(LocateMe.get(getActivity()).getMyLocation().getLatitude());
                mSelectedLocation.setLongitude(LocateMe.get(getActivity()).getMyLocation().getLongitude());
                checkToSaveSelectedLocation();
            } else
                onFailedToGetMyLocationMessage(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetMyLocationMessage(final LocateMe.FailedToGetMyLocationMessage message) {
        // Clears the selection, brings the keyboard back and shows the failure dialog. The message
        // text is fetched from LocateMe each time, because this dialog is reused across failures.
        mSystemActivityDialog.hide();

        if (mRequestingCurrentLocation) {
            mRequestingCurrentLocation = false;
            cannotSaveSelectedLocation();

            if (mFailedToGetUsersLocationDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.cannot_get_location_title));
                builder.setNegativeButton(android.R.string.ok, null);
                mFailedToGetUsersLocationDialog = builder.create();
            }

            mFailedToGetUsersLocationDialog.setMessage(LocateMe.get(getActivity()).failedToGetLocationMessage(getActivity()));
            mFailedToGetUsersLocationDialog.show();
        }
    }

    /**
     * For a non-empty query, the results list is emptied and refilled with local matches, taken
     * from saved locations when they are enabled and non-empty, otherwise from the caller's list.
     * A remote search runs only if nothing matched locally; for example, "home" matching a saved
     * "Home" shows just that row and makes no remote call. An empty query just clears the list.
     */
    private void submitSearch() {
        if (mSearchEditText != null) {
            if (!mSearchEditText.getText().toString().isEmpty()) {
                updateUI();
                mRequestingLocationPermission = false;
                mLocationAutocomplete.clearLocations();
                if (mIncludeSavedLocations && !Locations.get().getLocations().isEmpty())
                    searchAdditionalLocations(Locations.get().getLocations());
                else if (mAdditionalLocations != null && !mAdditionalLocations.isEmpty())
                    searchAdditionalLocations(mAdditionalLocations);

                if (mLocationAutocomplete.getLocations() == null || mLocationAutocomplete.getLocations().isEmpty()) {
                    mLocationAutocomplete.searchForLocationsNearby(mSearchEditText.getText().toString());
                    updateProgressBar();
                } else
                    onLocationsAutocompleteDoneMessage(null);
            } else {
                mLocationAutocomplete.clearLocations();
                updateUI();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationsAutocompleteDoneMessage(final LocationAutocomplete.LocationsAutocompleteDoneMessage message) {
        // A reply that arrives after the field has been emptied is discarded, so an empty field
        // never shows stale results.
        if (mSearchEditText != null && mSearchEditText.getText().toString().isEmpty())
            mLocationAutocomplete.clearLocations();

        updateUI();
    }

    /**
     * Case-insensitive substring match on the name or the full address line. Matches are inserted
     * at indexes 0, 1, 2 and so on into the list returned by getLocations(), so they come ahead of
     * existing entries and keep their own order. That list is the one updateAdapter hands to the
     * adapter.
     */
    private void searchAdditionalLocations(List<Location> additionalLocations) {
        if (mSearchEditText != null) {
            String searchString = mSearchEditText.getText().toString().toLowerCase();
            List<Location> results = new ArrayList<>();
            for (Location savedLocation : additionalLocations) {
                if (savedLocation.getName().toLowerCase().contains(searchString) ||
                    savedLocation.getAddress().getAddress().toLowerCase().contains(searchString)) {
                    results.add(savedLocation);
                }
            }

            for (int index = 0; index < results.size(); index++) {
                Location location = results.get(index);
                mLocationAutocomplete.getLocations().add(index, location);
            }
        }
    }

    /**
     * A failed search is treated as finished. updateProgressBar then reads
     * getErrorGettingLocations to choose the text shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationsAutocompleteFailedMessage(final LocationAutocomplete.LocationsAutocompleteFailedMessage message) {
        onLocationsAutocompleteDoneMessage(null);
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    /**
     * Busy state (search running or permission pending): the empty text is blank, and the spinner
     * shows only while searching with no rows yet. Idle state: the spinner is hidden and the text
     * is blank when there are rows. Otherwise it shows the error's localized message, or a generic
     * error string when that message is null or empty, or "no results" when the field holds text;
     * for example, "zzz" with nothing found and no error shows "no results".
     */
    private void updateProgressBar() {
        if ((mLocationAutocomplete.isGettingLocations() || mRequestingLocationPermission) || (mLocationAutocomplete.getLocations().isEmpty() && mRequestingLocationPermission)) {
            mEmptyListTextView.setText("");
            if (!mLocationAutocomplete.getLocations().isEmpty())
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            else if (mLocationAutocomplete.isGettingLocations())
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            if (!mLocationAutocomplete.getLocations().isEmpty()) {
                mEmptyListTextView.setText("");
            } else if (mLocationAutocomplete.getErrorGettingLocations() != null) {
                if (mLocationAutocomplete.getErrorGettingLocations().getLocalizedMessage() != null && !mLocationAutocomplete.getErrorGettingLocations().getLocalizedMessage().isEmpty()) {
                    mEmptyListTextView.setText(mLocationAutocomplete.getErrorGettingLocations().getLocalizedMessage());
                } else {
                    mEmptyListTextView.setText(getString(R.string.error_loading_locations_title));
                }
            } else {
                mEmptyListTextView.setText(mSearchEditText != null && !mSearchEditText.getText().toString().isEmpty() ? getString(R.string.no_results) : "");
            }
        }
    }

    /**
     * Only runs while attached, because the adapter's holders use resources and strings. The
     * adapter is created once and then just given the current list. Calling setAdapter again, even
     * with the same adapter, makes the RecyclerView drop and rebind all rows, which is how results
     * are redrawn here.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (mAdapter == null) {
                mAdapter = new MatchAdapter(mLocationAutocomplete.getLocations());
            } else {
                mAdapter.setLocations(mLocationAutocomplete.getLocations());
            }

            mRecyclerView.setAdapter(mAdapter);
        }
    }


    /**
     * Called from the name dialog after saveLocation found a Me-tab locations screen with nothing
     * to change. The trimmed name is taken from the dialog field. The saving spinner and
     * mAddingLocation stay set until an add-location done or failed message arrives.
     */
    private void addNewLocation() {
        if (mSelectedLocation == null || getActivity() == null)
            return;

        // Mark the location as a new one to be added
        mSelectedLocation.setLocationId(-1);

        mSelectedLocation.setLocationType(3);

        if (mNameLocationEditText.getText() != null)
            mSelectedLocation.setName(mNameLocationEditText.getText().toString().trim());

        mSystemActivityDialog.showSaving(true);
        mAddingLocation = true;
        Locations.get().addLocation(getActivity(), mSelectedLocation);
    }

    /**
     * Runs from the name dialog's Cancel: drops the choice and shows the list again without the
     * spinner.
     */
    private void cancelAddingNewLocation() {
        mSystemActivityDialog.hide();
        mSelectedLocation = null;
        updateUI();
    }

    /**
     * Built fresh on each call. The Settings button appears only when LocateMe returns an intent
     * for changing location settings.
     */
    private void showLocationServicesTurnedOffAlert() {
        mSystemActivityDialog.hide();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.cannot_get_location_title));
        builder.setMessage(LocateMe.get(getActivity()).failedToGetLocationMessage(getActivity()));
        builder.setNegativeButton(android.R.string.ok, null);

        final Intent intent = LocateMe.get(getActivity()).fixLocationServicesIntent(getActivity());
        if (intent != null) {
            builder.setPositiveButton(getString(R.string.settings_button_title), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(intent);
                }
            });
        }

        builder.show();
    }

    /**
     * An id of 0 means details must be fetched first: by place id when one exists, otherwise by
     * reverse geocoding the coordinates, and with neither a failure dialog is shown. Any other id
     * is delivered straight away. For example, a saved row with id 42 saves at once, while the
     * device position with no place id is reverse geocoded. Lookup results arrive as the
     * place-details messages below.
     */
    private void checkToSaveSelectedLocation() {
        if (mSelectedLocation == null)
            return;

        if (mSelectedLocation.getLocationId() == 0) {
            if (mSelectedLocation.getGooglePlaceId() == null || mSelectedLocation.getGooglePlaceId().isEmpty()) {
                if (!mSelectedLocation.haveLatitudeAndLongitude()) {
                    cannotSaveSelectedLocation();

                    if (mUnabledToGetDetailsDialog == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.cannot_get_location_title));
                        builder.setMessage(getString(R.string.cannot_get_location_details));
                        builder.setNegativeButton(android.R.string.ok, null);
                        mUnabledToGetDetailsDialog = builder.create();
                    }

                    mUnabledToGetDetailsDialog.show();
                    return;
                }

                mSelectedLocation.getPlaceDetailsByReverseGeocode(getActivity());
            } else {
                mSelectedLocation.getPlaceDetails(getActivity());
            }
        } else {
            saveSelectedLocation();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGooglePlaceDetailsDoneMessage(final Location.GooglePlaceDetailsDoneMessage message) {
        // Nothing here checks for an outstanding request: any details-done message while
        // registered delivers the current mSelectedLocation.
        saveSelectedLocation();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetGooglePlaceDetailsMessage(final Location.FailedToGetGooglePlaceDetailsMessage message) {
        // Resets the selection, then shows the reused details-failure dialog.
        cannotSaveSelectedLocation();

        if (mFailedToGetGoogleLocationDetailDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.cannot_get_location_title));
            builder.setMessage(getString(R.string.cannot_get_location_details));
            builder.setNegativeButton(android.R.string.ok, null);
            mFailedToGetGoogleLocationDetailDialog = builder.create();
        }

        mFailedToGetGoogleLocationDetailDialog.show();
    }

    private void saveSelectedLocation() {
        // Take this opportunity to use the same location copy from the saved locations and/or the
        // additional locations if we find it from the address.
        if (mSelectedLocation != null && mSelectedLocation.getLocationId() == 0) {
            // Saved locations take priority over the caller's list. The first entry whose address
            // matches replaces the resolved copy, so a search result for an already saved address
            // is delivered as the saved record with its id.
            if (mIncludeSavedLocations && Locations.get().getLocations() != null && !Locations.get().getLocations().isEmpty()) {
                for (Location location : Locations.get().getLocations()) {
                    if (location.getAddress().sameAddress(mSelectedLocation.getAddress())) {
                        mSelectedLocation = location;
                        break;
                    }
                }
            } else if (mAdditionalLocations != null && !mAdditionalLocations.isEmpty()) {
                for (Location location : mAdditionalLocations) {
                    if (location.getAddress().sameAddress(mSelectedLocation.getAddress())) {
                        mSelectedLocation = location;
                        break;
                    }
                }
            }
        }

        // Delivery runs 300 ms later on the main looper. The no-location row reaches this point
        // with a null selection, and that null is delivered as is.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                saveLocation();
            }
        }, 300);
    }

    /**
     * Routes the result by selected tab and by the fragment showing in that tab or in the first
     * overlay frame. Every case dismisses this screen straight away except the Me-tab locations
     * list, which waits for a change or add reply. Any unmatched case dismisses without delivering
     * anything.
     */
    private void saveLocation() {
        if (getActivity() == null)
            return;

        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity == null)
            return;

        if (activity.meTabSelected()) {
            BaseFragment f = activity.currentMeFragment();
            if (f instanceof LocationsFragment) {
                // Editing an existing entry: the reply is ChangeLocationDoneMessage or
                // FailedToChangeLocationMessage. With nothing to change, the name dialog collects
                // a name for a new entry instead.
                if (mLocationToChange != null && mSelectedLocation != null) {
                    mLocationToChange.changeLocation(getActivity(), mSelectedLocation);
                } else {
                    showNameLocation();
                }
            } else if (f instanceof VolunteerFragment) {
                BaseFragment detailFragment = (BaseFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1);
                if (detailFragment instanceof VolunteerProfileFragment) {
                    VolunteerProfileFragment profileFragment = (VolunteerProfileFragment) detailFragment;
                    profileFragment.changedLocation(mSelectedLocation);
                    dismissFragment();
                } else {
                    dismissFragment();
                }
            } else if (f instanceof MeFragment) {
                BaseFragment detailFragment = (BaseFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1);
                if (detailFragment instanceof ProfileFragment) {
                    ProfileFragment profileFragment = (ProfileFragment) detailFragment;
                    // The profile screen's own state decides whether the choice becomes its home
                    // or organisation location. If neither is being changed, the result is dropped
                    // and the screen is still dismissed.
                    if (profileFragment.isChangingHomeLocation()) {
                        profileFragment.changedHomeLocation(mSelectedLocation);
                    } else if (profileFragment.isChangingOrgLocation()) {
                        profileFragment.changedOrgLocation(mSelectedLocation);
                    }
                    dismissFragment();
                } else {
                    dismissFragment();
                }
            }
        } else if (activity.ridesTabSelected()) {
            BaseFragment f = activity.currentRidesFragment();
            if (f instanceof TripPlannerFragment) {
                TripPlannerFragment tripPlannerFragment = (TripPlannerFragment) f;

                tripPlannerFragment.updateLocation(mSelectedLocation);
                dismissFragment();
            } else {
                dismissFragment();
            }

        } else if (activity.tripsTabSelected()) {
            BaseFragment tripFragment = (BaseFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1);
            if (tripFragment instanceof RecordTripFragment) {
                RecordTripFragment recordTripFragment = (RecordTripFragment) tripFragment;
                // Both trip screens receive location type 3. A null selection is passed on
                // unchanged.
                if (mSelectedLocation != null)
                    mSelectedLocation.setLocationType(3);

                recordTripFragment.changedLocation(mSelectedLocation);
                dismissFragment();
            } else if (tripFragment instanceof VerifiedTripProfileFragment) {
                VerifiedTripProfileFragment recordTripFragment = (VerifiedTripProfileFragment) tripFragment;
                if (mSelectedLocation != null)
                    mSelectedLocation.setLocationType(3);

                recordTripFragment.changedLocation(mSelectedLocation);
                dismissFragment();
            } else {
                dismissFragment();
            }
        } else {
            dismissFragment();
        }
    }

    /**
     * Shared reset after any failure: clears the choice and the spinner, reopens the keyboard and
     * redraws the list so the user can pick again.
     */
    private void cannotSaveSelectedLocation() {
        mSelectedLocation = null;
        mSystemActivityDialog.hide();

        showKeyboard();
        updateUI();
    }

    /**
     * The dialog and its field are built once and reused. Each horizontal margin is reduced by the
     * field's own padding, and the result is applied to the inflated layout. Names are capped at
     * 50 characters, and Done on the keyboard saves just like the Save button, provided the text
     * is non-empty.
     */
    private void showNameLocation() {
        if (mNameLocationDialog == null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_text, mRecyclerView, false);

            mNameLocationEditText = (BaseEditText) layout.findViewById(R.id.edit_text);
            mNameLocationEditText.setHint(getString(R.string.edit_location_hint));
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mNameLocationEditText.getLayoutParams();
            mlp.leftMargin -= mNameLocationEditText.getPaddingLeft();
            mlp.rightMargin -= mNameLocationEditText.getPaddingRight();
            layout.setLayoutParams(mlp);
            mNameLocationEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            mNameLocationEditText.setMaxLength(50);
            mNameLocationEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Do nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Do Nothing
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The null check matters because getButton can return null before the dialog
                    // has been shown.
                    if (mNameLocationDialog != null && mNameLocationDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
                        mNameLocationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!s.toString().isEmpty());
                }
            });

            mNameLocationEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mNameLocationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == (EditorInfo.IME_ACTION_DONE) && mNameLocationEditText.getText() != null
                            && !mNameLocationEditText.getText().toString().isEmpty()) {
                        closeDialog(mNameLocationDialog);
                        addNewLocation();
                    }

                    return true;
                }
            });

            builder.setView(layout);
            builder.setMessage(getString(R.string.enter_location_title));
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    closeDialog(mNameLocationDialog);
                    cancelAddingNewLocation();
                }
            });
            builder.setPositiveButton(getString(R.string.save_button_title), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    closeDialog(mNameLocationDialog);
                    addNewLocation();
                }
            });
            mNameLocationDialog = builder.create();
        }

        // The field is prefilled from the current selection each time the dialog opens, or emptied
        // when there is none.
        mNameLocationEditText.setText(mSelectedLocation != null ? mSelectedLocation.getName() : "");
        showNameLocationDialog();
    }

    /**
     * The activity spinner is hidden so it does not sit over the dialog. The keyboard is requested
     * for the dialog 300 ms after it opens.
     */
    private void showNameLocationDialog() {
        mSystemActivityDialog.hide();
        mNameLocationDialog.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(mNameLocationDialog);
            }
        }, 300);
    }

    /**
     * Handles only adds started here. When the Me-tab locations list is showing, it is told to
     * select the new entry and reload, and this screen is dismissed either way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddLocationDoneMessage(Locations.AddLocationDoneMessage message) {
        if (mAddingLocation) {
            mAddingLocation = false;
            if (getActivity() != null) {
                BottomNavActivity activity = (BottomNavActivity) getActivity();
                if (activity != null && activity.meTabSelected()) {
                    BaseFragment f = activity.currentMeFragment();
                    if (f instanceof LocationsFragment) {
                        LocationsFragment fragment = (LocationsFragment) f;
                        if (mSelectedLocation != null) {
                            fragment.setSelectedLocation(mSelectedLocation);
                            fragment.refreshLocations();
                        }
                    }
                }
            }
            dismissFragment();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToAddLocationMessage(Locations.FailedToAddLocationMessage message) {
        if (mAddingLocation) {
            mAddingLocation = false;
            failedToSaveLocation();
        }
    }

    /**
     * Not limited by a flag. The locations list selects mLocationToChange, the entry that was
     * edited, rather than the picked location, before this screen is dismissed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeLocationDoneMessage(Location.ChangeLocationDoneMessage message) {
        if (getActivity() != null) {
            BottomNavActivity activity = (BottomNavActivity) getActivity();
            if (activity != null && activity.meTabSelected()) {
                BaseFragment f = activity.currentMeFragment();
                if (f instanceof LocationsFragment) {
                    LocationsFragment fragment = (LocationsFragment) f;
                    if (mLocationToChange != null) {
                        fragment.setSelectedLocation(mLocationToChange);
                        fragment.refreshLocations();
                    }
                }
            }
        }
        dismissFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToChangeLocationMessage(Location.FailedToChangeLocationMessage message) {
        mSystemActivityDialog.hide();
        failedToSaveLocation();
    }

    /**
     * Used by both the add and change failures: reset the selection, then explain the failure.
     */
    private void failedToSaveLocation() {
        cannotSaveSelectedLocation();
        showFailedToSaveLocationAlert();
    }

    private void showFailedToSaveLocationAlert() {
        if (mFailedToSaveLocationDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.cannot_get_location_title));
            builder.setMessage(getString(R.string.cannot_save_selected_location_message));
            builder.setNegativeButton(android.R.string.ok, null);
            mFailedToSaveLocationDialog = builder.create();
        }

        mFailedToSaveLocationDialog.show();
    }

    /**
     * Focus and the keyboard are cleared before the dialog is dismissed.
     */
    private void closeDialog(AlertDialog dialog) {
        clearFormFocus();
        closeKeyboard(dialog);
        dialog.dismiss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed data) {
        clearFormFocus();
    }

    /**
     * Focus is moved to the empty-list text view so that no edit field keeps it.
     */
    private void clearFormFocus() {
        mEmptyListTextView.requestFocus();
    }

    /**
     * Each row listens for its own clicks. The base handler does nothing, so the two footer kinds
     * ignore taps and only TitleSubtitleIconImage acts on them.
     */
    private abstract static class MatchHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private MatchHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // do nothing
        }
    }

    /**
     * One layout serves every tappable row. Its child views are made non-clickable so taps reach
     * itemView, and the check mark is tinted once here and stays hidden until a tap.
     */
    private class TitleSubtitleIconImage extends MatchHolder {
        private final TextView mTitleTextView;
        private final TextView mTitleCenteredTextView;
        private final TextView mSubtitleTextView;
        private final ImageView mIconImageView;
        private final ImageView mCheckImageView;

        private TitleSubtitleIconImage(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.row_title_subtitle_icon);
            mTitleTextView = (TextView) itemView.findViewById(R.id.first_line_text_view);
            mTitleCenteredTextView = (TextView) itemView.findViewById(R.id.center_title_text_view);
            mSubtitleTextView = (TextView) itemView.findViewById(R.id.second_line_text_view);
            mIconImageView = (ImageView) itemView.findViewById(R.id.location_icon_image_view);
            mCheckImageView = (ImageView) itemView.findViewById(R.id.selected_checkbox_image_view);

            itemView.setClickable(true);
            mTitleTextView.setClickable(false);
            mTitleCenteredTextView.setClickable(false);
            mSubtitleTextView.setClickable(false);
            mIconImageView.setClickable(false);
            mCheckImageView.setClickable(false);

            mCheckImageView.setImageResource(R.drawable.ic_check);
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        private void bind(Location location, boolean currentLocationRow, boolean noLocationRow) {
            // Holders are reused for different rows, so the tint left from a saved-location row is
            // cleared first.
            mIconImageView.setColorFilter(null);
            if (location != null) {
                mTitleCenteredTextView.setText("");
                if (location.getName() != null && !location.getName().isEmpty()) {
                    mTitleTextView.setText(location.getName());
                    mSubtitleTextView.setText(location.getAddress().getAddress());
                } else {
                    mTitleTextView.setText(location.getAddress().getAddress1());
                    mSubtitleTextView.setText(location.getAddress().getAddress2());
                }

                if (location.getLocationId() > 0 && getActivity() != null) {
                    mIconImageView.setColorFilter(getActivity().getColor(R.color.darkBlue), PorterDuff.Mode.SRC_IN);
                    mIconImageView.setImageResource(R.drawable.ic_location_marked);
                } else {
                    mIconImageView.setImageResource(R.drawable.ic_search);
                }

                itemView.setTag(location);
            } else {
                // In existing-location mode a null location always means the new-location row,
                // whatever the two flags say.
                if (mSelectingExistingLocation) {
                    mTitleTextView.setText("");
                    mTitleCenteredTextView.setText(getString(R.string.new_location_title));
                    mSubtitleTextView.setText("");
                    mIconImageView.setImageResource(R.drawable.ic_add);
                    itemView.setTag(null);
                } else if (currentLocationRow) {
                    mTitleTextView.setText("");
                    mTitleCenteredTextView.setText(getString(R.string.my_current_location_title));
                    mSubtitleTextView.setText("");
                    mIconImageView.setImageResource(R.drawable.ic_mylocation);
                    // The localized title string is also the tag that onClick compares with
                    // equals.
                    itemView.setTag(getString(R.string.my_current_location_title));
                } else if (noLocationRow) {
                    mTitleTextView.setText("");
                    mTitleCenteredTextView.setText(getString(R.string.no_location_title));
                    mSubtitleTextView.setText("");
                    mIconImageView.setImageResource(R.drawable.ic_no_location);
                    itemView.setTag(getString(R.string.no_location_title));
                }
            }
        }

        /**
         * A tagged row shows its check mark and the saving spinner, then branches. A Location is
         * resolved and delivered, the current-location string starts that flow, and the
         * no-location string delivers null. An untagged row, the new-location one, switches to
         * search mode: updateTitle installs the search bar, the list is rebuilt from search
         * results, and the field is enabled.
         */
        @Override
        public void onClick(View v) {
            Object obj = v.getTag();
            if (obj != null) {
                closeKeyboard();
                clearFormFocus();
                mCheckImageView.setVisibility(View.VISIBLE);
                mSystemActivityDialog.showSaving(true);

                if (obj instanceof Location) {
                    mSelectedLocation = (Location) obj;
                    checkToSaveSelectedLocation();
                } else if (obj instanceof  String) {
                    String text = (String) obj;
                    mSelectedLocation = null;
                    if (text.equals(getString(R.string.my_current_location_title))) {
                        mRequestingCurrentLocation = true;
                        checkLocationPermissions();
                    } else if (text.equals(getString(R.string.no_location_title))) {
                        saveSelectedLocation();
                    }
                }
            } else {
                if (mSelectingExistingLocation) {
                    mSelectingExistingLocation = false;
                    updateTitle();
                    updateUI();
                    enableSearchBar();
                }
            }
        }
    }

    /**
     * A blank, non-clickable row in the activity's background colour that ends the
     * existing-location list.
     */
    private class FooterViewHolder extends MatchHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.row_title);

            itemView.setClickable(false);
            itemView.setBackgroundColor(getActivityBackgroundColor());
        }

        private void bind() {
            // No data
        }
    }

    /**
     * A non-clickable row in the activity's background colour that ends the search list with the
     * powered-by image.
     */
    private class FooterImageViewHolder extends MatchHolder {
        private FooterImageViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.row_loading_items);

            itemView.setClickable(false);
            itemView.setBackgroundColor(getActivityBackgroundColor());

            ImageView imageView = (ImageView) itemView.findViewById(R.id.images_image_view);
            imageView.setImageResource(R.drawable.ic_powered_by_google);
        }

        private void bind() {
            // No data
        }
    }

    /**
     * Holds the list reference given by updateAdapter, which is the autocomplete's results list.
     * In existing-location mode it reads the fragment's mAdditionalLocations instead.
     * onBindViewHolder, getItemCount and getItemViewType must agree position by position, or a
     * holder is cast to the wrong class.
     */
    private class MatchAdapter extends RecyclerView.Adapter<MatchHolder> {
        private List<Location> mLocations;

        private MatchAdapter(List<Location> locations) {
            mLocations = locations;
        }

        @NonNull
        @Override
        public MatchHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_LOCATION:
                    return new TitleSubtitleIconImage(inflater, parent);
                case RECYCLER_VIEW_TYPE_FOOTER:
                    return new FooterViewHolder(inflater, parent);
                default:
                    return new FooterImageViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull MatchHolder holder, int position) {
            // Existing-location layout: caller locations at 0 to n-1, the new-location row at n
            // unless prevented, and a footer last. For example, two locations with new allowed
            // gives four rows: 0 and 1 locations, 2 new, 3 footer.
            if (mSelectingExistingLocation) {
                if (position < mAdditionalLocations.size()) {
                    Location location = mAdditionalLocations.get(position);
                    ((TitleSubtitleIconImage) holder).bind(location, false, false);
                } else if (position == mAdditionalLocations.size() && !mPreventNewLocation) {
                    ((TitleSubtitleIconImage) holder).bind(null, false, false);
                } else {
                    ((FooterViewHolder) holder).bind();
                }
            } else {
                // Search layout: an optional current-location row at 0, then results, then an
                // optional no-location row, with the image footer always last. In the condition
                // below, && binds before ||. For example, with current location included, two
                // results and no-location allowed, the count is 5: 0 current, 1 and 2 results, 3
                // no-location (since 3+1 < 5), 4 footer.
                if (position == 0 && mIncludeCurrentLocation) {
                    ((TitleSubtitleIconImage) holder).bind(null, true, false);
                } else if (mIncludeCurrentLocation && ((position - 1) < mLocations.size()) || (!mIncludeCurrentLocation && position < mLocations.size())) {
                    if (mIncludeCurrentLocation)
                        position = position - 1;

                    if (position < mLocations.size()) {
                        Location location = mLocations.get(position);
                        ((TitleSubtitleIconImage) holder).bind(location, false, false);
                    }
                } else if (mAllowNoLocations && (position + 1) < getItemCount()) {
                    ((TitleSubtitleIconImage) holder).bind(null, false, true);
                } else {
                    ((FooterImageViewHolder) holder).bind();
                }
            }
        }

        @Override
        public int getItemCount() {
            // The total is the rows of the active mode plus one footer. Existing mode counts
            // caller locations plus the new-location row; search mode counts results plus each
            // enabled special row.
            int count = 0;
            if (mSelectingExistingLocation) {
                count += mAdditionalLocations.size();
                if (!mPreventNewLocation) {
                    count = count + 1;
                }
            } else {
                count += mLocations.size();
                if (mIncludeCurrentLocation) {
                    count = count + 1;
                }

                if (mAllowNoLocations) {
                    count = count + 1;
                }
            }

            // Add one extra row at the end for the footer
            count = count + 1;

            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // Mirrors onBindViewHolder. The position + 1 < count test keeps the final position for
            // the footer, so the no-location row always sits just above it.
            if (mSelectingExistingLocation) {
                if (position < mAdditionalLocations.size())
                    return RECYCLER_VIEW_TYPE_LOCATION;
                else if (position == mAdditionalLocations.size() && !mPreventNewLocation) {
                    return RECYCLER_VIEW_TYPE_LOCATION;
                } else
                    return RECYCLER_VIEW_TYPE_FOOTER;
            } else {
                if (position == 0 && mIncludeCurrentLocation)
                    return RECYCLER_VIEW_TYPE_LOCATION;
                else if (mIncludeCurrentLocation && ((position - 1) < mLocations.size()) || (!mIncludeCurrentLocation && position < mLocations.size()))
                    return RECYCLER_VIEW_TYPE_LOCATION;
                else if (mAllowNoLocations && (position + 1) < getItemCount())
                    return RECYCLER_VIEW_TYPE_LOCATION;

                return RECYCLER_VIEW_TYPE_GOOGLE_FOOTER;
            }
        }

        /**
         * Only replaces the reference. The caller, updateAdapter, then calls setAdapter, which is
         * what redraws the rows.
         */
        void setLocations(List<Location> locations) {
            mLocations = locations;
        }
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    /**
     * Reports FRAGMENT_CONTAINER_TYPE to BaseFragment's callers.
     */
    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }
}
