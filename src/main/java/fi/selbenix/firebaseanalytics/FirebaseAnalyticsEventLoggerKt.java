/*
 * Turns a list of raw maps into EventSpec objects, keeping input order and dropping entries that
 * lack usable triggers, an event name or parameters.
 */
package fi.selbenix.firebaseanalytics;

import fi.selbenix.common.Log;
import fi.selbenix.common.UnsafeCastKt;
import fi.selbenix.common.utils.LetsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kotlin.Triple;
import kotlin.text.StringsKt;

public final class FirebaseAnalyticsEventLoggerKt {
    /**
     * Returns a new list: an empty input gives an empty result, and a skipped map never stops the
     * loop.
     */
    static final List<EventSpec> parseEventSpecs(List<? extends Map<?, ?>> list) {
        ArrayList<EventSpec> arrayList = new ArrayList<>();
        for (Map<?, ?> map : list) {
            EventSpec eventSpec = null;
            Object triggersValue = map.get("triggers");
            Collection triggers;
            if (triggersValue == null) {
                triggers = null;
            } else {
                triggers = (List) UnsafeCastKt.safeUncheckedCast(triggersValue);
                // An empty triggers list becomes null, the same value an absent key gives, so both
                // reach allLetTuple alike.
                if (triggers != null && triggers.isEmpty()) {
                    triggers = null;
                }
            }
            Object eventValue = map.get("event");
            String event;
            if (eventValue == null) {
                event = null;
            } else {
                event = (String) UnsafeCastKt.safeUncheckedCast(eventValue);
                // A whitespace-only event name such as "   " likewise becomes null.
                if (event != null && StringsKt.isBlank(event)) {
                    event = null;
                }
            }
            Object parametersValue = map.get("parameters");
            // parameters is passed through as it is, so an empty map is not turned into null the
            // way empty triggers and blank events are.
            Triple triple = LetsKt.allLetTuple(triggers, event,
                    parametersValue != null ? (Map) UnsafeCastKt.safeUncheckedCast(parametersValue) : null);
            // A null tuple means the map lacks required data; the map is logged and adds nothing
            // to the result.
            if (triple == null) {
                Log.warn(() -> "Firebase event spec parsing skipped, missing required fields: " + map);
            } else {
                Object objComponent1 = triple.component1();
                Object objComponent2 = triple.component2();
                Object objComponent3 = triple.component3();
                Object consentKeyValue = map.get("required_privacy_policy_consent_key");
                String consentKey;
                // The consent key is optional: a missing or non-String value yields null rather
                // than skipping the spec.
                if (consentKeyValue instanceof String) {
                    consentKey = (String) consentKeyValue;
                } else {
                    consentKey = null;
                }
                eventSpec = new EventSpec((List) objComponent1, (String) objComponent2, (Map) objComponent3, consentKey);
            }
            if (eventSpec != null) {
                arrayList.add(eventSpec);
            }
        }
        return arrayList;
    }
}
