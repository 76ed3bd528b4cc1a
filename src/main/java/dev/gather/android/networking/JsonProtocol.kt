/*
 * One shared Json setup that accepts unknown keys and lenient syntax, leaves out nulls and writes
 * defaults.
 */
package dev.gather.android.networking

import kotlinx.serialization.json.Json

/** 协议 JSON 形态：null 字段省略，默认值显式编码。 */
object JsonProtocol {
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
        encodeDefaults = true
    }
}
