/*
 * Builds the "More" screen as a RecyclerView whose rows come from a list of integer row codes, and
 * sends taps and launch arguments on to other screens. onResume rebuilds the row codes from data
 * already held in the model singletons, then starts a chain of loads: cobranding, then messages,
 * then social networks, then special events. Each step is started from the EventBus success or
 * failure handler of the step before, and a logged-out user starts at the social-network step.
 * doneFetchingSpecialEvents ends every chain by rebuilding the rows and the adapter. One-shot
 * flags and preselected IDs read from the arguments bundle open a deeper screen once, and each
 * show method clears its own flag after use. The adapter maps each row code to a view type and a
 * holder, and the holder base class reads the code back from the view tag to decide what a tap
 * does.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Cobranding;
import com.peldaria.qummute.model.CommuteMileageRate;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.Messages;
import com.peldaria.qummute.model.SocialNetworks;
import com.peldaria.qummute.model.SpecialEvent;
import com.peldaria.qummute.model.SpecialEvents;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.CommuteCalculator;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MoreFragment extends BaseFragment {
    /**
     * Log tag, also returned from getTAG.
     */
    public static final String TAG = "QM_MoreFragment";

    /**
     * Value returned from getFragmentContainerType.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 1;

    /**
     * Bundle keys for the one-shot navigation flags. newInstance writes them into the arguments
     * and onCreate reads them back.
     */
    private static final String ARGUMENT_GOTO_MESSAGES = "goto_message";
    private static final String ARGUMENT_GOTO_MEMBER_DETAILS = "goto_member_details";
    private static final String ARGUMENT_GOTO_PARTNER = "goto_partner";
    private static final String ARGUMENT_GOTO_CONTACT_US = "goto_contact_us";
    private static final String ARGUMENT_GOTO_CONTACT_US_FORM = "goto_contact_us_form";
    private static final String ARGUMENT_GOTO_FAQS = "goto_faqs";
    private static final String ARGUMENT_GOTO_HELP = "goto_help";
    private static final String ARGUMENT_GOTO_LEGAL_DOCUMENTS = "goto_legal_documents";
    private static final String ARGUMENT_GOTO_SOCIAL_MEDIA = "goto_social_media";
    private static final String ARGUMENT_GOTO_SPECIAL_EVENT = "goto_special_event";
    private static final String ARGUMENT_GOTO_SPECIAL_EVENT_LEADERBOARD = "goto_special_leaderboard";
    private static final String ARGUMENT_GOTO_SPECIAL_EVENT_RULES_PRIZES = "goto_special_event_rules_prizes";
    private static final String ARGUMENT_GOTO_CALCULATOR = "goto_calculator";
    private static final String ARGUMENT_DONT_SHOW_POLL = "dont_show_poll";

    /**
     * Bundle keys for the IDs that go with the navigation flags. A key that is missing reads back
     * as 0 from Bundle.getInt, and the "> 0" checks in onResume and doneFetchingSpecialEvents
     * treat 0 as "none".
     */
    private static final String ARGUMENT_PRESELECTED_HELP_TOPIC_ID = "preselected_help_topic_id";
    private static final String ARGUMENT_PRESELECTED_MESSAGE_ID = "preselected_message_id";
    private static final String ARGUMENT_PRESELECTED_MEMBER_ID = "preselected_member_id";
    private static final String ARGUMENT_PRESELECTED_PARTNER_ID = "preselected_partner_id";
    private static final String ARGUMENT_PRESELECTED_SPECIAL_EVENT_ID = "preselected_special_event_id";
    private static final String ARGUMENT_PRESELECTED_LEGAL_DOC_TYPE = "preselected_legal_doc_type";

    /**
     * Menu received by the MenuProvider, kept so updateOptionsMenu can clear it again from
     * onResume.
     */
    private Menu mOptionsMenu;

    private RecyclerView mRecyclerView;
    private MoreAdapter mAdapter;
    /**
     * Set once the poll screen has been pushed, so checkToShowPoll does not push it a second time.
     * It is reset on pull-to-refresh and in onDestroyView.
     */
    private boolean mShowingPoll;
    /**
     * Taken from the arguments; when true, checkToShowPoll never opens the poll.
     */
    private boolean mDontShowPoll;
    /**
     * Image loader obtained lazily by the first special-event holder that needs it and then shared
     * by all holders.
     */
    private Picasso mPicasso;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SystemActivityDialog mSystemActivityDialog;
    /**
     * True while a pull-to-refresh chain runs. It makes every fetch step call the refresh variant
     * without the loading dialog, and it blocks a second swipe until doneFetchingSpecialEvents
     * clears it.
     */
    private boolean mRefreshing;
    /**
     * Set when updateAdapter was called during a fragment animation or before the RecyclerView
     * existed, so the animation end can run the update again.
     */
    private boolean mRefreshAdapter;
    /**
     * Set by updateSectionsAndTitle when the number of rows changed. It tells updateAdapter to set
     * the adapter again instead of only notifying it.
     */
    private boolean mUpdatedListItems;
    /**
     * True between the start and the end of the fragment's enter or exit animation.
     */
    private boolean mFragmentAnimating;

    /**
     * Row codes in display order. Each entry is a LIST_ITEM_, HEADER_ or FOOTER value, and
     * LIST_ITEM_SPECIAL_EVENT appears once per event. The adapter holds this same list object, so
     * refilling it in place changes what the adapter shows.
     */
    private List<Integer> mListItems;

    /**
     * Holder layouts chosen by getItemViewType. onCreateViewHolder falls back to the plain title
     * holder for any value it does not know.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    private static final int RECYCLER_VIEW_TYPE_TITLE_DETAIL = 2;
    private static final int RECYCLER_VIEW_TYPE_TITLE_ICON = 3;
    private static final int RECYCLER_VIEW_TYPE_TITLE_ICON_DETAIL = 4;
    private static final int RECYCLER_VIEW_TYPE_SPECIAL_EVENT = 5;
    private static final int RECYCLER_VIEW_TYPE_HEADER = 6;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 7;

    /**
     * Row codes for section headers and the footer. They are numbered above every LIST_ITEM_
     * value, so both kinds can share one switch in onBindViewHolder and getItemViewType without
     * clashing.
     */
    private static final int HEADER_SPECIAL_EVENTS = 23;
    private static final int HEADER_CONNECT = 24;
    private static final int HEADER_RESOURCES = 25;
    private static final int HEADER_OTHER = 26;
    private static final int FOOTER = 27;

    /**
     * Row codes for item rows. They are stored in mListItems and in each item view's tag.
     * onBindViewHolder, getItemViewType and MoreHolder.onClick all switch on them, so a new row
     * needs a case in each of the three.
     */
    private static final int LIST_ITEM_SPECIAL_EVENT = 1;
    private static final int LIST_ITEM_MESSAGES = 2;
    private static final int LIST_ITEM_ABOUT = 3;
    private static final int LIST_ITEM_COBRAND1 = 4;
    private static final int LIST_ITEM_COBRAND2 = 5;

    private static final int LIST_ITEM_FACEBOOK = 6;
    private static final int LIST_ITEM_TWITTER = 7;
    private static final int LIST_ITEM_INSTAGRAM = 8;
    private static final int LIST_ITEM_LINKEDIN = 9;
    private static final int LIST_ITEM_YOUTUBE = 10;
    private static final int LIST_ITEM_TIKTOK = 11;

    private static final int LIST_ITEM_ERH_GRH = 12;

    private static final int LIST_ITEM_COMMUTE_CALCULATOR = 14;

    private static final int LIST_ITEM_FAQS = 16;
    private static final int LIST_ITEM_HELP = 17;
    private static final int LIST_ITEM_LEGAL = 18;
    private static final int LIST_ITEM_CONTACT_US = 19;

    private static final int LIST_ITEM_PREFERENCES = 20;
    private static final int LIST_ITEM_RATE_APP = 21;
    private static final int LIST_ITEM_VERSION = 22;

    /**
     * Partner ID handed to CobrandFragment by showCobrand. It is set from a cobrand row tap or, in
     * onResume, from the preselected partner ID.
     */
    private int mCobrandId;
    /**
     * One-shot navigation requests from the arguments. Each is cleared by the show method it
     * triggers, so a later resume does not open the same screen again.
     */
    private boolean mGoToContactUs;
    private boolean mGoToContactUsForm;
    private boolean mGoToFAQs;
    private boolean mGoToHelp;
    private boolean mGoToLegalDocuments;
    private boolean mGoToMessages;
    private boolean mGoToMemberDetails;
    private boolean mGoToPartner;
    private boolean mGoToSpecialEvent;
    private boolean mGoToSpecialEventLeaderboard;
    private boolean mGoToSpecialEventRulesPrizes;
    private boolean mGotoCalculator;
    /**
     * IDs sent along with those requests. The show methods reset them to -1 (the legal type to 0)
     * once passed on.
     */
    private int mPreselectedHelpTopicId;
    private int mPreselectedMessageId;
    private int mPreselectedMemberId;
    private int mPreselectedPartnerId;
    private int mPreselectedSpecialEventId;
    private int mPreselectedLegalDocType;
    /**
     * Created on the first showCommuteCalculator call and reused after that.
     */
    private CommuteCalculator mCommuteCalculator;


    /**
     * Packs every flag and ID into the arguments bundle so they survive re-creation of the
     * fragment and are read back in onCreate. Callers should note that the partner ID comes before
     * the member ID in the parameter list.
     */
    public static MoreFragment newInstance(boolean gotoContactUs, boolean gotoContactUsForm, boolean gotoFaQs,
                                           boolean gotoHelp, boolean gotoLegalDocuments, boolean gotoMessages,
                                           boolean gotoMemberDetails, boolean gotoPartner, boolean gotoSocialMedia,
                                           boolean gotoSpecialEvent, boolean gotoSpecialEventLeaderboard,
                                           boolean gotoSpecialEventRulesPrizes, boolean gotoCalculator, boolean dontShowPoll,
                                           int preselectedHelpTopicId, int preselectedMessageId, int preselectedPartnerId,
                                           int preselectedMemberId, int preselectedSpecialEventId, int preselectedLegalDocType) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARGUMENT_GOTO_CONTACT_US, gotoContactUs);
        bundle.putBoolean(ARGUMENT_GOTO_CONTACT_US_FORM, gotoContactUsForm);
        bundle.putBoolean(ARGUMENT_GOTO_FAQS, gotoFaQs);
        bundle.putBoolean(ARGUMENT_GOTO_HELP, gotoHelp);
        bundle.putBoolean(ARGUMENT_GOTO_LEGAL_DOCUMENTS, gotoLegalDocuments);
        bundle.putBoolean(ARGUMENT_GOTO_MESSAGES, gotoMessages);
        bundle.putBoolean(ARGUMENT_GOTO_MEMBER_DETAILS, gotoMemberDetails);
        bundle.putBoolean(ARGUMENT_GOTO_PARTNER, gotoPartner);
        bundle.putBoolean(ARGUMENT_GOTO_SOCIAL_MEDIA, gotoSocialMedia);
        bundle.putBoolean(ARGUMENT_GOTO_SPECIAL_EVENT, gotoSpecialEvent);
        bundle.putBoolean(ARGUMENT_GOTO_SPECIAL_EVENT_LEADERBOARD, gotoSpecialEventLeaderboard);
        bundle.putBoolean(ARGUMENT_GOTO_SPECIAL_EVENT_RULES_PRIZES, gotoSpecialEventRulesPrizes);
        bundle.putBoolean(ARGUMENT_GOTO_CALCULATOR, gotoCalculator);
        bundle.putBoolean(ARGUMENT_DONT_SHOW_POLL, dontShowPoll);
        bundle.putInt(ARGUMENT_PRESELECTED_HELP_TOPIC_ID, preselectedHelpTopicId);
        bundle.putInt(ARGUMENT_PRESELECTED_MESSAGE_ID, preselectedMessageId);
        bundle.putInt(ARGUMENT_PRESELECTED_MEMBER_ID, preselectedMemberId);
        bundle.putInt(ARGUMENT_PRESELECTED_PARTNER_ID, preselectedPartnerId);
        bundle.putInt(ARGUMENT_PRESELECTED_SPECIAL_EVENT_ID, preselectedSpecialEventId);
        bundle.putInt(ARGUMENT_PRESELECTED_LEGAL_DOC_TYPE, preselectedLegalDocType);

        MoreFragment fragment = new MoreFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    // ********************************************************
    //                        Events
    // ********************************************************
    // *** ANDROID *** //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments are read here, before any view exists, so onResume can act on them.
        // Without arguments every flag stays false and every ID stays 0.
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mGoToContactUs = bundle.getBoolean(ARGUMENT_GOTO_CONTACT_US);
            mGoToContactUsForm = bundle.getBoolean(ARGUMENT_GOTO_CONTACT_US_FORM);
            mGoToFAQs = bundle.getBoolean(ARGUMENT_GOTO_FAQS);
            mGoToHelp = bundle.getBoolean(ARGUMENT_GOTO_HELP);
            mGoToLegalDocuments = bundle.getBoolean(ARGUMENT_GOTO_LEGAL_DOCUMENTS);
            mGoToMessages = bundle.getBoolean(ARGUMENT_GOTO_MESSAGES);
            mGoToMemberDetails = bundle.getBoolean(ARGUMENT_GOTO_MEMBER_DETAILS);
            mGoToPartner = bundle.getBoolean(ARGUMENT_GOTO_PARTNER);
            mGoToSpecialEvent = bundle.getBoolean(ARGUMENT_GOTO_SPECIAL_EVENT);
            mGoToSpecialEventLeaderboard = bundle.getBoolean(ARGUMENT_GOTO_SPECIAL_EVENT_LEADERBOARD);
            mGoToSpecialEventRulesPrizes = bundle.getBoolean(ARGUMENT_GOTO_SPECIAL_EVENT_RULES_PRIZES);
            mGotoCalculator = bundle.getBoolean(ARGUMENT_GOTO_CALCULATOR);
            mDontShowPoll = bundle.getBoolean(ARGUMENT_DONT_SHOW_POLL);
            mPreselectedHelpTopicId = bundle.getInt(ARGUMENT_PRESELECTED_HELP_TOPIC_ID);
            mPreselectedMessageId = bundle.getInt(ARGUMENT_PRESELECTED_MESSAGE_ID);
            mPreselectedMemberId = bundle.getInt(ARGUMENT_PRESELECTED_MEMBER_ID);
            mPreselectedPartnerId = bundle.getInt(ARGUMENT_PRESELECTED_PARTNER_ID);
            mPreselectedSpecialEventId = bundle.getInt(ARGUMENT_PRESELECTED_SPECIAL_EVENT_ID);
            mPreselectedLegalDocType = bundle.getInt(ARGUMENT_PRESELECTED_LEGAL_DOC_TYPE);
        }

        // Created once per fragment instance, so it outlives view re-creation and remains the list
        // the retained adapter points at.
        mListItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so the fetch-chain handlers below
        // only run while a view exists.
        EventBus.getDefault().register(this);

        View view = layoutInflater.inflate(R.layout.recycler_view_more, container, false);

        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe made while a refresh chain is still running is ignored.
                if (mRefreshing) {
                    return;
                }
                mRefreshing = true;
                // Clearing this lets the poll be offered again when the refreshed chain ends in
                // checkToShowPoll.
                mShowingPoll = false;

                // A logged-in user starts the chain at cobranding. Others start at social
                // networks, because cobrand and message rows are only listed for a logged-in user.
                if (User.get(getActivity()).isLoggedIn()) {
                    fetchCobranding();
                } else {
                    fetchSocialNetworks();
                }
            }
        });

        // A new dialog is made for each view; onDestroyView dismisses it.
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Bound to the view lifecycle, so the provider is removed when the view is destroyed.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Only when the base-class check updateMoreFragment passes is the menu stored and
                // cleared, which leaves the More screen with no options items.
                if (updateMoreFragment()) {
                    mOptionsMenu = menu;

                    updateOptionsMenu();
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returning false leaves every selection to other handlers.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        return view;
    }

    /**
     * Empties the stored menu. It does nothing when the fragment is detached or before
     * onCreateMenu has stored a menu.
     */
    private void updateOptionsMenu() {
        Log.d(TAG, "updateOptionsMenu: ");

        if (getActivity() != null) {
            if (mOptionsMenu != null) {
                mOptionsMenu.clear();
            }
        }
    }

    /**
     * Wraps the transition animation to track whether one is running, so updateAdapter can hold
     * back list changes until it ends. A nextAnim of 0 means there is no animation resource, and
     * the base behaviour is used.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                List<Integer> listItems;

                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                    listItems = new ArrayList<>(mListItems);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    // Runs the adapter update that was held back while the animation was running.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return animation;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Does its work only when the base-class check updateMoreFragment passes. It picks at most one
     * action, in this order: the expired-password dialog, the expired-profile dialog, the
     * verify-email dialog, one pending deep link from the arguments, and otherwise the poll check.
     * After that it rebuilds the rows and starts the fetch chain.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (updateMoreFragment()) {
            showActionBar();
            updateOptionsMenu();

            setTitle();

            if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isPasswordExpired()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                // The account dialogs cannot be cancelled, so the only way out is the button that
                // opens the account screen.
                alertDialog.setCancelable(false);
                alertDialog.setTitle(getString(R.string.password_expired_title));
                alertDialog.setMessage(getString(R.string.password_expired_message));
                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showPassword();
                    }
                });
                alertDialog.show();
            } else if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isProfileExpired()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setCancelable(false);
                alertDialog.setTitle(getString(R.string.profile_expired_title));
                alertDialog.setMessage(getString(R.string.profile_expired_message));
                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showProfile();
                    }
                });
                alertDialog.show();
            } else if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isVerifyEmail()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setCancelable(false);
                alertDialog.setTitle(getString(R.string.verify_email_title));
                alertDialog.setMessage(getString(R.string.verify_email_message));
                alertDialog.setPositiveButton(R.string.verify_email_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showProfile();
                    }
                });
                alertDialog.show();
            } else if (mGoToContactUs || mGoToContactUsForm) {
                // The navigation is posted 200 ms later on the main thread's looper rather than
                // run inside onResume.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // When both contact flags are set, the plain contact-us screen wins.
                        if (mGoToContactUs) {
                            showContactUs();
                        } else if (mGoToContactUsForm) {
                            showContactUsForm();
                        }
                    }
                }, 200);
            } else if (mGoToFAQs) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showFAQs();
                    }
                }, 200);
            } else if (mGoToHelp) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showHelp();
                    }
                }, 200);
            } else if (mGoToLegalDocuments) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showLegalDocuments();
                    }
                }, 200);
            } else if (mGoToMessages && User.get(getActivity()).isLoggedIn()) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showMessages();
                    }
                }, 200);
            } else if (mGoToMemberDetails && User.get(getActivity()).isLoggedIn() && mPreselectedMemberId > 0) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showMemberDetails();
                    }
                }, 200);
            } else if (mGoToPartner && User.get(getActivity()).isLoggedIn() && mPreselectedPartnerId > 0) {
                // Copied into mCobrandId because showCobrand reads the partner ID from there.
                mCobrandId = mPreselectedPartnerId;

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showCobrand();
                    }
                }, 200);
            } else {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        checkToShowPoll();
                    }
                }, 200);
            }

            // The rows are built from whatever the singletons already hold, so the list shows at
            // once and is rebuilt when the fetch chain finishes.
            updateSectionsAndTitle();
            updateUI();

            // The result arrives through onGotCommuteMileageRateMessage, which opens the
            // calculator if the arguments asked for it.
            CommuteMileageRate.get().fetchRate(getActivity());

            // mRefreshing is false here, so the first step of the chain shows the loading dialog.
            if (User.get(getActivity()).isLoggedIn()) {
                fetchCobranding();
            } else {
                fetchSocialNetworks();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the loading dialog while the fragment is not in the foreground. The dialog object
        // is kept for the next resume.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissed because onCreateView makes a new dialog for the next view.
        mSystemActivityDialog.dismiss();
        mSwipeRefreshLayout.setRefreshing(false);

        // Reset so the poll can be offered again once a new view is created.
        mShowingPoll = false;

        // Pairs with the register call in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    // ********************************************************
    //                        List Items
    // ********************************************************
    private void updateSectionsAndTitle() {
        // Rebuilds mListItems from the current user, branding, cobranding, social-network and
        // special-event data. The special-events section appears only when there are events, the
        // connect section only when at least one of its rows qualifies, and the resources and
        // other sections always appear, followed by the footer. Example: a logged-out user with no
        // events and one non-empty social network gets HEADER_CONNECT, that row, HEADER_RESOURCES,
        // calculator, FAQs, legal, contact us, HEADER_OTHER, preferences, version and FOOTER,
        // which is 11 entries.
        boolean didUpdateListItems = false;

        List<Integer> listItems = new ArrayList<>();

        List<SpecialEvent> specialEvents = SpecialEvents.get().getEvents();

        if (specialEvents != null && !SpecialEvents.get().getEvents().isEmpty()) {
            // The header goes first, so event i sits at list position i + 1. onBindViewHolder
            // relies on this when it reads events.get(position - 1).
            listItems.add(HEADER_SPECIAL_EVENTS);
            for (int i = 0; i < SpecialEvents.get().getEvents().size(); i++) {
                listItems.add(LIST_ITEM_SPECIAL_EVENT);
            }
        }

        List<Integer> connectListItems = new ArrayList<>();

        if (User.get(getActivity()).isLoggedIn()) {
            connectListItems.add(LIST_ITEM_MESSAGES);
            // About is listed only for a branded app that allows it and has a store website set.
            if (Branding.get(getActivity()).isBranded() &&
                    Branding.get(getActivity()).isShowAboutUs() &&
                    Branding.get(getActivity()).getAppStoreWebsite() != null) {
                connectListItems.add(LIST_ITEM_ABOUT);
            }

            // A cobrand row needs both the branding permission and a positive cobrand ID from the
            // last cobranding load.
            if (Branding.get(getActivity()).isAllowCobrand1()) {
                if (Cobranding.get().getCobrandId1() > 0) {
                    connectListItems.add(LIST_ITEM_COBRAND1);
                }
            }

            if (Branding.get(getActivity()).isAllowCobrand2()) {
                if (Cobranding.get().getCobrandId2() > 0) {
                    connectListItems.add(LIST_ITEM_COBRAND2);
                }
            }
        }
        // Social rows do not depend on login. A network gets a row when its list is non-null and
        // non-empty, but its show method opens a link only when the list holds exactly one entry.
        if (SocialNetworks.get().getFacebook() != null &&
                !SocialNetworks.get().getFacebook().isEmpty()) {
            connectListItems.add(LIST_ITEM_FACEBOOK);
        }
        if (SocialNetworks.get().getTwitter() != null &&
                !SocialNetworks.get().getTwitter().isEmpty()) {
            connectListItems.add(LIST_ITEM_TWITTER);
        }
        if (SocialNetworks.get().getInstagram() != null &&
                !SocialNetworks.get().getInstagram().isEmpty()) {
            connectListItems.add(LIST_ITEM_INSTAGRAM);
        }
        if (SocialNetworks.get().getLinkedIn() != null &&
                !SocialNetworks.get().getLinkedIn().isEmpty()) {
            connectListItems.add(LIST_ITEM_LINKEDIN);
        }
        if (SocialNetworks.get().getYouTube() != null &&
                !SocialNetworks.get().getYouTube().isEmpty()) {
            connectListItems.add(LIST_ITEM_YOUTUBE);
        }
        if (SocialNetworks.get().getTikTok() != null &&
                !SocialNetworks.get().getTikTok().isEmpty()) {
            connectListItems.add(LIST_ITEM_TIKTOK);
        }

        // The connect header is added only when at least one connect row qualified, so an empty
        // section never shows a bare header.
        if (!connectListItems.isEmpty()) {
            listItems.add(HEADER_CONNECT);
            listItems.addAll(connectListItems);
        }

        listItems.add(HEADER_RESOURCES);
        // The ERH/GRH row needs a logged-in user with that access and a non-empty name from
        // branding.
        if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isERHGRHAccess()) {
            if (Branding.get(getActivity()).getERHGRHName() != null &&
                    !Branding.get(getActivity()).getERHGRHName().isEmpty()) {
                listItems.add(LIST_ITEM_ERH_GRH);
            }
        }

        listItems.add(LIST_ITEM_COMMUTE_CALCULATOR);

        listItems.add(LIST_ITEM_FAQS);
        if (User.get(getActivity()).isLoggedIn()) {
            listItems.add(LIST_ITEM_HELP);
        }
        listItems.add(LIST_ITEM_LEGAL);
        listItems.add(LIST_ITEM_CONTACT_US);

        listItems.add(HEADER_OTHER);
        listItems.add(LIST_ITEM_PREFERENCES);
        if (User.get(getActivity()).isLoggedIn()) {
            listItems.add(LIST_ITEM_RATE_APP);
        }
        listItems.add(LIST_ITEM_VERSION);

        listItems.add(FOOTER);

        // Only a change in length marks the list as updated. A list of the same length with
        // different codes is handled by notifyDataSetChanged in updateAdapter.
        if (listItems.size() != mListItems.size()) {
            didUpdateListItems = true;
        }

        // Refilled in place, so the adapter, which holds this same list, sees the new rows at
        // once.
        mListItems.clear();
        mListItems.addAll(listItems);

        mUpdatedListItems = didUpdateListItems;
    }

    private void setTitle() {
        // Sets the activity title only when the base-class check passes and the fragment is
        // attached.
        if (updateMoreFragment() && getActivity() != null) {
            getActivity().setTitle(getString(R.string.title_more));
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    private void updateAdapter() {
        // A call made while the fragment is detached is dropped, with no retry requested.
        if (!isAdded()) {
            return;
        }

        // wait for the fragment animation to end before refreshing the list
        if (mFragmentAnimating || mRecyclerView == null) {
            // The retry runs only from onAnimationEnd. A call made with no RecyclerView is picked
            // up at the end of the next animation or by the next direct call.
            mRefreshAdapter = true;
            return;
        }

        mRefreshAdapter = false;

        // The first call creates the adapter over mListItems. Later calls reuse that same adapter
        // object.
        if (mAdapter == null) {
            mAdapter = new MoreAdapter(mListItems);
            mRecyclerView.setAdapter(mAdapter);
        } else if (mUpdatedListItems || mRecyclerView.getAdapter() == null) {
            mUpdatedListItems = false;
            mAdapter.setListItems(mListItems);

            mRecyclerView.setAdapter(mAdapter);
        } else {
            // When the rows were refilled with the same count, a full rebind is enough to show the
            // new codes.
            mAdapter.notifyDataSetChanged();
        }
    }

    // ********************************************************
    //                     Network Calls
    // ********************************************************
    // *** Cobranding *** //
    private void fetchCobranding() {
        // First step of the chain for a logged-in user. A refresh calls the refresh variant and
        // shows no dialog. A normal load shows the loading dialog, which doneFetchingSpecialEvents
        // hides when the chain ends.
        if (getActivity() != null) {
            if (mRefreshing) {
                Cobranding.get().refreshCobranding(getActivity());
            } else {
                mSystemActivityDialog.showLoading(false);
                Cobranding.get().fetchCobranding(getActivity());
            }
        }
    }

    /**
     * Success and failure both move on to messages, so one failed load does not stop the chain.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotCobrandingMessage(Cobranding.GotCobrandingMessage message) {
        fetchMessages();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetCobrandingMessage(Cobranding.FailedToGetCobrandingMessage message) {
        fetchMessages();
    }

    // *** MESSAGES *** //
    private void fetchMessages() {
        // Second step. It is started only by the cobranding handlers and follows the same
        // refresh-or-fetch rule.
        if (mRefreshing) {
            Messages.get().refreshMessages(getActivity());
        } else {
            Messages.get().fetchMessages(getActivity());
        }
    }

    /**
     * On success the chain goes on only when the host activity reports the More tab as selected.
     * The failure handler below goes on whatever the tab state. The host must be a
     * BottomNavActivity for this cast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMessagesMessage(Messages.GotMessagesMessage message) {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null && activity.moreTabSelected()) {
            fetchSocialNetworks();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetMessagesMessage(Messages.FailedToGetMessagesMessage message) {
        fetchSocialNetworks();
    }

    // *** Social Networks *** //
    private void fetchSocialNetworks() {
        // Third step, and the first step for a logged-out user. A normal load shows the loading
        // dialog here as well.
        if (getActivity() != null) {
            if (mRefreshing) {
                SocialNetworks.get().refreshSocialNetworks(getActivity());
            } else {
                mSystemActivityDialog.showLoading(false);
                SocialNetworks.get().fetchSocialNetworks(getActivity());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotSocialNetworksMessage(SocialNetworks.GotSocialNetworksMessage message) {
        // Both outcomes move on to special events.
        fetchSpecialEvents();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetSocialNetworksMessage(SocialNetworks.FailedToGetSocialNetworksMessage message) {
        fetchSpecialEvents();
    }

    // *** Special Event *** //
    private void fetchSpecialEvents() {
        // Last step of the chain. No loading dialog is shown from here.
        if (getActivity() != null) {
            if (mRefreshing) {
                SpecialEvents.get().refreshEvents(getActivity());
            } else {
                SpecialEvents.get().fetchEvents(getActivity());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotSpecialEventsMessage(SpecialEvents.GotSpecialEventsMessage message) {
        doneFetchingSpecialEvents();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetSpecialEventsMessage(SpecialEvents.FailedToGetSpecialEventsMessage message) {
        doneFetchingSpecialEvents();
    }

    /**
     * Called at the end of every chain, whether the last load worked or failed. It stops the swipe
     * spinner and the loading dialog and rebuilds the rows and adapter. Then it either opens the
     * preselected special event or offers the poll.
     */
    private void doneFetchingSpecialEvents() {
        mRefreshing = false;
        mSwipeRefreshLayout.setRefreshing(false);
        mSystemActivityDialog.hide();

        updateSectionsAndTitle();
        updateUI();

        // A special-event request needs a positive event ID. The loaded events are searched for a
        // matching ID. If none matches, nothing opens and the flags stay set, so the next chain
        // searches again.
        if ((mGoToSpecialEvent || mGoToSpecialEventLeaderboard || mGoToSpecialEventRulesPrizes) &&
                mPreselectedSpecialEventId > 0) {
            if (SpecialEvents.get().getEvents() != null) {
                for (SpecialEvent event : SpecialEvents.get().getEvents()) {
                    if (event.getEventId() == mPreselectedSpecialEventId) {
                        showSpecialEvent(event);
                        break;
                    }
                }
            }
        } else {
            checkToShowPoll();
        }
    }

    // *** Commute Mileage Rate *** //
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotCommuteMileageRateMessage(CommuteMileageRate.GotCommuteMileageRateMessage message) {
        // Opens the calculator after the mileage rate loads, only when the arguments asked for it.
        // showCommuteCalculator clears the flag, so later rate loads do not open it again.
        if (mGotoCalculator) {
            showCommuteCalculator();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetCommuteMileageRateMessage(CommuteMileageRate.FailedToGetCommuteMileageRateMessage message) {
    }

    // ********************************************************
    //                  Show Communication
    // ********************************************************

    private void checkToShowPoll() {
        // Pushes the poll screen when a poll exists that has no response yet, unless the arguments
        // turned the poll off or it was already shown for this view. mShowingPoll is set before
        // the activity check, so a call made while detached still blocks later attempts until the
        // flag is reset.
        if (!mShowingPoll && !mDontShowPoll) {
            if (Messages.get().getPoll() != null &&
                    !Messages.get().getPoll().isResponded()) {
                mShowingPoll = true;
                BottomNavActivity activity = (BottomNavActivity) getActivity();
                if (activity != null) {
                    activity.changeFragment(PollFragment.newInstance());
                }
            }
        }
    }

    // ********************************************************
    //                     Recycler View
    // ********************************************************
    private class MoreAdapter extends RecyclerView.Adapter<MoreHolder> {
        /**
         * Adapter over the row codes. It keeps a reference to the list it is given, not a copy, so
         * changes made by the fragment to that list show up after a notify.
         */
        private List<Integer> mListItems;

        public List<Integer> getListItems() {
            return mListItems;
        }

        /**
         * Stores the list it is given without copying it.
         */
        private MoreAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        /**
         * One holder class per view type. RECYCLER_VIEW_TYPE_TITLE and any unknown type get
         * TitleViewHolder.
         */
        @Override
        public MoreHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_TITLE_ICON:
                    return new TitleIconViewHolder(layoutInflater, viewGroup);
                case RECYCLER_VIEW_TYPE_TITLE_ICON_DETAIL:
                    return new TitleIconDetailViewHolder(layoutInflater, viewGroup);
                case RECYCLER_VIEW_TYPE_TITLE_DETAIL:
                    return new TitleDetailViewHolder(layoutInflater, viewGroup);
                case RECYCLER_VIEW_TYPE_SPECIAL_EVENT:
                    return new SpecialEventViewHolder(layoutInflater, viewGroup);
                case RECYCLER_VIEW_TYPE_HEADER:
                    return new HeaderViewHolder(layoutInflater, viewGroup);
                case RECYCLER_VIEW_TYPE_FOOTER:
                    return new FooterViewHolder(layoutInflater, viewGroup);
                case RECYCLER_VIEW_TYPE_TITLE:
                default:
                    return new TitleViewHolder(layoutInflater, viewGroup);
            }
        }

        /**
         * Binds by row code rather than by view type. Each cast below must match the holder that
         * getItemViewType chose for that code, or a ClassCastException follows.
         */
        @Override
        public void onBindViewHolder(@NonNull MoreHolder moreHolder, int position) {
            final int listItem = mListItems.get(position);
            switch (listItem) {
                case LIST_ITEM_SPECIAL_EVENT:
                    SpecialEvent specialEvent = null;
                    // Event i sits at position i + 1 behind the section header. A position outside
                    // the loaded events binds null, and the holder then leaves its views as they
                    // were.
                    if (SpecialEvents.get().getEvents() != null && !SpecialEvents.get().getEvents().isEmpty() &&
                            (position - 1) < SpecialEvents.get().getEvents().size()) {
                        specialEvent = SpecialEvents.get().getEvents().get(position - 1);
                    }
                    ((SpecialEventViewHolder) moreHolder).bind(specialEvent);
                    break;
                case HEADER_SPECIAL_EVENTS:
                    ((HeaderViewHolder) moreHolder).bind(getString(R.string.special_events), listItem);
                    break;
                case HEADER_CONNECT:
                    ((HeaderViewHolder) moreHolder).bind(getString(R.string.more_header_connect), listItem);
                    break;
                case HEADER_RESOURCES:
                    ((HeaderViewHolder) moreHolder).bind(getString(R.string.more_header_resources), listItem);
                    break;
                case HEADER_OTHER:
                    ((HeaderViewHolder) moreHolder).bind(getString(R.string.more_header_other), listItem);
                    break;
                case LIST_ITEM_MESSAGES:
                    ((TitleIconDetailViewHolder) moreHolder).bind(R.drawable.ic_message_outline,
                            ResourcesCompat.getColor(getResources(), R.color.msd_blue_029BE5, null), listItem);
                    break;
                case LIST_ITEM_ABOUT:
                    ((TitleIconViewHolder) moreHolder).bind(R.drawable.ic_office_building,
                            ResourcesCompat.getColor(getResources(), R.color.msd_blue_029BE5, null), getString(R.string.more_about), listItem);
                    break;
                case LIST_ITEM_COBRAND1:
                    ((TitleIconViewHolder) moreHolder).bind(R.drawable.ic_cobranding,
                            ResourcesCompat.getColor(getResources(), R.color.msd_blue_029BE5, null), Cobranding.get().getName1(), listItem);
                    break;
                case LIST_ITEM_COBRAND2:
                    ((TitleIconViewHolder) moreHolder).bind(R.drawable.ic_cobranding,
                            ResourcesCompat.getColor(getResources(), R.color.msd_blue_029BE5, null), Cobranding.get().getName2(), listItem);
                    break;
                // Passing -1 as the colour tells the holder to clear any tint, so these icons keep
                // their own colours.
                case LIST_ITEM_FACEBOOK:
                    ((TitleIconViewHolder) moreHolder).bind(R.drawable.ic_facebook, -1, getString(R.string.more_facebook_main), listItem);
                    break;
                case LIST_ITEM_TWITTER:
                    ((TitleIconViewHolder) moreHolder).bind(R.drawable.ic_twitter_x, -1, getString(R.string.more_twitter_main), listItem);
                    break;
                case LIST_ITEM_INSTAGRAM:
                    ((TitleIconViewHolder) moreHolder).bind(R.drawable.ic_instagram, -1, getString(R.string.more_instagram_main), listItem);
                    break;
                case LIST_ITEM_LINKEDIN:
                    ((TitleIconViewHolder) moreHolder).bind(R.drawable.ic_linked_in, -1, getString(R.string.more_linked_in_main), listItem);
                    break;
                case LIST_ITEM_YOUTUBE:
                    ((TitleIconViewHolder) moreHolder).bind(R.drawable.ic_youtube, -1, getString(R.string.more_youtube_main), listItem);
                    break;
                case LIST_ITEM_TIKTOK:
                    ((TitleIconViewHolder) moreHolder).bind(R.drawable.ic_tik_tok, -1, getString(R.string.more_tiktok_main), listItem);
                    break;
                case LIST_ITEM_ERH_GRH:
                    ((TitleIconViewHolder) moreHolder).bind(R.drawable.ic_truck,
                            ResourcesCompat.getColor(getResources(), R.color.msd_green_4CAF50, null), Branding.get(getActivity()).getERHGRHName(), listItem);
                    break;
                case LIST_ITEM_COMMUTE_CALCULATOR:
                    ((TitleIconViewHolder) moreHolder).bind(R.drawable.ic_calculator,
                            ResourcesCompat.getColor(getResources(), R.color.msd_green_4CAF50, null), getString(R.string.more_commute_calculator), listItem);
                    break;
                case LIST_ITEM_FAQS:
                    ((TitleIconViewHolder) moreHolder).bind(R.drawable.ic_help_faq,
                            ResourcesCompat.getColor(getResources(), R.color.msd_green_4CAF50, null), getString(R.string.more_faqs), listItem);
                    break;
                case LIST_ITEM_HELP:
                    ((TitleIconViewHolder) moreHolder).bind(R.drawable.ic_help,
                            ResourcesCompat.getColor(getResources(), R.color.msd_green_4CAF50, null), getString(R.string.more_help), listItem);
                    break;
                case LIST_ITEM_LEGAL:
                    ((TitleIconViewHolder) moreHolder).bind(R.drawable.ic_legal,
                            ResourcesCompat.getColor(getResources(), R.color.msd_green_4CAF50, null), getString(R.string.more_legal), listItem);
                    break;
                case LIST_ITEM_CONTACT_US:
                    ((TitleIconViewHolder) moreHolder).bind(R.drawable.ic_contact_us,
                            ResourcesCompat.getColor(getResources(), R.color.msd_green_4CAF50, null), getString(R.string.more_contact_us), listItem);
                    break;
                case LIST_ITEM_PREFERENCES:
                    ((TitleViewHolder) moreHolder).bind(getString(R.string.more_preferences), listItem);
                    break;
                case LIST_ITEM_RATE_APP:
                    ((TitleViewHolder) moreHolder).bind(getString(R.string.more_rate_app), listItem);
                    break;
                case LIST_ITEM_VERSION:
                    // Shows the app's versionName. It stays empty when the fragment is detached or
                    // the package lookup throws.
                    String version = "";
                    try {
                        if (getActivity() != null) {
                            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                            version = packageInfo.versionName;
                        }
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                    ((TitleDetailViewHolder) moreHolder).bind(version, listItem);
                    break;
                case FOOTER:
                    ((FooterViewHolder) moreHolder).bind(listItem);
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // One view per row code, headers and footer included.
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Must stay in step with onBindViewHolder, which casts the holder according to this
            // mapping.
            switch (mListItems.get(position)) {
                case LIST_ITEM_SPECIAL_EVENT:
                    return RECYCLER_VIEW_TYPE_SPECIAL_EVENT;
                case LIST_ITEM_MESSAGES:
                    return RECYCLER_VIEW_TYPE_TITLE_ICON_DETAIL;
                case LIST_ITEM_ABOUT:
                case LIST_ITEM_COBRAND1:
                case LIST_ITEM_COBRAND2:
                case LIST_ITEM_FACEBOOK:
                case LIST_ITEM_TWITTER:
                case LIST_ITEM_INSTAGRAM:
                case LIST_ITEM_LINKEDIN:
                case LIST_ITEM_YOUTUBE:
                case LIST_ITEM_TIKTOK:
                case LIST_ITEM_ERH_GRH:
                case LIST_ITEM_COMMUTE_CALCULATOR:
                case LIST_ITEM_FAQS:
                case LIST_ITEM_HELP:
                case LIST_ITEM_LEGAL:
                case LIST_ITEM_CONTACT_US:
                    return RECYCLER_VIEW_TYPE_TITLE_ICON;
                case LIST_ITEM_VERSION:
                    return RECYCLER_VIEW_TYPE_TITLE_DETAIL;
                case HEADER_SPECIAL_EVENTS:
                case HEADER_CONNECT:
                case HEADER_RESOURCES:
                case HEADER_OTHER:
                    return RECYCLER_VIEW_TYPE_HEADER;
                case FOOTER:
                    return RECYCLER_VIEW_TYPE_FOOTER;
                case LIST_ITEM_PREFERENCES:
                case LIST_ITEM_RATE_APP:
                default:
                    return RECYCLER_VIEW_TYPE_TITLE;
            }
        }

        /**
         * Swaps in a list reference. The caller still has to notify the adapter or set it again;
         * updateAdapter does the latter.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    // *** Holders *** //
    private abstract class MoreHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Every row inflates its layout here and is its own click listener. Subclasses turn clicks
         * off for rows that should not respond.
         */
        private MoreHolder(LayoutInflater layoutInflater, ViewGroup parent, int resource) {
            super(layoutInflater.inflate(resource, parent, false));

            itemView.setOnClickListener(this);
        }

        /**
         * Stores the row code in the view tag, which onClick reads back. A recycled view is tagged
         * again on every bind.
         */
        private void bind(int listItem) {
            itemView.setTag(listItem);
        }

        /**
         * Sends a tap to the matching show method according to the row code. Header, footer,
         * version and unknown codes do nothing. Special-event rows override this method.
         */
        @Override
        public void onClick(View v) {
            int item = (int) v.getTag();

            switch (item) {
                case LIST_ITEM_MESSAGES:
                    showMessages();
                    break;
                case LIST_ITEM_ABOUT:
                    // Opens the branding website in any app that can view it, after FormCheck has
                    // adjusted the string. Nothing happens when the website is missing or empty.
                    if (getActivity() != null) {
                        String aboutURL = Branding.get(getActivity()).getWebsite();
                        if (aboutURL != null && !aboutURL.isEmpty()) {
                            Uri uri = Uri.parse(FormCheck.checkUrlStringForHTTP(aboutURL));
                            if (uri != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }
                    }
                    break;
                case LIST_ITEM_COBRAND1:
                    // The partner ID is stored in mCobrandId first, because showCobrand reads it
                    // from there.
                    mCobrandId = Cobranding.get().getCobrandId1();
                    showCobrand();
                    break;
                case LIST_ITEM_COBRAND2:
                    mCobrandId = Cobranding.get().getCobrandId2();
                    showCobrand();
                    break;
                case LIST_ITEM_FACEBOOK:
                    showFacebook();
                    break;
                case LIST_ITEM_TWITTER:
                    showTwitter();
                    break;
                case LIST_ITEM_INSTAGRAM:
                    showInstagram();
                    break;
                case LIST_ITEM_LINKEDIN:
                    showLinkedIn();
                    break;
                case LIST_ITEM_YOUTUBE:
                    showYouTube();
                    break;
                case LIST_ITEM_TIKTOK:
                    showTikTok();
                    break;
                case LIST_ITEM_ERH_GRH:
                    showERHGRH();
                    break;
                case LIST_ITEM_COMMUTE_CALCULATOR:
                    showCommuteCalculator();
                    break;
                case LIST_ITEM_FAQS:
                    showFAQs();
                    break;
                case LIST_ITEM_HELP:
                    showHelp();
                    break;
                case LIST_ITEM_LEGAL:
                    showLegalDocuments();
                    break;
                case LIST_ITEM_CONTACT_US:
                    showContactUs();
                    break;
                case LIST_ITEM_PREFERENCES:
                    showPreferences();
                    break;
                case LIST_ITEM_RATE_APP:
                    showRateApp();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Title-only row, used for preferences, rate-app and any code without a dedicated layout.
     */
    private class TitleViewHolder extends MoreHolder {
        private final TextView mTitleTextView;

        private TitleViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_more);

            mTitleTextView = itemView.findViewById(R.id.more_title_text_view);
        }

        private void bind(String title, int listItem) {
            super.bind(listItem);

            mTitleTextView.setText(title);
        }
    }

    /**
     * Icon-and-title row, used by most tappable items.
     */
    private class TitleIconViewHolder extends MoreHolder {
        private final TextView mTitleTextView;
        private final ImageView mIconImageView;

        private TitleIconViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_more_icon);

            itemView.setOnClickListener(this);

            mTitleTextView = itemView.findViewById(R.id.more_icon_title_text_view);
            mIconImageView = itemView.findViewById(R.id.more_icon_image_view);
        }

        /**
         * Sets the icon and title, and the icon tint, for a recycled or new row.
         */
        private void bind(int icon, int color, String title, int listItem) {
            super.bind(listItem);

            mIconImageView.setImageResource(icon);
            // -1 means no tint
            if (color != -1) {
                mIconImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN );
            } else {
                // Holders are recycled, so a tinted holder reused for an untinted row would keep
                // the old tint without this call.
                mIconImageView.clearColorFilter();
            }
            mTitleTextView.setText(title);
        }
    }

    /**
     * Icon row with a detail badge, used only for messages.
     */
    private class TitleIconDetailViewHolder extends MoreHolder {
        private final TextView mTitleTextView;
        private final TextView mDetailTextView;
        private final ImageView mIconImageView;

        private TitleIconDetailViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_more_icon_detail);

            itemView.setOnClickListener(this);

            mTitleTextView = itemView.findViewById(R.id.title_text_view);
            mDetailTextView = itemView.findViewById(R.id.detail_text_view);
            mIconImageView = itemView.findViewById(R.id.icon_image_view);
        }

        /**
         * Takes an icon and a colour but no title; the title is always the messages string.
         */
        private void bind(int icon, int color, int listItem) {
            super.bind(listItem);

            mIconImageView.setImageResource(icon);
            // -1 means no tint
            if (color != -1) {
                mIconImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN );
            } else {
                mIconImageView.clearColorFilter();
            }
            mTitleTextView.setText(getString(R.string.more_messages));

            if (listItem == LIST_ITEM_MESSAGES) {
                // With no messages at all, the detail text and background are cleared. With unread
                // messages, the unread count shows in white on a badge. Otherwise the total
                // message count shows in grey with no badge. Example: 5 messages with 0 unread
                // gives a grey "5".
                if (!Messages.get().getMessages().isEmpty()) {
                    if (Messages.get().getUnreadMessages() > 0) {
                        int unreadMessages = Messages.get().getUnreadMessages();

                        mDetailTextView.setText(Format.get().numberWithSignificantDigits(unreadMessages, 0));
                        mDetailTextView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.msd_white_FFFFFF, null));
                        // Under 100 unread, the small badge drawable is used. At 100 or more, the
                        // other badge is decoded as a bitmap and rebuilt as a NinePatchDrawable
                        // from its nine-patch chunk, so it can stretch around the longer count.
                        // Example: 7 uses the small badge, 150 uses the nine-patch.
                        if (unreadMessages < 100) {
                            mDetailTextView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bkgd_messages_1, null));
                        } else {
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bkgd_messages_3);
                            Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            byte[] ninePatchChunk = bitmap.getNinePatchChunk();
                            NinePatchDrawable ninePatchDrawable = new NinePatchDrawable(getResources(), mutableBitmap, ninePatchChunk, new Rect(), null);
                            mDetailTextView.setBackground(ninePatchDrawable);
                        }
                    } else {
                        mDetailTextView.setText(Format.get().numberWithSignificantDigits(Messages.get().getMessages().size(), 0));
                        mDetailTextView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.msd_grey_9E9E9E, null));
                        // The background is removed so a recycled badge from an earlier bind does
                        // not stay on the row.
                        mDetailTextView.setBackground(null);
                    }
                } else {
                    mDetailTextView.setText(null);
                    mDetailTextView.setBackground(null);
                }
            }
        }
    }

    /**
     * Title-and-detail row, used for the version line.
     */
    private class TitleDetailViewHolder extends MoreHolder {
        private final TextView mTitleTextView;
        private final TextView mDetailTextView;

        private TitleDetailViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_more_detail);

            mTitleTextView = itemView.findViewById(R.id.title_text_view);
            mDetailTextView = itemView.findViewById(R.id.detail_text_view);
        }

        private void bind(String detail, int listItem) {
            super.bind(listItem);

            // The title is always the version string, whatever detail is passed in.
            mTitleTextView.setText(getString(R.string.version));
            mDetailTextView.setText(detail);

            if (listItem == LIST_ITEM_VERSION) {
                // The version row is not clickable; it has no case in MoreHolder.onClick in any
                // case.
                itemView.setClickable(false);
            }
        }
    }

    /**
     * Row for one special event. It uses the same icon layout as TitleIconViewHolder.
     */
    private class SpecialEventViewHolder extends MoreHolder {
        private final TextView mTitleTextView;
        private final ImageView mIconImageView;
        /**
         * The event bound to this row, read by onClick. It stays null when the position was past
         * the loaded events.
         */
        private SpecialEvent mSpecialEvent;

        private SpecialEventViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_more_icon);

            itemView.setOnClickListener(this);

            mTitleTextView = itemView.findViewById(R.id.more_icon_title_text_view);
            mIconImageView = itemView.findViewById(R.id.more_icon_image_view);
        }

        /**
         * Unlike the other holders it sets no view tag, because its onClick works from
         * mSpecialEvent. A null event leaves the icon and title as they were.
         */
        private void bind(SpecialEvent specialEvent) {
            mSpecialEvent = specialEvent;

            if (mSpecialEvent != null) {
                if (mSpecialEvent.getIconURLString() != null && !mSpecialEvent.getIconURLString().isEmpty()) {
                    // Obtained once and kept on the fragment, so every event row shares one
                    // loader.
                    if (mPicasso == null && getActivity() != null) {
                        mPicasso = Picasso.get();
                    }
                    if (mPicasso != null) {
                        mPicasso.load(mSpecialEvent.getIconURLString()).into(mIconImageView, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {
                                // A failed image load falls back to the event's default icon.
                                mIconImageView.setImageResource(mSpecialEvent.getDefaultIcon());
                            }
                        });
                    }
                } else {
                    // Events with no icon URL use the default icon at once.
                    mIconImageView.setImageResource(mSpecialEvent.getDefaultIcon());
                }

                mTitleTextView.setText(mSpecialEvent.getName());
            }
        }

        @Override
        public void onClick(View v) {
            // Opens the event bound to this row. A row bound to null does nothing.
            if (mSpecialEvent != null) {
                showSpecialEvent(mSpecialEvent);
            }
        }
    }

    /**
     * Section header row. Neither the row nor its title responds to taps.
     */
    private class HeaderViewHolder extends MoreHolder {
        private final TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_header);

            itemView.setClickable(false);

            mTitleTextView = itemView.findViewById(R.id.header_title_text_view);
            mTitleTextView.setClickable(false);
        }

        private void bind(String title, int listItem) {
            super.bind(listItem);

            mTitleTextView.setText(title);
        }
    }

    /**
     * Footer row with no content to bind. It still gets its row code as a tag and is made
     * non-clickable.
     */
    private class FooterViewHolder extends MoreHolder {

        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_footer);

            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    // ********************************************************
    //                Communication Click
    // ********************************************************
    public void showContactUs() {
        // The flag is cleared first, so a later resume does not repeat the navigation. A logged-in
        // user gets the help-topics screen, others go straight to the form.
        mGoToContactUs = false;
        mSystemActivityDialog.hide();
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            if (User.get(getActivity()).isLoggedIn()) {
                activity.changeFragment(ContactUsTopHelpTopicsFragment.newInstance());
            } else {
                activity.changeFragment(ContactUsFormFragment.newInstance());
            }
        }
    }

    public void showContactUsForm() {
        // Always opens the form, whatever the login state.
        mGoToContactUsForm = false;
        mSystemActivityDialog.hide();
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(ContactUsFormFragment.newInstance());
        }
    }

    private void showFAQs() {
        // Clears the FAQs request before showing the screen.
        mGoToFAQs = false;
        mSystemActivityDialog.hide();
        showFragment(FAQsFragment.newInstance(), false);
    }

    private void showHelp() {
        mGoToHelp = false;
        mSystemActivityDialog.hide();
        // The preselected topic is passed once and then reset to -1, so opening help again from
        // the list shows no topic preselected.
        HelpTopicsFragment fragment = HelpTopicsFragment.newInstance(mPreselectedHelpTopicId);
        mPreselectedHelpTopicId = -1;
        showFragment(fragment, false);
    }

    private void showLegalDocuments() {
        mGoToLegalDocuments = false;
        mSystemActivityDialog.hide();
        // The document type is passed once and then reset to 0.
        LegalDocumentsFragment fragment = LegalDocumentsFragment.newInstance(mPreselectedLegalDocType);
        mPreselectedLegalDocType = 0;
        showFragment(fragment, false);
    }

    private void showMessages() {
        mGoToMessages = false;
        mSystemActivityDialog.hide();
        // Passes -1 for the member and the preselected message. Both IDs are then reset to -1, so
        // a later tap on the messages row opens the plain list.
        MessagesFragment fragment = MessagesFragment.newInstance(-1, mPreselectedMessageId);
        mPreselectedMemberId = -1;
        mPreselectedMessageId = -1;
        showFragment(fragment, false);
    }

    private void showMemberDetails() {
        mGoToMemberDetails = false;
        mSystemActivityDialog.hide();
        // Passes the preselected member and -1 for the message, then resets both IDs.
        MessagesFragment fragment = MessagesFragment.newInstance(mPreselectedMemberId, -1);
        mPreselectedMemberId = -1;
        mPreselectedMessageId = -1;
        showFragment(fragment, false);
    }

    private void showCobrand() {
        // Uses whichever ID was last stored in mCobrandId by a row tap or by onResume.
        mGoToPartner = false;
        showFragment(CobrandFragment.newInstance(mCobrandId), false);
    }

    private void showSpecialEvent(SpecialEvent specialEvent) {
        mSystemActivityDialog.hide();
        // The fragment is built before the flags are cleared, so the leaderboard and
        // rules-and-prizes requests still reach it.
        SpecialEventFragment fragment = SpecialEventFragment.newInstance(specialEvent, mGoToSpecialEventLeaderboard, mGoToSpecialEventRulesPrizes);
        mGoToSpecialEvent = false;
        mGoToSpecialEventLeaderboard = false;
        mGoToSpecialEventRulesPrizes = false;
        showFragment(fragment, false);
    }

    private void showERHGRH() {
        mSystemActivityDialog.hide();
        // Does nothing without a non-empty name. The RewardsFragment arguments differ depending on
        // whether branding gives a positive ID. The screen is opened with changeBottomNavFragment
        // rather than changeFragment.
        if (Branding.get(getActivity()).getERHGRHName() != null && !Branding.get(getActivity()).getERHGRHName().isEmpty()) {
            BottomNavActivity activity = (BottomNavActivity) getActivity();

            RewardsFragment rewardsFragment;
            if (Branding.get(getActivity()).getERHGRHId() > 0) {
                rewardsFragment = RewardsFragment.newInstance(true, Branding.get(getActivity()).getERHGRHId(), 0);
            } else {
                rewardsFragment = RewardsFragment.newInstance(false, 0, 200);
            }

            if (activity != null) {
                activity.changeBottomNavFragment(rewardsFragment);
            }
        }
    }

    private void showFacebook() {
        mSystemActivityDialog.hide();
        // Opens a link only when exactly one entry exists. With several entries the tap only hides
        // the dialog.
        if (SocialNetworks.get().getFacebook().size() == 1) {
            if (getActivity() != null) {
                showSocialNetwork(SocialNetworks.get().getFacebook().get(0).getUrl(getActivity()));
            }
        }
    }

    private void showTwitter() {
        mSystemActivityDialog.hide();
        if (SocialNetworks.get().getTwitter().size() == 1) {
            if (getActivity() != null) {
                showSocialNetwork(SocialNetworks.get().getTwitter().get(0).getUrl(getActivity()));
            }
        }
    }

    private void showInstagram() {
        mSystemActivityDialog.hide();
        if (SocialNetworks.get().getInstagram().size() == 1) {
            if (getActivity() != null) {
                showSocialNetwork(SocialNetworks.get().getInstagram().get(0).getUrl(getActivity()));
            }
        }
    }

    private void showLinkedIn() {
        mSystemActivityDialog.hide();
        if (SocialNetworks.get().getLinkedIn().size() == 1) {
            if (getActivity() != null) {
                showSocialNetwork(SocialNetworks.get().getLinkedIn().get(0).getUrl(getActivity()));
            }
        }
    }

    private void showYouTube() {
        mSystemActivityDialog.hide();
        if (SocialNetworks.get().getYouTube().size() == 1) {
            if (getActivity() != null) {
                showSocialNetwork(SocialNetworks.get().getYouTube().get(0).getUrl(getActivity()));
            }
        }
    }

    private void showTikTok() {
        mSystemActivityDialog.hide();
        if (SocialNetworks.get().getTikTok().size() == 1) {
            if (getActivity() != null) {
                showSocialNetwork(SocialNetworks.get().getTikTok().get(0).getUrl(getActivity()));
            }
        }
    }

    /**
     * Opens a link outside the app. An empty string opens nothing. An activity that can handle a
     * browsable view intent is preferred; if none resolves, a chooser is started for a plain view
     * intent.
     */
    private void showSocialNetwork(String socialNetworkURLString) {
        if (!socialNetworkURLString.isEmpty() && getActivity() != null) {
            Uri uri = Uri.parse(socialNetworkURLString);
            if (uri != null) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // NEW_TASK starts the target in its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Intent chooserIntent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), "");
                    chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(chooserIntent);
                }
            }
        }
    }

    private void showPreferences() {
        // Opens preferences through showFragment, as FAQs and help do.
        mSystemActivityDialog.hide();
        showFragment(new PreferencesFragment(), false);
    }

    private void showRateApp() {
        mSystemActivityDialog.hide();
        if (getActivity() != null) {
            // Tries the store app's market URI first. If no activity handles it,
            // ActivityNotFoundException falls back to the store's web page. The flags keep the
            // store activity out of the history once the user leaves it and open it as a separate
            // document task.
            Uri uri = Uri.parse("market://details?id=com.peldaria.ridesharede");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=com.peldaria.ridesharede")));
            }
        }
    }

    public void showCommuteCalculator() {
        // Clears the pending request from the arguments, then shows the same calculator instance
        // on every call.
        mGotoCalculator = false;
        mSystemActivityDialog.hide();
        if (mCommuteCalculator == null) {
            mCommuteCalculator = new CommuteCalculator(getActivity());
        }
        mCommuteCalculator.show();
    }

    private void showPassword() {
        // Passes exactly one true flag to MeFragment; showProfile sets a different position. The
        // screen is opened with changeBottomNavFragment.
        MeFragment fragment = MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if(activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    private void showProfile() {
        // Same call as showPassword with a different single flag set. Both account dialogs in
        // onResume lead here or to showPassword.
        MeFragment fragment = MeFragment.newInstance(null, 0, 0, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if(activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }
}
