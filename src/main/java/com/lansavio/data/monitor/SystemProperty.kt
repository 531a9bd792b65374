package com.lansavio.data.monitor

/**
 * Reads one value through SystemProperties, where a miss is the platform's empty string and a
 * property that can't be read at all is null.
 */
object SystemProperty {
    fun read(name: String): String? = try {
        // SystemProperties is not in the public SDK, so it is found by reflection.
        val properties = Class.forName("android.os.SystemProperties")
        val get = properties.getMethod("get", String::class.java)
        // A null result is treated as a miss.
        get.invoke(null, name) as? String ?: ""
    } catch (_: ReflectiveOperationException) {
        null
    } catch (_: RuntimeException) {
        null
    } catch (_: LinkageError) {
        null
    }
}
