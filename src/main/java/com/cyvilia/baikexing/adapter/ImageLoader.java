/*
 * Loads bitmaps for a scrolling list in the background. A LoadThread decodes entries from files, a
 * DownloadThread fetches missing files, and this object's Handler, bound to the creating thread's
 * looper, hands the results back. Entries are kept one per item id in an LRU cache. Requested
 * items go to visibleQueue and scroll-driven prefetches go to preloadQueue, both guarded by
 * loadLock. Worker threads post four messages: 1 delivers decoded bitmaps to the listener, 2
 * rebuilds the preload window, 3 wakes or starts the download thread, and 4 moves downloaded items
 * back into visibleQueue.
 */
package com.cyvilia.baikexing.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;

import com.cyvilia.baikexing.media.CachedImage;
import com.cyvilia.baikexing.media.ImageItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

final public class ImageLoader implements Handler.Callback
{
    private DataSource dataSource;
    final LinkedList<CachedImage> visibleQueue = new LinkedList<>();
    final LinkedList<CachedImage> preloadQueue = new LinkedList<>();
    final LinkedList<CachedImage> doneQueue = new LinkedList<>();
    final LinkedList<ImageItem> downloadQueue = new LinkedList<>();
    final LinkedList<ImageItem> downloadedQueue = new LinkedList<>();
    /**
     * Holds up to 500 entries keyed by item id, so repeated requests for one id get the same entry
     * while it stays cached.
     */
    private LruCache<String, CachedImage> imageCache = new LruCache<>(500);
    private LoadListener listener;

    BitmapLoader fileLoader;

    private LoadThread loadThread;
    private DownloadThread downloadThread;

    Object loadLock = new Object();
    Object downloadLock = new Object();
    Handler handler = new Handler(this);
    /**
     * Set by onScroll and cleared by message 2. The load thread reads it when idle to ask for a
     * preload rebuild.
     */
    boolean scrollPending = false;

    /**
     * Both stay -1 until setVisibleRange is called, and message 2 does nothing while either is -1.
     */
    private int firstVisible = -1;
    private int lastVisible = -1;

    public ImageLoader(Context context, DataSource ds)
    {
        fileLoader = new BitmapLoader(context);
        dataSource = ds;
    }

    final Bitmap getBitmap(ImageItem item)
    {
        return getEntry(item).getBitmap();
    }

    public final void setVisibleRange(int first, int last)
    {
        firstVisible = first;
        lastVisible = last;
    }

    final void prioritize(ImageItem item)
    {
        CachedImage ci = getEntry(item);
        synchronized (loadLock)
        {
            if (!visibleQueue.contains(ci))
            {
                visibleQueue.addFirst(ci);
            }
            // Caps visibleQueue at 21 entries by dropping the tail. A dropped entry is not loaded
            // unless it is requested again.
            if (visibleQueue.size() > 21)
                visibleQueue.removeLast();
            loadLock.notify();
            // The thread is created on the first request. Both callers hold loadLock here, so only
            // one thread is started.
            ensureLoadThread();
        }
    }

    private CachedImage getEntry(ImageItem item)
    {
        CachedImage ci = imageCache.get(item.id);
        // On a miss a new CachedImage is created and cached, so later lookups with the same id
        // return it until it is evicted.
        if (ci == null)
        {
            ci = new CachedImage(item);
            imageCache.put(item.id, ci);
        }
        return ci;
    }

    public final void setListener(LoadListener l)
    {
        listener = l;
    }

    private void ensureLoadThread()
    {
        if (loadThread == null)
        {
            loadThread = new LoadThread(this);
            loadThread.start();
        }
    }

    public final void pausePreload()
    {
        // Suspending only holds back preloadQueue entries; visibleQueue entries still load.
        if (loadThread != null)
            loadThread.setMode(LoadThread.MODE_SUSPEND);
    }

    public final void resumePreload()
    {
        if (loadThread != null)
        {
            synchronized (loadLock)
            {
                loadThread.setMode(LoadThread.MODE_NORMAL);
                // Wakes the thread for preload entries queued while it was suspended.
                loadLock.notify();
            }
        }
    }

    /**
     * Ends the load and download threads. The screen that owns the loader calls it when it is
     * destroyed.
     */
    public final void stop()
    {
        synchronized (loadLock)
        {
            if (loadThread != null)
            {
                loadThread.setMode(LoadThread.MODE_STOP);
                loadLock.notify();
            }
        }
        // DownloadThread returns when the interrupt reaches its wait on downloadLock.
        if (downloadThread != null)
            downloadThread.interrupt();
    }

    private void prefetch(int position)
    {
        // Out-of-range positions are skipped, so the windows near either end of the list are
        // shorter.
        if (position >= 0 && position < dataSource.count())
        {
            CachedImage ci = getEntry(dataSource.getImageItem(position));
            // Each entry is added at the front, so the last prefetch call is loaded first.
            preloadQueue.addFirst(ci);
        }
    }

    public final void onScroll()
    {
        scrollPending = true;
    }

    @Override
    public final boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            // Runs on the handler's thread. Entries that are not loaded are cleared without
            // notice.
            case 1:
                synchronized (doneQueue)
                {
                    for (CachedImage image : doneQueue)
                    {
                        if (listener != null && image.isLoaded())
                            listener.onLoaded(image.getItem(), image.getBitmap());
                    }
                    doneQueue.clear();
                }
                break;
            case 2:
                // Example: with firstVisible 10 and lastVisible 20, positions 20 to 35 are queued,
                // then 10 down to 5. Since each is added at the front, position 5 is taken first
                // and 20 last.
                if (firstVisible != -1 && lastVisible != -1 && scrollPending)
                {
                    scrollPending = false;
                    synchronized (loadLock)
                    {
                        // Drops prefetches left from the previous scroll position.
                        preloadQueue.clear();
                        for (int i = 0; i < 16; i++)
                        {
                            prefetch(lastVisible + i);
                        }
                        for (int i = 0; i < 6; i++)
                        {
                            prefetch(firstVisible - i);
                        }
                        if (!preloadQueue.isEmpty())
                            loadLock.notify();
                    }
                }
                break;
            case 3:
                synchronized (downloadLock)
                {
                    downloadLock.notify();
                    // The thread starts on the first download request; the notify wakes one that
                    // is already waiting.
                    if (downloadThread == null)
                    {
                        downloadThread = new DownloadThread(this);
                        downloadThread.start();
                    }
                }
                break;
            // Message 4: move downloaded items to the visible queue for decoding. The snapshot is
            // taken under the downloadedQueue lock and released before loadLock is taken.
            case 4:
            {
                List<ImageItem> files;
                synchronized (downloadedQueue)
                {
                    files = new ArrayList<>(downloadedQueue.size());
                    files.addAll(downloadedQueue);
                    downloadedQueue.clear();
                }
                synchronized (loadLock)
                {
                    for (ImageItem item : files)
                    {
                        if (item == null)
                            continue;
                        CachedImage ci = getEntry(item);
                        // Downloaded items go to the front of visibleQueue without the 21-entry
                        // cap that prioritize applies.
                        if (!visibleQueue.contains(ci))
                        {
                            visibleQueue.addFirst(ci);
                        }
                        loadLock.notify();
                        ensureLoadThread();
                    }
                    break;
                }
            }
        }

        return true;
    }
}
