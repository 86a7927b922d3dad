package com.peldaria.qummute.controller;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.annotation.LayoutRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.LocateMe;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.view.BorderTextView;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordTripFragment extends BaseFragment {

    private Trip mTrip;
    private Date mToday;

    private Date mDate;

    private MapView mMapView;
    private Bundle mSavedInstanceState;

    private MapViewHolder mMapViewHolder;
    private CalloutView mCalloutError;

    private List<Polyline> mPolylines;

    private Date mSelectedDepartDate;
    private int mSelectedCompDay;
    private int mSelectedDaysHours;

    private TripProfile mTripProfile;

    private boolean mCanEdit;

    /**
     * Base holder for every row of the trip form. The whole row is its own click listener, but the
     * default onClick does nothing, and most subclasses turn row clicks off.
     */
    private abstract static class RecordTripViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        private RecordTripViewHolder(LayoutInflater inflater, ViewGroup parent, @LayoutRes int
                listItem) {
            super(inflater.inflate(listItem, parent, false));
            itemView.setOnClickListener(this);
        }

        /**
         * Tags the row view with its list-item code so the row can be identified later from the
         * view alone.
         */
        private void bind(int defaultListItem) {
            itemView.setTag(defaultListItem);
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Hosts the route map. The MapView is created only for list-item code 11; for any other code
     * the holder inflates the layout but never starts a map.
     */
    private class MapViewHolder extends RecordTripViewHolder implements OnMapReadyCallback {

        private GoogleMap mMap;

        private int mListItem;

        public GoogleMap getMap() {
            return mMap;
        }

        private MapViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.item_map);
            itemView.setClickable(false);
            // The MapView is stored in the fragment's field rather than in the holder. The
            // fragment lifecycle can then forward its own callbacks to the map.
            if (listItem == 11) {
                mListItem = listItem;
                mMapView = itemView.findViewById(R.id.mapview);
                // Hidden until the map is ready and drawn, so an empty map frame is not shown in
                // the meantime.
                mMapView.setVisibility(View.INVISIBLE);
                // MapView requires onCreate before getMapAsync. Passing the fragment's saved state
                // lets the map restore its camera and state.
                mMapView.onCreate(mSavedInstanceState);
                mMapView.getMapAsync(this);
            }
        }

        private void bind(int defaultListItem) {
            super.bind(defaultListItem);
            if (defaultListItem == 11) {
                // Records code 11 so that onMapReady knows whether to draw the trip on the map.
                mListItem = defaultListItem;
            }
        }
        @Override
        public void onMapReady(GoogleMap googleMap) {
            mMap = googleMap;

            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setCompassEnabled(false);
            mMap.getUiSettings().setTiltGesturesEnabled(false);
            mMap.getUiSettings().setRotateGesturesEnabled(false);

            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    closeKeyboard();
                    clearFormFocus();
                }
            });

            // The blue location dot is enabled only when location services are on.
            if (LocateMe.get(getActivity()).locationServicesOn(getActivity())) {
                mMap.setMyLocationEnabled(true);
            }

            // Reads the map through the fragment's mMapViewHolder, not through this holder's own
            // field.
            showDefaultMap(mMapViewHolder.getMap());

            // The route is drawn only for the map row; the default map setup above runs in every
            // case.
            if (mListItem == 11) {
                updateMap();
            }
        }
    }

    /**
     * Shows the route disclaimer under the map, with an embedded tappable link. LinkMovementMethod
     * is required for the clickable span to receive taps.
     */
    private class MapFooterViewHolder extends RecordTripViewHolder {

        private final TextView mTextView;

        private MapFooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.item_record_trip_footer);

            itemView.setClickable(false);
            mTextView = itemView.findViewById(R.id.txt_footer_notice);
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // The disclaimer starts visible only when route polylines exist. showRouteDisclaimer
            // can reveal it later.
            if (mPolylines == null) {
                mTextView.setVisibility(View.GONE);
            } else {
                mTextView.setVisibility(View.VISIBLE);
            }

            String linkText = getString(R.string.record_trip_route_disclaimer_link);
            String footerText = getString(R.string.record_trip_route_disclaimer, linkText);

            // Make the link text inside the disclaimer clickable.
            SpannableString inText = new SpannableString(footerText);
            // The formatted disclaimer must contain the link text. Otherwise indexOf returns -1
            // and setSpan rejects the range. The span covers exactly the link text, e.g. index 20
            // and length 9 give the range 20 to 29.
            int linkIndex = footerText.indexOf(linkText);
            int linkLength = linkText.length();
            inText.setSpan(explainRouteClickableSpan(), linkIndex, linkIndex + linkLength,
                    Spannable
                            .SPAN_EXCLUSIVE_EXCLUSIVE);
            mTextView.setText(inText);
        }

        private void bind(int defaultListItem) {
            super.bind(defaultListItem);
        }

        private void showRouteDisclaimer() {
            mTextView.setVisibility(View.VISIBLE);
        }
    }

    private class HeaderViewHolder extends RecordTripViewHolder {

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int defaultListItem) {
            super(inflater, parent, R.layout.item_record_trip_header);
            TextView txtLabel = itemView.findViewById(R.id.txt_header_label);
            itemView.setClickable(false);
            txtLabel.setClickable(false);
            // Picks the section title from the list-item code. Code 32 gets a blank title; codes
            // not listed keep the layout's own text.
            switch (defaultListItem) {
                case 1:
                    txtLabel.setText(getString(R.string.trip_details_title));
                    break;
                case 5:
                    txtLabel.setText(getString(R.string.field_label_notes));
                    break;
                case 32:
                    txtLabel.setText("");
                    break;
                case 13:
                    txtLabel.setText(getString(R.string.record_trip_header_days_hours));
                    break;
                case 36:
                    txtLabel.setText(getString(R.string.fragment_route_map_title));
                    break;
            }
        }

        private void bind(int defaultListItem) {
            super.bind(defaultListItem);
        }
    }

    private class FooterViewHolder extends RecordTripViewHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.item_footer);
            itemView.setClickable(false);
        }

        private void bind(int defaultListItem) {
            super.bind(defaultListItem);
        }
    }

    /**
     * Row for choosing a days-hours profile and a comp day. The 440 grid has 7 cells, Monday
     * through Sunday. The 980 grid has 14 cells covering two weeks. Cell index i in either grid is
     * the comp-day index.
     */
    private class DaysHoursViewHolder extends RecordTripViewHolder {

        public List<TextView> m440DateTextViews = new ArrayList<>();
        public List<ImageView> m440CheckImageViews = new ArrayList<>();
        public List<TextView> m980DateTextViews = new ArrayList<>();
        public List<ImageView> m980CheckImageViews = new ArrayList<>();

        public List<ConstraintLayout> m440SelectDateLayouts = new ArrayList<>();
        public List<ConstraintLayout> m980SelectDateLayouts = new ArrayList<>();

        private final TextView mStatusTextView;
        private final RadioGroup mRadioGroup;
        private final RadioButton mRadioButton1;
        private final RadioButton mRadioButton2;
        private final ConstraintLayout mConstraintLayout = itemView.findViewById(R.id
                .record_trip_constraint_layout);
        private final ConstraintLayout mConstraintLayout440 = itemView.findViewById(R.id
                .constraint_layout_440);
        private final ConstraintLayout mConstraintLayout980 = itemView.findViewById(R.id
                .constraint_layout_980);

        private final int mPrimaryColor;

        private List<Date> mDates;

        private final boolean mIsTripProfile;

        public RadioGroup getRadioGroup() {
            return mRadioGroup;
        }

        public RadioButton getRadioButton1() {
            return mRadioButton1;
        }

        public RadioButton getRadioButton2() {
            return mRadioButton2;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private DaysHoursViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.item_record_trip_days_hours);

            TextView labelTextView = itemView.findViewById(R.id.txt_field_label);
            labelTextView.setText(Format.label(getString(R.string.field_label_days_hours)));
            mStatusTextView = itemView.findViewById(R.id.txt_status);
            mRadioGroup = itemView.findViewById(R.id.radio_group_days_hours);
            mRadioButton1 = itemView.findViewById(R.id.radio_button_440);
            mRadioButton1.setText(getString(R.string.title_four_ten_profile));
            mRadioButton2 = itemView.findViewById(R.id.radio_button_980);
            mRadioButton2.setText(getString(R.string.title_nine_eighty_profile));
            // List order must match the day order used for labels and dates. Index 0 is Monday,
            // and the 980 list continues from index 7 with the second week.
            m440SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_mon_440));
            m440SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_tue_440));
            m440SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_wed_440));
            m440SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_thu_440));
            m440SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_fri_440));
            m440SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_sat_440));
            m440SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_sun_440));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_mon_980));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_tue_980));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_wed_980));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_thu_980));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_fri_980));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_sat_980));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_sun_980));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_mon_980_p2));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_tue_980_p2));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_wed_980_p2));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_thu_980_p2));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_fri_980_p2));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_sat_980_p2));
            m980SelectDateLayouts.add((ConstraintLayout) itemView.findViewById(R.id
                    .item_select_date_constraint_sun_980_p2));

            TextView item440Mon = itemView.findViewById(R.id.item_select_date_mon_440);

            item440Mon.setText(Calendar.get().dayOfWeek3Letter(getActivity(), 0));
            TextView item440Tue = itemView.findViewById(R.id.item_select_date_tue_440);

            item440Tue.setText(Calendar.get().dayOfWeek3Letter(getActivity(), 1));
            TextView item440Wed = itemView.findViewById(R.id.item_select_date_wed_440);

            item440Wed.setText(Calendar.get().dayOfWeek3Letter(getActivity(), 2));
            TextView item440Thu = itemView.findViewById(R.id.item_select_date_thu_440);

            item440Thu.setText(Calendar.get().dayOfWeek3Letter(getActivity(), 3));
            TextView item440Fri = itemView.findViewById(R.id.item_select_date_fri_440);

            item440Fri.setText(Calendar.get().dayOfWeek3Letter(getActivity(), 4));
            TextView item440Sat = itemView.findViewById(R.id.item_select_date_sat_440);

            item440Sat.setText(Calendar.get().dayOfWeek3Letter(getActivity(), 5));
            TextView item440Sun = itemView.findViewById(R.id.item_select_date_sun_440);

            item440Sun.setText(Calendar.get().dayOfWeek3Letter(getActivity(), 6));
            // The 980 grid labels only its first week; its second-week cells carry no day label
            // here.
            TextView item980Mon = itemView.findViewById(R.id.item_select_date_mon_980);

            item980Mon.setText(Calendar.get().dayOfWeek2Letter(getActivity(), 0));
            TextView item980Tue = itemView.findViewById(R.id.item_select_date_tue_980);

            item980Tue.setText(Calendar.get().dayOfWeek2Letter(getActivity(), 1));
            TextView item980Wed = itemView.findViewById(R.id.item_select_date_wed_980);

            item980Wed.setText(Calendar.get().dayOfWeek2Letter(getActivity(), 2));
            TextView item980Thu = itemView.findViewById(R.id.item_select_date_thu_980);

            item980Thu.setText(Calendar.get().dayOfWeek2Letter(getActivity(), 3));
            TextView item980Fri = itemView.findViewById(R.id.item_select_date_fri_980);

            item980Fri.setText(Calendar.get().dayOfWeek2Letter(getActivity(), 4));
            TextView item980Sat = itemView.findViewById(R.id.item_select_date_sat_980);

            item980Sat.setText(Calendar.get().dayOfWeek2Letter(getActivity(), 5));
            TextView item980Sun = itemView.findViewById(R.id.item_select_date_sun_980);

            item980Sun.setText(Calendar.get().dayOfWeek2Letter(getActivity(), 6));

            itemView.setClickable(false);
            // Only the two radio buttons take taps; the group container and the row itself do not.
            mRadioGroup.setClickable(false);
            mRadioButton1.setClickable(true);
            mRadioButton2.setClickable(true);

            BorderTextView txtWeek1 = itemView.findViewById(R.id.txt_720_week_1);
            txtWeek1.setText(R.string.record_trip_days_hours_720_week_1);
            txtWeek1.strokeEdges(true, true, true, true);

            BorderTextView txtWeek2 = itemView.findViewById(R.id.txt_720_week_2);
            txtWeek2.setText(R.string.record_trip_days_hours_720_week_1);
            txtWeek2.strokeEdges(true, true, true, true);

            BorderTextView txt440Week1 = itemView.findViewById(R.id.txt_440_week_1);

            txt440Week1.setText(getString(R.string.record_trip_days_hours_440_week, "1"));
            txt440Week1.strokeEdges(false, false, true, true);

            BorderTextView txt440Week2 = itemView.findViewById(R.id.txt_440_week_2);

            txt440Week2.setText(getString(R.string.record_trip_days_hours_440_week, "2"));
            txt440Week2.strokeEdges(false, false, true, true);

            // Must be set before addImageAndTextViews, which tints the check marks and date text
            // with this color.
            mPrimaryColor = ResourcesCompat.getColor(getResources(), R.color.primary_color, null);

            // Without a specific trip or date, only the check marks are shown, not the dates.
            mIsTripProfile = mTripProfile != null || (mTrip == null && mDate == null);

            // Needs mIsTripProfile already set, since it decides whether date labels are laid out
            // or hidden. The last argument is the check mark's start inset: 50 scaled units for
            // the wide 440 cells and 12 for the narrow 980 cells.
            addImageAndTextViews(m440SelectDateLayouts, m440CheckImageViews, m440DateTextViews,
                    (int) Device.scaledDimension(50));
            addImageAndTextViews(m980SelectDateLayouts, m980CheckImageViews, m980DateTextViews,
                    (int) Device.scaledDimension(12));

            configureDetailsTitle(labelTextView);

            // Runs before the radio listener is attached, so setChecked during this first layout
            // does not trigger the change handler.
            updateLayout();
            mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    closeKeyboard();
                    clearFormFocus();

                    mCalloutError.hide();

                    if (checkedId == mRadioButton1.getId()) {
                        // Radio button 1 maps to days-hours code 3, the 440 grid. Button 2 maps to
                        // code 4, the 980 grid.
                        mSelectedDaysHours = 3;
                    } else if (checkedId == mRadioButton2.getId()) {
                        mSelectedDaysHours = 4;
                    }
                    updateSectionsAndTitlesAndAnimate();
                }
            });
        }

        private void bind(int defaultListItem) {
            super.bind(defaultListItem);
        }

        /**
         * Rebuilds each cell with a check mark and a date label. Each cell is tagged with its
         * index so a tap can report which comp day was chosen.
         */
        private void addImageAndTextViews(List<ConstraintLayout> constraintLayouts, List<ImageView>
                imageViews, List<TextView> dateTextViews, int left) {
            int width = (int) Device.scaledDimension(30);
            int margin = (int) Device.scaledDimension(8);

            for (int i = 0; i < constraintLayouts.size(); i++) {
                ConstraintLayout cl = constraintLayouts.get(i);
                int index = i;
                // Clears any views from a previous build, so a cell never holds two check marks.
                cl.removeAllViews();
                cl.setTag(index);
                cl.setClickable(true);

                ImageView check = new ImageView(getActivity());
                check.setId(View.generateViewId());
                // A height of 0 with top and bottom constraints makes the check mark fill the
                // cell's height at a fixed width.
                ConstraintLayout.LayoutParams lp1 = new ConstraintLayout.LayoutParams(width, 0);
                check.setLayoutParams(lp1);
                check.setImageResource(R.drawable.ic_check);
                check.setScaleType(ImageView.ScaleType.CENTER);

                check.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
                check.setVisibility(View.VISIBLE);

                TextView date = new TextView(getActivity());
                date.setId(View.generateViewId());
                // A size of 0 by 0 lets the constraints below stretch the label between the check
                // mark and the cell's end.
                ConstraintLayout.LayoutParams lp2 = new ConstraintLayout.LayoutParams(0, 0);
                date.setLayoutParams(lp2);
                date.setGravity(Gravity.CENTER_VERTICAL);

                date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                date.setTextColor(mPrimaryColor);

                cl.addView(check);
                cl.addView(date);

                ConstraintSet cs = new ConstraintSet();
                cs.clone(cl);
                cs.connect(check.getId(), ConstraintSet.TOP, cl.getId(), ConstraintSet.TOP, 0);
                cs.connect(check.getId(), ConstraintSet.BOTTOM, cl.getId(), ConstraintSet.BOTTOM,
                        0);
                // In trip-profile mode the check mark is centred in the cell and the date is
                // hidden.
                if (mIsTripProfile) {
                    cs.connect(check.getId(), ConstraintSet.START, cl.getId(), ConstraintSet.START,
                            0);
                    cs.connect(check.getId(), ConstraintSet.END, cl.getId(), ConstraintSet.END, 0);
                    date.setVisibility(View.GONE);
                } else {
                    cs.connect(check.getId(), ConstraintSet.START, cl.getId(), ConstraintSet.START,
                            left);

                    cs.connect(date.getId(), ConstraintSet.TOP, cl.getId(), ConstraintSet.TOP, 0);
                    cs.connect(date.getId(), ConstraintSet.BOTTOM, cl.getId(),
                            ConstraintSet.BOTTOM, 0);
                    cs.connect(date.getId(), ConstraintSet.START, check.getId(),
                            ConstraintSet.END, margin);
                    cs.connect(date.getId(), ConstraintSet.END, cl.getId(), ConstraintSet.END,
                            margin);
                }
                cs.applyTo(cl);

                // Adds at most one entry per cell, so repeated builds never grow the lists past
                // the number of cells.
                if (dateTextViews.size() < constraintLayouts.size()) dateTextViews.add(date);
                if (imageViews.size() < constraintLayouts.size()) imageViews.add(check);

                cl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        if (tag instanceof Integer) {
                            // The chosen index is shared by both grids. Only this grid's check
                            // marks are refreshed here.
                            mSelectedCompDay = (int) tag;
                            updateCheck(mSelectedCompDay, imageViews);
                        }
                    }
                });
            }
        }

        /**
         * Shows the check mark only at selectedIndex. An index outside the list, such as -1, hides
         * every check mark.
         */
        private void updateCheck(int selectedIndex, List<ImageView> checkImageViews) {
            for (int i = 0; i < checkImageViews.size(); i++) {
                ImageView imageView = checkImageViews.get(i);
                if (i == selectedIndex) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
        }

        public void updateLayout() {
            if (!mIsTripProfile) {
                Date date;
                int compDay;

                // The anchor date comes from the selected departure date and comp day when both
                // are set. Otherwise it comes from mDate, then from today, with the comp day taken
                // from that date's weekday.
                if (mSelectedDepartDate != null && mSelectedCompDay >= 0) {
                    date = mSelectedDepartDate;
                    compDay = mSelectedCompDay;
                } else if (mDate != null) {
                    date = mDate;
                    compDay = Calendar.get().dayOfWeekForDate(date);
                } else {
                    date = mToday;
                    compDay = Calendar.get().dayOfWeekForDate(date);
                }

                // Builds one date per 980 cell, all relative to the anchor. With compDay 2, index
                // 0 is 2 days before the anchor and index 9 is 7 days after it. The 440 grid
                // reuses the first 7 of these dates.
                mDates = new ArrayList<>();
                for (int i = 0; i < m980DateTextViews.size(); i++) {
                    Date newDate;
                    if (i == compDay) {
                        newDate = date;
                    } else if (i < compDay) {
                        newDate = Calendar.get().dateDaysBefore(compDay - i, date);
                    } else {
                        newDate = Calendar.get().dateDaysAfter(i - compDay, date);
                    }
                    mDates.add(newDate);
                }

                for (int i = 0; i < m440DateTextViews.size(); i++) {
                    TextView textView = m440DateTextViews.get(i);
                    textView.setText(Format.get().dateDDMM(mDates.get(i)));
                }

                for (int i = 0; i < m980DateTextViews.size(); i++) {
                    TextView textView = m980DateTextViews.get(i);
                    textView.setText(Format.get().dateDDMM(mDates.get(i)));
                }
            }

            // Code 3 shows the 440 grid, code 4 shows the 980 grid, and any other code hides both.
            // setChecked keeps the radio buttons in step with the stored code.
            switch (mSelectedDaysHours) {
                case 3:
                    mConstraintLayout440.setVisibility(View.VISIBLE);
                    mConstraintLayout980.setVisibility(View.GONE);
                    mRadioButton1.setChecked(true);
                    updateCheck(mSelectedCompDay, m440CheckImageViews);
                    break;
                case 4:
                    mConstraintLayout440.setVisibility(View.GONE);
                    mConstraintLayout980.setVisibility(View.VISIBLE);
                    mRadioButton2.setChecked(true);
                    updateCheck(mSelectedCompDay, m980CheckImageViews);
                    break;
                default:
                    mConstraintLayout440.setVisibility(View.GONE);
                    mConstraintLayout980.setVisibility(View.GONE);
                    break;
            }

            // Must follow the switch: when editing is off, both grids are hidden even if the
            // switch just showed one, and only the status text remains.
            if (mCanEdit) {
                mStatusTextView.setVisibility(View.GONE);
                mRadioGroup.setVisibility(View.VISIBLE);
            } else {
                mStatusTextView.setVisibility(View.VISIBLE);
                mRadioGroup.setVisibility(View.GONE);
                mConstraintLayout440.setVisibility(View.GONE);
                mConstraintLayout980.setVisibility(View.GONE);
            }

            // The status text mirrors whichever radio button is checked and is empty when neither
            // is.
            mStatusTextView.setText(mRadioButton1.isChecked() ? getString(R.string
                            .title_four_ten_profile) :
                    mRadioButton2.isChecked() ? getString(R.string.title_nine_eighty_profile) : "");

        }

        /**
         * Returns null when no comp day is selected, when dates were never built (trip-profile
         * mode), or when the index falls past the built dates.
         */
        private Date selectedDate() {
            if (mSelectedCompDay <= -1 || mDates == null || mSelectedCompDay >= mDates.size())
                return null;
            return mDates.get(mSelectedCompDay);
        }
    }

}
