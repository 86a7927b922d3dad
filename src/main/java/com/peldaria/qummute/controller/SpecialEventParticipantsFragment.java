/*
 * Shows one list of a special event's participants (organizations, teams or individuals, chosen by
 * flags in the fragment arguments), with an optional HTML description header and a footer row.
 * onResume either starts an organization fetch on the SpecialEvent, whose result comes back as an
 * EventBus message handled on the main thread, or draws the teams or individuals the event already
 * holds. Both paths end in updateUI, which sets the progress bar and empty-list text and then
 * fills the ParticipantAdapter. Adapter refreshes are held back while a transition animation runs
 * and replayed when it ends. Tapping a row stores the selection in the fragment's fields and opens
 * a SpecialEventParticipantFragment, while links in the header open MeFragment screens instead.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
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
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.SpecialEvent;
import com.peldaria.qummute.model.SpecialEventIndividual;
import com.peldaria.qummute.model.SpecialEventLeader;
import com.peldaria.qummute.model.SpecialEventTeam;
import com.peldaria.qummute.view.HTML;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The three show flags are tested in the same priority order everywhere: organizations, then
 * teams, then individuals. If more than one is set, only the first true one decides the title, the
 * rows and the click behaviour.
 */
public class SpecialEventParticipantsFragment extends BaseFragment {

    /**
     * Returned by getTAG for the base class.
     */
    public static final String TAG = "QM_SpecialEventOrgsF";
    /**
     * Returned by getFragmentContainerType; the value is only passed through here.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * View-type keys for the adapter. getItemViewType returns 0 when no show flag is set, and
     * onCreateViewHolder builds a footer for that through its default branch.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER = 4;
    private static final int RECYCLER_VIEW_TYPE_TITLE = 5;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 6;
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARGUMENT_SPECIAL_EVENT = "special_event";
    private static final String ARGUMENT_SHOW_ORGANIZATIONS = "show_organizations";
    private static final String ARGUMENT_SHOW_TEAMS = "show_teams";
    private static final String ARGUMENT_SHOW_INDIVIDUALS = "show_individuals";

    private RecyclerView mRecyclerView;
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;
    private ParticipantAdapter mAdapter;
    /**
     * All three selections are written together by TitleViewHolder.onClick, so at most the one
     * matching the tapped row is non-null. The show*Results methods read them afterwards.
     */
    private Organization mSelectedOrg;
    private SpecialEventTeam mSelectedTeam;
    private SpecialEventIndividual mSelectedIndividual;

    /**
     * Set from the arguments in onCreate. If it stays null, onResume dismisses the fragment before
     * any method that dereferences it runs.
     */
    private SpecialEvent mSpecialEvent;
    private boolean mShowOrganizations;
    private boolean mShowTeams;
    private boolean mShowIndividuals;

    // fragment animating
    private boolean mFragmentAnimating;
    /**
     * Set when updateAdapter is called during a transition animation, so that onAnimationEnd
     * repeats the refresh once the animation finishes. Cleared whenever a refresh actually runs.
     */
    private boolean mRefreshAdapter;

    /**
     * Menu handed over by the MenuProvider. It is null until the activity creates its menu, which
     * updateOptionsMenu checks.
     */
    private Menu mOptionsMenu;

    /**
     * Packs the event and the three flags into arguments rather than fields, so they survive the
     * framework recreating the fragment. The event is stored as a Serializable.
     */
    public static SpecialEventParticipantsFragment newInstance(SpecialEvent specialEvent, boolean showOrganizations, boolean showTeams, boolean showIndividuals) {
        final Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_SPECIAL_EVENT, specialEvent);
        args.putBoolean(ARGUMENT_SHOW_ORGANIZATIONS, showOrganizations);
        args.putBoolean(ARGUMENT_SHOW_TEAMS, showTeams);
        args.putBoolean(ARGUMENT_SHOW_INDIVIDUALS, showIndividuals);
        SpecialEventParticipantsFragment fragment = new SpecialEventParticipantsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each value is read only when its key exists. Missing flags keep the default false, and a
        // missing event leaves mSpecialEvent null.
        final Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARGUMENT_SPECIAL_EVENT)) {
                mSpecialEvent = (SpecialEvent) args.getSerializable(ARGUMENT_SPECIAL_EVENT);
            }
            if (args.containsKey(ARGUMENT_SHOW_ORGANIZATIONS)) {
                mShowOrganizations = args.getBoolean(ARGUMENT_SHOW_ORGANIZATIONS);
            }
            if (args.containsKey(ARGUMENT_SHOW_TEAMS)) {
                mShowTeams = args.getBoolean(ARGUMENT_SHOW_TEAMS);
            }
            if (args.containsKey(ARGUMENT_SHOW_INDIVIDUALS)) {
                mShowIndividuals = args.getBoolean(ARGUMENT_SHOW_INDIVIDUALS);
            }
        }
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so fetch result messages reach the
        // fragment only while it has a view to update.
        EventBus.getDefault().register(this);

        final View rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        matchActivityBackgroundColor(rootView);

        mRecyclerView = rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Pull-to-refresh is switched off; reloading happens only through onResume.
        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setEnabled(false);

        mEmptyListTextView = rootView.findViewById(R.id.text_view_empty_list);
        mRecyclerProgressBar = rootView.findViewById(R.id.progress_bar_recycler);
        // The spinner starts visible and stays so until updateProgressBar runs on the first
        // update.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        // Tied to the view lifecycle owner, so the provider goes away with the view. Creating the
        // menu only stores and clears it, and returning false from onMenuItemSelected leaves every
        // item to other handlers.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return rootView;
    }

    /**
     * Clears every item the activity put into the menu, so this screen shows no options items.
     * Does nothing before the menu exists or once the fragment is detached.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null && mOptionsMenu != null) {
            mOptionsMenu.clear();
        }
    }

    // defer adapter refreshes while the fragment transition animation runs
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A positive nextAnim is an animation resource id, and only then is a listener attached.
        // For the default animation mFragmentAnimating is never set, so refreshes are never
        // deferred.
        Animation animation;
        if (nextAnim > 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    // Replays a refresh that updateAdapter skipped while mFragmentAnimating was
                    // true.
                    if (mRefreshAdapter) updateAdapter();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }

        return animation;
    }

    @Override
    public void onResume() {
        super.onResume();
        showActionBar();
        updateOptionsMenu();

        // Only organizations need a fetch. Teams and individuals are taken from what the event
        // already holds, so that list is drawn at once.
        if (mSpecialEvent != null) {
            setTitle();
            if (mShowOrganizations) {
                fetchParticipatingOrgs();
            } else {
                updateUI();
            }
        } else {
            // Without an event there is nothing to list, so the fragment is closed instead.
            dismissFragment();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the fetched organizations when leaving, so onResume always starts from an empty
        // list and fetches again.
        if (mSpecialEvent != null) {
            mSpecialEvent.clearParticipatingOrganizations();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView; each newly created view registers again.
        EventBus.getDefault().unregister(this);
    }

    private void fetchParticipatingOrgs() {
        // Nothing is returned here. Completion or failure comes back as an EventBus message,
        // handled by the two subscriber methods below.
        mSpecialEvent.fetchParticipatingOrganizations(getActivity());
    }

    /**
     * Delivered on the main thread, so updateUI can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotParticipatingOrganizationsMessage(SpecialEvent.GotParticipatingOrganizationsMessage message) {
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetParticipatingOrganizationsMessage(SpecialEvent.FailedToGetParticipatingOrganizationsMessage message) {
        // The dialog needs an attached activity; without one the failure is dropped silently.
        // Pressing OK closes the fragment, since the list cannot be shown.
        if (getActivity() != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(getString(R.string.oops));
            alert.setMessage(getString(R.string.error_getting_special_event_participating_orgs));
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismissFragment();
                }
            });
            alert.show();
        }
    }

    /**
     * The title follows the same flag priority as the adapter. With no flag set, the activity
     * title is left unchanged.
     */
    private void setTitle() {
        if (getActivity() != null) {
            if (mShowOrganizations) {
                getActivity().setTitle(getString(R.string.title_special_event_orgs));
            } else if (mShowTeams) {
                getActivity().setTitle(getString(R.string.title_special_event_teams));
            } else if (mShowIndividuals) {
                getActivity().setTitle(getString(R.string.title_special_event_individuals));
            }
        }
    }

    /**
     * Progress state is set first, then rows. The progress bar is always updated at once, while
     * updateAdapter may defer itself during an animation.
     */
    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    /**
     * Decides the spinner and empty text from the event's organization list and fetch state, in
     * every mode. While fetching with no organizations yet, the spinner shows and the text is
     * blank. After a fetch that ended empty with an error set, the spinner hides and the error
     * text appears. Empty with no error shows the no-organizations text in organization mode and
     * blank text otherwise.
     */
    private void updateProgressBar() {
        if (mSpecialEvent.isGettingParticipatingOrgs()) {
            mEmptyListTextView.setText("");
            if (mSpecialEvent.getParticipatingOrgs().isEmpty()) {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            if (!mSpecialEvent.getParticipatingOrgs().isEmpty()) {
                mEmptyListTextView.setText("");
            } else if (mSpecialEvent.getErrorGettingParticipatingOrgs() != null) {
                mEmptyListTextView.setText(getString(R.string.error_loading_entries));
            } else {
                if (mShowOrganizations) {
                    mEmptyListTextView.setText(getString(R.string.text_special_event_no_orgs));
                } else {
                    mEmptyListTextView.setText("");
                }
            }
        }
    }

    /**
     * Skipped when the fragment is not attached. During an animation it only sets mRefreshAdapter
     * for onAnimationEnd.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;
                // The adapter is created once and kept across view recreation. Later calls hand it
                // the event's current lists, which may be new list objects after a refetch.
                if (mAdapter == null) {
                    mAdapter = new ParticipantAdapter(mSpecialEvent.getParticipatingOrgs(), mSpecialEvent.getTeams(), mSpecialEvent.getIndividuals());
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mAdapter.setOrganizations(mSpecialEvent.getParticipatingOrgs());
                    mAdapter.setTeams(mSpecialEvent.getTeams());
                    mAdapter.setIndividuals(mSpecialEvent.getIndividuals());
                    // After onCreateView inflates a new RecyclerView, the kept adapter is not
                    // attached to it yet, so it is set again before notifying.
                    if (mRecyclerView.getAdapter() != mAdapter) mRecyclerView.setAdapter(mAdapter);
                    // A full refresh, because the lists may have been replaced wholesale and there
                    // are no per-item changes to report.
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    /**
     * Builds a SpecialEventLeader carrying only the chosen organization's name and id, then opens
     * the participant screen for it. Requires the host activity to be a BottomNavActivity.
     */
    private void showOrgResults() {
        if (mSelectedOrg != null) {
            final SpecialEventLeader leader = new SpecialEventLeader();
            leader.setFormattedName(mSelectedOrg.getName());
            leader.setOrgId(mSelectedOrg.getOrganizationId());
            final SpecialEventParticipantFragment fragment = SpecialEventParticipantFragment.newInstance(mSpecialEvent, leader);
            final BottomNavActivity activity = (BottomNavActivity) getActivity();
            if (activity != null) activity.changeFragment(fragment);
        }
    }

    /**
     * Same as showOrgResults, but the leader carries a team id.
     */
    private void showTeamResults() {
        if (mSelectedTeam != null) {
            final SpecialEventLeader leader = new SpecialEventLeader();
            leader.setFormattedName(mSelectedTeam.getName());
            leader.setTeamId(mSelectedTeam.getTeamId());
            final SpecialEventParticipantFragment fragment = SpecialEventParticipantFragment.newInstance(mSpecialEvent, leader);
            final BottomNavActivity activity = (BottomNavActivity) getActivity();
            if (activity != null) activity.changeFragment(fragment);
        }
    }

    /**
     * Same as showOrgResults, but the leader carries an individual id.
     */
    private void showIndividualResults() {
        if (mSelectedIndividual != null) {
            final SpecialEventLeader leader = new SpecialEventLeader();
            leader.setFormattedName(mSelectedIndividual.getName());
            leader.setIndividualId(mSelectedIndividual.getIndividualId());
            final SpecialEventParticipantFragment fragment = SpecialEventParticipantFragment.newInstance(mSpecialEvent, leader);
            final BottomNavActivity activity = (BottomNavActivity) getActivity();
            if (activity != null) activity.changeFragment(fragment);
        }
    }

    /**
     * Used by header links. Each link target clears the back stack and replaces the bottom
     * navigation fragment with a MeFragment built from a different pattern of true flags. showRace
     * and its team and individual variants also pass the event id.
     */
    private void showProfile() {
        final BottomNavActivity activity = (BottomNavActivity) getActivity();
        clearBackStack();
        MeFragment fragment = MeFragment.newInstance(null, 0, 0,
                false, false, false, false, false, false, false, false,
                false, false, true, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        if (activity != null) activity.changeBottomNavFragment(fragment);
    }

    /**
     * Link target that sets a single flag and passes 0 where showRace passes the event id.
     */
    private void showRaces() {
        final BottomNavActivity activity = (BottomNavActivity) getActivity();
        clearBackStack();
        MeFragment fragmentToLoad = MeFragment.newInstance(null, 0, 0,
                false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, true, false, false, false, false, false, false, false,
                false);
        if (activity != null) activity.changeBottomNavFragment(fragmentToLoad);
    }

    /**
     * Passes this event's id along with two set flags. showRaceTeam and showRaceIndividual each
     * set one more flag on top of this pattern.
     */
    private void showRace() {
        final BottomNavActivity activity = (BottomNavActivity) getActivity();
        clearBackStack();
        MeFragment fragmentToLoad = MeFragment.newInstance(null, mSpecialEvent.getEventId(), 0,
                false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, true, false, false, true, false, false, false,
                false, false, false, false, false);
        if (activity != null) activity.changeBottomNavFragment(fragmentToLoad);
    }

    private void showRaceTeam() {
        final BottomNavActivity activity = (BottomNavActivity) getActivity();
        clearBackStack();
        MeFragment fragmentToLoad = MeFragment.newInstance(null, mSpecialEvent.getEventId(), 0,
                false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, true, false, true, true, false, false, false,
                false, false, false, false, false);
        if (activity != null) activity.changeBottomNavFragment(fragmentToLoad);
    }

    private void showRaceIndividual() {
        final BottomNavActivity activity = (BottomNavActivity) getActivity();
        clearBackStack();
        MeFragment fragmentToLoad = MeFragment.newInstance(null, mSpecialEvent.getEventId(), 0,
                false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, true, true, false, true, false, false, false,
                false, false, false, false, false);
        if (activity != null) activity.changeBottomNavFragment(fragmentToLoad);
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    // RecyclerView ParticipantHolder

    private static abstract class ParticipantHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Inflates the given layout and makes this holder the click listener of the whole row;
         * subclasses override onClick. Setting the listener also makes the row clickable, which
         * subclasses undo as needed.
         */
        private ParticipantHolder(LayoutInflater inflater,
                                  ViewGroup parent,
                                  int resId) {
            super(inflater.inflate(resId, parent, false));
            itemView.setOnClickListener(this);
        }

        /**
         * Clicks are ignored by default; only TitleViewHolder reacts.
         */
        @Override
        public void onClick(View v) {

        }
    }

    // RecyclerView ParticipantAdapter

    private class ParticipantAdapter extends RecyclerView.Adapter<ParticipantHolder> {

        /**
         * The lists are held by reference, exactly as handed over from the SpecialEvent getters,
         * and may be null. Every read checks for null.
         */
        private List<Organization> mOrganizations;
        private List<SpecialEventTeam> mTeams;
        private List<SpecialEventIndividual> mIndividuals;

        private ParticipantAdapter(List<Organization> organizations,
                                   List<SpecialEventTeam> teams,
                                   List<SpecialEventIndividual> individuals) {
            mOrganizations = organizations;
            mTeams = teams;
            mIndividuals = individuals;
        }

        /**
         * The layout inflater comes from the fragment's activity rather than from parent.
         */
        @Override
        public ParticipantHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER:
                    return new HeaderTextViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_TITLE:
                    return new TitleViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_FOOTER:
                default:
                    return new FooterViewHolder(inflater, parent);
            }
        }

        /**
         * Casts each holder by the same position rules as getItemViewType; if the two methods
         * disagree for a position, the cast fails. With no show flag set, nothing is bound.
         */
        @Override
        public void onBindViewHolder(ParticipantHolder holder, int position) {
            if (mShowOrganizations) {
                // With a non-empty description, position 0 is the header and organizations shift
                // down by one. Position p shows organization p - 1 up to the list size, and the
                // position after that is the footer.
                if (mSpecialEvent.getOrgsDescriptionHTML() != null && !mSpecialEvent.getOrgsDescriptionHTML().isEmpty()) {
                    if (position == 0) {
                        ((HeaderTextViewHolder)holder).bind();
                    } else if (mOrganizations != null && position <= mOrganizations.size()) {
                        Organization organization = mOrganizations.get(position -1);
                        ((TitleViewHolder)holder).bind(organization, null, null);
                    } else {
                        ((FooterViewHolder)holder).bind();
                    }
                } else {
                    // Without a description, organizations start at position 0, and the position
                    // equal to the list size is the footer.
                    if (mOrganizations != null && position < mOrganizations.size()) {
                        Organization organization = mOrganizations.get(position);
                        ((TitleViewHolder)holder).bind(organization, null, null);
                    } else {
                        ((FooterViewHolder)holder).bind();
                    }
                }
            } else if (mShowTeams) {
                // Same layout as for organizations, using the team description and list.
                if (mSpecialEvent.getTeamsDescriptionHTML() != null && !mSpecialEvent.getTeamsDescriptionHTML().isEmpty()) {
                    if (position == 0) {
                        ((HeaderTextViewHolder)holder).bind();
                    } else if (mTeams != null && position <= mTeams.size()) {
                        SpecialEventTeam team = mTeams.get(position -1);
                        ((TitleViewHolder)holder).bind(null, team, null);
                    } else {
                        ((FooterViewHolder)holder).bind();
                    }
                } else {
                    if (mTeams != null && position < mTeams.size()) {
                        SpecialEventTeam team = mTeams.get(position);
                        ((TitleViewHolder)holder).bind(null, team, null);
                    } else {
                        ((FooterViewHolder)holder).bind();
                    }
                }
            } else if (mShowIndividuals) {
                // Same layout again, for individuals.
                if (mSpecialEvent.getIndividualDescriptionHTML() != null && !mSpecialEvent.getIndividualDescriptionHTML().isEmpty()) {
                    if (position == 0) {
                        ((HeaderTextViewHolder)holder).bind();
                    } else if (mIndividuals != null && position <= mIndividuals.size()) {
                        SpecialEventIndividual individual = mIndividuals.get(position -1);
                        ((TitleViewHolder)holder).bind(null, null, individual);
                    } else {
                        ((FooterViewHolder)holder).bind();
                    }
                } else {
                    if (mIndividuals != null && position < mIndividuals.size()) {
                        SpecialEventIndividual individual = mIndividuals.get(position);
                        ((TitleViewHolder)holder).bind(null, null, individual);
                    } else {
                        ((FooterViewHolder)holder).bind();
                    }
                }
            }
        }

        /**
         * One row for the footer, one more for the header when the description is non-empty, and
         * one per participant. For example, 3 organizations with a description give 2 + 3 = 5
         * rows: header at 0, organizations at 1 to 3, footer at 4. Without a description they give
         * 1 + 3 = 4 rows, with the footer at 3. A null list leaves only the fixed rows.
         */
        @Override
        public int getItemCount() {
            if (mShowOrganizations) {
                int count = (mSpecialEvent.getOrgsDescriptionHTML() != null && !mSpecialEvent.getOrgsDescriptionHTML().isEmpty()) ? 2 : 1;
                return mOrganizations == null ? count : count + mOrganizations.size();
            } else if (mShowTeams) {
                int count = (mSpecialEvent.getTeamsDescriptionHTML() != null && !mSpecialEvent.getTeamsDescriptionHTML().isEmpty()) ? 2 : 1;
                return mTeams == null ? count : count + mTeams.size();
            } else if (mShowIndividuals) {
                int count = (mSpecialEvent.getIndividualDescriptionHTML() != null && !mSpecialEvent.getIndividualDescriptionHTML().isEmpty()) ? 2 : 1;
                return mIndividuals == null ? count : count + mIndividuals.size();
            }
            // No mode chosen gives a single row, which getItemViewType types as 0 and
            // onCreateViewHolder builds as a footer.
            return 1;
        }

        /**
         * Must match onBindViewHolder and getItemCount position for position.
         */
        @Override
        public int getItemViewType(int position) {
            if (mShowOrganizations) {
                if (mSpecialEvent.getOrgsDescriptionHTML() != null && !mSpecialEvent.getOrgsDescriptionHTML().isEmpty()) {
                    if (position == 0) {
                        return RECYCLER_VIEW_TYPE_HEADER;
                    } else if (mOrganizations != null && position <= mOrganizations.size()) {
                        return RECYCLER_VIEW_TYPE_TITLE;
                    }
                    // Any position after the last participant is the footer.
                    return RECYCLER_VIEW_TYPE_FOOTER;
                } else {
                    if (mOrganizations != null && position < mOrganizations.size()) {
                        return RECYCLER_VIEW_TYPE_TITLE;
                    }
                }
                return RECYCLER_VIEW_TYPE_FOOTER;
            } else if (mShowTeams) {
                if (mSpecialEvent.getTeamsDescriptionHTML() != null && !mSpecialEvent.getTeamsDescriptionHTML().isEmpty()) {
                    if (position == 0) {
                        return RECYCLER_VIEW_TYPE_HEADER;
                    } else if (mTeams != null && position <= mTeams.size()) {
                        return RECYCLER_VIEW_TYPE_TITLE;
                    }
                    return RECYCLER_VIEW_TYPE_FOOTER;
                } else {
                    if (mTeams != null && position < mTeams.size()) {
                        return RECYCLER_VIEW_TYPE_TITLE;
                    }
                }
                return RECYCLER_VIEW_TYPE_FOOTER;
            } else if (mShowIndividuals) {
                if (mSpecialEvent.getIndividualDescriptionHTML() != null && !mSpecialEvent.getIndividualDescriptionHTML().isEmpty()) {
                    if (position == 0) {
                        return RECYCLER_VIEW_TYPE_HEADER;
                    } else if (mIndividuals != null && position <= mIndividuals.size()) {
                        return RECYCLER_VIEW_TYPE_TITLE;
                    }
                    return RECYCLER_VIEW_TYPE_FOOTER;
                } else {
                    if (mIndividuals != null && position < mIndividuals.size()) {
                        return RECYCLER_VIEW_TYPE_TITLE;
                    }
                }
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
            return 0;
        }

        /**
         * The setters only swap references; the caller must then call notifyDataSetChanged, as
         * updateAdapter does.
         */
        void setOrganizations(List<Organization> organizations) {
            mOrganizations = organizations;
        }

        void setTeams(List<SpecialEventTeam> teams) {
            mTeams = teams;
        }

        void setIndividuals(List<SpecialEventIndividual> individuals) {
            mIndividuals = individuals;
        }
    }

    // RecyclerView HeaderTextViewHolder

    private class HeaderTextViewHolder extends ParticipantHolder {
        private final TextView mTextView;

        /**
         * A text row for the decoded description. The row itself does not react to taps; links
         * inside it are handled by the movement method.
         */
        private HeaderTextViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_entry_text_view);
            mTextView = itemView.findViewById(R.id.text_view);
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());
            itemView.setClickable(false);
            mTextView.setClickable(false);
        }

        /**
         * Picks the description of the first mode whose flag is set and whose HTML is non-empty.
         * If none qualifies, the text view keeps whatever it showed before. The decoded result is
         * cast to Spannable so its spans can be replaced in place.
         */
        private void bind() {
            Spannable spans = null;
            if (mShowOrganizations && mSpecialEvent.getOrgsDescriptionHTML() != null && !mSpecialEvent.getOrgsDescriptionHTML().isEmpty()) {
                spans = (Spannable) HTML.decodeHTMLFromString(mSpecialEvent.getOrgsDescriptionHTML());
            } else if (mShowTeams && mSpecialEvent.getTeamsDescriptionHTML() != null && !mSpecialEvent.getTeamsDescriptionHTML().isEmpty()) {
                spans = (Spannable) HTML.decodeHTMLFromString(mSpecialEvent.getTeamsDescriptionHTML());
            } else if (mShowIndividuals && mSpecialEvent.getIndividualDescriptionHTML() != null && !mSpecialEvent.getIndividualDescriptionHTML().isEmpty()) {
                spans = (Spannable) HTML.decodeHTMLFromString(mSpecialEvent.getIndividualDescriptionHTML());
            }
            if (spans != null) {
                final int len = spans.length();
                // The spans are collected into an array before the loop, so replacing them does
                // not change what is being iterated.
                final URLSpan[] spanArray = spans.getSpans(0, len, URLSpan.class);
                int start, end, flags;
                ClickableSpan clickableSpan;
                // replace each link with an in-app navigation span
                for (URLSpan urlSpan : spanArray) {
                    // Captured as a final local so the click handler below can read this span's
                    // URL later.
                    final URLSpan span = urlSpan;
                    start = spans.getSpanStart(span);
                    end = spans.getSpanEnd(span);
                    flags = spans.getSpanFlags(span);
                    clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // Prefix tests run from longer to shorter paths, because every longer
                            // race URL also starts with the plain race prefix. Moving the plain
                            // race test earlier would send team and individual links to showRace.
                            // URLs matching none of the prefixes do nothing when tapped.
                            if (span.getURL().startsWith("http://native.company.example/races")) {
                                showRaces();
                            } else if (span.getURL().startsWith("http://native.company.example/race_team")) {
                                showRaceTeam();
                            } else if (span.getURL().startsWith("http://native.company.example/race_individual")) {
                                showRaceIndividual();
                            } else if (span.getURL().startsWith("http://native.company.example/race")) {
                                showRace();
                            } else if (span.getURL().startsWith("http://native.company.example/profile")) {
                                showProfile();
                            }
                        }
                    };
                    // The new span keeps the original range and flags. The URL span is then
                    // removed, so the link opens only the in-app screen.
                    spans.setSpan(clickableSpan, start, end, flags);
                    spans.removeSpan(span);
                }
                // The text is set only after all links are replaced.
                mTextView.setText(spans);
            }
        }
    }

    // RecyclerView FooterViewHolder

    private class FooterViewHolder extends ParticipantHolder {

        /**
         * A non-interactive trailing row; bind has nothing to set.
         */
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_entry_footer);
            itemView.setClickable(false);
        }

        private void bind() {

        }
    }

    // RecyclerView TitleViewHolder

    private class TitleViewHolder extends ParticipantHolder {

        private final TextView mTitleTextView;
        /**
         * The row's item, kept for onClick. Only one of the three is set for each row in the modes
         * the adapter handles.
         */
        private Organization mOrganization;
        private SpecialEventTeam mTeam;
        private SpecialEventIndividual mIndividual;

        /**
         * setOnClickListener in the base constructor made the row clickable, so it is reset here.
         * It is enabled again only when the event reports aggregates for the current mode; without
         * them, taps on the row do not navigate.
         */
        private TitleViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_entry_title);
            mTitleTextView = itemView.findViewById(R.id.text_view_title);
            itemView.setClickable(false);
            if (mShowOrganizations && mSpecialEvent.isOrganizationAggregatesAvailable()) {
                itemView.setClickable(true);
            } else if (mShowTeams && mSpecialEvent.isTeamAggregatesAvailable()) {
                itemView.setClickable(true);
            } else if (mShowIndividuals && mSpecialEvent.isIndividualAggregatesAvailable()) {
                itemView.setClickable(true);
            }
        }

        /**
         * Stores all three arguments, replacing the previous binding, and shows the name of the
         * first non-null one. The title is blank when all three are null.
         */
        private void bind(Organization organization, SpecialEventTeam team, SpecialEventIndividual individual) {
            mOrganization = organization;
            mTeam = team;
            mIndividual = individual;

            if (organization != null) {
                mTitleTextView.setText(organization.getName());
            } else if (team != null) {
                mTitleTextView.setText(team.getName());
            } else if (individual != null) {
                mTitleTextView.setText(individual.getName());
            } else {
                mTitleTextView.setText("");
            }
        }

        @Override
        public void onClick(View v) {
            // Copies the binding into the fragment's selection fields before navigating, because
            // the show*Results methods read those fields rather than taking arguments.
            mSelectedOrg = mOrganization;
            mSelectedTeam = mTeam;
            mSelectedIndividual = mIndividual;
            // The mode check keeps an item of another type from navigating. The adapter binds only
            // the item matching the mode.
            if (mShowOrganizations && mOrganization != null) {
                showOrgResults();
            } else if (mShowTeams && mTeam != null) {
                showTeamResults();
            } else if (mShowIndividuals && mIndividual != null) {
                showIndividualResults();
            }
        }
    }
}
