/*
 * Shows one saved record inside a page and picks a presenter for it based on its RecordType. The
 * presenter inflates the matching layout, fills in the title, date and share button, and reacts to
 * page selection and lifecycle calls. Content presenters first show a progress frame and launch
 * ReloadLambda on the host BaseActivity to fetch the file. Once publish succeeds, they swap the
 * progress frame for the content. The fragment keeps the selection flag itself, so that a
 * presenter built or a file finished after selection can still start playback.
 */
package com.renrilio.momentopearl.ui.playback

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.app.controller.AudioPlaybackController
import com.renrilio.momentopearl.data.model.RecordType
import com.renrilio.momentopearl.data.model.gem.GemRecord
import com.renrilio.momentopearl.ui.VideoControls
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.ui.bible.BibleActivity
import com.renrilio.momentopearl.ui.widget.DiamondImageButton
import com.renrilio.momentopearl.ui.widget.SoundGraphView
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.hide
import com.renrilio.momentopearl.util.isReadable
import com.renrilio.momentopearl.util.measure
import com.renrilio.momentopearl.util.onClick
import com.renrilio.momentopearl.util.show
import com.renrilio.momentopearl.util.showWaitDialog
import com.renrilio.momentopearl.util.unlimitedThreadDispatcher
import com.renrilio.momentopearl.util.visibleIf
import com.renrilio.momentopearl.util.helper.S3Helper
import com.pdfview.PDFView
import java.text.DateFormat
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlaybackFragment : Fragment()
{
    /**
     * Assigned in onCreateView before createPresenter runs, because every presenter's init reads
     * it.
     */
    lateinit var mRecord: GemRecord
    private var mPresenter: BasePresenter? = null
    /**
     * Records selection even while no presenter exists, so onCreateView and the content publish
     * methods can apply it later.
     */
    private var mSelected: Boolean = false

    private fun inflate(inflater: LayoutInflater, container: ViewGroup?, layoutResource: Int): View
    {
        return inflater.inflate(layoutResource, container, false)
    }

    private fun createPresenter(inflater: LayoutInflater, container: ViewGroup?): BasePresenter
    {
        // The when is used as an expression without else, so a new RecordType value will not
        // compile until it gets a layout and presenter here.
        return when(mRecord.type)
        {
            RecordType.TEXT -> TextPresenter(inflate(inflater, container, R.layout.fragment_playback_text))
            RecordType.URL -> UrlPresenter(inflate(inflater, container, R.layout.fragment_playback_url))
            RecordType.IMAGE -> ImagePresenter(inflate(inflater, container, R.layout.fragment_playback_image))
            RecordType.VIDEO -> VideoPresenter(inflate(inflater, container, R.layout.fragment_playback_video))
            RecordType.SOUND -> SoundPresenter(inflate(inflater, container, R.layout.fragment_playback_sound))
            RecordType.BIBLE -> BiblePresenter(inflate(inflater, container, R.layout.fragment_playback_bible))
            RecordType.PDF -> PdfPresenter(inflate(inflater, container, R.layout.fragment_playback_pdf))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // A missing argument or a value that is not a GemRecord yields a null view and leaves
        // mPresenter null, which turns the select, deselect, stop and cancel calls into no-ops.
        return getArguments()?.getSerializable("record")?.run {
            val record = this as? GemRecord ?: return null

            mRecord = record
            val presenter = createPresenter(inflater, container)
            mPresenter = presenter
            // setup runs before select, so content presenters have already started loading when a
            // pre-selected page applies its selection.
            presenter.setup()

            if (mSelected)
                presenter.select()

            presenter.view
        }
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
        // The presenter is cancelled after the base class has torn down the view; for content
        // presenters this also cancels the load monitor.
        mPresenter?.cancel()
    }

    fun onSelected()
    {
        mSelected = true
        // If the view is not created yet, only the flag changes; onCreateView replays it.
        mPresenter?.select()
    }

    fun onDeselected()
    {
        mSelected = false
        mPresenter?.deselect()
    }

    override fun onPause()
    {
        super.onPause()
        // On pause, sound presenters pause and keep their position, while video presenters pause
        // through their controller.
        mPresenter?.stop()
    }

    internal open inner class BasePresenter(val view: View)
    {
        /**
         * Null when the inflated layout has no record_share view; every use goes through a safe
         * call.
         */
        internal val mShareButton: View? = view.findViewById<View>(R.id.record_share)

        init
        {
            // TextPresenter's init runs after this one and overwrites this same view with the
            // record text.
            view.findViewById<TextView>(R.id.text)?.setText(mRecord.title)

            mShareButton?.setOnClickListener(::share.onClick)
            val date = mRecord.date
            if (date != null)
            {
                // Uses a long date and a medium time in the default locale.
                val dateText = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(date)
                view.findViewById<TextView>(R.id.record_date)?.setText(dateText)
            }
        }

        open fun setup()
        {

        }

        open fun select()
        {

        }

        open fun deselect()
        {

        }

        open fun stop()
        {

        }

        open fun cancel()
        {

        }

        open fun share()
        {
            // A detached fragment has no activity, so sharing silently does nothing.
            val activity = this@PlaybackFragment.activity ?: return

            try
            {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = mRecord.type.mimeType
                intent.putExtra(Intent.EXTRA_TEXT, mRecord.text)
                // Shares the record text as EXTRA_TEXT with the record type's MIME type. If no app
                // can handle the chooser intent, a short failure toast is shown instead.
                activity.startActivity(Intent.createChooser(intent, null))
            }
            catch (e: ActivityNotFoundException)
            {
                Toast.makeText(activity, R.string.failure_dialog_message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private inner class TextPresenter(view: View): BasePresenter(view)
    {
        init
        {
            view.findViewById<TextView>(R.id.text)?.setText(mRecord.text)
        }
    }

    private inner class UrlPresenter(view: View): BasePresenter(view)
    {
        init
        {
            view.findViewById<View>(R.id.open_button).setOnClickListener(::openUrl.onClick)
        }

        private fun openUrl()
        {
            Util.openUrl(view.context, mRecord.text)
        }

        override fun select()
        {
            // Selecting the page opens the link immediately, in addition to the button.
            openUrl()
        }
    }

    private inner class BiblePresenter(view: View): BasePresenter(view)
    {
        init
        {
            view.findViewById<View>(R.id.open_button).setOnClickListener(::openBible.onClick)
        }

        private fun openBible()
        {
            (activity as? BaseActivity)?.run {
                // The current activity is finished before BibleActivity is started from its
                // context.
                finish()
                startActivity(Intent(this, BibleActivity::class.java))
            }
        }

        override fun select()
        {
            openBible()
        }
    }

    internal abstract inner class BaseContentPresenter(view: View): BasePresenter(view)
    {
        /**
         * Holds the absolute path of the cached file after a successful base publish; it stays
         * null until then, which share checks.
         */
        protected var mFileName: String? = null
        internal val mReloadFrame: View = view.findViewById(R.id.reload_frame)
        internal val mProgressFrame: View = view.findViewById(R.id.progress_frame)
        internal val mProgress: ProgressBar = mProgressFrame.findViewById(R.id.progress)
        /**
         * cancel cancels this monitor and clears it, so a second cancel does nothing.
         */
        var mLoadMonitor: S3Helper.Monitor? = null
        private val mReloadButton: Button = mReloadFrame.findViewById(R.id.reload_button)

        init
        {
            mReloadButton.setOnClickListener(::reload.onClick)
        }

        override fun setup()
        {
            reload()
        }

        override fun share()
        {
            val fileName = mFileName
            if (fileName == null)
            {
                // Sharing before the file has loaded only shows a failure toast.
                Toast.makeText(this@PlaybackFragment.activity, R.string.failure_dialog_message, Toast.LENGTH_SHORT).show()
                return
            }

            val activity = activity as? BaseActivity
            if (activity == null)
                return

            val dialog = activity.showWaitDialog()
            // The wait dialog is handed to ShareLambda, which runs in the activity's coroutine
            // scope.
            activity.launch { ShareLambda(activity, fileName, this@PlaybackFragment, dialog)() }
        }

        override fun cancel()
        {
            mLoadMonitor?.cancel()
            mLoadMonitor = null
        }

        protected open suspend fun publish(fileName: String): Boolean
        {
            // The base publish only checks that the cached copy is readable and records its path.
            // Each subclass calls it first and gives up on false.
            val file = Util.cachedFile(fileName)
            if (!file.isReadable())
                return false

            mFileName = file.absolutePath
            return true
        }

        /**
         * Hook for adjusting the stored file name before loading; by default it returns the name
         * unchanged.
         */
        protected open fun fixFileName(fileName: String?) = fileName

        internal abstract val contentView: View

        internal suspend fun publishFromFile(fileName: String): Boolean
        {
            // On failure the frames are left as they are, so the progress frame stays visible.
            if (!publish(fileName))
                return false

            contentView.show()
            mShareButton?.show()
            mReloadFrame.hide()
            mProgressFrame.hide()
            return true
        }

        protected fun reload()
        {
            // Content and the share button stay hidden until publishFromFile succeeds.
            contentView.hide()
            mShareButton?.visibleIf(false)

            val fileName = fixFileName(mRecord.fileName)

            // With no file name the reload frame is shown but its button is hidden, so no retry is
            // offered.
            if (fileName == null)
            {
                mReloadFrame.show()
                mReloadButton.hide()
                return
            }

            mReloadFrame.hide()
            mProgressFrame.show()

            val activity = activity as? BaseActivity
            if (activity != null)
                // When the host is not a BaseActivity, nothing is launched and the progress frame
                // stays shown.
                activity.launch { ReloadLambda(this@PlaybackFragment, this@BaseContentPresenter, fileName)() }
        }
    }

    private inner class ImagePresenter(view: View): BaseContentPresenter(view)
    {
        private val mImage: ImageView = view.findViewById(R.id.image)

        override val contentView: View
            get() = mImage

        override suspend fun publish(fileName: String): Boolean
        {
            if (!super.publish(fileName))
                return false

            // A null bitmap fails the publish even though the cached file was readable.
            val bitmap = Util.loadBitmap(fileName) ?: return false

            mImage.setImageBitmap(bitmap)
            return true
        }
    }

    internal inner class SoundPresenter(view: View): BaseContentPresenter(view)
    {
        private val mContentFrame: View = view.findViewById(R.id.content_frame)
        private val mPlayButton: DiamondImageButton = mContentFrame.findViewById(R.id.play_button)
        private val mChronometer: TextView = mContentFrame.findViewById(R.id.chronometer)
        private val mDurationLabel: TextView = mContentFrame.findViewById(R.id.duration_label)
        /**
         * One controller per presenter; it is attached in setup and detached in cancel.
         */
        val mController = AudioPlaybackController()
        private val mControllerLink = ControllerLinkView(this@PlaybackFragment, this)
        private var mSoundGraph: SoundGraphView? = null
        private val mChronometerProc = ChronometerProcRunnable(this)
        @Suppress("LeakingThis") val mDragListener = DragListener(this@PlaybackFragment, this)
        private var mSoundProgress: SeekBar? = null

        init
        {
            // The same button toggles between pause and play depending on the controller's current
            // state.
            mPlayButton.setOnClickListener({ if (mController.isPlaying) pausePlayback() else startPlayback() }.onClick)
        }

        override val contentView: View
            get() = mContentFrame

        fun updateChronometer()
        {
            // Position and duration are only valid once the controller is prepared.
            if (!mController.isPrepared)
                return

            val ms = mController.position
            mChronometer.text = Util.formatDuration(ms)

            // publish sets only one of the graph or the seek bar, so exactly one of these two
            // calls takes effect.
            mSoundGraph?.setPosition(ms.toLong())
            mSoundProgress?.progress = ms
        }

        fun updateUi()
        {
            val buttonDrawableId = if (mController.isPlaying) R.drawable.vector_pause else R.drawable.vector_play
            mPlayButton.setImageDrawable(AppCompatResources.getDrawable(App.app(), buttonDrawableId))

            updateChronometer()
        }

        fun startPlayback()
        {
            // On a failed play the chronometer task is not scheduled and the UI keeps its previous
            // state.
            if (!mController.play())
            {
                Toast.makeText(this@PlaybackFragment.activity, R.string.record_sound_play_failed, Toast.LENGTH_SHORT).show()
                return
            }

            // Schedules the repeating chronometer runnable; pausePlayback and stopPlayback cancel
            // it.
            Util.runUiLater(task = mChronometerProc)
            updateUi()
        }

        fun pausePlayback()
        {
            mController.pause()
            Util.cancelUiTask(mChronometerProc)
            updateUi()
        }

        fun stopPlayback()
        {
            mController.stop()
            Util.cancelUiTask(mChronometerProc)
            updateUi()
        }

        override fun setup()
        {
            // The link is attached before super.setup starts the reload, so it is in place during
            // loading.
            mController.attach(mControllerLink)
            super.setup()
        }

        override fun select()
        {
            // If the sound is not prepared yet, publish starts playback later by checking
            // mSelected.
            if (mController.isPrepared)
                startPlayback()
        }

        override fun deselect()
        {
            // Leaving the page stops playback, whereas stop (called from onPause) only pauses it.
            stopPlayback()
        }

        override fun stop()
        {
            pausePlayback()
        }

        override fun cancel()
        {
            super.cancel()
            stopPlayback()
            // Detach comes last because stopPlayback still uses the controller.
            mController.detach()
        }

        override suspend fun publish(fileName: String): Boolean
        {
            if (!super.publish(fileName))
                return false

            // The sound is loaded on the IO dispatcher; a false result fails the whole publish.
            val loaded = withContext(Dispatchers.IO) { SoundPresenterSetupLambda(this@SoundPresenter, fileName)() }
            if (!loaded)
                return false

            val duration = mController.duration
            // Duration and the limit are compared directly. For example, with a limit of 60000, a
            // 90000 ms recording gets the seek bar and a 45000 ms one gets the graph.
            val maxGraphLength = this@PlaybackFragment.resources.getInteger(R.integer.sound_graph_max_len)
            // Long recordings get a seek bar instead of a sound graph
            if (duration > maxGraphLength)
            {
                view.findViewById<SeekBar>(R.id.sound_progress).run {
                    max = duration
                    setOnSeekBarChangeListener(mDragListener)
                    show()
                    mSoundProgress = this
                }
            }
            else
            {
                val graphView = view.findViewById<SoundGraphView>(R.id.sound_graph)
                // The graph is built on the IO dispatcher; if it cannot be shown, publish fails.
                val graphShown = withContext(Dispatchers.IO) { this@SoundPresenter.setupSoundGraph(graphView) }
                if (!graphShown)
                    return false

                graphView.run {
                    show()
                    mSoundGraph = this
                }
            }

            mDurationLabel.text = Util.formatDuration(duration)
            updateUi()

            // Covers a page that was selected while the file was still loading.
            if (mSelected)
                startPlayback()

            return true
        }
    }

    internal inner class VideoPresenter(view: View): BaseContentPresenter(view)
    {
        private val mContentFrame: View = view.findViewById(R.id.content_frame)
        val mMeasurementAnchor: View = view.findViewById(R.id.measurementAnchor)
        val mPlayerLink = VideoPlayerLink(this@PlaybackFragment, this)
        val mPlaybackController: VideoPlaybackControllerImpl = VideoPlaybackControllerImpl(this, view)
        val mControls: VideoControls = VideoControls(view, mPlaybackController)
        var mDataSource: String? = null
        /**
         * A latch with count one that awaitPrepare waits on; cancel counts it down so the wait
         * cannot hang after teardown.
         */
        var mPrepareAwaiter: CountDownLatch? = null
        /**
         * Null means the prepare outcome is unknown; playback resumes only when it is true.
         */
        var mPrepareResult: Boolean? = null

        override val contentView: View
            get() = mContentFrame

        override fun fixFileName(fileName: String?): String?
        {
            if (fileName == null)
                return null

            // .mov recordings are stored with the video extension
            val index = fileName.lastIndexOf(".mov", ignoreCase = true)
            if (index != -1)
                return fileName.replaceRange(index, index + 4, RecordType.VIDEO.ext)

            return fileName
        }

        override suspend fun publish(fileName: String): Boolean
        {
            if (!super.publish(fileName))
                return false

            // Non-null here because super.publish has just succeeded and set it.
            mDataSource = mFileName!!
            mPrepareResult = null
            mPrepareAwaiter = CountDownLatch(1)

            mMeasurementAnchor.requestLayout()
            // Once the anchor reports its measured width and height, VideoAttachAction receives
            // them.
            mMeasurementAnchor.measure { width, height -> VideoAttachAction(this)(width, height) }
            // awaitPrepare runs on unlimitedThreadDispatcher, and publish resumes only after it
            // returns.
            withContext(unlimitedThreadDispatcher) { this@VideoPresenter.awaitPrepare() }

            if (mSelected && mPrepareResult == true)
                mPlaybackController.resume()

            // Returns true even when preparation did not succeed; only the resume is skipped.
            return true
        }

        override fun select()
        {
            mPlaybackController.resume()
        }

        override fun deselect()
        {
            mPlaybackController.pause()
        }

        override fun stop()
        {
            deselect()
        }

        override fun cancel()
        {
            super.cancel()
            // Releases any pending awaitPrepare so the suspended publish can finish.
            mPrepareAwaiter?.countDown()
            mPlaybackController.detach()
        }
    }

    private inner class PdfPresenter(view: View): BaseContentPresenter(view)
    {
        private val mPdfView: PDFView = view.findViewById(R.id.content)

        override val contentView: View
            get() = mPdfView

        override suspend fun publish(fileName: String): Boolean
        {
            if (!super.publish(fileName))
                return false

            // The result of PDFView's show call becomes the publish result.
            return mPdfView.fromFile(Util.cachedFile(fileName).absolutePath).show()
        }
    }
}
