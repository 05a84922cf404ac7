package com.torvito;

/**
 * Default methods for torvito supported ads
 *
 */
public interface Ad {
    
    /**
     * Set the interface listener of the ad event
     */
    public void setAdListener(AdListener listener);
    
    /**
     * Check if ad is ready for display. Return true on ads available.
     */
    public boolean isReady();

    /**
     * Attempts to load the ad specified by the corresponding spaceId
     */
    public void loadAd();
    /**
     * Stops loading ad
     */
    public void stopLoading();
    
    /**
     * Display the loaded ad
     */
    public void show();
    
    /**
     * enable/disable testing ad.
     */
    public void setTesting(boolean test);
}
