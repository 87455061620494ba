/*
 * Declares only Callbacks, through which an activity hears a picked settings item's id.
 */
package com.selsatix.settings;

/**
 * The settings list's callback to its activity.
 */
public class ItemListFragment {

    public interface Callbacks {
        void onItemSelected(String id);
    }
}
