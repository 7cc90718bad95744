package com.cyvilia.baikexing.sync;

import com.cyvilia.baikexing.model.Product;

import java.util.List;

public interface SyncCallback
{
    /**
     * Receives the reply's retCode (0 on success) together with the list of products.
     */
    public void onSynced(int retCode, List<Product> items);
}
