// Stand-in for the Tencent location SDK, an outside library that no package registry serves.
package com.tencent.map.geolocation;

/**
 * One location fix.
 */
public interface TencentLocation {

    double getLatitude();

    double getLongitude();
}
