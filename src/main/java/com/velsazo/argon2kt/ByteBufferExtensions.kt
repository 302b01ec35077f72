/*
 * Copies a buffer's full capacity into a new byte array.
 */
package com.velsazo.argon2kt

import java.nio.ByteBuffer

fun ByteBuffer.toByteArray(): ByteArray {
    val byteArray = ByteArray(this.capacity())
    // Rewinding makes the copy start at index zero however far the buffer was already read, and
    // get then leaves the position at the end.
    this.rewind()
    this.get(byteArray)
    return byteArray
}
