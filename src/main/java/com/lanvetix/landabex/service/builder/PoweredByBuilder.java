/*
 * Turns a JSON string into a PoweredBy carrying the feature flag, the duration and the URL. Parse
 * and field errors are printed and swallowed, so the caller gets the default-constructed object
 * whenever anything fails.
 */
package com.lanvetix.landabex.service.builder;

import com.lanvetix.landabex.model.poweredby.PoweredBy;

import org.json.JSONException;
import org.json.JSONObject;

public class PoweredByBuilder {

    public static PoweredBy getPowerByFromJson(String jsonData) {

        PoweredBy poweredBy = new PoweredBy();

        try {
            JSONObject powerbyJsonObject = new JSONObject(jsonData);
            // The result replaces the default only if isFeatureOn, duration and url are all
            // present and convertible. Otherwise buildPowerBy throws first and the default is
            // kept.
            poweredBy = buildPowerBy(powerbyJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return poweredBy;
    }

    private static PoweredBy buildPowerBy(JSONObject powerbyJsonObject) throws JSONException {

        PoweredBy poweredBy = new PoweredBy();
        poweredBy.setFeatureOn(powerbyJsonObject.getBoolean("isFeatureOn"));
        poweredBy.setDuration(powerbyJsonObject.getInt("duration"));
        poweredBy.setUrlPoweredBy(powerbyJsonObject.getString("url"));

        return poweredBy;
    }
}
