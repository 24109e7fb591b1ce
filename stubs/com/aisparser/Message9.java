// Stand-in for com.aisparser (not served by any registry): AIS type 9, SAR aircraft position
// report; decoding is handed on to nl.esi.metis:EsiAisParser.
package com.aisparser;

import nl.esi.metis.aisparser.AISMessage;
import nl.esi.metis.aisparser.AISMessage09;

public class Message9 {
    private AISMessage09 m;

    public void parse(AISMessage msg) {
        m = (AISMessage09) msg;
    }

    public int userid() {
        return m.getUserID();
    }

    public int altitiude() {
        return m.getAltitude();
    }

    // whole knots
    public int sog() {
        return m.getSpeedOverGround();
    }

    public int cog() {
        return m.getCourseOverGround();
    }

    // 1/10000 minute
    public long latitude() {
        return Math.round(m.getLatitudeInDegrees() * 600000);
    }

    public long longitude() {
        return Math.round(m.getLongitudeInDegrees() * 600000);
    }
}
