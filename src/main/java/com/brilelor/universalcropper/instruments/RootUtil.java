package com.brilelor.universalcropper.instruments;

import java.io.File;

/**
 * Tells whether the device is rooted: an su binary in one of the usual places.
 */
public class RootUtil {

    private static final String[] SU_PATHS = {"/system/xbin/su", "/system/bin/su", "/sbin/su", "/su/bin/su"};

    public static boolean isDeviceRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists())
                return true;
        }
        return false;
    }
}
