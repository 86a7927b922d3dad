/*
 * Shows and edits the email notification choices for a primary and an optional secondary address,
 * as a RecyclerView with one row of switches and one footer row. onResume asks the shared
 * EmailNotifications singleton to fetch settings, and the result comes back on the main thread as
 * an EventBus message. That message fills the list, and binding sets the switches from the
 * singleton. Toggling a switch copies every switch into a separate EmailNotifications object and
 * hands it to the singleton, and the changed or failed message rebinds the rows.
 * mSystemUpdatingSwitches stops switches set by code from triggering a save, and list refreshes
 * wait while a fragment transition animation is running.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.EmailNotifications;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EmailsFragment extends BaseFragment
{
    private static final String TAG = "QM_EmailsFragment";

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Created on the first updateAdapter call that is not deferred, then reused; later calls only
     * hand it the same list reference and attach it again.
     */
    private EmailAdapter mAdapter;
    /**
     * Row kinds in display order. After a successful fetch it holds exactly LIST_ITEM_EMAILS then
     * LIST_ITEM_FOOTER; after a failed fetch it is empty. The adapter keeps a reference to this
     * same list, so clearing it here also clears the adapter's rows.
     */
    private List<Integer> mListItems;
    /**
     * Outgoing settings, reused for every save. changeEmailNotifications overwrites each of its
     * fields from the switches or the singleton before it is sent, so nothing from an earlier save
     * carries over.
     */
    private EmailNotifications mEmailNotifications;

    /**
     * Each of these four dialogs is built the first time it is needed and kept, so repeated taps
     * reuse one dialog rather than stacking new ones.
     */
    private AlertDialog mAddSecondaryEmailDialog;
    private AlertDialog mExplainEmailDialog;
    private AlertDialog mExplainEmailTypeDialog;
    private AlertDialog mErrorChangingEmailNotificationsDialog;

    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;

    /**
     * Only one holder of each kind is ever created per view. The sixteen switch fields below are
     * assigned by the EmailsViewHolder constructor, so they are null until that row is first
     * created.
     */
    private EmailsViewHolder mEmailsView;
    private FooterViewHolder mFooterView;
    private SwitchCompat mWhatsNewPrimarySwitch;
    private SwitchCompat mNewFeaturesPrimarySwitch;
    private SwitchCompat mSpecialNewsPrimarySwitch;
    private SwitchCompat mDrawingWinnersPrimarySwitch;
    private SwitchCompat mMemberInquiriesPrimarySwitch;
    private SwitchCompat mRecordTripsPrimarySwitch;
    private SwitchCompat mRacesPrimarySwitch;
    private SwitchCompat mAutoRecordPrimarySwitch;
    private SwitchCompat mWhatsNewSecondarySwitch;
    private SwitchCompat mNewFeaturesSecondarySwitch;
    private SwitchCompat mSpecialNewsSecondarySwitch;
    private SwitchCompat mDrawingWinnersSecondarySwitch;
    private SwitchCompat mMemberInquiriesSecondarySwitch;
    private SwitchCompat mRecordTripsSecondarySwitch;
    private SwitchCompat mRacesSecondarySwitch;
    private SwitchCompat mAutoRecordSecondarySwitch;

    private Menu mOptionsMenu;

    /**
     * Shows a saving indicator while a change is in flight; the changed and failed message
     * handlers hide it again.
     */
    private SystemActivityDialog mSystemActivityDialog;

    /**
     * Values stored in mListItems; getItemViewType maps them to the RECYCLER_VIEW_TYPE values
     * below.
     */
    private static final int LIST_ITEM_EMAILS = 1;
    private static final int LIST_ITEM_FOOTER = 2;

    private static final int RECYCLER_VIEW_TYPE_EMAILS = 3;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 4;

    /**
     * True only while code, not the user, is calling setChecked; both listeners check it so that
     * binding the model does not send a save back to the server.
     */
    private boolean mSystemUpdatingSwitches;
    /**
     * Set by the transition animation listener; while it is true, updateAdapter records
     * mRefreshAdapter instead of touching the list.
     */
    private boolean mFragmentAnimating;
    /**
     * Set when a refresh was skipped during an animation, so onAnimationEnd can apply it once the
     * animation is over.
     */
    private boolean mRefreshAdapter;

    /**
     * Attached to all eight primary switches. Any user toggle sends the full state of both
     * addresses, not just the switch that changed.
     */
    private final CompoundButton.OnCheckedChangeListener primarySwitchCheckChangedListener =
        new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                //Ignore changes made while the switches are set from the model.
                if (!mSystemUpdatingSwitches)
                    changeEmailNotifications();
            }
        };

    /**
     * Attached to all eight secondary switches. It goes through changeSecondaryEmailNotifications,
     * which first checks that a secondary address exists.
     */
    private final CompoundButton.OnCheckedChangeListener secondarySwitchCheckChangedListener =
        new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                //Ignore changes made while the switches are set from the model.
                if (!mSystemUpdatingSwitches)
                    changeSecondaryEmailNotifications();
            }
        };

    public static EmailsFragment newInstance()
    {
        return new EmailsFragment();
    }

    /**
     * The list and the outgoing settings object are created once per fragment instance, so they
     * survive the view being destroyed and rebuilt.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Initialize the list items and the email notifications to send.
        mListItems = new ArrayList<>();
        mEmailNotifications = new EmailNotifications();
    }

    /**
     * Registers with EventBus here and unregisters in onDestroyView. The pairing matters because
     * EventBus rejects registering the same subscriber twice, and a subscriber left registered
     * would keep receiving messages after its views are gone.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.tab_recycler, container, false);

        mRecyclerView = view.findViewById(R.id.tab_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = view.findViewById(R.id.tab_recycler_swipe_refresh);
        mSwipeRefreshLayout.setEnabled(true);
        // The pull distance needed to start a refresh comes from Device rather than the widget
        // default.
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout
            .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                // If a fetch is already running, the spinner is stopped at once and no second
                // request is made; that running fetch still posts its own message, which updates
                // the list.
                @Override
                public void onRefresh()
                {
                    //Don't fetch notifications if already getting them.
                    if (!EmailNotifications.get().isGettingEmailNotifications())
                        fetchEmailNotifications();
                    else
                        mSwipeRefreshLayout.setRefreshing(false);
                }
            });

        mEmptyListTextView = view.findViewById(R.id.tab_recycler_empty_list_text_view);
        mRecyclerProgressBar = view.findViewById(R.id.tab_recycler_progress_bar);
        // The progress bar starts out visible and stays up until updateProgressBar runs after the
        // first fetch result.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        //Activate the options menu.
        requireActivity().addMenuProvider(new MenuProvider() {
            // The provider is tied to the view's lifecycle owner, so it is removed when the view
            // is destroyed. Saving the menu lets updateOptionsMenu clear it again on resume.
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater)
            {
                //Save the options menu.
                mOptionsMenu = menu;

                //Update the options menu.
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem)
            {
                // Returning false means this screen handles no menu items and lets other providers
                // or the activity handle the selection.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    /**
     * Clears every item, so this screen shows no options menu entries. Both the menu and the
     * activity must be present, because this runs from onResume and from onCreateMenu in either
     * order.
     */
    private void updateOptionsMenu()
    {
        if (getActivity() != null && mOptionsMenu != null)
            mOptionsMenu.clear();
    }

    @Override
    public Animation onCreateAnimation(final int transit, final boolean enter, final int nextAnim)
    {
        // Only a real animation resource (id greater than zero) gets the listener; with no
        // animation, mFragmentAnimating stays false and list updates apply immediately.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mFragmentAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Any success or change message that arrived during the transition was
                        // held back by updateAdapter; this applies it now. Example: a fetch
                        // finishes halfway through a slide-in, sets mRefreshAdapter, and the rows
                        // appear when the slide ends.
                        mFragmentAnimating = false;

                        //If something changed while animating then refresh the UI.
                        if (mRefreshAdapter)
                            updateAdapter();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            return animation;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Title, menu and fetch are set up only when the BaseFragment check updateMeFragment()
        // returns true. When it does, settings are fetched again on every resume.
        if (updateMeFragment()) {
            showActionBar();
            updateOptionsMenu();
            setTitle();
            fetchEmailNotifications();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Hides a saving indicator left showing when the user leaves mid-save; onDestroyView
        // dismisses the dialog for good.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView()
    {
        // Dropping the cached holders makes the next view's adapter inflate fresh rows. Otherwise
        // onCreateViewHolder would hand back holders whose item views, and the switch fields set
        // from them, belong to the destroyed view.
        super.onDestroyView();

        //Release the view holders, which hold references to this fragment.
        mEmailsView = null;
        mFooterView = null;

        mSystemActivityDialog.dismiss();
        EventBus.getDefault().unregister(this);
    }

    private void fetchEmailNotifications()
    {
        // Results arrive asynchronously as GotEmailNotificationsMessage or
        // FailedToGetEmailNotificationsMessage, handled below.
        EmailNotifications.get().fetchEmailNotifications(getActivity());
    }

    /**
     * Runs on the main thread. The list is cleared before the two rows are added, so repeated
     * fetches do not grow it; without the clear, a second fetch would leave four rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotEmailNotificationsMessage(EmailNotifications.GotEmailNotificationsMessage message)
    {
        mSwipeRefreshLayout.setRefreshing(false);

        mListItems.clear();
        mListItems.add(LIST_ITEM_EMAILS);
        mListItems.add(LIST_ITEM_FOOTER);

        updateUI();
    }

    /**
     * Emptying the list leaves the recycler with zero rows, so updateProgressBar's empty-list text
     * becomes what the user sees: blank if an earlier fetch had set an updated date, otherwise the
     * fetch error or the please wait message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetEmailNotificationsMessage(EmailNotifications.FailedToGetEmailNotificationsMessage message)
    {
        mListItems.clear();
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    /**
     * Builds the full outgoing state for both addresses. For each address that is non-empty in the
     * singleton, it copies the address and the eight switch states; for a null or empty address,
     * it sends an empty address and all eight flags false. Example: primary set, secondary null
     * gives the primary's eight flags from the switches plus an empty, all-false secondary. It is
     * only reached from the listeners attached in EmailsViewHolder, so the switch fields are
     * non-null here.
     */
    private void changeEmailNotifications()
    {
        //Copy the switch settings into the email notifications to save.
        if (EmailNotifications.get().getPrimary().getEmail() != null &&
            !EmailNotifications.get().getPrimary().getEmail().isEmpty()) {
            mEmailNotifications.getPrimary().setEmail(EmailNotifications.get()
                                                          .getPrimary().getEmail());
            mEmailNotifications.getPrimary()
                .setWhatsNew(mWhatsNewPrimarySwitch.isChecked());
            mEmailNotifications.getPrimary()
                .setFeatures(mNewFeaturesPrimarySwitch.isChecked());
            mEmailNotifications.getPrimary()
                .setSpecial(mSpecialNewsPrimarySwitch.isChecked());
            mEmailNotifications.getPrimary()
                .setDrawing(mDrawingWinnersPrimarySwitch.isChecked());
            mEmailNotifications.getPrimary()
                .setMember(mMemberInquiriesPrimarySwitch.isChecked());
            mEmailNotifications.getPrimary()
                .setRecord(mRecordTripsPrimarySwitch.isChecked());
            mEmailNotifications.getPrimary()
                .setRaces(mRacesPrimarySwitch.isChecked());
            mEmailNotifications.getPrimary()
                .setAutoRecord(mAutoRecordPrimarySwitch.isChecked());
        } else {
            mEmailNotifications.getPrimary().setEmail("");
            mEmailNotifications.getPrimary().setWhatsNew(false);
            mEmailNotifications.getPrimary().setFeatures(false);
            mEmailNotifications.getPrimary().setSpecial(false);
            mEmailNotifications.getPrimary().setDrawing(false);
            mEmailNotifications.getPrimary().setMember(false);
            mEmailNotifications.getPrimary().setRecord(false);
            mEmailNotifications.getPrimary().setRaces(false);
            mEmailNotifications.getPrimary().setAutoRecord(false);
        }

        if (EmailNotifications.get().getSecondary().getEmail() != null &&
            !EmailNotifications.get().getSecondary().getEmail().isEmpty()) {
            mEmailNotifications.getSecondary().setEmail(EmailNotifications.get()
                                                            .getSecondary().getEmail());
            mEmailNotifications.getSecondary()
                .setWhatsNew(mWhatsNewSecondarySwitch.isChecked());
            mEmailNotifications.getSecondary()
                .setFeatures(mNewFeaturesSecondarySwitch.isChecked());
            mEmailNotifications.getSecondary()
                .setSpecial(mSpecialNewsSecondarySwitch.isChecked());
            mEmailNotifications.getSecondary()
                .setDrawing(mDrawingWinnersSecondarySwitch.isChecked());
            mEmailNotifications.getSecondary()
                .setMember(mMemberInquiriesSecondarySwitch.isChecked());
            mEmailNotifications.getSecondary()
                .setRecord(mRecordTripsSecondarySwitch.isChecked());
            mEmailNotifications.getSecondary()
                .setRaces(mRacesSecondarySwitch.isChecked());
            mEmailNotifications.getSecondary()
                .setAutoRecord(mAutoRecordSecondarySwitch.isChecked());
        } else {
            mEmailNotifications.getSecondary().setEmail("");
            mEmailNotifications.getSecondary().setWhatsNew(false);
            mEmailNotifications.getSecondary().setFeatures(false);
            mEmailNotifications.getSecondary().setSpecial(false);
            mEmailNotifications.getSecondary().setDrawing(false);
            mEmailNotifications.getSecondary().setMember(false);
            mEmailNotifications.getSecondary().setRecord(false);
            mEmailNotifications.getSecondary().setRaces(false);
            mEmailNotifications.getSecondary().setAutoRecord(false);
        }

        // There are no switches for the recurring count or the recurring flags, so they are copied
        // unchanged from the singleton; leaving them out would send stale or default values on
        // every save.
        mEmailNotifications.setRecurringTripCount(EmailNotifications.get().getRecurringTripCount());
        mEmailNotifications.getPrimary().setRecurring(EmailNotifications.get().getPrimary().isRecurring());
        mEmailNotifications.getSecondary().setRecurring(EmailNotifications.get().getSecondary().isRecurring());

        //Save the new email notification settings.
        mSystemActivityDialog.showSaving(false);
        // The saving indicator is shown just before this; the request is only made while the
        // fragment is attached, because it needs the activity as context.
        if (getActivity() != null)
            EmailNotifications.get().changeEmailNotifications(getActivity(), mEmailNotifications);
    }

    /**
     * Handles a secondary switch toggled by the user.
     */
    private void changeSecondaryEmailNotifications()
    {
        //Check for the secondary email address.
        if (EmailNotifications.get().getSecondary().getEmail() == null ||
            EmailNotifications.get().getSecondary().getEmail().isEmpty()) {
            // With no secondary address, the user's toggle is undone (turnOff sets the flag, so no
            // save is sent) and explainSecondaryEmail then shows the add-address dialog, because
            // it sees the same empty address.
            turnOffSecondaryEmailSwitches();
            explainSecondaryEmail();
        } else {
            changeEmailNotifications();
        }
    }

    /**
     * After a successful save, the rows are rebound from whatever the singleton now holds, so the
     * switches show the stored state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedEmailNotificationsMessage(EmailNotifications.ChangedEmailNotificationsMessage message)
    {
        mSystemActivityDialog.hide();
        updateUI();
    }

    /**
     * On failure the rows are rebound from the singleton's values before the error dialog is
     * shown; the dialog is built once and reused for later failures.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToChangeEmailNotificationsMessage(EmailNotifications.FailedToChangeEmailNotificationsMessage message)
    {
        mSystemActivityDialog.hide();
        updateUI();

        if (mErrorChangingEmailNotificationsDialog == null) {
            //Show an error message.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.dialog_label_error));
            builder.setMessage(getString(R.string.error_changing_email_notifications));
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorChangingEmailNotificationsDialog = builder.create();
        }

        mErrorChangingEmailNotificationsDialog.show();
    }

    /**
     * The flag keeps the listeners from saving or re-prompting while the switches are cleared.
     * Null checks allow calls before the switch row exists. The flag is reset to false at the end,
     * so callers that set it themselves cannot rely on it staying true after this call.
     */
    private void turnOffSecondaryEmailSwitches()
    {
        mSystemUpdatingSwitches = true;

        if (mWhatsNewSecondarySwitch != null)
            mWhatsNewSecondarySwitch.setChecked(false);

        if (mNewFeaturesSecondarySwitch != null)
            mNewFeaturesSecondarySwitch.setChecked(false);

        if (mSpecialNewsSecondarySwitch != null)
            mSpecialNewsSecondarySwitch.setChecked(false);

        if (mDrawingWinnersSecondarySwitch != null)
            mDrawingWinnersSecondarySwitch.setChecked(false);

        if (mMemberInquiriesSecondarySwitch != null)
            mMemberInquiriesSecondarySwitch.setChecked(false);

        if (mRecordTripsSecondarySwitch != null)
            mRecordTripsSecondarySwitch.setChecked(false);

        if (mRacesSecondarySwitch != null)
            mRacesSecondarySwitch.setChecked(false);

        if (mAutoRecordSecondarySwitch != null)
           mAutoRecordSecondarySwitch.setChecked(false);

        mSystemUpdatingSwitches = false;
    }

    /**
     * Shows the shared explain dialog with the primary address formatted into the message.
     */
    private void explainPrimaryEmail()
    {
        explainEmail(getString(R.string.profile_label_email),
                     getString(R.string.email_explanation_primary_email,
                               EmailNotifications.get().getPrimary().getEmail()));
    }

    /**
     * An empty or null secondary address leads to the add-address dialog instead of an
     * explanation, so tapping the secondary header, or toggling a secondary switch, prompts the
     * user to add one.
     */
    private void explainSecondaryEmail()
    {
        if (EmailNotifications.get().getSecondary().getEmail() == null ||
            EmailNotifications.get().getSecondary().getEmail().isEmpty())
            addSecondaryEmail();
        else
            explainEmail(getString(R.string.profile_label_alternate_email),
                         getString(R.string.email_explanation_secondary_email,
                                   EmailNotifications.get().getSecondary().getEmail()));
    }

    /**
     * One dialog serves both address headers: its buttons (edit contact info, OK) are fixed when
     * it is first built, and only its title and message are replaced before each show.
     */
    private void explainEmail(String title, String message)
    {
        //If the explain email dialog hasn't been created then create it.
        if (mExplainEmailDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setNegativeButton(getString(R.string.button_edit_contact_info),
                                      new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialogInterface, int i) {
                                              showContactInfo();
                                          }
                                      });
            builder.setPositiveButton(android.R.string.ok, null);
            mExplainEmailDialog = builder.create();
        }

        mExplainEmailDialog.setTitle(title);
        mExplainEmailDialog.setMessage(message);
        mExplainEmailDialog.show();
    }

    /**
     * Kept separate from mExplainEmailDialog because notification type explanations have only an
     * OK button and no edit contact info action.
     */
    private void explainEmailType(String title, String message)
    {
        //If the explain email type dialog hasn't been created then create it.
        if (mExplainEmailTypeDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(android.R.string.ok, null);
            mExplainEmailTypeDialog = builder.create();
        }

        mExplainEmailTypeDialog.setTitle(title);
        mExplainEmailTypeDialog.setMessage(message);
        mExplainEmailTypeDialog.show();
    }

    /**
     * The positive button goes to contact info, where the address can be added; cancel just closes
     * the dialog.
     */
    private void addSecondaryEmail()
    {
        //If the add secondary email dialog hasn't been created then create it.
        if (mAddSecondaryEmailDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.alert_message_add_secondary_email));
            builder.setTitle(getString(R.string.profile_label_alternate_email));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(getString(R.string.button_add_secondary_email), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showContactInfo();
                }
            });
            mAddSecondaryEmailDialog = builder.create();
        }

        mAddSecondaryEmailDialog.show();
    }

    private void setTitle()
    {
        // Repeats the updateMeFragment check so the title is only set in the same situation
        // onResume handles.
        if (updateMeFragment() && getActivity() != null)
            getActivity().setTitle(getString(R.string.title_emails));
    }

    /**
     * This method makes sure the entire list is in an updated state.
     */
    private void updateUI()
    {
        // The progress state is set before the adapter, so the empty-list text and spinner match
        // the same singleton state the rows are bound from.
        updateProgressBar();
        updateAdapter();
    }

    /**
     * This is the progress bar display when the list is being refreshed.
     */
    private void updateProgressBar()
    {
        // Four outcomes: fetch running gives spinner on and blank text; done with an updated date
        // gives blank text, since the rows show the data; no date but a fetch error gives the
        // error text; neither gives the please wait text.
        if (EmailNotifications.get().isGettingEmailNotifications()) {
            //Clear the empty list text and display the refresh progress bar.
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.VISIBLE);
        } else {
            //Hide the refresh progress bar.
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            //Determine what to display for empty messages.
            if (EmailNotifications.get().getUpdatedDate() != null)
                mEmptyListTextView.setText("");
            else if (EmailNotifications.get().getErrorFetchingEmailNotifications() != null)
                //Show an error message in the empty list view.
                mEmptyListTextView.setText(getString(R.string.error_getting_email_notifications));
            else
                //Show a please wait message.
                mEmptyListTextView.setText(getString(R.string.alert_message_please_wait));
        }
    }

    /**
     * Skipped when the fragment is not attached, since building rows uses getActivity and
     * getString. During an animation the refresh is deferred through mRefreshAdapter. Otherwise
     * the adapter is set on the recycler each time instead of using change notifications, so every
     * row is bound again from the singleton.
     */
    private void updateAdapter()
    {
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;

                if (mAdapter == null)
                    mAdapter = new EmailAdapter(mListItems);
                else
                    mAdapter.setListItems(mListItems);

                mRecyclerView.setAdapter(mAdapter);
            } else {
                //Wait and update the UI after the fragment finishes animating.
                mRefreshAdapter = true;
            }
        }
    }

    private void showContactInfo()
    {
        // The back stack is cleared before switching tabs, so going back does not return to this
        // screen. The host is cast to BottomNavActivity, and the tab change is made only while the
        // fragment is still attached.
        BottomNavActivity activity = (BottomNavActivity)getActivity();

        //Remove all fragments from the back stack.
        clearBackStack();

        //Show the contact info.
        MeFragment updatedFragment = MeFragment.newInstance(null, 0, 0, true, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false);

        if (activity != null)
            activity.changeBottomNavFragment(updatedFragment);
    }

    private void showTripProfiles()
    {
        // Same pattern as showContactInfo, but it switches the bottom navigation to a
        // TripsFragment. It is reached from the link in the footer text.
        BottomNavActivity activity = (BottomNavActivity)getActivity();

        //Remove all fragments from the back stack.
        clearBackStack();

        //Show the trip profiles.
        TripsFragment tripsFragment =
            TripsFragment.newInstance(false, false,
                                      false, false, false, false, false,
                                      false, false, true, false, false,
                                      false, false, -1, -1, null,
                                      null, null, null, -1);

        if (activity != null)
            activity.changeBottomNavFragment(tripsFragment);
    }

    /**
     * Maps each entry of the shared row list to one of two cached holders; there are no change
     * notifications, and updateAdapter sets the adapter again instead.
     */
    private class EmailAdapter extends RecyclerView.Adapter<EmailHolder>
    {
        private List<Integer> mListItems;

        private EmailAdapter(List<Integer> listItems)
        {
            mListItems = listItems;
        }

        @NonNull
        @Override
        public EmailHolder onCreateViewHolder(@NonNull final ViewGroup parent,
                                                  final int viewType)
        {
            EmailHolder emailHolder;

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            if (viewType == RECYCLER_VIEW_TYPE_FOOTER) {
                if (mFooterView == null)
                    mFooterView = new FooterViewHolder(layoutInflater, parent);

                emailHolder = mFooterView;
            } else {
                if (mEmailsView == null)
                    mEmailsView = new EmailsViewHolder(layoutInflater, parent,
                                                       LIST_ITEM_EMAILS);

                emailHolder = mEmailsView;
            }

            return emailHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull final EmailHolder emailHolder,
                                     final int position)
        {
            // The cast matches because getItemViewType and onCreateViewHolder pair each list item
            // with its holder class; an unknown value binds nothing.
            int listItem = mListItems.get(position);

            switch (listItem) {
                case LIST_ITEM_EMAILS:
                    ((EmailsViewHolder)emailHolder).bind(listItem);
                    break;

                case LIST_ITEM_FOOTER:
                    ((FooterViewHolder)emailHolder).bind(listItem);
                    break;
            }
        }

        @Override
        public int getItemCount()
        {
            return (mListItems.size());
        }

        @Override
        public int getItemViewType(int position)
        {
            // Unknown values return -1, which onCreateViewHolder handles as the emails type.
            int listItem = mListItems.get(position);

            switch (listItem) {
                case LIST_ITEM_EMAILS:
                    return RECYCLER_VIEW_TYPE_EMAILS;

                case LIST_ITEM_FOOTER:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }

            return -1;
        }

        /**
         * Only swaps the reference and notifies nothing; updateAdapter sets the adapter on the
         * recycler right after, which makes the change visible.
         */
        public void setListItems(List<Integer> listItems)
        {
            mListItems = listItems;
        }
    }

    /**
     * Common base: inflates the given layout into the item view and tags that view with its list
     * item value when bound.
     */
    private abstract static class EmailHolder
        extends RecyclerView.ViewHolder
    {
        private EmailHolder(LayoutInflater layoutInflater, ViewGroup parent, int layoutResourceId)
        {
            super(layoutInflater.inflate(layoutResourceId, parent, false));
        }

        private void bind(int listItem)
        {
            itemView.setTag(listItem);
        }
    }

    private class EmailsViewHolder
        extends EmailHolder
    {
        /**
         * All wiring is done once here, because the holder is cached and reused for every bind.
         * The adapter always passes LIST_ITEM_EMAILS, so the block below runs each time a holder
         * is created.
         */
        private EmailsViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int listItem)
        {
            super(layoutInflater, parent, R.layout.fragment_emails);

            if (listItem == LIST_ITEM_EMAILS) {
                // These assignments point the fragment's switch fields at this row's views, which
                // is how changeEmailNotifications and turnOffSecondaryEmailSwitches reach them.
                mWhatsNewPrimarySwitch = itemView.findViewById(R.id.emails_whats_new_primary_switch);
                mNewFeaturesPrimarySwitch = itemView.findViewById(R.id.emails_new_features_primary_switch);
                mSpecialNewsPrimarySwitch = itemView.findViewById(R.id.emails_special_news_primary_switch);
                mDrawingWinnersPrimarySwitch = itemView.findViewById(R.id.emails_drawing_winners_primary_switch);
                mMemberInquiriesPrimarySwitch = itemView.findViewById(R.id.emails_member_inquiries_primary_switch);
                mRecordTripsPrimarySwitch = itemView.findViewById(R.id.emails_recurring_trip_reminders_primary_switch);
                mRacesPrimarySwitch = itemView.findViewById(R.id.emails_races_primary_switch);
                mAutoRecordPrimarySwitch = itemView.findViewById(R.id.emails_auto_record_primary_switch);

                mWhatsNewSecondarySwitch = itemView.findViewById(R.id.emails_whats_new_secondary_switch);
                mNewFeaturesSecondarySwitch = itemView.findViewById(R.id.emails_new_features_secondary_switch);
                mSpecialNewsSecondarySwitch = itemView.findViewById(R.id.emails_special_news_secondary_switch);
                mDrawingWinnersSecondarySwitch = itemView.findViewById(R.id.emails_drawing_winners_secondary_switch);
                mMemberInquiriesSecondarySwitch = itemView.findViewById(R.id.emails_member_inquiries_secondary_switch);
                mRecordTripsSecondarySwitch = itemView.findViewById(R.id.emails_recurring_trip_reminders_secondary_switch);
                mRacesSecondarySwitch = itemView.findViewById(R.id.emails_races_secondary_switch);
                mAutoRecordSecondarySwitch = itemView.findViewById(R.id.emails_auto_record_secondary_switch);

                // Listeners are attached before any bind, so the bind code must raise
                // mSystemUpdatingSwitches around its setChecked calls to keep them from saving.
                mWhatsNewPrimarySwitch.setOnCheckedChangeListener(primarySwitchCheckChangedListener);
                mNewFeaturesPrimarySwitch.setOnCheckedChangeListener(primarySwitchCheckChangedListener);
                mSpecialNewsPrimarySwitch.setOnCheckedChangeListener(primarySwitchCheckChangedListener);
                mDrawingWinnersPrimarySwitch.setOnCheckedChangeListener(primarySwitchCheckChangedListener);
                mMemberInquiriesPrimarySwitch.setOnCheckedChangeListener(primarySwitchCheckChangedListener);
                mRecordTripsPrimarySwitch.setOnCheckedChangeListener(primarySwitchCheckChangedListener);
                mRacesPrimarySwitch.setOnCheckedChangeListener(primarySwitchCheckChangedListener);
                mAutoRecordPrimarySwitch.setOnCheckedChangeListener(primarySwitchCheckChangedListener);

                mWhatsNewSecondarySwitch.setOnCheckedChangeListener(secondarySwitchCheckChangedListener);
                mNewFeaturesSecondarySwitch.setOnCheckedChangeListener(secondarySwitchCheckChangedListener);
                mSpecialNewsSecondarySwitch.setOnCheckedChangeListener(secondarySwitchCheckChangedListener);
                mDrawingWinnersSecondarySwitch.setOnCheckedChangeListener(secondarySwitchCheckChangedListener);
                mMemberInquiriesSecondarySwitch.setOnCheckedChangeListener(secondarySwitchCheckChangedListener);
                mRecordTripsSecondarySwitch.setOnCheckedChangeListener(secondarySwitchCheckChangedListener);
                mRacesSecondarySwitch.setOnCheckedChangeListener(secondarySwitchCheckChangedListener);
                mAutoRecordSecondarySwitch.setOnCheckedChangeListener(secondarySwitchCheckChangedListener);

                //Make auto recording visible when testing or if trip tracking is activated.
                TextView autoRecordTextView = itemView.findViewById(R.id.emails_auto_record);
                // The auto record row and both of its switches are visible when the branding has
                // trip tracking or the user is a beta tester; otherwise all three are GONE. Hidden
                // switches are still read and sent by changeEmailNotifications.
                if (Branding.get(getActivity()).isTripTracking() ||
                    User.get(getActivity()).isBetaTester()) {
                    autoRecordTextView.setVisibility(View.VISIBLE);
                    mAutoRecordPrimarySwitch.setVisibility(View.VISIBLE);
                    mAutoRecordSecondarySwitch.setVisibility(View.VISIBLE);
                    autoRecordTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            TextView textView = (TextView) view;
                            explainEmailType(textView.getText().toString(),
                                             getString(R.string.email_explanation_auto_record));
                        }
                    });
                } else { //Hide the auto record switches.
                    autoRecordTextView.setVisibility(View.GONE);
                    mAutoRecordPrimarySwitch.setVisibility(View.GONE);
                    mAutoRecordSecondarySwitch.setVisibility(View.GONE);
                }

                // Tapping an address header explains that address, or for a missing secondary
                // address offers to add one.
                TextView primaryEmailTextView = itemView.findViewById(R.id.emails_primary_header_text_view);
                primaryEmailTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        explainPrimaryEmail();
                    }
                });

                TextView secondaryEmailTextView = itemView.findViewById(R.id.emails_secondary_header_text_view);
                secondaryEmailTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        explainSecondaryEmail();
                    }
                });

                // Each notification type header opens the explain-type dialog, titled with the
                // header's own displayed text and with the message for that type.
                TextView whatsNewHeaderTextView = itemView.findViewById(R.id.emails_whats_new_header_text_view);
                whatsNewHeaderTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView textView = (TextView) view;
                        explainEmailType(textView.getText().toString(),
                                                     getString(R.string.email_explanation_whats_new));
                    }
                });

                TextView newFeaturesHeaderTextView = itemView.findViewById(R.id.emails_new_features_header_text_view);
                newFeaturesHeaderTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView textView = (TextView) view;
                        explainEmailType(textView.getText().toString(),
                                                     getString(R.string.email_explanation_new_features));
                    }
                });

                TextView specialNewsHeaderTextView = itemView.findViewById(R.id.emails_special_news_header_text_view);
                specialNewsHeaderTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView textView = (TextView) view;
                        explainEmailType(textView.getText().toString(),
                                                     getString(R.string.email_explanation_special_news));
                    }
                });

                TextView drawingWinnersHeaderTextView = itemView.findViewById(R.id.emails_drawing_winners_header_text_view);
                drawingWinnersHeaderTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView textView = (TextView) view;
                        explainEmailType(textView.getText().toString(),
                                                     getString(R.string.email_explanation_drawing_winners));
                    }
                });

                TextView memberInquiriesHeaderTextView = itemView.findViewById(R.id.emails_member_inquiries_header_text_view);
                memberInquiriesHeaderTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView textView = (TextView) view;
                        explainEmailType(textView.getText().toString(),
                                                     getString(R.string.email_explanation_member_inquiries));
                    }
                });

                TextView recurringTripRemindersHeaderTextView = itemView.findViewById(R.id.emails_recurring_trip_reminders_header_text_view);
                recurringTripRemindersHeaderTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView textView = (TextView) view;
                        explainEmailType(textView.getText().toString(),
                                                     getString(R.string.email_explanation_recurring_trip_reminders));
                    }
                });

                TextView racesHeaderTextView = itemView.findViewById(R.id.emails_races_header_text_view);
                racesHeaderTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView textView = (TextView) view;
                        explainEmailType(textView.getText().toString(),
                                                     getString(R.string.email_explanation_races));
                    }
                });
            }
        }

        /**
         * Sets the switches from the singleton with the flag raised so no save is triggered. When
         * no updated date exists yet, nothing is set and the switches keep their previous state. A
         * null or empty address turns that address's switches off.
         */
        private void bind(int listItem)
        {
            super.bind(listItem);

            if (listItem == LIST_ITEM_EMAILS) {
                mSystemUpdatingSwitches = true;
                if (EmailNotifications.get().getUpdatedDate() != null) {
                    //Update the switch data for the primary email address.
                    if (EmailNotifications.get().getPrimary().getEmail() != null &&
                        !EmailNotifications.get().getPrimary().getEmail().isEmpty()) {
                        mWhatsNewPrimarySwitch.setChecked(EmailNotifications.get()
                                              .getPrimary().isWhatsNew());
                        mNewFeaturesPrimarySwitch.setChecked(EmailNotifications.get()
                                                              .getPrimary().isFeatures());
                        mSpecialNewsPrimarySwitch.setChecked(EmailNotifications.get()
                                                              .getPrimary().isSpecial());
                        mDrawingWinnersPrimarySwitch.setChecked(EmailNotifications.get()
                                                              .getPrimary().isDrawing());
                        mMemberInquiriesPrimarySwitch.setChecked(EmailNotifications.get()
                                                              .getPrimary().isMember());
                        mRecordTripsPrimarySwitch.setChecked(EmailNotifications.get()
                                                              .getPrimary().isRecord());
                        mRacesPrimarySwitch.setChecked(EmailNotifications.get()
                                                              .getPrimary().isRaces());
                        mAutoRecordPrimarySwitch.setChecked(EmailNotifications.get()
                                                              .getPrimary().isAutoRecord());
                    } else { //Turn off switches for no email.
                        mWhatsNewPrimarySwitch.setChecked(false);
                        mNewFeaturesPrimarySwitch.setChecked(false);
                        mSpecialNewsPrimarySwitch.setChecked(false);
                        mDrawingWinnersPrimarySwitch.setChecked(false);
                        mMemberInquiriesPrimarySwitch.setChecked(false);
                        mRecordTripsPrimarySwitch.setChecked(false);
                        mRacesPrimarySwitch.setChecked(false);
                        mAutoRecordPrimarySwitch.setChecked(false);
                    }

                    //Update the switch data for the secondary email address.
                    if (EmailNotifications.get().getSecondary().getEmail() != null &&
                        !EmailNotifications.get().getSecondary().getEmail().isEmpty()) {
                        mWhatsNewSecondarySwitch.setChecked(EmailNotifications.get()
                                                                .getSecondary().isWhatsNew());
                        mNewFeaturesSecondarySwitch.setChecked(EmailNotifications.get()
                                                                .getSecondary().isFeatures());
                        mSpecialNewsSecondarySwitch.setChecked(EmailNotifications.get()
                                                                .getSecondary().isSpecial());
                        mDrawingWinnersSecondarySwitch.setChecked(EmailNotifications.get()
                                                                .getSecondary().isDrawing());
                        mMemberInquiriesSecondarySwitch.setChecked(EmailNotifications.get()
                                                                .getSecondary().isMember());
                        mRecordTripsSecondarySwitch.setChecked(EmailNotifications.get()
                                                                .getSecondary().isRecord());
                        mRacesSecondarySwitch.setChecked(EmailNotifications.get()
                                                                .getSecondary().isRaces());
                        mAutoRecordSecondarySwitch.setChecked(EmailNotifications.get()
                                                                .getSecondary().isAutoRecord());
                    } else { //Turn off switches for no email.
                        // Clears the secondary switches; this call lowers the flag early, but
                        // nothing after it sets a switch before the flag is lowered again below.
                        turnOffSecondaryEmailSwitches();
                    }
                }

                // Lowered at the end so that user toggles after binding are saved again.
                mSystemUpdatingSwitches = false;
            }
        }
    }

    /**
     * Footer row with larger, recolored text that holds the recurring trip message and its link.
     */
    private class FooterViewHolder
        extends EmailHolder
    {
        private final TextView mTextView;

        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent)
        {
            super(layoutInflater, parent, R.layout.fragment_list_footer);
            itemView.setClickable(false);

            mTextView = itemView.findViewById(R.id.fragment_list_footer_text_view);

            //Enlarge the footer text.
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // The line height is 1.3 times the normal height with no extra spacing; the color is
            // set only while the fragment is attached, because the color resource is read through
            // the activity.
            mTextView.setLineSpacing(0, 1.3f);

            //Change the color of the footer text.
            if (getActivity() != null)
                mTextView.setTextColor(getActivity().getColor(R.color.email_tablet_footer));

            //Enable clickable spans.
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        /**
         * When the recurring count is above zero, formats the message around the profiles string
         * and makes that substring a link to trip profiles. Example: a message "See Trip Profiles"
         * with profiles string "Trip Profiles" gives start 4 and end 17. The formatted message
         * must contain the profiles string, since indexOf returns -1 otherwise. A count of zero or
         * less gives blank text.
         */
        private void bind(int listItem)
        {
            super.bind(listItem);

            if (EmailNotifications.get().getRecurringTripCount() > 0) {
                final String profilesString = getString(R.string.me_life_time_trip_profiles);
                String messageString = getString(R.string.email_recurring_trip_message,
                                                 profilesString);
                SpannableString spannableString =
                    new SpannableString(messageString);
                int startIndex =
                    messageString.indexOf(profilesString);
                int endIndex =
                    startIndex + profilesString.length();
                // The link calls the base span's onClick first, then showTripProfiles; it responds
                // to taps because the LinkMovementMethod set in the constructor passes them to the
                // span.
                BaseClickableSpan clickableSpan = new BaseClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        super.onClick(view);
                        showTripProfiles();
                    }
                };

                spannableString.setSpan(clickableSpan, startIndex,
                                        endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mTextView.setText(spannableString);
            } else
                mTextView.setText("");
        }
    }
}
