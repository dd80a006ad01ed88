/*
 * Exercises the watermark pipeline: FieldResolver turns a template and a Snapshot of live data
 * into a key-to-text map, WatermarkRenderer draws that map as a card onto a canvas or into a copy
 * of a photo, and DateUtil gives the lunar date and greeting texts. The two renderer tests take
 * the built-in "eng_patrol" template from AppDatabase and judge pixels against the card rectangle
 * that draw returns. The burn-in test rebuilds draw's parameters by hand (dp 3, 92 % of the
 * width), so it expects burnIn to place the card the same way for a 1170×1560 photo.
 */
package com.pridevo.paiji.watermark;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.model.WmField;
import com.pridevo.paiji.service.LocationService;
import com.pridevo.paiji.util.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WatermarkTest {
    @Test public void resolveFillsLiveValuesThenTemplateValuesWhereMissing() {
        WatermarkTemplate t = new WatermarkTemplate("k", "测试", 2, WatermarkTemplate.SRC_MINE);
        WmField weather = new WmField("weather", true), area = new WmField("area", true), project = new WmField("project", true);
        weather.value = "自填天气"; area.value = "3号楼"; project.value = "自填项目";
        t.rows.add(weather); t.rows.add(area); t.rows.add(project);
        FieldResolver.Snapshot s = new FieldResolver.Snapshot();
        s.hasLocation = true; s.lat = 30.2741; s.lng = 120.1551; s.address = "浙江省杭州市西湖区";
        s.weather = "多云 15℃ 东北风2级";

        // Live values come from the Snapshot: coord is formatted from lat and lng, location is the
        // address and weather the live text. Area and project have no live value, so each row's
        // own value is used.
        Map<String, String> v = FieldResolver.resolve(t, s);
        assertEquals(LocationService.coordText(30.2741, 120.1551), v.get("coord"));
        assertEquals("N30.2741° E120.1551°", v.get("coord"));
        assertEquals("浙江省杭州市西湖区", v.get("location"));
        assertEquals("多云 15℃ 东北风2级", v.get("weather"));   // live value wins over the row's own
        assertEquals("3号楼", v.get("area"));
        assertEquals("自填项目", v.get("project"));

        // Without a location fix, location shows "定位失败" and coord "—"; an empty live weather falls
        // back to the row's own "自填天气".
        s.hasLocation = false; s.weather = "";
        v = FieldResolver.resolve(t, s);
        assertEquals("定位失败", v.get("location"));
        assertEquals("—", v.get("coord"));
        assertEquals("自填天气", v.get("weather"));
    }

    @Test public void burnInDrawsTheCardIntoACopyOfThePhoto() {
        WatermarkTemplate t = AppDatabase.get(RuntimeEnvironment.getApplication()).templateByKey("eng_patrol");
        FieldResolver.Snapshot s = new FieldResolver.Snapshot();
        s.hasLocation = true; s.lat = 30.2741; s.lng = 120.1551; s.address = "浙江省杭州市西湖区";
        Map<String, String> v = FieldResolver.resolve(t, s);
        Bitmap photo = Bitmap.createBitmap(1170, 1560, Bitmap.Config.ARGB_8888);
        // A single flat colour makes every changed pixel in the result a mark of the card.
        photo.eraseColor(Color.rgb(40, 90, 160));

        Bitmap out = WatermarkRenderer.burnIn(photo, t, v, null);
        WatermarkRenderer.Params p = new WatermarkRenderer.Params();
        // 1170 × 0.92 = 1076.4 px.
        p.dp = 3; p.template = t; p.values = v; p.maxWidth = 1170 * 0.92f;
        RectF card = WatermarkRenderer.draw(new Canvas(Bitmap.createBitmap(1170, 1560, Bitmap.Config.ARGB_8888)), p, 1170, 1560);
        assertTrue(card.toString(), card.width() > 100 && card.height() > 100);
        int inside = 0, outside = 0;
        // Sampling every 4th pixel in x and y gives one sample per 16 px of area, hence the card
        // area / 16 bound below; for example a 1000×400 card gives 25000 samples inside and needs
        // more than 20000 of them changed.
        for (int y = 0; y < 1560; y += 4) for (int x = 0; x < 1170; x += 4) {
            if (out.getPixel(x, y) == photo.getPixel(x, y)) continue;
            if (card.contains(x, y)) inside++; else outside++;
        }
        assertTrue("inside " + inside, inside > card.width() * card.height() / 16 * 0.8);
        assertEquals(0, outside);
        assertEquals(Color.rgb(40, 90, 160), photo.getPixel((int) card.centerX(), (int) card.centerY()));   // the caller's photo is untouched
    }

    @Test public void aTranslucentCardIsFilledOnceAndRoundsWhereNoHeaderCoversIt() {
        WatermarkTemplate t = AppDatabase.get(RuntimeEnvironment.getApplication()).templateByKey("eng_patrol");
        WatermarkRenderer.Params p = new WatermarkRenderer.Params();
        // An empty Snapshot resolves the values with no location and no weather.
        p.dp = 3; p.template = t; p.values = FieldResolver.resolve(t, new FieldResolver.Snapshot()); p.maxWidth = 1000;
        // Expected alpha of a single body fill, truncated; for example bgOpacity 0.6 gives 153,
        // while a second fill on top would give about 214 (1 − 0.4 × 0.4 = 0.84) and be counted in
        // other.
        int body = (int) (t.style.bgOpacity * 255);
        for (int header : new int[]{2, 0}) {
            t.style.headerStyle = header;
            Bitmap b = Bitmap.createBitmap(1170, 1560, Bitmap.Config.ARGB_8888);
            RectF card = WatermarkRenderer.draw(new Canvas(b), p, 1170, 1560);
            int other = 0;   // down the left padding: only the header/strip (opaque) and the body's one fill
            // The column starts and ends 2 px inside the card to keep anti-aliased top and bottom
            // edges out of the count.
            for (int y = (int) card.top + 2; y < card.bottom - 2; y++) {
                int a = Color.alpha(b.getPixel((int) card.left + 32, y));
                if (a != body && a != 255) other++;
            }
            assertTrue(header + ": " + other, other <= 2);   // rows where two parts meet
            // A fresh ARGB_8888 bitmap is fully transparent, so alpha 0 this close to the corner
            // means the card left it unpainted, i.e. rounded, for both header styles.
            assertEquals(0, Color.alpha(b.getPixel((int) card.left + 3, (int) card.top + 3)));   // rounded top corner
        }
    }

    @Test public void dateTextsFollowTheGivenTimeAndTheLunarYearTurnsAtSpringFestival() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.FEBRUARY, 10, 9, 0);   // Spring Festival 2026 falls on 17 February
        // 10 February 2026 is still before Spring Festival, so the lunar year is still 乙巳; 9:00
        // gives 上午.
        assertEquals("乙巳年 腊月廿三", DateUtil.lunarFull(c.getTimeInMillis()));
        assertEquals("上午", DateUtil.greeting(c.getTimeInMillis()));
        // clear() earlier zeroed seconds and milliseconds, so only the date and hour change here.
        c.set(2026, Calendar.FEBRUARY, 17, 20, 0);
        // On Spring Festival day itself the lunar year turns to 丙午, day 正月初一; 20:00 gives 晚上.
        assertEquals("丙午年 正月初一", DateUtil.lunarFull(c.getTimeInMillis()));
        assertEquals("晚上", DateUtil.greeting(c.getTimeInMillis()));
    }
}
