// Stand-in for com.aisparser (not served by any registry): AIS type 19, extended class B position
// report; decoding is handed on to nl.esi.metis:EsiAisParser.
package com.aisparser;

import nl.esi.metis.aisparser.AISMessage;
import nl.esi.metis.aisparser.AISMessage19;

public class Message19 {
    private AISMessage19 m;

    public void parse(AISMessage msg) {
        m = (AISMessage19) msg;
    }

    public int userid() {
        return m.getUserID();
    }

    public String name() {
        return m.getName();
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
