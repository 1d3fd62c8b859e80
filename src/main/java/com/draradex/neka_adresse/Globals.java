/*
 * Static user details shared across screens. userId, which the request pages read, starts null.
 */
package com.draradex.neka_adresse;

public abstract class Globals {
    public static String lastName="";
    public static String firstName="";
    public static String city="";
    public static String phoneNumber="";
    public static String userId;
    public Globals() {

    }
}
