/*
 * Checks the device GPS path through the status route: satMode=1 with location permission takes a
 * wake lock and turns location updates on, and satMode=0 turns them off. Fixes are fed straight
 * into CpBgService.locCallBack and read back from /status. Without the permission, a request goes
 * out and nothing starts; with gpsSource=1, fixes from the callback leave the position unchanged.
 */
package com.brisazo.nvcharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.os.PowerManager;

import com.google.android.gms.location.LocationResult;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class GpsTest extends AppCase {

    @Test
    public void deviceGpsOnFixesOff() throws Exception {
        start();
        // Granted before satMode=1, so myPermissions reports bit 0x01 and no request is made.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        status("satMode=1");
        assertTrue(lock.isHeld());
        assertEquals(1, CpBgService.locOnOff);

        Location l = fix(54.5, 10.25);
        l.setSpeed(3.5f);
        l.setBearing(90);
        l.setAccuracy(7.6f);
        // The fix goes straight into the service's callback, as a location update would.
        CpBgService.locCallBack.onLocationResult(LocationResult.create(List.of(l)));
        JSONObject st = status("");
        assertEquals(54.5, st.getDouble("lat"), 1e-9);
        assertEquals(10.25, st.getDouble("lon"), 1e-9);
        assertEquals(3.5, st.getDouble("sog"), 1e-9);
        assertEquals(90.0, st.getDouble("cog"), 1e-9);
        assertEquals(-7, st.getInt("fix"));

        status("satMode=0");
        assertFalse(lock.isHeld());
        assertEquals(0, CpBgService.locOnOff);
    }

    @Test
    public void withoutPermissionGpsAsksAndRequestsNothing() throws Exception {
        start();
        status("satMode=1");
        // satMode=1 without permission must ask for fine location and start no updates.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, CpBgService.locOnOff);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void fixIsIgnoredWhileAnotherSourceIsSelected() throws Exception {
        start();
        double lat = status("gpsSource=1").getDouble("lat");
        // A fix one degree north must not move the position while gpsSource is 1.
        CpBgService.locCallBack.onLocationResult(LocationResult.create(List.of(fix(lat + 1, 10.25))));
        assertEquals(lat, status("").getDouble("lat"), 0);
    }
}
