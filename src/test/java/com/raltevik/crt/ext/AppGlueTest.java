/*
 * Checks the order in which AppGlue offers activity results. Two handlers record every result they
 * see, and each one takes only its own request code.
 */
package com.raltevik.crt.ext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppGlueTest {
    @Test
    public void resultsGoToTheFirstHandlerThatTakesThem() {
        AppGlue activity = Robolectric.buildActivity(AppGlue.class).setup().get();
        final List<String> seen = new ArrayList<String>();
        // seen.add returns true, so this handler takes a result only when the request code is 1.
        activity.addActivityResultHandler((requestCode, resultCode, data) -> seen.add("first " + requestCode) && requestCode == 1);
        activity.addActivityResultHandler((requestCode, resultCode, data) -> seen.add("second " + requestCode) && requestCode == 2);
        for (int requestCode = 1; requestCode <= 3; requestCode++) {
            shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, null);
        }
        // Code 1 stops at the first handler. Code 2 reaches the second handler, which takes it.
        // Code 3 reaches both and neither takes it.
        assertEquals(Arrays.asList("first 1", "first 2", "second 2", "first 3", "second 3"), seen);
    }
}
