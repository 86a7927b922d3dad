/*
 * Shows an editable supervisor contact form (first name, last name, email, phone, extension) as a
 * fixed list of RecyclerView rows, and loads and saves it through the User singleton and the
 * default EventBus. Each onResume starts a fetch under a loading dialog. The reply copies User's
 * values into the fragment's string fields, fills mListItems and attaches the adapter, which is
 * held back until any enter animation ends. Each input row's TextWatcher writes typed text back
 * into those shared string fields. checkToSave can be reached from the menu item, the in-list Save
 * button or the extension field's Done key; it trims and validates the fields, then either points
 * out the first problem or sends the values with changeSupervisorInfo. Each server reply then
 * shows an alert, and on success or on a failed fetch the alert pops the fragment.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subscribes to the default EventBus only while its view exists, from onCreateView to
 * onDestroyView. One view holder per row type is kept in fragment fields, so the validation code
 * can reach each edit text directly.
 */
public class SupervisorFragment extends BaseFragment {

    // Static Constants for the Log tag.
    private static final String TAG = "QM_SupervisorFragment";

    /**
     * Returned by getFragmentContainerType for the base fragment to read.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    // Recycler View item types:
    private static final int RECYCLER_VIEW_TYPE_HEADER_DESCRIPTION = 11;
    /**
     * View types returned by getItemViewType. Each one pairs with exactly one LIST_ITEM value, and
     * onCreateViewHolder switches on them to pick which cached holder to return.
     */
    private static final int RECYCLER_VIEW_TYPE_FIRST_NAME = 12;
    private static final int RECYCLER_VIEW_TYPE_LAST_NAME = 13;
    private static final int RECYCLER_VIEW_TYPE_EMAIL = 14;
    private static final int RECYCLER_VIEW_TYPE_PHONE = 15;
    private static final int RECYCLER_VIEW_TYPE_EXTENSION = 16;
    private static final int RECYCLER_VIEW_TYPE_HEADER = 17;
    private static final int RECYCLER_VIEW_TYPE_SAVE = 18;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 19;

    // List items:
    private static final int LIST_ITEM_HEADER_DESCRIPTION = 1;
    /**
     * Row identifiers stored in mListItems. Their order in that list sets the order of the rows,
     * and bind stores each one as its row's tag.
     */
    private static final int LIST_ITEM_FIRST_NAME = 2;
    private static final int LIST_ITEM_LAST_NAME = 3;
    private static final int LIST_ITEM_EMAIL = 4;
    private static final int LIST_ITEM_PHONE = 5;
    private static final int LIST_ITEM_EXTENSION = 6;
    private static final int LIST_ITEM_HEADER = 7;
    private static final int LIST_ITEM_SAVE = 8;
    private static final int LIST_ITEM_FOOTER = 9;

    // Error types:
    private static final int ERROR_FIRST_NAME_INVALID = 1;
    /**
     * Tags stored on the callout. A show*InvalidError call compares them so it skips rebuilding a
     * callout that already shows the same error.
     */
    private static final int ERROR_LAST_NAME_INVALID = 2;
    private static final int ERROR_EMAIL_INVALID = 3;
    private static final int ERROR_PHONE_INVALID = 4;

    // Recycler view:
    private RecyclerView mRecyclerView;
    /**
     * No text is set on this view here. clearFormFocus uses it only as a place to move focus to.
     */
    private TextView mEmptyListTextView;
    /**
     * Null until the form is first shown, and null again after onDestroyView. updateAdapter builds
     * an adapter only while this is null, and the fetch reply also reads null here as "the form is
     * not on screen yet".
     */
    private SupervisorAdapter mAdapter;
    /**
     * Created once per fragment instance, so it survives view recreation. The adapter holds this
     * same list object, and updateSectionsAndTitle clears and refills it in place.
     */
    private List<Integer> mListItems;

    // View holders:
    private HeaderTextViewHolder mHeaderDescription;
    /**
     * Each holder is created at most once per view by onCreateViewHolder and then reused. They are
     * null before their row is first laid out and after onDestroyView, which is why checkToSave
     * tests them before use.
     */
    private SupervisorInputViewHolder mFirstNameView;
    private SupervisorInputViewHolder mLastNameView;
    private SupervisorInputViewHolder mEmailView;
    private SupervisorInputViewHolder mPhoneView;
    private SupervisorInputViewHolder mExtensionView;
    private HeaderViewHolder mHeaderView;
    private ButtonViewHolder mSaveView;
    private FooterViewHolder mFooterView;

    // Callout error:
    private CalloutView mCalloutError;

    // Dialogs:
    private SystemActivityDialog mSystemActivityDialog;
    /**
     * Built on the first incomplete save attempt, then shown again on later ones rather than
     * rebuilt.
     */
    private Dialog mPartialEntryDialog;

    // Flag for when the fragment is animating:
    private boolean mFragmentAnimating;
    /**
     * Set when updateAdapter runs during the enter animation, so that onAnimationEnd calls
     * updateAdapter again. That later call does nothing once mAdapter exists.
     */
    private boolean mRefreshAdapter;

    // Menu:
    private Menu mOptionsMenu;
    /**
     * Looked up again on every updateOptionsMenu. onMenuItemSelected compares the selected item to
     * it by identity.
     */
    private MenuItem mSaveMenuItem;

    // Supervisor info:
    private String mFirstName = "";
    /**
     * These fields mirror the edit texts and are what checkToSave validates and sends. They start
     * as "" so trim() works even before any fetch. mExtension alone can become null, set by
     * checkToSave when the phone is empty.
     */
    private String mLastName = "";
    private String mEmail = "";
    private String mPhone = "";
    private String mExtension = "";

    // Creates a new instance of this fragment:
    public static SupervisorFragment newInstance() {
        return new SupervisorFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creating the list here rather than in onCreateView keeps it across view recreation. The
        // adapter built for a new view then reads the same nine rows.
        mListItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must stay paired with the unregister in onDestroyView, because EventBus rejects a second
        // register of a subscriber that is already registered.
        EventBus.getDefault().register(this);

        View v = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        matchActivityBackgroundColor(v);

        // Initialize the recycler view:
        mRecyclerView = v.findViewById(R.id.recycler_view);
        // positionCompletelyVisible casts the layout manager to LinearLayoutManager, so this must
        // stay a LinearLayoutManager or a subclass of it.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Initialize the swipe refresh view:
        SwipeRefreshLayout swipeRefreshLayout = v.findViewById(R.id.refresh_layout);
        // The shared layout includes a refresh container, but this screen offers no
        // pull-to-refresh.
        swipeRefreshLayout.setEnabled(false);

        // Initialize the empty list text view:
        mEmptyListTextView = v.findViewById(R.id.empty_list_text_view);

        // Initialize the system activity dialog:
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Initialize the callout error:
        mCalloutError = new CalloutView(getActivity(), 1);

        // Bound to the view lifecycle at CREATED, so the provider is removed when the view is
        // destroyed. Keeping the menu lets updateOptionsMenu rebuild it later from onResume.
        requireActivity().addMenuProvider(new MenuProvider() {

            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {

                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {

                // The identity check only matches the item found by the most recent inflate in
                // updateOptionsMenu. Returning false for any other item lets the activity or other
                // providers handle it.
                if (menuItem == mSaveMenuItem) {

                    checkToSave();
                    return true;
                }
                else {

                    return false;
                }
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return v;
    }

    /**
     * Clearing before inflating lets this run from both onCreateMenu and every onResume without
     * the items piling up. Nothing happens until the activity is attached and onCreateMenu has
     * stored a menu.
     */
    private void updateOptionsMenu() {

        if (getActivity() != null && mOptionsMenu != null) {

            mOptionsMenu.clear();

            // Inflate the options menu:
            getActivity().getMenuInflater().inflate(R.menu.menu_fragment_general, mOptionsMenu);

            // Initialize the save menu item:
            mSaveMenuItem = mOptionsMenu.findItem(R.id.menu_item_save);

            if (mSaveMenuItem != null) {

                // Uses the same text as the Save button inside the list.
                mSaveMenuItem.setTitle(getString(R.string.missed_pass_save_button_description));
            }

            // The item's enabled state is set from User's state right after every rebuild.
            updateOptionMenuItems();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // A zero nextAnim means no animation resource was given, so the default is used and
        // mFragmentAnimating stays false.
        if (nextAnim > 0) {

            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            AnimationListener listener = new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                    // While this is true, updateAdapter defers attaching the adapter, so the list
                    // is not built in the middle of the transition.
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Required override, but we don't need to respond to repeat.
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    mFragmentAnimating = false;

                    // A fetch reply that arrived during the animation left this set, so the
                    // adapter is built now instead.
                    if (mRefreshAdapter) {

                        updateAdapter();
                    }
                }
            };

            anim.setAnimationListener(listener);

            return anim;
        }
        else {

            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onResume() {
        // Called before setTitle and the fetch, so the save item exists and is disabled until the
        // data arrives.
        super.onResume();

        // Show the action bar:
        showActionBar();

        // Update the options menu:
        updateOptionsMenu();

        // Set this fragment's title:
        setTitle();

        // Runs on every resume, not only the first, so returning to the screen shows the loading
        // dialog and refreshes the supervisor info.
        fetchSupervisorInfo();
    }

    @Override
    public void onPause() {
        // Both the callout and the dialog are hidden so neither stays on screen over whatever
        // replaces this fragment.
        super.onPause();

        // Make sure the callout error is hidden if it's shown when the fragment pauses:
        mCalloutError.hide();

        // Hide the system activity dialog if it's showing.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        // The holders belong to the destroyed RecyclerView. Clearing them makes onCreateViewHolder
        // inflate fresh ones for the next view, and it makes the null checks in checkToSave and
        // the delayed focus runnable skip work.
        super.onDestroyView();

        // Set the view holders to null:
        mHeaderDescription = null;
        mFirstNameView = null;
        mLastNameView = null;
        mEmailView = null;
        mPhoneView = null;
        mExtensionView = null;
        mHeaderView = null;
        mSaveView = null;
        mFooterView = null;

        // The adapter belongs to the destroyed recycler view, so the next view builds a new one:
        mAdapter = null;

        // Dismissed here rather than hidden, because this dialog was built with the old view's
        // activity.
        mSystemActivityDialog.dismiss();

        // Unregister from the event bus:
        EventBus.getDefault().unregister(this);
    }

    /**
     * The result comes back on the main thread as either GotUserSupervisorInfoMessage or
     * FailedToGetUserSupervisorInfoMessage, and both handlers hide this dialog.
     */
    private void fetchSupervisorInfo() {

        // Show the activity dialog while getting the supervisor info:
        mSystemActivityDialog.showLoading(false);

        // Get the supervisor info from the server:
        User.get(getActivity()).fetchSupervisorInfo(getActivity());
    }

    /**
     * Runs on every fetch reply, including the ones after later resumes, which reach showForm
     * while mAdapter already exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserSupervisorInfoMessage(User.GotUserSupervisorInfoMessage message) {

        // Null values from User become "" so that trim() and isEmpty() in checkToSave can always
        // run on the name, email and phone fields.
        // Once the form is shown, the edit texts hold the user's values, so they are kept.
        if (mAdapter == null) {

            mFirstName = User.get(getActivity()).getSupervisorFirstName() != null ?
                    User.get(getActivity()).getSupervisorFirstName() : "";
            mLastName = User.get(getActivity()).getSupervisorLastName() != null ?
                    User.get(getActivity()).getSupervisorLastName() : "";
            mEmail = User.get(getActivity()).getSupervisorEmail() != null ?
                    User.get(getActivity()).getSupervisorEmail() : "";
            mPhone = User.get(getActivity()).getSupervisorPhone() != null ?
                    User.get(getActivity()).getSupervisorPhone() : "";
            mExtension = User.get(getActivity()).getSupervisorExtension() != null ?
                    User.get(getActivity()).getSupervisorExtension() : "";
        }

        // Enable the save menu item:
        if (mSaveMenuItem != null) {

            // This is enabled here without conditions, but showForm then calls
            // updateOptionMenuItems, which sets the final state from User.
            mSaveMenuItem.setEnabled(true);
        }

        // Show the form:
        showForm();
    }

    /**
     * Only the OK button pops the fragment. If the alert is cancelled instead, the screen stays
     * without a form.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserSupervisorInfoMessage(User.FailedToGetUserSupervisorInfoMessage message) {

        // Hide the system activity dialog:
        mSystemActivityDialog.hide();

        // Show an alert dialog describing the error, and pop this fragment off the back stack:
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(getString(R.string.missed_pass_failed_title));
        alertBuilder.setMessage(getString(R.string.molp_error_supervisor_get));
        alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dismissFragment();
            }
        });
        alertBuilder.show();
    }

    /**
     * The order matters here. updateAdapter builds nothing while mListItems is empty, so
     * updateSectionsAndTitle must fill the list first.
     */
    private void showForm() {

        // Hide the system activity dialog:
        mSystemActivityDialog.hide();

        // Update the options menu:
        updateOptionMenuItems();

        // Update the sections, titles, descriptions, and instructions:
        updateSectionsAndTitle();

        // Update the whole UI here:
        updateUI();
    }

    /**
     * The item is enabled only when User has a supervisor updated date and is not in the middle of
     * fetching the supervisor.
     */
    private void updateOptionMenuItems() {

        // Update the save menu item:
        if (mSaveMenuItem != null) {

            mSaveMenuItem.setEnabled(User.get(getActivity()).getSupervisorUpdatedDate() != null &&
                    !User.get(getActivity()).isGettingSupervisor());
        }
    }

    /**
     * The list is cleared first so that repeated fetch replies do not add duplicate rows. Because
     * the adapter holds this same list, it sees the change without being handed a new list.
     */
    private void updateSectionsAndTitle() {

        // Set the list items:
        mListItems.clear();
        mListItems.add(LIST_ITEM_HEADER_DESCRIPTION);
        mListItems.add(LIST_ITEM_FIRST_NAME);
        mListItems.add(LIST_ITEM_LAST_NAME);
        mListItems.add(LIST_ITEM_EMAIL);
        mListItems.add(LIST_ITEM_PHONE);
        mListItems.add(LIST_ITEM_EXTENSION);
        mListItems.add(LIST_ITEM_HEADER);
        mListItems.add(LIST_ITEM_SAVE);
        mListItems.add(LIST_ITEM_FOOTER);
    }

    /**
     * Skipped when the fragment is detached, because getActivity() would be null.
     */
    private void setTitle() {

        if (getActivity() != null) {

            getActivity().setTitle(getString(R.string.title_activity_settings_supervisor));
        }
    }

    private void updateUI() {

        updateAdapter();
    }

    /**
     * Attaches an adapter only when the fragment is added, none exists yet and rows are present.
     * For example, if a reply arrives during the enter animation, mRefreshAdapter is set and
     * onAnimationEnd builds the adapter. Once built, the adapter is kept until onDestroyView.
     */
    private void updateAdapter() {

        if (isAdded() && mAdapter == null && mListItems != null && !mListItems.isEmpty()) {

            if (!mFragmentAnimating) {

                // Create and set the supervisor adapter:
                mAdapter = new SupervisorAdapter(mListItems);
                mRecyclerView.setAdapter(mAdapter);
            }
            else {

                mRefreshAdapter = true;
            }
        }
    }

    /**
     * The edit texts post this event when the keyboard is dismissed, so focus leaves the field and
     * its cursor stops showing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed event) {

        clearFormFocus();
    }

    private void clearFormFocus() {

        // Moving focus to a view that is not an edit text takes focus away from whichever field
        // had it.
        mEmptyListTextView.requestFocus();
    }

    /**
     * Every input row gets the same title width, scaledDimension(84) when Device.usingEnglish is
     * true and scaledDimension(115) otherwise, so the edit texts line up in one column.
     */
    private void configureTypeTitle(TextView typeTitle) {

        // Set the width and alignment of the type titles:
        int typeTitleWidth = (int) Device.scaledDimension(
                Device.usingEnglish() ? 84 : 115);

        // Update the type title layout params:
        ViewGroup.LayoutParams typeTitleLayoutParams = typeTitle.getLayoutParams();
        typeTitleLayoutParams.width = typeTitleWidth;
        typeTitle.setLayoutParams(typeTitleLayoutParams);

        // Align the text within the type title text view:
        typeTitle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
    }

    /********************************* Check to Save Functions Section: ***************************/

    private void checkToSave() {

        // Trim the first name string and update the first name edit text:
        mFirstName = mFirstName.trim();

        // Writing the trimmed text back goes through updateEditText, which sets mForceChangeText.
        // The watcher fired by that setText then stores the same trimmed string and does not hide
        // the callout.
        if (mFirstNameView != null) {

            mFirstNameView.updateEditText(mFirstName);
        }

        // Emptiness is tested after trimming, so a field holding only spaces counts as empty.
        boolean emptyFirstName = mFirstName.isEmpty();

        // Trim the last name string and update the last name edit text:
        mLastName = mLastName.trim();

        if (mLastNameView != null) {

            mLastNameView.updateEditText(mLastName);
        }

        boolean emptyLastName = mLastName.isEmpty();

        // Trim the email string and update the email edit text:
        mEmail = mEmail.trim();

        if (mEmailView != null) {

            mEmailView.updateEditText(mEmail);
        }

        boolean emptyEmail = mEmail.isEmpty();

        // Trim the phone string and update the phone edit text:
        mPhone = mPhone.trim();

        if (mPhoneView != null) {

            // For the phone, this rewrite also passes through the phone watcher's formatting,
            // which may change mPhone again before it is validated.
            mPhoneView.updateEditText(mPhone);
        }

        boolean emptyPhone = mPhone.isEmpty();

        // Trim the extension string if it's not null:
        if (mExtension != null) {

            // The null check is needed because a previous call with an empty phone can leave
            // mExtension null until the extension field is edited again.
            mExtension = mExtension.trim();
        }

        if (emptyPhone) {

            // An extension with no phone is dropped, so an extension is never sent on its own.
            mExtension = null;
        }

        // Check to make sure that all the fields are filled out, valid, and meet requirements:
        if (emptyFirstName && emptyLastName && emptyEmail && emptyPhone) {

            // All fields are empty, let's save it!
            saveSupervisor(null, null, null, null, null);

            // A fully blank form skips validation and sends five nulls rather than empty strings.
            return;
        }
        else if (emptyFirstName || emptyLastName || (emptyEmail && emptyPhone)) {

            // For example, a first and last name with neither email nor phone ends here, and so
            // does a form missing only the first name. Either case shows the alert and nothing is
            // sent.
            if (mPartialEntryDialog == null) {

                // The form is not complete without errors, let's show an alert:
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setTitle(getString(R.string.molp_error_form_incomplete_title));
                alertBuilder.setMessage(getString(R.string.molp_error_form_incomplete_message));
                alertBuilder.setPositiveButton(android.R.string.ok, null);
                mPartialEntryDialog = alertBuilder.create();
            }

            // The alert is shown again on every incomplete attempt, using the dialog built the
            // first time.
            mPartialEntryDialog.show();

            return;
        }

        // At this point, the first name, last name, and one of email or phone are filled out.
        // Let's make sure they meet the format requirements now:
        boolean validFirstName = mFirstName != null && mFirstName.length() >= 1 &&
                mFirstName.length() <= 32;
        // The empty cases already returned above, and the fields were trimmed, so only a length
        // over 32 can make either of these false.
        boolean validLastName = mLastName != null && mLastName.length() >= 1 &&
                mLastName.length() <= 32;
        // Both checks always run, but each result is used only when its field is non-empty.
        boolean validEmail = FormCheck.validEmail(mEmail);
        boolean validPhone = FormCheck.validPhoneNumber(mPhone);

        // Fields are checked in row order: first name, last name, email, phone. Only the first
        // failure gets a callout, and every failing branch returns without saving.
        if (!validFirstName) {

            // First name is invalid, show the error:
            int position = positionForListItem(LIST_ITEM_FIRST_NAME);

            // If the row is already fully on screen, the callout can be placed against its
            // holder's views right away.
            if (positionCompletelyVisible(position)) {

                showFirstNameInvalidError();

                return;
            }

            // Otherwise the callout waits until scrolling settles with the row fully visible. The
            // listener then removes itself, so the error is shown once. If the scroll stops short,
            // the listener stays attached until a later idle state finds the row visible.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

                    super.onScrollStateChanged(recyclerView, newState);

                    int errorPosition = position;

                    if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                            positionCompletelyVisible(errorPosition)) {

                        mRecyclerView.removeOnScrollListener(this);

                        showFirstNameInvalidError();
                    }
                }
            });
            mRecyclerView.smoothScrollToPosition(position);

            return;
        }
        else if (!validLastName) {

            // Last name is invalid, show the error:
            int position = positionForListItem(LIST_ITEM_LAST_NAME);

            // Same flow as for the first name, aimed at the last-name row at list index 2.
            if (positionCompletelyVisible(position)) {

                showLastNameInvalidError();

                return;
            }

            // Waits for the scroll to reach the last-name row before showing its callout, then
            // removes itself.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

                    super.onScrollStateChanged(recyclerView, newState);

                    int errorPosition = position;

                    if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                            positionCompletelyVisible(errorPosition)) {

                        mRecyclerView.removeOnScrollListener(this);

                        showLastNameInvalidError();
                    }
                }
            });
            mRecyclerView.smoothScrollToPosition(position);

            return;
        }
        else if (!emptyEmail && !validEmail) {

            // Email is invalid, show the error:
            int position = positionForListItem(LIST_ITEM_EMAIL);

            // An empty email is accepted at this point because the checks above ensure the phone
            // is filled. Only a non-empty email that FormCheck rejects lands here.
            if (positionCompletelyVisible(position)) {

                showEmailInvalidError();

                return;
            }

            // Waits for the scroll to settle on the email row, then shows the email callout and
            // removes itself.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

                    super.onScrollStateChanged(recyclerView, newState);

                    int errorPosition = position;

                    if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                            positionCompletelyVisible(errorPosition)) {

                        mRecyclerView.removeOnScrollListener(this);

                        showEmailInvalidError();
                    }
                }
            });
            mRecyclerView.smoothScrollToPosition(position);

            return;
        }
        else if (!emptyPhone && !validPhone) {

            // Phone is invalid, show the error:
            int position = positionForListItem(LIST_ITEM_PHONE);

            // mPhone holds the text as typed, or just the ten kept digits, so FormCheck sees that
            // text and not the formatted display.
            if (positionCompletelyVisible(position)) {

                showPhoneInvalidError();

                return;
            }

            // Waits for the scroll to settle on the phone row, then shows the phone callout and
            // removes itself.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

                    super.onScrollStateChanged(recyclerView, newState);

                    int errorPosition = position;

                    if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                            positionCompletelyVisible(errorPosition)) {

                        mRecyclerView.removeOnScrollListener(this);

                        showPhoneInvalidError();
                    }
                }
            });
            mRecyclerView.smoothScrollToPosition(position);

            return;
        }

        // At this point, the supervisor's info is valid. If one of email or phone is empty,
        // the other one is filled out and valid. So the supervisor's info is ready to be saved!
        saveSupervisor(mFirstName, mLastName, mEmail, mPhone, mExtension);
    }

    /**
     * Focus is cleared before the keyboard closes, so no field keeps focus behind the saving
     * dialog.
     */
    private void saveSupervisor(String firstName, String lastName, String email,
                                 String phone, String extension) {

        // Hide the keyboard and the callout error:
        clearFormFocus();
        closeKeyboard();
        mCalloutError.hide();

        // Show the saving dialog:
        mSystemActivityDialog.showSaving(true);

        // Change the supervisor fields with the server:
        User.get(getActivity()).changeSupervisorInfo(getActivity(), firstName, lastName, email, phone, extension);
    }

    /**
     * The OK button and cancelling the alert both pop the fragment, so the screen closes however
     * the alert is dismissed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedSupervisorInfoMessage(User.ChangedSupervisorInfoMessage message) {

        // Hide the system activity dialog:
        mSystemActivityDialog.hide();

        // Show an alert dialog with the updated status, and pop the fragment off the back stack:
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(getString(R.string.missed_pass_updated_title));
        alertBuilder.setMessage(getString(R.string.molp_notice_supervisor_saved));
        alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dismissFragment();
            }
        });
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface alertDialog) {

                dismissFragment();
            }
        });
        alertBuilder.show();
    }

    /**
     * Stays on the form so the user can correct the fields and try again. Only the dialog is
     * hidden, and the fragment is not dismissed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToChangeSupervisorInfoMessage(User.FailedToChangeSupervisorInfoMessage message) {

        // Hide the system activity dialog:
        mSystemActivityDialog.hide();

        // Get the error code from the server:
        int errorCode = User.get(getActivity()).getErrorChangingSupervisorInfo() != null ?
                User.get(getActivity()).getErrorChangingSupervisorInfo().getErrorCode() : 0;

        // Let's determine the proper error-warning to show the user for the errors returned:
        String errorTitle = getString(R.string.molp_error_form_incomplete_title);
        String errorMessage = getString(R.string.molp_error_supervisor_save);

        // For example, code 509 shows the phone title and message. A code of 0, which is what a
        // missing error object gives, or any code outside 506 to 510 keeps the generic
        // incomplete-form title with the generic save message.
        switch (errorCode) {

            case 506:

                errorTitle = getString(R.string.molp_error_supervisor_first_name_title);
                errorMessage = getString(R.string.molp_error_supervisor_first_name);

                break;

            case 507:

                errorTitle = getString(R.string.molp_error_supervisor_last_name_title);
                errorMessage = getString(R.string.molp_error_supervisor_last_name);

                break;

            case 508:

                errorTitle = getString(R.string.molp_error_supervisor_email_missing_title);
                errorMessage = getString(R.string.molp_error_supervisor_email_missing);

                break;

            case 509:

                errorTitle = getString(R.string.molp_error_supervisor_phone_title);
                errorMessage = getString(R.string.molp_error_supervisor_phone);

                break;

            case 510:

                errorTitle = getString(R.string.molp_error_supervisor_extension_title);
                errorMessage = getString(R.string.molp_error_supervisor_extension);

                break;
        }

        // Show an alert dialog describing the error in detail:
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(errorTitle);
        alertBuilder.setMessage(errorMessage);
        alertBuilder.setPositiveButton(android.R.string.ok,null);
        alertBuilder.show();
    }

    /**
     * This method uses mFirstNameView without a null check. It is only called once the first-name
     * row is fully visible, so its holder has been created by then.
     */
    private void showFirstNameInvalidError() {

        BaseEditText editText = mFirstNameView.getEditText();

        // Focus on the first name edit text:
        if (!editText.hasFocus()) {

            mFirstNameView.focusOnEditText();
        }

        // Show the error if it's not already showing:
        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_FIRST_NAME_INVALID) {

            // Show the first name error:
            mCalloutError.setText(getString(R.string.missed_pass_first_name_invalid, String.valueOf(1),
                    String.valueOf(32)));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            // The notch position is 11, and the notch is aimed at the edit text's left margin plus
            // scaledDimension(4) and its top margin plus scaledDimension(22).
            mCalloutError.setNotchPosition(11);
            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) editText.getLayoutParams();
            mCalloutError.pointNotchTo(
                    layoutParams.leftMargin + (int) Device.scaledDimension(4),
                    layoutParams.topMargin + (int) Device.scaledDimension(22));
            mCalloutError.setCalloutTag(ERROR_FIRST_NAME_INVALID);
            mCalloutError.constrainView(editText, ConstraintSet.START,
                    mFirstNameView.getConstraintLayout(), ConstraintSet.TOP, null,
                    ConstraintSet.START, null, ConstraintSet.BOTTOM);
            // The callout is shown inside the row's own ConstraintLayout, so it scrolls with that
            // row.
            mCalloutError.show(mFirstNameView.getConstraintLayout());
        }
    }

    private void showLastNameInvalidError() {

        BaseEditText editText = mLastNameView.getEditText();

        // Focus on the last name edit text:
        if (!editText.hasFocus()) {

            mLastNameView.focusOnEditText();
        }

        // Show the error if it's not already showing:
        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_LAST_NAME_INVALID) {

            // Show the last name error:
            mCalloutError.setText(getString(R.string.missed_pass_last_name_invalid, String.valueOf(1),
                    String.valueOf(32)));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            // Uses the same notch position and offsets as the first-name callout, because both
            // rows share one cell layout.
            mCalloutError.setNotchPosition(11);
            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) editText.getLayoutParams();
            mCalloutError.pointNotchTo(
                    layoutParams.leftMargin + (int) Device.scaledDimension(4),
                    layoutParams.topMargin + (int) Device.scaledDimension(22));
            mCalloutError.setCalloutTag(ERROR_LAST_NAME_INVALID);
            mCalloutError.constrainView(editText, ConstraintSet.START,
                    mLastNameView.getConstraintLayout(), ConstraintSet.TOP, null,
                    ConstraintSet.START, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mLastNameView.getConstraintLayout());
        }
    }

    private void showEmailInvalidError() {

        BaseEditText editText = mEmailView.getEditText();

        // Focus on the email edit text:
        if (!editText.hasFocus()) {

            mEmailView.focusOnEditText();
        }

        // Show the error if it's not already showing:
        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_EMAIL_INVALID) {

            // Show the email error:
            mCalloutError.setText(getString(R.string.email_invalid_error));
            // Unlike the name callouts, this one aligns its text to the end, uses notch position 5
            // and sets the notch x offset to 0.
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            mCalloutError.setNotchPosition(5);
            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) editText.getLayoutParams();
            mCalloutError.pointNotchTo(0, layoutParams.topMargin
                    + (int) Device.scaledDimension(22));
            mCalloutError.setCalloutTag(ERROR_EMAIL_INVALID);
            // The edit text is passed in a different argument slot than in the name callouts,
            // matching the different notch placement.
            mCalloutError.constrainView(null, ConstraintSet.START,
                    mEmailView.getConstraintLayout(), ConstraintSet.TOP, editText,
                    ConstraintSet.START, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mEmailView.getConstraintLayout());
        }
    }

    private void showPhoneInvalidError() {

        BaseEditText editText = mPhoneView.getEditText();

        // Focus on the phone edit text:
        if (!editText.hasFocus()) {

            mPhoneView.focusOnEditText();
        }

        // Show the error if it's not already showing:
        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_PHONE_INVALID) {

            // Show the phone error:
            mCalloutError.setText(getString(R.string.phone_invalid_error));
            // Laid out the same way as the email callout, with end alignment and notch position 5.
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            mCalloutError.setNotchPosition(5);
            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) editText.getLayoutParams();
            mCalloutError.pointNotchTo(0, layoutParams.topMargin
                    + (int) Device.scaledDimension(22));
            mCalloutError.setCalloutTag(ERROR_PHONE_INVALID);
            mCalloutError.constrainView(null, ConstraintSet.START,
                    mPhoneView.getConstraintLayout(), ConstraintSet.TOP, editText,
                    ConstraintSet.START, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mPhoneView.getConstraintLayout());
        }
    }

    /**
     * This is a linear search of mListItems. For example, LIST_ITEM_EMAIL gives index 3. An item
     * that is not found gives 0, the top row, and never a negative value.
     */
    private int positionForListItem(int listItem) {

        for (int i = 0; i < mListItems.size(); i++) {

            if (mListItems.get(i) == listItem) {

                return i;
            }
        }

        return 0;
    }

    /**
     * When no item is completely visible, both find calls return RecyclerView.NO_POSITION (-1), so
     * every position from 0 up gives false. For example, if items 0 to 5 are fully shown, email at
     * 3 gives true and save at 7 gives false.
     */
    private boolean positionCompletelyVisible(int position) {

        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

        return layoutManager != null && position >= layoutManager.findFirstCompletelyVisibleItemPosition()
                && position <= layoutManager.findLastCompletelyVisibleItemPosition();
    }

    @Override
    public String getTAG() {

        return TAG;
    }

    @Override
    public int getFragmentContainerType() {

        return FRAGMENT_CONTAINER_TYPE;
    }

    /*********************************** Adapter For Recycler View: ******************************/

    private class SupervisorAdapter extends RecyclerView.Adapter<SupervisorViewHolder> {

        /**
         * This is the same list object as the fragment's mListItems, so when
         * updateSectionsAndTitle refills the list, the adapter sees the change.
         */
        List<Integer> mListItems;

        private SupervisorAdapter(List<Integer> listItems) {

            mListItems = listItems;
        }

        @NonNull
        @Override
        public SupervisorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Each row type occurs once in the list, so one holder per type is enough. The holder
            // is created on the first request and the same instance is returned after that, even
            // if the RecyclerView asks again.
            switch (viewType) {

                case RECYCLER_VIEW_TYPE_HEADER_DESCRIPTION:

                    if (mHeaderDescription == null) {

                        mHeaderDescription = new HeaderTextViewHolder(inflater, parent);
                    }

                    return mHeaderDescription;

                case RECYCLER_VIEW_TYPE_FIRST_NAME:

                    if (mFirstNameView == null) {

                        mFirstNameView = new SupervisorInputViewHolder(inflater, parent, LIST_ITEM_FIRST_NAME);

                        // Focus on the first name edit text view as soon it's loaded:
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                if (mFirstNameView != null) {

                                    mFirstNameView.getEditText().requestFocus();
                                    showKeyboard();
                                }
                            }
                        }, 300);
                    }

                    return mFirstNameView;

                case RECYCLER_VIEW_TYPE_LAST_NAME:

                    if (mLastNameView == null) {

                        mLastNameView = new SupervisorInputViewHolder(inflater, parent, LIST_ITEM_LAST_NAME);
                    }

                    return mLastNameView;

                case RECYCLER_VIEW_TYPE_EMAIL:

                    if (mEmailView == null) {

                        mEmailView = new SupervisorInputViewHolder(inflater, parent, LIST_ITEM_EMAIL);
                    }

                    return mEmailView;

                case RECYCLER_VIEW_TYPE_PHONE:

                    if (mPhoneView == null) {

                        mPhoneView = new SupervisorInputViewHolder(inflater, parent, LIST_ITEM_PHONE);
                    }

                    return mPhoneView;

                case RECYCLER_VIEW_TYPE_EXTENSION:

                    if (mExtensionView == null) {

                        mExtensionView = new SupervisorInputViewHolder(inflater, parent, LIST_ITEM_EXTENSION);
                    }

                    return mExtensionView;

                case RECYCLER_VIEW_TYPE_HEADER:

                    if (mHeaderView == null) {

                        mHeaderView = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER);
                    }

                    return mHeaderView;

                case RECYCLER_VIEW_TYPE_SAVE:

                    if (mSaveView == null) {

                        mSaveView = new ButtonViewHolder(inflater, parent, LIST_ITEM_SAVE);
                    }

                    return mSaveView;

                // The footer type and any type not listed above fall through to the footer holder.
                default:

                    if (mFooterView == null) {

                        mFooterView = new FooterViewHolder(inflater, parent);
                    }

                    return mFooterView;
            }
        }

        /**
         * The switch goes on the list item rather than on the holder parameter. Because there is
         * one holder per type, the fragment field is the same instance as the holder passed in.
         */
        @Override
        public void onBindViewHolder(@NonNull SupervisorViewHolder holder, int position) {

            // Configure the view holder for the current position in the recycler view:
            int listItem = mListItems.get(position);

            switch (listItem) {

                case LIST_ITEM_HEADER_DESCRIPTION:

                    mHeaderDescription.bind(listItem);

                    break;

                case LIST_ITEM_FIRST_NAME:

                    mFirstNameView.bind(listItem);

                    break;

                case LIST_ITEM_LAST_NAME:

                    mLastNameView.bind(listItem);

                    break;

                case LIST_ITEM_EMAIL:

                    mEmailView.bind(listItem);

                    break;

                case LIST_ITEM_PHONE:

                    mPhoneView.bind(listItem);

                    break;

                case LIST_ITEM_EXTENSION:

                    mExtensionView.bind(listItem);

                    break;

                case LIST_ITEM_HEADER:

                    mHeaderView.bind(listItem);

                    break;

                case LIST_ITEM_SAVE:

                    mSaveView.bind(listItem);

                    break;

                case LIST_ITEM_FOOTER:

                    mFooterView.bind(listItem);

                    break;
            }
        }

        @Override
        public int getItemCount() {

            // Total number of views:
            return mListItems.size();
        }

        /**
         * Any list item not matched above, including LIST_ITEM_FOOTER, maps to the footer type.
         */
        @Override
        public int getItemViewType(int position) {

            int listItem = mListItems.get(position);

            switch (listItem) {

                case LIST_ITEM_HEADER_DESCRIPTION:

                    return RECYCLER_VIEW_TYPE_HEADER_DESCRIPTION;

                case LIST_ITEM_FIRST_NAME:

                    return RECYCLER_VIEW_TYPE_FIRST_NAME;

                case LIST_ITEM_LAST_NAME:

                    return RECYCLER_VIEW_TYPE_LAST_NAME;

                case LIST_ITEM_EMAIL:

                    return RECYCLER_VIEW_TYPE_EMAIL;

                case LIST_ITEM_PHONE:

                    return RECYCLER_VIEW_TYPE_PHONE;

                case LIST_ITEM_EXTENSION:

                    return RECYCLER_VIEW_TYPE_EXTENSION;

                case LIST_ITEM_HEADER:

                    return RECYCLER_VIEW_TYPE_HEADER;

                case LIST_ITEM_SAVE:

                    return RECYCLER_VIEW_TYPE_SAVE;

                default:

                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Replaces only the list reference. getItemCount and binding read whichever list was set
         * last.
         */
        public void setListItems(List<Integer> listItems) {

            mListItems = listItems;
        }
    }

    /******************************** Supervisor View Holders Section: ***************************/

    private class SupervisorInputViewHolder extends SupervisorViewHolder {

        private final ConstraintLayout mConstraintLayout;
        private final BaseEditText mEditText;
        /**
         * Set by updateEditText so the next afterTextChanged, which comes from the program's own
         * setText, leaves the callout alone and then clears the flag.
         */
        private boolean mForceChangeText;

        ConstraintLayout getConstraintLayout() {

            return mConstraintLayout;
        }

        BaseEditText getEditText() {

            return mEditText;
        }

        /**
         * All five input rows inflate the same cell layout, and the switch below gives each its
         * title, hint, input type, limits, starting text and watcher.
         */
        private SupervisorInputViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.cell_missed_pass_details);

            TextView typeTitle = itemView.findViewById(R.id.type_title);
            mConstraintLayout = itemView.findViewById(R.id.activity_constraint_layout);
            mEditText = itemView.findViewById(R.id.activity_information_text);

            configureTypeTitle(typeTitle);

            itemView.setClickable(false);
            typeTitle.setClickable(false);
            mEditText.setClickable(true);
            // Returns false so the edit text still handles the touch for focus and cursor
            // placement. Any touch on a field hides the callout.
            mEditText.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    mEditText.performClick();

                    // Hide the callout error:
                    mCalloutError.hide();

                    return false;
                }
            });

            switch (listItem) {

                case LIST_ITEM_FIRST_NAME:

                    // Initialize the first name type title:
                    typeTitle.setText(Format.label(getString(R.string.missed_pass_first_name_title)));

                    // Initialize the first name edit text:
                    mEditText.setHint(getString(R.string.missed_pass_edit_text_first_hint));
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    // This cap matches the 32-character upper bound that checkToSave enforces for
                    // names.
                    mEditText.setMaxLength(32);
                    // The starting text is set before the watcher is attached, so it does not
                    // trigger a write-back.
                    mEditText.setText(mFirstName);
                    mEditText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int i1,
                                                      int i2) {

                            // Do nothing yet.
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before,
                                                  int count) {

                            // Do nothing yet.
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            // The fragment field always holds the raw edit text, so checkToSave
                            // reads what the user typed.
                            mFirstName = s.toString();

                            if (!mForceChangeText) {

                                // Make sure the callout error is hidden:
                                mCalloutError.hide();
                            }
                            else {

                                // Reset the force change text boolean:
                                mForceChangeText = false;
                            }
                        }
                    });

                    break;

                case LIST_ITEM_LAST_NAME:

                    // Initialize the last name type title:
                    typeTitle.setText(Format.label(getString(R.string.missed_pass_last_name_title)));

                    // Initialize the last name edit text:
                    mEditText.setHint(getString(R.string.missed_pass_edit_text_last_hint));
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    mEditText.setMaxLength(32);
                    // Like the first-name row, the starting text comes from the fragment field
                    // before the watcher is attached.
                    mEditText.setText(mLastName);
                    mEditText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int i1,
                                                      int i2) {

                            // Do nothing yet.
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before,
                                                  int count) {

                            // Do nothing yet.
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            mLastName = s.toString();

                            if (!mForceChangeText) {

                                // Make sure the callout error is hidden:
                                mCalloutError.hide();
                            }
                            else {

                                // Reset the force change text boolean:
                                mForceChangeText = false;
                            }
                        }
                    });

                    break;

                case LIST_ITEM_EMAIL:

                    // Initialize the email type title:
                    typeTitle.setText(Format.label(getString(R.string.email_title)));

                    // Initialize the email edit text:
                    mEditText.setHint(getString(R.string.email_at_hint));
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    // Email input is capped at 253 characters. FormCheck.validEmail still judges
                    // the format.
                    mEditText.setMaxLength(253);
                    mEditText.setText(mEmail);
                    mEditText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int i1,
                                                      int i2) {

                            // Do nothing yet.
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before,
                                                  int count) {

                            // Do nothing yet.
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            // Stores the raw text, so checkToSave later trims and validates
                            // exactly what was typed.
                            mEmail = s.toString();

                            if (!mForceChangeText) {

                                // Make sure the callout error is hidden:
                                mCalloutError.hide();
                            }
                            else {

                                // Reset the force change text boolean:
                                mForceChangeText = false;
                            }
                        }
                    });

                    break;

                case LIST_ITEM_PHONE:

                    // Initialize the phone number type title:
                    typeTitle.setText(Format.label(getString(R.string.phone_title)));

                    // Initialize the phone number hint and text:
                    mEditText.setHint(getString(R.string.phone_enter_hint));
                    // No character cap is set on the phone field. The watcher limits it to ten
                    // digits instead, since formatting characters would count against a plain
                    // length cap.
                    mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                    // Shown formatted, using "" when mPhone is null.
                    mEditText.setText(Format.get().phoneNumber(mPhone != null ? mPhone : ""));
                    mEditText.addTextChangedListener(new TextWatcher() {

                        // Set just before the watcher's own setText, so the nested
                        // afterTextChanged that this causes only clears it and does not store or
                        // format again.
                        private boolean formattingPhoneNumber = false;

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int i1,
                                                      int i2) {

                            // Do nothing yet.
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before,
                                                  int count) {

                            // Do nothing yet.
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            if (!mForceChangeText) {

                                // Make sure the callout error is hidden:
                                mCalloutError.hide();
                            }
                            else {

                                // Reset the force change text boolean:
                                mForceChangeText = false;
                            }

                            // Example: if eleven digits are typed, numbers is cut to the first ten
                            // and mPhone becomes those ten digits. If the formatted string
                            // differs, the flag is set and the text is replaced, and the nested
                            // callback only resets the flag, so mPhone keeps the unformatted ten
                            // digits.
                            if (!formattingPhoneNumber) {

                                // Holds the text as typed, or only the ten digits kept when
                                // more were typed.
                                mPhone = s.toString();

                                // Make sure the phone number length does not go over 10 digits:
                                String numbers = Format.get().numbersFromString(mPhone);

                                if (numbers.length() > 10) {

                                    numbers = numbers.substring(0, 10);
                                    mPhone = numbers;
                                }

                                // Let's make sure the new phone number has proper formatting, and
                                // we're not in an infinite loop updating it:
                                String phoneNumber = Format.get().phoneNumber(numbers);

                                if (!mPhone.equals(phoneNumber)) {

                                    formattingPhoneNumber = true;
                                    mEditText.setText(phoneNumber);
                                    // Replacing the text would otherwise move the cursor, so it is
                                    // put back at the end of the formatted number.
                                    mEditText.setSelection(phoneNumber.length());
                                }
                            }
                            else {

                                formattingPhoneNumber = false;
                            }
                        }
                    });

                    break;

                case LIST_ITEM_EXTENSION:

                    // Initialize the extension type title:
                    typeTitle.setText(Format.label(getString(R.string.missed_pass_extension_title)));

                    // Initialize the extension edit text:
                    mEditText.setHint(getString(R.string.missed_pass_edit_text_extension_hint));
                    mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                    // Also a phone keypad field, with a 10-character cap.
                    mEditText.setMaxLength(10);
                    // The extension is formatted with the same phone formatter as the phone field,
                    // and null is shown as "".
                    mEditText.setText(Format.get().phoneNumber(mExtension != null ? mExtension : ""));
                    mEditText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int i1,
                                                      int i2) {

                            // Do nothing yet.
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before,
                                                  int count) {

                            // Do nothing yet.
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            // Storing a string here also replaces the null that checkToSave may
                            // have set.
                            mExtension = s.toString();

                            if (!mForceChangeText) {

                                // Make sure the callout error is hidden:
                                mCalloutError.hide();
                            }
                            else {

                                // Reset the force change text boolean:
                                mForceChangeText = false;
                            }
                        }
                    });
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    // Done on the keyboard runs the same save path as the menu item and the Save
                    // button. Returning true for every action consumes all editor actions from
                    // this field.
                    mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                            if (actionId == EditorInfo.IME_ACTION_DONE) {

                                checkToSave();
                            }

                            return true;
                        }
                    });

                    break;
            }
        }

        private void bind(int listItem) {

            super.bind(listItem);
        }

        /**
         * The flag is set before setText so that the watcher call triggered synchronously by
         * setText sees it.
         */
        void updateEditText(String text) {

            mForceChangeText = true;

            mEditText.setText(text);
        }

        /**
         * The keyboard is opened only when focus actually moves, so calling this again on a
         * focused field does nothing.
         */
        void focusOnEditText() {

            if (!mEditText.hasFocus()) {

                mEditText.requestFocus();

                showKeyboard();
            }
        }
    }

    private class HeaderTextViewHolder extends SupervisorViewHolder {

        private HeaderTextViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.cell_missed_pass_header);

            TextView headerTextView = itemView.findViewById(R.id.header_text_view);

            itemView.setClickable(false);
            headerTextView.setClickable(false);

            // The description text is fixed, so it is set once when the holder is created rather
            // than in bind.
            headerTextView.setText(getString(R.string.supervisor_description));
        }

        private void bind(int listItem) {

            super.bind(listItem);
        }
    }

    private class HeaderViewHolder extends SupervisorViewHolder {

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.cell_margin_divider_horizontal);

            TextView headerTextViewBlank = itemView.findViewById(R.id.header_text_view);

            itemView.setClickable(false);
            headerTextViewBlank.setClickable(false);

            switch (listItem) {

                case LIST_ITEM_HEADER:

                    // The divider row shows an empty header text.
                    headerTextViewBlank.setText("");

                    break;
            }
        }

        private void bind(int listItem) {

            super.bind(listItem);
        }
    }

    private class ButtonViewHolder extends SupervisorViewHolder {

        private ButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.cell_button);

            Button button = itemView.findViewById(R.id.button);

            itemView.setClickable(false);
            button.setClickable(true);

            switch (listItem) {

                case LIST_ITEM_SAVE:

                    button.setText(getString(R.string.missed_pass_save_button_description));


                    if (getActivity() != null) {

                        // Skipped while detached, because getActivity() would be null.
                        button.setBackgroundColor(getActivity().getColor(R.color.blue));
                    }

                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Taps run the same checkToSave path as the menu's save item.
                            checkToSave();
                        }
                    });

                    break;
            }
        }

        private void bind(int listItem) {

            super.bind(listItem);
        }
    }

    private class FooterViewHolder extends SupervisorViewHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.cell_margin_footer);

            itemView.setClickable(false);
        }

        private void bind(int listItem) {

            super.bind(listItem);
        }
    }

    /**
     * This class is static, so it cannot touch fragment state. It inflates the given layout and
     * registers a click listener that does nothing. That registration makes itemView clickable,
     * and each subclass then calls setClickable(false) after super returns.
     */
    private abstract static class SupervisorViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        private SupervisorViewHolder(LayoutInflater inflater, ViewGroup parent, int id) {
            super(inflater.inflate(id, parent, false));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // Do nothing.
        }

        /**
         * Stores the list item as the row's tag. Nothing in this class reads it back.
         */
        private void bind(int listItem) {

            itemView.setTag(listItem);
        }
    }
}
