package com.renrilio.momentopearl.app.controller

import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.ui.add.AddTextSourceActivity
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.util.filepicker.FilePickerActivity
import com.renrilio.momentopearl.util.get
import kotlin.jvm.internal.Ref

// Handles the source the user picked for a new text record.
@Suppress("NOTHING_TO_INLINE")
internal inline fun makeTextSourceCallback(activityRef: Ref.ObjectRef<BaseActivity>, controller: MainController)
        : (AddTextSourceActivity.Source?) -> Unit =
    { source ->
        controller.mView?.activity?.get()?.let { activity ->
            activityRef.element = activity
            // A null or unmatched source falls through to the empty branch, so nothing is started.
            when (source) {
                // The PDF choice opens the file picker with "pdf"; the chosen file is handled by
                // MakeTextFileCallback.
                AddTextSourceActivity.Source.PDF  ->
                    FilePickerActivity.start(
                        activityRef.element,
                        activityRef.element.getString(R.string.record_new_text_pdf_file_picker_title),
                        null,
                        "pdf",
                        MakeTextFileCallback(controller)
                    )
                // Plain text needs no file, so it goes straight to makeTextInternal.
                AddTextSourceActivity.Source.TEXT ->
                    controller.makeTextInternal(activityRef.element)
                else -> {}
            }
        }
    }
