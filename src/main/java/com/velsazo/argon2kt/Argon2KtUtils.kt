/*
 * A class that cannot be instantiated, whose companion forwards hex decoding, hex encoding and
 * direct-buffer wiping to this package's top-level functions of the same names.
 */
package com.velsazo.argon2kt

import java.nio.ByteBuffer
import java.util.Random

class Argon2KtUtils private constructor() {

    companion object {
        fun decodeAsHex(string: String): ByteArray {
            return com.velsazo.argon2kt.decodeAsHex(string)
        }

        fun ByteArray.encodeAsHex(byteArray: ByteArray, lowercase: Boolean = true): String {
            return com.velsazo.argon2kt.encodeAsHex(byteArray, lowercase)
        }

        /**
         * Unless a generator is passed in, each call creates a new java.util.Random.
         */
        fun ByteBuffer.wipeDirectBuffer(byteBuffer: ByteBuffer, random: Random = Random()) {
            com.velsazo.argon2kt.wipeDirectBuffer(byteBuffer, random)
        }

    }

}
