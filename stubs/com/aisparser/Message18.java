// Stand-in for com.aisparser (not served by any registry): AIS type 18, class B position report
// (type 19 extends it); decoding is handed on to nl.esi.metis:EsiAisParser.
package com.aisparser;

import nl.esi.metis.aisparser.AISMessage;
import nl.esi.metis.aisparser.AISMessageClassBPositionReport;

public class Message18 {
    AISMessageClassBPositionReport m;

    public void parse(AISMessage msg) {
        m = (AISMessageClassBPositionReport) msg;
    }

    public int userid() {
        return m.getUserID();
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
