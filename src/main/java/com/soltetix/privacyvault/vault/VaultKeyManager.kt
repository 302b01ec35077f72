/*
 * Holds one 32-byte master key per signed-in account and the keys sealed under it. The key lives
 * only in memory: a PIN envelope opened with an Argon2id key, the system and local protection
 * helpers, or an Android Keystore RSA key behind a biometric prompt put it there; lock(), an
 * account switch or 24 hours of idleness wipe it. Persistent state goes to one private
 * SharedPreferences file whose keys are prefixed "user:<SHA-256 hex of the user id>:", so accounts
 * stay apart and any scoped access throws until setActiveUser runs. On top of the session it keeps
 * an RSA-2048 sharing identity whose private key is sealed under the master key, wraps and unwraps
 * per-record keys with RSA-OAEP, and exports PIN or account recovery envelopes. Most public
 * methods synchronize on the instance, and each one that returns key bytes hands out a copy the
 * caller must wipe.
 */
package com.soltetix.privacyvault.vault

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import com.velsazo.argon2kt.Argon2Kt
import com.velsazo.argon2kt.Argon2Mode
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.interfaces.RSAPrivateCrtKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import org.json.JSONArray
import org.json.JSONObject

/**
 * The context is used only to open the preferences file and to build the two protection helpers.
 */
class VaultKeyManager(context: Context) {
    /**
     * Every entry in this file is written through preferenceKey, so it carries the hashed owner in
     * its name.
     */
    private val preferences = context.getSharedPreferences("vault_crypto_state_v1", Context.MODE_PRIVATE)
    /**
     * Used here through enabled, method, prepare, complete and cancel, each keyed by the hashed
     * owner.
     */
    private val systemProtection = SystemVaultProtection(context)
    /**
     * Used here to read, save, seal and open keys and to track the no-lock notice, all keyed by
     * the hashed owner.
     */
    private val localProtection = LocalVaultProtection(context)
    // Volatile, so reads outside the monitor (withBackgroundStorage's owner check, the getters)
    // see an account switch at once.
    @Volatile
    private var activeUserHash: String? = null
    /**
     * Set by prepareSystemUnlock when the local key can open the vault without a prompt;
     * completeSystemUnlock then reads the local key instead of asking systemProtection.
     */
    private var pendingLocalOwner: String? = null
    /**
     * Set when the local key fails to read while system protection exists, so the next
     * prepareSystemUnlock goes through the system path and the recovered key is saved back
     * locally.
     */
    private var systemRetryOwner: String? = null
    /**
     * Together with pendingBiometricCipher this ties the cipher returned by
     * createBiometricDecryptCipher to the account that asked for it.
     */
    private var pendingBiometricOwner: String? = null
    /**
     * Compared by identity in completeBiometricUnlock, so only the exact cipher object handed out
     * can finish the unlock.
     */
    private var pendingBiometricCipher: Cipher? = null
    /**
     * The only in-memory copy of the master key while unlocked; callers get copies from
     * requireMasterKey, and clearUnlockedSession zeroes and drops it.
     */
    private var masterKey: ByteArray? = null
    /**
     * SystemClock.elapsedRealtime of the last key use, 0 while locked; it is monotonic, so
     * changing the wall clock does not move the 24-hour idle limit.
     */
    private var lastActivityElapsedRealtime = 0L
    /**
     * One record key kept for five minutes after a write, so the same record can be read back by
     * id; clearUnlockedSession also drops it.
     */
    private var recentWriteId: String? = null
    private var recentWriteKey: ByteArray? = null
    private var recentWriteExpires = 0L

    /**
     * Incremented on every clearUnlockedSession; a caller that saved the value can tell that the
     * session it started under has ended.
     */
    @Volatile
    var sessionGeneration: Long = 0
        private set

    /**
     * False with no active user as well as when the helper reports no protection.
     */
    val hasSystemProtection: Boolean
        get() = activeUserHash?.let(systemProtection::enabled) == true

    val hasLocalProtection: Boolean
        get() = activeUserHash?.let(localProtection::enabled) == true

    val noLockNoticeAccepted: Boolean
        get() = activeUserHash?.let(localProtection::noticeAccepted) == true

    /**
     * The vault is locked before the notice is reset, so a session opened under the no-lock choice
     * does not outlive it.
     */
    @Synchronized
    fun resetNoLockNotice() {
        val owner = activeUserHash ?: return
        if (localProtection.noticeAccepted(owner)) {
            lock()
            localProtection.resetNotice(owner)
        }
    }

    /**
     * VaultAccessPolicy decides from the flags whether recovery may go ahead; when it refuses,
     * check throws and nothing changes.
     */
    @Synchronized
    fun recoverAfterStateReadFailure(allowRecovery: Boolean) {
        check(
            VaultAccessPolicy.INSTANCE.mayRecoverStateRead(
                !allowRecovery,
                isUnlocked,
                hasLocalProtection
            )
        ) { "本机资料密钥暂时不可用，请保留资料后重试或恢复账号" }
        // An already open session is kept as it is; only a locked vault is reopened from the local
        // key.
        if (isUnlocked) return
        val owner = requireActiveUserHash()
        val local = localProtection.read(owner)
        try {
            replaceMasterKey(local)
        } finally {
            // replaceMasterKey already zeroes its argument on success; this covers the case where
            // it throws.
            local.fill(0)
        }
    }

    /**
     * Opens the vault with no device lock, choosing the key source through the policy: SESSION
     * reuses a copy of the open key, LOCAL rereads the stored key, NEW makes a fresh key only when
     * the policy sees no existing data, and RECOVERY refuses so stored data is never overwritten.
     */
    @Synchronized
    fun continueWithoutDeviceLock() {
        val owner = requireActiveUserHash()
        val unlockedBeforeRead = isUnlocked
        val source = VaultAccessPolicy.INSTANCE.masterSource(
            unlockedBeforeRead,
            hasLocalProtection,
            isInitialized,
            hasSystemProtection
        )
        val local = when (source) {
            VaultAccessPolicy.MasterSource.SESSION -> requireMasterKey()
            VaultAccessPolicy.MasterSource.LOCAL -> localProtection.read(owner)
            VaultAccessPolicy.MasterSource.NEW -> VaultCrypto.randomKey()
            VaultAccessPolicy.MasterSource.RECOVERY ->
                error("本机资料密钥需要恢复，已有资料不会被覆盖")
        }
        // The key is stored locally before the initialized flag is committed, and the session
        // opens only after both succeed, so a failed commit leaves the vault locked.
        try {
            localProtection.save(owner, local)
            check(
                preferences.edit()
                    .putBoolean(scopedPreferenceKey(InitializedKey), true)
                    .commit()
            ) { "无法保存资料状态" }
            localProtection.acceptNotice(owner)
            replaceMasterKey(local)
        } finally {
            local.fill(0)
        }
    }

    /**
     * The key is copied, so the caller may wipe its array; the previous cached key is zeroed
     * first, and the entry expires 300,000 ms (five minutes) from now.
     */
    @Synchronized
    fun rememberRecentWrite(recordId: String, key: ByteArray) {
        recentWriteKey?.fill(0)
        recentWriteId = recordId
        recentWriteKey = key.copyOf()
        recentWriteExpires = SystemClock.elapsedRealtime() + 5 * 60_000L
    }

    /**
     * Throws unless the id matches the cached one and the five minutes have not passed; the
     * returned copy belongs to the caller.
     */
    @Synchronized
    fun requireRecentWriteKey(recordId: String): ByteArray {
        check(
            recentWriteId == recordId &&
                SystemClock.elapsedRealtime() < recentWriteExpires &&
                recentWriteKey != null
        ) { "请先解锁资料" }
        return recentWriteKey!!.copyOf()
    }

    /**
     * Per-thread master key that exists only while withBackgroundStorage runs its action;
     * requireMasterKey hands out copies of it before looking at the session.
     */
    private val backgroundMaster = ThreadLocal<ByteArray?>()

    /**
     * True inside a withBackgroundStorage action even when the session is locked.
     */
    val canAccessStorage: Boolean
        get() = backgroundMaster.get() != null || isUnlocked

    /**
     * Runs action with a master key bound to the current thread, so storage work can continue
     * while the vault is locked. A nested call on the same thread reuses the outer key. The key
     * comes from the session, then the local key; if older protection exists without a local key
     * it throws, and only a never-initialized account gets a fresh random key. The action runs
     * outside the monitor, so other callers are not blocked while it works.
     */
    fun <T> withBackgroundStorage(action: () -> T): T {
        if (backgroundMaster.get() != null) return action()
        val owner: String
        val key: ByteArray
        synchronized(this) {
            owner = requireActiveUserHash()
            key = when {
                isUnlocked -> requireMasterKey()
                hasLocalProtection -> localProtection.read(owner)
                isInitialized || hasSystemProtection || hasPin || hasBiometric ->
                    error("这台设备还不能解密旧资料，请使用原验证方式后重试")
                else -> VaultCrypto.randomKey()
            }
            try {
                // A key taken from the session or freshly made is stored as the local key here, so
                // later background runs find it without an unlock.
                if (!hasLocalProtection) localProtection.save(owner, key)
                check(
                    preferences.edit()
                        .putBoolean(scopedPreferenceKey(InitializedKey), true)
                        .commit()
                )
            } catch (error: Throwable) {
                key.fill(0)
                throw error
            }
        }
        backgroundMaster.set(key)
        try {
            // setActiveUser may have switched accounts between leaving the monitor and this point;
            // the action then never runs with the old account's key.
            check(requireActiveUserHash() == owner) { "账号已切换" }
            return action()
        } finally {
            // Removing the binding before zeroing keeps later calls on this thread from seeing a
            // key that is being wiped.
            backgroundMaster.remove()
            key.fill(0)
        }
    }

    val isInitialized: Boolean
        get() = activeUserHash?.let { preferences.getBoolean(preferenceKey(it, InitializedKey), false) } == true

    /**
     * Reading this may end the session, because expireIfIdle runs first.
     */
    val isUnlocked: Boolean
        @Synchronized get() {
            expireIfIdle()
            return masterKey != null
        }

    val hasPin: Boolean
        get() = activeUserHash?.let { preferences.contains(preferenceKey(it, PinCiphertextKey)) } == true

    val hasBiometric: Boolean
        get() = activeUserHash?.let { preferences.contains(preferenceKey(it, BiometricCiphertextKey)) } == true

    /**
     * System protection, when enabled, decides the method by itself; otherwise the saved choice is
     * used only if it is still possible.
     */
    val preferredUnlockMethod: String
        get() {
            val saved = activeUserHash?.let {
                preferences.getString(preferenceKey(it, PreferredUnlockMethodKey), null)
            }
            if (hasSystemProtection) {
                return systemProtection.method(requireActiveUserHash())
            }
            // && binds tighter than ||. Example: saved "biometric" with no biometric envelope and
            // a PIN gives "pin"; no saved choice, no PIN and a biometric envelope gives
            // "biometric"; with neither stored the answer is still "pin".
            return if (saved == "biometric" && hasBiometric || !hasPin && hasBiometric) "biometric" else "pin"
        }

    /**
     * Only the SHA-256 hex of the id is kept. Setting the same user again keeps the open session;
     * a different user locks first, so no key outlives the switch. Ids must be non-blank and at
     * most 128 characters.
     */
    @Synchronized
    fun setActiveUser(userId: String) {
        require(userId.isNotBlank() && userId.length <= 128) { "用户标识无效" }
        val hash = stableUserHash(userId)
        if (activeUserHash != hash) {
            lock()
            activeUserHash = hash
        }
    }

    @Synchronized
    fun clearActiveUser() {
        lock()
        activeUserHash = null
    }

    /**
     * Begins a system-protection unlock and returns what systemProtection.prepare gives for the
     * prompt, or null when the local key can open the vault directly.
     */
    @Synchronized
    fun prepareSystemUnlock(method: String): Cipher? {
        cancelPendingUnlock()
        val owner = requireActiveUserHash()
        // Without a pending retry, an existing local key is preferred; completeSystemUnlock reads
        // it because pendingLocalOwner now matches.
        if (hasLocalProtection && systemRetryOwner != owner) {
            pendingLocalOwner = owner
            return null
        }
        val materialized = if (isUnlocked) requireMasterKey() else null
        // The initial key handed to prepare is the open session key, a fresh key only for an
        // account that has neither the initialized flag nor system protection, and null when an
        // existing key must be recovered instead.
        val initial = materialized ?: if (isInitialized || hasSystemProtection) {
            null
        } else {
            VaultCrypto.randomKey()
        }
        return try {
            systemProtection.prepare(owner, initial, method)
        } finally {
            // prepare has had its chance to use the key; this copy is zeroed either way.
            initial?.fill(0)
        }
    }

    /**
     * Finishes an unlock started by prepareSystemUnlock, taking the key either from local
     * protection or from systemProtection.complete with the given cipher, then storing state and
     * opening the session.
     */
    @Synchronized
    fun completeSystemUnlock(cipher: Cipher?) {
        val owner = requireActiveUserHash()
        val pendingLocal = pendingLocalOwner == owner
        val local = if (pendingLocal) {
            try {
                localProtection.read(owner)
            } catch (error: GeneralSecurityException) {
                // Without system protection there is no other way to get the key, so the read
                // failure is passed on unchanged.
                if (!hasSystemProtection) throw error
                // The next prepareSystemUnlock will skip the local key and go through the system
                // path.
                systemRetryOwner = owner
                throw IllegalStateException("本机密钥读取失败，请再次验证以恢复本机密钥", error)
            }
        } else {
            systemProtection.complete(owner, cipher)
        }
        // Reached only once a key was obtained; after a failed read it stays set until
        // cancelPendingUnlock clears it.
        pendingLocalOwner = null
        try {
            if (!pendingLocal) {
                // A key from the system path becomes the local key too; the third argument is true
                // only when this completes a retry after a failed local read.
                localProtection.save(owner, local, systemRetryOwner == owner)
            }
            systemRetryOwner = null
            localProtection.resetNotice(owner)
            check(
                preferences.edit()
                    .putBoolean(scopedPreferenceKey(InitializedKey), true)
                    .commit()
            ) { "无法保存资料保护状态" }
            replaceMasterKey(local)
        } finally {
            local.fill(0)
        }
    }

    /**
     * First-time setup with a PIN: a random master key is wrapped under the PIN, the account is
     * marked initialized with PIN as the method, and the session opens.
     */
    @Synchronized
    fun initializeWithPin(pin: CharArray) {
        validatePin(pin)
        requireActiveUserHash()
        check(!isInitialized) { "小黑屋已经初始化" }
        val master = VaultCrypto.randomKey()
        try {
            savePinEnvelope(pin, master)
            check(
                preferences.edit()
                    .putBoolean(scopedPreferenceKey(InitializedKey), true)
                    .putString(scopedPreferenceKey(PreferredUnlockMethodKey), "pin")
                    .commit()
            ) { "无法持久化小黑屋状态" }
            replaceMasterKey(master)
        } catch (error: Throwable) {
            master.fill(0)
            clearAllState()
            throw error
        }
    }

    /**
     * Always throws: biometric unlock is added to an open vault through enableBiometric, after a
     * PIN exists.
     */
    @Synchronized
    fun initializeWithBiometric(): ByteArray {
        error("请先设置 6 位备用密码，再开启系统生物识别")
    }

    /**
     * Rewraps the open master key under a new PIN with a new salt; salt, ciphertext and nonce are
     * replaced in one commit.
     */
    @Synchronized
    fun enablePin(pin: CharArray) {
        validatePin(pin)
        val master = requireMasterKey()
        try {
            savePinEnvelope(pin, master)
        } finally {
            master.fill(0)
        }
    }

    /**
     * Encrypting with the Keystore public key needs no prompt, so this works on any unlocked
     * session; storing the envelope also clears a pending rebind flag. The wrapped bytes are
     * returned as well.
     */
    @Synchronized
    fun enableBiometric(): ByteArray {
        val master = requireMasterKey()
        try {
            val wrapped = encryptForBiometric(master)
            check(
                preferences.edit()
                    .putString(scopedPreferenceKey(BiometricCiphertextKey), encodeBase64(wrapped))
                    .remove(scopedPreferenceKey(BiometricRebindRequiredKey))
                    .commit()
            ) { "无法持久化系统生物识别密钥封套" }
            return wrapped
        } finally {
            master.fill(0)
        }
    }

    /**
     * Always throws; the PIN stays as the fallback for biometric unlock.
     */
    @Synchronized
    fun disablePin() {
        error("密码是生物识别的备用解锁方式，不能关闭")
    }

    @Synchronized
    fun disableBiometric() {
        check(isUnlocked) { "请先打开小黑屋" }
        // The PIN must remain, which also lets setPreferredUnlockMethod("pin") below pass its own
        // check.
        check(hasPin) { "至少需要保留一种验证方式" }
        check(
            preferences.edit()
                .remove(scopedPreferenceKey(BiometricCiphertextKey))
                .remove(scopedPreferenceKey(BiometricRebindRequiredKey))
                .commit()
        ) { "无法关闭系统生物识别" }
        setPreferredUnlockMethod("pin")
        // The Keystore key is deleted only after the envelope is gone from preferences.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val alias = scopedBiometricAlias()
        if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias)
    }

    /**
     * Accepts 6 to 64 characters here, wider than the six digits validatePin requires when a PIN
     * is set. Returns false for a wrong PIN and throws while a lockout is active.
     */
    @Synchronized
    fun unlockWithPin(pin: CharArray): Boolean {
        require(pin.size in 6..64) { "请输入原资料密码" }
        check(isInitialized && hasPin) { "尚未设置密码" }
        // Lockouts are stored as wall-clock times, so they persist across restarts.
        val now = System.currentTimeMillis()
        val lockedUntil = preferences.getLong(scopedPreferenceKey(PinLockedUntilKey), 0)
        if (now < lockedUntil) {
            // Rounded down to whole seconds with a minimum of 1: 29,500 ms left shows 29, 400 ms
            // left shows 1.
            val seconds = ((lockedUntil - now) / 1000).coerceAtLeast(1)
            throw IllegalStateException("密码尝试次数过多，请在 $seconds 秒后重试")
        }
        // A missing salt returns false without counting a failure.
        val salt = preferences.getString(scopedPreferenceKey(PinSaltKey), null) ?: return false
        val saltBytes = decodeBase64(salt)
        // deriveKek zeroes pin, so the caller's array is empty after this call.
        val kek = deriveKek(pin, saltBytes)
        val master = try {
            val envelope = EncryptedPayload(
                ciphertext = preferences.getString(scopedPreferenceKey(PinCiphertextKey), null)
                    ?: error("密码密钥封套损坏"),
                nonce = preferences.getString(scopedPreferenceKey(PinNonceKey), null)
                    ?: error("密码密钥封套损坏")
            )
            VaultCrypto.decrypt(kek, envelope, PinAad)
        } catch (_: BadPaddingException) {
            recordPinFailure(now)
            return false
        } finally {
            kek.fill(0)
            saltBytes.fill(0)
        }
        try {
            // The PIN-opened key is also stored as the local key before the session opens.
            localProtection.save(requireActiveUserHash(), master)
            replaceMasterKey(master)
        } finally {
            master.fill(0)
        }
        clearPinFailures()
        // Runs only after the session is open, because the repair needs requireMasterKey.
        repairBiometricEnvelopeAfterPinIfNeeded()
        return true
    }

    /**
     * The private key requires user authentication, so the cipher is only initialized here and has
     * to be authorized by the biometric prompt before completeBiometricUnlock can use it.
     */
    @Synchronized
    fun createBiometricDecryptCipher(): Cipher {
        check(isInitialized && hasBiometric) { "尚未设置系统生物识别" }
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
        }
        val privateKey = keyStore.getKey(scopedBiometricAlias(), null) as? PrivateKey
            ?: error("系统生物识别密钥不可用")
        val cipher = Cipher.getInstance(RsaOaepSha1Transformation)
        cipher.init(Cipher.DECRYPT_MODE, privateKey, biometricOaepParameters())
        pendingBiometricOwner = activeUserHash
        pendingBiometricCipher = cipher
        return cipher
    }

    @Synchronized
    fun completeBiometricUnlock(cipher: Cipher) {
        // Both the account and the exact cipher object must match the pending request, so a prompt
        // finished after an account switch cannot unlock the new account.
        check(pendingBiometricOwner == requireActiveUserHash() && pendingBiometricCipher === cipher) { "登录账号已切换，请重新验证" }
        pendingBiometricOwner = null
        pendingBiometricCipher = null
        val wrapped = decodeBase64(
            preferences.getString(scopedPreferenceKey(BiometricCiphertextKey), null)
                ?: error("系统生物识别密钥封套不存在")
        )
        val decryptedSecret = try {
            cipher.doFinal(wrapped)
        } catch (error: Throwable) {
            // Any failure to unwrap removes the envelope, flags a rebind and switches to PIN; the
            // next successful PIN unlock tries to rebuild the envelope.
            markBiometricEnvelopeForRebind()
            throw IllegalStateException("本机指纹密钥需要重新绑定，请先使用一次备用密码", error)
        }
        // replaceMasterKey rejects anything that is not 32 bytes.
        replaceMasterKey(decryptedSecret)
    }

    @Synchronized
    fun cancelPendingUnlock() {
        pendingLocalOwner = null
        systemProtection.cancel()
        pendingBiometricOwner = null
        pendingBiometricCipher = null
    }

    @Synchronized
    fun setPreferredUnlockMethod(method: String) {
        require(method == "pin" || method == "biometric") { "打开方式无效" }
        check(method != "pin" || hasPin) { "尚未设置备用密码" }
        check(method != "biometric" || hasBiometric) { "尚未开启系统生物识别" }
        check(
            preferences.edit()
                .putString(scopedPreferenceKey(PreferredUnlockMethodKey), method)
                .commit()
        ) { "无法保存打开方式" }
    }

    /**
     * Returns a copy the caller must zero. Inside withBackgroundStorage the thread key wins, with
     * no idle check and no activity update; otherwise each call counts as activity and restarts
     * the 24-hour window.
     */
    @Synchronized
    fun requireMasterKey(): ByteArray {
        backgroundMaster.get()?.let { return it.copyOf() }
        expireIfIdle()
        return masterKey?.copyOf()?.also {
            lastActivityElapsedRealtime = SystemClock.elapsedRealtime()
        } ?: error("小黑屋尚未解锁")
    }

    /**
     * Returns false and changes nothing when the session is gone, including when this very call
     * expired it.
     */
    @Synchronized
    fun touchSession(): Boolean {
        expireIfIdle()
        if (masterKey == null) return false
        lastActivityElapsedRealtime = SystemClock.elapsedRealtime()
        return true
    }

    /**
     * Needs no open session: it packages the stored salt and PIN envelope, which hold no plain
     * key, with the Argon2id settings used by deriveKek, and importPinRecoveryEnvelope checks
     * those same settings.
     */
    @Synchronized
    fun exportPinRecoveryEnvelope(): JSONObject {
        check(isInitialized && hasPin) { "开启云恢复前需要先设置 6 位密码" }
        return JSONObject()
            .put("version", 1)
            .put("pinSalt", preferences.getString(scopedPreferenceKey(PinSaltKey), null) ?: error("密码恢复盐值不存在"))
            .put("envelopeCiphertext", preferences.getString(scopedPreferenceKey(PinCiphertextKey), null) ?: error("密码密钥封套不存在"))
            .put("envelopeNonce", preferences.getString(scopedPreferenceKey(PinNonceKey), null) ?: error("密码密钥封套不存在"))
            .put("kdf", "argon2id")
            .put("timeCost", 3)
            .put("memoryKib", 65_536)
            .put("parallelism", 2)
    }

    /**
     * Encrypts the master key to a recovery RSA public key supplied by the caller and also stores
     * the result, which exportAvailableRecoveryEnvelope prefers afterwards.
     */
    @Synchronized
    fun exportAccountRecoveryEnvelope(protection: JSONObject, userId: String): JSONObject {
        require(stableUserHash(userId) == requireActiveUserHash()) { "恢复账号不匹配" }
        require(protection.optInt("version") == 2 && protection.optString("algorithm") == "RSA-OAEP-256") { "恢复算法无效" }
        val keyId = protection.getString("keyId")
        // Used only as a format check: UUID.fromString throws IllegalArgumentException when keyId
        // is not a UUID.
        UUID.fromString(keyId)
        val publicKeyBytes = decodeBase64(requiredEncoded(protection, "publicKey", 256, 1024))
        val recoveryPublicKey = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(publicKeyBytes)) as RSAPublicKey
        // Only 3072-bit keys are accepted; with OAEP SHA-256 such a key can carry up to 384 − 2·32
        // − 2 = 318 bytes, so the 32-byte master key fits.
        require(recoveryPublicKey.modulus.bitLength() == 3072) { "恢复公钥长度无效" }
        val nonce = encodeBase64(VaultCrypto.randomBytes(16))
        // The raw user id, key id and a fresh 16-byte nonce go into the OAEP label, so decryption
        // needs the same three values; the nonce is exported next to the ciphertext for that.
        val aad = "vault-account-recovery-v2:$userId:$keyId:$nonce".toByteArray(Charsets.UTF_8)
        val master = requireMasterKey()
        try {
            val cipher = Cipher.getInstance(RsaOaepSha256Transformation)
            cipher.init(
                Cipher.ENCRYPT_MODE,
                recoveryPublicKey,
                OAEPParameterSpec(
                    "SHA-256",
                    "MGF1",
                    MGF1ParameterSpec.SHA256,
                    PSource.PSpecified(aad)
                )
            )
            val envelope = cipher.doFinal(master)
            val exported = JSONObject()
                .put("version", 2)
                .put("kdf", "account-rsa-oaep-256")
                .put("keyId", keyId)
                .put("envelopeCiphertext", encodeBase64(envelope))
                .put("envelopeNonce", nonce)
            check(
                preferences.edit()
                    .putString(scopedPreferenceKey(AccountRecoveryEnvelopeKey), exported.toString())
                    .commit()
            ) { "无法保存恢复保护信息" }
            return exported
        } finally {
            master.fill(0)
        }
    }

    /**
     * The account recovery envelope wins when one was saved; otherwise the PIN envelope, and null
     * when neither exists.
     */
    @Synchronized
    fun exportAvailableRecoveryEnvelope(): JSONObject? {
        preferences.getString(scopedPreferenceKey(AccountRecoveryEnvelopeKey), null)?.let {
            return JSONObject(it)
        }
        return if (hasPin) exportPinRecoveryEnvelope() else null
    }

    /**
     * Recovers an older sharing identity whose private key was sealed under a master key that is
     * itself kept in a PIN envelope, then reseals that private key under the current master key.
     */
    @Synchronized
    fun recoverLegacyReceivingIdentity(
        owner: String,
        identity: JSONObject,
        pin: CharArray
    ) {
        require(stableUserHash(owner) == requireActiveUserHash()) { "恢复账号不匹配" }
        // The current session must come from system or local protection, not only from a PIN.
        check(isUnlocked && (hasSystemProtection || hasLocalProtection)) { "请先完成手机验证" }
        require(pin.size in 1..1024) { "原资料密码格式无效" }
        require(
            identity.optInt("version") == 1 &&
                identity.optString("algorithm") == "RSA-OAEP-256"
        ) { "资料接收密钥版本不受支持" }
        val legacy = identity.getJSONObject("recoveryEnvelope")
        require(
            legacy.optInt("version") == 1 &&
                legacy.optString("kdf") == "argon2id" &&
                legacy.optInt("timeCost") == 3 &&
                legacy.optInt("memoryKib") == 65_536 &&
                legacy.optInt("parallelism") == 2
        ) { "旧版恢复参数无效" }
        // Both fields must decode to the exact sizes given: 48 bytes of ciphertext and a 12-byte
        // nonce.
        val envelope = EncryptedPayload(
            requiredEncoded(legacy, "envelopeCiphertext", 48, 48),
            requiredEncoded(legacy, "envelopeNonce", 12, 12)
        )
        val now = System.currentTimeMillis()
        // This check uses its own lockout entries, apart from unlockWithPin's.
        check(now >= preferences.getLong(scopedPreferenceKey(ReceivingPinLockedUntilKey), 0)) {
            "密码尝试次数过多，请稍后重试"
        }
        val salt = decodeBase64(requiredEncoded(legacy, "pinSalt", 16, 64))
        val kek = try {
            deriveKek(pin, salt)
        } finally {
            salt.fill(0)
        }
        val legacyMaster = try {
            VaultCrypto.decrypt(kek, envelope, PinAad)
        } catch (_: AEADBadTagException) {
            // Only a failed tag counts as a wrong PIN; other errors propagate without touching the
            // counter.
            recordPinFailure(now, ReceivingPinFailuresKey, ReceivingPinLockedUntilKey)
            throw IllegalStateException("原资料密码错误或密钥不可用")
        } finally {
            kek.fill(0)
        }
        try {
            require(legacyMaster.size == 32) { "旧版恢复密钥无效" }
            importRecoveredSharingIdentity(identity, legacyMaster)
            clearPinFailures(ReceivingPinFailuresKey, ReceivingPinLockedUntilKey)
        } finally {
            legacyMaster.fill(0)
        }
    }

    /**
     * Opens the identity's private key with sourceMaster, checks that it pairs with the public
     * key, reseals it under the current master key and stores it by key id. Because the associated
     * data comes from the active account, the source envelope must have been sealed for this same
     * account.
     */
    @Synchronized
    fun importRecoveredSharingIdentity(input: JSONObject, sourceMaster: ByteArray) {
        val currentMaster = requireMasterKey()
        try {
            val sourcePrivate = VaultCrypto.decrypt(
                sourceMaster,
                EncryptedPayload(
                    input.getString("privateKeyCiphertext"),
                    input.getString("privateKeyNonce")
                ),
                sharingPrivateKeyAad()
            )
            try {
                val privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(PKCS8EncodedKeySpec(sourcePrivate)) as RSAPrivateCrtKey
                val publicKey = decodeSharingPublicKey(input.getString("publicKey")) as RSAPublicKey
                require(
                    privateKey.modulus == publicKey.modulus &&
                        privateKey.publicExponent == publicKey.publicExponent
                ) { "备份资料接收密钥不匹配" }
                // Re-seal the recovered private key under the current master key
                val sealed = VaultCrypto.encrypt(currentMaster, sourcePrivate, sharingPrivateKeyAad())
                // The input is copied through its string form, so the caller's object is not
                // changed.
                val stored = JSONObject(input.toString())
                    .put("privateKeyCiphertext", sealed.ciphertext)
                    .put("privateKeyNonce", sealed.nonce)
                val keyId = sharingKeyId(input.getString("publicKey"))
                // The key id must be the one derived from the public key, and
                // receivingIdentityPreference rejects any id not in that format.
                require(keyId == input.getString("keyId")) { "接收密钥标识不匹配" }
                // The stored copy drops the recovery envelope and keeps only the resealed private
                // key.
                stored.remove("recoveryEnvelope")
                val saved = preferences.edit()
                    .putString(receivingIdentityPreference(keyId), stored.toString())
                    .commit()
                check(saved) { "无法保存接收密钥" }
            } finally {
                sourcePrivate.fill(0)
            }
        } finally {
            currentMaster.fill(0)
        }
    }

    /**
     * Creates the sharing identity on first use, then returns its public key, key id and the
     * private key still sealed under the master key; nothing leaves in plain form.
     */
    @Synchronized
    fun exportSharingIdentity(): JSONObject {
        val master = requireMasterKey()
        try {
            ensureSharingIdentity(master)
            val publicKey = preferences.getString(scopedPreferenceKey(SharingPublicKeyKey), null)
                ?: error("资料接收公钥不存在")
            val privateCiphertext = preferences.getString(scopedPreferenceKey(SharingPrivateCiphertextKey), null)
                ?: error("资料接收私钥密文不存在")
            val privateNonce = preferences.getString(scopedPreferenceKey(SharingPrivateNonceKey), null)
                ?: error("资料接收私钥密文不存在")
            return JSONObject()
                .put("version", 1)
                .put("algorithm", "RSA-OAEP-256")
                .put("keyId", sharingKeyId(publicKey))
                .put("publicKey", publicKey)
                .put("privateKeyCiphertext", privateCiphertext)
                .put("privateKeyNonce", privateNonce)
                .put("recoveryReady", exportAvailableRecoveryEnvelope() != null)
        } finally {
            master.fill(0)
        }
    }

    /**
     * Replaces the current sharing identity with the given one. The public key must parse, but the
     * sealed private key is stored as given without being opened; verifySharingIdentity can check
     * the pair later.
     */
    @Synchronized
    fun importSharingIdentity(input: JSONObject) {
        requireActiveUserHash()
        require(input.optInt("version", 0) == 1) { "资料接收密钥版本不受支持" }
        require(input.optString("algorithm") == "RSA-OAEP-256") { "资料接收密钥算法不受支持" }
        val publicKey = requiredEncoded(input, "publicKey", 200, 1024)
        val ciphertext = requiredEncoded(input, "privateKeyCiphertext", 512, 8192)
        val nonce = requiredEncoded(input, "privateKeyNonce", 12, 32)
        // Called only so an unparsable public key throws before anything is written.
        decodeSharingPublicKey(publicKey)
        val saved = preferences.edit()
            .putString(scopedPreferenceKey(SharingPublicKeyKey), publicKey)
            .putString(scopedPreferenceKey(SharingPrivateCiphertextKey), ciphertext)
            .putString(scopedPreferenceKey(SharingPrivateNonceKey), nonce)
            .commit()
        check(saved) { "无法安装资料接收密钥" }
    }

    @Synchronized
    fun wrapRecordKeyForRecipient(
        recordKey: ByteArray,
        recipientPublicKey: String,
        ownerUserId: String,
        recipientUserId: String,
        recordId: String
    ): JSONObject {
        require(recordKey.size == 32) { "资料密钥长度无效" }
        return wrapRecordKey(
            recordKey = recordKey,
            recipientPublicKey = recipientPublicKey,
            ownerUserId = ownerUserId,
            recipientUserId = recipientUserId,
            recordId = recordId
        )
    }

    /**
     * The raw owner id must hash to the active account; the slot is then sealed under that hash.
     */
    @Synchronized
    fun sealLocalWrite(
        owner: String,
        purpose: String,
        id: String,
        key: ByteArray
    ): EncryptedPayload {
        check(stableUserHash(owner) == requireActiveUserHash()) { "账号已切换" }
        return localProtection.sealWrite(requireActiveUserHash(), purpose, id, key)
    }

    @Synchronized
    fun openLocalWrite(
        owner: String,
        purpose: String,
        id: String,
        box: EncryptedPayload
    ): ByteArray {
        // Backup-cache record slots can be opened while the vault is locked; every other slot
        // needs an open session or a background key.
        val allowLockedEstate = isEstateContinuationSlot(purpose, id)
        check(
            stableUserHash(owner) == requireActiveUserHash() &&
                (allowLockedEstate || canAccessStorage)
        ) { "请先验证后查看资料" }
        return localProtection.openWrite(requireActiveUserHash(), purpose, id, box)
    }

    // The backup cache's per-record entries hold the encrypted objects that an upload, and the
    // estate hand-over built on it, continues to read after the vault closes. The reference index
    // and drafts stay behind the lock.
    private fun isEstateContinuationSlot(purpose: String, id: String): Boolean =
        purpose == "backup_cache" && id != "backup_ref_index" && VaultSlotPurpose.BACKUP_CACHE.accepts(id)

    /**
     * Wraps a record key to this account's own sharing public key, with the owner as both sides of
     * the context. requireMasterKey throws when locked, so an open session or background key is
     * needed even when the identity exists.
     */
    @Synchronized
    fun wrapNewRecordKeyForOwner(
        recordKey: ByteArray,
        ownerUserId: String,
        recordId: String
    ): JSONObject {
        val master = requireMasterKey()
        try {
            ensureSharingIdentity(master)
        } finally {
            master.fill(0)
        }
        val recipientPublicKey = preferences.getString(scopedPreferenceKey(SharingPublicKeyKey), null)
            ?: error("备份缓存的接收密钥不可用")
        return wrapRecordKey(
            recordKey = recordKey,
            recipientPublicKey = recipientPublicKey,
            ownerUserId = ownerUserId,
            recipientUserId = ownerUserId,
            recordId = recordId
        )
    }

    /**
     * Counterpart of wrapNewRecordKeyForOwner: the context digest uses the owner as both owner and
     * recipient, matching how the key was wrapped.
     */
    @Synchronized
    fun unwrapNewRecordKeyForOwner(
        envelope: JSONObject,
        ownerUserId: String,
        recordId: String
    ): ByteArray {
        return unwrapReceivedRecordKey(envelope, ownerUserId, ownerUserId, recordId)
    }

    /**
     * The plaintext is a small JSON object holding a format number, a fresh 16-byte nonce, the
     * record key and a SHA-256 of the owner, recipient and record id; as base64 those three values
     * take 24, 44 and 44 characters. The nonce is repeated outside the ciphertext so the unwrap
     * side can compare it.
     */
    private fun wrapRecordKey(
        recordKey: ByteArray,
        recipientPublicKey: String,
        ownerUserId: String,
        recipientUserId: String,
        recordId: String
    ): JSONObject {
        require(recordKey.size == 32) { "资料密钥长度无效" }
        val nonce = VaultCrypto.randomBytes(16)
        val context = sharingContextDigest(ownerUserId, recipientUserId, recordId)
        val payload = JSONObject()
            .put("v", 1)
            .put("n", encodeBase64(nonce))
            .put("k", encodeBase64(recordKey))
            .put("c", encodeBase64(context))
            .toString()
            .toByteArray(Charsets.UTF_8)
        try {
            val cipher = Cipher.getInstance(RsaOaepSha256Transformation)
            cipher.init(
                Cipher.ENCRYPT_MODE,
                decodeSharingPublicKey(recipientPublicKey),
                sharingOaepParameters()
            )
            return JSONObject()
                .put("version", 1)
                .put("algorithm", "RSA-OAEP-256")
                .put("ciphertext", encodeBase64(cipher.doFinal(payload)))
                .put("nonce", encodeBase64(nonce))
                .put("keyId", sharingKeyId(recipientPublicKey))
        } finally {
            nonce.fill(0)
            context.fill(0)
            payload.fill(0)
        }
    }

    /**
     * Decrypts a wrapped record key with the sharing private key picked by the envelope's keyId,
     * then checks that it belongs to this owner, recipient and record. Returns a 32-byte key the
     * caller owns.
     */
    @Synchronized
    fun unwrapReceivedRecordKey(
        envelope: JSONObject,
        ownerUserId: String,
        recipientUserId: String,
        recordId: String
    ): ByteArray {
        require(envelope.optInt("version", 0) == 1) { "共享密钥版本不受支持" }
        require(envelope.optString("algorithm") == "RSA-OAEP-256") { "共享密钥算法不受支持" }
        // Ciphertext must decode to 128–1024 bytes and the nonce to exactly 16.
        val encrypted = decodeBase64(requiredEncoded(envelope, "ciphertext", 128, 1024))
        val envelopeNonce = requiredEncoded(envelope, "nonce", 16, 16)
        val requestedKeyId = envelope.optString("keyId")
        val privateKey = decryptSharingPrivateKey(requestedKeyId)
        val decoded = try {
            val cipher = Cipher.getInstance(RsaOaepSha256Transformation)
            cipher.init(Cipher.DECRYPT_MODE, privateKey, sharingOaepParameters())
            cipher.doFinal(encrypted)
        } catch (_: BadPaddingException) {
            // Retry with the provider's default OAEP parameters
            val legacyCipher = Cipher.getInstance(RsaOaepSha256Transformation)
            legacyCipher.init(Cipher.DECRYPT_MODE, privateKey)
            legacyCipher.doFinal(encrypted)
        } finally {
            encrypted.fill(0)
        }
        try {
            val payload = JSONObject(decoded.toString(Charsets.UTF_8))
            require(payload.optInt("v", 0) == 1) { "共享密钥内容无效" }
            // The nonce is compared as the encoded string, so both sides must use the same base64
            // form.
            require(payload.optString("n") == envelopeNonce) { "共享密钥上下文不匹配" }
            val expectedContext = sharingContextDigest(ownerUserId, recipientUserId, recordId)
            try {
                val payloadContext = decodeBase64(payload.optString("c"))
                try {
                    // Compared with MessageDigest.isEqual; a key wrapped for another record or
                    // person fails here.
                    require(MessageDigest.isEqual(expectedContext, payloadContext)) {
                        "共享密钥不属于当前资料"
                    }
                } finally {
                    payloadContext.fill(0)
                }
            } finally {
                expectedContext.fill(0)
            }
            val recordKey = decodeBase64(payload.optString("k"))
            require(recordKey.size == 32) { "共享资料密钥长度无效" }
            return recordKey
        } finally {
            decoded.fill(0)
        }
    }

    @Synchronized
    fun importPinRecoveryEnvelope(input: JSONObject) {
        requireActiveUserHash()
        // Does nothing on an account that is already initialized, so an existing envelope is never
        // overwritten.
        if (isInitialized) return
        require(input.optInt("version", 0) == 1) { "云恢复密钥版本不受支持" }
        require(input.optString("kdf") == "argon2id") { "云恢复密钥算法不受支持" }
        require(input.optInt("timeCost") == 3) { "云恢复密钥参数不一致" }
        require(input.optInt("memoryKib") == 65_536) { "云恢复密钥参数不一致" }
        require(input.optInt("parallelism") == 2) { "云恢复密钥参数不一致" }
        val salt = requiredEncoded(input, "pinSalt", 16, 64)
        val ciphertext = requiredEncoded(input, "envelopeCiphertext", 32, 256)
        val nonce = requiredEncoded(input, "envelopeNonce", 12, 32)
        // Installs the envelope and marks the account initialized with PIN as the method; the
        // vault then opens only through unlockWithPin with the PIN that made it.
        val saved = preferences.edit()
            .putString(scopedPreferenceKey(PinSaltKey), salt)
            .putString(scopedPreferenceKey(PinCiphertextKey), ciphertext)
            .putString(scopedPreferenceKey(PinNonceKey), nonce)
            .putBoolean(scopedPreferenceKey(InitializedKey), true)
            .putString(scopedPreferenceKey(PreferredUnlockMethodKey), "pin")
            .commit()
        check(saved) { "无法安装云恢复密钥" }
    }

    /**
     * Also clears a pending system retry, so the next unlock starts from the local key again.
     */
    @Synchronized
    fun lock() {
        systemRetryOwner = null
        cancelPendingUnlock()
        clearUnlockedSession()
    }

    /**
     * A new 16-byte salt is drawn each time, and the salt, ciphertext and nonce are replaced in
     * one commit.
     */
    private fun savePinEnvelope(pin: CharArray, master: ByteArray) {
        val salt = VaultCrypto.randomBytes(16)
        val kek = deriveKek(pin, salt)
        try {
            val envelope = VaultCrypto.encrypt(kek, master, PinAad)
            val saved = preferences.edit()
                .putString(scopedPreferenceKey(PinSaltKey), encodeBase64(salt))
                .putString(scopedPreferenceKey(PinCiphertextKey), envelope.ciphertext)
                .putString(scopedPreferenceKey(PinNonceKey), envelope.nonce)
                .commit()
            check(saved) { "无法持久化密码密钥封套" }
        } finally {
            salt.fill(0)
            kek.fill(0)
        }
    }

    /**
     * Argon2id with 3 passes, 65,536 KiB (64 MiB) of memory, 2 lanes and a 32-byte output; the
     * same numbers appear in both recovery exports and their checks, so changing them here alone
     * would break existing envelopes.
     */
    private fun deriveKek(pin: CharArray, salt: ByteArray): ByteArray {
        val password = pin.concatToString().toByteArray(Charsets.UTF_8)
        return try {
            Argon2Kt().hash(
                mode = Argon2Mode.ARGON2_ID,
                password = password,
                salt = salt,
                tCostInIterations = 3,
                mCostInKibibyte = 65_536,
                parallelism = 2,
                hashLengthInBytes = 32
            ).rawHashAsByteArray()
        } finally {
            password.fill(0)
            // The caller's PIN array is zeroed here, so it cannot be used again after this call.
            pin.fill('\u0000')
        }
    }

    /**
     * The Keystore public key is rebuilt from its encoding by the default RSA KeyFactory, so
     * encryption runs without the Keystore key and with no prompt.
     */
    private fun encryptForBiometric(master: ByteArray): ByteArray {
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(
            X509EncodedKeySpec(getOrCreateBiometricKeyPair().encoded)
        )
        return Cipher.getInstance(RsaOaepSha1Transformation).run {
            init(Cipher.ENCRYPT_MODE, publicKey, biometricOaepParameters())
            doFinal(master)
        }
    }

    /**
     * OAEP with SHA-256 as the main digest and SHA-1 for MGF1; wrapping and unwrapping both use
     * this spec, and generateBiometricKeyPair permits SHA-256 and, where the API allows, sets
     * SHA-1 for MGF1.
     */
    private fun biometricOaepParameters(): OAEPParameterSpec {
        return OAEPParameterSpec(
            "SHA-256",
            "MGF1",
            MGF1ParameterSpec.SHA1,
            PSource.PSpecified.DEFAULT
        )
    }

    /**
     * The envelope, rebind flag and PIN preference change in one commit.
     */
    private fun markBiometricEnvelopeForRebind() {
        val saved = preferences.edit()
            .remove(scopedPreferenceKey(BiometricCiphertextKey))
            .putBoolean(scopedPreferenceKey(BiometricRebindRequiredKey), true)
            .putString(scopedPreferenceKey(PreferredUnlockMethodKey), "pin")
            .commit()
        check(saved) { "无法更新指纹密钥状态" }
    }

    /**
     * Runs only after a PIN unlock while the rebind flag is set.
     */
    private fun repairBiometricEnvelopeAfterPinIfNeeded() {
        if (!preferences.getBoolean(scopedPreferenceKey(BiometricRebindRequiredKey), false)) return
        val master = requireMasterKey()
        try {
            val envelope = encryptForBiometric(master)
            val saved = preferences.edit()
                .putString(scopedPreferenceKey(BiometricCiphertextKey), encodeBase64(envelope))
                .remove(scopedPreferenceKey(BiometricRebindRequiredKey))
                .putString(scopedPreferenceKey(PreferredUnlockMethodKey), "biometric")
                .commit()
            check(saved) { "无法重新绑定指纹密钥" }
        } catch (_: Throwable) {
            // Rebinding is best effort; keep the PIN as the unlock method
            preferences.edit()
                .putString(scopedPreferenceKey(PreferredUnlockMethodKey), "pin")
                .commit()
        } finally {
            master.fill(0)
        }
    }

    private fun getOrCreateBiometricKeyPair(): PublicKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val alias = scopedBiometricAlias()
        // An existing key pair is reused; a new one is generated only when the alias has no
        // certificate.
        keyStore.getCertificate(alias)?.publicKey?.let { return it }
        // StrongBox is tried first on Android P and later, with a fallback to ordinary Keystore
        // hardware when it is missing.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                generateBiometricKeyPair(alias, strongBox = true)
            } catch (_: StrongBoxUnavailableException) {
                generateBiometricKeyPair(alias, strongBox = false)
            }
        } else {
            generateBiometricKeyPair(alias, strongBox = false)
        }
    }

    /**
     * Ensures the three sharing entries exist, generating an RSA-2048 pair whose PKCS#8 private
     * key is sealed under master with account-bound associated data.
     */
    private fun ensureSharingIdentity(master: ByteArray) {
        val required = listOf(
            SharingPublicKeyKey,
            SharingPrivateCiphertextKey,
            SharingPrivateNonceKey
        )
        val existingCount = required.count { preferences.contains(scopedPreferenceKey(it)) }
        // All three present means the identity already exists; nothing is changed.
        if (existingCount == required.size) return
        // A partial set throws rather than being overwritten, since a new key would orphan records
        // wrapped to the old one.
        check(existingCount == 0) { "原接收密钥不完整，请恢复后重试" }
        val generator = KeyPairGenerator.getInstance("RSA")
        generator.initialize(2048)
        val pair = generator.generateKeyPair()
        val privateKeyBytes = pair.private.encoded
        try {
            val encryptedPrivate = VaultCrypto.encrypt(master, privateKeyBytes, sharingPrivateKeyAad())
            val saved = preferences.edit()
                .putString(scopedPreferenceKey(SharingPublicKeyKey), encodeBase64(pair.public.encoded))
                .putString(scopedPreferenceKey(SharingPrivateCiphertextKey), encryptedPrivate.ciphertext)
                .putString(scopedPreferenceKey(SharingPrivateNonceKey), encryptedPrivate.nonce)
                .commit()
            check(saved) { "无法保存资料接收密钥" }
        } finally {
            privateKeyBytes.fill(0)
        }
    }

    /**
     * Removes every stored entry for the active account, including each receiving identity found
     * by key prefix; everything is removed in one commit.
     */
    private fun clearAllState() {
        val owner = requireActiveUserHash()
        val prefix = preferenceKey(owner, ReceivingIdentityPrefix)
        val editor = preferences.edit()
        // Prefix keys are found by scanning all stored entries, since their key ids are not known
        // in advance.
        preferences.all.keys.filter { it.startsWith(prefix) }.forEach(editor::remove)
        val saved = editor
            .remove(preferenceKey(owner, InitializedKey))
            .remove(preferenceKey(owner, PinSaltKey))
            .remove(preferenceKey(owner, PinCiphertextKey))
            .remove(preferenceKey(owner, PinNonceKey))
            .remove(preferenceKey(owner, BiometricCiphertextKey))
            .remove(preferenceKey(owner, BiometricRebindRequiredKey))
            .remove(preferenceKey(owner, PreferredUnlockMethodKey))
            .remove(preferenceKey(owner, ReceivingPinFailuresKey))
            .remove(preferenceKey(owner, ReceivingPinLockedUntilKey))
            .remove(preferenceKey(owner, PinFailuresKey))
            .remove(preferenceKey(owner, PinLockedUntilKey))
            .remove(preferenceKey(owner, SharingPublicKeyKey))
            .remove(preferenceKey(owner, SharingPrivateCiphertextKey))
            .remove(preferenceKey(owner, SharingPrivateNonceKey))
            .remove(preferenceKey(owner, AccountRecoveryEnvelopeKey))
            .commit()
        check(saved) { "无法清除本地密钥状态" }
    }

    /**
     * Returns the stored receiving identities as saved; their private keys stay sealed under the
     * master key.
     */
    @Synchronized
    fun exportReceivingIdentities(): JSONArray {
        val prefix = scopedPreferenceKey(ReceivingIdentityPrefix)
        return JSONArray(
            preferences.all.entries
                .filter { it.key.startsWith(prefix) }
                .map { JSONObject(it.value as String) }
        )
    }

    /**
     * Creates the identity if missing, opens the sealed private key and throws unless it pairs
     * with the stored public key.
     */
    @Synchronized
    fun verifySharingIdentity() {
        val master = requireMasterKey()
        try {
            ensureSharingIdentity(master)
        } finally {
            master.fill(0)
        }
        val privateKey = decryptSharingPrivateKey() as RSAPrivateCrtKey
        val publicKey = preferences.getString(scopedPreferenceKey(SharingPublicKeyKey), null)
            ?: error("资料接收公钥不存在")
        val registered = decodeSharingPublicKey(publicKey) as RSAPublicKey
        check(
            privateKey.modulus == registered.modulus &&
                privateKey.publicExponent == registered.publicExponent
        ) { "资料接收密钥不匹配" }
    }

    /**
     * Any failure, including a locked vault, an unknown id or a badly formed id, yields false.
     */
    @Synchronized
    fun hasReceivingIdentity(keyId: String): Boolean {
        return runCatching { decryptSharingPrivateKey(keyId) }.isSuccess
    }

    /**
     * Key ids look like "share-rsa-v1:" followed by 64 lowercase hex digits, the form sharingKeyId
     * produces.
     */
    private fun receivingIdentityPreference(keyId: String): String {
        require(Regex("share-rsa-v1:[a-f0-9]{64}").matches(keyId)) { "接收密钥标识无效" }
        return scopedPreferenceKey(ReceivingIdentityPrefix + keyId)
    }

    /**
     * Checks the key id against the public key, opens the private key under master, and returns it
     * only if its modulus and exponent match that public key.
     */
    private fun openSharingPrivateKey(identity: JSONObject, master: ByteArray): PrivateKey {
        val publicKey = identity.getString("publicKey")
        require(sharingKeyId(publicKey) == identity.getString("keyId")) { "接收密钥标识不匹配" }
        val encodedPrivateKey = VaultCrypto.decrypt(
            master,
            EncryptedPayload(
                identity.getString("privateKeyCiphertext"),
                identity.getString("privateKeyNonce")
            ),
            sharingPrivateKeyAad()
        )
        try {
            val privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(PKCS8EncodedKeySpec(encodedPrivateKey)) as RSAPrivateCrtKey
            val registered = decodeSharingPublicKey(publicKey) as RSAPublicKey
            require(
                privateKey.modulus == registered.modulus &&
                    privateKey.publicExponent == registered.publicExponent
            ) { "接收密钥不匹配" }
            return privateKey
        } finally {
            encodedPrivateKey.fill(0)
        }
    }

    /**
     * An empty keyId means the current sharing identity. Otherwise a stored receiving identity
     * with that id is used if it opens; if not, the current identity is used only when its id
     * matches.
     */
    private fun receivingIdentity(keyId: String, master: ByteArray): Pair<JSONObject, PrivateKey> {
        if (keyId.isNotEmpty()) {
            preferences.getString(receivingIdentityPreference(keyId), null)?.let { value ->
                try {
                    val identity = JSONObject(value)
                    require(identity.getString("keyId") == keyId)
                    return identity to openSharingPrivateKey(identity, master)
                } catch (_: Exception) {
                    // Unreadable stored identity: fall back to the current sharing identity
                }
            }
        }
        // exportSharingIdentity may create the sharing identity here if it does not yet exist.
        val current = exportSharingIdentity()
        require(keyId.isEmpty() || current.getString("keyId") == keyId) { "接收密钥尚未就绪" }
        return current to openSharingPrivateKey(current, master)
    }

    private fun decryptSharingPrivateKey(keyId: String = ""): PrivateKey {
        val master = requireMasterKey()
        try {
            return receivingIdentity(keyId, master).second
        } finally {
            master.fill(0)
        }
    }

    /**
     * Returns the chosen identity with an account recovery envelope attached;
     * exportAccountRecoveryEnvelope also saves that envelope.
     */
    @Synchronized
    fun exportRegisteredSharingIdentity(owner: String, keyId: String, protection: JSONObject): JSONObject {
        require(stableUserHash(owner) == requireActiveUserHash()) { "账号已切换" }
        val master = requireMasterKey()
        try {
            return receivingIdentity(keyId, master).first
                .put("recoveryEnvelope", exportAccountRecoveryEnvelope(protection, owner))
                .put("recoveryReady", true)
        } finally {
            master.fill(0)
        }
    }

    /**
     * The key pair can encrypt and decrypt with OAEP, requires user authentication for use, and is
     * invalidated when a new biometric is enrolled.
     */
    private fun generateBiometricKeyPair(alias: String, strongBox: Boolean): PublicKey {
        val builder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).setKeySize(2048)
            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A timeout of 0 with strong biometrics means each private-key use needs its own
            // authentication.
            builder.setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG
            )
        } else {
            // Before Android R, a validity of -1 asks for authentication on every use.
            @Suppress("DEPRECATION")
            builder.setUserAuthenticationValidityDurationSeconds(-1)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            builder.setMgf1Digests(KeyProperties.DIGEST_SHA1)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && strongBox) {
            builder.setIsStrongBoxBacked(true)
        }

        val generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_RSA,
            "AndroidKeyStore"
        )
        generator.initialize(builder.build())
        return generator.generateKeyPair().public
    }

    /**
     * Takes over the argument: it is copied into the session and then zeroed, so callers must not
     * reuse it.
     */
    private fun replaceMasterKey(master: ByteArray) {
        require(master.size == 32) { "主密钥长度无效" }
        masterKey?.fill(0)
        masterKey = master.copyOf()
        lastActivityElapsedRealtime = SystemClock.elapsedRealtime()
        master.fill(0)
    }

    private fun expireIfIdle(now: Long = SystemClock.elapsedRealtime()) {
        if (masterKey == null) {
            lastActivityElapsedRealtime = 0
            return
        }
        // A key with no recorded activity counts as expired; otherwise 24 × 60 × 60 × 1000 =
        // 86,400,000 ms of idleness ends the session.
        if (lastActivityElapsedRealtime <= 0 || now - lastActivityElapsedRealtime >= 24 * 60 * 60 * 1000) {
            clearUnlockedSession()
        }
    }

    /**
     * Bumps sessionGeneration, drops the cached write key and any pending unlock, then zeroes the
     * master key.
     */
    private fun clearUnlockedSession() {
        sessionGeneration++
        recentWriteKey?.fill(0)
        recentWriteKey = null
        recentWriteId = null
        cancelPendingUnlock()
        masterKey?.fill(0)
        masterKey = null
        lastActivityElapsedRealtime = 0
    }

    private fun validatePin(pin: CharArray) {
        require(pin.size == 6 && pin.all(Char::isDigit)) { "密码必须是 6 位数字" }
    }

    /**
     * Checks that a field holds base64 whose decoded length is within the byte bounds, and returns
     * the trimmed encoded text. Example: a 16-byte nonce is 24 characters and passes 16..16.
     */
    private fun requiredEncoded(
        input: JSONObject,
        name: String,
        minBytes: Int,
        maxBytes: Int
    ): String {
        val encoded = input.optString(name).trim()
        require(encoded.isNotBlank()) { "$name 不能为空" }
        val decoded = try {
            decodeBase64(encoded)
        } catch (_: Throwable) {
            error("$name 编码无效")
        }
        try {
            require(decoded.size in minBytes..maxBytes) { "$name 长度无效" }
        } finally {
            decoded.fill(0)
        }
        return encoded
    }

    /**
     * The counter only grows until a success clears it. Example: failures 1–4 set the lock time to
     * now (no wait), 5–9 add 30 s, and 10 or more add five minutes.
     */
    private fun recordPinFailure(
        now: Long,
        failuresKey: String = PinFailuresKey,
        lockedUntilKey: String = PinLockedUntilKey
    ) {
        val failures = preferences.getInt(scopedPreferenceKey(failuresKey), 0) + 1
        val delay = when {
            failures >= 10 -> 5 * 60_000L
            failures >= 5 -> 30_000L
            else -> 0L
        }
        preferences.edit()
            .putInt(scopedPreferenceKey(failuresKey), failures)
            .putLong(scopedPreferenceKey(lockedUntilKey), now + delay)
            .commit()
    }

    private fun clearPinFailures(
        failuresKey: String = PinFailuresKey,
        lockedUntilKey: String = PinLockedUntilKey
    ) {
        preferences.edit()
            .remove(scopedPreferenceKey(failuresKey))
            .remove(scopedPreferenceKey(lockedUntilKey))
            .commit()
    }

    /**
     * SHA-256 for both the digest and MGF1 with an empty label; wrapRecordKey and
     * unwrapReceivedRecordKey must use the same spec.
     */
    private fun sharingOaepParameters(): OAEPParameterSpec {
        return OAEPParameterSpec(
            "SHA-256",
            "MGF1",
            MGF1ParameterSpec.SHA256,
            PSource.PSpecified.DEFAULT
        )
    }

    private fun decodeSharingPublicKey(encoded: String) =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(decodeBase64(encoded)))

    /**
     * Binds the sealed private key to the active account hash, so sealing and opening must happen
     * under the same user.
     */
    private fun sharingPrivateKeyAad(): ByteArray {
        return "account-sharing-private:v1:${requireActiveUserHash()}".toByteArray(Charsets.UTF_8)
    }

    /**
     * Both wrap and unwrap compute this same string, so ids containing ':' are joined as they are.
     */
    private fun sharingContextDigest(
        ownerUserId: String,
        recipientUserId: String,
        recordId: String
    ): ByteArray {
        return MessageDigest.getInstance("SHA-256").digest(
            "record-share:v1:$ownerUserId:$recipientUserId:$recordId".toByteArray(Charsets.UTF_8)
        )
    }

    /**
     * SHA-256 of the DER public key as 64 lowercase hex digits, prefixed with "share-rsa-v1:".
     */
    private fun sharingKeyId(publicKey: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(decodeBase64(publicKey))
        return "share-rsa-v1:${digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }}"
    }

    private fun encodeBase64(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun decodeBase64(value: String): ByteArray =
        Base64.decode(value, Base64.NO_WRAP)

    /**
     * Throws when no user is active, which makes every scoped read or write fail before
     * setActiveUser.
     */
    private fun scopedPreferenceKey(key: String): String =
        preferenceKey(requireActiveUserHash(), key)

    /**
     * One Keystore alias per account hash, so each account has its own biometric key.
     */
    private fun scopedBiometricAlias(): String =
        "privacy_vault_biometric_wrap_v1_${requireActiveUserHash()}"

    private fun requireActiveUserHash(): String =
        activeUserHash ?: error("尚未设置当前登录用户")

    /**
     * Example: "user:<64 hex>:pin_salt".
     */
    private fun preferenceKey(owner: String, key: String): String =
        "user:$owner:$key"

    private fun stableUserHash(userId: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(userId.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    companion object {
        private const val InitializedKey = "initialized"
        private const val BiometricCiphertextKey = "biometric_ciphertext"
        private const val BiometricRebindRequiredKey = "biometric_rebind_required"
        private const val PreferredUnlockMethodKey = "preferred_unlock_method"
        private const val PinSaltKey = "pin_salt"
        private const val PinCiphertextKey = "pin_ciphertext"
        private const val PinNonceKey = "pin_nonce"
        private const val PinLockedUntilKey = "pin_locked_until"
        private const val ReceivingPinFailuresKey = "receiving_pin_failures"
        private const val ReceivingPinLockedUntilKey = "receiving_pin_locked_until"
        private const val PinFailuresKey = "pin_failures"
        private const val SharingPublicKeyKey = "sharing_public_key"
        private const val SharingPrivateCiphertextKey = "sharing_private_ciphertext"
        private const val SharingPrivateNonceKey = "sharing_private_nonce"
        private const val ReceivingIdentityPrefix = "receiving_identity:"
        private const val AccountRecoveryEnvelopeKey = "account_recovery_envelope_v2"
        /**
         * Names no digest, so the OAEPParameterSpec passed to init sets the digests.
         */
        private const val RsaOaepSha1Transformation = "RSA/ECB/OAEPPadding"
        private const val RsaOaepSha256Transformation = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
        /**
         * Associated data for the PIN envelope; the same value must be used to seal and open it,
         * including the legacy envelope in recoverLegacyReceivingIdentity.
         */
        private val PinAad = "vault-master-key:pin:v1".toByteArray(Charsets.UTF_8)
    }
}
