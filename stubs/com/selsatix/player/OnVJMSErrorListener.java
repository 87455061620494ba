/* Stand-in: the VJMS engine's error callback; 520 tells that a VOD has ended. */
package com.selsatix.player;

public interface OnVJMSErrorListener {
    void onVJMSError(int nCode);
}
