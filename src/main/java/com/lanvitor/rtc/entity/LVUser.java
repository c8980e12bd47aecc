/*
 * Room member identified only by userId; toString gives a readable form for logs.
 */
package com.lanvitor.rtc.entity;

/**
 * 房间成员
 */
public class LVUser {
    public String userId;

    public LVUser(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "LVUser{" +
                "userId='" + userId + '\'' +
                '}';
    }
}
