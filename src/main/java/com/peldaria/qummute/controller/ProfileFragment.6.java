package com.peldaria.qummute.controller;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.ContactInfo;
import com.peldaria.qummute.model.EmailVerify;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.Organizations;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Profile screen controller. Saving runs as a chain: affected trip profiles, then the organization
 * warning, then email verification for the organization, then saveProfile. Each step can stop the
 * chain through a dialog.
 */
public class ProfileFragment extends BaseFragment {
    private AlertDialog mAddEmailDialog;
    private EditText mAddEmailEditText;
    private int mCommuter;
    /**
     * The dialog most recently shown. The email dialog handlers dismiss through this field.
     */
    private AlertDialog mCurrentAlertDialog;
    private Organizations mDuplicateOrgs;
    private String mEnteredSecondaryEmail;
    /**
     * True only while a duplicate-organization lookup started here is pending.
     */
    private boolean mGettingDuplicateOrgs;
    private Location mHome;
    private Organization mOrganization;
    private RecyclerView mRecyclerView;
    private SystemActivityDialog mSystemActivityDialog;
    private AlertDialog mTripProfilesDialog;
    private AlertDialog mWarnIfNoOrgDialog;

    //Go to the list item
    private void gotoOrgError() {
        // The target row may be off screen. If it is not completely visible, a listener is
        // attached first and the scroll starts afterwards, so the listener sees the idle state at
        // the end of this scroll.
        final int position = positionForListItem(14);
        //Open the error dialog when the list item is completely visible
        if (positionCompletelyVisible(position)) {
            showOrgError();
        } else {
            //Need to scroll down manually, then open the dialog when we've scrolled
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    //When our scrolling stops, check for the listitem
                    boolean stateIdle = newState == RecyclerView.SCROLL_STATE_IDLE;
                    // The listener is removed only once the row is completely visible, so a scroll
                    // that ends with the row partly shown keeps it waiting for later idle states.
                    // A negative position never opens the dialog.
                    if (position >= 0 && stateIdle) {
                        if (positionCompletelyVisible(position)) {
                            //We are complete, open the dialog and stop listening to the scroller
                            mRecyclerView.removeOnScrollListener(this);
                            showOrgError();
                        }
                    }
                }
            });
            // This starts the scroll that the listener above waits on.
            mRecyclerView.smoothScrollToPosition(position);
        }
    }

    private void gotoOrgAddressError() {
        final int position = positionForListItem(19);
        //Open the error dialog when the list item is completely visible
        if (positionCompletelyVisible(position)) {
            showOrgAddressError();
        } else {
            //Need to scroll down manually, then open the dialog when we've scrolled
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    //When our scrolling stops, check for the listitem
                    boolean stateIdle = newState == RecyclerView.SCROLL_STATE_IDLE;
                    if (position >= 0 && stateIdle) {
                        if (positionCompletelyVisible(position)) {
                            //We are complete, open the dialog and stop listening to the scroller
                            mRecyclerView.removeOnScrollListener(this);
                            showOrgAddressError();
                        }
                    }
                }
            });
            mRecyclerView.smoothScrollToPosition(position);
        }
    }

    private void gotoOrgSubgroupError() {
        final int position = positionForListItem(16);
        //Open the error dialog when the list item is completely visible
        if (positionCompletelyVisible(position)) {
            showOrgSubgroupError();
        } else {
            //Need to scroll down manually, then open the dialog when we've scrolled
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    //When our scrolling stops, check for the listitem
                    boolean stateIdle = newState == RecyclerView.SCROLL_STATE_IDLE;
                    if (position >= 0 && stateIdle) {
                        if (positionCompletelyVisible(position)) {
                            //We are complete, open the dialog and stop listening to the scroller
                            mRecyclerView.removeOnScrollListener(this);
                            showOrgSubgroupError();
                        }
                    }
                }
            });
            mRecyclerView.smoothScrollToPosition(position);
        }
    }

    private void gotoOrgAffiliationError() {
        final int position = positionForListItem(17);
        //Open the error dialog when the list item is completely visible
        if (positionCompletelyVisible(position)) {
            showOrgAffiliationError();
        } else {
            //Need to scroll down manually, then open the dialog when we've scrolled
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    //When our scrolling stops, check for the listitem
                    boolean stateIdle = newState == RecyclerView.SCROLL_STATE_IDLE;
                    if (position >= 0 && stateIdle) {
                        if (positionCompletelyVisible(position)) {
                            //We are complete, open the dialog and stop listening to the scroller
                            mRecyclerView.removeOnScrollListener(this);
                            showOrgAffiliationError();
                        }
                    }
                }
            });
            mRecyclerView.smoothScrollToPosition(position);
        }
    }

    //Handle the result of the duplicate organization lookup
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotOrganizationsMessage(Organizations.GotOrganizationsMessage message) {
        // Only a lookup this fragment started is handled. The flag is cleared before branching, so
        // a second organizations message for the same lookup is ignored.
        if (mGettingDuplicateOrgs) {
            mGettingDuplicateOrgs = false;
            // An error or an empty result means no duplicate was found, so the normal location
            // flow continues.
            if (mDuplicateOrgs.getErrorGettingOrganizations() != null || mDuplicateOrgs.getOrganizations().isEmpty()) {
                checkExistingOrgLocationsDownloaded();
            } else {
                mSystemActivityDialog.hide();
                //We have some -- check if we need to select the duplicate organization or just its location
                if (mDuplicateOrgs.getOrganizations().size() == 1) {
                    Organization duplicateOrganization = (Organization) mDuplicateOrgs.getOrganizations().get(0);
                    //Check if the organization name is the same
                    if (mOrganization.getName() != null && duplicateOrganization.getName() != null && mOrganization.getName().equalsIgnoreCase(duplicateOrganization.getName())) {
                        //Check if the organization website is the same
                        if (mOrganization.getWebsite() != null && duplicateOrganization.getWebsite() != null && FormCheck.removeHTTPFromUrlString(mOrganization.getWebsite()).equalsIgnoreCase(FormCheck.removeHTTPFromUrlString(duplicateOrganization.getWebsite()))) {
                            //Looks like a duplicate, so just choose the location
                            useDuplicateOrg(duplicateOrganization);
                            // The matching existing organization is adopted, so only its location
                            // is left to choose.
                            selectOrgLocation();
                        } else {
                            //The website does not match
                            selectDuplicateOrganization();
                        }
                    } else {
                        //The requested organization does not match
                        selectDuplicateOrganization();
                    }
                } else {
                    //We have more than one organization
                    selectDuplicateOrganization();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetOrganizationsMessage(Organizations.FailedToGetOrganizationsMessage message) {
        // The message is dropped: a failed lookup runs the same handler, which reads only
        // mDuplicateOrgs, so it relies on that object holding an error or an empty list and goes
        // on to checkExistingOrgLocationsDownloaded.
        onGotOrganizationsMessage(null);
    }

    /**
     * Before saving, collects the trip profiles tied to the saved home and the saved organization
     * location, but only for the addresses that changed. It lists them in a dialog whose Save
     * continues the save chain and whose Cancel stops it. With no change or no affected profiles
     * it continues straight on.
     */
    private void checkForAffectedTripProfiles() {
        boolean homeChanged = homeLocationChanged();
        boolean organizationLocationChanged = orgLocationChanged();
        if (homeChanged || organizationLocationChanged) {
            List<String> tripProfiles = new ArrayList<>();
            //Get existing home trip profiles if that changes
            if (homeChanged && User.get(getActivity()).getHome() != null && User.get(getActivity()).getHome().getTripProfiles() != null && !User.get(getActivity()).getHome().getTripProfiles().isEmpty()) {
                // Names are de-duplicated, keeping first-seen order. A profile linked to both home
                // and organization is listed once.
                homeProfileLoop: for (String tripProfile : User.get(getActivity()).getHome().getTripProfiles()) {
                    for (String existingTripProfile : tripProfiles) {
                        if (tripProfile.equals(existingTripProfile)) {
                            continue homeProfileLoop;
                        }
                    }
                    tripProfiles.add(tripProfile);
                }
            }
            //Get existing organization location trip profiles if that changes
            if (organizationLocationChanged && User.get(getActivity()).getOrganization() != null && User.get(getActivity()).getOrganization().getSelectedLocation() != null && User.get(getActivity()).getOrganization().getSelectedLocation().getTripProfiles() != null && !User.get(getActivity()).getOrganization().getSelectedLocation().getTripProfiles().isEmpty()) {
                originalOrgProfileLoop: for (String tripProfile : User.get(getActivity()).getOrganization().getSelectedLocation().getTripProfiles()) {
                    for (String existingTripProfile : tripProfiles) {
                        if (tripProfile.equals(existingTripProfile)) {
                            continue originalOrgProfileLoop;
                        }
                    }
                    tripProfiles.add(tripProfile);
                }
            }
            //Display an alert if we have trip profiles that will need to be updated
            if (!tripProfiles.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                //Explain which addresses need to be reviewed if they've changed
                if (homeChanged && organizationLocationChanged) {
                    if (tripProfiles.size() == 1) {
                        builder.append(getString(R.string.profile_affected_tripprofiles_home_original_org_singular));
                    } else {
                        builder.append(getString(R.string.profile_affected_tripprofiles_home_original_org_plural));
                    }
                } else if (homeChanged) {
                    if (tripProfiles.size() == 1) {
                        builder.append(getString(R.string.profile_affected_tripprofiles_home_singular));
                    } else {
                        builder.append(getString(R.string.profile_affected_tripprofiles_home_plural));
                    }
                } else {
                    if (tripProfiles.size() == 1) {
                        builder.append(getString(R.string.profile_affected_tripprofiles_original_org_singular));
                    } else {
                        builder.append(getString(R.string.profile_affected_tripprofiles_original_org_plural));
                    }
                }
                //Final preparations, show the dialog
                builder.append("\n\n");
                final List<String> dialogTripProfiles = new ArrayList<>();
                for (int i = 0; i < tripProfiles.size(); i++) {
                    String tripProfileName = tripProfiles.get(i);
                    // Fewer than three profiles are all listed. From three up, the first two are
                    // listed, then one "more" line and the loop stops. For example, 5 profiles
                    // give two names plus "3 more" (5 - 2), and exactly 3 gives two names plus the
                    // singular "1 more".
                    if (tripProfiles.size() < 3) {
                        //List all trips
                        dialogTripProfiles.add(tripProfileName);
                        builder.append("• ");
                        builder.append(tripProfileName);
                        builder.append("\n");
                    } else {
                        //Display only the first two trips
                        if (i < 2) {
                            dialogTripProfiles.add(tripProfileName);
                            builder.append("• ");
                            builder.append(tripProfileName);
                            builder.append("\n");
                        } else {
                            //We've already added the first 2, now add the "x more" string
                            int moreItems = tripProfiles.size() - 2;
                            String moreString;
                            if (moreItems == 1) {
                                moreString = getString(R.string.profile_show_x_more_arrows_singular, String.valueOf(moreItems));
                            } else {
                                moreString = getString(R.string.profile_show_x_more_arrows_plural, String.valueOf(moreItems));
                            }
                            dialogTripProfiles.add(moreString);
                            builder.append("• ");
                            builder.append(moreString);
                            builder.append("\n");
                            break;
                        }
                    }
                }
                SpannableString message = new SpannableString(builder);
                for (String dialogTripProfile : dialogTripProfiles) {
                    // indexOf returns the first occurrence, so each link covers the first place
                    // its text appears in the whole message, header included.
                    int startIndex = builder.indexOf(dialogTripProfile);
                    int endIndex = startIndex + dialogTripProfile.length();
                    message.setSpan(new BaseClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            // Each link closes the dialog, clears the back stack and opens the
                            // trips tab, so the pending save is abandoned.
                            closeDialog(mTripProfilesDialog);
                            BottomNavActivity activity = (BottomNavActivity)getActivity();
                            clearBackStack();
                            TripsFragment tripsFragment = TripsFragment.newInstance(false, false, false,
                                    false, false, false, false, false, false,
                                    true, false, false, false, false,
                                    -1, -1, null, null, null, null, -1);
                            if (activity != null) {
                                activity.changeBottomNavFragment(tripsFragment);
                            }
                        }
                    }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The header text makes the message non-empty here. Without an activity the dialog
                // is skipped and saving continues.
                if (message.length() > 0 && getActivity() != null) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    @SuppressLint("InflateParams") View alertDialogView = getActivity().getLayoutInflater().inflate(R.layout.view_qummute_dialogtextview, mRecyclerView, false);
                    TextView alertDialogTextView = alertDialogView.findViewById(R.id.dialog_textview);
                    alertDialogTextView.setText(message);
                    // The links only receive taps when this movement method is set.
                    alertDialogTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    alertDialogBuilder.setView(alertDialogView);
                    alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
                    // Save resumes the chain at the organization check.
                    alertDialogBuilder.setPositiveButton(getString(R.string.cta_save), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            warnIfNoOrganization();
                        }
                    });
                    mTripProfilesDialog = alertDialogBuilder.create();
                    mCurrentAlertDialog = mTripProfilesDialog;
                    mCurrentAlertDialog.show();
                } else {
                    warnIfNoOrganization();
                }
            } else {
                warnIfNoOrganization();
            }
        } else {
            //No change of address
            warnIfNoOrganization();
        }
    }

    private boolean homeLocationChanged() {
        // mHome is the edited value and User holds the saved one. Both homes must be non-null, and
        // exact double equality decides.
        return (mHome.getLatitude() != User.get(getActivity()).getHome().getLatitude() || mHome.getLongitude() != User.get(getActivity()).getHome().getLongitude());
    }

    private boolean orgLocationChanged() {
        // Only a chosen organization with a positive id can count as moved. Choosing one when
        // nothing, or no location, was saved before counts as a change; clearing the organization
        // does not.
        if (mOrganization != null && mOrganization.getOrganizationId() > 0) {
            if (User.get(getActivity()).getOrganization() == null) {
                return true;
            } else {
                if (User.get(getActivity()).getOrganization().getSelectedLocation() == null) {
                    return true;
                } else {
                    // Coordinates are compared for exact equality, so any difference at all counts
                    // as a move. mOrganization must have a selected location here.
                    return (mOrganization.getSelectedLocation().getLatitude() != User.get(getActivity()).getOrganization().getSelectedLocation().getLatitude() || mOrganization.getSelectedLocation().getLongitude() != User.get(getActivity()).getOrganization().getSelectedLocation().getLongitude());
                }
            }
        }

        return false;
    }

    //If we're in commuter mode 2 and no organization has been set, warn the user; otherwise check email verification
    private void warnIfNoOrganization() {
        // Outside commuter mode 2 the organization and email checks are skipped entirely.
        if (mCommuter == 2) {
            if (mOrganization != null && mOrganization.getName() != null && !mOrganization.getName().isEmpty()) {
                checkOrgEmailVerify();
            } else {
                // The warning dialog is built once and reused. "Add organization" scrolls to the
                // organization row instead of saving; "leave blank" saves without one.
                if (mWarnIfNoOrgDialog == null) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(getString(R.string.dialog_title_warning));
                    alertDialogBuilder.setMessage(getString(R.string.profile_warn_if_no_org_message));
                    alertDialogBuilder.setPositiveButton(getString(R.string.add_organization), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            gotoListItem(13);
                        }
                    });
                    alertDialogBuilder.setNegativeButton(getString(R.string.leave_blank), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveProfile();
                        }
                    });
                    mWarnIfNoOrgDialog = alertDialogBuilder.create();
                }
                mCurrentAlertDialog = mWarnIfNoOrgDialog;
                mCurrentAlertDialog.show();
            }
        } else {
            saveProfile();
        }
    }

    private boolean validVerificationEmail(String enteredEmail) {
        // Empty input is never valid, which keeps the positive button disabled.
        if (!enteredEmail.isEmpty()) {
            //Compare each of the email verifications and see if we have a match
            for (EmailVerify emailVerify : mOrganization.getEmailVerifications()) {
                //Check if this verification applies
                if (emailVerify.getAffiliationId() <= 0 || emailVerify.getAffiliationId() == mOrganization.getSelectedAffiliation().getAffiliationId()) {
                    for (String domain : emailVerify.getPostfixes()) {
                        if (enteredEmail.endsWith(domain) && enteredEmail.length() > domain.length()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    //If applicable, check if our email addresses are verified for this organization
    private void checkOrgEmailVerify() {
        if (mOrganization != null && mOrganization.getEmailVerifications() != null && !mOrganization.getEmailVerifications().isEmpty()) {
            EmailVerify emailVerifyForOrg = null;
            //First, try to find an email verification for the user's exact organization and affiliation
            for (EmailVerify organizationEmailVerify : mOrganization.getEmailVerifications()) {
                // Only the first rule that has postfixes and applies to the selected affiliation,
                // or to every affiliation, is used. Later matching rules are never consulted.
                if (organizationEmailVerify.getPostfixes() != null && !organizationEmailVerify.getPostfixes().isEmpty() && (organizationEmailVerify.getAffiliationId() <= 0 || (mOrganization.getSelectedAffiliation() != null && mOrganization.getSelectedAffiliation().getAffiliationId() == organizationEmailVerify.getAffiliationId()))) {
                    emailVerifyForOrg = organizationEmailVerify;
                    break;
                }
            }
            //Continue only if we have an email verification and some postfixes
            if (emailVerifyForOrg != null && emailVerifyForOrg.getPostfixes() != null && !emailVerifyForOrg.getPostfixes().isEmpty()) {
                // "Entered" means the address matches one of the postfixes; "verified"
                // additionally needs the verify status check below.
                boolean primaryEmailEntered = false;
                boolean primaryEmailVerified = false;
                if (User.get(getActivity()).getPrimaryEmail() != null && !User.get(getActivity()).getPrimaryEmail().isEmpty() && User.get(getActivity()).isPrimaryEmailValid()) {
                    //Check if the primary email is verified for this organization
                    for (String postfix : emailVerifyForOrg.getPostfixes()) {
                        // This is a case-insensitive match anywhere in the address, unlike
                        // validVerificationEmail, which needs a case-sensitive match at the end.
                        // Only a verify status of 4 sets the verified flag.
                        if (User.get(getActivity()).getPrimaryEmail().toLowerCase().contains(postfix.toLowerCase())) {
                            primaryEmailEntered = true;
                            if (User.get(getActivity()).getPrimaryEmailVerify() == 4) {
                                primaryEmailVerified = true;
                            }
                        }
                    }
                }
                boolean secondaryEmailEntered = false;
                boolean secondaryEmailVerified = false;
                if (User.get(getActivity()).getSecondaryEmail() != null && !User.get(getActivity()).getSecondaryEmail().isEmpty() && User.get(getActivity()).isSecondaryEmailValid()) {
                    //Check if the secondary email is verified for this organization
                    for (String postfix : emailVerifyForOrg.getPostfixes()) {
                        if (User.get(getActivity()).getSecondaryEmail().toLowerCase().contains(postfix.toLowerCase())) {
                            secondaryEmailEntered = true;
                            if (User.get(getActivity()).getSecondaryEmailVerify() == 4) {
                                secondaryEmailVerified = true;
                            }
                        }
                    }
                }
                //Do not treat the primary and secondary separately if one is verified for this organization
                if (primaryEmailVerified) {
                    secondaryEmailEntered = false;
                    secondaryEmailVerified = false;
                } else if (secondaryEmailVerified) {
                    primaryEmailEntered = false;
                }
                if (primaryEmailEntered && !primaryEmailVerified) {
                    //The user's primary email has not been verified
                    showVerifyEmailNotice(User.get(getActivity()).getPrimaryEmail());
                } else if (secondaryEmailEntered && !secondaryEmailVerified) {
                    //The user's secondary email has not been verified
                    showVerifyEmailNotice(User.get(getActivity()).getSecondaryEmail());
                } else if (!primaryEmailEntered && !secondaryEmailEntered) {
                    //We have no primary or secondary email entered that is also valid for this organization, ask the user to enter one
                    if (mAddEmailDialog == null && getActivity() != null) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        @SuppressLint("InflateParams") View alertDialogView = getActivity().getLayoutInflater().inflate(R.layout.view_qummute_edittext, mRecyclerView, false);
                        mAddEmailEditText = alertDialogView.findViewById(R.id.dialog_edittext);
                        mAddEmailEditText.setHint(getString(R.string.email_address_cap));
                        mAddEmailEditText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                //Make sure we don't have any leading or trailing whitespace
                                String entered = s.toString();
                                // setText with the trimmed value fires afterTextChanged again, and
                                // that second pass does the validation. So validity is only ever
                                // judged on text without leading or trailing spaces.
                                if (entered.startsWith(" ") || entered.endsWith(" ")) {
                                    //If we do, trim the whitespace
                                    mAddEmailEditText.setText(mAddEmailEditText.getText().toString().trim());
                                } else {
                                    //See if the entered email is valid
                                    mAddEmailDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(validVerificationEmail(s.toString()));
                                }
                            }
                        });
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mAddEmailEditText.getLayoutParams();
                        // Margins are reduced by the EditText padding. For example, a margin of 24
                        // with padding of 4 becomes 20. The cast needs the EditText to have margin
                        // layout params.
                        layoutParams.leftMargin = (layoutParams.leftMargin - mAddEmailEditText.getPaddingLeft());
                        layoutParams.rightMargin = (layoutParams.rightMargin - mAddEmailEditText.getPaddingRight());
                        alertDialogView.setLayoutParams(layoutParams);
                        mAddEmailEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        mAddEmailEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        mAddEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                // Returning true consumes the Done action, so an invalid address
                                // leaves the dialog open. A valid one dismisses the dialog and
                                // submits.
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    if (validVerificationEmail(mAddEmailEditText.getText().toString())) {
                                        mCurrentAlertDialog.dismiss();
                                        addNewEmail();
                                        return false;
                                    }
                                }
                                return true;
                            }
                        });
                        alertDialogBuilder.setTitle(getString(R.string.profile_newemailaddress_title));
                        alertDialogBuilder.setView(alertDialogView);
                        alertDialogBuilder.setNegativeButton(getString(R.string.cta_cancel), null);
                        alertDialogBuilder.setPositiveButton(getString(R.string.profile_newemailaddress_cta), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mCurrentAlertDialog.dismiss();
                                addNewEmail();
                            }
                        });
                        mAddEmailDialog = alertDialogBuilder.create();
                    }
                    //Update the dialog message accordingly
                    StringBuilder builder = new StringBuilder();
                    builder.append(emailVerifyExplainerForOrg(mOrganization.getName(), mOrganization.getSelectedAffiliation()));
                    builder.append("\n\n");
                    // The message names the secondary address when one exists, otherwise the
                    // primary.
                    if (User.get(getActivity()).getSecondaryEmail() != null && !User.get(getActivity()).getSecondaryEmail().isEmpty()) {
                        //Replace the secondary email
                        builder.append(getString(R.string.profile_newemailaddress_message_replace_secondary, mOrganization.getName(), User.get(getActivity()).getSecondaryEmail()));
                    } else {
                        //Replace the primary email
                        builder.append(getString(R.string.profile_newemailaddress_message_replace_primary, mOrganization.getName(), User.get(getActivity()).getPrimaryEmail()));
                    }
                    mAddEmailDialog.setMessage(builder.toString());
                    mCurrentAlertDialog = mAddEmailDialog;
                    mCurrentAlertDialog.show();
                    // The button can only be fetched after show(). It starts disabled on every
                    // showing because the reused dialog keeps its EditText content until the user
                    // types.
                    mCurrentAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    // The keyboard request runs 300 ms after show() rather than straight away.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showKeyboard(mCurrentAlertDialog);
                        }
                    }, 300);
                } else {
                    //We have a verified email for this organization, continue saving
                    saveProfile();
                }
            } else {
                //No email verification, save the profile
                saveProfile();
            }
        } else {
            //No email verification, save
            saveProfile();
        }
    }

    private void showVerifyEmailNotice(String email) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.profile_verifyemail_title));
        // The organization name is passed twice, the second time upper-cased using the default
        // locale.
        alertDialogBuilder.setMessage(getString(R.string.profile_verifyemail_message, email, mOrganization.getName(), mOrganization.getName().toUpperCase(Locale.getDefault())));
        alertDialogBuilder.setNegativeButton(getString(R.string.cta_cancel), null);
        // Proceeding saves even though the address is still unverified. Cancel stops the save.
        alertDialogBuilder.setPositiveButton(getString(R.string.profile_verifyemail_cta), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveProfile();
            }
        });
        mCurrentAlertDialog = alertDialogBuilder.create();
        mCurrentAlertDialog.show();
    }

    private void addNewEmail() {
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setPrimaryEmail(User.get(getActivity()).getPrimaryEmail());
        contactInfo.setSecondaryEmail(User.get(getActivity()).getSecondaryEmail());
        contactInfo.setMailingName(User.get(getActivity()).getMailingName());
        contactInfo.setMailingAddress(User.get(getActivity()).getMailingAddress());
        contactInfo.setPhone(User.get(getActivity()).getPhone());
        contactInfo.setPhone2(User.get(getActivity()).getPhone2());
        contactInfo.setPhoneText(User.get(getActivity()).isPhoneText());
        contactInfo.setPhoneCall(User.get(getActivity()).isPhoneCall());
        contactInfo.setPhoneOnly(User.get(getActivity()).isPhoneOnly());
        // The typed address is kept in mEnteredSecondaryEmail and always goes in as the secondary
        // email. Every other contact field is copied unchanged from User.
        mEnteredSecondaryEmail = mAddEmailEditText.getText().toString();
        contactInfo.setSecondaryEmail(mEnteredSecondaryEmail);
        // The saving indicator is shown before the request starts; the result arrives later as an
        // event.
        mSystemActivityDialog.showSaving(true);
        User.get(getActivity()).changeContactInfo(getActivity(), contactInfo, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResendVerifyEmailDoneMessage(User.ResendVerifyEmailDoneMessage message) {
        // Hides the progress dialog, then tells the user the verification email was resent.
        mSystemActivityDialog.hide();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.email_verification_done_title));
        alertDialogBuilder.setMessage(getString(R.string.email_verification_done_message));
        alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
        mCurrentAlertDialog = alertDialogBuilder.create();
        mCurrentAlertDialog.show();
    }
}
