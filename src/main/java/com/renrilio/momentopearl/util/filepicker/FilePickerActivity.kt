/*
 * Hosts a folder browser that hands one chosen file back to its caller. start passes a title, a
 * root folder and a slash-separated extension list, and onCreate turns that list into dotted
 * suffixes. Once storage read permission is granted, onCreate shows the root folder. Each folder
 * the user opens is a new fragment stacked on the back stack. onFileSelected decides whether a tap
 * goes up one level, opens a deeper folder or finishes with the file.
 */
package com.renrilio.momentopearl.util.filepicker

import android.Manifest
import android.os.Bundle
import android.os.Environment
import android.widget.Toast
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.ui.base.BaseActivity
import java.io.File
import java.util.Locale

class FilePickerActivity : BaseActivity() {
    private lateinit var mRoot: File
    /**
     * Dotted suffixes shared by every folder fragment; left empty, the fragments list every file.
     */
    private val mExtFilter = ArrayList<String>()

    override val mContentResId = R.layout.activity_file_picker

    private fun placeFragment(root: File, allowUp: Boolean) {
        FilePickerFragment().apply {
            arguments = Bundle(2).apply {
                putSerializable(ARG_ROOT, root)
                putBoolean(ARG_ALLOW_UP, allowUp)
                putStringArrayList(ARG_EXT_FILTER, mExtFilter)
            }
        }.also {
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.fragment_frame, it)
                    .apply {
                        // Only later folders go on the back stack, so the first folder has no
                        // entry to pop, and each opened folder is undone by one back step.
                        if (supportFragmentManager.fragments.isNotEmpty())
                            addToBackStack(null)
                    }
                    .commitAllowingStateLoss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Falls back to the external storage directory when no File was passed as the root.
        mRoot = intent.getSerializableExtra(ARG_ROOT) as? File ?: Environment.getExternalStorageDirectory()
        intent.getStringExtra(ARG_TITLE)?.also { title = it }
        intent.getStringExtra(ARG_EXT_FILTER)?.run {
            if (this != "") {
                // Example: "jpg/png//jpg" gives [".jpg", ".png"], because blank pieces and repeats
                // are dropped before the dot is added.
                split('/')
                        .filter { it.isNotBlank() }
                        .distinct()
                        .map { ".$it" }
                        .let {
                            mExtFilter.addAll(it)
                        }
            }
        }

        checkPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (it) {
                // A recreated picker keeps the folders its fragment manager restored.
                if (supportFragmentManager.findFragmentById(R.id.fragment_frame) == null)
                    placeFragment(mRoot, false)
            } else {
                // Without the permission the picker closes at once and never calls finishOk.
                Toast.makeText(App.app(), R.string.missing_storage_permission, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * Up closes the whole picker, while the up row and back leave only one folder.
     */
    override fun onUpPressed() {
        finish()
    }

    /**
     * Taps from a fragment's list arrive here; null is the up row, which pops one folder off the
     * back stack.
     */
    fun onFileSelected(file: File?) {
        when {
            file == null -> onBackPressed()
            // Opened folders always get an up row, unlike the first one.
            file.isDirectory -> placeFragment(file, true)
            else -> finishOk { it.putExtra(RESULT_FILE, file) }
        }
    }

    companion object {
        const val ARG_TITLE = "title"
        const val ARG_ROOT = "root"
        const val ARG_ALLOW_UP = "allow up"
        const val ARG_EXT_FILTER = "extension filter"

        private const val RESULT_FILE = "result"

        /**
         * Launches the picker; callback gets the chosen file, or null when the result holds none.
         * The filter is lowercased here because fragments compare it against lowercased paths.
         */
        fun start(
                activity: BaseActivity,
                title: String,
                root: File?,
                extFiler: String?,
                callback: (File?) -> Unit
        ) {
            activity.startForResult(
                    FilePickerActivity::class.java,
                    mapOf(
                            ARG_TITLE to title,
                            ARG_ROOT to root,
                            ARG_EXT_FILTER to extFiler?.lowercase(Locale.US)
                    )
            ) { _, intent ->
                callback(intent?.getSerializableExtra(RESULT_FILE) as? File)
            }
        }
    }
}
