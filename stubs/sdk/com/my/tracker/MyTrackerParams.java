/*
 * Stand-in for the MyTracker SDK (com.my.tracker), which no registry here serves. See README.
 */
package com.my.tracker;

public final class MyTrackerParams {
    private String customUserId;

    public MyTrackerParams setCustomUserId(String customUserId) {
        this.customUserId = customUserId;
        return this;
    }

    public String getCustomUserId() {
        return customUserId;
    }
}
