package com.peldaria.qummute.controller;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripMode;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.model.TripProfileListing;
import com.peldaria.qummute.model.TripProfiles;
import com.peldaria.qummute.model.TripTime;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import java.util.Date;
import java.util.List;

public class RecordTripFragment extends BaseFragment
{
    /**
     * Each of these flags holds 1 or 2 as set by the radio listeners below: 2 when the first
     * button is chosen, 1 when the second is. Any other value leaves updateLayout checking neither
     * button.
     */
    private int mSelectedRoundTrip;
    private int mSelectedRecordWeekly;
    private int mSelectedSaveProfile;
    private Date mSelectedStartingDate;
    private TripTime mSelectedDepartTime;
    private TripTime mSelectedReturnTime;
    private TripProfile mSelectedSavedProfile;

    private Date mSelectedDepartDate;
    private Date mSelectedReturnDate;
    private TripMode mSelectedMode;
    private int mSelectedTravelers;
    private int mSelectedCommuting;

    private List<String> mTravelers;
    private List<Date> mAllowableTripDates;
    private List<TripTime> mTripTimes;

    private Trip mTrip;

    private CalloutView mCalloutError;
    private AlertDialog mCommutingInfoDialog;
    private boolean mCanEdit;

    private abstract static class RecordTripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private RecordTripViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutResId)
        {
            // Inflating with the parent but without attaching gives the row its layout params, and
            // RecyclerView adds the view itself.
            super(inflater.inflate(layoutResId, parent, false));

            // Every row routes taps to its holder. The base onClick ignores them.
            itemView.setOnClickListener(this);
        }

        private void bind(int listItem)
        {
            /* remember the list item on the row's view */
            itemView.setTag(Integer.valueOf(listItem));
        }

        @Override
        public void onClick(View view)
        {
        }
    }

    private class TitleSpinnerViewHolder extends RecordTripViewHolder
    {
        private int mListItem;
        private final TextView mTitleTextView;
        private final TextView mStatusTextView;
        private final BaseSpinner mSpinner;
        private final ImageView mImageView;

        private ModesSpinnerAdapter mModesSpinnerAdapter;

        private void updateLayout()
        {
            // Only items 16–19, 26, 3, 20 and 2 are handled. Any other item leaves the row as it
            // was.
            if (mListItem == 16)
            {
                selectSpinnerViewDate(mAllowableTripDates, mSelectedDepartDate);

                // Unlike item 3, this branch reads mSelectedMode without a null check, so a mode
                // must be selected before a row 16 is laid out.
                int mode = mSelectedMode.getMode();
                // Modes 8 and 15 get the same title as the default case. The round trip flag only
                // changes the title for modes other than 8, 12 and 15.
                if (mode == 8)
                {
                    mTitleTextView.setText(Format.label(getString(2132018961)));
                }
                else if (mode == 12)
                {
                    mTitleTextView.setText(Format.label(getString(2132019944)));
                }
                else if (mode == 15)
                {
                    mTitleTextView.setText(Format.label(getString(2132018961)));
                }
                else if (mSelectedRoundTrip == 2)
                {
                    mTitleTextView.setText(Format.label(getString(2132019926)));
                }
                else
                {
                    mTitleTextView.setText(Format.label(getString(2132018961)));
                }

                updateStatus(mSelectedDepartDate, null);
            }
            else if (mListItem == 17)
            {
                selectSpinnerViewTime(mTripTimes, mSelectedDepartTime);

                updateStatus(null, mSelectedDepartTime);
            }
            else if (mListItem == 18)
            {
                selectSpinnerViewDate(mAllowableTripDates, mSelectedReturnDate);

                updateStatus(mSelectedReturnDate, null);
            }
            else if (mListItem == 19)
            {
                selectSpinnerViewTime(mTripTimes, mSelectedReturnTime);

                updateStatus(null, mSelectedReturnTime);
            }
            else if (mListItem == 26)
            {
                selectSpinnerViewDate(mAllowableTripDates, mSelectedStartingDate);

                updateStatus(null, null);
            }
            else if (mListItem == 3)
            {
                // The image shows only for a trip that can't be edited, has mode 16 and was
                // recorded with method 3.
                if (mTrip != null && !mCanEdit && mTrip.getMode() == 16 && mTrip.getMethod() == 3)
                {
                    mImageView.setVisibility(View.VISIBLE);
                }
                else
                {
                    mImageView.setVisibility(View.GONE);
                }

                if (mSelectedMode != null)
                {
                    // The mode is matched by full name against the spinner's items. If nothing
                    // matches, the previous selection stays.
                    for (int i = 0; i < getSpinner().getCount(); ++i)
                    {
                        Object item = getSpinner().getItemAtPosition(i);
                        if (mSelectedMode.getFullName().equals(item))
                        {
                            getSpinner().setSelection(i);
                            // Redraw the adapter's rows after the selection moves.
                            mModesSpinnerAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                else
                {
                    getSpinner().setSelection(0);
                }

                updateStatus(null, null);
            }
            else if (mListItem == 20)
            {
                // Traveler counts run from 1 and spinner positions from 0. For example, 3
                // travelers selects position 2. A count outside 1..size leaves the selection
                // unchanged.
                for (int i = 1; i <= mTravelers.size(); ++i)
                {
                    if (mSelectedTravelers == i)
                    {
                        getSpinner().setSelection(i - 1);
                        break;
                    }
                }

                updateStatus(null, null);
            }
            else if (mListItem == 2)
            {
                if (mSelectedSavedProfile != null)
                {
                    // Spinner positions must follow the order of TripProfiles.get().getProfiles(),
                    // because the matching index is used directly as the selection. Profiles are
                    // matched by id.
                    for (int i = 0; i < TripProfiles.get().getProfiles().size(); ++i)
                    {
                        if (((TripProfileListing) TripProfiles.get().getProfiles().get(i)).getTripProfileId() == mSelectedSavedProfile.getTripProfileId())
                        {
                            getSpinner().setSelection(i);
                            break;
                        }
                    }
                }
                else
                {
                    getSpinner().setSelection(0);
                }

                updateStatus(null, null);
            }
        }

        private void updateStatus(Date  selectedDate, TripTime  selectedTime)
        {
            if (mListItem == 3)
            {
                if (mSelectedMode != null)
                {
                    // This is the default when the trip is editable or has no matching method or
                    // source.
                    SpannableString modeSpanStr = mSelectedMode.nameWithIcon(null, null);

                    /* a trip that can't be edited shows how it was recorded */
                    if (mTrip != null && !mCanEdit)
                    {
                        // Method 3 passes its label as the first argument of nameWithIcon. Method
                        // 2 passes a source-specific label as the second argument.
                        if (mTrip.getMethod() == 3)
                        {
                            modeSpanStr = mSelectedMode.nameWithIcon(getString(2132019915), null);
                        }
                        else if (mTrip.getMethod() == 2)
                        {
                            switch (mTrip.getSource())
                            {
                                case 2:
                                    modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132019021));
                                    break;
                                case 3:
                                    // A null or empty description keeps the plain mode name.
                                    // Substrings are checked in this order and the first match
                                    // wins, so a description containing both "mywalk" and "myrun"
                                    // gets the first label.
                                    if (mTrip.getSourceDescription() != null && !mTrip.getSourceDescription().isEmpty())
                                    {
                                        String mTripDescLower = mTrip.getSourceDescription().toLowerCase();
                                        if (mTripDescLower.contains("mywalk"))
                                        {
                                            modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132018990));
                                        }
                                        else if (mTripDescLower.contains("myride"))
                                        {
                                            modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132018988));
                                        }
                                        else if (mTripDescLower.contains("myhike"))
                                        {
                                            modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132018987));
                                        }
                                        else if (mTripDescLower.contains("myrun"))
                                        {
                                            modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132018989));
                                        }
                                        else if (mTripDescLower.contains("myfitness"))
                                        {
                                            modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132018986));
                                        }
                                    }
                                    break;
                                case 4:
                                    modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132019031));
                                    break;
                                case 5:
                                    modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132018984));
                                    break;
                                case 6:
                                    modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132018976));
                                    break;
                                case 7:
                                    modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132019018));
                                    break;
                                case 8:
                                    modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132018983));
                                    break;
                                case 9:
                                    modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132018972));
                                    break;
                                case 10:
                                    modeSpanStr = mSelectedMode.nameWithIcon(null, getString(2132018970));
                                    break;
                                // An unlisted source keeps the plain mode name.
                                default:
                                    break;
                            }
                        }
                    }

                    mStatusTextView.setText(modeSpanStr);
                }
                else
                {
                    // With no mode chosen, the status mirrors the spinner's current item.
                    mStatusTextView.setText(mModesSpinnerAdapter.getItemSpannableString(getSpinner().getSelectedItemPosition()));
                }
            }
            else if (selectedDate != null)
            {
                mStatusTextView.setText(Format.get().dateDDMM(selectedDate));
            }
            else if (selectedTime != null)
            {
                mStatusTextView.setText(selectedTime.getName());
            }
            else
            {
                // Row 26 and the traveler and profile rows pass no date or time, so they reach
                // this line. The cast requires those spinners to hold String items.
                mStatusTextView.setText((String)getSpinner().getSelectedItem());
            }

            // Exactly one of spinner and status text is visible. Both are set on every call so a
            // rebound row follows the current mCanEdit.
            if (mCanEdit)
            {
                mSpinner.setVisibility(View.VISIBLE);
                mStatusTextView.setVisibility(View.GONE);
            }
            else
            {
                mSpinner.setVisibility(View.GONE);
                mStatusTextView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * If the date is null or no list entry falls on the same day, the spinner keeps its
         * current selection.
         */
        private void selectSpinnerViewDate(List<Date> dateList, Date selectedDate)
        {
            if (selectedDate != null)
            {
                for (int i = 0; i < dateList.size(); ++i)
                {
                    Date date = dateList.get(i);

                    if (Calendar.get().dateSameAsDate(date, selectedDate))
                    {
                        getSpinner().setSelection(i);
                        return;
                    }
                }
            }
        }

        /**
         * The time is matched by getTime(). A null time or no match keeps the current selection.
         */
        private void selectSpinnerViewTime(List<TripTime> timeList, TripTime selectedTime)
        {
            if (selectedTime != null)
            {
                for (int i = 0; i < timeList.size(); ++i)
                {
                    if (timeList.get(i).getTime() == selectedTime.getTime())
                    {
                        getSpinner().setSelection(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Yes/no row used for items 14, 15, 22 and 24.
     */
    private class TitleRadioGroupViewHolder extends RecordTripViewHolder
    {
        private int mListItem;
        private final TextView mStatusTextView;
        private final RadioGroup mRadioGroup;
        private final RadioButton mRadioButton1;
        private final RadioButton mRadioButton2;
        private final ImageView mImageView;
        private final ConstraintLayout mConstraintLayout;

        public RadioGroup getRadioGroup()
        {
            return mRadioGroup;
        }

        public RadioButton getRadioButton1()
        {
            return mRadioButton1;
        }

        public RadioButton getRadioButton2()
        {
            return mRadioButton2;
        }

        public ConstraintLayout getConstraintLayout()
        {
            return mConstraintLayout;
        }

        private TitleRadioGroupViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem)
        {
            super(inflater, parent, 2131624083);

            mListItem = listItem;

            mConstraintLayout = itemView.findViewById(R.id.cl);
            TextView mTitleTextView = itemView.findViewById(R.id.titleTitle);
            mStatusTextView = itemView.findViewById(R.id.titleStatus);
            mRadioGroup = itemView.findViewById(R.id.trip_formRadioGroup);
            mRadioButton1 = itemView.findViewById(R.id.trip_formRadioBtn1);
            mRadioButton2 = itemView.findViewById(R.id.trip_formRadioBtn2);
            mImageView = itemView.findViewById(R.id.viewHolder_image1);

            Resources res = getResources();

            // SRC_IN keeps the image's shape and replaces its colour with the resource colour.
            mImageView.setColorFilter(ResourcesCompat.getColor(res, 2131099719, null), PorterDuff.Mode.SRC_IN);

            // In Spanish the first button is widened to a scaled width of 70.
            if (Device.usingSpanish())
            {
                ViewGroup.LayoutParams params = mRadioButton1.getLayoutParams();
                params.width = (int)Device.scaledDimension(70);
                mRadioButton1.setLayoutParams(params);
            }

            // This must follow the super constructor, because setOnClickListener there makes the
            // row clickable. Only the two buttons and the info image react to taps.
            itemView.setClickable(false);
            mRadioGroup.setClickable(false);
            mRadioButton1.setClickable(true);
            mRadioButton2.setClickable(true);
            mImageView.setClickable(true);

            // In each branch updateLayout runs before the checked-change listener is set. Checking
            // a button programmatically fires the group's listener, and the initial check must not
            // change state or trigger updateSectionsAndTitlesAndAnimate while the row is being
            // built.
            if (mListItem == 14)
            {
                mTitleTextView.setText(getString(2132018960));

                configureDetailsTitle(mTitleTextView);

                updateLayout();

                mRadioButton1.setText(getString(2132018875));
                mRadioButton2.setText(getString(2132018855));

                mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                {
                    public void onCheckedChanged(RadioGroup group, int checkedId)
                    {
                        // Any choice dismisses the keyboard and clears focus from the form fields,
                        // and hides a shown error before the sections are rebuilt.
                        closeKeyboard();
                        clearFormFocus();

                        mCalloutError.hide();
                        if (checkedId == mRadioButton1.getId())
                        {
                            mSelectedCommuting          = 2;
                        }
                        else if (checkedId == mRadioButton2.getId())
                        {
                            mSelectedCommuting          = 1;
                        }

                        updateSectionsAndTitlesAndAnimate();
                    }
                });

                mImageView.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        // Taps that arrive after the fragment has left its activity are ignored.
                        if (getActivity() == null)
                        {
                            return;
                        }

                        // The info dialog is built once on first tap and reused afterwards.
                        if (mCommutingInfoDialog == null)
                        {
                            AlertDialog.Builder builder;

                            builder = new AlertDialog.Builder(getActivity());

                            builder.setTitle(getString(2132018960));
                            builder.setMessage(getString(2132019811));
                            builder.setPositiveButton(android.R.string.ok,null);

                            mCommutingInfoDialog = builder.create();
                        }

                        mCommutingInfoDialog.show();
                    }
                });
            }
            else if (mListItem == 15)
            {
                mTitleTextView.setText(getString(2132019015));

                configureDetailsTitle(mTitleTextView);

                updateLayout();

                mRadioButton1.setText(getString(2132018875));
                mRadioButton2.setText(getString(2132018855));

                mImageView.setVisibility(android.view.View.GONE);

                mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                {
                    public void onCheckedChanged(RadioGroup group, int checkedId)
                    {
                        closeKeyboard();
                        clearFormFocus();

                        mCalloutError.hide();

                        if (checkedId == mRadioButton1.getId())
                        {
                            mSelectedRoundTrip          = 2;
                        }
                        else if (checkedId == mRadioButton2.getId())
                        {
                            mSelectedRoundTrip          = 1;
                        }

                        updateSectionsAndTitlesAndAnimate();
                    }
                });
            }
            else if (mListItem == 22)
            {
                mTitleTextView.setText(getString(2132019929));

                configureDetailsTitle(mTitleTextView);

                updateLayout();

                mRadioButton1.setText(getString(2132018875));
                mRadioButton2.setText(getString(2132018855));

                mImageView.setOnClickListener(new View.OnClickListener()
                                              {
                                                  public void onClick(View view)
                                                  {
                                                      explainRecordWeekly();
                                                  }
                                              }
                );

                mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                {
                    public void onCheckedChanged(RadioGroup group, int checkedId)
                    {
                        closeKeyboard();
                        clearFormFocus();

                        mCalloutError.hide();
                        if (checkedId == mRadioButton1.getId())
                        {
                            // At 20 or more saved profiles a yes is refused: the flag is set to 1
                            // as if the second button had been chosen, and the alert is shown
                            // instead.
                            if (TripProfiles.get().getProfiles().size() >= 20)
                            {
                                mSelectedRecordWeekly = 1;
                                // Refusing weekly recording also turns off saving a profile, so
                                // neither choice goes past the profile limit.
                                mSelectedSaveProfile = 1;
                                showTooManyTripProfilesAlert();
                            }
                            else
                            {
                                mSelectedRecordWeekly = 2;

                                // Choosing weekly recording always shows the explanation.
                                explainRecordWeekly();
                            }
                        }
                        else if (checkedId == mRadioButton2.getId())
                        {
                            mSelectedRecordWeekly = 1;
                        }

                        updateSectionsAndTitlesAndAnimate();
                    }
                });
            }
            else if (mListItem == 24)
            {
                mTitleTextView.setText(getString(2132019940));

                configureDetailsTitle(mTitleTextView);

                updateLayout();

                mRadioButton1.setText(getString(2132018875));
                mRadioButton2.setText(getString(2132018855));

                mImageView.setVisibility(View.GONE);

                mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                {
                    public void onCheckedChanged(RadioGroup group, int checkedId)
                    {
                        closeKeyboard();
                        clearFormFocus();

                        mCalloutError.hide();
                        if (checkedId == mRadioButton1.getId())
                        {
                            if (TripProfiles.get().getProfiles().size() >= 20)
                            {
                                mSelectedSaveProfile = 1;
                                showTooManyTripProfilesAlert();
                            }
                            else
                            {
                                mSelectedSaveProfile = 2;
                            }
                        }
                        else if (checkedId == mRadioButton2.getId())
                        {
                            mSelectedSaveProfile = 1;
                        }

                        updateSectionsAndTitlesAndAnimate();
                    }
                });
            }
        }

        /**
         * Both bind methods are private, so this one does not override the base bind. It runs only
         * when called on a TitleRadioGroupViewHolder reference, and only then does mListItem
         * follow the bound item.
         */
        private void bind(int listItem)
        {
            super.bind(listItem);

            mListItem = listItem;
        }

        private void updateStatus()
        {
            // The status text matches the checked button, or is empty when neither is checked.
            TextView mTextView = mStatusTextView;
            String result = "";

            if (mRadioButton1.isChecked())
            {
                result = getString(2132018875);
            }
            else if (mRadioButton2.isChecked())
            {
                result = getString(2132018855);
            }

            mTextView.setText(result);

            if (mCanEdit)
            {
                mRadioGroup.setVisibility(View.VISIBLE);
                mStatusTextView.setVisibility(View.GONE);
            }
            else
            {
                mRadioGroup.setVisibility(View.GONE);
                mStatusTextView.setVisibility(View.VISIBLE);
            }
        }

        private void updateLayout()
        {
            /* 1 checks the second button, 2 checks the first */
            if (mListItem == 14)
            {
                if (mSelectedCommuting  == 1)
                {
                    mRadioButton2.setChecked(true);
                }
                else if (mSelectedCommuting == 2)
                {
                    mRadioButton1.setChecked(true);
                }

                // The info image appears only while the trip can be edited. Items 15 and 24 hide
                // it for good in the constructor.
                if (mCanEdit)
                {
                    mImageView.setVisibility(View.VISIBLE);
                }
                else
                {
                    mImageView.setVisibility(View.GONE);
                }
            }
            else if (mListItem == 22)
            {
                if (mSelectedRecordWeekly == 1)
                {
                    mRadioButton2.setChecked(true);
                }
                else if (mSelectedRecordWeekly == 2)
                {
                    mRadioButton1.setChecked(true);
                }

                if (mCanEdit)
                {
                    mImageView.setVisibility(View.VISIBLE);
                }
                else
                {
                    mImageView.setVisibility(View.GONE);
                }
            }
            else if (mListItem == 24)
            {
                if (mSelectedSaveProfile == 1)
                {
                    mRadioButton2.setChecked(true);
                }
                else if (mSelectedSaveProfile == 2)
                {
                    mRadioButton1.setChecked(true);
                }
            }
            else if (mListItem == 15)
            {
                if (mSelectedRoundTrip == 1)
                {
                    mRadioButton2.setChecked(true);
                }
                else if (mSelectedRoundTrip == 2)
                {
                    mRadioButton1.setChecked(true);
                }
            }

            updateStatus();
        }
    }
}
