// Plain stand-in for the Baidu map SDK (a renderer, not served): Overlay.
package com.baidu.mapapi.map;

public class Overlay {
    public final OverlayOptions options;

    Overlay(OverlayOptions options) {
        this.options = options;
    }
}
