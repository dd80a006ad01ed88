/*
 * Mutable profile with prefilled defaults. avatarChar returns the first character of name, or 拍
 * when name is null or empty.
 */
package com.pridevo.paiji.model;

/** 用户资料 */
public class UserProfile {
    public String name = "王建国";
    public String role = "施工员";
    public String teamName = "星悦城项目部";
    public String empNo = "X0007";
    public int streakDays = 238;

    public String avatarChar() {
        return name == null || name.isEmpty() ? "拍" : name.substring(0, 1);
    }
}
