/*
 * Pages a managed-item list into the inherited items list through ItemListTask. loadNextPage
 * requests the page after currentPage and reload requests page 1. Each sends the order, category,
 * status and an optional keyword read from values, and reload does no cache refresh. onResult
 * parses each row as a ManagedItem, replaces items on page 1 and appends otherwise, then tells the
 * callback. A non-null request blocks further loads until onResult clears it.
 */
package com.cyvilia.baikexing.itemlist;

import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.api.ItemListTask;
import com.cyvilia.baikexing.model.ManagedItem;
import com.cyvilia.baikexing.model.Product;
import com.cyvilia.baikexing.sync.SyncRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FilteredItemLoader extends SyncRecord {

    protected int totalCount;
    protected int totalPage;

    @Override
    public final synchronized void onResult(JSONObject retData) {
        List<Product> list = null;
        // Reset before anything else so that a failed or empty reply still frees the loader for
        // the next call.
        request = null;

        if (retData != null) {
            final int ret = retData.optInt("retCode");
            if (ret == 0) {
                // The page and totals are stored only on success; a failed reply leaves the
                // previous ones in place.
                currentPage = retData.optInt("curPage");
                totalCount = retData.optInt("totalCount");
                totalPage = retData.optInt("totalPage");
                JSONArray jArr = retData.optJSONArray("itemList");
                list = new ArrayList<>();
                if (jArr != null) {
                    int size = jArr.length();
                    for (int i = 0; i < size; i++) {
                        ManagedItem item = new ManagedItem();
                        item.fromJson(jArr.optJSONObject(i));
                        // A ManagedItem can go into a List<Product> only because it is a Product
                        // subtype.
                        list.add(item);
                    }
                }
                if (currentPage == 1) {
                    items.clear();
                }
                items.addAll(list);
            }

            if (callback != null) {
                callback.onSynced(ret, list);
            }
        }
    }

    @Override
    public final synchronized void loadNextPage() {
        // A call made while a request is in flight does nothing, and the caller is not told.
        if (request == null) {
            request = new ItemListTask();
            request.setListener(this);

            Integer order = values.getAsInteger("order");

            int idx = order == null ? 0 : order + 1;

            Integer cat = values.getAsInteger("category");

            int category = cat == null ? 0 : cat;

            Integer st = values.getAsInteger("status");
            // A missing status is sent as "0"; unlike order, it is not shifted.
            int status = st == null ? 0 : st;

            Integer search = values.getAsInteger("searchMode");
            String keyword = (search == null || search != 1) ? null : values.getAsString("sKeywords");

            // Arguments go as strings in the fixed order page, page size, order, category, status,
            // keyword; for example, currentPage 2 requests page "3".
            request.execute("" + (currentPage + 1), "" + Constants.PAGE_SIZE, "" + idx, "" + category, "" + status, keyword);
        }
    }

    @Override
    public final synchronized void reload() {
        if (request == null) {
            request = new ItemListTask();
            request.setListener(this);

            Integer order = values.getAsInteger("order");

            int idx = order == null ? 0 : order + 1;

            Integer cat = values.getAsInteger("category");

            int category = cat == null ? 0 : cat;

            Integer st = values.getAsInteger("status");
            int status = st == null ? 0 : st;

            Integer search = values.getAsInteger("searchMode");
            String keyword = (search == null || search != 1) ? null : values.getAsString("sKeywords");

            request.execute("" + 1, "" + Constants.PAGE_SIZE, "" + idx, "" + category, "" + status, keyword);
        }
    }
}
