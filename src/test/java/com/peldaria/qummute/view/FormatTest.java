/*
 * Checks the strings made by the Format singleton under a US English locale. @Config pins the
 * locale so that separators, the currency sign and the time form are fixed. Each expected string
 * is a worked example of a rounding, unit or text rule that the test names state.
 */
package com.peldaria.qummute.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class FormatTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Format format = Format.get();

    @Test
    public void numbersRoundHalfUpToTheirDecimalsAndGroupThousands() {
        // 1234.56 at one decimal becomes 1234.6 with a comma grouping the thousands; 2.5 at zero
        // decimals gives 3, so halves round up and not to even.
        assertEquals("1,234.6", format.numberWithSignificantDigits(1234.56, 1));
        // Two decimals allowed but 0.5 shown, so trailing zeros are dropped.
        assertEquals("0.5", format.numberWithSignificantDigits(0.5, 2));
        assertEquals("3", format.numberWithSignificantDigits(2.5, 0));
        // 0.255 is 25.5 percent, which rounds up to 26%.
        assertEquals("26%", format.percentString(0.255));
        assertEquals("$3.50", format.moneyDollarsCents(3.5));
        assertEquals("$99.99", format.moneySaved(99.99));
        // Cents are kept for 99.99 but dropped for 1234.5, which rounds to $1,235, so the
        // precision depends on the size of the amount.
        assertEquals("$1,235", format.moneySaved(1234.5));
        assertEquals("1 point", format.points(1));
        assertEquals("2,500 points", format.points(2500));
    }

    @Test
    public void ordinalsTakeTheSuffixOfTheirLastDigitsButTheTeens() {
        // 22 and 103 take the suffix of their last digit, while 11 and 112 end in a teen and take
        // th.
        assertEquals("1st", format.ordinal(1));
        assertEquals("22nd", format.ordinal(22));
        assertEquals("103rd", format.ordinal(103));
        assertEquals("11th", format.ordinal(11));
        assertEquals("112th", format.ordinal(112));
        assertEquals("20th", format.ordinal(20));
    }

    @Test
    public void measuresSwitchUnitsAndPrecisionWithTheirSize() {
        // With true the value gets one decimal and the unit (7.46 gives 7.5 mi); with false it is
        // a bare whole number (12.4 gives 12).
        assertEquals("7.5 mi", format.miles(context, 7.46, true));
        assertEquals("12", format.miles(context, 12.4, false));
        // 0.05 mi times 5280 is 264 ft, so short distances switch to feet, while 1.2 stays in
        // miles.
        assertEquals("264 ft", format.distance(context, 0.05));
        assertEquals("1.2 mi", format.distance(context, 1.2));
        // elapsedTime takes seconds: 600 is 10 min, and 3900 splits into 1 hr 5 min.
        assertEquals("10 min", format.elapsedTime(context, 600));
        assertEquals("1 hr 5 min", format.elapsedTime(context, 3900));
        // 510 minutes after midnight is 8:30 AM; the narrow no-break space is replaced on both
        // sides because some platform versions put it before AM.
        assertEquals("8:30\u202fAM".replace('\u202f', ' '), format.timeFromMinutes(510).replace('\u202f', ' '));
    }

    @Test
    public void textIsCleanedAndJoined() {
        // Dots become the (area) prefix-dash form, a leading +1 shows as 1 before the area code,
        // and a seven-digit number is left as given.
        assertEquals("(865) 555-0100", format.phoneNumber("865.555.0100"));
        assertEquals("1 (865) 555-0100", format.phoneNumber("+1 865 555 0100"));
        assertEquals("555-0100", format.phoneNumber("555-0100"));
        // The count 2 capitalizes only the first two words.
        assertEquals("Most Trips by bike", format.capitalizeFirstLetters(2, "most trips by bike"));
        // Items are joined with commas and an and before the last, with no comma before the and;
        // one item stands alone.
        assertEquals("Bus, Train and Ferry", format.combineStringsIntoSentence(context, Arrays.asList("Bus", "Train", "Ferry")));
        assertEquals("Bus", format.combineStringsIntoSentence(context, Collections.singletonList("Bus")));
        // A colon is added only when the text does not already end in one.
        assertEquals("Nickname:", Format.label("Nickname"));
        assertEquals("Nickname:", Format.label("Nickname:"));
    }
}
