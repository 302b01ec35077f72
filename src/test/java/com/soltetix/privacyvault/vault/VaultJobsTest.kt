/*
 * Tests the vault's bridge actions as the page sends them, through a PageSession held by each test
 * instance. open makes alice active with PIN 123456, which leaves the vault unlocked. save and
 * field build the JSON for saveRecord. titles unwraps listRecords into record objects. Locking is
 * tested through lock, and unlockWithPin answers false rather than failing on a wrong PIN.
 */
package com.soltetix.privacyvault.vault

import com.soltetix.privacyvault.PageSession
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Account, PIN, records, search, field access, drafts and transfers through the page's bridge. */
@RunWith(RobolectricTestRunner::class)
class VaultJobsTest {
  /**
   * JUnit creates a new instance per test method, so each test gets its own PageSession.
   */
  private val page = PageSession()
  private val png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="

  private fun open() {
    page.ok("setActiveUser", "userId" to "alice")
    page.ok("initializeWithPin", "pin" to "123456")
  }

  /**
   * Saves an account record with the given fields and images. It returns the saved object, whose
   * id and updatedAt later steps read.
   */
  private fun save(title: String, vararg fields: JSONObject, images: JSONArray = JSONArray()) =
    page.ok("saveRecord", "input" to JSONObject().put("recordType", "account").put("title", title)
      .put("fields", JSONArray(fields.toList())).put("images", images)) as JSONObject

  private fun field(key: String, label: String, value: String) =
    JSONObject().put("key", key).put("label", label).put("value", value)

  /**
   * Returns the full record objects that listRecords gives for the query, not just titles.
   */
  private fun titles(query: String) = (page.ok("listRecords", "query" to query) as JSONArray)
    .let { list -> (0 until list.length()).map { list.getJSONObject(it) } }

  @Test
  fun accountSwitchesTheActiveOwner() {
    page.ok("setActiveUser", "userId" to "alice")
    assertEquals("alice", page.ok("activeOwner"))
    assertEquals(false, page.ok("isActiveVaultUnlocked", "userId" to "alice"))
    page.ok("initializeWithPin", "pin" to "123456")
    assertEquals(true, page.ok("isActiveVaultUnlocked", "userId" to "alice"))
    page.ok("clearActiveUser")
    // With no active user, activeOwner fails with this message.
    assertEquals("尚未设置当前登录用户", page.error("activeOwner"))
    page.ok("setActiveUser", "userId" to "alice")
    // After clearing and setting alice again, her vault reports locked.
    assertEquals(false, page.ok("isActiveVaultUnlocked", "userId" to "alice"))
  }

  @Test
  fun pinOpensLocksAndChanges() {
    open()
    assertEquals(true, page.ok("touchSession"))
    page.ok("lock")
    // lock pushes a vaultState message to the page, and its latest state is not unlocked.
    assertFalse(page.pageMessages("vaultState").last().getJSONObject("state").getBoolean("unlocked"))
    assertEquals(false, page.ok("touchSession"))
    assertEquals(false, page.ok("unlockWithPin", "pin" to "654321"))
    assertEquals(true, page.ok("unlockWithPin", "pin" to "123456"))
    // enablePin while unlocked replaces the PIN, so after lock only 654321 is tried and it opens
    // the vault.
    page.ok("enablePin", "pin" to "654321")
    page.ok("lock")
    assertEquals(true, page.ok("unlockWithPin", "pin" to "654321"))
    assertEquals("请先设置 6 位备用密码，再开启系统生物识别", page.error("initializeWithBiometric"))
    // disablePin is refused, because the PIN is the fallback for biometric unlock.
    assertEquals("密码是生物识别的备用解锁方式，不能关闭", page.error("disablePin"))
  }

  @Test
  fun recordsAreSavedMaskedReadAndDeleted() {
    open()
    val id = save("工商银行网银", field("username", "账号", "alice@example.com"), field("id_number", "身份证号", "110101199003074514"),
      images = JSONArray().put(JSONObject().put("label", "正面").put("dataUrl", png))).getString("id")
    assertEquals(listOf("工商银行网银"), titles("").map { it.getString("title") })
    val record = page.ok("getRecord", "recordId" to id, "deviceId" to "phone") as JSONObject
    // Each field appears as label：masked value on its own line. The email keeps two leading
    // characters and the domain. The ID number keeps its first 3 and last 4 digits.
    assertEquals("账号：al***@example.com\n身份证号：110***********4514", record.getString("maskedSummary"))
    assertEquals("110101199003074514", record.getJSONArray("fields").getJSONObject(1).getString("value"))
    assertEquals(png, record.getJSONArray("images").getJSONObject(0).getString("dataUrl"))
    page.ok("lock")
    // Titles stay listable while locked, but getRecord is refused.
    assertEquals("工商银行网银", titles("").single().getString("title"))
    assertEquals("小黑屋尚未解锁", page.error("getRecord", "recordId" to id, "deviceId" to "phone"))
    page.ok("unlockWithPin", "pin" to "123456")
    assertEquals(true, page.ok("deleteRecord", "recordId" to id, "deviceId" to "phone"))
    assertEquals(emptyList<JSONObject>(), titles(""))
  }

  @Test
  fun savedAliasFindsRecordAndSearchIndexIsKept() {
    open()
    val saved = save("工商银行网银", field("note", "备注", "x"))
    // The alias maps to canonical text with no record (null). Searching the alias finds the record
    // whose title contains that text.
    page.ok("addSearchAlias", "alias" to "小金库", "canonical" to "工商银行", "recordId" to null)
    assertEquals("小金库", (page.ok("listSearchAliases") as JSONArray).getJSONObject(0).getString("alias"))
    assertEquals(saved.getString("id"), titles("小金库").single().getString("id"))
    val id = saved.getString("id")
    // revision must equal the record's current updatedAt. The terms then come back through
    // getSearchRecord.
    page.ok("putSearchIndex", "id" to id, "revision" to saved.getString("updatedAt"), "encoded" to """{"terms":["网银"]}""")
    val index = (page.ok("getSearchRecord", "id" to id) as JSONObject).getJSONObject("index")
    assertEquals("网银", index.getJSONArray("terms").getString(0))
  }

  @Test
  fun fieldAccessIsLogged() {
    open()
    // The page supplies field id f1, so recordFieldAccess can name the field.
    val id = page.ok("saveRecord", "input" to JSONObject().put("recordType", "account").put("title", "邮箱")
      .put("fields", JSONArray().put(field("password", "密码", "pw").put("id", "f1")))).let { (it as JSONObject).getString("id") }
    // Logging a view of f1 must succeed. Nothing reads the log back here.
    page.ok("recordFieldAccess", "recordId" to id, "fieldId" to "f1", "fieldAction" to "view_field", "deviceId" to "phone")
  }

  @Test
  fun draftsAreWrittenReadAndCleared() {
    open()
    page.ok("writeDraft", "slot" to "record_new", "payload" to "草稿")
    assertEquals(true, page.ok("hasDraft", "slot" to "record_new"))
    assertEquals("草稿", page.ok("readDraft", "slot" to "record_new"))
    page.ok("clearDraft", "slot" to "record_new")
    assertEquals(false, page.ok("hasDraft", "slot" to "record_new"))
  }

  @Test
  fun transfersAreKeptAndOutgoingObjectsServedWhileLocked() {
    open()
    page.ok("writeTransfer", "kind" to "upload", "payload" to "{\"step\":1}")
    assertEquals("{\"step\":1}", page.ok("readTransfer", "kind" to "upload"))
    val digest = "ab".repeat(32)
    // in-<digest> stages a restore object that hasRestoreObject finds by digest. clearTransfer of
    // kind restore removes it.
    page.ok("writeTransfer", "kind" to "in-$digest", "payload" to "chunk")
    assertEquals(true, page.ok("hasRestoreObject", "digest" to digest))
    page.ok("clearTransfer", "kind" to "restore")
    assertEquals(false, page.ok("hasRestoreObject", "digest" to digest))
    val id = save("邮箱", field("note", "备注", "x")).getString("id")
    // With detachedBinary, cloudObjectRefs lists objects by digest. The only record gives the
    // first ref.
    val ref = (page.ok("exportCompactCloudBackup", "detachedBinary" to true) as JSONObject)
      .getJSONArray("cloudObjectRefs").getJSONObject(0)
    page.ok("lock")
    // An out:<digest>:<recordId> read returns the outgoing object even after lock, and its
    // objectId is the record id.
    val served = JSONObject(page.ok("readTransfer", "kind" to "out:${ref.getString("digest")}:$id") as String)
    assertEquals(id, served.getString("objectId"))
    page.ok("clearTransfer", "kind" to "upload")
    // A cleared kind reads back as JSON null.
    assertEquals(JSONObject.NULL, page.ok("readTransfer", "kind" to "upload"))
    // download is not an accepted transfer kind.
    assertEquals("同步任务类型无效", page.error("writeTransfer", "kind" to "download", "payload" to "x"))
  }
}
