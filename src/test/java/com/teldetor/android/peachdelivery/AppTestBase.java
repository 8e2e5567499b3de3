package com.teldetor.android.peachdelivery;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.teldetor.android.peachdelivery.activities.DeliveryActivity;
import com.teldetor.android.peachdelivery.activities.SelectRouteActivity;

import org.robolectric.RuntimeEnvironment;

import com.teldetor.android.peachdelivery.models.User;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Starts the backend stand-in in-process with fresh seed data, gives the app a fresh process
 * state, and drives screens the way the device would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Backend.start(PeachDelivery.getEnv());
        // PubNub's client talks to pubsub.pubnub.com over plain HTTP: the proxy setting sends it to the stand-in.
        System.setProperty("http.proxyHost", Uri.parse(PeachDelivery.getEnv()).getHost());
        System.setProperty("http.proxyPort", String.valueOf(Uri.parse(PeachDelivery.getEnv()).getPort()));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS);
        PeachDelivery.setUser(null);
        PeachDelivery.setRouteAddressesOrders(new HashMap<>());
        PeachDelivery.setRouteLocationsDeliverySorting(new HashMap<>());
        setStatic(PeachDelivery.class, "lastDeliveryInfoUpdatedTime", 0L);
        setStatic(PeachDelivery.class, "deliveryInfoUpdated", new HashMap<>());
        for (Class<?> singleton : new Class<?>[] {UrlBuilder.class, LocationsImageCache.class, LocationTrackingService.class, BluetoothService.class}) {
            setStatic(singleton, "instance", null);
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static JSONObject seed(String array, String key, Object value) throws Exception {
        return find(Backend.data(), array, key, value);
    }

    /** The entry of the stand-in's data whose key has the value. */
    protected static JSONObject find(JSONObject parent, String array, String key, Object value) throws Exception {
        for (int i = 0; i < parent.getJSONArray(array).length(); i++) {
            JSONObject o = parent.getJSONArray(array).getJSONObject(i);
            if (o.get(key).toString().equals(value.toString())) {
                return o;
            }
        }
        throw new AssertionError("no " + array + " with " + key + " " + value);
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** A full date the given number of minutes from now, as the routes' times are sent. */
    protected static String inMinutes(int minutes) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    protected static Class<?> nextScreen(Activity from) throws Exception {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        return Class.forName(intent[0].getComponent().getClassName());
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    protected static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the screen to start another one, and starts it. */
    protected static Activity next(Activity from) throws Exception {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        return start(intent[0]);
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull(v);
        v.performClick();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static boolean select(Activity a, int itemId) {
        return a.onOptionsItemSelected(new RoboMenuItem(itemId));
    }

    /** Answers YES (or OK) in the dialog on screen. */
    protected static void positive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in and waits for the route list to show the routes. */
    protected SelectRouteActivity openRoutes(String phoneNumber) throws Exception {
        SelectRouteActivity routes = (SelectRouteActivity) next(logIn(phoneNumber));
        ExpandableListView list = (ExpandableListView) routes.findViewById(R.id.routeListView);
        waitFor(() -> list.getExpandableListAdapter() != null);
        return routes;
    }

    /** Opens a route from the route list, as a tap on it does. */
    protected DeliveryActivity openRoute(String phoneNumber, int group) throws Exception {
        SelectRouteActivity routes = openRoutes(phoneNumber);
        ExpandableListView list = (ExpandableListView) routes.findViewById(R.id.routeListView);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
        DeliveryActivity delivery = (DeliveryActivity) next(routes);
        waitFor(() -> ((ExpandableListView) delivery.findViewById(R.id.addressLocationExpListView)).getExpandableListAdapter() != null);
        return delivery;
    }

    /** Pairs the "BlueTooth Printer" and collects what reaches its socket. */
    protected static ByteArrayOutputStream pairPrinter() throws Exception {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("BlueTooth Printer");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        new Thread(() -> {
            try {
                shadowOf(socket).getOutputStreamSink().transferTo(printed);
            } catch (IOException e) {
                // the printer was switched off
            }
        }).start();
        return printed;
    }

    /** Logs in through the app's own screens and returns the screen the login opens. */
    protected Activity logIn(String phoneNumber) throws Exception {
        // started screens queue up app-wide: a new login starts from an empty queue
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        User user = new User();
        user.setPhoneNumber(phoneNumber);
        PeachDelivery.setUser(user);
        seed("users", "phone_number", phoneNumber).put("validation_code", "4321");
        Activity login = start(com.teldetor.android.peachdelivery.activities.LoginValidationCodeActivity.class);
        type(login, R.id.validationCodeEditText, "4321");
        click(login, R.id.yesButton);
        return next(login);
    }
}
