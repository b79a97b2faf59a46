/*
 * Callback asking the listener to flip toward BACK or FRONT.
 */
package com.renrinex.ibnuthaymeen.interfaces;

public interface FlipFragmentListener {
    void flip(FlipDirection flipDirection);
    public static enum FlipDirection{
        BACK,FRONT;
    }
}
