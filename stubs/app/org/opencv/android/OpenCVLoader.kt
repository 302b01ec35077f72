// Stand-in for OpenCV's Android helper OpenCVLoader (the Android AAR's natives cannot load on the
// JVM): hands on to openpnp's desktop build, which unpacks and loads its own native library.
package org.opencv.android

import nu.pattern.OpenCV

object OpenCVLoader {
    @JvmStatic
    fun initLocal(): Boolean = try {
        OpenCV.loadLocally()
        true
    } catch (_: Throwable) {
        false
    }
}
