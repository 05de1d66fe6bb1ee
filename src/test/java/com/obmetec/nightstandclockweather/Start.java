package com.obmetec.nightstandclockweather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weatherservice.WeatherService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the weather stand-in, opens the manifest's launcher activity
 * in Robolectric, prints what the main screen shows, then taps it and prints what opens. Its name
 * keeps it out of the test run; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        HttpServer weather = WeatherService.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        // The host's window manager never reports the window visible, and its clock starts at
        // the epoch: set both, so that the TextClocks tick with the real time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        main.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(main.getMainLooper()).idle();

        String[] names = {"time_field", "time_field2", "date_field", "current_temp", "current_icon",
                "last_updated", "location", "day0", "day1", "day2", "day3", "day4",
                "day0v", "day1v", "day2v", "day3v", "day4v"};
        System.out.println("Started " + launcher.getSimpleName());
        for (String name : names)
        {
            TextView view = main.findViewById(main.getResources().getIdentifier(name, "id", context.getPackageName()));
            if (view.isShown())
            {
                // The weather glyphs lie in the private use area: print their code points.
                StringBuilder text = new StringBuilder(name + ": ");
                view.getText().codePoints().forEach(c -> text.append(c >= 0xf000 ? String.format("[glyph U+%04X]", c)
                        : c == '\n' ? " | " : Character.toString(c)));
                System.out.println(text);
            }
        }

        long now = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("Tap opens: " + (next == null ? "nothing" : next.getComponent().getClassName()));
        weather.stop(0);
    }
}
