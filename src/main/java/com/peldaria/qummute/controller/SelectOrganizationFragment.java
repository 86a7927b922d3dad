package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.Organizations;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.DividerItemHorizontalLine;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// View to search for a organization to associate to this profile
@SuppressWarnings("WeakerAccess")
public class SelectOrganizationFragment extends BaseFragment {

    private static final String ARGUMENT_ENTERED_ORGANIZATION = "entered_organization";
    public static final int FRAGMENT_CONTAINER_TYPE = 3;
    private static final String TAG = "QM_SelectOrganization";

    // Two views in the recycler view, an organization or an option to select someone other than
    // listed
    private final static int RECYCLER_VIEW_TYPE_ORGANIZATION = 1;
    private final static int RECYCLER_VIEW_TYPE_FOOTER = 2;

    // Components
    private RecyclerView mRecyclerView;
    private TextView mEmptyListTextView;
    private EditText mSearchEditText;
    private BaseEditText mNameOrganizationEditText;
    private AlertDialog mNameOrganizationDialog;
    private SystemActivityDialog mSystemActivityDialog;
    private ProgressBar mRecyclerProgressBar;

    // Row data
    private MatchAdapter mAdapter;
    private Organizations mOrganizations;
    private Organization mEnteredOrganization;

    private Menu mOptionsMenu;

    // Instance creation
    public static SelectOrganizationFragment newInstance(Organization enteredOrganization) {
        Bundle args = new Bundle();
        // The organization travels through the arguments Bundle, so it must stay Serializable. It
        // may be null.
        args.putSerializable(ARGUMENT_ENTERED_ORGANIZATION, enteredOrganization);
        SelectOrganizationFragment fragment = new SelectOrganizationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mEnteredOrganization = (Organization) args.getSerializable(ARGUMENT_ENTERED_ORGANIZATION);
        }

        // Without an activity mOrganizations stays null, and the later search and UI calls would
        // fail.
        if (getActivity() != null) {
            mOrganizations = new Organizations(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This registration is paired with the unregister in onDestroyView. EventBus throws if the
        // same subscriber registers twice, so the two calls must stay in matching lifecycle
        // callbacks.
        EventBus.getDefault().register(this);
        View view = inflater.inflate(R.layout.fragment_select_organization, container, false);

        matchActivityBackgroundColor(view);

        // Recycler View
        mRecyclerView = view.findViewById(R.id.fragment_select_organization_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemHorizontalLine dividerItemDecoration = new DividerItemHorizontalLine(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        // Disable pull to refresh
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.fragment_select_organization_swipe_refresh);
        swipeRefreshLayout.setEnabled(false);

        // TextView to show when there is nothing in the recycler view, ie: search not done yet,
        // no results, etc
        mEmptyListTextView = view.findViewById(R.id.fragment_select_organization_empty_text_view);

        // Progress bar to show getting matches
        mRecyclerProgressBar = view.findViewById(R.id.fragment_select_organization_progress_bar);

        // Activity dialog shown while saving
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Menu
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

    // Update a activities options menu items
    private void updateOptionsMenu() {
        // The menu is always cleared, so this screen shows no options items; onMenuItemSelected
        // never handles anything.
        if ((getActivity() != null) && (mOptionsMenu != null)) {
            mOptionsMenu.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Ensure we can see our action bar
        showActionBar();
        updateOptionsMenu();

        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            // Search action bar - save search so we can reuse
            String oldSearch = "";
            // mSearchEditText is replaced on each resume, so its text is read first to carry the
            // search over.
            if (mSearchEditText != null) {
                oldSearch = mSearchEditText.getText().toString();
            }
            // Force default keyboard
            mSearchEditText = bottomNavActivity.useSearchActionBar();
            mSearchEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            mSearchEditText.setHint(getString(R.string.correct_school_action_bar_hint));
            // The previous search text is restored before the TextWatcher is attached. Restoring
            // it therefore does not clear the list or start a new search.
            mSearchEditText.setText(oldSearch);

            // Don't allow the search bar to be used until we know we are done searching offensive
            // words
            mSearchEditText.setEnabled(false);
            // Every edit discards the current matches first, so stale results never show while the
            // new search runs.
            mSearchEditText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // Don't show any matches until the search term has changed
                    mOrganizations.clearOrganizations();
                    submitSearch();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            // Allow pressing search key to do the search
            mSearchEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submitSearch();
                    }

                    return true;
                }
            });
        }

        // Don't allow the search bar to be used until we know we are done searching invalid words
        Organization.fetchInvalidOrgNames(getActivity(), new Organization.InvalidOrgNamesCallbackInterface() {
            @Override
            public void doneFetchingInvalidOrgNames(Exception exception) {
                // The search bar is re-enabled whether or not the fetch failed; the exception is
                // not checked. The callback may arrive off the main thread, so the view work is
                // posted to the UI thread. It is skipped if the fragment has lost its activity by
                // then.
                if (getActivity() != null) {
                    // Enable search bar and update UI on UI thread
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            enableSearchBar();
                            updateUI();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // The saving dialog is hidden while paused and dismissed only in onDestroyView.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Avoid view leak
        mSystemActivityDialog.dismiss();
        if (mNameOrganizationDialog != null) {
            mNameOrganizationDialog.dismiss();
            mNameOrganizationDialog = null;
        }

        // Put action bar back to normal
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.useRegularActionBar();
        }

        EventBus.getDefault().unregister(this);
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
     * Blank text never reaches the search: it clears the matches instead. With text, the progress
     * bar is refreshed again after the search starts, because isGettingOrganizations changes at
     * that point.
     */
    private void submitSearch() {
        // Show recycler view and progress bar
        if (!mSearchEditText.getText().toString().isEmpty()) {
            updateUI();
            mOrganizations.searchForOrganizationsByName(mSearchEditText.getText().toString());
            updateProgressBar();
        } else {
            mOrganizations.clearOrganizations();
            updateUI();
        }
    }

    // Finished retrieving matches
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotOrganizationsMessage(Organizations.GotOrganizationsMessage gotOrganizationsMessage) {
        // Update UI
        mSystemActivityDialog.hide();
        // The message parameter is never read, so the failure handler can pass null and reuse this
        // path.
        enableSearchBar();
        updateUI();
    }

    // Failed to retrieve matches
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetOrganizationsMessage(Organizations.FailedToGetOrganizationsMessage failedToGetOrganizationsMessage) {
        // Update UI when we get bad search results
        onGotOrganizationsMessage(null);
    }

    private void enableSearchBar() {
        mSearchEditText.setEnabled(true);

        // After everything is updated let user search for organization
        Handler handler = new Handler();
        // The 300 ms delay lets the UI updates finish before focus moves and the keyboard opens.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSearchEditText.requestFocus();
                showKeyboard();
            }
        }, 300L);
    }

    // Want to delay showing keyboard since it moves offscreen immediately after a submit search
    private void showNameOrganizationDialog() {
        mNameOrganizationDialog.show();

        Handler handler = new Handler();
        // Same 300 ms delay as enableSearchBar, so the keyboard opens for the dialog's edit text
        // after the dialog is on screen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(mNameOrganizationDialog);
            }
        }, 300L);
    }

    // Finished retrieving organization info
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotOrgDetailsMessage(Organization.GotOrgDetailsMessage gotOrgDetailsMessage) {
        doneEnteringOrganization();
    }

    // Problem retrieving organization info
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetOrgDetailsMessage(Organization.FailedToGetOrgDetailsMessage failedToGetOrgDetailsMessage) {
        mSystemActivityDialog.hide();
        if (getActivity() != null) {
            AlertDialog.Builder errorGettingOrgDetailsDialogBuilder = new AlertDialog.Builder(getActivity());
            errorGettingOrgDetailsDialogBuilder.setTitle(getString(R.string.default_message_title));
            // The message uses the organization picked in the list, which is set before its
            // details are fetched.
            errorGettingOrgDetailsDialogBuilder.setMessage(getString(R.string.error_getting_organization_details_format, mEnteredOrganization.getName()));
            errorGettingOrgDetailsDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Rebinding the list hides the check mark shown on the failed row.
                    updateAdapter();
                }
            });
            errorGettingOrgDetailsDialogBuilder.show();
        }
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    /**
     * The spinner shows only while a search runs and there are no matches yet. Results from an
     * earlier search stay visible instead of a spinner. The error text shows only when no search
     * is running, the list is empty, and an error was recorded.
     */
    private void updateProgressBar() {
        if (mOrganizations.isGettingOrganizations()) {
            // Clear any error message and show progress bar
            mEmptyListTextView.setText("");
            if (!mOrganizations.getOrganizations().isEmpty()) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            // Clear out progress bar - not doing a search
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            // Show an error message if there is one
            if (!mOrganizations.getOrganizations().isEmpty()) {
                mEmptyListTextView.setText("");
            } else if (mOrganizations.getErrorGettingOrganizations() != null) {
                mEmptyListTextView.setText(getString(R.string.error_getting_matches_message));
            } else {
                mEmptyListTextView.setText("");
            }
        }
    }

    /**
     * Nothing is done once the fragment is detached.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (mAdapter == null) {
                mAdapter = new MatchAdapter(mOrganizations.getOrganizations());
            } else {
                mAdapter.setOrganizations(mOrganizations.getOrganizations());
            }

            // setOrganizations sends no change notification, so the adapter is reattached every
            // time to make the list rebind.
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    // Make up a organization when one was not selected
    private void addNewOrganization() {
        // A user-named organization only carries its trimmed name. It skips the details fetch and
        // goes straight to the profile.
        mEnteredOrganization = new Organization();
        // Store organization name
        if (mNameOrganizationEditText.getText() != null) {
            mEnteredOrganization.setName(mNameOrganizationEditText.getText().toString().trim());
        }

        // No details to fetch for an organization made up by the user
        doneEnteringOrganization();
    }

    /**
     * The fragment is dismissed only when the profile screen is open. Otherwise
     * the selection is dropped and this view stays open.
     */
    private void doneEnteringOrganization() {
        if (getActivity() != null) {
            // Find the profile fragment so the organization can be associated to the profile
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag("QM_ProfileFragment");
            if (fragment instanceof ProfileFragment) {
                ((ProfileFragment) fragment).changedOrganization(mEnteredOrganization);
                dismissFragment();
            }
        }
    }

    /**
     * Order matters here: focus moves away first, then the keyboard closes while the dialog still
     * exists, then the dialog is dismissed.
     */
    private void closeDialog(AlertDialog dialog) {
        // Have to clear focus on something apart from what we are closing
        clearFormFocus();

        // Close keyboard before dismissing dialog
        closeKeyboard(dialog);

        dialog.dismiss();
    }

    // Keep track of need to clear focus from edit text fields when keyboard is dismissed
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed keyboardDismissed) {
        clearFormFocus();
    }

    private void clearFormFocus() {
        mEmptyListTextView.requestFocus();
    }

    /**
     * Every row gets the click listener. Subclasses that don't override onClick ignore taps.
     */
    private static abstract class MatchHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private MatchHolder(LayoutInflater inflater, ViewGroup parent, int resourceId) {
            super(inflater.inflate(resourceId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {}
    }

    // Information on an organization
    private class TitleSubtitleIconImage extends MatchHolder {

        private final TextView mTitleTextView;
        private final TextView mTitleCenteredTextView;
        private final TextView mSubtitleTextView;
        private final ImageView mIconImageView;
        private final ImageView mCheckImageView;

        private TitleSubtitleIconImage(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.recycler_view_title_subtitle_icon_image);

            itemView.setClickable(true);

            mTitleTextView = itemView.findViewById(R.id.recycler_view_title_subtitle_icon_image_title_text_view);
            mTitleTextView.setClickable(false);
            mTitleCenteredTextView = itemView.findViewById(R.id.recycler_view_title_subtitle_icon_image_title_centered_text_view);
            mTitleCenteredTextView.setClickable(false);
            mSubtitleTextView = itemView.findViewById(R.id.recycler_view_title_subtitle_icon_image_subtitle_text_view);
            mSubtitleTextView.setClickable(false);
            mIconImageView = itemView.findViewById(R.id.recycler_view_title_subtitle_icon_image_icon_image_view);
            mIconImageView.setClickable(false);

            mCheckImageView = itemView.findViewById(R.id.recycler_view_title_subtitle_icon_image_check_image_view);
            mCheckImageView.setClickable(false);
            mCheckImageView.setImageResource(R.drawable.check_mark_24dp);
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.theme_blue, null), PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        /**
         * Holders are recycled, so every view is reset before binding. Otherwise a reused row
         * could keep an old title or check mark.
         */
        private void bind(Organization organization) {
            // Initialize views
            mTitleTextView.setText("");
            mTitleCenteredTextView.setText("");
            mSubtitleTextView.setText("");
            mCheckImageView.setVisibility(View.INVISIBLE);

            // Title and icon
            if (organization != null) {
                String organizationName = organization.getName();
                if (organizationName == null) {
                    organizationName = getString(R.string.default_string);
                }
                mTitleCenteredTextView.setText(organizationName);

                if (getActivity() != null) {
                    mIconImageView.setImageResource(R.drawable.generic_icon_drawable);
                }
            } else {
                mTitleCenteredTextView.setText(getString(R.string.none_above));
                if (getActivity() != null) {
                    mIconImageView.setImageResource(R.drawable.generic_icon_unavailable_drawable);
                }
                organization = null;
            }

            // Store organization in view so we can find what was selected
            itemView.setTag(organization);
        }

        /**
         * The tag decides the action. An Organization tag fetches its details. A null tag, which
         * is only set on the "none of the above" row, opens the dialog for naming a new
         * organization.
         */
        @Override
        public void onClick(View v) {
            // Show checkmark
            mCheckImageView.setVisibility(View.VISIBLE);

            // Organization or special "enter other" view clicked?
            Object object = v.getTag();
            if (object != null) {
                // We are done entering a name so we don't want the name organization dialog to
                // pop up after the list is updated
                closeKeyboard();
                clearFormFocus();

                // Let parent fragment know
                if (object instanceof Organization) {
                    mEnteredOrganization = (Organization) object;

                    // Fetch details for organization to get additional info
                    // Show progress dialog since this could take a sec
                    mSystemActivityDialog.showSaving(true);
                    // The result comes back as a GotOrgDetailsMessage, which hands the
                    // organization to the profile. A FailedToGetOrgDetailsMessage hides the saving
                    // dialog and shows an error instead.
                    mEnteredOrganization.fetchDetails(getActivity(), null);
                }
            } else {
                // If dialog is not setup yet setup it
                if (mNameOrganizationDialog == null) {
                    if (getActivity() != null) {
                        AlertDialog.Builder nameOrganizationDialogBuilder = new AlertDialog.Builder(getActivity());

                        // Organization name view
                        View organizationNameLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_about_edit_text, mRecyclerView, false);
                        mNameOrganizationEditText = organizationNameLayout.findViewById(R.id.dialog_about_edit_text);
                        mNameOrganizationEditText.setHint(getString(R.string.enter_organization_name_hint));

                        // Pull in left and right margins to line up with android edit text controls
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mNameOrganizationEditText.getLayoutParams();
                        // Subtracting the edit text's own padding from its margins lines its text
                        // up with the dialog's other content.
                        layoutParams.leftMargin = layoutParams.leftMargin - mNameOrganizationEditText.getPaddingLeft();
                        layoutParams.rightMargin = layoutParams.rightMargin - mNameOrganizationEditText.getPaddingRight();
                        organizationNameLayout.setLayoutParams(layoutParams);

                        // Capitalize words in organization names and limit number of characters
                        mNameOrganizationEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                        mNameOrganizationEditText.setMaxLength(100);

                        // Disable save if organization name is not valid
                        mNameOrganizationEditText.addTextChangedListener(new TextWatcher() {
                            public void afterTextChanged(Editable s) {
                                // The positive button can be null before the dialog has been
                                // shown, so this check avoids a NullPointerException on early text
                                // changes.
                                if ((mNameOrganizationDialog != null) && (mNameOrganizationDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null)) {
                                    // Only enable if valid organization
                                    mNameOrganizationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(Organization.validOrganizationName(s.toString()));
                                }
                            }

                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }
                        });

                        // Allow save by pressing done
                        mNameOrganizationEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        mNameOrganizationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                // Process "done" key
                                if ((actionId == EditorInfo.IME_ACTION_DONE) && (mNameOrganizationEditText != null) && (mNameOrganizationEditText.getText() != null) && Organization.validOrganizationName(mNameOrganizationEditText.getText().toString())) {
                                    closeDialog(mNameOrganizationDialog);
                                    addNewOrganization();
                                    // Returning false on a valid Done lets the default action run
                                    // after the dialog is closed and the organization is added.
                                    return false;
                                }

                                // Any other action, including Done with an invalid name, is
                                // consumed, so the dialog stays open.
                                return true;
                            }
                        });

                        nameOrganizationDialogBuilder.setView(organizationNameLayout);
                        nameOrganizationDialogBuilder.setMessage(getString(R.string.name_your_organization_message));
                        nameOrganizationDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                closeDialog(mNameOrganizationDialog);
                                updateUI();
                            }
                        });
                        nameOrganizationDialogBuilder.setPositiveButton(getString(R.string.save_dialog_button_text), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                closeDialog(mNameOrganizationDialog);
                                addNewOrganization();
                            }
                        });

                        mNameOrganizationDialog = nameOrganizationDialogBuilder.create();
                    }
                }

                // Pre-populate dialog with entered text
                String pastedOrganizationName = mSearchEditText.getText().toString().trim();
                // This keeps the pre-filled text within the same 100-character limit the edit text
                // enforces. For example, a 120-character search keeps only its first 100
                // characters.
                if (pastedOrganizationName.length() > 100) {
                    // Chop that down to the maximum organization name length
                    pastedOrganizationName = pastedOrganizationName.substring(0, 100);
                }
                // Text that fails validOrganizationName is not carried over, so the dialog opens
                // empty with Save disabled.
                if (Organization.validOrganizationName(pastedOrganizationName)) {
                    mNameOrganizationEditText.setText(pastedOrganizationName);
                } else {
                    mNameOrganizationEditText.setText("");
                }

                // The dialog is built only once and reused. Its positive button must be enabled or
                // disabled after show(), because getButton returns null before the dialog is
                // created.
                showNameOrganizationDialog();

                // Have to check this after dialog is shown
                mNameOrganizationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(Organization.validOrganizationName(pastedOrganizationName));
            }
        }
    }

    // Gets a list of organization objects and populates recycler view with those organization
    // objects
    private class MatchAdapter extends RecyclerView.Adapter<MatchHolder> {

        private List<Organization> mOrganizations;

        private MatchAdapter(List<Organization> organizations) {
            setOrganizations(organizations);
        }

        @Override
        public MatchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every type other than RECYCLER_VIEW_TYPE_ORGANIZATION gets a footer holder.
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            if (viewType != RECYCLER_VIEW_TYPE_ORGANIZATION) {
                return new FooterViewHolder(layoutInflater, parent);
            } else {
                return new TitleSubtitleIconImage(layoutInflater, parent);
            }
        }

        /**
         * A position past the matches binds null, not an Organization. The null tag it stores is
         * what sends a click to the name-your-own dialog instead of the details fetch.
         */
        @Override
        public void onBindViewHolder(MatchHolder viewHolder, int position) {
            // Figure out if we should bind a regular organization or the footer
            if (position < mOrganizations.size()) {
                TitleSubtitleIconImage titleSubtitleIconImageViewHolder = (TitleSubtitleIconImage) viewHolder;
                titleSubtitleIconImageViewHolder.bind(mOrganizations.get(position));
            } else if (!mSearchEditText.getText().toString().trim().isEmpty() && (position == mOrganizations.size())) {
                // Last item is None of these so show organization that allows a user to enter another
                // organization
                TitleSubtitleIconImage titleSubtitleIconImageViewHolder = (TitleSubtitleIconImage) viewHolder;
                titleSubtitleIconImageViewHolder.bind(null);
            } else {
                FooterViewHolder footerViewHolder = (FooterViewHolder) viewHolder;
                footerViewHolder.bind();
            }
        }

        /**
         * Row count depends on the search text. With text there is one row per match, then the
         * "none of the above" row, then the footer; without text there is only the footer. For
         * example, 3 matches and a search of "abc" give 5 rows: 0–2 are matches, 3 lets the user
         * enter their own organization, 4 is the footer. An empty match list with blank text still
         * gives 1 row, the footer.
         */
        @Override
        public int getItemCount() {
            // Don't show an extra item when the search text box is blank
            if (!mSearchEditText.getText().toString().trim().isEmpty()) {
                return mOrganizations.size() + 2;
            } else {
                return mOrganizations.size() + 1;
            }
        }

        /**
         * This must pick the same branch as onBindViewHolder for every position, because
         * onBindViewHolder casts the holder to the class that the returned type creates. If the
         * two disagree, the cast throws a ClassCastException.
         */
        @Override
        public int getItemViewType(int position) {
            // If we are looking at the last item (describing how a user can associate to an
            // "other" organization then return footer recycler view type
            if (position < mOrganizations.size()) {
                return RECYCLER_VIEW_TYPE_ORGANIZATION;
            } else if (!mSearchEditText.getText().toString().trim().isEmpty() && (position == mOrganizations.size())) {
                return RECYCLER_VIEW_TYPE_ORGANIZATION;
            }

            return RECYCLER_VIEW_TYPE_FOOTER;
        }

        void setOrganizations(List<Organization> organizations) {
            mOrganizations = organizations;
        }
    }

    // Bottom of the recycler view
    @SuppressWarnings("unused")
    private class FooterViewHolder extends MatchHolder {

        /**
         * The footer takes no clicks and uses the activity background, so it does not look like a
         * selectable row.
         */
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.recycler_view_select_school_none_of_these);

            itemView.setClickable(false);
            itemView.setBackgroundColor(getActivityBackgroundColor());
        }

        private void bind() {}
    }
}
