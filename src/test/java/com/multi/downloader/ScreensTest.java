/*
 * Drives the app's screens under Robolectric and checks what each one shows and what it sends
 * onward. Every test starts from a MainActivity built after the download folder preference points
 * at a fresh temporary folder. Each click is followed by idle or waitFor, so the main looper runs
 * the work the click posted. Started services are only recorded, so tests either drain them with
 * lastServiceIntent or pass them to a DownloadService by calling its onStartCommand themselves.
 */
package com.multi.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.multi.downloader.services.DownloadService;
import com.multi.downloader.tasks.PasteTask;
import com.multi.downloader.utils.ClipBoard;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Gives each test its own empty folder, deleted afterwards, so files from one test never show
     * up in another test's listing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The Robolectric application shared by the activity and the tests; its shadow records every
     * service the app starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File dir;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        dir = tmp.newFolder("downloads");
        // Committed synchronously before the activity is built, so anything that reads
        // download_directory on start sees the temporary folder.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("download_directory", dir.getPath()).commit();
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        // setup() runs create, start and resume, so the home screen and its buttons exist when
        // each test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs what the main thread has to do, a drawn frame included. */
    private static void idle() {
        // Advancing the paused main looper's clock by 20 ms runs what is due now and also tasks
        // that were posted with a short delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Polls the condition every 10 ms for up to 20 seconds, idling the main looper between polls
     * because background work reports back through it; the assertion fails the test once the
     * deadline passes.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Clicks a home button, lets the fragment transaction commit, and returns whatever fragment
     * then fills the container, or null if none does.
     */
    private Fragment open(int button) {
        activity.findViewById(button).performClick();
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Intents that the window sent to the download service since the last call, the last one returned. */
    private Intent lastServiceIntent() {
        Intent last = null;
        // Draining the queue discards earlier intents, so tests call this once just to clear what
        // the activity sent while starting.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            last = i;
        }
        return last;
    }

    @Test
    public void homeButtonsOpenTheirScreensAndBackReturns() {
        // Building MainActivity has already started the service with type 2.
        assertEquals(2, lastServiceIntent().getIntExtra("type", -1));
        assertEquals("Download manager", ((Button) activity.findViewById(R.id.btn_download_manager)).getText());
        assertEquals("New download", ((Button) activity.findViewById(R.id.btn_new_download)).getText());
        assertEquals("Browse", ((Button) activity.findViewById(R.id.btn_browse_download)).getText());
        assertEquals("My video", ((Button) activity.findViewById(R.id.btn_my_video)).getText());
        assertEquals("Settings", ((Button) activity.findViewById(R.id.btn_home_settings)).getText());

        // The two arrays pair up by index: each button must put the fragment class at the same
        // position into the container.
        int[] buttons = {R.id.btn_browse_download, R.id.btn_my_video, R.id.btn_download_manager, R.id.btn_home_settings};
        Class<?>[] screens = {BrowseFragment.class, MyVideoFragment.class, DownloadListFragment.class, SettingsFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(screens[i], open(buttons[i]).getClass());
            // Android's Back pops the fragment back stack; Robolectric's onBackPressed only finishes
            assertTrue(activity.getFragmentManager().popBackStackImmediate());
            idle();
            // After the pop the container must hold HomeFragment again before the next button is
            // tried.
            assertEquals(HomeFragment.class, activity.getFragmentManager().findFragmentById(R.id.container).getClass());
        }
        // New download opens PopupActivity instead of a fragment, so only the class of the started
        // activity is checked.
        activity.findViewById(R.id.btn_new_download).performClick();
        assertEquals(PopupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newDownloadDialogSendsTheUrlAndName() {
        // Discards the intents MainActivity sent, so the null check below only sees what the
        // dialog sends.
        lastServiceIntent();
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // With the URL field empty, the positive button must show a toast and start no service.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("URL is empty", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(popup).getNextStartedService());

        ((EditText) dialog.findViewById(R.id.dlgPhoneNumber)).setText("http://host/media/clip.mp4");
        ((EditText) dialog.findViewById(R.id.dlgDisplayName)).setText("mine.mp4");
        // The field with id dlgPhoneNumber takes the URL and dlgDisplayName takes the file name;
        // the service receives them as url and filename2, with type 6.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent sent = shadowOf(popup).getNextStartedService();
        assertEquals(6, sent.getIntExtra("type", -1));
        assertEquals("http://host/media/clip.mp4", sent.getStringExtra("url"));
        assertEquals("mine.mp4", sent.getStringExtra("filename2"));
        assertEquals("Download started.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLinkFromAnotherAppFillsTheDialog() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://host/media/clip.mp4?token=1"));
        // Confirms the manifest routes a plain ACTION_VIEW of such a link to PopupActivity.
        assertEquals(PopupActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        Robolectric.buildActivity(PopupActivity.class, view).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The name is the path's last segment without the query, while the URL field keeps the
        // whole link.
        assertEquals("clip.mp4", ((EditText) dialog.findViewById(R.id.dlgDisplayName)).getText().toString());
        assertEquals("https://host/media/clip.mp4?token=1",
                ((EditText) dialog.findViewById(R.id.dlgPhoneNumber)).getText().toString());
    }

    @Test
    public void theDownloadListFollowsTheService() throws Exception {
        // Robolectric never runs a started service on its own. The test therefore creates one, and
        // deliver feeds it every recorded start intent, then idles so the results reach the list.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        Runnable deliver = () -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                service.onStartCommand(i, 0, 1);
            }
            idle();
        };
        // Delivers the type 2 start that the activity sent during setup.
        deliver.run();
        ListView list = (ListView) open(R.id.btn_download_manager).getView();
        try (TestServer server = new TestServer()) {
            // Holding the server keeps both downloads unfinished, so both rows stay in the list
            // while the buttons are tried.
            server.hold = true;
            service.onStartCommand(new Intent("com.multi.downloader.services.IDownloadService")
                    .putExtra("type", 6).putExtra("url", server.url("/clip.mp4")), 0, 1);
            service.onStartCommand(new Intent("com.multi.downloader.services.IDownloadService")
                    .putExtra("type", 6).putExtra("url", server.url("/other.mp4")), 0, 1);
            // Rows appear only after the service reports back through the main looper, so the
            // count reaches 2 only once waitFor has idled; the title carries the same count.
            waitFor(() -> list.getChildCount() == 2);
            assertEquals("Multi Downloader (2)", activity.getTitle().toString());

            // Each row is tagged with its URL, which lets the test find a row whatever its
            // position.
            View row = list.findViewWithTag(server.url("/clip.mp4"));
            row.findViewById(R.id.btn_pause).performClick();
            deliver.run();
            // Rebinding the rows makes the button visibility follow the paused state.
            activity.downloadListAdapter.notifyDataSetChanged();
            idle();
            row = list.findViewWithTag(server.url("/clip.mp4"));
            assertEquals(View.VISIBLE, row.findViewById(R.id.btn_continue).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.btn_pause).getVisibility());

            list.findViewWithTag(server.url("/other.mp4")).findViewById(R.id.btn_delete).performClick();
            deliver.run();
            // The deleted download's row disappears as soon as deliver has passed the intent to
            // the service.
            assertEquals(1, list.getChildCount());

            // Releasing the server before continuing lets the resumed download run to its end,
            // after which the row shows its play button.
            server.hold = false;
            row.findViewById(R.id.btn_continue).performClick();
            deliver.run();
            waitFor(() -> list.findViewWithTag(server.url("/clip.mp4"))
                    .findViewById(R.id.btn_play).getVisibility() == View.VISIBLE);
        }
        // The server is closed by now; playing needs only the finished file on disk.
        list.getChildAt(0).findViewById(R.id.btn_play).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        // The played file must hold the same bytes as clip.mp4 in the download folder.
        assertArrayEquals(Files.readAllBytes(new File(play.getData().getPath()).toPath()),
                Files.readAllBytes(new File(dir, "clip.mp4").toPath()));

        // The only remaining row has completed, so clearing finished rows leaves nothing and the
        // title count drops to 0.
        shadowOf(activity).clickMenuItem(R.id.clear_finished);
        idle();
        assertEquals(0, list.getChildCount());
        assertEquals("Multi Downloader (0)", activity.getTitle().toString());
    }

    @Test
    public void aFinishedRowOfUnknownTypeOpensWithAnyType() {
        ListView list = (ListView) open(R.id.btn_download_manager).getView();
        // Calling addItem and then addcompleteItem makes a row finished without a real download.
        activity.downloadListAdapter.addItem("http://host/data", new File(dir, "data").getPath());
        activity.downloadListAdapter.addcompleteItem("http://host/data", new File(dir, "data").getPath());
        idle();
        list.getChildAt(0).findViewById(R.id.btn_play).performClick();
        assertEquals("*/*", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void clearFinishedRemovesEveryFinishedRow() {
        open(R.id.btn_download_manager);
        // Four finished rows and one running row; clear_finished must leave just the running one.
        for (int i = 0; i < 4; i++) {
            activity.downloadListAdapter.addItem("http://host/" + i, "f" + i);
            activity.downloadListAdapter.addcompleteItem("http://host/" + i, "f" + i);
        }
        activity.downloadListAdapter.addItem("http://host/running", "r");
        shadowOf(activity).clickMenuItem(R.id.clear_finished);
        assertEquals(1, activity.downloadListAdapter.getCount());

        for (int i = 0; i < 4; i++) {
            // These rows are added already marked Complete; removeItem3 must drop all four and
            // again leave only the running row.
            activity.downloadListAdapter.addItem("http://host/" + i, "Complete", "f" + i, false);
        }
        activity.downloadListAdapter.removeItem3();
        assertEquals(1, activity.downloadListAdapter.getCount());
    }

    @Test
    public void browseHandsVideoLinksToTheService() {
        WebView webView = open(R.id.btn_browse_download).getView().findViewById(R.id.web_view);
        // Clears what the activity sent at start-up, so each check sees only the browser's
        // intents.
        lastServiceIntent();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // An ordinary page returns false, which lets the WebView load it, and sends nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://host/page.html"));
        assertNull(lastServiceIntent());
        // An mp4 link is intercepted instead: true is returned, and its URL goes to the service
        // with a toast.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://host/movie.mp4"));
        assertEquals("http://host/movie.mp4", lastServiceIntent().getStringExtra("url"));
        assertEquals("Download started.", ShadowToast.getTextOfLatestToast());
        // The download listener sends type 6 even when the user agent, disposition and MIME type
        // are empty.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://host/file.bin", "", "", "", 1);
        Intent sent = lastServiceIntent();
        assertEquals(6, sent.getIntExtra("type", -1));
        assertEquals("http://host/file.bin", sent.getStringExtra("url"));

        EditText address = activity.findViewById(R.id.address);
        address.setText("example.org/page.html");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.org/page.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void myVideoOpensFilesAndPastesACopy() throws Exception {
        // A three-byte file and an empty subfolder give the list one entry of each kind.
        Files.write(new File(dir, "clip.mp4").toPath(), new byte[]{1, 2, 3});
        new File(dir, "saved").mkdir();
        ListView list = (ListView) open(R.id.btn_my_video).getView();
        // Files start at index 1, and folders are listed with a trailing slash.
        assertEquals("clip.mp4", list.getAdapter().getItem(1));
        assertEquals("saved/", list.getAdapter().getItem(2));

        // Clicking a file opens it by its path, with the type taken from its extension.
        shadowOf(list).performItemClick(1);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/mp4", play.getType());
        assertEquals(new File(dir, "clip.mp4").getPath(), play.getData().getPath());

        // Long-pressing clip.mp4 and choosing the first dialog item puts the file on the clipboard
        // as a copy, as the Copied. toast below confirms.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Opening saved/ leaves only the entry at index 0 in the list.
        shadowOf(list).performItemClick(2);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(activity).clickMenuItem(R.id.paste);
        // The paste runs in the background, so the test waits for its toast.
        waitFor(() -> "Copied.".equals(ShadowToast.getTextOfLatestToast()));

        // The copy is listed inside saved/ and the original stays; clicking index 0 leads back to
        // the download folder.
        assertEquals("clip.mp4", list.getAdapter().getItem(1));
        assertTrue(new File(dir, "clip.mp4").exists());
        shadowOf(list).performItemClick(0);
        assertEquals("saved/", list.getAdapter().getItem(2));
    }

    @Test
    public void pasteReportsNothingPastedAndMoveRemovesTheSource() throws Exception {
        // With no paths given, the task reports Copy failed.
        new PasteTask(activity, dir.getPath()).execute();
        waitFor(() -> "Copy failed.".equals(ShadowToast.getTextOfLatestToast()));

        File source = tmp.newFile("moved.mp4");
        // Passing true with the path marks it as a move: afterwards the source must be gone and
        // the clipboard empty.
        ClipBoard.put(true, source.getPath());
        new PasteTask(activity, dir.getPath()).execute(ClipBoard.getPaths());
        waitFor(() -> "Moved.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(source.exists());
        assertTrue(new File(dir, "moved.mp4").exists());
        assertTrue(ClipBoard.isEmpty());

        // A source that does not exist fails the same way as an empty paste.
        new PasteTask(activity, dir.getPath()).execute(new File(tmp.getRoot(), "missing.mp4").getPath());
        waitFor(() -> "Copy failed.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void settingsHoldTheValuesThatTheServiceReads() {
        // These keys are the ones DownloadServiceTest writes directly, so the screen and the
        // service share them.
        PreferenceFragment settings = (PreferenceFragment) open(R.id.btn_home_settings);
        assertTrue(settings.findPreference("download_directory") instanceof EditTextPreference);
        ListPreference override = (ListPreference) settings.findPreference("override_handling");
        assertArrayEquals(new CharSequence[]{"new_file", "override", "false"}, override.getEntryValues());
        // battery_management starts at 1.
        assertEquals("1", ((ListPreference) settings.findPreference("battery_management")).getValue());
        assertArrayEquals(new CharSequence[]{"all", "wifi"},
                ((ListPreference) settings.findPreference("network")).getEntryValues());

        // Setting the value through the preference writes it to the default shared preferences at
        // once.
        override.setValue("override");
        assertEquals("override", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("override_handling", "new_file"));
    }
}
