/*
 * Shows a dialog that offers an original and a suggested address and reports the user's pick by
 * posting one of two empty EventBus messages. Callers set both addresses through the setters and
 * then call show(), which formats them into the two text views and clears the pending flag. Each
 * of the six click handlers (label, address text and radio button for each choice) ignores the
 * click if a choice is already pending. Otherwise it marks that choice, waits 300 ms, dismisses
 * the dialog and posts the matching message. Because all handlers share mSelectionPending, only
 * the first click in each showing posts a message.
 */
package com.peldaria.qummute.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Address;

import org.greenrobot.eventbus.EventBus;

public class AddressSelectionDialog {
    private Address mOriginalAddress;
    private final TextView mOriginalAddressTextView;
    private Address mSuggestedAddress;
    private final TextView mSuggestedAddressTextView;

    private final Dialog mAddressSelectDialog;
    /**
     * Set to true by whichever handler fires first and cleared only in show(), so a reused
     * instance accepts exactly one selection per showing.
     */
    private boolean mSelectionPending;

    public AddressSelectionDialog(Activity context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Inflated with a null parent because the dialog supplies the container once the view is
        // passed to builder.setView below.
        final View view = context.getLayoutInflater().inflate(R.layout.address_select_layout, null);

        mOriginalAddressTextView = (TextView) view.findViewById(R.id.original_address_text_view);
        mSuggestedAddressTextView = (TextView) view.findViewById(R.id.suggested_address_text_view);
        TextView originalAddressLabelTextView = (TextView) view.findViewById(R.id.original_address_label_text_view);
        TextView suggestedAddressLabelTextView = (TextView) view.findViewById(R.id.suggested_address_label_text_view);
        RadioButton originalAddressRadioButton = (RadioButton) view.findViewById(R.id.original_address_checkbox);
        RadioButton suggestedAddressRadioButton = (RadioButton) view.findViewById(R.id.suggested_address_checkbox);

        originalAddressLabelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without this guard a second tap during the 300 ms delay would queue another
                // dismiss and post a second, possibly conflicting, done message.
                if (mSelectionPending) {
                    return;
                }
                mSelectionPending = true;
                // Checks the radio so the user sees which row was chosen during the delay before
                // the dialog closes.
                originalAddressRadioButton.setChecked(true);

                // The no-argument Handler binds to the looper of the current thread, which here is
                // the UI thread running the click, so the dismiss also runs on the UI thread.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The field is assigned only at the end of the constructor, but this
                        // runnable runs after a click, and clicks can only happen once show() has
                        // displayed the built dialog.
                        mAddressSelectDialog.dismiss();

                        // The message carries no data; a subscriber tells the choice apart by the
                        // message type and reads the address through the getters.
                        EventBus.getDefault().post(new USPSSelectOriginalAddressDoneMessage());
                    }
                }, 300);
            }
        });

        mOriginalAddressTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSelectionPending) {
                    return;
                }
                mSelectionPending = true;
                originalAddressRadioButton.setChecked(true);

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAddressSelectDialog.dismiss();

                        EventBus.getDefault().post(new USPSSelectOriginalAddressDoneMessage());
                    }
                }, 300);
            }
        });

        // Unlike the label and text handlers, this one skips setChecked because tapping the radio
        // button already checks it.
        originalAddressRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSelectionPending) {
                    return;
                }
                mSelectionPending = true;
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAddressSelectDialog.dismiss();

                        EventBus.getDefault().post(new USPSSelectOriginalAddressDoneMessage());
                    }
                }, 300);
            }
        });

        // Suggested-address counterpart of the original-address handlers above, posting
        // USPSSelectSuggestedAddressDoneMessage instead.
        mSuggestedAddressTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSelectionPending) {
                    return;
                }
                mSelectionPending = true;
                suggestedAddressRadioButton.setChecked(true);

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAddressSelectDialog.dismiss();

                        EventBus.getDefault().post(new USPSSelectSuggestedAddressDoneMessage());
                    }
                }, 300);
            }
        });

        suggestedAddressLabelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSelectionPending) {
                    return;
                }
                mSelectionPending = true;
                suggestedAddressRadioButton.setChecked(true);

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAddressSelectDialog.dismiss();

                        EventBus.getDefault().post(new USPSSelectSuggestedAddressDoneMessage());
                    }
                }, 300);
            }
        });

        suggestedAddressRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSelectionPending) {
                    return;
                }
                mSelectionPending = true;
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAddressSelectDialog.dismiss();

                        EventBus.getDefault().post(new USPSSelectSuggestedAddressDoneMessage());
                    }
                }, 300);


            }
        });

        builder.setTitle(context.getString(R.string.select_address_title));
        builder.setView(view);
        // The dialog is built after every listener is attached; the listeners read it only when
        // they run, never during construction.
        mAddressSelectDialog = builder.create();
    }

    /**
     * Re-reads both address fields on every call, so setter changes made between showings appear
     * the next time the dialog opens.
     */
    public void show() {
        mOriginalAddressTextView.setText(addressTextForAddress(mOriginalAddress));
        mSuggestedAddressTextView.setText(addressTextForAddress(mSuggestedAddress));

        mSelectionPending = false;
        mAddressSelectDialog.show();
    }

    /**
     * Joins the non-empty parts address1, address2 and cityStateZip() with newlines, so there is
     * never a leading, trailing or doubled newline. For example, address1 "A", a null address2 and
     * cityStateZip "C" give "A\nC". A null address gives "".
     */
    private String addressTextForAddress(Address address) {
        String addressText = "";

        if (address != null) {
            if (address.getAddress1() != null && !address.getAddress1().isEmpty()) {
                addressText = addressText + address.getAddress1();
            }

            if (address.getAddress2() != null && !address.getAddress2().isEmpty()) {
                // A newline is added only when some earlier part was already written.
                if (!addressText.isEmpty()) {
                    addressText = addressText + "\n";
                }

                addressText = addressText + address.getAddress2();
            }

            final String city = address.cityStateZip();
            if (city != null && !city.isEmpty()) {
                if (!addressText.isEmpty()) {
                    addressText = addressText + "\n";
                }

                addressText = addressText + city;
            }
        }

        return addressText;
    }

    public Address getOriginalAddress() {
        return mOriginalAddress;
    }

    public void setOriginalAddress(Address originalAddress) {
        mOriginalAddress = originalAddress;
    }

    public Address getSuggestedAddress() {
        return mSuggestedAddress;
    }

    public void setSuggestedAddress(Address suggestedAddress) {
        mSuggestedAddress = suggestedAddress;
    }

    /**
     * Marker type for the suggested choice; it has no fields.
     */
    public static class USPSSelectSuggestedAddressDoneMessage {
    }

    public static class USPSSelectOriginalAddressDoneMessage {
    }
}
