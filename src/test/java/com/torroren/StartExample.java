/*
 * Launches the activity named by the package's launch intent under Robolectric, then prints its
 * class name, its title and the views under the content frame, one per line, depth first, with two
 * more spaces of indent at each level.
 */
package com.torroren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app in Robolectric as the launcher does and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest has no launcher activity, and
        // the next line then throws a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the activity through create, start, resume and visible, so its layout is
        // inflated and attached before print reads it.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println(launcher.getSimpleName() + ", titled \"" + activity.getTitle() + "\":");
        // Starting at android.R.id.content prints only what setContentView put in, not the window
        // decor around it.
        print(activity.findViewById(android.R.id.content), "");
    }

    static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view instanceof EditText) {
            line += " [" + ((EditText) view).getHint() + "] " + ((EditText) view).getText();
        } else if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof WebView) {
            // Robolectric's WebView fetches nothing, so its shadow reports the last URL passed to
            // loadUrl.
            line += " on " + shadowOf((WebView) view).getLastLoadedUrl();
        }
        System.out.println(line);
        // WebView is itself a ViewGroup, so it is excluded here to leave its children unprinted.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
