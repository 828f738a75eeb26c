/*
 * Builds a browser screen: a WebView with JavaScript on, and an address field that loads what is
 * typed. Some links are not opened but sent to the app's download service through file_download,
 * which also shows a short toast: those that Util.getMimeTypeVideo or Util.getMimeTypeFile accept,
 * and any url the WebView itself passes on as a download.
 */
package com.multi.downloader;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A web view with an address field; video and file links go to the download service.
 */
public class BrowseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_browse, container, false);
        final WebView webView = (WebView) rootView.findViewById(R.id.web_view);
        EditText address = (EditText) rootView.findViewById(R.id.address);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (Util.getMimeTypeVideo(url) || Util.getMimeTypeFile(url)) {
                    file_download(url);
                    // Returning true tells the WebView that the url is handled here, so the
                    // current page stays; returning false lets the WebView load the link itself.
                    return true;
                }
                return false;
            }
        });
        // Receives responses the WebView will not show as a page; only the url is passed on, so
        // the user agent, content disposition, MIME type and length are not used.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                file_download(url);
            }
        });
        address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // URLUtil.guessUrl completes partial input, for example a bare host name gets a
                // scheme; returning true marks the editor action as handled.
                webView.loadUrl(URLUtil.guessUrl(v.getText().toString()));
                return true;
            }
        });
        return rootView;
    }

    private void file_download(String url) {
        // setPackage confines the implicit action to this app, as startService needs a service
        // intent that names its package or class on current Android versions.
        Intent mIntent = new Intent("com.multi.downloader.services.IDownloadService");
        mIntent.setPackage("com.multi.downloader");
        mIntent.putExtra("type", 6);
        mIntent.putExtra("url", url);
        // getActivity() must be non-null here, so this only works while the fragment is attached.
        getActivity().startService(mIntent);
        Toast.makeText(getActivity(), "Download started.", Toast.LENGTH_SHORT).show();
    }
}
