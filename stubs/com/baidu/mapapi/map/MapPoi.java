// Stand-in for the Baidu map SDK (can't be had here): a point of interest on the base map (the placeholder has none).
package com.baidu.mapapi.map;

public final class MapPoi {
}
