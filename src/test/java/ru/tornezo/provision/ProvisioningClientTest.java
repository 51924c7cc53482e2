/*
 * Walks one lite tag's radio binding through claim, bind, calibration, confirmation and release
 * against the shared SiteStub, and after each call checks what ProvisioningClient.cached holds for
 * the slot. The calls must keep this order, because the site refuses a release without a challenge
 * and clears confirmation on every calibration.
 */
package ru.tornezo.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.site.SiteStub;

/** J18: the radio binding calls of a «lite» tag, each answered by the site's stand-in. */
@RunWith(RobolectricTestRunner.class)
public final class ProvisioningClientTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void radioIsBoundCalibratedConfirmedAndReleased() throws Exception {
        String slot = ProvisioningClient.slotForBle("AA:BB:CC:DD:EE:FF");
        // The address loses its colons and is lowercased behind the "lite-" prefix.
        assertEquals("lite-aabbccddeeff", slot);
        JSONObject radio = new JSONObject().put("factory_id", "DEV-AABBCCDDEEFF");
        // The site accepts the kind "auto" only for a profile of kind lite, and a fresh binding
        // reports confirmed as false.
        assertFalse(ProvisioningClient.claim(app, slot, SiteStub.shared().code("lite"), "auto").getBoolean("confirmed"));
        ProvisioningClient.bindRadio(app, slot, radio);
        ProvisioningClient.calibrate(app, slot, radio, ProvisioningClient.cached(app, slot), -61);
        assertEquals(-61, ProvisioningClient.cached(app, slot).getJSONObject("settings").getInt("rssi_1m"));
        assertTrue(ProvisioningClient.confirmRadio(app, slot, "tag-proof").getBoolean("confirmed"));
        assertTrue(ProvisioningClient.cached(app, slot).getBoolean("confirmed"));
        String challenge = ProvisioningClient.beginRelease(app, slot).getString("challenge");
        ProvisioningClient.finishRelease(app, slot, "tag-signature-of-" + challenge);
        ProvisioningClient.forgetReleased(app, slot);
        assertFalse(ProvisioningClient.bound(app, slot));
        // Once the slot is released and forgotten, its cache reads back as an empty object rather
        // than failing.
        assertEquals("{}", ProvisioningClient.cached(app, slot).toString());
    }
}
