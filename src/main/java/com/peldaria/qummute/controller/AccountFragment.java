/*
 * Shows a fixed list of account actions and sends each action-row tap either to a MeFragment built
 * with one true flag or to sign-out. onCreateView builds the view, registers with EventBus and
 * fills mListItems with integer item codes in display order. onResume then attaches a lazily
 * created AccountAdapter over that list. The adapter maps each item code to a view type, each view
 * type to a view-holder class, and binds the holder by tagging its row with the item code; the
 * shared click handler reads that tag back to choose the action. Sign-out ends through EventBus
 * messages that lead to the same MeFragment navigation with every flag false.
 */
package com.peldaria.qummute.controller;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*
    Presents a list of actions one can take in the application regarding their account.
*/

public class AccountFragment extends BaseFragment {
    // ==============================================================================================
    // Static variables
    // ==============================================================================================

    // Debugger tag
    private static final String TAG = "QM_AccountFragment";

    // List Item Types
    private static final int LIST_ITEM_DO_NOT_CONTACT = 12;
    /**
     * Item codes are not contiguous. They only need to be distinct, because they are matched by
     * value in getItemViewType, onBindViewHolder and onClick. Those three switches must list the
     * same codes.
     */
    private static final int LIST_ITEM_CONTACT_INFO = 14;
    private static final int LIST_ITEM_EMAILS = 15;
    private static final int LIST_ITEM_LOCATIONS = 16;
    private static final int LIST_ITEM_PASSWORD = 17;
    private static final int LIST_ITEM_PHOTO = 18;
    private static final int LIST_ITEM_PROFILE = 19;
    private static final int LIST_ITEM_RACE = 20;
    private static final int LIST_ITEM_SUPERVISOR = 21;
    private static final int LIST_ITEM_VEHICLES = 22;
    private static final int LIST_ITEM_VOLUNTEER = 23;
    private static final int LIST_ITEM_WALLET = 24;
    /**
     * SIGN_OUT and DELETE_ACCOUNT get the plain title layout, while every code from 12 to 24 gets
     * an icon.
     */
    private static final int LIST_ITEM_SIGN_OUT = 25;
    private static final int LIST_ITEM_DELETE_ACCOUNT = 26;
    /**
     * HEADER_OTHER is a non-clickable spacer row that splits the action rows into two groups. No
     * click case matches it, so tapping it does nothing.
     */
    private static final int LIST_ITEM_HEADER_OTHER = 31;
    /**
     * FOOTER has no case of its own anywhere and is reached only through the default branches. Any
     * unknown code therefore also renders as a footer.
     */
    private static final int LIST_ITEM_FOOTER = 37;

    // List Header Types
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    /**
     * View types are a separate number space from item codes. Sharing numeric values with item
     * codes would be harmless, since the two are never compared with each other.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE_ICON = 2;
    private static final int RECYCLER_VIEW_TYPE_HEADER = 5;
    /**
     * onCreateViewHolder never names FOOTER directly; its default branch builds the footer holder
     * for this value and for any other.
     */
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 8;

    // Container
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    // ==============================================================================================
    // Non-Static variables
    // ==============================================================================================

    // Recycler View
    private RecyclerView mRecyclerView;

    // RecyclerView Adapter
    private AccountAdapter mAdapter;
    /**
     * Item codes in display order, rebuilt on every onCreateView. The adapter keeps whichever list
     * instance it was constructed with.
     */
    private List<Integer> mListItems;

    // Menu
    private Menu mOptionsMenu;

    // System activity dialog
    private SystemActivityDialog mSystemActivityDialog;

    // ==============================================================================================
    // Constructor
    // ==============================================================================================

    public AccountFragment() {
        // Must be empty
    }

    /**
     * Creates the fragment without an arguments bundle, because nothing in it reads arguments.
     */
    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    // ==============================================================================================
    // Overriding default functions
    // ==============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No state is restored here. The list and views are rebuilt in onCreateView each time the
        // view is created.
        super.onCreate(savedInstanceState);
    }

    /**
     * Registering with EventBus here pairs with unregistering in onDestroyView. The default
     * EventBus throws if the same subscriber registers twice, so the two calls must stay in step
     * with the view lifecycle.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Register to EventBus
        EventBus.getDefault().register(this);

        // Inflate the layout
        View mainView = inflater.inflate(R.layout.fragment_recycler_view,
                container, false);

        // Match the background to the activity background
        matchActivityBackgroundColor(mainView);

        // Get the recycler view
        mRecyclerView = mainView.findViewById(R.id.recyclerView);
        // A LinearLayoutManager lays rows out vertically by default, which gives a single column
        // of actions.
        mRecyclerView.setLayoutManager(
                new LinearLayoutManager(getActivity()));

        // Hide the no results message
        TextView noResultsText = mainView.findViewById(R.id.no_results_text_view);
        // INVISIBLE hides the text but keeps its layout space. The list is never empty, so the
        // message is never shown.
        noResultsText.setVisibility(View.INVISIBLE);

        // Disable pull to refresh
        SwipeRefreshLayout swipeRefreshLayout = mainView.findViewById(
                R.id.swipe_refresh_layout);
        // Pull-to-refresh is turned off because the items are built in code and there is nothing
        // to reload.
        swipeRefreshLayout.setEnabled(false);

        // Initialize the system activity dialog view
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Set menu
        requireActivity().addMenuProvider(new MenuProvider() {
            // The provider is tied to the view lifecycle at state CREATED, so it is removed when
            // the view is destroyed. This avoids stacking duplicates when the view is recreated.
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                // updateMeFragment comes from the base class. Only when it returns true is the
                // menu kept and emptied, so this screen adds no menu items of its own.
                if (updateMeFragment()) {
                    mOptionsMenu = menu;
                    updateOptionsMenu();
                }
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                // Returning false leaves every menu selection to other handlers.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        // Adapter list
        mListItems = new ArrayList<>();
        // The order of these adds is the on-screen order: twelve icon rows, the spacer header, the
        // two title rows, then the footer.
        mListItems.add(LIST_ITEM_CONTACT_INFO);
        mListItems.add(LIST_ITEM_DO_NOT_CONTACT);
        mListItems.add(LIST_ITEM_EMAILS);
        mListItems.add(LIST_ITEM_LOCATIONS);
        mListItems.add(LIST_ITEM_PASSWORD);
        mListItems.add(LIST_ITEM_PHOTO);
        mListItems.add(LIST_ITEM_PROFILE);
        mListItems.add(LIST_ITEM_RACE);
        mListItems.add(LIST_ITEM_SUPERVISOR);
        mListItems.add(LIST_ITEM_VEHICLES);
        mListItems.add(LIST_ITEM_VOLUNTEER);
        mListItems.add(LIST_ITEM_WALLET);
        mListItems.add(LIST_ITEM_HEADER_OTHER);
        mListItems.add(LIST_ITEM_SIGN_OUT);
        mListItems.add(LIST_ITEM_DELETE_ACCOUNT);
        // The footer goes last so that default-branch handling applies only to the final row.
        mListItems.add(LIST_ITEM_FOOTER);

        // Return the main view
        return mainView;
    }

    /**
     * Empties the captured menu. It does nothing if the fragment is detached or no menu has been
     * captured yet.
     */
    private void updateOptionsMenu() {
        Log.d(TAG, "updateOptionsMenu: ");
        if (getActivity() != null) {
            if (mOptionsMenu != null) {
                mOptionsMenu.clear();
            }
        }
    }

    /**
     * The adapter is attached here, not in onCreateView, so the list appears only once the
     * fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // showActionBar comes from the base class. The title is set on every resume because
        // another screen may have changed it.
        showActionBar();
        setTitle();
        updateAdapter();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding the dialog on pause keeps it from lingering over other screens. The dialog object
        // stays usable until the view is destroyed.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is created per view in onCreateView, so it is dismissed here with that view.
        mSystemActivityDialog.dismiss();
        // The adapter outlives the view, so it is detached from the old list here.
        mRecyclerView.setAdapter(null);
        // Unregistering here means sign-out messages that arrive after the view is gone are not
        // delivered to this fragment.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The activity null check guards against running while detached.
     */
    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.account));
        }
    }


    // ==============================================================================================
    // RecyclerView Methods
    // ==============================================================================================

    private void updateAdapter() {
        // isAdded keeps this from running while detached, when getString and the activity would be
        // unavailable.
        if (isAdded()) {
            // Set the adapter
            if (mAdapter == null) {
                // The adapter is created once per fragment instance. It holds the list reference
                // current at that moment, and a later onCreateView builds a new list that this
                // adapter does not see.
                mAdapter = new AccountAdapter(mListItems);
            }
            // Setting the adapter again on each resume re-attaches it to the new RecyclerView
            // after onDestroyView has cleared the old one.
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Resolves each position in two steps: the item code picks a view type through
     * getItemViewType, and then the same code picks the bind call and the holder cast. For
     * example, code 25 (SIGN_OUT) maps to view type 1, which builds a TitleViewHolder, and the
     * bind step casts it to TitleViewHolder.
     */
    private class AccountAdapter extends RecyclerView.Adapter<AccountViewHolder> {
        /**
         * Shared with the caller by reference, so a change to that list shows here only after the
         * adapter is notified.
         */
        List<Integer> mListItems;

        /**
         * Stores the given list itself; no copy is made.
         */
        private AccountAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        /**
         * RecyclerView calls this with values returned by getItemViewType, so every view type
         * produced there must lead to a holder class that the bind casts accept.
         */
        @NonNull
        @Override
        public AccountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Get layout inflater
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Return the correct view holder
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER: {
                    return new HeaderViewHolder(inflater, parent);
                }
                case RECYCLER_VIEW_TYPE_TITLE_ICON: {
                    return new TitleIconViewHolder(inflater, parent);
                }
                case RECYCLER_VIEW_TYPE_TITLE: {
                    return new TitleViewHolder(inflater, parent);
                }
                // Covers FOOTER and any unrecognized view type.
                default: {
                    return new FooterViewHolder(inflater, parent);
                }
            }
        }

        /**
         * Each cast below must match the holder that onCreateViewHolder built for this code's view
         * type, or binding throws ClassCastException. Adding a code in one switch but not the
         * others breaks this.
         */
        @Override
        public void onBindViewHolder(@NonNull AccountViewHolder holder, int position) {
            // Unboxes the stored Integer. The code selects both the icon or title and the tag used
            // later for clicks.
            int currentItem = mListItems.get(position);
            switch (currentItem) {
                case LIST_ITEM_CONTACT_INFO: {
                    TitleIconViewHolder thisHolder = (TitleIconViewHolder) holder;
                    thisHolder.bind(R.drawable.ic_account_circle, getString(R.string.contact_info),
                            currentItem);
                    break;
                }
                case LIST_ITEM_DO_NOT_CONTACT: {
                    TitleIconViewHolder thisHolder = (TitleIconViewHolder) holder;
                    thisHolder.bind(R.drawable.ic_report_problem, (
                            getString(R.string.do_not_contact_list)), currentItem);
                    break;
                }
                case LIST_ITEM_EMAILS: {
                    TitleIconViewHolder thisHolder = (TitleIconViewHolder) holder;
                    thisHolder.bind(R.drawable.ic_mail, getString(R.string.manage_emails),
                            currentItem);
                    break;
                }
                case LIST_ITEM_LOCATIONS: {
                    TitleIconViewHolder thisHolder = (TitleIconViewHolder) holder;
                    thisHolder.bind(R.drawable.ic_map, getString(R.string.manage_locations),
                            currentItem);
                    break;
                }
                case LIST_ITEM_PASSWORD: {
                    TitleIconViewHolder thisHolder = (TitleIconViewHolder) holder;
                    thisHolder.bind(R.drawable.ic_vpn_key, getString(R.string.change_password),
                            currentItem);
                    break;
                }
                case LIST_ITEM_PHOTO: {
                    TitleIconViewHolder thisHolder = (TitleIconViewHolder) holder;
                    thisHolder.bind(R.drawable.ic_photo, getString(R.string.manage_photo),
                            currentItem);
                    break;
                }
                case LIST_ITEM_PROFILE: {
                    TitleIconViewHolder thisHolder = (TitleIconViewHolder) holder;
                    thisHolder.bind(R.drawable.ic_profile, getString(R.string.my_profile),
                            currentItem);
                    break;
                }
                case LIST_ITEM_RACE: {
                    TitleIconViewHolder thisHolder = (TitleIconViewHolder) holder;
                    thisHolder.bind(R.drawable.ic_ethnicity_race, getString(R.string.manage_race),
                            currentItem);
                    break;
                }
                case LIST_ITEM_SUPERVISOR: {
                    TitleIconViewHolder thisHolder = (TitleIconViewHolder) holder;
                    thisHolder.bind(R.drawable.ic_people, getString(R.string.manage_supervisor),
                            currentItem);
                    break;
                }
                case LIST_ITEM_VEHICLES: {
                    TitleIconViewHolder thisHolder = (TitleIconViewHolder) holder;
                    thisHolder.bind(R.drawable.ic_car, getString(R.string.manage_vehicles),
                            currentItem);
                    break;
                }
                case LIST_ITEM_VOLUNTEER: {
                    TitleIconViewHolder thisHolder = (TitleIconViewHolder) holder;
                    thisHolder.bind(R.drawable.ic_volunteer_activism,
                            getString(R.string.manage_volunteer), currentItem);
                    break;
                }
                case LIST_ITEM_WALLET: {
                    TitleIconViewHolder thisHolder = (TitleIconViewHolder) holder;
                    thisHolder.bind(R.drawable.ic_wallet, getString(R.string.manage_wallet),
                            currentItem);
                    break;
                }
                case LIST_ITEM_SIGN_OUT: {
                    TitleViewHolder thisHolder = (TitleViewHolder) holder;
                    thisHolder.bind(getString(R.string.sign_out), currentItem);
                    break;
                }
                case LIST_ITEM_DELETE_ACCOUNT: {
                    TitleViewHolder thisHolder = (TitleViewHolder) holder;
                    thisHolder.bind(getString(R.string.delete_account), currentItem);
                    break;
                }
                // The header only needs its tag set; its text was hidden when the holder was
                // constructed.
                case LIST_ITEM_HEADER_OTHER: {
                    HeaderViewHolder thisHolder = (HeaderViewHolder) holder;
                    thisHolder.bind(currentItem);
                    break;
                }
                // Reached by FOOTER and by any unlisted code. This matches getItemViewType's
                // default branch, which returns FOOTER for the same codes.
                default: {
                    FooterViewHolder thisHolder = (FooterViewHolder) holder;
                    thisHolder.bind(currentItem);
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            // The count follows the adapter's own list reference, not the fragment's field.
            return mListItems.size();
        }

        /**
         * Twelve codes share the icon layout, two share the plain title layout, and one uses the
         * header layout. Every other code falls to the footer.
         */
        @Override
        public int getItemViewType(int position) {
            // Return the appropriate view for the specific list item
            switch (mListItems.get(position)) {
                case LIST_ITEM_CONTACT_INFO:
                case LIST_ITEM_DO_NOT_CONTACT:
                case LIST_ITEM_EMAILS:
                case LIST_ITEM_LOCATIONS:
                case LIST_ITEM_PASSWORD:
                case LIST_ITEM_PHOTO:
                case LIST_ITEM_PROFILE:
                case LIST_ITEM_RACE:
                case LIST_ITEM_SUPERVISOR:
                case LIST_ITEM_VEHICLES:
                case LIST_ITEM_VOLUNTEER:
                case LIST_ITEM_WALLET: {
                    return RECYCLER_VIEW_TYPE_TITLE_ICON;
                }
                case LIST_ITEM_SIGN_OUT:
                case LIST_ITEM_DELETE_ACCOUNT: {
                    return RECYCLER_VIEW_TYPE_TITLE;
                }
                case LIST_ITEM_HEADER_OTHER: {
                    return RECYCLER_VIEW_TYPE_HEADER;
                }
                default: {
                    return RECYCLER_VIEW_TYPE_FOOTER;
                }
            }
        }

        /**
         * Only swaps the reference. The caller must notify the adapter afterwards, or RecyclerView
         * keeps showing rows and counts from the old list.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    /*
     *
     * - - - - - - - - - - - - - - - - - - - - View Holders - - - - - - - - - - - - - - - - - -
     *
     */

    private abstract class AccountViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        /**
         * The row is inflated without attaching it to the parent, because RecyclerView adds it
         * itself. Every holder listens for its own row's clicks.
         */
        private AccountViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutID) {
            super(inflater.inflate(layoutID, parent, false));
            itemView.setOnClickListener(this);
        }

        /**
         * The item code is stored as the row's tag, so one click handler can serve all rows. A
         * recycled holder gets a new tag each time it is rebound.
         */
        private void bind(int itemType) {
            itemView.setTag(itemType);
        }

        @Override
        public void onClick(View v) {
            // Unboxes the tag set in bind. HEADER_OTHER and FOOTER match no case, so clicks on
            // them would do nothing even if they were clickable.
            switch ((int) v.getTag()) {
                case LIST_ITEM_CONTACT_INFO: {
                    showContactInfo();
                    break;
                }
                case LIST_ITEM_DO_NOT_CONTACT: {
                    showDoNotContact();
                    break;
                }
                case LIST_ITEM_EMAILS: {
                    showEmails();
                    break;
                }
                case LIST_ITEM_LOCATIONS: {
                    showLocations();
                    break;
                }
                case LIST_ITEM_PASSWORD: {
                    showPassword();
                    break;
                }
                case LIST_ITEM_PHOTO: {
                    showPhoto();
                    break;
                }
                case LIST_ITEM_PROFILE: {
                    showProfile();
                    break;
                }
                case LIST_ITEM_RACE: {
                    showRace();
                    break;
                }
                case LIST_ITEM_SUPERVISOR: {
                    showSupervisor();
                    break;
                }
                case LIST_ITEM_VEHICLES: {
                    showVehicles();
                    break;
                }
                case LIST_ITEM_VOLUNTEER: {
                    showVolunteer();
                    break;
                }
                case LIST_ITEM_WALLET: {
                    showWallet();
                    break;
                }
                case LIST_ITEM_SIGN_OUT: {
                    signOut();
                    break;
                }
                case LIST_ITEM_DELETE_ACCOUNT: {
                    showDeleteAccount();
                    break;
                }
            }
        }
    }

    /**
     * Row with only a headline, used for sign-out and delete-account.
     */
    private class TitleViewHolder extends AccountViewHolder {
        // Item
        private final TextView mTitleTextView;

        private TitleViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title);
            mTitleTextView = itemView.findViewById(R.id.headline_text_view);
        }

        private void bind(String title, int itemType) {
            super.bind(itemType);
            // Set title
            mTitleTextView.setText(title);
        }
    }

    /**
     * Row with a tinted icon and a heading, used for the twelve navigation actions.
     */
    private class TitleIconViewHolder extends AccountViewHolder {
        // Item
        private final TextView mTitleTextView;
        private final ImageView mIconImageView;

        private TitleIconViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_icon);
            // Sets the same listener the base constructor already set.
            itemView.setOnClickListener(this);
            mTitleTextView = itemView.findViewById(R.id.heading_text_view);
            mIconImageView = itemView.findViewById(R.id.icon_image_view);
        }

        /**
         * The drawable is applied before the tint, so every icon ends up in the accent color.
         */
        private void bind(int drawableID, String title, int itemType) {
            super.bind(itemType);
            // Set icon
            mIconImageView.setImageResource(drawableID);
            // SRC_IN keeps the icon's alpha shape and replaces its colors with the accent color.
            // The null theme argument reads the color without theme attributes.
            mIconImageView.setColorFilter(
                    ResourcesCompat.getColor(getResources(), R.color.colorAccent, null),
                    PorterDuff.Mode.SRC_IN
            );
            // Set title
            mTitleTextView.setText(title);
        }
    }

    /**
     * Spacer row that separates the two groups. Its text is hidden, so it shows only spacing.
     */
    private class HeaderViewHolder extends AccountViewHolder {
        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_spacer_header);
            // Get views
            TextView textView = itemView.findViewById(R.id.header_text_view);
            // Set initial visibility
            textView.setVisibility(View.INVISIBLE);
            // This runs after the base constructor set a click listener, which had made the row
            // clickable. Setting it back to false turns taps on this row off.
            itemView.setClickable(false);
        }

        private void bind(int itemType) {
            super.bind(itemType);
        }
    }

    /**
     * Final spacer row, bound only to carry its tag.
     */
    private class FooterViewHolder extends AccountViewHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_spacer_footer);
            // Turns off the clickability that the base constructor's listener switched on.
            itemView.setClickable(false);
        }

        private void bind(int itemType) {
            super.bind(itemType);
        }
    }

    // ==============================================================================================
    // Custom Methods
    // ==============================================================================================

    @Override
    public String getTAG() {
        // Supplies the log tag to the base class.
        return TAG;
    }

    @Override
    public int getFragmentContainerType() {
        // Reports this fragment's container type to the base class. What the value 2 selects is
        // decided outside this file.
        return FRAGMENT_CONTAINER_TYPE;
    }

    /**
     * Each navigation method below clears the back stack and then hands a fresh MeFragment to the
     * activity. The methods differ only in which boolean argument is true; here it is the first
     * one.
     */
    private void showContactInfo() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        // Clear the back stack
        clearBackStack();
        // Set the fragment to show the corresponding bottom nav button is pressed
        MeFragment fragment = MeFragment.newInstance(null, 0, 0,
                true, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        // Change to the fragment
        if (activity != null) {
            // The activity is cast before the null check, which is fine because casting null does
            // not throw. If the fragment is detached, the back stack is still cleared but no
            // navigation happens.
            activity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Same flow as showContactInfo, with the third boolean argument as the only true one.
     */
    private void showDoNotContact() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        // Clear the back stack
        clearBackStack();
        // Set the fragment to show the corresponding bottom nav button is pressed
        MeFragment fragment = MeFragment.newInstance(null, 0, 0,
                false, false, true, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        // Change to the fragment
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Same flow, with the fifth boolean argument true.
     */
    private void showEmails() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        // Clear the back stack
        clearBackStack();
        // Set the fragment to show the corresponding bottom nav button is pressed
        MeFragment fragment = MeFragment.newInstance(null, 0, 0,
                false, false, false, false, true, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        // Change to the fragment
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Same flow, with the eighth boolean argument true.
     */
    private void showLocations() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        // Clear the back stack
        clearBackStack();
        // Set the fragment to show the corresponding bottom nav button is pressed
        MeFragment fragment = MeFragment.newInstance(null, 0, 0,
                false, false, false, false, false, false, false, true,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        // Change to the fragment
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Same flow, with the ninth boolean argument true: the first flag on the second row of
     * arguments, after eight on the first row.
     */
    private void showPassword() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        // Clear the back stack
        clearBackStack();
        // Set the fragment to show the corresponding bottom nav button is pressed
        MeFragment fragment = MeFragment.newInstance(null, 0, 0,
                false, false, false, false, false, false, false, false,
                true, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        // Change to the fragment
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Same flow, with the tenth boolean argument true.
     */
    private void showPhoto() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        // Clear the back stack
        clearBackStack();
        // Set the fragment to show the corresponding bottom nav button is pressed
        MeFragment fragment = MeFragment.newInstance(null, 0, 0,
                false, false, false, false, false, false, false, false,
                false, true, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        // Change to the fragment
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Same flow, with the eleventh boolean argument true.
     */
    private void showProfile() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        // Clear the back stack
        clearBackStack();
        // Set the fragment to show the corresponding bottom nav button is pressed
        MeFragment fragment = MeFragment.newInstance(null, 0, 0,
                false, false, false, false, false, false, false, false,
                false, false, true, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        // Change to the fragment
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Same flow. The first row holds 8 flags and the second holds 15, so position 8 of the third
     * row is boolean number 31.
     */
    private void showRace() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        // Clear the back stack
        clearBackStack();
        // Set the fragment to show the corresponding bottom nav button is pressed
        MeFragment fragment = MeFragment.newInstance(null, 0, 0,
                false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, true, false, false, false, false, false, false, false,
                false);
        // Change to the fragment
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Same flow, with boolean number 34 true: 8 plus 15 plus 11.
     */
    private void showSupervisor() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        // Clear the back stack
        clearBackStack();
        // Set the fragment to show the corresponding bottom nav button is pressed
        MeFragment fragment = MeFragment.newInstance(null, 0, 0,
                false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, true, false, false, false, false,
                false);
        // Change to the fragment
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Same flow, with boolean number 37 true: 8 plus 15 plus 14.
     */
    private void showVehicles() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        // Clear the back stack
        clearBackStack();
        // Set the fragment to show the corresponding bottom nav button is pressed
        MeFragment fragment = MeFragment.newInstance(null, 0, 0,
                false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, true, false,
                false);
        // Change to the fragment
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Same flow, with boolean number 38 true, the last one on the third row.
     */
    private void showVolunteer() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        // Clear the back stack
        clearBackStack();
        // Set the fragment to show the corresponding bottom nav button is pressed
        MeFragment fragment = MeFragment.newInstance(null, 0, 0,
                false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, true,
                false);
        // Change to the fragment
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Same flow, with boolean number 39 true, the single flag on the final row.
     */
    private void showWallet() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        // Clear the back stack
        clearBackStack();
        // Set the fragment to show the corresponding bottom nav button is pressed
        MeFragment fragment = MeFragment.newInstance(null, 0, 0,
                false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                true);
        // Change to the fragment
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Starts sign-out through the User object. This screen navigates only when one of the two
     * subscribers below receives a sign-out message.
     */
    private void signOut() {
        User user = User.get(getActivity());
        user.signOut(getActivity());
    }

    /**
     * Same flow as the other navigation methods, with the second boolean argument true.
     */
    private void showDeleteAccount() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        // Clear the back stack
        clearBackStack();
        // Set the fragment to show the corresponding bottom nav button is pressed
        MeFragment fragment = MeFragment.newInstance(null, 0, 0,
                false, true, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        // Change to the fragment
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Delivered on the main thread, so it is safe to change fragments, and only while the fragment
     * is registered between onCreateView and onDestroyView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignOutDoneMessage(User.SignOutDoneMessage message) {
        finishSigningOut();
    }

    /**
     * A failed sign-out is handled exactly like a successful one, so the user always leaves this
     * screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignOutFailedMessage(User.SignOutFailedMessage message) {
        finishSigningOut();
    }

    /**
     * Uses the same flow as the navigation methods, but with every boolean argument false.
     */
    private void finishSigningOut() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        // Clear the back stack
        clearBackStack();
        // Set the fragment to show the corresponding bottom nav button is pressed
        MeFragment fragment = MeFragment.newInstance(null, 0, 0,
                false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        // Change to the fragment
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }
}
