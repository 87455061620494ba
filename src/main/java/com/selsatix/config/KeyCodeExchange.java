/*
 * Translates remote key codes into the page's numeric codes, where 0 marks a key the page never
 * receives. isCodeSend rests on that 0, and isDirectionKey tests the four D-pad keys apart from
 * the mapping.
 */
package com.selsatix.config;

import android.view.KeyEvent;

/**
 * Maps remote keys to the DOM key codes the EPG page receives.
 */
public class KeyCodeExchange {

    /**
     * The page's key code for a remote key, 0 for a key that is not mapped here.
     */
    public static int getExchangeCode(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // Digit key codes run consecutively, so the offset from KEYCODE_0 is kept: KEYCODE_7
            // gives 48 + 7 = 55.
            return 48 + keyCode - KeyEvent.KEYCODE_0;
        }
        switch (keyCode) {
        case KeyEvent.KEYCODE_PAGE_UP:
            return 33;
        case KeyEvent.KEYCODE_PAGE_DOWN:
            return 34;
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            return 179;
        case KeyEvent.KEYCODE_MEDIA_STOP:
            return 178;
        default:
            return 0;
        }
    }

    /**
     * Every mapped key is sent to the page.
     */
    public static boolean isCodeSend(int keyCode) {
        return getExchangeCode(keyCode) != 0;
    }

    public static boolean isDirectionKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }
}
