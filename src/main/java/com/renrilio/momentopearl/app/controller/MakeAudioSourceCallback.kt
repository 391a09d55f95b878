/*
 * Handles the chosen audio source. RECORD asks the controller to record sound, and FILE opens a
 * picker whose non-null result becomes sound media with the flag true. The activity found is first
 * stored in the shared activityRef, so other holders of that ref see it.
 */
package com.renrilio.momentopearl.app.controller

import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.data.model.RecordType
import com.renrilio.momentopearl.ui.add.AddAudioSourceActivity
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.util.get
import com.renrilio.momentopearl.util.filepicker.FilePickerActivity

import kotlin.jvm.internal.Ref

class MakeAudioSourceCallback(
    private val activityRef: Ref.ObjectRef<BaseActivity>,
    private val controller: MainController
) : (AddAudioSourceActivity.Source?) -> Unit {

    override fun invoke(source: AddAudioSourceActivity.Source?) {
        // If the view or its activity is gone, nothing is updated or started. A null source
        // reaches the empty else branch.
        activityRef.element = controller.mView?.activity.get() ?: return
        val activity = activityRef.element
        when(source) {
            AddAudioSourceActivity.Source.RECORD -> controller.makeMedia(
                RecordType.SOUND
            )
            AddAudioSourceActivity.Source.FILE -> FilePickerActivity.start(
                activity,
                activity.getString(R.string.record_sound_file_picker_title),
                null,
                "mp3/m4a/wav/mid"
            ) { file ->
                if (file != null)
                    controller.makeMedia(RecordType.SOUND, file, true)
            }
            else -> {}
        }
    }
}
