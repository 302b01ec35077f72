// Stand-in for the Argon2Kt library's top-level hex and buffer helpers (the library's natives
// load only on Android); plain Kotlin, called through Argon2KtUtils.
package com.velsazo.argon2kt

import java.nio.ByteBuffer
import java.util.Random

fun decodeAsHex(string: String): ByteArray {
    require(string.length % 2 == 0) { "hex string must have an even length" }
    return ByteArray(string.length / 2) { string.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

fun encodeAsHex(byteArray: ByteArray, lowercase: Boolean): String {
    val hex = byteArray.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    return if (lowercase) hex else hex.uppercase()
}

fun wipeDirectBuffer(byteBuffer: ByteBuffer, random: Random) {
    val noise = ByteArray(byteBuffer.capacity()).also(random::nextBytes)
    byteBuffer.clear()
    byteBuffer.put(noise)
    byteBuffer.clear()
}
