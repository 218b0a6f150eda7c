/*
 * Shows the login layout and, when its connexion button is tapped, starts the main CordovaApp
 * screen and finishes itself, so back does not return to the login.
 */
package com.cylefen.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.a.d;
import android.view.View;

/**
 * The login screen: its button takes the user back into the app.
 */
public class LoginActivity extends d {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        findViewById(R.id.connexion).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, CordovaApp.class));
                finish();
            }
        });
    }
}
