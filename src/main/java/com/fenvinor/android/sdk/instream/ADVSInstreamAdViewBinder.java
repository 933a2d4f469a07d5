package com.fenvinor.android.sdk.instream;

/**
 * Makes and fills the views of in-stream ads; see InstreamAdViewBinderImpl.
 */
public interface ADVSInstreamAdViewBinder {
}
