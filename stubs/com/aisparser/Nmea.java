// Stand-in for com.aisparser (not served by any registry): finds the start of an NMEA 0183 line and
// checks its *hh checksum; the XOR is handed on to nl.esi.metis:EsiAisParser.
package com.aisparser;

import nl.esi.metis.aisparser.VDMLine;

public class Nmea {
    private String sentence = "";

    public void init(String sentence) {
        this.sentence = sentence;
    }

    public int find_start() {
        int dollar = sentence.indexOf('$');
        int bang = sentence.indexOf('!');
        return dollar < 0 ? bang : bang < 0 ? dollar : Math.min(dollar, bang);
    }

    public int checkChecksum() {
        int start = find_start();
        int star = sentence.indexOf('*', start + 1);
        if (start < 0 || star < 0 || star + 3 > sentence.length()) {
            return 1;
        }
        try {
            int sum = Integer.parseInt(sentence.substring(star + 1, star + 3), 16);
            return sum == VDMLine.calculateCheckSum(sentence.substring(start + 1, star)) ? 0 : 1;
        } catch (NumberFormatException e) {
            return 1;
        }
    }
}
