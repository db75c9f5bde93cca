/*
 * Runs the app end to end as one Robolectric test and prints what each screen shows, with no
 * assertions. It starts LaunchActivity and follows the intent it starts into Login, then fills in
 * the demo credentials and submits. It follows the relaunch into MainActivity, prints every drawer
 * entry's container text, and finally logs out and prints the Login screen that follows.
 */
package tracking.solutions.tsofleetbase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the app in its host, Robolectric, from LaunchActivity against
 * the server stand-in, logs in with the seeded user and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends ServerTestBase
{
    /**
     * Prints a header with the activity's class name and title, then the text gathered from its
     * whole window.
     */
    static void print(Activity activity)
    {
        System.out.println("=== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        System.out.print(texts(activity.getWindow().getDecorView()));
    }

    @Test
    public void run()
    {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        print(launch);
        Login login = start(Login.class, nextStarted(launch));
        ((EditText) login.findViewById(R.id.txtLogin)).setText("demo");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("demo123");
        print(login);
        login.findViewById(R.id.btnLogin).performClick();
        launch = start(LaunchActivity.class, nextStarted(login));
        MainActivity main = start(MainActivity.class, nextStarted(launch));
        print(main);
        for (String key : main.getResources().getStringArray(R.array.functions))
        {
            // Log-out is skipped inside the loop because it leaves MainActivity; it is selected
            // last, once every other screen has been printed.
            if (key.equals("LO"))
                continue;
            StartTest.selectDrawerItem(main, key);
            waitUntil(() -> true);
            System.out.println("--- drawer " + key);
            System.out.print(texts(main.findViewById(R.id.container)));
        }
        StartTest.selectDrawerItem(main, "LO");
        Intent next = shadowOf(main).getNextStartedActivity();
        print(start(Login.class, next));
    }
}
