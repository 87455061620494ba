/*
 * Activity that fetches a package over HTTP and opens the system installer on it. The intent's
 * extras, keyed by string resources, give an optional prompt, the address, the file name and a
 * force flag. With a prompt the user confirms first; without one the download starts at once. A
 * worker thread writes the file and posts progress, then the UI thread either starts the installer
 * or shows a network error, and the activity finishes in both cases.
 */
package com.selsatix.vjmedia.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatix.vjmedia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Downloads a package and hands it to the installer. With a title it asks first; a forced update
 * offers no later.
 */
public class VersionUpdate extends Activity {
    private TextView mTextInfo;
    private ProgressBar mProgress;
    private String mStrUrl;
    private String mStrName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_versionupdate);
        mTextInfo = findViewById(R.id.title);
        mProgress = findViewById(R.id.progressBar1);
        Intent i = getIntent();
        // A missing title extra comes back null, which is what selects the no-prompt path below.
        String strTitle = i.getStringExtra(getString(R.string.update_title));
        mStrUrl = i.getStringExtra(getString(R.string.update_url));
        mStrName = i.getStringExtra(getString(R.string.update_name));
        // Defaults to false, so an intent without the flag lets the user put the update off.
        boolean bForce = i.getBooleanExtra(getString(R.string.update_force), false);
        if (strTitle == null) {
            startDownload();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.ins_title)
                .setMessage(strTitle)
                .setPositiveButton(R.string.ins_btn_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload();
                    }
                })
                .setCancelable(!bForce);
        if (!bForce) {
            // Later and Back both finish without downloading.
            builder.setNegativeButton(R.string.ins_btn_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }
        builder.create().show();
    }

    private void showProgress(final int nPercent) {
        // Called from the download thread, so the view changes are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextInfo.setText(getString(R.string.dn_downing, nPercent));
                mProgress.setProgress(nPercent);
            }
        });
    }

    private void startDownload() {
        showProgress(0);
        // The name extra becomes the file name inside the app's external files directory; a later
        // download under the same name overwrites the file.
        final File file = new File(getExternalFilesDir(null), mStrName);
        new Thread() {
            @Override
            public void run() {
                boolean bDone = false;
                try {
                    HttpClient client = new DefaultHttpClient();
                    HttpConnectionParams.setConnectionTimeout(client.getParams(), 20000);
                    HttpResponse response = client.execute(new HttpGet(mStrUrl));
                    HttpEntity entity = response.getEntity();
                    // A status other than 200, or a response without a body, leaves bDone false
                    // and ends in the error toast.
                    if (response.getStatusLine().getStatusCode() == 200 && entity != null) {
                        long nLength = entity.getContentLength();
                        InputStream in = entity.getContent();
                        OutputStream out = new FileOutputStream(file);
                        byte[] buf = new byte[8192];
                        long nRead = 0;
                        for (int n = in.read(buf); n != -1; n = in.read(buf)) {
                            out.write(buf, 0, n);
                            nRead += n;
                            // The length is not positive when the server sends none; the bar then
                            // stays at 0 for the whole download.
                            if (nLength > 0) {
                                // With 3,000,000 of 12,000,000 bytes read this shows 300,000,000 /
                                // 12,000,000 = 25; the product is taken in long, so large files do
                                // not overflow.
                                showProgress((int) (nRead * 100 / nLength));
                            }
                        }
                        out.close();
                        in.close();
                        bDone = true;
                    }
                } catch (Exception e) {
                    Log.e("VJMedia", "download " + mStrUrl + ": " + e);
                }
                // The flag is copied into a final local because the Runnable below can only
                // capture final locals, and bDone is reassigned.
                final boolean bInstall = bDone;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bInstall) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The file URI and the package-archive type route the intent to the
                            // system installer; NEW_TASK starts it as a task of its own.
                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            Toast.makeText(VersionUpdate.this, com.talberix.jumptv.R.string.net_invalid, Toast.LENGTH_LONG).show();
                        }
                        // Finishing on both outcomes leaves nothing of this screen behind the
                        // installer or the toast.
                        finish();
                    }
                });
            }
        }.start();
    }
}
