/*
 * Presents a form in a RecyclerView for messaging another member and sends it through the shared
 * User singleton. onCreate reads the arguments built by newInstance. onCreateView turns the
 * member's trip post date range, or the weekdays in their volunteer profile, into a list of dates
 * that are not in the past. onResume asks for user info, and the EventBus reply decides which rows
 * appear before the adapter is built. Each row kind has one holder cached in a fragment field, and
 * the validation callouts reach into those holders. A submit, from the menu item or the Send
 * button, checks the email, then the date, then the message, and the result comes back as another
 * bus event that opens a result dialog.
 */
package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.BaseException;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.CommuteTimes;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.model.VolunteerDayTimes;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.BaseTextViewButton;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A Fragment to contact a member.
 *
 * Subscribed bus messages from User:
 *                                  GotUserInfoMessage
 *                                  FailedToGetUserInfoMessage
 *                                  SentMemberMessageDoneMessage
 *                                  FailedToSendMemberMessageMessage
 * Subscribed bus messages from BaseEditText:
 *                                  KeyboardDismissed*/
public class ContactMemberFragment extends BaseFragment
{
    /**
     * Returned from getTAG so the base class can identify this fragment.
     */
    public static final String TAG = "QM_ContactMemberFrag";
    /**
     * Returned unchanged from getFragmentContainerType; the base class decides what the value
     * means.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;
    /**
     * Bundle keys written by newInstance and read back in onCreate. Each key must match in both
     * places, or that value silently falls back to its Java default.
     */
    private static final String ARGUMENT_MEMBER = "member";
    private static final String ARGUMENT_TRIP_TYPE = "trip_type";
    private static final String ARGUMENT_SEARCH_ID = "search_id";
    private static final String ARGUMENT_CARPOOL_MATCH = "carpool_match";
    private static final String ARGUMENT_TRANSIT_BUDDY = "transit_buddy";
    private static final String ARGUMENT_BIKE_BUDDY = "bike_buddy";
    private static final String ARGUMENT_WALK_BUDDY = "walk_buddy";
    /**
     * Row identifiers held in mListItems. Their position in that list is their display order, and
     * getItemViewType and onBindViewHolder both switch on these values.
     */
    private static final int LIST_ITEM_EMAIL = 1, LIST_ITEM_DATE = 2, LIST_ITEM_HEADER_MESSAGE = 3, LIST_ITEM_MESSAGE = 4,
            LIST_ITEM_HEADER_SEND = 5, LIST_ITEM_SEND = 6, LIST_ITEM_FOOTER = 7;
    /**
     * View type ids returned by getItemViewType. Each is its row id plus 10, so row ids and view
     * types map one to one. onCreateViewHolder treats any unknown type as the footer.
     */
    private static final int RECYCLER_VIEW_TYPE_EMAIL = 11, RECYCLER_VIEW_TYPE_DATE = 12, RECYCLER_VIEW_TYPE_HEADER_MESSAGE = 13,
            RECYCLER_VIEW_TYPE_MESSAGE = 14, RECYCLER_VIEW_TYPE_HEADER_SEND = 15, RECYCLER_VIEW_TYPE_SEND = 16, RECYCLER_VIEW_TYPE_FOOTER = 17;
    /**
     * Tags stored on the shared callout. A show call for an error that is already visible with the
     * same tag returns early instead of rebuilding the callout.
     */
    private static final int ERROR_EMAIL_INVALID = 20, ERROR_NO_DATE = 21, ERROR_MESSAGE_BLANK = 22;
    private RecyclerView mRecyclerView;
    private TextView mEmptyListTextView;
    /**
     * mFragmentAnimating is true from the start to the end of a transition animation.
     * mRefreshAdapter records that updateAdapter was put off during that time, so onAnimationEnd
     * can run it again.
     */
    private boolean mFragmentAnimating, mRefreshAdapter;
    private SystemActivityDialog mSystemActivityDialog;
    private Menu mOptionsMenu;
    private MenuItem mSendMenuItem;
    private Member mMember;
    /**
     * mTripType comes from the arguments and only selects the text in the send-explanation header.
     * checkToSubmit works out its own trip type for the send call.
     */
    private int mTripType, mSearchId;
    /**
     * mFetchedMemberInfo gates the Send menu item. mPhone is true when the member has a non-empty
     * phone number. mPhoneOnly can only be true when mPhone is also true, because it is computed
     * from it.
     */
    private boolean mCarpoolMatch, mTransitBuddy, mBikeBuddy, mWalkBuddy, mFetchedMemberInfo, mPhone, mPhoneOnly;
    /**
     * mEmail starts as the user's primary email when one exists. mMessage starts as an empty
     * string so the blank-message check works before anything is typed.
     */
    private String mEmail, mMessage = "";
    /**
     * Captured once when the fragment object is built. Every "not in the past" date filter and the
     * last-active age in the send result are measured from this instant, not from the current
     * time.
     */
    private final Date mNow = new Date();
    private BottomSheetDialog mEmailOptionsDialog;
    private BaseTextViewButton mEmailTextView;
    /**
     * Scratch calendar that validVolunteerDate reuses to read the weekday of each candidate date.
     */
    private Calendar mCalendar;
    /**
     * Both formats are pinned to Locale.US, so weekday and month names and the numeric field order
     * do not follow the device locale. The long form gives abbreviated weekday, abbreviated month
     * and day; the short form gives numeric month/day/two-digit year.
     */
    private SimpleDateFormat mDateFormat, mDateFormatShort;
    /**
     * Dates from mNow onward that the member can be contacted about, in calendar order. Spinner
     * rows map onto this list, offset by one while the placeholder row is shown.
     */
    private List<ValidDate> mValidDates;
    /**
     * Null until the user picks a date. Whether it is null also switches ValidDatesSpinnerAdapter
     * between the layout with the "No Date Yet" row first and the layout without it.
     */
    private ValidDate mSelectedValidDate;
    /**
     * One callout shared by all three validation errors, so only one error is shown at a time. The
     * tag stored on it tells which error it holds.
     */
    private CalloutView mCalloutError;
    /**
     * Holders are cached one per row kind by ContactAdapter.onCreateViewHolder. onDestroyView
     * nulls them all so the next view inflates fresh ones.
     */
    private TitleTextImageViewHolder mEmailView;
    private TitleSpinnerImageViewHolder mDateView;
    private HeaderViewHolder mHeaderMessageView;
    private HeaderTextViewHolder mHeaderSendView;
    private TextAreaViewHolder mMessageView;
    private ButtonViewHolder mSendView;
    private FooterViewHolder mFooterView;
    /**
     * Created at most once per view by updateAdapter. It is handed the mListItems instance itself,
     * not a copy.
     */
    private ContactAdapter mAdapter;
    /**
     * Created in onCreate so it outlives view recreation. updateSectionsAndTitle refills it in
     * place so the adapter keeps seeing the same list object.
     */
    private List<Integer> mListItems;

    /**
     * Factory that packs the member and flags into arguments. The member goes in with
     * putSerializable, so Member must be Serializable. The four boolean flags are later passed
     * unchanged to sendMessageToMember.
     */
    public static ContactMemberFragment newInstance( Member member, int tripType, int searchId, boolean carpoolMatch,
                                                     boolean transitBuddy, boolean bikeBuddy, boolean walkBuddy )
    {
        Bundle args = new Bundle();
        args.putSerializable( ARGUMENT_MEMBER, member );
        args.putInt( ARGUMENT_TRIP_TYPE, tripType );
        args.putInt( ARGUMENT_SEARCH_ID, searchId );
        args.putBoolean( ARGUMENT_CARPOOL_MATCH, carpoolMatch );
        args.putBoolean( ARGUMENT_TRANSIT_BUDDY, transitBuddy );
        args.putBoolean( ARGUMENT_BIKE_BUDDY, bikeBuddy );
        args.putBoolean( ARGUMENT_WALK_BUDDY, walkBuddy );

        ContactMemberFragment fragment = new ContactMemberFragment();
        // Arguments, unlike constructor parameters, are restored by the framework when the
        // fragment is recreated, which is why onCreate reads everything back from here.
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        Bundle args = getArguments();
        if ( args != null )
        {
            // When the member key is absent, every field below keeps its Java default: null for
            // the member, 0 for the ints and false for the flags.
            if ( args.containsKey( ARGUMENT_MEMBER ) )
            {
                mMember = (Member)args.getSerializable( ARGUMENT_MEMBER );
                mTripType = args.getInt( ARGUMENT_TRIP_TYPE );
                mSearchId = args.getInt( ARGUMENT_SEARCH_ID );
                mCarpoolMatch = args.getBoolean( ARGUMENT_CARPOOL_MATCH );
                mTransitBuddy = args.getBoolean( ARGUMENT_TRANSIT_BUDDY );
                mBikeBuddy = args.getBoolean( ARGUMENT_BIKE_BUDDY );
                mWalkBuddy = args.getBoolean( ARGUMENT_WALK_BUDDY );
            }
        }

        mListItems = new ArrayList<>();
        // Only a non-null primary email is preselected. Otherwise mEmail stays null and the email
        // row shows the "Select email" prompt until a choice is made.
        if ( User.get( getActivity() ).getPrimaryEmail() != null )
        {
            mEmail = User.get( getActivity() ).getPrimaryEmail();
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState )
    {
        // Registered here and unregistered in onDestroyView, so bus events are handled only while
        // a view exists. The registration calls must stay paired or EventBus rejects a second
        // registration of the same subscriber.
        EventBus.getDefault().register( this );

        // Reuses a general list layout. The swipe refresh and the progress bar it contains are
        // switched off below because this form has nothing to refresh.
        View rootView = inflater.inflate( R.layout.fragment_base_list_update, container, false );
        matchActivityBackgroundColor( rootView );

        mRecyclerView = rootView.findViewById( R.id.recyclerView );
        mRecyclerView.setLayoutManager( new LinearLayoutManager( getActivity() ) );

        ( (SwipeRefreshLayout)rootView.findViewById( R.id.refresh_layout ) ).setEnabled( false );

        mEmptyListTextView = rootView.findViewById( R.id.empty_list_textView );

        ( (ProgressBar)rootView.findViewById( R.id.progress_bar ) ).setVisibility( View.INVISIBLE );

        mSystemActivityDialog = new SystemActivityDialog( getActivity() );
        mCalloutError = new CalloutView( getActivity(), 1 );

        // The calendar, date list and formats are rebuilt with each new view, so mValidDates is
        // recomputed from the member every time the view is created.
        mCalendar = Calendar.getInstance();
        mValidDates = new ArrayList<>();
        mDateFormat = new SimpleDateFormat( "E MMM d", Locale.US );
        mDateFormatShort = new SimpleDateFormat( "M/d/yy", Locale.US );

        if ( mMember != null )
        {
            // See if we should show a list of dates to choose from
            if ( mMember.getTripPost() != null && mMember.getTripPost().getPostId() > 0 && mMember.getTripPost().getFirstDate() != null && mMember.getTripPost().getLastDate() != null )
            {
                // We have a trip post and it has a date range
                Date endDate = mMember.getTripPost().getFirstDate();
                // The first day is tested here on its own because the loop below moves forward one
                // day before each test.
                if ( com.peldaria.qummute.model.Calendar.get().compareDates( endDate, mNow ) >= 0 )
                {
                    String text = mDateFormat.format( endDate );
                    mValidDates.add( new ValidDate( endDate, text, text ) );
                }

                // The loop stops once the current day matches the last date. Because it advances
                // first and tests after, the last date itself is still checked and added.
                while ( !com.peldaria.qummute.model.Calendar.get().dateSameAsDate( endDate, mMember.getTripPost().getLastDate() ) )
                {
                    endDate = com.peldaria.qummute.model.Calendar.get().dateDaysAfter( 1, endDate );
                    if ( com.peldaria.qummute.model.Calendar.get().compareDates( endDate, mNow ) >= 0 )
                    {
                        String text = mDateFormat.format( endDate );
                        mValidDates.add( new ValidDate( endDate, text, text ) );
                    }
                }
            }
            else if ( mMember.getVolunteerProfile() != null && mMember.getVolunteerProfile().getProfileId() > 0 && mMember.getVolunteerProfile().getFromDate() != null && mMember.getVolunteerProfile().getToDate() != null && !mMember.getVolunteerProfile().getDaysTimes().isEmpty() )
            {
                // We have a volunteer profile
                Date endDate = mMember.getVolunteerProfile().getFromDate();
                if ( com.peldaria.qummute.model.Calendar.get().compareDates( endDate, mNow ) >= 0 )
                {
                    // A day in the range is kept only when its weekday matches a profile entry;
                    // validVolunteerDate returns null for every other day.
                    ValidDate validDate = validVolunteerDate( endDate );
                    if ( validDate != null )
                    {
                        mValidDates.add( validDate );
                    }
                }

                while ( !com.peldaria.qummute.model.Calendar.get().dateSameAsDate( endDate, mMember.getVolunteerProfile().getToDate() ) )
                {
                    endDate = com.peldaria.qummute.model.Calendar.get().dateDaysAfter( 1, endDate );
                    if ( com.peldaria.qummute.model.Calendar.get().compareDates( endDate, mNow ) >= 0 )
                    {

                        ValidDate validDate = validVolunteerDate( endDate );
                        if ( validDate != null )
                        {
                            mValidDates.add( validDate );
                        }
                    }
                }
            }
        }

        // Set up for options menu
        requireActivity().addMenuProvider(
                new MenuProvider()
                {
                    @Override
                    public void onCreateMenu( @NonNull Menu menu, @NonNull MenuInflater menuInflater )
                    {
                        // The menu is kept so updateOptionsMenu can rebuild it later from onResume
                        // as well as from here.
                        mOptionsMenu = menu;
                        updateOptionsMenu();
                    }

                    @Override
                    public boolean onMenuItemSelected( @NonNull MenuItem menuItem )
                    {
                        // Compared by reference with the item that updateOptionsMenu found, which
                        // is why that method must run before any selection is handled.
                        if ( menuItem == mSendMenuItem )
                        {
                            // Make sure that we do all the validations if the menu item is clicked
                            checkToSubmit();
                            return true;
                        }

                        return false;
                    }
                },
                getViewLifecycleOwner(),
                Lifecycle.State.CREATED
        );

        return rootView;
    }

    /**
     * Clears and inflates the menu again, so calling it from both onCreateMenu and onResume never
     * doubles the items. Send starts hidden and disabled, and updateOptionMenuItems then reveals
     * it once the member info is known.
     */
    private void updateOptionsMenu()
    {
        if ( getActivity() != null && mOptionsMenu != null )
        {
            mOptionsMenu.clear();
            getActivity().getMenuInflater().inflate( R.menu.fragment_contact_member, mOptionsMenu );

            // The Send action reuses the sync item id from the menu resource and gets a new title
            // and icon here.
            mSendMenuItem = mOptionsMenu.findItem( R.id.menu_item_sync );
            if ( mSendMenuItem != null )
            {
                // Change the title of the menu item
                mSendMenuItem.setTitle( getString( R.string.Send ) );
                mSendMenuItem.setIcon( R.drawable.base_ic_send );

                mSendMenuItem.setEnabled( false );
                mSendMenuItem.setVisible( false );
            }

            updateOptionMenuItems();
        }
    }

    /**
     * Leaves Send hidden until the user-info reply has arrived. After that, Send is shown unless
     * the member accepts phone calls only, in which case there is no message to send.
     */
    private void updateOptionMenuItems()
    {
        if ( mFetchedMemberInfo && mSendMenuItem != null )
        {
            if ( mPhone && mPhoneOnly )
            {
                mSendMenuItem.setEnabled( false );
                mSendMenuItem.setVisible( false );
            }
            else
            {
                mSendMenuItem.setEnabled( true );
                mSendMenuItem.setVisible( true );
            }
        }
    }

    /**
     * Returns a ValidDate for the first profile entry whose weekday matches the date, or null when
     * none does or the profile has no entries. The entry's from and to times are joined with a
     * dash behind the formatted date, in both a long and a short form.
     */
    private ValidDate validVolunteerDate( Date date )
    {
        // Make sure we have volunteer days and times to compare against
        if ( mMember == null || mMember.getVolunteerProfile() == null || mMember.getVolunteerProfile().getDaysTimes().isEmpty() )
        {
            return null;
        }

        // Get the day for volunteer days and times and see if valid
        mCalendar.setTime( date );
        // This changes the shared mCalendar, so the weekday read on the next line has to be taken
        // right after setTime.
        int calendarDay = mCalendar.get( java.util.Calendar.DAY_OF_WEEK );

        // Loop in and see if this date matches any days and times
        for ( VolunteerDayTimes daysTimes : mMember.getVolunteerProfile().getDaysTimes() )
        {
            // For example, a profile entry with day 6 becomes 7, which is
            // java.util.Calendar.SATURDAY.
            if ( daysTimes.getDay() + 1 == calendarDay )
            {
                // the days/time begin from Sunday=0->6, but our date begins at Sunday 1->7

                // Build the text from and to times
                String timesText = CommuteTimes.nameForCommuteTime( getActivity(), daysTimes.getFromTime() ) +
                        "-" + CommuteTimes.nameForCommuteTime( getActivity(), daysTimes.getToTime() );

                // Because the method returns here, only the first matching entry counts; a second
                // entry for the same weekday never appears in the date list.
                String text = mDateFormat.format( date ) + ": " + timesText;
                String textShort = mDateFormatShort.format( date ) + ": " + timesText;

                return new ValidDate( date, text, textShort );
            }
        }

        return null;
    }

    /**
     * Only a real animation resource, nextAnim greater than 0, gets a listener. The listener keeps
     * the adapter from being built while the transition is still running.
     */
    @Override
    public Animation onCreateAnimation( int transit, boolean enter, int nextAnim )
    {
        if ( nextAnim > 0 )
        {
            Animation anim = AnimationUtils.loadAnimation( getActivity(), nextAnim );
            anim.setAnimationListener( new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart( Animation animation )
                {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd( Animation animation )
                {
                    mFragmentAnimating = false;

                    // mRefreshAdapter is not cleared here. Once updateAdapter has created the
                    // adapter, mAdapter is non-null, so any later call does nothing anyway.
                    if ( mRefreshAdapter )
                    {
                        // We must have been refreshed while are animating
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat( Animation animation )
                {
                }
            } );

            return anim;
        }
        else
        {
            return super.onCreateAnimation( transit, enter, nextAnim );
        }
    }

    /**
     * Runs every time the fragment comes back to the front, so the title is reset and the user
     * info is fetched again. The adapter, however, is only ever created once per view.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        showActionBar();
        // The menu is rebuilt before invalidateOptionsMenu so that a redraw picks up the current
        // Send state.
        updateOptionsMenu();
        if ( getActivity() != null )
        {
            getActivity().invalidateOptionsMenu();
        }

        // Set the title and fetch the user info to build the UI
        setTitle();
        fetchUserInfo();
    }

    @Override
    public void onPause()
    {
        // The callout is placed against row views, so it is hidden rather than left to float over
        // a different layout.
        super.onPause();

        // Hide the callout if visible as it may not be repositioned correctly otherwise
        mCalloutError.hide();
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView()
    {
        // The holders are nulled so a recreated view inflates new ones instead of returning
        // holders that belong to the old RecyclerView. Clearing mAdapter lets updateAdapter build
        // a fresh adapter for the new view.
        super.onDestroyView();
        mEmailView = null;
        mDateView = null;
        mHeaderMessageView = null;
        mHeaderSendView = null;
        mMessageView = null;
        mSendView = null;
        mFooterView = null;
        mAdapter = null;
        // dismiss here, where onPause only calls hide, because this dialog object is not used
        // again after the view is gone.
        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister( this );
    }

    private void fetchUserInfo()
    {
        // The loading dialog stays up until either GotUserInfoMessage or
        // FailedToGetUserInfoMessage hides it.
        mSystemActivityDialog.showLoading( false );
        User.get( getActivity() ).fetchInfo( getActivity() );
    }

    /**
     * The event is used only as a signal: the phone flags are worked out from mMember, which was
     * already held, and the message object is not read. The flags are set first because
     * updateOptionMenuItems and updateSectionsAndTitle both read them.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onGotUserInfoMessage( User.GotUserInfoMessage message )
    {
        // Check to see if we have phone number for the member and whether they only want to be called
        mFetchedMemberInfo = true;
        // A null or empty phone counts as no phone, so mPhone is false and no call text is built.
        mPhone = ( mMember != null && mMember.getPhone() != null && mMember.getPhone().isEmpty() == false );
        mPhoneOnly = ( mPhone && mMember != null && mMember.isPhoneOnly() );
        mSystemActivityDialog.hide();

        updateOptionMenuItems();
        // The rows are worked out before updateUI so the adapter, when it is first created, sees
        // the final list.
        updateSectionsAndTitle();
        updateUI();
    }

    /**
     * On failure only the loading dialog goes away. mFetchedMemberInfo stays false and no rows are
     * built, so the form stays empty and Send stays hidden.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onFailedToGetUserInfoMessage( User.FailedToGetUserInfoMessage message )
    {
        mSystemActivityDialog.hide();
    }

    /**
     * Used by the send-explanation header to turn the "finish your profile" text into a link.
     */
    private BaseClickableSpan gotoProfileClickableSpan()
    {
        return new BaseClickableSpan()
        {
            @Override
            public void onClick( @NonNull View view )
            {
                super.onClick( view );
                showProfile();
            }
        };
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call itself,
     * so no call permission is needed. The caller URI-encodes the number before passing it here.
     */
    private BaseClickableSpan callMemberClickableSpan( final String dialNumber )
    {
        return new BaseClickableSpan()
        {
            @Override
            public void onClick( @NonNull View view )
            {
                super.onClick( view );

                Intent intent = new Intent( Intent.ACTION_DIAL, Uri.parse( "tel:" + dialNumber ) );
                startActivity( intent );
            }
        };
    }

    /**
     * Rebuilds the row list from the member and the phone flags. Trip post and volunteer members
     * get a date row; any other member does not. A phone-only member gets just the send
     * explanation. For example, a volunteer member without phone-only yields seven rows: email,
     * date, message header, message, send header, send button and footer.
     */
    private void updateSectionsAndTitle()
    {
        List<Integer> listItems = new ArrayList<>();

        // Create the items needed to contact the member.
        if ( mMember.getTripPost() != null && mMember.getTripPost().getPostId() > 0 )
        {
            if ( mPhone && mPhoneOnly )
            {
                // The only way is to call the member so just show the send 
                listItems.add( LIST_ITEM_HEADER_SEND );
            }
            else
            {
                listItems.add( LIST_ITEM_EMAIL );
                listItems.add( LIST_ITEM_DATE );
                listItems.add( LIST_ITEM_HEADER_MESSAGE );
                listItems.add( LIST_ITEM_MESSAGE );
                listItems.add( LIST_ITEM_HEADER_SEND );
                listItems.add( LIST_ITEM_SEND );
            }
        }
        else if ( mMember.getVolunteerProfile() != null && mMember.getVolunteerProfile().getProfileId() > 0 )
        {
            if ( mPhone && mPhoneOnly )
            {
                // The only way is to call the member so just show the send
                listItems.add( LIST_ITEM_HEADER_SEND );
            }
            else
            {
                listItems.add( LIST_ITEM_EMAIL );
                listItems.add( LIST_ITEM_DATE );
                listItems.add( LIST_ITEM_HEADER_MESSAGE );
                listItems.add( LIST_ITEM_MESSAGE );
                listItems.add( LIST_ITEM_HEADER_SEND );
                listItems.add( LIST_ITEM_SEND );
            }
        }
        else
        {
            if ( mPhone && mPhoneOnly )
            {
                // The only way is to call the member so just show the send
                listItems.add( LIST_ITEM_HEADER_SEND );
            }
            else
            {
                listItems.add( LIST_ITEM_EMAIL );
                listItems.add( LIST_ITEM_HEADER_MESSAGE );
                listItems.add( LIST_ITEM_MESSAGE );
                listItems.add( LIST_ITEM_HEADER_SEND );
                listItems.add( LIST_ITEM_SEND );
            }
        }

        // Show the footer
        listItems.add( LIST_ITEM_FOOTER );

        // Now add the new items
        mListItems.clear();
        mListItems.addAll( listItems );
    }

    /**
     * Sets the activity title to the member's username, with the premium icon in front when the
     * member preference equals -1.
     */
    private void setTitle()
    {
        if ( getActivity() != null )
        {
            // See if the member has a premium prefernce so that we can show their icon
            Drawable drawable = null;
            if ( mMember.getMemberPreference() == -1 && getActivity() != null )
            {
                drawable = ContextCompat.getDrawable( getActivity(), R.drawable.base_ic_premium );
            }

            if ( drawable != null )
            {
                // Five leading spaces give room for the icon. The span below covers characters 0
                // to 3, so the image takes the place of the first three spaces and the remaining
                // two act as a gap before the name.
                SpannableString spannableString = new SpannableString( "     " + mMember.getUsername() );

                // Set up bounds on the premium drawable
                drawable.setBounds( 0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() );
                // The bounds must be set before the drawable goes into an ImageSpan; a drawable
                // with no bounds set draws at zero size.
                ImageSpan imageSpan = new ImageSpan( drawable, DynamicDrawableSpan.ALIGN_BOTTOM );

                // Set the span into the string
                spannableString.setSpan( imageSpan, 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE );

                getActivity().setTitle( spannableString );
            }
            else
            {
                if ( getActivity() != null )
                {
                    getActivity().setTitle( mMember.getUsername() );
                }
            }
        }
    }

    /**
     * Fixes the label column width at 45 scaled units when the device is using English and at 75
     * otherwise, so longer translated labels do not crowd the value beside them.
     */
    private void configureTitle( TextView titleTextView )
    {
        // Use a wider title for languages other than English
        int width = (int)Device.scaledDimension( Device.usingEnglish() ? 45 : 75 );
        ViewGroup.LayoutParams params = titleTextView.getLayoutParams();
        params.width = width;
        titleTextView.setLayoutParams( params);
        titleTextView.setTextAlignment( View.TEXT_ALIGNMENT_VIEW_START );
    }

    /**
     * Public entry point that only forwards to updateAdapter.
     */
    public void updateUI()
    {
        updateAdapter();
    }

    /**
     * Creates the adapter at most once per view, and only while the fragment is added and the list
     * has rows. If a transition is still running, it sets mRefreshAdapter instead, and
     * onAnimationEnd calls it again.
     */
    private void updateAdapter()
    {
        if ( isAdded() )
        {
            if ( mAdapter == null )
            {
                if ( mListItems != null && mListItems.isEmpty() == false )
                {
                    if ( mFragmentAnimating == false )
                    {
                        mAdapter = new ContactAdapter( mListItems );
                        mRecyclerView.setAdapter( mAdapter );
                    }
                    else
                    {
                        mRefreshAdapter = true;
                    }
                }
            }
        }
    }

    /**
     * Triggered by BaseEditText when the keyboard goes away, so the message field does not keep a
     * blinking cursor.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onKeyboardDismissed( BaseEditText.KeyboardDismissed message )
    {
        // Move the focus from the edit text to another view
        clearFormFocus();
    }

    private void clearFormFocus()
    {
        // Clear the focus from the message text area and other controls by putting focus on non text box item
        mEmptyListTextView.requestFocus();
    }

    /**
     * Explains the email row from string resources; it is opened by the info icon on that row.
     */
    private void showEmailExplanationDialog()
    {
        showOKAlert( getString( R.string.contact_member_context_email_title ), getString( R.string.contact_member_context_email_body ) );
    }

    /**
     * With exactly one valid date the message names it using its long text. Zero or several dates
     * both fall to the general message. A member with neither a trip post nor a volunteer profile
     * gets no dialog, but such a member also has no date row.
     */
    private void showDateTimeExplanationDialog()
    {
        // Figure out if we are to communicate with a trip post or a volunteer profile
        if ( mMember.getTripPost() != null && mMember.getTripPost().getPostId() > 0 )
        {
            String message;

            if ( mValidDates.size() == 1 )
            {
                message = getString( R.string.contact_member_context_date_time_one_body, mValidDates.get( 0 ).getText() );
            }
            else
            {
                message = getString( R.string.contact_member_context_date_time_multiple_body );
            }

            showOKAlert( getString( R.string.contact_member_context_date_time_title ), message );
        }
        else if ( mMember.getVolunteerProfile() != null && mMember.getVolunteerProfile().getProfileId() > 0 )
        {
            String message;

            if ( mValidDates.size() == 1 )
            {
                message = getString( R.string.contact_member_context_organization_time_one_body, mValidDates.get( 0 ).getText() );
            }
            else
            {
                message = getString( R.string.contact_member_context_organization_time_multiple_body );
            }

            showOKAlert( getString( R.string.contact_member_context_organization_time_title ), message );
        }
    }

    /**
     * The bottom sheet is built on first use and kept for the rest of the fragment's life, so the
     * addresses it shows are the ones the user had when it was first opened.
     */
    private void showEmailChoicesDialog()
    {
        if ( mEmailOptionsDialog == null )
        {
            // Inflated with mRecyclerView only as the source of layout parameters; false keeps it
            // detached until setContentView adds it to the dialog.
            View rootView = this.getLayoutInflater().inflate( R.layout.dialog_select_email, mRecyclerView, false );
            LinearLayout primaryEmailLayout = rootView.findViewById( R.id.select_email_primary_layout );
            LinearLayout secondaryEmailLayout = rootView.findViewById( R.id.select_email_secondary_layout );
            LinearLayout contactInfoLayout = rootView.findViewById( R.id.select_email_contact_info_layout );

            // Fill in the primary email and set a tag
            primaryEmailLayout.setTag( User.get( getActivity() ).getPrimaryEmail() );
            primaryEmailLayout.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    String email = (String)view.getTag();
                    // The chosen address only becomes the sender after checkToSubmit confirms that
                    // it is one of the user's own addresses.
                    mEmail = email;
                    mEmailOptionsDialog.dismiss();
                    updateEmailAddress();
                }
            } );

            // Show the secondary email
            if ( User.get( getActivity() ).getSecondaryEmail() != null && User.get( getActivity() ).getSecondaryEmail().isEmpty() == false )
            {
                secondaryEmailLayout.setTag( User.get( getActivity() ).getSecondaryEmail() );
                secondaryEmailLayout.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View view )
                    {
                        mEmailOptionsDialog.dismiss();

                        String email = (String)view.getTag();
                        mEmail = email;
                        updateEmailAddress();
                    }
                } );
            }
            else
            {
                // The secondary row is hidden when there is no non-empty secondary address, so
                // only the primary row and the contact-info row remain.
                secondaryEmailLayout.setVisibility( View.GONE );
            }

            // Add the contact info click listener
            contactInfoLayout.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    mEmailOptionsDialog.dismiss();
                    // Leaves this screen for the profile's contact details; showContactInfo also
                    // clears the back stack.
                    showContactInfo();
                }
            } );

            // Create the bottom sheet dialog and set the content
            TextView title = rootView.findViewById( R.id.company_panel_tilte );
            TextView primaryEmailTextView = rootView.findViewById( R.id.select_email_primary_text_view );
            TextView secondaryEmailTextView = rootView.findViewById( R.id.select_email_secondary_textView );
            TextView contactInfoTextView = rootView.findViewById( R.id.select_email_contact_info_textView );
            ImageView primaryEmailImageView = rootView.findViewById( R.id.select_email_primary_imageView );
            ImageView secondaryEmailImageView = rootView.findViewById( R.id.select_email_secondary_imageView );
            ImageView contactInfoImageView = rootView.findViewById( R.id.select_email_contact_info_imageView );

            // Set up the email icons that indicate the user can select them for main or secondary email
            title.setText( getString( R.string.select_email_choose_title ) );

            primaryEmailTextView.setText( User.get( getActivity() ).getPrimaryEmail() );
            secondaryEmailTextView.setText( User.get( getActivity() ).getSecondaryEmail() );
            contactInfoTextView.setText( getString( R.string.me_view_more_contact_details ) );

            int tintColor = ResourcesCompat.getColor( getResources(), R.color.gray, null );
            primaryEmailImageView.setImageResource( R.drawable.base_ic_email_filled );
            primaryEmailImageView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
            secondaryEmailImageView.setImageResource( R.drawable.base_ic_email_filled );
            secondaryEmailImageView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );

            // Set the contact info icon
            contactInfoImageView.setImageResource( R.drawable.base_ic_company_filled );
            contactInfoImageView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );

            // The dialog is only created while the fragment is attached to an activity.
            if ( getActivity() != null )
            {
                mEmailOptionsDialog = new BottomSheetDialog( getActivity() );
                mEmailOptionsDialog.setContentView( rootView );

                // Set to auto expand to the full height
                FrameLayout bottomSheet = mEmailOptionsDialog.findViewById( com.google.android.material.R.id.design_bottom_sheet );
                if ( bottomSheet != null )
                {
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from( bottomSheet );
                    behavior.setState( BottomSheetBehavior.STATE_EXPANDED );
                }
            }
        }

        mEmailOptionsDialog.show();
    }

    /**
     * Does nothing until the email row has been created, because mEmailTextView is only assigned
     * in that holder's constructor. An empty or null address shows the "Select email" prompt
     * instead.
     */
    private void updateEmailAddress()
    {
        if ( mEmailTextView != null )
        {
            if ( mEmail != null && mEmail.isEmpty() == false )
            {
                mEmailTextView.setText( mEmail );
            }
            else
            {
                mEmailTextView.setText( getString( R.string.Select_email ) );
            }
        }
    }

    /**
     * The host activity must be a BottomNavActivity, since the cast happens before the null check.
     * Clearing the back stack first removes this form, so it cannot be returned to.
     */
    private void showContactInfo()
    {
        // Go to the me fragment and show the contact info
        BottomNavActivity activity = (BottomNavActivity)getActivity();
        clearBackStack();
        // The MeFragment options are positional: here the first of its 39 boolean arguments is
        // true and all others are false.
        MeFragment meFragment = MeFragment.newInstance( null, 0, 0,
                true, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false );
        if ( activity != null )
        {
            activity.changeBottomNavFragment( meFragment );
        }
    }

    private void showProfile()
    {
        // Go to the me fragment and show the profile
        BottomNavActivity activity = (BottomNavActivity)getActivity();
        clearBackStack();
        // Here only the eleventh boolean argument is true, which differs from the contact-info
        // call in showContactInfo.
        MeFragment meFragment = MeFragment.newInstance( null, 0, 0,
                false, false, false, false, false, false, false, false, false, false,
                true,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false );
        if ( activity != null )
        {
            activity.changeBottomNavFragment( meFragment );
        }
    }

    /**
     * Checks the email, then the date, then the message, and stops at the first failure. A failing
     * row that is already fully on screen gets its callout at once. Otherwise a scroll listener is
     * added, the list scrolls to the row, and the callout appears once scrolling stops with the
     * row fully visible. The listener then removes itself.
     */
    private void checkToSubmit()
    {
        // Start off by checking for email validity based on the user's emails
        boolean emailValid = false;
        // The chosen address passes only if it matches one of the user's own addresses, ignoring
        // case. A null or empty choice, or a user with no addresses, fails.
        if ( mEmail != null && mEmail.isEmpty() == false && User.get( getActivity() ).getEmails().isEmpty() == false )
        {
            for ( String email : User.get( getActivity() ).getEmails() )
            {
                if ( mEmail.equalsIgnoreCase( email ) )
                {
                    emailValid = true;
                    break;
                }
            }
        }

        // Show an error if the email chosen is invalid
        if ( emailValid == false )
        {
            // If the row were missing, positionForListItem would return 0, and the list would
            // scroll to the first row.
            final int errorPosition = positionForListItem( LIST_ITEM_EMAIL );
            if ( positionCompletelyVisible( errorPosition ) )
            {
                showEmailInvalidError();
                return;
            }
            // Any showEmailInvalidError call depends on mEmailView existing, which is guaranteed
            // once the email row is fully visible.
            mRecyclerView.addOnScrollListener( new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged( RecyclerView recyclerView, int newState )
                {
                    super.onScrollStateChanged( recyclerView, newState );
                    if ( errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible( errorPosition ) )
                    {
                        mRecyclerView.removeOnScrollListener( this );
                        showEmailInvalidError();
                    }
                }
            } );
            mRecyclerView.smoothScrollToPosition( errorPosition );
            return;
        }

        // Continue with date if we have a contact
        if ( mListItems.contains( LIST_ITEM_DATE ) )
        {
            // Show an error if no date is selected
            if ( mSelectedValidDate == null )
            {
                final int errorPosition = positionForListItem( LIST_ITEM_DATE );
                if ( positionCompletelyVisible( errorPosition ) )
                {
                    showNoDateError();
                    return;
                }
                mRecyclerView.addOnScrollListener( new RecyclerView.OnScrollListener()
                {
                    @Override
                    public void onScrollStateChanged( RecyclerView recyclerView, int newState )
                    {
                        super.onScrollStateChanged( recyclerView, newState );
                        if ( errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible( errorPosition ) )
                        {
                            mRecyclerView.removeOnScrollListener( this );
                            showNoDateError();
                        }
                    }
                } );
                mRecyclerView.smoothScrollToPosition( errorPosition );
                return;
            }
        }

        // Show an error if the message isn't filled out
        if ( mMessage == null || mMessage.isEmpty() )
        {
            final int errorPosition = positionForListItem( LIST_ITEM_MESSAGE );
            if ( positionCompletelyVisible( errorPosition ) )
            {
                showMessageBlankError();
                return;
            }
            mRecyclerView.addOnScrollListener( new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged( RecyclerView recyclerView, int newState )
                {
                    super.onScrollStateChanged( recyclerView, newState );
                    if ( errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible( errorPosition ) )
                    {
                        mRecyclerView.removeOnScrollListener( this );
                        showMessageBlankError();
                    }
                }
            } );
            mRecyclerView.smoothScrollToPosition( errorPosition );
            return;
        }

        // The sending dialog stays up until one of the two send-result events hides it.
        mSystemActivityDialog.showSending( true );

        // Send the message to the user and watch for a result
        int tripType = 1;
        if ( mMember.getTripPost() != null && mMember.getTripPost().getPostId() > 0 )
        {
            tripType = 2;
        }
        else if ( mMember.getVolunteerProfile() != null && mMember.getVolunteerProfile().getProfileId() > 0 )
        {
            tripType = 4;
        }
        // The date argument is null when no date row exists or no date was picked, for example for
        // a member with neither listing.
        User.get( getActivity() ).sendMessageToMember( getActivity(), mMessage, mEmail, mMember.getMemberId(), mSearchId, mCarpoolMatch, mTransitBuddy, mBikeBuddy, mWalkBuddy, tripType, mSelectedValidDate != null ? mSelectedValidDate.getDate() : null );
    }

    /**
     * After a successful send, works out the member's last-active age and shows a confirmation
     * dialog whose OK button closes this fragment.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onSentMemberMessageDoneMessage( User.SentMemberMessageDoneMessage message )
    {
        mSystemActivityDialog.hide();

        // Only show the result if we have not been detached
        if ( getActivity() != null )
        {
            long now = mNow.getTime();
            long lastActiveTime = mMember.getLastActiveDate() != null ? mMember.getLastActiveDate().getTime() : 0;
            // The age is in seconds and measured from mNow, not from the current time. A missing
            // last-active date counts as 0, so the age becomes mNow's whole epoch value.
            long lastActive = ( now - lastActiveTime ) / 1000;
            // The limit is 100 days, which is 8,640,000 seconds. For example, a member last active
            // 120 days before mNow has an age of 10,368,000 seconds, which is over the limit, so
            // the app-name string is used.
            String confirmDisplay = ( lastActive > ( 100 * 24 * 60 * 60 ) ) ? getString( R.string.send_message_confirmation_last_active_X, Branding.get( getActivity() ).getAppName() ) : getString( R.string.send_message_confirmation_last_active_recently );

            // Show a message box with the results
            AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
            builder.setTitle( getString( R.string.Message_sent ) );
            builder.setMessage( confirmDisplay );
            builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialogInterface, int i )
                {
                    // Go back to the previous fragment
                    dismissFragment();
                }
            } );
            builder.show();
        }
    }

    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onFailedToSendMemberMessageMessage( User.FailedToSendMemberMessageMessage message )
    {
        // The sending dialog is hidden first so the error dialog is not shown behind it.
        mSystemActivityDialog.hide();

        // Only show the result if we have not been detached
        if ( getActivity() != null )
        {
            // Get the error message based on the reason
            String errorMessage = getString( R.string.bad_server_response );
            // Error codes 1, 2, 3 and 4 each get their own message. Any other code, and the case
            // where no exception was recorded, keep the general bad-server-response text.
            if ( User.get( getActivity() ).getErrorSendingMessage() != null )
            {
                BaseException baseException = User.get( getActivity() ).getErrorSendingMessage();
                switch ( baseException.getErrorCode() )
                {
                    case 1:
                    {
                        errorMessage = getString( R.string.bad_post_format_try_again );
                    } break;

                    case 2:
                    {
                        errorMessage = getString( R.string.no_internet_connection );
                    } break;

                    case 3:
                    {
                        // See if we have an error object
                        int limit = 0;
                        if ( baseException.getJSONObject() != null )
                        {
                            try
                            {
                                // optInt returns the default 0 when the key is missing or its
                                // value is not numeric.
                                limit = baseException.getJSONObject().optInt( "limit", 0 );
                            }
                            catch ( Exception e ) { /*Do Nothing*/ }
                        }

                        // A positive limit is formatted with a trailing space, for example 5
                        // becomes "5 ", and placed into the string. With no limit, the same
                        // resource is used with no format argument.
                        errorMessage = ( limit > 0 ) ? getString( R.string.make_post_error_post_limit, limit + " " ) : getString( R.string.make_post_error_post_limit );
                    } break;

                    case 4:
                    {
                        errorMessage = getString( R.string.not_logged_in );
                    } break;
                }
            }

            // Show a message box with the results
            AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
            builder.setTitle( getString( R.string.Message_not_sent ) );
            builder.setMessage( errorMessage );
            // OK only closes the dialog; the fragment and the typed message stay, so the user can
            // try again.
            builder.setPositiveButton( android.R.string.ok, null );
            builder.show();
        }
    }

    /**
     * Shows the email error pointing at the chosen-address text. It returns early when that same
     * error is already visible, so repeated submits do not rebuild it.
     */
    private void showEmailInvalidError()
    {
        if ( mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_EMAIL_INVALID )
        {
            return;
        }

        // Fill in the error lable and build the constraint frames for this view
        mCalloutError.setText( getString( R.string.email_invalid_choose_valid ) );
        mCalloutError.setTextAlignment( View.TEXT_ALIGNMENT_TEXT_END );
        mCalloutError.setNotchPosition( 11 );

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)mEmailTextView.getLayoutParams();
        // The notch is aimed 4 scaled units to the right of the address text's left margin and 20
        // scaled units below its top margin.
        mCalloutError.pointNotchTo( params.leftMargin + (int) Device.scaledDimension( 4 ), params.topMargin + (int)Device.scaledDimension( 20 ) );
        mCalloutError.setCalloutTag( ERROR_EMAIL_INVALID );

        // Now show the callout and constrain it
        mCalloutError.constrainView( mEmailTextView, ConstraintSet.START, mEmailView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.START, null, ConstraintSet.BOTTOM );
        mCalloutError.show( mEmailView.getConstraintLayout() );
    }

    /**
     * Same pattern as the email error, but anchored to the date spinner. The notch sits 55 scaled
     * units in from the spinner's left margin.
     */
    private void showNoDateError()
    {
        if ( mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_NO_DATE )
        {
            return;
        }

        // Fill in the error lable and build the constraint frames for this view
        mCalloutError.setText( getString( R.string.date_required_choose_date ) );
        mCalloutError.setTextAlignment( View.TEXT_ALIGNMENT_TEXT_END );
        mCalloutError.setNotchPosition( 11 );

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)mDateView.getSpinner().getLayoutParams();
        mCalloutError.pointNotchTo( params.leftMargin + (int)Device.scaledDimension( 55 ), params.topMargin + (int)Device.scaledDimension( 20 ) );
        mCalloutError.setCalloutTag( ERROR_NO_DATE );

        // Now show the callout and constrain it
        mCalloutError.constrainView( mDateView.getSpinner(), ConstraintSet.START, mDateView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.START, null, ConstraintSet.BOTTOM );
        mCalloutError.show( mDateView.getConstraintLayout() );
    }

    /**
     * Focuses the message field and shows the keyboard before the early-return check, so a repeat
     * submit still brings the keyboard back even when the callout is already up.
     */
    private void showMessageBlankError()
    {
        BaseEditText editText = mMessageView.getEditText();
        if ( editText.hasFocus() == false )
        {
            mMessageView.focusOnEditText();
        }

        if ( mCalloutError.isVisible() && mCalloutError.getCalloutTag() == ERROR_MESSAGE_BLANK )
        {
            return;
        }

        // Fill in the error label and build the constraint frames for this view
        mCalloutError.setText( getString( R.string.message_required_enter_message ) );
        mCalloutError.setTextAlignment( View.TEXT_ALIGNMENT_TEXT_START );
        mCalloutError.setNotchPosition( 10 );

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)editText.getLayoutParams();
        // The edit text's padding is added to its margins so the notch points at the text area
        // inside the field rather than at its outer edge.
        mCalloutError.pointNotchTo( params.leftMargin + editText.getPaddingLeft() + (int)Device.scaledDimension( 10 ), params.topMargin + editText.getPaddingTop() + (int)Device.scaledDimension( 10 ) );
        mCalloutError.setCalloutTag( ERROR_MESSAGE_BLANK );

        // Now show the callout and constrain it
        ConstraintLayout constraintLayout = mMessageView.getConstraintLayout();
        // Unlike the other two errors, this one is anchored to the row's whole ConstraintLayout
        // instead of to the field.
        mCalloutError.constrainView( constraintLayout, ConstraintSet.START, constraintLayout, ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM );
        mCalloutError.show( mMessageView.getConstraintLayout() );
    }

    /**
     * True only for rows that are fully on screen. When no row is fully visible, both find methods
     * return RecyclerView.NO_POSITION, which is -1, so every index 0 or above fails. For example,
     * with rows 1 to 4 fully visible, index 0 gives false.
     */
    private boolean positionCompletelyVisible( int index )
    {
        LinearLayoutManager layoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
        return layoutManager != null && index >= layoutManager.findFirstCompletelyVisibleItemPosition() && index <= layoutManager.findLastCompletelyVisibleItemPosition();
    }

    /**
     * Linear search of the row list. When the row is absent it returns 0, the first row, rather
     * than -1.
     */
    private int positionForListItem( int listItem )
    {
        // Find and return the position of a list item
        for ( int i = 0; i < mListItems.size(); i++ )
        {
            // The Integer taken from the list is unboxed, so this compares numeric values and not
            // object identity.
            if ( mListItems.get( i ) == listItem )
            {
                return i;
            }
        }

        return 0;
    }

    @Override
    public String getTAG()
    {
        return TAG;
    }

    @Override
    public int getFragmentContainerType()
    {
        return FRAGMENT_CONTAINER_TYPE;
    }

    /**
     * Immutable pairing of a date with its display text. Trip post dates pass the same text as
     * both the long and the short form; volunteer dates get a short numeric form as well.
     */
    private static class ValidDate
    {
        private final Date mDate;
        private final String mText, mTextShort;

        public ValidDate( Date date, String text, String textShort )
        {
            mDate = date;
            mText = text;
            mTextShort = textShort;
        }

        public Date getDate()
        {
            return mDate;
        }

        public String getText()
        {
            return mText;
        }

        public String getTextShort()
        {
            return mTextShort;
        }
    }

    /**
     * Base for every row. It inflates the layout without attaching it, since RecyclerView attaches
     * rows itself, and registers an empty click handler on the row. Subclasses then mark the row
     * not clickable and wire only their own inner views.
     */
    private abstract static class ContactHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private ContactHolder( LayoutInflater inflater, ViewGroup parent, int layoutID )
        {
            super( inflater.inflate( layoutID, parent, false ) );

            itemView.setOnClickListener( this );
        }

        /**
         * Private, so each subclass's private bind is a separate method and not an override. The
         * ones shown here call this one explicitly, and the only thing bound is the row id, stored
         * as the tag.
         */
        private void bind( int listItem )
        {
            itemView.setTag( listItem );
        }

        @Override
        public void onClick( View view )
        {
            // We will only listen for clicks on our sub item views
        }
    }

    /**
     * The email row. It is only set up when constructed with LIST_ITEM_EMAIL, and it publishes its
     * address text into the fragment's mEmailTextView so updateEmailAddress and the email callout
     * can reach it.
     */
    private class TitleTextImageViewHolder extends ContactHolder
    {
        private final ConstraintLayout mConstraintLayout;

        ConstraintLayout getConstraintLayout()
        {
            return mConstraintLayout;
        }

        private TitleTextImageViewHolder( LayoutInflater inflater, ViewGroup parent, int rowType )
        {
            super( inflater, parent, R.layout.list_row_address_button_information );
            mConstraintLayout = itemView.findViewById( R.id.constraint_layout );
            itemView.setClickable( false );

            if ( rowType == LIST_ITEM_EMAIL )
            {
                TextView titleTextView = itemView.findViewById( R.id.label_textView );
                configureTitle( titleTextView );
                titleTextView.setClickable( false );
                titleTextView.setText( Format.label( getString( R.string.title_send_from_email ) ) );

                // Assigned before updateEmailAddress runs below, so the row shows the current
                // choice as soon as it is created.
                mEmailTextView = itemView.findViewById( R.id.button_textView );
                if ( getActivity() != null )
                {
                    mEmailTextView.setTextColor( getActivity().getColor( R.color.purple ) );
                }
                mEmailTextView.setClickable( true );
                mEmailTextView.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View view )
                    {
                        showEmailChoicesDialog();
                    }
                } );
                updateEmailAddress();

                // Add the info icon
                ImageView infoImageView = itemView.findViewById( R.id.information_imageView );
                infoImageView.setClickable( true );
                infoImageView.setColorFilter( ResourcesCompat.getColor( getResources(), R.color.darkAccent, null ), PorterDuff.Mode.SRC_IN );
                infoImageView.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        showEmailExplanationDialog();
                    }
                } );
            }
        }

        private void bind( int tag )
        {
            super.bind( tag );
        }
    }

    /**
     * The date row, which exposes its spinner and layout so showNoDateError can anchor its callout
     * to them.
     */
    private class TitleSpinnerImageViewHolder extends ContactHolder
    {
        private final ConstraintLayout mConstraintLayout;
        private final BaseSpinner mSpinner;

        public BaseSpinner getSpinner()
        {
            return mSpinner;
        }

        public ConstraintLayout getConstraintLayout()
        {
            return mConstraintLayout;
        }

        private TitleSpinnerImageViewHolder( LayoutInflater inflater, ViewGroup parent )
        {
            super( inflater, parent, R.layout.list_row_title_spinner_information );
            mConstraintLayout = itemView.findViewById( R.id.constraint_layout );
            TextView titleTextView = itemView.findViewById( R.id.title_textView );
            mSpinner = itemView.findViewById( R.id.spinner );
            ImageView infoImageView = itemView.findViewById( R.id.information_imageView );

            configureTitle( titleTextView );

            infoImageView.setColorFilter( ResourcesCompat.getColor( getResources(), R.color.darkAccent, null ), PorterDuff.Mode.SRC_IN );

            itemView.setClickable( false );
            titleTextView.setClickable( false );
            mSpinner.setClickable( true );
            infoImageView.setClickable( true );

            // Set up all the click listeners so that we can hide the callout and show select the date
            mSpinner.setOnTouchListener( new View.OnTouchListener()
            {
                @Override
                public boolean onTouch( View v, MotionEvent motionEvent )
                {
                    // Returning false lets the spinner still handle the touch itself; the handler
                    // only hides any visible callout along the way.
                    mSpinner.performClick();
                    mCalloutError.hide();
                    return false;
                }
            } );

            // Set up the title text
            titleTextView.setText( Format.label( getString( R.string.title_date ) ) );

            // Set up the spinner for selecting from a list or even "No Date Yet" if desired
            mSpinner.setAdapter( new ValidDatesSpinnerAdapter() );
            // Maps spinner positions onto mValidDates. While nothing is selected, position 0 is
            // the placeholder row, so position i means date i-1. After the first pick the adapter
            // drops the placeholder, so the selection is moved back one to keep the same date
            // highlighted. For example, with three dates, picking position 2 stores date 1, moves
            // the selection to 1, and the count drops to 3. Later picks map position i straight to
            // date i.
            mSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected( AdapterView<?> adapterView, View view, int i, long l )
                {
                    // Choose the specific validDate based on the position
                    if ( mSpinner.userMadeSelection() )
                    {
                        if ( mSelectedValidDate == null )
                        {
                            // Get the proper valid day. Remember, the first row is "No Date Yet" so we have to subtract 1
                            if ( i > 0 && i - 1 < mValidDates.size() )
                            {
                                mSelectedValidDate = mValidDates.get( i - 1 );
                                mSpinner.setSelection( i - 1 );
                                ( (ValidDatesSpinnerAdapter)mSpinner.getAdapter() ).notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            if ( i < mValidDates.size() )
                            {
                                mSelectedValidDate = mValidDates.get( i );
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected( AdapterView<?> adapterView )
                {
                }
            } );

            // Add the info icon
            infoImageView.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    showDateTimeExplanationDialog();
                }
            } );
        }

        private void bind( int tag )
        {
            super.bind( tag );
        }
    }

    /**
     * Spinner adapter whose rows depend on mSelectedValidDate, so notifyDataSetChanged must be
     * called when that field first gets a value.
     */
    private class ValidDatesSpinnerAdapter extends BaseSpinnerAdapter
    {
        private ValidDatesSpinnerAdapter()
        {
            super( getActivity(), getString( R.string.Choose ), 0 );
        }

        @Override
        public int getCount()
        {
            if ( mSelectedValidDate == null )
            {
                return mValidDates.size() + 1; // +1 for the "No Date Yet" row at the top of the list
            }
            else
            {
                return mValidDates.size();
            }
        }

        @Override
        public Object getItem( int i )
        {
            // Returns display strings: the "No Date Yet" text at 0 while nothing is picked,
            // otherwise the long text of the matching date, and null for any out-of-range
            // position.
            if ( mSelectedValidDate == null )
            {
                if ( i == 0 )
                {
                    return getString( R.string.no_date_yet );
                }
                else if ( i - 1 < mValidDates.size() )
                {
                    // The first row is "No Date Yet" so subtract 1 to get the date index
                    return mValidDates.get( i - 1 ).getText();
                }
            }
            else if ( i < mValidDates.size() )
            {
                return mValidDates.get( i ).getText();
            }

            return null;
        }
    }

    /**
     * Message field row. When constructed with LIST_ITEM_MESSAGE, every edit is copied into
     * mMessage, which is the value checkToSubmit checks and sends.
     */
    private class TextAreaViewHolder extends ContactHolder
    {
        private final ConstraintLayout mConstraintLayout;
        private final BaseEditText mEditText;
        /**
         * When set, the next text change leaves the callout visible and clears the flag; otherwise
         * any edit hides the callout.
         */
        private boolean mForceChangeText;

        BaseEditText getEditText()
        {
            return mEditText;
        }

        ConstraintLayout getConstraintLayout()
        {
            return mConstraintLayout;
        }

        private TextAreaViewHolder( LayoutInflater inflater, ViewGroup parent, int rowType )
        {
            super( inflater, parent, R.layout.list_row_text_area );
            mConstraintLayout = itemView.findViewById( R.id.constraint_layout );
            mEditText = itemView.findViewById( R.id.edit_text );
            itemView.setClickable( false );
            mEditText.setClickable( true );

            // Hide the callout when the edit text is touched
            mEditText.setOnTouchListener( new View.OnTouchListener()
            {
                @Override
                public boolean onTouch( View v, MotionEvent motionEvent )
                {
                    mEditText.performClick();
                    mCalloutError.hide();
                    return false;
                }
            } );

            // Set up the edit text for message field
            if ( rowType == LIST_ITEM_MESSAGE )
            {
                // Multi-line text with sentence capitalization
                mEditText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );
                mEditText.setMaxLength( 253 );
                mEditText.addTextChangedListener( new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged( CharSequence charSequence, int i, int i1, int i2 )
                    {
                        // Do Nothing
                    }

                    @Override
                    public void onTextChanged( CharSequence charSequence, int i, int i1, int i2 )
                    {
                        // Do Nothing
                    }

                    @Override
                    public void afterTextChanged( Editable editable )
                    {
                        // Set the message value when the field is changed only
                        mMessage = editable.toString();

                        if ( mForceChangeText == false )
                        {
                            mCalloutError.hide();
                        }
                        else
                        {
                            mForceChangeText = false;
                        }
                    }
                } );
            }

        }

        private void bind( int tag )
        {
            super.bind( tag );
        }

        /**
         * Requests focus and shows the keyboard only when the field is not already focused, so
         * repeat calls do nothing.
         */
        void focusOnEditText()
        {
            if ( mEditText.hasFocus() == false )
            {
                mEditText.requestFocus();
                showKeyboard();
            }
        }
    }

    /**
     * Plain section heading. The message header row sets its text from a resource; other row ids
     * leave the text as set by the switch, or the layout default.
     */
    private class HeaderViewHolder extends ContactHolder
    {
        private HeaderViewHolder( LayoutInflater inflater, ViewGroup parent, int rowType )
        {
            super( inflater, parent, R.layout.list_row_title );
            TextView titleTextView = itemView.findViewById( R.id.header_textView );
            itemView.setClickable( false );
            titleTextView.setClickable( false );

            switch ( rowType )
            {
                case LIST_ITEM_HEADER_MESSAGE:
                {
                    titleTextView.setText( getString( R.string.contact_member_message_header ) );
                } break;

                case LIST_ITEM_HEADER_SEND:
                {
                    titleTextView.setText( "" );
                } break;
            }
        }

        private void bind( int tag )
        {
            super.bind( tag );
        }
    }

    /**
     * Builds the explanation shown above the Send button once, when the holder is created, so it
     * reflects the state at that moment. It joins paragraphs with blank lines and turns the phone
     * number and the profile prompt into tappable links.
     */
    private class HeaderTextViewHolder extends ContactHolder
    {
        private HeaderTextViewHolder( LayoutInflater inflater, ViewGroup parent )
        {
            super( inflater, parent, R.layout.list_row_title_small_text_button );
            TextView dateTextView = itemView.findViewById( R.id.header_textView );
            dateTextView.setTypeface( null, Typeface.ITALIC );
            itemView.setClickable( false );
            dateTextView.setClickable( false );

            // Build the explanation text shown above the send button
            if ( mMember != null )
            {
                String phoneNumber = null;
                boolean accountSetup = User.get( getActivity() ).isAccountSetup();
                String headerText = "";

                // See if we should add the empty profile requirement
                String profileText = null;
                // The profile prompt is placed inside a longer sentence, and is found again with
                // indexOf further down so only that part becomes a link.
                if ( accountSetup == false )
                {
                    profileText = getString( R.string.member_account_not_setup_finish_profile );
                    headerText += ( getString( R.string.member_account_not_setup_for_item, profileText ) + "\n\n" );
                }

                // For trip types 2 and 3, a member with a volunteer profile gets added text only
                // when more than one date is offered.
                if ( mMember.getVolunteerProfile() != null && ( mTripType == 3 || mTripType == 2 ) )
                {
                    // We have an organization listing and we are trying to communicate our trip to it.
                    if ( mValidDates.size() > 1 )
                    {
                        headerText += getString( R.string.organization_one_time_no_date_selected );
                    }
                }
                else if ( mMember.getTripPost() != null && ( mTripType == 3 || mTripType == 2 ) )
                {
                    // We have an event listing and we are trying to communicate our trip to it.
                    if ( mValidDates.size() > 1 )
                    {
                        // With carpool matching, the text depends on the trip post flags: drive
                        // and ride, drive only, or ride only each pick a different string, and
                        // neither adds nothing.
                        if ( mCarpoolMatch )
                        {
                            // The user can drive or ride or both, figure out to give proper text
                            if ( mMember.getTripPost().isCarpoolDrive() )
                            {
                                if ( mMember.getTripPost().isCarpoolRide() )
                                {
                                    headerText += getString( R.string.find_ride_desc_ride_or_driver );
                                }
                                else
                                {
                                    headerText += getString( R.string.find_ride_desc_ride_driver_not_rider );
                                }
                            }
                            else if ( mMember.getTripPost().isCarpoolRide() )
                            {
                                headerText += getString( R.string.find_ride_desc_still_need_ride );
                            }
                        }
                        else
                        {
                            headerText += getString( R.string.find_ride_desc_no_date_selected );
                        }
                    }
                }
                else
                {
                    // For other members, the text follows the carpooling role value: 1 and 3 each
                    // split on the vehicle flag, 2 has a single string, and any other value adds
                    // nothing.
                    if ( mCarpoolMatch && ( mTripType == 1 || mTripType == 3 || mTripType == 2 ) )
                    {
                        // let the member know what we are here for
                        if ( mMember.getTravelCriteria().isRideshare() )
                        {
                            if ( mMember.getTravelCriteria().getCarpoolingRole() == 1 )
                            {
                                if ( mMember.getTravelCriteria().isCarpoolingVehicle() )
                                {
                                    headerText += getString( R.string.find_ride_desc_need_rider );
                                }
                                else
                                {
                                    headerText += getString( R.string.find_ride_desc_need_rider_with_vehicle );
                                }
                            }
                            else if ( mMember.getTravelCriteria().getCarpoolingRole() == 3 )
                            {
                                if ( mMember.getTravelCriteria().isCarpoolingVehicle() )
                                {
                                    headerText += getString( R.string.find_ride_desc_need_driver_with_vehicle );
                                }
                                else
                                {
                                    headerText += getString( R.string.find_ride_desc_need_driver );
                                }
                            }
                            else if ( mMember.getTravelCriteria().getCarpoolingRole() == 2 )
                            {
                                headerText += getString( R.string.find_ride_desc_willing_to_drive_and_ride );
                            }
                        }
                    }

                    // Commuter text is added for trip types 2 and 3, with a blank line in front
                    // only when earlier text exists.
                    if ( mTripType == 3 || mTripType == 2 )
                    {
                        // This is a commuter and we are here to communicate for a double match routine so show details
                        if ( headerText.isEmpty() == false )
                        {
                            headerText += "\n\n";
                        }

                        headerText += getString( R.string.find_ride_description_commuter_match_no_trip_post );
                    }
                }

                // Add the member's phone number if they have one
                if ( mPhone )
                {
                    if ( headerText.isEmpty() == false )
                    {
                        headerText += "\n\n";
                    }

                    phoneNumber = Format.get().phoneNumber( mMember.getPhone() );
                    if ( mPhoneOnly )
                    {
                        // The member only wants us to call them for scheduling
                        headerText += getString( R.string.contact_method_text_call_only, phoneNumber );
                    }
                    else
                    {
                        // The member would like us to call them
                        headerText += getString( R.string.contact_method_text_optional_include_phone, phoneNumber );
                    }
                }

                // Set up text displayed
                SpannableString spannableString = new SpannableString( headerText );

                if ( phoneNumber != null )
                {
                    // Make the phone number a link to dial it
                    final int startIndex = headerText.indexOf( phoneNumber );
                    if ( startIndex >= 0 )
                    {
                        final int endIndex = startIndex + phoneNumber.length();
                        // The dial target is the formatted number passed through numbersFromString
                        // and then URI-encoded, so it differs from the text shown to the user.
                        spannableString.setSpan( callMemberClickableSpan( Uri.encode( Format.get().numbersFromString( phoneNumber ) ) ), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                    }
                }

                if ( profileText != null )
                {
                    // Make the profile text a link to the profile
                    final int startIndex = headerText.indexOf( profileText );
                    if ( startIndex >= 0 )
                    {
                        final int endIndex = startIndex + profileText.length();
                        spannableString.setSpan( gotoProfileClickableSpan(), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                    }
                }

                // LinkMovementMethod is what lets the clickable spans receive taps; without it the
                // links would only look like links.
                dateTextView.setMovementMethod( LinkMovementMethod.getInstance() );
                dateTextView.setText( spannableString );
            }
        }

        private void bind( int tag )
        {
            super.bind( tag );
        }
    }

    /**
     * Send button row. Only LIST_ITEM_SEND wires it, and it runs the same checkToSubmit as the
     * menu item.
     */
    private class ButtonViewHolder extends ContactHolder
    {
        private ButtonViewHolder( LayoutInflater inflater, ViewGroup parent, int rowType )
        {
            super( inflater, parent, R.layout.list_row_button );

            Button button = itemView.findViewById( R.id.button );
            itemView.setClickable( false );
            button.setClickable( true );

            if ( rowType == LIST_ITEM_SEND )
            {
                button.setText( getString( R.string.Send ) );

                if ( getActivity() != null )
                {
                    button.setBackgroundColor( getActivity().getColor( R.color.bright_blue ) );
                }

                button.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View view )
                    {
                        checkToSubmit();
                    }
                } );
            }
        }

        private void bind( int tag )
        {
            super.bind( tag );
        }
    }

    /**
     * Trailing empty row that is always last in the list.
     */
    private class FooterViewHolder extends ContactHolder
    {
        private FooterViewHolder( LayoutInflater inflater, ViewGroup parent )
        {
            super( inflater, parent, R.layout.list_row_footer );
            itemView.setClickable( false );
        }

        private void bind( int tag )
        {
            super.bind( tag );
        }
    }

    /**
     * Adapter over the fragment's shared row list. Because each row id appears at most once in
     * that list, onCreateViewHolder can safely return one cached holder per view type.
     */
    private class ContactAdapter extends RecyclerView.Adapter<ContactHolder>
    {
        List<Integer> mListItems;

        private ContactAdapter( List<Integer> listItems )
        {
            // The reference is stored, not copied, so refilling the fragment's list changes what
            // this adapter reads.
            mListItems = listItems;
        }

        @NonNull
        @Override
        public ContactHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType )
        {
            LayoutInflater inflater = LayoutInflater.from( getActivity() );

            switch ( viewType )
            {
                // Unknown view types fall through to the footer case, which shares its code with
                // the default.
                default:
                case RECYCLER_VIEW_TYPE_FOOTER:
                {
                    if ( mFooterView == null )
                    {
                        mFooterView = new FooterViewHolder( inflater, parent );
                    }

                    return mFooterView;
                }

                case RECYCLER_VIEW_TYPE_EMAIL:
                {
                    if ( mEmailView == null )
                    {
                        mEmailView = new TitleTextImageViewHolder( inflater, parent, LIST_ITEM_EMAIL );
                    }

                    return mEmailView;
                }

                case RECYCLER_VIEW_TYPE_DATE:
                {
                    if ( mDateView == null )
                    {
                        mDateView = new TitleSpinnerImageViewHolder( inflater, parent );
                    }

                    return mDateView;
                }

                case RECYCLER_VIEW_TYPE_MESSAGE:
                {
                    if ( mMessageView == null )
                    {
                        mMessageView = new TextAreaViewHolder( inflater, parent, LIST_ITEM_MESSAGE );
                        // A Handler built without a Looper uses the current thread's looper, which
                        // is the main thread here. After 300 ms the message field is focused and
                        // the keyboard shown; the null check skips this if the view was destroyed
                        // in the meantime.
                        final Handler handler = new Handler();
                        handler.postDelayed( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if ( mMessageView != null )
                                {
                                    mMessageView.getEditText().requestFocus();
                                    showKeyboard();
                                }
                            }
                        }, 300 );
                    }

                    return mMessageView;
                }

                case RECYCLER_VIEW_TYPE_HEADER_MESSAGE:
                {
                    if ( mHeaderMessageView == null )
                    {
                        mHeaderMessageView = new HeaderViewHolder( inflater, parent, LIST_ITEM_HEADER_MESSAGE );
                    }

                    return mHeaderMessageView;
                }

                case RECYCLER_VIEW_TYPE_HEADER_SEND:
                {
                    if ( mHeaderSendView == null )
                    {
                        mHeaderSendView = new HeaderTextViewHolder( inflater, parent );
                    }

                    return mHeaderSendView;
                }

                case RECYCLER_VIEW_TYPE_SEND:
                {
                    if ( mSendView == null )
                    {
                        mSendView = new ButtonViewHolder( inflater, parent, LIST_ITEM_SEND );
                    }

                    return mSendView;
                }
            }
        }

        @Override
        public void onBindViewHolder( @NonNull ContactHolder holder, int position )
        {
            // Binds through the cached holder fields rather than the holder parameter. They are
            // the same objects, because onCreateViewHolder only ever returns those cached holders.
            int listItem = mListItems.get( position );

            switch ( listItem )
            {
                case LIST_ITEM_EMAIL:
                {
                    mEmailView.bind( listItem );
                } break;

                case LIST_ITEM_DATE:
                {
                    mDateView.bind( listItem );
                } break;

                case LIST_ITEM_HEADER_MESSAGE:
                {
                    mHeaderMessageView.bind( listItem );
                } break;

                case LIST_ITEM_MESSAGE:
                {
                    mMessageView.bind( listItem );
                } break;

                case LIST_ITEM_HEADER_SEND:
                {
                    mHeaderSendView.bind( listItem );
                } break;

                case LIST_ITEM_SEND:
                {
                    mSendView.bind( listItem );
                } break;

                case LIST_ITEM_FOOTER:
                {
                    mFooterView.bind( listItem );
                } break;
            }
        }

        @Override
        public int getItemCount()
        {
            return mListItems.size();
        }

        @Override
        public int getItemViewType( int position )
        {
            // Unknown row ids are shown as the footer, matching the fallback in
            // onCreateViewHolder.
            int listItem = mListItems.get( position );
            switch ( listItem )
            {
                default:
                case LIST_ITEM_FOOTER:
                {
                    return RECYCLER_VIEW_TYPE_FOOTER;
                }

                case LIST_ITEM_EMAIL:
                {
                    return RECYCLER_VIEW_TYPE_EMAIL;
                }

                case LIST_ITEM_DATE:
                {
                    return RECYCLER_VIEW_TYPE_DATE;
                }

                case LIST_ITEM_HEADER_MESSAGE:
                {
                    return RECYCLER_VIEW_TYPE_HEADER_MESSAGE;
                }

                case LIST_ITEM_MESSAGE:
                {
                    return RECYCLER_VIEW_TYPE_MESSAGE;
                }

                case LIST_ITEM_HEADER_SEND:
                {
                    return RECYCLER_VIEW_TYPE_HEADER_SEND;
                }

                case LIST_ITEM_SEND:
                {
                    return RECYCLER_VIEW_TYPE_SEND;
                }
            }
        }

        /**
         * Replaces the list reference without notifying the adapter, so the caller has to notify
         * it for the change to appear.
         */
        public void setListItems( List<Integer> listItems )
        {
            mListItems = listItems;
        }
    }
}
