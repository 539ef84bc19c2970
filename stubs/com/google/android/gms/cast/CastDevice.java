// Stand-in for the Cast API: the cast device, known by its name.
package com.google.android.gms.cast;

public class CastDevice {
    private final String name;

    public CastDevice(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
