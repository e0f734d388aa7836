// Stand-in for the Baidu geocoding service (can't be had here): a forward geocoding answer (the app never asks for one).
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
