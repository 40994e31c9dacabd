/*
 * Confirm and cancel hooks for a message box; cancel does nothing unless overridden.
 */
package com.landenex.android.share.callback;

/**
 * MessageBox回调接口
 */
public interface MessageBoxCallback {
    void confirm();

    default void cancel() {
    }
}
