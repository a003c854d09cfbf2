/*
 * Displays one issue's web page in a WebView under a toolbar, with Up closing the screen. When a
 * caller started it for a result, a menu item lets the user file a new issue on the same topic: it
 * stores the topic in the application object and finishes with a result code the caller can test.
 * Opening it with a positive issue id also resets that issue's stored status through
 * ExistingIssues.
 */
package com.torlafen.gorequest;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows the page at the "URL" extra, titled with the "topic" extra. Started for a result by the
 * main screen, it offers "New Issue", which sets that topic and answers START_NEW_ISSUE. A "curId"
 * above 0 (from a notification) clears that issue's changed mark.
 */
public class ViewIssue extends AppCompatActivity {
    /**
     * Equals Activity.RESULT_FIRST_USER, so it cannot be mistaken for RESULT_OK (-1) or for the
     * RESULT_CANCELED (0) that the Up button leaves behind.
     */
    private static final int START_NEW_ISSUE = 1;
    private static final int NEW_ISSUE_ID = Menu.FIRST;
    private GORequestApp ad;
    private String topic;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = (GORequestApp) getApplication();
        setContentView(R.layout.view_issue);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        topic = getIntent().getStringExtra("topic");
        setTitle(topic);

        // A missing extra defaults to 0 and skips the database step; the helper is closed at once
        // because nothing else here uses it.
        long curId = getIntent().getLongExtra("curId", 0);
        if (curId > 0) {
            ExistingIssues helper = new ExistingIssues(this);
            helper.clearStatus(curId);
            helper.close();
        }

        WebView browser = findViewById(R.id.webkit);
        // A plain WebViewClient makes links open inside this WebView rather than handing them to
        // another app.
        browser.setWebViewClient(new WebViewClient());
        ad.GOLog("ViewIssue: onCreate: loading " + getIntent().getStringExtra("URL"));
        browser.loadUrl(getIntent().getStringExtra("URL"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // getCallingActivity is non-null only when the screen was started with
        // startActivityForResult, so a screen opened any other way gets no New Issue item and has
        // nobody to receive the result.
        if (getCallingActivity() != null) {
            menu.add(Menu.NONE, NEW_ISSUE_ID, Menu.NONE, "New Issue");
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // The topic is stored before finishing so the caller can read it from the application
            // object when it handles START_NEW_ISSUE.
            case NEW_ISSUE_ID:
                ad.setTopic(topic);
                setResult(START_NEW_ISSUE);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
