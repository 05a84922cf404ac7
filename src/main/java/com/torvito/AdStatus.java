/*
 * Tracks whether a banner ad was clicked, closed and shown, and reports each real change of a flag
 * to one property change listener.
 */
package com.torvito;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Client Ads status
 *
 */
class AdStatus {
    private boolean clicked=false, closed=false, showed = false;
    
    /**
     * Clears the flags without events, so the next true fires again after a reload.
     */
    public void reset() {
	this.clicked = false;
	this.closed = false;
	this.showed = false;
    }
    public void setClicked(boolean newClick) {
	boolean oldClicked = this.clicked;
	this.clicked = newClick;
	// An event fires only when the value changes and a listener was added: calling setShowed(true)
	// twice fires once.
	if (oldClicked != newClick && propertyChangeSupport != null) {
            propertyChangeSupport.firePropertyChange("clicked", oldClicked, newClick);
        }
    }
    public void setClosed(boolean newClose) {
	boolean oldClose = this.closed;
	this.closed = newClose;
	if (oldClose != newClose && propertyChangeSupport != null) {
            propertyChangeSupport.firePropertyChange("closed", oldClose, newClose);
        }
    }
    public void setShowed(boolean newShow) {
	boolean oldShow = this.showed;
	this.showed = newShow;
	if (oldShow != newShow && propertyChangeSupport != null) {
            propertyChangeSupport.firePropertyChange("showed", oldShow, newShow);
        }
    }

    
    protected PropertyChangeSupport propertyChangeSupport;
    
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Builds a new support object on each call, so only the last listener added is kept.
        propertyChangeSupport = new PropertyChangeSupport(this);
        propertyChangeSupport.addPropertyChangeListener(listener);
    }
}
