/*
 * Lets the user search for members by name and pick one, then hands the pick to whichever flow
 * opened the screen. Each text change clears the previous results and starts a query through
 * MemberAutoComplete. Results and failures come back as EventBus messages, and both refresh the
 * progress bar, the empty-state text and the list adapter. A tapped row either adds the member to
 * the do-not-contact list, or passes the member to a trip or race-event fragment, and then closes
 * this fragment. The EventBus registration is tied to the view's lifetime and the Picasso instance
 * to the fragment's lifetime.
 */
package com.peldaria.qummute.controller;

import android.content.DialogInterface;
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

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.DoNotContact;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.MemberAutoComplete;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.DividerItemHorizontalLine;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectMemberFragment extends BaseFragment {
    /**
     * Returned by getFragmentContainerType so the base class can tell which container hosts this
     * fragment.
     */
    public final static int FRAGMENT_CONTAINER_TYPE = 2;

    private final static String TAG = "QM_SelectMember";

    /**
     * View types for MatchAdapter: a row whose position lies inside the member list uses the
     * member type, and any later position uses the footer type.
     */
    private final static int RECYCLER_VIEW_TYPE_MEMBER = 1;
    private final static int RECYCLER_VIEW_TYPE_FOOTER = 2;

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARGUMENT_ADDING_DO_NOT_CONTACT = "adding_do_not_contact";
    private static final String ARGUMENT_SELECTING_MEMBER_FOR_TRIP = "selecting_member_for_trip";
    private static final String ARGUMENT_PRESELECTED_EVENT_ID = "preselected_event_id";
    private static final String ARGUMENT_MEMBERS_TO_EXCLUDE = "members_to_exclude";

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;
    private SystemActivityDialog mSystemActivityDialog;

    private Menu mOptionsMenu;

    private EditText mSearchEditText;

    private MatchAdapter mAdapter;
    private Picasso mPicasso;

    private MemberAutoComplete mMemberAutoComplete;
    private boolean mAddingDoNotContact;
    private boolean mSelectingMemberForTrip;
    private int mPreselectedEventId;
    /**
     * Stays null when newInstance got no exclusions. In do-not-contact mode, onResume replaces it
     * with the current do-not-contact list.
     */
    private List<Member> mMembersToExclude;

    /**
     * The flags pick the tap behaviour checked in MemberViewHolder.onClick. The exclusion list is
     * copied into an ArrayList so it can be stored as a Serializable, and it is stored only when
     * it is non-null and non-empty.
     */
    public static SelectMemberFragment newInstance(boolean addingDoNotContact, boolean selectingMemberForTrip, int preselectedEventId, List<Member> membersToExclude) {
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_ADDING_DO_NOT_CONTACT, addingDoNotContact);
        args.putBoolean(ARGUMENT_SELECTING_MEMBER_FOR_TRIP, selectingMemberForTrip);
        args.putInt(ARGUMENT_PRESELECTED_EVENT_ID, preselectedEventId);
        if (membersToExclude != null && !membersToExclude.isEmpty()) {
            args.putSerializable(ARGUMENT_MEMBERS_TO_EXCLUDE, new ArrayList<Member>(membersToExclude));
        }
        SelectMemberFragment fragment = new SelectMemberFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unknown keys read as false or 0, so a fragment built without arguments acts as a plain
        // picker that just closes on tap.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            mAddingDoNotContact = bundle.getBoolean(ARGUMENT_ADDING_DO_NOT_CONTACT);
            mSelectingMemberForTrip = bundle.getBoolean(ARGUMENT_SELECTING_MEMBER_FOR_TRIP);
            mPreselectedEventId = bundle.getInt(ARGUMENT_PRESELECTED_EVENT_ID);
            if (bundle.containsKey(ARGUMENT_MEMBERS_TO_EXCLUDE)) {
                //noinspection unchecked
                mMembersToExclude = (ArrayList<Member>) bundle.getSerializable(ARGUMENT_MEMBERS_TO_EXCLUDE);
            }
        }

        if (getActivity() != null) {
            // A Picasso instance owned by this fragment. onDestroy shuts it down, so row photos
            // can only load while the fragment exists.
            mPicasso = new Picasso.Builder(getActivity()).build();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView. Registering here means result messages are
        // only handled while a view exists to update.
        EventBus.getDefault().register(this);

        View rootView = inflater.inflate(R.layout.fragment_search_members, container, false);

        matchActivityBackgroundColor(rootView);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_list_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        DividerItemHorizontalLine horizontalDecoration = new DividerItemHorizontalLine(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(horizontalDecoration);
        mRecyclerView.setHasFixedSize(true);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.fragment_list_swipe_refresh_layout);
        // Pull-to-refresh is turned off; the layout's refresh indicator is only reset by the
        // do-not-contact failure handler.
        mSwipeRefreshLayout.setEnabled(false);

        mEmptyListTextView = (TextView) rootView.findViewById(R.id.fragment_list_empty_textview);

        mRecyclerProgressBar = (ProgressBar) rootView.findViewById(R.id.fragment_list_progress_bar);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // The provider is bound to the view lifecycle, so it is removed with the view.
        // onCreateMenu clears the menu, so no options items show on this screen, and
        // onMenuItemSelected returns false so any item taps pass on to other handlers.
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

        return rootView;
    }

    /**
     * Empties the options menu. It does nothing until onCreateMenu has stored the menu or once the
     * activity is gone.
     */
    private void updateOptionsMenu() {
        if (getActivity() == null || mOptionsMenu == null) {
            return;
        }

        mOptionsMenu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        showActionBar();

        updateOptionsMenu();

        // The activity is cast to BottomNavActivity, so this fragment must be hosted there. Its
        // search action bar supplies the query field.
        BottomNavActivity activity = ((BottomNavActivity) getActivity());
        if (activity != null) {
            mSearchEditText = activity.useSearchActionBar();
            mSearchEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            mSearchEditText.setHint(getString(R.string.members_search_members));
            mSearchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                // The order matters: clearing first lets updateUI show the blank or loading state
                // at once, and submitSearch then starts the new query. Each edit therefore
                // replaces results rather than adding to them.
                @Override
                public void afterTextChanged(Editable editable) {
                    // Clear any old query results
                    mMemberAutoComplete.clearMembers();

                    updateUI();

                    submitSearch();
                }
            });
            mSearchEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Done reruns the search with the current text. Returning true for every action marks
            // the event as handled, so the editor's default handling for it does not run.
            mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_DONE:
                            // Done button has been tapped
                            submitSearch();
                        default:
                            // Intentional pass-through
                            break;
                    }
                    return true;
                }
            });
        }

        // Focus and keyboard are requested 300 ms later rather than immediately, giving the search
        // action bar time to be shown first.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSearchEditText.requestFocus();

                showKeyboard();
            }
        }, 300);

        // Re-read on every resume so that members already blocked are left out of do-not-contact
        // searches.
        if (mAddingDoNotContact) {
            mMembersToExclude = DoNotContact.get().getDoNotContact();
        }

        if (getActivity() != null) {
            // A new autocomplete object is built on each resume with the current exclusions and
            // event id. The text watcher above relies on it, and it only fires after this
            // assignment when the user types.
            mMemberAutoComplete = new MemberAutoComplete(getActivity(), 5, mMembersToExclude, mPreselectedEventId);
        }

        // Sets the initial empty, loading or error state before any query has returned.
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only hides the dialog here; it is dismissed for good in onDestroyView.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);

        BottomNavActivity activity = ((BottomNavActivity) getActivity());
        if (activity != null) {
            // Gives the activity back its normal action bar in place of the search bar borrowed in
            // onResume.
            activity.useRegularActionBar();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mPicasso != null) {
            mPicasso.shutdown();
            mPicasso = null;
        }
    }

    /**
     * Passes the field's full current text to the autocomplete, then shows the spinner if a query
     * is now running.
     */
    private void submitSearch() {
        mMemberAutoComplete.searchForMembers(mSearchEditText.getText().toString());
        updateProgressBar();
    }

    /**
     * Result handlers run on the main thread, so they can touch views directly. Success and
     * failure both just redraw from the autocomplete's state.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMembersMessage(MemberAutoComplete.GotMembersMessage message) {
        updateUI();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetMembersMessage(MemberAutoComplete.FailedToGetMembersMessage message) {
        updateUI();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddDoNotContactDoneMessage(DoNotContact.AddDoNotContactDoneMessage message) {
        dismissFragment();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToAddDoNotContactMessage(DoNotContact.FailedToAddDoNotContactMessage message) {
        // Stops the refresh indicator before the error is reported. Without an activity, no dialog
        // can be built, so the handler returns early.
        mSwipeRefreshLayout.setRefreshing(false);

        if (getActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.error));
        builder.setMessage(getString(R.string.members_block_member_failed_to_add));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Pressing OK on the error closes the picker as well, so the user goes back to the
                // caller instead of retrying here.
                dismissFragment();
            }
        });
        builder.show();
    }

    private void updateUI() {
        updateProgressBar();

        updateAdapter();
    }

    /**
     * Picks the spinner and empty-text state. While loading, the spinner shows only if no rows are
     * listed yet. Once idle, rows clear the text, an error shows the generic error, and otherwise
     * "no results" shows only for a non-empty query. For example, an idle search for "zz" with
     * zero members and no error shows "no results", while the same state with an empty field shows
     * nothing.
     */
    private void updateProgressBar() {
        if (mMemberAutoComplete.isGettingMembers()) {
            mEmptyListTextView.setText("");

            if (mMemberAutoComplete.getMembers().isEmpty()) {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            if (!mMemberAutoComplete.getMembers().isEmpty()) {
                mEmptyListTextView.setText("");
            } else if (mMemberAutoComplete.getErrorGettingMembers() != null) {
                mEmptyListTextView.setText(getString(R.string.generic_query_error));
            } else {
                String message;

                if (!mSearchEditText.getText().toString().isEmpty()) {
                    message = getString(R.string.select_members_no_results);
                } else {
                    message = "";
                }

                mEmptyListTextView.setText(message);
            }
        }
    }

    /**
     * Skipped when the fragment is not attached, because a bus message can arrive after it has
     * left its activity.
     */
    private void updateAdapter() {
        if (!isAdded()) {
            return;
        }

        if (mAdapter == null) {
            mAdapter = new MatchAdapter(mMemberAutoComplete.getMembers());
        } else {
            // setMembers swaps the list without notifying the adapter. Setting the adapter again
            // below makes the RecyclerView drop its current rows and bind them anew from the new
            // list.
            mAdapter.setMembers(mMemberAutoComplete.getMembers());
        }

        mRecyclerView.setAdapter(mAdapter);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed message) {
        clearFormFocus();
    }

    private void clearFormFocus() {
        mEmptyListTextView.requestFocus();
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
     * Base holder that inflates the given row layout and makes the whole row clickable. Its
     * onClick does nothing, which is what footer rows keep.
     */
    private abstract static class MatchHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private MatchHolder(LayoutInflater inflater, ViewGroup parent, @LayoutRes int layoutRes) {
            super(inflater.inflate(layoutRes, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }

    private class MemberViewHolder extends MatchHolder {
        private final ShapeableImageView mPhotoImageView;
        private final TextView mTitleTextView;
        private final TextView mSubtitleTextView;
        private final ImageView mIconImageView;
        private final ProgressBar mProgressBar;

        /**
         * Built in each holder's constructor from the image view's own shape, with every corner
         * set to 30 scaled through Device.scaledDimension.
         */
        public ShapeAppearanceModel mPhotoShapeAppearanceModel;

        private Member mMember;

        private MemberViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_member_search_results);

            mPhotoImageView = itemView.findViewById(R.id.list_item_member_search_results_photo);
            mTitleTextView = itemView.findViewById(R.id.list_item_member_search_results_title_textview);
            mSubtitleTextView = itemView.findViewById(R.id.list_item_member_search_results_subtitle_textview);
            mIconImageView = itemView.findViewById(R.id.list_item_member_search_results_icon);
            mProgressBar = itemView.findViewById(R.id.list_item_member_search_results_progress_bar);

            if (mPhotoShapeAppearanceModel == null) {
                mPhotoShapeAppearanceModel = mPhotoImageView.getShapeAppearanceModel().toBuilder()
                    .setAllCornerSizes((int) Device.scaledDimension(30))
                    .build();
            }
            mPhotoImageView.setShapeAppearanceModel(mPhotoShapeAppearanceModel);
        }

        /**
         * Holders are reused by the RecyclerView, so every view is reset here. The spinner shows
         * until the photo or placeholder is in place, and the icon is cleared unless the member is
         * blocked.
         */
        private void bind(Member member) {
            if (member == null) {
                return;
            }

            mMember = member;

            mProgressBar.setVisibility(View.VISIBLE);

            mTitleTextView.setText(mMember.getFullname());

            String itemSubtitle = "(" + mMember.getUsername() + ")";

            mSubtitleTextView.setText(itemSubtitle);

            // A member preference of -1 gets the block icon. Setting resource 0 removes an icon
            // left over from an earlier bound member.
            if (mMember.getMemberPreference() == -1) {
                mIconImageView.setImageResource(R.drawable.image_block);
            } else {
                mIconImageView.setImageResource(0);
            }

            // A null or empty small photo URL goes straight to the placeholder. A failed download
            // also falls back to it, so the spinner is always hidden in the end.
            if (mMember.getMemberPhoto().getSmallURL() != null && !mMember.getMemberPhoto().getSmallURL().isEmpty()) {
                mPicasso.load(mMember.getMemberPhoto().getSmallURL()).into(mPhotoImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onError(Exception e) {
                        loadPhotoPlaceholder();
                    }
                });
            } else {
                loadPhotoPlaceholder();
            }
        }

        /**
         * Chooses the avatar from the gender code: 2 gives the female avatar, 3 the male avatar,
         * and 0, 1 or any other value the neutral avatar. The row spinner is then hidden.
         */
        private void loadPhotoPlaceholder() {
            switch (mMember.getGender()) {
                case 2:
                    mPhotoImageView.setImageResource(R.drawable.profile_avatar_female);
                    break;
                case 3:
                    mPhotoImageView.setImageResource(R.drawable.profile_avatar_male);
                    break;
                case 0:
                case 1:
                default:
                    mPhotoImageView.setImageResource(R.drawable.profile_avatar_neutral);
                    break;
            }

            mProgressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Modes are checked in order, so do-not-contact wins if several flags are set. In that
         * mode the add runs asynchronously; the fragment closes only once a success or failure
         * message arrives, with the activity dialog showing meanwhile.
         */
        @Override
        public void onClick(View v) {
            if (mAddingDoNotContact) {
                mSystemActivityDialog.showAdding(true);
                DoNotContact.get().addDoNotContact(getActivity(), mMember);
            } else if (mSelectingMemberForTrip) {
                if (getActivity() != null) {
                    // Only RecordTripFragment or VerifiedTripProfileFragment in the first overlay
                    // receive the member. Any other fragment there is skipped, and this screen
                    // still closes.
                    Fragment containerFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_layout_overlay1);

                    if (containerFragment instanceof RecordTripFragment) {
                        ((RecordTripFragment) containerFragment).changedMembers(mMember);
                    } else if (containerFragment instanceof VerifiedTripProfileFragment) {
                        ((VerifiedTripProfileFragment) containerFragment).changedMembers(mMember);
                    }

                    dismissFragment();
                }
            } else if (mPreselectedEventId > 0) {
                if (getActivity() != null) {
                    RaceEventParticipationFragment containerFragment = (RaceEventParticipationFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);

                    if (containerFragment != null) {
                        containerFragment.changedMembers(mMember);
                    }

                    dismissFragment();
                }
            } else {
                dismissFragment();
            }
        }
    }

    /**
     * A footer row that ignores taps and takes the activity background so it blends with the
     * screen.
     */
    private class FooterViewHolder extends MatchHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_search_results_footer);
            itemView.setClickable(false);
            itemView.setBackgroundColor(getActivityBackgroundColor());
        }

        private void bind() {
        }
    }

    /**
     * Stores the list it is given rather than copying it, so it shows whatever the autocomplete's
     * member list holds at bind time.
     */
    private class MatchAdapter extends RecyclerView.Adapter<MatchHolder> {
        private List<Member> mMembers;

        private MatchAdapter(List<Member> Members) {
            mMembers = Members;
        }

        @NonNull
        @Override
        public MatchHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            MatchHolder holder;

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_MEMBER:
                    holder = new MemberViewHolder(inflater, parent);
                    break;
                case RECYCLER_VIEW_TYPE_FOOTER:
                default:
                    holder = new FooterViewHolder(inflater, parent);
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull MatchHolder holder, int position) {
            // Uses the same position rule as getItemViewType, so each cast matches the holder type
            // created for that position.
            if (position < mMembers.size()) {
                Member Member = mMembers.get(position);
                ((MemberViewHolder) holder).bind(Member);
            } else {
                ((FooterViewHolder) holder).bind();
            }
        }

        void setMembers(List<Member> Members) {
            mMembers = Members;
        }

        @Override
        public int getItemCount() {
            // Counts only members, so each position falls within the member list.
            return mMembers.size();
        }

        @Override
        public int getItemViewType(int position) {
            int type;

            if (position < mMembers.size()) {
                type = RECYCLER_VIEW_TYPE_MEMBER;
            } else {
                type = RECYCLER_VIEW_TYPE_FOOTER;
            }

            return type;
        }
    }
}
