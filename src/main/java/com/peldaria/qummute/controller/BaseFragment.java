/*
 * Serves as the base class for fragments hosted by BottomNavActivity. Navigation calls, tab
 * queries and tab refresh requests are forwarded to the host activity; they return false or 0, or
 * do nothing, when the fragment is detached. Every forwarding method except dismissFragment casts
 * getActivity() straight to BottomNavActivity, so those methods assume that host type. The class
 * also manages the soft keyboard and action bar visibility, shows a reusable OK alert, and caches
 * the theme's window background colour. onPause always hides the keyboard so it does not stay open
 * over whatever screen comes next.
 */
package com.peldaria.qummute.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.peldaria.qummute.R;
import com.peldaria.qummute.view.BaseEditText;

public class BaseFragment extends Fragment {
    /**
     * Fixed at 1 and returned by getFragmentContainerType().
     */
    public final int FRAGMENT_CONTAINER_TYPE = 1;
    /**
     * Zero means "not yet resolved"; getActivityBackgroundColor() fills it in lazily. If the
     * resolved colour is itself 0, it is looked up again on every call.
     */
    public int mActivityBackgroundColor = 0;

    /**
     * Created on first use by showOKAlert and then reused, with its title and message overwritten
     * on each call.
     */
    private AlertDialog mOKAlert;

    public BaseFragment() {
        super();
    }

    /**
     * Returns null in this class.
     */
    public String getTAG() {
        return null;
    }

    public void matchActivityBackgroundColor(View backgroundView) {
        backgroundView.setBackgroundColor(getActivityBackgroundColor());
    }

    /**
     * Does nothing when the fragment is not attached, because getActivity() is then null.
     */
    public void showFragment(BaseFragment fragment, boolean addToBackStack) {
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.showFragment(fragment, addToBackStack);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // "Clean up" before we exit.
        closeKeyboard();
    }

    public void hideActionBar() {
        if (getActivity() != null) {
            // The status bar gets the same colour whether the action bar is hidden or shown.
            getActivity().getWindow().setStatusBarColor(getActivity().getColor(R.color.midnight_blue));
        }

        final AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if (appCompatActivity != null) {
            final ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                // Animation is disabled so the bar disappears immediately instead of sliding
                // during the fragment transition.
                actionBar.setShowHideAnimationEnabled(false);
                actionBar.hide();
            }
        }
    }


    public void showActionBar() {
        if (getActivity() != null) {
            getActivity().getWindow().setStatusBarColor(getActivity().getColor(R.color.midnight_blue));
        }

        final AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if (appCompatActivity != null) {
            final ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setShowHideAnimationEnabled(false);
                // Elevation is set to 0 so the shown bar casts no shadow onto the fragment
                // content.
                actionBar.setElevation(0);
                actionBar.show();
            }
        }
    }

    /**
     * A null title falls back to the qummute_any_title string. The message is passed through as
     * given, including null.
     */
    public void showOKAlert(String title, String message) {
        if (mOKAlert == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // A null listener means the OK button only closes the alert.
            builder.setPositiveButton(android.R.string.ok, null);
            mOKAlert = builder.create();
        }

        if (title != null) {
            mOKAlert.setTitle(title);
        } else {
            mOKAlert.setTitle(getString(R.string.qummute_any_title));
        }

        mOKAlert.setMessage(message);
        mOKAlert.show();
    }

    /**
     * Asks the host to refresh its rides tab and returns the host's answer, or false when
     * detached. The other update*Fragment methods follow the same pattern for their own tabs.
     */
    public boolean updateRidesFragment() {
        final BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            return bottomNavActivity.updateRidesFragment();
        }

        return false;
    }

    public boolean updateTripPlannerFragment() {
        final BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            return bottomNavActivity.updateTripPlannerFragment();
        }

        return false;
    }

    public boolean updateTripsFragment() {
        final BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            return bottomNavActivity.updateTripsFragment();
        }

        return false;
    }

    public boolean updateRewardsFragment() {
        final BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            return bottomNavActivity.updateRewardsFragment();
        }

        return false;
    }

    public boolean updateMeFragment() {
        final BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            return bottomNavActivity.updateMeFragment();
        }

        return false;
    }

    public boolean updateMoreFragment() {
        final BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            return bottomNavActivity.updateMoreFragment();
        }

        return false;
    }

    /**
     * Reports whether the host has the rides tab selected, or false when detached. The other
     * *TabSelected methods behave the same for their tabs.
     */
    public boolean ridesTabSelected() {
        final BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            return bottomNavActivity.ridesTabSelected();
        }

        return false;
    }

    public boolean tripsTabSelected() {
        final BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            return bottomNavActivity.tripsTabSelected();
        }

        return false;
    }

    public boolean rewardsTabSelected() {
        final BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            return bottomNavActivity.rewardsTabSelected();
        }

        return false;
    }

    public boolean meTabSelected() {
        final BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            return bottomNavActivity.meTabSelected();
        }

        return false;
    }

    public boolean moreTabSelected() {
        final BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            return bottomNavActivity.moreTabSelected();
        }

        return false;
    }

    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    /**
     * Returns no view, so a BaseFragment used directly has no UI; subclasses inflate their own
     * layout.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return null;
    }

    public void dismissFragment() {
        // Uses instanceof rather than a cast, so under any other host or when detached this method
        // does nothing.
        if (getActivity() instanceof BottomNavActivity) {
            ((BottomNavActivity) getActivity()).onSupportNavigateUp();
        }
    }

    public void clearBackStack() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.clearBackStack();
        }
    }

    /**
     * Focus must be requested before the keyboard is toggled, so the input method attaches to this
     * field.
     */
    public void selectEditText(BaseEditText editText) {
        if (editText != null && getActivity() != null) {
            editText.requestFocus();

            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // toggleSoftInput flips the keyboard state, so calling this while the keyboard is
                // already up may hide it.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }

    /**
     * The Activity and Dialog overloads only find the focused view and a context, then delegate to
     * the (View, Context) overload; with nothing focused, no keyboard is hidden.
     */
    public void closeKeyboard() {
        if (getActivity() != null) {
            closeKeyboard(getActivity().getCurrentFocus(), getActivity());
        }
    }

    public void closeKeyboard(Dialog dialog) {
        if (dialog != null && dialog.getWindow() != null) {
            closeKeyboard(dialog.getWindow().getCurrentFocus(), dialog.getContext());
        }
    }

    public void closeKeyboard(View focusedView, Context context) {
        if (focusedView != null && context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // The window token of any view in the window identifies which keyboard to hide;
                // flags 0 means no special hide conditions.
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Mirrors closeKeyboard: the no-argument and Dialog forms resolve the focused view and
     * delegate to the (View, Context) overload.
     */
    public void showKeyboard() {
        if (getActivity() != null) {
            showKeyboard(getActivity().getCurrentFocus(), getActivity());
        }
    }

    public void showKeyboard(Dialog dialog) {
        if (dialog != null && dialog.getWindow() != null) {
            showKeyboard(dialog.getWindow().getCurrentFocus(), dialog.getContext());
        }
    }

    public void showKeyboard(View focusedView, Context context) {
        if (focusedView != null && context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(focusedView, 0);
            }
        }
    }

    /**
     * Resolves android:windowBackground from the activity theme, following references, and caches
     * the value only when the result is a colour integer. If the background is a drawable, or the
     * fragment is detached, this returns 0 and tries again on the next call.
     */
    public int getActivityBackgroundColor() {
        if (mActivityBackgroundColor == 0) {
            if (getActivity() != null) {
                final TypedValue typedValue = new TypedValue();
                getActivity().getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
                if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                    mActivityBackgroundColor = typedValue.data;
                }
            }
        }

        return mActivityBackgroundColor;
    }

    /**
     * Returns the host's overlay back stack count, or 0 when detached.
     */
    public int getOverlayBackStackCount() {
        final BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            return bottomNavActivity.getOverlayBackstackCount();
        }

        return 0;
    }
}
