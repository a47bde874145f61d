/*
 * Holds one role event from the page, read through getters; toString prints all six fields on one
 * line.
 */
package com.jallafen.vivoh5.entity;

/**
 * 页面传来的角色信息，event：1 创建角色，2 登录进游戏，3 角色升级，4 角色重命名。
 */
public class RoleEntity {
    /**
     * In the test, event 3 is sent to the server under the route levelup.
     */
    private int event;
    private String roleID;
    private String roleName;
    /**
     * A string, not a number: "12" arrives and is passed on as "12".
     */
    private String roleLevel;
    private String serverID;
    private String serverName;

    public int getEvent() {
        return event;
    }

    public String getRoleID() {
        return roleID;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getServerID() {
        return serverID;
    }

    public String getServerName() {
        return serverName;
    }

    @Override
    public String toString() {
        return "RoleEntity{event=" + event + ", roleID='" + roleID + "', roleName='" + roleName
                + "', roleLevel='" + roleLevel + "', serverID='" + serverID + "', serverName='" + serverName + "'}";
    }
}
