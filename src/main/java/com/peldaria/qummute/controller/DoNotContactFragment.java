/*
 * Shows the members held by the DoNotContact singleton in a RecyclerView with one footer row after
 * them, and lets the user pull to refresh, swipe a row left to delete it, tap a row to open that
 * member, or use the add menu item to pick a new member. onResume starts a fetch through
 * DoNotContact.get(), and the results come back as EventBus messages on the main thread. Each
 * handler then updates the add item's enabled state, the progress bar and empty-list text, and the
 * adapter. When a result arrives during the fragment's enter or exit animation, mFragmentAnimating
 * and mRefreshAdapter put off the adapter rebuild until the animation ends.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.DoNotContact;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.view.DividerItemHorizontalLine;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DoNotContactFragment extends BaseFragment {
    private static final String TAG = "QM_DoNotContactFragment";

    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Picasso mPicasso;
    private DoNotContactAdapter mAdapter;
    /**
     * Blocking activity dialog shown while a delete is in progress; it is hidden on pause and by
     * both delete outcome handlers, and dismissed in onDestroyView.
     */
    private SystemActivityDialog mSystemActivityDialog;
    private MenuItem mAddDoNotContactMenuItem;
    /**
     * Built the first time a delete fails and reused for later failures; onDestroyView dismisses
     * it and clears it so the next view builds a fresh one.
     */
    private Dialog mErrorDeletingDoNotContactDialog;
    /**
     * Menu captured by the MenuProvider so that updateOptionsMenu can rebuild it later, for
     * example from onResume.
     */
    private Menu mOptionsMenu;
    /**
     * True between the start and end of the fragment transition animation; updateAdapter does not
     * touch the RecyclerView while it is set.
     */
    private boolean mFragmentAnimating;
    /**
     * Set when updateAdapter was skipped during an animation, so that onAnimationEnd knows to run
     * it.
     */
    private boolean mRefreshAdapter;

    /**
     * Positions below the list size use the member type; the single position equal to the size
     * uses the footer type.
     */
    private static final int RECYCLER_VIEW_TYPE_MEMBER = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;

    public static DoNotContactFragment newInstance() {
        DoNotContactFragment doNotContactFragment = new DoNotContactFragment();
        return doNotContactFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // A per-fragment Picasso instance, created only when an activity is attached and shut
            // down in onDestroy.
            mPicasso = new Picasso.Builder(getActivity()).build();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {

        // Paired with the unregister in onDestroyView, so the bus delivers messages only while
        // this view exists and each new view registers exactly once.
        EventBus.getDefault().register(this);

        View v = inflater.inflate(R.layout.do_not_contact_fragment, container, false);

        mRecyclerView = v.findViewById(R.id.do_not_contact_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemHorizontalLine horizontalLine = new DividerItemHorizontalLine(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(horizontalLine);
        mRecyclerView.setHasFixedSize(true);

        mSwipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull starts a refresh only when no load is already running. During a running
                // load whose central progress bar is visible, the swipe spinner is stopped so that
                // two indicators do not show together; otherwise it keeps spinning until a got or
                // failed message stops it.
                if (!DoNotContact.get().isGettingDoNotContact()) {
                    refreshDoNotContact();
                } else {
                    if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });

        //Swipe to delete do not contact
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, (ItemTouchHelper.LEFT)) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false means rows cannot be reordered; the drag flags passed above are
                // 0 as well.
                return false;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // Only member rows have a foreground view. Moving that view alone during a swipe
                // leaves the rest of the item view in place behind it.
                if (viewHolder instanceof MemberViewHolder) {
                    final View foregroundView = ((MemberViewHolder)viewHolder).mForegroundView;
                    getDefaultUIUtil().onSelected(foregroundView);
                }
            }

            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (viewHolder instanceof MemberViewHolder) {
                    final View foregroundView = ((MemberViewHolder)viewHolder).mForegroundView;
                    getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (viewHolder instanceof MemberViewHolder) {
                    final View foregroundView = ((MemberViewHolder) viewHolder).mForegroundView;
                    getDefaultUIUtil().clearView(foregroundView);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (viewHolder instanceof MemberViewHolder) {
                    final View foregroundView = ((MemberViewHolder)viewHolder).mForegroundView;
                    getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                if (viewHolder instanceof MemberViewHolder) {
                    Member doNotContact = ((MemberViewHolder) viewHolder).mDoNotContact;
                    // The delete starts as soon as the swipe completes, without asking for
                    // confirmation. The list is rebound by updateUI once a delete outcome message
                    // arrives.
                    deleteDoNotContact(doNotContact);
                }
            }

            @Override
            public int convertToAbsoluteDirection(int flags, int layoutDirection) {
                return super.convertToAbsoluteDirection(flags, layoutDirection);
            }
        };
        new ItemTouchHelper(simpleCallback).attachToRecyclerView(mRecyclerView);

        mEmptyListTextView = v.findViewById(R.id.do_not_contact_list_empty_text_view);
        mRecyclerProgressBar = v.findViewById(R.id.recycler_progress_bar);
        // Starts visible; updateProgressBar decides its state once the first message arrives.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Tied to the view lifecycle owner, so the provider is removed when the view is destroyed
        // and added again with the next view.
        requireActivity().addMenuProvider(new MenuProvider() {

            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Compared by identity with the item kept by updateOptionsMenu. Every rebuild
                // re-inflates the menu and resets that field, so the field always refers to the
                // item in the current menu.
                if (menuItem == mAddDoNotContactMenuItem) {
                    showAddDoNotContact();
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return v;
    }

    private void updateOptionsMenu() {
        if (getActivity() != null) {
            if (mOptionsMenu != null) {
                // Clearing first keeps repeated calls, from onCreateMenu and again from onResume,
                // from adding the item twice.
                mOptionsMenu.clear();

                getActivity().getMenuInflater().inflate(R.menu.add_menu_item, mOptionsMenu);
                mAddDoNotContactMenuItem = mOptionsMenu.findItem(R.id.action_add);
                if (mAddDoNotContactMenuItem != null) {
                    mAddDoNotContactMenuItem.setTitle(getString(R.string.add_do_not_contact_text));
                }

                updateOptionMenuItems();
            }
        }
    }

    private void updateOptionMenuItems() {
        if (mAddDoNotContactMenuItem != null) {
            // Add is enabled only after a load has recorded an updated date and while no load is
            // running, so showAddDoNotContact passes a list that has been loaded.
            if (DoNotContact.get().getUpdatedDate() != null &&
                !DoNotContact.get().isGettingDoNotContact()) {

                mAddDoNotContactMenuItem.setEnabled(true);
                mAddDoNotContactMenuItem.setIcon(R.drawable.ic_add_icon_light_blue);
            } else {
                mAddDoNotContactMenuItem.setEnabled(false);
                mAddDoNotContactMenuItem.setIcon(R.drawable.ic_add_icon_grey);
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // When nextAnim is 0 there is no animation resource, so no listener is set and
        // mFragmentAnimating stays false.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    // Runs the rebuild that updateAdapter put off because a message arrived while
                    // the animation was playing.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            return animation;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (updateMeFragment()) {
            showActionBar();

            updateOptionsMenu();

            setTitle();
            // A fetch runs on every resume that passes updateMeFragment(). Its outcome arrives
            // through onGotDoNotContactMessage or onFailedToGetDoNotContactMessage.
            fetchDoNotContact();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hidden rather than dismissed, so the same dialog can be shown again after the fragment
        // resumes; it is dismissed in onDestroyView.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mSystemActivityDialog.dismiss();

        if (mErrorDeletingDoNotContactDialog != null) {
            mErrorDeletingDoNotContactDialog.dismiss();
            mErrorDeletingDoNotContactDialog = null;
        }

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mPicasso != null) {
            // Cleared after shutdown so that the instance is not used again.
            mPicasso.shutdown();
            mPicasso = null;
        }
    }

    private void fetchDoNotContact() {
        DoNotContact.get().fetchDoNotContact(getActivity());
    }

    private void refreshDoNotContact() {
        DoNotContact.get().refreshDoNotContact(getActivity());
    }

    /**
     * Handlers run on the main thread because they touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotDoNotContactMessage(DoNotContact.GotDoNotContactMessage message) {
        //Stop the refresh indicator
        mSwipeRefreshLayout.setRefreshing(false);

        // The menu is updated before the list because the add item's state depends on the load
        // that has just finished.
        updateOptionMenuItems();
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetDoNotContactMessage(DoNotContact.FailedToGetDoNotContactMessage message) {
        //Stop the refresh indicator
        mSwipeRefreshLayout.setRefreshing(false);

        // The builder needs a context, so no dialog is shown when the fragment is detached.
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.do_not_contact_text));
            builder.setMessage(getString(R.string.failed_to_get_do_not_contact_message_text));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming the load failure closes this screen through dismissFragment.
                    dismissFragment();
                }
            });
            builder.show();
        }
    }

    private void deleteDoNotContact(Member doNotContact) {
        // The dialog stays up until onDeleteDoNotContactDoneMessage or
        // onFailedToDeleteDoNotContactMessage hides it.
        mSystemActivityDialog.showDeleting(true);
        DoNotContact.get().deleteDoNotContact(getActivity(), doNotContact);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteDoNotContactDoneMessage(DoNotContact.DeleteDoNotContactDoneMessage message) {
        mSystemActivityDialog.hide();

        updateOptionMenuItems();
        // Rebinds from the singleton's current list, which drops the deleted row from view.
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteDoNotContactMessage(DoNotContact.FailedToDeleteDoNotContactMessage message) {
        mSystemActivityDialog.hide();

        updateOptionMenuItems();
        // The list is rebound on failure too. A row that was swiped away without being deleted
        // then shows again in its normal position.
        updateUI();

        // The dialog is created only once; repeated failures show the same instance again.
        if (mErrorDeletingDoNotContactDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.do_not_contact_text));
            builder.setMessage(getString(R.string.error_deleting_do_not_contact_text));
            builder.setPositiveButton(android.R.string.ok, null);

            mErrorDeletingDoNotContactDialog = builder.create();
        }
        mErrorDeletingDoNotContactDialog.show();
    }

    private void setTitle() {
        if(updateMeFragment()) {
            // Update title
            if (getActivity() != null) {
                getActivity().setTitle(getString(R.string.do_not_contact_detail_title));
            }
        }
    }

    public void updateUI() {

        updateProgressBar();

        updateAdapter();
    }

    private void updateProgressBar() {
        // While loading, the spinner shows only when nothing is cached. For example, with 5 cached
        // members a refresh keeps the list visible and hides the spinner, while an empty list
        // shows the spinner.
        if (DoNotContact.get().isGettingDoNotContact()) {
            mEmptyListTextView.setText("");
            if (!DoNotContact.get().getDoNotContact().isEmpty()) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            // When idle, the failure text appears only when the list is empty and an error is
            // recorded. An empty list with no error shows nothing beyond the footer.
            if (!DoNotContact.get().getDoNotContact().isEmpty()) {
                mEmptyListTextView.setText("");
            } else {
                //Failed to get do not contact, error message
                if (DoNotContact.get().getErrorGettingDoNotContact() != null) {
                    mEmptyListTextView.setText(getString(R.string.failed_to_get_do_not_contact_text));
                } else {
                    mEmptyListTextView.setText("");
                }
            }
        }
    }

    private void updateAdapter() {
        // Skipped when the fragment is not attached, because the adapter inflates through
        // getActivity().
        if (isAdded()) {
            if (!mFragmentAnimating) {
                // Clears the pending flag because this call does the pending work.
                mRefreshAdapter = false;

                if (mAdapter == null) {
                    // The adapter keeps the list reference returned by the singleton; later
                    // updates swap in the current reference.
                    mAdapter = new DoNotContactAdapter(DoNotContact.get().getDoNotContact());
                } else {
                    mAdapter.setDoNotContact(DoNotContact.get().getDoNotContact());
                }
                // Setting the adapter again instead of notifying it makes the RecyclerView rebind
                // every row, which also refreshes the footer.
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    private void showAddDoNotContact() {
        // The current list is handed to the select screen together with the flags and the 0
        // argument.
        SelectMemberFragment selectMemberFragment = SelectMemberFragment.newInstance(true, false, 0, DoNotContact.get().getDoNotContact());

        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(selectMemberFragment);
        }
    }

    /**
     * Each holder registers itself as its item's click listener. The empty onClick here leaves a
     * row inert unless a subclass overrides it.
     */
    private abstract static class DoNotContactHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private DoNotContactHolder(LayoutInflater inflater, ViewGroup parent, int id) {
            super(inflater.inflate(id, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    private class MemberViewHolder extends DoNotContactHolder {
        private Member mDoNotContact;
        private final View mForegroundView;
        private ProgressBar mProgressBar;
        private final ShapeableImageView mPhotoImageView;
        private final TextView mTitleTextView;
        private final TextView mSubtitleTextView;
        private final ImageView mIconImageView;
        /**
         * Being an instance field, this is always null when the constructor checks it, so each
         * holder builds its own rounded shape from the scaled size of 30.
         */
        public ShapeAppearanceModel mPhotoShapeAppearanceModel;

        private MemberViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_image);

            mForegroundView = itemView.findViewById(R.id.foreground_view);

            mProgressBar = itemView.findViewById(R.id.recycler_progress_bar);

            mPhotoImageView = itemView.findViewById(R.id.photo_image_view);
            mTitleTextView = itemView.findViewById(R.id.title_text_view);
            mSubtitleTextView = itemView.findViewById(R.id.subtitle_text_view);
            mIconImageView = itemView.findViewById(R.id.small_icon_image_view);

            if (mPhotoShapeAppearanceModel == null) {
                mPhotoShapeAppearanceModel = mPhotoImageView.getShapeAppearanceModel()
                        .toBuilder()
                        .setAllCornerSizes((int) Device.scaledDimension(30.0F))
                        .build();
            }

            mPhotoImageView.setShapeAppearanceModel(mPhotoShapeAppearanceModel);
        }

        private void bind(Member doNotContact) {
            if (doNotContact != null) {
                mDoNotContact = doNotContact;

                // The row spinner stays visible until Picasso reports success or the placeholder
                // is set.
                mProgressBar.setVisibility(View.VISIBLE);

                mTitleTextView.setText(mDoNotContact.getFullname());

                String subtitle = "(" + mDoNotContact.getUsername() + ")";
                mSubtitleTextView.setText(subtitle);

                mIconImageView.setImageResource(R.drawable.ic_action_do_not_contact);

                if (mDoNotContact.getMemberPhoto().getSmallURL() != null) {
                    mPicasso
                            .load(mDoNotContact.getMemberPhoto().getSmallURL())
                            .into(mPhotoImageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    mProgressBar.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    //Show placeholder
                                    loadPhotoPlaceholder();
                                }
                            });
                } else {
                    // Cancelling any pending load into this recycled view stops a previous
                    // member's photo from arriving late and replacing the placeholder.
                    mPicasso.cancelRequest(mPhotoImageView);
                    //Show placeholder
                    loadPhotoPlaceholder();
                }
            }
        }

        private void loadPhotoPlaceholder() {
            // A value of 2 selects the male placeholder, 3 the female one, and any other value the
            // generic one; the row spinner is hidden in every case.
            switch (mDoNotContact.getGender()) {
                case 2:
                    mPhotoImageView.setImageResource(R.drawable.ic_list_photo_placeholder_male);
                    break;
                case 3:
                    mPhotoImageView.setImageResource(R.drawable.ic_list_photo_placeholder_female);
                    break;
                default:
                    mPhotoImageView.setImageResource(R.drawable.ic_list_photo_placeholder);
                    break;
            }

            mProgressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onClick(View view) {
            // Opens the member shown in this row, using the mDoNotContact set by the latest bind.
            MemberFragment memberDetailFragment = MemberFragment.newInstance(mDoNotContact, true, 0, 0, false, false, false, false);
            showFragment(memberDetailFragment, false);
        }
    }

    private class FooterViewHolder extends DoNotContactHolder {
        private final TextView mTitleTextView;

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_index_label);

            mTitleTextView = itemView.findViewById(R.id.index_label_text_view);

            // The footer is not clickable, so the listener registered by DoNotContactHolder never
            // fires for it.
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);

            // Its background matches the activity background, so the footer does not look like a
            // list row.
            itemView.setBackgroundColor(getActivityBackgroundColor());
        }

        private void bind() {
            // The branded app name is filled into the footer string's format argument.
            mTitleTextView.setText(getString(R.string.do_not_contact_footer_text, Branding.get(getActivity()).getAppName()));
            mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
    }

    private class DoNotContactAdapter extends RecyclerView.Adapter<DoNotContactHolder> {

        private List<Member> mDoNotContact;

        private DoNotContactAdapter(List<Member> doNotContact) {
            mDoNotContact = doNotContact;
        }

        @Override
        public DoNotContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Any type other than the member type gets a footer holder, in line with
            // getItemViewType.
            if (viewType == RECYCLER_VIEW_TYPE_MEMBER) {
                return new MemberViewHolder(inflater, parent);
            } else { //RECYCLER_VIEW_TYPE_FOOTER
                return new FooterViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(DoNotContactHolder holder, int position) {
            // The bind must match getItemViewType for the casts to hold. With 3 members, the count
            // is 4: positions 0 to 2 bind members and position 3 binds the footer. An empty list
            // binds only the footer at position 0.
            if (position < mDoNotContact.size()) {
                Member member = mDoNotContact.get(position);
                ((MemberViewHolder)holder).bind(member);
            } else {
                ((FooterViewHolder)holder).bind();
            }
        }

        @Override
        public int getItemCount() {
            //Add an extra item for footer
            return mDoNotContact.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {

            if (position < mDoNotContact.size()) {
                return RECYCLER_VIEW_TYPE_MEMBER;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        void setDoNotContact(List<Member> doNotContact) {
            // Only the reference changes here; no notify call is made, and updateAdapter calls
            // setAdapter right after to rebind the rows.
            mDoNotContact = doNotContact;
        }
    }
}
