/*
 * Called by Player's checker once no client has been attached for over 120 seconds.
 */
package com.sydalor.og.buffer;

public interface PlayerListener
{
    public void onPlayerMissing() ;
}
