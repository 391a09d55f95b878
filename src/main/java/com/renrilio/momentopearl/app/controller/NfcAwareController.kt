/*
 * Turns NFC reader mode on while a view is attached and off when it detaches, and passes each
 * detected tag to the view's onNdefDetected. The adapter is looked up on the first attach and
 * kept; without one, both switches do nothing.
 */
package com.renrilio.momentopearl.app.controller

import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.Tag

class NfcAwareController : BaseController<NfcAwareController.IView>() {
    /**
     * Null when the device has no NFC service or adapter; only onAttach sets it.
     */
    private var mNfc: NfcAdapter? = null

    private fun onTagDetected(tag: Tag) {
        mView?.onNdefDetected(tag)
    }

    private fun setAwareMode(enable: Boolean, view: NfcAwareController.IView) {
        var nfc = mNfc

        if (nfc == null) {
            return
        }

        if (enable) {
            // Reader mode listens only for NFC-A and NFC-V tags.
            nfc.enableReaderMode(
                view.activity,
                { onTagDetected(it) },
                NfcAdapter.FLAG_READER_NFC_A or
                        NfcAdapter.FLAG_READER_NFC_V,
                null
            )
        } else {
            nfc.disableReaderMode(view.activity)
        }
    }

    override fun onAttach(view: NfcAwareController.IView) {
        if (mNfc == null) {
            mNfc = (view.activity.getSystemService(Context.NFC_SERVICE) as? NfcManager)?.defaultAdapter
        }

        setAwareMode(true, view)
    }

    override fun onDetach(view: NfcAwareController.IView, isDestroying: Boolean) {
        setAwareMode(false, view)
    }

    interface IView : BaseController.IView {
        fun onNdefDetected(tag: Tag)
    }
}
