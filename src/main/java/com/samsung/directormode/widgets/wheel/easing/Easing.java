/*
 * Maps elapsed time to a value that moves from begin by change over duration, using in, out or
 * in-out curves.
 */
package com.samsung.directormode.widgets.wheel.easing;

/**
 * Interface definition for easing.
 */
public interface Easing {

    double easeIn(double time, double begin, double change, double duration);

    double easeOut(double time, double begin, double change, double duration);

    double easeInOut(double time, double begin, double change, double duration);

}
