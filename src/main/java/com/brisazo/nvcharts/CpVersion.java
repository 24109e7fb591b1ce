/*
 * Holds the base version string as a single package-level constant.
 */
package com.brisazo.nvcharts;

public final class CpVersion {
    static String baseversion = "753.1763479809";
}
