// Stand-in for the Tencent location SDK, an outside library that no package registry serves.
package com.tencent.map.geolocation;

/**
 * Receives location results.
 */
public interface TencentLocationListener {

    /**
     * error is 0 when location holds a fix; otherwise location is null and reason says why.
     */
    void onLocationChanged(TencentLocation location, int error, String reason);

    void onStatusUpdate(String name, int status, String desc);
}
