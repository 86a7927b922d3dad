/*
 * newInstance stores the topic as a serializable argument, and onCreate reads it back into
 * mHelpTopic. onResume acts only when updateMoreFragment returns true: it shows the action bar,
 * hides the paging, sharing and deleting menu items, sets the topic title and loads the HTML that
 * HTML.wrapHelpTopic builds into the web view. The topic must be present by onResume, since its
 * title is read there without a null check.
 */
package com.peldaria.qummute.controller;

import android.os.Bundle;

import com.peldaria.qummute.model.HelpTopic;
import com.peldaria.qummute.view.HTML;

/**
 * Shows one HelpTopic, passed in through the arguments, with its text in the base web view.
 */
public class HelpTopicFragment extends BaseWebViewFragment {

    public static final String TAG = "QM_HelpTopicFrag";

    /**
     * The same key is used to write the topic in newInstance and to read it in onCreate.
     */
    private static final String ARGUMENT_HELP_TOPIC = "help_topic";

    private HelpTopic mHelpTopic;

    public static HelpTopicFragment newInstance(HelpTopic helpTopic) {
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_HELP_TOPIC, helpTopic);

        HelpTopicFragment fragment = new HelpTopicFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments mHelpTopic stays null, and onResume would then fail on getTitle.
            mHelpTopic = (HelpTopic) args.getSerializable(ARGUMENT_HELP_TOPIC);
        }
    }

    /**
     * A single topic has nothing to page through, share or delete, so every item is hidden.
     */
    @Override
    public void updateOptionsMenu() {
        // The base runs first, so these hides come after whatever it sets.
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
        if (getShareMenuItem() != null) {
            getShareMenuItem().setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (updateMoreFragment()) {
            showActionBar();
            updateOptionsMenu();

            if (getActivity() != null) {
                getActivity().setTitle(mHelpTopic.getTitle());
            }

            updateWebView(HTML.get(getActivity()).wrapHelpTopic(mHelpTopic));
        }
    }

    @Override
    public String getTAG() {
        return TAG;
    }
}
