/*
 * Constant channel names: one method channel, plus status and log event channels whose names
 * extend it.
 */
package com.example.smokevpn;

public final class VpnChannels {
    public static final VpnChannels INSTANCE = new VpnChannels();
    public static final String METHOD = "smoke_vpn";
    public static final String STATUS_EVENTS = "smoke_vpn/status";
    public static final String LOG_EVENTS = "smoke_vpn/logs";

    private VpnChannels() {
    }
}
