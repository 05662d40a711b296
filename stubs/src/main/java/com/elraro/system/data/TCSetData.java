package com.elraro.system.data;

/** Stand-in for the TV system service's settings data: the base of its data types. */
public abstract class TCSetData {
}
