/*
 * Lists the titles of the LegalDocuments documents in a RecyclerView with a branding footer row.
 * It opens a LegalDocumentFragment for the tapped document, or for a document type preselected
 * through newInstance. onResume asks the shared LegalDocuments object to fetch, and results come
 * back as EventBus messages on the main thread. Those messages stop the swipe spinner and update
 * the progress bar, empty text and adapter. Adapter updates that arrive while an enter or exit
 * animation runs are held in mRefreshAdapter and applied when it ends.
 */
package com.peldaria.qummute.controller;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.LegalDocument;
import com.peldaria.qummute.model.LegalDocuments;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LegalDocumentsFragment extends BaseFragment {

    private static final String TAG = "QM_LegalDocumentsFrag";
    private static final String ARGUMENT_PRESELECTED_LEGAL_DOC_TYPE = "preselected_legal_doc_type";
    /**
     * View type constants returned by getItemViewType and matched in onCreateViewHolder.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 4;

    private LegalDocumentAdapter mAdapter;
    private LegalDocument mSelectedLegalDocument;
    private Menu mOptionsMenu;
    private ProgressBar mRecyclerProgressBar;
    private RecyclerView mRecyclerView;
    private String mLegalFooterText;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mEmptyListTextView;
    /**
     * True from the start to the end of a fragment animation; updateAdapter defers its work while
     * it is set.
     */
    private boolean mFragmentAnimating;
    /**
     * Records that an adapter update was skipped during an animation, so onAnimationEnd can apply
     * it.
     */
    private boolean mRefreshAdapter;

    /**
     * Document type to open once documents arrive; 0 means none, and the field is reset to 0 after
     * use.
     */
    private int mPreselectedLegalDocType;

    public static LegalDocumentsFragment newInstance(int preselectedLegalDocType) {
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_PRESELECTED_LEGAL_DOC_TYPE, preselectedLegalDocType);

        LegalDocumentsFragment fragment = new LegalDocumentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mPreselectedLegalDocType = args.getInt(ARGUMENT_PRESELECTED_LEGAL_DOC_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered with the view rather than in onCreate, and unregistered in onDestroyView, so
        // messages are delivered only while the view fields are set.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_user_resources, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = view.findViewById(R.id.user_resources_swipe_refresh_layout);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe starts a refresh only when no fetch is in progress. During a fetch with
                // the progress bar showing, the swipe spinner is stopped because the progress bar
                // already shows loading; otherwise it keeps spinning until a result message stops
                // it.
                if (!LegalDocuments.get().isGettingDocuments()) {
                    refreshLegalDocuments();
                } else {
                    if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });

        mEmptyListTextView = (TextView) view.findViewById(R.id.empty_list_text);

        mRecyclerProgressBar = (ProgressBar) view.findViewById(R.id.recycler_progress_bar);
        // Visible until the first result message calls updateProgressBar.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                // Keeps the activity's menu so updateOptionsMenu can clear it on resume.
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            private boolean handledOnMenuItemSelected(MenuItem item) {
                return false;
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                return handledOnMenuItemSelected(menuItem);
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);
        return view;
    }

    private void updateOptionsMenu() {
        Log.d(TAG, "updateOptionsMenu: ");

        if (getActivity() != null) {
            if (mOptionsMenu != null) {
                // Clears every item, so this screen shows no options menu of its own.
                mOptionsMenu.clear();
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only real animation resources get a listener; without one, mFragmentAnimating stays
        // false and updates apply at once.
        if (nextAnim > 0) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    // Applies an adapter update that arrived mid-animation.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            return anim;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetching happens only when updateMoreFragment returns true, the same guard setTitle
        // uses.
        if (updateMoreFragment()) {
            showActionBar();
            updateOptionsMenu();
            setTitle();

            fetchLegalDocuments();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    private void fetchLegalDocuments() {
        if (getActivity() != null) {
            LegalDocuments.get().fetchDocuments(getActivity());
        }
    }

    private void refreshLegalDocuments() {
        if (getActivity() != null) {
            LegalDocuments.get().refreshDocuments(getActivity());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotLegalDocumentsMessage(LegalDocuments.GotLegalDocumentsMessage message) {
        // Checked before the UI update so the preselected type is searched in the newly delivered
        // list.
        checkToShowPreselectedDoc();

        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    private void checkToShowPreselectedDoc() {
        // Finds the first document whose type equals the preselected type. Preselection is cleared
        // before posting, so a second result message cannot schedule it again. The Handler is
        // created on the main thread here, so the document opens there after 200 ms. If nothing
        // matches, the type stays set and is tried again on the next result.
        if (mPreselectedLegalDocType > 0) {
            List<LegalDocument> documents = LegalDocuments.get().getDocuments();
            for (LegalDocument document : documents) {
                if (mPreselectedLegalDocType == document.getType()) {
                    mPreselectedLegalDocType = 0;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            mSelectedLegalDocument = document;
                            showLegalDocument();
                        }
                    }, 200);
                    break;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetLegalDocumentsMessage(LegalDocuments.FailedToGetLegalDocumentsMessage message) {
        // Failure goes through the same update, and updateProgressBar picks the error text from
        // getErrorGettingDocuments.
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    private void setTitle() {
        if (updateMoreFragment() && getActivity() != null) {
            getActivity().setTitle(getString(R.string.legal));
        }
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    /**
     * While fetching, the spinner shows only if the list is empty, so documents already held stay
     * visible during a refresh. After fetching, an empty list shows the error text if an error was
     * recorded, and the no-documents text otherwise.
     */
    private void updateProgressBar() {
        if (LegalDocuments.get().isGettingDocuments()) {
            mEmptyListTextView.setText("");
            if (!LegalDocuments.get().getDocuments().isEmpty()) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            if (!LegalDocuments.get().getDocuments().isEmpty()) {
                mEmptyListTextView.setText("");
            } else if (LegalDocuments.get().getErrorGettingDocuments() != null) {
                mEmptyListTextView.setText(getString(R.string.error_getting_legal_documents));
            } else {
                mEmptyListTextView.setText(getString(R.string.no_legal_documents_available));
            }
        }
    }

    private void updateAdapter() {
        // Skips the update when the fragment is not attached, since the adapter inflates rows with
        // getActivity.
        if (!isAdded()) {
            return;
        }
        if (mFragmentAnimating) {
            mRefreshAdapter = true;
            return;
        }
        mRefreshAdapter = false;

        // The adapter is created once and reused. setLegalDocuments only swaps the list without
        // notifying, so setAdapter is called again to make the RecyclerView rebind against the new
        // list.
        if (mAdapter == null) {
            mAdapter = new LegalDocumentAdapter(LegalDocuments.get().getDocuments());
        } else {
            mAdapter.setLegalDocuments(LegalDocuments.get().getDocuments());
        }
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Base holder that inflates the given layout and registers itself as the row's click listener;
     * the default onClick does nothing.
     */
    private abstract static class LegalDocumentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LegalDocumentHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) { }
    }

    /**
     * Row for one document title; tapping it opens that document.
     */
    private class TitleViewHolder extends LegalDocumentHolder {

        private final TextView mTitleTextView;
        private LegalDocument mDocument;

        private TitleViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_user_resource);
            mTitleTextView = (TextView) itemView.findViewById(R.id.user_resource_title);
        }

        private void bind(LegalDocument document) {
            // A null document leaves the previous title and mDocument in place.
            if (document != null) {
                mDocument = document;
                mTitleTextView.setText(document.getTitle());
            }
        }

        @Override
        public void onClick(View v) {
            // Uses the same path as preselection, which also clears the selection and the
            // preselected type.
            mSelectedLegalDocument = mDocument;
            showLegalDocument();
        }
    }

    private class FooterTextViewHolder extends LegalDocumentHolder {

        private final TextView mTitleTextView;

        private FooterTextViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.recycler_view_footer);
            mTitleTextView = (TextView) itemView.findViewById(R.id.footer);
            // setOnClickListener in the base constructor makes the row clickable, so the footer
            // turns clicking off afterwards.
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
        }

        private void bind() {
            if (Branding.get(getActivity()).isBranded()) {
                // The formatted footer is built once from the branded app name and reused on later
                // binds.
                if (mLegalFooterText == null) {
                    mLegalFooterText = getString(R.string.legal_documents_provided_by, Branding.get(getActivity()).getAppName());
                }
                mTitleTextView.setText(mLegalFooterText);
            } else {
                mTitleTextView.setText("");
            }
        }
    }

    /**
     * Clears the selection and the preselection before showing, so neither can trigger a second
     * open.
     */
    private void showLegalDocument() {
        if (mSelectedLegalDocument != null) {
            LegalDocumentFragment fragment = LegalDocumentFragment.newInstance(mSelectedLegalDocument);
            mSelectedLegalDocument = null;
            mPreselectedLegalDocType = 0;
            showFragment(fragment, false);
        }
    }

    private class LegalDocumentAdapter extends RecyclerView.Adapter<LegalDocumentHolder> {

        private List<LegalDocument> mLegalDocuments;

        /**
         * Holds the list it is given directly; updateAdapter passes the list from LegalDocuments.
         */
        private LegalDocumentAdapter(List<LegalDocument> legalDocuments) {
            mLegalDocuments = legalDocuments;
        }

        @Override
        public LegalDocumentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_FOOTER:
                    return new FooterTextViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_TITLE:
                default:
                    return new TitleViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(LegalDocumentHolder holder, int position) {
            // Relies on getItemViewType using the same split, so positions below the list size are
            // TitleViewHolders and the last position is the footer. For 3 documents, positions 0
            // to 2 bind titles and position 3 binds the footer.
            if (position < mLegalDocuments.size()) {
                LegalDocument document = mLegalDocuments.get(position);
                TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                titleViewHolder.bind(document);
            } else {
                FooterTextViewHolder textViewHolder = (FooterTextViewHolder) holder;
                textViewHolder.bind();
            }
        }

        @Override
        public int getItemCount() {
            // An empty list still yields one row, the footer.
            return (mLegalDocuments.size() + 1); // 1 more for footer
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mLegalDocuments.size()) {
                return RECYCLER_VIEW_TYPE_TITLE;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        void setLegalDocuments(List<LegalDocument> documents) {
            mLegalDocuments = documents;
        }
    }
}
