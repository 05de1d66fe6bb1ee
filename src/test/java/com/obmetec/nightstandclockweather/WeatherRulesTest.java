/*
 * Checks the parsing and formatting rules of Data5Day, DataCurrent and Function.setWeatherIcon on
 * hand-built JSON, with no network. Day names and clock times depend on the default time zone, so
 * each test runs with the zone set to UTC and restores the old one afterwards.
 */
package com.obmetec.nightstandclockweather;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest
{
    /** Monday 2026-12-14 00:00 UTC. */
    private static final long MONDAY = 1797206400L;

    private TimeZone timeZone;

    @Before
    public void useUtc()
    {
        timeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreTimeZone()
    {
        TimeZone.setDefault(timeZone);
    }

    /**
     * Builds one forecast list entry with the fields that the grouping reads: the time in seconds,
     * min, max and the weather id.
     */
    private static String reading(long dt, double min, double max, int id)
    {
        return "{\"dt\":" + dt + ",\"main\":{\"temp_min\":" + min + ",\"temp_max\":" + max
                + "},\"weather\":[{\"id\":" + id + "}]}";
    }

    @Test
    public void forecastGroupsDaytimeReadingsIntoDays() throws Exception
    {
        long h = 3600;
        // The readings at 7:59 and from 21:00 on carry -50/50 and id 200, so if any were counted a
        // day's min/max would show -50 or 50.
        String[] list = {
                reading(MONDAY + 7 * h + 59 * 60, -50, 50, 200),    // 7:59, not counted
                reading(MONDAY + 8 * h, 10.4, 12, 801),
                reading(MONDAY + 14 * h, 8, 15, 500),
                reading(MONDAY + 20 * h + 59 * 60, 9, 16.6, 800),   // 20:59, still counted
                reading(MONDAY + 21 * h, -50, 50, 200),             // ends Monday
                reading(MONDAY + 33 * h, -2.5, 3, 600),
                reading(MONDAY + 45 * h, -50, 50, 200),
                reading(MONDAY + 57 * h, 1, 2, 300),
                reading(MONDAY + 69 * h, -50, 50, 200),
                reading(MONDAY + 81 * h, 5, 6, 701),
                reading(MONDAY + 93 * h, -50, 50, 200),
                reading(MONDAY + 105 * h, 7, 8, 211),
                reading(MONDAY + 117 * h, -50, 50, 200),
                reading(MONDAY + 129 * h, 0, 0, 800),               // a sixth day is left out
        };
        JSONObject json = new JSONObject("{\"cnt\":" + list.length + ",\"list\":[" + String.join(",", list) + "]}");

        StringBuilder[] days = new Data5Day().getWeather(json);
        // Monday counts 8:00, 14:00 and 20:59, giving min 8 and max 16.6, which rounds to 17; the
        // glyph matches the one expected for 501, the same group as id 500 at 14:00.
        assertEquals("Mon\n\uf019\n8/17", days[0].toString());
        // Tuesday's only counted reading is at 9:00, MONDAY plus 33 hours; its -2.5 shows as -2.
        assertEquals("Tue\n\uf01b\n-2/3", days[1].toString());
        assertEquals("Wed\n\uf01a\n1/2", days[2].toString());
        assertEquals("Thu\n\uf014\n5/6", days[3].toString());
        assertEquals("Fri\n\uf01e\n7/8", days[4].toString());

        // An empty list gives null rather than empty days.
        assertNull(new Data5Day().getWeather(new JSONObject("{\"list\":[]}")));

        // null input still yields day builders; the first reads Thu, the weekday of epoch second 0
        // in UTC, with no glyph and 0/0.
        StringBuilder[] empty = new Data5Day().getWeather(null);
        assertEquals("Thu\n\n0/0", empty[0].toString());
    }

    @Test
    public void weatherIdsMapToGlyphsByGroup()
    {
        // One id from each of 2xx, 3xx, 5xx, 6xx and 7xx, plus 800, 801 and 900, each maps to its
        // own HTML hex entity.
        assertEquals("&#xf01e;", Function.setWeatherIcon(211));
        assertEquals("&#xf01a;", Function.setWeatherIcon(300));
        assertEquals("&#xf019;", Function.setWeatherIcon(501));
        assertEquals("&#xf01b;", Function.setWeatherIcon(600));
        assertEquals("&#xf014;", Function.setWeatherIcon(741));
        assertEquals("&#xf00d;", Function.setWeatherIcon(800));
        assertEquals("&#xf013;", Function.setWeatherIcon(801));
        assertEquals("&#xf075;", Function.setWeatherIcon(900));
    }

    @Test
    public void currentWeatherFormatsItsFourFields() throws Exception
    {
        JSONObject json = new JSONObject("{\"main\":{\"temp\":21.6},\"weather\":[{\"id\":500}],"
                + "\"dt\":" + (MONDAY + 13 * 3600 + 5 * 60) + ",\"name\":\"Atlanta\"}");
        StringBuilder[] now = new DataCurrent().getWeather(json);
        // 21.6 rounds to 22; unlike the forecast labels, the glyph comes back as an entity string.
        assertEquals("22", now[0].toString());
        assertEquals("&#xf019;", now[1].toString());
        // dt is 13:05 UTC on Monday, shown as 01:05, a 12-hour clock with no AM/PM.
        assertEquals("Updated:\n01:05", now[2].toString());
        assertEquals("Atlanta", now[3].toString());

        assertNull(new DataCurrent().getWeather(null));
        // Missing weather, dt and name also give null.
        assertNull(new DataCurrent().getWeather(new JSONObject("{\"main\":{\"temp\":21.6}}")));
    }
}
