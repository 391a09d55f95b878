/*
 * Renders the picker's rows and reports taps back. A null entry draws the up row, a folder gets a
 * labelled folder row, and any other file gets a row with its extension and formatted size. Each
 * row's click passes that same entry to onItemClick.
 */
package com.renrilio.momentopearl.util.filepicker

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.hide
import com.renrilio.momentopearl.util.onClick
import com.renrilio.momentopearl.util.show
import java.io.File

/**
 * Entries may be null, and each null is drawn as the up row.
 */
class FilePickerListAdapter(
        private val files: Array<out File?>,
        private val onItemClick: (File?) -> Unit
) : RecyclerView.Adapter<FilePickerListAdapter.ViewHolder>() {

    inner class ViewHolder(private val mFrame: View) : RecyclerView.ViewHolder(mFrame) {
        /**
         * Holders are reused across rows, so every branch sets the visibility of typeText and
         * subtitle itself; otherwise a folder row could keep an earlier file's extension.
         */
        fun bind(file: File?) = mFrame.apply {
            when {
                file == null -> {
                    findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.vector_file_picker_up)
                    findViewById<TextView>(R.id.typeText).hide()
                    findViewById<TextView>(R.id.title).setText(R.string.file_picker_folder_up)
                    findViewById<TextView>(R.id.subtitle).hide()
                }
                file.isDirectory -> {
                    findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.vector_file_picker_folder)
                    findViewById<TextView>(R.id.typeText).hide()
                    findViewById<TextView>(R.id.title).text = file.name
                    findViewById<TextView>(R.id.subtitle).show()
                    findViewById<TextView>(R.id.subtitle).text = context.getString(R.string.file_picker_folder)
                }
                else -> {
                    findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.vector_file_picker_file)
                    // Text after the last dot, so "notes.tar.gz" shows "gz"; a name with no dot
                    // shows empty text.
                    findViewById<TextView>(R.id.typeText).text = file.extension
                    findViewById<TextView>(R.id.typeText).show()
                    findViewById<TextView>(R.id.title).text = file.name
                    findViewById<TextView>(R.id.subtitle).show()
                    // Size from length(), which is 0 for a missing file, formatted by
                    // Util.formatFileSize.
                    findViewById<TextView>(R.id.subtitle).text = Util.formatFileSize(context, file.length())
                }
            }
            // Set again on each bind, so a reused row reports the entry it now shows rather than
            // an earlier one.
            onClick { onItemClick(file) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_file_picker_item, parent, false)
    )

    override fun getItemCount() = files.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(files[position])
    }
}
