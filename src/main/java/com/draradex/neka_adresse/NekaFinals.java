package com.draradex.neka_adresse;

public abstract class NekaFinals {
    /**
     * Script names are appended directly, so this must end with '/'. The system property
     * neka.hosturl, when set, points the app at another backend.
     */
    public static final String HOSTURL=System.getProperty("neka.hosturl","https://www.mapcode-service.example/mobile/scripts/");
    public static final String CHARSET = "UTF-8";
}
