package com.sydalor.og.manager;

/**
 * Event carrying a single count, readable only inside this package.
 */
public class CountEntry extends ManagerEvent {

    private int count;

    /**
     * constructor
     * @param count
     */
    public CountEntry(int count) {
        this.count = count;
    }
    
    /**
     * getCount
     * @return count
     */
    int getCount() {
        return count;
    }
}
