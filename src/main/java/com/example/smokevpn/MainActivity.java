/*
 * Adds the VPN and Play Integrity plugins to the engine's registry once the superclass has
 * configured the engine.
 */
package com.example.smokevpn;

import unnamed.FlutterActivity;
import unnamed.iz;
import unnamed.tq;

public final class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(iz flutterEngine) {
        flutterEngine.getClass();
        super.configureFlutterEngine(flutterEngine);
        tq registry = flutterEngine.d;
        registry.a(new VpnPlugin());
        registry.a(new PlayIntegrityPlugin());
    }
}
