/*
 * Settings screen for the alimama credentials, the output template and the Wi-Fi-only image
 * option, all held by the UserSettings singleton. Values are loaded into the views on every resume
 * and when the fragment is shown again. They are written back on every pause and when it is
 * hidden; the resumed flag keeps onHiddenChanged idle until the first onResume has run. Button
 * clicks clear the Session cookies, restore the default template, start a JxUpdateAgent check
 * answered by CheckUpdateListener, or run a LogoutTask whose result goes to LogoutCallback.
 */
package com.cyvilia.baikexing.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cyvilia.baikexing.R;
import com.cyvilia.baikexing.account.Constants;
import com.cyvilia.baikexing.account.UserSettings;
import com.cyvilia.baikexing.net.Session;
import com.cyvilia.baikexing.task.TaskListener;
import com.cyvilia.baikexing.api.LogoutTask;
import com.jx.update.JxUpdateAgent;

/**
 * [Settings]
 */
public final class SettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created once per fragment and reused by every logout click.
     */
    private TaskListener logoutCallback = new LogoutCallback(this);

    /* Fields */

    private boolean resumed = false;

    /* View */

    private EditText alimamaUserInput;
    private EditText alimamaPwdInput;
    private EditText templateInput;
    private Button clearCookieButton;
    private Button resetTemplateButton;
    private CheckBox wifiOnlyCheck;

    /* Overrides */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "Setting_fragment";
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // bind views
        alimamaUserInput = (EditText) view.findViewById(R.id.et_alimama_usr);
        alimamaPwdInput = (EditText) view.findViewById(R.id.et_alimama_pwd);
        templateInput = (EditText) view.findViewById(R.id.et_output_template);

        clearCookieButton = (Button) view.findViewById(R.id.btn_clear_cookie);
        resetTemplateButton = (Button) view.findViewById(R.id.btn_reset_template);
        wifiOnlyCheck = (CheckBox) view.findViewById(R.id.chb_down_image_only_wifi);
        // These two views are not kept in fields; onClick tells them apart by id.
        view.findViewById(R.id.fragment_settings_check_update).setOnClickListener(this);
        view.findViewById(R.id.fragment_settings_logout).setOnClickListener(this);
        
        // bind events
        clearCookieButton.setEnabled(!TextUtils.isEmpty(Session.getCookies()));
        // Enabled only while Session holds cookies; loadSettings and the clear click recompute
        // this state the same way.
        clearCookieButton.setOnClickListener(this);
        resetTemplateButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Show/hide changes before the first onResume are ignored. After that, resumed is never
        // reset, so every hide saves and every show reloads.
        if (this.resumed) {
            if (hidden) {
                saveSettings();
            } else {
                loadSettings();
            }
        }
    }

    private void saveSettings() {
        UserSettings userSettings = UserSettings.getInstance();
        // getText can return null, and that null is passed to UserSettings as is.
        userSettings.setUsername(getText(alimamaUserInput));
        userSettings.setPassword(getText(alimamaPwdInput));
        userSettings.setTemplate(getText(templateInput));
        userSettings.setImagesOnlyOnWifi(wifiOnlyCheck.isChecked());
        // Persists only after all four values have been set on the singleton.
        userSettings.save();
    }

    private void loadSettings() {
        UserSettings userSettings = UserSettings.getInstance();
        // setText turns null stored values into empty fields.
        setText(alimamaUserInput, userSettings.getUsername());
        setText(alimamaPwdInput, userSettings.getPassword());
        setText(templateInput, userSettings.getTemplate());
        wifiOnlyCheck.setChecked(userSettings.isImagesOnlyOnWifi());
        if (clearCookieButton != null) {
            clearCookieButton.setEnabled(!TextUtils.isEmpty(Session.getCookies()));
        }
    }

    @Override
    public void onClick(View clickedView) {
        switch (clickedView.getId()) {
            case R.id.btn_clear_cookie:
                // After the cookies are set to null, the button state is recomputed from Session
                // rather than forced off.
                Session.setCookies(null);
                clearCookieButton.setEnabled(!TextUtils.isEmpty(Session.getCookies()));
                break;
            case R.id.btn_reset_template:
                if (templateInput != null) {
                    // Only the field changes here; the default template is stored by the next
                    // saveSettings, on pause or hide.
                    templateInput.setText(Constants.DEFAULT_TEMPLATE);
                }
                break;
            case R.id.fragment_settings_check_update:
                // The listener is registered before update() and removes itself after one result;
                // passing false to setUpdateOnlyWifi lets the check run on any network.
                JxUpdateAgent.setUpdateListener(new CheckUpdateListener(this));
                JxUpdateAgent.setUpdateOnlyWifi(false);
                JxUpdateAgent.update(getContext());
                break;
            case R.id.fragment_settings_logout:
                // The current session id is the task's only argument, and LogoutCallback ends the
                // activity on success.
                String token = Session.getSessionId();
                final LogoutTask task = new LogoutTask();
                task.setListener(logoutCallback);
                task.execute(token);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are filled before resumed is set, so later show/hide events work on loaded values.
        loadSettings();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves on every pause, independent of resumed.
        saveSettings();
    }

}
