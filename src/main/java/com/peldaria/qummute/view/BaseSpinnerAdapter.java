/*
 * Spinner adapter whose rows match BaseEditText fields in left padding and input text color, and
 * that shows a placeholder until a row has been drawn. getItem and getView share the
 * mSelectionNotMade flag, which the first rendering of the placeholder turns off.
 */
package com.peldaria.qummute.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldaria.qummute.R;

public class BaseSpinnerAdapter extends ArrayAdapter<Object> {

    private String mNoSelectionText;
    private int mEditTextTextColor;
    /**
     * True until getView renders a row whose text equals the placeholder; setSelectionNotMade can
     * turn it back on.
     */
    private boolean mSelectionNotMade;
    private int mLeftPadding;


    public BaseSpinnerAdapter(Context context, String noSelectionText, int leftPadding) {
        super(context, android.R.layout.simple_spinner_item);

        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // EditTexts have inside padding for text on left side; spinners do not
        // This adjusts the padding to match BaseEditText
        if (leftPadding == -1) {
            // -1 means measure: a throwaway BaseEditText is built only to read its default left
            // padding.
            mLeftPadding = new BaseEditText(context).getPaddingLeft();
        }
        else {
            mLeftPadding = leftPadding;
        }

        mEditTextTextColor = context.getColor(R.color.textInput);

        mNoSelectionText = noSelectionText;
        mSelectionNotMade = true;
    }

    @Override
    public Object getItem(int position) {
        // Ignores position: every row gets the placeholder while the flag is set, and null once it
        // is cleared.
        if (mSelectionNotMade) {
            return mNoSelectionText;
        }
        else {
            return null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setPadding(mLeftPadding, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
            textView.setTextColor(mEditTextTextColor);
            // super.getView filled this view from getItem, so the first row drawn while the flag
            // is set shows the placeholder and then clears the flag.
            if (mSelectionNotMade && textView.getText().toString().equals(mNoSelectionText)) {
                mSelectionNotMade = false;
            }
        }

        return view;
    }

    public boolean isSelectionNotMade() {
        return mSelectionNotMade;
    }

    public void setSelectionNotMade(boolean pSelectionNotMade) {
        mSelectionNotMade = pSelectionNotMade;
    }

    public int getLeftPadding() {
        return mLeftPadding;
    }

    public void setLeftPadding(int leftPadding) {
        mLeftPadding = leftPadding;
    }

    public String getNoSelectionText() {
        return mNoSelectionText;
    }

    public void setNoSelectionText(String noSelectionText) {
        mNoSelectionText = noSelectionText;
    }

    public int getEditTextTextColor() {
        return mEditTextTextColor;
    }

    public void setEditTextTextColor(int color) {
        mEditTextTextColor = color;
    }
}
