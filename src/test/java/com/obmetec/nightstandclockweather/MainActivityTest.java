/*
 * Runs MainActivity under Robolectric against the loopback weather server from WeatherService,
 * which setUp starts afresh for each test and tearDown stops. A test first writes preferences,
 * then builds the activity with start() or an ActivityController. It moves the main looper clock
 * to fire timed refreshes, then reads the resulting TextViews, TextClocks, window attributes,
 * toasts and started intents. Preferences are written with commit() so they are in place before
 * the activity reads them. assertWeather holds the shared checks of the weather text.
 */
package com.obmetec.nightstandclockweather;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextClock;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import weatherservice.WeatherService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Every failure case compares toasts against this exact text, character for character.
     */
    private static final String FAILED = "Failed to get weather info. Please recheck coordinates.";

    private HttpServer weather;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception
    {
        // start() also points http.proxyHost and http.proxyPort at the new server, so this test's
        // HTTP calls reach a fresh port.
        weather = WeatherService.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // With first_launch false the help dialog stays closed; helpShowsOnTheFirstStartOnly
        // clears the preferences to see it.
        prefs.edit().putBoolean("first_launch", false).commit();
    }

    @After
    public void tearDown()
    {
        // A delay of 0 frees the port at once; the next setUp starts a new server and resets the
        // proxy properties, including the port that badCoordinatesOrNoServiceShowTheFailureToast
        // points elsewhere.
        weather.stop(0);
    }

    private MainActivity start(String qualifiers)
    {
        // Qualifiers such as w800dp-h480dp set the screen width and height in dp; the empty string
        // that most tests pass asks for none.
        RuntimeEnvironment.setQualifiers(qualifiers);
        // setup() runs create, start, resume and visible; the tests read the weather right after
        // this returns, with no looper idle in between.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The stand-in answers calls whose path ends with the given one with a bare {"cod":200}. */
    private void answerWithoutFields(String path)
    {
        WeatherService service = new WeatherService();
        // The root context is dropped first so that the new handler can take "/"; a second call
        // replaces the earlier override, so only the last path is answered bare.
        weather.removeContext("/");
        weather.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().endsWith(path))
            {
                // A plain WeatherService handler answers every other path, so those calls still go
                // through its x-api-key and coordinate checks.
                service.handle(exchange);
                return;
            }
            // The body holds nothing beyond cod, so it lacks every field that the full answers
            // carry.
            byte[] body = "{\"cod\":200}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private static String text(MainActivity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Temperature, "Updated:" with the time, place, and five labels of day, glyph and min/max. */
    private static void assertWeather(MainActivity activity, String place, int[] days, double low, double high)
    {
        // Atlanta's night 18 C and day 29 C in the server's table are 64.4 F and 84.2 F; the extra
        // degree on either side allows for rounded display, so a reading of 84.6 shown as 85 still
        // passes.
        double temp = Double.parseDouble(text(activity, R.id.current_temp));
        assertTrue(temp + " in " + low + ".." + high, temp >= low - 1 && temp <= high + 1);
        // One character in U+F000 to U+F0FF, the range that Start.java prints as weather glyphs.
        assertTrue(text(activity, R.id.current_icon).matches("[\uf000-\uf0ff]"));
        // The two-digit hour and minute come on the line after Updated:.
        assertTrue(text(activity, R.id.last_updated).matches("Updated:\n\\d\\d:\\d\\d"));
        assertEquals(place, text(activity, R.id.location));
        for (int day : days)
        {
            // Each day label has three lines: the weekday, the glyph, then min/max.
            String[] label = text(activity, day).split("\n");
            assertTrue(label[0].matches("\\w{3}"));
            assertTrue(label[1].matches("[\uf000-\uf0ff]"));
            // Splitting on / gives min and max; a negative min keeps its minus sign, as in -2/3.
            String[] minMax = label[2].split("/");
            // Only the lower bound of min and the upper bound of max are checked.
            assertTrue(label[2], Double.parseDouble(minMax[0]) >= low - 1 && Double.parseDouble(minMax[1]) <= high + 1);
        }
    }

    @Test
    public void startKeepsTheScreenOnDimmed()
    {
        // With default preferences the screen stays on at brightness 0 and the date shows the
        // month first.
        MainActivity activity = start("");
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0f, attributes.screenBrightness, 0f);
        // getFormat12Hour returns the pattern set on the clock, not the shown text, so the check
        // needs no real time.
        assertEquals("MM/dd\nE", ((TextClock) activity.findViewById(R.id.date_field)).getFormat12Hour());
    }

    @Test
    public void screenShapesTakeTheirLayouts()
    {
        // At 1920 by 1080 the second time field and both linearLayoutv rows show, while time_field
        // and linearLayout hide.
        MainActivity wide = start("w1920dp-h1080dp");
        assertEquals(View.GONE, wide.findViewById(R.id.time_field).getVisibility());
        assertEquals(View.VISIBLE, wide.findViewById(R.id.time_field2).getVisibility());
        assertEquals(View.GONE, wide.findViewById(R.id.linearLayout).getVisibility());
        assertEquals(View.VISIBLE, wide.findViewById(R.id.linearLayoutv).getVisibility());
        assertEquals(View.VISIBLE, wide.findViewById(R.id.linearLayoutv2).getVisibility());
        // The wide layout fills day0v to day4v instead of day0 to day4.
        assertWeather(wide, "Atlanta", new int[]{R.id.day0v, R.id.day1v, R.id.day2v, R.id.day3v, R.id.day4v}, 64.4, 84.2);

        TextClock square = start("w1024dp-h768dp").findViewById(R.id.time_field);
        assertEquals("hh\nmm", square.getFormat12Hour());
        // Text size is in pixels; at the default density one dp is one pixel, so 0.35 of 768 is
        // 268.8, checked to within half a pixel.
        assertEquals(0.35f * 768, square.getTextSize(), 0.5f);

        TextClock small = start("w480dp-h320dp").findViewById(R.id.time_field);
        // 480 by 320 takes 0.20 of the height, 64 pixels.
        assertEquals(0.20f * 320, small.getTextSize(), 0.5f);

        TextClock usual = start("w800dp-h480dp").findViewById(R.id.time_field);
        // 800 by 480 keeps a single hh:mm line at 0.30 of 480, 144 pixels.
        assertEquals("hh:mm", usual.getFormat12Hour());
        assertEquals(0.30f * 480, usual.getTextSize(), 0.5f);
    }

    @Test
    public void showsCurrentWeatherAndForecastInImperialUnits()
    {
        MainActivity activity = start("");
        // Default settings give Fahrenheit at coordinates that lie nearest Atlanta in the server's
        // table.
        assertWeather(activity, "Atlanta", new int[]{R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4}, 64.4, 84.2);
    }

    @Test
    public void refreshesEveryFiveMinutes()
    {
        MainActivity activity = start("");
        ((TextView) activity.findViewById(R.id.location)).setText("");
        ((TextView) activity.findViewById(R.id.day0)).setText("");
        // idleFor moves the looper clock and runs whatever falls due; after 4 minutes the cleared
        // text is still empty, and after a fifth minute the refresh has refilled it.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals("", text(activity, R.id.location));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("Atlanta", text(activity, R.id.location));
        assertFalse(text(activity, R.id.day0).isEmpty());
    }

    @Test
    public void refreshStopsWhileStoppedAndBackFromSettingsTakesTheDate()
    {
        // The date preference starts false, so the final format check shows that the restart
        // picked up the new value.
        prefs.edit().putBoolean("date_preference", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // No refresh may run after stop: five idle minutes leave the cleared location empty.
        controller.pause().stop();
        ((TextView) activity.findViewById(R.id.location)).setText("");
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals("", text(activity, R.id.location));

        prefs.edit().putBoolean("date_preference", true).commit();
        // restart and resume go through onStart again, where the preferences are read anew.
        controller.restart().resume();
        // idle runs what the restart posted without moving the clock.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Atlanta", text(activity, R.id.location));
        assertEquals("MM/dd\nE", ((TextClock) activity.findViewById(R.id.date_field)).getFormat12Hour());
    }

    /**
     * Six TIMEOUT periods cover three starts, and the last of them waits on an unanswered socket.
     */
    @Test(timeout = 6 * Function.TIMEOUT)
    public void badCoordinatesOrNoServiceShowTheFailureToast() throws Exception
    {
        // A non-numeric latitude fails and leaves the location empty.
        prefs.edit().putString("latitude_key", "abc").commit();
        MainActivity activity = start("");
        assertTrue(ShadowToast.showedToast(FAILED));
        assertEquals("", text(activity, R.id.location));

        prefs.edit().remove("latitude_key").commit();
        ShadowToast.reset();
        // With the server stopped, the proxy port refuses connections.
        weather.stop(0);
        start("");
        assertTrue(ShadowToast.showedToast(FAILED));

        // A service that takes the request and never answers: the screen waits a bounded time
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            // With a backlog of 50, the system accepts connections on this socket that nothing
            // reads, so the request gets no answer; the proxy host is still loopback from setUp.
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            ShadowToast.reset();
            long begin = System.currentTimeMillis();
            start("");
            // The start must give up in under two TIMEOUT periods, so the wait has a bound.
            assertTrue(System.currentTimeMillis() - begin < 2 * Function.TIMEOUT);
            assertTrue(ShadowToast.showedToast(FAILED));
        }
    }

    @Test
    public void answersThatLackFieldsShowTheFailureToast()
    {
        MainActivity activity = start("");
        // Only the current-weather call is answered bare; the forecast still comes back whole.
        answerWithoutFields("weather");
        ShadowToast.reset();
        ((TextView) activity.findViewById(R.id.day0)).setText("");
        // At the five-minute refresh the bare answer brings the toast, yet the old location stays
        // and the forecast refills day0, so one failed call doesn't stop the other call's result
        // from showing.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertEquals("Atlanta", text(activity, R.id.location));
        assertFalse(text(activity, R.id.day0).isEmpty());

        // This override sends weather back to the full answer and makes the forecast bare; a fresh
        // start then shows the toast.
        answerWithoutFields("forecast");
        ShadowToast.reset();
        start("");
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpShowsOnTheFirstStartOnly()
    {
        // Cleared preferences hold no first_launch, so this start counts as the first.
        prefs.edit().clear().commit();
        Fragment help = start("").getSupportFragmentManager().findFragmentByTag("HelpFragment");
        assertTrue(((HelpFragment) help).getDialog().isShowing());
        // The activity writes first_launch as false, so the second start shows no help.
        assertFalse(prefs.getBoolean("first_launch", true));
        assertNull(start("").getSupportFragmentManager().findFragmentByTag("HelpFragment"));
    }

    @Test
    public void tapOpensSettings()
    {
        MainActivity activity = start("");
        // DOWN then UP at the same point, 10 ms apart, make a single tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 50, 0));
        // getNextStartedActivity returns the intent that was passed to startActivity, recorded
        // without launching it.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changedSettingsShowOnTheNextStart()
    {
        // unit false should bring the Celsius range 7 to 14, London's night and day values, and
        // 51.5, -0.1 lies nearest London in the server's table.
        prefs.edit().putBoolean("unit_preference", false).putBoolean("date_preference", false)
                .putString("latitude_key", "51.5").putString("longitude_key", "-0.1")
                .putBoolean("checkbox_preference", false).commit();
        MainActivity activity = start("");
        // -1 leaves the window at the system's default brightness, so no dimming is applied.
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals("dd/MM\nE", ((TextClock) activity.findViewById(R.id.date_field)).getFormat12Hour());
        assertWeather(activity, "London", new int[]{R.id.day0}, 7, 14);
    }
}
