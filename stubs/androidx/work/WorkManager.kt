// Stand-in for androidx.work.WorkManager and ExistingWorkPolicy (androidx.work, Google's Maven only).
// Runs enqueued unique work in this process, for real: waits for the required network, constructs
// the worker with its input, runs doWork on a background dispatcher, and runs it again after the
// request's backoff while it returns Result.retry(). Work lives as long as the process (no
// persistence across restarts).
package androidx.work

import android.content.Context
import android.net.ConnectivityManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

enum class ExistingWorkPolicy { KEEP }

class WorkManager private constructor(private val context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val uniqueWork = ConcurrentHashMap<String, Job>()

    /** KEEP: while work under this name is queued or running, the new request is dropped. */
    fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
        synchronized(uniqueWork) {
            if (existingWorkPolicy == ExistingWorkPolicy.KEEP && uniqueWork[uniqueWorkName]?.isActive == true) return
            val job = scope.launch(start = CoroutineStart.LAZY) { run(request) }
            uniqueWork[uniqueWorkName] = job
            job.invokeOnCompletion { uniqueWork.remove(uniqueWorkName, job) }
            job.start()
        }
    }

    fun cancelUniqueWork(uniqueWorkName: String) {
        uniqueWork.remove(uniqueWorkName)?.cancel()
    }

    private suspend fun run(request: OneTimeWorkRequest) {
        var runAttemptCount = 0
        while (true) {
            if (request.constraints.requiredNetworkType == NetworkType.CONNECTED) {
                while (!connected()) delay(1_000)
            }
            val worker = request.workerClass
                .getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(request.inputData))
            // A worker that throws has failed, as in WorkManager.
            val result = try {
                worker.doWork()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                CoroutineWorker.Result.failure()
            }
            if (result != CoroutineWorker.Result.Retry) return
            runAttemptCount++
            delay(request.backoffMillis(runAttemptCount))
        }
    }

    @Suppress("DEPRECATION")
    private fun connected(): Boolean =
        context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true

    companion object {
        private var instance: WorkManager? = null

        /** One WorkManager per application; a new application (a new process, a new test) gets a new one. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext
            instance?.takeIf { it.context === app }?.let { return it }
            instance?.scope?.cancel()
            return WorkManager(app).also { instance = it }
        }
    }
}
