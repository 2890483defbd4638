package com.dls.jpos.common;

/**
 * Stand-in for the scanner maker's branding class, whose library is not served. It gives the
 * prefix of the dalnoza.properties keys, com.dls.jpos.dalnoza.*.
 */
public class Branding {

    private static final Branding instance = new Branding();

    public static Branding getInstance() {
        return instance;
    }

    public String getBrandingPrefix() {
        return "dls";
    }
}
