/*
 * Turns a forecast response into five day summaries. getWeather walks the "list" readings in
 * order, folding each local daytime reading into the current day's lowest min, highest max and
 * lowest weather id. formatWeather then appends the icon and rounded temperatures to the day names
 * that Function.getNextDays builds from the first reading's time.
 */
package com.obmetec.nightstandclockweather;

import android.text.Html;
import android.util.Log;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Data5Day
{
    /**
     * Indexed by day 0–4; a day the loop never reaches keeps 0 for min and max and an empty icon.
     */
    private double[] min = new double[5];
    private double[] max = new double[5];
    private String[] icons = {"", "", "", "", ""};

    public StringBuilder[] getWeather(JSONObject json)
    {
        long time = 0;

        TimeZone tz = TimeZone.getDefault();

        if (json != null)
        {
            try
            {
                // Per day: lowest min, highest max and the lowest weather id
                JSONArray details = json.getJSONArray("list");
                int cnt = json.getInt("cnt");

                int day = 0;
                int dayCheck = 0;
                int mode = 899;
                // Ends after cnt readings or once day reaches 5, whichever comes first; cnt must
                // not exceed the list's length, or getJSONObject throws.
                for (int i = 0; i < cnt && day < 5; i++)
                {
                    JSONObject dayNow = details.getJSONObject(i);

                    // getOffset takes and returns milliseconds, so dt is scaled up and the result
                    // scaled back to seconds; dt plus offset is then local seconds since the
                    // epoch.
                    int offset = tz.getOffset(dayNow.getInt("dt") * 1000L) / 1000;
                    // For example, a reading at 15:00 UTC with an offset of -18000 s gives hour
                    // 10, which counts.
                    int hour = ((dayNow.getInt("dt") + offset) / 3600) % 24;


                    // Only readings between 8:00 and 20:00 local time count toward a day;
                    // the first reading outside that range after a counted one starts the next day

                    if (hour >= 8 && hour <= 20)
                    {
                        // dayCheck 0 means the day has no counted reading yet, so the first one
                        // seeds the values instead of being compared with the defaults of 0.
                        if (dayCheck == 0)
                        {
                            min[day] = dayNow.getJSONObject("main").getDouble("temp_min");
                            max[day] = dayNow.getJSONObject("main").getDouble("temp_max");
                            mode = dayNow.getJSONArray("weather").getJSONObject(0).getInt("id");
                        } else
                        {
                            min[day] = (dayNow.getJSONObject("main").getDouble("temp_min") < min[day]) ? dayNow.getJSONObject("main").getDouble("temp_min") : min[day];
                            max[day] = (dayNow.getJSONObject("main").getDouble("temp_max") > max[day]) ? dayNow.getJSONObject("main").getDouble("temp_max") : max[day];

                            int id = dayNow.getJSONArray("weather").getJSONObject(0).getInt("id");
                            // Keeps the smaller id: 500 followed by 800 keeps 500.
                            mode = (mode >= id) ? id : mode;
                        }

                        icons[day] = Function.setWeatherIcon(mode);
                        dayCheck = 1;
                    } else if (dayCheck == 1)
                    {
                        day++;
                        dayCheck = 0;
                    }
                }

                // Day names start from the first reading's date, whether or not that reading was
                // counted.
                time = details.getJSONObject(0).getInt("dt");

            } catch (JSONException e)
            {
                Log.e("SWAG", "Cannot process JSON results 5", e);
                return null;
            }
        }

        // With null json nothing is read, so the names start at epoch 0 and every day shows an
        // empty icon and 0/0.
        return formatWeather(time);
    }


    private StringBuilder[] formatWeather(long time)
    {

        StringBuilder[] dayOfWeek = Function.getNextDays(time);

        for (int i = 0; i < 5; i++)
        {
            dayOfWeek[i].append("\n")
                    .append(Html.fromHtml(icons[i]))
                    .append("\n");
            // Math.round gives whole degrees: min 61.4 and max 72.5 append "61/73".
            dayOfWeek[i].append(Math.round(min[i]))
                    .append("/")
                    .append(Math.round(max[i]));
        }

        return dayOfWeek;
    }
}
