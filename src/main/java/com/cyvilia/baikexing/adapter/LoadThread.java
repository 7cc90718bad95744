/*
 * Decodes bitmaps for the loader on a background thread, always taking visibleQueue entries before
 * preloadQueue ones and skipping preloads while suspended. A missing file turns the entry into a
 * download request: the item is queued and message 3 is sent. When that download finishes, message
 * 4 puts the item back into visibleQueue. Visible entries that load go to doneQueue with message
 * 1, while preloaded ones are only cached. The loop ends once mode is MODE_STOP.
 */
package com.cyvilia.baikexing.adapter;

import java.io.FileNotFoundException;

import com.cyvilia.baikexing.media.CachedImage;
import com.cyvilia.baikexing.media.ImageItem;

final class LoadThread extends Thread
{
    final public static int MODE_NORMAL = 0;
    final public static int MODE_SUSPEND = 1;
    final public static int MODE_STOP = 2;

    final ImageLoader owner;
    /**
     * Set from the loader's side. stop and resumePreload notify loadLock after changing it, so a
     * waiting loop checks the new value.
     */
    int mode = MODE_NORMAL;

    public LoadThread(ImageLoader loader)
    {
        super();
        this.owner = loader;
        setPriority(Thread.MIN_PRIORITY + 2);
    }

    public final void setMode(int m)
    {
        mode = m;
    }

    @Override
    public final void run()
    {
        while (mode != MODE_STOP)
        {
            CachedImage ci;
            boolean preload = false;
            synchronized (owner.loadLock)
            {
                if (!owner.visibleQueue.isEmpty())
                {
                    ci = owner.visibleQueue.removeFirst();
                }
                else if (!owner.preloadQueue.isEmpty() && mode != MODE_SUSPEND)
                {
                    ci = owner.preloadQueue.removeFirst();
                    preload = true;
                }
                else
                {
                    // Wait for any operations
                    try
                    {
                        // When idle with a scroll pending, asks the handler for message 2 so the
                        // preload window is rebuilt before this thread waits.
                        if (owner.visibleQueue.isEmpty() && owner.scrollPending)
                            owner.handler.sendEmptyMessage(2);
                        owner.loadLock.wait();
                        ci = null;
                    }
                    catch (InterruptedException sx)
                    {
                        // An interrupt only restarts the loop, which exits if mode is MODE_STOP.
                        continue;
                    }
                }
            }

            if (ci != null)
            {
                try
                {
                    // Decoding runs outside loadLock, so other threads can queue requests
                    // meanwhile.
                    owner.fileLoader.loadBitmap(ci);
                }
                catch (FileNotFoundException fnfx)
                {
                    synchronized (owner.downloadQueue)
                    {
                        ImageItem item = ci.getItem();
                        if (!owner.downloadQueue.contains(item))
                        {
                            // Preloaded items join the back of the download queue and visible ones
                            // the front, so on-screen images download first.
                            if (preload)
                                owner.downloadQueue.addLast(item);
                            else
                                owner.downloadQueue.addFirst(item);
                            owner.handler.sendEmptyMessage(3);
                        }
                        else
                        {
                            // if queued behind the first three entries, promote it
                            int index = owner.downloadQueue.indexOf(item);
                            // Example: an item already at index 5 moves to index 0 and message 3
                            // is sent. One at index 0 to 2 stays where it is.
                            if (index > 2)
                            {
                                owner.downloadQueue.remove(item);
                                owner.downloadQueue.addFirst(item);
                                owner.handler.sendEmptyMessage(3);
                            }
                        }
                    }
                }
                if (mode == MODE_STOP)
                {
                    // Re-queue interrupted items
                    synchronized (owner.loadLock)
                    {
                        owner.visibleQueue.addFirst(ci);
                    }
                }
                else
                {
                    // An entry that is still not loaded, such as one waiting for a download, sends
                    // nothing here; message 4 will queue it again.
                    if (ci.isLoaded())
                    {
                        // only notify for non-preload items
                        if (!preload)
                        {
                            synchronized (owner.doneQueue)
                            {
                                owner.doneQueue.addFirst(ci);
                            }
                            owner.handler.sendEmptyMessage(1);
                        }
                    }
                }
            }
        }
    }
}
