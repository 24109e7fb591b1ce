/*
 * Describes one HTTP response: body bytes with their length, a MIME code, a status, and pack and
 * cache values. Text bodies are encoded as UTF-8 on construction. Two static helpers escape
 * strings for JSON, one with surrounding quotes and one without.
 */
package com.brisazo.nvcharts;

/**
 * HTTP response.
 */
public class CpWebData {

    /**
     * The codes are not in numeric order of declaration (100, 15 and 14 follow 10), so treat them
     * as distinct values, not a range.
     */
    public static final int MIME_OTHER = 0;
    public static final int MIME_HTML = 1;
    public static final int MIME_CSS = 2;
    public static final int MIME_JS = 3;
    public static final int MIME_TXT = 4;
    public static final int MIME_JSON = 5;
    public static final int MIME_PNG = 6;
    public static final int MIME_JPEG = 7;
    public static final int MIME_GIF = 8;
    public static final int MIME_HTML_AUTO = 9;
    public static final int MIME_USER = 10;
    public static final int MIME_HTML_NOCHARSET = 100;
    public static final int MIME_SVG = 15;
    public static final int MIME_MP3 = 14;

    byte data[];
    /**
     * Holds the number of bytes of data that form the body. The five-argument constructor can set
     * it below data.length, so that only a prefix counts as the body.
     */
    int len;
    /**
     * Both stay 0 unless set, and the String and StringBuilder constructors leave pack at 0.
     */
    int pack = 0;
    int cache = 0;
    int mimeType;
    int status;


    CpWebData(byte data[], int mimeType, int status, int pack) {
        this.data = data;
        this.mimeType = mimeType;
        this.status = status;
        this.len = data.length;
        this.pack = pack;
    }
    CpWebData(byte data[], int mimeType, int status, int len, int pack) {
        this.data = data;
        this.mimeType = mimeType;
        this.status = status;
        this.len = len;
        this.pack = pack;
    }
    CpWebData(String data, int mimeType, int status) {
        this.data = data.getBytes(CpNvApp.UTF8_CHARSET);
        this.mimeType = mimeType;
        this.status = status;
        this.len = this.data.length;
    }
    CpWebData(StringBuilder data, int mimeType, int status) {
        this.data = data.toString().getBytes(CpNvApp.UTF8_CHARSET);
        this.mimeType = mimeType;
        this.status = status;
        this.len = this.data.length;
    }


    /**
     * Wraps the string in quotes and escapes quote, backslash, slash and the named control
     * characters. Any other character below a space is dropped, and non-ASCII characters pass
     * through unchanged; for example, a"b/c becomes "a\"b\/c".
     */
    public static StringBuilder jsonEscape(final String string) {
        StringBuilder returnRef = new StringBuilder();
        int i;
        char ch;
        returnRef.append("\"");
        for(i = 0; i < string.length(); i++) {
            switch((ch = string.charAt(i))) {
                case '"' : returnRef.append("\\\""); break;

                case '\\' : returnRef.append("\\\\"); break;

                case '/' : returnRef.append("\\/"); break;

                case '\b' : returnRef.append("\\b"); break;

                case '\t' : returnRef.append("\\t"); break;

                case '\n' : returnRef.append("\\n"); break;

                case '\f' : returnRef.append("\\f"); break;

                case '\r' : returnRef.append("\\r"); break;
                default:
                if(ch >= ' ') {
                    returnRef.append(ch);
                }
            }
        }
        returnRef.append("\"");
        return returnRef;
    }

    /**
     * Applies the same escaping as jsonEscape without the surrounding quotes and returns a String.
     */
    public static String jsonEscapeString(final String string) {
        int i;
        StringBuilder returnRef = new StringBuilder();
        for(i = 0; i < string.length(); i++) {
            char ch;
            switch((ch = string.charAt(i))) {
                case '"' : returnRef.append("\\\""); break;
                case '\\' : returnRef.append("\\\\"); break;
                case '/' : returnRef.append("\\/"); break;
                case '\b' : returnRef.append("\\b"); break;
                case '\t' : returnRef.append("\\t"); break;
                case '\n' : returnRef.append("\\n"); break;
                case '\f' : returnRef.append("\\f"); break;
                case '\r' : returnRef.append("\\r"); break;
                default:
                if(ch >= ' ') {
                    returnRef.append(ch);
                }
            }
        }
        return new String(returnRef);
    }

}
