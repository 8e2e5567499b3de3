/*
 * Reports any uncaught exception to Mixpanel as an "Unhandled Exception" event, then passes it to
 * the handler that was the default when this object was constructed. The event carries the full
 * stack trace and, separately, the text from the first "Caused by:" onward. Before sending, it
 * identifies the logged-in user, if there is one.
 */
package com.teldetor.android.peachdelivery;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

import org.json.JSONObject;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultUEH;
    private String localPath;
    private String url;
    @Override
    public void uncaughtException(Thread t, Throwable e) {

        final String timestamp = new Date().toString();
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        String stacktraceEnd = "";
        printWriter.close();

        MixpanelAPI mixpanel = MixpanelAPI.getInstance(PeachDelivery.getAppContext(), "YOUR_MIXPANEL_TOKEN");
        if(PeachDelivery.getUser() != null) {
            if (PeachDelivery.getUser().getDeliveryServiceId() != null) {
                // A delivery-service user is identified as "ds-<deliveryServiceId>-<uuid>". Any
                // other user is identified as "<restaurantId>-<uuid>".
                mixpanel.identify("ds-" + PeachDelivery.getUser().getDeliveryServiceId() + "-" + PeachDelivery.getUser().getUuid());
            } else {
                mixpanel.identify(PeachDelivery.getUser().getRestaurantId() + "-" + PeachDelivery.getUser().getUuid());
            }
        }

        // The test is > 0 rather than >= 0 because the trace always starts with the exception's
        // own line. When there is no cause, stacktraceEnd stays "".
        if(stacktrace.indexOf("Caused by:") > 0) {
            stacktraceEnd = stacktrace.substring(stacktrace.indexOf("Caused by:"));
        }

        JSONObject props = new JSONObject();
        try {
            props.put("Stacktrace", stacktrace);
            props.put("Stacktrace-end", stacktraceEnd);
        }catch (Exception ex) {
                      /* Ignore property errors */
        }

        mixpanel.track("Unhandled Exception", props);
        mixpanel.flush();

        defaultUEH.uncaughtException(t, e);

    }

    public ExceptionHandler() {
        // The handler current at construction is called last in uncaughtException, so the earlier
        // handling still runs after the event is tracked.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }
}
