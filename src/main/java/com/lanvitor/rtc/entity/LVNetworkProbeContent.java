/*
 * Carries one network probe result, a round-trip time printed as rtt{value}.
 */
package com.lanvitor.rtc.entity;

public class LVNetworkProbeContent {
    public int rtt;

    public LVNetworkProbeContent(int rtt) {
        this.rtt = rtt;
    }

    @Override
    public String toString() {
        return "rtt{" +
                rtt +
                '}';
    }
}
