/* Stand-in: the VJMS engine's callback that hands on the URL a stream can be played from. */
package com.selsatix.player;

public interface UrlChanged {
    void onUrlChanged(String strURL);
}
