/*
 * Lists one folder's contents for the picker and forwards each tap to the hosting
 * FilePickerActivity. Its arguments fix the folder, whether an up row leads the list, and the
 * extension suffixes. The listing is read from disk lazily, once, when the view is first built.
 */
package com.renrilio.momentopearl.util.filepicker

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilio.momentopearl.R
import java.io.File
import java.io.FileFilter
import java.util.Locale

class FilePickerFragment : Fragment() {
    private var mOwner: FilePickerActivity? = null
    private lateinit var mRoot: File

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws if the host is not a FilePickerActivity; the field is cleared on detach, so a tap
        // arriving afterwards is dropped by the safe call below.
        mOwner = context as FilePickerActivity
    }

    override fun onDetach() {
        super.onDetach()
        mOwner = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ARG_ROOT must be present, or this cast throws.
        mRoot = arguments?.getSerializable(FilePickerActivity.ARG_ROOT) as File
    }

    /**
     * Computed once per fragment instance, so a rebuilt view shows the same listing without
     * rereading the folder.
     */
    private val mFileList by lazy(LazyThreadSafetyMode.NONE) {
        val allowUp = arguments?.getBoolean(FilePickerActivity.ARG_ALLOW_UP) == true
        val extFilter = arguments?.getStringArrayList(FilePickerActivity.ARG_EXT_FILTER)

        // Folders always pass. A file passes when the filter is missing or empty, or when its
        // lowercased path ends with a suffix, so "IMG.JPG" matches ".jpg". A null result from
        // listFiles becomes an empty array through orEmpty.
        mRoot.listFiles(FileFilter { file ->
            file.isDirectory || (extFilter?.let { it.isEmpty() || it.any { file.absolutePath.lowercase(Locale.US).endsWith(it) } } ?: true)
        }).orEmpty().also {
            // Folders sort before files, then by name with case-sensitive compareTo, so "Zoo"
            // precedes "apple".
            it.sortWith(Comparator { f1, f2 ->
                when {
                    f1.isDirectory && !f2.isDirectory -> -1
                    !f1.isDirectory && f2.isDirectory -> 1
                    else -> f1.name.compareTo(f2.name)
                }
            })
        }.run {
            if (allowUp) {
                // The leading null is drawn as the up row by FilePickerListAdapter.
                listOf(null, *this).toTypedArray()
            } else {
                this
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_file_picker_folder, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view as RecyclerView).also {
            // The inflated layout's root must itself be a RecyclerView, or the cast above throws.
            it.layoutManager = LinearLayoutManager(it.context, RecyclerView.VERTICAL, false)
            it.adapter = FilePickerListAdapter(mFileList) {
                mOwner?.onFileSelected(it)
            }
        }
    }
}
