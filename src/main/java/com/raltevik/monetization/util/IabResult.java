package com.raltevik.monetization.util;

/**
 * The outcome of a billing operation: the billing service's response code (0 is success) or one
 * of IabHelper's own negative codes, and a message.
 */
public class IabResult {
    private final int _response;
    private final String _message;

    public IabResult(int response, String message) {
        this._response = response;
        this._message = message;
    }

    public boolean isSuccess() {
        return this._response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !this.isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + this._message + " (response: " + this._response + ")";
    }
}
