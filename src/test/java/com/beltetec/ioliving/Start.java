/*
 * Opens the app as a launcher would and prints the view tree of the screen the user ends up on,
 * for looking at a screen without a device. It resolves the launcher activity from the manifest,
 * starts it, and if that activity starts another one right away it follows that one hop and prints
 * the second instead.
 */
package com.beltetec.ioliving;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way the launcher does: resolves the MAIN/LAUNCHER activity the manifest
 * declares, starts it, follows the screen it opens and prints that screen's views.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        // Limiting the query to the app's own package keeps launcher activities of other packages
        // out of the result.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        Activity activity = start(Class.forName(info.activityInfo.name), launcher);
        System.out.println("Launcher activity: " + activity.getClass().getName());
        // Only one forward hop is followed; a screen that opens a third one is printed as the
        // second.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            activity = start(Class.forName(next.getComponent().getClassName()), next);
        }
        System.out.println("Screen shown: " + activity.getClass().getName());
        // Starts from android.R.id.content, so the window decor around the layout is left out.
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Class<?> type, Intent intent) {
        return Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
    }

    private static void print(View view, String indent) {
        // Views without an id get no #name; getResourceEntryName throws for an id that has no
        // entry in the resources.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        // TextView covers its subclasses too, so buttons and edit fields print their text in
        // quotes.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        // Depth first, two more spaces of indent per level, for example "    Button #loginButton"
        // beneath its parent layout.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
