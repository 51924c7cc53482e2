package ru.tornezo.driver;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.tornezo.provision.ProvisioningClient;
import stubs.site.SiteStub;

/** J4: the catalogue and the detail of the device's route, downloaded from the site's stand-in. */
@RunWith(RobolectricTestRunner.class)
public final class DriverDataTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void catalogueAndRouteDetailAreReadBackAsTheRoute() throws Exception {
        ManagedDevice.apply(app, ProvisioningClient.claim(app, "navigator", SiteStub.shared().code("navigator"), "navigator"));
        List<String> errors = new ArrayList<>();
        // Each refresh reports once, with null on success; the await waits for both reports.
        DriverData.refresh(app, errors::add);
        DriverData.refreshRoute(app, errors::add);
        Screen.await(() -> errors.size() == 2);
        assertEquals(Arrays.asList(null, null), errors);
        JSONObject route = DriverData.route(app);
        // All four values are joined into one string, so one assertion shows every mismatch at
        // once.
        assertEquals("12 #2E7D32 5 2", route.getString("number") + " " + route.getString("color") + " "
                + route.getJSONArray("stops").length() + " " + route.getJSONArray("shapes").length());
    }
}
