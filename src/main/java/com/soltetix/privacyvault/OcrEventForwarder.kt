/*
 * Wraps the activity's OCR event sender as a plain function value.
 */
package com.soltetix.privacyvault

import org.json.JSONObject

internal class OcrEventForwarder(private val activity: MainActivity) : (JSONObject) -> Unit {
  override fun invoke(event: JSONObject) = activity.sendOcrEvent(event)
}
