/*
 * Builds a 16-character anti-forgery code by hashing the network time, six-decimal coordinates,
 * device fingerprint, template key and photo hash, and checks a stored photo record against it.
 * verify recomputes that code from the record and the caller's values, and compares it with the
 * code read from the embedded JSON. It then adds four independent checks: resolution, the stored
 * file hash, clock drift and coordinate range. Each check becomes one Item in a single Result, and
 * items marked skipped are left out of the overall verdict. fileHash produces the lowercase hex
 * content hash that verify takes as photoFileHash.
 */
package com.pridevo.paiji.service;

import com.pridevo.paiji.model.PhotoRecord;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class PhotoVerifier {

    private PhotoVerifier() {}

    /** 防伪码 = SHA256(netTime | lat,lng | 设备指纹 | 模板 key | 照片指纹)[0:16] */
    public static String buildCode(long netTimeMillis, double lat, double lng, String deviceFingerprint, String templateKey, String photoHash) {
        // Locale.US keeps the decimal separator a dot, so the same inputs give the same string on
        // any device locale; e.g. lat 39.9 becomes "39.900000".
        String raw = netTimeMillis + "|"
                + String.format(Locale.US, "%.6f,%.6f", lat, lng)
                + "|" + deviceFingerprint + "|" + templateKey + "|" + photoHash;
        String hex = DeviceFingerprint.sha256(raw);
        // Keeps the first 16 characters of the digest string (64 bits of a hex hash) and
        // upper-cases them.
        return hex.substring(0, 16).toUpperCase();
    }

    /**
     * One row of the per-check breakdown; skipped is set after construction and excludes the row
     * from the overall verdict in verify.
     */
    public static class Item {
        public String name;
        public boolean passed;
        public String detail;
        public boolean skipped;
        Item(String n, boolean p, String d) { name = n; passed = p; detail = d; }
    }

    public static class Result {
        public boolean passed;            // 综合真不真
        public String reason = "";        // 不真时的原因
        public String code = "";          // 该照片真实防伪码
        public List<Item> items = new ArrayList<>(); // 逐条校验，供明细页展示
    }

    /**
     * 校验：分辨率/完整性（内嵌码比对）/异常检测（verifyJson 指纹）
     * /时间（与授时）/经纬度（与定位）。
     *
     * @param record     数据库中该照片记录（含 netTime/verifyJson）
     * @param photoFileHash 当前照片文件的内容哈希，用于判断是否被改动
     * @param deviceFingerprint 当前设备指纹
     * @param templateKey 照片所用模板的 key
     * @param embedded   照片内嵌的校验信息（JSON，含 code 字段，可能为 null）
     */
    public static Result verify(PhotoRecord record, String photoFileHash, String deviceFingerprint,
                                String templateKey, String embedded) {
        Result out = new Result();
        List<Item> items = out.items;
        // Null when the JSON is null or has no string-valued "code" key, which makes the integrity
        // check fail with the missing-code detail.
        String embeddedCode = extract(embedded, "code");

        // 1) 分辨率：低于最低像素视为不通过
        boolean resOk = record.width >= 640 && record.height >= 480;
        // Both thresholds are inclusive: 640×480 passes, 639×480 fails.
        items.add(new Item("分辨率检测", resOk, record.width + "×" + record.height));

        // 2) 防伪码完整性（内嵌码必须吻合按记录重新计算出的码）
        String expect = buildCode(record.netTime, record.lat, record.lng, deviceFingerprint, templateKey, photoFileHash);
        // Case is ignored, so a lowercase embedded code still matches the upper-case value
        // buildCode returns.
        boolean codeOk = embeddedCode != null && embeddedCode.equalsIgnoreCase(expect);
        items.add(new Item("防伪码校验", codeOk, embeddedCode == null ? "缺少防伪码" : (codeOk ? "防伪码一致" : "防伪码与照片内容不匹配")));

        // 3) 异常指纹：照片重新计算的文件哈希必须等于库里登记的（任何修改都会改变文件哈希）
        boolean fpOk = record.verifyJson != null && record.verifyJson.contains("\"fileHash\":\"" + photoFileHash + "\"");
        items.add(new Item("异常修改检测", fpOk, fpOk ? "照片指纹未变化" : "照片已被第三方工具修改"));

        // 4) 时间一致性：拍摄时间与授时偏差>1分钟算异常，除非记录里标记了已校正
        boolean timeOk = Math.abs(record.netTime - record.shotTime) <= 60_000 || record.timeCorrected;
        items.add(new Item("时间校验", timeOk, timeOk ? "时间与授时一致" : "时间被修改过"));

        // 5) 经纬度合法性
        //    无定位时标 skipped，不拖累综合结论（无 GPS 不等于照片不真）
        boolean locOk = record.hasLocation && (Math.abs(record.lat) <= 90 && Math.abs(record.lng) <= 180)
                && !(record.lat == 0.0 && record.lng == 0.0);
        Item locItem = new Item("经纬度校验", locOk, record.hasLocation ? (locOk ? "坐标在有效范围" : "坐标无效") : "无定位信息");
        if (!record.hasLocation) locItem.skipped = true;
        items.add(locItem);

        // 综合结论
        StringBuilder reason = new StringBuilder();
        boolean all = true;
        // Skipped items never count against the verdict; e.g. failing resolution and time gives
        // the reason "分辨率检测未通过、时间校验未通过".
        for (Item it : items) {
            if (!it.passed && !it.skipped) {
                all = false;
                if (reason.length() > 0) reason.append("、");
                reason.append(it.name).append("未通过");
            }
        }
        // 无定位时单独提示，不影响通过
        if (!record.hasLocation) reason.append(reason.length() > 0 ? "；" : "").append("无定位");
        out.passed = all;
        out.reason = reason.toString();
        out.code = expect;
        return out;
    }

    /**
     * Finds only "key":"value" with no whitespace after the colon and returns the text up to the
     * next double quote, so it reads string values only.
     */
    private static String extract(String json, String key) {
        if (json == null) return null;
        String pk = "\"" + key + "\":\"";
        int s = json.indexOf(pk);
        if (s < 0) return null;
        s += pk.length();
        int e = json.indexOf('"', s);
        if (e < 0) return null;
        return json.substring(s, e);
    }

    /** 计算照片文件内容的 SHA-256 指纹。 */
    public static String fileHash(String photoPath) {
        File f = new File(photoPath);
        // A missing file and any read or digest error both yield an empty string instead of an
        // exception.
        if (!f.exists()) return "";
        try (FileInputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte give a 64-character string.
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
