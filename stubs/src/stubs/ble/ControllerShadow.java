/*
 * Stands in for the phone's Bluetooth controller where it advertises. Robolectric's
 * ShadowBluetoothAdapter hands the framework a GATT service that gives every advertising set the
 * id 0 and never answers setAdvertisingData, so PhoneTagService never gets its sets confirmed.
 * This shadow keeps Robolectric's adapter and puts a controller in front of that service: each
 * set gets its own id and starts at the requested power, each setAdvertisingData is confirmed,
 * stopAdvertisingSet reports the set stopped, and the last data of each running set can be read
 * back. The framework's own BluetoothLeAdvertiser and AdvertisingSet run unchanged; anything else
 * goes to Robolectric's service. Loaded with @Config(shadows = ControllerShadow.class).
 */
package stubs.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.IBluetoothGatt;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.IAdvertisingSetCallback;
import android.os.Binder;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ControllerShadow extends ShadowBluetoothAdapter {
    private final Map<Integer, AdvertiseData> sets = new LinkedHashMap<>();
    private final Map<Integer, IAdvertisingSetCallback> callbacks = new HashMap<>();
    private IBluetoothGatt gatt;
    private int lastId;

    /** The last data of each running advertising set, by set id. */
    public Map<Integer, AdvertiseData> sets() { return sets; }

    @Implementation(minSdk = 35)
    @Override protected IBluetoothGatt getBluetoothGatt() {
        if (gatt != null) return gatt;
        IBluetoothGatt robolectric = super.getBluetoothGatt();
        // AdvertisingSet reaches the controller through the binder handed over with the start.
        Binder binder = new Binder();
        gatt = (IBluetoothGatt) Proxy.newProxyInstance(IBluetoothGatt.class.getClassLoader(),
                new Class<?>[] {IBluetoothGatt.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "startAdvertisingSet": {
                    IAdvertisingSetCallback callback = (IAdvertisingSetCallback) args[8];
                    int id = ++lastId;
                    sets.put(id, (AdvertiseData) args[1]);
                    callbacks.put(id, callback);
                    callback.onAdvertisingSetStarted(binder, id,
                            ((AdvertisingSetParameters) args[0]).getTxPowerLevel(), AdvertisingSetCallback.ADVERTISE_SUCCESS);
                    return null;
                }
                case "setAdvertisingData": {
                    int id = (Integer) args[0];
                    if (!sets.containsKey(id)) return null;
                    sets.put(id, (AdvertiseData) args[1]);
                    callbacks.get(id).onAdvertisingDataSet(id, AdvertisingSetCallback.ADVERTISE_SUCCESS);
                    return null;
                }
                case "stopAdvertisingSet":
                    for (Map.Entry<Integer, IAdvertisingSetCallback> entry : callbacks.entrySet()) {
                        if (entry.getValue() != args[0]) continue;
                        callbacks.remove(entry.getKey());
                        sets.remove(entry.getKey());
                        entry.getValue().onAdvertisingSetStopped(entry.getKey());
                        return null;
                    }
                    return null;
                case "asBinder":
                    return binder;
                default:
                    return method.invoke(robolectric, args);
            }
        });
        binder.attachInterface(gatt, IBluetoothGatt.class.getName());
        return gatt;
    }
}
