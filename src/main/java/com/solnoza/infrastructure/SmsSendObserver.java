package com.solnoza.infrastructure;

public class SmsSendObserver {
    /**
     * Told whether an SMS was sent or the wait timed out.
     */
    public interface SmsSendListener {
        void onSmsSendEvent(boolean sent);
    }
}
