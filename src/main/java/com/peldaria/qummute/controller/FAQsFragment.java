package com.peldaria.qummute.controller;

import com.peldaria.qummute.R;

/**
 * The frequently asked questions of the More tab: the help topics, each question opening its
 * answer, under the FAQs title.
 */
public class FAQsFragment extends HelpTopicsFragment {

    private static final String TAG = "QM_FAQsFrag";

    public static FAQsFragment newInstance() {
        return new FAQsFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (updateMoreFragment() && getActivity() != null) {
            getActivity().setTitle(getString(R.string.more_faqs));
        }
    }

    @Override
    public String getTAG() {
        return TAG;
    }
}
