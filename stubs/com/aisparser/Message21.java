// Stand-in for com.aisparser (not served by any registry): AIS type 21, aid-to-navigation report;
// decoding is handed on to nl.esi.metis:EsiAisParser.
package com.aisparser;

import nl.esi.metis.aisparser.AISMessage;
import nl.esi.metis.aisparser.AISMessage21;
import nl.esi.metis.aisparser.UtilsDimensions30;

/**
 * parse must run first, casting the message to AISMessage21; the getters then read their fields
 * from it.
 */
public class Message21 {
    private AISMessage21 m;

    public void parse(AISMessage msg) {
        m = (AISMessage21) msg;
    }

    public int userid() {
        return m.getUserID();
    }

    public String name() {
        return m.getNameOfAtoN();
    }

    public int dim_bow() {
        return UtilsDimensions30.getBow(m.getDimension());
    }

    public int dim_stern() {
        return UtilsDimensions30.getStern(m.getDimension());
    }

    public int dim_port() {
        return UtilsDimensions30.getPort(m.getDimension());
    }

    public int dim_starboard() {
        return UtilsDimensions30.getStarboard(m.getDimension());
    }

    // 1/10000 minute
    public long latitude() {
        return Math.round(m.getLatitudeInDegrees() * 600000);
    }

    public long longitude() {
        return Math.round(m.getLongitudeInDegrees() * 600000);
    }
}
