// Stand-in for com.aisparser (not served by any registry): AIS type 19, extended class B position
// report; decoding is handed on to nl.esi.metis:EsiAisParser.
package com.aisparser;

import nl.esi.metis.aisparser.AISMessage19;

public class Message19 extends Message18 {

    public String name() {
        return ((AISMessage19) m).getName();
    }
}
