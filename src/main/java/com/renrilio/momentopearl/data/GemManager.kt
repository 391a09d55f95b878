/*
 * Keeps a local ObjectBox store of public GemRecord entities and sends gem, record and sharing
 * operations to a cloud backend. Local methods run their ObjectBox work on Dispatchers.IO. Remote
 * methods build a string map with an operation name under the operation key, plus that operation's
 * arguments, and pass it to LambdaHelper. Calls that read data first build a Gson Type for
 * ResponseEnvelope of the expected item type, and calls that only act use invokeVoidLambda. The
 * object keeps no mutable state. The public linkEmail first gets user details from AuthHelper,
 * then sends them on IO, then runs its callback on Main.
 */
package com.renrilio.momentopearl.data

import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.data.model.gem.GemRecord
import com.renrilio.momentopearl.data.model.gem.LatestGemRecordInfo
import com.renrilio.momentopearl.data.model.raw.RawCloudShareRequest
import com.renrilio.momentopearl.data.model.raw.RawGem
import com.renrilio.momentopearl.data.model.raw.RawGemRecord
import com.renrilio.momentopearl.data.model.raw.RawSharedGemList
import com.renrilio.momentopearl.data.model.raw.ResponseEnvelope
import com.renrilio.momentopearl.util.helper.AuthHelper
import com.renrilio.momentopearl.util.helper.LambdaHelper
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object GemManager {
    /**
     * Key names the backend reads from each payload; renaming one changes what every operation
     * using it sends.
     */
    private const val ARG_GEM_ID = "gem_id"
    private const val ARG_GEM_NAME = "gem_name"
    private const val ARG_RECORD_ID = "record_id"
    private const val ARG_TEXT = "text"
    private const val ARG_OPERATION = "operation"
    private const val ARG_FILE = "file"

    /**
     * Loads the locally stored public gem records.
     */
    suspend fun getPublicRecords(): List<GemRecord> {
        // Returns every stored record unfiltered, or an empty list when nothing is stored.
        return withContext(Dispatchers.IO) {
            App.objectBox().boxFor(GemRecord::class.java).all
        }
    }

    /**
     * Stores the given public records locally, replacing stored records with the same id.
     */
    suspend fun addPublicRecords(records: List<GemRecord>) {
        withContext(Dispatchers.IO) {
            val box = App.objectBox().boxFor(GemRecord::class.java)
            // The remove and the put run in one transaction, so they commit together and the box
            // is never left with old records removed but new ones not yet written.
            App.objectBox().runInTx {
                val existing = box.all
                // For each stored record, this scans the incoming list for a matching id. Example:
                // stored ids 1,2,3 and incoming ids 2,4 remove record 2, then write 2 and 4, while
                // 1 and 3 stay.
                val idsToRemove = existing.filter { item -> records.any { it.id == item.id } }
                box.remove(idsToRemove)
                box.put(records)
            }
        }
    }

    /**
     * Removes a specific public record locally.
     */
    suspend fun removePublicRecord(id: Long): Boolean {
        return withContext(Dispatchers.IO) {
            // ObjectBox returns true only when a record with this id existed and was removed, and
            // false when it was absent.
            App.objectBox().boxFor(GemRecord::class.java).remove(id)
        }
    }

    /**
     * Sends the user's Cognito `email` and `sub` to the backend after registration.
     */
    private suspend fun linkEmail(email: String, sub: String): ResponseEnvelope<Any>? {
        // Private and called only by the public linkEmail below, which supplies email and sub only
        // when both are non-null.
        val payload = mapOf(
            ARG_OPERATION to "after_register",
            "email" to email,
            "sub" to sub
        )
        // invokeVoidLambda is used because no typed body is read from the response.
        return LambdaHelper.invokeVoidLambda(payload)
    }

    /**
     * Toggle a gem's lock state on the cloud.
     */
    suspend fun toggleGemLock(gem: String): ResponseEnvelope<Any>? {
        // Only the gem id is sent, with no target state, so the resulting lock state is decided by
        // the backend.
        val payload = mapOf(
            ARG_OPERATION to "lock_gem",
            ARG_GEM_ID to gem
        )
        return LambdaHelper.invokeVoidLambda(payload)
    }

    /**
     * Update a record's publicness state on the cloud.
     */
    suspend fun toggleRecordPublicness(gem: String, record: String): ResponseEnvelope<Any>? {
        // As with the lock call, no desired publicness value is sent, only the gem and record ids.
        val payload = mapOf(
            ARG_OPERATION to "make_record_public",
            ARG_GEM_ID to gem,
            ARG_RECORD_ID to record
        )
        return LambdaHelper.invokeVoidLambda(payload)
    }

    /**
     * Fetch user's main gem list.
     */
    suspend fun getGemList(): ResponseEnvelope<List<RawGem>>? {
        val payload = mapOf(ARG_OPERATION to "my_gem_list")
        // Gson needs the full generic type at runtime, so List<RawGem> is built first and then
        // wrapped as ResponseEnvelope<List<RawGem>>.
        val rawListType = TypeToken.getParameterized(List::class.java, RawGem::class.java).type
        val responseType = TypeToken.getParameterized(ResponseEnvelope::class.java, rawListType).type
        return LambdaHelper.invokeLambda(payload, responseType)
    }

    /**
     * Fetch raw gem records for an individual gem.
     */
    suspend fun getRecords(gem: String): ResponseEnvelope<List<RawGemRecord>>? {
        val payload = mapOf(
            ARG_OPERATION to "gem_public_read",
            ARG_GEM_ID to gem
        )
        val rawRecordsListType = TypeToken.getParameterized(List::class.java, RawGemRecord::class.java).type
        val responseType = TypeToken.getParameterized(ResponseEnvelope::class.java, rawRecordsListType).type
        return LambdaHelper.invokeLambda(payload, responseType)
    }

    /**
     * Extracts details from the latest record of a given gem.
     */
    suspend fun getGemLatestRecord(gem: String?): LatestGemRecordInfo? {
        // A null gem returns null without any network call, which callers can tell apart from an
        // error result.
        if (gem == null) return null
        val payload = mapOf(
            ARG_OPERATION to "gem_latest_read",
            ARG_GEM_ID to gem
        )
        val rawRecordsListType = TypeToken.getParameterized(List::class.java, RawGemRecord::class.java).type
        val responseType = TypeToken.getParameterized(ResponseEnvelope::class.java, rawRecordsListType).type
        val envelope = LambdaHelper.invokeLambda<List<RawGemRecord>>(payload, responseType)
        // A null envelope or an unsuccessful one yields an info object that carries only the
        // status message, and that message is null when the envelope itself is null.
        if (envelope == null || !envelope.isSuccess) {
            return LatestGemRecordInfo(errorMessage = envelope?.statusMessage)
        }
        // Only the first returned item is used, and a null or empty items list passes null into
        // GemRecord.from.
        val record = GemRecord.from(envelope.items?.firstOrNull())
        return LatestGemRecordInfo(record)
    }

    /**
     * Write text to be saved as a record.
     */
    suspend fun writeGemText(gem: String, text: String, title: String?): ResponseEnvelope<Any>? {
        // When title is null or empty the text doubles as the title. For example, title "" with
        // text "hello" sends title_text "hello".
        val payload = mapOf(
            ARG_OPERATION to "gem_write_text_record",
            ARG_GEM_ID to gem,
            ARG_TEXT to text,
            "title_text" to if (title.isNullOrEmpty()) text else title
        )
        return LambdaHelper.invokeVoidLambda(payload)
    }

    /**
     * Write a PDF file to be saved as a record.
     */
    suspend fun writeGemPdf(gem: String, text: String, fileName: String): ResponseEnvelope<Any>? {
        // The payload holds only the file name and text, not the file contents.
        val payload = mapOf(
            ARG_OPERATION to "gem_write_pdf_record",
            ARG_GEM_ID to gem,
            ARG_TEXT to text,
            ARG_FILE to fileName
        )
        return LambdaHelper.invokeVoidLambda(payload)
    }

    /**
     * Write an online link to be saved as a record.
     */
    suspend fun writeGemLink(gem: String, text: String): ResponseEnvelope<Any>? {
        val payload = mapOf(
            ARG_OPERATION to "gem_write_link_record",
            ARG_GEM_ID to gem,
            ARG_TEXT to text
        )
        return LambdaHelper.invokeVoidLambda(payload)
    }

    /**
     * Write a photo file to be saved as a record.
     */
    suspend fun writeGemPhoto(gem: String, text: String, fileName: String): ResponseEnvelope<Any>? {
        // Photo, video and sound writes build the same payload shape and differ only in the
        // operation name.
        val payload = mapOf(
            ARG_OPERATION to "gem_write_image_record",
            ARG_GEM_ID to gem,
            ARG_TEXT to text,
            ARG_FILE to fileName
        )
        return LambdaHelper.invokeVoidLambda(payload)
    }

    /**
     * Write a video file to be saved as a record.
     */
    suspend fun writeGemVideo(gem: String, text: String, fileName: String): ResponseEnvelope<Any>? {
        val payload = mapOf(
            ARG_OPERATION to "gem_write_video_record",
            ARG_GEM_ID to gem,
            ARG_TEXT to text,
            ARG_FILE to fileName
        )
        return LambdaHelper.invokeVoidLambda(payload)
    }

    /**
     * Write a sound file to be saved as a record.
     */
    suspend fun writeGemSound(gem: String, text: String, fileName: String): ResponseEnvelope<Any>? {
        val payload = mapOf(
            ARG_OPERATION to "gem_write_sound_record",
            ARG_GEM_ID to gem,
            ARG_TEXT to text,
            ARG_FILE to fileName
        )
        return LambdaHelper.invokeVoidLambda(payload)
    }

    /**
     * Delete an entire gem.
     */
    suspend fun deleteGem(gem: String): ResponseEnvelope<Any>? {
        val payload = mapOf(
            ARG_OPERATION to "delete_gem",
            ARG_GEM_ID to gem
        )
        return LambdaHelper.invokeVoidLambda(payload)
    }

    /**
     * Delete an individual gem record.
     */
    suspend fun deleteRecord(gem: String, record: String): ResponseEnvelope<Any>? {
        val payload = mapOf(
            ARG_OPERATION to "delete_record",
            ARG_GEM_ID to gem,
            ARG_RECORD_ID to record
        )
        return LambdaHelper.invokeVoidLambda(payload)
    }

    /**
     * Send a gem name change request to the cloud.
     */
    suspend fun renameGem(gem: String, newName: String): ResponseEnvelope<Any>? {
        val payload = mapOf(
            ARG_OPERATION to "rename_my_gem",
            ARG_GEM_ID to gem,
            ARG_GEM_NAME to newName
        )
        return LambdaHelper.invokeVoidLambda(payload)
    }

    /**
     * Send a record name change request to the cloud.
     */
    suspend fun renameRecord(gem: String, record: String, newName: String): ResponseEnvelope<Any>? {
        val payload = mapOf(
            ARG_OPERATION to "rename_my_record",
            ARG_GEM_ID to gem,
            ARG_RECORD_ID to record,
            "new_record_name" to newName
        )
        return LambdaHelper.invokeVoidLambda(payload)
    }

    /**
     * Move a record from one index to another in the cloud.
     */
    suspend fun swapRecords(gem: String, from: Int, to: Int): ResponseEnvelope<Any>? {
        // All payload values are strings, so the indexes are sent as decimal text. For example,
        // from=2 and to=0 send "2" and "0".
        val payload = mapOf(
            ARG_OPERATION to "move_my_record",
            ARG_GEM_ID to gem,
            "record_source_index" to from.toString(),
            "record_destination_index" to to.toString()
        )
        return LambdaHelper.invokeVoidLambda(payload)
    }

    /**
     * Copy one gem into another gem.
     */
    suspend fun copyGem(from: String, to: String): ResponseEnvelope<Any>? {
        // The source gem goes under the usual gem id key and the destination under second_gem_id.
        val payload = mapOf(
            ARG_OPERATION to "copy_my_gem",
            ARG_GEM_ID to from,
            "second_gem_id" to to
        )
        return LambdaHelper.invokeVoidLambda(payload)
    }

    /**
     * Fetches list of currently shared gems and users.
     */
    suspend fun cloudShareGetList(): ResponseEnvelope<RawSharedGemList>? {
        val payload = mapOf(ARG_OPERATION to "get_list_of_shared_gems")
        // RawSharedGemList is not generic, so the anonymous TypeToken captures it directly before
        // it is wrapped in ResponseEnvelope.
        val rawType = object : TypeToken<RawSharedGemList>() {}.type
        val responseType = TypeToken.getParameterized(ResponseEnvelope::class.java, rawType).type
        return LambdaHelper.invokeLambda(payload, responseType)
    }

    /**
     * Gets currently pending cloud sharing requests from other users.
     */
    suspend fun cloudShareQueryPending(): ResponseEnvelope<List<RawCloudShareRequest>>? {
        val payload = mapOf(ARG_OPERATION to "get_pending_sharing_requests")
        val rawListType = TypeToken.getParameterized(List::class.java, RawCloudShareRequest::class.java).type
        val responseType = TypeToken.getParameterized(ResponseEnvelope::class.java, rawListType).type
        return LambdaHelper.invokeLambda(payload, responseType)
    }

    /**
     * Accept a specific pending request.
     */
    suspend fun cloudShareAcceptRequest(id: String): ResponseEnvelope<List<RawCloudShareRequest>>? {
        // The response is parsed with the same list type as the pending-request query.
        val payload = mapOf(
            ARG_OPERATION to "accept_sharing_request",
            "sharing_request_id" to id
        )
        val rawListType = TypeToken.getParameterized(List::class.java, RawCloudShareRequest::class.java).type
        val responseType = TypeToken.getParameterized(ResponseEnvelope::class.java, rawListType).type
        return LambdaHelper.invokeLambda(payload, responseType)
    }

    /**
     * Deny a specific pending request.
     */
    suspend fun cloudShareDenyRequest(id: String): ResponseEnvelope<List<RawCloudShareRequest>>? {
        val payload = mapOf(
            ARG_OPERATION to "deny_sharing_request",
            "sharing_request_id" to id
        )
        val rawListType = TypeToken.getParameterized(List::class.java, RawCloudShareRequest::class.java).type
        val responseType = TypeToken.getParameterized(ResponseEnvelope::class.java, rawListType).type
        return LambdaHelper.invokeLambda(payload, responseType)
    }

    /**
     * Submit a cloud share request for a specific gem to another user email.
     */
    suspend fun cloudShareRequest(gem: String, email: String): ResponseEnvelope<Any>? {
        val payload = mapOf(
            ARG_OPERATION to "start_sharing_gem_with_user",
            ARG_GEM_ID to gem,
            "other_user_email" to email
        )
        return LambdaHelper.invokeVoidLambda(payload)
    }

    /**
     * Stop a currently shared gem link.
     */
    suspend fun cloudShareStop(id: String): ResponseEnvelope<Any>? {
        val payload = mapOf(
            ARG_OPERATION to "stop_sharing",
            "sharing_request_id" to id
        )
        return LambdaHelper.invokeVoidLambda(payload)
    }

    /**
     * Switch cloud share notification settings for an ongoing sharing link.
     */
    suspend fun cloudShareSetNotifications(id: String, enable: Boolean): ResponseEnvelope<Any>? {
        // The boolean is sent as the text "true" or "false", matching the all-string payload.
        val payload = mapOf(
            ARG_OPERATION to "turn_sharing_notifications",
            "sharing_request_id" to id,
            "sharing_notification_sound_on_or_off" to if (enable) "true" else "false"
        )
        return LambdaHelper.invokeVoidLambda(payload)
    }

    /**
     * Non-suspending entry point for callers outside a coroutine. It returns whatever
     * AuthHelper.getUserDetails returns and reports completion only through completeProc.
     */
    fun linkEmail(completeProc: () -> Unit): Job? {
        return AuthHelper.getUserDetails { userDetails ->
            val email = userDetails?.attributes?.attributes?.get("email")
            val sub = userDetails?.attributes?.attributes?.get("sub")

            // The coroutine runs in GlobalScope on Main, so it is not cancelled with any caller's
            // lifecycle.
            GlobalScope.launch(Dispatchers.Main) {
                // The backend call runs on IO, and the coroutine resumes on Main only after that
                // call returns.
                withContext(Dispatchers.IO) {
                    // When either attribute is missing, the backend is not called, but
                    // completeProc still runs.
                    if (email != null && sub != null) {
                        // The response is discarded, so completeProc runs whether or not the link
                        // succeeded.
                        linkEmail(email, sub)
                    }
                }
                completeProc()
            }
        }
    }
}
