/*
 * Drives the shooting screen. On view creation it builds a ShootModel, loads the effective
 * template and starts a background location fix, and every refresh re-resolves the watermark card
 * from the latest location and cached weather. A shutter press records its time, then either
 * captures at once or, in check-in mode, first locates and checks the task radius. When the raw
 * file arrives, onRawCaptured gathers network time, location and weather, builds the snapshot,
 * then saves and queues the photo. All background jobs share one single-thread executor, so
 * weather fetches, check-in lookups and saves run one after another.
 */
package com.pridevo.paiji.features.shoot;

import android.app.Activity;
import android.util.Log;

import com.pridevo.paiji.R;
import com.pridevo.paiji.data.AppDatabase;
import com.pridevo.paiji.model.CheckTask;
import com.pridevo.paiji.model.PhotoRecord;
import com.pridevo.paiji.model.WatermarkTemplate;
import com.pridevo.paiji.mvp.BasePresenter;
import com.pridevo.paiji.service.DeviceFingerprint;
import com.pridevo.paiji.service.LocationService;
import com.pridevo.paiji.service.NetworkTimeResolver;
import com.pridevo.paiji.service.PhotoSaver;
import com.pridevo.paiji.service.UploadQueue;
import com.pridevo.paiji.service.WeatherService;
import com.pridevo.paiji.watermark.FieldResolver;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 拍照/打卡：模板套用、快门 → 可信处理 → 队列，以及打卡进入与范围校验。 */
public class ShootPresenter extends BasePresenter<ShootContract.View> implements ShootContract.Presenter {

    /**
     * Ten minutes (600,000 ms). The same limit governs preview fetches and reuse of cached weather
     * during a save.
     */
    private static final long WEATHER_TTL = 10 * 60 * 1000L;
    /** 天气 API 需要坐标：缓存失效且无可用定位时，最快多久补一次定位 */
    private static final long LOC_RETRY_MS = 30 * 1000L;

    /**
     * Jobs queue in order, so a weather fetch waits behind a save that is in progress. The
     * executor is shut down in onDestroyView.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private ShootModel model;
    private WatermarkTemplate template;

    private LocationService.LocResult lastLocation;
    /**
     * Set when the shutter is pressed and read when the raw file arrives, so the watermark shows
     * the press moment.
     */
    private long shutterTime;
    /**
     * True from the arrival of a raw file until its save finishes or fails. While true, shutter
     * presses are ignored.
     */
    private boolean busy;

    /** 打卡拍照：希望进入的目标任务 id（<=0 表示普通拍照） */
    private long checkinTaskId = -1L;

    // ---- 天气节流 + 按需定位 ----
    private WeatherService.Weather lastWeather;
    /**
     * Time of the last successful weather fetch. Failed fetches leave it unchanged.
     */
    private long weatherAt = 0L;
    /**
     * Prevents a second fetch from being queued while one is pending.
     */
    private boolean weatherFetching = false;
    /**
     * Time of the last weather attempt that had to acquire a location, used for the 30-second
     * cooldown.
     */
    private long lastLocAttempt = 0L;

    @Override
    protected void onCreateView(ShootContract.View view) {
        Activity ctx = activity();
        if (ctx == null) {
            return;
        }
        model = new ShootModel(ctx);
        loadTemplate();
        view.updateVerifyState(model.verifyOn());
        if (model.isStorageLow()) {
            view.showStorageWarning(true, ctx.getString(R.string.storage_warn));
        }
        PhotoRecord latest = model.latestPhoto();
        if (latest != null) {
            view.bindLatestThumb(latest.path);
        }
        // 后台取一次定位，取到后刷新预览
        io.execute(() -> {
            // Stores the result, on the UI thread, even when the fix failed. The refresh that
            // follows then kicks off the first weather fetch.
            LocationService.LocResult loc = LocationService.acquire(ctx.getApplicationContext(), 6000);
            runOnUi(() -> { lastLocation = loc; refreshPreview(); });
        });
    }

    @Override
    protected void onDestroyView() {
        io.shutdownNow();
    }

    @Override
    public void loadTemplate() {
        if (model == null) {
            return;
        }
        // A check-in task's own template stays in use until the task is cleared.
        CheckTask task = currentTask();
        WatermarkTemplate t = task != null && task.templateId > 0 ? model.template(task.templateId) : null;
        template = t != null ? t : model.currentTemplate();
        refreshPreview();
    }

    /** 天气按 10 分钟 TTL 节流获取；天气 API 必须带坐标，
     *  缓存失效且当下没有可用定位时先补一次定位（带冷却）。
     *  全程异步；失败不影响取景/打卡。 */
    private void maybeFetchWeather() {
        if (weatherFetching) return;
        // With weather fetched at minute 0, a call at minute 9 returns here and a call at minute
        // 11 continues.
        if (lastWeather != null && System.currentTimeMillis() - weatherAt < WEATHER_TTL) return;
        Activity ctx = activity();
        if (ctx == null) return;

        boolean needLoc = lastLocation == null || !lastLocation.ok;
        // Without a fix, attempts at 0 s and 20 s lead to one lookup only. The next one is allowed
        // from 30 s.
        if (needLoc && System.currentTimeMillis() - lastLocAttempt < LOC_RETRY_MS) return;
        if (needLoc) lastLocAttempt = System.currentTimeMillis();

        // Set before the job is submitted. The job clears it on the UI thread after a location
        // failure or after the fetch returns.
        weatherFetching = true;
        io.execute(() -> {
            LocationService.LocResult loc = lastLocation;
            if (loc == null || !loc.ok) {
                loc = LocationService.acquire(ctx.getApplicationContext(), 5000);
            }
            if (loc != null && loc.ok) {
                LocationService.LocResult ok = loc;
                // Shared fields are written back on the UI thread.
                runOnUi(() -> lastLocation = ok);
            }
            final LocationService.LocResult useLoc = loc;
            if (useLoc == null || !useLoc.ok) {
                // 定位失败：跳过天气获取
                runOnUi(() -> weatherFetching = false);
                Log.w("ShootPresenter", "定位不可用，暂不取天气");
                return;
            }
            WeatherService.Weather w = WeatherService.fetch(ctx.getApplicationContext(),
                    useLoc.lat, useLoc.lng, useLoc.address, 4000);
            runOnUi(() -> {
                weatherFetching = false;
                // A failed result leaves the cache and weatherAt untouched, so the next refresh
                // tries again.
                if (w != null && w.ok) {
                    lastWeather = w;
                    weatherAt = System.currentTimeMillis();
                    refreshPreview();
                }
            });
        });
    }

    /** 取景页水印卡片在当前坐标/天气下的实时取值。 */
    private void refreshPreview() {
        if (!isAttached() || template == null) {
            return;
        }
        // Every refresh calls this, including the timer-driven tick, so the timer also acts as the
        // weather poll.
        maybeFetchWeather();
        Map<String, String> values = model.previewValues(template, currentTask(), lastLocation,
                lastWeather);
        view().bindTemplate(template, values);
    }

    @Override
    public void applyTemplate(long templateId, boolean asDefault) {
        if (model == null) {
            return;
        }
        WatermarkTemplate picked = model.template(templateId);
        if (picked == null) {
            return;
        }
        if (asDefault) {
            // Saving as default is optional. The picked template is used for this session either
            // way.
            model.setDefaultTemplate(templateId);
        }
        template = picked;
        refreshPreview();
        toast("已使用「" + picked.name + "」");
    }

    @Override
    public void onShutterPressed() {
        if (model == null || busy) {
            return;
        }
        // Recorded before the check-in location lookup, so the extra seconds of waiting do not
        // shift the watermark time.
        shutterTime = System.currentTimeMillis();
        CheckTask task = currentTask();
        if (task == null) {
            // 普通拍照：直接拍
            if (isAttached()) {
                view().captureNow();
            }
            return;
        }
        // 打卡：快速定位 → 范围校验
        Activity ctx = activity();
        if (ctx == null) {
            return;
        }
        io.execute(() -> {
            LocationService.LocResult loc = LocationService.acquire(ctx.getApplicationContext(), 3500);
            boolean inRange = model.isInRange(task, loc);
            runOnUi(() -> {
                // Stored on the UI thread even when the fix failed, so the preview and the next
                // save see the same result.
                lastLocation = loc;
                if (!isAttached()) {
                    return;
                }
                if (inRange) {
                    view().captureNow();
                } else {
                    view().showOutOfRangeDialog(ctx.getString(R.string.task_not_in_range));
                }
            });
        });
    }

    @Override
    public void onRawCaptured(String filePath) {
        Activity ctx = activity();
        if (ctx == null || model == null) {
            return;
        }
        busy = true;
        if (isAttached()) {
            view().setBusy(true);
        }
        // Zero means no press has been recorded yet, so the current time is used instead.
        long shot = shutterTime > 0 ? shutterTime : System.currentTimeMillis();
        // The task and template are captured now, so changes made while the save runs do not
        // affect this shot.
        CheckTask task = currentTask();
        WatermarkTemplate tpl = template;

        io.execute(() -> {
            NetworkTimeResolver.Result[] t = new NetworkTimeResolver.Result[1];
            LocationService.LocResult[] l = new LocationService.LocResult[1];
            WeatherService.Weather[] wth = new WeatherService.Weather[1];
            // 并发：网络授时 / 定位（缓存优先），互不阻塞
            Thread tt = new Thread(() -> t[0] = NetworkTimeResolver.resolve(ctx.getApplicationContext(), 3000));
            Thread tl = new Thread(() -> {
                // Reuses the last fix if it is under 60 seconds old. Otherwise it acquires a new
                // one.
                if (lastLocation != null && System.currentTimeMillis() - lastLocation.timeMs < 60_000) {
                    l[0] = lastLocation;
                } else {
                    l[0] = LocationService.acquire(ctx.getApplicationContext(), 4000);
                }
            });
            tt.start();
            tl.start();
            try {
                // Each wait allows 500 ms more than its call's own timeout. A thread still running
                // leaves its slot null, and snapshot treats null as no correction or no location.
                tt.join(3500);
                tl.join(4500);
            } catch (InterruptedException ignored) {
            }
            // 天气：有缓存（<TTL）就直接用；否则用刚定位到的坐标同步拉一次，取到则写回缓存
            if (lastWeather != null && (System.currentTimeMillis() - weatherAt) < WEATHER_TTL) {
                wth[0] = lastWeather;
            } else if (l[0] != null && l[0].ok) {
                WeatherService.Weather w = WeatherService.fetch(ctx.getApplicationContext(),
                        l[0].lat, l[0].lng, l[0].address, 2500);
                wth[0] = w;
                if (w != null && w.ok) {
                    runOnUi(() -> { lastWeather = w; weatherAt = System.currentTimeMillis(); });
                }
            }

            try {
                FieldResolver.Snapshot input = model.snapshot(shot, t[0], l[0], wth[0], tpl, task);
                PhotoSaver.Options opt = new PhotoSaver.Options();
                opt.saveOriginal = model.saveOriginal();
                opt.verifyEnabled = model.verifyOn();
                opt.taskId = task == null ? -1L : task.id;
                opt.taskName = task == null ? "" : task.name;
                opt.author = model.user().name;
                PhotoRecord rec = PhotoSaver.save(ctx.getApplicationContext(), filePath, tpl, input,
                        t[0], l[0], DeviceFingerprint.get(ctx.getApplicationContext()), opt);
                // Marks the template as recently used after each successful save.
                AppDatabase.get(ctx.getApplicationContext()).touchTemplate(tpl.id);
                // The upload is queued by the saved record's id.
                UploadQueue.enqueue(ctx.getApplicationContext(), rec.id);
                busy = false;
                runOnUi(() -> {
                    if (!isAttached()) {
                        return;
                    }
                    view().setBusy(false);
                    view().onShotSaved(rec);
                });
            } catch (Throwable ex) {
                // Catching Throwable means busy is reset on any failure in this block, so the
                // shutter is not left blocked.
                busy = false;
                runOnUi(() -> {
                    if (!isAttached()) {
                        return;
                    }
                    view().setBusy(false);
                    // String.valueOf makes a null exception message read as "null" instead of
                    // failing.
                    view().onShootError(ctx.getString(R.string.shoot_capture_failed,
                            String.valueOf(ex.getMessage())));
                });
            }
        });
    }

    @Override
    public void toggleVerify() {
        if (model == null) {
            return;
        }
        // Inverts the stored value rather than any cached flag, then persists it.
        boolean on = !model.verifyOn();
        model.setVerifyOn(on);
        if (isAttached()) {
            view().updateVerifyState(on);
        }
        toast(on ? "照片验真已开启" : "照片验真已关闭");
    }

    @Override
    public boolean isVerifyOn() {
        return model != null && model.verifyOn();
    }

    // ---- 打卡 ----

    @Override
    public void enterCheckin(long taskId, long templateId) {
        checkinTaskId = taskId;
        // A template id of zero or below keeps the current template. A chosen one is used but not
        // made the default.
        if (model != null && templateId > 0) {
            WatermarkTemplate t = model.template(templateId);
            if (t != null) {
                template = t;
                refreshPreview();
            }
        }
        if (isAttached()) {
            toast("已进入打卡拍照模式");
        }
    }

    @Override
    public CheckTask currentTask() {
        if (checkinTaskId > 0 && model != null) {
            // Looks the task up again on every call instead of caching it.
            return model.task(checkinTaskId);
        }
        return null;
    }

    @Override
    public long currentTaskId() {
        return checkinTaskId;
    }

    /** 计时刷新入口：重绘取景页水印卡片。 */
    public void tick() {
        refreshPreview();
    }

    /** 当前已采集的坐标快照。 */
    public LocationService.LocResult lastLocation() {
        return lastLocation;
    }

    /** 绕过范围校验直接拍。 */
    public void forceCapture() {
        // 清掉目标任务：本次按普通拍照处理（不强制打卡），并直接进入快门。
        checkinTaskId = -1L;
        // Shots stay plain until enterCheckin sets a task again. The save also records task id -1
        // and an empty task name.
        if (isAttached()) {
            view().captureNow();
        }
    }
}
