/*
 * Called when the region dialog closes by confirm, or by cancel while a region is stored.
 */
package com.landenex.android.regionselector;

public interface landenexRegionSelectorDialogCallback {
    void onSuccess(landenexRegionSelectorDialog dialog);
}
