/*
 * Mutable team record holding counts, plan display strings and the user's role, with fixed default
 * text until overwritten.
 */
package com.pridevo.paiji.model;

/** 团队 */
public class Team {
    public long id;
    public String name = "";
    public int memberCount = 0;
    public int syncedCount = 0;
    public String planTitle = "团队版 · 专业套餐";
    public String planExpire = "2027-11-15";
    public String role = "管理员";
    public String teamCode = "";
}
