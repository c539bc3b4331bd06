package com.alcorlink.camera;

/**
 * Stand-in for the camera library's flag class that a.Log reads; logging is not enabled.
 */
public class b {
    public static boolean a = false;
}
