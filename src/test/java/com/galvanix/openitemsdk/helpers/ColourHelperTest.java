/*
 * Checks that guessColourFromString returns Color.BLACK for an empty string.
 */
package com.galvanix.openitemsdk.helpers;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColourHelperTest {

    @Test
    public void guessesAColourForAnEmptyString() {
        assertEquals(Color.BLACK, ColourHelper.guessColourFromString(""));
    }
}
