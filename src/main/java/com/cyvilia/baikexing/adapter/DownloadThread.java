/*
 * Background worker that takes items one at a time from the loader's downloadQueue and fetches
 * each through ImageDownloader.download. An item whose result is 0 goes to the front of
 * downloadedQueue, and message 4 tells the loader's handler to queue it for decoding. Any other
 * result drops the item. When the queue is empty the thread waits on downloadLock, which message 3
 * notifies.
 */
package com.cyvilia.baikexing.adapter;

import com.cyvilia.baikexing.media.ImageItem;

final class DownloadThread extends Thread
{
    final ImageLoader owner;

    public DownloadThread(ImageLoader loader)
    {
        super();
        owner = loader;
        // One step above the lowest priority and one below the load thread, so decoding is
        // favoured over downloading.
        setPriority(Thread.MIN_PRIORITY + 1);
    }

    @Override
    public final void run()
    {
        // noinspection InfiniteLoopStatement
        while (true)
        {
            // This check runs without the queue lock, so the wait branch checks the queue again
            // while holding downloadLock.
            if (!owner.downloadQueue.isEmpty())
            {
                ImageItem item = null;
                synchronized (owner.downloadQueue)
                {
                    item = owner.downloadQueue.removeFirst();
                }
                if (item != null)
                {
                    int result = ImageDownloader.download(item);
                    if (result == 0)
                    {
                        synchronized (owner.downloadedQueue)
                        {
                            owner.downloadedQueue.addFirst(item);
                            // The message is sent while downloadedQueue is still locked, so the
                            // handler sees the new item when it takes its snapshot.
                            owner.handler.sendEmptyMessage(4);
                        }
                    }
                }
            }
            else
            {
                // Sleeps until message 3 notifies downloadLock; the queue is checked again under
                // the lock so a notify sent since the check above is not lost. An interrupt
                // (ImageLoader.stop) ends the thread.
                synchronized (owner.downloadLock)
                {
                    try
                    {
                        if (owner.downloadQueue.isEmpty())
                            owner.downloadLock.wait();
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
            }
        }
    }
}
