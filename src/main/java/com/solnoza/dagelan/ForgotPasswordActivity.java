/*
 * A single-button screen: the click trims the entered email, checks it with EmailValidator, and
 * only then calls AccountServices.ForgotPassword on the UI thread; true confirms and closes the
 * screen, false keeps it open with an error.
 */
package com.solnoza.dagelan;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solnoza.infrastructure.EmailValidator;
import com.solnoza.infrastructure.Player;
import com.solnoza.services.AccountServices;

/**
 * Asks the server to send a password reset to the email the user enters.
 */
public class ForgotPasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        final EditText textEmail = (EditText) findViewById(R.id.editTextEmail);
        findViewById(R.id.buttonResetPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Player.Play(ForgotPasswordActivity.this, R.raw.button);
                // Trimmed so stray spaces from the keyboard neither fail validation nor reach the
                // server.
                String email = textEmail.getText().toString().trim();
                if (!new EmailValidator().validate(email)) {
                    Toast.makeText(ForgotPasswordActivity.this, "Oops! Wrong email inputted", Toast.LENGTH_LONG).show();
                } else if (AccountServices.ForgotPassword(email, ForgotPasswordActivity.this)) {
                    Toast.makeText(ForgotPasswordActivity.this, "We have sent the way to reset your password to " + email, Toast.LENGTH_LONG).show();
                    // Closes only on success, so after an error the user can edit the email and
                    // retry.
                    finish();
                } else {
                    // False covers both an unknown email and a network failure, since the call
                    // returns no more than a boolean.
                    Toast.makeText(ForgotPasswordActivity.this, "Oops! We can't find an account with that email, or there is a connectivity problem. Please try again later!", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
