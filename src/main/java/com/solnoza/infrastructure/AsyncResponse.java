package com.solnoza.infrastructure;

/**
 * Receives the result of a background task in onPostExecute.
 */
public interface AsyncResponse {
    void processFinish(String output);
}
