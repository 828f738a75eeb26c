/*
 * Runs AdlibPreInterstitialView under Robolectric and checks three things: its layout size, the
 * URL its WebView loads, and that calls on the JavaScript interface registered as "gotoAds" reach
 * the view's handler as messages. The anonymous manager counts j() calls. The handler stores
 * copies of messages so they can be read after the main looper is idled.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdlibPreInterstitialViewTest {

    /**
     * Each message is copied because Android recycles a Message once handleMessage returns, which
     * would clear its what and obj.
     */
    private final List<Message> messages = new ArrayList<Message>();
    /**
     * Counts j() calls; exactly one is expected, after the bridge's loadingEnd.
     */
    private int loadingEnds;

    @Test
    public void layoutFollowsTheAdAndBridgeCallsReachTheHandler() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdlibManager manager = new AdlibManager() {
            @Override
            public void j() {
                loadingEnds++;
            }
        };
        float density = activity.getResources().getDisplayMetrics().density;
        // With explicit sizes, the first pair is taken in dp, so at density 2 a width of 300
        // becomes 600 pixels.
        AdlibPreInterstitialView sized = new AdlibPreInterstitialView(activity, "http://ads/a", 300, 100, 600, 400, manager);
        assertEquals(Math.round(300 * density), sized.getLayoutParams().width);
        assertEquals(Math.round(100 * density), sized.getLayoutParams().height);

        // With only 2 and 1, the view is expected to fill the screen width with half that as
        // height, so a 480-pixel screen gives 240.
        AdlibPreInterstitialView view = new AdlibPreInterstitialView(activity, "http://ads/b", 2, 1, manager);
        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        assertEquals(screenWidth, view.getLayoutParams().width);
        assertEquals(screenWidth / 2, view.getLayoutParams().height);
        // Assumes the WebView is the first child of the view.
        WebView web = (WebView) view.getChildAt(0);
        assertEquals("http://ads/b", shadowOf(web).getLastLoadedUrl());

        // The handler must be set before the bridge calls, or their messages would not reach this
        // list.
        view.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        });
        AdlibPreInterstitialView.AndroidBridge bridge =
                (AdlibPreInterstitialView.AndroidBridge) shadowOf(web).getJavascriptInterface("gotoAds");
        assertNotNull(bridge);
        bridge.close();
        bridge.www("w");
        bridge.go2("", "t2", "www");
        bridge.go2("", "t3", "banner");
        bridge.go3("l");
        bridge.goVideo("v.mp4", null);
        bridge.loadingEnd();
        bridge.onReady();
        // Messages are only posted until this point; idling delivers them into the list.
        shadowOf(Looper.getMainLooper()).idle();

        // go2 with type "www" is expected to send 30 and with "banner" to send 20. Only the first
        // six messages are checked.
        int[] whats = {10, 20, 30, 20, 40, 50};
        Object[] objs = {null, "w", "t2", "t3", "l"};
        for (int i = 0; i < whats.length; i++) {
            assertEquals(whats[i], messages.get(i).what);
            // The sixth obj is a JSONObject, checked below.
            if (i < objs.length) {
                assertEquals(objs[i], messages.get(i).obj);
            }
        }
        JSONObject video = (JSONObject) messages.get(5).obj;
        assertEquals("v.mp4", video.getString("url"));
        // A null return argument is expected to arrive as an empty string.
        assertEquals("", video.getString("return"));
        assertEquals(1, loadingEnds);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:setWidthAndHeight("));
        view.onShown();
        assertEquals("javascript:shown()", shadowOf(web).getLastLoadedUrl());
    }
}
