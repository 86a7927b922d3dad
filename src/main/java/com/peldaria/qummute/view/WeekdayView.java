package com.peldaria.qummute.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.CalendarDay;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.TripListing;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WeekdayView extends ConstraintLayout {

    public interface WeekdayViewListener {
        public void selectedTrip(TripListing trip);
        public void selectedHoliday(CalendarDay holiday);
        public void selectedDayOff(CalendarDay dayOff);
        public void selectedDay(int dayOfWeek, CalendarDay day);
    }

    // Context
    private Context mContext;

    // Screen size
    private boolean mLargeScreen;

    // Paths
    private Path mPath;
    private Path mSundayFillPath;
    private Path mSaturdayFillPath;
    private Path mTodayFillPath;

    // Touch
    private float mTouchX;
    private WeekdayViewListener mListener;

    // View list
    private List<TextView> mDateTextViews;
    private List<ImageView> mHolidayDayOffImageViews;
    private List<ImageView> mModeIconImageViews;
    private List<TextView> mModeTitleTextViews;
    private List<ConstraintLayout> mTripLayouts;

    // Guidelines
    private List<Float> mGuidelinePercentages;
    /**
     * Pixel X of each column's right edge, filled in onDraw; it is empty until the first draw.
     */
    private List<Integer> mGuidelineValues;

    // Data
    private List<CalendarDay> mCalendarDays;
    private Picasso mPicasso;
    private static Picasso sPicasso;

    // Colors
    private Paint mStrokePaint;
    private Paint mFillPaintWeekend;
    private Paint mFillPaintToday;

    // Others
    private int mToday;
    /**
     * The value is in pixels after scaling.
     */
    private int mIconWidthHeight;
    private int mDefaultMargin;

    public WeekdayView(Context context) {
        super(context);

        // In edit mode init is skipped, so the lists, paints and listeners stay unset.
        if (!isInEditMode()) {
            init(context);
        }
    }

    public WeekdayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            init(context);
        }
    }

    public WeekdayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        // Set will not draw
        setWillNotDraw(false);

        // Set the context
        mContext = context;

        // Set large screen
        mLargeScreen = (Device.deviceWidth() > 500);

        // Set the paths
        mPath = new Path();
        mSundayFillPath = new Path();
        mSaturdayFillPath = new Path();
        mTodayFillPath = new Path();

        // Initialize the calendar view lists
        mDateTextViews = new ArrayList<TextView>();
        mHolidayDayOffImageViews = new ArrayList<ImageView>();
        mModeIconImageViews = new ArrayList<ImageView>();
        mModeTitleTextViews = new ArrayList<TextView>();
        mTripLayouts = new ArrayList<ConstraintLayout>();

        // Initialize the guideline lists
        mGuidelinePercentages = new ArrayList<Float>();
        mGuidelineValues = new ArrayList<Integer>();

        // Initialize the data lists
        mCalendarDays = new ArrayList<CalendarDay>();

        // Set the icon width 20dp in pixels
        mIconWidthHeight = (int)Device.scaledDimension(20);

        // Set the default margin eight dp in pixels
        mDefaultMargin = (int)Device.scaledDimension(8);

        // Create the stroke paint
        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mStrokePaint.setColor(mContext.getColor(R.color.colorButton));
        mStrokePaint.setStrokeWidth(Device.scaledDimension(1));
        mStrokePaint.setAntiAlias(false);

        // Create the weekend fill paint
        mFillPaintWeekend = new Paint();
        mFillPaintWeekend.setStyle(Paint.Style.FILL);
        mFillPaintWeekend.setColor(mContext.getColor(R.color.colorBackground));

        // Create the today fill paint
        mFillPaintToday = new Paint();
        mFillPaintToday.setStyle(Paint.Style.FILL);
        mFillPaintToday.setColor(mContext.getColor(R.color.colorWhite));

        // Unknown day
        mToday = -1;

        // Create the touch listener
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The X is stored here because the click listener receives no coordinates;
                // returning false lets the same gesture go on to trigger the click listener below.
                mTouchX = event.getX();

                // Don't consume the event so the click still fires
                return false;
            }
        });

        // Create the click listener
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // mGuidelineValues is filled only in onDraw, so a click before the first draw
                // finds an empty list and selects nothing. The first column whose right edge lies
                // beyond the recorded touch X is chosen, and its index (0 for Sunday through 6 for
                // Saturday) is passed as dayOfWeek. A touch at exactly the full width matches no
                // column because the comparison is strict.
                if (mListener != null && mGuidelineValues != null && mCalendarDays != null) {
                    for (int index = 0; index < mGuidelineValues.size(); index++) {
                        if (mTouchX < mGuidelineValues.get(index) && index < mCalendarDays.size()) {
                            final CalendarDay calendarDay = mCalendarDays.get(index);

                            // Selected the calendar day
                            mListener.selectedDay(index, calendarDay);
                            break;
                        }
                    }
                }
            }
        });

        // Create the Picasso instance once and share it across views
        if (sPicasso == null) {
            sPicasso = new Picasso.Builder(mContext.getApplicationContext()).build();
        }
        mPicasso = sPicasso;
    }

    /**
     * Reassigning the layout params is what makes the guideline pick up the new percent.
     */
    private void setGuidelinePercent(Guideline guideline, float percent) {
        final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) guideline.getLayoutParams();

        layoutParams.guidePercent = percent;

        // Update the guideline
        guideline.setLayoutParams(layoutParams);
    }

    private ImageView modeImageView() {
        // Create the image view
        final ImageView imageView = new ImageView(mContext);

        // Set the start padding on large screens and the default margin at the bottom
        imageView.setPadding((mLargeScreen ? mDefaultMargin : 0), 0, 0, mDefaultMargin);

        // Set the identifier
        imageView.setId(View.generateViewId());

        // Create the layout parameters
        final ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, mIconWidthHeight + mDefaultMargin);

        // Set the layout parameters
        imageView.setLayoutParams(layoutParams);

        // Set the on click listener
        imageView.setOnClickListener(mTripOnClickListener);

        // Return the image view
        return imageView;
    }

    private TextView modeTextView() {
        // Create the text view
        final TextView textView = new TextView(mContext);

        // Set half the default margin at the start and the default margin at the end and bottom
        textView.setPadding((mDefaultMargin / 2), 0, mDefaultMargin, mDefaultMargin);

        // Set the identifier
        textView.setId(View.generateViewId());

        // Create the layout parameters
        final ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, mIconWidthHeight + mDefaultMargin);

        // Set the layout parameters
        textView.setLayoutParams(layoutParams);

        // Set gravity
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // Set lines to one
        textView.setLines(1);

        // Set max lines to one
        textView.setMaxLines(1);

        // Set single line
        textView.setSingleLine();

        // Set text size to 11sp
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

        // Set text color
        textView.setTextColor(mContext.getColor(R.color.colorText));

        // Set the on click listener
        textView.setOnClickListener(mTripOnClickListener);

        // Return the text view
        return textView;
    }

    private final View.OnClickListener mTripOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener != null) {
                if (view.getTag() != null) {
                    // Only views tagged with a TripListing react. The same listener is shared by
                    // all pooled icon and title views.
                    if (view.getTag() instanceof TripListing) {
                        final TripListing tripListing = (TripListing) view.getTag();

                        // Selected trip
                        mListener.selectedTrip(tripListing);
                    }
                }
            }
        }
    };

    private final View.OnClickListener mHolidayDayOffOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener != null) {
                if (view.getTag() != null) {
                    if (view.getTag() instanceof CalendarDay) {
                        final CalendarDay calendarDay = (CalendarDay) view.getTag();

                        // A holiday takes precedence over a day off when both are set.
                        if (calendarDay.getHoliday() != null) {
                            // Selected a holiday
                            mListener.selectedHoliday(calendarDay);
                        } else if (calendarDay.getDayOff() != null) {
                            // Selected a day off
                            mListener.selectedDayOff(calendarDay);
                        }
                    }
                }
            }
        }
    };

    /**
     * Requires onFinishInflate to have filled the per-day view lists first, and calendarDays must
     * hold at most seven entries, Sunday first, because each index reads the date, holiday and
     * trip views of that column. The list itself is kept and later read by the click handler.
     */
    public void updateWeek(Date today, List<CalendarDay> calendarDays) {
        // Set calendar days
        mCalendarDays = calendarDays;

        // Unknown day
        mToday = -1;

        // Count the trips of the week
        int modesCount = 0;

        for (CalendarDay calendarDay : mCalendarDays) {
            if (calendarDay.getTrips() != null) {
                modesCount = modesCount + calendarDay.getTrips().size();
            }
        }

        // Trip views are pooled across calls and only ever grow. modeCount is a single running
        // index over the whole week, so every trip gets its own icon and title view. For example,
        // trips of 2, 0 and 3 on three days use pool entries 0-1 and 2-4.
        if (modesCount > mModeIconImageViews.size()) {
            // Create the needed icons
            for (int count = mModeIconImageViews.size(); count < modesCount; count++) {
                // Create the image view
                mModeIconImageViews.add(count, modeImageView());

                // Create the text view
                mModeTitleTextViews.add(count, modeTextView());
            }
        }

        // Update days, holidays, and modes
        int modeCount = 0;

        // Update the date texts and holiday icons
        for (int index = 0; index < mCalendarDays.size(); index++) {
            // Set the calendar day
            final CalendarDay calendarDay = mCalendarDays.get(index);

            // Find today
            if (Calendar.get().dateSameAsDate(today, calendarDay.getDate())) {
                mToday = index;
            }

            // Update the date text view
            mDateTextViews.get(index).setText(Format.get().dateDDMM(mCalendarDays.get(index).getDate()));

            // Holiday
            if (calendarDay.getHoliday() != null && calendarDay.getHoliday().isObserved()) {
                if (calendarDay.getHoliday().getIcon() != null) {
                    // Set the holiday icon
                    mHolidayDayOffImageViews.get(index).setImageDrawable(calendarDay.getHoliday().getIcon());
                } else {
                    // Clear the icon
                    mHolidayDayOffImageViews.get(index).setImageDrawable(null);

                    // Set the holiday icon
                    mPicasso.load(calendarDay.getHoliday().getIconUrl()).into(mHolidayDayOffImageViews.get(index), null);
                }

                // Set the content description
                mHolidayDayOffImageViews.get(index).setContentDescription(calendarDay.getHoliday().getName());

                // Show the holiday
                mHolidayDayOffImageViews.get(index).setVisibility(View.VISIBLE);

                // Set tag
                mHolidayDayOffImageViews.get(index).setTag(calendarDay);
            } else if (calendarDay.getDayOff() != null) {
                // Set the day off icon
                mHolidayDayOffImageViews.get(index).setImageDrawable(calendarDay.getDayOff().getIcon());

                // Set the content description
                mHolidayDayOffImageViews.get(index).setContentDescription(calendarDay.getDayOff().getName());

                // Show the day off
                mHolidayDayOffImageViews.get(index).setVisibility(View.VISIBLE);

                // Set tag
                mHolidayDayOffImageViews.get(index).setTag(calendarDay);
            } else if (mLargeScreen){
                // Hide the holiday (on large screens)
                mHolidayDayOffImageViews.get(index).setVisibility(View.INVISIBLE);
            } else {
                // Hide the holiday (on small screens)
                mHolidayDayOffImageViews.get(index).setVisibility(View.GONE);
            }

            // Update the modes
            final ConstraintLayout tripLayout = mTripLayouts.get(index);

            // Remove all views
            tripLayout.removeAllViews();

            // Reset the constraint set
            new ConstraintSet().applyTo(tripLayout);

            if (calendarDay.getTrips() != null) {
                // Start the constraints at the top
                int previousId = tripLayout.getId();

                // The first is constrained to the top of the layout
                int startingSide = ConstraintSet.TOP;

                for (TripListing tripListing : calendarDay.getTrips()) {
                    if (mLargeScreen) {
                        // View
                        final ImageView modeIcon = mModeIconImageViews.get(modeCount);

                        // Text View
                        final TextView modeTitle = mModeTitleTextViews.get(modeCount);

                        // Increment the mode count
                        modeCount++;

                        // Remove the icon if attached to a previous parent
                        if (modeIcon.getParent() != null) {
                            ((ViewGroup)(modeIcon.getParent())).removeView(modeIcon);
                        }

                        // Remove the text if attached to a previous parent
                        if (modeTitle.getParent() != null) {
                            ((ViewGroup)(modeTitle.getParent())).removeView(modeTitle);
                        }

                        // Set the icon image
                        modeIcon.setImageDrawable(tripListing.getIcon(mContext));

                        // Set the content description
                        modeIcon.setContentDescription(tripListing.getTypeDescription(mContext));

                        // Set the tag
                        modeIcon.setTag(tripListing);

                        // Get the day title
                        String dayTitle = mContext.getString(R.string.daily_summary_weekday);

                        // Modes not listed here keep the default weekday title.
                        switch (tripListing.getMode()) {
                            case 4:
                            case 5:
                            case 18:
                                // Bus
                                dayTitle = mContext.getString(R.string.daily_summary_bus);
                                break;
                            case 6:
                                // Walk
                                dayTitle = mContext.getString(R.string.daily_summary_walk);
                                break;
                            case 7:
                                dayTitle = mContext.getString(R.string.daily_summary_weekend);
                                break;
                            case 8:
                                // Ferry
                                dayTitle = mContext.getString(R.string.daily_summary_ferry);
                                break;
                            case 12:
                                // Light Rail
                                dayTitle = mContext.getString(R.string.daily_summary_light_rail);
                                break;
                            case 13:
                                dayTitle = mContext.getString(R.string.daily_summary_mode_13);
                                break;
                            case 14:
                                // Trolley
                                dayTitle = mContext.getString(R.string.daily_summary_trolley);
                                break;
                            case 15:
                                // Rail
                                dayTitle = mContext.getString(R.string.daily_summary_rail);
                                break;
                            case 16:
                                // Subway
                                dayTitle = mContext.getString(R.string.daily_summary_subway);
                                break;
                            case 17:
                                // Gondola
                                dayTitle = mContext.getString(R.string.daily_summary_gondola);
                                break;
                        }

                        // Set the day title
                        modeTitle.setText(dayTitle);

                        // Set the tag
                        modeTitle.setTag(tripListing);

                        // Add the child views to the layout
                        tripLayout.addView(modeIcon);
                        tripLayout.addView(modeTitle);

                        // Create the constraint set
                        final ConstraintSet constraintSet = new ConstraintSet();

                        // Clone the current constraints
                        constraintSet.clone(tripLayout);

                        // Start (Icon)
                        constraintSet.connect(modeIcon.getId(), ConstraintSet.START, tripLayout.getId(), ConstraintSet.START, 0);

                        // Top (Icon)
                        constraintSet.connect(modeIcon.getId(), ConstraintSet.TOP, previousId, startingSide, 0);

                        // Start (Text)
                        constraintSet.connect(modeTitle.getId(), ConstraintSet.START, modeIcon.getId(), ConstraintSet.END, 0);

                        // End (Text)
                        constraintSet.connect(modeTitle.getId(), ConstraintSet.END, tripLayout.getId(), ConstraintSet.END, 0);

                        // Top (Text)
                        constraintSet.connect(modeTitle.getId(), ConstraintSet.TOP, modeIcon.getId(), ConstraintSet.TOP, 0);

                        // Apply the constraint set
                        constraintSet.applyTo(tripLayout);

                        // Set the previous identifier
                        previousId = modeIcon.getId();
                    } else {
                        // Mode Icon
                        final ImageView modeIcon = mModeIconImageViews.get(modeCount);

                        // Increment the mode count
                        modeCount++;

                        // Remove the icon if attached to a previous parent
                        if (modeIcon.getParent() != null) {
                            ((ViewGroup)(modeIcon.getParent())).removeView(modeIcon);
                        }

                        // Set the icon image
                        modeIcon.setImageDrawable(tripListing.getIcon(mContext));

                        // Set the content description
                        modeIcon.setContentDescription(tripListing.getTypeDescription(mContext));

                        // Set the tag
                        modeIcon.setTag(tripListing);

                        // Add the child view to the layout
                        tripLayout.addView(modeIcon);

                        // Create the constraint set
                        final ConstraintSet constraintSet = new ConstraintSet();

                        // Clone the current constraints
                        constraintSet.clone(tripLayout);

                        // Start
                        constraintSet.connect(modeIcon.getId(), ConstraintSet.START, tripLayout.getId(), ConstraintSet.START, 0);

                        // End
                        constraintSet.connect(modeIcon.getId(), ConstraintSet.END, tripLayout.getId(), ConstraintSet.END, 0);

                        // Top
                        constraintSet.connect(modeIcon.getId(), ConstraintSet.TOP, previousId, startingSide, 0);

                        // Apply the constraint set
                        constraintSet.applyTo(tripLayout);

                        // Set the previous identifier
                        previousId = modeIcon.getId();
                    }

                    // Set the alpha
                    tripLayout.setAlpha(1);

                    // After the first top constrain to the previous bottom
                    startingSide = ConstraintSet.BOTTOM;
                }
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Multiples of 0.1428, close to one seventh, split the view into seven equal day columns.
        // The same percentages position the layout guidelines and the drawn lines, so touch
        // columns and visible columns agree.
        mGuidelinePercentages.add(0.1428f);
        mGuidelinePercentages.add(0.2856f);
        mGuidelinePercentages.add(0.4284f);
        mGuidelinePercentages.add(0.5712f);
        mGuidelinePercentages.add(0.7140f);
        mGuidelinePercentages.add(0.8568f);

        setGuidelinePercent((Guideline) findViewById(R.id.guidelineCalendarVertical1), mGuidelinePercentages.get(0));
        setGuidelinePercent((Guideline) findViewById(R.id.guidelineCalendarVertical2), mGuidelinePercentages.get(1));
        setGuidelinePercent((Guideline) findViewById(R.id.guidelineCalendarVertical3), mGuidelinePercentages.get(2));
        setGuidelinePercent((Guideline) findViewById(R.id.guidelineCalendarVertical4), mGuidelinePercentages.get(3));
        setGuidelinePercent((Guideline) findViewById(R.id.guidelineCalendarVertical5), mGuidelinePercentages.get(4));
        setGuidelinePercent((Guideline) findViewById(R.id.guidelineCalendarVertical6), mGuidelinePercentages.get(5));

        // Set the date texts list
        mDateTextViews.add((TextView) findViewById(R.id.daySundayDateText));
        mDateTextViews.add((TextView) findViewById(R.id.dayMondayDateText));
        mDateTextViews.add((TextView) findViewById(R.id.dayTuesdayDateText));
        mDateTextViews.add((TextView) findViewById(R.id.dayWednesdayDateText));
        mDateTextViews.add((TextView) findViewById(R.id.dayThursdayDateText));
        mDateTextViews.add((TextView) findViewById(R.id.dayFridayDateText));
        mDateTextViews.add((TextView) findViewById(R.id.daySaturdayDateText));

        // Set the holiday images list
        mHolidayDayOffImageViews.add((ImageView) findViewById(R.id.daySundayHolidayImage));
        mHolidayDayOffImageViews.add((ImageView) findViewById(R.id.dayMondayHolidayImage));
        mHolidayDayOffImageViews.add((ImageView) findViewById(R.id.dayTuesdayHolidayImage));
        mHolidayDayOffImageViews.add((ImageView) findViewById(R.id.dayWednesdayHolidayImage));
        mHolidayDayOffImageViews.add((ImageView) findViewById(R.id.dayThursdayHolidayImage));
        mHolidayDayOffImageViews.add((ImageView) findViewById(R.id.dayFridayHolidayImage));
        mHolidayDayOffImageViews.add((ImageView) findViewById(R.id.daySaturdayHolidayImage));

        // Set the trip layouts list
        mTripLayouts.add((ConstraintLayout) findViewById(R.id.daySundayTripLayout));
        mTripLayouts.add((ConstraintLayout) findViewById(R.id.dayMondayTripLayout));
        mTripLayouts.add((ConstraintLayout) findViewById(R.id.dayTuesdayTripLayout));
        mTripLayouts.add((ConstraintLayout) findViewById(R.id.dayWednesdayTripLayout));
        mTripLayouts.add((ConstraintLayout) findViewById(R.id.dayThursdayTripLayout));
        mTripLayouts.add((ConstraintLayout) findViewById(R.id.dayFridayTripLayout));
        mTripLayouts.add((ConstraintLayout) findViewById(R.id.daySaturdayTripLayout));

        // Set the on click listeners
        for (ImageView dayOffView : mHolidayDayOffImageViews) {
            dayOffView.setOnClickListener(mHolidayDayOffOnClickListener);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Clear the guideline values
        mGuidelineValues.clear();

        // Update the guideline values
        for (Float percent : mGuidelinePercentages) {
            mGuidelineValues.add(Math.round(getWidth() * percent));
        }

        // Add the last value
        mGuidelineValues.add(getWidth());

        // Clear the path
        mPath.reset();

        // Draw the horizontal line
        mPath.moveTo(0, getHeight() - mStrokePaint.getStrokeWidth());
        mPath.lineTo(getWidth(), getHeight() - mStrokePaint.getStrokeWidth());

        // Draw all the vertical lines
        mPath.moveTo(mGuidelineValues.get(0), 0);
        mPath.lineTo(mGuidelineValues.get(0), getHeight());
        mPath.moveTo(mGuidelineValues.get(1), 0);
        mPath.lineTo(mGuidelineValues.get(1), getHeight());
        mPath.moveTo(mGuidelineValues.get(2), 0);
        mPath.lineTo(mGuidelineValues.get(2), getHeight());
        mPath.moveTo(mGuidelineValues.get(3), 0);
        mPath.lineTo(mGuidelineValues.get(3), getHeight());
        mPath.moveTo(mGuidelineValues.get(4), 0);
        mPath.lineTo(mGuidelineValues.get(4), getHeight());
        mPath.moveTo(mGuidelineValues.get(5), 0);
        mPath.lineTo(mGuidelineValues.get(5), getHeight());

        // Clear sunday path
        mSundayFillPath.reset();

        mSundayFillPath.moveTo(0, 0);
        mSundayFillPath.lineTo(mGuidelineValues.get(0), 0);
        mSundayFillPath.lineTo(mGuidelineValues.get(0), getHeight());
        mSundayFillPath.lineTo(0, getHeight());
        mSundayFillPath.close();

        // Clear saturday path
        mSaturdayFillPath.reset();

        mSaturdayFillPath.moveTo(mGuidelineValues.get(5), 0);
        mSaturdayFillPath.lineTo(getWidth(), 0);
        mSaturdayFillPath.lineTo(getWidth(), getHeight());
        mSaturdayFillPath.lineTo(mGuidelineValues.get(5), getHeight());
        mSaturdayFillPath.close();

        // Today fill path
        if (mToday > -1) {
            float left = 0;
            float right = 0;

            // Determine the left and right values
            switch (mToday) {
                case 0:
                    // Sunday
                    left = 0;
                    right = mGuidelineValues.get(0);
                    break;
                case 1:
                    // Monday
                    left = mGuidelineValues.get(0);
                    right = mGuidelineValues.get(1);
                    break;
                case 2:
                    // Tuesday
                    left = mGuidelineValues.get(1);
                    right = mGuidelineValues.get(2);
                    break;
                case 3:
                    // Wednesday
                    left = mGuidelineValues.get(2);
                    right = mGuidelineValues.get(3);
                    break;
                case 4:
                    // Thursday
                    left = mGuidelineValues.get(3);
                    right = mGuidelineValues.get(4);
                    break;
                case 5:
                    // Friday
                    left = mGuidelineValues.get(4);
                    right = mGuidelineValues.get(5);
                    break;
                case 6:
                    // Saturday
                    left = mGuidelineValues.get(5);
                    right = getWidth();
                    break;
            }

            // Reset the today fill path
            mTodayFillPath.reset();

            mTodayFillPath.moveTo(left, 0);
            mTodayFillPath.lineTo(right, 0);
            mTodayFillPath.lineTo(right, getHeight());
            mTodayFillPath.lineTo(left, getHeight());
            mTodayFillPath.close();
        }

        // Draw the highlight path
        switch (mToday) {
            case 0:
                // Draw today fill paint
                canvas.drawPath(mTodayFillPath, mFillPaintToday);

                // Draw saturday fill paint
                canvas.drawPath(mSaturdayFillPath, mFillPaintWeekend);
                break;
            case 6:
                // Draw sunday fill paint
                canvas.drawPath(mSundayFillPath, mFillPaintWeekend);

                // Draw today fill paint
                canvas.drawPath(mTodayFillPath, mFillPaintToday);
                break;
            default:
                // Draw sunday fill paint
                canvas.drawPath(mSundayFillPath, mFillPaintWeekend);

                // Draw saturday fill paint
                canvas.drawPath(mSaturdayFillPath, mFillPaintWeekend);

                // Sunday (0) and Saturday (6) are handled by the cases above, so only weekdays are
                // drawn here.
                if (mToday > 0 && mToday < 6) {
                    // Draw today fill paint
                    canvas.drawPath(mTodayFillPath, mFillPaintToday);
                }
                break;
        }

        // Draw the day boundary path
        canvas.drawPath(mPath, mStrokePaint);
    }

    public WeekdayViewListener getListener() {
        return mListener;
    }

    public void setListener(WeekdayViewListener listener) {
        mListener = listener;
    }
}
