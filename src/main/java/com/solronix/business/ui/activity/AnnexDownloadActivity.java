/*
 * Shows one attachment and lets the user download or open it. The target file is the annex name
 * inside FileHelper's files folder, the same folder and name passed to the downloader, so whether
 * that file exists decides both the button label and what a tap does. The overrides handed to the
 * downloader move the progress bar and call showState again. Opening goes through an ACTION_VIEW
 * intent typed by getMimeType.
 */
package com.solronix.business.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.im.media.FileHelper;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;

import java.io.File;
import java.util.Locale;

/**
 * 附件下载: shows a message's or notice's annex (name and size), downloads it into the app's
 * files folder and opens it with the app the system offers for its type. An annex downloaded
 * before opens at once.
 */
public class AnnexDownloadActivity extends BaseActivity {

    private String fileName;
    private String fileUrl;
    private File file;
    private ProgressBar progressBar;
    private TextView stateView;
    private Button actionButton;

    /**
     * onCreate reads the extras back under the same keys. Android needs FLAG_ACTIVITY_NEW_TASK to
     * start an activity from outside an Activity, so the flag is added for any other context.
     */
    public static Intent createIntent(Context context, String fileName, String fileSize, String fileUrl) {
        Intent intent = new Intent(context, AnnexDownloadActivity.class);
        intent.putExtra("fileName", fileName);
        intent.putExtra("fileSize", fileSize);
        intent.putExtra("fileUrl", fileUrl);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * The MIME type of a file by its extension; any type when it is not known.
     */
    public static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type == null ? "*/*" : type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setChildContentView(R.layout.activity_annex_download);
        setDefaultHeadContentView();
        new TitleBarHelper(this).setTitle("附件").setBackButton(null, R.drawable.cceim_ic_return_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        fileName = getIntent().getStringExtra("fileName");
        fileUrl = getIntent().getStringExtra("fileUrl");
        file = new File(FileHelper.getFilesDir(), fileName);
        ((TextView) findViewById(R.id.tv_annex_name)).setText(fileName);
        ((TextView) findViewById(R.id.tv_annex_size)).setText(formatSize(getIntent().getStringExtra("fileSize")));
        progressBar = (ProgressBar) findViewById(R.id.pb_annex);
        stateView = (TextView) findViewById(R.id.tv_annex_state);
        actionButton = (Button) findViewById(R.id.btn_annex_action);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check is made at tap time, so a file finished since the last showState still
                // opens.
                if (file.exists()) {
                    openFile();
                } else {
                    download();
                }
            }
        });
        showState();
    }

    /**
     * Re-enables the button that download disables and sets its label and the state text from
     * whether the file exists now.
     */
    private void showState() {
        actionButton.setEnabled(true);
        actionButton.setText(file.exists() ? "打开" : "下载");
        stateView.setText(file.exists() ? "已下载" : "未下载");
    }

    private void download() {
        // Disabled so that a second tap can't start another download while this one runs.
        actionButton.setEnabled(false);
        progressBar.setProgress(0);
        stateView.setText("正在下载...");
        cn.aigestudio.downloader.a.b.a(getApplicationContext()).a(fileUrl, FileHelper.getFilesDir(), fileName,
                new cn.aigestudio.downloader.c.b() {
                    @Override
                    public void a(String name, String contentLength) {
                    }

                    @Override
                    public void a(int progress) {
                        progressBar.setProgress(progress);
                    }

                    @Override
                    public void a(File completeFile) {
                        // Fills the bar, then refreshes the button and labels from whether the
                        // file now exists.
                        progressBar.setProgress(100);
                        showState();
                    }

                    @Override
                    public boolean a(int errorCode, String errorInfo) {
                        return false;
                    }

                    @Override
                    public void a(String errorInfo) {
                        // showState runs first to re-enable the button; the failure text then
                        // replaces its label.
                        showState();
                        stateView.setText("下载失败");
                        SuperToastFactory.create(AnnexDownloadActivity.this, "附件下载失败！", SuperToast.a_2.h, 3500).show();
                    }
                });
    }

    private void openFile() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), getMimeType(file));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            SuperToastFactory.create(this, getString(R.string.openfile_error), SuperToast.a_2.h, 3500).show();
        }
    }

    private static String formatSize(String size) {
        try {
            // The size is bytes as text, e.g. "1572864" gives 1.5M and "2048" gives 2.0K; anything
            // under 1M is shown in K.
            long bytes = Long.parseLong(size.trim());
            if (bytes >= 1024 * 1024) {
                return String.format(Locale.ROOT, "%.1fM", bytes / 1024f / 1024f);
            }
            return String.format(Locale.ROOT, "%.1fK", bytes / 1024f);
        } catch (Exception e) {
            return size == null ? "" : size;
        }
    }
}
