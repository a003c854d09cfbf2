/*
 * Screen for the user's name, email and phone, loaded from GORequestApp in onCreate and saved back
 * in onPause, so the values carry over between visits. onResume rebuilds each hint and adds " *"
 * to fields the app marks as required. It shows the reqfld note only when at least one field got
 * that mark.
 */
package com.torlafen.gorequest;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class Contact extends AppCompatActivity {
    private GORequestApp ad;
    private EditText nameField, emailField, phoneField;
    private TextView reqText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ad = (GORequestApp) getApplication();

        setContentView(R.layout.contact);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Contact Information");

        nameField = findViewById(R.id.nameField);
        emailField = findViewById(R.id.emailField);
        phoneField = findViewById(R.id.phoneField);
        reqText = findViewById(R.id.reqfld);

        nameField.setText(ad.getLastName());
        emailField.setText(ad.getLastEmail());
        phoneField.setText(ad.getLastPhone());

        // Only name and email go to setBorderColor; the phone field keeps its layout look.
        ad.setBorderColor(nameField);
        ad.setBorderColor(emailField);
    }

    @Override
    public void onResume() {
        super.onResume();

        StringBuilder name = new StringBuilder();
        // Set by any of the three checks below; it alone decides whether the required-field note
        // is visible.
        boolean required = false;

        name.append("Your name");
        // One name field covers both FirstName and LastName, so it is marked when either one is
        // required.
        if (ad.getAdditionalFieldRequired("FirstName") || ad.getAdditionalFieldRequired("LastName")) {
            name.append(" *");
            required = true;
        }
        nameField.setHint(name.toString());

        name = new StringBuilder();
        name.append("Email address for notifications");
        if (ad.getAdditionalFieldRequired("Email")) {
            name.append(" *");
            required = true;
        }
        emailField.setHint(name.toString());

        name = new StringBuilder();
        name.append("Phone # if we need to contact you");
        if (ad.getAdditionalFieldRequired("Phone")) {
            name.append(" *");
            required = true;
        }
        phoneField.setHint(name.toString());

        if (required) {
            reqText.setVisibility(View.VISIBLE);
        }
        else {
            reqText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        // Saving in onPause stores the values each time the screen is left, even if the activity
        // is destroyed later.
        ad.setLastName(nameField.getText().toString());
        ad.setLastEmail(emailField.getText().toString());
        ad.setLastPhone(phoneField.getText().toString());
        super.onPause();
    }
}
