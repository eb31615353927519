package com.sytadex.app;

import java.lang.ref.WeakReference;

/** Weak reference so other components can evaluate JS without leaking the activity. */
public final class MainActivityHolder {
    /**
     * Holds only the latest instance. get() returns null after clear() or once the activity is
     * collected.
     */
    private static WeakReference<MainActivity> ref;
    private MainActivityHolder() {}
    public static void set(MainActivity activity) { ref = new WeakReference<>(activity); }
    public static MainActivity get() { return ref == null ? null : ref.get(); }
    public static void clear() { ref = null; }
}
