/*
 * Provides a base screen where the user names a media file, may attach it to a shared chain item,
 * uploads it and hands the result back to the caller. onCreate calls startUi, which attaches the
 * transfer controller and then builds the input form. The save button stores the name and calls
 * startUpload. The secondary button picks a shared item and then clicks save. A successful
 * transfer finishes the screen with the common extras plus whatever finalizeResult adds. onDestroy
 * detaches both controllers and calls onUploadCanceled unless an upload completed. mFileName must
 * be non-null by the time startUpload runs.
 */
package com.renrilio.momentopearl.ui.add

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.controller.S3TransferController
import com.renrilio.momentopearl.app.controller.SharedGemListController
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.onClick
import kotlinx.coroutines.launch

/**
 * 处理媒体文件上传的基础界面
 */
abstract class BaseAddRecordActivity : BaseActivity() {

    /**
     * Path of the file to upload. Subclasses set it before calling super.onCreate, and startUpload
     * throws if it is still null.
     */
    protected var mFileName: String? = null

    /**
     * Name sent back as the "text" extra. It is filled only when save is clicked.
     */
    private var mName: String? = null
    /**
     * ID of the shared item picked through the secondary button. It stays null when the user saves
     * directly.
     */
    internal var mTagId: String? = null

    // 上传数据到云服务
    private val mTransferController: S3TransferController = S3TransferController()
    /**
     * Link given to mTransferController in startUi. On failure it shows the failure and keeps the
     * screen open, so mUploadComplete stays false.
     */
    private val mTransferControllerLink = object : S3TransferController.IView {
        override val activity
            get() = this@BaseAddRecordActivity

        override fun onTransferComplete(success: Boolean) {
            if (!success) {
                mTransferController.showFailure()
                return
            }
            mTransferController.hideProgress()
            onUploadCompleted()
        }
    }

    /**
     * Set only after a successful upload. onDestroy reads it to decide whether to call
     * onUploadCanceled.
     */
    private var mUploadComplete = false

    // 共享链项目列表
    protected val mSharedGemListController = SharedGemListController()
    private val mSharedGemListControllerLink = object : SharedGemListController.IView {
        override val activity
            get() = this@BaseAddRecordActivity
    }

    /**
     * 开始上传进程
     */
    protected open fun startUpload() {
        // The progress is shown before the coroutine starts, so it appears at once.
        // onUploadStarted runs before the upload so a subclass can do its own work first.
        mTransferController.showProgress()
        launch {
            onUploadStarted()
            mTransferController.upload(mFileName!!)
        }
    }

    /**
     * 上传开始时执行的操作
     */
    protected open suspend fun onUploadStarted() {}

    /**
     * 处理上传完成事件
     */
    private fun onUploadCompleted() {
        mUploadComplete = true
        // The subclass extras are added after the common ones on the same intent, so a subclass
        // writing the same key replaces the common value.
        finishOk { i ->
            i.putExtra("text", mName)
                .putExtra("file", mFileName)
                .putExtra("tag ID", mTagId)
            finalizeResult(i)
        }
    }

    /**
     * 初始化上传表
     */
    protected open fun setupInputForm() {
        findViewById<EditText>(R.id.input).setSingleLine()
        // 按Enter ->保存
        findViewById<EditText>(R.id.input).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Enter saves only while the save button is visible. Otherwise the listener
                // returns false and the editor handles the action itself.
                if (findViewById<Button>(R.id.primary_button).visibility == View.VISIBLE) {
                    findViewById<Button>(R.id.primary_button).performClick()
                    return@setOnEditorActionListener true
                }
            }
            false
        }

        // 保存和选择共享链条按钮
        findViewById<Button>(R.id.primary_button).setText(R.string.action_save)
        findViewById<Button>(R.id.primary_button).onClick {
            Util.hideKeyboard(findViewById<EditText>(R.id.input))
            // Empty input falls back to the text of mDefaultNameRes. For example, a blank field on
            // the photo screen uses the default photo name.
            mName = findViewById<EditText>(R.id.input).text.toString().ifEmpty { getString(mDefaultNameRes) }
            startUpload()
        }
        findViewById<Button>(R.id.secondary_button).onClick {
            Util.hideKeyboard(findViewById<EditText>(R.id.input))
            // After a pick, the tag ID is set and save is clicked, so naming and upload follow the
            // same path as a plain save.
            mSharedGemListController.selectSharedGem { sharedGem ->
                mTagId = sharedGem.id
                findViewById<Button>(R.id.primary_button).performClick()
            }
        }
        mSharedGemListController.attach(mSharedGemListControllerLink)
    }

    /**
     * 启动UI
     */
    protected open fun startUi() {
        // The controller is attached before the form exists, so no save click can start an upload
        // without a linked view.
        mTransferController.attach(mTransferControllerLink)
        setupInputForm()
    }

    /**
     * 返回默认的文件名内容
     */
    protected abstract val mDefaultNameRes: Int

    /**
     * 将数据打包添加到意图中
     */
    protected open fun finalizeResult(result: Intent) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startUi()
    }

    override fun onDestroy() {
        super.onDestroy()
        mTransferController.detach()
        mSharedGemListController.detach()

        // This covers leaving the screen before saving and after a failed upload. Subclasses use
        // onUploadCanceled to clean up.
        if (!mUploadComplete) {
            onUploadCanceled()
        }
    }

    /**
     * 上传被取消
     */
    protected open fun onUploadCanceled() {}
}
