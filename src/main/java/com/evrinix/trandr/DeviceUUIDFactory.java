package com.evrinix.trandr;

import com.evrinix.trandr.tool.Constants;

import java.util.UUID;

/**
 * A random UUID made on first use and kept in preferences, so it stays the same for the life of
 * the install (sent as the X-Device header).
 */
public class DeviceUUIDFactory {
    private static final String KEY_DEVICE_UUID = "device_uuid";

    private UUID uuid;

    public synchronized UUID getDeviceUUID() {
        if (uuid == null) {
            String stored = EvriNix.getSharedPreferenceUtils().getStringData(Constants.SP_FLAGS, KEY_DEVICE_UUID);
            if (stored == null) {
                uuid = UUID.randomUUID();
                EvriNix.getSharedPreferenceUtils().updatePreference(Constants.SP_FLAGS, KEY_DEVICE_UUID, uuid.toString());
            } else {
                uuid = UUID.fromString(stored);
            }
        }
        return uuid;
    }
}
