/*
 * Shows the list of regions held by the shared Regions singleton and sends the user on to the next
 * join step when a row is tapped. Each onResume starts a fetch. Regions then posts a
 * GotRegionsMessage or FailedToGetRegionsMessage on the main thread, and both handlers stop the
 * swipe spinner and call updateUI, which sets the title, the progress bar or empty text, and the
 * adapter. Adapter updates that arrive during a fragment transition animation are held back until
 * the animation ends. EventBus registration in onCreateView is paired with unregistration in
 * onDestroyView.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Region;
import com.peldaria.qummute.model.Regions;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the regions a user can pick from before joining.
 */
public class RegionsFragment extends BaseFragment {
    /**
     * Returned by getTAG; FRAGMENT_CONTAINER_TYPE is returned by getFragmentContainerType.
     */
    private static final String TAG = "QM_RegionsFragment";
    public static final int FRAGMENT_CONTAINER_TYPE = 2;
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARGUMENT_PREFILL_EMAIL = "prefill_email";
    private static final String ARGUMENT_PREFILL_PASSWORD = "prefill_password";
    /**
     * Set by onGotRegionsMessage only when the app is branded and a loaded region's id equals the
     * operating region id; while non-null the adapter shrinks to three rows.
     */
    private Region mBrandedRegion;
    private String mPrefillEmail;
    private String mPrefillPassword;
    private Menu mOptionsMenu;
    private RecyclerView mRecyclerView;
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RegionAdapter mAdapter;
    /**
     * View types used by RegionAdapter; onCreateViewHolder builds a title row for any type other
     * than header or footer.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    private static final int RECYCLER_VIEW_TYPE_HEADER = 4;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 5;
    /**
     * Set when a row is tapped and reset in onCreateView; onDestroyView reads null as "the user
     * left without choosing".
     */
    private Region mSelectedRegion;
    /**
     * True while the enter/exit animation runs; updateAdapter then sets mRefreshAdapter so
     * onAnimationEnd can apply the skipped update.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;
    /**
     * Created in each onResume and dismissed and cleared in onPause.
     */
    private SystemActivityDialog mSystemActivityDialog;

    /**
     * Null values are not stored, so their keys are absent and onCreate's containsKey checks leave
     * the matching fields null.
     */
    public static RegionsFragment newInstance(String prefillEmail, String prefillPassword) {
        Bundle args = new Bundle();

        if (prefillEmail != null) {
            args.putString(ARGUMENT_PREFILL_EMAIL, prefillEmail);
        }

        if (prefillPassword != null) {
            args.putString(ARGUMENT_PREFILL_PASSWORD, prefillPassword);
        }

        RegionsFragment fragment = new RegionsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up
        Bundle arguments = getArguments();

        // Arguments are null when the fragment was created without newInstance; the prefill fields
        // then stay null.
        if (arguments != null) {
            if (arguments.containsKey(ARGUMENT_PREFILL_EMAIL)) {
                mPrefillEmail = arguments.getString(ARGUMENT_PREFILL_EMAIL);
            }

            if (arguments.containsKey(ARGUMENT_PREFILL_PASSWORD)) {
                mPrefillPassword = arguments.getString(ARGUMENT_PREFILL_PASSWORD);
            }
        }
    }

    /**
     * Registers for EventBus here and unregisters in onDestroyView. EventBus rejects a second
     * registration of the same subscriber, so the two calls must stay paired with the view
     * lifecycle.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Register for events
        EventBus.getDefault().register(this);

        // Clears any earlier selection so the back-out check in onDestroyView reflects only taps
        // made on this view.
        mSelectedRegion = null;

        // Inflate layout
        View view = layoutInflater.inflate(R.layout.fragment_regions, viewGroup, false);

        // Match colors
        matchActivityBackgroundColor(view);

        // Set up recycler view
        mRecyclerView = view.findViewById(R.id.recyclerViewRegions);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Set up swipe refresh layout
        mSwipeRefreshLayout = view.findViewById(R.id.swiperefreshRegions);
        mSwipeRefreshLayout.setEnabled(true);
        // A swipe must travel Device.swipeDistance() before it triggers onRefresh.
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Skips the refresh while a fetch is already running; the spinner is turned off by
                // either EventBus handler when that fetch finishes.
                if (!Regions.get().isGettingRegions()) {
                    refreshRegions();
                }
            }
        });

        // Set up empty list text and progress bar
        mEmptyListTextView = view.findViewById(R.id.textViewNoResults);
        mRecyclerProgressBar = view.findViewById(R.id.progessBarRecycler);
        // Stays visible until the first updateProgressBar call decides otherwise.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        // Create menu
        requireActivity().addMenuProvider(new MenuProvider() {
                                              @Override
                                              public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                                                  // Keeps the menu so updateOptionsMenu, also called
                                                  // from onResume, can clear it. The provider is tied
                                                  // to the view lifecycle, so it is removed when the
                                                  // view is destroyed.
                                                  mOptionsMenu = menu;
                                                  updateOptionsMenu();
                                              }

                                              @Override
                                              public boolean onMenuItemSelected(MenuItem menuItem) {
                                                  // Returning false leaves item selections to other
                                                  // menu handlers.
                                                  return false;
                                              }
                                          }, getViewLifecycleOwner(),
                Lifecycle.State.CREATED);
        return view;
    }

    /**
     * Only clears the menu and adds nothing, so this screen shows no option items; it does nothing
     * when detached or before onCreateMenu has run.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null) {
            if (mOptionsMenu != null) {
                mOptionsMenu.clear();
            }

        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim){
        // A nextAnim of 0 means no animation resource, so the default handling is used and the
        // animating flags are never set.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Applies an adapter update that arrived mid-animation and was deferred by
                    // updateAdapter.
                    mFragmentAnimating = false;
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            return animation;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show action bar in case it is hidden
        showActionBar();
        updateOptionsMenu();

        // A new dialog is built on every resume because onPause dismisses and drops the previous
        // one.
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Starts a fetch each time the screen resumes; the result comes back through the EventBus
        // handlers below.
        fetchRegions();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.hide();
            mSystemActivityDialog.dismiss();
        }

        // Nulled so the cleanup in onDestroyView does not dismiss the same dialog again.
        mSystemActivityDialog = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // No row was tapped, so the join or sign-in flag from the trip planner is cleared.
        if (mSelectedRegion == null) {
            // User backed out of join or sign in workflow
            User.get(getActivity()).setJoinOrSignInFromTripPlanner(false);
        }

        // Cleanup dialog
        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.dismiss();
        }

        // Un-register for events
        EventBus.getDefault().unregister(this);
    }

    private void fetchRegions() {
        // Unlike refreshRegions, this passes getActivity() without checking it for null.
        Regions.get().fetchRegions(getActivity());
    }

    private void refreshRegions() {
        // Skipped when detached, since getActivity() is then null.
        if (getActivity() != null) {
            Regions.get().refreshRegions(getActivity());
        }
    }

    /**
     * Runs on the main thread, so it may touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotRegionsMessage(Regions.GotRegionsMessage gotRegionsMessage) {
        // Reset first so a branded region from an earlier result does not outlive a newer list
        // that lacks it.
        mBrandedRegion = null;

        List<Region> regions = null;

        if (Branding.get(getActivity()).isBranded()) {
            // A null updated date means no regions have loaded yet, so there is nothing to match.
            if (Regions.get().getUpdatedDate() != null) {
                if (!Regions.get().getRegions().isEmpty()) {
                    regions = Regions.get().getRegions();

                    for (Region region : regions) {
                        // The first region with a matching id wins. For example, with operating
                        // region id 7 and loaded ids 3, 7, 9, the region with id 7 is kept and the
                        // list shows header, that region, footer.
                        if (region.getRegionId() == Branding.get(getActivity()).getOperatingRegionId()) {
                            mBrandedRegion = region;
                            break;
                        }
                    }
                }
            }
        }

        // Done for success and failure alike so a swipe-started spinner always stops.
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetRegionsMessage(Regions.FailedToGetRegionsMessage failedToGetRegionsMessage) {
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    private void setTitle() {
        String title;

        // Three cases: nothing loaded yet, loaded with a branded match, and loaded without one.
        if (Regions.get().getUpdatedDate() == null) {
            // We don't know what the regions would look like yet (server call is still pending)
            title = getString(R.string.fragment_regions_title_default);
        } else {
            // The branded region is set in onGotRegionsMessage
            if (mBrandedRegion != null) {
                title = getString(R.string.fragment_regions_title_branded);
            } else {
                title = getString(R.string.fragment_regions_title_not_branded);
            }
        }

        // Guarded because the activity is null once the fragment is detached.
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    /**
     * The title is set first because it depends on mBrandedRegion, which the caller has just
     * updated.
     */
    private void updateUI() {
        setTitle();
        updateProgressBar();
        updateAdapter();
    }

    private void updateProgressBar() {
        // While fetching, the bar shows only if no regions are cached, so an existing list stays
        // visible during a refresh. When idle, the bar hides and the text is blank with regions, a
        // server error when the last fetch failed, or the empty-list message otherwise.
        if (Regions.get().isGettingRegions()) {
            mEmptyListTextView.setText("");

            if (!Regions.get().getRegions().isEmpty()) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            if (!Regions.get().getRegions().isEmpty()) {
                mEmptyListTextView.setText("");
            } else if (Regions.get().getErrorGettingRegions() != null) {
                mEmptyListTextView.setText(getString(R.string.server_error));
            } else {
                mEmptyListTextView.setText(getString(R.string.fragment_regions_empty));
            }
        }
    }

    private void updateAdapter() {
        // Skips the update once the fragment is no longer attached to an activity.
        if (!isAdded()) {
            return;
        }

        // During an animation the update is only flagged; onAnimationEnd calls back in here.
        if (!mFragmentAnimating) {
            mRefreshAdapter = false;

            if (mAdapter == null) {
                // The adapter reads the list returned by Regions.get().getRegions(); later updates
                // hand it the newest list through setRegions.
                mAdapter = new RegionAdapter(Regions.get().getRegions());
            } else {
                mAdapter.setRegions(Regions.get().getRegions());
            }

            // Setting the adapter again, even an existing one, makes the RecyclerView rebind all
            // rows against the new list and mBrandedRegion.
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mRefreshAdapter = true;
        }
    }

    private void showPartnerOrgs() {
        // Does nothing if no region is selected; the prefill values are passed on to the next
        // screen.
        if (mSelectedRegion != null) {
            BaseFragment fragment = PartnerOrgsFragment.newInstance(mSelectedRegion, mPrefillEmail, mPrefillPassword);
            showFragment(fragment, true);
        }
    }

    private void showJoinEmailForm() {
        if (mSelectedRegion != null) {
            // Passes the selected region and prefill values on to the join form.
            BaseFragment fragment = JoinEmailFragment.newInstance(mSelectedRegion, mPrefillEmail, mPrefillPassword, -1, -1);
            showFragment(fragment, true);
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
     * Rows: position 0 is the header, then either the single branded region at 1 or every region
     * at 1..size, and the last position is the footer. With 4 regions and no branding the count is
     * 6, positions 1 to 4 map to indices 0 to 3, and position 5 is the footer.
     */
    private class RegionAdapter extends RecyclerView.Adapter<RegionHolder> {
        private List<Region> mRegions;

        private RegionAdapter(List<Region> regions) {
            mRegions = regions;
        }

        @Override
        public RegionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER: {
                    return new HeaderViewHolder(layoutInflater, parent);
                }

                case RECYCLER_VIEW_TYPE_FOOTER: {
                    return new FooterViewHolder(layoutInflater, parent);
                }

                default: {
                    return new TitleViewHolder(layoutInflater, parent);
                }
            }
        }

        @Override
        public void onBindViewHolder(RegionHolder holder, int position) {
            // Branch order mirrors getItemViewType, so each cast matches the holder type built for
            // that position.
            if (position == 0) {
                HeaderViewHolder regionHolder = (HeaderViewHolder) holder;
                regionHolder.bind();
            } else if ((mBrandedRegion != null) && (position == 1)) {
                TitleViewHolder regionHolder = (TitleViewHolder) holder;
                regionHolder.bind(mBrandedRegion);
            } else if ((mBrandedRegion == null) && (position <= mRegions.size())) {
                // Subtracts one to skip the header row.
                Region region = mRegions.get(position - 1);
                TitleViewHolder regionHolder = (TitleViewHolder) holder;
                regionHolder.bind(region);
            } else {
                FooterViewHolder regionHolder = (FooterViewHolder) holder;
                regionHolder.bind();
            }
        }

        @Override
        public int getItemCount() {
            // An empty list yields no rows at all, not even header or footer, leaving the
            // empty-list text visible.
            if (!mRegions.isEmpty()) {
                if (mBrandedRegion != null) {
                    // Header, branded region, footer; the other regions are not shown.
                    return 3;  // 3 rows only
                } else {
                    return mRegions.size() + 2;  // Regions plus our header row and footer row
                }
            } else {
                return 0;
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return RECYCLER_VIEW_TYPE_HEADER;
            }

            // Same conditions as onBindViewHolder; keep the two in step or the casts there will
            // fail.
            if (((mBrandedRegion != null) && (position == 1)) || ((mBrandedRegion == null) && (position <= mRegions.size()))) {
                return RECYCLER_VIEW_TYPE_TITLE;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        private void setRegions(List<Region> regions) {
            mRegions = regions;
        }
    }

    /**
     * Base holder that inflates the given layout and routes every row click to onClick, which does
     * nothing unless overridden.
     */
    private static abstract class RegionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RegionHolder(LayoutInflater layoutInflater, ViewGroup parent, int layoutFileId) {
            super(layoutInflater.inflate(layoutFileId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Override this method in subclass
        }
    }

    private class HeaderViewHolder extends RegionHolder {
        private HeaderViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_header);

            // Cast view controls
            TextView header = itemView.findViewById(R.id.textViewHeader);
            // setOnClickListener in the base constructor made the row clickable; this turns clicks
            // off again for the header.
            itemView.setClickable(false);
            header.setClickable(false);

            // The header text is set once here because bind does nothing.
            header.setText(getString(R.string.list_item_header_regions));
        }

        private void bind() {
        }
    }

    private class FooterViewHolder extends RegionHolder {
        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_footer);

            // Cast view controls
            TextView footer = itemView.findViewById(R.id.textViewFooter);
            // Turns off the click enabled by the base constructor.
            itemView.setClickable(false);
            footer.setClickable(false);

            // Unbranded apps keep whatever text the footer layout supplies.
            if (Branding.get(getActivity()).isBranded()) {
                footer.setText(getString(R.string.list_item_footer_regions_branded));
            }
        }

        private void bind() {
        }
    }

    private class TitleViewHolder extends RegionHolder {
        private final TextView mTitleTextView;
        /**
         * Null until bind runs; a tap on an unbound row does nothing beyond clearing
         * mSelectedRegion.
         */
        private Region mRegion;

        private TitleViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_region);
            mTitleTextView = itemView.findViewById(R.id.textViewTitle);
        }

        private void bind(Region region) {
            // A null region leaves the previous text and region in place.
            if (region != null) {
                mRegion = region;
                String title = region.getName();
                mTitleTextView.setText(title);
            }
        }

        @Override
        public void onClick(View view) {
            // Recorded before branching so onDestroyView sees that a choice was made.
            mSelectedRegion = mRegion;

            if (mSelectedRegion != null) {
                // A branded region marked as redirect, shown in an unbranded app, cannot be joined
                // here, so the user is pointed to that region's own app.
                if (mSelectedRegion.isBranded() && mSelectedRegion.isRedirect() && !Branding.get(getActivity()).isBranded()) {
                    // User selected a region that cannot be re-branded (since redirect is true)
                    String websiteUrl = null;
                    String option = "app";

                    // The app store link is preferred over the website, and option names the one
                    // used in the message. If both are empty, websiteUrl stays null, option stays
                    // "app" and OK only closes the dialog.
                    if ((mSelectedRegion.getAppStoreWebsite() != null) && !mSelectedRegion.getAppStoreWebsite().isEmpty()) {
                        websiteUrl = mSelectedRegion.getAppStoreWebsite();
                        option = "app";
                    } else if ((mSelectedRegion.getAppWebsite() != null) && !mSelectedRegion.getAppWebsite().isEmpty()) {
                        websiteUrl = mSelectedRegion.getAppWebsite();
                        option = "website";
                    }

                    String title = mSelectedRegion.getName();
                    String message;
                    String location = title;
                    String partner = mSelectedRegion.getAppName();

                    // Keeps the text before the first comma, so "Springfield, IL" becomes
                    // "Springfield".
                    if (title.contains(",")) {
                        int position = title.indexOf(",");
                        location = title.substring(0, position);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(mSelectedRegion.getName());

                    message = "In " + location + ", this service is available through " + partner + ", your regional transportation partner. Please delete this app and access your account using the " +  partner + " " + option + ".";
                    builder.setMessage(message);

                    // Final copy so the anonymous click listener can capture it.
                    final String urlString = websiteUrl;

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // No link to open when the region has neither an app store nor a website
                            if (urlString == null) {
                                return;
                            }
                            // Opens the link in whatever app handles ACTION_VIEW for it, usually a
                            // browser or store.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse(urlString));
                            startActivity(browserIntent);
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else if (Branding.get(getActivity()).isHasPartnerOrgs()) {
                    // Show list of partner orgs that may match the region
                    showPartnerOrgs();
                } else {
                    // Take user directly to join email form
                    showJoinEmailForm();
                }
            }
        }
    }
}
