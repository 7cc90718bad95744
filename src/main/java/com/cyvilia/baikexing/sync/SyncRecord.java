/*
 * Holds the shared state of a paged sync: the page counter, pending ContentValues, the product
 * list, a callback and the running request.
 */
package com.cyvilia.baikexing.sync;

import android.content.ContentValues;

import com.cyvilia.baikexing.model.Product;
import com.cyvilia.baikexing.task.ApiTask;
import com.cyvilia.baikexing.task.TaskListener;

import java.util.LinkedList;
import java.util.List;

/**
 * Base for records synced through an ApiTask, with pending values and products. Subclasses define
 * reload and loadNextPage.
 */
abstract public class SyncRecord implements TaskListener
{
    protected int currentPage = 0;
    protected ContentValues values = new ContentValues();
    protected List<Product> items = new LinkedList<>();

    protected SyncCallback callback = null;
    protected ApiTask request = null;

    public final void setCallback(SyncCallback cb)
    {
        this.callback = cb;
    }

    public final ContentValues getValues()
    {
        // Returns the field itself, so changes made by the caller change this record's values.
        return values;
    }

    public final void mergeValues(ContentValues values)
    {
        if (values != null)
        {
            // putAll overwrites keys that are already present and keeps the others; a null
            // argument is ignored.
            this.values.putAll(values);
        }
    }

    public abstract void reload();

    public abstract void loadNextPage();
}
