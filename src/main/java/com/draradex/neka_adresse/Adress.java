package com.draradex.neka_adresse;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * One saved place of the user. It travels between screens as an intent extra, and mergeData
 * writes it as one record of the local cache file, which populateAdress reads back.
 */
public class Adress implements Serializable {
    String locationId = "";
    String title = "";
    String description = "";
    String longitude = "";
    String latitude = "";
    String code = "";
    String registrationDate = "";

    public String getLocationId() { return locationId; }
    public void setLocationId(String locationId) { this.locationId = locationId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getLongitude() { return longitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
    public String getLatitude() { return latitude; }
    public void setLatitude(String latitude) { this.latitude = latitude; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getRegistrationDate() { return registrationDate; }
    public void setRegistrationDate(String registrationDate) { this.registrationDate = registrationDate; }

    /**
     * The seven fields, each form-encoded so that it holds no "#", "§" or line break, joined by
     * "#".
     */
    public String mergeData() throws UnsupportedEncodingException {
        String[] fields = {locationId, title, description, longitude, latitude, code, registrationDate};
        StringBuilder record = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0)
                record.append('#');
            record.append(URLEncoder.encode(fields[i], NekaFinals.CHARSET));
        }
        return record.toString();
    }

    /**
     * Reads a record written by mergeData; a record without exactly seven fields is refused.
     */
    public void populateAdress(String record) throws UnsupportedEncodingException {
        String[] fields = record.split("#", -1);
        if (fields.length != 7)
            throw new IllegalArgumentException("Not an address record: " + record);
        locationId = URLDecoder.decode(fields[0], NekaFinals.CHARSET);
        title = URLDecoder.decode(fields[1], NekaFinals.CHARSET);
        description = URLDecoder.decode(fields[2], NekaFinals.CHARSET);
        longitude = URLDecoder.decode(fields[3], NekaFinals.CHARSET);
        latitude = URLDecoder.decode(fields[4], NekaFinals.CHARSET);
        code = URLDecoder.decode(fields[5], NekaFinals.CHARSET);
        registrationDate = URLDecoder.decode(fields[6], NekaFinals.CHARSET);
    }
}
