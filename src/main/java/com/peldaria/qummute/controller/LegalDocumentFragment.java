/*
 * Displays one LegalDocument as HTML in the web view provided by BaseWebViewFragment and offers it
 * for sharing as plain text. newInstance stores the document in the fragment arguments, and
 * onCreate reads it back. onCreateView attaches a menu provider whose share action uses the
 * document. onResume sets the title and loads the wrapped HTML.
 */
package com.peldaria.qummute.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.LegalDocument;
import com.peldaria.qummute.view.HTML;

public class LegalDocumentFragment extends BaseWebViewFragment {

    public static final String TAG = "QM_LegalDocumentFrag";

    private static final String ARGUMENT_LEGAL_DOCUMENT = "legal_document";

    private LegalDocument mLegalDocument;

    /**
     * Use this factory, because the document is read only from these arguments; mLegalDocument
     * stays null if they are absent.
     */
    public static LegalDocumentFragment newInstance(LegalDocument legalDocument) {
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_LEGAL_DOCUMENT, legalDocument);

        LegalDocumentFragment fragment = new LegalDocumentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mLegalDocument = (LegalDocument) args.getSerializable(ARGUMENT_LEGAL_DOCUMENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Tied to the view lifecycle owner, so the provider is removed along with the view and is
        // not added twice when the view is recreated.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                updateOptionsMenu();
            }

            private boolean handledOnMenuItemSelected(MenuItem item) {
                // Compared by identity with the base class's share item; any other item returns
                // false, so other providers or the activity can handle it.
                if (item == getShareMenuItem()) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    // The subject puts the branded app name before the title; for example, app
                    // name "X" and title "Privacy" give "X Privacy".
                    i.putExtra(Intent.EXTRA_SUBJECT, Branding.get(getActivity()).getAppName()
                            + " " + mLegalDocument.getTitle());
                    i.putExtra(Intent.EXTRA_TITLE, mLegalDocument.getTitle());
                    i.putExtra(Intent.EXTRA_TEXT, getShareableContent());
                    startActivity(Intent.createChooser(i, getString(R.string.share_item, mLegalDocument.getTitle())));
                    return true;
                }
                return false;
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                return handledOnMenuItemSelected(menuItem);
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);
        return v;
    }

    @Override
    public void updateOptionsMenu() {
        // Runs the base menu setup first, then hides delete, previous and next, which a single
        // document does not use; each is null-checked because the menu item may not exist yet.
        super.updateOptionsMenu();

        if (getDeleteMenuItem() != null) {
            getDeleteMenuItem().setVisible(false);
        }
        if (getPreviousMenuItem() != null) {
            getPreviousMenuItem().setVisible(false);
        }
        if (getNextMenuItem() != null) {
            getNextMenuItem().setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // All view work, including loading the document, happens only when updateMoreFragment
        // returns true.
        if (updateMoreFragment()) {
            showActionBar();
            updateOptionsMenu();

            if (getActivity() != null) {
                getActivity().setTitle(mLegalDocument.getTitle());
            }

            // HTML builds a page around the document, and the result is handed to the base web
            // view for display.
            String document = HTML.get(getActivity()).wrapLegalDocument(mLegalDocument);
            updateWebView(document);
        }
    }
}
