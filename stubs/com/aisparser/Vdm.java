// Stand-in for com.aisparser (not served by any registry): assembles !AIVDM/!AIVDO lines into AIS
// messages; assembly and decoding are handed on to nl.esi.metis:EsiAisParser.
package com.aisparser;

import nl.esi.metis.aisparser.AISMessage;
import nl.esi.metis.aisparser.VDMLine;
import nl.esi.metis.aisparser.impl.HandleVDMLineImpl;
import nl.esi.metis.aisparser.impl.HandleVDMMessageImpl;
import nl.esi.metis.aisparser.provenance.FileSource;

public class Vdm {
    private AISMessage msg;
    private final HandleVDMLineImpl lines =
            new HandleVDMLineImpl(new HandleVDMMessageImpl(m -> msg = m, m -> { }), l -> { });

    // 0 once a whole message is in, 1 while parts are missing or the line is not valid.
    public int add(String sentence) {
        if (!VDMLine.isValid(sentence)) {
            return 1;
        }
        msg = null;
        lines.handleVDMLine(new VDMLine(new FileSource(null, 0, sentence, 0), sentence));
        return msg == null ? 1 : 0;
    }

    public int msgid() {
        return msg == null ? 0 : msg.getMessageID();
    }

    public AISMessage sixbit() {
        return msg;
    }
}
