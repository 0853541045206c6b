package com.drarovex.koreatech.tools.controlcenter.customviews;

/**
 * This interface represents a contract in Repository pattern
 */
public interface TouchRepository {

    /**
     * Get information about gesture width (UI scope)
     */
    int getGestureWidth();


    /**
     * Set up gesture Width (Preference scope)
     */
    void setGestureWidth(int value);


    /**
     * Get information about gesture height (UI scope)
     */
    int getGestureHeight();


    /**
     * Set up gesture height (Preference scope)
     */
    void setGestureHeight(int value);


    /**
     * Get information about gesture location (UI scope)
     */
    int getGestureLocation();


    /**
     * Set up gesture location (UI, Preference scope)
     */
    void setGestureLocation(int value);


    /**
     * Get information about gesture color (UI scope)
     */
    int getGestureColor();


    /**
     * Set up gesture color (UI, Preference scope)
     */

    void setGestureColor(int value);


    /**
     * Get information about gesture transparent (UI scope)
     */
    int getGestureTransparent();


    /**
     * Set up gesture transparent (UI, Preference scope)
     */
    void setGestureTransparent(int value);
}
