/*
 * Shows one survey question of a reward as a list: a header with the question text, one tappable
 * row per answer and a footer. The reward and the question's index arrive as fragment arguments,
 * and `onResume` sets the title and attaches the adapter. If the enter animation is still running,
 * attaching waits until it ends. Tapping an answer records it on the question, shows a check mark
 * and, 300 ms later, calls `answeredQuestion`. That method opens a `MeFragment` tab for the two
 * action answers, the next question, or a mail or email screen after the last question.
 */
package com.peldaria.qummute.controller;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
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
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Reward;
import com.peldaria.qummute.model.SurveyAnswer;
import com.peldaria.qummute.model.SurveyQuestion;

import java.io.Serializable;
import java.util.List;

public class RewardQuestionFragment extends BaseFragment {

    public static final String TAG = "QM_RewardQuestionFrag";
    /**
     * Argument keys read back in `onCreate`; `newInstance` only puts a key when its value is
     * given.
     */
    private static final String ARGUMENT_REWARD = "reward";
    private static final String ARGUMENT_QUESTION_NUMBER = "question_number";

    private Reward mReward;
    private int mQuestionNumber;

    private RecyclerView mRecyclerView;

    private static final int RECYCLER_VIEW_TYPE_HEADER = 1;
    private static final int RECYCLER_VIEW_TYPE_TITLE = 2;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 3;
    private boolean mRefreshAdapter;
    private QuestionAdapter mAdapter;
    /**
     * True between the start and end of the fragment transition animation; while it is set,
     * `updateAdapter` defers and sets `mRefreshAdapter` instead.
     */
    private boolean mFragmentAnimating;
    private Menu mOptionsMenu;
    private String mSurveyAddLocationString;
    private String mSurveyChangePhoneNumberString;
    /**
     * Main-looper handler that delays navigation after a tap; `mPendingAnswer` holds the queued
     * runnable so it can be cancelled or used to ignore further taps.
     */
    private final Handler mAnswerHandler = new Handler(Looper.getMainLooper());
    private Runnable mPendingAnswer;
    /**
     * Answer texts that mean an action rather than a plain answer; they are assigned in `onCreate`
     * and compared case-insensitively in `bind` and `answeredQuestion`.
     */
    private static String _SURVEY_ACTION_STRING_ADD_LOCATION;
    private static String _SURVEY_ACTION_STRING_CHANGE_PHONE;

    public RewardQuestionFragment() {
        // Required empty public constructor
    }

    public static RewardQuestionFragment newInstance(Reward reward, int questionNumber) {
        Bundle args = new Bundle();
        if (reward != null) {
            args.putSerializable(ARGUMENT_REWARD, reward);
        }
        // A negative question number stores nothing, so `onCreate` leaves `mQuestionNumber` at its
        // default of 0.
        if (questionNumber >= 0) {
            args.putInt(ARGUMENT_QUESTION_NUMBER, questionNumber);
        }

        RewardQuestionFragment fragment = new RewardQuestionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARGUMENT_REWARD)) {
                mReward = (Reward) args.getSerializable(ARGUMENT_REWARD);
            }
            if (args.containsKey(ARGUMENT_QUESTION_NUMBER)) {
                // `putInt` stored a boxed Integer, so reading it back through `getSerializable`
                // and casting to Integer yields the same value.
                Serializable questionNumberArg = args.getSerializable(ARGUMENT_QUESTION_NUMBER);
                if (questionNumberArg != null) {
                    mQuestionNumber = (Integer) questionNumberArg;
                }
            }
        }
        // Localized labels shown in place of the two action answer texts.
        mSurveyAddLocationString = getString(R.string.surveyAnswer_addLocation);
        mSurveyChangePhoneNumberString = getString(R.string.surveyAnswer_changePhoneNumber);
        _SURVEY_ACTION_STRING_ADD_LOCATION = "{add a location}";
        _SURVEY_ACTION_STRING_CHANGE_PHONE = "{change my phone number}";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        matchActivityBackgroundColor(view);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.fragmentRecyclerView_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragmentRecyclerView_swipeRefresh);
        // The shared layout's refresh gesture and progress bar are not used here; the answers are
        // already in `mReward`.
        swipeRefreshLayout.setEnabled(false);

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.fragmentRecyclerView_progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        // The provider is bound to the view lifecycle, so it is removed when the view is
        // destroyed; each menu creation stores the menu and empties it.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                mOptionsMenu = menu;
                updateOptionsMenu();
            }
            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    /**
     * Clears every item so this screen shows no options menu; does nothing until a menu has been
     * created.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null) {
            if (mOptionsMenu != null) {
                mOptionsMenu.clear();
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A positive `nextAnim` is an animation resource; loading it here lets the listener track
        // when the transition is running.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    // Performs the adapter attach that `updateAdapter` skipped while the animation
                    // ran.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return animation;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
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
        // Cancels a queued navigation so `answeredQuestion` never runs after the view is gone.
        if (mPendingAnswer != null) {
            mAnswerHandler.removeCallbacks(mPendingAnswer);
            mPendingAnswer = null;
        }
        super.onDestroyView();
    }

    private void setTitle() {
        if (getActivity() != null) {
            // Shows a one-based position, e.g. index 0 of a reward with 3 questions gives "1" and
            // "3" to the format string.
            getActivity().setTitle(getString(R.string.frag_rewardQuestion_title, String.valueOf(mQuestionNumber+1), String.valueOf(mReward.getSurveyQuestions().size())));
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    /**
     * Attaches the adapter only when the fragment is added and not animating; otherwise sets
     * `mRefreshAdapter` so `onAnimationEnd` retries.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;
                if (mAdapter == null) {
                    // The adapter is built once from the current question's answers and reused
                    // when `onResume` runs again.
                    mAdapter = new QuestionAdapter(mReward.getSurveyQuestions().get(mQuestionNumber).getAnswers());
                }
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    /**
     * Routes by the selected answer: either action text opens the matching Me screen, and it
     * checks this before the last-question test, so an action answer on the last question still
     * goes to the Me screen.
     */
    private void answeredQuestion() {
        if (mReward.getSurveyQuestions().get(mQuestionNumber).getSelectedAnswer().getAnswerText().equalsIgnoreCase(_SURVEY_ACTION_STRING_ADD_LOCATION)) {
            // the user wants to add/edit a location
            showLocations();
        } else if (mReward.getSurveyQuestions().get(mQuestionNumber).getSelectedAnswer().getAnswerText().equalsIgnoreCase(_SURVEY_ACTION_STRING_CHANGE_PHONE)) {
            // the user wants to add/edit a contact phone number
            showContactInfo();
        } else if (mQuestionNumber + 1 == mReward.getSurveyQuestions().size()) {
            // the user answered the last question, show Mail or Email screen
            if (mReward.getFulfillment().getMode() == 0) {
                // Fulfillment mode 0 leads to the mail screen; any other mode leads to the email
                // screen.
                showFragment(RewardMailFragment.newInstance(mReward), true);
            } else {
                showFragment(RewardEmailFragment.newInstance(mReward), true);
            }
        } else {
            // user answered a question other than last, display next question
            showFragment(RewardQuestionFragment.newInstance(mReward, mQuestionNumber + 1), true);
        }
    }

    private void showLocations() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        // The back stack is cleared before the bottom navigation tab is changed; with no
        // `BottomNavActivity` attached, the new fragment is built but never shown.
        clearBackStack();
        MeFragment fragment = MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }
    private void showContactInfo() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        clearBackStack();
        // Differs from `showLocations` only in which boolean argument is true: here it is the
        // first one.
        MeFragment fragment = MeFragment.newInstance(null, 0, 0, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    private abstract static class QuestionHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private QuestionHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));
            // `setOnClickListener` makes the item clickable, so subclasses that must not react
            // call `setClickable(false)` after this constructor.
            itemView.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Row at position 0; the question text is set once when the holder is created, so `bind` has
     * nothing to do.
     */
    private class HeaderViewHolder extends QuestionHolder {
        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.fragment_cardview_question_title);
            TextView questionTextView = (TextView) itemView.findViewById(R.id.cardViewQuestionTitleFragment_question);
            questionTextView.setText(mReward.getSurveyQuestions().get(mQuestionNumber).getQuestion());
            // disable click on the built-in header stuff
            itemView.setClickable(false);
            questionTextView.setClickable(false);
        }

        private void bind() {
            // not needed
        }
    }

    private class TitleImageViewHolder extends QuestionHolder {
        private final TextView mTitleTextView;
        private final ImageView mCheckImageView;
        /**
         * Answer last passed to `bind`; `onClick` uses its id to select it.
         */
        private SurveyAnswer mAnswer;

        private TitleImageViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.fragment_cardview_title_image);
            mTitleTextView = (TextView) itemView.findViewById(R.id.cardViewTitleImageFragment_title);
            mCheckImageView = (ImageView) itemView.findViewById(R.id.cardViewTitleImageFragment_image);
            mCheckImageView.setImageResource(R.drawable.ic_check_24);
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.green, null), PorterDuff.Mode.SRC_IN);
            // The check starts hidden; `bind` shows it only for the selected answer.
            mCheckImageView.setVisibility(View.INVISIBLE);

            mTitleTextView.setSingleLine(false);
            // Allows several lines and shrinks text from 16 to 10 dip in 1-dip steps so long
            // answers fit.
            mTitleTextView.setAutoSizeTextTypeUniformWithConfiguration(10, 16, 1, TypedValue.COMPLEX_UNIT_DIP);
        }

        private void bind(SurveyAnswer answer) {
            if (answer != null) {
                mAnswer = answer;

                // Action answers show a localized label instead of their raw text.
                if (mAnswer.getAnswerText().equalsIgnoreCase(_SURVEY_ACTION_STRING_ADD_LOCATION)) {
                    mTitleTextView.setText(mSurveyAddLocationString);
                } else if (mAnswer.getAnswerText().equalsIgnoreCase(_SURVEY_ACTION_STRING_CHANGE_PHONE)) {
                    mTitleTextView.setText(mSurveyChangePhoneNumberString);
                } else {
                    mTitleTextView.setText(mAnswer.getAnswerText());
                }

                if (mReward.getSurveyQuestions().get(mQuestionNumber).getSelectedAnswer() != null) {
                    if (mAnswer.isEqualToSurveyAnswer(mReward.getSurveyQuestions().get(mQuestionNumber).getSelectedAnswer())) {
                        // this is the selected answer
                        mCheckImageView.setVisibility(View.VISIBLE);
                    } else {
                        // Recycled holders may still show a check from an earlier row, so every
                        // bind sets visibility explicitly.
                        mCheckImageView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // no answer selected yet
                    mCheckImageView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // While a navigation is queued, further taps are ignored so a double tap cannot open
            // two screens.
            if (mPendingAnswer != null) {
                return;
            }
            mCheckImageView.setVisibility(View.VISIBLE);
            mReward.getSurveyQuestions().get(mQuestionNumber).selectAnswerWithId(mAnswer.getAnswerId());
            // Rebinding every row moves the check to the new selection and hides it on the
            // previously selected row.
            mAdapter.notifyDataSetChanged();

            // The handler posts to the main looper. The 300 ms delay leaves
            // the check visible briefly before the next screen opens.
            mPendingAnswer = new Runnable() {
                @Override
                public void run() {
                    mPendingAnswer = null;
                    answeredQuestion();
                }
            };
            mAnswerHandler.postDelayed(mPendingAnswer, 300);
        }
    }

    private class FooterViewHolder extends QuestionHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.fragment_cardview_footer);
            itemView.setClickable(false);
        }

        private void bind() {
            // not needed
        }
    }

    private class QuestionAdapter extends RecyclerView.Adapter<QuestionHolder> {

        /**
         * Positions map as 0 for the header, 1..n for answers and n+1 for the footer, e.g. 3
         * answers give 5 items and position 4 is the footer.
         */
        private List<SurveyAnswer> mAnswers;

        private QuestionAdapter(List<SurveyAnswer> answers) {
            mAnswers = answers;
        }

        @Override
        public QuestionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER:
                    // View types come from `getItemViewType`, so the casts in `onBindViewHolder`
                    // match the holder built here.
                    return new HeaderViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_TITLE:
                    return new TitleImageViewHolder(layoutInflater, parent);
                default:
                    // RECYCLER_VIEW_TYPE_FOOTER
                    return new FooterViewHolder(layoutInflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(QuestionHolder holder, int position) {
            if (position == 0) {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                headerViewHolder.bind();
            } else if (position - 1 < mAnswers.size()) {
                TitleImageViewHolder titleImageViewHolder = (TitleImageViewHolder) holder;
                titleImageViewHolder.bind(mAnswers.get(position - 1));
            } else {
                FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
                footerViewHolder.bind();
            }
        }

        @Override
        public int getItemCount() {
            // Two extra items for the header and footer, so an empty answer list still shows both.
            return mAnswers.size()+2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                // header or question title
                return RECYCLER_VIEW_TYPE_HEADER;
            } else if (position - 1 < mAnswers.size()) {
                // an answer
                return RECYCLER_VIEW_TYPE_TITLE;
            } else {
                // footer
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Replaces the list without notifying the adapter; a caller must call a notify method for
         * the rows to update.
         */
        void setAnswers(List<SurveyAnswer> answers) {
            mAnswers = answers;
        }
    }

    @Override
    public String getTAG() {
        return TAG;
    }
}
