/*
 * Checks that an address survives mergeData and populateAdress unchanged, even when its fields
 * hold "#", the "§" used between cache records, a line break and accented letters, and that a
 * record with the wrong number of fields is refused.
 */
package com.draradex.neka_adresse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AdressTest {
    @Test
    public void recordHoldsEveryFieldOnOneLineWithoutTheFileSeparator() throws Exception {
        Adress adress = new Adress();
        adress.setLocationId("7");
        adress.setTitle("Chez Awa #2 § Bamako");
        adress.setDescription("Porte bleue,\nà gauche");
        adress.setLongitude("-7.98");
        adress.setLatitude("12.65");
        adress.setCode("ML4K2Z9P");
        adress.setRegistrationDate("2026-12-16");
        String record = adress.mergeData();
        // URLEncoder turns "§", the line break and "#" into percent escapes, so each record fits
        // on one line of the cache file and splits on "#" into exactly seven parts.
        assertFalse(record.contains("§") || record.contains("\n"));

        Adress read = new Adress();
        read.populateAdress(record);
        assertEquals("7", read.getLocationId());
        assertEquals("Chez Awa #2 § Bamako", read.getTitle());
        assertEquals("Porte bleue,\nà gauche", read.getDescription());
        assertEquals("-7.98", read.getLongitude());
        assertEquals("12.65", read.getLatitude());
        assertEquals("ML4K2Z9P", read.getCode());
        assertEquals("2026-12-16", read.getRegistrationDate());
    }

    @Test
    public void recordThatCannotBeReadIsRejected() {
        // With split's limit of -1, an empty string gives one field and the second record gives
        // three; neither is seven, so both are refused.
        assertThrows(IllegalArgumentException.class, () -> new Adress().populateAdress(""));
        assertThrows(IllegalArgumentException.class, () -> new Adress().populateAdress("7#Chez Awa#-7.98"));
    }
}
