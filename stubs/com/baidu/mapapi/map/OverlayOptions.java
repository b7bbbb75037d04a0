// Plain stand-in for the Baidu map SDK (a renderer, not served): OverlayOptions.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
