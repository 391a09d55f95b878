/*
 * Models a node in a tree of Bible audio entries read by Gson, with title, optional file and
 * length, and children. fix(), run by addChild, sets parent links, which path, index() and
 * nextSibling rely on. The id, colon-joined path and stream URL are computed on first read and
 * then cached. findChild follows a path of ids through each node's map of children keyed by id.
 */
package com.renrilio.momentopearl.data.model.bible

import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.util.Util
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class BibleEntry {
    @Expose @SerializedName("title")    var title = ""
    @Expose @SerializedName("file")     var file: String? = null
    @Expose @SerializedName("length")   var length: String? = null
    @Expose @SerializedName("children") var children: List<BibleEntry>? = null
    
    /**
     * Path is cached on first read, so reading it before parent links are set keeps the parentless
     * form.
     */
    private var mPathCached: String? = null
    private var mIdCached: String? = null
    private var mStreamUrlCached: String? = null
    
    /**
     * 0 means not yet parsed.
     */
    private var mLengthParsed = 0 // milliseconds
    
    /**
     * Built on first use without locking; children sharing an id leave only the last one in the
     * map.
     */
    private val mChildMap: HashMap<String, BibleEntry> by lazy (LazyThreadSafetyMode.NONE) {
        HashMap<String, BibleEntry>().apply {
            children?.forEach { put(it.id, it) }
        }
    }
    
    var parent: BibleEntry? = null
        private set
    
    /**
     * Sets parent links through the whole subtree; path, index and nextSibling depend on them.
     */
    private fun fix(parent: BibleEntry? = null): BibleEntry {
        this.parent = parent
        children?.forEach { it.fix(this) }
        return this
    }
    
    fun addChild(entry: BibleEntry) {
        // Does nothing when children is null or not mutable.
        if ((children as? MutableList<BibleEntry>)?.add(entry) == true) {
            entry.fix(this)
            mChildMap[entry.id] = entry
        }
    }

    /**
     * Id is the MD5 of the title, so siblings with equal titles collide.
     */
    protected open fun getIdUncached(): String = Util.md5(title)
    protected open fun getStreamUrlUncached(): String = file?.let {
        urlPrefix + it
    }.orEmpty()

    val id: String get() = mIdCached ?: getIdUncached().also { mIdCached = it }
    
    /**
     * For example, root id "a" with child id "b" gives "a:b".
     */
    private fun getPathUncached() = parent?.let { "${it.path}:$id" } ?: id
    val path: String get() = mPathCached ?: getPathUncached().also { mPathCached = it }
    val duration: Int get() {
        return length?.let { len ->
            if (mLengthParsed == 0) {
                // Length "12.5" becomes 12500. An unparsable length stays 0 and is parsed again on
                // every read.
                mLengthParsed = len.toFloatOrNull()?.let { (it * 1000).toInt() } ?: 0
            }
            mLengthParsed
        } ?: 0
    }
    
    val streamUrl: String get() = mStreamUrlCached ?: getStreamUrlUncached().also { mStreamUrlCached = it }

    fun findChild(path: String): BibleEntry? {
        val ids = path.split(':')
        
        // The first segment must be this node's own id.
        if (ids.firstOrNull() != id) return null
        
        var current: BibleEntry = this
        // For "a:b:c" this steps to child b, then to c; a path of just "a" returns this node.
        for (i in 2..ids.size) {
            current = current.mChildMap[ids[i - 1]] ?: return null
        }

        return current
    }
    
    /**
     * Gives 0 for a root, and -1 if the parent's list lacks this node.
     */
    fun index() = parent?.let { it.children?.indexOf(this) } ?: 0
    val nextSibling: BibleEntry? get() {
        val siblings = parent?.children
        val index = siblings?.indexOf(this)
        // Without a parent, siblings is null, so the result is null.
        val nextIndex = index?.inc() ?: 0
        
        return siblings?.getOrNull(nextIndex)
    }
    
    override fun toString() = "{ id: $id, title: \"$title\", duration: ${Util.formatDuration(duration)}, url: \"${streamUrl}\" }"

    private companion object {
        /**
         * Read once from string resources, so the app instance must exist first.
         */
        val urlPrefix by lazy (LazyThreadSafetyMode.NONE) { 
            App.app().getString(R.string.url_bible_prefix)
        }
    }
}
