/*
 * Shows a New Download dialog. When the activity is started with a data URI, the dialog is
 * prefilled with that URI and with a name taken from the URI's last path segment. onCreate
 * rebuilds the URL and calls showDialog, which reaches getNewDownloadDialog through
 * onCreateDialog. Download passes the URL and name to the download service through file_download,
 * and both buttons finish the activity. The one exception is an empty URL field, where only a
 * toast is shown and the activity is not finished.
 */
package com.multi.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

public class PopupActivity extends Activity {
    /**
     * Stays empty when there is no data URI, so the dialog opens with both fields blank.
     */
    String dialog_url = "";
    static final int DIALOG_NEW_DOWNLOAD = 0;

    private String TAG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(getIntent().getData() != null){
            Uri data = getIntent().getData();
            String scheme = data.getScheme();
            String fullPath = data.getEncodedSchemeSpecificPart();
            dialog_url = scheme + ":" + fullPath;
        }

        // Managed dialogs are created once per id, so onCreateDialog builds this dialog only the
        // first time.
        showDialog(DIALOG_NEW_DOWNLOAD);
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Any id other than DIALOG_NEW_DOWNLOAD returns null.
        switch (id) {
            case DIALOG_NEW_DOWNLOAD:
                dialog = getNewDownloadDialog();
                break;
        }

        return dialog;
    }


    private Dialog getNewDownloadDialog() {
        // LayoutInflater의 inflate메서드를 통해 XML 리소스를 View객체로 변환한다.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_dialog1, (ViewGroup) findViewById(R.id.layout_root));

        final EditText name = (EditText) layout.findViewById(R.id.dlgDisplayName);
        // The field with id dlgPhoneNumber holds the URL in this dialog.
        final EditText url = (EditText) layout.findViewById(R.id.dlgPhoneNumber);

        // getFileNameFromUrl2 keeps the original extension, unlike getFileNameFromUrl, so "a.webm"
        // is shown as "a.webm".
        String dialog_name = Util.getFileNameFromUrl2(dialog_url);
        name.setText(dialog_name);
        url.setText(dialog_url);

        // AlertDialog.Builder클래스를 이용하여 AlertDialog를 생성한다.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setTitle("New Download");

        // 취소버튼 이벤트 처리
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                PopupActivity.this.finish();
            }
        });

        builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // isEmpty only tests the length, so a URL made only of spaces passes and is sent
                // to the service.
                if (TextUtils.isEmpty(url.getText())) {
                    Toast.makeText(getApplicationContext(), "URL is empty", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("test", "name.getText().toString() : " + name.getText().toString());
                    file_download(url.getText().toString(), name.getText().toString(), getApplicationContext());
                    dialog.dismiss();
                    PopupActivity.this.finish();
                }
            }
        });

        // AlerDialog객체를 생성하고 반환
        return builder.create();
    }

    /**
     * Sends type 6 with the URL under "url" and the user-edited name under "filename2". The toast
     * appears as soon as startService is called.
     */
    public void file_download(String url, String filename, Context c) {
        Intent mIntent = new Intent("com.multi.downloader.services.IDownloadService");
        mIntent.setPackage("com.multi.downloader");
        mIntent.putExtra("type", 6);
        mIntent.putExtra("url", url);
        mIntent.putExtra("filename2",filename);
        this.startService(mIntent);
        Toast.makeText(c, "Download started.", Toast.LENGTH_SHORT).show();
    }
}
