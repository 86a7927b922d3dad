/*
 * Collects a mailing address, phone number and e-mail choice for one reward, then submits that
 * reward. newInstance stores the Reward in the arguments, and onCreate builds a working
 * Fulfillment from the reward's fulfillment. onResume fills mListItems with ordered row codes and
 * creates MailAdapter, whose view holders write every edit straight into mFulfillment.
 * checkToRedeem trims and checks the fields in a fixed order and marks the first bad row with the
 * shared callout; otherwise it asks USPS to verify the address. EventBus messages then carry the
 * flow through address choice, a confirmation dialog, the User redemption call and its result; the
 * bus registration lasts from onCreateView to onDestroyView.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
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
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.Fulfillment;
import com.peldaria.qummute.model.Reward;
import com.peldaria.qummute.model.Rewards;
import com.peldaria.qummute.model.States;
import com.peldaria.qummute.model.USPS;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.BaseTextViewButton;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosted through BaseFragment, which supplies the helpers used here such as showActionBar,
 * showFragment, clearBackStack, showKeyboard, closeKeyboard and matchActivityBackgroundColor;
 * getTAG returns the TAG constant for it.
 */
public class RewardMailFragment extends BaseFragment {
    public static final String TAG = "QM_RewardMailFragment";
    private static final String ARGUMENT_REWARD = "reward";
    /**
     * Row codes kept in mListItems. The screen order comes from the order updateSectionsAndTitle
     * adds them, not from these values, and positionForListItem turns a code back into an adapter
     * position.
     */
    private static final int LIST_ITEM_MAIL_HEADER = 1;
    private static final int LIST_ITEM_MAIL_NAME = 2;
    private static final int LIST_ITEM_MAIL_STREET = 3;
    private static final int LIST_ITEM_MAIL_APARTMENT = 4;
    private static final int LIST_ITEM_MAIL_CITY = 5;
    private static final int LIST_ITEM_MAIL_STATE = 6;
    private static final int LIST_ITEM_MAIL_ZIP = 7;
    private static final int LIST_ITEM_MAIL_PHONE = 8;
    private static final int LIST_ITEM_MAIL_DELIVERY = 9;
    private static final int LIST_ITEM_EMAIL_HEADER = 10;
    private static final int LIST_ITEM_EMAIL = 11;
    private static final int LIST_ITEM_REDEEM_HEADER = 12;
    private static final int LIST_ITEM_REDEEM = 13;
    private static final int LIST_ITEM_FOOTER = 14;
    /**
     * RecyclerView view types are the row code plus 10, so the name row (code 2) has view type 12
     * and the footer (code 14) has type 24. getItemViewType does this mapping and
     * onCreateViewHolder switches on the result.
     */
    private static final int RECYCLER_VIEW_TYPE_MAIL_HEADER = LIST_ITEM_MAIL_HEADER + 10;
    private static final int RECYCLER_VIEW_TYPE_MAIL_NAME = LIST_ITEM_MAIL_NAME + 10;
    private static final int RECYCLER_VIEW_TYPE_MAIL_STREET = LIST_ITEM_MAIL_STREET + 10;
    private static final int RECYCLER_VIEW_TYPE_MAIL_APARTMENT = LIST_ITEM_MAIL_APARTMENT + 10;
    private static final int RECYCLER_VIEW_TYPE_MAIL_CITY = LIST_ITEM_MAIL_CITY + 10;
    private static final int RECYCLER_VIEW_TYPE_MAIL_STATE = LIST_ITEM_MAIL_STATE + 10;
    private static final int RECYCLER_VIEW_TYPE_MAIL_ZIP = LIST_ITEM_MAIL_ZIP + 10;
    private static final int RECYCLER_VIEW_TYPE_MAIL_PHONE = LIST_ITEM_MAIL_PHONE + 10;
    private static final int RECYCLER_VIEW_TYPE_MAIL_DELIVERY = LIST_ITEM_MAIL_DELIVERY + 10;
    private static final int RECYCLER_VIEW_TYPE_EMAIL_HEADER = LIST_ITEM_EMAIL_HEADER + 10;
    private static final int RECYCLER_VIEW_TYPE_EMAIL = LIST_ITEM_EMAIL + 10;
    private static final int RECYCLER_VIEW_TYPE_REDEEM_HEADER = LIST_ITEM_REDEEM_HEADER + 10;
    private static final int RECYCLER_VIEW_TYPE_REDEEM = LIST_ITEM_REDEEM + 10;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = LIST_ITEM_FOOTER + 10;
    /**
     * Tags stored on mCalloutError with setCalloutTag. Each show...Error method checks the visible
     * callout's tag and skips reconfiguring it when that same tag is already showing.
     */
    private static final int ERROR_NAME_NOT_ENTERED = 1;
    private static final int ERROR_STREET_NOT_ENTERED = 9;
    private static final int ERROR_CITY_NOT_ENTERED = 10;
    private static final int ERROR_STATE_NOT_SELECTED = 11;
    private static final int ERROR_ZIP_INVALID = 12;
    private static final int ERROR_PHONE_NOT_ENTERED = ERROR_NAME_NOT_ENTERED;
    private static final int ERROR_PHONE_INVALID = ERROR_NAME_NOT_ENTERED;
    private static final int ERROR_EMAIL_NOT_SELECTED = ERROR_NAME_NOT_ENTERED;
    /**
     * Reward being redeemed, read from the arguments in onCreate. Its reward type picks the texts
     * (type 2 uses the enter strings, others the redeem strings) and decides whether the delivery
     * row is listed.
     */
    private Reward mReward;
    /**
     * Working fulfillment that every form field writes to as the user types. It is built once per
     * fragment instance in onCreate, so edits outlive view recreation, and it is handed to mReward
     * only in redeemReward.
     */
    private Fulfillment mFulfillment;
    /**
     * Set by the menu provider's onCreateMenu; until then updateOptionsMenu returns without doing
     * anything.
     */
    private Menu mOptionsMenu;
    /**
     * Looked up again on every updateOptionsMenu call; onMenuItemSelected compares against it by
     * identity.
     */
    private MenuItem mRedeemMenuItem;
    /**
     * Used only as a focus sink by clearFormFocus, so the edit texts can lose focus.
     */
    private TextView mEmptyListTextView;
    private RecyclerView mRecyclerView;
    private MailAdapter mAdapter;
    /**
     * Ordered row codes. MailAdapter keeps this same list object, so when updateSectionsAndTitle
     * rebuilds it in place, the existing adapter reads the new contents.
     */
    private List<Integer> mListItems;
    /**
     * True between onAnimationStart and onAnimationEnd of a transition returned by
     * onCreateAnimation; while true, updateAdapter defers creating the adapter.
     */
    private boolean mFragmentAnimating;
    /**
     * Set by updateAdapter when it had to defer; onAnimationEnd then calls updateAdapter again.
     */
    private boolean mRefreshAdapter;
    /**
     * Created on the first submit that passes every field check and reused afterwards. The USPS
     * event handlers read its suggested address, so they depend on it already existing.
     */
    private USPS mUSPS;
    /**
     * One cached view holder per row. Each is created the first time onCreateViewHolder sees its
     * view type and is then returned again for that type. They are cleared in onDestroyView, and
     * checkToRedeem and the error methods reach the form views through them, checking for null
     * where the row may not exist yet.
     */
    private HeaderViewHolder mMailHeaderView;
    private TitleTextInputViewHolder mMailNameView;
    private TitleTextInputViewHolder mMailStreetView;
    private TitleTextInputViewHolder mMailApartmentView;
    private TitleTextInputViewHolder mMailCityView;
    private TitleSpinnerViewHolder mMailStateView;
    private TitleTextInputViewHolder mMailZipView;
    private TitleTextInputViewHolder mMailPhoneView;
    private TitleTextViewHolder mMailDeliveryView;
    private HeaderViewHolder mEmailHeaderView;
    private TitleTextButtonViewHolder mEmailView;
    /**
     * Bottom sheet listing the account's e-mails and a contact-info entry; it is built on the
     * first showEmailOptionsDialog call and reused.
     */
    private BottomSheetDialog mEmailOptionsDialog;
    private HeaderViewHolder mRedeemHeaderView;
    private ButtonViewHolder mRedeemView;
    /**
     * Progress dialog shown while checking the address, entering or redeeming; every outcome
     * handler hides it.
     */
    private SystemActivityDialog mSystemActivityDialog;
    private FooterViewHolder mFooterView;
    /**
     * Single callout shared by all field errors. Its tag records which error it is showing, and
     * touching or editing a field hides it.
     */
    private CalloutView mCalloutError;
    /**
     * Created on the first address mismatch and reused; it reports the user's choice back through
     * one of two EventBus messages.
     */
    private AddressSelectionDialog mAddressSelectDialog;
    private AlertDialog mInvalidMailingAddressDialog;
    private AlertDialog mErrorRedeemingDialog;

    /**
     * Puts the reward into the argument Bundle as a Serializable, so it can be read back in
     * onCreate after the fragment is recreated. A null reward leaves the Bundle empty.
     */
    public static RewardMailFragment newInstance(Reward reward) {
        // Set fragment arguments
        Bundle args = new Bundle();
        if (reward != null) {
            args.putSerializable(ARGUMENT_REWARD, reward);
        }
        RewardMailFragment fragment = new RewardMailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get fragment arguments
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARGUMENT_REWARD)) {
                mReward = (Reward) args.getSerializable(ARGUMENT_REWARD);
            }
        }

        mListItems = new ArrayList<>();
        // The Fulfillment constructor receives the reward's fulfillment. This object, not the
        // reward's own, is what the form edits until redeemReward stores it back.
        mFulfillment = new Fulfillment(mReward.getFulfillment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Register bus
        EventBus.getDefault().register(this);

        // Inflate layout
        View view = inflater.inflate(R.layout.fragment_simple_list, container, false);
        matchActivityBackgroundColor(view);

        // Get views
        mRecyclerView = view.findViewById(R.id.list_simple_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        SwipeRefreshLayout refreshLayout = view.findViewById(R.id.list_simple_swipe_refresh_layout);
        // The shared list layout includes a swipe-to-refresh container, but this form has nothing
        // to refresh, so pulling is turned off.
        refreshLayout.setEnabled(false);
        mEmptyListTextView = view.findViewById(R.id.list_simple_empty_list_text_view);

        // Create system activity dialog
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Create callout
        mCalloutError = new CalloutView(getActivity(), 1);

        // Setup menu provider
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Keeps the menu so updateOptionsMenu can rebuild it later, for example from
                // onResume.
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem item) {
                // The toolbar redeem item runs the same checks as the in-list button; any other
                // item is left to other handlers by returning false.
                if (item == mRedeemMenuItem) {
                    checkToRedeem();
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    /**
     * Clears and re-inflates the menu on every call, so calls from both onCreateMenu and onResume
     * never stack duplicate items. It needs both an attached activity and a stored menu, and only
     * the redeem item's title changes with the reward type.
     */
    private void updateOptionsMenu() {
        if (getActivity() == null || mOptionsMenu == null) {
            return;
        }
        // Inflate menu
        mOptionsMenu.clear();
        getActivity().getMenuInflater().inflate(R.menu.fragment_reward_mail, mOptionsMenu);

        // Get redeem menu item
        mRedeemMenuItem = mOptionsMenu.findItem(R.id.fragment_reward_mail_menu_redeem);

        // Setup redeem menu item
        if (mReward.getRewardType() == 2) {
            mRedeemMenuItem.setTitle(getString(R.string.enter));
        } else {
            mRedeemMenuItem.setTitle(getString(R.string.redeem));
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // On create animation listener to know when animation starts and stops
        if (nextAnim > 0) {
            Animation a = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    // Builds the adapter that updateAdapter skipped during the animation.
                    // updateAdapter still returns early if an adapter already exists.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return a;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onResume() {
        super.onResume();
        showActionBar();
        updateOptionsMenu();
        setTitle();
        updateSectionsAndTitle();
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        mCalloutError.hide();
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMailHeaderView = null;
        mMailNameView = null;
        mMailStreetView = null;
        mMailApartmentView = null;
        mMailCityView = null;
        mMailStateView = null;
        mMailZipView = null;
        mMailPhoneView = null;
        mMailDeliveryView = null;
        mEmailHeaderView = null;
        mEmailView = null;
        mRedeemHeaderView = null;
        mRedeemView = null;
        mFooterView = null;
        mAdapter = null;
        mSystemActivityDialog.dismiss();
        // Matches the register call in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    // UI updating
    private void configureTitle(TextView titleTextView) {
        int layoutWidth = (int) Device.scaledDimension(85);
        ViewGroup.LayoutParams layout = titleTextView.getLayoutParams();
        layout.width = layoutWidth;
        titleTextView.setLayoutParams(layout);
        titleTextView.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);
    }

    /**
     * Adds only start padding (6 scaled units) to a value or button text so it sits slightly off
     * the title column; top, right and bottom padding are zero.
     */
    private void configureButtonPadding(TextView buttonTextView) {
        int horizontalPadding = (int) Device.scaledDimension(6);
        int verticalPadding = 0;
        buttonTextView.setPadding(horizontalPadding, verticalPadding, 0, 0);
    }

    /**
     * Rebuilds the row list in place; it does not set the activity title. With reward type 2 the
     * delivery row is left out, giving 13 rows instead of 14. This shifts later rows: the e-mail
     * row is at position 10 with delivery and at 9 without.
     */
    private void updateSectionsAndTitle() {
        // Clear section items and add them back
        mListItems.clear();
        mListItems.add(LIST_ITEM_MAIL_HEADER);
        mListItems.add(LIST_ITEM_MAIL_NAME);
        mListItems.add(LIST_ITEM_MAIL_STREET);
        mListItems.add(LIST_ITEM_MAIL_APARTMENT);
        mListItems.add(LIST_ITEM_MAIL_CITY);
        mListItems.add(LIST_ITEM_MAIL_STATE);
        mListItems.add(LIST_ITEM_MAIL_ZIP);
        mListItems.add(LIST_ITEM_MAIL_PHONE);
        if (mReward.getRewardType() != 2) {
            mListItems.add(LIST_ITEM_MAIL_DELIVERY);
        }
        mListItems.add(LIST_ITEM_EMAIL_HEADER);
        mListItems.add(LIST_ITEM_EMAIL);
        mListItems.add(LIST_ITEM_REDEEM_HEADER);
        mListItems.add(LIST_ITEM_REDEEM);
        mListItems.add(LIST_ITEM_FOOTER);
    }

    /**
     * Uses the shared request-info string whatever the reward type; it does nothing without an
     * attached activity.
     */
    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.request_info));
        }
    }

    /**
     * The only UI work needed on resume is making sure the adapter exists.
     */
    private void updateUI() {
        // Update adapter
        updateAdapter();
    }

    /**
     * The adapter is created once per view; once mAdapter is set, later calls return early. A null or
     * empty item list also returns early, so updateSectionsAndTitle has to run first. While a
     * transition animation runs, creation is deferred, and onAnimationEnd calls back in when
     * mRefreshAdapter is set.
     */
    private void updateAdapter() {
        // Make sure fragment is added, adapter hasn't been create yet, and list items is valid
        if (!isAdded() || mAdapter != null || mListItems == null || mListItems.isEmpty()) {
            return;
        }

        // If fragment isn't animating, finish setting up recycler view
        if (!mFragmentAnimating) {
            // Create adapter
            mAdapter = new MailAdapter(mListItems);
            // The adapter receives mListItems itself, not a copy, so later rebuilds of that list
            // change what the adapter reports.
            mRecyclerView.setAdapter(mAdapter);
        } else {
            // If fragment is animating and we need to update the adapter, we'll handle it when animation is finished
            mRefreshAdapter = true;
        }
    }

    // Bus events
    @SuppressWarnings({"unused"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(final BaseEditText.KeyboardDismissed keyboardDismissed) {
        clearFormFocus();
    }

    /** Removes focus from all form elements. */
    private void clearFormFocus() {
        // Move focus to empty list text view to allow edit texts to lose focus
        mEmptyListTextView.requestFocus();
    }

    /**
     * Builds the bottom sheet on the first call and shows it on every call. Because it is built
     * once, its rows reflect the e-mail list as it was at that first call. Each e-mail row selects
     * its e-mail and updates the e-mail row's text, and the contact row leaves for the
     * contact-info screen.
     */
    private void showEmailOptionsDialog() {
        if (mEmailOptionsDialog == null) {
            View emailOptionsView = getLayoutInflater().inflate(R.layout.dialog_selectable_list, mRecyclerView, false);
            LinearLayout emailLayout1 = emailOptionsView.findViewById(R.id.dialog_selectable_primary_email_layout);
            LinearLayout emailLayout2 = emailOptionsView.findViewById(R.id.dialog_selectable_secondary_email_layout);
            LinearLayout contactLayout = emailOptionsView.findViewById(R.id.dialog_selectable_contact_info_layout);
            emailLayout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The sheet is hidden, not dismissed, so the same instance can be shown again.
                    mEmailOptionsDialog.hide();
                    // Select email from email list
                    mFulfillment.setSelectedEmail(mFulfillment.getEmails().get(0));
                    // Update email list text
                    if (mEmailView != null) {
                        // The row may not exist yet, so the text is updated only when the holder
                        // has been created; the selection in mFulfillment is kept either way.
                        mEmailView.getTextViewButton().setText(mFulfillment.getSelectedEmail());
                    }
                }
            });
            emailLayout2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mEmailOptionsDialog.hide();
                    // Select email from email list
                    mFulfillment.setSelectedEmail(mFulfillment.getEmails().get(1));
                    // Update email list text
                    if (mEmailView != null) {
                        mEmailView.getTextViewButton().setText(mFulfillment.getSelectedEmail());
                    }
                }
            });
            contactLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mEmailOptionsDialog.hide();
                    showContactInfo();
                }
            });

            TextView titleTextView = emailOptionsView.findViewById(R.id.dialog_selectable_title_text_view);
            TextView email1TextView = emailOptionsView.findViewById(R.id.dialog_selectable_primary_email_text_view);
            TextView email2TextView = emailOptionsView.findViewById(R.id.dialog_selectable_secondary_email_text_view);
            TextView contactTextView = emailOptionsView.findViewById(R.id.dialog_selectable_contact_info_text_view);
            ImageView email1ImageView = emailOptionsView.findViewById(R.id.dialog_selectable_primary_email_image_view);
            ImageView email2ImageView = emailOptionsView.findViewById(R.id.dialog_selectable_secondary_email_image_view);
            ImageView contactImageView = emailOptionsView.findViewById(R.id.dialog_selectable_contact_info_image_view);

            // All three icons get the default text color via SRC_IN tinting, so they match the
            // labels whatever color the drawables carry.
            int textColor = ResourcesCompat.getColor(getResources(), R.color.textDefault, null);
            email1ImageView.setImageResource(R.drawable.ic_mail_black_24dp);
            email1ImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            email2ImageView.setImageResource(R.drawable.ic_mail_black_24dp);
            email2ImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            contactImageView.setImageResource(R.drawable.ic_call_black_24dp);
            contactImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

            titleTextView.setText(getString(R.string.select_an_email));

            // Visibility rule: no e-mails hides both rows and leaves only contact info; one e-mail
            // shows row 1 and hides row 2; two or more show the first two and ignore the rest.
            if (mFulfillment.getEmails() == null || mFulfillment.getEmails().isEmpty()) {
                emailLayout1.setVisibility(View.GONE);
                emailLayout2.setVisibility(View.GONE);
            } else {
                // Setup layouts with email data
                email1TextView.setText(mFulfillment.getEmails().get(0));
                if (mFulfillment.getEmails().size() > 1) {
                    email2TextView.setText(mFulfillment.getEmails().get(1));
                } else {
                    emailLayout2.setVisibility(View.GONE);
                }
            }

            contactTextView.setText(getString(R.string.contact_information));

            // Without an activity the sheet is not created.
            if (getActivity() != null) {
                // Create dialog
                mEmailOptionsDialog = new BottomSheetDialog(getActivity());
                mEmailOptionsDialog.setContentView(emailOptionsView);
                // Expands the sheet fully so every row is visible without dragging it up.
                FrameLayout bottomSheet = mEmailOptionsDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        }
        mEmailOptionsDialog.show();
    }

    /**
     * Empties the back stack and then asks the hosting BottomNavActivity to switch to a MeFragment
     * built with the arguments below. The activity is read before clearBackStack runs.
     */
    private void showContactInfo() {
        // Show contact info
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        clearBackStack();
        MeFragment meFragment = MeFragment.newInstance(null, 0, 0, true,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false);
        if (activity != null) {
            activity.changeBottomNavFragment(meFragment);
        }
    }

    /** Checks data is valid before redeeming reward. */
    private void checkToRedeem() {
        // Check data
        // Name
        if (mFulfillment.getName() != null) {
            // The trimmed name is stored back into mFulfillment before being pushed to the field,
            // so model and field agree.
            mFulfillment.setName(mFulfillment.getName().trim());
        }
        if (mMailNameView != null) {
            mMailNameView.updateEditText(mFulfillment.getName());
        }
        boolean nameInvalid = mFulfillment.getName().isEmpty();
        // Street
        if (mFulfillment.getAddress().getAddress1() != null) {
            mFulfillment.getAddress().setAddress1(mFulfillment.getAddress().getAddress1().trim());
        }
        if (mMailStreetView != null) {
            mMailStreetView.updateEditText(mFulfillment.getAddress().getAddress1());
        }
        boolean streetInvalid = mFulfillment.getAddress().getAddress1().isEmpty();
        // City
        if (mFulfillment.getAddress().getCity() != null) {
            mFulfillment.getAddress().setCity(mFulfillment.getAddress().getCity().trim());
        }
        if (mMailCityView != null) {
            mMailCityView.updateEditText(mFulfillment.getAddress().getCity());
        }
        boolean cityInvalid = mFulfillment.getAddress().getCity().isEmpty();
        // State
        boolean validState = FormCheck.validState(mFulfillment.getAddress().getState());
        // Zip
        if (mFulfillment.getAddress().getZip() != null) {
            mFulfillment.getAddress().setZip(mFulfillment.getAddress().getZip().trim());
        }
        if (mMailZipView != null) {
            mMailZipView.updateEditText(mFulfillment.getAddress().getZip());
        }
        // The field already limits input to 5 numeric characters; FormCheck decides whether the
        // trimmed value is acceptable.
        boolean validZip = FormCheck.validZip(mFulfillment.getAddress().getZip());
        // Phone
        if (mFulfillment.getPhone() != null) {
            // The trimmed phone is passed through Format.numbersFromString before being tested, so
            // the test sees that reduced form rather than the formatted text shown.
            mFulfillment.setPhone(Format.get().numbersFromString(mFulfillment.getPhone().trim()));
        }
        if (mMailPhoneView != null) {
            // Setting the field runs the phone watcher. If Format.phoneNumber gives a different
            // string, the watcher puts that string back in the field, while mFulfillment keeps the
            // value stored just above.
            mMailPhoneView.updateEditText(mFulfillment.getPhone());
        }
        boolean validPhone = mFulfillment.getPhone() != null && !mFulfillment.getPhone().isEmpty();
        // Phone validity
        boolean phoneValid = validPhone && FormCheck.validPhoneNumber(mFulfillment.getPhone());
        // Email
        boolean validEmail = mFulfillment.getSelectedEmail() != null && !mFulfillment.getSelectedEmail().isEmpty();

        // Check data
        if (nameInvalid) {
            // If the row is fully on screen, the error shows at once. Otherwise a scroll listener
            // waits for scrolling to stop with the row fully visible, removes itself and shows the
            // error. The error methods need the row's holder and views laid out, which is why
            // showing waits for the scroll.
            final int errorPosition = positionForListItem(LIST_ITEM_MAIL_NAME);
            if (positionCompletelyVisible(errorPosition)) {
                // Show text field error
                showMissingNameError();
            } else {
                // Scroll to make item visible
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
                            if (positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                // Show text field error
                                showMissingNameError();
                            }
                        }
                    }
                });
                // The listener is added before scrolling starts, so it sees the idle state reached
                // at the end of this scroll.
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (streetInvalid) {
            // Same scroll-then-show sequence as the name case, aimed at the street row.
            final int errorPosition = positionForListItem(LIST_ITEM_MAIL_STREET);
            if (positionCompletelyVisible(errorPosition)) {
                // Show text field error
                showMissingStreetAddressError();
            } else {
                // Scroll to make item visible
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
                            if (positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                // Show text field error
                                showMissingStreetAddressError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (cityInvalid) {
            // Same sequence, aimed at the city row.
            final int errorPosition = positionForListItem(LIST_ITEM_MAIL_CITY);
            if (positionCompletelyVisible(errorPosition)) {
                // Show text field error
                showMissingCityError();
            } else {
                // Scroll to make item visible
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
                            if (positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                // Show text field error
                                showMissingCityError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (!validState) {
            // The state row holds a spinner, so its error method clears focus and closes the
            // keyboard instead of focusing a field.
            final int errorPosition = positionForListItem(LIST_ITEM_MAIL_STATE);
            if (positionCompletelyVisible(errorPosition)) {
                // Show text field error
                showMissingStateError();
            } else {
                // Scroll to make item visible
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
                            if (positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                // Show text field error
                                showMissingStateError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (!validZip) {
            // Same sequence for the zip row.
            final int errorPosition = positionForListItem(LIST_ITEM_MAIL_ZIP);
            if (positionCompletelyVisible(errorPosition)) {
                // Show text field error
                showZipInvalidError();
            } else {
                // Scroll to make item visible
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
                            if (positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                // Show text field error
                                showZipInvalidError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (!validPhone) {
            // Phone presence and phone format both point at the phone row; only the message
            // differs.
            final int errorPosition = positionForListItem(LIST_ITEM_MAIL_PHONE);
            if (positionCompletelyVisible(errorPosition)) {
                // Show text field error
                showMissingPhoneError();
            } else {
                // Scroll to make item visible
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
                            if (positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                // Show text field error
                                showMissingPhoneError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (!phoneValid) {
            // Reached only with a present phone that FormCheck rejects.
            final int errorPosition = positionForListItem(LIST_ITEM_MAIL_PHONE);
            if (positionCompletelyVisible(errorPosition)) {
                // Show text field error
                showPhoneInvalidError();
            } else {
                // Scroll to make item visible
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
                            if (positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                // Show text field error
                                showPhoneInvalidError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (!validEmail) {
            // The e-mail row's position depends on the reward type because the delivery row may be
            // missing; positionForListItem looks it up from the current list.
            final int errorPosition = positionForListItem(LIST_ITEM_EMAIL);
            if (positionCompletelyVisible(errorPosition)) {
                // Show text field error
                showEmailNotSelectedError();
            } else {
                // Scroll to make item visible
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
                            if (positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                // Show text field error
                                showEmailNotSelectedError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else {
            // Send address to USPS for verification
            if (mUSPS == null) {
                mUSPS = new USPS();
            }
            mSystemActivityDialog.showChecking(true);
            mUSPS.verifyAddress(getActivity(), mFulfillment.getAddress());
        }
    }

    @SuppressWarnings({"unused"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUSPSAddressCheckDoneMessage(final USPS.USPSAddressCheckDoneMessage doneMessage) {
        // A match counts only when the suggested address and its city, state and zip are all
        // non-null. If it equals the entered address, the confirmation dialog opens directly. If
        // it differs, the user chooses in AddressSelectionDialog, which answers with one of two
        // messages. With no match, an alert asks the user to fix the address and submit again.
        if (mUSPS.getSuggestedAddress() != null && mUSPS.getSuggestedAddress().getCity() != null && mUSPS.getSuggestedAddress().getState() != null && mUSPS.getSuggestedAddress().getZip() != null) {
            // Address had a match
            if (mFulfillment.getAddress().sameMailingAddress(mUSPS.getSuggestedAddress())) {
                // Addresses are the same
                showMailRedemptionDialog();
            } else {
                // Let user decide which address to use
                mSystemActivityDialog.hide();
                if (mAddressSelectDialog == null) {
                    mAddressSelectDialog = new AddressSelectionDialog(getActivity());
                }
                // Both addresses are set before every show, so a reused dialog always shows the
                // current pair.
                mAddressSelectDialog.setOriginalAddress(mFulfillment.getAddress());
                mAddressSelectDialog.setSuggestedAddress(mUSPS.getSuggestedAddress());
                mAddressSelectDialog.show();
            }
        } else {
            // Address wasn't valid
            mSystemActivityDialog.hide();
            // The alert is built once with a single OK button and reused; nothing is submitted, so
            // the form stays as entered.
            if (mInvalidMailingAddressDialog == null && getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.unknown_mailing_address));
                builder.setMessage(getString(R.string.update_mailing_address));
                builder.setPositiveButton(android.R.string.ok, null);
                mInvalidMailingAddressDialog = builder.create();
            }
            mInvalidMailingAddressDialog.show();
        }
    }

    @SuppressWarnings({"unused"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUSPSAddressCheckFailedMessage(final USPS.USPSAddressCheckFailedMessage failedMessage) {
        // Address couldn't be checked, continue with the entered address
        showMailRedemptionDialog();
    }

    @SuppressWarnings({"unused"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUSPSSelectOriginalAddressDoneMessage(final AddressSelectionDialog.USPSSelectOriginalAddressDoneMessage doneMessage) {
        // User kept the entered address
        showMailRedemptionDialog();
    }

    @SuppressWarnings({"unused"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUSPSSelectSuggestedAddressDoneMessage(final AddressSelectionDialog.USPSSelectSuggestedAddressDoneMessage doneMessage) {
        // Set mailing address to USPS suggested address
        mFulfillment.setAddress(mUSPS.getSuggestedAddress());

        // Show redemption dialog
        showMailRedemptionDialog();
    }

    /**
     * Hides the progress dialog first because each caller may reach here with it still showing. A
     * new dialog is built on every call. The message is the reward's spanned name and its points
     * from Format.points, placed in the enter or redeem string according to the reward type. Only
     * the positive button submits; cancel leaves the form as it was.
     */
    private void showMailRedemptionDialog() {
        mSystemActivityDialog.hide();
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (mReward.getRewardType() == 2) {
                builder.setTitle(getString(R.string.enter_drawing));
                builder.setMessage(getString(R.string.enter_drawing_questionair, mReward.getNameSpanned(), Format.get().points(mReward.getPoints())));
            } else {
                builder.setTitle(getString(R.string.redeem_reward));
                builder.setMessage(getString(R.string.redeem_questionair, mReward.getNameSpanned(), Format.get().points(mReward.getPoints())));
            }
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(getString(mReward.getRewardType() == 2 ? R.string.enter : R.string.redeem), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Redeem reward
                    redeemReward();
                }
            });
            builder.show();
        }
    }

    /**
     * Copies the edited fulfillment into the reward, shows the progress dialog that matches the
     * reward type, and hands the reward to User. The outcome comes back as a RedeemedRewardMessage
     * or FailedToRedeemRewardMessage.
     */
    private void redeemReward() {
        if (getActivity() != null) {
            mReward.setFulfillment(mFulfillment);
            if (mReward.getRewardType() == 2) {
                mSystemActivityDialog.showEntering(true);
            } else {
                mSystemActivityDialog.showRedeeming(true);
            }
            User.get(getActivity()).redeemReward(getActivity(), mReward);
        }
    }

    @SuppressWarnings({"unused"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRedeemedRewardMessage(final User.RedeemedRewardMessage message) {
        if (mReward.getFulfillment().isSelectedMobile()) {
            Rewards.get(getActivity()).saveRewardLocally(getActivity(), mReward);
        }

        mSystemActivityDialog.hide();

        // Show reward redeemed fragment
        showFragment(RewardRedeemedFragment.newInstance(mReward), true);
    }

    @SuppressWarnings({"unused"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToRedeemRewardMessage(final User.FailedToRedeemRewardMessage message) {
        mSystemActivityDialog.hide();
        showErrorRedeemingDialog();
    }

    /**
     * The alert is built once but gets a new message on every call. The message comes from User's
     * last redeem error when that error and its message exist and the message is non-empty;
     * otherwise the default text for the reward type is used. For example, an error with an empty
     * message falls back to the enter or redeem default.
     */
    private void showErrorRedeemingDialog() {
        if (mErrorRedeemingDialog == null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.redeem_error));
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorRedeemingDialog = builder.create();
        }
        String defaultErrorMessage = (mReward.getRewardType() == 2) ? getString(R.string.enter_error_message) : getString(R.string.redeem_error_message);
        String errorMessage = (User.get(getActivity()).getErrorRedeemingReward() != null && User.get(getActivity()).getErrorRedeemingReward().getMessage() != null && !Objects.requireNonNull(User.get(getActivity()).getErrorRedeemingReward().getMessage()).isEmpty()) ? User.get(getActivity()).getErrorRedeemingReward().getMessage() : defaultErrorMessage;
        mErrorRedeemingDialog.setMessage(errorMessage);
        mErrorRedeemingDialog.show();
    }

    /**
     * Focuses the name field, which also opens the keyboard, then places the callout under it
     * unless the callout already shows this tag. The notch points at the field's left padding plus
     * 4 scaled units across and its top margin plus 15 scaled units down, and the callout is shown
     * inside the row's ConstraintLayout.
     */
    private void showMissingNameError() {
        BaseEditText nameEditText = mMailNameView.getEditText();
        if (!nameEditText.hasFocus()) {
            mMailNameView.focusOnEditText();
        }
        if (!(mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_NAME_NOT_ENTERED)) {
            // Set callout message
            mCalloutError.setText(getString(R.string.error_name_not_entered));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);
            // Configure callout notch point and text
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) nameEditText.getLayoutParams();
            mCalloutError.pointNotchTo(nameEditText.getPaddingLeft() + (int) Device.scaledDimension(4), layoutParams.topMargin + (int) Device.scaledDimension(15));
            mCalloutError.setCalloutTag(ERROR_NAME_NOT_ENTERED);
            mCalloutError.constrainView(nameEditText, ConstraintSet.START, mMailNameView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mMailNameView.getConstraintLayout());
        }
    }

    /**
     * Same placement as the name error, on the street field.
     */
    private void showMissingStreetAddressError() {
        BaseEditText streetAddressEditText = mMailStreetView.getEditText();
        if (!streetAddressEditText.hasFocus()) {
            mMailStreetView.focusOnEditText();
        }
        if (!(mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_STREET_NOT_ENTERED)) {
            // Set callout message
            mCalloutError.setText(getString(R.string.error_street_address_not_entered));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);
            // Configure callout notch point and text
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) streetAddressEditText.getLayoutParams();
            mCalloutError.pointNotchTo(streetAddressEditText.getPaddingLeft() + (int) Device.scaledDimension(4), layoutParams.topMargin + (int) Device.scaledDimension(15));
            mCalloutError.setCalloutTag(ERROR_STREET_NOT_ENTERED);
            mCalloutError.constrainView(streetAddressEditText, ConstraintSet.START, mMailStreetView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mMailStreetView.getConstraintLayout());
        }
    }

    /**
     * Same placement as the name error, on the city field.
     */
    private void showMissingCityError() {
        BaseEditText cityEditText = mMailCityView.getEditText();
        if (!cityEditText.hasFocus()) {
            mMailCityView.focusOnEditText();
        }
        if (!(mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_CITY_NOT_ENTERED)) {
            // Set callout message
            mCalloutError.setText(getString(R.string.error_city_not_entered));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);
            // Configure callout notch point and text
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) cityEditText.getLayoutParams();
            mCalloutError.pointNotchTo(cityEditText.getPaddingLeft() + (int) Device.scaledDimension(4), layoutParams.topMargin + (int) Device.scaledDimension(15));
            mCalloutError.setCalloutTag(ERROR_CITY_NOT_ENTERED);
            mCalloutError.constrainView(cityEditText, ConstraintSet.START, mMailCityView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mMailCityView.getConstraintLayout());
        }
    }

    /**
     * A spinner cannot take text focus, so this clears focus and closes the keyboard instead. The
     * notch sits at a fixed 60 scaled units across and the spinner's top margin plus 22 down, and
     * the callout is constrained against the spinner's end rather than its right edge.
     */
    private void showMissingStateError() {
        BaseSpinner stateSpinner = mMailStateView.getSpinner();
        clearFormFocus();
        closeKeyboard();
        if (!(mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_STATE_NOT_SELECTED)) {
            // Set callout message
            mCalloutError.setText(getString(R.string.error_state_not_selected));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);
            // Configure callout notch point and text
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) stateSpinner.getLayoutParams();
            mCalloutError.pointNotchTo((int) Device.scaledDimension(60), layoutParams.topMargin + (int) Device.scaledDimension(22));
            mCalloutError.setCalloutTag(ERROR_STATE_NOT_SELECTED);
            mCalloutError.constrainView(stateSpinner, ConstraintSet.START, mMailStateView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.END, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mMailStateView.getConstraintLayout());
        }
    }

    /**
     * Like the text-field errors, but the message is end-aligned and the vertical notch offset is
     * 22 scaled units; the callout is constrained to the field's start on both sides.
     */
    private void showZipInvalidError() {
        BaseEditText zipEditText = mMailZipView.getEditText();
        if (!zipEditText.hasFocus()) {
            mMailZipView.focusOnEditText();
        }
        if (!(mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_ZIP_INVALID)) {
            // Set callout message
            mCalloutError.setText(getString(R.string.error_zip_invalid));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            mCalloutError.setNotchPosition(11);
            // Configure callout notch point and text
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) zipEditText.getLayoutParams();
            mCalloutError.pointNotchTo(zipEditText.getPaddingLeft() + (int) Device.scaledDimension(4), layoutParams.topMargin + (int) Device.scaledDimension(22));
            mCalloutError.setCalloutTag(ERROR_ZIP_INVALID);
            mCalloutError.constrainView(zipEditText, ConstraintSet.START, mMailZipView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.START, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mMailZipView.getConstraintLayout());
        }
    }

    /**
     * Phone-missing message with the same placement as the zip error, on the phone field.
     */
    private void showMissingPhoneError() {
        BaseEditText phoneEditText = mMailPhoneView.getEditText();
        if (!phoneEditText.hasFocus()) {
            mMailPhoneView.focusOnEditText();
        }
        if (!(mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_PHONE_NOT_ENTERED)) {
            // Set callout message
            mCalloutError.setText(getString(R.string.error_phone_not_entered));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);
            // Configure callout notch point and text
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) phoneEditText.getLayoutParams();
            mCalloutError.pointNotchTo(phoneEditText.getPaddingLeft() + (int) Device.scaledDimension(4), layoutParams.topMargin + (int) Device.scaledDimension(22));
            mCalloutError.setCalloutTag(ERROR_PHONE_NOT_ENTERED);
            mCalloutError.constrainView(phoneEditText, ConstraintSet.START, mMailPhoneView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.START, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mMailPhoneView.getConstraintLayout());
        }
    }

    /**
     * Phone-format message with the same placement as the phone-missing error.
     */
    private void showPhoneInvalidError() {
        BaseEditText phoneEditText = mMailPhoneView.getEditText();
        if (!phoneEditText.hasFocus()) {
            mMailPhoneView.focusOnEditText();
        }
        if (!(mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_PHONE_INVALID)) {
            // Set callout message
            mCalloutError.setText(getString(R.string.error_phone_invalid));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);
            // Configure callout notch point and text
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) phoneEditText.getLayoutParams();
            mCalloutError.pointNotchTo(phoneEditText.getPaddingLeft() + (int) Device.scaledDimension(4), layoutParams.topMargin + (int) Device.scaledDimension(22));
            mCalloutError.setCalloutTag(ERROR_PHONE_INVALID);
            mCalloutError.constrainView(phoneEditText, ConstraintSet.START, mMailPhoneView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.START, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mMailPhoneView.getConstraintLayout());
        }
    }

    /**
     * The e-mail row is a tappable text, not an input, so it clears focus and closes the keyboard
     * like the state error. The notch sits 20 scaled units across.
     */
    private void showEmailNotSelectedError() {
        TextView emailTextView = mEmailView.getTextViewButton();
        clearFormFocus();
        closeKeyboard();
        if (!(mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_EMAIL_NOT_SELECTED)) {
            // Set callout message
            mCalloutError.setText(getString(R.string.error_email_not_selected));
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);
            // Configure callout notch point and text
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) emailTextView.getLayoutParams();
            mCalloutError.pointNotchTo((int) Device.scaledDimension(20), layoutParams.topMargin + (int) Device.scaledDimension(22));
            mCalloutError.setCalloutTag(ERROR_EMAIL_NOT_SELECTED);
            mCalloutError.constrainView(emailTextView, ConstraintSet.START, mEmailView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.END, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mEmailView.getConstraintLayout());
        }
    }

    /**
     * Linear search for the first index holding the given row code. A code that is not in the list
     * gives 0, the first row. Example: with the full list, LIST_ITEM_MAIL_ZIP (7) is found at
     * index 6.
     */
    private int positionForListItem(int listItem) {
        int position = 0;
        for (int i = 0; i < mListItems.size(); i++) {
            if (mListItems.get(i) == listItem) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * A row counts only when it lies between the first and last fully visible positions, so a
     * partly scrolled-off row starts a scroll. Without a layout manager the answer is false.
     */
    private boolean positionCompletelyVisible(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        return layoutManager != null && (position >= layoutManager.findFirstCompletelyVisibleItemPosition() && position <= layoutManager.findLastCompletelyVisibleItemPosition());
    }

    // Overridden methods
    @Override
    public String getTAG() {
        return TAG;
    }

    // Custom view classes
    private abstract static class MailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private MailViewHolder(LayoutInflater inflater, ViewGroup parent, int layout) {
            super(inflater.inflate(layout, parent, false));
            itemView.setOnClickListener(this);
        }

        private void bind(int listItem) {
            itemView.setTag(listItem);
        }

        @Override
        public void onClick(View view) {
        }
    }

    /**
     * The header text is chosen once, in the constructor, from the row code: the first header
     * depends on the reward type, the e-mail header uses a fixed message, and the redeem header is
     * given empty text. Neither the row nor its text is clickable.
     */
    private class HeaderViewHolder extends MailViewHolder {
        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.view_header_text);
            TextView headerTextView = itemView.findViewById(R.id.header_text_view);
            itemView.setClickable(false);
            headerTextView.setClickable(false);
            switch (listItem) {
                case LIST_ITEM_MAIL_HEADER:
                    if (mReward.getRewardType() == 2) {
                        headerTextView.setText(getString(R.string.fill_out_entry_data));
                    } else {
                        headerTextView.setText(getString(R.string.fill_out_redemption_data));
                    }
                    break;
                case LIST_ITEM_EMAIL_HEADER:
                    headerTextView.setText(getString(R.string.delivery_after_25_days));
                    break;
                case LIST_ITEM_REDEEM_HEADER:
                    headerTextView.setText("");
                    break;
                default:
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    private class TitleTextInputViewHolder extends MailViewHolder {
        /**
         * Field initializers run after the superclass constructor, so itemView is already inflated
         * when this lookup runs.
         */
        private final ConstraintLayout mConstraintLayout = itemView.findViewById(R.id.view_title_text_layout);
        private final BaseEditText mEditText;
        /**
         * Set by updateEditText so that the watcher's next callback keeps the callout visible;
         * that callback clears it again.
         */
        private boolean mForceChangeText;

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        BaseEditText getEditText() {
            return mEditText;
        }

        /**
         * Configures one text input row from its code: title, hint, input type, length limit,
         * starting text from mFulfillment, and a watcher that writes each change back. The phone
         * row also reformats as the user types and submits on the keyboard's Done action.
         */
        private TitleTextInputViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.view_title_text_input);
            TextView titleTextView = itemView.findViewById(R.id.title_text_input_title_text_view);
            mEditText = itemView.findViewById(R.id.title_text_input_edit_text);
            itemView.setClickable(false);
            titleTextView.setClickable(false);
            mEditText.setClickable(true);

            // Configure title width
            configureTitle(titleTextView);

            // Add touch listener to edit text to perform the click
            mEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mEditText.performClick();
                    mCalloutError.hide();
                    return false;
                }
            });

            int inputType;
            switch (listItem) {
                case LIST_ITEM_MAIL_NAME:
                    // Set hint and input type
                    titleTextView.setText(Format.label(getString(R.string.name)));
                    mEditText.setHint(getString(R.string.enter_name));
                    // Word capitalization with a 64-character limit; the street, apartment and
                    // city rows use the same settings.
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                    mEditText.setInputType(inputType);
                    // Set max length
                    mEditText.setMaxLength(64);
                    // Set current text
                    mEditText.setText(mFulfillment.getName() != null ? mFulfillment.getName() : "");
                    // Add text changed listener
                    mEditText.addTextChangedListener(new TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        // Each edit is written to mFulfillment at once, so a submit always sees
                        // the latest text. A user edit hides the callout; an edit made by
                        // updateEditText does not.
                        public void afterTextChanged(Editable s) {
                            // Update fulfillment
                            mFulfillment.setName(s.toString());
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    break;
                case LIST_ITEM_MAIL_STREET:
                    // Set hint and input type
                    titleTextView.setText(Format.label(getString(R.string.street_address)));
                    mEditText.setHint(getString(R.string.enter_street_address));
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                    mEditText.setInputType(inputType);
                    // Set max length
                    mEditText.setMaxLength(64);
                    // Set current text
                    mEditText.setText(mFulfillment.getAddress().getAddress1() != null ? mFulfillment.getAddress().getAddress1() : "");
                    // Add text changed listener
                    mEditText.addTextChangedListener(new TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        public void afterTextChanged(Editable s) {
                            // Update fulfillment
                            mFulfillment.getAddress().setAddress1(s.toString());
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    break;
                case LIST_ITEM_MAIL_APARTMENT:
                    // Set hint and input type
                    titleTextView.setText(Format.label(getString(R.string.apartment_number_line_address)));
                    mEditText.setHint(getString(R.string.enter_apartment_line_address));
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                    mEditText.setInputType(inputType);
                    // Set max length
                    mEditText.setMaxLength(64);
                    // Set current text
                    mEditText.setText(mFulfillment.getAddress().getAddress2() != null ? mFulfillment.getAddress().getAddress2() : "");
                    // Add text changed listener
                    mEditText.addTextChangedListener(new TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        public void afterTextChanged(Editable s) {
                            // Update fulfillment
                            mFulfillment.getAddress().setAddress2(s.toString());
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    break;
                case LIST_ITEM_MAIL_CITY:
                    // Set hint and input type
                    titleTextView.setText(Format.label(getString(R.string.city)));
                    mEditText.setHint(getString(R.string.enter_city));
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                    mEditText.setInputType(inputType);
                    // Set max length
                    mEditText.setMaxLength(64);
                    // Set current text
                    mEditText.setText(mFulfillment.getAddress().getCity() != null ? mFulfillment.getAddress().getCity() : "");
                    // Add text changed listener
                    mEditText.addTextChangedListener(new TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        public void afterTextChanged(Editable s) {
                            // Update fulfillment
                            mFulfillment.getAddress().setCity(s.toString());
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    break;
                case LIST_ITEM_MAIL_ZIP:
                    // Set hint and input type
                    titleTextView.setText(Format.label(getString(R.string.zip_code)));
                    mEditText.setHint(getString(R.string.enter_zip_code));
                    // Digits only, limited to 5 characters, to match the zip check in
                    // checkToRedeem.
                    inputType = InputType.TYPE_CLASS_NUMBER;
                    mEditText.setInputType(inputType);
                    // Set max length
                    mEditText.setMaxLength(5);
                    // Set current text
                    mEditText.setText(mFulfillment.getAddress().getZip() != null ? mFulfillment.getAddress().getZip() : "");
                    // Add text changed listener
                    mEditText.addTextChangedListener(new TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        public void afterTextChanged(Editable s) {
                            // Update fulfillment
                            mFulfillment.getAddress().setZip(s.toString());
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    break;
                case LIST_ITEM_MAIL_PHONE:
                    // Set hint and input type
                    titleTextView.setText(Format.label(getString(R.string.phone_number)));
                    mEditText.setHint(getString(R.string.enter_valid_phone_number));
                    inputType = InputType.TYPE_CLASS_PHONE;
                    mEditText.setInputType(inputType);
                    // Set current text
                    mEditText.setText(Format.get().phoneNumber((mFulfillment.getPhone() != null ? mFulfillment.getPhone() : "")));
                    // Add text changed listener
                    mEditText.addTextChangedListener(new TextWatcher() {
                        // Guards against the watcher reacting to its own setText: set right before
                        // reformatting and cleared on the callback that reformatting causes.
                        private boolean formattingPhoneNumber = false;

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        // Example: if a user's edit leaves 11 digits, they are cut to the first
                        // 10, which are stored in mFulfillment. Format.phoneNumber's version of
                        // those digits then replaces the field text, and the callback this causes
                        // only resets the flag, so mFulfillment keeps the 10 digits.
                        public void afterTextChanged(Editable s) {
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }

                            // Stores the field text as shown; checkToRedeem later reduces it to
                            // digits.
                            if (!formattingPhoneNumber) {
                                // Update fulfillment
                                mFulfillment.setPhone(s.toString());
                                // Get sanitized phone number
                                String sanitizedPhoneNumber = Format.get().numbersFromString(mFulfillment.getPhone());
                                // Truncate phone number if longer than 10 digits
                                if (sanitizedPhoneNumber.length() > 10) {
                                    sanitizedPhoneNumber = sanitizedPhoneNumber.substring(0, 10);
                                    mFulfillment.setPhone(sanitizedPhoneNumber);
                                }
                                // Format phone number to valid string
                                String formattedPhoneNumber = Format.get().phoneNumber(sanitizedPhoneNumber);
                                // If phone number isn't formatted, format it
                                if (!mFulfillment.getPhone().equals(formattedPhoneNumber)) {
                                    formattingPhoneNumber = true;
                                    mEditText.setText(formattedPhoneNumber);
                                    // Moves the cursor to the end of the reformatted text so
                                    // typing continues after the last character.
                                    mEditText.setSelection(formattedPhoneNumber.length());
                                }
                            } else {
                                formattingPhoneNumber = false;
                            }
                        }
                    });
                    // Set IME options and IME listener
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                closeKeyboard();
                                clearFormFocus();
                                checkToRedeem();
                            }
                            return true;
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }

        /**
         * Raises the flag first so the watcher run caused by setText keeps any callout on screen.
         */
        void updateEditText(String text) {
            mForceChangeText = true;
            mEditText.setText(text);
        }

        /**
         * Only requests focus and opens the keyboard when the field does not already have focus.
         */
        void focusOnEditText() {
            if (!mEditText.hasFocus()) {
                mEditText.requestFocus();
                showKeyboard();
            }
        }
    }

    /**
     * State row: a spinner whose item 0 is a placeholder. It starts on the stored state when
     * States knows it, and only selections made by the user are written back to mFulfillment.
     */
    private class TitleSpinnerViewHolder extends MailViewHolder {
        private final ConstraintLayout mConstraintLayout = itemView.findViewById(R.id.view_title_text_layout);
        private final BaseSpinner mSpinner;

        public BaseSpinner getSpinner() {
            return mSpinner;
        }

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private TitleSpinnerViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.view_title_spinner);
            TextView titleTextView = itemView.findViewById(R.id.title_text_input_title_text_view);
            mSpinner = itemView.findViewById(R.id.title_spinner_spinner);
            itemView.setClickable(false);
            titleTextView.setClickable(false);
            mSpinner.setClickable(true);

            // Configure title width
            configureTitle(titleTextView);

            // Add touch listener to spinner to perform the click
            mSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mSpinner.performClick();
                    mCalloutError.hide();
                    return false;
                }
            });

            StateSpinnerAdapter spinnerAdapter;
            switch (listItem) {
                case LIST_ITEM_MAIL_STATE:
                    // Set title
                    titleTextView.setText(Format.label(getString(R.string.state)));
                    // Set adapter
                    spinnerAdapter = new StateSpinnerAdapter();
                    mSpinner.setAdapter(spinnerAdapter);
                    // Set state selection if needed
                    if (mFulfillment.getAddress().getState() != null) {
                        // Get state index from states object
                        int index = States.get().positionForState(mFulfillment.getAddress().getState());
                        // If valid selection
                        if (index >= 0) {
                            // Set spinner data as selection made
                            spinnerAdapter.setSelectionNotMade(false);
                            // Spinner positions are one past the States list index because
                            // position 0 is the placeholder; a state at list index 4 is shown at
                            // position 5. A state States does not know leaves the placeholder
                            // selected.
                            mSpinner.setSelection(index + 1);
                        }
                    }
                    // Add item selected listener
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> adapterView, View view, int index, long itemID) {
                            // Check if user selected item
                            if (mSpinner.userMadeSelection()) {
                                // Update fulfillment
                                mFulfillment.getAddress().setState(mSpinner.getSelectedItem().toString());
                            }
                        }

                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                default:
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Read-only row showing the expected delivery date: today plus mFulfillment.getDays() days,
     * formatted by Format.dateDDMM. The date is worked out once, when the holder is built.
     */
    private class TitleTextViewHolder extends MailViewHolder {
        private final ConstraintLayout mConstraintLayout = itemView.findViewById(R.id.view_title_text_layout);

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private TitleTextViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.view_title_text);
            TextView titleTextView = itemView.findViewById(R.id.title_text_title_text_view);
            TextView contentTextView = itemView.findViewById(R.id.title_text_text_view);
            itemView.setClickable(false);
            titleTextView.setClickable(false);
            contentTextView.setClickable(false);

            // Configure title width
            configureTitle(titleTextView);
            configureButtonPadding(contentTextView);

            switch (listItem) {
                case LIST_ITEM_MAIL_DELIVERY:
                    // Set title
                    titleTextView.setText(Format.label(getString(R.string.expected_delivery)));
                    contentTextView.setText(Format.get().dateDDMM(Calendar.get().dateDaysAfter(mFulfillment.getDays(), Calendar.get().today())));
                    break;
                default:
                    break;
            }
        }

        /**
         * Nothing is rebound; the text was set in the constructor.
         */
        private void bind() {
        }
    }

    /**
     * E-mail row: the title plus a link-colored text that opens the e-mail sheet. It shows the
     * select string until a pick in that sheet replaces it through getTextViewButton.
     */
    private class TitleTextButtonViewHolder extends MailViewHolder {
        private final ConstraintLayout mConstraintLayout = itemView.findViewById(R.id.view_title_text_layout);
        private final TextView mTitleTextView = itemView.findViewById(R.id.title_text_input_title_text_view);
        private final BaseTextViewButton mTextViewButton = itemView.findViewById(R.id.title_text_button_text_view_button);

        public TextView getTitleTextView() {
            return mTitleTextView;
        }

        public BaseTextViewButton getTextViewButton() {
            return mTextViewButton;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private TitleTextButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.view_title_text_button);
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mTextViewButton.setClickable(true);

            // Configure title width
            configureTitle(mTitleTextView);
            configureButtonPadding(mTextViewButton);

            switch (listItem) {
                case LIST_ITEM_EMAIL:
                    // Set title
                    mTitleTextView.setText(Format.label(getString(R.string.email)));
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getColor(R.color.textLink));
                    }
                    mTextViewButton.setText(getString(R.string.select));
                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closes the keyboard, drops focus and hides the callout before the
                            // sheet opens, so none of them overlaps it.
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();
                            showEmailOptionsDialog();
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Centered submit button. Its label follows the reward type and it runs the same checkToRedeem
     * as the toolbar item.
     */
    private class ButtonViewHolder extends MailViewHolder {
        private ButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.view_centered_button);
            Button buttonButton = itemView.findViewById(R.id.centered_button_button);
            itemView.setClickable(false);
            buttonButton.setClickable(true);
            switch (listItem) {
                case LIST_ITEM_REDEEM:
                    buttonButton.setText(getString(mReward.getRewardType() == 2 ? R.string.enter : R.string.redeem));
                    if (getActivity() != null) {
                        buttonButton.setBackgroundColor(getActivity().getColor(R.color.backgroundPrimary));
                    }
                    buttonButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Check data and redeem reward
                            checkToRedeem();
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Empty, non-clickable row at the end of the list.
     */
    private class FooterViewHolder extends MailViewHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.view_footer);
            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Spinner data: one placeholder plus every state from States, so getCount is the state count
     * plus 1.
     */
    private class StateSpinnerAdapter extends BaseSpinnerAdapter {
        private StateSpinnerAdapter() {
            super(getActivity(), getString(R.string.select), -1);
        }

        @Override
        public int getCount() {
            return States.get().getStates().size() + 1;
        }

        /**
         * The superclass answer wins whenever it is non-null. Otherwise position 0 gives the
         * no-selection text and position n gives States entry n - 1; a position past the end gives
         * null.
         */
        @Override
        public Object getItem(int position) {
            Object objectAtPosition;

            objectAtPosition = super.getItem(position);
            // If not empty selection
            if (objectAtPosition != null) {
                return objectAtPosition;
            }

            if (position == 0) {
                return getNoSelectionText();
            } else {
                int index = position - 1;
                if (index < States.get().getStates().size()) {
                    return States.get().getStates().get(index);
                }
            }

            return null;
        }
    }

    /**
     * Every view type appears once in the row list, so onCreateViewHolder can hand back the
     * fragment's cached holder for that type instead of a new one. The adapter keeps the
     * fragment's list object, so its count and types follow that list.
     */
    private class MailAdapter extends RecyclerView.Adapter<MailViewHolder> {
        private final List<Integer> mListItems;

        private MailAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @NonNull
        @Override
        public MailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Get layout inflater
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            // Each case builds its holder only the first time and returns the same object
            // afterwards. The footer case also catches any unknown type, including the -1 from
            // getItemViewType.
            switch (viewType) {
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
                case RECYCLER_VIEW_TYPE_MAIL_PHONE:
                    if (mMailPhoneView == null) {
                        mMailPhoneView = new TitleTextInputViewHolder(layoutInflater, parent, LIST_ITEM_MAIL_PHONE);
                    }
                    return mMailPhoneView;
                case RECYCLER_VIEW_TYPE_MAIL_DELIVERY:
                    if (mMailDeliveryView == null) {
                        mMailDeliveryView = new TitleTextViewHolder(layoutInflater, parent, LIST_ITEM_MAIL_DELIVERY);
                    }
                    return mMailDeliveryView;
                case RECYCLER_VIEW_TYPE_EMAIL_HEADER:
                    if (mEmailHeaderView == null) {
                        mEmailHeaderView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_EMAIL_HEADER);
                    }
                    return mEmailHeaderView;
                case RECYCLER_VIEW_TYPE_EMAIL:
                    if (mEmailView == null) {
                        mEmailView = new TitleTextButtonViewHolder(layoutInflater, parent, LIST_ITEM_EMAIL);
                    }
                    return mEmailView;
                case RECYCLER_VIEW_TYPE_REDEEM_HEADER:
                    if (mRedeemHeaderView == null) {
                        mRedeemHeaderView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_REDEEM_HEADER);
                    }
                    return mRedeemHeaderView;
                case RECYCLER_VIEW_TYPE_REDEEM:
                    if (mRedeemView == null) {
                        mRedeemView = new ButtonViewHolder(layoutInflater, parent, LIST_ITEM_REDEEM);
                    }
                    return mRedeemView;
                case RECYCLER_VIEW_TYPE_FOOTER:
                default:
                    if (mFooterView == null) {
                        mFooterView = new FooterViewHolder(layoutInflater, parent);
                    }
                    return mFooterView;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull MailViewHolder holder, int position) {
            // Binding goes through the fragment's cached holder for the row code, not the holder
            // argument; they are the same object because each type has one holder.
            int listItem = mListItems.get(position);
            switch (listItem) {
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
                case LIST_ITEM_MAIL_PHONE:
                    mMailPhoneView.bind(listItem);
                    break;
                case LIST_ITEM_MAIL_DELIVERY:
                    // The delivery row's bind takes no argument and does nothing.
                    mMailDeliveryView.bind();
                    break;
                case LIST_ITEM_EMAIL_HEADER:
                    mEmailHeaderView.bind(listItem);
                    break;
                case LIST_ITEM_EMAIL:
                    mEmailView.bind(listItem);
                    break;
                case LIST_ITEM_REDEEM_HEADER:
                    mRedeemHeaderView.bind(listItem);
                    break;
                case LIST_ITEM_REDEEM:
                    mRedeemView.bind(listItem);
                    break;
                case LIST_ITEM_FOOTER:
                    mFooterView.bind(listItem);
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Maps each row code to its view type (code plus 10); an unknown code returns -1.
            switch (mListItems.get(position)) {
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
                case LIST_ITEM_MAIL_PHONE:
                    return RECYCLER_VIEW_TYPE_MAIL_PHONE;
                case LIST_ITEM_MAIL_DELIVERY:
                    return RECYCLER_VIEW_TYPE_MAIL_DELIVERY;
                case LIST_ITEM_EMAIL_HEADER:
                    return RECYCLER_VIEW_TYPE_EMAIL_HEADER;
                case LIST_ITEM_EMAIL:
                    return RECYCLER_VIEW_TYPE_EMAIL;
                case LIST_ITEM_REDEEM_HEADER:
                    return RECYCLER_VIEW_TYPE_REDEEM_HEADER;
                case LIST_ITEM_REDEEM:
                    return RECYCLER_VIEW_TYPE_REDEEM;
                case LIST_ITEM_FOOTER:
                    return RECYCLER_VIEW_TYPE_FOOTER;
                default:
                    return -1;
            }
        }
    }
}
