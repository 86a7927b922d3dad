package com.peldaria.qummute.controller;

import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.model.BaselineCommuteDays;
import com.peldaria.qummute.model.BaselineCommuteMode;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.CommuteTime;
import com.peldaria.qummute.model.Gender;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.User;
import java.util.List;

/**
 * Profile form screen. The form values live in the m-prefixed fields. checkToSave judges those
 * values, not the text views, and only continues to checkForAffectedTripProfiles once every check
 * passes.
 */
public class ProfileFragment extends BaseFragment {
    /**
     * Gender values the form accepts. This must be non-null before checkToSave runs. If the list
     * is empty, every mGender value fails the gender check.
     */
    private List<Gender> mGenders;

    /**
     * List that holds the form. When a failing item is not fully visible, checkToSave scrolls this
     * list, so it must be set by then.
     */
    private RecyclerView mRecyclerView;

    /**
     * Each text view holder may be null. checkToSave only pushes trimmed text into the ones that
     * are set.
     */
    private TitleTextInputViewHolder mUsernameView;
    private TitleTextInputViewHolder mFirstNameView;
    private TitleTextInputViewHolder mLastNameView;
    /**
     * When this is null, the four mode answers cannot be read from buttons and are judged from
     * mCommuter alone.
     */
    private ModesViewHolder mModesView;

    /**
     * Raw text values. Null is allowed here. checkToSave trims them in place and treats null
     * differently from empty.
     */
    private String mUsername;
    private String mFirstName;
    private String mLastName;
    /**
     * Passes only if it equals getValue() of some entry in mGenders.
     */
    private int mGender;
    /**
     * Only 2 or 3 pass. Any other value, including the default 0, reports the smokes error.
     */
    private int mSmokes;
    /**
     * Only 1 or 2 pass. A value of 2 turns on the organization checks and can force the mode
     * questions. A value of 1 waives the baseline mode and days when baseline is not yet set up.
     */
    private int mCommuter;
    private Organization mOrganization;
    /**
     * Must be non-null and have latitude and longitude. Otherwise the home address error wins over
     * every check after the commuter check.
     */
    private Location mHome;
    /**
     * A time counts as unset when it is null or its name equals getString(2132018856).
     */
    private CommuteTime mLeaveTime;
    private CommuteTime mReturnTime;
    /**
     * Needed only when the stored user has no baseline set up and mCommuter is not 1.
     */
    private BaselineCommuteMode mBaselineCommuteMode;
    private BaselineCommuteDays mBaselineCommuteDays;

    // Checks the profile form fields and the mode and organization choices, then scrolls to the
    // first field in error and shows its error.
    private void checkToSave()
    {
        // Trim any spaces from user name, last, first name...
        if(mUsername != null)
        {
            // Trimming rewrites the fields themselves, so the trimmed value is what gets checked
            // and kept. A null field stays null and skips trimming.
            mUsername = mUsername.trim();
        }
        if(mFirstName != null)
        {
            mFirstName = mFirstName.trim();
        }
        if(mLastName != null)
        {
            mLastName = mLastName.trim();
        }

        // Show the trimmed values in the text fields...
        if(mUsernameView != null)
        {
            // Writing the trimmed values back keeps the screen in step with what is checked. For
            // example, " bob " is shown as "bob" before any error appears.
            mUsernameView.updateEditText(mUsername);
        }
        if(mFirstNameView != null)
        {
            mFirstNameView.updateEditText(mFirstName);
        }
        if(mLastNameView != null)
        {
            mLastNameView.updateEditText(mLastName);
        }

        // Blank means non-null and empty after trimming, so "   " becomes "" and counts as blank.
        // A null field is not blank here. It falls through to the validity checks below and fails
        // there instead.
        int userNameBlank = ((mUsername != null) && (mUsername.isEmpty())) ? 1 : 0;
        int firstNameBlank = ((mFirstName != null) && (mFirstName.isEmpty())) ? 1 : 0;
        int lastNameBlank = ((mLastName != null) && (mLastName.isEmpty())) ? 1 : 0;

        // Lengths are counted after trimming. Usernames need 6 to 16 characters and names need 1
        // to 32. For example, "  abcde " trims to 5 characters and fails, and 17 characters also
        // fails. Empty names are reported earlier, so a name only fails here when it is null or
        // longer than 32.
        int usernameValid = ((mUsername != null) && (mUsername.length() >= 6) && (mUsername.length() <= 16)) ? 1 : 0;
        int firstNameValid = ((mFirstName != null) && (mFirstName.length() >= 1) && (mFirstName.length() <= 32)) ? 1 : 0;
        int lastNameValid = ((mLastName != null) && (mLastName.length() >= 1) && (mLastName.length() <= 32)) ? 1 : 0;

        // Stops at the first matching value. A null mGenders would throw here, so the list must be
        // loaded before the first save attempt.
        int genderCheck = 0;
        for (Gender gender : mGenders)
        {
            if (gender.getValue() == mGender)
            {
                genderCheck = 1;
                break;
            }
        }

        // Exactly 2 or 3 passes.
        int sommukeCheck = ((mSmokes == 2) || (mSmokes == 3)) ? 1 : 0;

        // Exactly 1 or 2 passes. A failure here is reported with showOrganizationNotSelectedError.
        int commuterCheck = ((mCommuter == 1) || (mCommuter == 2)) ? 1 : 0;

        // This is 1 exactly when mCommuter is 2, since 2 always passes commuterCheck. It gates the
        // organization checks at the very end.
        int organizationCheck = ((commuterCheck != 0) && (mCommuter == 2)) ? 1 : 0;

        // If the stored user already has baseline set up, both baseline checks pass without
        // looking at the form. Otherwise a form commuter value of 1 waives them, and any other
        // value needs both mode and days to be non-null.
        boolean baselineModeCheck = User.get(getActivity()).isBaselineSetup();
        boolean baselineDaysCheck = baselineModeCheck;
        if(baselineModeCheck == false)
        {
            if(mCommuter == 1)
            {
                baselineModeCheck = true;
                baselineDaysCheck = true;
            }
            else
            {
                baselineModeCheck = (mBaselineCommuteMode != null) ? true : false;
                baselineDaysCheck = (mBaselineCommuteDays != null) ? true : false;
            }
        }

        // Forced when either of two conditions holds. The first is that baseline is not set up and
        // the branding forces mode selection. The second is that baseline is set up, the profile
        // has expired, and mode selection is required. Each User.get call reads the current state.
        int forceModeSelect = (((User.get(getActivity()).isBaselineSetup() == false) && (Branding.get(getActivity()).isForceModeSelection() == true)) ||
                ((User.get(getActivity()).isBaselineSetup() == true) &&
                        (User.get(getActivity()).isProfileExpired() == true) && (User.get(getActivity()).isProfileModeSelectRequired() == true))) ? 1 : 0;
        // A stored commuter value of 2 always turns mode selection off. This overrides the
        // branding and expiry conditions and whatever mCommuter holds. Otherwise, choosing 2 in
        // the form turns it on even if neither condition held.
        if(User.get(getActivity()).getCommuter() == 2)
        {
            forceModeSelect = 0;
        }
        else
        {
            if(forceModeSelect == 0)
            {
                forceModeSelect = (mCommuter == 2) ? 1 : 0;
            }
        }

        int rideshareCheck = 0;
        int bikeCheck = 0;
        int walkCheck = 0;
        int transitCheck = 0;
        // When forced, each of the four modes needs its yes or no button checked. A mode with
        // neither checked keeps its check at 0.
        if(forceModeSelect == 1)
        {
            if(mModesView != null)
            {
                rideshareCheck = ((mModesView.getRideshareYesButton().isChecked() == true) || (mModesView.getRideshareNoButton().isChecked() == true)) ? 1 : 0;
                bikeCheck = ((mModesView.getBikeYesButton().isChecked() == true) || (mModesView.getBikeNoButton().isChecked() == true)) ? 1 : 0;
                walkCheck = ((mModesView.getWalkYesButton().isChecked() == true) || (mModesView.getWalkNoButton().isChecked() == true)) ? 1 : 0;
                transitCheck = ((mModesView.getTransitYesButton().isChecked() == true) || (mModesView.getTransitNoButton().isChecked() == true)) ? 1 : 0;
            }
            else
            {
                // With no modes view there are no buttons to read. The stored commuter cannot be 2
                // here, because that case cleared forceModeSelect above, so this test reduces to
                // mCommuter != 2. With 1 all four modes pass. With 2 they stay 0, and the
                // rideshare error then scrolls to the modes item.
                if((mCommuter != 2) && ((User.get(getActivity()).getCommuter() != 2) || (mCommuter == 1) ))
                {
                    rideshareCheck = 1;
                    bikeCheck = 1;
                    walkCheck = 1;
                    transitCheck = 1;
                }
            }
        }
        else
        {
            // When mode selection is not forced, the mode answers never block saving.
            rideshareCheck = 1;
            bikeCheck = 1;
            walkCheck = 1;
            transitCheck = 1;
        }

        // Only the first failure is reported per call, in this order: blank username, blank first
        // name, blank last name, then username, first and last name length, then gender, smokes
        // and commuter. After those come home address, baseline mode, baseline days, leave time,
        // return time, the four modes, and finally organization. Every blank check runs before any
        // length check. So an empty last name is reported before a too-short username.
        if(userNameBlank == 1) // User Name Blank Check...
        {
            // Each error follows the same pattern. If the item is fully visible, the error is
            // shown at once. Otherwise a one-shot scroll listener is attached and the list
            // smooth-scrolls to the item, and the error appears when scrolling stops with the item
            // in full view.
            int position = positionForListItem(2);
            if(positionCompletelyVisible(position))
            {
                showUserNameError(getString(2132018883), false);
            }
            else
            {
                final int errorPosition = position;
                // The listener acts only when scrolling goes idle with the item fully visible. If
                // a scroll ends with the item still partly hidden, the listener stays attached and
                // tries again on a later idle. It removes itself before showing the error, so
                // later scrolls do not show it again. The getString call runs at that later
                // moment, so the fragment must still be attached then.
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                    {
                        super.onScrollStateChanged(recyclerView, newState);

                        int newPosition = errorPosition;
                        // errorPosition is fixed when the listener is made. A negative position
                        // never shows the error from the listener.
                        if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                        {
                            mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                            showUserNameError(getString(2132018883), false);
                        }
                    }
                });

                // The listener is attached before this call, so it is already in place for the
                // scroll state changes this scroll produces.
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        }
        else
        {
            // Reached only when the username is not blank.
            if(firstNameBlank == 1) // First Name Blank Check...
            {
                int position = positionForListItem(3);
                if(positionCompletelyVisible(position))
                {
                    showFirstNameBlankError();
                }
                else
                {
                    final int errorPosition = position;
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                    {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                        {
                            super.onScrollStateChanged(recyclerView, newState);

                            int newPosition = errorPosition;
                            if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                            {
                                mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                showFirstNameBlankError();
                            }
                        }
                    });

                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }
            }
            else
            {
                // Reached only when the username and first name are not blank.
                if(lastNameBlank == 1) // Last Name Blank Check...
                {
                    int position = positionForListItem(4);
                    if(positionCompletelyVisible(position))
                    {
                        showLastNameBlankError();
                    }
                    else
                    {
                        final int errorPosition = position;
                        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                        {
                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                            {
                                super.onScrollStateChanged(recyclerView, newState);

                                int newPosition = errorPosition;
                                if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                {
                                    mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                    showLastNameBlankError();
                                }
                            }
                        });

                        mRecyclerView.smoothScrollToPosition(errorPosition);
                    }
                }
                else
                {
                    // Reached only when none of the three names is blank. A null username fails
                    // here, because null never counted as blank.
                    if(usernameValid == 0) // User Name Valid Check...
                    {
                        int position = positionForListItem(2);
                        if(positionCompletelyVisible(position))
                        {
                            showUserNameInvalidError();
                        }
                        else
                        {
                            final int errorPosition = position;
                            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                            {
                                @Override
                                public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                {
                                    super.onScrollStateChanged(recyclerView, newState);

                                    int newPosition = errorPosition;
                                    if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                    {
                                        mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                        showUserNameInvalidError();
                                    }
                                }
                            });

                            mRecyclerView.smoothScrollToPosition(errorPosition);
                        }
                    }
                    else
                    {
                        // Because empty names were reported above, this fails only for a null
                        // first name or one over 32 characters.
                        if(firstNameValid == 0) // First Name Valid Check...
                        {
                            int position = positionForListItem(3);
                            if(positionCompletelyVisible(position))
                            {
                                showFirstNameInvalidError();
                            }
                            else
                            {
                                final int errorPosition = position;
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                {
                                    @Override
                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                    {
                                        super.onScrollStateChanged(recyclerView, newState);

                                        int newPosition = errorPosition;
                                        if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                        {
                                            mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                            showFirstNameInvalidError();
                                        }
                                    }
                                });

                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                        else
                        {
                            // Fails only for a null last name or one over 32 characters.
                            if(lastNameValid == 0) // Last Name Valid Check...
                            {
                                int position = positionForListItem(4);
                                if(positionCompletelyVisible(position))
                                {
                                    showLastNameInvalidError();
                                }
                                else
                                {
                                    final int errorPosition = position;
                                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                    {
                                        @Override
                                        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                        {
                                            super.onScrollStateChanged(recyclerView, newState);

                                            int newPosition = errorPosition;
                                            if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                            {
                                                mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                showLastNameInvalidError();
                                            }
                                        }
                                    });

                                    mRecyclerView.smoothScrollToPosition(errorPosition);
                                }
                            }
                            else
                            {
                                // Fails when mGender matched no value in mGenders.
                                if(genderCheck == 0) // Gender Check...
                                {
                                    int position = positionForListItem(5);
                                    if(positionCompletelyVisible(position))
                                    {
                                        showGenderNotSelectedError();
                                    }
                                    else
                                    {
                                        final int errorPosition = position;
                                        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                        {
                                            @Override
                                            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                            {
                                                super.onScrollStateChanged(recyclerView, newState);

                                                int newPosition = errorPosition;
                                                if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                {
                                                    mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                    showGenderNotSelectedError();
                                                }
                                            }
                                        });

                                        mRecyclerView.smoothScrollToPosition(errorPosition);
                                    }
                                }
                                else
                                {
                                    if(sommukeCheck == 0) // Smokes Check...
                                    {
                                        int position = positionForListItem(6);
                                        if(positionCompletelyVisible(position))
                                        {
                                            showSmokesNotSelectedError();
                                        }
                                        else
                                        {
                                            final int errorPosition = position;
                                            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                            {
                                                @Override
                                                public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                {
                                                    super.onScrollStateChanged(recyclerView, newState);

                                                    int newPosition = errorPosition;
                                                    if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                    {
                                                        mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                        showSmokesNotSelectedError();
                                                    }
                                                }
                                            });

                                            mRecyclerView.smoothScrollToPosition(errorPosition);
                                        }
                                    }
                                    else
                                    {
                                        // A commuter value other than 1 or 2 is reported through
                                        // the organization-not-selected error.
                                        if(commuterCheck == 0) // Which Applies Check...
                                        {
                                            int position = positionForListItem(7);
                                            if(positionCompletelyVisible(position))
                                            {
                                                showOrganizationNotSelectedError();
                                            }
                                            else
                                            {
                                                final int errorPosition = position;
                                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                                {
                                                    @Override
                                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                    {
                                                        super.onScrollStateChanged(recyclerView, newState);

                                                        int newPosition = errorPosition;
                                                        if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                        {
                                                            mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                            showOrganizationNotSelectedError();
                                                        }
                                                    }
                                                });

                                                mRecyclerView.smoothScrollToPosition(errorPosition);
                                            }
                                        }
                                        else
                                        {
                                            // A home location with latitude and longitude gates
                                            // every later check. Without it, the home address
                                            // error is shown instead of the baseline, time, mode
                                            // and organization errors.
                                            if((mHome != null) && (mHome.haveLatitudeAndLongitude()))
                                            {
                                                if(baselineModeCheck == false)
                                                {
                                                    // The baseline mode and baseline days errors both
                                                    // scroll to the same list item.
                                                    int position = positionForListItem(22);
                                                    if(positionCompletelyVisible(position))
                                                    {
                                                        showBaselineModeNotSelectedError();
                                                    }
                                                    else
                                                    {
                                                        final int errorPosition = position;
                                                        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                                        {
                                                            @Override
                                                            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                            {
                                                                super.onScrollStateChanged(recyclerView, newState);

                                                                int newPosition = errorPosition;
                                                                if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                                {
                                                                    mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                                    showBaselineModeNotSelectedError();
                                                                }
                                                            }
                                                        });

                                                        mRecyclerView.smoothScrollToPosition(errorPosition);
                                                    }
                                                }
                                                else
                                                {
                                                    if(baselineDaysCheck == false)
                                                    {
                                                        int position = positionForListItem(22);
                                                        if(positionCompletelyVisible(position))
                                                        {
                                                            showBaselineDaysNotSelectedError();
                                                        }
                                                        else
                                                        {
                                                            final int errorPosition = position;
                                                            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                                            {
                                                                @Override
                                                                public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                                {
                                                                    super.onScrollStateChanged(recyclerView, newState);

                                                                    int newPosition = errorPosition;
                                                                    if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                                    {
                                                                        mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                                        showBaselineDaysNotSelectedError();
                                                                    }
                                                                }
                                                            });

                                                            mRecyclerView.smoothScrollToPosition(errorPosition);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        // The leave time error fires only when the leave
                                                        // time is unset while the return time is set to
                                                        // something else. Both unset passes, and so does
                                                        // both set. A non-null time must have a non-null
                                                        // name, since equals is called on it.
                                                        if(((mLeaveTime == null) || (mLeaveTime.getName().equals(getString(2132018856)) == true)) &&
                                                                ((mReturnTime != null) && (mReturnTime.getName().equals(getString(2132018856)) == false)))
                                                        {
                                                            int position = positionForListItem(24);
                                                            if(positionCompletelyVisible(position))
                                                            {
                                                                showLeaveTimeNotSelectedError();
                                                            }
                                                            else
                                                            {
                                                                final int errorPosition = position;
                                                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                                                {
                                                                    @Override
                                                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                                    {
                                                                        super.onScrollStateChanged(recyclerView, newState);

                                                                        int newPosition = errorPosition;
                                                                        if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                                        {
                                                                            mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                                            showLeaveTimeNotSelectedError();
                                                                        }
                                                                    }
                                                                });

                                                                mRecyclerView.smoothScrollToPosition(errorPosition);
                                                            }
                                                        }
                                                        else
                                                        {
                                                            // This mirrors the leave time check. It fails when
                                                            // the return time is unset but the leave time is
                                                            // set.
                                                            if(((mReturnTime == null) || (mReturnTime.getName().equals(getString(2132018856)) == true)) &&
                                                                    ((mLeaveTime != null) && (mLeaveTime.getName().equals(getString(2132018856)) == false)))
                                                            {
                                                                int position = positionForListItem(25);
                                                                if(positionCompletelyVisible(position))
                                                                {
                                                                    showReturnTimeNotSelectedError();
                                                                }
                                                                else
                                                                {
                                                                    final int errorPosition = position;
                                                                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                                                    {
                                                                        @Override
                                                                        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                                        {
                                                                            super.onScrollStateChanged(recyclerView, newState);

                                                                            int newPosition = errorPosition;
                                                                            if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                                            {
                                                                                mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                                                showReturnTimeNotSelectedError();
                                                                            }
                                                                        }
                                                                    });

                                                                    mRecyclerView.smoothScrollToPosition(errorPosition);
                                                                }
                                                            }
                                                            else
                                                            {
                                                                // All four mode errors scroll to the same list item.
                                                                // They are reported in the order rideshare, bike,
                                                                // walk, transit, so only the first unanswered mode
                                                                // shows.
                                                                if(rideshareCheck == 0) // Did you Rideshare Check...
                                                                {
                                                                    int position = positionForListItem(27);
                                                                    if(positionCompletelyVisible(position))
                                                                    {
                                                                        showModeRideshareNotSelectedError();
                                                                    }
                                                                    else
                                                                    {
                                                                        final int errorPosition = position;
                                                                        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                                                        {
                                                                            @Override
                                                                            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                                            {
                                                                                super.onScrollStateChanged(recyclerView, newState);

                                                                                int newPosition = errorPosition;
                                                                                if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                                                {
                                                                                    mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                                                    showModeRideshareNotSelectedError();
                                                                                }
                                                                            }
                                                                        });

                                                                        mRecyclerView.smoothScrollToPosition(errorPosition);
                                                                    }
                                                                }
                                                                else
                                                                {
                                                                    if(bikeCheck == 0) // Did you Bike Check...
                                                                    {
                                                                        int position = positionForListItem(27);
                                                                        if(positionCompletelyVisible(position))
                                                                        {
                                                                            showModeBikeNotSelectedError();
                                                                        }
                                                                        else
                                                                        {
                                                                            final int errorPosition = position;
                                                                            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                                                            {
                                                                                @Override
                                                                                public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                                                {
                                                                                    super.onScrollStateChanged(recyclerView, newState);

                                                                                    int newPosition = errorPosition;
                                                                                    if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                                                    {
                                                                                        mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                                                        showModeBikeNotSelectedError();
                                                                                    }
                                                                                }
                                                                            });

                                                                            mRecyclerView.smoothScrollToPosition(errorPosition);
                                                                        }
                                                                    }
                                                                    else
                                                                    {
                                                                        if(walkCheck == 0) // Did you Walk Check...
                                                                        {
                                                                            int position = positionForListItem(27);
                                                                            if(positionCompletelyVisible(position))
                                                                            {
                                                                                showModeWalkNotSelectedError();
                                                                            }
                                                                            else
                                                                            {
                                                                                final int errorPosition = position;
                                                                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                                                                {
                                                                                    @Override
                                                                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                                                    {
                                                                                        super.onScrollStateChanged(recyclerView, newState);

                                                                                        int newPosition = errorPosition;
                                                                                        if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                                                        {
                                                                                            mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                                                            showModeWalkNotSelectedError();
                                                                                        }
                                                                                    }
                                                                                });

                                                                                mRecyclerView.smoothScrollToPosition(errorPosition);
                                                                            }
                                                                        }
                                                                        else
                                                                        {
                                                                            if(transitCheck == 0) // Did you Transit Check...
                                                                            {
                                                                                int position = positionForListItem(27);
                                                                                if(positionCompletelyVisible(position))
                                                                                {
                                                                                    showModeTransitNotSelectedError();
                                                                                }
                                                                                else
                                                                                {
                                                                                    final int errorPosition = position;
                                                                                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                                                                    {
                                                                                        @Override
                                                                                        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                                                        {
                                                                                            super.onScrollStateChanged(recyclerView, newState);

                                                                                            int newPosition = errorPosition;
                                                                                            if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                                                            {
                                                                                                mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                                                                showModeTransitNotSelectedError();
                                                                                            }
                                                                                        }
                                                                                    });

                                                                                    mRecyclerView.smoothScrollToPosition(errorPosition);
                                                                                }
                                                                            }
                                                                            else
                                                                            {
                                                                                // Organization checks run only when mCommuter is 2.
                                                                                // Any other commuter value goes straight on to
                                                                                // checkForAffectedTripProfiles.
                                                                                if(organizationCheck == 1)
                                                                                {
                                                                                    // A null organization, a null name or an empty name
                                                                                    // all report through gotoOrgError rather than the
                                                                                    // inline scroll pattern.
                                                                                    if((mOrganization == null) || (mOrganization.getName() == null) || (mOrganization.getName().isEmpty() == true))
                                                                                    {
                                                                                        gotoOrgError();
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        // A positive id takes the location, subgroup and
                                                                                        // affiliation checks. An id of 0 or below instead
                                                                                        // needs a website and a location.
                                                                                        if(mOrganization.getOrganizationId() > 0)
                                                                                        {
                                                                                            // The selected location must exist and have latitude
                                                                                            // and longitude.
                                                                                            if((mOrganization.getSelectedLocation() == null) || (mOrganization.getSelectedLocation().haveLatitudeAndLongitude() == false))
                                                                                            {
                                                                                                gotoOrgAddressError();
                                                                                            }
                                                                                            else
                                                                                            {
                                                                                                // A subgroup is required only when the organization
                                                                                                // has a non-empty subgroup list. A selected subgroup
                                                                                                // whose id is 0 counts as none chosen. Only 0 is
                                                                                                // rejected here, so a negative id passes.
                                                                                                if((mOrganization.getSubgroups() != null) && (mOrganization.getSubgroups().isEmpty() == false) &&
                                                                                                        ((mOrganization.getSelectedSubgroup() == null) ||
                                                                                                                ((mOrganization.getSelectedSubgroup() != null) && (mOrganization.getSelectedSubgroup().getSubgroupId() == 0))))
                                                                                                {
                                                                                                    gotoOrgSubgroupError();
                                                                                                }
                                                                                                else
                                                                                                {
                                                                                                    // An affiliation is required only when the
                                                                                                    // organization has a non-empty affiliation list. The
                                                                                                    // selected affiliation's id must be greater than 0.
                                                                                                    if((mOrganization.getAffiliations() != null) && (mOrganization.getAffiliations().isEmpty() == false) &&
                                                                                                            ((mOrganization.getSelectedAffiliation() == null) ||
                                                                                                                    ((mOrganization.getSelectedAffiliation() != null) && (mOrganization.getSelectedAffiliation().getAffiliationId() <= 0))))
                                                                                                    {
                                                                                                        gotoOrgAffiliationError();
                                                                                                    }
                                                                                                    else
                                                                                                    {
                                                                                                        // Every check passed for an organization with a
                                                                                                        // positive id.
                                                                                                        checkForAffectedTripProfiles();
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                            // For an id of 0 or below, an empty or null website
                                                                                            // is reported first.
                                                                                            if((mOrganization.getWebsite() == null) || (mOrganization.getWebsite().isEmpty() == true))
                                                                                            {
                                                                                                int position = positionForListItem(15);
                                                                                                if(positionCompletelyVisible(position))
                                                                                                {
                                                                                                    showOrgWebsiteError();
                                                                                                }
                                                                                                else
                                                                                                {
                                                                                                    final int errorPosition = position;
                                                                                                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                                                                                    {
                                                                                                        @Override
                                                                                                        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                                                                        {
                                                                                                            super.onScrollStateChanged(recyclerView, newState);

                                                                                                            int newPosition = errorPosition;
                                                                                                            if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                                                                            {
                                                                                                                mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                                                                                showOrgWebsiteError();
                                                                                                            }
                                                                                                        }
                                                                                                    });

                                                                                                    mRecyclerView.smoothScrollToPosition(errorPosition);
                                                                                                }
                                                                                            }
                                                                                            else
                                                                                            {
                                                                                                // The same location rule applies as for
                                                                                                // organizations with a positive id.
                                                                                                if((mOrganization.getSelectedLocation() == null) || (mOrganization.getSelectedLocation().haveLatitudeAndLongitude() == false))
                                                                                                {
                                                                                                    gotoOrgAddressError();
                                                                                                }
                                                                                                else
                                                                                                {
                                                                                                    // Only this path clears form focus and closes the
                                                                                                    // keyboard before continuing. The other passing
                                                                                                    // paths go straight to checkForAffectedTripProfiles.
                                                                                                    clearFormFocus();
                                                                                                    closeKeyboard();
                                                                                                    checkForAffectedTripProfiles();
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                                else
                                                                                {
                                                                                    checkForAffectedTripProfiles();
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // The home address error. It is reached whenever
                                                // mHome is null or lacks latitude and longitude,
                                                // once the name, gender, smokes and commuter checks
                                                // have passed.
                                                int position = positionForListItem(11);
                                                if(positionCompletelyVisible(position))
                                                {
                                                    showHomeAddressError();
                                                }
                                                else
                                                {
                                                    final int errorPosition = position;
                                                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                                                    {
                                                        @Override
                                                        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                                                        {
                                                            super.onScrollStateChanged(recyclerView, newState);

                                                            int newPosition = errorPosition;
                                                            if((newPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (positionCompletelyVisible(newPosition)))
                                                            {
                                                                mRecyclerView.removeOnScrollListener(this); // Remove the scroll listener to avoid multiple calls...
                                                                showHomeAddressError();
                                                            }
                                                        }
                                                    });

                                                    mRecyclerView.smoothScrollToPosition(errorPosition);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
