// Stand-in for androidx.work.OneTimeWorkRequest, OneTimeWorkRequestBuilder, Constraints, NetworkType
// and BackoffPolicy (androidx.work, Google's Maven only): a request to run one worker class once,
// with its input, the network it needs and how a retried run backs off.
package androidx.work

import java.util.concurrent.TimeUnit

enum class NetworkType { NOT_REQUIRED, CONNECTED }

enum class BackoffPolicy { EXPONENTIAL }

class Constraints(val requiredNetworkType: NetworkType) {
    class Builder {
        private var requiredNetworkType = NetworkType.NOT_REQUIRED

        fun setRequiredNetworkType(networkType: NetworkType) = apply { requiredNetworkType = networkType }

        fun build() = Constraints(requiredNetworkType)
    }
}

class OneTimeWorkRequest internal constructor(
    internal val workerClass: Class<out CoroutineWorker>,
    internal val inputData: Data,
    internal val constraints: Constraints,
    private val backoffPolicy: BackoffPolicy,
    private val backoffDelayMillis: Long,
    val tags: Set<String>,
) {
    /** The wait before run number [runAttemptCount] (1 for the first retry), capped at 5 hours as WorkManager does. */
    internal fun backoffMillis(runAttemptCount: Int): Long = when (backoffPolicy) {
        BackoffPolicy.EXPONENTIAL -> backoffDelayMillis shl (runAttemptCount - 1).coerceAtMost(20)
    }.coerceAtMost(TimeUnit.HOURS.toMillis(5))

    class Builder(private val workerClass: Class<out CoroutineWorker>) {
        private var inputData = Data(emptyMap())
        private var constraints = Constraints(NetworkType.NOT_REQUIRED)
        private var backoffPolicy = BackoffPolicy.EXPONENTIAL
        private var backoffDelayMillis = 30_000L
        private val tags = LinkedHashSet<String>()

        fun setInputData(inputData: Data) = apply { this.inputData = inputData }

        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }

        fun setBackoffCriteria(backoffPolicy: BackoffPolicy, backoffDelay: Long, timeUnit: TimeUnit) = apply {
            this.backoffPolicy = backoffPolicy
            this.backoffDelayMillis = timeUnit.toMillis(backoffDelay)
        }

        fun addTag(tag: String) = apply { tags += tag }

        fun build() = OneTimeWorkRequest(workerClass, inputData, constraints, backoffPolicy, backoffDelayMillis, tags.toSet())
    }
}

inline fun <reified W : CoroutineWorker> OneTimeWorkRequestBuilder() = OneTimeWorkRequest.Builder(W::class.java)
