/*
 * Under Robolectric, replaces the static FileChooserParams.parseResult, turning a chooser's
 * activity result into the Uri array that MainActivityTest's photoUpload checks.
 */
package com.alvitia.botfriendsapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's part of FileChooserParams.parseResult: Robolectric, the
 * app's host here, has no WebView provider, so the picked file's Uri is read here instead.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        // A cancel, missing data or missing Uri gives null; otherwise the result is a one-element
        // array.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[]{data.getData()};
    }
}
