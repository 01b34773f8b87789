/*
 * A second Gson type token with the same List<OtaDevice> type argument.
 */
package com.melrerex.svs;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.common.OtaDevice;

class PresetListTypeToken extends TypeToken<List<OtaDevice>> {
}
