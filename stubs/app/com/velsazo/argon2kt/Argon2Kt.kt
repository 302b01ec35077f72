// Stand-in for the Argon2Kt library (com.velsazo.argon2kt), whose native .so files load only on
// Android: hash() hands on to Bouncy Castle's Argon2BytesGenerator (Argon2 version 1.3).
package com.velsazo.argon2kt

import java.nio.ByteBuffer
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

enum class Argon2Mode(internal val type: Int) {
    ARGON2_ID(Argon2Parameters.ARGON2_id)
}

class Argon2KtResult(private val rawHash: ByteBuffer) {
    fun rawHashAsByteArray(): ByteArray = rawHash.toByteArray()
}

class Argon2Kt {
    fun hash(
        mode: Argon2Mode,
        password: ByteArray,
        salt: ByteArray,
        tCostInIterations: Int,
        mCostInKibibyte: Int,
        parallelism: Int,
        hashLengthInBytes: Int
    ): Argon2KtResult {
        val generator = Argon2BytesGenerator()
        generator.init(
            Argon2Parameters.Builder(mode.type)
                .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withSalt(salt)
                .withIterations(tCostInIterations)
                .withMemoryAsKB(mCostInKibibyte)
                .withParallelism(parallelism)
                .build()
        )
        val hash = ByteArray(hashLengthInBytes)
        generator.generateBytes(password, hash)
        return Argon2KtResult(ByteBuffer.wrap(hash))
    }
}
