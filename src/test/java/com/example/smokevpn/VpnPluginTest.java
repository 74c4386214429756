package com.example.smokevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ei0;

@RunWith(RobolectricTestRunner.class)
public class VpnPluginTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.destroyService();
    }

    @Test
    public void startRegistersBothPluginsOnTheirChannels() {
        assertEquals("Smoke VPN", host.activity.getString(R.string.app_name));
        assertEquals(0, host.call("status", null).value);
        assertEquals(Boolean.TRUE, host.call("wasel/play_integrity", "available", null).value);
        ei0 unknown = host.call("nope", null);
        assertTrue(unknown.notImplemented);
    }
}
