package com.rallavan.androidtiendainglesa.view;

/**
 * Told of the totals of a store book's chapters once ChapterDetailListFragment has loaded them.
 */
public interface OnPageOrDurationChangeListener {
    void onDurationOrPagesChanged(int totalDuration, int totalPages, int numChapters);
}
