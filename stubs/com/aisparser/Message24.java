// Stand-in for com.aisparser (not served by any registry): AIS type 24, class B static data, part A
// or B; decoding is handed on to nl.esi.metis:EsiAisParser.
package com.aisparser;

import nl.esi.metis.aisparser.AISMessage;
import nl.esi.metis.aisparser.AISMessage24;
import nl.esi.metis.aisparser.AISMessage24PartA;
import nl.esi.metis.aisparser.AISMessage24PartB;
import nl.esi.metis.aisparser.UtilsDimensions30;

public class Message24 {
    private AISMessage24 m;

    public void parse(AISMessage msg) {
        m = (AISMessage24) msg;
    }

    // 1 for part A (name), 2 for part B (callsign, ship type, dimensions)
    public int flags() {
        return m.getPartNumber() + 1;
    }

    public int userid() {
        return m.getUserID();
    }

    public String name() {
        return ((AISMessage24PartA) m).getName();
    }

    public String callsign() {
        return ((AISMessage24PartB) m).getCallSign();
    }

    public int ship_type() {
        return ((AISMessage24PartB) m).getTypeOfShipAndCargoType();
    }

    public int dim_bow() {
        return UtilsDimensions30.getBow(((AISMessage24PartB) m).getDimensionOrMotherID());
    }

    public int dim_stern() {
        return UtilsDimensions30.getStern(((AISMessage24PartB) m).getDimensionOrMotherID());
    }

    public int dim_port() {
        return UtilsDimensions30.getPort(((AISMessage24PartB) m).getDimensionOrMotherID());
    }

    public int dim_starboard() {
        return UtilsDimensions30.getStarboard(((AISMessage24PartB) m).getDimensionOrMotherID());
    }
}
