/*
 * Drives the login screens end to end against the backend started before each test. Each test
 * edits the backend's seed data, starts a screen, types and clicks as a user would, then checks
 * which screen is started next, which error message shows and what PeachDelivery's user holds.
 * Network replies arrive in the background, so any check that depends on one goes through waitFor
 * or nextScreen. Checks made right after a click only cover what the screen decides without a
 * request.
 */
package com.teldetor.android.peachdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.teldetor.android.peachdelivery.activities.LoginActivity;
import com.teldetor.android.peachdelivery.activities.LoginCreateAccountActivity;
import com.teldetor.android.peachdelivery.activities.LoginPendingApprovalActivity;
import com.teldetor.android.peachdelivery.activities.LoginPhoneNumberActivity;
import com.teldetor.android.peachdelivery.activities.LoginSelectRestaurantActivity;
import com.teldetor.android.peachdelivery.activities.LoginValidationCodeActivity;
import com.teldetor.android.peachdelivery.activities.SelectRouteActivity;
import com.teldetor.android.peachdelivery.models.User;

import java.net.InetSocketAddress;

import org.junit.Test;

public class LoginTest extends AppTestBase {
    /**
     * Reads the error text view of the given screen, so a test can compare messages.
     */
    private static String error(Activity a) {
        return ((TextView) a.findViewById(R.id.errorMessageTextView)).getText().toString();
    }

    @Test
    public void launcherSendsLoggedInUserToRoutesAndAnyoneElseToPhoneLogin() throws Exception {
        Activity launcher = start(LoginActivity.class);
        // With no user in memory, the launcher hands over to phone number entry and finishes
        // itself.
        assertEquals(LoginPhoneNumberActivity.class, nextScreen(launcher));
        assertTrue(launcher.isFinishing());

        User user = new User();
        user.setStatus(User.UserStatus.LOGGED_IN);
        user.setLoggedInRestaurantId(1);
        user.setRestaurantId("1");
        PeachDelivery.setUser(user);
        assertEquals(SelectRouteActivity.class, nextScreen(start(LoginActivity.class)));
        // The routes URL UrlBuilder gives afterwards holds restaurant 1, taken from the logged-in
        // user.
        assertTrue(UrlBuilder.getInstance().getRestaurantRoutesUrl().contains("/restaurants/1/routes"));
    }

    @Test
    public void freshStartLogsInWithTheLoginSavedForThisServerOnly() throws Exception {
        // The seeded code has to equal the code saved in preferences, otherwise the saved login is
        // refused.
        seed("users", "phone_number", "6505550101").put("validation_code", "4321");
        app.getSharedPreferences("PeachRestaurantSP", 0).edit().putString("env", PeachDelivery.getEnv())
                .putString("phoneNumber", "6505550101").putString("validationCode", "4321").commit();
        // the code screen starts above the phone number screen
        Activity launcher = start(LoginActivity.class);
        // Started screens come back in the order they were started, so this call takes the code
        // screen and nextScreen below gets the phone number screen.
        Intent code = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginPhoneNumberActivity.class, nextScreen(launcher));
        // The code screen started from the saved intent logs in without any typing, and the screen
        // it opens sends the user on to routes.
        assertEquals(SelectRouteActivity.class, nextScreen(next(start(code))));
        // The saved code is reused, so the server's code stays unchanged.
        assertEquals("4321", seed("users", "phone_number", "6505550101").getString("validation_code"));

        // a saved code the server refuses ends on the code screen
        PeachDelivery.setUser(null);
        // The server code now differs from the saved "4321".
        seed("users", "phone_number", "6505550101").put("validation_code", "1111");
        launcher = start(LoginActivity.class);
        Activity refused = start(shadowOf(launcher).getNextStartedActivity());
        assertEquals(LoginPhoneNumberActivity.class, nextScreen(launcher));
        waitFor(() -> error(refused).equals("Invalid login"));

        PeachDelivery.setUser(null);
        // A saved server address that differs from PeachDelivery.getEnv() makes the launcher
        // ignore the saved login.
        app.getSharedPreferences("PeachRestaurantSP", 0).edit().putString("env", "http://elsewhere.example")
                .putString("validationCode", "4321").commit();
        launcher = start(LoginActivity.class);
        assertEquals(LoginPhoneNumberActivity.class, nextScreen(launcher));
        // Only the phone number screen was started, with no code screen after it.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void phoneNumberScreenRequestsCodeRefusesBadNumberAndOffersAccountForUnknownOne() throws Exception {
        Activity phone = start(LoginPhoneNumberActivity.class);
        // Too few digits are caught on the device: the message is there at once and no screen
        // starts.
        type(phone, R.id.phoneNumberEditText, "650555");
        click(phone, R.id.yesButton);
        assertEquals("Invalid phone number", error(phone));
        assertNull(shadowOf(phone).getNextStartedActivity());

        type(phone, R.id.phoneNumberEditText, "6505550199");
        click(phone, R.id.yesButton);
        // An unknown number only shows the create button after the server answers, hence the wait.
        waitFor(() -> phone.findViewById(R.id.createButton).getVisibility() == View.VISIBLE);
        click(phone, R.id.createButton);
        assertEquals(LoginCreateAccountActivity.class, nextScreen(phone));
        // The typed number is stored on the user before the create screen opens, so that screen
        // can show it.
        assertEquals("6505550199", PeachDelivery.getUser().getPhoneNumber());

        type(phone, R.id.phoneNumberEditText, "6505550101");
        click(phone, R.id.yesButton);
        assertEquals(LoginValidationCodeActivity.class, nextScreen(phone));
        // A known number leads to the code screen, and the backend now holds a code for it.
        assertTrue(seed("users", "phone_number", "6505550101").has("validation_code"));
    }

    @Test
    public void createAccountNeedsEmailAndSendsCode() throws Exception {
        User user = new User();
        user.setPhoneNumber("6505550199");
        PeachDelivery.setUser(user);
        Activity create = start(LoginCreateAccountActivity.class);
        assertEquals("6505550199", ((TextView) create.findViewById(R.id.phoneNumberTextView)).getText().toString());
        // An empty email is refused on the device without a request.
        click(create, R.id.yesButton);
        assertEquals("Please enter your email", error(create));

        type(create, R.id.emailEditText, "zoe@example.com");
        click(create, R.id.yesButton);
        assertEquals(LoginValidationCodeActivity.class, nextScreen(create));
        assertEquals("zoe@example.com", seed("users", "phone_number", "6505550199").getString("email"));
        assertTrue(seed("users", "phone_number", "6505550199").has("validation_code"));

        // The same user object, now with a number that already has an account, makes the server
        // refuse creation.
        user.setPhoneNumber("6505550101");
        Activity taken = start(LoginCreateAccountActivity.class);
        type(taken, R.id.emailEditText, "ann@example.com");
        click(taken, R.id.yesButton);
        waitFor(() -> error(taken).startsWith("Could not create"));
    }

    @Test
    public void loginGoesOnByTheRestaurantsTheReplyHolds() throws Exception {
        Activity one = logIn("6505550101");
        assertEquals(LoginActivity.class, one.getClass());
        // Masking with both flags checks that both are set, whatever other flags the intent
        // carries; clearing the task removes the login screens behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                one.getIntent().getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        User user = PeachDelivery.getUser();
        // With a single restaurant in the reply it is chosen at once, stored both as an Integer
        // and as a String id.
        assertEquals(Integer.valueOf(1), user.getLoggedInRestaurantId());
        assertEquals("1", user.getRestaurantId());
        assertEquals("ann@goldenwok.example", user.getEmail());
        assertTrue(user.getRestaurants().get(0).getUserIsManager());
        // An ordinary restaurant user has no delivery service id, unlike the last user below, who
        // gets 7.
        assertNull(user.getDeliveryServiceId());

        assertEquals(LoginSelectRestaurantActivity.class, logIn("6505550102").getClass());
        // Two restaurants open the selection screen, and no restaurant is chosen yet.
        assertNull(PeachDelivery.getUser().getLoggedInRestaurantId());
        assertEquals(2, PeachDelivery.getUser().getRestaurants().size());

        // a membership entry without a restaurant: registered, waiting for approval
        assertEquals(LoginPendingApprovalActivity.class, logIn("6505550103").getClass());

        assertEquals(LoginActivity.class, logIn("6505550104").getClass());
        assertEquals(Integer.valueOf(7), PeachDelivery.getUser().getDeliveryServiceId());
    }

    @Test
    public void loginRefusesWrongCodeAndUnattachedNumber() throws Exception {
        User user = new User();
        user.setPhoneNumber("6505550101");
        PeachDelivery.setUser(user);
        // The backend expects "1111" while "2222" is typed.
        seed("users", "phone_number", "6505550101").put("validation_code", "1111");
        Activity login = start(LoginValidationCodeActivity.class);
        type(login, R.id.validationCodeEditText, "2222");
        click(login, R.id.yesButton);
        waitFor(() -> error(login).equals("Invalid login"));

        // with no user in memory, as in a new process, the code is refused all the same
        PeachDelivery.setUser(null);
        Activity fresh = start(LoginValidationCodeActivity.class);
        // With no user in memory, the phone number is typed on the code screen itself.
        type(fresh, R.id.phoneNumberEditText, "6505550101");
        type(fresh, R.id.validationCodeEditText, "2222");
        click(fresh, R.id.yesButton);
        waitFor(() -> error(fresh).equals("Invalid login"));

        // A valid code for a number that belongs to no restaurant gets the message, and no next
        // screen starts.
        seed("users", "phone_number", "6505550105").put("validation_code", "1111");
        type(login, R.id.phoneNumberEditText, "6505550105");
        type(login, R.id.validationCodeEditText, "1111");
        click(login, R.id.yesButton);
        waitFor(() -> error(login).startsWith("Your phone number is not tied to a restaurant"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginReplyOf200ThatCannotBeReadIsNotTiedToARestaurant() throws Exception {
        // Port 0 lets the system pick a free port; every request gets a 200 whose five-byte body
        // is not JSON.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 5);
            ex.getResponseBody().write("oops!".getBytes());
            ex.close();
        });
        server.start();
        try {
            // Points UrlBuilder at the local server, so the login request reaches it.
            UrlBuilder.getInstance().setUp(null, null, null, "http://localhost:" + server.getAddress().getPort(), null);
            User user = new User();
            user.setPhoneNumber("6505550101");
            PeachDelivery.setUser(user);
            Activity login = start(LoginValidationCodeActivity.class);
            type(login, R.id.validationCodeEditText, "1234");
            click(login, R.id.yesButton);
            waitFor(() -> error(login).startsWith("Your phone number is not tied to a restaurant"));
            // The unreadable reply leaves the restaurant list unset.
            assertNull(PeachDelivery.getUser().getRestaurants());
        } finally {
            // Runs even when an assertion fails, so the port is not left open.
            server.stop(0);
        }
    }

    @Test
    public void pickingARestaurantLogsIntoIt() throws Exception {
        Activity select = logIn("6505550102");
        ListView list = select.findViewById(R.id.restaurantSelectListView);
        assertEquals(2, list.getAdapter().getCount());
        // A null convertView makes RestaurantAdapter inflate a fresh row for index 1.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Taqueria Sol", ((TextView) row.findViewById(R.id.restaurantNameTextView)).getText().toString());

        // Picking the second row logs into restaurant 2: both id forms, the uuid from the seed
        // data and the non-manager flag of that membership are set before the launcher sends the
        // user on to routes.
        shadowOf(list).performItemClick(1);
        Activity launcher = next(select);
        assertEquals(LoginActivity.class, launcher.getClass());
        User user = PeachDelivery.getUser();
        assertEquals("2", user.getRestaurantId());
        assertEquals(Integer.valueOf(2), user.getLoggedInRestaurantId());
        assertEquals(seed("restaurants", "id", 2).getString("uuid"), user.getUuid());
        assertFalse(user.getRestaurants().get(0).getUserIsManager());
        assertEquals(SelectRouteActivity.class, nextScreen(launcher));
    }
}
