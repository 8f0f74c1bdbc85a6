package com.zenradex.stub;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The accounts' devices: where each account's device last reported being, and the push tokens its
 * devices registered, kept for the session's account (a guest's under id 0).
 */
public class Devices {
    private final Map<Integer, JsonObject> locations = new HashMap<>();
    private final Map<Integer, Set<String>> pushTokens = new HashMap<>();

    Devices(ApiServer server) {
        server.actions.put("SetDeviceLocation", this::setLocation);
        server.actions.put("SetPushToken", this::setPushToken);
    }

    /** Params latitude, longitude, date (when the device was there). */
    private Object setLocation(ApiServer.Call call) {
        JsonObject location = new JsonObject();
        location.addProperty("latitude", call.params.get("latitude").getAsDouble());
        location.addProperty("longitude", call.params.get("longitude").getAsDouble());
        location.addProperty("date", call.params.get("date").getAsLong());
        locations.put(call.viewer().id, location);
        return new JsonObject();
    }

    /** Param token: a device's token for push messages. */
    private Object setPushToken(ApiServer.Call call) throws ApiServer.Fault {
        String token = call.string("token");
        if (token == null || token.isEmpty())
            throw new ApiServer.Fault(ApiServer.OPERATION, 0);
        pushTokens.computeIfAbsent(call.viewer().id, id -> new LinkedHashSet<>()).add(token);
        return new JsonObject();
    }

    /** The account's last reported location (latitude, longitude, date), or null. */
    public JsonObject location(int accountId) {
        return locations.get(accountId);
    }

    /** The push tokens the account's devices registered. */
    public Set<String> pushTokens(int accountId) {
        return pushTokens.getOrDefault(accountId, new LinkedHashSet<>());
    }
}
