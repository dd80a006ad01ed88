/*
 * Checks the weather and reverse-address lookups against a local StubServer: live answers first,
 * then the cached result and empty results once the server is stopped, then the fallbacks when the
 * address names no city or when one weather API is switched off. Each test starts a fresh server
 * and publishes its address in the paiji.webapi system property. After each test the server is
 * stopped and the static WebApis.apiHzWeatherDown switch is reset, so a test that flips it cannot
 * leak into the next.
 */
package com.pridevo.paiji.service;

import static org.junit.Assert.*;

import android.content.Context;

import com.pridevo.paiji.stub.StubServer;
import com.pridevo.paiji.stub.WebApis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {
    private StubServer server;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void up() throws Exception {
        // Port 0 lets the server take any free port, so tests never collide on a fixed one.
        server = StubServer.start(0);
        System.setProperty("paiji.webapi", server.baseUrl());
    }

    @After public void down() {
        server.stop();
        // The switch is static; without this reset, tests run after the second test would see the
        // first weather API as down.
        WebApis.apiHzWeatherDown = false;
    }

    @Test public void addressThenApiHzWeatherThenCacheThenPlaceholders() {
        GeoAddressApi.Addr a = GeoAddressApi.reverse(30.2791, 120.1651, 2000);
        assertEquals("杭州市", a.city);
        assertEquals("杭州市", WeatherService.cityFrom(a.watermarkLine));

        WeatherService.Weather w = WeatherService.fetch(ctx, 30.2791, 120.1651, a.watermarkLine, 2000);
        assertTrue(w.ok);
        // The weather result's city is the short form without the trailing 市, unlike the address
        // city asserted above.
        assertEquals("杭州", w.city);
        assertTrue(w.pressure > 0 && w.humidity >= 0);
        // The wind string must have the form "<direction>风<digit>级", for example "东北风2级", and the
        // text must end with it.
        assertTrue(w.text, w.text.contains(w.temp + "℃") && w.text.endsWith(w.wind) && w.wind.matches(".+风\\d级"));

        server.stop();   // both APIs down: a second fetch within 30 min is the cache's, a new place gets nothing
        WeatherService.Weather again = WeatherService.fetch(ctx, 30.2791, 120.1651, a.watermarkLine, 500);
        assertTrue(again.ok);
        assertEquals(w.text, again.text);
        assertEquals(w.wind, again.wind);
        // A different position with no server behind it has nothing cached, so every text comes
        // back empty rather than filled with placeholders.
        WeatherService.Weather none = WeatherService.fetch(ctx, 25.5, 110.5, "桂林市", 500);
        assertFalse(none.ok);
        assertEquals("", none.text);
        assertEquals("", none.wind);
        assertNull(GeoAddressApi.reverse(25.5, 110.5, 500));
    }

    @Test public void unknownCityFallsBackToIpAndApiHzDownToOpenMeteo() {
        // An empty address line gives no city to look up, yet the result is still ok with a
        // non-empty city.
        WeatherService.Weather byIp = WeatherService.fetch(ctx, 36.1, 103.8, "", 2000);
        assertTrue(byIp.ok);
        assertFalse(byIp.city.isEmpty());
        assertTrue(byIp.pressure > 0);

        WebApis.apiHzWeatherDown = true;
        // With the first weather API down, the fallback result has no city and reports pressure as
        // -1.
        WeatherService.Weather om = WeatherService.fetch(ctx, 39.9042, 116.4074, "北京市朝阳区", 2000);
        assertTrue(om.ok);
        assertEquals("", om.city);
        assertEquals(-1, om.pressure);
        // The fallback text reads "<sky> <temp>℃ <wind>", for example "多云 15℃ 东北风2级".
        assertTrue(om.text, om.text.matches(".+ -?\\d+℃ .+风\\d级") && om.text.contains(om.temp + "℃ " + om.wind));
    }
}
