/*
 * Exercises DownloadService directly: requests are typed intents passed straight to
 * onStartCommand. The service's answers are caught as DownloadManager.ACTION_DOWNLOAD_EVENT
 * broadcasts, filtered by their type extra. Each test gets a fresh TestServer and temporary
 * download folder, and the service receives type 2 before the test starts. Downloads run on other
 * threads, so checks wait for events or file sizes through waitFor, which idles the main looper so
 * the broadcasts get delivered.
 */
package com.multi.downloader.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.multi.downloader.QueueDbAdapter;
import com.multi.downloader.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp each time the main looper runs.
     */
    private final List<Intent> events = new ArrayList<Intent>();
    private TestServer server;
    private File dir;
    private DownloadService service;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        dir = tmp.newFolder("downloads");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("download_directory", dir.getPath()).commit();
        // The receiver is not exported, so it records only broadcasts sent from within the app,
        // the service's among them.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_EVENT), Context.RECEIVER_NOT_EXPORTED);
        service = Robolectric.buildService(DownloadService.class).create().get();
        // Every test begins after type 2, the same request MainActivity makes when it opens.
        send(2, null);
    }

    @After
    public void tearDown() {
        // Closing also releases any held transfer, so handler threads end.
        server.close();
    }

    private void send(int type, String url) {
        Intent intent = new Intent("com.multi.downloader.services.IDownloadService")
                .setPackage("com.multi.downloader").putExtra("type", type);
        if (url != null) {
            intent.putExtra("url", url);
        }
        send(intent);
    }

    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        // Idling right after the call delivers whatever the service broadcast or toasted while
        // handling the intent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Same polling as in ScreensTest, but with idle(), which runs only tasks that are already due.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Events without a type extra get -1 and never match.
     */
    private List<Intent> events(int type) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent event : events) {
            if (event.getIntExtra("type", -1) == type) {
                found.add(event);
            }
        }
        return found;
    }

    /**
     * Waits for at least count events, because progress may add more before the check runs.
     */
    private void waitForEvent(int type, int count) throws InterruptedException {
        waitFor(() -> events(type).size() >= count);
    }

    private int queued(String url) throws Exception {
        // Counts the queue database rows stored for the URL; try-with-resources closes the cursor.
        try (Cursor cursor = new QueueDbAdapter(app).open().fetchNote(url)) {
            return cursor.getCount();
        }
    }

    /** Adds a download that the server holds after its first bytes, and returns its url. */
    private String addHeld(String name) throws InterruptedException {
        // hold stays set after this returns; callers clear it once the transfer may finish.
        server.hold = true;
        String url = server.url("/" + name);
        send(6, url);
        // Waiting for bytes in the .download part file makes sure the task is mid-transfer before
        // the caller pauses or deletes it.
        waitFor(() -> new File(dir, name + ".download").length() > 0);
        return url;
    }

    @Test
    public void addDownloadsTheFileAndTellsTheWindow() throws Exception {
        String url = server.url("/videos/clip.mp4");
        send(6, url);
        // The second identical request must start no second task and add no second queue row.
        send(6, url);
        waitForEvent(DownloadManager.EVENT_COMPLETE, 1);

        File file = new File(dir, "clip.mp4");
        assertArrayEquals(server.body, Files.readAllBytes(file.toPath()));
        // The .download part file is gone once the download finishes under its final name.
        assertFalse(new File(dir, "clip.mp4.download").exists());
        assertEquals(1, queued(url));
        assertEquals(1, events(DownloadManager.EVENT_ADDED).size());
        Intent added = events(DownloadManager.EVENT_ADDED).get(0);
        assertEquals(url, added.getStringExtra("url"));
        assertEquals(file.getAbsolutePath(), added.getStringExtra("file"));
        // A new task is announced as running, not paused.
        assertFalse(added.getBooleanExtra("is_paused", true));
        List<Intent> progress = events(DownloadManager.EVENT_PROCESS);
        // The last progress event carries the percent as the string 100.
        assertEquals("100", progress.get(progress.size() - 1).getStringExtra("percent"));
        assertEquals(url, events(DownloadManager.EVENT_COMPLETE).get(0).getStringExtra("url"));

        // with a name from the new-download dialog
        send(new Intent("com.multi.downloader.services.IDownloadService").putExtra("type", 6)
                .putExtra("url", server.url("/other")).putExtra("filename2", "named.mp4"));
        waitForEvent(DownloadManager.EVENT_COMPLETE, 2);
        assertArrayEquals(server.body, Files.readAllBytes(new File(dir, "named.mp4").toPath()));
    }

    @Test
    public void pauseKeepsTheTempFileAndContinueResumesWithRange() throws Exception {
        String url = addHeld("slow.mp4");
        File temp = new File(dir, "slow.mp4.download");
        // Sends type 3 for the held URL, then waits for the paused event.
        send(3, url);
        waitForEvent(DownloadManager.EVENT_PAUSED, 1);
        server.hold = false;
        // With the server released, any thread still writing would grow the part file between the
        // two reads taken 200 ms apart.
        Thread.sleep(200);
        long kept = temp.length();
        Thread.sleep(200);
        assertEquals(kept, temp.length());
        assertTrue(kept < server.body.length);

        send(5, url);
        waitForEvent(DownloadManager.EVENT_COMPLETE, 1);
        // Exactly one Range request shows that type 5 resumed from the kept part instead of
        // starting over.
        assertEquals(1, server.ranges.size());
        assertArrayEquals(server.body, Files.readAllBytes(new File(dir, "slow.mp4").toPath()));

        // a server that ignores Range sends the whole file, which replaces the part
        server.ranged = false;
        Files.write(new File(dir, "again.mp4.download").toPath(), new byte[5000]);
        send(6, server.url("/again.mp4"));
        waitForEvent(DownloadManager.EVENT_COMPLETE, 2);
        assertArrayEquals(server.body, Files.readAllBytes(new File(dir, "again.mp4").toPath()));
    }

    @Test
    public void deleteStopsTheTaskAndForgetsIt() throws Exception {
        String url = addHeld("gone.mp4");
        File temp = new File(dir, "gone.mp4.download");
        // Sends type 4 for the held URL; the rest of the test checks that nothing of the download
        // survives.
        send(4, url);
        waitForEvent(DownloadManager.EVENT_DELETED, 1);
        server.hold = false;
        // Once released and given time, a task that had not been stopped would finish, leaving a
        // final file and a complete event.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(temp.exists());
        assertFalse(new File(dir, "gone.mp4").exists());
        assertTrue(events(DownloadManager.EVENT_COMPLETE).isEmpty());
        assertEquals(0, queued(url));
        assertFalse(service.mDownloadManager.hasTask(url));
    }

    @Test
    public void anExistingFileIsKeptReplacedOrLeftByTheSetting() throws Exception {
        byte[] old = {1, 2, 3};
        Files.write(new File(dir, "a.mp4").toPath(), old);
        // Under the default setting an existing file stays, and each new copy gets the next
        // suffix: a_1.mp4, then a_2.mp4 for the URL with a query.
        send(6, server.url("/a.mp4"));
        waitForEvent(DownloadManager.EVENT_COMPLETE, 1);
        send(6, server.url("/a.mp4?session=7"));
        waitForEvent(DownloadManager.EVENT_COMPLETE, 2);
        assertArrayEquals(old, Files.readAllBytes(new File(dir, "a.mp4").toPath()));
        assertArrayEquals(server.body, Files.readAllBytes(new File(dir, "a_1.mp4").toPath()));
        assertArrayEquals(server.body, Files.readAllBytes(new File(dir, "a_2.mp4").toPath()));

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("override_handling", "override").commit();
        Files.write(new File(dir, "b.mp4").toPath(), old);
        send(6, server.url("/b.mp4"));
        waitForEvent(DownloadManager.EVENT_COMPLETE, 3);
        assertArrayEquals(server.body, Files.readAllBytes(new File(dir, "b.mp4").toPath()));

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("override_handling", "false").commit();
        Files.write(new File(dir, "c.mp4").toPath(), old);
        send(6, server.url("/c.mp4"));
        assertEquals("File existed.", ShadowToast.getTextOfLatestToast());
        assertFalse(service.mDownloadManager.hasTask(server.url("/c.mp4")));
    }

    @Test
    public void lowBatteryPausesEveryTask() throws Exception {
        server.hold = true;
        // Sent sticky so the last battery state stays readable after the send; 5 of 100 is 5
        // percent, below the threshold of 10 set next.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 5).putExtra("scale", 100));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("battery_management", "10").commit();
        send(6, server.url("/battery.mp4"));
        waitForEvent(DownloadManager.EVENT_PAUSED, 1);

        assertEquals("The battery is low.", ShadowToast.getTextOfLatestToast());
        // The paused task no longer counts as downloading.
        assertEquals(0, service.mDownloadManager.downloadCount());
    }

    @Test
    public void startManageAgainListsEveryTask() throws Exception {
        send(6, server.url("/done.mp4"));
        waitForEvent(DownloadManager.EVENT_COMPLETE, 1);
        server.hold = true;
        send(6, server.url("/held.mp4"));
        send(3, server.url("/held.mp4"));
        // Clearing the list makes the next type 2 the only source of the events checked below.
        events.clear();

        send(2, null);
        // A repeated type 2 reports every known task again with its current state: one complete,
        // one paused.
        assertEquals(2, events(DownloadManager.EVENT_ADDED).size());
        assertEquals(server.url("/done.mp4"), events(DownloadManager.EVENT_COMPLETE).get(0).getStringExtra("url"));
        assertEquals(server.url("/held.mp4"), events(DownloadManager.EVENT_PAUSED).get(0).getStringExtra("url"));
    }

    @Test
    public void theBoundInterfaceActsOnTheManager() throws Exception {
        server.hold = true;
        // onBind runs in-process, so asInterface yields the local binder and every call reaches
        // the service directly.
        IDownloadService binder = IDownloadService.Stub.asInterface(service.onBind(new Intent()));
        String url = server.url("/bound.mp4");
        binder.startManage();
        binder.addTask(url);
        waitFor(() -> new File(dir, "bound.mp4.download").length() > 0);
        binder.pauseTask(url);
        waitForEvent(DownloadManager.EVENT_PAUSED, 1);
        server.hold = false;
        binder.continueTask(url);
        waitForEvent(DownloadManager.EVENT_COMPLETE, 1);
        binder.deleteTask(url);
        // Idling lets the deleted event reach the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, events(DownloadManager.EVENT_DELETED).size());
        assertFalse(service.mDownloadManager.hasTask(url));
    }

    @Test
    public void withoutNetworkTheTaskFails() throws Exception {
        // No active network at all, as opposed to a network that is disconnected.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        send(6, server.url("/offline.mp4"));
        waitForEvent(DownloadManager.EVENT_ERROR, 1);

        assertEquals("Network blocked.", events(DownloadManager.EVENT_ERROR).get(0).getStringExtra("error"));
        // Failing before any bytes arrive leaves no part file behind.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void anUnreachableServerFails() throws Exception {
        String url = server.url("/closed.mp4");
        // Closing first leaves nothing listening at the URL, so the connection itself fails.
        server.close();
        send(6, url);
        waitForEvent(DownloadManager.EVENT_ERROR, 1);

        assertEquals(url, events(DownloadManager.EVENT_ERROR).get(0).getStringExtra("url"));
        assertEquals(0, dir.list().length);
    }

    private void connect(int type, boolean connected) {
        // Registers network info of the given type as either fully connected or fully
        // disconnected.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(type,
                ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, type, 0, connected,
                        connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void wifiOnlyPausesOnMobileDataAndGoesOnOnWifi() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("network", "wifi").commit();
        // a device without mobile data, off wifi: nothing to tell the service
        connect(ConnectivityManager.TYPE_WIFI, false);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app).getNextStartedService());
        // The held download starts before any network change is reported.
        addHeld("wifi.mp4");

        connect(ConnectivityManager.TYPE_WIFI, false);
        connect(ConnectivityManager.TYPE_MOBILE, true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Mobile data under the wifi-only setting makes the app start the service with type 12;
        // Robolectric only records that start, so the test delivers it itself.
        Intent mobile = shadowOf(app).getNextStartedService();
        assertEquals(12, mobile.getIntExtra("type", -1));
        send(mobile);
        waitForEvent(DownloadManager.EVENT_PAUSED, 1);

        server.hold = false;
        connect(ConnectivityManager.TYPE_WIFI, true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent wifi = shadowOf(app).getNextStartedService();
        // Wifi coming back gives type 13, and the paused task then runs to completion.
        assertEquals(13, wifi.getIntExtra("type", -1));
        send(wifi);
        waitForEvent(DownloadManager.EVENT_COMPLETE, 1);
        assertArrayEquals(server.body, Files.readAllBytes(new File(dir, "wifi.mp4").toPath()));
    }

    @Test
    public void theIntentServiceSavesTheFileAndReportsProgress() throws Exception {
        List<Integer> progress = new ArrayList<Integer>();
        // With a null handler, results arrive on the thread that sends them, hence the lock around
        // the list.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                assertEquals(com.multi.downloader.DownloadService.UPDATE_PROGRESS, resultCode);
                synchronized (progress) {
                    progress.add(resultData.getInt("progress"));
                }
            }
        };
        // A closed server gives a URL with nothing listening behind it.
        TestServer closed = new TestServer();
        closed.close();
        Intent failing = new Intent(app, com.multi.downloader.DownloadService.class)
                .putExtra("url", closed.url("/gone.mp4")).putExtra("receiver", receiver);
        Intent intent = new Intent(app, com.multi.downloader.DownloadService.class)
                .putExtra("url", server.url("/intent.mp4")).putExtra("receiver", receiver);
        // handled in turn, so the first one's result comes before the second one's
        Robolectric.buildService(com.multi.downloader.DownloadService.class, failing).create()
                .startCommand(0, 1).withIntent(intent).startCommand(0, 2);
        waitFor(() -> {
            synchronized (progress) {
                return progress.contains(100);
            }
        });

        // The first recorded value must come from the failing download, which never reaches 100.
        assertTrue("the failed download reported 100", progress.get(0) < 100);
        assertArrayEquals(server.body, Files.readAllBytes(new File(dir, "intent.mp4").toPath()));
    }
}
