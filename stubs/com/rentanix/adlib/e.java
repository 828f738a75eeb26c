/*
 * Stand-in for the ad library's click reporter, which is not part of this project: ad services
 * are not rebuilt. It keeps the handler that the library would report to and sends no request.
 */
package com.rentanix.adlib;

import android.os.Handler;

public class e {

    private final Handler handler;

    public e(Handler handler) {
        this.handler = handler;
    }

    /**
     * The library reports the ad link here; the stand-in reports nothing.
     */
    public void a(String link, Object extra) {
    }
}
