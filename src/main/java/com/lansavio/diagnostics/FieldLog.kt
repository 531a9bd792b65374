package com.lansavio.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Debug
import android.os.PowerManager
import android.os.Process
import android.util.Log
import androidx.core.content.ContextCompat
import com.lansavio.ui.export.AhoxusZip
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Always-on file logging for field diagnosis. Four sources feed it:
 *
 *  - the process's own logcat, scoped to its pid;
 *  - a wrapping uncaught-exception handler;
 *  - the [ApplicationExitInfo] records of how previous processes ended, with ANR and native-crash traces copied
 *    next to the logs;
 *  - a vitals line once a minute.
 *
 * Files roll over at [MAX_FILE_BYTES] behind a continuation banner, and old files are pruned by count and total size.
 * Timestamps carry a UTC offset to the millisecond; the header records the zone id.
 */
object FieldLog {
  private const val DIR = "logs"
  private const val TAG = "LansavioFieldLog"
  private const val VITALS_TAG = "LansavioVitals"

  private const val MAX_FILES = 40
  private const val MAX_FILE_BYTES = 4L shl 20
  private const val MAX_TOTAL_BYTES = 80L shl 20
  private const val MAX_TRACE_BYTES = 4L shl 20

  private const val PREFS = "field_log"
  private const val KEY_LAST_EXIT = "last_exit_timestamp"

  private val lock = Any()

  /** Writer of the current log file; null when it couldn't be opened or a write failed. */
  private var writer: Writer? = null
  private var file: File? = null
  private var dir: File? = null
  private var installed = false
  private var appContext: Context? = null

  /**
   * Begins the session log and starts copying. Idempotent.
   */
  fun install(context: Context) {
    synchronized(lock) {
      // Set before any work, so a failed open still counts as installed and later calls return at
      // once.
      if (installed) return
      installed = true
      appContext = context.applicationContext

      // External storage can be unavailable, giving null; internal storage is used instead.
      val root = context.getExternalFilesDir(DIR) ?: File(context.filesDir, DIR)
      root.mkdirs()
      dir = root
      openFile(header(context))
    }

    installCrashHandler()

    // Daemon threads, so neither keeps the process alive.
    Thread({ copyLogcat() }, TAG).apply { isDaemon = true }.start()
    Thread({
      recordExitReasons(context)
      logVitalsForever(context)
    }, VITALS_TAG).apply { isDaemon = true }.start()
  }

  private fun header(context: Context): String {
    val version = runCatching {
      @Suppress("DEPRECATION")
      context.packageManager.getPackageInfo(context.packageName, 0)
    }.getOrNull()?.let { "${it.versionName} (${it.longVersionCode})" } ?: "?"

    return buildString {
      append("=== Lansavio ").append(version)
      append(" pid=").append(Process.myPid())
      append(" started ").append(timestamp(System.currentTimeMillis()))
      append(" zone=").append(TimeZone.getDefault().id)
      append(" locale=").append(Locale.getDefault().toLanguageTag())
      append(" device=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
      append(" Android ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(") ===\n")
    }
  }

  private fun openFile(firstLine: String) {
    val root = dir ?: return
    runCatching { writer?.close() }
    // The pid in the name keeps processes started in the same second in separate files.
    val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
    val created = File(root, "lansavio-$stamp-${Process.myPid()}.log")
    file = created
    writer = runCatching {
      // Append, because a rollover within the same second and pid yields the same name, and
      // truncating would lose the earlier part.
      FileWriter(created, /* append = true */ true).apply {
        write(firstLine)
        flush()
      }
    }.onFailure { Log.w(TAG, "Can't open the field log", it) }.getOrNull()

    prune(root)
  }

  /** Keeps the directory bounded: most recent files win, the rest go. */
  private fun prune(root: File) {
    val files = root.listFiles { f -> f.isFile && f.name.startsWith("lansavio-") } ?: return
    var total = 0L
    // The yyyyMMdd-HHmmss stamp makes name order chronological. The prefix also matches the anr
    // and tombstone traces, which are ordered after all dated logs, so they are pruned first.
    files.sortedWith(compareBy<File> { it.name.endsWith(".trace") }.thenByDescending { it.name }).forEachIndexed { index, f ->
      total += f.length()
      // Sizes accumulate newest first, so the newest file is kept. With 4 MiB files, the 80 MiB
      // total usually binds before the 40-file count, at about 20 full files.
      if (index >= MAX_FILES || total > MAX_TOTAL_BYTES) f.delete()
    }
  }

  private fun append(text: String, flush: Boolean) {
    synchronized(lock) {
      // Once a write or open fails, the writer stays null for the rest of the process and all
      // later text is dropped.
      val w = writer ?: return
      try {
        w.write(text)
        if (flush) w.flush()
        // The length covers only bytes already flushed, so with flush=false the check can lag by
        // the writer's buffer.
        if ((file?.length() ?: 0L) > MAX_FILE_BYTES) {
          w.flush()
          openFile("=== continued pid=${Process.myPid()} ${timestamp(System.currentTimeMillis())} ===\n")
        }
      } catch (e: Exception) {
        // Stop writing to the file once a write fails
        runCatching { w.close() }
        writer = null
        Log.w(TAG, "Field log write failed; stopping it", e)
      }
    }
  }

  /**
   * Runs `logcat` scoped to this process's pid and copies its output into the field log.
   */
  private fun copyLogcat() {
    val process = try {
      ProcessBuilder("logcat", "-v", "threadtime", "--pid=${Process.myPid()}")
        .redirectErrorStream(true)
        .start()
    } catch (e: Exception) {
      append("=== logcat reader failed: ${e.javaClass.simpleName}: ${e.message} ===\n", flush = true)
      return
    }

    try {
      process.inputStream.bufferedReader().use { reader ->
        // Batch lines while more are ready, up to about 8 KB, then write them out
        val batch = StringBuilder()
        while (true) {
          val line = reader.readLine() ?: break
          batch.append(line).append('\n')
          // ready() false means no more lines are buffered, so the batch is written now rather
          // than held while logcat blocks. The check follows the append, so a batch can pass 8192
          // characters by one line.
          if (!reader.ready() || batch.length > 8192) {
            append(batch.toString(), flush = true)
            batch.setLength(0)
          }
        }
      }
      append("=== logcat reader ended ===\n", flush = true)
    } catch (e: Exception) {
      append("=== logcat reader failed: ${e.javaClass.simpleName}: ${e.message} ===\n", flush = true)
    }
  }

  /**
   * Wraps the existing handler so the trace lands in the file before the previous handler runs; without one, the
   * process is killed.
   */
  private fun installCrashHandler() {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      runCatching {
        // Failures in here are swallowed so the previous handler, or the kill, always runs.
        val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }
        val text = buildString {
          append("=== CRASH ").append(timestamp(System.currentTimeMillis()))
          append(" thread=").append(thread.name)
          append(" ===\n").append(trace).append('\n')
        }
        append(text, flush = true)
        // Caps the text at 32,000 characters.
        appContext?.let { AhoxusZip.putText(it, "crash.txt", text.take(32_000)) }
      }
      if (previous != null) previous.uncaughtException(thread, error) else Process.killProcess(Process.myPid())
    }
  }

  /**
   * Logs how previous instances of this process ended since the last recorded exit, and copies their ANR and
   * native-crash traces. The newest exit timestamp is kept in preferences as the watermark for the next run.
   */
  private fun recordExitReasons(context: Context) {
    val activityManager = context.getSystemService(ActivityManager::class.java) ?: return
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val lastSeen = prefs.getLong(KEY_LAST_EXIT, 0L)

    val exits = runCatching {
      // A pid of 0 asks for exits of every pid of the package.
      activityManager.getHistoricalProcessExitReasons(context.packageName, 0, MAX_EXIT_REASONS)
    }.getOrDefault(emptyList())

    // Strictly later than the watermark, so the exit recorded last time isn't logged again. Only
    // the newest MAX_EXIT_REASONS are fetched, so older unseen exits are never logged.
    val recent = exits.filter { it.timestamp > lastSeen }
    if (recent.isEmpty()) return

    for (exit in recent.sortedBy { it.timestamp }) {
      // Written to logcat rather than the file directly; the logcat copier carries it into the
      // field log, so these lines appear only while that reader is running.
      Log.i(
        TAG,
        "Previous process ended: pid=${exit.pid} at ${timestamp(exit.timestamp)} " +
          "reason=${reasonName(exit.reason)} status=${exit.status} importance=${exit.importance} " +
          "pss=${exit.pss / 1024}MB rss=${exit.rss / 1024}MB description=${exit.description}"
      )

      if (exit.reason == ApplicationExitInfo.REASON_ANR ||
        exit.reason == ApplicationExitInfo.REASON_CRASH_NATIVE
      ) {
        copyTrace(exit)
      }
    }

    // Runs only when something new was seen, so the watermark never moves backwards.
    prefs.edit().putLong(KEY_LAST_EXIT, recent.maxOf { it.timestamp }).apply()
  }

  /**
   * Copies the stored ANR or native-crash trace of [exit] next to the rolling logs.
   */
  private fun copyTrace(exit: ApplicationExitInfo) {
    val root = dir ?: return
    // Only ANR and native-crash exits reach here, so anything else is a tombstone.
    val kind = if (exit.reason == ApplicationExitInfo.REASON_ANR) "anr" else "tombstone"
    val name = "lansavio-$kind-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date(exit.timestamp))}" +
      "-${exit.pid}.trace"

    runCatching {
      // No trace stored gives null, and then nothing is written or logged.
      exit.traceInputStream?.use { input ->
        // Copies at most MAX_TRACE_BYTES, give or take one buffer
        File(root, name).outputStream().use { output ->
          val buffer = ByteArray(16 shl 10)
          var total = 0L
          while (total < MAX_TRACE_BYTES) {
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            total += read
          }
        }
        Log.i(TAG, "Copied the $kind of pid ${exit.pid} to $name")
      }
    }.onFailure { Log.w(TAG, "Can't copy the $kind of pid ${exit.pid}", it) }
  }

  private fun reasonName(reason: Int): String = when (reason) {
    ApplicationExitInfo.REASON_ANR -> "ANR"
    ApplicationExitInfo.REASON_CRASH -> "CRASH"
    ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
    ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
    ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
    ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
    ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
    ApplicationExitInfo.REASON_OTHER -> "OTHER"
    ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
    ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
    ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
    ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
    ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
    ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
    else -> "UNKNOWN($reason)"
  }

  /**
   * Logs memory, battery and thermal vitals once a minute, forever. Native and Java heap are logged separately.
   */
  private fun logVitalsForever(context: Context) {
    val powerManager = context.getSystemService(PowerManager::class.java)
    val batteryManager = context.getSystemService(BatteryManager::class.java)
    val activityManager = context.getSystemService(ActivityManager::class.java)

    while (true) {
      runCatching {
        val memory = Debug.MemoryInfo().also(Debug::getMemoryInfo)
        val system = ActivityManager.MemoryInfo().also { activityManager?.getMemoryInfo(it) }
        val runtime = Runtime.getRuntime()
        // A null receiver returns the sticky battery intent without registering anything; null
        // when there isn't one.
        val battery = ContextCompat.registerReceiver(
          context,
          null,
          IntentFilter(Intent.ACTION_BATTERY_CHANGED),
          ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Tenths of a degree Celsius: 312 logs as 31.2C; 0 when no intent.
        val temperatureDeci = battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0
        val pluggedIn = (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0

        Log.i(
          VITALS_TAG,
          "pss=${memory.totalPss / 1024}MB " +
            "java=${(runtime.totalMemory() - runtime.freeMemory()) / (1 shl 20)}MB " +
            "native=${Debug.getNativeHeapAllocatedSize() / (1 shl 20)}MB " +
            "systemAvail=${system.availMem / (1 shl 20)}MB lowMemory=${system.lowMemory} " +
            "battery=${batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1}% " +
            "current=${batteryManager?.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) ?: 0L}uA " +
            "batteryTemp=${temperatureDeci / 10.0}C plugged=$pluggedIn " +
            "thermal=${powerManager?.currentThermalStatus ?: -1} " +
            "powerSave=${powerManager?.isPowerSaveMode ?: false}"
        )
      }
      // Outside runCatching, so a failed sample still waits the full interval before the next one.
      Thread.sleep(VITALS_INTERVAL_MS)
    }
  }

  private const val VITALS_INTERVAL_MS = 60_000L
  private const val MAX_EXIT_REASONS = 10

  /** Local time to the millisecond with its UTC offset. */
  private fun timestamp(ms: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ROOT).format(Date(ms))
}
