/*
 * Shows the download status of one picture book and opens it once the download succeeds. onCreate
 * checks the extras and registers a local broadcast receiver. The receiver's handler drops events
 * for other resources and maps each action to a state code for setDownloadState, with progress
 * going to updateProgress. A successful finish dismisses any open dialog, launches
 * PictureBookActivity with the same book and closes this screen. Back shows a dialog instead of
 * leaving. Its cancel button calls DbDownloadManager.cancelDownload and its ok button only
 * finishes.
 */
package com.kk.union.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.database.model.PictureDatabase;
import com.kk.union.download.DbDownloadManager;
import com.kk.union.util.Logger2;
import com.kk.union.view.CommonAlertDialog;

public class PictureBookDownloadPreviewActivity extends BaseActivity {
    private String bookResource;
    private String bookName;
    private int displayType;
    private String bookTag;

    private ProgressBar progressBar;
    private TextView statusText;
    private TextView stepText;

    private CommonAlertDialog confirmDialog;

    private DownloadStatusReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_download_preview);

        Intent intent = getIntent();
        bookResource = intent.getStringExtra("book_resource");
        // Resource key, name and tag are all required. Any failure logs and finishes before the
        // views or receiver exist, so receiver stays null and unregisterDownloadReceiver must
        // tolerate that.
        if (!PictureDatabase.isPictureKey(bookResource)) {
            Logger2.logError();
            finish();
            return;
        }

        bookName = intent.getStringExtra("book_name");
        if (TextUtils.isEmpty(bookName)) {
            Logger2.logError();
            finish();
            return;
        }

        bookTag = intent.getStringExtra("book_tag");
        if (TextUtils.isEmpty(bookTag)) {
            Logger2.logError();
            finish();
            return;
        }

        // Defaults to 1 when absent. The value is only forwarded to PictureBookActivity in
        // openPictureBook.
        displayType = intent.getIntExtra("display_type", 1);

        progressBar = (ProgressBar) findViewById(R.id.picture_download_progressbar);
        statusText = (TextView) findViewById(R.id.picture_download_status_text);
        stepText = (TextView) findViewById(R.id.picture_download_step_text);

        registerDownloadReceiver();
    }

    // States: 2 downloading, 3 paused, 4 finished, 7 waiting
    private void setDownloadState(int downloadState) {
        // Only the waiting state resets the bar to 0. Downloading, paused and finished change just
        // the status text, so the last progress stays visible.
        switch (downloadState) {
            case 7: {
                progressBar.setProgress(0);
                statusText.setText(R.string.download_waiting);
                break;
            }
            case 2: {
                statusText.setText(R.string.downloading);
                break;
            }
            case 4: {
                statusText.setText(R.string.download_finish);
                break;
            }
            case 3: {
                statusText.setText(R.string.download_pause);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The bar and label change only for state 2. The step is shown as a percentage, so step 45
     * sets the bar to 45 and the label to "45%".
     */
    private void updateProgress(int state, int step) {
        if (state == 2) {
            progressBar.setProgress(step);
            stepText.setText(step + "%");
        }
    }

    protected void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.union.action.broadcast_download_waiting");
        filter.addAction("com.kk.union.action.broadcast_download_start");
        filter.addAction("com.kk.union.action.broadcast_download_step");
        filter.addAction("com.kk.union.action.broadcast_download_paused");
        filter.addAction("com.kk.union.action.broadcast_download_finished");
        filter.addAction("com.kk.union.action.broadcast_delete_start");
        filter.addAction("com.kk.union.action.broadcast_delete_finished");
        receiver = new DownloadStatusReceiver();
        // LocalBroadcastManager delivers only broadcasts sent inside this process, so status must
        // come from the app's own download code.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    protected void unregisterDownloadReceiver() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
    }

    private class DownloadStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String dbResourceName = intent.getStringExtra("param_download_resname");
            // Broadcasts with no resource name, or a name other than this book's key, are ignored.
            // Several downloads can report on the same actions.
            if (TextUtils.isEmpty(dbResourceName))
                return;
            if (!dbResourceName.equals(bookResource)) {
                return;
            }

            if (action.equals("com.kk.union.action.broadcast_download_waiting")) {
                setDownloadState(7);
            } else if (action.equals("com.kk.union.action.broadcast_download_start")) {
                setDownloadState(2);
            } else if (action.equals("com.kk.union.action.broadcast_download_step")) {
                // A missing step extra gives 0. State 2 is set before the progress update so a
                // step event that arrives without a prior start still shows "downloading".
                int step = intent.getIntExtra("param_download_step", 0);
                setDownloadState(2);
                updateProgress(2, step);
            } else if (action.equals("com.kk.union.action.broadcast_download_paused")) {
                setDownloadState(3);
            } else if (action.equals("com.kk.union.action.broadcast_download_finished")) {
                // A missing result extra counts as failure, and a failed finish is shown as paused
                // (state 3) rather than closing the screen.
                boolean result = intent.getBooleanExtra("param_download_result", false);
                if (result) {
                    // The dialog is dismissed before the activity finishes so its window does not
                    // outlive the activity.
                    if (confirmDialog != null && confirmDialog.isShowing()) {
                        confirmDialog.dismiss();
                    }
                    setDownloadState(4);
                    openPictureBook();
                    finish();
                } else {
                    setDownloadState(3);
                }
            } else if (action.equals("com.kk.union.action.broadcast_delete_finished")) {
                // Deleting this book's data while the screen is open closes it.
                finish();
            }
        }
    }

    /**
     * A new dialog is built on every back press and replaces the field. The receiver uses that
     * field to dismiss whichever dialog is currently open.
     */
    private void showExitDialog() {
        confirmDialog = new CommonAlertDialog(this);
        confirmDialog.setTitleRes(R.string.union_download_picture_database_confirm);
        confirmDialog.setOkTextRes(R.string.yes);
        confirmDialog.setCancelTextRes(R.string.no);
        confirmDialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        confirmDialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the download comes before finish so the manager stops the transfer
                // for this resource key.
                DbDownloadManager.cancelDownload(bookResource);
                confirmDialog.dismiss();
                finish();
            }
        });
        confirmDialog.show();
    }

    /**
     * Forwards resource key, name and display type. The tag extra is checked in onCreate but not
     * passed on.
     */
    private void openPictureBook() {
        Intent intent = new Intent(this, PictureBookActivity.class);
        intent.putExtra("book_resource", bookResource);
        intent.putExtra("book_name", bookName);
        intent.putExtra("display_type", displayType);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here keeps the local broadcast manager from holding on to a destroyed
        // activity.
        unregisterDownloadReceiver();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly; leaving always goes through one of the dialog buttons.
        showExitDialog();
    }
}
