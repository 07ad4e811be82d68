package com.sydalor.og.manager;

/**
 * Event carrying a channel id, readable only inside this package.
 */
public class CountEntry extends ManagerEvent {

    private int channel;

    /**
     * constructor
     * @param channel
     */
    public CountEntry(int channel) {
        this.channel = channel;
    }
    
    /**
     * getChannel
     * @return channel
     */
    int getChannel() {
        return channel;
    }
}
