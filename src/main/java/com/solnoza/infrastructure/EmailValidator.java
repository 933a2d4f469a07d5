/*
 * Checks whether a whole string matches Android's email address pattern.
 */
package com.solnoza.infrastructure;

import android.util.Patterns;

public class EmailValidator {
    public boolean validate(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
