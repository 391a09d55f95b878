/*
 * Turns the intents that reach the main screen into pending work, and turns record-creation
 * screens into tag writes. onAttach reads shares, tag IDs, confirmation and reset codes and push
 * extras into the m* fields, then wakeupUserSession; its callback sets authorized and drains those
 * fields in a fixed order through the proceedWith* methods. Each record flow runs the same way: a
 * make* method opens an input screen, its result becomes a WritingState, and then either a tag ID
 * from that result or an NFC scan decides which gem writeRecord writes to. signinResultProc chains
 * the login, signup, confirmation and password screens, with saved creds in Config passing the
 * login between them.
 */
package com.renrilio.momentopearl.app.controller

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.annotation.StringRes
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.data.GemManager
import com.renrilio.momentopearl.data.model.RecordType
import com.renrilio.momentopearl.data.model.raw.RawCloudShareRequest
import com.renrilio.momentopearl.data.model.raw.ResponseEnvelope
import com.renrilio.momentopearl.ui.AccountActivity
import com.renrilio.momentopearl.ui.ConfirmAccountActivity
import com.renrilio.momentopearl.ui.ForgotPasswordActivity
import com.renrilio.momentopearl.ui.LoginActivity
import com.renrilio.momentopearl.ui.QueryTextActivity
import com.renrilio.momentopearl.ui.QueryTextSharedGemAwareActivity
import com.renrilio.momentopearl.ui.SignupActivity
import com.renrilio.momentopearl.ui.add.AddAudioSourceActivity
import com.renrilio.momentopearl.ui.add.AddPdfActivity
import com.renrilio.momentopearl.ui.add.AddRecordingActivity
import com.renrilio.momentopearl.ui.add.AddRecordingFromShareActivity
import com.renrilio.momentopearl.ui.add.AddTextSourceActivity
import com.renrilio.momentopearl.ui.add.ExtractImageActivity
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.ui.nfc.NfcWriteActivity
import com.renrilio.momentopearl.util.AnswerButton
import com.renrilio.momentopearl.util.Config
import com.renrilio.momentopearl.util.ConfirmDialog
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.get
import com.renrilio.momentopearl.util.helper.AuthHelper
import com.renrilio.momentopearl.util.helper.getPrepop
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pusher.pushnotifications.PushNotifications
import java.io.File
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlin.jvm.internal.Ref
import com.renrilio.momentopearl.app.controller.writeText as writeTextOperation
import com.renrilio.momentopearl.app.controller.writePdf as writePdfOperation
import com.renrilio.momentopearl.app.controller.writeUrl as writeUrlOperation
import com.renrilio.momentopearl.app.controller.writePhoto as writePhotoOperation
import com.renrilio.momentopearl.app.controller.writeVideo as writeVideoOperation
import com.renrilio.momentopearl.app.controller.writeSound as writeSoundOperation
import com.renrilio.momentopearl.app.controller.readGem as readGemOperation

/**
 * Holds the controller state for a single attached view. The authorized flag and the pending
 * fields outlive each screen result, so callbacks arriving later still see them.
 */
class MainController: BaseController<MainController.IView>() {
    /**
     * isInProgress lets the detect* methods hold back while a dialog is showing. The controller's
     * own isInProgress treats a missing view as busy.
     */
    interface IView: BaseController.IView {
        fun showProgress(@StringRes messageRes: Int)
        fun hideProgress()
        fun isInProgress(): Boolean
    }

    private val TAG = "MainController"

    /**
     * Holds one record from the moment its input screen returns until the write to a gem starts.
     * type is a var because makeMedia may replace it with the type the result screen reports.
     */
    internal inner class WritingState(var type: RecordType) {
        var text: String? = null
        var info: String? = null  // title or path to recorded media file
        /**
         * Set to true only on the NFC-scan path. It reaches WriteRecordCallback together with the
         * rest of this state.
         */
        var showTagConfirmation: Boolean = false

        /**
         * Called when the NFC scan is cancelled. For the four file-backed types, info holds a
         * recorded file path, and that file is deleted. For TEXT and URL, info is a title, so
         * there is nothing to remove.
         */
        fun clear() {
            when (type) {
                RecordType.SOUND,
                RecordType.IMAGE,
                RecordType.VIDEO,
                RecordType.PDF -> {
                    info?.let { Util.deleteRecordFile(it) }
                }
                else -> {}
            }
        }

        /**
         * A null text writes nothing and reports nothing. WriteRecordCallback receives both the
         * controller and this state, so the state stays reachable after writeCurrentRecord drops
         * it. Any type outside the six listed throws.
         */
        fun writeRecord(gemId: String) {
            text?.let {
                val writeResultProc = WriteRecordCallback(this@MainController, this)

                when (type) {
                    RecordType.TEXT -> writeText(gemId, it, info, writeResultProc)
                    RecordType.PDF -> writePdf(gemId, it, info, writeResultProc)
                    RecordType.URL -> writeUrl(gemId, it, info, writeResultProc)
                    RecordType.IMAGE -> writePhoto(gemId, it, info, writeResultProc)
                    RecordType.VIDEO -> writeVideo(gemId, it, info, writeResultProc)
                    RecordType.SOUND -> writeSound(gemId, it, info, writeResultProc)
                    else -> throw IllegalArgumentException("Writing of $type is not supported")
                }
            }
        }

        /**
         * Each wrapper runs the matching top-level operation inside asyncOperation. The operations
         * are imported under *Operation aliases because these members share their names.
         */
        fun writeText(gem: String, text: String, info: String?, callback: (ResponseEnvelope<*>?) -> Unit) {
            asyncOperation { writeTextOperation(gem, text, info, callback) }
        }

        fun writePdf(gem: String, text: String, info: String?, callback: (ResponseEnvelope<*>?) -> Unit) {
            asyncOperation { writePdfOperation(gem, text, info, callback) }
        }

        fun writeUrl(gem: String, url: String, info: String?, callback: (ResponseEnvelope<*>?) -> Unit) {
            asyncOperation { writeUrlOperation(gem, url, callback) }
        }

        fun writePhoto(gem: String, text: String, info: String?, callback: (ResponseEnvelope<*>?) -> Unit) {
            asyncOperation { writePhotoOperation(gem, text, info, callback) }
        }

        fun writeVideo(gem: String, text: String, info: String?, callback: (ResponseEnvelope<*>?) -> Unit) {
            asyncOperation { writeVideoOperation(gem, text, info, callback) }
        }

        fun writeSound(gem: String, text: String, info: String?, callback: (ResponseEnvelope<*>?) -> Unit) {
            asyncOperation { writeSoundOperation(gem, text, info, callback) }
        }
    }

    /**
     * Set only from the wake-up result and cleared at the start of signout.
     * proceedWithDetectedShare and proceedWithDetectedTagId read it to choose between acting and
     * starting sign-in.
     */
    var authorized = false
        private set

    /**
     * Used only for TEXT shares, as the prefill for the text screen. It is not reset when a media
     * share is detected.
     */
    private var mDetectedShareText: String = ""
    /**
     * A non-null value means a share is pending. This field alone decides whether
     * proceedWithDetectedShare reports work.
     */
    private var mDetectedShareType: RecordType? = null
    private var mDetectedShareUri: Uri? = null
    /**
     * Internal so that source callbacks can see the record in progress. It is set after an input
     * screen succeeds and nulled once the write starts or the scan ends.
     */
    internal var mWritingState: WritingState? = null
    private var mDetectedTagId: String? = null
    private var mDetectedConfirmationCode: String? = null
    private var mDetectedResetPasswordCode: String? = null

    /**
     * Queued by wakeupUserSession so the wakeup message appears only if the session has not
     * answered yet.
     */
    private val mShowWakeupProgressProc = Runnable {
        mView?.showProgress(R.string.wakeup_dialog_message)
    }

    override fun showProgress() {
        mView?.showProgress(R.string.wait_dialog_message)
    }

    /**
     * The queued wakeup task is cancelled first. Otherwise it could run after this and reopen a
     * progress dialog that nothing would hide.
     */
    override fun hideProgress() {
        Util.cancelUiTask(mShowWakeupProgressProc)
        mView?.hideProgress()
    }

    /**
     * force is false at attach. It is true after an explicit login, which adds a
     * GemManager.linkEmail step before finishing. The callback receives the user ID, or null when
     * there is no session.
     */
    private fun wakeupUserSession(force: Boolean) {
        Timber.tag(TAG).d("wakeupUserSession (force: $force)")

        // Cancelling before scheduling keeps at most one wakeup task queued, even when a login
        // re-wakes the session during an attach-time wake-up.
        Util.cancelUiTask(mShowWakeupProgressProc)
        Util.runUiLater(100, mShowWakeupProgressProc)

        AuthHelper.wakeupSession(force) {
            authorized = it != null
            Timber.tag(TAG).d("wakeupUserSession complete (authorized: ${authorized}, userId: $it)")
            if (authorized) {
                // The !! calls hold because authorized is true only when the ID is non-null.
                // finishWakeupUserSessionCallback is given this controller and the ID for the
                // linkEmail result.
                if (force) {
                    GemManager.linkEmail(finishWakeupUserSessionCallback(this, it!!))
                } else {
                    finishWakeupUserSession(it!!)
                }
            } else {
                hideProgress()

                // Without a session, confirmation and reset codes are tried first. An undetected
                // code lets a pending tag ID start sign-in. Only when there is no tag does a
                // pending share start sign-in; it stays pending until finishWakeupUserSession.
                // Each step runs only if the earlier ones had nothing pending.
                if (!proceedWithDetectedConfirmationCode() && !proceedWithDetectedResetPasswordCode())
                    if (!proceedWithDetectedTagId())
                        proceedWithDetectedShare()
            }
        }
    }

    /**
     * Internal so that the linkEmail callback can reach it. It registers the user with Crashlytics
     * and as a Pusher interest, then drains pending work. A tag ID comes first, then a share, and
     * only if neither was pending are incoming share requests fetched.
     */
    internal fun finishWakeupUserSession(userId: String) {
        val displayName = Config.displayName ?: ""
        Timber.tag(TAG).d("wakeupUserSession (display name: \"$displayName\")")
        FirebaseCrashlytics.getInstance().setUserId(userId)
        PushNotifications.addDeviceInterest(Util.toPusherInterestId(userId))
        hideProgress()
        // Creds saved during the verification flow are no longer needed once a session exists.
        Config.removeCreds()

        if (!proceedWithDetectedTagId()) {
            if (!proceedWithDetectedShare())
                proceedWithIncomingSharingRequests()
        }
    }

    // result codes reported by the login and signup screens
    private val signinResultProc: (Int, Intent?) -> Unit = { code: Int, data: Intent? -> when(code) {
        // A successful login goes back through the wake-up, forced, so the linkEmail step runs.
        AuthHelper.RESULT_LOGGED_IN -> {
            wakeupUserSession(true)
        }
        AuthHelper.RESULT_SIGNUP -> {
            signup(data?.getPrepop())
        }
        // After signup, the login screen opens prefilled with the same prepop data.
        AuthHelper.RESULT_SIGNED_UP -> {
            signin(data?.getPrepop())
        }
        // The prepop is stored as creds so that confirmAccount can read its login and a later
        // sign-in can prefill from it. Without prepop data, nothing opens.
        AuthHelper.RESULT_VERIFICATION_REQUIRED -> {
            data?.getPrepop()?.let {
                Config.saveCreds(it)
                confirmAccount(null)
            }
        }
        AuthHelper.RESULT_FORGOT_PASSWORD -> {
            forgotPassword(data?.getStringExtra("login"))
        }
        else -> {}
    }}

    /**
     * On OK, the account screen toggles the session: signed in leads to signout, signed out to
     * signin. The activity is checked again because the callback may run after the view has gone.
     */
    fun showAccount() {
        mView?.activity.get()?.let {
            AccountActivity.start(it, authorized) { code, _ ->
                if (code == Activity.RESULT_OK) {
                    if (mView?.activity.get() != null)
                        if (authorized)
                            signout()
                        else
                            signin()
                }
            }
        }
    }
    fun signin(prepop: SignupActivity.Prepop? = null) {
        mView?.activity.get()?.let {
            LoginActivity.start(it, prepop, signinResultProc)
        }
    }

    /**
     * authorized is cleared before logout completes, so items detected in the meantime are routed
     * to sign-in. The Pusher interest is removed only when logout reports a user ID.
     */
    private fun signout() {
        mView?.showProgress(R.string.signout_dialog_message)
        authorized = false

        AuthHelper.logout {
            FirebaseCrashlytics.getInstance().setUserId("")
            if (it != null)
                PushNotifications.removeDeviceInterest(Util.toPusherInterestId(it))
            Config.logout()
            hideProgress()
        }
    }

    private fun signup(prepopData: SignupActivity.Prepop?) {
        mView?.activity.get()?.let {
            SignupActivity.start(it, prepopData, signinResultProc)
        }
    }

    /**
     * Opens nothing unless Config holds saved creds. code is null on the verification-required
     * path, or comes from the confirmation-code intent. The lambda's code parameter shadows it,
     * and that parameter is the result code.
     */
    private fun confirmAccount(code: String?) {
        mView?.activity.get()?.let {activity ->
            Config.creds?.let {
                ConfirmAccountActivity.start(activity, code, it.login) { code, _ ->
                    if (code == Activity.RESULT_OK) {
                        signinWithSavedCreds()
                    }
                }
            }
        }
    }

    /**
     * Used both from the login screen, with a login, and from a reset-code intent, with a code.
     * Either way, success signs in with the saved creds.
     */
    private fun forgotPassword(login: String? = null, code: String? = null) {
        mView?.activity.get()?.let {
            ForgotPasswordActivity.start(it, login, code) { result, _ ->
                if (result == Activity.RESULT_OK) {
                    signinWithSavedCreds()
                }
            }
        }
    }

    /**
     * removeCreds hands back the stored prepop, which prefills the login screen. The creds are
     * consumed, so a second call gets none.
     */
    private fun signinWithSavedCreds() {
        signin(Config.removeCreds())
    }

    /**
     * Without a share, a source picker opens with a fresh Ref.ObjectRef for
     * makeTextSourceCallback. With a share, the text screen opens directly, prefilled.
     */
    fun makeText(fromShare: Boolean) {
        val activity = mView?.activity.get() ?: return

        if (!fromShare) {
            AddTextSourceActivity.start(activity, makeTextSourceCallback(Ref.ObjectRef(), this))
            return
        }

        makeTextInternal(activity)
    }

    /**
     * A missing result text stores nothing. A "tag ID" extra in the result writes straight to that
     * gem, skipping the NFC scan. Otherwise the scan screen picks the tag.
     */
    private fun queryText(activity: BaseActivity, options: QueryTextActivity.Options, type: RecordType) {
        QueryTextSharedGemAwareActivity.start(activity, options) { code, data ->
                if (code == Activity.RESULT_OK) {
                    QueryTextActivity.getResultText(data)?.also { resultText ->
                        val title = QueryTextActivity.getResultTitle(data)
                        mWritingState = WritingState(type).also {
                            it.text = resultText
                            it.info = title
                        }

                        data?.getStringExtra("tag ID")?.let {
                            writeCurrentRecord(it)
                        } ?: run {
                            scanTagAndWriteCurrentRecord()
                        }
                    }
                }
        }
    }

    /**
     * mDetectedShareText is read here while the options are built. That is why
     * proceedWithDetectedShare clears it only after this call returns.
     */
    internal fun makeTextInternal(activity: BaseActivity) {
        val hint = activity.getString(R.string.record_text_hint)
        queryText(
            activity,
            QueryTextActivity.Options(R.string.record_text_title, hint)
                .oldText(mDetectedShareText)
                .buttonText(R.string.action_save)
                .titleInput(R.string.record_text_title_text, R.string.record_text_title_hint)
                ,
            RecordType.TEXT
        )
    }

    /**
     * No title input is offered, so the URL record's info stays null.
     */
    fun makeUrl() {
        val activity = mView?.activity.get() ?: return

        val hint = activity.getString(R.string.record_url_hint)
        queryText(
            activity,
            QueryTextActivity.Options(R.string.record_url_title, hint)
                .buttonText(R.string.action_save)
                .singleline()
                .asUrl(),
            RecordType.URL
        )
    }

    /**
     * Image and video share one screen, and sound uses a separate screen for shares. For example,
     * a shared audio/ type with fromShare=true opens AddRecordingFromShareActivity, with type, the
     * shared URI and any file path as params.
     */
    internal fun makeMedia(type: RecordType, file: File? = null, fromShare: Boolean = false) {
        val activity = mView?.activity.get() ?: return

        val targetClass = when (type) {
            RecordType.IMAGE -> ExtractImageActivity::class.java
            RecordType.VIDEO -> ExtractImageActivity::class.java
            RecordType.PDF -> AddPdfActivity::class.java
            RecordType.SOUND -> if (fromShare) AddRecordingFromShareActivity::class.java else AddRecordingActivity::class.java
            else -> throw IllegalArgumentException("Invalid record type: $type")
        }

        val params = if (fromShare) mapOf(
                "type" to type,
                "uri" to mDetectedShareUri,
                "file" to file?.absolutePath
            ) else null

        // A result is used only when both the "text" and "file" extras are present. Otherwise no
        // state is stored and the result is dropped.
        activity.startForResult(targetClass, params) { code, data ->
            if (code == Activity.RESULT_OK) data?.let {
                val text = data.getStringExtra("text")
                text ?: return@let

                val info = data.getStringExtra("file")
                info ?: return@let

                mWritingState = WritingState(type).also {
                    // The screen may report a different RecordType, which then decides the write
                    // operation and whether clear deletes a file.
                    val ser = data.getSerializableExtra("type")
                    if (ser is RecordType) {
                        it.type = ser
                    }

                    it.text = text
                    it.info = info
                }

                data.getStringExtra("tag ID")?.let {
                    writeCurrentRecord(it)
                } ?: run {
                    scanTagAndWriteCurrentRecord()
                }
            }
        }
    }

    fun makePhoto() {
        makeMedia(RecordType.IMAGE)
    }

    /**
     * Opens a source picker for audio with a fresh Ref.ObjectRef, in the same way as text.
     */
    fun makeAudio() {
        mView?.activity.get()?.let {
            AddAudioSourceActivity.start(it, MakeAudioSourceCallback(Ref.ObjectRef(), this))
        }
    }

    /**
     * With no state, nothing is written. Nulling the field right away keeps one result from being
     * written twice.
     */
    private fun writeCurrentRecord(gemId: String) {
        mWritingState?.writeRecord(gemId)
        mWritingState = null
    }

    /**
     * A cancelled scan deletes any recorded file through clear. Any other result writes only when
     * a "tag ID" extra is present. The state is nulled at the end in every case, including a
     * result without a tag ID, which does not go through clear.
     */
    private fun scanTagAndWriteCurrentRecord() {
        val nfcCallback = { code: Int, data: Intent? ->
            when (code) {
                Activity.RESULT_CANCELED -> mWritingState?.clear()
                else -> {
                    data?.let {
                        data.getStringExtra("tag ID")?.let {
                            mWritingState?.showTagConfirmation = true
                            writeCurrentRecord(it)
                        }
                    }
                }
            }

            mWritingState = null
        }

        // With no activity or sarManager, no scan starts and mWritingState stays as it is.
        mView?.activity.get()?.sarManager?.start(NfcWriteActivity::class.java, null, nfcCallback)
    }

    private fun readGem(gemId: String) {
        asyncOperation { readGemOperation(gemId) }
    }

    /**
     * Returns true whenever a share type is pending, whether it was acted on or left for sign-in.
     * Callers use this to skip later steps.
     */
    private fun proceedWithDetectedShare(): Boolean {
        return mDetectedShareType?.also {
            // Signed out, the share waits for sign-in, as a pending tag does.
            if (!authorized) {
                signin()
                return true
            }
            if (it == RecordType.TEXT) {
                makeText(true)
            } else {
                makeMedia(it, null, true)
            }

            // Cleared only after makeText or makeMedia, because those read mDetectedShareText and
            // mDetectedShareUri while building their screens.
            mDetectedShareText = ""
            mDetectedShareType = null
            mDetectedShareUri = null
        } != null
    }

    /**
     * The tag ID is cleared in both branches. After sign-in, finishWakeupUserSession therefore
     * finds no tag, unlike a pending share.
     */
    private fun proceedWithDetectedTagId(): Boolean {
        return mDetectedTagId?.also {
            if (authorized)
                readGem(it)
            else
                signin()

            mDetectedTagId = null
        } != null
    }

    /**
     * Confirmation and reset codes run regardless of authorized. Each returns true when it found a
     * code, so wakeupUserSession skips the later steps.
     */
    private fun proceedWithDetectedConfirmationCode(): Boolean {
        return mDetectedConfirmationCode?.also {
            confirmAccount(it)
            mDetectedConfirmationCode = null
        } != null
    }

    private fun proceedWithDetectedResetPasswordCode(): Boolean {
        return mDetectedResetPasswordCode?.also {
            forgotPassword(null, it)
            mDetectedResetPasswordCode = null
        } != null
    }

    /**
     * A request missing its id, sender or gem name is skipped without an answer. Dismissing the
     * dialog sends a deny, just as Decline does.
     */
    private fun process(item: RawCloudShareRequest) {
        val view = mView ?: return

        val requestId = item.id ?: return
        val from = item.from ?: return
        val gemName = item.gemName ?: return

        ConfirmDialog(view.activity)
            .title(R.string.gem_share_incoming_title)
            .subtitle(view.activity.getString(R.string.gem_share_incoming_subtitle, from, gemName))
            .button(AnswerButton(R.string.gem_share_incoming_accept) { processAccept(requestId) })
            .button(AnswerButton(R.string.gem_share_incoming_decline) { processDeny(requestId) })
            .onDismiss { processDeny(requestId) }
            .show()
    }

    private fun processAccept(id: String) {
        asyncOperation { GemManager.cloudShareAcceptRequest(id) }
    }

    private fun processDeny(id: String) {
        asyncOperation { GemManager.cloudShareDenyRequest(id) }
    }

    /**
     * Nothing happens without a view, with a null result, or when isSuccess is not true. Each
     * pending item gets its own dialog.
     */
    private fun proceedWithIncomingSharingRequests() {
        val activity = mView?.activity ?: return

        activity.launch {
            val result = GemManager.cloudShareQueryPending()
            if (result?.isSuccess == true) result.items?.forEach {
                process(it)
            }
        }
    }

    /**
     * Defaults to true without a view, so detect* calls made then only store their values.
     */
    private fun isInProgress(): Boolean {
        return mView?.isInProgress() ?: true
    }

    /**
     * The MIME type picks the record type. TEXT needs a non-empty EXTRA_TEXT, while PDF, image/,
     * video/ and audio/ need a stream Uri. For example, image/png with a Uri becomes IMAGE. Any
     * other type returns and leaves earlier pending share fields as they were.
     */
    fun detectShareIntent(intent: Intent, proceed: Boolean = true) {
        val type = intent.type ?: return
        var uri: Uri? = null

        when (intent.extras?.get(Intent.EXTRA_STREAM)) {
            is Uri -> uri = intent.extras?.get(Intent.EXTRA_STREAM) as Uri
        }

        // The stream is removed from the intent, so a later call with the same intent finds no
        // Uri.
        intent.removeExtra(Intent.EXTRA_STREAM)

        if (type == RecordType.TEXT.mimeType) {
            val text = intent.getStringExtra(Intent.EXTRA_TEXT)
            if (text == null || text.isEmpty())
                return
            mDetectedShareText = text
            mDetectedShareType = RecordType.TEXT
        } else {
            if (type == RecordType.PDF.mimeType) {
                if (uri == null) return
                mDetectedShareType = RecordType.PDF
            } else {
                if (type.startsWith("image/")) {
                    if (uri == null) return
                    mDetectedShareType = RecordType.IMAGE
                } else {
                    if (type.startsWith("video/")) {
                        if (uri == null) return
                        mDetectedShareType = RecordType.VIDEO
                    } else if (type.startsWith("audio/")) {
                        if (uri == null) return
                        mDetectedShareType = RecordType.SOUND
                    } else {
                        return
                    }
                }
            }
        }

        // Unlike the other detect* methods, this proceeds without checking isInProgress.
        mDetectedShareUri = uri
        if (proceed)
            proceedWithDetectedShare()
    }

    /**
     * The field is overwritten even when the extra is absent. An intent without a tag ID therefore
     * clears a tag that was still pending.
     */
    fun detectTagId(intent: Intent, proceed: Boolean = true) {
        mDetectedTagId = intent.getStringExtra("tag ID")
        if (proceed && !isInProgress()) {
            proceedWithDetectedTagId()
        }
    }

    fun detectConfirmationCode(intent: Intent, proceed: Boolean = true) {
        mDetectedConfirmationCode = intent.getStringExtra("confirmation code")
        if (proceed && !isInProgress()) {
            proceedWithDetectedConfirmationCode()
        }
    }

    fun detectPasswordResetCode(intent: Intent, proceed: Boolean = true) {
        mDetectedResetPasswordCode = intent.getStringExtra("reset password code")
        if (proceed && !isInProgress()) {
            proceedWithDetectedResetPasswordCode()
        }
    }

    /**
     * A new_record push reuses the tag path with its gem_id, so a signed-in user reads that gem.
     * Push types other than these two are ignored.
     */
    fun detectPush(intent: Intent, proceed: Boolean = true) {
        when (intent.getStringExtra("push_type")) {
            "start_sharing_gem_with_user" -> {
                if (proceed && !isInProgress())
                    proceedWithIncomingSharingRequests()
            }
            "new_record" -> {
                intent.getStringExtra("gem_id")?.let {
                    mDetectedTagId = it
                    if (proceed && !isInProgress())
                        proceedWithDetectedTagId()
                }
            }
        }
    }

    /**
     * Every detector only stores its value here, and the wake-up callback drains them. detectPush
     * runs after detectTagId, so a new_record gem_id replaces a tag ID from the same intent.
     */
    override fun onAttach(view: IView) {
        val intent = view.activity.intent
        detectShareIntent(intent, false)
        detectTagId(intent, false)
        detectConfirmationCode(intent, false)
        detectPasswordResetCode(intent, false)
        detectPush(intent, false)
        wakeupUserSession(false)
    }
}
