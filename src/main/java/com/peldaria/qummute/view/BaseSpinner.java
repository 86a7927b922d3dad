package com.peldaria.qummute.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A spinner that tells a selection the member made from one the code made: userMadeSelection is
 * true inside the item-selected listener only when the member opened the list (performClick)
 * since the last selection. A selection the listener itself makes while handling the member's one
 * (moving past a hint row that the pick removed) carries on the member's selection.
 */
public class BaseSpinner extends AppCompatSpinner {

    private boolean mUserOpened;
    private boolean mUserMadeSelection;

    public BaseSpinner(Context context) {
        super(context);
    }

    public BaseSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean performClick() {
        mUserOpened = true;
        return super.performClick();
    }

    @Override
    public void setSelection(int position) {
        if (mUserMadeSelection && position != getSelectedItemPosition()) {
            mUserOpened = true;
        }
        super.setSelection(position);
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        if (listener == null) {
            super.setOnItemSelectedListener(null);
            return;
        }

        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mUserMadeSelection = mUserOpened;
                mUserOpened = false;
                try {
                    listener.onItemSelected(parent, view, position, id);
                } finally {
                    mUserMadeSelection = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    public boolean userMadeSelection() {
        return mUserMadeSelection;
    }
}
