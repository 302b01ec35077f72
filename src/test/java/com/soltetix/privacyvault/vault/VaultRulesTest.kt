/*
 * Tests the vault's lower layers directly. VaultKeyManager runs on the keystore installed by
 * AndroidKeyStoreStandIn.install. VaultDatabase runs on those keys. VaultCrypto, VaultSlotPurpose
 * and VaultMasker are called as plain helpers. open sets the database's active user and then
 * initialises that user's PIN on the shared key manager, so switching user means calling open
 * again. fails compares the exact message of whatever exception the call throws. The database is
 * closed after each test.
 */
package com.soltetix.privacyvault.vault

import android.util.Base64
import com.soltetix.privacyvault.host.AndroidKeyStoreStandIn
import javax.crypto.AEADBadTagException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the vault jobs rest on, on the real classes. */
@RunWith(RobolectricTestRunner::class)
class VaultRulesTest {
  /**
   * let makes install run before VaultKeyManager is built. install's return value is discarded.
   */
  private val keys = AndroidKeyStoreStandIn.install().let { VaultKeyManager(RuntimeEnvironment.getApplication()) }
  private val db = VaultDatabase(RuntimeEnvironment.getApplication(), keys)

  @After
  fun close() = db.close()

  private fun open(user: String, pin: String = "123456") {
    db.setActiveUser(user)
    keys.initializeWithPin(pin.toCharArray())
  }

  private fun save(title: String, fieldId: String, id: String? = null) = db.saveRecord(
    JSONObject().put("id", id).put("recordType", "account").put("title", title).put("fields",
      JSONArray().put(JSONObject().put("id", fieldId).put("key", "note").put("label", "备注").put("value", "x")))
  )

  private fun titles(query: String) = db.listRecords(query).let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("title") } }

  private fun fails(message: String, call: () -> Any?) =
    assertEquals(message, assertThrows(Exception::class.java) { call() }.message)

  @Test
  fun pinMustBeSixDigitsAndFiveFailuresLockIt() {
    db.setActiveUser("alice")
    // A PIN with a non-digit is refused, and the valid six-digit PIN is then accepted.
    fails("密码必须是 6 位数字") { keys.initializeWithPin("12a456".toCharArray()) }
    keys.initializeWithPin("123456".toCharArray())
    keys.lock()
    // Five wrong PINs each return false. The next call throws even with the right PIN, names a
    // wait of 20 to 30 seconds, and leaves the vault locked.
    repeat(5) { assertFalse(keys.unlockWithPin("000000".toCharArray())) }
    val error = assertThrows(IllegalStateException::class.java) { keys.unlockWithPin("123456".toCharArray()) }
    assertTrue(error.message, error.message!!.matches(Regex("密码尝试次数过多，请在 (2\\d|30) 秒后重试")))
    assertFalse(keys.isUnlocked)
  }

  @Test
  fun decryptFailsWithWrongKeyOrContext() {
    val key = VaultCrypto.randomKey()
    val box = VaultCrypto.encrypt(key, ByteArray(32) { 7 }, "a".toByteArray())
    // The nonce is 12 bytes. The ciphertext is 48 bytes: 32 plaintext bytes plus a 16-byte
    // authentication tag.
    assertEquals(12, Base64.decode(box.nonce, Base64.NO_WRAP).size)
    assertEquals(48, Base64.decode(box.ciphertext, Base64.NO_WRAP).size)
    assertArrayEquals(ByteArray(32) { 7 }, VaultCrypto.decrypt(key, box, "a".toByteArray()))
    // Both a different key and different associated data fail the tag check.
    assertThrows(AEADBadTagException::class.java) { VaultCrypto.decrypt(VaultCrypto.randomKey(), box, "a".toByteArray()) }
    assertThrows(AEADBadTagException::class.java) { VaultCrypto.decrypt(key, box, "b".toByteArray()) }
  }

  @Test
  fun slotNamesSplitBetweenDraftsAndBackupCacheAndDraftsStayLocked() {
    // cloud_ followed by 64 hex characters.
    val cloud = "cloud_" + "0f".repeat(32)
    assertTrue(VaultSlotPurpose.DRAFT.accepts("record_new"))
    assertFalse(VaultSlotPurpose.DRAFT.accepts("backup_ref_index"))
    assertFalse(VaultSlotPurpose.DRAFT.accepts(cloud))
    assertTrue(VaultSlotPurpose.BACKUP_CACHE.accepts(cloud))
    assertTrue(VaultSlotPurpose.BACKUP_CACHE.accepts("backup_ref_index"))
    assertFalse(VaultSlotPurpose.BACKUP_CACHE.accepts("record_new"))
    // A name containing ../ and a 161-character name are both refused for drafts.
    assertFalse(VaultSlotPurpose.DRAFT.accepts("../record"))
    assertFalse(VaultSlotPurpose.DRAFT.accepts("a".repeat(161)))
    open("alice")
    db.writeDraft("record_new", "草稿")
    keys.lock()
    // A draft written while open cannot be read after lock.
    fails("请先验证后查看资料") { db.readDraft("record_new") }
  }

  @Test
  fun maskerPicksRuleByHintThenSensitivityOrDigits() {
    // A blank value masks to the empty string, even at high sensitivity.
    assertEquals("", VaultMasker.mask("note", "", " ", "high"))
    // Key account_pin masks the four-digit value to eight asterisks.
    assertEquals("********", VaultMasker.mask("account_pin", "账号", "1234", "low"))
    assertEquals("al***@example.com", VaultMasker.mask("email", "邮箱", "alice@example.com", "low"))
    // With no local part, @foo.com keeps @f and om. The three-character bob becomes four
    // asterisks.
    assertEquals("@f***om", VaultMasker.mask("username", "", "@foo.com", "low"))
    assertEquals("****", VaultMasker.mask("username", "", "bob", "low"))
    // The 身份证号 label keeps 3 leading and 4 trailing digits.
    assertEquals("110***********4514", VaultMasker.mask("id", "身份证号", "110101199003074514", "low"))
    // An all-digit value of seven characters keeps 1 leading and 2 trailing digits.
    assertEquals("1****67", VaultMasker.mask("code", "", "1234567", "low"))
    // At high sensitivity, ten characters keep 1 leading and 4 trailing with five asterisks
    // between.
    assertEquals("a*****ghij", VaultMasker.mask("note", "", "abcdefghij", "high"))
    assertEquals("Beijing", VaultMasker.mask("note", "", "Beijing", "low"))
    assertEquals("ab***ij", VaultMasker.mask("note", "", "abcdefghij", "low"))
  }

  @Test
  fun aliasesWidenSearchOnlyWhileOpen() {
    open("alice")
    save("中国工商银行储蓄卡", "f1")
    db.addSearchAlias("小金库", "储蓄卡", null)
    // ICBC matches the title, though no alias for it was added here.
    assertEquals(listOf("中国工商银行储蓄卡"), titles("ICBC"))
    assertEquals(listOf("中国工商银行储蓄卡"), titles("小金库"))
    // A fragment of a saved alias matches nothing.
    assertEquals(emptyList<String>(), titles("金库"))
    keys.lock()
    // After lock, ICBC no longer matches, but a plain substring of the title still does.
    assertEquals(emptyList<String>(), titles("ICBC"))
    assertEquals(listOf("中国工商银行储蓄卡"), titles("工商银行"))
  }

  @Test
  fun searchIndexOfAnOlderRevisionIsRefusedAndIgnored() {
    open("alice")
    val saved = save("邮箱", "f1")
    val id = saved.getString("id")
    // A revision other than the record's current updatedAt is refused.
    fails("资料已变化，请重建索引") { db.putSearchIndex(id, "2000-01-01T00:00:00Z", "{}") }
    db.putSearchIndex(id, saved.getString("updatedAt"), """{"terms":[]}""")
    save("新邮箱", "f1", id)
    // Once the record is saved again, the older index is not used and the new title comes back.
    assertEquals("新邮箱", db.getSearchRecord(id).getJSONObject("record").getString("title"))
  }

  @Test
  fun fieldAccessTakesOnlyViewOrCopyOfAnOwnField() {
    open("alice")
    val first = save("邮箱", "fa").getString("id")
    save("网银", "fb")
    // copy_field is accepted, while another action such as delete_field is refused.
    db.recordFieldAccess(first, "fa", "copy_field", "phone")
    fails("访问动作无效") { db.recordFieldAccess(first, "fa", "delete_field", "phone") }
    // fb belongs to the other record, so it does not exist on first.
    fails("字段不存在") { db.recordFieldAccess(first, "fb", "view_field", "phone") }
    keys.lock()
    fails("小黑屋尚未解锁") { db.recordFieldAccess(first, "fa", "view_field", "phone") }
  }

  @Test
  fun secondUserSeesNoneOfTheFirstUsersData() {
    open("alice")
    val id = save("邮箱", "fa").getString("id")
    db.addSearchAlias("小金库", "邮箱", null)
    db.writeDraft("note", "a")
    db.writeTransfer("family", "{}")
    // Switching to bob hides every item of alice's: records, aliases, drafts and transfers.
    open("bob", "654321")
    assertEquals(emptyList<String>(), titles(""))
    fails("资料不存在") { db.getRecord(id, "phone") }
    fails("资料不存在") { db.addSearchAlias("x", "y", id) }
    assertEquals(0, db.listSearchAliases().length())
    assertFalse(db.hasDraft("note"))
    assertNull(db.readTransfer("family"))
    // Saving with alice's record id as bob is refused, and nothing is overwritten.
    fails("资料标识已属于其他账号，未覆盖任何资料") { save("覆盖", "fb", id) }
    db.setActiveUser("alice")
    // Setting alice active again lists her record.
    assertEquals(listOf("邮箱"), titles(""))
  }
}
