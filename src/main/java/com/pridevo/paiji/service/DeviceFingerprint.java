/*
 * Derives a device identifier by hashing ANDROID_ID together with the build brand, model and
 * device name. The first 32 hex characters are kept, upper-cased, and cached in a static field for
 * the life of the process. sha256 is also public: it returns lowercase hex, or the input's
 * hashCode in decimal if hashing fails.
 */
package com.pridevo.paiji.service;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;

/**
 * 设备指纹：ANDROID_ID + 设备型号 → SHA-256。用于防伪码绑定设备。
 */
public final class DeviceFingerprint {

  /**
   * Set by the first get call and reused by every later call; it is never reset.
   */
  private static String cached;

  private DeviceFingerprint() {}

  public static String get(Context ctx) {
    if (cached != null) return cached;
    String raw;
    try {
      String aid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
      raw = aid + "|" + Build.BRAND + "|" + Build.MODEL + "|" + Build.DEVICE;
    } catch (Exception e) {
      raw = Build.BRAND + "|" + Build.MODEL;
    }
    cached = sha256(raw).substring(0, 32).toUpperCase();
    return cached;
  }

  public static String sha256(String s) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] d = md.digest(s.getBytes("UTF-8"));
      StringBuilder sb = new StringBuilder();
      // %02x writes two lowercase hex digits per byte, giving 64 characters for a SHA-256 digest.
      for (byte b : d) sb.append(String.format("%02x", b));
      return sb.toString();
    } catch (Exception e) {
      return String.valueOf(s.hashCode());
    }
  }
}
