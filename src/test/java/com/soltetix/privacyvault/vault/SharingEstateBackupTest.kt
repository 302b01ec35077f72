/*
 * Tests sharing, estate transfer, cloud backup and account recovery through one PageSession, with
 * users bob and alice on one device. Data made as one user is read as the other by switching the
 * active user. Packages come from exportRecordForRecipient with bob's exported public key, and bob
 * opens them with decryptReceivedRecord. The host's reinstall line starts from an empty install.
 * Recovery then uses either a PIN envelope or an RSA-OAEP envelope that the test opens with its
 * own private key.
 */
package com.soltetix.privacyvault.vault

import com.soltetix.privacyvault.PageSession
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.MGF1ParameterSpec
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sharing, estate, cloud backup and recovery through the page's bridge, with two users on one device and a fresh install. */
@RunWith(RobolectricTestRunner::class)
class SharingEstateBackupTest {
  private val bob = "bob"
  private val alice = "alice"

  /**
   * Creates a vault for the user by setting the user active, then initialising the PIN. The vault
   * stays unlocked for the calls that follow.
   */
  private fun PageSession.newUser(userId: String, pin: String) {
    ok("setActiveUser", "userId" to userId)
    ok("initializeWithPin", "pin" to pin)
  }

  /**
   * Returns to an existing user. unlockWithPin must answer true, so a wrong PIN fails the test
   * here.
   */
  private fun PageSession.switchTo(userId: String, pin: String) {
    ok("setActiveUser", "userId" to userId)
    assertEquals(true, ok("unlockWithPin", "pin" to pin))
  }

  /**
   * Saves an account record with one account field and returns its id. Passing id updates that
   * record in place. estate feeds allowEstateTransfer.
   */
  private fun PageSession.save(title: String, value: String, estate: Boolean = true, id: String? = null) =
    (ok("saveRecord", "input" to JSONObject().put("recordType", "account").put("title", title).put("id", id)
      .put("allowEstateTransfer", estate)
      .put("fields", JSONArray().put(JSONObject().put("key", "account").put("label", "账号").put("value", value)))) as JSONObject)
      .getString("id")

  private fun PageSession.obj(action: String, vararg args: Pair<String, Any?>) = ok(action, *args) as JSONObject

  /**
   * Titles for the empty query, sorted so the assertions do not depend on listing order.
   */
  private fun PageSession.titles() = (ok("listRecords", "query" to "") as JSONArray).let { list ->
    (0 until list.length()).map { list.getJSONObject(it).getString("title") }.sorted()
  }

  /**
   * Exports the record for bob under bobKey. The returned package is what bob opens after
   * switching.
   */
  private fun PageSession.shareWithBob(recordId: String, bobKey: String) =
    obj("exportRecordForRecipient", "recordId" to recordId, "recipientUserId" to bob, "recipientPublicKey" to bobKey)

  @Test
  fun sharingGivesTheRecipientAReadOnlyRecordAndRefusesOneself() {
    val page = PageSession()
    page.newUser(bob, "222222")
    // bob's public key is exported while bob is active, before alice exists.
    val bobKey = page.obj("exportSharingIdentity").getString("publicKey")
    page.newUser(alice, "123456")
    val mail = page.save("邮箱", "alice@example.com")
    val pkg = page.shareWithBob(mail, bobKey)
    // Sharing to alice fails while alice is active, even with a valid key.
    assertEquals("资料接收账号无效", page.error("exportRecordForRecipient", "recordId" to mail, "recipientUserId" to alice, "recipientPublicKey" to bobKey))

    page.switchTo(bob, "222222")
    // A full open yields a read-only copy. It names alice as the sharing owner and holds the
    // decrypted field value.
    val record = page.obj("decryptReceivedRecord", "input" to pkg, "previewOnly" to false)
    assertEquals(true, record.getBoolean("readOnly"))
    assertEquals(alice, record.getString("sharedOwnerUserId"))
    assertEquals("alice@example.com", record.getJSONArray("fields").getJSONObject(0).getString("value"))
    // Preview keeps the title but returns no fields, readOnly or originalText.
    val preview = page.obj("decryptReceivedRecord", "input" to pkg, "previewOnly" to true)
    assertEquals("邮箱", preview.getString("title"))
    assertEquals(0, preview.getJSONArray("fields").length())
    assertTrue(!preview.has("readOnly") && !preview.has("originalText"))
    page.ok("forgetReceivedRecord", "recipient" to bob, "input" to pkg)
  }

  @Test
  fun estateIndexesPackagesProofsAndBackupReferences() {
    val page = PageSession()
    page.newUser(bob, "222222")
    val bobKey = page.obj("exportSharingIdentity").getString("publicKey")
    page.newUser(alice, "123456")
    val mail = page.save("邮箱", "alice@example.com")
    val card = page.save("工资卡", "6222020202020202020")
    page.save("私人笔记", "只给自己看", estate = false)
    val mailPkg = page.shareWithBob(mail, bobKey)
    val cardPkg = page.shareWithBob(card, bobKey)
    val compact = page.obj("exportCompactCloudBackup")
    // Estate bundles for bob are built from the compact backup with an empty exclusion list.
    val references = page.obj(
      "exportEstateBackupReferences", "input" to compact, "recipient" to bob, "publicKey" to bobKey,
      "excluded" to JSONArray(), "encodedMaster" to ""
    )

    page.switchTo(bob, "222222")
    // The field value is searchable even with includeEstateObjectTitle false.
    val indexed = page.obj("indexReceivedEstateRecord", "pkg" to mailPkg, "includeEstateObjectTitle" to false)
    assertTrue(indexed.getString("searchText").contains("alice@example.com"))
    val found = page.obj("readEstateSearchIndex", "sender" to alice, "references" to JSONArray().put(JSONArray().put(mail).put(indexed.getString("cacheId"))))
    assertEquals("邮箱", found.getJSONArray("records").getJSONObject(0).getString("title"))
    // Four entries go in: the mail package, a bare string, a copy of the card package relabelled
    // to owner mallory, and the real card package. Only mail and card come back, in input order.
    val batch = page.ok("prepareEstateDirectoryBatch", "packages" to JSONArray().put(mailPkg).put("坏条目").put(JSONObject(cardPkg.toString()).put("ownerUserId", "mallory")).put(cardPkg)) as JSONArray
    assertEquals(listOf("邮箱", "工资卡"), (0 until batch.length()).map { batch.getJSONObject(it).getString("title") })

    // A fresh RSA public key in base64 X.509 form serves as the reviewer key.
    val reviewer = rsa(2048).public.encoded.let(Base64.getEncoder()::encodeToString)
    // Builds the encryptEstateProof arguments, with only the base64 file varying between calls.
    fun proof(file: String) = arrayOf("proofId" to "proof-1", "targetOwnerUserId" to alice, "encodedFile" to file,
      "mimeType" to "image/jpeg", "reviewerPublicKey" to reviewer, "reviewerKeyId" to "reviewer-1")
    assertEquals("estate-proof-v1", page.obj("encryptEstateProof", *proof("cHJvb2Y=")).getJSONObject("object").getJSONObject("metadata").getString("format"))
    // An empty file is refused with the same message as a file over 5MB.
    assertEquals("证明材料不能为空且不能超过5MB", page.error("encryptEstateProof", *proof("")))

    // The bundles carry keys for the compact backup's objects only, and bob can open them.
    val objects = compact.getJSONArray("cloudObjects").let { list -> (0 until list.length()).associate { list.getJSONObject(it).getString("digest") to list.getJSONObject(it).getJSONObject("object") } }
    val bundles = references.getJSONArray("bundles")
    val opened = (0 until bundles.length()).map { index ->
      val bundle = bundles.getJSONObject(index)
      // Rebuilds a shared-record package from the bundle's key envelope and matching object. bob,
      // still active, opens it in preview.
      val pkg = JSONObject().put("ownerUserId", alice).put("keyEnvelope", bundle.getJSONObject("keyEnvelope"))
        .put("object", objects.getValue(bundle.getJSONObject("object").getString("objectDigest")))
      page.obj("decryptReceivedRecord", "input" to pkg, "previewOnly" to true).getString("title")
    }
    // Sorted because bundle order is not fixed.
    assertEquals(listOf("工资卡", "邮箱"), opened.sorted())
  }

  @Test
  fun compactBackupComesBackOnAFreshInstallAndAConflictKeepsBothCopies() {
    val page = PageSession()
    page.newUser(alice, "123456")
    val mail = page.save("邮箱", "alice@example.com")
    page.save("工资卡", "6222020202020202020")
    val compact = page.obj("exportCompactCloudBackup")
    val pinEnvelope = page.obj("exportPinRecoveryEnvelope")
    page.save("邮箱", "changed@example.com", id = mail)
    val later = page.obj("exportCloudBackup")

    page.host("""{"host": "reinstall"}""")
    page.ok("setActiveUser", "userId" to alice)
    page.ok("importPinRecoveryEnvelope", "input" to pinEnvelope)
    assertEquals(true, page.ok("unlockWithPin", "pin" to "123456"))
    // Both records from the compact backup are restored into the empty vault.
    assertEquals(2, page.obj("importCloudBackup", "input" to compact).getInt("restored"))
    assertEquals(listOf("工资卡", "邮箱"), page.titles())

    // The local edit now conflicts with the mail copy held in later.
    page.save("邮箱", "changed-here@example.com", id = mail)
    assertEquals(1, page.obj("importCloudBackup", "input" to later).getInt("restored"))
    assertEquals(listOf("工资卡", "邮箱", "邮箱（云端版本）"), page.titles())
    assertEquals("changed-here@example.com", page.obj("getRecord", "recordId" to mail, "deviceId" to "phone").getJSONArray("fields").getJSONObject(0).getString("value"))
  }

  @Test
  fun accountRecoveryRestoresRecordsAndIdentitiesIntoANewVault() {
    val page = PageSession()
    page.newUser(alice, "123456")
    page.save("邮箱", "alice@example.com")
    val identity = page.obj("exportSharingIdentity")
    val keyId = identity.getString("keyId")
    val detached = page.obj("exportCompactCloudBackup", "detachedBinary" to true)
    val legacy = JSONObject(identity.toString()).put("recoveryEnvelope", page.obj("exportPinRecoveryEnvelope"))
    val recoveryKey = rsa(3072)
    // Describes a recovery public key: version 2, RSA-OAEP-256, a random keyId and the base64
    // X.509 key.
    fun protection(pair: KeyPair) = JSONObject().put("version", 2).put("algorithm", "RSA-OAEP-256")
      .put("keyId", UUID.randomUUID().toString()).put("publicKey", Base64.getEncoder().encodeToString(pair.public.encoded))
    assertEquals("恢复公钥长度无效", page.error("exportAccountRecoveryEnvelope", "protection" to protection(rsa(2048)), "userId" to alice))
    val protection = protection(recoveryKey)
    val envelope = page.obj("exportAccountRecoveryEnvelope", "protection" to protection, "userId" to alice)
    val registered = page.obj("exportRegisteredSharingIdentity", "owner" to alice, "keyId" to keyId, "protection" to protection)

    // The recovery key's holder opens the envelope; the new install has a vault of its own.
    val master = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").run {
      // The OAEP label binds the user, the protection keyId and the envelope nonce. It must match
      // exactly, because OAEP decryption with any other label fails. The decrypted bytes, in
      // base64, become master.
      val label = "vault-account-recovery-v2:$alice:${protection.getString("keyId")}:${envelope.getString("envelopeNonce")}"
      init(Cipher.DECRYPT_MODE, recoveryKey.private, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified(label.toByteArray())))
      Base64.getEncoder().encodeToString(doFinal(Base64.getDecoder().decode(envelope.getString("envelopeCiphertext"))))
    }
    page.host("""{"host": "reinstall"}""")
    page.ok("setActiveUser", "userId" to alice)
    // No PIN envelope is imported here. master alone gives access to the old data.
    page.ok("continueWithoutDeviceLock")
    val objects = detached.getJSONArray("cloudObjects")
    for (index in 0 until objects.length()) {
      page.ok("writeTransfer", "kind" to "in-" + objects.getJSONObject(index).getString("digest"), "payload" to objects.getJSONObject(index).getJSONObject("object").toString())
    }
    val restore = arrayOf("input" to detached, "accountMasterKey" to master, "backupRevision" to "rev-1")
    // The same input and revision are imported twice. The first call restores one record and the
    // second reports duplicate.
    assertEquals(1, page.obj("importCloudBackup", *restore).getInt("restored"))
    assertEquals(true, page.obj("importCloudBackup", *restore).getBoolean("duplicate"))
    assertEquals(listOf("邮箱"), page.titles())
    // The receiving identity is installed from the backup snapshot with master.
    // hasReceivingIdentity then finds it by keyId.
    assertEquals(true, page.ok("installReceivingIdentity", "owner" to alice, "input" to detached, "master" to master, "keyId" to keyId, "fromCloudSnapshot" to true))
    assertEquals(true, page.ok("hasReceivingIdentity", "keyId" to keyId))
    val identityRestore = arrayOf("identity" to registered, "sourceMaster" to master, "revision" to "rev-2")
    // Nothing is restored here, and repeating the same revision reports duplicate.
    assertEquals(0, page.obj("importAccountIdentity", *identityRestore).getInt("restored"))
    assertEquals(true, page.obj("importAccountIdentity", *identityRestore).getBoolean("duplicate"))

    // The old PIN opens a legacy identity; five wrong ones lock even the right one out for a while.
    page.ok("recoverLegacyReceivingIdentity", "owner" to alice, "identity" to legacy, "pin" to "123456")
    repeat(5) {
      assertEquals("原资料密码错误或密钥不可用", page.error("recoverLegacyReceivingIdentity", "owner" to alice, "identity" to legacy, "pin" to "000000"))
    }
    // After five wrong PINs even the right one is refused with the too-many-attempts message.
    assertEquals("密码尝试次数过多，请稍后重试", page.error("recoverLegacyReceivingIdentity", "owner" to alice, "identity" to legacy, "pin" to "123456"))
  }

  /**
   * RSA key pair of the given size, used for the reviewer and recovery keys.
   */
  private fun rsa(bits: Int): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(bits) }.generateKeyPair()
}
