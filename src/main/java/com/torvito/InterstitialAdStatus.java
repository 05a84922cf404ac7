/*
 * Links an interstitial ad to its screen through a static map from event id to property change
 * support. The ad side takes a new id and registers its listener support; the screen side is built
 * with the same id and fires events by looking that id up, so the two objects never hold each
 * other.
 */
package com.torvito;

import android.util.SparseArray;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

class InterstitialAdStatus {
    // an ad's listeners are in the map from its show() until its screen is done, so the map keeps no ad
    private static SparseArray<PropertyChangeSupport> propertyChangeSupportMap = new SparseArray<PropertyChangeSupport>();
    private static int EVENT_ID_COUNTER = 1;
    private int event_id = 0;
    private PropertyChangeSupport adPropertyChangeSupport;

    private void fireEvent(String eventName, boolean eventValue) {
	PropertyChangeSupport propertyChangeSupport = propertyChangeSupportMap.get(this.event_id);
	if (propertyChangeSupport != null) {
	    // The old value is passed as the opposite of the new one, so PropertyChangeSupport, which
	    // skips equal values, fires every time.
	    propertyChangeSupport.firePropertyChange(eventName, !eventValue, eventValue);
	}
    }

    public InterstitialAdStatus() {
	this.event_id = EVENT_ID_COUNTER++;
    }

    public InterstitialAdStatus(int id) {
	this.event_id = id;
    }

    public int getEventId() {
	return this.event_id;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
	adPropertyChangeSupport = new PropertyChangeSupport(this);
	adPropertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void register() {
	propertyChangeSupportMap.put(event_id, adPropertyChangeSupport);
    }

    public void unregister() {
	propertyChangeSupportMap.remove(event_id);
    }

    public void reset() {

    }

    public void setClicked(boolean newClick) {
	// Only true is reported; setClicked(false) does nothing.
	if (newClick)
	    fireEvent("clicked", newClick);
    }

    public void setClosed(boolean newClose) {
	if (newClose)
	    fireEvent("closed", newClose);
    }

    public void setShowed(boolean newShow) {
	if (newShow)
	    fireEvent("showed", newShow);
    }
}
