/*
 * Gson type token capturing List<OtaDevice> for generic JSON deserialization.
 */
package com.melrerex.svs;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.common.OtaDevice;

class PresetListToken extends TypeToken<List<OtaDevice>> {
}
