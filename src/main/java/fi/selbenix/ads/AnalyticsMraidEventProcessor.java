/*
 * Turns ad notifications received as JSON into analytics events and hands them to the analytics
 * logger. Only notifications that carry an ad identifier are used. The notification type decides
 * the event name path, and custom script events and native page changes get fixed prefixes. Each
 * event keeps only the ad identifier, duration and url as parameters. Any parsing failure is
 * logged and the event is dropped.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;

import fi.selbenix.common.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsMraidEventProcessor {

    static final String NAME_KEY = "name";
    static final String PARAMETERS_KEY = "parameters";
    static final String AD_IDENTIFIER_KEY = "adIdentifier";
    private final IAnalyticsLogger mAnalyticsUploader;

    public AnalyticsMraidEventProcessor(@NonNull IAnalyticsLogger analyticsUploader) {
        mAnalyticsUploader = analyticsUploader;
    }

    /**
     * Copies only adIdentifier, duration and url from the input and drops every other key. The
     * parameters object is left out when none of those three is present. A value that cannot be
     * converted makes getString or getDouble throw, and the callers catch that.
     */
    private JSONObject createEventInfo(JSONObject jsonData, @NonNull JSONArray eventNames) throws JSONException {
        JSONObject eventInfo = new JSONObject();
        eventInfo.put(NAME_KEY, eventNames);

        JSONObject parameters = new JSONObject();
        if (jsonData.has(AD_IDENTIFIER_KEY)) {
            parameters.put(AD_IDENTIFIER_KEY, jsonData.getString(AD_IDENTIFIER_KEY));
        }

        if (jsonData.has("duration")) {
            parameters.put("duration", jsonData.getDouble("duration"));
        }

        if (jsonData.has("url")) {
            parameters.put("url", jsonData.getString("url"));
        }

        if (parameters.length() > 0) {
            eventInfo.put(PARAMETERS_KEY, parameters);
        }

        return eventInfo;
    }

    private void processAnalyticsNotification(JSONObject jsonData, @NonNull String eventName) {
        try {
            JSONArray eventNames = new JSONArray();
            eventNames.put(eventName);

            JSONObject eventInfo = createEventInfo(jsonData, eventNames);
            Event event = Event.createEventWithCurrentTimestamp(eventInfo);
            mAnalyticsUploader.addAnalyticsEvent(event);
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    private void processCustomAnalyticsNotification(JSONObject jsonData) {
        try {
            if (jsonData.has("payload")) {
                JSONObject payload = jsonData.getJSONObject("payload");
                // A payload without event_name_path throws here and nothing is recorded; a
                // notification without any payload is ignored without logging.
                JSONArray eventNamePath = payload.getJSONArray("event_name_path");

                // Script events are placed under the path "script/{event/name/path}".
                JSONArray eventNames = new JSONArray();
                // The path gets a "script" prefix, so event_name_path ["video","play"] becomes
                // ["script","video","play"].
                eventNames.put(0, "script");

                for (int i = 0; i < eventNamePath.length(); i++) {
                    eventNames.put(eventNamePath.get(i));
                }

                JSONObject eventInfo = createEventInfo(jsonData, eventNames);
                Event event = Event.createEventWithCurrentTimestamp(eventInfo);
                mAnalyticsUploader.addAnalyticsEvent(event);
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    public void processAnalyticsEvent(JSONObject jsonData) {
        // Only post analytics events that have an ad identifier.
        if (!jsonData.has(AD_IDENTIFIER_KEY)) {
            Log.debug("Event does not have ad identifier, ignoring.");
            return;
        }

        try {
            // A missing notificationType throws and is logged, and no event is recorded.
            String notificationType = jsonData.getString("notificationType");

            Log.debug("Received notification of type: " + notificationType);

            switch (notificationType) {
                case "richie.analyticsevent":
                    processCustomAnalyticsNotification(jsonData);
                    break;
                case "fi.selbenix.openUrlNotification":
                    // URL-open notifications are recorded under the single name "click"; any other
                    // type becomes a one-part name equal to the type string.
                    processAnalyticsNotification(jsonData, "click");
                    break;
                default:
                    processAnalyticsNotification(jsonData, notificationType);
                    break;
            }
        } catch (Exception e) {
            Log.error(e.toString());
        }
    }

    public void processNativePageChangeEvent(int oldPageIndex, @NonNull String adIdentifier) {
        try {
            // The input holds only the ad identifier, so that is the event's only parameter;
            // leaving page index 2 gives the path richie_internal/multipage/page/3.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(AD_IDENTIFIER_KEY, adIdentifier);

            // Native page events are placed under the path "richie_internal/multipage/page/{pageNumber}".
            JSONArray eventNames = new JSONArray();
            eventNames.put("richie_internal");
            eventNames.put("multipage");
            eventNames.put("page");
            eventNames.put("" + (oldPageIndex + 1));  // 1-indexed page number

            JSONObject eventInfo = createEventInfo(jsonObject, eventNames);
            Event event = Event.createEventWithCurrentTimestamp(eventInfo);

            mAnalyticsUploader.addAnalyticsEvent(event);
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

}
