package com.obmetec.nightstandclockweather;

import android.support.v4.app.FragmentManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class Function
{
    private static final String OPEN_WEATHER_MAP_API = "YOUR_API_KEY";
    /** Milliseconds that a fetch may take to connect, to read, and for its caller to wait. */
    public static final int TIMEOUT = 5000;

    /**
     * The hundreds digit picks the glyph, e.g. 501 / 100 = 5. Ids outside the listed groups get
     * the default. The result is an HTML entity meant for Html.fromHtml.
     */
    public static String setWeatherIcon(int actualId)
    {
        //Maps a weather id to a glyph of the weather icon font

        int id = actualId / 100;
        String icon = "";
        switch (id)
        {
            case 2:
                icon = "&#xf01e;";
                break;
            case 3:
                icon = "&#xf01a;";
                break;
            case 7:
                icon = "&#xf014;";
                break;
            case 8:
                icon = "&#xf013;";

                // Only id 800 itself overrides the group-8 glyph.
                if (actualId == 800)
                {
                    icon = "&#xf00d;";
                }
                break;
            case 6:
                icon = "&#xf01b;";
                break;
            case 5:
                icon = "&#xf019;";
                break;
            default:
                icon = "&#xf075;";
                break;
        }
        return icon;
    }


    /**
     * urlFormat is a format string whose three %s take latitude, longitude and units, in that order.
     * This does network I/O on the calling thread, so it is called from GetJSON's background task.
     */
    public static JSONObject getWeatherJSON(String urlFormat, String latitude, String longitude, String units)
    {
        try
        {
            URL url = new URL(String.format(urlFormat, latitude, longitude, units));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.addRequestProperty("x-api-key", OPEN_WEATHER_MAP_API);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            StringBuffer json = new StringBuffer(2000);
            String tmp = "";
            while ((tmp = reader.readLine()) != null)
            {
                json.append(tmp).append("\n");
            }
            reader.close();

            JSONObject data = new JSONObject(json.toString());

            // Any exception, including a missing "cod" field, returns null, as does any cod other
            // than 200.
            if (data.getInt("cod") != 200)
            {
                return null;
            }
            return data;
        } catch (Exception e)
        {
            Log.e("fuck", "Getting JSON failed :(");
            return null;
        }
    }

    public static String UNIXToTime(long time)
    {
        // time is in seconds.
        Date date = new Date(time * 1000L); // *1000 is to convert seconds to milliseconds

        // 12-hour clock without AM/PM, so 13:05 shows as 01:05.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");

        //Uses the device's local time zone
        sdf.setTimeZone(TimeZone.getDefault());

        return sdf.format(date);
    }

    public static StringBuilder[] getNextDays(long time)
    {
        StringBuilder[] dayArray = new StringBuilder[5];

        // Short day names in the default locale, e.g. "Mon" in English.
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE");
        // time is a long, so time * 1000 does not overflow.
        Date date = new Date(time * 1000);

        //Start at the given date, then step forward one day at a time
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        for (int i = 0; i < 5; i++)
        {
            dayArray[i] = new StringBuilder();
            Date dayPlus = c.getTime();
            dayArray[i].append(dayFormat.format(dayPlus));
            // Adding a calendar day keeps the wall-clock time across daylight-saving changes.
            c.add(Calendar.DAY_OF_YEAR, 1); // number of days to add
        }

        return dayArray;
    }

    public static void launchHelp(FragmentManager fragmentManager)
    {
        new HelpFragment().show(fragmentManager, "HelpFragment");
    }

}
