/*
 * Screen for editing one free-text comment kept in GORequestApp: onCreate loads it and onPause
 * writes it back, so the text survives leaving and reopening the screen. onResume takes the label
 * set up for the Message field and uses it as the hint and, once there is text, as the message
 * view's text.
 */
package com.torlafen.gorequest;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class Comments extends AppCompatActivity {
    private GORequestApp ad;
    private EditText commentField;
    private TextView messageField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ad = (GORequestApp) getApplication();

        setContentView(R.layout.comments);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Comments");

        commentField = findViewById(R.id.commentField);
        commentField.setText(ad.getDescription());
        messageField = findViewById(R.id.commentMessage);

        ad.setBorderColor(commentField);
    }

    @Override
    public void onResume() {
        super.onResume();

        String desc = ad.getAdditionalFieldLabel("Message");

        if (commentField.getText().length() > 0) {
            messageField.setText(desc);
        }

        // The message view shows only when both the label and the comment are non-empty; with an
        // empty comment the hint already shows the label. This is worked out on resume only, not
        // as the user types.
        if (desc.length() == 0 || commentField.getText().length() == 0) {
            messageField.setVisibility(View.GONE);
        }
        else {
            messageField.setVisibility(View.VISIBLE);
        }

        commentField.setHint(desc);
    }

    @Override
    public void onPause() {
        ad.setDescription(commentField.getText().toString());
        super.onPause();
    }
}
