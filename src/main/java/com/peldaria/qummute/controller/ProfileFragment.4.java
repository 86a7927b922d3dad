package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.EmailVerify;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.Language;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.OrganizationAffiliation;
import com.peldaria.qummute.model.Organizations;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileFragment extends BaseFragment
{
    /**
     * Needs at least one dot-separated label before a top-level part of two or more letters. Each
     * label is 1 to 63 characters, with no hyphen at either end. An optional path starting with
     * '/' may follow. "example.org/jobs" matches, but "localhost" and anything with a scheme do
     * not.
     */
    private static final Pattern DOMAIN_WITH_PATH_PATTERN =
            Pattern.compile("^(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,}(/[-a-zA-Z0-9_./]*)?$");

    private BaseEditText mOrgWebsiteEditText;
    private Location mHome;
    private List<Language> mLanguages;
    private String mAboutMe;
    private List<Integer> mCommuteDays;
    private Organization mOrganization;
    private Organizations mDuplicateOrgs;

    private AlertDialog mCurrentAlertDialog;
    private AlertDialog mOrgLocationDialog;

    private AlertDialog mOrgWebsiteDialog;
    private BottomSheetDialog mOrgWebsiteOptionsDialog;

    private CalloutView mCalloutError;
    private SystemActivityDialog mSystemActivityDialog;

    private boolean mChangingHomeLocation;
    private boolean mChangingOrgLocation;
    private boolean mGettingDuplicateOrgs;
    private boolean mFetchingOrgDetails;
    private boolean mFetchingProfile;

    private void showOrgWebsiteOptionsDialog()
    {
        mCalloutError.hide();

        // The sheet is built once and reused; later calls only show it again.
        if (mOrgWebsiteOptionsDialog == null)
        {
            View content = getLayoutInflater().inflate(R.layout.dialog_one_or_two_line_buttons_with_icons, mRecyclerView, false);
            LinearLayout websiteButton = content.findViewById(R.id.websiteButton);
            LinearLayout changeWebsiteButton = content.findViewById(R.id.changeWebsiteButton);
            LinearLayout blankButton = content.findViewById(R.id.blankButton);
            // Only two options are offered, so the layout's third row is hidden.
            blankButton.setVisibility(View.GONE);

            websiteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mOrgWebsiteOptionsDialog.hide();
                    showOrgWebsite();
                }
            });

            changeWebsiteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mOrgWebsiteOptionsDialog.hide();
                    showOrgWebsiteDialog();
                }
            });

            TextView titleText = content.findViewById(R.id.titleText);
            TextView websiteText = content.findViewById(R.id.websiteText);
            TextView changeWebsiteText = content.findViewById(R.id.changeWebsiteText);

            ImageView websiteIcon = content.findViewById(R.id.websiteIcon);
            ImageView changeWebsiteIcon = content.findViewById(R.id.changeWebsiteIcon);

            titleText.setText(getString(R.string.organization_options));
            websiteText.setText(getString(R.string.visit_organization_website));
            changeWebsiteText.setText(getString(R.string.change_organization_website));

            int grayIconColor = ResourcesCompat.getColor(getResources(), R.color.bluish_gray, null);

            websiteIcon.setImageResource(R.drawable.ic_web);
            websiteIcon.setColorFilter(grayIconColor, PorterDuff.Mode.SRC_IN);
            changeWebsiteIcon.setImageResource(R.drawable.ic_edit);
            changeWebsiteIcon.setColorFilter(grayIconColor, PorterDuff.Mode.SRC_IN);

            if (getActivity() != null)
            {
                mOrgWebsiteOptionsDialog = new BottomSheetDialog(getActivity());
                mOrgWebsiteOptionsDialog.setContentView(content);
                // The sheet is forced fully open so both rows show without dragging.
                FrameLayout bottomSheet = mOrgWebsiteOptionsDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

                if (bottomSheet != null)
                {
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        }

        mOrgWebsiteOptionsDialog.show();
    }

    private void showOrgWebsite()
    {
        // A null or empty website does nothing. Otherwise an http scheme is added when missing,
        // and the URL is opened with ACTION_VIEW.
        if (mOrganization != null && mOrganization.getWebsite() != null && !mOrganization.getWebsite().isEmpty())
        {
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            Uri url = Uri.parse(FormCheck.checkUrlStringForHTTP(mOrganization.getWebsite()));

            if (url != null)
            {
                webIntent.setData(url);
                startActivity(webIntent);
            }
        }
    }

    private void showOrgWebsiteDialog()
    {
        mCalloutError.hide();

        InputFilter filter = new InputFilter()
        {
            private final Pattern allowed = Pattern.compile("[a-zA-Z0-9./_-]+");

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                // The filter checks the whole text the edit would produce, not just the typed
                // characters. Returning "" drops the change and null accepts it. A deletion's
                // source is already empty, so returning "" still deletes and a deletion is never
                // blocked.
                String newText = dest.subSequence(0, dstart) +
                        source.subSequence(start, end).toString() +
                        dest.subSequence(dend, dest.length());

                if (!allowed.matcher(newText).matches())
                {
                    return "";
                }

                if (newText.contains("..")) {
                    return "";
                }

                return null;
            }
        };

        // The dialog and its field are created once. Later calls reuse them and only reset the
        // text.
        if (mOrgWebsiteDialog == null)
        {
            if (getActivity() != null)
            {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_profile_text, mRecyclerView, false);
                mOrgWebsiteEditText = customView.findViewById(R.id.profileTextField);
                mOrgWebsiteEditText.setHint(getString(R.string.website_name_address));

                // The field's side margins shrink by its own padding.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mOrgWebsiteEditText.getLayoutParams();
                layoutParams.leftMargin -= mOrgWebsiteEditText.getPaddingLeft();
                layoutParams.rightMargin -= mOrgWebsiteEditText.getPaddingRight();
                customView.setLayoutParams(layoutParams);

                mOrgWebsiteEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                // The character filter runs before the 50-character length filter.
                mOrgWebsiteEditText.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(50)});
                mOrgWebsiteEditText.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {

                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        String urlText = s.toString().trim();
                        boolean isValid = !urlText.isEmpty() && DOMAIN_WITH_PATH_PATTERN.matcher(urlText).matches();

                        // getButton returns null until the dialog has been shown once. On the
                        // first opening, the text set before show() does not change the Save
                        // button's state; on later openings it does.
                        if (mOrgWebsiteDialog != null && mOrgWebsiteDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null)
                        {
                            mOrgWebsiteDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isValid);
                        }
                    }
                });

                mOrgWebsiteEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                mOrgWebsiteEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                    {
                        // Done closes the dialog and saves, like the Save button.
                        if (actionId == EditorInfo.IME_ACTION_DONE)
                        {
                            closeDialog(mOrgWebsiteDialog);
                            changedOrgWebsite();
                        }

                        // Every editor action is consumed, not only Done.
                        return true;
                    }
                });

                alertBuilder.setView(customView);
                alertBuilder.setMessage(getString(R.string.please_enter_organization_website, mOrganization.getName()));

                alertBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        closeDialog(mOrgWebsiteDialog);
                    }
                });

                alertBuilder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        closeDialog(mOrgWebsiteDialog);
                        changedOrgWebsite();
                    }
                });

                mOrgWebsiteDialog = alertBuilder.create();
            }
        }

        // setText also passes through the field's filters. A stored website with a character
        // outside the allowed set therefore loads as an empty field, and one longer than 50
        // characters is cut to 50. The scheme is stripped first because ':' is not an allowed
        // character.
        mOrgWebsiteEditText.setText(mOrganization != null && mOrganization.getWebsite() != null ? FormCheck.removeHTTPFromUrlString(mOrganization.getWebsite()) : "");

        mCurrentAlertDialog = mOrgWebsiteDialog;
        mCurrentAlertDialog.show();
        // The keyboard is requested 300 ms after show().
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                showKeyboard(mOrgWebsiteDialog);
            }
        }, 300);
    }

    /**
     * Postfixes are taken from verifications that apply to every affiliation (id zero or less) or
     * to the given one. Duplicates are kept. An affiliation name is looked up only for an id above
     * zero.
     */
    private String emailVerifyExplainerForOrg(String email, OrganizationAffiliation orgAffil)
    {
        String affilName = "";

        if (mOrganization.getAffiliations() != null && !mOrganization.getAffiliations().isEmpty() && orgAffil.getAffiliationId() > 0)
        {
            for (OrganizationAffiliation aff : mOrganization.getAffiliations())
            {
                if (aff.getAffiliationId() == orgAffil.getAffiliationId())
                {
                    affilName = aff.getName();
                    break;
                }
            }
        }

        String result;
        List<String> postfixes = new ArrayList<>();

        for (int i = 0; i < mOrganization.getEmailVerifications().size(); i++)
        {
            EmailVerify emailVerify = mOrganization.getEmailVerifications().get(i);

            if (emailVerify.getPostfixes() != null && !emailVerify.getPostfixes().isEmpty() && (emailVerify.getAffiliationId() <= 0 || (emailVerify.getAffiliationId() > 0 && emailVerify.getAffiliationId() == orgAffil.getAffiliationId())))
            {
                for (int x = 0; x < emailVerify.getPostfixes().size(); x++)
                {
                    postfixes.add(emailVerify.getPostfixes().get(x));
                }
            }
        }

        if (postfixes.size() == 1)
        {
            result = postfixes.get(0);
        }
        else if (postfixes.size() > 1)
        {
            // Three postfixes give "a.edu, b.edu" and "c.edu", joined as "a.edu, b.edu and c.edu"
            // with the localized "and".
            String firstPart = String.join(", ", postfixes.subList(0, postfixes.size() - 1));
            String lastPart = postfixes.get(postfixes.size() - 1);
            String andText = getString(R.string.and);
            result = String.join(" " + andText + " ", firstPart, lastPart);
        }
        else
        {
            // With no postfixes, an empty string is still passed into the message.
            result = "";
        }

        if (!affilName.isEmpty())
        {
            result = getString(R.string.email_verified_affiliation, email, affilName, result);
        }
        else
        {
            result = getString(R.string.email_verified, email, result);
        }

        return result;
    }

    /**
     * There are three cases. A saved organization (id above zero) goes straight to its locations.
     * A new one with a website is first searched by URL for existing matches. A new one without a
     * website gets an error dialog.
     */
    private void selectOrgLocation()
    {
        mCalloutError.hide();

        if (mOrganization != null)
        {
            if (mOrganization.getOrganizationId() > 0)
            {
                checkExistingOrgLocationsDownloaded();
                return;
            }

            if (mOrganization.getWebsite() != null && !mOrganization.getWebsite().isEmpty())
            {
                if (mDuplicateOrgs == null && getActivity() != null)
                {
                    mDuplicateOrgs = new Organizations(getActivity());
                }

                // The search result arrives elsewhere; mGettingDuplicateOrgs marks that this
                // fragment asked for it.
                mSystemActivityDialog.showChecking(true);
                mGettingDuplicateOrgs = true;
                mDuplicateOrgs.searchForOrganizationsByURL(mOrganization.getWebsite());
                return;
            }

            if (mOrgLocationDialog == null)
            {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

                alertBuilder.setTitle(getString(R.string.error));
                alertBuilder.setMessage(getString(R.string.please_enter_organization_first));
                alertBuilder.setPositiveButton(android.R.string.ok, null);

                mOrgLocationDialog = alertBuilder.create();
            }

            mCurrentAlertDialog = mOrgLocationDialog;
            mCurrentAlertDialog.show();
        }
    }

    /**
     * Both branches set mFetchingOrgDetails, so onGotOrgDetailsMessage opens the location picker.
     * If the organization already has locations, the fetch is skipped and the handler is called
     * directly with a null message.
     */
    private void checkExistingOrgLocationsDownloaded()
    {
        if (mOrganization != null)
        {
            if (mOrganization.getOrganizationId() > 0 && (mOrganization.getLocations() == null || mOrganization.getLocations().isEmpty()))
            {
                mFetchingOrgDetails = true;
                mOrganization.fetchDetails(getActivity(), null);
            }
            else
            {
                mFetchingOrgDetails = true;
                onGotOrgDetailsMessage(null);
            }
        }
    }

    /**
     * Runs on the main thread for every details message. Only a profile load or a request started
     * by checkExistingOrgLocationsDownloaded acts on it, and a profile load takes priority. The
     * flags are cleared before the picker opens, so a repeated message does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotOrgDetailsMessage(Organization.GotOrgDetailsMessage message)
    {
        if (mFetchingProfile)
        {
            finishLoadingProfile();
        }
        else if (mFetchingOrgDetails)
        {
            mSystemActivityDialog.hide();
            mFetchingOrgDetails = false;
            mChangingHomeLocation = false;
            // The organization flag is set and the home flag cleared, so the next picked location
            // is treated as the organization's.
            mChangingOrgLocation = true;
            SelectLocationFragment selectLocationFragment = SelectLocationFragment.newInstance(false, false, false, mOrganization.getLocationsLocked(), null, mOrganization.getLocations());

            BottomNavActivity contentActivity = (BottomNavActivity) getActivity();

            if (contentActivity != null)
            {
                contentActivity.changeFragment(selectLocationFragment);
            }
        }
    }

    /**
     * A failed fetch still opens the picker with whatever locations the organization holds, which
     * may be none.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetOrgDetailsMessage(Organization.FailedToGetOrgDetailsMessage message)
    {
        if (mFetchingOrgDetails)
        {
            onGotOrgDetailsMessage(null);
        }
    }

    /* Callbacks that pass edited profile values back to this fragment */
    public void changedLanguages(List<Language> newLanguages)
    {
        if (newLanguages != null)
        {
            mLanguages = newLanguages;

            if (mLanguagesView != null)
            {
                updateLanguagesButton();
            }
        }
    }

    public void changedCommuteDays(List<Integer> newCommuteDays)
    {
        if (newCommuteDays != null)
        {
            mCommuteDays = newCommuteDays;

            if (mCommuteDaysView != null)
            {
                updateCommuteDaysButton();
            }
        }
    }

    public void changedAboutMe(String newAboutMe)
    {
        if (newAboutMe != null)
        {
            mAboutMe = newAboutMe;

            if (mAboutMeView != null)
            {
                updateAboutMeButton();
            }
        }
    }

    public void changedHomeLocation(Location newLocation)
    {
        mChangingHomeLocation = false;

        if (newLocation != null)
        {
            mHome = newLocation;
            // Only the place comes from the picked location; the name and id stay those of the
            // user's stored home.
            mHome.setName(User.get(getActivity()).getHome().getName());
            mHome.setLocationId(User.get(getActivity()).getHome().getLocationId());
            updateHomeLocation();
        }
    }

    public void changedOrganization(Organization newOrganization)
    {
        if (newOrganization != null)
        {
            mOrganization = newOrganization;
            updateSectionsAndTitle();

            updateOrgNameButton();
            updateOrgWebsiteButton();
            updateOrgSubgroups();
            updateOrgAffiliations();
            updateOrgLocation();

            updateUI();
        }
    }

    /**
     * The website is stored without a scheme; showOrgWebsite adds one back before opening it.
     */
    private void changedOrgWebsite()
    {
        if (mOrgWebsiteEditText != null && mOrgWebsiteEditText.getText() != null)
        {
            mOrganization.setWebsite(FormCheck.removeHTTPFromUrlString(mOrgWebsiteEditText.getText().toString()));
            updateOrgWebsiteButton();
        }
    }

    public void changedOrgLocation(Location location)
    {
        mChangingOrgLocation = false;

        if (location != null && mOrganization != null)
        {
            mOrganization.setSelectedLocation(location);
            updateOrgLocation();
        }
    }

    public void useDuplicateOrg(final Organization duplicateOrg)
    {
        if (duplicateOrg != null)
        {
            // The callback may run off the main thread, so UI work is posted to it. The duplicate
            // replaces the current organization whether or not the fetch reported an exception.
            // Nothing is updated once the fragment has no activity.
            duplicateOrg.fetchDetails(getActivity(), new Organization.OrgDetailsCallbackInterface()
            {
                @Override
                public void doneFetchingDetails(Exception exception)
                {
                    if (getActivity() != null)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mOrganization = duplicateOrg;
                                updateOrgNameButton();
                                updateOrgWebsiteButton();
                                updateOrgSubgroups();
                                updateOrgAffiliations();
                                updateSectionsAndTitle();
                                updateUI();
                            }
                        });
                    }
                }
            });
        }
    }

    private RecyclerView mRecyclerView;

    private TitleTextButtonViewHolder mLanguagesView;
    private TitleTextButtonViewHolder mCommuteDaysView;
    private TitleTextButtonViewHolder mAboutMeView;
}
