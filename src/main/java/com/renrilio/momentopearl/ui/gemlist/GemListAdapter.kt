/*
 * Shows gems as expandable groups in a RecyclerView, each holding a nested record list, and hands
 * every user action on a gem or record to the abstract callbacks a subclass implements. The
 * ViewHolder binds one gem at a time; its listeners are set up once and read the currently bound
 * gem when they fire. Callbacks that take a confirm or callback lambda leave the local change
 * (view refresh, notification flag flip, item removal) to whenever the implementation invokes it.
 * Expansion state is kept in a companion ExpansionStorage shared by every instance: it is stored
 * when the list is replaced or the adapter is detached, and restored onto new lists.
 */
package com.renrilio.momentopearl.ui.gemlist

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.data.model.gem.Gem
import com.renrilio.momentopearl.data.model.gem.GemRecord
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.ui.widget.ExpandableLayout
import com.renrilio.momentopearl.ui.widget.RotateDrawable
import com.renrilio.momentopearl.util.ExpansionStorage
import com.renrilio.momentopearl.util.MenuBottomDialog
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.onClick
import com.renrilio.momentopearl.util.showIf

abstract class GemListAdapter(val activity: BaseActivity) :
    RecyclerView.Adapter<GemListAdapter.ViewHolder>() {

    abstract fun onRecordClick(gem: Gem, index: Int)
    abstract fun onRecordStar(gem: Gem, record: GemRecord)
    abstract fun onSwapRecords(gem: Gem, from: Int, to: Int)
    /**
     * The confirm lambdas passed here and to onRenameGem and onRemoveGem carry the local
     * follow-up; nothing changes in this adapter unless the implementation calls them.
     */
    abstract fun onRenameRecord(gem: Gem, record: GemRecord, confirm: () -> Unit)
    abstract fun onRemoveRecord(gem: Gem, record: GemRecord, confirm: () -> Unit)

    abstract fun onLockGem(gem: Gem)
    abstract fun onRenameGem(gem: Gem, confirm: () -> Unit)
    abstract fun onRemoveGem(gem: Gem, confirm: () -> Unit)
    abstract fun onGemLongClick(gem: Gem)

    abstract fun onShareGem(gem: Gem)
    abstract fun onStopShareGem(gem: Gem)
    abstract fun onToggleSharingNotifications(gem: Gem, callback: () -> Unit)

    /**
     * Backing list whose indexes are the adapter positions; updateGems replaces it wholesale and
     * removeGem edits it in place.
     */
    private val mGems = ArrayList<Gem>()

    /**
     * Holders are recycled across gems, so mGem is set in bind; a listener firing before the first
     * bind would hit the uninitialized lateinit.
     */
    inner class ViewHolder(val mFrame: View) : RecyclerView.ViewHolder(mFrame) {
        // Rotated by updateChevron to follow how far the group is expanded.
        private val mChevronDrawable = RotateDrawable(
            AppCompatResources.getDrawable(itemView.context, R.drawable.vector_group_chevron)!!)

        lateinit var mGem: Gem
        // Nested adapter for the gem's records; it forwards each record event unchanged to the
        // outer abstract methods, so one subclass handles both levels.
        private val mRecordAdapter = object : GemRecordListAdapter() {
            override fun onRecordClick(gem: Gem, index: Int) {
                this@GemListAdapter.onRecordClick(gem, index)
            }

            override fun onRecordStar(gem: Gem, record: GemRecord) {
                this@GemListAdapter.onRecordStar(gem, record);
            }

            override fun onSwapRecords(gem: Gem, from: Int, to: Int) {
                this@GemListAdapter.onSwapRecords(gem, from, to)
            }

            override fun onRenameRecord(gem: Gem, record: GemRecord, confirm: () -> Unit) {
                this@GemListAdapter.onRenameRecord(gem, record, confirm)
            }

            override fun onRemoveRecord(gem: Gem, record: GemRecord, confirm: () -> Unit) {
                this@GemListAdapter.onRemoveRecord(gem, record, confirm)
            }

        }

        // Kept as a field so the same Runnable instance can be cancelled by cancelUiTask; it reads
        // mGem when it runs, so a rebound holder reports its current gem.
        val mLongClickTimeoutProc = Runnable {
            onGemLongClick(mGem)
        }
        // Long.MIN_VALUE marks that no press is in progress.
        var mTouchTime : Long = Long.MIN_VALUE

        // Fires the long click after LONG_CLICK_DURATION and swallows the click that follows it
        private val mTouchListener = View.OnTouchListener { _, event ->
            when(event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    mTouchTime =  System.currentTimeMillis()
                    // Returning false on DOWN (below) lets the frame's own touch handling
                    // continue, which the click listener needs.
                    Util.runUiLater(LONG_CLICK_DURATION, mLongClickTimeoutProc)
                }
                MotionEvent.ACTION_UP -> {
                    Util.cancelUiTask(mLongClickTimeoutProc)

                    val duration = System.currentTimeMillis() - mTouchTime
                    mTouchTime = Long.MIN_VALUE

                    // Example: held 3500 ms, the long click fired at 3000 and true consumes the
                    // UP, so the click does not also toggle expansion; released at 1200 ms, the
                    // task is cancelled and the normal click goes through.
                    if (duration > LONG_CLICK_DURATION)
                        return@OnTouchListener true
                }
                MotionEvent.ACTION_CANCEL -> {
                    // A cancelled gesture, such as a parent taking over for scrolling, must not
                    // fire the long click later.
                    mTouchTime = Long.MIN_VALUE
                    Util.cancelUiTask(mLongClickTimeoutProc)
                }
                else -> {}
            }

            return@OnTouchListener false
        }

        init {
            mFrame.findViewById<ImageView>(R.id.gem_group_chevron).setImageDrawable(mChevronDrawable)
            mFrame.findViewById<LinearLayout>(R.id.gem_group_frame).setOnTouchListener(mTouchListener)
            mFrame.findViewById<LinearLayout>(R.id.gem_group_frame).setOnClickListener(onClick {
                // The flag lives on the gem so a rebind shows the same state; toggle animates the
                // layout to match.
                mGem.expanded = !mGem.expanded
                mFrame.findViewById<ExpandableLayout>(R.id.gem_group_expand_frame).toggle()
            })
            mFrame.findViewById<ExpandableLayout>(R.id.gem_group_expand_frame).setListener(
                ExpandableLayout.OnExpansionUpdateListener {
                    _, _ -> updateChevron()
            })
            mFrame.findViewById<ImageView>(R.id.gem_group_lock).setOnClickListener(onClick {
                // lock is a nullable Boolean where null means no lock; the icon is only shown when
                // it is non-null, so the !! holds for clicks on the visible icon. The view is
                // refreshed before the callback runs.
                mGem.lock = !mGem.lock!!

                updateGemView()

                onLockGem(mGem)
            })

            mFrame.findViewById<RecyclerView>(R.id.gem_group_records).layoutManager =
                LinearLayoutManager(itemView.context, LinearLayoutManager.VERTICAL, false)

            mFrame.findViewById<RecyclerView>(R.id.gem_group_records).adapter = mRecordAdapter
            mFrame.findViewById<ImageView>(R.id.gem_group_sharing).setOnClickListener(onClick {
                var subtitle : String
                // The owner sees the peer's email in the subtitle; anyone else sees the owner's.
                if (mGem.shareInfo?.owned == true)
                    subtitle = activity.getString(R.string.gem_group_sharing_menu_subtitle_own,
                        mGem.shareInfo?.peerEmail)
                else
                    subtitle = activity.getString(R.string.gem_group_sharing_menu_subtitle, mGem.shareInfo?.ownerEmail)

                MenuBottomDialog(activity, mGem.name, subtitle)
                    .setItems(createSharingMenu())
                    .show()
            })

            mFrame.findViewById<ImageView>(R.id.gem_group_menu).setOnClickListener(onClick {
                val items = ArrayList<MenuBottomDialog.Item>()

                // Shared gems offer rename only to the owner, plus the sharing items. Unshared
                // gems offer rename, share only when a lock value exists, and a destructive
                // remove.
                if (mGem.shared) {
                    if (mGem.shareInfo!!.owned) {
                        items.add(MenuBottomDialog.Item(
                            R.drawable.vector_rename,
                            R.string.rename_gem_title,
                            this::renameGem))
                    }
                    items.addAll(createSharingMenu())
                }
                else {
                    items.add(MenuBottomDialog.Item(
                        R.drawable.vector_rename,
                        R.string.rename_gem_title,
                        this::renameGem))
                    if (mGem.lock != null)
                        items.add(MenuBottomDialog.Item(
                            R.drawable.vector_shared_gem,
                            R.string.gem_group_menu_share,
                            this::shareGem))

                    items.add(MenuBottomDialog.Item(
                        R.drawable.vector_delete,
                        R.string.gem_group_menu_remove,
                        this::removeGem).destructive())
                }
                MenuBottomDialog(activity, mGem.name,
                    activity.getString(R.string.gem_group_menu_subtitle)).setItems(items).show()
            })
        }

        fun createSharingMenu() : List<MenuBottomDialog.Item>
        {
            val items = ArrayList<MenuBottomDialog.Item>()

            // One notification item whose icon and label show the action opposite to the current
            // setting, followed by a destructive stop-sharing item.
            if (mGem.shareInfo?.notificationsEnabled == true) {
                items.add(MenuBottomDialog.Item(
                    R.drawable.vector_notifications_off,
                    R.string.gem_group_sharing_menu_notifications_off,
                    this::toggleSharingNotifications))
            }
            else {

                items.add(MenuBottomDialog.Item(
                    R.drawable.vector_notifications_on,
                    R.string.gem_group_sharing_menu_notifications_on,
                    this::toggleSharingNotifications))

            }

            items.add(MenuBottomDialog.Item(
                R.drawable.vector_delete,
                R.string.gem_group_sharing_menu_stop,
                this::stopSharing).destructive())

            return items
        }

        fun renameGem() {
            // updateGemView is passed as confirm, so the new name is shown once the implementation
            // confirms.
            onRenameGem(mGem, this::updateGemView)
        }

        fun shareGem() {
            onShareGem(mGem)
        }

        private fun stopSharing() {
            onStopShareGem(mGem)
        }

        private fun toggleSharingNotifications() {
            onToggleSharingNotifications(mGem) {
                // The local flag flips only inside the callback, which leaves the timing to the
                // implementation.
                mGem.shareInfo!!.notificationsEnabled = !mGem.shareInfo!!.notificationsEnabled
                updateGemView()
            }
        }

        fun removeGem() {
            onRemoveGem(mGem) {
                // The index is looked up when confirm runs rather than captured earlier, because
                // the list may have changed by then; -1 (the gem is no longer present) does
                // nothing.
                val index = mGems.indexOf(mGem)
                if (index != -1) {
                    mGems.removeAt(index)
                    notifyItemRemoved(index)
                }
            }
        }

        fun updateChevron() {
            // The expansion value times 90 gives the chevron angle; for example, 0.5 gives 45
            // degrees.
            mChevronDrawable.angle = mFrame.findViewById<ExpandableLayout>(R.id.gem_group_expand_frame)
                .getExpansion() * 90
        }

        fun updateGemView() {
            mFrame.findViewById<TextView>(R.id.gem_group_name).text = mGem.name
            // false applies the state without animating, so a recycled holder shows the new gem's
            // state at once.
            mFrame.findViewById<ExpandableLayout>(R.id.gem_group_expand_frame).setExpanded(mGem.expanded, false)

            updateChevron()

            showIf(mFrame.findViewById<ImageView>(R.id.gem_group_sharing), mGem.shared)
            if (mGem.shared)
                // Dimmed to 0.3 only when shareInfo exists and notifications are explicitly off; a
                // null shareInfo leaves full opacity.
                mFrame.findViewById<ImageView>(R.id.gem_group_sharing).alpha =
                    if (mGem.shareInfo?.notificationsEnabled == false)
                        0.3f
                    else
                        1f

            val locked = mGem.lock != null
            showIf(mFrame.findViewById<ImageView>(R.id.gem_group_lock), locked)
            if (locked) {
                val lock = mGem.lock!!
                // true shows the closed lock, false the open one; null hides the icon above.
                val lockIcon = if (lock) R.drawable.vector_lock_closed else R.drawable.vector_lock_open
                mFrame.findViewById<ImageView>(R.id.gem_group_lock).setImageDrawable(
                    AppCompatResources.getDrawable(itemView.context, lockIcon))
            }
        }

        fun bind(gem: Gem) {
            // mGem must be set before updateGemView, which reads it throughout.
            mGem = gem
            mRecordAdapter.setGem(gem)

            updateGemView()
        }
    }

    fun updateGems(gems : List<Gem>) {
        // The outgoing gems go to store before the clear and the incoming ones to restore after
        // the add; reversing this would store the new list instead of the old.
        val storage: ExpansionStorage = expansionStorage
        storage.store(mGems)

        mGems.clear()
        mGems.addAll(gems)
        storage.restore(mGems)

        // The list is replaced wholesale, so every row is refreshed.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mGems.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val gem = mGems[position]
        holder.bind(gem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.view_gem_group,
            parent, false)

        return ViewHolder(v)
    }

    fun detach() {
        // The storage lives in the companion object and is shared by every adapter instance, so
        // state stored here can later be restored by updateGems on any instance.
        expansionStorage.store(mGems)
    }

    private companion object
    {
        // Used both as the delay before the long click fires and as the press length that swallows
        // the following click.
        const val LONG_CLICK_DURATION = 3000L
        val expansionStorage = ExpansionStorage()
    }
}
