/*
 * Plain holder for a latitude/longitude pair and integer X and Y coordinates.
 */
package com.brisazo.nvcharts;

class CpXY {
    double lat;
    double lon;
    int X;
    int Y;
}
