package com.torvito;

/**
 * Ads show/close/click etc action handler.
 *
 */
interface AdsHandleInterface {
    
    /**
     * Called when the ad loads.
     */
    public void onLoad();
    /**
     * Called when the ad closes.
     */
    public void onClose();
    /**
     * initiate ad click
     */
    public void onClick();
}
