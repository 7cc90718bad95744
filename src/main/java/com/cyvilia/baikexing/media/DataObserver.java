/*
 * Callback that SelectionModel calls with an image key after each real selection change.
 */
package com.cyvilia.baikexing.media;

/**
 * SelectionModel 的观察者.
 */
public interface DataObserver {
    void onSelectionChanged(String key, boolean selected);
}
