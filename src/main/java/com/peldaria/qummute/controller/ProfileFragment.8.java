package com.peldaria.qummute.controller;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.CalloutView;

/**
 * Every field error on this form shares the one mCalloutError, and its callout tag records which
 * error it is showing. Each show method skips the redraw when the callout is already visible with
 * that method's own tag, so repeated validation calls leave it in place. A new error needs a tag
 * not already used in this class.
 */
public class ProfileFragment extends BaseFragment {
	private TitleTextInputViewHolder               mUsernameView;
	private TitleTextInputViewHolder               mFirstNameView;
	private TitleTextInputViewHolder               mLastNameView;
	private TitleSpinnerViewHolder                 mGenderView;
	private TitleRadioGroupViewHolder              mSmokerView;
	private TitleTextButtonImageViewHolder         mOrgNameView;
	private TitleRadioGroupViewHolder              mOrganizationView;
	private TitleTextButtonViewHolder              mOrgWebsiteView;
	private TitleTextButtonViewHolder              mAboutMeView;
	private TitleTextButtonViewHolder              mHomeAddressView;
	private TitleSpinnerSpinnerViewHolder          mBaselineView;
	private TitleSpinnerImageViewHolder            mLeaveTimeView;
	private TitleSpinnerImageViewHolder            mReturnTimeView;
	private CalloutView                            mCalloutError;

	private String mUsername;

	private void showUserNameError(String username, boolean reshow) {
		// Nothing is shown until mUsername has been set. Only mFirstNameView is null-checked here;
		// mUsernameView and mCalloutError must already exist, as every other show method except
		// showOrgError also assumes.
		if (mUsername == null) return;
		if (mFirstNameView == null) return;
		// Focus moves to the username field only on a first show and only if it lacks focus. A
		// reshow leaves focus where it is.
		if (!mUsernameView.getEditText().hasFocus() && !reshow) mUsernameView.focusOnEditText();
		// We will not reshow this message if it's already showing.
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != 1) || reshow) {
			// The username argument itself becomes the callout text.
			mCalloutError.setText(username);
			mCalloutError.setTextAlignment(2);
			mCalloutError.setNotchPosition(1);
			int notchOffsetX = mFirstNameView.getEditText().getPaddingLeft() + (int)Device.scaledDimension(8);
			mCalloutError.pointNotchTo(notchOffsetX, 0);
			mCalloutError.setCalloutTag(1);
			// The callout is anchored to the first-name field and shown in that row's layout, not
			// the username row.
			mCalloutError.constrainView(mFirstNameView.getEditText(),
										ConstraintSet.START,
										mFirstNameView.getConstraintLayout(),
										ConstraintSet.TOP,
										null,
										ConstraintSet.RIGHT,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mFirstNameView.getConstraintLayout());
		}
	}

	private void showFirstNameBlankError() {
		BaseEditText editText = mFirstNameView.getEditText();
		// Text-field errors keep or give focus to the field so the value can be corrected straight
		// away.
		if (!editText.hasFocus()) mFirstNameView.focusOnEditText();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != 3)) {
			mCalloutError.setText(getString(2132019664));
			mCalloutError.setTextAlignment(2);
			mCalloutError.setNotchPosition(11);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
			int notchOffsetX = editText.getPaddingLeft() + (int)Device.scaledDimension(4);
			// The blank-name errors aim the notch at scaled offsets 4 and 15 inside the field's
			// padding and margin. The invalid-value errors use 0 and 22.
			int notchOffsetY = params.topMargin + (int)Device.scaledDimension(15);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(3);
			mCalloutError.constrainView(editText,
										ConstraintSet.START,
										mFirstNameView.getConstraintLayout(),
										ConstraintSet.TOP,
										null,
										ConstraintSet.RIGHT,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mFirstNameView.getConstraintLayout());
		}
	}

	private void showLastNameBlankError() {
		BaseEditText editText = mLastNameView.getEditText();
		if (!editText.hasFocus()) mLastNameView.focusOnEditText();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != 5)) {
			mCalloutError.setText(getString(2132019665));
			mCalloutError.setTextAlignment(2);
			mCalloutError.setNotchPosition(11);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
			int notchOffsetX = editText.getPaddingLeft() + (int)Device.scaledDimension(4);
			int notchOffsetY = params.topMargin + (int)Device.scaledDimension(15);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(5);
			mCalloutError.constrainView(editText,
										ConstraintSet.START,
										mLastNameView.getConstraintLayout(),
										ConstraintSet.TOP,
										null,
										ConstraintSet.RIGHT,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mLastNameView.getConstraintLayout());
		}
	}

	private void showUserNameInvalidError() {
		BaseEditText editText = mUsernameView.getEditText();
		if (!editText.hasFocus()) mUsernameView.focusOnEditText();
		// Tag 2 is shared by all four username errors. While any of them is visible, calling a
		// different username error afterwards does not replace the text or the notch.
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != 2)) {
			// The two values fill the resource's two format arguments as strings. The first-name
			// and last-name invalid errors pass 1 and 32 to the same resource instead.
			String message = getString(2132019669, String.valueOf(6), String.valueOf(16));
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(3);
			mCalloutError.setNotchPosition(5);
			// The cast holds only while the field's direct parent is a ConstraintLayout. Under any
			// other parent it throws ClassCastException, and so does every other show method here.
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
			int notchOffsetX = 0;
			// The notch Y is measured from the row's top. Example: a topMargin of 24 with
			// scaledDimension(22) returning 66 points it 90 px down. The int cast drops any
			// fraction of the scaled value.
			int notchOffsetY = params.topMargin + (int)Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(2);
			// The callout is placed against the row's layout and the field's start, unlike the
			// blank errors, which anchor it to the field itself.
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mUsernameView.getConstraintLayout(),
										ConstraintSet.TOP,
										editText,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mUsernameView.getConstraintLayout());
		}
	}

	private void showUserNameServerInvalidError() {
		BaseEditText editText = mUsernameView.getEditText();
		if (!editText.hasFocus()) mUsernameView.focusOnEditText();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != 2)) {
			String message = getString(2132019671);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(3);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int)Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(2);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mUsernameView.getConstraintLayout(),
										ConstraintSet.TOP,
										editText,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mUsernameView.getConstraintLayout());
		}
	}

	private void showUserNameDirtyError() {
		BaseEditText editText = mUsernameView.getEditText();
		if (!editText.hasFocus()) mUsernameView.focusOnEditText();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != 2)) {
			String message = getString(2132019662);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(3);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int)Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(2);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mUsernameView.getConstraintLayout(),
										ConstraintSet.TOP,
										editText,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mUsernameView.getConstraintLayout());
		}
	}

	private void showUserNameTakenError() {
		BaseEditText editText = mUsernameView.getEditText();
		if (!editText.hasFocus()) mUsernameView.focusOnEditText();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != 2)) {
			String message = getString(2132019683);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(3);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int)Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(2);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mUsernameView.getConstraintLayout(),
										ConstraintSet.TOP,
										editText,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mUsernameView.getConstraintLayout());
		}
	}

	private void showFirstNameInvalidError() {
		BaseEditText editText = mFirstNameView.getEditText();
		if (!editText.hasFocus()) mFirstNameView.focusOnEditText();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != 4)) {
			String message = getString(2132019669, String.valueOf(1), String.valueOf(32));
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(3);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int)Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(4);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mFirstNameView.getConstraintLayout(),
										ConstraintSet.TOP,
										editText,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mFirstNameView.getConstraintLayout());
		}
	}

	private void showLastNameInvalidError() {
		BaseEditText editText = mLastNameView.getEditText();
		if (!editText.hasFocus()) mLastNameView.focusOnEditText();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != 6)) {
			String message = getString(2132019669, String.valueOf(1), String.valueOf(32));
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(3);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int)Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(6);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mLastNameView.getConstraintLayout(),
										ConstraintSet.TOP,
										editText,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mLastNameView.getConstraintLayout());
		}
	}

	private void showGenderNotSelectedError() {
		BaseSpinner spinner = mGenderView.getSpinner();
		// Spinner, radio group and text-button errors instead clear form focus and close the
		// keyboard, since none of these controls takes typed input.
		clearFormFocus();
		closeKeyboard();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != 7)) {
			String message = getString(2132019677);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(3);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) spinner.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int) Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(7);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mGenderView.getConstraintLayout(),
										ConstraintSet.TOP,
										spinner,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mGenderView.getConstraintLayout());
		}
	}

	private void showSmokesNotSelectedError() {
		RadioGroup radioGroup = mSmokerView.getRadioGroup();
		clearFormFocus();
		closeKeyboard();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != 8)) {
			String message = getString(2132019678);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(3);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) radioGroup.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int) Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(8);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mSmokerView.getConstraintLayout(),
										ConstraintSet.TOP,
										radioGroup,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mSmokerView.getConstraintLayout());
		}
	}

	private void showOrganizationNotSelectedError() {
		RadioGroup radioGroup = mOrganizationView.getRadioGroup();
		clearFormFocus();
		closeKeyboard();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != 9)) {
			String message = getString(2132018891);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(3);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) radioGroup.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int) Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(9);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mOrganizationView.getConstraintLayout(),
										ConstraintSet.TOP,
										radioGroup,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mOrganizationView.getConstraintLayout());
		}
	}

	private void showAboutMeDirtyError() {
		TextView textButton = mAboutMeView.getTextViewButton();
		clearFormFocus();
		closeKeyboard();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != 19)) {
			// This message resource is also used by the username and organization-name dirty
			// errors. Tag 19 keeps this one separate from them.
			String message = getString(2132019662);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(3);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) textButton.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int) Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(19);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mAboutMeView.getConstraintLayout(),
										ConstraintSet.TOP,
										textButton,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mAboutMeView.getConstraintLayout());
		}
	}

	private void showHomeAddressError() {
		TextView textButton = mHomeAddressView.getTextViewButton();
		clearFormFocus();
		closeKeyboard();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != 10)) {
			String message = getString(2132019668);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(3);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) textButton.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int) Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(10);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mHomeAddressView.getConstraintLayout(),
										ConstraintSet.TOP,
										textButton,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mHomeAddressView.getConstraintLayout());
		}
	}

	private void showBaselineModeNotSelectedError() {
		BaseSpinner baselineModeSpinner = mBaselineView.getSpinner();
		clearFormFocus();
		closeKeyboard();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != 11)) {
			String message = getString(2132019675);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(3);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) baselineModeSpinner.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int) Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(11);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mBaselineView.getConstraintLayout(),
										ConstraintSet.TOP,
										baselineModeSpinner,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mBaselineView.getConstraintLayout());
		}
	}

	private void showBaselineDaysNotSelectedError() {
		BaseSpinner baselineModeSpinner = mBaselineView.getSpinner();
		clearFormFocus();
		closeKeyboard();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != 12)) {
			String message = getString(2132019676);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(3);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) baselineModeSpinner.getLayoutParams();
			int notchOffsetX = 0;
			// Using 66 instead of 22 puts the notch further down the row than the mode error does.
			// The callout is still anchored beside the spinner returned by getSpinner().
			int notchOffsetY = params.topMargin + (int) Device.scaledDimension(66);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(12);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mBaselineView.getConstraintLayout(),
										ConstraintSet.TOP,
										baselineModeSpinner,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mBaselineView.getConstraintLayout());
		}
	}

	private void showLeaveTimeNotSelectedError() {
		BaseSpinner leaveTimeSpinner = mLeaveTimeView.getSpinner();
		clearFormFocus();
		closeKeyboard();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != 13)) {
			String message = getString(2132019680);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(3);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) leaveTimeSpinner.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int) Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(13);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mLeaveTimeView.getConstraintLayout(),
										ConstraintSet.TOP,
										leaveTimeSpinner,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mLeaveTimeView.getConstraintLayout());
		}
	}

	private void showReturnTimeNotSelectedError() {
		BaseSpinner returnTimeSpinner = mReturnTimeView.getSpinner();
		clearFormFocus();
		closeKeyboard();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != 14)) {
			// Leave and return time share this message but keep tags 13 and 14. Moving from one of
			// these errors to the other therefore still redraws and re-anchors the callout.
			String message = getString(2132019680);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(3);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) returnTimeSpinner.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int) Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(14);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mReturnTimeView.getConstraintLayout(),
										ConstraintSet.TOP,
										returnTimeSpinner,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mReturnTimeView.getConstraintLayout());
		}
	}

	private void showOrgNameDirtyError() {
		TextView textView = mOrgNameView.getTextViewButton();
		clearFormFocus();
		closeKeyboard();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != 18)) {
			String message = getString(2132019662);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(3);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int) Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(18);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mOrgNameView.getConstraintLayout(),
										ConstraintSet.TOP,
										textView,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);
			mCalloutError.show(mOrgNameView.getConstraintLayout());
		}
	}

	private void showOrgWebsiteError() {
		TextView textView = mOrgWebsiteView.getTextViewButton();
		clearFormFocus();
		closeKeyboard();
		if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != 18)) {
			String message = getString(2132019667);
			mCalloutError.setText(message);
			mCalloutError.setTextAlignment(3);
			mCalloutError.setNotchPosition(5);
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
			int notchOffsetX = 0;
			int notchOffsetY = params.topMargin + (int) Device.scaledDimension(22);
			mCalloutError.pointNotchTo(notchOffsetX, notchOffsetY);
			mCalloutError.setCalloutTag(18);
			mCalloutError.constrainView(null,
										ConstraintSet.START,
										mOrgWebsiteView.getConstraintLayout(),
										ConstraintSet.TOP,
										textView,
										ConstraintSet.START,
										null,
										ConstraintSet.BOTTOM);

			mCalloutError.show(mOrgWebsiteView.getConstraintLayout());
		}
	}

	/**
	 * This is the only error method that tolerates a missing row, button, layout params or callout
	 * and returns quietly. Focus is cleared and the keyboard closed even when it returns early.
	 */
	private void showOrgError() {
		clearFormFocus();
		closeKeyboard();
		if (mOrgNameView == null) return;
		TextView orgTextButton = mOrgNameView.getTextViewButton();
		if (orgTextButton == null) return;
		// A null params value also ends the method before anything is shown.
		ConstraintLayout.LayoutParams textLayoutParams = (ConstraintLayout.LayoutParams) orgTextButton.getLayoutParams();
		if (textLayoutParams == null) return;
		if (mCalloutError != null) {
			if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != 145)) {
				mCalloutError.setText(getString(2132019666));
				mCalloutError.setTextAlignment(2);
				mCalloutError.setNotchPosition(11);
				int left = orgTextButton.getPaddingLeft() + (int) Device.scaledDimension(4);
				// getHeight() is 0 before the button has been laid out, and the notch then sits at
				// the top margin alone. Example: a height of 121 gives 60 through integer
				// division, and with a topMargin of 16 the notch Y is 76.
				int top = orgTextButton.getHeight() / 2;
				mCalloutError.pointNotchTo(left, textLayoutParams.topMargin + top);
				mCalloutError.setCalloutTag(145);
				mCalloutError.constrainView(orgTextButton,
											ConstraintSet.START,
											mOrgNameView.getConstraintLayout(),
											ConstraintSet.TOP,
											null,
											ConstraintSet.RIGHT,
											null,
											ConstraintSet.BOTTOM);
				mCalloutError.show(mOrgNameView.getConstraintLayout());
			}
		}
	}

}
