/*
 * Reads and writes the shooting screen's data through one shared AppDatabase handle: the active
 * template, the check-in task, the user profile, the team name and the verify and save-original
 * switches. snapshot fills a FieldResolver.Snapshot for a real shot by merging corrected time,
 * location, weather, user fields, a stored counter and the distance to the task. previewValues
 * fills a lighter snapshot from the device clock and resolves it straight into display values.
 * isStorageLow and newRawFile both use the app's external pictures directory and fall back to
 * internal storage when it is unavailable.
 */
package com.pridevo.paiji.features.shoot;

import android.content.Context;

import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.CheckTask;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.model.UserProfile;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.mvp.BaseModel;
import com.pridevo.paiji.service.LocationService;
import com.pridevo.paiji.service.NetworkTimeResolver;
import com.pridevo.paiji.service.WeatherService;
import com.pridevo.paiji.watermark.FieldResolver;

import java.io.File;
import java.util.Locale;
import java.util.Map;

/** 拍照页数据层：快照组装、范围校验与设置 */
public class ShootModel extends BaseModel {

    /**
     * 200 MiB, which is 209,715,200 bytes.
     */
    public static final long MIN_FREE_BYTES = 200L * 1024 * 1024;
    /** GPS 误差容差（米） */
    public static final int RANGE_TOLERANCE_M = 10;

    private final AppDatabase db;

    public ShootModel(Context context) {
        super(context);
        db = AppDatabase.get(context);
    }

    public WatermarkTemplate currentTemplate() {
        return db.effectiveTemplate();
    }

    public WatermarkTemplate template(long templateId) {
        return db.template(templateId);
    }

    /** 设为默认并把使用时间戳前推 */
    public void setDefaultTemplate(long templateId) {
        db.setDefaultTemplate(templateId);
        // Touching right after the default flag is set also advances the template's last-used
        // timestamp, as a saved shot does.
        db.touchTemplate(templateId);
    }

    public CheckTask task(long taskId) {
        // An id of zero or below means plain shooting, so it returns null without querying the
        // database.
        return taskId > 0 ? db.task(taskId) : null;
    }

    public PhotoRecord latestPhoto() {
        return db.latestPhoto();
    }

    public UserProfile user() {
        return db.user();
    }

    public String projectName() {
        // Falls back to a built-in team name when no "team_name" value is stored.
        return db.kvGet("team_name", "演示工程队");
    }

    /** 剩余空间是否低于门槛 */
    public boolean isStorageLow() {
        try {
            // Measures the partition that holds the pictures directory, or the internal files
            // directory when external storage is unavailable.
            File dir = appContext.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
            if (dir == null) {
                dir = appContext.getFilesDir();
            }
            android.os.StatFs stat = new android.os.StatFs(dir.getAbsolutePath());
            // Free bytes are available blocks times block size; for example, 40,000 blocks of 4096
            // bytes is 163,840,000 bytes, which is below the threshold, so this returns true.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() < MIN_FREE_BYTES;
        } catch (Exception e) {
            // Any StatFs failure counts as not low, so the storage warning stays hidden when free
            // space cannot be measured.
            return false;
        }
    }

    /** 组装一张照片的全字段快照 */
    public FieldResolver.Snapshot snapshot(long shutterTime, NetworkTimeResolver.Result timeResult,
                                           LocationService.LocResult locResult,
                                           WeatherService.Weather weatherResult,
                                           WatermarkTemplate template, CheckTask task) {
        FieldResolver.Snapshot input = new FieldResolver.Snapshot();
        // The watermark time is derived from the shutter time and the network time result.
        // timeCorrected is true only when a result exists and reports a correction.
        input.time = NetworkTimeResolver.watermarkTime(shutterTime, timeResult);
        input.timeCorrected = timeResult != null && timeResult.corrected;
        // Coordinates, accuracy and address are copied only from a usable fix. Otherwise they keep
        // the Snapshot's defaults.
        input.hasLocation = locResult != null && locResult.ok;
        if (input.hasLocation) {
            input.lat = locResult.lat;
            input.lng = locResult.lng;
            input.altitude = locResult.altitude;
            input.accuracy = locResult.accuracy;
            input.address = locResult.address;
        }
        if (weatherResult != null && weatherResult.ok) {
            input.weather = weatherResult.text;
            input.wind = weatherResult.wind;
        }
        UserProfile u = user();
        input.userName = u.name;
        input.project = projectName();
        input.taskName = task == null ? "" : task.name;
        input.serial = u.empNo;
        // Every snapshot call draws the next value of the "watermark" counter.
        input.count = db.nextCount("watermark");
        if (input.hasLocation && task != null) {
            double meters = LocationService.distanceMeters(input.lat, input.lng, task.lat, task.lng);
            // Needs both a usable fix and a task. The value is rounded to whole metres, so 123.6 m
            // becomes "124m".
            input.distance = String.format(Locale.CHINA, "%.0fm", meters);
        }
        if (task != null) {
            // Task id plus the last five digits of the clock. For task 7 at a millisecond value
            // ending 1234567, this gives "PJ-7-34567".
            input.qrCode = "PJ-" + task.id + "-" + (System.currentTimeMillis() % 100000);
        }
        return input;
    }

    /** 仅用当前坐标做一次取值（供模板预览/卡片实时显示），走 FieldResolver 单点 */
    public Map<String, String> previewValues(WatermarkTemplate template, CheckTask task,
                                             LocationService.LocResult loc) {
        return previewValues(template, task, loc, null);
    }

    /** 仅用当前坐标 + 缓存天气再做一次取值 */
    public Map<String, String> previewValues(WatermarkTemplate template, CheckTask task,
                                             LocationService.LocResult loc, WeatherService.Weather weather) {
        FieldResolver.Snapshot input = new FieldResolver.Snapshot();
        // Previews use the device clock instead of network time, and set no counter, distance or
        // QR value.
        input.time = System.currentTimeMillis();
        input.hasLocation = loc != null && loc.ok;
        if (weather != null && weather.ok) {
            input.weather = weather.text;
            input.wind = weather.wind;
        }
        if (input.hasLocation) {
            input.lat = loc.lat;
            input.lng = loc.lng;
            input.altitude = loc.altitude;
            input.accuracy = loc.accuracy;
            input.address = loc.address;
        }
        UserProfile u = user();
        input.userName = u.name;
        input.project = projectName();
        input.taskName = task == null ? "" : task.name;
        input.serial = u.empNo;
        return FieldResolver.resolve(template, input);
    }

    /** 当前位置是否在任务半径内（含容差） */
    public boolean isInRange(CheckTask task, LocationService.LocResult loc) {
        if (task == null) {
            // No task means plain shooting, which always passes. A task without a usable fix
            // always fails.
            return true;
        }
        if (loc == null || !loc.ok) {
            return false;
        }
        double meters = LocationService.distanceMeters(loc.lat, loc.lng, task.lat, task.lng);
        // For a 50 m radius the limit is 60 m, so 58 m passes and 61 m fails.
        return meters <= task.radius + RANGE_TOLERANCE_M;
    }

    public boolean verifyOn() {
        // Verification defaults to on. setVerifyOn stores "1" or "0".
        return db.kvGetBool("verify_on", true);
    }

    public void setVerifyOn(boolean on) {
        db.kvSet("verify_on", on ? "1" : "0");
    }

    public boolean saveOriginal() {
        return db.kvGetBool("save_original", false);
    }

    /** 生成临时原图落盘路径 */
    public File newRawFile() {
        File dir = appContext.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            // Uses a "pictures" subfolder inside internal storage when external storage is
            // unavailable.
            dir = new File(appContext.getFilesDir(), "pictures");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file name comes from the current millisecond clock.
        return new File(dir, "RAW_" + System.currentTimeMillis() + ".jpg");
    }
}
