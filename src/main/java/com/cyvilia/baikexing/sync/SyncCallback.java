package com.cyvilia.baikexing.sync;

import com.cyvilia.baikexing.model.Product;

import java.util.List;

public interface SyncCallback
{
    /**
     * Receives an int id together with the list of products.
     */
    public void onSynced(int id, List<Product> items);
}
