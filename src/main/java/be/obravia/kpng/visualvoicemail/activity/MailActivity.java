/*
 * Sends the app's log files by mail when the user taps the send button. onCreate asks DebugLogger
 * to produce the log, and the click handler passes ShareManager's log URIs to sendMail. sendMail
 * turns them into files and sends them through MailManager on a background task. The result is
 * reported with a crouton, and a successful send disables the button.
 */
package be.obravia.kpng.visualvoicemail.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.activity.util.MailManager;
import be.obravia.kpng.visualvoicemail.core.CoreActivity;
import be.obravia.kpng.visualvoicemail.dashboard.DashboardActivity;
import be.obravia.kpng.visualvoicemail.manager.ShareManager;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.net.URI;
import java.util.List;

public class MailActivity extends CoreActivity {

    private ProgressBar mPrgLoading;
    private TextView mTxtTerms;
    private Button mBtnSend;

    @Override
    protected void onCreate() {
        super.onCreate();

        setContentView(R.layout.activity_mail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        findViews();
        loadListeners();

        // Requested up front so log files exist by the time the user taps send.
        DebugLogger.getInstance(this).requestLog();

    }

    private void findViews() {
        mPrgLoading = findViewById(R.id.prg_loading);
        mTxtTerms = findViewById(R.id.txt_terms);
        mBtnSend = findViewById(R.id.btn_send);

    }

    private void loadListeners() {

        mBtnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendMail(ShareManager.getLogUri(MailActivity.this));
            }
        });

    }

    /**
     * Swaps the send button and the spinner so only one is visible at a time.
     */
    private void showLoading(Boolean show) {
        mBtnSend.setVisibility(show ? View.GONE : View.VISIBLE);
        mPrgLoading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void sendMail(List<Uri> uris) {

        showLoading(true);

        final File files[] = new File[uris.size()];
        final String filenames[] = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // File(URI) accepts only absolute file-scheme URIs; any other Uri makes this throw
            // before the background task starts. An empty list yields empty arrays.
            files[i] = new File(URI.create(uris.get(i).toString()));
            filenames[i] = files[i].getName();
        }

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return MailManager.getInstance().sendMail(files, filenames);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                showLoading(false);
                if (result) {
                    // Disabled after success so the same logs cannot be sent twice from this
                    // screen.
                    mBtnSend.setEnabled(false);
                    Crouton.makeText(MailActivity.this, R.string.stats_send_success, Style.CONFIRM).show();
                } else {
                    Crouton.makeText(MailActivity.this, R.string.stats_send_failure_unknown, Style.ALERT).show();
                }
            }

        }.execute();

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onHomePressed();
        }

        return super.onOptionsItemSelected(item);
    }

    private void onHomePressed() {

        Intent myIntent = new Intent(this, DashboardActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
        finish();

    }

}
