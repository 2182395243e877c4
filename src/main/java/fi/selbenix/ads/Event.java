/*
 * Immutable analytics event holding its name and optional parameters as serialized JSON text, plus
 * a timestamp. The JSONObject factories read a required "name" array and an optional "parameters"
 * object from one input; the string factory takes values that are already serialized.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Helpers;

import org.json.JSONException;
import org.json.JSONObject;

final class Event
{
    final String nameJSON;
    final String parametersJSON;
    final long timestamp;

    /**
     * Throws JSONException when "name" is absent or not an array; for input {"name":["a"]}
     * nameJSON becomes ["a"] and parametersJSON stays null, so readers must handle null.
     */
    private Event(JSONObject parameters, long timestamp) throws JSONException
    {
        nameJSON = parameters.getJSONArray("name").toString();
        this.timestamp = timestamp;
        if (parameters.has("parameters")) {
            parametersJSON = parameters.getJSONObject("parameters").toString();
        } else {
            parametersJSON = null;
        }
    }

    private Event(String nameJSON, String parametersJSON, long timestamp)
    {
        this.nameJSON = nameJSON;
        this.parametersJSON = parametersJSON;
        this.timestamp = timestamp;
    }

    public static Event createEventWithCurrentTimestamp(JSONObject parameters) throws JSONException
    {
        return new Event(parameters, Helpers.getDateAsSeconds());
    }

    public static Event createEventWithTimestamp(JSONObject parameters, long timestamp) throws JSONException
    {
        return new Event(parameters, timestamp);
    }

    /**
     * Stores both strings exactly as given, with no check that they hold valid JSON.
     */
    public static Event createEventWithTimestamp(String nameJSON, String parametersJSON, long timestamp)
    {
        return new Event(nameJSON, parametersJSON, timestamp);
    }

    @Override
    public String toString() {
        return "Event{" +
                "name='" + nameJSON + '\'' +
                ", parameters='" + parametersJSON + '\'' +
                ", timestamp='" + timestamp + '}';
    }
}
