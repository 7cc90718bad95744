/*
 * Starts the local HTTP and HTTPS routes for the app's servers and finds the activity that answers
 * a launcher intent in the app's own package. It builds that activity through Robolectric's full
 * lifecycle and walks its view tree depth-first. Each visible text view is printed with its kind,
 * resource name and text, or its hint when empty; an invisible or gone view hides its whole
 * subtree.
 */
package com.cyvilia.baikexing.stubs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Launcher (not a test): starts the stand-in servers, launches the manifest's launcher activity
 * under Robolectric, the app's host here, and prints what its first screen shows. Run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppServerStub.start();
        UpdateServerStub.start();
        AlimamaStub.start();
        AppServerPromotionRoutes.start();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        String name = found.get(0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        System.out.println("== " + name + " ==");
        print(activity.getWindow().getDecorView());
    }

    /** Prints each shown text, field and box of the screen, one a line. */
    public static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            String kind = view instanceof EditText ? "field" : view instanceof CompoundButton ? "box" : "text";
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            if (view instanceof CompoundButton) {
                shown = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + shown;
            }
            System.out.println(kind + " " + id + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
