/*
 * Shows the signed-in user's individual or team participation in the selected race event as one
 * scrolling grid, and lets them join, rename, build a team, manage members, leave or delete.
 * updateSectionsAndTitles turns the event's participation data into an ordered list of integer row
 * codes, and RaceEventParticipationAdapter maps each code to a view type and a holder. Requests go
 * out through mEvent. Their outcomes come back as EventBus messages on the main thread, which hide
 * the progress dialog, change local status and then rebuild the rows or close the screen. The bus
 * registration is opened in onCreateView and closed in onDestroyView, so these handlers run only
 * while the view exists.
 */
package com.peldaria.qummute.controller;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.RaceEvent;
import com.peldaria.qummute.model.RaceEvents;
import com.peldaria.qummute.model.SpecialEvent;
import com.peldaria.qummute.model.SpecialEventRace;
import com.peldaria.qummute.model.SpecialEventResult;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.BaseTextViewButton;
import com.peldaria.qummute.view.BorderConstraintLayout;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SpecialEventLeaderBar;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fragment for one event in one mode, individual or team. Most state lives in mEvent, the event
 * chosen in RaceEvents. The fragment reads it to build rows and writes local status changes back
 * into it after successful requests. Single-instance row holders are kept in fields so that
 * callbacks such as checkToJoin can reach the live edit text and callout anchor.
 */
public class RaceEventParticipationFragment extends BaseFragment {

    /**
     * Returned by getFragmentContainerType at the bottom of the class.
     */
    public final static int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * Used as the Log tag in updateSectionsAndTitles and returned by getTAG.
     */
    private static final String TAG = "QM_RaceEvtPartFragment";

    /**
     * Bundle keys written by newInstance and read back in onCreate into mViewingIndividual and
     * mViewingTeam.
     */
    private static final String ARGUMENT_VIEWING_INDIVIDUAL = "viewing_individual";
    private static final String ARGUMENT_VIEWING_TEAM = "viewing_team";

    /**
     * Row codes stored in mListItems. Their order in that list is the order of rows on screen.
     * onBindViewHolder switches on them, and NameViewHolder, HeaderViewHolder and ButtonViewHolder
     * use them to pick which variant to configure.
     */
    private static final int LIST_ITEM_HEADER = 1;
    private static final int LIST_ITEM_NICKNAME = 2;
    private static final int LIST_ITEM_JOIN = 3;
    private static final int LIST_ITEM_TEAM_NAME = 4;
    private static final int LIST_ITEM_TEAM_MEMBERS = 5;
    private static final int LIST_ITEM_CREATE_TEAM = 6;
    private static final int LIST_ITEM_RACE_HEADER = 7;
    private static final int LIST_ITEM_RACE = 8;
    private static final int LIST_ITEM_NO_RACES = 9;
    private static final int LIST_ITEM_RESULTS_HEADER = 10;
    private static final int LIST_ITEM_NO_RESULTS = 11;
    private static final int LIST_ITEM_RESULTS = 12;
    private static final int LIST_ITEM_BUTTON_HEADER = 13;
    private static final int LIST_ITEM_STOP_PARTICIPATING = 14;
    private static final int LIST_ITEM_LEAVE_TEAM = 15;
    private static final int LIST_ITEM_DELETE_TEAM = 16;
    private static final int LIST_ITEM_FOOTER = 17;

    /**
     * View types returned by getItemViewType, one per row code, in a separate 21 to 37 range.
     * onCreateViewHolder switches on these. The span lookup treats RECYCLER_VIEW_TYPE_RESULTS
     * alone as a one-column cell.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER = 21;
    private static final int RECYCLER_VIEW_TYPE_NICKNAME = 22;
    private static final int RECYCLER_VIEW_TYPE_JOIN = 23;
    private static final int RECYCLER_VIEW_TYPE_TEAM_NAME = 24;
    private static final int RECYCLER_VIEW_TYPE_TEAM_MEMBERS = 25;
    private static final int RECYCLER_VIEW_TYPE_CREATE_TEAM = 26;
    private static final int RECYCLER_VIEW_TYPE_RACE_HEADER = 27;
    private static final int RECYCLER_VIEW_TYPE_RACE = 28;
    private static final int RECYCLER_VIEW_TYPE_NO_RACES = 29;
    private static final int RECYCLER_VIEW_TYPE_RESULTS_HEADER = 30;
    private static final int RECYCLER_VIEW_TYPE_NO_RESULTS = 31;
    private static final int RECYCLER_VIEW_TYPE_RESULTS = 32;
    private static final int RECYCLER_VIEW_TYPE_BUTTON_HEADER = 33;
    private static final int RECYCLER_VIEW_TYPE_STOP_PARTICIPATING = 34;
    private static final int RECYCLER_VIEW_TYPE_LEAVE_TEAM = 35;
    private static final int RECYCLER_VIEW_TYPE_DELETE_TEAM = 36;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 37;

    private RecyclerView mRecyclerView;
    private SystemActivityDialog mSystemActivityDialog;
    private TextView mEmptyListTextView;
    private RaceEventParticipationAdapter mAdapter;
    private CalloutView mCalloutError;
    /**
     * The single row-code list for the screen. The adapter is handed this same instance, so
     * updateSectionsAndTitles refills it in place rather than replacing it.
     */
    private List<Integer> mListItems;

    /**
     * Mode flags from the arguments. onResume checks mViewingIndividual first, so it wins if both
     * are set, and the fragment is dismissed if neither is set.
     */
    private boolean mViewingIndividual;
    private boolean mViewingTeam;
    /**
     * Set by onLeftRaceEventTeamMessage. The next team-participation result, success or failure,
     * then closes the screen instead of redrawing it, and the flag is reset.
     */
    private boolean mDismissingView;

    /**
     * Holders for rows that appear at most once. Each is created on the first onCreateViewHolder
     * call for its type and returned again on later calls. onBindViewHolder refreshes these
     * through the fields, not through its holder argument. onDestroyView sets them all back to
     * null because they belong to the destroyed view.
     */
    private HeaderTextViewHolder mHeaderView;
    private NameViewHolder mNicknameView;
    private ButtonViewHolder mJoinButton;
    private NameViewHolder mTeamNameView;
    private MembersViewHolder mTeamMembersView;
    private ButtonViewHolder mCreateTeamButton;
    private HeaderViewHolder mRaceHeader;
    private NameViewHolder mNoRacesView;
    private HeaderViewHolder mResultsHeader;
    private NameViewHolder mNoResultsView;
    private HeaderViewHolder mButtonHeader;
    private ButtonViewHolder mStopParticipating;
    private ButtonViewHolder mLeaveTeamButton;
    private ButtonViewHolder mDeleteTeamButton;
    private FooterViewHolder mFooterView;

    /**
     * Adapter positions of the first result row and first race row, or -1 when there are none.
     * onBindViewHolder subtracts them to get an index into the results or races list.
     */
    private int mResultsStartingIndex;
    private int mRacesStartingIndex;
    /**
     * Raw text of the nickname and team-name fields, written by the NameViewHolder text watchers
     * on every edit. checkToJoin and checkToSaveTeam trim them before validating.
     */
    private String mNickname;
    private String mTeamName;
    /**
     * Rename dialogs and their parts. Each dialog is built once on first use and reused. The
     * positive buttons are captured on first show so the text watchers can enable them.
     */
    private AlertDialog mEditNicknameDialog;
    private BaseEditText mEditNicknameEditText;
    private Button mEditNicknameButton;
    private AlertDialog mEditTeamNameDialog;
    private BaseEditText mEditTeamNameEditText;
    private Button mEditTeamNameButton;
    private RaceEvent mEvent;
    /**
     * Values used for race-bar sizing. They are filled in lazily by RaceViewHolder.bind and reset
     * to 0 on a configuration change so they are measured again.
     */
    private int mScreenWidth;
    /**
     * Smallest width a race bar is drawn with. It is set once in onCreate.
     */
    private int mMinResultBarWidth;
    private int mResultBarMargin;
    /**
     * Menu captured by the MenuProvider in onCreateView. updateOptionsMenu clears it.
     */
    private Menu mOptionsMenu;
    /**
     * Kept so onConfigurationChangedMessage can change the span count without building a new
     * layout manager.
     */
    private GridLayoutManager mLayoutManager;

    /**
     * Packs both mode flags into the arguments Bundle. The flags are carried in arguments rather
     * than set directly on the instance, so they are read back in onCreate.
     */
    public static RaceEventParticipationFragment newInstance(boolean viewingIndividual, boolean viewingTeam) {

        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_VIEWING_INDIVIDUAL, viewingIndividual);
        args.putBoolean(ARGUMENT_VIEWING_TEAM, viewingTeam);

        RaceEventParticipationFragment fragment = new RaceEventParticipationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the selected event and the mode flags. The row list is created before the event check
     * so it exists even when the method returns early after dismissing.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mListItems = new ArrayList<>();

        // An event that is missing or has an id of 0 or below cannot be shown, so the fragment
        // closes at once.
        mEvent = RaceEvents.get().selectedEvent();
        if (mEvent == null || mEvent.getEventId() <= 0) {
            dismissFragment();
            return;
        }

        // Scaled value of 10 that RaceViewHolder.bind uses as a lower bound, so a rank with a zero
        // fraction still shows a small bar.
        mMinResultBarWidth = (int)Device.scaledDimension(10);

        Bundle args = getArguments();
        if (args != null) {
            mViewingIndividual = args.getBoolean(ARGUMENT_VIEWING_INDIVIDUAL);
            mViewingTeam = args.getBoolean(ARGUMENT_VIEWING_TEAM);
        }
    }

    /**
     * Inflates the shared recycler layout, sets up the grid and the progress dialog, and registers
     * for bus messages. The registration is paired with the unregister call in onDestroyView.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {

        EventBus.getDefault().register(this);

        View view = layoutInflater.inflate(R.layout.fragment_recyclerview, viewGroup, false);
        matchActivityBackgroundColor(view);

        // The shared layout contains a pull-to-refresh wrapper. It is turned off here because this
        // screen refreshes through its own requests.
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setEnabled(false);

        mRecyclerView = (RecyclerView)view.findViewById(R.id.recycler_view); // fragment_recyclerview.xml
        // The grid has SpansForAggregateDisplay() columns. Result cells take one column each so
        // they tile side by side, and every other row takes the full width. For example, with 2
        // columns, four result rows fill two lines of two cells.
        mLayoutManager = new GridLayoutManager(getActivity(), SpecialEvent.SpansForAggregateDisplay());
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The lookup reads mAdapter when asked for span sizes. That happens once
                // updateAdapter has created the adapter and set it on the view.
                switch (mAdapter.getItemViewType(position)) {
                    case RECYCLER_VIEW_TYPE_RESULTS:
                        return 1;
                    default:
                        return SpecialEvent.SpansForAggregateDisplay();
                }
            }
        });
        mRecyclerView.setLayoutManager(mLayoutManager);

        mEmptyListTextView = (TextView)view.findViewById(R.id.empty_list_textview); // fragment_recyclerview.xml
        // The progress dialog shows loading, joining, saving, updating or deleting states for the
        // requests below. Handlers hide it when a result message arrives.
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        mCalloutError = new CalloutView(getActivity(), 1);

        // Tied to the view lifecycle, so the provider is removed with the view. onCreateMenu
        // stores the menu and clears it, so this screen shows no options items. Returning false
        // leaves any item selection unhandled.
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
     * Empties the activity's options menu when both the activity and the captured menu exist. It
     * is called from onCreateMenu and again on every onResume.
     */
    private void updateOptionsMenu() {

        if (getActivity() != null && mOptionsMenu != null) {
            mOptionsMenu.clear();
        }
    }

    /**
     * Sets up the action bar, menu and title, then chooses between drawing from cached data and
     * fetching. The status 2 branch rebuilds rows immediately from what mEvent already holds. Any
     * other status starts a fetch, and the rows are rebuilt when the result message arrives.
     */
    @Override
    public void onResume() {
        super.onResume();

        showActionBar();
        updateOptionsMenu();
        setTitle();

        if (mViewingIndividual) {
            if (mEvent.getIndParticipation().getStatus() == 2) {
                updateSectionsAndTitles();
                updateUI();
            } else {
                fetchIndividualResults();
            }
        } else if (mViewingTeam) {
            if (mEvent.getTeamParticipation().getStatus() == 2) {
                updateSectionsAndTitles();
                updateUI();
            } else {
                fetchTeamResults();
            }
        } else {
            dismissFragment();
        }
    }

    /**
     * Hides the progress dialog so it does not stay over another screen. Requests already sent
     * keep running and their messages still arrive while the view exists.
     */
    @Override
    public void onPause() {
        super.onPause();
        mSystemActivityDialog.hide();
    }

    /**
     * Clears every cached holder so the next view gets fresh holders from onCreateViewHolder. The
     * progress dialog is dismissed, and bus delivery stops with the unregister call.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mHeaderView = null;
        mNicknameView = null;
        mTeamNameView = null;
        mNoRacesView = null;
        mNoResultsView = null;
        mJoinButton = null;
        mCreateTeamButton = null;
        mTeamMembersView = null;
        mStopParticipating = null;
        mLeaveTeamButton = null;
        mDeleteTeamButton = null;
        mRaceHeader = null;
        mResultsHeader = null;
        mButtonHeader = null;
        mFooterView = null;

        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    ////////////////////////////////////////////////////////////////////
    // Individual Participation
    ////////////////////////////////////////////////////////////////////

    private void fetchIndividualResults() {

        // The loading dialog is shown only if no progress dialog is already up. After a join, the
        // joining dialog therefore stays on screen until onGotRaceEventIndParticipationMessage
        // hides it.
        if (!mSystemActivityDialog.isShowing()) {
            mSystemActivityDialog.showLoading(false);
        }
        mEvent.fetchIndParticipation(getActivity());
    }

    /**
     * Successful individual fetch: hides progress and rebuilds the row list and adapter from the
     * refreshed participation.
     */
    @SuppressWarnings({"unused", "InstantiationOfUtilityClass"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotRaceEventIndParticipationMessage(RaceEvent.GotRaceEventIndParticipationMessage message) {

        mSystemActivityDialog.hide();
        updateSectionsAndTitles();
        updateUI();
    }

    /**
     * Failed individual fetch: the screen has nothing to show, so acknowledging the alert closes
     * the fragment.
     */
    @SuppressWarnings({"unused", "InstantiationOfUtilityClass"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetRaceEventIndParticipationMessage(RaceEvent.FailedToGetRaceEventIndParticipationMessage message) {

        mSystemActivityDialog.hide();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.application_name));
        builder.setMessage(getString(R.string.error_failed_to_load_content));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismissFragment();
            }
        });
        builder.show();
    }

    /**
     * Validates the nickname typed into the inline field before joining. The field text is trimmed
     * and written back through updateEditText, whose flag keeps the text watcher from hiding the
     * callout. For example, "  ab " becomes "ab", which has 2 characters, so the too-short message
     * with 3 is shown. "Ann" passes, closes the keyboard and goes on to the join confirmation.
     */
    private void checkToJoin() {

        String errorMessage = "";

        // A null mNickname means the watcher has never fired, that is, nothing was typed. It gets
        // the same missing-nickname message as an empty string.
        if (mNickname != null) {
            mNickname = mNickname.trim();
            if (mNicknameView != null) {
                mNicknameView.updateEditText(mNickname);
            }
            if (mNickname.isEmpty()) {
                errorMessage = getString(R.string.error_missing_nickname);
            } else if (mNickname.length() < 3) {
                errorMessage = getString(R.string.error_nickname_too_short, String.valueOf(3));
            }
        } else {
            errorMessage = getString(R.string.error_missing_nickname);
        }

        // The callout is anchored inside the nickname row. It is skipped when that row does not
        // exist, and an already visible callout is left as it is.
        if (!errorMessage.isEmpty()) {
            if (!mCalloutError.isVisible()) {
                if (mNicknameView != null) {
                    mCalloutError.setText(errorMessage);
                    mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    mCalloutError.setNotchPosition(11);

                    // The notch points at 10 scaled units in from the edit text's left padding,
                    // and 15 scaled units below its top margin.
                    final ConstraintLayout.LayoutParams notchPointerConstraintLayoutParams = (ConstraintLayout.LayoutParams)mNicknameView.getEditTextView().getLayoutParams();
                    mCalloutError.pointNotchTo(mNicknameView.getEditTextView().getPaddingLeft() + (int)Device.scaledDimension(10),
                            notchPointerConstraintLayoutParams.topMargin + (int)Device.scaledDimension(15));

                    // The error callout is attached to the nickname row's ConstraintLayout,
                    // positioned from the edit text's start and the layout's top. The touch and
                    // text listeners on that field hide it again.
                    mCalloutError.constrainView(mNicknameView.getEditTextView(), ConstraintLayout.LayoutParams.START, mNicknameView.getConstraintLayout(), ConstraintLayout.LayoutParams.TOP, null, ConstraintLayout.LayoutParams.RIGHT, null, ConstraintLayout.LayoutParams.BOTTOM);
                    mCalloutError.show(mNicknameView.getConstraintLayout());
                }
            }
        } else {
            closeKeyboard();
            clearFormFocus();
            // On valid input the nickname is passed on. The join request is sent only after the
            // confirmation dialog's Yes.
            warnAboutNickname(mNickname);
        }
    }

    /**
     * Called from the nickname button shown once joined. Nothing happens for an inactive event.
     */
    private void selectNickname() {

        if (mEvent.isActive()) {
            warnAboutNickname(null);
        }
    }

    /**
     * Builds one of three dialogs from the current status. With status 2 and a nickname it asks to
     * join and calls join on Yes; with status 2 and no nickname it explains that one is needed.
     * With any other status it shows the current nickname, or a missing-name prompt, and offers
     * Edit, which opens the rename dialog. Nothing is shown when there is no individual
     * participation.
     */
    private void warnAboutNickname(final String nickname) {

        if (mEvent.getIndParticipation() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (mEvent.getIndParticipation().getStatus() == 2) {
                if (nickname != null && !nickname.isEmpty()) {
                    builder.setTitle(nickname);
                    builder.setMessage(getString(R.string.request_participate_join_question));
                    builder.setNegativeButton(android.R.string.no, null);
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            join(nickname);
                        }
                    });

                } else {
                    builder.setTitle(getString(R.string.error_missing_nickname_title));
                    builder.setMessage(getString(R.string.error_missing_nickname_prompt));
                    builder.setPositiveButton(android.R.string.ok, null);
                }
            } else {
                if (mEvent.getIndParticipation().getName() == null || mEvent.getIndParticipation().getName().isEmpty()) {
                    builder.setTitle(getString(R.string.error_missing_nickname_title));
                    builder.setMessage(getString(R.string.error_missing_nickname_prompt2));
                } else {
                    builder.setTitle(mEvent.getIndParticipation().getName());
                    builder.setMessage(getString(R.string.request_update_nickname_question));
                }

                builder.setNegativeButton(getString(R.string.button_cancel), null);
                builder.setPositiveButton(getString(R.string.button_edit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The rename dialog is built on the first Edit tap only. Later taps show
                        // the same dialog again with whatever text it last held.
                        if (mEditNicknameDialog == null && getActivity() != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_text, mRecyclerView, false);
                            mEditNicknameEditText = (BaseEditText) v.findViewById(R.id.edit_text);
                            mEditNicknameEditText.setClickable(true);
                            mEditNicknameEditText.setText("");
                            mEditNicknameEditText.setHint(getString(R.string.placeholder_nickname));
                            mEditNicknameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                            mEditNicknameEditText.setMaxLength(32);

                            // The edit text's margin parameters, each reduced by the field's own
                            // padding, are set on the inflated root view.
                            final ViewGroup.MarginLayoutParams leftLayoutParams = (ViewGroup.MarginLayoutParams) mEditNicknameEditText.getLayoutParams();
                            leftLayoutParams.leftMargin -= mEditNicknameEditText.getPaddingLeft();
                            leftLayoutParams.rightMargin -= mEditNicknameEditText.getPaddingRight();
                            v.setLayoutParams(leftLayoutParams);

                            mEditNicknameEditText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                                @Override
                                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                                @Override
                                public void afterTextChanged(Editable editable) {
                                    String newNickname = editable.toString().trim();
                                    mEditNicknameButton.setEnabled(newNickname.length() >= 3);
                                }
                            });

                            mEditNicknameEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            mEditNicknameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                                    // The keyboard's Done key does the same as the Update button.
                                    // Returning true consumes every editor action, not only Done.
                                    if (actionID == EditorInfo.IME_ACTION_DONE) {
                                        clearFormFocus();
                                        closeKeyboard(mEditNicknameDialog);
                                        mEditNicknameDialog.dismiss();
                                        updateNickname();
                                    }
                                    return true;
                                }
                            });

                            builder.setView(v);
                            builder.setMessage(getString(R.string.request_update_nickname_prompt));
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    clearFormFocus();
                                    closeKeyboard(mEditNicknameDialog);
                                    mEditNicknameDialog.dismiss();
                                }
                            });
                            builder.setPositiveButton(getString(R.string.button_update), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    clearFormFocus();
                                    closeKeyboard(mEditNicknameDialog);
                                    mEditNicknameDialog.dismiss();
                                    updateNickname();
                                }
                            });

                            mEditNicknameDialog = builder.create();
                            // The positive button exists only once the dialog is shown, so it is
                            // fetched here and starts disabled. The null check keeps later shows
                            // from disabling it again.
                            mEditNicknameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialogInterface) {
                                    if (mEditNicknameButton == null) {
                                        mEditNicknameButton = mEditNicknameDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                        mEditNicknameButton.setEnabled(false);
                                    }
                                }
                            });
                        }
                        mEditNicknameDialog.show();
                        // The keyboard request is posted 300 ms later on the main thread, after
                        // the dialog has been shown and the field asked for focus.
                        mEditNicknameEditText.requestFocus();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                showKeyboard(mEditNicknameDialog);
                            }
                        }, 300);
                    }
                });
            }
            builder.show();
        }
    }

    /**
     * Sends the individual join with the confirmed nickname under a joining dialog. The outcome
     * arrives as a Joined or FailedToJoin message. A null nickname sends nothing.
     */
    private void join(String nickname) {

        if (nickname != null) {
            mSystemActivityDialog.showJoining(true);
            mEvent.joinAsIndividual(getActivity(), nickname);
        }
    }

    // nickname
    private void updateNickname() {

        // Renaming reuses joinAsIndividual with the new name. The text is trimmed and must be 3 to
        // 32 characters. For example, "  Al  " trims to "Al", which has 2 characters, so no
        // request is sent and no message is shown.
        if (mEditNicknameEditText != null && mEditNicknameEditText.getText() != null) {
            String nickname = mEditNicknameEditText.getText().toString().trim();
            if (nickname.length() >= 3 && nickname.length() <= 32) {
                closeKeyboard();
                clearFormFocus();
                mSystemActivityDialog.showUpdating(true);
                mEvent.joinAsIndividual(getActivity(), nickname);
            }
        }
    }

    /**
     * Marks the participation as status 3 before refetching. Any rebuild before the fetch returns,
     * such as from onResume, therefore takes the participating branch. The joining dialog stays up
     * through the fetch.
     */
    @SuppressWarnings({"unused", "InstantiationOfUtilityClass"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJoinedRaceEventAsIndividualMessage(RaceEvent.JoinedRaceEventAsIndividualMessage message) {

        mEvent.getIndParticipation().setStatus(3);

        fetchIndividualResults();
    }

    /**
     * Turns the server error into a message. Any exception while reading the code, for example a
     * missing error object, falls back to -1 and so to the generic text. Codes 601, 602 and 603
     * select the nickname-taken, event-inactive and not-eligible texts. The whole alert is skipped
     * when the fragment has no activity.
     */
    @SuppressWarnings({"unused", "InstantiationOfUtilityClass"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToJoinRaceEventAsIndividualMessage(RaceEvent.FailedToJoinRaceEventAsIndividualMessage message) {

        mSystemActivityDialog.hide();
        if (getActivity() != null) {
            int errorCode;
            try {
                errorCode = mEvent.getErrorJoiningAsIndividual().getErrorCode();
            } catch (Exception e) {
                errorCode = -1;
            }

            String errorMessage;
            switch (errorCode) {
                case 601:
                    errorMessage = getString(R.string.error_nickname_taken);
                    break;
                case 602:
                    errorMessage = getString(R.string.error_event_inactive);
                    break;
                case 603:
                    errorMessage = getString(R.string.error_not_eligible_for_event);
                    break;
                default:
                    errorMessage = getString(R.string.error_join_failed_generic);
                    break;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.application_name));
            builder.setMessage(errorMessage);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

    // stop participating
    private void stopParticipating() {

        // Sends the leave request under a deleting dialog. Nothing is sent when the fragment has
        // no activity.
        if (getActivity() != null) {
            mSystemActivityDialog.showDeleting(true);
            mEvent.stopParticipatingAsIndividual(getActivity());
        }
    }

    /**
     * After leaving, the local status goes back to 2, the shared event list is refetched so other
     * screens see the change, and this screen closes.
     */
    @SuppressWarnings({"unused", "InstantiationOfUtilityClass"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStoppedParticipationRaceEventIndividualMessage(RaceEvent.StoppedParticipationRaceEventIndividualMessage message) {

        mEvent.getIndParticipation().setStatus(2);
        RaceEvents.get().fetchEvents(getActivity());

        dismissFragment();
    }

    /**
     * The request failed, so the screen stays as it was and only an alert is shown.
     */
    @SuppressWarnings({"unused", "InstantiationOfUtilityClass"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToStopParticipationRaceEventIndividualMessage(RaceEvent.FailedToStopParticipationRaceEventIndividualMessage message) {

        mSystemActivityDialog.hide();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.application_name));
        builder.setMessage(getString(R.string.error_stop_participating_failed));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Returns false only when the event's update date, the participation and its update date all
     * exist and the participation changed after the event did. In that case the race rows and
     * result cells are hidden. For example, an event updated at 10:00 and a participation updated
     * at 10:05 gives false. A missing date on either side gives true.
     */
    private boolean individualDidNotRecentlyJoin() {

        return !(mEvent.getEventUpdatedDate() != null &&
                mEvent.getIndParticipation() != null &&
                mEvent.getIndParticipation().getUpdatedDate() != null &&
                mEvent.getIndParticipation().getUpdatedDate().after(mEvent.getEventUpdatedDate()));
    }

    ////////////////////////////////////////////////////////////////////
    // Team Participation
    ////////////////////////////////////////////////////////////////////

    private void fetchTeamResults() {

        // Same rule as the individual fetch: an already visible progress dialog is kept rather
        // than replaced with the loading state.
        if (!mSystemActivityDialog.isShowing()) {
            mSystemActivityDialog.showLoading(false);
        }
        mEvent.fetchTeamParticipation(getActivity());
    }

    /**
     * Used after a successful team save. It calls refreshTeamParticipation rather than
     * fetchTeamParticipation, and its result comes back through the same Got and Failed team
     * messages.
     */
    private void refreshTeamResults() {

        if (!mSystemActivityDialog.isShowing()) {
            mSystemActivityDialog.showLoading(false);
        }
        mEvent.refreshTeamParticipation(getActivity());
    }

    /**
     * When a leave has just succeeded, this result only closes the screen. Otherwise it hides
     * progress and rebuilds the rows.
     */
    @SuppressWarnings({"unused", "InstantiationOfUtilityClass"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotRaceEventTeamParticipationMessage(RaceEvent.GotRaceEventTeamParticipationMessage message) {

        if (mDismissingView) {
            mDismissingView = false;
            dismissFragment();
        } else {
            mSystemActivityDialog.hide();
            updateSectionsAndTitles();
            updateUI();
        }
    }

    /**
     * After a leave, a failed refetch also just closes the screen with no alert. Otherwise the
     * failure alert closes the screen when acknowledged.
     */
    @SuppressWarnings({"unused", "InstantiationOfUtilityClass"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetRaceEventTeamParticipationMessage(RaceEvent.FailedToGetRaceEventTeamParticipationMessage message) {

        if (mDismissingView) {
            mDismissingView = false;
            dismissFragment();
        } else {
            mSystemActivityDialog.hide();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.application_name));
            builder.setMessage(getString(R.string.error_failed_to_load_team_content));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismissFragment();
                }
            });
            builder.show();
        }
    }

    // team name
    private void checkToSaveTeam() {

        // Same trim, write-back and 3-character check as checkToJoin, but with the team-name
        // strings and the team-name row as the callout anchor. On success the team is saved at
        // once with an empty member list; no confirmation dialog comes first.
        String errorMessage = "";
        if (mTeamName != null) {
            mTeamName = mTeamName.trim();
            if (mTeamNameView != null) {
                mTeamNameView.updateEditText(mTeamName);
            }
            if (mTeamName.isEmpty()) {
                errorMessage = getString(R.string.error_missing_team_name);
            } else if (mTeamName.length() < 3) {
                errorMessage = getString(R.string.error_team_name_too_short, String.valueOf(3));
            }
        } else {
            errorMessage = getString(R.string.error_missing_team_name);
        }

        if (!errorMessage.isEmpty()) {
            if (!mCalloutError.isVisible()) {
                if (mTeamNameView != null) {
                    mCalloutError.setText(errorMessage);
                    mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    mCalloutError.setNotchPosition(11);

                    final ConstraintLayout.LayoutParams notchPointerConstraintLayoutParams = (ConstraintLayout.LayoutParams)mTeamNameView.getEditTextView().getLayoutParams();
                    mCalloutError.pointNotchTo(mTeamNameView.getEditTextView().getPaddingLeft() + (int)Device.scaledDimension(10),
                            notchPointerConstraintLayoutParams.topMargin + (int)Device.scaledDimension(15));

                    mCalloutError.constrainView(mTeamNameView.getEditTextView(), ConstraintLayout.LayoutParams.START, mTeamNameView.getConstraintLayout(), ConstraintLayout.LayoutParams.TOP, null, ConstraintLayout.LayoutParams.RIGHT, null, ConstraintLayout.LayoutParams.BOTTOM);
                    mCalloutError.show(mTeamNameView.getConstraintLayout());
                }
            }
        } else {
            List<Member> members = new ArrayList<>();
            saveTeam(mTeamName, members);
        }
    }

    /**
     * Opens the rename-team dialog, building it on first use exactly like the nickname dialog. The
     * team-name button calls it only for the captain of an active event.
     */
    private void selectTeamName() {

        if (mEditTeamNameDialog == null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_text, mRecyclerView, false);
            mEditTeamNameEditText = (BaseEditText) v.findViewById(R.id.edit_text);
            mEditTeamNameEditText.setClickable(true);
            mEditTeamNameEditText.setText("");
            mEditTeamNameEditText.setHint(getString(R.string.placeholder_team_name));
            mEditTeamNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            mEditTeamNameEditText.setMaxLength(32);

            final ViewGroup.MarginLayoutParams leftLayoutParams = (ViewGroup.MarginLayoutParams) mEditTeamNameEditText.getLayoutParams();
            leftLayoutParams.leftMargin -= mEditTeamNameEditText.getPaddingLeft();
            leftLayoutParams.rightMargin -= mEditTeamNameEditText.getPaddingRight();
            v.setLayoutParams(leftLayoutParams);

            mEditTeamNameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                @Override
                public void afterTextChanged(Editable editable) {
                    String newTeamName = editable.toString().trim();
                    // Enables Update once the trimmed name has at least 3 characters, matching the
                    // lower bound in updateTeamName.
                    mEditTeamNameButton.setEnabled(newTeamName.length() >= 3);
                }
            });

            mEditTeamNameEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mEditTeamNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                    // Done behaves like Update. Every editor action is consumed by returning true.
                    if (actionID == EditorInfo.IME_ACTION_DONE) {
                        clearFormFocus();
                        closeKeyboard(mEditTeamNameDialog);
                        mEditTeamNameDialog.dismiss();
                        updateTeamName();
                    }
                    return true;
                }
            });

            builder.setView(v);
            builder.setMessage(getString(R.string.request_update_team_name_prompt));
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearFormFocus();
                    closeKeyboard(mEditTeamNameDialog);
                    mEditTeamNameDialog.dismiss();
                }
            });
            builder.setPositiveButton(getString(R.string.button_update), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearFormFocus();
                    closeKeyboard(mEditTeamNameDialog);
                    mEditTeamNameDialog.dismiss();
                    updateTeamName();
                }
            });

            mEditTeamNameDialog = builder.create();
            // The positive button is captured and disabled on first show, since the dialog creates
            // it then.
            mEditTeamNameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    if (mEditTeamNameButton == null) {
                        mEditTeamNameButton = mEditTeamNameDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        mEditTeamNameButton.setEnabled(false);
                    }
                }
            });
        }
        mEditTeamNameDialog.show();
        // Focus is requested on the name field, and the keyboard is shown 300 ms later through a
        // posted runnable.
        mEditTeamNameEditText.requestFocus();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                showKeyboard(mEditTeamNameDialog);
            }
        }, 300);
    }

    /**
     * Shared by team creation, renaming, member removal and member addition. The saving dialog is
     * shown, and the result comes back as SavedRaceEventTeamMessage or
     * FailedToSaveRaceEventTeamMessage.
     */
    private void saveTeam(String name, List<Member> members) {

        mSystemActivityDialog.showSaving(true);
        mEvent.saveTeam(getActivity(), name, members);
    }

    // team name
    private void updateTeamName() {

        // Sends the new name together with the team's current member list, so a rename keeps the
        // roster. Names outside 3 to 32 characters after trimming are dropped with no message.
        if (mEditTeamNameEditText != null && mEditTeamNameEditText.getText() != null) {
            String name = mEditTeamNameEditText.getText().toString().trim();
            if (name.length() >= 3 && name.length() <= 32) {
                closeKeyboard();
                clearFormFocus();
                mSystemActivityDialog.showUpdating(true);
                mEvent.saveTeam(getActivity(), name, mEvent.getTeamParticipation().getMembers());
            }
        }
    }

    /**
     * Status 3 makes the rebuilt screen show the team rows. The refresh's own message then hides
     * the dialog and redraws.
     */
    @SuppressWarnings({"unused", "InstantiationOfUtilityClass"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSavedRaceEventTeamMessage(RaceEvent.SavedRaceEventTeamMessage message) {

        mEvent.getTeamParticipation().setStatus(3);
        refreshTeamResults();
    }

    /**
     * Builds the failure text, starting from the generic save error and replacing it by error
     * code: 610, 601, 602 and 603 select their own strings, and 620 lists removed members. An
     * exception anywhere inside the try keeps whatever text was set before it, and a missing error
     * object is treated as -1, which keeps the generic text.
     */
    @SuppressWarnings({"unused", "InstantiationOfUtilityClass"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToSaveRaceEventTeamMessage(RaceEvent.FailedToSaveRaceEventTeamMessage message) {

        mSystemActivityDialog.hide();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.application_name));
        builder.setPositiveButton(android.R.string.ok, null);
        StringBuilder sb = new StringBuilder(getString(R.string.error_failed_to_save_team));

        try {
            int errorCode = mEvent.getErrorSavingTeam() == null ? -1 : mEvent.getErrorSavingTeam().getErrorCode();
            switch (errorCode) {
                case 610:
                    sb = new StringBuilder(getString(R.string.error_team_name_taken));
                    break;
                case 601:
                    sb = new StringBuilder(getString(R.string.error_team_is_empty));
                    break;
                case 602:
                    sb = new StringBuilder(getString(R.string.error_team_event_inactive));
                    break;
                case 603:
                    sb = new StringBuilder(getString(R.string.error_team_not_eligible_for_event));
                    break;
                case 620:
                    // Code 620 carries a member_errors array. Each entry is read into a Member so
                    // its id and full name can be used below.
                    JSONArray jsonArray = mEvent.getErrorSavingTeam().getJSONObject().getJSONArray("member_errors");
                    if (jsonArray.length() > 0) {
                        List<Member> removedMembers = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            Member removedMember = new Member();
                            removedMember.saveMemberFromJSONObject(getActivity(), jsonObject);
                            removedMembers.add(removedMember);
                        }
                        // Two or more removed members give a heading followed by one bulleted name
                        // per line. With exactly one, index size - 1 is 0 and a single-name
                        // message is used. An empty array skips all of this and keeps the generic
                        // text.
                        if (removedMembers.size() > 1) {
                            sb = new StringBuilder(getString(R.string.error_members_removed_from_team));
                            sb.append("\n");
                            for (Member removedMember : removedMembers) {
                                sb.append("\n").append("\u2022 ").append(removedMember.getFullname());
                            }
                        } else {
                            Member removedMember = removedMembers.get(removedMembers.size() - 1);
                            sb = new StringBuilder(getString(R.string.error_member_removed_from_team, removedMember.getFullname()));
                        }

                        // Keeps each current member whose id is not in the removed set, then
                        // stores that list on the team and redraws. The team-members row then
                        // drops the removed names before the alert is dismissed.
                        List<Member> participatingMembers = new ArrayList<>();
                        for (Member currentMember : mEvent.getTeamParticipation().getMembers()) {
                            boolean found = false;
                            for (Member removedMember : removedMembers) {
                                if (removedMember.getMemberId() == currentMember.getMemberId()) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                participatingMembers.add(currentMember);
                            }
                        }

                        mEvent.getTeamParticipation().setMembers(participatingMembers);
                        updateUI();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // skip
        }

        builder.setMessage(sb.toString());
        builder.show();
    }

    // delete team
    private void deleteTeam() {

        // Sends the team delete under a deleting dialog, guarded on an attached activity.
        if (getActivity() != null) {
            mSystemActivityDialog.showDeleting(true);
            mEvent.deleteTeam(getActivity());
        }
    }

    /**
     * The team is gone on the server, so local status is set to 2 with a team id of -1. The shared
     * event list is refetched and the screen closes.
     */
    @SuppressWarnings({"unused", "InstantiationOfUtilityClass"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedRaceEventTeamMessage(RaceEvent.DeletedRaceEventTeamMessage message) {

        mEvent.getTeamParticipation().setStatus(2);
        mEvent.getTeamParticipation().setTeamId(-1);
        RaceEvents.get().fetchEvents(getActivity());

        dismissFragment();
    }

    /**
     * Deletion failed, so nothing changes on screen apart from the alert.
     */
    @SuppressWarnings({"unused", "InstantiationOfUtilityClass"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteRaceEventTeamMessage(RaceEvent.FailedToDeleteRaceEventTeamMessage message) {

        mSystemActivityDialog.hide();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.application_name));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setMessage(getString(R.string.error_delete_team_failed));
        builder.show();
    }

    // generic
    private boolean teamNotUpdatedRecently() {

        // Like individualDidNotRecentlyJoin, but it also requires the event to be active. For an
        // inactive event this returns true, so race and result rows are shown whatever the dates
        // are.
        return !(mEvent.getEventUpdatedDate() != null &&
                mEvent.isActive() &&
                mEvent.getTeamParticipation() != null &&
                mEvent.getTeamParticipation().getUpdatedDate() != null &&
                mEvent.getTeamParticipation().getUpdatedDate().after(mEvent.getEventUpdatedDate()));
    }

    /**
     * Handles a tap on a member slot; position is that button's tag. Slot 0 tells a captain they
     * cannot leave. For others it offers a view of that member, straight away if the event is
     * inactive. A higher slot holding a member gives a captain of an active event remove or view
     * choices. Other members can view someone else, or leave when they tap their own slot during
     * an active event. The slot just past the last member opens SelectMemberFragment. For example,
     * with 2 members, tapping tag 2 opens selection.
     */
    private void selectMember(int position) {

        if (position == 0) {
            if (mEvent.getTeamParticipation().getCaptainId() == User.get(getActivity()).getMemberId()) {
                // captain
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.title_team_captain));
                builder.setPositiveButton(android.R.string.ok, null);
                if (mEvent.isActive()) {
                    builder.setMessage(getString(R.string.error_captain_cannot_leave_event_active));
                } else {
                    builder.setMessage(getString(R.string.error_captain_cannot_leave_event_inactive));
                }
                builder.show();
            } else {
                // member
                if (mEvent.getTeamParticipation().getMembers() != null && position < mEvent.getTeamParticipation().getMembers().size()) {
                    // The bounds check lets a tap on slot 0 with no members loaded fall through
                    // with no action.
                    final Member member = mEvent.getTeamParticipation().getMembers().get(position);
                    if (mEvent.isActive()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        String fullname = getString(R.string.title_member);
                        if (!member.getFullname().isEmpty()) {
                            fullname = member.getFullname();
                        }
                        builder.setTitle(fullname);
                        builder.setMessage(getString(R.string.request_leave_team_member_question, fullname));
                        builder.setNegativeButton(getString(R.string.button_cancel), null);
                        builder.setPositiveButton(getString(R.string.button_view), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showMemberDetails(member);
                            }
                        });
                        builder.show();
                    } else {
                        showMemberDetails(member);
                    }
                }
            }
        } else if (position > 0) {
            // member
            if (mEvent.getTeamParticipation().getMembers() != null && position < mEvent.getTeamParticipation().getMembers().size()) {
                final Member member = mEvent.getTeamParticipation().getMembers().get(position);
                if (mEvent.getTeamParticipation().getCaptainId() == User.get(getActivity()).getMemberId()) {
                    if (mEvent.isActive()) {
                        // remove member only when active
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        String fullname = getString(R.string.title_member);
                        if (!member.getFullname().isEmpty()) {
                            fullname = member.getFullname();
                        }
                        builder.setTitle(fullname);
                        builder.setMessage(getString(R.string.request_remove_team_member_question));
                        builder.setNeutralButton(getString(R.string.button_close), null);
                        builder.setNegativeButton(getString(R.string.button_remove_from_team), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // A captain cannot remove themselves. The member is removed from
                                // a copy of the list, then that whole list is saved. A save
                                // failure is reported by onFailedToSaveRaceEventTeamMessage.
                                if (member.getMemberId() != User.get(getActivity()).getMemberId()) {
                                    List<Member> remainingMembers = new ArrayList<>(mEvent.getTeamParticipation().getMembers());
                                    int index = 0;
                                    // Only the first entry with a matching id is removed. If none
                                    // matches, the list is saved unchanged.
                                    while (index < remainingMembers.size()) {
                                        Member currentMember = remainingMembers.get(index);
                                        if (member.getMemberId() ==  currentMember.getMemberId()) {
                                            remainingMembers.remove(index);
                                            break;
                                        }
                                        index++;
                                    }
                                    // This will update the team since we are the captain
                                    saveTeam(mEvent.getTeamParticipation().getName(), remainingMembers);
                                }
                            }
                        });
                        builder.setPositiveButton(getString(R.string.button_view), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showMemberDetails(member);
                            }
                        });
                        builder.show();
                    } else {
                        showMemberDetails(member);
                    }
                } else {
                    // A non-captain sees details for anyone else. Tapping their own slot does
                    // nothing while the event is inactive.
                    if (member.getMemberId() != User.get(getActivity()).getMemberId()) {
                        showMemberDetails(member);
                    } else {
                        // so if the member clicks themself while active
                        if (mEvent.isActive()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.title_you));
                            builder.setMessage(getString(R.string.request_leave_team_as_member_question));
                            builder.setNegativeButton(getString(R.string.button_leave_team), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    leaveTeam();
                                }
                            });
                            builder.setPositiveButton(getString(R.string.button_close), null);
                            builder.show();
                        }
                    }
                }
            } else if (mEvent.getTeamParticipation().getMembers() != null && position == mEvent.getTeamParticipation().getMembers().size()) {
                // show select screen
                SelectMemberFragment desiredFragment = SelectMemberFragment.newInstance(false, false, mEvent.getEventId(), mEvent.getTeamParticipation().getMembers());
                // The selection screen is pushed through the activity's changeFragment, so the
                // activity must be a BottomNavActivity for the cast to succeed.
                BottomNavActivity activity = (BottomNavActivity) getActivity();
                if (activity != null) {
                    activity.changeFragment(desiredFragment);
                }
            }
        }
    }

    /**
     * Explains the team-size cap, filling the message with getMaxTeamMembers() as a string.
     */
    private void explainMembers() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.system_team_limit));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setMessage(getString(R.string.system_team_limit_reached_message, String.valueOf(mEvent.getMaxTeamMembers())));
        builder.show();
    }

    /**
     * Opens the member's profile screen; a null member is ignored.
     */
    private void showMemberDetails(final Member member) {

        if (member != null) {
            MemberFragment desiredFragment = MemberFragment.newInstance(member, true, 0, 0, false, false, false, false);
            showFragment(desiredFragment, true);
        }
    }

    /**
     * Public entry for adding a member. The member is appended to the team's own list in place,
     * before the save request is sent, and the full list is then saved under the current team
     * name.
     */
    public void changedMembers(Member member) {

        if (member != null) {
            mEvent.getTeamParticipation().getMembers().add(member);

            saveTeam(mEvent.getTeamParticipation().getName(), mEvent.getTeamParticipation().getMembers());
        }
    }

    /**
     * Removes the current user from the team under an updating dialog. The result arrives as
     * LeftRaceEventTeamMessage or FailedToLeaveRaceEventTeamMessage.
     */
    private void leaveTeam() {

        if (getActivity() != null) {
            mSystemActivityDialog.showUpdating(true);
            mEvent.removeTeamMember(getActivity());
        }
    }

    /**
     * Status 2 plus mDismissingView makes the following fetch result close the screen.
     * fetchTeamParticipation is called directly, so the updating dialog is not swapped for a
     * loading one.
     */
    @SuppressWarnings({"unused", "InstantiationOfUtilityClass"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLeftRaceEventTeamMessage(RaceEvent.LeftRaceEventTeamMessage message) {

        mEvent.getTeamParticipation().setStatus(2);

        mDismissingView = true;
        mEvent.fetchTeamParticipation(getActivity());
    }

    /**
     * Leaving failed, so the team view stays and only an alert is shown.
     */
    @SuppressWarnings({"unused", "InstantiationOfUtilityClass"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToLeaveRaceEventTeamMessage(RaceEvent.FailedToLeaveRaceEventTeamMessage message) {

        mSystemActivityDialog.hide();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.application_name));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setMessage(getString(R.string.error_leave_team_failed));
        builder.show();
    }

    /**
     * Link for a team race's result text. It captures the race index and checks it against the
     * current race list again at click time, then loads that race's details by its criterion
     * metric.
     */
    private BaseClickableSpan gotoTeamRaceClickableSpan(final int position) {

        return new BaseClickableSpan() {
            public void onClick(@NonNull View view) {
                super.onClick(view);
                if (position < mEvent.getTeamParticipation().getRaces().size()) {
                    SpecialEventRace race = mEvent.getTeamParticipation().getRaces().get(position);
                    fetchTeamRaceDetails(race.getCriterionMetric());
                }
            }
        };
    }

    /**
     * Unlike the other fetch helpers, this shows the loading dialog even when one is already
     * visible.
     */
    private void fetchTeamRaceDetails(int criterionMetric) {

        mSystemActivityDialog.showLoading(false);
        mEvent.fetchTeamRaceDetails(getActivity(), criterionMetric);
    }

    /**
     * Hides progress and opens the details screen. That screen is created with no arguments, so
     * the fetched details are not passed to it here.
     */
    @SuppressWarnings({"unused", "InstantiationOfUtilityClass"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotRaceEventTeamRaceDetailsMessage(RaceEvent.GotRaceEventTeamRaceDetailsMessage message) {

        RaceEventParticipationDetailsFragment desiredFragment = RaceEventParticipationDetailsFragment.newInstance();
        if (mSystemActivityDialog != null) {
            mSystemActivityDialog.hide();
        }

        showFragment(desiredFragment, true);
    }

    /**
     * Details could not be loaded, so only an alert is shown and the screen stays.
     */
    @SuppressWarnings({"unused", "InstantiationOfUtilityClass"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetRaceEventTeamRaceDetailsMessage(RaceEvent.FailedToGetRaceEventTeamRaceDetailsMessage message) {

        mSystemActivityDialog.hide();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.application_name));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setMessage(getString(R.string.error_failed_to_get_team_activities));
        builder.show();
    }

    /**
     * A metric of 0 or less is treated as nothing to open.
     */
    private void selectedTeamResult(int metric) {

        if (metric > 0) {
            fetchTeamRaceDetails(metric);
        }
    }

    // generic
    private void updateSectionsAndTitles() {

        // Rebuilds the row codes for the current mode and status. Worked example for an active
        // team whose user is captain, with 2 races and 4 results: HEADER 0, TEAM_NAME 1,
        // TEAM_MEMBERS 2, RACE_HEADER 3, RACE 4 and 5, RESULTS_HEADER 6, RESULTS 7 to 10,
        // BUTTON_HEADER 11, DELETE_TEAM 12, FOOTER 13. This gives mRacesStartingIndex 4 and
        // mResultsStartingIndex 7.
        Log.d(TAG, "updateSectionsAndTitles: ");

        // construct list items
        List<Integer> listItems = new ArrayList<>();

        listItems.add(LIST_ITEM_HEADER);
        if (mViewingIndividual) {
            listItems.add(LIST_ITEM_NICKNAME);

            // create join button
            if (mEvent.getIndParticipation() != null && mEvent.getIndParticipation().getStatus() == 2) {
                // add join button
                listItems.add(LIST_ITEM_BUTTON_HEADER);
                listItems.add(LIST_ITEM_JOIN);
            } else {
                // participating

                mRacesStartingIndex = -1;
                mResultsStartingIndex = -1;
                int numberOfRaces = 0;

                // race header
                listItems.add(LIST_ITEM_RACE_HEADER);
                // races data
                if (individualDidNotRecentlyJoin() && mEvent.getIndParticipation() != null && mEvent.getIndParticipation().getRaces() != null && !mEvent.getIndParticipation().getRaces().isEmpty()) {
                    // The offset is the list size just before the first race row is appended. In
                    // the individual layout that is 3, after HEADER, NICKNAME and RACE_HEADER.
                    mRacesStartingIndex = listItems.size();
                    for (SpecialEventRace race : mEvent.getIndParticipation().getRaces()) {
                        listItems.add(LIST_ITEM_RACE);
                        numberOfRaces++;
                    }
                }
                // One "no results" row stands in when no race rows were added, including when the
                // participation changed after the event.
                if (numberOfRaces == 0) {
                    listItems.add(LIST_ITEM_NO_RACES);
                }

                // The ranking section appears only when the participation reports aggregates as
                // available.
                if (mEvent.getIndParticipation() != null && mEvent.getIndParticipation().isAggregatesAvailable()) {
                    // results header
                    listItems.add(LIST_ITEM_RESULTS_HEADER);
                    // results data
                    if (mEvent.getIndParticipation().getResults() != null && !mEvent.getIndParticipation().getResults().isEmpty()) {
                        // The offset is recorded even when only a single no-results row follows.
                        // In that case there are no RESULTS rows, so the offset is never used.
                        mResultsStartingIndex = listItems.size();
                        if (individualDidNotRecentlyJoin()) {
                            for (SpecialEventResult result : mEvent.getIndParticipation().getResults()) {
                                listItems.add(LIST_ITEM_RESULTS);
                            }
                        } else {
                            listItems.add(LIST_ITEM_NO_RESULTS);
                        }
                    } else {
                        listItems.add(LIST_ITEM_NO_RESULTS);
                    }
                }

                // add stop participating button
                if (mEvent.isActive()) {
                    listItems.add(LIST_ITEM_BUTTON_HEADER);
                    listItems.add(LIST_ITEM_STOP_PARTICIPATING);
                }
            }
        } else if (mViewingTeam) {
            listItems.add(LIST_ITEM_TEAM_NAME);

            // create team button
            if (mEvent.getTeamParticipation() != null && mEvent.getTeamParticipation().getStatus() == 2) {
                // add create team button
                listItems.add(LIST_ITEM_BUTTON_HEADER);
                listItems.add(LIST_ITEM_CREATE_TEAM);
            } else {
                // participating

                mRacesStartingIndex = -1;
                mResultsStartingIndex = -1;
                int numberOfRaces = 0;

                // team members
                listItems.add(LIST_ITEM_TEAM_MEMBERS);

                // race header
                listItems.add(LIST_ITEM_RACE_HEADER);
                // races data
                if (teamNotUpdatedRecently() && mEvent.getTeamParticipation() != null && mEvent.getTeamParticipation().getRaces() != null && !mEvent.getTeamParticipation().getRaces().isEmpty()) {
                    // Race rows are added only when teamNotUpdatedRecently is true; otherwise the
                    // no-races row below takes their place.
                    mRacesStartingIndex = listItems.size();
                    for (SpecialEventRace race : mEvent.getTeamParticipation().getRaces()) {
                        listItems.add(LIST_ITEM_RACE);
                        numberOfRaces++;
                    }
                }
                if (numberOfRaces == 0) {
                    listItems.add(LIST_ITEM_NO_RACES);
                }

                if (mEvent.getTeamParticipation() != null && mEvent.getTeamParticipation().isAggregatesAvailable()) {
                    // results header
                    listItems.add(LIST_ITEM_RESULTS_HEADER);
                    // results data
                    if (mEvent.getTeamParticipation().getResults() != null && !mEvent.getTeamParticipation().getResults().isEmpty()) {
                        // Same rule as the individual results: the offset is set whenever results
                        // exist, but result rows are added only when the team was not updated
                        // after the event.
                        mResultsStartingIndex = listItems.size();
                        if (teamNotUpdatedRecently()) {
                            for (SpecialEventResult result : mEvent.getTeamParticipation().getResults()) {
                                listItems.add(LIST_ITEM_RESULTS);
                            }
                        } else {
                            listItems.add(LIST_ITEM_NO_RESULTS);
                        }
                    } else {
                        listItems.add(LIST_ITEM_NO_RESULTS);
                    }
                }

                if (mEvent.isActive()) {
                    // The captain is offered Delete team and anyone else Leave team, each under an
                    // empty spacer header. Inactive events get neither.
                    if (mEvent.getTeamParticipation() != null && mEvent.getTeamParticipation().getCaptainId() == User.get(getActivity()).getMemberId()) {
                        // delete team button
                        listItems.add(LIST_ITEM_BUTTON_HEADER);
                        listItems.add(LIST_ITEM_DELETE_TEAM);
                    } else {
                        // add leave team button to bottom of fragment
                        listItems.add(LIST_ITEM_BUTTON_HEADER);
                        listItems.add(LIST_ITEM_LEAVE_TEAM);
                    }
                }
            }
        }

        // The footer row ends both layouts.
        listItems.add(LIST_ITEM_FOOTER);

        // store list items
        mListItems.clear();
        mListItems.addAll(listItems);
    }

    /**
     * BaseEditText posts this message when the keyboard is dismissed, and the handler moves focus
     * off the form.
     */
    @SuppressWarnings("unused, InstantiationOfUtilityClass")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(final BaseEditText.KeyboardDismissed keyboardDismissed) {

        clearFormFocus();
    }

    /**
     * Requests focus on the empty-list text view to take focus away from the edit fields, so a
     * blinking cursor does not stay after closing the keyboard.
     */
    private void clearFormFocus() {

        mEmptyListTextView.requestFocus();
    }

    /**
     * Screen size may have changed. Zeroing the cached widths makes the next race bind measure
     * them again, and the span count is reread before the rows are rebuilt.
     */
    @SuppressWarnings({"unused", "InstantiationOfUtilityClass"})
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConfigurationChangedMessage(BottomNavActivity.ConfigurationChangedMessage message) {

        // initialize so it can be recalculated again
        mScreenWidth = 0;
        mResultBarMargin = 0;
        mLayoutManager.setSpanCount(SpecialEvent.SpansForAggregateDisplay());
        updateUI();
    }

    /**
     * The title follows the mode, individual first. With neither flag set no title is set, and
     * onResume dismisses the fragment.
     */
    private void setTitle() {

        if (getActivity() != null) {
            if (mViewingIndividual) {
                getActivity().setTitle(getString(R.string.title_individual));
            } else if (mViewingTeam) {
                getActivity().setTitle(getString(R.string.title_team));
            }
        }
    }

    /**
     * Single entry point for redrawing. Handlers call this after changing mListItems or mEvent.
     */
    private void updateUI() {

        updateAdapter();
    }

    /**
     * Does nothing once the fragment is detached, which keeps late bus messages from touching a
     * missing view. The adapter is created once and afterwards just given the list. Calling
     * setAdapter each time makes the RecyclerView lay out and bind every row again, which is how
     * changes reach the screen, since no notify calls are made.
     */
    private void updateAdapter() {

        if (isAdded()) {
            if (mAdapter == null) {
                mAdapter = new RaceEventParticipationAdapter(mListItems);
            } else {
                mAdapter.setListItems(mListItems);
            }
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //          ADAPTER STUFF
    //////////////////////////////////////////////////////////////////////////////

    private abstract static class RaceEventParticipationHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        /**
         * Inflates the row layout into the parent without attaching it, and makes the holder its
         * own click listener. The default onClick does nothing, and most subclasses also mark
         * itemView as not clickable.
         */
        private RaceEventParticipationHolder(LayoutInflater inflater, ViewGroup parent, int resource) {
            super(inflater.inflate(resource, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {}
    }

    /**
     * Adapter over the row codes. The bind logic reads the fragment's cached holders and mEvent
     * rather than per-row data objects.
     */
    private class RaceEventParticipationAdapter extends RecyclerView.Adapter<RaceEventParticipationHolder> {

        /**
         * Same instance as the fragment's mListItems, so refills done in updateSectionsAndTitles
         * show up here.
         */
        private List<Integer> mListItems;

        private RaceEventParticipationAdapter(List<Integer> listItems) {

            mListItems = listItems;
        }

        /**
         * Single-instance row types return their cached holder, created on first request. Race and
         * result rows get a new holder each time because several of them can be on screen at once.
         * An unknown type gets a new footer.
         */
        @Override
        public RaceEventParticipationHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER:
                    if (mHeaderView == null) {
                        mHeaderView = new HeaderTextViewHolder(layoutInflater, parent);
                    }
                    return mHeaderView;
                case RECYCLER_VIEW_TYPE_NICKNAME:
                    if (mNicknameView == null) {
                        mNicknameView = new NameViewHolder(layoutInflater, parent, LIST_ITEM_NICKNAME);
                    }
                    return mNicknameView;
                case RECYCLER_VIEW_TYPE_JOIN:
                    if (mJoinButton == null) {
                        mJoinButton = new ButtonViewHolder(layoutInflater, parent, LIST_ITEM_JOIN);
                    }
                    return mJoinButton;
                case RECYCLER_VIEW_TYPE_TEAM_NAME:
                    if (mTeamNameView == null) {
                        mTeamNameView = new NameViewHolder(layoutInflater, parent, LIST_ITEM_TEAM_NAME);
                    }
                    return mTeamNameView;
                case RECYCLER_VIEW_TYPE_TEAM_MEMBERS:
                    if (mTeamMembersView == null) {
                        mTeamMembersView = new MembersViewHolder(layoutInflater, parent);
                    }
                    return mTeamMembersView;
                case RECYCLER_VIEW_TYPE_CREATE_TEAM:
                    if (mCreateTeamButton == null) {
                        mCreateTeamButton = new ButtonViewHolder(layoutInflater, parent, LIST_ITEM_CREATE_TEAM);
                    }
                    return mCreateTeamButton;
                case RECYCLER_VIEW_TYPE_RACE_HEADER:
                    if (mRaceHeader == null) {
                        mRaceHeader = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_RACE_HEADER);
                    }
                    return mRaceHeader;
                case RECYCLER_VIEW_TYPE_RACE:
                    return new RaceViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_NO_RACES:
                    if (mNoRacesView == null) {
                        mNoRacesView = new NameViewHolder(layoutInflater, parent, LIST_ITEM_NO_RACES);
                    }
                    return mNoRacesView;
                case RECYCLER_VIEW_TYPE_RESULTS_HEADER:
                    if (mResultsHeader == null) {
                        mResultsHeader = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_RESULTS_HEADER);
                    }
                    return mResultsHeader;
                case RECYCLER_VIEW_TYPE_NO_RESULTS:
                    if (mNoResultsView == null) {
                        mNoResultsView = new NameViewHolder(layoutInflater, parent, LIST_ITEM_NO_RESULTS);
                    }
                    return mNoResultsView;
                case RECYCLER_VIEW_TYPE_RESULTS:
                    return new AggregateDetailsViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_BUTTON_HEADER:
                    if (mButtonHeader == null) {
                        mButtonHeader = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_BUTTON_HEADER);
                    }
                    return mButtonHeader;
                case RECYCLER_VIEW_TYPE_STOP_PARTICIPATING:
                    if (mStopParticipating == null) {
                        mStopParticipating = new ButtonViewHolder(layoutInflater, parent, LIST_ITEM_STOP_PARTICIPATING);
                    }
                    return mStopParticipating;
                case RECYCLER_VIEW_TYPE_LEAVE_TEAM:
                    if (mLeaveTeamButton == null) {
                        mLeaveTeamButton = new ButtonViewHolder(layoutInflater, parent, LIST_ITEM_LEAVE_TEAM);
                    }
                    return mLeaveTeamButton;
                case RECYCLER_VIEW_TYPE_DELETE_TEAM:
                    if (mDeleteTeamButton == null) {
                        mDeleteTeamButton = new ButtonViewHolder(layoutInflater, parent, LIST_ITEM_DELETE_TEAM);
                    }
                    return mDeleteTeamButton;
                case RECYCLER_VIEW_TYPE_FOOTER:
                    if (mFooterView == null) {
                        mFooterView = new FooterViewHolder(layoutInflater, parent);
                    }
                    return mFooterView;
                default:
                    return new FooterViewHolder(layoutInflater, parent);
            }
        }

        /**
         * Converts the position into data for that row. Single-instance rows refresh through their
         * fields. Race and result rows subtract their section offset. For example, with
         * mRacesStartingIndex 4, position 5 becomes race index 1. The shifted position is passed
         * to bind, where it sets the top border and the click tag.
         */
        @Override
        public void onBindViewHolder(RaceEventParticipationHolder holder, int position) {

            SpecialEventRace race = null;
            SpecialEventResult result = null;
            int listItem = mListItems.get(position);
            switch (listItem) {
                case LIST_ITEM_HEADER:
                    mHeaderView.updateText();
                    break;
                case LIST_ITEM_NICKNAME:
                    mNicknameView.updateView();
                    break;
                case LIST_ITEM_TEAM_NAME:
                    mTeamNameView.updateView();
                    break;
                case LIST_ITEM_TEAM_MEMBERS:
                    mTeamMembersView.updateMembers();
                    break;
                case LIST_ITEM_RACE:
                    if (mRacesStartingIndex >= 0) {
                        // Starts from an empty list so a missing participation or race list leaves
                        // race as null.
                        List<SpecialEventRace> races = new ArrayList<>();
                        if (mViewingIndividual && mEvent.getIndParticipation() != null && mEvent.getIndParticipation().getRaces() != null) {
                            races = mEvent.getIndParticipation().getRaces();
                        } else if (mViewingTeam && mEvent.getTeamParticipation() != null && mEvent.getTeamParticipation().getRaces() != null) {
                            races = mEvent.getTeamParticipation().getRaces();
                        }

                        position -= mRacesStartingIndex;
                        if (!races.isEmpty() && position >= 0 && position < races.size()) {
                            race = races.get(position);
                        }
                    }
                    ((RaceViewHolder)holder).bind(race, position);
                    break;
                case LIST_ITEM_RESULTS:
                    if (mResultsStartingIndex >= 0) {
                        // The result list is picked by mode the same way as races. Results are
                        // indexed from mResultsStartingIndex.
                        List<SpecialEventResult> results = new ArrayList<>();
                        if (mViewingIndividual && mEvent.getIndParticipation() != null && mEvent.getIndParticipation().getResults() != null) {
                            results = mEvent.getIndParticipation().getResults();
                        } else if (mViewingTeam && mEvent.getTeamParticipation() != null && mEvent.getTeamParticipation().getResults() != null) {
                            results = mEvent.getTeamParticipation().getResults();
                        }

                        position -= mResultsStartingIndex;
                        if (!results.isEmpty() && position >= 0 && position < results.size()) {
                            result = results.get(position);
                        }

                    }
                    ((AggregateDetailsViewHolder)holder).bind(result, position);
                    break;
                case LIST_ITEM_CREATE_TEAM:
                case LIST_ITEM_JOIN:
                case LIST_ITEM_STOP_PARTICIPATING:
                case LIST_ITEM_LEAVE_TEAM:
                case LIST_ITEM_DELETE_TEAM:
                case LIST_ITEM_NO_RACES:
                case LIST_ITEM_RACE_HEADER:
                case LIST_ITEM_RESULTS_HEADER:
                case LIST_ITEM_BUTTON_HEADER:
                case LIST_ITEM_NO_RESULTS:
                case LIST_ITEM_FOOTER:
                // All other rows are fully set up when their holders are built, or are refreshed
                // elsewhere, so binding does nothing for them.
                default:
                    // skip
            }
        }

        /**
         * One adapter item per row code.
         */
        @Override
        public int getItemCount() {

            return mListItems.size();
        }

        /**
         * Maps each row code one-to-one to its view type. An unrecognised code is treated as a
         * footer.
         */
        @Override
        public int getItemViewType(int position) {

            int listItem = mListItems.get(position);
            switch (listItem) {
                case LIST_ITEM_HEADER:
                    return RECYCLER_VIEW_TYPE_HEADER;
                case LIST_ITEM_NICKNAME:
                    return RECYCLER_VIEW_TYPE_NICKNAME;
                case LIST_ITEM_JOIN:
                    return RECYCLER_VIEW_TYPE_JOIN;
                case LIST_ITEM_TEAM_NAME:
                    return RECYCLER_VIEW_TYPE_TEAM_NAME;
                case LIST_ITEM_TEAM_MEMBERS:
                    return RECYCLER_VIEW_TYPE_TEAM_MEMBERS;
                case LIST_ITEM_CREATE_TEAM:
                    return RECYCLER_VIEW_TYPE_CREATE_TEAM;
                case LIST_ITEM_RACE:
                    return RECYCLER_VIEW_TYPE_RACE;
                case LIST_ITEM_RACE_HEADER:
                    return RECYCLER_VIEW_TYPE_RACE_HEADER;
                case LIST_ITEM_NO_RACES:
                    return RECYCLER_VIEW_TYPE_NO_RACES;
                case LIST_ITEM_RESULTS_HEADER:
                    return RECYCLER_VIEW_TYPE_RESULTS_HEADER;
                case LIST_ITEM_RESULTS:
                    return RECYCLER_VIEW_TYPE_RESULTS;
                case LIST_ITEM_NO_RESULTS:
                    return RECYCLER_VIEW_TYPE_NO_RESULTS;
                case LIST_ITEM_BUTTON_HEADER:
                    return RECYCLER_VIEW_TYPE_BUTTON_HEADER;
                case LIST_ITEM_STOP_PARTICIPATING:
                    return RECYCLER_VIEW_TYPE_STOP_PARTICIPATING;
                case LIST_ITEM_LEAVE_TEAM:
                    return RECYCLER_VIEW_TYPE_LEAVE_TEAM;
                case LIST_ITEM_DELETE_TEAM:
                    return RECYCLER_VIEW_TYPE_DELETE_TEAM;
                case LIST_ITEM_FOOTER:
                default:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Replaces the held list reference. updateAdapter passes the fragment's same instance.
         */
        public void setListItems(List<Integer> listItems) {

            mListItems = listItems;
        }
    }

    /**
     * Top-of-screen event description whose text comes from mEvent.formattedHeaderText. The text
     * view uses LinkMovementMethod so clickable spans in that text respond to taps.
     */
    private class HeaderTextViewHolder extends RaceEventParticipationHolder {

        private final TextView mTextView;

        /**
         * 20 scaled units of bottom padding separate the header from the next row. The text is set
         * immediately so a new holder is not blank before binding.
         */
        private HeaderTextViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.listitem_header_scrollable_no_button);

            mTextView = (TextView) itemView.findViewById(R.id.header_text_view);

            mTextView.setPadding(0, 0, 0, (int)Device.scaledDimension(20));
            itemView.setClickable(false);
            mTextView.setClickable(false);
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());

            updateText();
        }

        /**
         * Status 2 passes false plus an invitation naming the app or team. A participant with
         * neither races nor results passes false. Otherwise the mode's recent-update check decides
         * the boolean.
         */
        public void updateText() {
            if (mViewingIndividual && mEvent.getIndParticipation() != null) {
                if (mEvent.getIndParticipation().getStatus() == 2) {
                    mTextView.setText(mEvent.formattedHeaderText(getActivity(), false, getString(R.string.participation_button_individual, Branding.get(getActivity()).getAppName())));
                } else if (mEvent.getIndParticipation().getRaces() == null || mEvent.getIndParticipation().getRaces().isEmpty()) {
                    if (mEvent.getIndParticipation().getResults() == null || mEvent.getIndParticipation().getResults().isEmpty()) {
                        mTextView.setText(mEvent.formattedHeaderText(getActivity(), false, null));
                    } else {
                        mTextView.setText(mEvent.formattedHeaderText(getActivity(), individualDidNotRecentlyJoin(), null));
                    }
                } else {
                    mTextView.setText(mEvent.formattedHeaderText(getActivity(), individualDidNotRecentlyJoin(), null));
                }
            } else if (mViewingTeam && mEvent.getTeamParticipation() != null) {
                if (mEvent.getTeamParticipation().getStatus() == 2) {
                    mTextView.setText(mEvent.formattedHeaderText(getActivity(), false, getString(R.string.participation_button_team)));
                } else if (mEvent.getTeamParticipation().getRaces() == null || mEvent.getTeamParticipation().getRaces().isEmpty()) {
                    if (mEvent.getTeamParticipation().getResults() == null || mEvent.getTeamParticipation().getResults().isEmpty()) {
                        mTextView.setText(mEvent.formattedHeaderText(getActivity(), false, null));
                    } else {
                        mTextView.setText(mEvent.formattedHeaderText(getActivity(), teamNotUpdatedRecently(), null));
                    }
                } else {
                    mTextView.setText(mEvent.formattedHeaderText(getActivity(), teamNotUpdatedRecently(), null));
                }
            }
        }
    }

    /**
     * One row layout serving four uses: the nickname field, the team-name field, and the two "no
     * results" rows. When a name exists it is shown as a tappable button in place of the field.
     */
    private class NameViewHolder extends RaceEventParticipationHolder {

        /**
         * Row code chosen at construction. Both the setup switch and updateView read it.
         */
        int mListItem;
        ConstraintLayout mConstraintLayout;
        TextView mTitleTextView;
        BaseEditText mEditTextView;
        BaseTextViewButton mButtonView;
        ImageView mInfoImageView;

        public ConstraintLayout getConstraintLayout() {

            return mConstraintLayout;
        }

        public BaseEditText getEditTextView() {

            return mEditTextView;
        }

        /**
         * Set by updateEditText just before a programmatic setText. The text watcher resets it and
         * skips hiding the callout for that one change.
         */
        private boolean mForceChangeText;

        /**
         * Sets up the variant for listItem and then calls updateView, so the field or button
         * visibility already matches the current status.
         */
        private NameViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.listitem_name_row);

            mListItem = listItem;

            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);
            mTitleTextView = (TextView) itemView.findViewById(R.id.title_text_view);
            mEditTextView = (BaseEditText) itemView.findViewById(R.id.edit_text);
            mButtonView = (BaseTextViewButton) itemView.findViewById(R.id.text_view_button);
            mInfoImageView = (ImageView) itemView.findViewById(R.id.info_image_view);

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mEditTextView.setClickable(true);
            mButtonView.setClickable(true);
            mInfoImageView.setClickable(true);

            switch (mListItem) {
                case LIST_ITEM_NICKNAME:
                    mTitleTextView.setText(Format.label(getString(R.string.label_nickname)));
                    mTitleTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    mEditTextView.setText("");
                    mEditTextView.setHint(getString(R.string.placeholder_nickname));
                    mEditTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    mEditTextView.setMaxLength(32);
                    // Any touch on the field hides the error callout. Returning false lets the
                    // edit text still take focus and place the cursor.
                    mEditTextView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            mEditTextView.performClick();
                            mCalloutError.hide();
                            return false;
                        }
                    });
                    mEditTextView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        @Override
                        public void afterTextChanged(Editable editable) {

                            // The raw text is stored and trimming waits for checkToJoin. A user
                            // edit hides the callout, while a programmatic write-back leaves it
                            // visible.
                            mNickname = editable.toString();
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    mEditTextView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mEditTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                            // Done closes the keyboard and clears focus before validation, so the
                            // callout is shown with the form already settled.
                            if (actionID == EditorInfo.IME_ACTION_DONE) {
                                // force keyboard to close
                                closeKeyboard();
                                // override form focus
                                clearFormFocus();
                                checkToJoin();
                            }
                            return true;
                        }
                    });
                    mButtonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectNickname();
                        }
                    });
                    // The info icon is drawn in the primary color on the page background. Tapping
                    // it in individual mode opens the nickname dialog.
                    mInfoImageView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.primaryBackgroundColor, null));
                    mInfoImageView.setImageResource(R.drawable.icon_health);
                    mInfoImageView.setScaleType(ImageView.ScaleType.CENTER);
                    mInfoImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.primaryColor, null), PorterDuff.Mode.SRC_IN);
                    mInfoImageView.setContentDescription(getString(R.string.cd_information));
                    mInfoImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mViewingIndividual) {
                                warnAboutNickname(null);
                            }
                        }
                    });
                    break;
                case LIST_ITEM_TEAM_NAME:
                    mTitleTextView.setText(Format.label(getString(R.string.label_team_name)));
                    mEditTextView.setText("");
                    mEditTextView.setHint(getString(R.string.placeholder_team_name));
                    mEditTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    mEditTextView.setMaxLength(32);
                    mEditTextView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            mEditTextView.performClick();
                            mCalloutError.hide();
                            return false;
                        }
                    });
                    mEditTextView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        @Override
                        public void afterTextChanged(Editable editable) {

                            // Stores the raw team name for checkToSaveTeam; the callout is handled
                            // as for the nickname.
                            mTeamName = editable.toString();
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    mEditTextView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mEditTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                            if (actionID == EditorInfo.IME_ACTION_DONE) {
                                // force keyboard to close
                                closeKeyboard();
                                // override form focus
                                clearFormFocus();
                                checkToSaveTeam();
                            }
                            return true;
                        }
                    });
                    // The team row has no info icon. Its name button opens the rename dialog only
                    // for the captain of an active event.
                    mInfoImageView.setVisibility(View.GONE);
                    mButtonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (User.get(getActivity()).getMemberId() == mEvent.getTeamParticipation().getCaptainId() && mEvent.isActive()) {
                                selectTeamName();
                            }
                        }
                    });
                    break;
                case LIST_ITEM_NO_RACES:
                    mTitleTextView.setText(getString(R.string.label_no_results));
                    mTitleTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    mEditTextView.setVisibility(View.INVISIBLE);
                    mButtonView.setVisibility(View.INVISIBLE);
                    mInfoImageView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.primaryBackgroundColor, null));
                    mInfoImageView.setImageResource(R.drawable.icon_health);
                    mInfoImageView.setScaleType(ImageView.ScaleType.CENTER);
                    mInfoImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.primaryColor, null), PorterDuff.Mode.SRC_IN);
                    mInfoImageView.setContentDescription(getString(R.string.cd_information));
                    mInfoImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            if (mViewingIndividual) {
                                // If the leaderboard can already be viewed, or has no start date,
                                // the plain explanation is used. Otherwise the start date is
                                // inserted in MEDIUM format for the default locale.
                                if (mEvent.canViewLeaderboard() || mEvent.getLeaderboardStartDate() == null) {
                                    builder.setMessage(getString(R.string.participation_no_race_tracking_individual_no_leaderboard));
                                } else {
                                    builder.setMessage(getString(R.string.participation_no_race_tracking_individual_leaderboard_date, DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(mEvent.getLeaderboardStartDate())));
                                }
                            } else {
                                if (mEvent.canViewLeaderboard() || mEvent.getLeaderboardStartDate() == null) {
                                    builder.setMessage(getString(R.string.participation_no_race_tracking_none));
                                } else {
                                    builder.setMessage(getString(R.string.participation_no_race_tracking_leaderboard_date, DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(mEvent.getLeaderboardStartDate())));
                                }
                            }
                            builder.setTitle(getString(R.string.title_explanation));
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.show();
                        }
                    });
                    break;
                case LIST_ITEM_NO_RESULTS:
                    mTitleTextView.setText(getString(R.string.label_no_results));
                    mTitleTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    mEditTextView.setVisibility(View.INVISIBLE);
                    mButtonView.setVisibility(View.INVISIBLE);
                    mInfoImageView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.primaryBackgroundColor, null));
                    mInfoImageView.setImageResource(R.drawable.icon_health);
                    mInfoImageView.setScaleType(ImageView.ScaleType.CENTER);
                    mInfoImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.primaryColor, null), PorterDuff.Mode.SRC_IN);
                    mInfoImageView.setContentDescription(getString(R.string.cd_information));
                    mInfoImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            if (mViewingIndividual) {
                                // Same choice as the no-races row, with the no-metrics strings and
                                // separate team variants.
                                if (mEvent.canViewLeaderboard() || mEvent.getLeaderboardStartDate() == null) {
                                    builder.setMessage(getString(R.string.participation_no_metrics_individual_no_leaderboard));
                                } else {
                                    builder.setMessage(getString(R.string.participation_no_metrics_individual_leaderboard_date, DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(mEvent.getLeaderboardStartDate())));
                                }
                            } else {
                                if (mEvent.canViewLeaderboard() || mEvent.getLeaderboardStartDate() == null) {
                                    builder.setMessage(getString(R.string.participation_no_metrics_team_no_leaderboard));
                                } else {
                                    builder.setMessage(getString(R.string.participation_no_metrics_team_leaderboard_date, DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(mEvent.getLeaderboardStartDate())));
                                }
                            }
                            builder.setTitle(getString(R.string.title_explanation));
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.show();
                        }
                    });
                    break;
            }

            updateView();
        }

        /**
         * Writes text into the field without hiding the callout, using the flag read by the
         * watcher.
         */
        void updateEditText(String text) {

            mForceChangeText = true;
            mEditTextView.setText(text);
        }

        /**
         * Status 3 hides the field and shows the saved name as a button, or an empty string if
         * there is none. Any other status shows the field.
         */
        private void updateView() {

            switch (mListItem) {
                case LIST_ITEM_NICKNAME:
                    if (mEvent.getIndParticipation() != null && mEvent.getIndParticipation().getStatus() == 3) {
                        mEditTextView.setVisibility(View.INVISIBLE);
                        mButtonView.setVisibility(View.VISIBLE);
                        if (mEvent.getIndParticipation().getName() != null) {
                            mButtonView.setText(mEvent.getIndParticipation().getName());
                        } else {
                            mButtonView.setText("");
                        }

                        // The individual name is tappable, with a visible info icon, only while
                        // the event is active. Otherwise it is greyed out and not clickable.
                        if (mEvent.isActive()) {
                            mButtonView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.linkTextColor, null));
                            mButtonView.setClickable(true);
                            mInfoImageView.setVisibility(View.VISIBLE);
                        } else {
                            mButtonView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.disabledTextColor, null));
                            mButtonView.setClickable(false);
                            mInfoImageView.setVisibility(View.GONE);
                        }
                    } else {
                        mEditTextView.setVisibility(View.VISIBLE);
                        mButtonView.setVisibility(View.INVISIBLE);
                        mInfoImageView.setVisibility(View.VISIBLE);
                    }
                    break;

                case LIST_ITEM_TEAM_NAME:
                    if (mEvent.getTeamParticipation() != null && mEvent.getTeamParticipation().getStatus() == 3) {
                        mEditTextView.setVisibility(View.INVISIBLE);
                        mButtonView.setVisibility(View.VISIBLE);
                        if (mEvent.getTeamParticipation().getName() != null) {
                            mButtonView.setText(mEvent.getTeamParticipation().getName());
                        } else {
                            mButtonView.setText("");
                        }

                        // The team name is tappable only for the captain while the event is
                        // active. Everyone else sees it greyed out.
                        if (mEvent.isActive() && mEvent.getTeamParticipation().getCaptainId() == User.get(getActivity()).getMemberId()) {
                            mButtonView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.linkTextColor, null));
                            mButtonView.setClickable(true);
                        } else {
                            mButtonView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.disabledTextColor, null));
                            mButtonView.setClickable(false);
                        }
                    } else {
                        mEditTextView.setVisibility(View.VISIBLE);
                        mButtonView.setVisibility(View.INVISIBLE);
                    }
                    break;
                case LIST_ITEM_NO_RESULTS:
                case LIST_ITEM_NO_RACES:
                default:
                    // skip
            }
        }
    }

    /**
     * Column of member buttons, one per possible team slot. The first button comes from the layout
     * and the rest are created here up to getMaxTeamMembers(). updateMembers then decides each
     * one's text and visibility.
     */
    private class MembersViewHolder extends RaceEventParticipationHolder {

        /**
         * Index in this list equals the slot number, which is also the tag passed to selectMember.
         */
        final private List<BaseTextViewButton> mNameTextViewButtons;

        private MembersViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.listitem_team_members_row);

            ConstraintLayout constraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);
            TextView titleTextView = (TextView) itemView.findViewById(R.id.title_text_view);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.info_image_view);

            // The info icon explaining the team cap appears only while the event is active.
            if (mEvent.isActive()) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.primaryColor, null), PorterDuff.Mode.SRC_IN);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeKeyboard();
                        clearFormFocus();
                        explainMembers();
                    }
                });
            } else {
                imageView.setVisibility(View.GONE);
            }

            constraintLayout.setClickable(false);

            titleTextView.setText(Format.label(getString(R.string.label_team_members)));
            titleTextView.setClickable(false);

            mNameTextViewButtons = new ArrayList<>();

            // first team member button from the layout
            BaseTextViewButton baseTextViewButton = (BaseTextViewButton) itemView.findViewById(R.id.team_member_1);
            baseTextViewButton.setTag(0);
            mNameTextViewButtons.add(baseTextViewButton);

            // For a cap of 4, team_member_1 comes from the layout and 3 more buttons are created
            // with tags 1 to 3.
            if (mEvent.getMaxTeamMembers() > 1) {
                for (int index = 1; index < mEvent.getMaxTeamMembers(); index++) {
                    // create new text button
                    BaseTextViewButton textViewButton = new BaseTextViewButton(getActivity());
                    textViewButton.setId(View.generateViewId());
                    textViewButton.setTag(index);
                    textViewButton.setLines(1);
                    textViewButton.setMaxLines(1);
                    textViewButton.setSingleLine(true);
                    textViewButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    if (getActivity() != null) {
                        textViewButton.setTextColor(getActivity().getColor(R.color.primaryColor));
                    }
                    textViewButton.setVisibility(View.VISIBLE);
                    textViewButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                    // Width 0 lets the start and end constraints set below size the button, and
                    // the height is 40 scaled units.
                    textViewButton.setLayoutParams(new ViewGroup.LayoutParams(0, (int) Device.scaledDimension(40)));

                    // save it
                    mNameTextViewButtons.add(textViewButton);

                    // add it to the layout
                    constraintLayout.addView(textViewButton);
                }

                // A ConstraintSet is cloned from the layout so the new buttons can be chained.
                // Each starts where the first button starts, ends 16 scaled units from the
                // layout's end, and sits below the previous button. applyTo commits all of them at
                // once.
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(constraintLayout);
                for (int index = 1; index < mEvent.getMaxTeamMembers(); index++) {
                    BaseTextViewButton previous = mNameTextViewButtons.get(index - 1);
                    BaseTextViewButton current = mNameTextViewButtons.get(index);

                    constraintSet.connect(current.getId(), ConstraintSet.START, baseTextViewButton.getId(), ConstraintSet.START, 0);
                    constraintSet.connect(current.getId(), ConstraintSet.END, R.id.constraint_layout, ConstraintSet.END, (int)Device.scaledDimension(16));
                    constraintSet.connect(current.getId(), ConstraintSet.TOP, previous.getId(), ConstraintSet.BOTTOM, 0);
                }
                constraintSet.applyTo(constraintLayout);
            }

            // Tags are set again to the list index, and each button's click closes the keyboard
            // and hands that index to selectMember.
            for (int index = 0; index < mNameTextViewButtons.size(); index++) {
                BaseTextViewButton currentButton = mNameTextViewButtons.get(index);
                currentButton.setClickable(true);
                currentButton.setTag(index);
                updateMembers();
                currentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeKeyboard();
                        clearFormFocus();

                        Object tag = v.getTag();
                        if (tag instanceof Integer) {
                            int position = (int)tag;
                            selectMember(position);
                        }
                    }
                });
            }
        }

        /**
         * With members loaded, slots up to the member count show "Captain - " where that applies,
         * then "You" or full name and username. The next slot stays visible as an add slot only
         * for the captain of an active event, and the rest are hidden. For example, with 2
         * members, a cap of 4 and a captain user: "Captain - You", "Name (user)", a placeholder
         * slot, then hidden. With no members, only slot 0 shows.
         */
        private void updateMembers() {

            boolean teamMembersDisplayed = !(mEvent.getTeamParticipation() == null || mEvent.getTeamParticipation().getMembers() == null || mEvent.getTeamParticipation().getMembers().isEmpty());
            for (int index = 0; index < mNameTextViewButtons.size(); index++) {
                BaseTextViewButton currentTextViewButton = mNameTextViewButtons.get(index);
                String myTeamText = getString(R.string.participation_button_you);
                String updateText = "";
                if (teamMembersDisplayed) {
                    if (index < mEvent.getTeamParticipation().getMembers().size()) {
                        currentTextViewButton.setVisibility(View.VISIBLE);
                        Member member = mEvent.getTeamParticipation().getMembers().get(index);
                        if (member.getMemberId() == mEvent.getTeamParticipation().getCaptainId()) {
                            updateText = getString(R.string.label_captain) + " - ";
                        }
                        if (member.getMemberId() == User.get(getActivity()).getMemberId()) {
                            updateText += myTeamText;
                        } else {
                            updateText += member.getFullname() + " (" + member.getUsername() + ")";
                        }
                    } else if (index == mEvent.getTeamParticipation().getMembers().size() && mEvent.isActive() && User.get(getActivity()).getMemberId() == mEvent.getTeamParticipation().getCaptainId()) {
                        currentTextViewButton.setVisibility(View.VISIBLE);
                    } else {
                        currentTextViewButton.setVisibility(View.GONE);
                    }
                } else if (index == 0) {
                    currentTextViewButton.setVisibility(View.VISIBLE);
                } else {
                    currentTextViewButton.setVisibility(View.GONE);
                }
                // A slot with no member text shows the placeholder in the primary color. A slot
                // reading exactly "You" turns grey for an inactive event; "Captain - You" does not
                // equal that text, so it keeps the secondary color.
                if (getActivity() != null) {
                    if (!updateText.isEmpty()) {
                        currentTextViewButton.setText(updateText);
                        if (updateText.equals(myTeamText) && !mEvent.isActive()) {
                            currentTextViewButton.setTextColor(getActivity().getColor(R.color.disabledTextColor));
                        } else {
                            currentTextViewButton.setTextColor(getActivity().getColor(R.color.secondaryTextColor));
                        }
                    } else {
                        currentTextViewButton.setText(getString(R.string.placeholder_team_name));
                        currentTextViewButton.setTextColor(getActivity().getColor(R.color.primaryColor));
                    }
                }
            }
        }
    }

    /**
     * One race row: name, icon, a ranked result line and a horizontal bar whose length grows with
     * the user's or team's rank.
     */
    private class RaceViewHolder extends RaceEventParticipationHolder {

        final private TextView mNameTextView;
        final private TextView mValueTextView;
        final private SpecialEventLeaderBar mResultView;
        final private ImageView mIconImageView;
        /**
         * Present only when the inflated root is a BorderConstraintLayout. Its bottom border is
         * always on, and bind switches the top border.
         */
        private BorderConstraintLayout mBorderConstraintLayout;

        /**
         * The value text uses LinkMovementMethod so the team race link span can receive taps.
         */
        private RaceViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.listitem_special_event_leader);

            mNameTextView = (TextView) itemView.findViewById(R.id.name_text_view);
            mValueTextView = (TextView) itemView.findViewById(R.id.value_text_view);
            mResultView = (SpecialEventLeaderBar) itemView.findViewById(R.id.result_view);
            mIconImageView = (ImageView) itemView.findViewById(R.id.icon_image_view);

            itemView.setClickable(false);
            mValueTextView.setMovementMethod(LinkMovementMethod.getInstance()); // make sure links get captured

            if (itemView instanceof BorderConstraintLayout) {
                mBorderConstraintLayout = (BorderConstraintLayout)itemView;

                mBorderConstraintLayout.setStrokeColor(ResourcesCompat.getColor(getResources(), R.color.primaryColor, null));
                mBorderConstraintLayout.setLeft(false);
                mBorderConstraintLayout.setRight(false);
                mBorderConstraintLayout.setTop(false);
                mBorderConstraintLayout.setBottom(true);
            }
        }

        /**
         * Does nothing for a null race. Otherwise it computes how far along the field this rank is
         * and draws the text and bar. Fraction = (count - rank) / (count - 1). With 5
         * participants, rank 1 gives 1.0, rank 2 gives 0.75 and rank 5 gives 0. A single
         * participant gives 1.0. A count of 0, or a recent-update check that fails, leaves 0.
         */
        private void bind(SpecialEventRace race, int position) {

            if (race != null) {
                // Position is the index within the race list, so only the first race gets a top
                // border.
                mBorderConstraintLayout.setTop(position == 0);

                double resultFraction = 0.0;
                if (mViewingIndividual && mEvent.getIndParticipation() != null && individualDidNotRecentlyJoin()) {
                    if (mEvent.getIndParticipants() == 1) {
                        resultFraction = 1.0;
                    } else if (mEvent.getIndParticipants() > 1) {
                        resultFraction = (mEvent.getIndParticipants() - race.getRank()) / (mEvent.getIndParticipants() - 1.0);
                    }
                } else if (mViewingTeam && mEvent.getTeamParticipation() != null && teamNotUpdatedRecently()) {
                    if (mEvent.getTeams() == 1) {
                        resultFraction = 1.0;
                    } else if (mEvent.getTeams() > 1) {
                        resultFraction = (mEvent.getTeams() - race.getRank()) / (mEvent.getTeams() - 1.0);
                    }
                }
                // A rank beyond the participant count would make the fraction negative, so it is
                // raised to 0.
                if (resultFraction < 0.0) {
                    resultFraction = 0.0;
                }

                SpannableString valueString;
                // For metrics other than 1001, the line is the ordinal rank plus "place", followed
                // by the formatted result. Each CharacterStyle span from the result is copied,
                // shifted by the prefix length. For example, with a 10-character prefix, a span at
                // 0 to 4 moves to 10 to 14.
                if (race.getCriterionMetric() != 1001) {
                    SpannableString results = race.formattedLeaderValueString(race.getResult());
                    Object[] spans = results.getSpans(0, results.length(), Object.class);
                    String firstLine = Format.get().ordinal(race.getRank()) + " " + getString(R.string.label_place) + " ";
                    String leaderString = firstLine + results;
                    valueString = new SpannableString(leaderString);
                    if (spans != null) {
                        for (Object span : spans) {
                            if (span instanceof CharacterStyle) {
                                CharacterStyle characterStyle = (CharacterStyle) span;
                                int spanStart = results.getSpanStart(characterStyle);
                                int spanEnd = results.getSpanEnd(characterStyle);
                                valueString.setSpan(characterStyle, spanStart + firstLine.length(), spanEnd + firstLine.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                    // In team mode the result part is made a link that loads that race's details.
                    // Its range is found by searching for the result text inside the combined
                    // string.
                    if (mViewingTeam) {
                        int startIndex = leaderString.indexOf(results.toString());
                        int endIndex = startIndex + results.length();
                        valueString.setSpan(gotoTeamRaceClickableSpan(position), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } else {
                    String metricLabel = getString(R.string.label_shortest_time);
                    // Metric 1001 shows just the ordinal rank with the "earliest" label, without a
                    // result value.
                    if (race.getCriterionMetric() == 1001) {
                        metricLabel = Format.get().ordinal(race.getRank()) + " " + getString(R.string.label_earliest);
                    }
                    valueString = new SpannableString(metricLabel);
                }

                // Non-bar width is measured once from the name's left and right margins, the
                // icon's left margin and the icon's width. The value is reused by all race rows
                // until a configuration change resets it.
                if (mResultBarMargin == 0) {
                    ViewGroup.MarginLayoutParams textViewMarginLayoutParams = (ViewGroup.MarginLayoutParams)mNameTextView.getLayoutParams();
                    ViewGroup.MarginLayoutParams imageViewMarginLayoutParams = (ViewGroup.MarginLayoutParams)mIconImageView.getLayoutParams();
                    mResultBarMargin = textViewMarginLayoutParams.leftMargin + textViewMarginLayoutParams.rightMargin + imageViewMarginLayoutParams.leftMargin + mIconImageView.getLayoutParams().width;
                }
                if (mScreenWidth == 0) {
                    mScreenWidth = (int)Device.scaledDimension(Device.screenWidth());
                }

                mNameTextView.setText(race.getName());
                mValueTextView.setText(valueString);
                mIconImageView.setImageResource(race.getIcon());
                mResultView.setFillColor(race.getColor());

                // keep the bar at least at its minimum width
                int resultBarWidth = (int)((mScreenWidth - mResultBarMargin) * (resultFraction/1.0));
                if (resultBarWidth < mMinResultBarWidth) {
                    resultBarWidth = mMinResultBarWidth;
                }

                final ViewGroup.LayoutParams layoutParams = mResultView.getLayoutParams();
                // Animates from the bar's current width to the target over 500 ms, requesting a
                // layout each frame. A recycled holder therefore animates from its previous width.
                ValueAnimator animator = ValueAnimator.ofInt(layoutParams.width, resultBarWidth);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        layoutParams.width = (Integer)valueAnimator.getAnimatedValue();
                        mResultView.requestLayout();
                    }
                });
                animator.setDuration(500);
                animator.start();
            }
        }
    }

    /**
     * One grid cell of the ranking section: icon, value and label. In team mode the label opens
     * that result's race details.
     */
    private class AggregateDetailsViewHolder extends RaceEventParticipationHolder {

        final private ImageView mImageView;
        final private TextView mValueTextView;
        final private TextView mLabelTextView;
        private BorderConstraintLayout mBorderConstraintLayout;

        /**
         * The stroke color is set only when the root is a BorderConstraintLayout. The label is the
         * only clickable part.
         */
        private AggregateDetailsViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.listitem_aggregate_details);

            mImageView = (ImageView) itemView.findViewById(R.id.image_view);
            mValueTextView = (TextView) itemView.findViewById(R.id.value_text_view);
            mLabelTextView = (TextView) itemView.findViewById(R.id.label_text_view);
            if (itemView instanceof BorderConstraintLayout) {
                mBorderConstraintLayout = (BorderConstraintLayout)itemView;
                mBorderConstraintLayout.setStrokeColor(ResourcesCompat.getColor(getResources(), R.color.primaryColor, null));
            }

            itemView.setClickable(false);
            mImageView.setClickable(false);
            mValueTextView.setClickable(false);
            mLabelTextView.setClickable(true);

            mLabelTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag set in bind holds the result index. It is checked against the
                    // current results before its metric is used.
                    if (mViewingTeam) {
                        Object object = view.getTag();
                        if (object instanceof Integer) {
                            int position = (Integer)object;
                            if (position >= 0 && position < mEvent.getTeamParticipation().getResults().size()) {
                                SpecialEventResult result = mEvent.getTeamParticipation().getResults().get(position);
                                selectedTeamResult(result.getMetric());
                            }
                        }
                    }
                }
            });
        }

        /**
         * The top border is drawn for cells in the grid's first line, meaning an index below the
         * column count. With 2 columns, results 0 and 1 get it. Individual labels are greyed out
         * and carry no tag. Team labels are link-colored and tagged with their index.
         */
        private void bind(SpecialEventResult result, int position) {

            if (mBorderConstraintLayout != null) {
                mBorderConstraintLayout.setTop(position < SpecialEvent.SpansForAggregateDisplay());
            }

            mImageView.setImageResource(result.getIcon());
            mValueTextView.setText(result.getValueString());
            mLabelTextView.setText(result.getLabel());
            if (mViewingIndividual) {
                mLabelTextView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.disabledTextColor, null));
            } else if (mViewingTeam) {
                mLabelTextView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.linkTextColor, null));
                mLabelTextView.setTag(position);
            }
        }
    }

    /**
     * Static section heading: achievements for races, ranking for results, and an empty text that
     * acts as a spacer above action buttons.
     */
    private class HeaderViewHolder extends RaceEventParticipationHolder {

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.listitem_header_no_button);

            TextView headerTextView = (TextView) itemView.findViewById(R.id.header_text_view);

            itemView.setClickable(false);
            headerTextView.setClickable(false);

            switch (listItem) {
                case LIST_ITEM_RACE_HEADER:
                    headerTextView.setText(getString(R.string.label_achievements));
                    break;

                case LIST_ITEM_RESULTS_HEADER:
                    headerTextView.setText(getString(R.string.label_ranking));
                    break;

                case LIST_ITEM_BUTTON_HEADER:
                    headerTextView.setText("");
                    break;
            }
        }
    }

    /**
     * Full-width action button whose text, colors and handler depend on the row code. Join and
     * Create call the validators. Stop, Leave and Delete ask for confirmation first, with the
     * action on the negative button and cancel on the positive one.
     */
    private class ButtonViewHolder extends RaceEventParticipationHolder {

        int mListItem;

        private ButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.listitem_button);

            mListItem = listItem;
            Button button = (Button) itemView.findViewById(R.id.button);

            itemView.setClickable(false);
            button.setClickable(true);

            switch (mListItem) {
                case LIST_ITEM_JOIN:
                    button.setText(getString(R.string.request_join));
                    if (getActivity() != null) {
                        button.setBackgroundColor(getActivity().getColor(R.color.primaryDarkColor));
                        button.setTextColor(getActivity().getColor(R.color.alertNegativeColor));
                    }
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Join validates the inline nickname field. Confirmation and the
                            // request happen later in warnAboutNickname.
                            checkToJoin();
                        }
                    });
                    break;

                case LIST_ITEM_CREATE_TEAM:
                    button.setText(getString(R.string.create_team));
                    if (getActivity() != null) {
                        button.setBackgroundColor(getActivity().getColor(R.color.primaryDarkColor));
                        button.setTextColor(getActivity().getColor(R.color.alertNegativeColor));
                    }
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            // Create validates the inline team-name field and saves with no
                            // members if it passes.
                            checkToSaveTeam();
                        }
                    });
                    break;

                case LIST_ITEM_STOP_PARTICIPATING:
                    button.setText(getString(R.string.stop_participating));
                    if (getActivity() != null) {
                        button.setBackgroundColor(getActivity().getColor(R.color.alertNegativeColor));
                        button.setTextColor(getActivity().getColor(R.color.alertReverseColor));
                    }
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.request_stop_participating_question));
                            builder.setMessage(getString(R.string.request_leave_event_anytime_question));
                            builder.setNegativeButton(getString(R.string.stop_participating), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    stopParticipating();
                                }
                            });
                            builder.setPositiveButton(android.R.string.cancel, null);
                            builder.show();
                        }
                    });
                    break;

                case LIST_ITEM_LEAVE_TEAM:
                    button.setText(getString(R.string.request_leave_team));
                    if (getActivity() != null) {
                        button.setBackgroundColor(getActivity().getColor(R.color.alertNegativeColor));
                        button.setTextColor(getActivity().getColor(R.color.alertReverseColor));
                    }
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.title_you));
                            builder.setMessage(getString(R.string.request_leave_team_as_member_question));
                            builder.setNegativeButton(getString(R.string.button_leave_team), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    leaveTeam();
                                }
                            });
                            builder.setPositiveButton(android.R.string.cancel, null);
                            builder.show();
                        }
                    });
                    break;

                case LIST_ITEM_DELETE_TEAM:
                    button.setText(getString(R.string.request_delete_team));
                    if (getActivity() != null) {
                        button.setBackgroundColor(getActivity().getColor(R.color.alertNegativeColor));
                        button.setTextColor(getActivity().getColor(R.color.alertReverseColor));
                    }
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeKeyboard();
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.request_delete_team_question));
                            builder.setMessage(getString(R.string.request_delete_team_prompt));
                            builder.setNegativeButton(getString(R.string.request_delete_team), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    deleteTeam();
                                }
                            });
                            builder.setPositiveButton(android.R.string.cancel, null);
                            builder.show();
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Spacer row that ends the list; it is not clickable.
     */
    private class FooterViewHolder extends RaceEventParticipationHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.listitem_footer);

            itemView.setClickable(false);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //          OVERRIDDEN METHODS
    //////////////////////////////////////////////////////////////////////////////

    @Override
    public String getTAG() {

        // The same tag used for logging in updateSectionsAndTitles.
        return TAG;
    }

    /**
     * Reports FRAGMENT_CONTAINER_TYPE, 2, as this fragment's container type.
     */
    @Override
    public int getFragmentContainerType() {

        return FRAGMENT_CONTAINER_TYPE;
    }
}
