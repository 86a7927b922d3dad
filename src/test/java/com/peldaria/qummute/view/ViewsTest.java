/*
 * Tests custom views and view helpers under Robolectric: BaseSpinner's flag for selections made by
 * the member, CalloutView's placement in a ConstraintLayout, GraphicUtilities' colour and bitmap
 * helpers, and HTML's text cleanup. The view tests build a real Activity and idle the main looper
 * after each change, so that callbacks queued on it run before the test checks what they recorded.
 */
package com.peldaria.qummute.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void aSpinnerTellsTheMembersSelectionsFromTheCodes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseSpinner spinner = new BaseSpinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, new String[]{"TN", "OR", "WA"}));
        List<String> selections = new ArrayList<>();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Records each position and marks it when userMadeSelection is true at the moment
                // the callback runs.
                selections.add(position + (spinner.userMadeSelection() ? " by the member" : ""));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        activity.setContentView(spinner);
        // The first layout can report the initial position 0, which the list may then hold
        // unmarked.
        shadowOf(Looper.getMainLooper()).idle();

        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The click before setSelection(2) makes only that selection count as the member's; 1 and
        // 0 are set without a click and stay unmarked.
        spinner.performClick();
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric may report a selection more than once; only the member's one is flagged
        List<String> byMember = new ArrayList<>();
        for (String selection : selections)
            if (selection.endsWith("by the member"))
                byMember.add(selection);
        // Exactly one marked entry, for position 2, even if Robolectric repeats callbacks.
        assertEquals(List.of("2 by the member"), byMember);
        assertTrue(selections.contains("1"));
        assertEquals("0", selections.get(selections.size() - 1));
        // The flag does not stay set after the click: the last selection, made without one, leaves
        // it false.
        assertFalse(spinner.userMadeSelection());
    }

    @Test
    public void aCalloutShowsInItsLayoutTiedToTheFieldAndHides() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConstraintLayout layout = new ConstraintLayout(activity);
        EditText field = new EditText(activity);
        layout.addView(field);
        activity.setContentView(layout);

        CalloutView callout = new CalloutView(activity, 1);
        callout.setText("Enter a city");
        callout.setNotchPosition(11);
        // Ties the callout's start to the field's start and its top to the parent's top, which the
        // layout params below confirm.
        callout.constrainView(field, ConstraintSet.START, layout, ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
        callout.show(layout);
        assertTrue(callout.isVisible());
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) callout.getLayoutParams();
        assertEquals(field.getId(), params.startToStart);
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, params.topToTop);

        // Showing again does not add a second copy: the layout still holds only the field and the
        // callout.
        callout.show(layout);
        assertEquals(2, layout.getChildCount());
        // Hiding removes the callout from the layout, leaving only the field.
        callout.hide();
        assertFalse(callout.isVisible());
        assertEquals(1, layout.getChildCount());
    }

    @Test
    public void colorsAreJudgedByBrightnessAndBitmapsKeepTheirProportions() {
        // Near-black counts as dark and yellow as light, while pure red counts as neither.
        assertTrue(GraphicUtilities.colorDark(Color.rgb(18, 18, 18)));
        assertTrue(GraphicUtilities.colorLight(Color.YELLOW));
        assertFalse(GraphicUtilities.colorDark(Color.RED) || GraphicUtilities.colorLight(Color.RED));
        // Each channel is scaled by 0.8, so red 255 becomes 204.
        assertEquals(Color.rgb(204, 0, 0), GraphicUtilities.darkerColor(Color.RED));

        // A 1000 by 500 bitmap in a 480 box is limited by its width, so the factor is 0.48, giving
        // 480 by 240.
        Bitmap wide = GraphicUtilities.getScaledBitmap(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888), 480, 480);
        assertEquals(480, wide.getWidth());
        assertEquals(240, wide.getHeight());
        Bitmap small = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        // A bitmap already inside the bounds comes back as the same instance and is not scaled up.
        assertTrue(small == GraphicUtilities.getScaledBitmap(small, 480, 480));
    }

    @Test
    public void htmlBecomesPlainTextAndUrlsLoseTheirProtocol() {
        // Tags are stripped and &amp; is decoded to &; null gives an empty string instead of
        // failing.
        assertEquals("Turn left & go", HTML.removeHTMLFromString("Turn <b>left</b> &amp; go"));
        assertEquals("", HTML.removeHTMLFromString(null));
        assertEquals("www.example.com/a", HTML.get(Robolectric.buildActivity(Activity.class).get()).removeURLProtocolFromString("HTTPS://www.example.com/a"));
    }
}
