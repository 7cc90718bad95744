/*
 * Tracks selected image keys in selection order and tells registered observers of each change. All
 * public methods lock the instance, and observers are called while that lock is held.
 */
package com.cyvilia.baikexing.media;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 分享图片的选择状态; 最多选择 MAX_SELECTION 张, 超出时 select 返回 false.
 */
public final class SelectionModel {
    public static final int MAX_SELECTION = 9;

    private final Set<String> selected = new LinkedHashSet<String>();
    private final List<DataObserver> observers = new ArrayList<DataObserver>();

    public synchronized boolean select(ImageItem item) {
        // Reselecting returns true without notifying, so observers hear only real changes.
        if (selected.contains(item.key)) {
            return true;
        }
        // With 9 keys already held, a new key is refused and nothing is notified.
        if (selected.size() >= MAX_SELECTION) {
            return false;
        }
        selected.add(item.key);
        notifyObservers(item.key, true);
        return true;
    }

    public synchronized void unselect(ImageItem item) {
        // Observers are told only when a key was actually removed.
        if (selected.remove(item.key)) {
            notifyObservers(item.key, false);
        }
    }

    public synchronized boolean isSelected(ImageItem item) {
        // A null item counts as not selected.
        return item != null && selected.contains(item.key);
    }

    public synchronized void addObserver(DataObserver observer) {
        observers.add(observer);
    }

    public synchronized void removeObserver(DataObserver observer) {
        observers.remove(observer);
    }

    private void notifyObservers(String key, boolean isSelected) {
        // Iterating a copy lets an observer add or remove observers during its callback without
        // breaking the loop.
        for (DataObserver observer : new ArrayList<DataObserver>(observers)) {
            observer.onSelectionChanged(key, isSelected);
        }
    }
}
