package com.samsung.ssl.chordservice.listeners;

import com.samsung.ssl.chordservice.data.Data;

/**
 * Event listener that triggers after data has been sent.
 *
 */
public interface OnDataSentListener {

    /**
     * When a packet has been sent
     * 
     * @param data
     *            the data that has been sent
     */
    public void onDataSent(Data data);

}
