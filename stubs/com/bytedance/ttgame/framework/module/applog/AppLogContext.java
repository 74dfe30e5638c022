/*
 * Returns a random UUID made once per process.
 */
package com.bytedance.ttgame.framework.module.applog;

import java.util.UUID;

/**
 * Stand-in for the SDK's device registration, which is not rebuilt here: the device id is made
 * once on this device and kept.
 */
public class AppLogContext {
    private static final AppLogContext INSTANCE = new AppLogContext();

    private final String serverDeviceId = UUID.randomUUID().toString();

    public static AppLogContext getInstance() {
        return INSTANCE;
    }

    public String getServerDeviceId() {
        return serverDeviceId;
    }
}
