/*
 * Reads the current-conditions response into temperature, icon, update time and place name. It
 * packs them into four builders in the order MainActivity reads them: temperature, icon entity,
 * "Updated:" with the hh:mm time, and location.
 */
package com.obmetec.nightstandclockweather;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCurrent
{
    private String location;
    /**
     * dt in seconds from the last successful getWeather, or 0 before one.
     */
    public int getTime(){ return time;}
    private int time;
    private String icon;
    private int temp;

    public StringBuilder[] getWeather(JSONObject json)
    {
        if (json != null)
        {
            try
            {

                // Adding .5 and then casting rounds positive halves up, so 71.5 gives 72, but the
                // cast truncates toward zero, so -3.7 gives -3.
                temp = (int)(json.getJSONObject("main").getDouble("temp") + .5);

                JSONArray details = json.getJSONArray("weather");
                int icn = details.getJSONObject(0).getInt("id");
                icon = Function.setWeatherIcon(icn);

                this.time = json.getInt("dt");

                location = json.getString("name");

            } catch (JSONException e)
            {
                // Any missing field aborts the current weather, and callers get null.
                Log.e("SWAG", "Cannot process JSON results Current", e);
                return null;
            }

            return formatWeather();
        }

        // With null json there is nothing to show either.
        return null;
    }




    private StringBuilder[] formatWeather()
    {
        StringBuilder[] builder = {new StringBuilder(),new StringBuilder(),new StringBuilder("Updated:\n"),new StringBuilder()};

        builder[0].append(temp);
        builder[1].append(icon);
        builder[2].append(Function.UNIXToTime(time));
        builder[3].append(location);


        return builder;
    }

}
