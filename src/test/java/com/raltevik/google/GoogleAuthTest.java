/*
 * Tests how GoogleAuth chooses an account and reports it through NativeSide.calls, which setUp
 * clears. Accounts are added through Robolectric's shadow AccountManager. A shadow of the Play
 * services availability check switches one test from the path without a picker to the
 * account-picker path.
 */
package com.raltevik.google;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.raltevik.NativeSide;
import com.raltevik.crt.ext.AppGlue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GoogleAuthTest {
    /** A device with Play services. */
    @Implements(GooglePlayServicesUtilLight.class)
    public static class PlayServicesAvailable {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    private AppGlue activity;

    @Before
    public void setUp() {
        NativeSide.calls.clear();
        activity = Robolectric.buildActivity(AppGlue.class).setup().get();
    }

    private void addAccounts(String... names) {
        for (String name : names) {
            shadowOf(AccountManager.get(activity)).addAccount(new Account(name, "com.google"));
        }
    }

    @Test
    public void withoutDialogOnlyASingleGoogleAccountCounts() {
        // An account of another type does not count, so this first login is expected to report
        // null.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("other@example.com", "com.example"));
        new GoogleAuth(activity).login(false);
        addAccounts("one@example.com");
        new GoogleAuth(activity).login(false);
        addAccounts("two@example.com");
        new GoogleAuth(activity).login(false);
        // The expected results are: no Google account gives null, exactly one gives that account,
        // and two give null again.
        assertEquals(Arrays.asList("onAuthenticationComplete(null)", "onAuthenticationComplete(one@example.com)",
                "onAuthenticationComplete(null)"), NativeSide.calls);
    }

    @Test
    public void withDialogButNoPlayServicesTheFirstGoogleAccountIsTaken() {
        // With two accounts and a dialog requested, but without Play services, the first account
        // added is reported and no picker opens.
        addAccounts("one@example.com", "two@example.com");
        new GoogleAuth(activity).login(true);
        assertEquals(Collections.singletonList("onAuthenticationComplete(one@example.com)"), NativeSide.calls);
    }

    @Test
    @Config(shadows = PlayServicesAvailable.class)
    public void withPlayServicesTheAccountPickerAnswers() {
        GoogleAuth auth = new GoogleAuth(activity);
        ShadowActivity screen = shadowOf(activity);
        auth.login(true);
        // The picker was started for result. receiveResult passes the chosen name back through the
        // activity's onActivityResult.
        Intent picker = screen.getNextStartedActivityForResult().intent;
        screen.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "chosen@example.com"));
        auth.login(true);
        // A cancelled picker is expected to report null.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("onAuthenticationComplete(chosen@example.com)", "onAuthenticationComplete(null)"), NativeSide.calls);
    }
}
