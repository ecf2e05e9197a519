// Stands in for the game engine that hosts the SDK's engine bridge (com.daldavel.module): loads
// the engine's native side, stubs/jni/hivebridge.c, and hands out what the bridge called there.
package com.galvivo.stubs.engine;

import java.io.File;

public class EngineHost {
    private static boolean loaded = false;

    /**
     * Loads libhivebridge.so from the path in the system property "hive.engine.lib", else from
     * stubs/target/native under the working directory or its parent. Call it from the code that
     * uses the bridge (the library binds to this class's class loader).
     */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        String path = System.getProperty("hive.engine.lib");
        if (path == null) {
            File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
            File lib = new File(dir, "stubs/target/native/libhivebridge.so");
            path = (lib.exists() ? lib : new File(dir.getParentFile(), "stubs/target/native/libhivebridge.so")).getPath();
        }
        System.load(path);
        loaded = true;
    }

    /** The native calls made since the last take, one "name(args)" per line. */
    public static native String takeCalls();
}
