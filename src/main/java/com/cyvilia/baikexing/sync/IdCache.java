/*
 * Keeps a single shared set of ids fetched from the server through IdListTask, one request at a
 * time. refresh starts a request with the last stored ts value unless one is already running.
 * onResult adds any idList entries when retCode is 0 and stores the new ts. It clears the request
 * in every case, so refresh can run again.
 */
package com.cyvilia.baikexing.sync;

import com.cyvilia.baikexing.api.IdListTask;
import com.cyvilia.baikexing.task.ApiTask;
import com.cyvilia.baikexing.task.TaskListener;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IdCache implements TaskListener
{
    private static IdCache instance = new IdCache();
    private HashSet<String> ids = new HashSet<>();
    /**
     * Starts at 0, so the first request sends "0".
     */
    private long timestamp = 0;
    private ApiTask request = null;

    private IdCache()
    {
    }

    public static IdCache getInstance()
    {
        return instance;
    }

    public final synchronized void refresh()
    {
        if (request == null)
        {
            request = new IdListTask();
            request.setListener(this);
            request.execute(timestamp + "");
        }
    }

    public final boolean contains(String id)
    {
        return ids.contains(id);
    }

    @Override
    public final synchronized void onResult(JSONObject rsp)
    {
        if (rsp.optInt("retCode") == 0)
        {
            timestamp = rsp.optLong("ts");
            JSONArray idlist = rsp.optJSONArray("idList");
            if (idlist != null)
            {
                for (int i = 0, n = idlist.length(); i < n; i++)
                {
                    // Ids are only added; nothing in this class removes them.
                    ids.add(idlist.optString(i));
                }
            }
        }
        request = null;
    }
}
