/*
 * Pages a home product list into the inherited items list through ItemListFetcher, building the
 * page address itself instead of sending filters. loadNextPage fetches page currentPage+1 and
 * reload fetches page 1. onResult parses the rows into Products, replaces items on page 1 or
 * appends to them otherwise, and reports to the callback. Only the current page is kept, with no
 * totals. A pending request makes further load calls do nothing until onResult clears it.
 */
package com.cyvilia.baikexing.itemlist;

import com.cyvilia.baikexing.api.ItemListFetcher;
import com.cyvilia.baikexing.model.Product;
import com.cyvilia.baikexing.sync.SyncRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HomeItemLoader extends SyncRecord {

    @Override
    public final synchronized void onResult(JSONObject retData) {
        List<Product> list = null;
        // Cleared first so the loader accepts the next request whatever this reply holds.
        request = null;

        if (retData != null) {
            final int ret = retData.optInt("retCode");
            if (ret == 0) {
                currentPage = retData.optInt("curPage");
                JSONArray jArr = retData.optJSONArray("itemList");
                list = new ArrayList<>();
                if (jArr != null) {
                    int size = jArr.length();
                    for (int i = 0; i < size; i++) {
                        Product p = new Product();
                        p.fromJson(jArr.optJSONObject(i));
                        list.add(p);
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
        if (request == null) {

            // The page number goes into the address and also, as a string, into the second
            // argument; for example, currentPage 0 fetches page 1.
            String api = String.format("http://www.haodanku.com/home/index/index/p/%d.html?json=true", currentPage + 1);
            request = new ItemListFetcher();
            request.setListener(this);
            request.execute(api, "" + (currentPage + 1));
        }
    }

    @Override
    public final synchronized void reload() {
        if (request == null) {

            String api = String.format("http://www.haodanku.com/home/index/index/p/%d.html?json=true", 1);
            request = new ItemListFetcher();
            request.setListener(this);
            request.execute(api, "" + 1);
        }
    }
}
