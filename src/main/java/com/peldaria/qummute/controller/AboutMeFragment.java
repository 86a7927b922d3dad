/*
 * Shows one editable "about me" text area above a footer in a RecyclerView. When Done is chosen,
 * it hands the text to the ProfileFragment found by tag and then dismisses itself. Initial text
 * comes from the arguments bundle, and every edit overwrites mEnteredAboutMe, which is the only
 * value saved. The adapter is attached in onResume, but while an enter or exit animation runs this
 * is deferred and replayed when the animation ends. Row holders are cached in fields and cleared
 * in onDestroyView.
 */
package com.peldaria.qummute.controller;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.view.BaseEditText;

import java.util.ArrayList;
import java.util.List;

public class AboutMeFragment extends BaseFragment {
    private static final String TAG = "QM_AboutMeFragment";
    private static final String ARGUMENT_ENTERED_ABOUT_ME = "entered_about_me";

    /**
     * List item ids stored in mListItems. They are separate from the view-type codes below, and
     * getItemViewType maps one onto the other.
     */
    private static final int LIST_ITEM_TEXT = 1;
    private static final int LIST_ITEM_FOOTER = 4;
    private List<Integer> mListItems;

    private static final int RECYCLER_VIEW_TYPE_TEXT = 5;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 8;

    private String mEnteredAboutMe;

    private RecyclerView mRecyclerView;
    private AboutMeAdapter mAdapter;
    private FooterViewHolder mFooterView;
    private TextAreaViewHolder mTextView;

    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;

    private Menu mOptionsMenu;
    private MenuItem mSaveMenuItem;

    public static final int FRAGMENT_CONTAINER_TYPE = 3;

    public static AboutMeFragment newInstance(String enteredAboutMe) {
        Bundle args = new Bundle();
        // Null or empty text is left out of the bundle. onCreate then leaves mEnteredAboutMe null,
        // so the text area opens empty and the keyboard is requested.
        if(enteredAboutMe != null && !enteredAboutMe.isEmpty()) {
            // Stored with putSerializable but read back with getString in onCreate; this works
            // because the stored value is a String.
            args.putSerializable(ARGUMENT_ENTERED_ABOUT_ME, enteredAboutMe);
        }

        AboutMeFragment fragment = new AboutMeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public AboutMeFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            if(args.containsKey(ARGUMENT_ENTERED_ABOUT_ME)) {
                mEnteredAboutMe = args.getString(ARGUMENT_ENTERED_ABOUT_ME);
            }
        }

        // Fixed two-row layout: position 0 is the text area and position 1 is the footer. The
        // adapter keeps a reference to this same list.
        mListItems = new ArrayList<>();
        mListItems.add(LIST_ITEM_TEXT);
        mListItems.add(LIST_ITEM_FOOTER);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_content_recycler_view, container, false);
        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.baseRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeRefresh = view.findViewById(R.id.contentSwipeRefresh);
        // The shared layout includes pull-to-refresh and a top progress bar, and both are turned
        // off for this screen.
        swipeRefresh.setEnabled(false);

        ProgressBar topProgressBar = view.findViewById(R.id.topProgressBar);
        topProgressBar.setVisibility(View.INVISIBLE);

        // The provider is active while the view lifecycle is at least CREATED and is dropped when
        // the view is destroyed.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(MenuItem item) {
                // Compared by identity with the item found in updateOptionsMenu, which refreshes
                // the field each time the menu is re-inflated.
                if (item == mSaveMenuItem) {
                    saveAboutMe();
                    return true;
                }

                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);
        return view;
    }

    /**
     * Replaces the menu contents with only the Done button. It runs from onCreateMenu and again on
     * every onResume, and does nothing until the menu exists.
     */
    private void updateOptionsMenu() {
        if(getActivity() != null && mOptionsMenu != null) {
            mOptionsMenu.clear();
            getActivity().getMenuInflater().inflate(R.menu.menu_done_button, mOptionsMenu);
            mSaveMenuItem = mOptionsMenu.findItem(R.id.doneMenuButton);
            if(mSaveMenuItem != null) {
                mSaveMenuItem.setTitle(getString(R.string.done));
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only a real animation resource gets the listener. A nextAnim of 0 skips this branch, so
        // mFragmentAnimating stays false and adapter updates run immediately.
        if(nextAnim > 0) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    // An adapter update requested during the transition is replayed here, once the
                    // transition has finished.
                    if(mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            return anim;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);

    }

    @Override
    public void onResume() {
        super.onResume();
        showActionBar();
        updateOptionsMenu();
        setTitle();
        updateUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These holders belong to the destroyed view. Clearing them makes onCreateViewHolder
        // inflate fresh rows for the next view instead of returning rows tied to the old one.
        mTextView = null;
        mFooterView = null;
    }

    private void setTitle() {
        if(getActivity() != null) {
            getActivity().setTitle(getString(R.string.title_about_me));
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    /**
     * Attaches the adapter unless a fragment animation is running. In that case it only sets
     * mRefreshAdapter so that onAnimationEnd repeats the call. isAdded skips calls that arrive
     * while the fragment is detached.
     */
    private void updateAdapter() {
        if(isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;

                if (mAdapter == null) {
                    mAdapter = new AboutMeAdapter(mListItems);
                }

                // Set even when the adapter already exists, because onCreateView may have produced
                // a new RecyclerView.
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    private void saveAboutMe() {
        // With no text passed in and nothing typed, the value is null and nothing is sent, but the
        // fragment still closes. Clearing the box leaves an empty string, which is still sent.
        if(mEnteredAboutMe != null && getActivity() != null) {
            // Finds the profile screen by its fragment tag. If it is absent or of another type,
            // the edit is dropped without notice.
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("QM_ProfileFragment");
            if(fragment instanceof ProfileFragment) {
                ((ProfileFragment)fragment).changedAboutMe(mEnteredAboutMe);
            }
        }

        dismissFragment();
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    private class AboutMeAdapter extends RecyclerView.Adapter<AboutMeHolder> {
        private final List<Integer> mListItems;

        private AboutMeAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @NonNull
        @Override
        public AboutMeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // An unknown view type falls through to the footer, matching the default in
            // getItemViewType.
            switch(viewType) {
                case RECYCLER_VIEW_TYPE_FOOTER:
                default:
                    // Cached on the fragment, so a second request for the same type returns the
                    // same holder. This works because each type appears exactly once in the list.
                    if(mFooterView == null) {
                        mFooterView = new FooterViewHolder(inflater, parent);
                    }
                    return mFooterView;
                case RECYCLER_VIEW_TYPE_TEXT:
                    if(mTextView == null) {
                        mTextView = new TextAreaViewHolder(inflater, parent, LIST_ITEM_TEXT);

                        // With no starting text, the editor is focused and the keyboard shown
                        // after 300 ms. The null check inside run covers a view destroyed before
                        // the delay ends.
                        if(mEnteredAboutMe == null || mEnteredAboutMe.isEmpty()) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(mTextView != null) {
                                        mTextView.getEditText().requestFocus();
                                        showKeyboard();
                                    }
                                }
                            }, 300);
                        }
                    }
                    return mTextView;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull AboutMeHolder holder, int position) {
            // Switches on the list item id, not on the view type. It binds through the cached
            // fields rather than the holder argument; these are the same objects because each type
            // is created once.
            int listItem = mListItems.get(position);
            switch(listItem) {
                case LIST_ITEM_FOOTER:
                    mFooterView.bind();
                    break;
                case LIST_ITEM_TEXT:
                    mTextView.bind(listItem);
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Maps list ids 1 and 4 to view types 5 and 8. For example, position 0 holds 1, which
            // gives type 5, so onCreateViewHolder builds the text area.
            switch(mListItems.get(position)) {
                case LIST_ITEM_TEXT:
                    return RECYCLER_VIEW_TYPE_TEXT;
                case LIST_ITEM_FOOTER:
                default:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }
    }

    private abstract static class AboutMeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AboutMeHolder(LayoutInflater inflater, ViewGroup container, int layoutResourceId) {
            super(inflater.inflate(layoutResourceId, container, false));
            // Each row registers itself as its own click listener. onClick does nothing, and both
            // subclasses mark their rows non-clickable.
            itemView.setOnClickListener(this);
        }

        private void bind(int viewType) {
            // Stores the list item id on the row view as its tag.
            itemView.setTag(viewType);
        }

        @Override
        public void onClick(View item) {

        }
    }

    private class FooterViewHolder extends AboutMeHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.profile_fragment_recycler_footer);
            itemView.setClickable(false);
        }

        private void bind() {

        }
    }

    private class TextAreaViewHolder extends AboutMeHolder {
        private final BaseEditText mEditText;
        private boolean mForceChangeText;

        BaseEditText getEditText() {
            return mEditText;
        }

        private TextAreaViewHolder(LayoutInflater inflater, ViewGroup container, int viewType) {
            super(inflater, container, R.layout.profile_fragment_recycler_text_area);
            itemView.setClickable(false);

            mEditText = itemView.findViewById(R.id.textArea);
            mEditText.setClickable(true);
            // Only the LIST_ITEM_TEXT row gets the editing setup below.
            if(viewType == LIST_ITEM_TEXT) {
                // Free-form multi-line input with sentence capitalisation, limited through
                // setMaxLength(256).
                mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                mEditText.setMaxLength(256);
                mEditText.setHint(getString(R.string.about_me_add_hint));
                // Fills in the passed-in text before the watcher is attached, so this setText does
                // not pass through afterTextChanged.
                if(mEnteredAboutMe != null && !mEnteredAboutMe.isEmpty()) {
                    mEditText.setText(mEnteredAboutMe);
                }

                mEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Every edit overwrites the shared field. saveAboutMe sends this value,
                        // and a recreated holder is filled from it.
                        mEnteredAboutMe = editable.toString();
                        if(mForceChangeText) {
                            mForceChangeText = false;
                        }
                    }
                });
            }
        }

        private void bind(int viewType) {
            super.bind(viewType);
        }
    }
}
