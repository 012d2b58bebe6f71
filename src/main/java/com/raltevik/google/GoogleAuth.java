/*
 * Finds the Google account name to sign in with and passes it to native code through
 * onAuthenticationComplete, or passes null when no account is chosen. login picks the route. If
 * dialogs are allowed and Play services are available, it launches the account picker and waits
 * for the result. That result arrives through handleActivityResult, because the constructor
 * registers this object with the AppGlue activity. Otherwise the accounts are read from
 * AccountManager at once.
 */
package com.raltevik.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.raltevik.crt.ext.AppGlue;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GoogleAuth implements AppGlue.ActivityResultHandler {

	private AppGlue _activity;
	private static final int REQUEST_CODE_EMAIL = 1;

	public GoogleAuth(Activity activity) {
		this._activity = (AppGlue)activity;
		this._activity.addActivityResultHandler(this);
	}

    public void login(boolean allowDialog) {
		if (allowDialog) {
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this._activity) == ConnectionResult.SUCCESS) {
				this._loginViaAccountPicker();
			} else {
				this._loginViaAccountManager(true);
			}
		} else {
			this._loginViaAccountManager(false);
		}
    }

	/**
	 * With the flag set, the first Google account wins. Without it, a name is kept only when
	 * exactly one Google account exists: accounts A then B set A, then clear it and stop,
	 * reporting null, just as having none does.
	 */
	private void _loginViaAccountManager(boolean allowMultipleAccountsBySelectingFirst) {
		AccountManager accountManager = (AccountManager)this._activity.getSystemService(Context.ACCOUNT_SERVICE);
		Account[] accounts = accountManager.getAccounts();
		String result = null;

		for (Account acc : accounts) {
			if (acc.type.equalsIgnoreCase("com.google")) {
				if (allowMultipleAccountsBySelectingFirst) {
					result = acc.name;
					break;
				}
				// more than one Google account and no selection allowed: fail
				if (result != null) {
					result = null;
					break;
				}
				result = acc.name;
			}
		}
		this.onAuthenticationComplete(result);
	}

	private void _loginViaAccountPicker() {
		try {
			Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
			// The choice comes back through handleActivityResult under REQUEST_CODE_EMAIL; if no
			// activity can handle the intent, null is reported right away.
			this._activity.startActivityForResult(intent, REQUEST_CODE_EMAIL);
		} catch (ActivityNotFoundException e) {
			this.onAuthenticationComplete(null);
		}
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = true;
		if (requestCode == REQUEST_CODE_EMAIL) {
			if (resultCode == Activity.RESULT_OK) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				this.onAuthenticationComplete(accountName);
			} else {
				this.onAuthenticationComplete(null);
			}
		} else {
			result = false;
		}
		return result;
	}

	private static native void onAuthenticationComplete(String accountName);
}
