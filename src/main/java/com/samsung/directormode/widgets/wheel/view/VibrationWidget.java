package com.samsung.directormode.widgets.wheel.view;

/**
 * Lets a caller switch a widget's vibration feedback on or off and read back the setting.
 */
public interface VibrationWidget {

    /**
     * Returns whether vibration feedback is enabled for this widget.
     *
     * @return whether vibration feedback is enabled for this widget.
     */
    boolean getVibrationEnabled();

    /**
     * Sets whether vibration feedback is enabled for this widget.
     *
     * @param enableVibration whether to enable vibration feedback
     */
    void setVibrationEnabled(boolean enableVibration);
}
