// Plain stand-in for the Baidu map SDK (a renderer, not served): BaiduMapOptions.
package com.baidu.mapapi.map;

public class BaiduMapOptions {
    MapStatus status = new MapStatus.Builder().build();

    public BaiduMapOptions mapStatus(MapStatus status) {
        this.status = status;
        return this;
    }
}
