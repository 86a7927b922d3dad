/*
 * Lets the user pick languages from the full list held by Languages, marking chosen rows with a
 * check icon. When the menu's save item is tapped, the picks are handed to the open profile
 * screen. The starting selection arrives through the newInstance arguments and lives in
 * mSelectedLanguages. Row taps change that list in place and set mChangedLanguages. Nothing is
 * fetched. The adapter is built once in onResume, and updates during the transition animation are
 * deferred until it ends.
 */
package com.peldaria.qummute.controller;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Language;
import com.peldaria.qummute.model.Languages;

import java.util.ArrayList;
import java.util.List;

public class LanguagesFragment extends BaseFragment {

    /**
     * Bundle key for the starting selection.
     */
    private static final String ARGUMENT_SELECTED_LANGUAGES = "selected_languages";

    private static final String TAG = "QM_LanguagesFragment";

    private static final int RECYCLER_VIEW_TYPE_TITLE  = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 4;

    /**
     * Value handed out by getFragmentContainerType.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 3;

    private RecyclerView mRecyclerView;
    private LanguageAdapter mAdapter;
    private Menu mOptionsMenu;
    /**
     * Save item from the latest inflation. updateOptionsMenu reassigns it each time the menu is
     * rebuilt, so the identity check in onMenuItemSelected compares against the current item.
     */
    private MenuItem mSaveMenuItem;

    /**
     * Selected languages, changed in place by row taps; never null after onCreate.
     */
    private List<Language> mSelectedLanguages;
    /**
     * Set by any toggle, even one that is later undone; saveLanguages hands the list over only
     * when it is true.
     */
    private boolean mChangedLanguages;

    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;

    public LanguagesFragment() {
    }

    /**
     * A null or empty list stores no argument, and onCreate then starts from an empty selection.
     * The list is copied into an ArrayList because putSerializable needs a Serializable value.
     */
    public static LanguagesFragment newInstance(List<Language> selectedLanguages) {
        Bundle args = new Bundle();

        if (selectedLanguages != null && !selectedLanguages.isEmpty()) {
            ArrayList<Language> languagesList = new ArrayList<>(selectedLanguages);

            args.putSerializable(ARGUMENT_SELECTED_LANGUAGES, languagesList);
        }

        LanguagesFragment fragment = new LanguagesFragment();
        fragment.setArguments(args);

        return (fragment);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(ARGUMENT_SELECTED_LANGUAGES)) {
            // Unchecked cast that matches the ArrayList stored by newInstance.
            mSelectedLanguages = (ArrayList<Language>) arguments.getSerializable(ARGUMENT_SELECTED_LANGUAGES);
        }

        if (mSelectedLanguages == null) {
            mSelectedLanguages = new ArrayList<>();
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup parent, final Bundle savedInstanceState) {

        View view = layoutInflater.inflate(R.layout.fragment_recycler_view, parent, false);

        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recyclerView);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_layout);

        // Swipe refresh and the progress bar are turned off because this screen never loads
        // anything.
        swipeRefreshLayout.setEnabled(false);

        ProgressBar progressBar = view.findViewById(R.id.recyclerViewProgressBar);

        progressBar.setVisibility(View.INVISIBLE);

        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {

                mOptionsMenu = menu;

                updateOptionsMenu();
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                boolean handled = false;

                // Compared by identity with the item kept by updateOptionsMenu; any other item is
                // reported as not handled.
                if(menuItem == mSaveMenuItem) {
                    saveLanguages();
                    handled = true;
                }

                return(handled);
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return(view);
    }

    private void updateOptionsMenu() {

        if(getActivity() != null && mOptionsMenu != null) {

            mOptionsMenu.clear();

            // Clearing first keeps items from being added twice when the menu is rebuilt.
            getActivity().getMenuInflater().inflate(R.menu.fragment_languages, mOptionsMenu);

            mSaveMenuItem = mOptionsMenu.findItem(R.id.menu_action_save);

            if(mSaveMenuItem != null) {
                // The save item keeps its id but is shown with the include label.
                mSaveMenuItem.setTitle(getString(R.string.menu_include));
            }

        }
    }

    @Nullable
    @Override
    public Animation onCreateAnimation(final int transit, final boolean enter, final int nextAnimation) {

        // A resource id of 0 means no custom animation; the superclass then decides, and the
        // animating flags are never set.
        if(nextAnimation > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnimation);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                mFragmentAnimating = false;

                    if(mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            return(animation);

        } else {
            return(super.onCreateAnimation(transit, enter, nextAnimation));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the action bar, menu, title and list on each resume.
        showActionBar();
        updateOptionsMenu();
        setTitle();

        updateUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void setTitle() {
        if(getActivity() != null) {
            getActivity().setTitle(getString(R.string.title_languages));
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    private void updateAdapter() {
        if(isAdded()) {
            if(!mFragmentAnimating) {
                mRefreshAdapter = false;

                // Built once from getLanguages() and kept; later calls only re-attach the same
                // adapter, which rebinds the rows.
                if(mAdapter == null) {
                    mAdapter = new LanguageAdapter(Languages.get(getActivity()).getLanguages());
                }

                mRecyclerView.setAdapter(mAdapter);

            } else {
                // Defer until the fragment animation ends
                mRefreshAdapter = true;
            }
        }
    }

    /**
     * The selection is handed over only if something changed and the profile screen is
     * open. The same list object is passed, not a copy. The screen is dismissed in
     * every case.
     */
    private void saveLanguages() {
        if(mChangedLanguages && getActivity() != null) {

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            // Looks up the profile screen by this fragment tag; if nothing is found or it is
            // another type, nothing is handed over.
            Fragment fragment = fragmentManager.findFragmentByTag("QM_ProfileFragment");

            if(fragment instanceof ProfileFragment) {
                ProfileFragment profileFragment = (ProfileFragment)fragment;

                profileFragment.changedLanguages(mSelectedLanguages);
            }
        }

        dismissFragment();
    }

    @Override
    public String getTAG() {
        return(TAG);
    }

    @Override
    public int getFragmentContainerType() {
        return(FRAGMENT_CONTAINER_TYPE);
    }

    /**
     * Base holder that inflates its row layout and registers itself as that row's click listener;
     * only language rows override onClick.
     */
    private abstract static class LanguageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LanguageHolder(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final int layoutResID) {
            super(layoutInflater.inflate(layoutResID, viewGroup, false));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
        }
    }

    private class TitleImageViewHolder extends LanguageHolder {

        private Language mLanguage;
        private final TextView mTitleTextView;
        private final ImageView mCheckImageView;

        private TitleImageViewHolder(final LayoutInflater layoutInflater, final ViewGroup viewGroup) {
            super(layoutInflater, viewGroup, R.layout.recycler_item_title_image);

            mTitleTextView = itemView.findViewById(R.id.recyclerItemTitleText);
            mCheckImageView = itemView.findViewById(R.id.recyclerItemImageView);

            // Each language row starts with a tinted check icon hidden; bind then decides whether
            // it shows.
            mCheckImageView.setImageResource(R.drawable.ic_check);
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.qm_action_icon_color, null), PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        private void bind(final Language language) {

            if(language != null) {

                mLanguage = language;

                mTitleTextView.setText(language.getName());

                // Matches by language id instead of object identity, because the selected list and
                // the full list need not hold the same objects. With a selection of en and fr, the
                // fr row shows the check and returns early, while a de row finds no match and
                // hides it.
                for(Language aLanguage : mSelectedLanguages) {

                    if(language.getLanguageId().equals(aLanguage.getLanguageId())) {
                        mCheckImageView.setVisibility(View.VISIBLE);
                        return;
                    }
                }

                mCheckImageView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(final View view) {
            // The check icon's visibility stands for the selection state, so taps depend on bind
            // having set it from mSelectedLanguages.
            if(mCheckImageView.getVisibility() == View.VISIBLE) {

                // English can't be deselected
                if(!mLanguage.getLanguageId().equals(Languages.get(getActivity()).getEnglishLanguageId())) {
                    int index = -1;

                    // Finds the first entry with the same id; only that one is removed.
                    for(int i=0; i<mSelectedLanguages.size(); i++) {
                        if(mSelectedLanguages.get(i).getLanguageId().equals(mLanguage.getLanguageId())) {
                            index = i;
                            break;
                        }
                    }

                    if(index >= 0) {
                        mSelectedLanguages.remove(index);
                    }

                    mCheckImageView.setVisibility(View.INVISIBLE);

                    mChangedLanguages = true;
                }

            } else {
                // Adds this row's own Language object. A tap on a checked row never adds, so taps
                // do not create duplicates.
                mSelectedLanguages.add(mLanguage);

                mCheckImageView.setVisibility(View.VISIBLE);

                mChangedLanguages = true;
            }
        }
    }

    private class FooterViewHolder extends LanguageHolder {

        private FooterViewHolder(final LayoutInflater layoutInflater, final ViewGroup viewGroup) {
            super(layoutInflater, viewGroup, R.layout.recycler_item_footer);

            // Turned off after the base constructor's setOnClickListener made the row clickable.
            itemView.setClickable(false);
        }

        private void bind() {

        }
    }
    /**
     * One row per language in list order, plus a final footer row.
     */
    private class LanguageAdapter extends RecyclerView.Adapter<LanguageHolder> {

        private List<Language> mLanguages;

        private LanguageAdapter(final List<Language> languages) {
            mLanguages = languages;
        }

        @NonNull
        @Override
        public LanguageHolder onCreateViewHolder(final @NonNull ViewGroup parent, final int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch(viewType) {
                case RECYCLER_VIEW_TYPE_TITLE: {
                    return(new TitleImageViewHolder(layoutInflater, parent));
                }
                default : {
                    return(new FooterViewHolder(layoutInflater, parent));
                }
            }
        }

        @Override
        public void onBindViewHolder(final LanguageHolder holder, final int position) {
            // Positions below the list size are language rows and the rest is the footer, matching
            // getItemViewType, so each cast meets the holder type created for that position.
            if(position < mLanguages.size()) {
                Language language = mLanguages.get(position);

                ((TitleImageViewHolder)holder).bind(language);

            } else {
                ((FooterViewHolder)holder).bind();
            }
        }

        /**
         * With 10 languages the count is 11, and position 10 is the footer.
         */
        @Override
        public int getItemCount() {
            // One extra row for the footer
            return(mLanguages.size() + 1);
        }

        @Override
        public int getItemViewType(final int position) {
            int viewType = RECYCLER_VIEW_TYPE_TITLE;

            if(position >= mLanguages.size()) {
                viewType = RECYCLER_VIEW_TYPE_FOOTER;
            }

            return(viewType);
        }

        /**
         * Replaces only the list reference; nothing here notifies the RecyclerView.
         */
        void setLanguages(final List<Language> languages) {
            mLanguages = languages;
        }
    }
}
