// Plain stand-in for the Baidu map SDK (a renderer, not served): keeps the map status and the
// overlays added to it; it draws no map tiles.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private MapStatus status;
    private final List<Overlay> overlays = new ArrayList<Overlay>();

    BaiduMap(MapStatus status) {
        this.status = status;
    }

    public void animateMapStatus(MapStatusUpdate update) {
        status = new MapStatus.Builder()
                .target(update.target != null ? update.target : status.target)
                .zoom(update.zoom != null ? update.zoom : status.zoom).build();
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = new Overlay(options);
        overlays.add(overlay);
        return overlay;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }
}
