/*
 * Base for the app's fragments. It caches the application context when the fragment is created,
 * offers EditText helpers that tolerate null, and reports page start and end to MobclickAgent
 * under pageName on resume and pause. Subclasses in this package assign pageName in onCreateView,
 * which runs before the first onResume, and they override the no-op handleMessage.
 */
package com.cyvilia.baikexing.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.widget.EditText;

import com.umeng.analytics.MobclickAgent;

public class BaseFragment extends Fragment {

    /* Fields */

    protected Context context = null;
    /**
     * This default name is what MobclickAgent reports for a subclass that never assigns its own.
     */
    protected String pageName = "unnamed";

    /* Overrides */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps the application context rather than the activity; subclasses use it for toasts,
        // system services and adapters.
        context = getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }
    
    /**
     * This default does nothing, so a Message sent to a subclass that does not override it is
     * dropped.
     */
    public void handleMessage(Message msg) {
    }
    
    /* Utils */

    protected static String getText(EditText editText) {
        // A null EditText and a null Editable both return null, so callers get null rather than an
        // empty string.
        if (editText != null) {
            Editable editable = editText.getText();
            return editable != null ? editable.toString() : null;
        } else {
            return null;
        }
    }
    
    /**
     * A null EditText is ignored, and null text is written as an empty string.
     */
    protected static void setText(EditText editText, String text) {
        if (editText != null) {
            editText.setText(text != null ? text : "");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the page span opened in onResume under the same pageName.
        MobclickAgent.onPageEnd(pageName);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(pageName);
    }
    
}
