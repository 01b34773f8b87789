/*
 * Names the three system models with a numeric value, model name, optional firmware name and
 * server name, and finds a model by exact, case-sensitive modelName, returning null when none
 * matches.
 */
package com.melrerex.svs.model

enum class TAPSystemModelType(val rawValue: Int, val modelName: String, val firmwareName: String?, val serverName: String) {
    STM1(0, "STM1", null, "ST"),
    GDV1(1, "GDV1", "VGD", "GD"),
    STM2(2, "STM2", "STV2", "STV2");

    companion object {
        fun fromModelName(modelName: String): TAPSystemModelType? {
            return TAPSystemModelType.entries.firstOrNull { it.modelName == modelName }
        }
    }

    override fun toString(): String {
        return "TAPSystemModelType<modelName: $modelName>"
    }

}
