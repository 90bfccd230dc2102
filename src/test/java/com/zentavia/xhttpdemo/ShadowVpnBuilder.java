/*
 * A Robolectric shadow for VpnService.Builder. Each address, route, DNS and disallowed-app call
 * appends one line to the static calls list and returns the real builder, so chaining goes on.
 * establish opens a temporary file read-write instead of a tun device, so it returns a usable
 * descriptor.
 */
package com.zentavia.xhttpdemo;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** The host's part: a VpnService.Builder that records what it is given and establishes on a file. */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /**
     * Static and shared by every builder, so tests clear it before each run and read it after the
     * VPN starts.
     */
    static final List<String> calls = new ArrayList<>();

    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        calls.add("address " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        calls.add("route " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        calls.add("dns " + address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        calls.add("disallowed " + packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
