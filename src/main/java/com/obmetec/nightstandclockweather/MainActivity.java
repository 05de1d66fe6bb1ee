/*
 * Full-screen nightstand clock with current weather and a five-day forecast. onCreate keeps the
 * screen on, finds the views and sizes them for the display. Each onStart rereads the preferences,
 * applies the date format and brightness, and posts a runnable. The runnable fetches the forecast
 * and then the current conditions through GetJSON, hands them to Data5Day and DataCurrent, writes
 * the views and reposts itself every five minutes. onStop removes the runnable, and any tap opens
 * settings, so changed preferences take effect on the next onStart.
 */
package com.obmetec.nightstandclockweather;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity
{
    /** Shown when the forecast or the current weather can't be had. */
    private static final String FAILED = "Failed to get weather info. Please recheck coordinates.";

    private LinearLayout ll;
    /**
     * Indices 0 to 4 match Data5Day's days; generateLayout may point them at the wide layout's
     * views instead.
     */
    private TextView[] dayArray = new TextView[5];

    private TextView curIcon;
    private TextView curTemp;
    private TextView lastUpdate;
    private TextView location;

    /**
     * Assigned in generateLayout, not findViews; onStart relies on onCreate having run first.
     */
    private TextClock dateBig;

    private Handler handler;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Ensure that the screen stays on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        findViews();

        // Must follow findViews, because it sizes curTemp, curIcon, lastUpdate, location and the
        // day views, which are null until then.
        generateLayout();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        String unitPreference;
        String latitude;
        String longitude;
        boolean unitSwitchPreference;
        boolean datePreference;
        boolean firstRun;
        boolean dimDisplay;

        SharedPreferences defAppPref = PreferenceManager.getDefaultSharedPreferences(this);

        // A missing key reads as true, so the help dialog appears on the very first start.
        firstRun = defAppPref.getBoolean("first_launch", true);

        unitSwitchPreference = defAppPref.getBoolean("unit_preference", true);
        datePreference = defAppPref.getBoolean("date_preference", true);

        if (firstRun)
        {
            // The flag is written before the help is shown, so later starts skip it.
            SharedPreferences.Editor editPrefs = defAppPref.edit();
            editPrefs.putBoolean("first_launch", false);
            editPrefs.apply();

            Function.launchHelp(getSupportFragmentManager());
        }

        // A checked switch, which is the default, asks the service for imperial units; otherwise
        // metric.
        unitPreference = (unitSwitchPreference) ? "imperial" : "metric";

        // The layout's own pattern comes from R.string.date_us and is set again when the switch is
        // on, since dateBig keeps whatever pattern was set last.
        if (!datePreference)
        {
            dateBig.setFormat12Hour("dd/MM\nE");    //Replace to European Date
        } else
        {
            dateBig.setFormat12Hour(getString(R.string.date_us));    //Back to the US date of the layout
        }


        // Coordinates stay strings and are inserted as typed into the request URL.
        latitude = defAppPref.getString("latitude_key", "33.780443");
        longitude = defAppPref.getString("longitude_key", "-84.405327");

        dimDisplay = defAppPref.getBoolean("checkbox_preference", true);


        WindowManager.LayoutParams lp = getWindow().getAttributes();
        //Set to dim be default
        if (dimDisplay)
        {
            // 0 asks for the lowest brightness; -1 in the else branch hands control back to the
            // system setting.
            lp.screenBrightness = 0.00f;
        } else
        {
            lp.screenBrightness = -1.0f;

        }
        getWindow().setAttributes(lp);

        // Created on the main thread, so the runnable and its view updates run there; each start
        // makes a new handler, and onStop clears the current one.
        handler = new Handler();

        // A class, not a lambda, since run() reposts itself through this, which in a lambda would
        // be the activity.
        class weatherRunnable implements Runnable
        {
            private static final String OPEN_WEATHER_MAP_URL_5 =
                    "http://api.openweathermap.org/data/2.5/forecast?lat=%s&lon=%s&units=%s";
            private static final String OPEN_WEATHER_MAP_URL_CURRENT =
                    "http://api.openweathermap.org/data/2.5/weather?lat=%s&lon=%s&units=%s";

            /**
             * Copies taken at onStart; preference changes reach them only through the next
             * onStart.
             */
            private String latitude;
            private String longitude;
            private String unitPreference;

            weatherRunnable(String latitude, String longitude, String unitPreference)
            {
                this.latitude = latitude;
                this.longitude = longitude;
                this.unitPreference = unitPreference;
            }

            @Override
            public void run()
            {
                JSONObject json = null;

                // Fresh instances each run, so no values from an earlier run carry over.
                Data5Day week = new Data5Day();
                DataCurrent now = new DataCurrent();

                try
                {
                    // get() waits for the background fetch, so the view updates below run on the
                    // handler's thread after it finishes; a fetch that takes longer counts as failed.
                    json = new GetJSON().execute(OPEN_WEATHER_MAP_URL_5, latitude, longitude, unitPreference).get(Function.TIMEOUT, TimeUnit.MILLISECONDS);
                } catch (Exception e)
                {
                    // On timeout or interruption json stays null, and the failure branch below
                    // runs.
                    Log.e("SWAG", "IDK some error.");
                }

                if (json == null)
                {
                    // Returning here skips the repost at the end, so refreshes stop until the next
                    // onStart.
                    makeToast(FAILED);
                    return;

                } else
                {
                    StringBuilder[] textContent;

                    textContent = week.getWeather(json);
                    // A forecast that lacks a field fails like one that never came.
                    if (textContent == null)
                    {
                        makeToast(FAILED);
                        return;
                    }
                    SpannableString[] prettyText = new SpannableString[5];

                    for (int i = 0; i < 5; i++)
                    {
                        // The text reads like "Mon\n", then the icon, then "\n61/73", so index 4
                        // is the icon glyph when the day name has three characters.
                        prettyText[i] = new SpannableString(textContent[i]);
                        //Enlarges the weather icon that follows the day name
                        prettyText[i].setSpan(new RelativeSizeSpan(2f),
                                4, 5, 0);
                    }
                    //Gives all my fields the text values
                    for (int i = 0; i < 5; i++)
                    {
                        dayArray[i].setText(prettyText[i]);
                    }

                }

                try
                {
                    // Passes the same four parameters as the forecast fetch: URL format, latitude,
                    // longitude and units.
                    json = new GetJSON().execute(OPEN_WEATHER_MAP_URL_CURRENT, latitude, longitude, unitPreference).get(Function.TIMEOUT, TimeUnit.MILLISECONDS);
                } catch (Exception e)
                {
                    Log.e("SWAG", "Idk again rip.");
                }

                StringBuilder[] textContent;
                // A failed fetch, or an answer that lacks a field, gives null: the views keep what
                // they showed.
                textContent = now.getWeather(json);

                if (textContent == null)
                {
                    makeToast(FAILED);
                } else
                {
                    // Indices follow DataCurrent.formatWeather: temperature, icon, update line,
                    // location.
                    curTemp.setText(textContent[0].toString());

                    // The icon is an HTML character entity, so it is parsed to its glyph before
                    // display in the weather font.
                    curIcon.setText(Html.fromHtml(textContent[1].toString()));

                    lastUpdate.setText(textContent[2].toString());

                    location.setText(textContent[3].toString());
                }


                //Refresh again in 5 minutes
                handler.postDelayed(this, 5 * 60 * 1000);

            }
        }
        //this is the starting point
        handler.post(new weatherRunnable(latitude, longitude, unitPreference));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The refresh stops with the screen; onStart posts a new one.
        handler.removeCallbacksAndMessages(null);
    }

    public void openSettings()
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }



    /**
     * Returning true consumes the gesture from ACTION_DOWN on, which lets the ACTION_UP arrive;
     * any lift that a child does not handle opens settings.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_UP)
        {
            openSettings();
        }


        return true;
    }


    /**
     * An inner class, so doInBackground can reach runOnUiThread and makeToast. params must be URL
     * format, latitude, longitude and units in that order, as Function.getWeatherJSON takes them.
     */
    public class GetJSON extends AsyncTask<String, Void, JSONObject>
    {
        @Override
        protected JSONObject doInBackground(String... params)
        {
            JSONObject json = null;

            try
            {
                // Errors inside the fetch come back as null rather than as an exception.
                json = Function.getWeatherJSON(params[0], params[1], params[2], params[3]);
                if (json == null)
                {

                    // A toast needs the main thread.
                    runOnUiThread(() -> makeToast("Weather provider service failed :("));

                }
            } catch (Exception e)
            {
                Log.e("SWAG", "Cannot process JSON request.", e);
            }

            return json;
        }

    }

    public void makeToast(String text)
    {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }


    private void findViews()
    {
        // Only curIcon gets the weather font here; the day views get it at the end of
        // generateLayout.
        Typeface weatherFont = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/weathericons-regular-webfont.ttf");

        curTemp = (TextView) findViewById(R.id.current_temp);

        curIcon = (TextView) findViewById(R.id.current_icon);
        curIcon.setTypeface(weatherFont);

        lastUpdate = (TextView) findViewById(R.id.last_updated);
        location = (TextView) findViewById(R.id.location);

        dayArray[0] = (TextView) findViewById(R.id.day0);
        dayArray[1] = (TextView) findViewById(R.id.day1);
        dayArray[2] = (TextView) findViewById(R.id.day2);
        dayArray[3] = (TextView) findViewById(R.id.day3);
        dayArray[4] = (TextView) findViewById(R.id.day4);

        ll = (LinearLayout) findViewById(R.id.linearLayout);
    }

    private void generateLayout()
    {
        // Get screen size (in pixels)
        int height = this.getResources().getDisplayMetrics().heightPixels;
        int width = this.getResources().getDisplayMetrics().widthPixels;

        Typeface weatherFont = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/weathericons-regular-webfont.ttf");

        // Taking the long and short sides makes the sizes the same in portrait and landscape.
        int heightLong = Math.max(width, height);
        int heightShort = Math.min(width, height);

        // Fetch views
        TextClock timeBig = (TextClock) findViewById(R.id.time_field);
        dateBig = (TextClock) findViewById(R.id.date_field);

        // Clock text is 30% of the short side, capped at 450 px: 1080 gives 324 px, while 1600
        // would give 480 and is cut to 450.
        timeBig.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.30f * heightShort);
        if (0.30 * heightShort > 450)
        {
            timeBig.setTextSize(TypedValue.COMPLEX_UNIT_PX, 450f);
        }

        curTemp.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.25f * heightShort);

        curIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.15f * heightShort);

        lastUpdate.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.05f * heightShort);
        location.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.05f * heightShort);

        dateBig.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.15f * heightShort);

        for (int i = 0; i < 5; i++)
        {
            // Left padding is 3% of the long side, such as 57 px on a 1920 px side.
            dayArray[i].setPadding((int) (heightLong * 0.03), 0, 0, 0);
        }

        // Wide, large screens switch to the alternate clock and forecast layout
        if (((double) heightLong / (double) heightShort) >= 1.7277777777777776 && heightShort > 800)
        {
            // A 1920x1080 screen gives a ratio of 1.78 with a short side of 1080 and lands here;
            // 1280x800 gives 1.6, matches no branch and keeps the default sizing.
            timeBig.setVisibility(View.GONE);
            timeBig = (TextClock) findViewById(R.id.time_field2);
            timeBig.setVisibility(View.VISIBLE);

            timeBig.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.40f * heightShort);
            timeBig.setScaleY(1.49f);

            ll.setVisibility(View.GONE);
            // ll ends up pointing at linearLayoutv2, and both alternate layouts are made visible.
            ll = (LinearLayout) findViewById(R.id.linearLayoutv);
            ll.setVisibility(View.VISIBLE);
            ll = (LinearLayout) findViewById(R.id.linearLayoutv2);
            ll.setVisibility(View.VISIBLE);


            // The padding loop above ran before this swap, so it set the previous day views; the
            // typeface loop at the end reaches these.
            dayArray[0] = (TextView) findViewById(R.id.day0v);
            dayArray[1] = (TextView) findViewById(R.id.day1v);
            dayArray[2] = (TextView) findViewById(R.id.day2v);
            dayArray[3] = (TextView) findViewById(R.id.day3v);
            dayArray[4] = (TextView) findViewById(R.id.day4v);

        } else if (((double) heightLong / (double) heightShort) < 1.55 && heightShort > 500)
        {
            // Near-square screens show hours and minutes on two lines
            timeBig.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.35f * heightShort);
            // A 1024x768 screen, with ratio 1.33 and short side 768, takes this branch.
            timeBig.setScaleY(1.f);
            timeBig.setScaleX(1.50f);
            timeBig.setFormat12Hour("hh\nmm");
            timeBig.setGravity(Gravity.CENTER);

        }//Small screens get a smaller clock
        else if (heightShort < 325)
        {
            // Reached only when neither branch above matched: 480x320 has ratio 1.5 but a short
            // side of 320, giving a 64 px clock.
            timeBig.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.20f * heightShort);

        }

        // Runs after the branches, so it styles whichever day views are final.
        for (int i = 0; i < 5; i++)
        {
            dayArray[i].setTypeface(weatherFont);
        }

    }

}
