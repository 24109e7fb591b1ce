// Stand-in for com.aisparser (not served by any registry): AIS type 5, class A static and voyage
// data; decoding is handed on to nl.esi.metis:EsiAisParser.
package com.aisparser;

import nl.esi.metis.aisparser.AISMessage;
import nl.esi.metis.aisparser.AISMessage05;
import nl.esi.metis.aisparser.UtilsDimensions30;

public class Message5 {
    private AISMessage05 m;

    public void parse(AISMessage msg) {
        m = (AISMessage05) msg;
    }

    public int userid() {
        return m.getUserID();
    }

    public int imo() {
        return m.getImoNumber();
    }

    public String callsign() {
        return m.getCallSign();
    }

    public String name() {
        return m.getName();
    }

    public int ship_type() {
        return m.getTypeOfShipAndCargoType();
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

    // raw 20 bits: month << 16 | day << 11 | hour << 6 | minute
    public int eta() {
        return (int) m.getEta().getLongFromTo(0, 19);
    }

    // 1/10 m
    public int draught() {
        return m.getMaximumPresentStaticDraught();
    }
}
