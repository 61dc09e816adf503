package com.ellelor.communication.utils;

/** A device's identification (protocol string) as the SDK keeps it. */
public class IDPS {

    /**
     * Set once; getProtoclString returns it unchanged.
     */
    private final String protocolString;

    public IDPS(String protocolString) {
        this.protocolString = protocolString;
    }

    public String getProtoclString() {
        return protocolString;
    }
}
