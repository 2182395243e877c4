package fi.selbenix.maggio.library.entitlements;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import fi.selbenix.common.Log;

/**
 * A JSON Web Token as the app reads it: the claims of its payload. The signature is checked by the servers
 * that receive the token, not here.
 */
public class Jwt {
    private static final String CLAIM_SUBJECT = "sub";
    private static final String CLAIM_ENTITLEMENTS = "entitlements";

    @NonNull
    private final String mJwt;

    public Jwt(@NonNull String jwt) {
        mJwt = jwt;
    }

    @NonNull
    public String getJwt() {
        return mJwt;
    }

    /**
     * The decoded payload (claims) of the token as JSON text, {@code null} if the token is malformed.
     */
    @Nullable
    public String getPayloadJson() {
        String[] parts = mJwt.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            return new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            Log.warn(e);
            return null;
        }
    }

    @Nullable
    public String getSub() {
        JSONObject payload = payload(mJwt);
        if (payload == null || payload.isNull(CLAIM_SUBJECT)) {
            return null;
        }
        return payload.optString(CLAIM_SUBJECT, null);
    }

    /**
     * The entitlements the token grants; empty when it grants none.
     */
    @NonNull
    public List<String> getEntitlements() {
        List<String> entitlements = new ArrayList<>();
        JSONObject payload = payload(mJwt);
        JSONArray array = payload != null ? payload.optJSONArray(CLAIM_ENTITLEMENTS) : null;
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String entitlement = array.optString(i, null);
                if (entitlement != null) {
                    entitlements.add(entitlement);
                }
            }
        }
        return entitlements;
    }

    @Nullable
    public static JSONObject payload(@NonNull String jwt) {
        String json = new Jwt(jwt).getPayloadJson();
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Log.warn(e);
            return null;
        }
    }
}
