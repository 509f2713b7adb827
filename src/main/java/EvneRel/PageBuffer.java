/*
 * Bounded queue between a producer thread calling addRows and a consumer calling take. All shared
 * state is guarded by the object's monitor, and every change wakes all waiters with notifyAll.
 * configure sets the cell limit and the column count used to size pages.
 */
package EvneRel;

import java.util.ArrayDeque;

/**
 * Pages handed from a reading thread to the caller. The writer waits while maxPages pages, or
 * more cells than the capacity, are waiting; take waits for the next page, and gives null once
 * the buffer is finished and empty.
 */
class PageBuffer {
    private final ArrayDeque<RowBuffer> pages = new ArrayDeque<>();
    private final int maxPages;
    /**
     * Limit in cells (rows times columns); unlimited until configure sets it.
     */
    private int capacity = Integer.MAX_VALUE;
    private int cells;
    private String[] columns = new String[0];
    private boolean finished;

    PageBuffer(int maxPages, ConnectionProperties props) {
        this.maxPages = maxPages;
    }

    synchronized void configure(int capacity, String[] columns) {
        this.capacity = capacity;
        this.columns = columns;
    }

    RowBuffer newRowBuffer() {
        return new RowBuffer(columns.length);
    }

    synchronized void addRows(RowBuffer page) {
        // A page of 10 rows over 4 columns counts as 40 cells.
        int size = page.rows.size() * columns.length;
        try {
            // An empty buffer always accepts a page, so a single page larger than the capacity
            // cannot wait forever.
            while (!pages.isEmpty() && (pages.size() >= maxPages || cells + size > capacity)) {
                wait();
            }
        } catch (InterruptedException e) {
            // On interrupt the page is dropped and the thread's interrupt flag is set again.
            Thread.currentThread().interrupt();
            return;
        }
        pages.add(page);
        cells += size;
        notifyAll();
    }

    synchronized void finish() {
        finished = true;
        notifyAll();
    }

    /** The next page, waiting for it; null when the reader has finished and all are taken. */
    synchronized RowBuffer take() throws InterruptedException {
        while (pages.isEmpty() && !finished) {
            wait();
        }
        RowBuffer page = pages.poll();
        if (page != null) {
            // Taking a page frees its cells and wakes a writer that may be waiting for room.
            cells -= page.rows.size() * columns.length;
            notifyAll();
        }
        return page;
    }
}
