package com.torvito;

/**
 * A listener which you should implement to observe whether the ad has loaded
 * successfully, and which can be used more generally to reflect the state of
 * this Ad in a broader sense.
 *
 */
public interface AdListener {
    /**
     * Called when the ad is received.
     */
    void onReceiveAd(Ad ad);

    /**
     * Called when an ad request failed. The error provides the reason.
     */
    void onFailedToReceiveAd(Ad ad, AdErrorCode error);

    /**
     * Called when the ad is presented on screen.
     */
    void onPresentScreen(Ad ad);

    /**
     * Called when an TorviTo ad is closed and the user's 
     * interaction with the ad has concluded.
     */
    void onDismissScreen(Ad ad);

    /**
     * Called when the user will be leaving your application.
     */
    void onLeaveApplication(Ad ad);
}
