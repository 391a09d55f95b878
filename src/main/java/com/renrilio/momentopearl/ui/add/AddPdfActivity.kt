/*
 * Shows a shared PDF so the user can name it before it is saved as a PDF record. The base
 * share-import activity supplies the input form and mFileName. This class changes the hint text,
 * renders the cached copy in startUi and recycles the viewer in onDestroy.
 */
package com.renrilio.momentopearl.ui.add

import android.widget.TextView
import android.widget.Toast

import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.data.model.RecordType
import com.renrilio.momentopearl.util.Util
import com.pdfview.PDFView

class AddPdfActivity : BaseAddMediaFromShareActivity() {

    override val TAG = "AddPdfFromShareActivity"

    override val mMediaType = RecordType.PDF

    override val mDefaultNameRes = R.string.record_pdf_default_name

    override val mContentResId = R.layout.activity_add_pdf

    override fun setupInputForm() {
        super.setupInputForm()
        findViewById<TextView>(R.id.hint_message)
            .setText(R.string.record_pdf_name_hint)
    }

    override fun startUi() {
        super.startUi()
        // Without a file name there is nothing to render, so the viewer stays empty.
        if (mFileName == null) return
        val pdfView = findViewById<PDFView>(R.id.content)
        // The shared file was copied into the cache before the UI starts
        if (!pdfView.fromFile(Util.cachedFile(mFileName!!).absolutePath).show()) {
            Toast.makeText(this, R.string.record_share_import_failed, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<PDFView>(R.id.content).recycle()
    }
}
