// Stand-in for androidx.work.Data and workDataOf (androidx.work, Google's Maven only): the key-value
// input and progress of a worker.
package androidx.work

class Data internal constructor(private val values: Map<String, Any?>) {
    fun getString(key: String): String? = values[key] as? String

    class Builder {
        private val values = HashMap<String, Any?>()

        fun put(key: String, value: Any?) = apply { values[key] = value }

        fun build() = Data(HashMap(values))
    }
}

fun workDataOf(vararg pairs: Pair<String, Any?>): Data = Data(mapOf(*pairs))
