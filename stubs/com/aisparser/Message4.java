// Stand-in for com.aisparser (not served by any registry): AIS type 4, base station report;
// decoding is handed on to nl.esi.metis:EsiAisParser.
package com.aisparser;

import nl.esi.metis.aisparser.AISMessage;
import nl.esi.metis.aisparser.AISMessage04;

public class Message4 {
    private AISMessage04 m;

    public void parse(AISMessage msg) {
        m = (AISMessage04) msg;
    }

    public int userid() {
        return m.getUserID();
    }

    public int utc_year() {
        return m.getUtcYear();
    }

    public int utc_month() {
        return m.getUtcMonth();
    }

    public int utc_day() {
        return m.getUtcDay();
    }

    public int utc_hour() {
        return m.getUtcHour();
    }

    public int utc_minute() {
        return m.getUtcMinute();
    }

    public int utc_second() {
        return m.getUtcSecond();
    }

    // 1/10000 minute
    public long latitude() {
        return Math.round(m.getLatitudeInDegrees() * 600000);
    }

    public long longitude() {
        return Math.round(m.getLongitudeInDegrees() * 600000);
    }
}
