/*
 * Receives named events within landenex as an action plus its data string.
 */
package com.landenex.android.share.callback;

/**
 * landenex 范围内的一些事件消息回调
 */

public interface LandenexMessageCallback {

    void onMessage(String action, String data);
}
