// Stand-in for com.aisparser (not served by any registry): AIS types 1-3, class A position report;
// decoding is handed on to nl.esi.metis:EsiAisParser.
package com.aisparser;

import nl.esi.metis.aisparser.AISMessage;
import nl.esi.metis.aisparser.AISMessagePositionReport;

public class Message1 {
    private AISMessagePositionReport m;

    public void parse(AISMessage msg) {
        m = (AISMessagePositionReport) msg;
    }

    public int userid() {
        return m.getUserID();
    }

    public int nav_status() {
        return m.getNavigationalStatus();
    }

    // raw 8-bit value 0..255
    public int rot() {
        return m.getRateOfTurn() & 0xFF;
    }

    public int sog() {
        return m.getSpeedOverGround();
    }

    public int cog() {
        return m.getCourseOverGround();
    }

    public int true_heading() {
        return m.getTrueHeading();
    }

    // 1/10000 minute
    public long latitude() {
        return Math.round(m.getLatitudeInDegrees() * 600000);
    }

    public long longitude() {
        return Math.round(m.getLongitudeInDegrees() * 600000);
    }
}
