/*
 * Stand-in for the ad library's web view, which is not part of this project: ad services are not
 * rebuilt. It is a plain WebView.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.webkit.WebView;

public class NonLeakingWebView extends WebView {

    public NonLeakingWebView(Context context) {
        super(context);
    }
}
