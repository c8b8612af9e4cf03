/*
 * Adapts the loopj text handler to two abstract callbacks that receive only the status code and
 * the body text. Headers are dropped, and on failure the throwable is dropped too, so subclasses
 * cannot inspect either.
 */
package com.norvirio.teacherrecontrol.net;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public abstract class TextResponseHandler extends TextHttpResponseHandler
{
    public abstract void handleFailure(int statusCode, String responseString);

    public abstract void handleSuccess(int statusCode, String responseString);

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
    {
        handleFailure(statusCode, responseString);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString)
    {
        handleSuccess(statusCode, responseString);
    }
}
