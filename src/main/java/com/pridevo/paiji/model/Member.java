/*
 * Mutable team member record keyed by id and teamId, with role defaulting to 成员 and pending to
 * false.
 */
package com.pridevo.paiji.model;

/** 团队成员 */
public class Member {
    public long id;
    public long teamId;
    public String name = "";
    public String role = "成员";      // 管理员/成员
    public String empNo = "";
    public boolean pending = false;   // 待确认
}
