/*
 * Shows an editable contact-information form as a RecyclerView list with two emails, two phones,
 * text-me and call-me switches, and a mailing address, and runs the save flow through EventBus
 * replies from User, USPS and AddressSelectionDialog. onResume asks User to fetch the stored
 * contact info; the reply copies it into the fragment-owned ContactInfo, builds the ordered row
 * list and attaches the adapter, waiting for any enter animation to end first. Text watchers and
 * switches write edits straight into that ContactInfo. checkToSave trims and normalizes the model,
 * shows a callout beside the first field that fails a rule, and otherwise checks newly typed
 * emails for prior use, verifies an entered address, and sends the change, which may come back
 * asking for a phone verification code. Each row's view holder is cached in a fragment field so
 * validation and error code can reach its views directly, and onDestroyView clears those fields
 * together with the adapter.
 */
package com.peldaria.qummute.controller;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.ContactInfo;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.States;
import com.peldaria.qummute.model.USPS;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactInfoFragment extends BaseFragment {
    /**
     * Public constant handed back by getFragmentContainerType; the value is not interpreted
     * anywhere in this class.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;
    private static final String TAG = "QM_ContactInfoFragment";
    /**
     * Row identifiers stored in mListItems. The on-screen order comes from updateSectionsAndTitle,
     * not from these values. getItemViewType maps each ID one-to-one to a RECYCLER_VIEW_TYPE, and
     * HeaderViewHolder and TitleTextInputViewHolder switch on them to pick their texts and
     * listeners.
     */
    private static final int LIST_ITEM_EMAIL_HEADER = 1;
    private static final int LIST_ITEM_EMAIL_PRIMARY = 2;
    private static final int LIST_ITEM_EMAIL_SECONDARY = 3;
    private static final int LIST_ITEM_PHONE_HEADER = 4;
    private static final int LIST_ITEM_PHONE = 5;
    private static final int LIST_ITEM_PHONE_TEXT_ME = 6;
    private static final int LIST_ITEM_PHONE_CALL_ME = 7;
    private static final int LIST_ITEM_PHONE2 = 8;
    private static final int LIST_ITEM_MAIL_HEADER = 9;
    private static final int LIST_ITEM_MAIL_NAME = 10;
    private static final int LIST_ITEM_MAIL_STREET = 11;
    private static final int LIST_ITEM_MAIL_APARTMENT = 12;
    private static final int LIST_ITEM_MAIL_CITY = 13;
    private static final int LIST_ITEM_MAIL_STATE = 14;
    private static final int LIST_ITEM_MAIL_ZIP = 15;
    private static final int LIST_ITEM_SAVE_HEADER = 16;
    private static final int LIST_ITEM_SAVE_BUTTON = 17;
    private static final int LIST_ITEM_FOOTER = 18;
    /**
     * Tags stored on the single shared callout. Each show...Error method compares the callout's
     * current tag with its own before rebuilding, so pressing save again with the same error
     * leaves the visible callout as it is.
     */
    private static final int ERROR_PRIMARY_EMAIL_BLANK = 1;
    private static final int ERROR_PRIMARY_EMAIL_INVALID = 2;
    private static final int ERROR_PRIMARY_EMAIL_INVALID_FROM_SERVER = 3;
    private static final int ERROR_SECONDARY_EMAIL_INVALID = 4;
    private static final int ERROR_SECONDARY_EMAIL_INVALID_FROM_SERVER = 5;
    private static final int ERROR_EMAILS_NOT_DIFFERENT = 6;
    private static final int ERROR_PHONE_INVALID = 7;
    private static final int ERROR_PHONE2_INVALID = 8;
    private static final int ERROR_STREET_NOT_ENTERED = 9;
    private static final int ERROR_CITY_NOT_ENTERED = 10;
    private static final int ERROR_STATE_NOT_SELECTED = 11;
    private static final int ERROR_ZIP_NOT_ENTERED = 12;
    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder. Their range,
     * 21 to 38, does not overlap the list item IDs 1 to 18, so the two kinds of number cannot be
     * mixed up silently in a switch.
     */
    private static final int RECYCLER_VIEW_TYPE_EMAIL_HEADER = 21;
    private static final int RECYCLER_VIEW_TYPE_EMAIL_PRIMARY = 22;
    private static final int RECYCLER_VIEW_TYPE_EMAIL_SECONDARY = 23;
    private static final int RECYCLER_VIEW_TYPE_PHONE_HEADER = 24;
    private static final int RECYCLER_VIEW_TYPE_PHONE = 25;
    private static final int RECYCLER_VIEW_TYPE_PHONE_TEXT_ME = 26;
    private static final int RECYCLER_VIEW_TYPE_PHONE_CALL_ME = 27;
    private static final int RECYCLER_VIEW_TYPE_PHONE2 = 28;
    private static final int RECYCLER_VIEW_TYPE_MAIL_HEADER = 29;
    private static final int RECYCLER_VIEW_TYPE_MAIL_NAME = 30;
    private static final int RECYCLER_VIEW_TYPE_MAIL_STREET = 31;
    private static final int RECYCLER_VIEW_TYPE_MAIL_APARTMENT = 32;
    private static final int RECYCLER_VIEW_TYPE_MAIL_CITY = 33;
    private static final int RECYCLER_VIEW_TYPE_MAIL_STATE = 34;
    private static final int RECYCLER_VIEW_TYPE_MAIL_ZIP = 35;
    private static final int RECYCLER_VIEW_TYPE_SAVE_HEADER = 36;
    private static final int RECYCLER_VIEW_TYPE_SAVE_BUTTON = 37;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 38;

    private RecyclerView mRecyclerView;
    private ContactInfoAdapter mAdapter;

    /**
     * Never shows content on this screen; clearFormFocus uses it as a place to move focus to, away
     * from the form fields.
     */
    private TextView mEmptyListTextView;
    private SystemActivityDialog mSystemActivityDialog;
    /**
     * Editable copy of the user's contact info. It is created once in onCreate, so it outlives
     * view recreation, and each fetch reply overwrites it from User. Watchers and switches write
     * into it, checkToSave normalizes it, and saveContactInfo sends it whole.
     */
    private ContactInfo mContactInfo;
    /**
     * Ordered row IDs. The adapter keeps a reference to this same list instance, so
     * updateSectionsAndTitle's clear-and-refill changes the rows that an already attached adapter
     * reports.
     */
    private List<Integer> mListItems;
    /**
     * Records which email is waiting on the in-use check. onEmailCheckInUseMessage reads it to
     * name the address in its dialog, and onEmailCheckNotInUseMessage reads it to decide whether
     * the secondary still needs checking or the save can go ahead.
     */
    private boolean mCheckingNewPrimaryEmailExists = false;
    private boolean mCheckingNewSecondaryEmailExists = false;
    /**
     * Created on the first address check and then kept, because the reply handlers read its
     * suggested address after verifyAddress has returned.
     */
    private USPS mUSPS;
    /**
     * Built on first use and reused. It receives both the entered and the suggested address before
     * each show.
     */
    private AddressSelectionDialog mAddressSelectDialog;
    /**
     * This dialog and the four below are built on first use and reused for every later show. Each
     * builder runs only when getActivity() is non-null.
     */
    private Dialog mInvalidMailingAddressDialog;
    private Dialog mExplainTextMeDialog;
    private Dialog mExplainCallMeDialog;
    private Dialog mCallMeNeedsPhoneDialog;
    private Dialog mCallOnlyDialog;
    private Dialog mTextMeNeedsPhoneDialog;
    private Menu mOptionsMenu;
    private MenuItem mSaveMenuItem;
    private CalloutView mCalloutError;
    /**
     * Set by checkToSave to whether any address field has content. checkToSaveContactInfo reads it
     * later, possibly after an email check round trip, to choose between verifying the address and
     * saving directly.
     */
    private boolean mCheckAddress = false;
    /**
     * Raised when updateAdapter is called while an enter animation is running; onAnimationEnd
     * reads it and makes the deferred adapter attach.
     */
    private boolean mRefreshAdapter = false;
    /**
     * True between the start and end callbacks of the fragment's transition animation.
     */
    private boolean mFragmentAnimating = false;
    /**
     * Built once in onRequestPhoneVerificationCodeMessage and reused.
     * mPhoneVerificationCodeEditText is the input inside its custom view, and
     * saveContactInfoWithCode reads the code from it.
     */
    private AlertDialog mEnterPhoneVerificationCodeDialog;
    private EditText mPhoneVerificationCodeEditText;

    // ViewHolder/adapters
    private HeaderViewHolder mEmailHeaderView, mPhoneHeaderView,
            mMailHeaderView, mSaveHeaderView;
    /**
     * One cached holder per row. Validation and error methods call into them directly, so each
     * stays null until the RecyclerView first creates that row, and again after onDestroyView
     * clears it.
     */
    private TitleTextInputViewHolder mEmailPrimaryView, mEmailSecondaryView,
            mPhoneView, mPhoneView2, mMailNameView, mMailCityView,
            mMailStreetView, mMailApartmentView, mMailZipView;
    private PhoneTextCallViewHolder mPhoneTextMeView, mPhoneCallMeView;
    private TitleSpinnerViewHolder mMailStateView;
    private ButtonViewHolder mSaveView;
    private FooterViewHolder mFooterView;

    public static ContactInfoFragment newInstance() {
        return new ContactInfoFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create object to track editable contact info
        mContactInfo = new ContactInfo();
        // Starts empty. updateAdapter refuses to attach an adapter until updateSectionsAndTitle
        // has filled this list after the first successful fetch.
        mListItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Paired with the unregister call at the end of onDestroyView. Registering here instead of
        // in onCreate means replies that arrive while the view is gone are not delivered to this
        // fragment.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.recycler_pull_refresh_view, container, false);
        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_list);
        // positionCompletelyVisible casts the layout manager back to LinearLayoutManager, so a
        // different layout manager type here would break the scroll-then-show error logic.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.list_refresh_layout);
        // The shared pull-to-refresh layout is reused, but pulling is turned off; refreshing
        // happens only through fetchUserContactInfo in onResume.
        swipeRefreshLayout.setEnabled(false);
        mEmptyListTextView = view.findViewById(R.id.empty_list_text_view);

        // Create dialog loading
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Create error callout
        mCalloutError = new CalloutView(getActivity(), 1);

        // Create options menu
        requireActivity().addMenuProvider(new MenuProvider() {
            // Runs whenever the activity builds its menu. The provider is registered against the
            // view lifecycle with state CREATED, so it goes away with this view. The menu is kept
            // in a field so updateOptionsMenu can rebuild it later, for example from onResume.
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Compared by reference with the item found in updateOptionsMenu. Every rebuild
                // re-inflates the menu and refreshes mSaveMenuItem, so the reference always
                // matches the current menu.
                if (menuItem == mSaveMenuItem) {
                    checkToSave();
                    return true;
                }
                // Returning false lets other providers or the activity handle items that are not
                // this fragment's save item.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    /**
     * Rebuilds the save menu from scratch. It does nothing until both an activity and a menu
     * exist, which is why onResume's call can be a no-op on first start while onCreateMenu's call
     * does the work.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null && mOptionsMenu != null) {
            // Clear the old items out of the menu so they are not duplicated
            mOptionsMenu.clear();
            // Replace with the new updated menu
            getActivity().getMenuInflater().inflate(R.menu.nav_save, mOptionsMenu);

            // findItem can return null if the inflated menu lacks this ID, so the title update and
            // updateOptionMenuItems both guard against a null item.
            mSaveMenuItem = mOptionsMenu.findItem(R.id.nav_save_btn);
            if (mSaveMenuItem != null) {
                mSaveMenuItem.setTitle(getString(R.string.save));
            }

            updateOptionMenuItems();
        }
    }

    /**
     * Save is enabled only when User reports an updated date for contact info and is not currently
     * fetching it. This keeps the menu save off until a fetch has completed, while the on-screen
     * save button has no such guard.
     */
    private void updateOptionMenuItems() {
        if (mSaveMenuItem != null) {
            mSaveMenuItem.setEnabled(
                    User.get(getActivity()).getContactInfoUpdatedDate() != null
                            && !User.get(getActivity()).isGettingContactInfo());
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A positive nextAnim is an animation resource to load. Without one the base class
        // decides, and mFragmentAnimating stays false, so updateAdapter attaches immediately.
        if (nextAnim > 0) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Fragment is animating
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Not animating anymore
                    mFragmentAnimating = false;
                    // Only true if updateAdapter ran during the animation and skipped the attach.
                    // Calling updateAdapter again completes it, because mAdapter is still null at
                    // that point.
                    if (mRefreshAdapter) {
                        // Existing UI not loaded so update UI now that animation is finished
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            return anim;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Runs on every resume, not only the first, so coming back to this screen re-fetches contact
     * info from the server and overwrites unsaved edits in mContactInfo.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Display the nav bar
        showActionBar();

        // Display menu options
        updateOptionsMenu();

        // Set page title
        setTitle();

        // Update form
        fetchUserContactInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both the callout and the loading dialog float above the form, so they are hidden here to
        // keep them from lingering over whatever screen comes next.
        mCalloutError.hide();
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        // The cached holders point into the destroyed view hierarchy. Nulling them makes
        // onCreateViewHolder inflate fresh ones for the next view, and nulling mAdapter lets
        // updateAdapter attach a new adapter to the new RecyclerView.
        super.onDestroyView();

        // View holders/adapters
        mEmailHeaderView = null;
        mEmailPrimaryView = null;
        mEmailSecondaryView = null;
        mPhoneHeaderView = null;
        mPhoneView = null;
        mPhoneTextMeView = null;
        mPhoneCallMeView = null;
        mPhoneView2 = null;
        mMailHeaderView = null;
        mMailNameView = null;
        mMailStreetView = null;
        mMailApartmentView = null;
        mMailCityView = null;
        mMailStateView = null;
        mMailZipView = null;
        mSaveHeaderView = null;
        mSaveView = null;
        mFooterView = null;
        mAdapter = null;

        // Dismiss the loading/saving dialog so its window is not leaked
        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Fetches the user's latest contact info
     */
    private void fetchUserContactInfo() {
        mSystemActivityDialog.showLoading(false);
        User.get(getActivity()).fetchContactInfo(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserContactInfoMessage(User.GotUserContactInfoMessage message) {
        mContactInfo.setPrimaryEmail(User.get(getActivity()).getPrimaryEmail());
        mContactInfo.setSecondaryEmail(User.get(getActivity()).getSecondaryEmail());
        mContactInfo.setMailingName(User.get(getActivity()).getMailingName());
        mContactInfo.getMailingAddress().setAddress1(User.get(getActivity()).getMailingAddress().getAddress1());
        mContactInfo.getMailingAddress().setAddress2(User.get(getActivity()).getMailingAddress().getAddress2());
        mContactInfo.getMailingAddress().setCity(User.get(getActivity()).getMailingAddress().getCity());
        mContactInfo.getMailingAddress().setState(User.get(getActivity()).getMailingAddress().getState());
        mContactInfo.getMailingAddress().setZip(User.get(getActivity()).getMailingAddress().getZip());
        mContactInfo.setPhone(User.get(getActivity()).getPhone());
        mContactInfo.setPhone2(User.get(getActivity()).getPhone2());
        mContactInfo.setPhoneText(User.get(getActivity()).isPhoneText());
        mContactInfo.setPhoneCall(User.get(getActivity()).isPhoneCall());
        mContactInfo.setPhoneOnly(User.get(getActivity()).isPhoneOnly());

        // Enables save at once, then showForm's call to updateOptionMenuItems recomputes the state
        // from User's flags, so the final enabled state follows those flags.
        if (mSaveMenuItem != null) {
            mSaveMenuItem.setEnabled(true);
        }
        showForm();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserContactInfoMessage(User.FailedToGetUserContactInfoMessage message) {
        // Without the fetched data there is nothing to edit, so the error dialog's OK button
        // closes the whole fragment rather than showing an empty form.
        mSystemActivityDialog.hide();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.dialog_title_error));
        alertDialogBuilder.setMessage(getString(R.string.dialog_form_error));
        alertDialogBuilder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> dismissFragment());
        alertDialogBuilder.show();
    }

    /**
     * Display form to get/update contact information
     */
    private void showForm() {
        mSystemActivityDialog.hide();
        updateCallMeLabel();
        updateOptionMenuItems();
        updateSectionsAndTitle();
        updateUI();
    }

    /**
     * Updates the sections to display on the page
     */
    private void updateSectionsAndTitle() {
        // Email address section
        mListItems.clear();
        mListItems.add(LIST_ITEM_EMAIL_HEADER);
        mListItems.add(LIST_ITEM_EMAIL_PRIMARY);
        mListItems.add(LIST_ITEM_EMAIL_SECONDARY);

        // Phone section
        mListItems.add(LIST_ITEM_PHONE_HEADER);
        mListItems.add(LIST_ITEM_PHONE);
        mListItems.add(LIST_ITEM_PHONE_TEXT_ME);
        mListItems.add(LIST_ITEM_PHONE_CALL_ME);
        mListItems.add(LIST_ITEM_PHONE2);

        // Mailing address section
        mListItems.add(LIST_ITEM_MAIL_HEADER);
        mListItems.add(LIST_ITEM_MAIL_NAME);
        mListItems.add(LIST_ITEM_MAIL_STREET);
        mListItems.add(LIST_ITEM_MAIL_APARTMENT);
        mListItems.add(LIST_ITEM_MAIL_CITY);
        mListItems.add(LIST_ITEM_MAIL_STATE);
        mListItems.add(LIST_ITEM_MAIL_ZIP);

        // Save button
        mListItems.add(LIST_ITEM_SAVE_HEADER);
        mListItems.add(LIST_ITEM_SAVE_BUTTON);

        // Footer
        mListItems.add(LIST_ITEM_FOOTER);
    }

    private void updateCallMeLabel() {
        // The call-me holder exists only after its row has been created, so before the adapter
        // attaches this does nothing and the label is set by the holder's own constructor instead.
        if (mPhoneCallMeView != null) {
            mPhoneCallMeView.displayCallMeLabel();
        }
    }

    /**
     * Updates the page title
     */
    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.title_contact_info));
        }
    }

    /**
     * Updates the UI
     */
    private void updateUI() {
        updateAdapter();
    }

    /**
     * Update UI items
     */
    private void updateAdapter() {
        if (isAdded() && mAdapter == null && mListItems != null && !mListItems.isEmpty()) {
            // Attaching during the transition is deferred; the animation listener in
            // onCreateAnimation retries when the animation ends.
            if (!mFragmentAnimating) {
                mAdapter = new ContactInfoAdapter(mListItems);
                mRecyclerView.setAdapter(mAdapter);
            } else {
                // Fragment is animating so flag to load items later once animation is over
                mRefreshAdapter = true;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed message) {
        clearFormFocus();
    }

    /**
     * Clears focus on form elements
     */
    private void clearFormFocus() {
        // Move focus elsewhere so the click listeners on the fields work
        mEmptyListTextView.requestFocus();
    }

    /**
     * Gives every field title the same fixed width, 84 before scaling when the device language is
     * English and 95 otherwise, and aligns its text to the view start. Both the text-input and
     * spinner rows call it from their constructors.
     */
    private void configureTypeTitle(TextView textView) {
        int width = (int) Device.scaledDimension(Device.usingEnglish() ? 84 : 95);
        ViewGroup.LayoutParams LP = textView.getLayoutParams();
        LP.width = width;
        textView.setLayoutParams(LP);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
    }

    /**
     * Check to save contact information
     */
    private void checkToSave() {
        boolean addressPresent, streetAddressEmpty, addressLine2Empty, cityEmpty, zipEmpty, stateSelected, validZip;
        boolean primaryEmailEmpty, secondaryEmailEmpty;
        boolean primaryEmailServerValid = true;
        boolean secondaryEmailServerValid = true;
        boolean validPrimaryEmail, validSecondaryEmail, primarySameAsSecondary, phoneValid, phone2Valid;

        // Reset first so that an early error exit cannot leave an address-check request from a
        // previous attempt.
        mCheckAddress = false;

        // Email 1
        if (mContactInfo.getPrimaryEmail() != null) {
            mContactInfo.setPrimaryEmail(mContactInfo.getPrimaryEmail().trim());
        }
        if (mEmailPrimaryView != null) {
            // updateEditText raises mForceChangeText, so the watcher run caused by this write does
            // not hide a callout. Rewriting the field shows the user the trimmed value that was
            // actually checked.
            mEmailPrimaryView.updateEditText(mContactInfo.getPrimaryEmail());
        }
        primaryEmailEmpty = mContactInfo.getPrimaryEmail().isEmpty();
        validPrimaryEmail = FormCheck.validEmail(mContactInfo.getPrimaryEmail());
        if (!User.get(getActivity()).isPrimaryEmailValid()
                && User.get(getActivity()).getPrimaryEmail() != null
                && User.get(getActivity()).getPrimaryEmail().equalsIgnoreCase(mContactInfo.getPrimaryEmail())) {
            primaryEmailServerValid = false;
        }

        // Email 2
        if (mContactInfo.getSecondaryEmail() != null) {
            mContactInfo.setSecondaryEmail(mContactInfo.getSecondaryEmail().trim());
        }
        if (mEmailSecondaryView != null) {
            mEmailSecondaryView.updateEditText(mContactInfo.getSecondaryEmail());
        }
        secondaryEmailEmpty = mContactInfo.getSecondaryEmail().isEmpty();
        // The secondary email is optional: an empty value counts as valid and skips the format
        // check.
        validSecondaryEmail = secondaryEmailEmpty ||
                FormCheck.validEmail(mContactInfo.getSecondaryEmail());
        if (!User.get(getActivity()).isSecondaryEmailValid()
                && User.get(getActivity()).getSecondaryEmail() != null
                && User.get(getActivity()).getSecondaryEmail().equalsIgnoreCase(mContactInfo.getSecondaryEmail())) {
            secondaryEmailServerValid = false;
        }
        primarySameAsSecondary = mContactInfo.getPrimaryEmail().equalsIgnoreCase(mContactInfo.getSecondaryEmail());

        // Phone 1
        if (mContactInfo.getPhone() != null) {
            // The trimmed phone is reduced with numbersFromString before validation, and the field
            // is rewritten with that reduced value, so what is validated and saved is the reduced
            // text rather than the formatted text the watcher shows.
            mContactInfo.setPhone(Format.get().numbersFromString(mContactInfo.getPhone().trim()));
        }
        if (mPhoneView != null) {
            mPhoneView.updateEditText(mContactInfo.getPhone());
        }
        // An empty phone passes; only a non-empty phone has to satisfy FormCheck.validPhoneNumber.
        phoneValid = mContactInfo.getPhone().isEmpty()
                || FormCheck.validPhoneNumber(mContactInfo.getPhone());

        // Phone 2
        if (mContactInfo.getPhone2() != null) {
            mContactInfo.setPhone2(Format.get().numbersFromString(mContactInfo.getPhone2().trim()));
        }
        if (mPhoneView2 != null) {
            mPhoneView2.updateEditText(mContactInfo.getPhone2());
        }
        // The second phone follows the same rules as the first: empty passes, otherwise it must be
        // a valid phone number.
        phone2Valid = mContactInfo.getPhone2().isEmpty()
                || FormCheck.validPhoneNumber(mContactInfo.getPhone2());

        // Street
        if (mContactInfo.getMailingAddress().getAddress1() != null) {
            mContactInfo.getMailingAddress().setAddress1(
                    mContactInfo.getMailingAddress().getAddress1().trim());
        }
        if (mMailStreetView != null) {
            mMailStreetView.updateEditText(mContactInfo.getMailingAddress().getAddress1());
        }
        // The street line is the only address line that is required; addressLine2Empty below only
        // feeds addressPresent.
        streetAddressEmpty = mContactInfo.getMailingAddress().getAddress1().isEmpty();

        // Address line 2
        if (mContactInfo.getMailingAddress().getAddress2() != null) {
            mContactInfo.getMailingAddress().setAddress2(mContactInfo.getMailingAddress().getAddress2().trim());
        }
        if (mMailApartmentView != null) {
            mMailApartmentView.updateEditText(mContactInfo.getMailingAddress().getAddress2());
        }
        addressLine2Empty = mContactInfo.getMailingAddress().getAddress2().isEmpty();

        // City
        if (mContactInfo.getMailingAddress().getCity() != null) {
            mContactInfo.getMailingAddress().setCity(mContactInfo.getMailingAddress().getCity().trim());
        }
        if (mMailCityView != null) {
            mMailCityView.updateEditText(mContactInfo.getMailingAddress().getCity());
        }
        cityEmpty = mContactInfo.getMailingAddress().getCity().isEmpty();

        // State and zip
        stateSelected = FormCheck.validState(mContactInfo.getMailingAddress().getState());
        if (mContactInfo.getMailingAddress().getZip() != null) {
            mContactInfo.getMailingAddress().setZip(mContactInfo.getMailingAddress().getZip().trim());
        }
        if (mMailZipView != null) {
            mMailZipView.updateEditText(mContactInfo.getMailingAddress().getZip());
        }
        // zipEmpty only says whether anything was typed and counts toward addressPresent. Whether
        // the zip is acceptable is decided by validZip.
        zipEmpty = mContactInfo.getMailingAddress().getZip().isEmpty();
        validZip = FormCheck.validZip(mContactInfo.getMailingAddress().getZip());

        // Check the user entered an address
        addressPresent = !streetAddressEmpty
                || !addressLine2Empty
                || !cityEmpty
                || stateSelected
                || !zipEmpty;
        mCheckAddress = addressPresent;

        // Assigned once per branch below, which keeps it effectively final so the scroll listeners
        // created in those branches can capture it.
        int errorPosition;
        // Rules run in this priority: primary blank, primary rejected by server, primary format,
        // secondary rejected by server, secondary format, duplicate emails, street, city, state,
        // zip, phone, second phone. Only the first failure is reported, and each branch uses the
        // same scroll-then-show pattern.
        if (primaryEmailEmpty) {
            errorPosition = positionForListItem(LIST_ITEM_EMAIL_PRIMARY);
            // The callout is laid out inside the row's ConstraintLayout, so the row has to be on
            // screen. If it is already fully visible the error shows at once.
            if (positionCompletelyVisible(errorPosition)) {
                showPrimaryEmailBlankError();
            } else {
                // Otherwise a one-shot scroll listener waits until scrolling has stopped with the
                // row fully visible, removes itself, and then shows the error. The listener is
                // added before smoothScrollToPosition so it cannot miss the idle event of that
                // scroll.
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0
                                && newState == RecyclerView.SCROLL_STATE_IDLE
                                && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showPrimaryEmailBlankError();
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (!primaryEmailServerValid) {
            // Reached only with a non-empty primary email. The server check comes before the
            // format check, so an address the server rejected gets that message even when it is
            // well formed.
            errorPosition = positionForListItem(LIST_ITEM_EMAIL_PRIMARY);
            if (positionCompletelyVisible(errorPosition)) {
                showPrimaryEmailInvalidFromServerError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0
                                && newState == RecyclerView.SCROLL_STATE_IDLE
                                && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showPrimaryEmailInvalidFromServerError();
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (!validPrimaryEmail) {
            // Format errors for the primary email are reported only after the blank and server
            // checks have passed.
            errorPosition = positionForListItem(LIST_ITEM_EMAIL_PRIMARY);
            if (positionCompletelyVisible(errorPosition)) {
                showPrimaryEmailInvalidError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0
                                && newState == RecyclerView.SCROLL_STATE_IDLE
                                && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showPrimaryEmailInvalidError();
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (!secondaryEmailServerValid) {
            // Secondary email rules start only after every primary rule passes. An empty secondary
            // cannot fail the format check, because validSecondaryEmail treats empty as valid.
            errorPosition = positionForListItem(LIST_ITEM_EMAIL_SECONDARY);
            if (positionCompletelyVisible(errorPosition)) {
                showSecondaryEmailInvalidFromServerError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0
                                && newState == RecyclerView.SCROLL_STATE_IDLE
                                && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showSecondaryEmailInvalidFromServerError();
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (!validSecondaryEmail) {
            // Points at the secondary row, using the same format message as the primary email
            // error but its own tag.
            errorPosition = positionForListItem(LIST_ITEM_EMAIL_SECONDARY);
            if (positionCompletelyVisible(errorPosition)) {
                showSecondaryEmailInvalidError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0
                                && newState == RecyclerView.SCROLL_STATE_IDLE
                                && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showSecondaryEmailInvalidError();
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (primarySameAsSecondary) {
            // The duplicate-address error is placed on the secondary row, leaving the primary as
            // entered.
            errorPosition = positionForListItem(LIST_ITEM_EMAIL_SECONDARY);
            if (positionCompletelyVisible(errorPosition)) {
                showEmailsNotDifferentError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0
                                && newState == RecyclerView.SCROLL_STATE_IDLE
                                && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showEmailsNotDifferentError();
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (addressPresent && streetAddressEmpty) {
            // Address rules are skipped entirely when no address field has content, which is what
            // makes the mailing address optional as a whole.
            errorPosition = positionForListItem(LIST_ITEM_MAIL_STREET);
            if (positionCompletelyVisible(errorPosition)) {
                showMissingStreetAddressError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0
                                && newState == RecyclerView.SCROLL_STATE_IDLE
                                && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showMissingStreetAddressError();
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (addressPresent && cityEmpty) {
            // City is required once any address field is filled, just like the street.
            errorPosition = positionForListItem(LIST_ITEM_MAIL_CITY);
            if (positionCompletelyVisible(errorPosition)) {
                showMissingCityError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0
                                && newState == RecyclerView.SCROLL_STATE_IDLE
                                && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showMissingCityError();
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (addressPresent && !stateSelected) {
            // The state error targets the spinner row; showMissingStateError closes the keyboard
            // instead of focusing a text field.
            errorPosition = positionForListItem(LIST_ITEM_MAIL_STATE);
            if (positionCompletelyVisible(errorPosition)) {
                showMissingStateError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0
                                && newState == RecyclerView.SCROLL_STATE_IDLE
                                && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showMissingStateError();
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (addressPresent && !validZip) {
            // validZip, not zipEmpty, decides here, so a zip that is entered but rejected by
            // FormCheck.validZip shows the same missing-zip callout.
            errorPosition = positionForListItem(LIST_ITEM_MAIL_ZIP);
            if (positionCompletelyVisible(errorPosition)) {
                showMissingZipError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0
                                && newState == RecyclerView.SCROLL_STATE_IDLE
                                && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showMissingZipError();
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (!phoneValid) {
            // Phone rules are checked after the address rules even though the phone rows sit above
            // the address rows, so with both wrong the list scrolls to the address first.
            errorPosition = positionForListItem(LIST_ITEM_PHONE);
            if (positionCompletelyVisible(errorPosition)) {
                showPhoneInvalidError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0
                                && newState == RecyclerView.SCROLL_STATE_IDLE
                                && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showPhoneInvalidError();
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (!phone2Valid) {
            // Last validation rule. Passing it means every field is acceptable and the chain moves
            // on to server-side steps.
            errorPosition = positionForListItem(LIST_ITEM_PHONE2);
            if (positionCompletelyVisible(errorPosition)) {
                showPhone2InvalidError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0
                                && newState == RecyclerView.SCROLL_STATE_IDLE
                                && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showPhone2InvalidError();
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (newlyEnteredEmail(mContactInfo.getPrimaryEmail())) {
            // A primary email that differs from both stored emails must be checked for use on
            // another account before saving. The flags tell the reply handlers which address is
            // being checked; onEmailCheckNotInUseMessage then checks a new secondary too, if there
            // is one.
            mCheckingNewPrimaryEmailExists = true;
            mCheckingNewSecondaryEmailExists = false;
            showSaving();
            User.get(getActivity()).checkIfEmailInUse(getActivity(), mContactInfo.getPrimaryEmail());
        } else if (newlyEnteredEmail(mContactInfo.getSecondaryEmail())) {
            // Reached only when the primary is not new; only the secondary needs checking.
            mCheckingNewPrimaryEmailExists = false;
            mCheckingNewSecondaryEmailExists = true;
            showSaving();
            User.get(getActivity()).checkIfEmailInUse(getActivity(), mContactInfo.getSecondaryEmail());
        } else {
            // Save form
            showSaving();
            // Neither email is new, so the flow goes straight to the address check or the save.
            // The saving dialog stays up until a reply handler hides it.
            checkToSaveContactInfo();
        }
    }

    /**
     * Used from the unverified-email dialog. It clears the back stack and switches the bottom
     * navigation to a MeFragment built with exactly one of its boolean arguments set to true. The
     * activity cast is done before the null check, which is fine because casting a null reference
     * succeeds.
     */
    private void showProfileOrg() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();

        // Clear back stack
        clearBackStack();

        // Display Profile fragment
        MeFragment fragment = MeFragment.newInstance(
                null,
                0,
                0,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                true,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false);
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Runs before any server round trip: focus and keyboard are cleared and any callout is hidden,
     * so nothing sits on top of or under the blocking saving dialog.
     */
    private void showSaving() {
        clearFormFocus();
        closeKeyboard();
        mCalloutError.hide();
        mSystemActivityDialog.showSaving(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmailCheckInUseMessage(User.EmailCheckInUseMessage message) {
        mSystemActivityDialog.hide();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.dialog_title_error_cannot_change_contact_info));
        alertDialogBuilder.setMessage(getString(R.string.dialog_change_contact_email_persists,
                mCheckingNewPrimaryEmailExists
                        ? mContactInfo.getPrimaryEmail()
                        : mContactInfo.getSecondaryEmail()));
        alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
        alertDialogBuilder.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmailCheckNotInUseMessage(User.EmailCheckNotInUseMessage message) {
        if (mCheckingNewPrimaryEmailExists) {
            if (newlyEnteredEmail(mContactInfo.getSecondaryEmail())) {
                mCheckingNewPrimaryEmailExists = false;
                mCheckingNewSecondaryEmailExists = true;
                User.get(getActivity()).checkIfEmailInUse(getActivity(), mContactInfo.getSecondaryEmail());
            } else {
                checkToSaveContactInfo();
            }
        } else if (mCheckingNewSecondaryEmailExists) {
            checkToSaveContactInfo();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmailCheckFailedMessage(User.EmailCheckFailedMessage message) {
        failedToChangeContactInfo();
    }

    /**
     * Picks an error message from the code User stored for the failed change, with 0 and any
     * unlisted code falling back to the generic message. Codes 500 and 505 name the primary and
     * secondary email, and 508 names the second phone. Codes 501, 503, 504 and 509 concern the
     * first phone and also switch text-me off in both the model and the switch. The title is
     * always the generic error title.
     */
    private void failedToChangeContactInfo() {
        mSystemActivityDialog.hide();
        int code = (User.get(getActivity()).getErrorChangingContactInfo() != null)
                ? User.get(getActivity()).getErrorChangingContactInfo().getErrorCode() : 0;
        String title = getString(R.string.dialog_title_error);
        String message = getString(R.string.dialog_change_contact_error);
        switch (code) {
            case 500:
                message = getString(R.string.dialog_change_contact_email_persists, mContactInfo.getPrimaryEmail());
                break;
            case 501:
                message = getString(R.string.dialog_change_contact_invalid_code);
                mContactInfo.setPhoneText(false);
                mPhoneTextMeView.getSwitch().setChecked(false);
                break;
            case 503:
                message = getString(R.string.dialog_change_contact_no_code);
                mContactInfo.setPhoneText(false);
                mPhoneTextMeView.getSwitch().setChecked(false);
                break;
            case 504:
                message = getString(R.string.dialog_change_contact_invalid_phone,
                        Format.get().phoneNumber(mContactInfo.getPhone()));
                mContactInfo.setPhoneText(false);
                mPhoneTextMeView.getSwitch().setChecked(false);
                break;
            case 505:
                message = getString(R.string.dialog_change_contact_email_persists, mContactInfo.getSecondaryEmail());
                break;
            case 508:
                message = getString(R.string.dialog_change_contact_invalid_phone,
                        Format.get().phoneNumber(mContactInfo.getPhone2()));
                break;
            case 509:
                message = getString(R.string.dialog_change_contact_phone_persists,
                        Format.get().phoneNumber(mContactInfo.getPhone()));
                mContactInfo.setPhoneText(false);
                mPhoneTextMeView.getSwitch().setChecked(false);
                break;
            default:
                break;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
        alertDialogBuilder.show();
    }

    private boolean newlyEnteredEmail(String email) {
        if (email != null && !email.isEmpty()) {
            if (User.get(getActivity()).getPrimaryEmail() != null) {
                if (email.equalsIgnoreCase(User.get(getActivity()).getPrimaryEmail())) {
                    return false;
                }
            }
            if (User.get(getActivity()).getSecondaryEmail() != null && !User.get(getActivity()).getSecondaryEmail().isEmpty()) {
                return !email.equalsIgnoreCase(User.get(getActivity()).getSecondaryEmail());
            } else {
                return true;
            }
        }
        return false;
    }

    private void checkToSaveContactInfo() {
        // mCheckAddress was computed in checkToSave, possibly before an email round trip. With an
        // address, saving waits for a USPS reply; without one, the save is sent immediately with
        // no verification code.
        if (mCheckAddress) {
            // Check address using USPS
            if (mUSPS == null) {
                mUSPS = new USPS();
            }
            mUSPS.verifyAddress(getActivity(), mContactInfo.getMailingAddress());
        } else {
            saveContactInfo(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUSPSAddressCheckDoneMessage(USPS.USPSAddressCheckDoneMessage message) {
        if (mUSPS.getSuggestedAddress() != null
                && mUSPS.getSuggestedAddress().getCity() != null
                && mUSPS.getSuggestedAddress().getState() != null
                && mUSPS.getSuggestedAddress().getZip() != null) {
            // See if suggested and entered addresses are the same
            if (mContactInfo.getMailingAddress().sameMailingAddress(mUSPS.getSuggestedAddress())) {
                saveContactInfo(null);
            } else {
                // User entered address != suggested address so let user choose one
                mSystemActivityDialog.hide();
                if (mAddressSelectDialog == null) {
                    mAddressSelectDialog = new AddressSelectionDialog(getActivity());
                }
                mAddressSelectDialog.setOriginalAddress(mContactInfo.getMailingAddress());
                mAddressSelectDialog.setSuggestedAddress(mUSPS.getSuggestedAddress());
                mAddressSelectDialog.show();
            }
        } else {
            // With no usable suggestion the address is treated as invalid: nothing is saved, and
            // the user stays on the form after the OK button.
            mSystemActivityDialog.hide();
            if (mInvalidMailingAddressDialog == null && getActivity() != null) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(getString(R.string.dialog_title_change_invalid_address));
                alertDialogBuilder.setMessage(getString(R.string.dialog_change_invalid_address_message));
                alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                mInvalidMailingAddressDialog = alertDialogBuilder.create();
            }
            mInvalidMailingAddressDialog.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUSPSAddressCheckFailedMessage(USPS.USPSAddressCheckFailedMessage message) {
        // If verification itself fails, the entered address is saved as it is; the saving dialog
        // is shown again before the request goes out.
        mSystemActivityDialog.showSaving(true);
        saveContactInfo(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUSPSSelectOriginalAddressDoneMessage(AddressSelectionDialog.USPSSelectOriginalAddressDoneMessage message) {
        // The user kept the address as entered, so the model is unchanged. The dialog had been
        // hidden while the selection dialog was open, so it is re-shown here.
        mSystemActivityDialog.showSaving(true);
        saveContactInfo(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUSPSSelectSuggestedAddressDoneMessage(AddressSelectionDialog.USPSSelectSuggestedAddressDoneMessage message) {
        // Swaps the model's whole mailing address for the suggested object before saving. The form
        // fields still show the text the user entered.
        mContactInfo.setMailingAddress(mUSPS.getSuggestedAddress());
        mSystemActivityDialog.showSaving(true);
        saveContactInfo(null);
    }

    /**
     * A null code asks the server to save without a verification code. A reply asking for a code
     * arrives as RequestPhoneVerificationCodeMessage, and the code is later sent through this same
     * method.
     */
    private void saveContactInfo(String code) {
        User.get(getActivity()).changeContactInfo(getActivity(), mContactInfo, code);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedUserContactInfoMessage(User.ChangedUserContactInfoMessage message) {
        // Success ends the screen: the OK button and cancelling the dialog both dismiss the
        // fragment.
        mSystemActivityDialog.hide();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.dialog_title_contact_info_changed));
        alertDialogBuilder.setMessage(getString(R.string.dialog_change_contact_message));
        alertDialogBuilder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> dismissFragment());
        alertDialogBuilder.setOnCancelListener(dialogInterface -> dismissFragment());
        alertDialogBuilder.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestPhoneVerificationCodeMessage(User.RequestPhoneVerificationCodeMessage message) {
        mSystemActivityDialog.hide();
        if (mEnterPhoneVerificationCodeDialog == null && getActivity() != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            View dialogView = getActivity().getLayoutInflater().inflate(
                    R.layout.form_field_edit_text, mRecyclerView, false);
            mPhoneVerificationCodeEditText = dialogView.findViewById(R.id.input_field_edit_text);
            mPhoneVerificationCodeEditText.setHint(getString(R.string.dialog_hint_verification_code));
            mPhoneVerificationCodeEditText.setInputType(InputType.TYPE_CLASS_PHONE);

            // Reduces the edit text's side margins by its own horizontal padding and assigns that
            // same params object to the dialog's root view.
            ViewGroup.MarginLayoutParams MLP = (ViewGroup.MarginLayoutParams) mPhoneVerificationCodeEditText.getLayoutParams();
            MLP.leftMargin -= mPhoneVerificationCodeEditText.getPaddingLeft();
            MLP.rightMargin -= mPhoneVerificationCodeEditText.getPaddingRight();
            dialogView.setLayoutParams(MLP);
            mPhoneVerificationCodeEditText.setInputType(InputType.TYPE_CLASS_PHONE);

            alertDialogBuilder.setView(dialogView);
            alertDialogBuilder.setTitle(getString(R.string.dialog_title_verify_contact_info));
            alertDialogBuilder.setNegativeButton(getString(R.string.resend_code), null);
            alertDialogBuilder.setPositiveButton(getString(R.string.verify), null);

            mEnterPhoneVerificationCodeDialog = alertDialogBuilder.create();

            // Cancelling the code dialog turns text-me off in the model and in the switch, if its
            // row exists; a later save then goes out without text-me.
            mEnterPhoneVerificationCodeDialog.setOnCancelListener(dialogInterface -> {
                mContactInfo.setPhoneText(false);
                if (mPhoneTextMeView != null) {
                    mPhoneTextMeView.getSwitch().setChecked(false);
                }
            });
        }

        mEnterPhoneVerificationCodeDialog.setMessage(getString(R.string.dialog_contact_verify_phone,
                Format.get().phoneNumber(mContactInfo.getPhone())));

        // The dialog is reused, so the code typed the previous time is cleared.
        mPhoneVerificationCodeEditText.setText("");
        // The buttons exist only once the dialog is shown, so their click listeners are set in the
        // show callback. Setting a button's own click listener replaces AlertDialog's automatic
        // dismiss, so Resend keeps the dialog open, and Verify closes it only when a code was
        // entered.
        mEnterPhoneVerificationCodeDialog.setOnShowListener(dialogInterface -> {
            // Resend button
            Button resendButton = mEnterPhoneVerificationCodeDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            resendButton.setOnClickListener(v -> {
                // Save contact info without a code so a new code is sent
                saveContactInfo(null);
            });

            // Verify button
            Button btnPositive = mEnterPhoneVerificationCodeDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnPositive.setOnClickListener(v -> {
                saveContactInfoWithCode();
            });
        });
        mEnterPhoneVerificationCodeDialog.show();

        // Delayed so the dialog window is up before the keyboard is requested for it.
        new Handler().postDelayed(() -> showKeyboard(mEnterPhoneVerificationCodeDialog), 300);
    }

    /**
     * An empty code does nothing and the dialog stays open. Otherwise focus and keyboard are
     * cleared, the dialog is dismissed, and the save is resent with the code while the saving
     * dialog shows.
     */
    public void saveContactInfoWithCode() {
        // Get code
        String code = mPhoneVerificationCodeEditText.getText().toString();
        if (!code.isEmpty()) {
            clearFormFocus();
            closeKeyboard(mEnterPhoneVerificationCodeDialog);
            mEnterPhoneVerificationCodeDialog.dismiss();
            mSystemActivityDialog.showSaving(true);
            saveContactInfo(code);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToChangeUserContactInfoMessage(User.FailedToChangeUserContactInfoMessage message) {
        failedToChangeContactInfo();
    }

    /**
     * All the show...Error methods follow one pattern: focus the field, stop if the callout
     * already shows this tag, then set text, alignment and notch, anchor the callout to the field
     * and the row's top, and show it in the row. This one anchors the callout's start to the
     * field's start and points the notch at the field's padding plus a small offset.
     */
    private void showPrimaryEmailBlankError() {
        BaseEditText fieldEditText = mEmailPrimaryView.getEditText();
        // Focusing happens before the early return, so saving again with the same error still
        // brings focus and the keyboard back to the field.
        if (!fieldEditText.hasFocus()) {
            mEmailPrimaryView.focusOnEditText();
        }
        // A callout with another tag is simply overwritten, since there is only one callout; the
        // form shows at most one error at a time.
        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_PRIMARY_EMAIL_BLANK) {
            return;
        }
        mCalloutError.setText(getString(R.string.validation_must_enter_email_to_save));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mCalloutError.setNotchPosition(11);

        ConstraintLayout.LayoutParams fieldEditTextLP = (ConstraintLayout.LayoutParams) fieldEditText.getLayoutParams();
        mCalloutError.pointNotchTo(
                fieldEditText.getPaddingLeft() + (int) Device.scaledDimension(4),
                fieldEditTextLP.topMargin + (int) Device.scaledDimension(15));
        mCalloutError.setCalloutTag(ERROR_PRIMARY_EMAIL_BLANK);
        mCalloutError.constrainView(
                fieldEditText, ConstraintSet.START,
                mEmailPrimaryView.getConstraintLayout(), ConstraintSet.TOP,
                null, ConstraintSet.RIGHT,
                null, ConstraintSet.BOTTOM);
        mCalloutError.show(mEmailPrimaryView.getConstraintLayout());
    }

    /**
     * Unlike the blank error, this callout uses end-aligned text, a notch position of 5 and a
     * notch x of 0, and passes the field as the third constrainView anchor instead of the first.
     */
    private void showPrimaryEmailInvalidError() {
        BaseEditText fieldEditText = mEmailPrimaryView.getEditText();
        if (!fieldEditText.hasFocus()) {
            mEmailPrimaryView.focusOnEditText();
        }
        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_PRIMARY_EMAIL_INVALID) {
            return;
        }
        mCalloutError.setText(getString(R.string.registration_invalid_email));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mCalloutError.setNotchPosition(5);

        ConstraintLayout.LayoutParams fieldEditTextLP = (ConstraintLayout.LayoutParams) fieldEditText.getLayoutParams();
        mCalloutError.pointNotchTo(0, fieldEditTextLP.topMargin + (int) Device.scaledDimension(22));
        mCalloutError.setCalloutTag(ERROR_PRIMARY_EMAIL_INVALID);
        mCalloutError.constrainView(
                null, ConstraintSet.START,
                mEmailPrimaryView.getConstraintLayout(), ConstraintSet.TOP,
                fieldEditText, ConstraintSet.START,
                null, ConstraintSet.BOTTOM);
        mCalloutError.show(mEmailPrimaryView.getConstraintLayout());
    }

    /**
     * Positioned like the blank error, but the notch x comes from the field's left margin instead
     * of its padding, and the third anchor uses START instead of RIGHT.
     */
    private void showPrimaryEmailInvalidFromServerError() {
        BaseEditText fieldEditText = mEmailPrimaryView.getEditText();
        if (!fieldEditText.hasFocus()) {
            mEmailPrimaryView.focusOnEditText();
        }
        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_PRIMARY_EMAIL_INVALID_FROM_SERVER) {
            return;
        }
        mCalloutError.setText(getString(R.string.validation_email_invalid_from_server));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mCalloutError.setNotchPosition(11);

        ConstraintLayout.LayoutParams fieldEditTextLP = (ConstraintLayout.LayoutParams) fieldEditText.getLayoutParams();
        mCalloutError.pointNotchTo(
                fieldEditTextLP.leftMargin + (int) Device.scaledDimension(4),
                fieldEditTextLP.topMargin + (int) Device.scaledDimension(22));
        mCalloutError.setCalloutTag(ERROR_PRIMARY_EMAIL_INVALID_FROM_SERVER);
        mCalloutError.constrainView(
                fieldEditText, ConstraintSet.START,
                mEmailPrimaryView.getConstraintLayout(), ConstraintSet.TOP,
                null, ConstraintSet.START,
                null, ConstraintSet.BOTTOM);
        mCalloutError.show(mEmailPrimaryView.getConstraintLayout());
    }

    /**
     * Same layout as the primary format error, placed in the secondary email row with its own tag.
     */
    private void showSecondaryEmailInvalidError() {
        BaseEditText fieldEditText = mEmailSecondaryView.getEditText();
        if (!fieldEditText.hasFocus()) {
            mEmailSecondaryView.focusOnEditText();
        }
        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_SECONDARY_EMAIL_INVALID) {
            return;
        }
        mCalloutError.setText(getString(R.string.registration_invalid_email));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        mCalloutError.setNotchPosition(5);

        ConstraintLayout.LayoutParams fieldEditTextLP = (ConstraintLayout.LayoutParams) fieldEditText.getLayoutParams();
        mCalloutError.pointNotchTo(0, fieldEditTextLP.topMargin + (int) Device.scaledDimension(22));
        mCalloutError.setCalloutTag(ERROR_SECONDARY_EMAIL_INVALID);
        mCalloutError.constrainView(
                null, ConstraintSet.START,
                mEmailSecondaryView.getConstraintLayout(), ConstraintSet.TOP,
                fieldEditText, ConstraintSet.START,
                null, ConstraintSet.BOTTOM);
        mCalloutError.show(mEmailSecondaryView.getConstraintLayout());
    }

    /**
     * Same layout as the primary server error, placed in the secondary email row.
     */
    private void showSecondaryEmailInvalidFromServerError() {
        BaseEditText fieldEditText = mEmailSecondaryView.getEditText();
        if (!fieldEditText.hasFocus()) {
            mEmailSecondaryView.focusOnEditText();
        }
        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_SECONDARY_EMAIL_INVALID_FROM_SERVER) {
            return;
        }
        mCalloutError.setText(getString(R.string.validation_email_invalid_from_server));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mCalloutError.setNotchPosition(11);

        ConstraintLayout.LayoutParams fieldEditTextLP = (ConstraintLayout.LayoutParams) fieldEditText.getLayoutParams();
        mCalloutError.pointNotchTo(
                fieldEditTextLP.leftMargin + (int) Device.scaledDimension(4),
                fieldEditTextLP.topMargin + (int) Device.scaledDimension(22));
        mCalloutError.setCalloutTag(ERROR_SECONDARY_EMAIL_INVALID_FROM_SERVER);
        mCalloutError.constrainView(
                fieldEditText, ConstraintSet.START,
                mEmailSecondaryView.getConstraintLayout(), ConstraintSet.TOP,
                null, ConstraintSet.START,
                null, ConstraintSet.BOTTOM);
        mCalloutError.show(mEmailSecondaryView.getConstraintLayout());
    }

    /**
     * Shown in the secondary row with the server-error layout but its own message and tag.
     */
    private void showEmailsNotDifferentError() {
        BaseEditText fieldEditText = mEmailSecondaryView.getEditText();
        if (!fieldEditText.hasFocus()) {
            mEmailSecondaryView.focusOnEditText();
        }
        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_EMAILS_NOT_DIFFERENT) {
            return;
        }
        mCalloutError.setText(getString(R.string.validation_emails_not_different));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mCalloutError.setNotchPosition(11);

        ConstraintLayout.LayoutParams fieldEditTextLP = (ConstraintLayout.LayoutParams) fieldEditText.getLayoutParams();
        mCalloutError.pointNotchTo(
                fieldEditTextLP.leftMargin + (int) Device.scaledDimension(4),
                fieldEditTextLP.topMargin + (int) Device.scaledDimension(22));
        mCalloutError.setCalloutTag(ERROR_EMAILS_NOT_DIFFERENT);
        mCalloutError.constrainView(
                fieldEditText, ConstraintSet.START,
                mEmailSecondaryView.getConstraintLayout(), ConstraintSet.TOP,
                null, ConstraintSet.START,
                null, ConstraintSet.BOTTOM);
        mCalloutError.show(mEmailSecondaryView.getConstraintLayout());
    }

    /**
     * Uses the same anchoring and notch offsets as the blank primary email error, in the street
     * row.
     */
    private void showMissingStreetAddressError() {
        BaseEditText fieldEditText = mMailStreetView.getEditText();
        if (!fieldEditText.hasFocus()) {
            mMailStreetView.focusOnEditText();
        }
        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_STREET_NOT_ENTERED) {
            return;
        }
        mCalloutError.setText(getString(R.string.validation_street_missing));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mCalloutError.setNotchPosition(11);

        ConstraintLayout.LayoutParams fieldEditTextLP = (ConstraintLayout.LayoutParams) fieldEditText.getLayoutParams();
        mCalloutError.pointNotchTo(
                fieldEditText.getPaddingLeft() + (int) Device.scaledDimension(4),
                fieldEditTextLP.topMargin + (int) Device.scaledDimension(15));
        mCalloutError.setCalloutTag(ERROR_STREET_NOT_ENTERED);
        mCalloutError.constrainView(
                fieldEditText, ConstraintSet.START,
                mMailStreetView.getConstraintLayout(), ConstraintSet.TOP,
                null, ConstraintSet.RIGHT,
                null, ConstraintSet.BOTTOM);
        mCalloutError.show(mMailStreetView.getConstraintLayout());
    }

    /**
     * Same layout as the street error, in the city row.
     */
    private void showMissingCityError() {
        BaseEditText fieldEditText = mMailCityView.getEditText();
        if (!fieldEditText.hasFocus()) {
            mMailCityView.focusOnEditText();
        }
        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_CITY_NOT_ENTERED) {
            return;
        }
        mCalloutError.setText(getString(R.string.validation_city_missing));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mCalloutError.setNotchPosition(11);

        ConstraintLayout.LayoutParams fieldEditTextLP = (ConstraintLayout.LayoutParams) fieldEditText.getLayoutParams();
        mCalloutError.pointNotchTo(
                fieldEditText.getPaddingLeft() + (int) Device.scaledDimension(4),
                fieldEditTextLP.topMargin + (int) Device.scaledDimension(15));
        mCalloutError.setCalloutTag(ERROR_CITY_NOT_ENTERED);
        mCalloutError.constrainView(
                fieldEditText, ConstraintSet.START,
                mMailCityView.getConstraintLayout(), ConstraintSet.TOP,
                null, ConstraintSet.RIGHT,
                null, ConstraintSet.BOTTOM);
        mCalloutError.show(mMailCityView.getConstraintLayout());
    }

    /**
     * The state is a spinner, which takes no keyboard, so instead of focusing it this clears form
     * focus and closes the keyboard. The notch sits at a fixed scaled x of 60.
     */
    private void showMissingStateError() {
        BaseSpinner fieldSpinner = mMailStateView.getSpinner();
        clearFormFocus();
        closeKeyboard();
        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_STATE_NOT_SELECTED) {
            return;
        }
        mCalloutError.setText(getString(R.string.validation_state_missing));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mCalloutError.setNotchPosition(11);

        ConstraintLayout.LayoutParams fieldSpinnerLP = (ConstraintLayout.LayoutParams) fieldSpinner.getLayoutParams();
        mCalloutError.pointNotchTo(
                (int) Device.scaledDimension(60),
                fieldSpinnerLP.topMargin + (int) Device.scaledDimension(22));
        mCalloutError.setCalloutTag(ERROR_STATE_NOT_SELECTED);
        mCalloutError.constrainView(
                fieldSpinner, ConstraintSet.START,
                mMailStateView.getConstraintLayout(), ConstraintSet.TOP,
                null, ConstraintSet.END,
                null, ConstraintSet.BOTTOM);
        mCalloutError.show(mMailStateView.getConstraintLayout());
    }

    /**
     * The notch y offset matches the phone errors rather than the street and city ones.
     */
    private void showMissingZipError() {
        BaseEditText fieldEditText = mMailZipView.getEditText();
        if (!fieldEditText.hasFocus()) {
            mMailZipView.focusOnEditText();
        }
        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_ZIP_NOT_ENTERED) {
            return;
        }
        mCalloutError.setText(getString(R.string.validation_zip_missing));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mCalloutError.setNotchPosition(11);

        ConstraintLayout.LayoutParams fieldEditTextLP = (ConstraintLayout.LayoutParams) fieldEditText.getLayoutParams();
        mCalloutError.pointNotchTo(
                fieldEditText.getPaddingLeft() + (int) Device.scaledDimension(4),
                fieldEditTextLP.topMargin + (int) Device.scaledDimension(22));
        mCalloutError.setCalloutTag(ERROR_ZIP_NOT_ENTERED);
        mCalloutError.constrainView(
                fieldEditText, ConstraintSet.START,
                mMailZipView.getConstraintLayout(), ConstraintSet.TOP,
                null, ConstraintSet.START,
                null, ConstraintSet.BOTTOM);
        mCalloutError.show(mMailZipView.getConstraintLayout());
    }

    /**
     * Used only for the first phone; a second-phone failure uses showPhone2InvalidError with the
     * same message.
     */
    private void showPhoneInvalidError() {
        BaseEditText fieldEditText = mPhoneView.getEditText();
        if (!fieldEditText.hasFocus()) {
            mPhoneView.focusOnEditText();
        }
        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_PHONE_INVALID) {
            return;
        }
        mCalloutError.setText(getString(R.string.validation_invalid_phone));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mCalloutError.setNotchPosition(11);

        ConstraintLayout.LayoutParams fieldEditTextLP = (ConstraintLayout.LayoutParams) fieldEditText.getLayoutParams();
        mCalloutError.pointNotchTo(
                fieldEditText.getPaddingLeft() + (int) Device.scaledDimension(4),
                fieldEditTextLP.topMargin + (int) Device.scaledDimension(22));
        mCalloutError.setCalloutTag(ERROR_PHONE_INVALID);
        mCalloutError.constrainView(
                fieldEditText, ConstraintSet.START,
                mPhoneView.getConstraintLayout(), ConstraintSet.TOP,
                null, ConstraintSet.START,
                null, ConstraintSet.BOTTOM);
        mCalloutError.show(mPhoneView.getConstraintLayout());
    }

    /**
     * Identical to the first-phone error except for the row and the tag, which keeps the two phone
     * errors distinct for the repeat check.
     */
    private void showPhone2InvalidError() {
        BaseEditText fieldEditText = mPhoneView2.getEditText();
        if (!fieldEditText.hasFocus()) {
            mPhoneView2.focusOnEditText();
        }
        if (mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_PHONE2_INVALID) {
            return;
        }
        mCalloutError.setText(getString(R.string.validation_invalid_phone));
        mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mCalloutError.setNotchPosition(11);

        ConstraintLayout.LayoutParams fieldEditTextLP = (ConstraintLayout.LayoutParams) fieldEditText.getLayoutParams();
        mCalloutError.pointNotchTo(
                fieldEditText.getPaddingLeft() + (int) Device.scaledDimension(4),
                fieldEditTextLP.topMargin + (int) Device.scaledDimension(22));
        mCalloutError.setCalloutTag(ERROR_PHONE2_INVALID);
        mCalloutError.constrainView(
                fieldEditText, ConstraintSet.START,
                mPhoneView2.getConstraintLayout(), ConstraintSet.TOP,
                null, ConstraintSet.START,
                null, ConstraintSet.BOTTOM);
        mCalloutError.show(mPhoneView2.getConstraintLayout());
    }

    /**
     * Linear search through mListItems. A missing ID returns 0, the email header row, instead of a
     * negative value. For example, LIST_ITEM_MAIL_CITY gives 12 with the layout from
     * updateSectionsAndTitle.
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
     * True only when the row lies within the fully visible range. When no row is fully visible,
     * both find calls return -1, so every row from 0 up counts as not visible. For example, with
     * rows 3 to 9 fully visible, row 10 is false and the caller scrolls first.
     */
    private boolean positionCompletelyVisible(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        return layoutManager != null
                && position >= layoutManager.findFirstCompletelyVisibleItemPosition()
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

    // *********************** UI Related Actions ***************************

    private abstract static class ContactInfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Inflates the row without attaching it, as RecyclerView requires, and sets the holder as
         * the row's click listener.
         */
        private ContactInfoViewHolder(LayoutInflater layoutInflater,
                                      ViewGroup parent,
                                      int resourceID) {
            super(layoutInflater.inflate(resourceID, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }

        /**
         * Tags the row view with its list item ID; field contents are set in the subclass
         * constructors, not at bind time.
         */
        private void bind(int listItem) {
            itemView.setTag(listItem);
        }
    }

    /**
     * Shares the fragment's mListItems instance instead of copying it, so row count and order
     * follow that list.
     */
    private class ContactInfoAdapter extends RecyclerView.Adapter<ContactInfoViewHolder> {
        private final List<Integer> mListItems;

        ContactInfoAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public ContactInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_EMAIL_HEADER:
                    if (mEmailHeaderView == null) {
                        mEmailHeaderView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_EMAIL_HEADER);
                    }
                    return mEmailHeaderView;

                case RECYCLER_VIEW_TYPE_EMAIL_PRIMARY:
                    if (mEmailPrimaryView == null) {
                        mEmailPrimaryView = new TitleTextInputViewHolder(layoutInflater, parent, LIST_ITEM_EMAIL_PRIMARY);
                    }
                    return mEmailPrimaryView;

                case RECYCLER_VIEW_TYPE_EMAIL_SECONDARY:
                    if (mEmailSecondaryView == null) {
                        mEmailSecondaryView = new TitleTextInputViewHolder(layoutInflater, parent, LIST_ITEM_EMAIL_SECONDARY);
                    }
                    return mEmailSecondaryView;

                case RECYCLER_VIEW_TYPE_PHONE_HEADER:
                    if (mPhoneHeaderView == null) {
                        mPhoneHeaderView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_PHONE_HEADER);
                    }
                    return mPhoneHeaderView;

                case RECYCLER_VIEW_TYPE_PHONE:
                    if (mPhoneView == null) {
                        mPhoneView = new TitleTextInputViewHolder(layoutInflater, parent, LIST_ITEM_PHONE);
                    }
                    return mPhoneView;

                case RECYCLER_VIEW_TYPE_PHONE_TEXT_ME:
                    if (mPhoneTextMeView == null) {
                        mPhoneTextMeView = new PhoneTextCallViewHolder(layoutInflater, parent, LIST_ITEM_PHONE_TEXT_ME);
                    }
                    return mPhoneTextMeView;

                case RECYCLER_VIEW_TYPE_PHONE_CALL_ME:
                    if (mPhoneCallMeView == null) {
                        mPhoneCallMeView = new PhoneTextCallViewHolder(layoutInflater, parent, LIST_ITEM_PHONE_CALL_ME);
                    }
                    return mPhoneCallMeView;

                case RECYCLER_VIEW_TYPE_PHONE2:
                    if (mPhoneView2 == null) {
                        mPhoneView2 = new TitleTextInputViewHolder(layoutInflater, parent, LIST_ITEM_PHONE2);
                    }
                    return mPhoneView2;

                case RECYCLER_VIEW_TYPE_MAIL_HEADER:
                    if (mMailHeaderView == null) {
                        mMailHeaderView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_MAIL_HEADER);
                    }
                    return mMailHeaderView;

                case RECYCLER_VIEW_TYPE_MAIL_NAME:
                    if (mMailNameView == null) {
                        mMailNameView = new TitleTextInputViewHolder(layoutInflater, parent, LIST_ITEM_MAIL_NAME);
                    }
                    return mMailNameView;

                case RECYCLER_VIEW_TYPE_MAIL_STREET:
                    if (mMailStreetView == null) {
                        mMailStreetView = new TitleTextInputViewHolder(layoutInflater, parent, LIST_ITEM_MAIL_STREET);
                    }
                    return mMailStreetView;

                case RECYCLER_VIEW_TYPE_MAIL_APARTMENT:
                    if (mMailApartmentView == null) {
                        mMailApartmentView = new TitleTextInputViewHolder(layoutInflater, parent, LIST_ITEM_MAIL_APARTMENT);
                    }
                    return mMailApartmentView;

                case RECYCLER_VIEW_TYPE_MAIL_CITY:
                    if (mMailCityView == null) {
                        mMailCityView = new TitleTextInputViewHolder(layoutInflater, parent, LIST_ITEM_MAIL_CITY);
                    }
                    return mMailCityView;

                case RECYCLER_VIEW_TYPE_MAIL_STATE:
                    if (mMailStateView == null) {
                        mMailStateView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_MAIL_STATE);
                    }
                    return mMailStateView;

                case RECYCLER_VIEW_TYPE_MAIL_ZIP:
                    if (mMailZipView == null) {
                        mMailZipView = new TitleTextInputViewHolder(layoutInflater, parent, LIST_ITEM_MAIL_ZIP);
                    }
                    return mMailZipView;

                case RECYCLER_VIEW_TYPE_SAVE_HEADER:
                    if (mSaveHeaderView == null) {
                        mSaveHeaderView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_SAVE_HEADER);
                    }
                    return mSaveHeaderView;

                case RECYCLER_VIEW_TYPE_SAVE_BUTTON:
                    if (mSaveView == null) {
                        mSaveView = new ButtonViewHolder(layoutInflater, parent, LIST_ITEM_SAVE_BUTTON);
                    }
                    return mSaveView;

                default:
                    if (mFooterView == null) {
                        mFooterView = new FooterViewHolder(layoutInflater, parent);
                    }
                    return mFooterView;
            }
        }

        @Override
        public void onBindViewHolder(ContactInfoViewHolder holder, int position) {
            int listItem = mListItems.get(position);

            switch (listItem) {
                case LIST_ITEM_EMAIL_HEADER:
                    mEmailHeaderView.bind(listItem);
                    break;
                case LIST_ITEM_EMAIL_PRIMARY:
                    mEmailPrimaryView.bind(listItem);
                    break;
                case LIST_ITEM_EMAIL_SECONDARY:
                    mEmailSecondaryView.bind(listItem);
                    break;
                case LIST_ITEM_PHONE_HEADER:
                    mPhoneHeaderView.bind(listItem);
                    break;
                case LIST_ITEM_PHONE:
                    mPhoneView.bind(listItem);
                    break;
                case LIST_ITEM_PHONE_TEXT_ME:
                    mPhoneTextMeView.bind(listItem);
                    break;
                case LIST_ITEM_PHONE_CALL_ME:
                    mPhoneCallMeView.bind(listItem);
                    break;
                case LIST_ITEM_PHONE2:
                    mPhoneView2.bind(listItem);
                    break;
                case LIST_ITEM_MAIL_HEADER:
                    mMailHeaderView.bind(listItem);
                    break;
                case LIST_ITEM_MAIL_NAME:
                    mMailNameView.bind(listItem);
                    break;
                case LIST_ITEM_MAIL_STREET:
                    mMailStreetView.bind(listItem);
                    break;
                case LIST_ITEM_MAIL_APARTMENT:
                    mMailApartmentView.bind(listItem);
                    break;
                case LIST_ITEM_MAIL_CITY:
                    mMailCityView.bind(listItem);
                    break;
                case LIST_ITEM_MAIL_STATE:
                    mMailStateView.bind(listItem);
                    break;
                case LIST_ITEM_MAIL_ZIP:
                    mMailZipView.bind(listItem);
                    break;
                case LIST_ITEM_SAVE_HEADER:
                    mSaveHeaderView.bind(listItem);
                    break;
                case LIST_ITEM_SAVE_BUTTON:
                    mSaveView.bind(listItem);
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
                case LIST_ITEM_EMAIL_HEADER:
                    return RECYCLER_VIEW_TYPE_EMAIL_HEADER;
                case LIST_ITEM_EMAIL_PRIMARY:
                    return RECYCLER_VIEW_TYPE_EMAIL_PRIMARY;
                case LIST_ITEM_EMAIL_SECONDARY:
                    return RECYCLER_VIEW_TYPE_EMAIL_SECONDARY;
                case LIST_ITEM_PHONE_HEADER:
                    return RECYCLER_VIEW_TYPE_PHONE_HEADER;
                case LIST_ITEM_PHONE:
                    return RECYCLER_VIEW_TYPE_PHONE;
                case LIST_ITEM_PHONE_TEXT_ME:
                    return RECYCLER_VIEW_TYPE_PHONE_TEXT_ME;
                case LIST_ITEM_PHONE_CALL_ME:
                    return RECYCLER_VIEW_TYPE_PHONE_CALL_ME;
                case LIST_ITEM_PHONE2:
                    return RECYCLER_VIEW_TYPE_PHONE2;
                case LIST_ITEM_MAIL_HEADER:
                    return RECYCLER_VIEW_TYPE_MAIL_HEADER;
                case LIST_ITEM_MAIL_NAME:
                    return RECYCLER_VIEW_TYPE_MAIL_NAME;
                case LIST_ITEM_MAIL_STREET:
                    return RECYCLER_VIEW_TYPE_MAIL_STREET;
                case LIST_ITEM_MAIL_APARTMENT:
                    return RECYCLER_VIEW_TYPE_MAIL_APARTMENT;
                case LIST_ITEM_MAIL_CITY:
                    return RECYCLER_VIEW_TYPE_MAIL_CITY;
                case LIST_ITEM_MAIL_STATE:
                    return RECYCLER_VIEW_TYPE_MAIL_STATE;
                case LIST_ITEM_MAIL_ZIP:
                    return RECYCLER_VIEW_TYPE_MAIL_ZIP;
                case LIST_ITEM_SAVE_HEADER:
                    return RECYCLER_VIEW_TYPE_SAVE_HEADER;
                case LIST_ITEM_SAVE_BUTTON:
                    return RECYCLER_VIEW_TYPE_SAVE_BUTTON;
                case LIST_ITEM_FOOTER:
                    return RECYCLER_VIEW_TYPE_FOOTER;
                default:
                    return -1;
            }
        }
    }

    // ============= Header View Holder =============
    private class HeaderViewHolder extends ContactInfoViewHolder {

        /**
         * Header rows are not clickable. The save header gets empty text and only spaces the
         * button away from the fields.
         */
        private HeaderViewHolder(LayoutInflater layoutInflater,
                                 ViewGroup parent,
                                 int listItem) {
            super(layoutInflater, parent, R.layout.recycler_list_header_form);
            TextView headerTextView = itemView.findViewById(R.id.header_text_view);
            itemView.setClickable(false);
            headerTextView.setClickable(false);

            switch (listItem) {
                case LIST_ITEM_EMAIL_HEADER:
                    headerTextView.setText(getString(R.string.validation_contact_info_header_email));
                    break;
                case LIST_ITEM_PHONE_HEADER:
                    headerTextView.setText(getString(R.string.validation_contact_info_header_phone));
                    break;
                case LIST_ITEM_MAIL_HEADER:
                    headerTextView.setText(getString(R.string.validation_contact_info_header_mail));
                    break;
                case LIST_ITEM_SAVE_HEADER:
                    headerTextView.setText("");
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    // ============= Text Input View Holder =============
    private class TitleTextInputViewHolder extends ContactInfoViewHolder {
        private final ConstraintLayout mConstraintLayout;
        private final BaseEditText mEditText;
        /**
         * Set for the two email rows, so the touch listener knows which stored email to check for
         * verification.
         */
        private boolean mPrimaryEmailEditText, mSecondaryEmailEditText;
        /**
         * Raised by updateEditText just before a programmatic setText. The next afterTextChanged
         * of this row clears it instead of hiding the callout, so an error shown right after the
         * write-back stays visible.
         */
        private boolean mForceChangeText;

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        BaseEditText getEditText() {
            return mEditText;
        }

        @SuppressLint("ClickableViewAccessibility")
        private TitleTextInputViewHolder(LayoutInflater layoutInflater,
                                         ViewGroup parent,
                                         int listItem) {
            super(layoutInflater, parent, R.layout.recycler_list_item_edit_text);
            mConstraintLayout = itemView.findViewById(R.id.top_constraint_layout);
            TextView fieldTitleText = itemView.findViewById(R.id.title_text_view);
            configureTypeTitle(fieldTitleText);
            mEditText = itemView.findViewById(R.id.input_field_edit_text);
            itemView.setClickable(false);
            fieldTitleText.setClickable(false);
            mEditText.setClickable(true);
            // Every touch hides the callout. On ACTION_DOWN in an email row whose stored address
            // exists and whose verify value is anything other than 1, a dialog offers the profile
            // page, and returning true consumes the touch so the field cannot be focused or edited
            // here. Other rows and other touch actions pass through.
            mEditText.setOnTouchListener((v, event) -> {
                mEditText.performClick();
                mCalloutError.hide();
                String emailAddress = null;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Unverified emails are changed from the profile page instead
                    if (mPrimaryEmailEditText) {
                        if (User.get(getActivity()).getPrimaryEmail() != null
                                && !User.get(getActivity()).getPrimaryEmail().isEmpty()
                                && User.get(getActivity()).getPrimaryEmailVerify() != 1) {
                            emailAddress = User.get(getActivity()).getPrimaryEmail();
                        }
                    } else if (mSecondaryEmailEditText) {
                        if (User.get(getActivity()).getSecondaryEmail() != null
                                && !User.get(getActivity()).getSecondaryEmail().isEmpty()
                                && User.get(getActivity()).getSecondaryEmailVerify() != 1) {
                            emailAddress = User.get(getActivity()).getSecondaryEmail();
                        }
                    }
                    if (emailAddress != null) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setTitle(getString(R.string.dialog_title_not_verified));
                        alertDialogBuilder.setMessage(getString(R.string.dialog_message_not_verified, emailAddress));
                        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), null);
                        alertDialogBuilder.setPositiveButton(getString(R.string.continue_word),
                                (dialogInterface, i) -> showProfileOrg());
                        alertDialogBuilder.show();
                    }
                }
                return emailAddress != null;
            });

            switch (listItem) {
                case LIST_ITEM_EMAIL_PRIMARY:
                    mPrimaryEmailEditText = true;
                    fieldTitleText.setText(Format.label(getString(R.string.validation_contact_info_primary_email_title)));
                    mEditText.setHint(getString(R.string.validation_contact_info_primary_email_hint));
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    // Email fields are capped at 253 characters.
                    mEditText.setMaxLength(253);
                    // Rows are created only after the adapter attaches, which happens after the
                    // first fetch reply, so the initial text comes from the fetched model.
                    mEditText.setText((mContactInfo.getPrimaryEmail() != null) ? mContactInfo.getPrimaryEmail() : "");
                    mEditText.addTextChangedListener(
                            new TextWatcher() {
                                @Override
                                public void afterTextChanged(Editable value) {
                                    // Copies every change into the model, including programmatic
                                    // writes from updateEditText.
                                    mContactInfo.setPrimaryEmail(value.toString());
                                    if (!mForceChangeText) {
                                        mCalloutError.hide();
                                    } else {
                                        mForceChangeText = false;
                                    }
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }
                            });
                    break;
                case LIST_ITEM_EMAIL_SECONDARY:
                    mSecondaryEmailEditText = true;
                    fieldTitleText.setText(Format.label(getString(R.string.validation_contact_info_secondary_email_title)));
                    mEditText.setHint(getString(R.string.validation_contact_info_second_email_hint));
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    mEditText.setMaxLength(253);
                    mEditText.setText((mContactInfo.getSecondaryEmail() != null) ? mContactInfo.getSecondaryEmail() : "");
                    mEditText.addTextChangedListener(
                            new TextWatcher() {
                                @Override
                                public void afterTextChanged(Editable value) {
                                    mContactInfo.setSecondaryEmail(value.toString());
                                    if (!mForceChangeText) {
                                        mCalloutError.hide();
                                    } else {
                                        mForceChangeText = false;
                                    }
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }
                            });
                    break;
                case LIST_ITEM_PHONE:
                    fieldTitleText.setText(Format.label(getString(R.string.validation_contact_info_primary_phone_title)));
                    mEditText.setHint(getString(R.string.validation_contact_info_primary_phone_hint));
                    mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                    mEditText.setText(Format.get().phoneNumber((mContactInfo.getPhone() != null) ? mContactInfo.getPhone() : ""));
                    mEditText.addTextChangedListener(
                            new TextWatcher() {
                                // Per-watcher flag that marks the afterTextChanged run caused by
                                // this watcher's own setText.
                                private boolean formattingPhoneNumber = false;

                                @Override
                                public void afterTextChanged(Editable value) {
                                    // The callout check runs on every change, including the nested
                                    // call from this watcher's own reformatting.
                                    if (!mForceChangeText) {
                                        mCalloutError.hide();
                                    } else {
                                        mForceChangeText = false;
                                    }
                                    if (!formattingPhoneNumber) {
                                        // Update phone number
                                        mContactInfo.setPhone(value.toString());

                                        // The model keeps the text as typed, not the formatted
                                        // form. Anything past the tenth extracted digit is dropped
                                        // before formatting, and from the model; for example,
                                        // "12345678901" is cut to "1234567890".
                                        String phoneNumber = Format.get().numbersFromString(mContactInfo.getPhone());
                                        if (phoneNumber.length() > 10) {
                                            phoneNumber = phoneNumber.substring(0, 10);
                                            mContactInfo.setPhone(phoneNumber);
                                        }
                                        String formattedString = Format.get().phoneNumber(phoneNumber);
                                        // Compares the model, which holds the text as typed or its
                                        // 10-character truncation, with the formatted form. When
                                        // they differ the field is rewritten and the cursor moved
                                        // to the end. The nested callback from that setText finds
                                        // formattingPhoneNumber set, skips the model update and
                                        // clears the flag.
                                        if (!mContactInfo.getPhone().equals(formattedString)) {
                                            // Change entered text to match what is being formatted
                                            formattingPhoneNumber = true;
                                            mEditText.setText(formattedString);
                                            mEditText.setSelection(formattedString.length());
                                        }
                                    } else {
                                        // Reached only from the nested call caused by the
                                        // reformatting setText above; it leaves the model as the
                                        // outer call set it.
                                        formattingPhoneNumber = false;
                                    }

                                    // Update text/call me options
                                    if (mEditText.getText() != null &&
                                            !FormCheck.validPhoneNumber(Format.get().numbersFromString(mEditText.getText().toString()))) {
                                        mContactInfo.setPhoneText(false);
                                        mContactInfo.setPhoneCall(false);

                                        if (mPhoneTextMeView != null) {
                                            mPhoneTextMeView.getSwitch().setChecked(false);
                                        }
                                        if (mPhoneCallMeView != null) {
                                            mPhoneCallMeView.getSwitch().setChecked(false);
                                        }
                                    }
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }
                            });
                    // The next action scrolls to the second phone row and requests focus 300 ms
                    // later, giving the smooth scroll time to run. The focus step is skipped if
                    // that holder does not exist yet.
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    mEditText.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            // Scroll to second phone edit text field
                            mRecyclerView.smoothScrollToPosition(positionForListItem(LIST_ITEM_PHONE2));
                            Handler updatePhoneFocusHandler = new Handler();
                            updatePhoneFocusHandler.postDelayed(() -> {
                                if (mPhoneView2 != null && mPhoneView2.getEditText() != null) {
                                    mPhoneView2.getEditText().requestFocus();
                                }
                            }, 300);
                        }
                        // Returning true marks the action as handled, so the keyboard does not
                        // also apply its default next-field behavior.
                        return true;
                    });
                    break;
                case LIST_ITEM_PHONE2:
                    fieldTitleText.setText(Format.label(getString(R.string.validation_contact_info_secondary_phone_title)));
                    mEditText.setHint(getString(R.string.validation_contact_info_secondary_phone_hint));
                    mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                    // The second phone is shown formatted when present and empty otherwise.
                    mEditText.setText((mContactInfo.getPhone2() != null) ? Format.get().phoneNumber(mContactInfo.getPhone2()) : "");
                    mEditText.addTextChangedListener(
                            new TextWatcher() {
                                private boolean formattingPhoneNumber = false;

                                @Override
                                public void afterTextChanged(Editable value) {
                                    if (!mForceChangeText) {
                                        mCalloutError.hide();
                                    } else {
                                        mForceChangeText = false;
                                    }
                                    if (!formattingPhoneNumber) {
                                        // Update phone number
                                        mContactInfo.setPhone2(value.toString());

                                        // Same truncation and reformatting as the first phone. The
                                        // switch reset is absent because text-me and call-me
                                        // depend only on the first phone.
                                        String phoneNumber = Format.get().numbersFromString(mContactInfo.getPhone2());
                                        if (phoneNumber.length() > 10) {
                                            phoneNumber = phoneNumber.substring(0, 10);
                                            mContactInfo.setPhone2(phoneNumber);
                                        }
                                        String formattedString = Format.get().phoneNumber(phoneNumber);
                                        if (!mContactInfo.getPhone2().equals(formattedString)) {
                                            // Change entered text to match what is being formatted
                                            formattingPhoneNumber = true;
                                            mEditText.setText(formattedString);
                                            mEditText.setSelection(formattedString.length());
                                        }
                                    } else {
                                        formattingPhoneNumber = false;
                                    }
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }
                            });
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    mEditText.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            // Scroll to mailing name edit text field
                            mRecyclerView.smoothScrollToPosition(positionForListItem(LIST_ITEM_MAIL_NAME));
                            Handler updatePhone2FocusHandler = new Handler();
                            updatePhone2FocusHandler.postDelayed(() -> {
                                if (mMailNameView != null && mMailNameView.getEditText() != null) {
                                    mMailNameView.getEditText().requestFocus();
                                }
                            }, 300);
                        }
                        return true;
                    });
                    break;
                case LIST_ITEM_MAIL_NAME:
                    fieldTitleText.setText(Format.label(getString(R.string.my_account_mailing_name)));
                    mEditText.setHint(getString(R.string.my_account_mailing_name_hint));
                    // Name and address lines capitalize words and are capped at 64 characters.
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    mEditText.setMaxLength(64);
                    mEditText.setText((mContactInfo.getMailingName() != null) ? mContactInfo.getMailingName() : "");
                    mEditText.addTextChangedListener(
                            new TextWatcher() {
                                @Override
                                public void afterTextChanged(Editable value) {
                                    mContactInfo.setMailingName(value.toString());
                                    if (!mForceChangeText) {
                                        mCalloutError.hide();
                                    } else {
                                        mForceChangeText = false;
                                    }
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }
                            });
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    // The next action moves through the address in list order: name to street,
                    // then apartment, city, and finally zip.
                    mEditText.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            // Scroll to street edit text field
                            mRecyclerView.smoothScrollToPosition(positionForListItem(LIST_ITEM_MAIL_STREET));
                            Handler updateNameFocusHandler = new Handler();
                            updateNameFocusHandler.postDelayed(() -> {
                                if (mMailStreetView != null && mMailStreetView.getEditText() != null) {
                                    mMailStreetView.getEditText().requestFocus();
                                }
                            }, 300);
                        }
                        return true;
                    });
                    break;
                case LIST_ITEM_MAIL_STREET:
                    fieldTitleText.setText(Format.label(getString(R.string.address1_title)));
                    mEditText.setHint(getString(R.string.address1_hint));
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    mEditText.setMaxLength(64);
                    mEditText.setText((mContactInfo.getMailingAddress().getAddress1() != null) ? mContactInfo.getMailingAddress().getAddress1() : "");
                    mEditText.addTextChangedListener(
                            new TextWatcher() {
                                @Override
                                public void afterTextChanged(Editable value) {
                                    mContactInfo.getMailingAddress().setAddress1(value.toString());
                                    if (!mForceChangeText) {
                                        mCalloutError.hide();
                                    } else {
                                        mForceChangeText = false;
                                    }
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }
                            });
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    mEditText.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            // Scroll to apartment edit text field
                            mRecyclerView.smoothScrollToPosition(positionForListItem(LIST_ITEM_MAIL_APARTMENT));
                            Handler updateStreetFocusHandler = new Handler();
                            updateStreetFocusHandler.postDelayed(() -> {
                                if (mMailApartmentView != null && mMailApartmentView.getEditText() != null) {
                                    mMailApartmentView.getEditText().requestFocus();
                                }
                            }, 300);
                        }
                        return true;
                    });
                    break;
                case LIST_ITEM_MAIL_APARTMENT:
                    fieldTitleText.setText(Format.label(getString(R.string.address2_title)));
                    mEditText.setHint(getString(R.string.address2_hint));
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    mEditText.setMaxLength(64);
                    mEditText.setText((mContactInfo.getMailingAddress().getAddress2() != null) ? mContactInfo.getMailingAddress().getAddress2() : "");
                    mEditText.addTextChangedListener(
                            new TextWatcher() {
                                @Override
                                public void afterTextChanged(Editable value) {
                                    mContactInfo.getMailingAddress().setAddress2(value.toString());
                                    if (!mForceChangeText) {
                                        mCalloutError.hide();
                                    } else {
                                        mForceChangeText = false;
                                    }
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }
                            });
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    mEditText.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            // Scroll to city edit text field
                            mRecyclerView.smoothScrollToPosition(positionForListItem(LIST_ITEM_MAIL_CITY));
                            Handler updateApartmentFocusHandler = new Handler();
                            updateApartmentFocusHandler.postDelayed(() -> {
                                if (mMailCityView != null && mMailCityView.getEditText() != null) {
                                    mMailCityView.getEditText().requestFocus();
                                }
                            }, 300);
                        }
                        return true;
                    });
                    break;
                case LIST_ITEM_MAIL_CITY:
                    fieldTitleText.setText(Format.label(getString(R.string.city_title)));
                    mEditText.setHint(getString(R.string.city_hint));
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    mEditText.setMaxLength(64);
                    mEditText.setText((mContactInfo.getMailingAddress().getCity() != null) ? mContactInfo.getMailingAddress().getCity() : "");
                    mEditText.addTextChangedListener(
                            new TextWatcher() {
                                @Override
                                public void afterTextChanged(Editable value) {
                                    mContactInfo.getMailingAddress().setCity(value.toString());
                                    if (!mForceChangeText) {
                                        mCalloutError.hide();
                                    } else {
                                        mForceChangeText = false;
                                    }
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }
                            });
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    mEditText.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            // Scroll to zip edit text field
                            mRecyclerView.smoothScrollToPosition(positionForListItem(LIST_ITEM_MAIL_ZIP));
                            Handler updateCityFocusHandler = new Handler();
                            updateCityFocusHandler.postDelayed(() -> {
                                if (mMailZipView != null && mMailZipView.getEditText() != null) {
                                    mMailZipView.getEditText().requestFocus();
                                }
                            }, 300);
                        }
                        return true;
                    });
                    break;
                case LIST_ITEM_MAIL_ZIP:
                    fieldTitleText.setText(Format.label(getString(R.string.zip_title)));
                    mEditText.setHint(getString(R.string.zip_hint));
                    mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // Number keypad and a 5-character cap; whether the value is accepted is left
                    // to FormCheck.validZip in checkToSave.
                    mEditText.setMaxLength(5);
                    mEditText.setText((mContactInfo.getMailingAddress().getZip() != null) ? mContactInfo.getMailingAddress().getZip() : "");
                    mEditText.addTextChangedListener(
                            new TextWatcher() {
                                @Override
                                public void afterTextChanged(Editable value) {
                                    mContactInfo.getMailingAddress().setZip(value.toString());
                                    if (!mForceChangeText) {
                                        mCalloutError.hide();
                                    } else {
                                        mForceChangeText = false;
                                    }
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }
                            });
                    // Zip is the last field, so its keyboard action is Done, which runs the same
                    // save path as the save button and menu item.
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mEditText.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            // Close keyboard, clear focus and try to save
                            closeKeyboard();
                            clearFormFocus();
                            checkToSave();
                        }
                        return true;
                    });
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }

        /**
         * Used by checkToSave to show normalized values. The flag is set before setText so that
         * the watcher call this triggers keeps the callout.
         */
        void updateEditText(String text) {
            mForceChangeText = true;
            mEditText.setText(text);
        }

        /**
         * Requests focus and raises the keyboard only when the field is not already focused, so a
         * repeated error leaves the keyboard alone.
         */
        void focusOnEditText() {
            if (!mEditText.hasFocus()) {
                mEditText.requestFocus();
                showKeyboard();
            }
        }
    }

    // ============= Spinner View Holder =============
    private class TitleSpinnerViewHolder extends ContactInfoViewHolder {
        private final ConstraintLayout mConstraintLayout;
        private final BaseSpinner mSpinner;

        public BaseSpinner getSpinner() {
            return mSpinner;
        }

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        @SuppressLint("ClickableViewAccessibility")
        private TitleSpinnerViewHolder(LayoutInflater layoutInflater,
                                       ViewGroup parent,
                                       int listItem) {
            super(layoutInflater, parent, R.layout.recycler_list_item_spinner);
            mConstraintLayout = itemView.findViewById(R.id.top_constraint_layout);
            TextView fieldTitleText = itemView.findViewById(R.id.title_text_view);
            configureTypeTitle(fieldTitleText);
            mSpinner = itemView.findViewById(R.id.input_field_spinner);
            itemView.setClickable(false);
            fieldTitleText.setClickable(false);
            mSpinner.setClickable(true);
            // Returning false lets the spinner still handle the touch and open its list after the
            // callout is hidden.
            mSpinner.setOnTouchListener((view, event) -> {
                mSpinner.performClick();
                mCalloutError.hide();
                return false;
            });

            switch (listItem) {
                case LIST_ITEM_MAIL_STATE:
                    fieldTitleText.setText(Format.label(getString(R.string.state_title)));
                    // Each spinner row gets its own adapter, with position 0 reserved for the hint
                    // text.
                    StateSpinnerAdapter stateSpinnerAdapter = new StateSpinnerAdapter();
                    mSpinner.setAdapter(stateSpinnerAdapter);

                    int position;
                    // Pre-selects the stored state only when positionForState finds it, at 0 or
                    // above. The spinner position is shifted by one past the hint row, so state
                    // index 4 selects spinner position 5.
                    if (mContactInfo.getMailingAddress().getState() != null
                            && (position = States.get().positionForState(mContactInfo.getMailingAddress().getState())) >= 0) {
                        stateSpinnerAdapter.setSelectionNotMade(false);
                        mSpinner.setSelection(position + 1);
                    }
                    mSpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // Only update the state if the user made a selection
                                    if (mSpinner.userMadeSelection()) {
                                        mContactInfo.getMailingAddress().setState(mSpinner.getSelectedItem().toString());
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }


    /**
     * Lists the hint text first and then every state. With N states getCount returns N + 1, and
     * getItem(p) for p of 1 or more returns state p - 1. A non-null item from the base class takes
     * precedence over both.
     */
    private class StateSpinnerAdapter extends BaseSpinnerAdapter {

        private StateSpinnerAdapter() {
            super(getActivity(), getString(R.string.state_hint), -1);
        }

        @Override
        public int getCount() {
            // States list +1 for hint
            return States.get().getStates().size() + 1;
        }

        @Override
        public Object getItem(int position) {
            Object item = super.getItem(position);
            if (item != null) {
                return item;
            }

            // First item is no selection text
            if (position == 0) {
                return getNoSelectionText();
            }

            // Stop at last item
            int maxPosition = States.get().getStates().size();
            // Positions past the last state give null; for example, with N states, position N + 1
            // is out of range.
            if (position - 1 < maxPosition) {
                return States.get().getStates().get(position - 1);
            }

            return null;
        }
    }

    // ============= Phone Text/Call View Holder =============
    private class PhoneTextCallViewHolder extends ContactInfoViewHolder {
        private final ConstraintLayout mConstraintLayout;
        private final SwitchCompat mSwitch;
        private final TextView mDescriptionTextView;

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        public SwitchCompat getSwitch() {
            return mSwitch;
        }

        public TextView getDescriptionTextView() {
            return mDescriptionTextView;
        }

        @SuppressLint("ClickableViewAccessibility")
        private PhoneTextCallViewHolder(LayoutInflater layoutInflater,
                                        ViewGroup parent,
                                        int listItem) {
            // Builds either the text-me or the call-me row. Both use the same layout: a switch, a
            // description and a help icon tinted with the text color.
            super(layoutInflater, parent, R.layout.recycler_list_item_switch_text_call);
            itemView.setClickable(false);
            ImageView helpImageView = itemView.findViewById(R.id.explain_call_text_button);
            helpImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.text, null), PorterDuff.Mode.SRC_IN);
            mConstraintLayout = itemView.findViewById(R.id.top_constraint_layout);
            mSwitch = itemView.findViewById(R.id.text_call_switch);
            mSwitch.setClickable(true);
            mDescriptionTextView = itemView.findViewById(R.id.call_text_description_text_view);
            mDescriptionTextView.setClickable(false);
            helpImageView.setClickable(true);

            switch (listItem) {
                case LIST_ITEM_PHONE_TEXT_ME:
                    mDescriptionTextView.setText(getString(R.string.validation_contact_info_text_me));
                    mSwitch.setChecked(mContactInfo.isPhoneText());
                    // The model is updated first. If text-me is switched on while the first phone
                    // field does not reduce to a valid number, an explanation dialog is shown and
                    // the switch is turned back off. That runs this listener again with the switch
                    // off, which leaves the model false.
                    mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        mContactInfo.setPhoneText(mSwitch.isChecked());
                        if (mSwitch.isChecked()
                                && mPhoneView.getEditText().getText() != null &&
                                !FormCheck.validPhoneNumber(Format.get().numbersFromString(mPhoneView.getEditText().getText().toString()))) {
                            if (mTextMeNeedsPhoneDialog == null && getActivity() != null) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                alertDialogBuilder.setTitle(getString(R.string.dialog_title_text_me));
                                alertDialogBuilder.setMessage(getString(R.string.validation_text_phone_missing));
                                alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                                mTextMeNeedsPhoneDialog = alertDialogBuilder.create();
                            }
                            mSwitch.setChecked(false);
                            mContactInfo.setPhoneText(false);
                            mTextMeNeedsPhoneDialog.show();
                        }
                    });
                    // Help dialog built on first tap; its message includes the app name from
                    // Branding.
                    helpImageView.setOnClickListener(view -> {
                        if (mExplainTextMeDialog == null && getActivity() != null) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setTitle(getString(R.string.explain_text_me_title));
                            alertDialogBuilder.setMessage(getString(R.string.explain_text_me_message, Branding.get(getActivity()).getAppName()));
                            alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                            mExplainTextMeDialog = alertDialogBuilder.create();
                        }
                        mExplainTextMeDialog.show();
                    });
                    break;
                case LIST_ITEM_PHONE_CALL_ME:
                    mSwitch.setChecked(mContactInfo.isPhoneCall());
                    // Switching call-me on with a valid phone asks whether calls only or calls and
                    // texts are wanted; each button sets phoneOnly and refreshes the label. With
                    // an invalid phone the switch is reverted with an explanation, and switching
                    // off only refreshes the label.
                    mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        mContactInfo.setPhoneCall(mSwitch.isChecked());
                        if (mSwitch.isChecked()) {
                            if (mPhoneView.getEditText().getText() != null &&
                                    !FormCheck.validPhoneNumber(Format.get().numbersFromString(mPhoneView.getEditText().getText().toString()))) {

                                if (mCallMeNeedsPhoneDialog == null && getActivity() != null) {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                    alertDialogBuilder.setTitle(getString(R.string.dialog_title_call_me));
                                    alertDialogBuilder.setMessage(getString(R.string.validation_call_phone_missing));
                                    alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                                    mCallMeNeedsPhoneDialog = alertDialogBuilder.create();
                                }
                                mSwitch.setChecked(false);
                                mContactInfo.setPhoneCall(false);
                                mCallMeNeedsPhoneDialog.show();
                            } else {
                                // Closing this dialog without a button leaves the switch on and
                                // phoneOnly at its previous value.
                                if (mCallOnlyDialog == null && getActivity() != null) {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                    alertDialogBuilder.setTitle(getString(R.string.dialog_title_call_me));
                                    alertDialogBuilder.setMessage(getString(R.string.explain_call_only));
                                    alertDialogBuilder.setNegativeButton(getString(R.string.call_me_call_only),
                                            (dialog, id) -> {
                                                mContactInfo.setPhoneOnly(true);
                                                updateCallMeLabel();
                                            });
                                    alertDialogBuilder.setPositiveButton(getString(R.string.call_me_call_and_text),
                                            (dialog, id) -> {
                                                mContactInfo.setPhoneOnly(false);
                                                updateCallMeLabel();
                                            });
                                    mCallOnlyDialog = alertDialogBuilder.create();
                                }
                                mCallOnlyDialog.show();
                            }
                        } else {
                            updateCallMeLabel();
                        }
                    });
                    helpImageView.setOnClickListener(view -> {
                        if (mExplainCallMeDialog == null && getActivity() != null) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setTitle(getString(R.string.dialog_title_call_me));
                            alertDialogBuilder.setMessage(getString(R.string.explain_call_text_me));
                            alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                            mExplainCallMeDialog = alertDialogBuilder.create();
                        }
                        mExplainCallMeDialog.show();
                    });
                    // Sets the label once at construction; updateCallMeLabel refreshes it when
                    // data or choices change.
                    displayCallMeLabel();
                    break;
            }
        }

        /**
         * The default label is used unless the first phone field has text and the switch is on;
         * then the label depends on isPhoneOnly. This tests only for a non-empty field, not a
         * valid number.
         */
        private void displayCallMeLabel() {
            String text = getString(R.string.validation_contact_info_call_me);
            if (mPhoneView != null && mPhoneView.getEditText() != null
                    && mPhoneView.getEditText().getText() != null
                    && !mPhoneView.getEditText().getText().toString().isEmpty()
                    && mSwitch.isChecked()) {
                text = (mContactInfo.isPhoneOnly())
                        ? getString(R.string.validation_contact_info_call_me_call_only)
                        : getString(R.string.validation_contact_info_call_me_call_text);
            }
            mDescriptionTextView.setText(text);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    // ============= Button View Holder =============
    private class ButtonViewHolder extends ContactInfoViewHolder {

        /**
         * Only the save button row exists. Its click runs checkToSave, the same entry point as the
         * menu item and the zip field's Done action, and its background is set to the green
         * primary color when an activity is present.
         */
        private ButtonViewHolder(LayoutInflater layoutInflater,
                                 ViewGroup parent,
                                 int listItem) {
            super(layoutInflater, parent, R.layout.recycler_list_item_button);
            Button saveButton = itemView.findViewById(R.id.primary_button);
            itemView.setClickable(false);
            saveButton.setClickable(true);

            switch (listItem) {
                case LIST_ITEM_SAVE_BUTTON:
                    saveButton.setText(getString(R.string.save));
                    if (getActivity() != null) {
                        saveButton.setBackgroundColor(getActivity().getColor(R.color.primary_button_green));
                    }
                    saveButton.setOnClickListener(v -> checkToSave());
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    // ============= Footer View Holder =============
    private class FooterViewHolder extends ContactInfoViewHolder {

        /**
         * A non-clickable row that only closes the list; getItemViewType maps LIST_ITEM_FOOTER to
         * it, and onCreateViewHolder's default case builds it.
         */
        private FooterViewHolder(LayoutInflater layoutInflater,
                                 ViewGroup parent) {
            super(layoutInflater, parent, R.layout.recycler_list_item_footer);
            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }
}
