package com.torvito;

/**
 * Receives the result of an AdRequest.
 *
 */
interface ResponseInterface {

    /**
     * Called on the main thread once the ad and its images are loaded, or the request failed.
     */
    public void onResponse(AdResult result);
}
