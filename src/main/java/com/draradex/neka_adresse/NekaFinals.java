package com.draradex.neka_adresse;

public abstract class NekaFinals {
    /**
     * Script names are appended directly, so this must end with '/'.
     */
    public static final String HOSTURL="https://www.mapcode-service.example/mobile/scripts/";
    public static final String CHARSET = "UTF-8";
}
