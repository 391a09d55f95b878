/*
 * Passes a non-null file to the controller as PDF media with the flag true; null does nothing.
 */
package com.renrilio.momentopearl.app.controller

import com.renrilio.momentopearl.data.model.RecordType

import java.io.File

class MakeTextFileCallback(
    private val controller: MainController
) : (File?) -> Unit {

    override fun invoke(file: File?) {
        if (file != null)
            controller.makeMedia(RecordType.PDF, file, true)
    }
}
