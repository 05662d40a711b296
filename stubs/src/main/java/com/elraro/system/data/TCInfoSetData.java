package com.elraro.system.data;

/** Stand-in for the TV system service's text setting: holds the current value. */
public class TCInfoSetData extends TCSetData {
    private final String current;

    public TCInfoSetData(String current) {
        this.current = current;
    }

    public String getCurrent() {
        return current;
    }
}
