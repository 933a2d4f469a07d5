/*
 * Signs in by calling AccountServices.do_login straight from the click handler. A null result is
 * explained by checking Utility.getDeviceData: without device data the message blames
 * connectivity, with it the credentials. A returned Account is stored by
 * SignUpActivity.keepSignedIn with the Realm and PrefManager opened in onCreate, so onCreate must
 * run before any login.
 */
package com.solnoza.dagelan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solnoza.database.DagelanRealm;
import com.solnoza.entity.Account;
import com.solnoza.infrastructure.Player;
import com.solnoza.infrastructure.Utility;
import com.solnoza.notification.PrefManager;
import com.solnoza.services.AccountServices;

import io.realm.Realm;

/**
 * Sign-in with email and password. On success the account goes into CurrentAccount and Realm, as
 * after a sign-up, and the screen returns 69; back returns 96. It links to the sign-up screen
 * (whose 69 is passed on) and to the forgotten-password screen.
 */
public class LoginActivity extends BaseActivity {
    /**
     * Only sign-up is started for a result; the forgotten-password screen uses startActivity, so
     * its outcome never reaches onActivityResult.
     */
    private static final int REQUEST_SIGN_UP = 1;
    private PrefManager pref;
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        pref = new PrefManager(getApplicationContext());
        // Opened here so login() can hand it to keepSignedIn.
        realm = DagelanRealm.getRealmInstance(this);

        final EditText textEmail = (EditText) findViewById(R.id.editTextEmail);
        final EditText textPassword = (EditText) findViewById(R.id.editTextPassword);

        findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Player.Play(LoginActivity.this, R.raw.button);
                // The email is trimmed but the password is passed as typed, so leading or trailing
                // spaces count.
                login(textEmail.getText().toString().trim(), textPassword.getText().toString());
            }
        });
        findViewById(R.id.textViewSignUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Player.Play(LoginActivity.this, R.raw.button);
                startActivityForResult(new Intent(getApplicationContext(), SignUpActivity.class), REQUEST_SIGN_UP);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });
        findViewById(R.id.textViewForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Player.Play(LoginActivity.this, R.raw.button);
                startActivity(new Intent(getApplicationContext(), ForgotPasswordActivity.class));
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });
    }

    private void login(String email, String password) {
        // A blocking server call on the UI thread; the application's StrictMode thread policy
        // permits it.
        Account account = AccountServices.do_login(email, password, this);
        if (account == null) {
            // do_login gives no error detail, so missing device data is the only sign used to
            // blame connectivity.
            if (Utility.getDeviceData(this) == null) {
                Toast.makeText(this, "Oops! There seems to be a problem registering your device due to connectivity problem. Please try again in a few second!", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Oops! Wrong email or password. Please try again!", Toast.LENGTH_LONG).show();
            }
            return;
        }
        // The same storing step sign-up uses, so both paths leave CurrentAccount and Realm in one
        // state.
        SignUpActivity.keepSignedIn(this, account, realm, pref);
        // 69 tells the caller the user is signed in; setting it before finish() is what delivers
        // it.
        setResult(69);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Overrides the default back handling so the caller gets 96 instead of RESULT_CANCELED
        // (0).
        setResult(96);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than sign-up's 69, such as a sign-up left with back, keep this screen
        // open.
        super.onActivityResult(requestCode, resultCode, data);
        // A sign-up that ended signed in counts as this screen's login.
        if (requestCode == REQUEST_SIGN_UP && resultCode == 69) {
            setResult(69);
            finish();
        }
    }
}
