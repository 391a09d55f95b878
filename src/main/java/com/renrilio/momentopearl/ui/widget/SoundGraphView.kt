/*
 * Draws an audio file as a row of bars, one per time slice, and colours the bars whose slice the
 * playback position has reached. setup must run before anything else. It loads bar heights from a
 * .peaks file next to the audio; if that read fails, it decodes the audio with PcmExtractor and
 * writes the file. After that, setPosition redraws, and touches go to the listener as fractions of
 * the view width.
 */
package com.renrilio.momentopearl.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.controller.AudioPlaybackController
import com.renrilio.momentopearl.util.PcmExtractor
import com.renrilio.momentopearl.util.readShort
import com.renrilio.momentopearl.util.toBytes
import com.renrilio.momentopearl.util.toPx
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.LazyThreadSafetyMode
import kotlin.math.absoluteValue
import kotlin.math.max

class SoundGraphView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

	private lateinit var controller: AudioPlaybackController
	private lateinit var dragListener: OnDragListener
	private var hasData = false

	private var defaultColor = Color.WHITE
	private var playedColor = Color.BLACK
	private var peakGap = 2.toPx() // Pixels

	private val MAX_PEAKS = 100L
	private val MIN_PEAK_DURATION_US = 1000L
	private val MIN_PEAK_VALUE = 100

	private var maxPeak = -1

	private val peaksFile by lazy(LazyThreadSafetyMode.NONE) {
		File("${controller.audioFile.absolutePath}.peaks")
	}
	private var peaks = shortArrayOf(0)
	/**
	 * -1 means not yet known. A cache read leaves it at -1, and setup then fills it in.
	 */
	private var peakDuration = -1L // Microseconds

	// Paint
	private val defaultPaint: Paint
	private val playedPaint: Paint

	// Variables
	private var isDragging = false
	private var currentPosition = 0L

	init {
		if (attrs != null) {
			val a = context.obtainStyledAttributes(attrs, R.styleable.SoundGraphView)
			try {
				defaultColor = a.getColor(R.styleable.SoundGraphView_graphDefaultColor, defaultColor)
				playedColor = a.getColor(R.styleable.SoundGraphView_graphPlayedColor, playedColor)
			} finally {
				a.recycle()
			}
		}
		defaultPaint = Paint().apply {
			color = defaultColor
		}
		playedPaint = Paint().apply {
			color = playedColor
		}
	}

	/**
	 * Sums each sample's absolute value divided by the buffer's byte count, which is twice the
	 * sample count, so samples 100 and -300 in 4 bytes give 400 / 4 = 100.
	 */
	private fun calcPeak(buffer: ByteArrayOutputStream): Short {
		return fun(shorts: ShortArray): Short {
			return shorts.map { it.toFloat().absoluteValue / buffer.size() }
				.sum().toInt().toShort()
		}(toPeaks(buffer.toByteArray()))
	}

	private fun toPeaks(bytes: ByteArray) =
		ShortArray(bytes.size / 2) {
			bytes.readShort(it * 2) // Convert to peak
		}

	private fun savePeaks(bytes: ByteArray) {
		peaksFile.outputStream().use { it.write(bytes) }
	}

	/**
	 * Uses between 1 and MAX_PEAKS slices of at least MIN_PEAK_DURATION_US each: 10,000,000 gives
	 * 10,000 parts, capped to 100, so 100,000 per slice; 500 gives 0 parts, raised to 1, so one
	 * slice of 500.
	 */
	private fun getPeakDuration(extractor: PcmExtractor?): Long {
		val ex = extractor ?: PcmExtractor(controller.audioFile)
		// Divides length in 100 parts (minimum of 1 ms each)
		val duration = ex.duration
		// An extractor made here serves only for the duration.
		if (extractor == null) ex.release()
		return when {
			duration == 0L -> 0L
			else -> ((duration / (duration / MIN_PEAK_DURATION_US).coerceIn(1, MAX_PEAKS)).coerceAtLeast(1))
		}
	}

	private fun extractPeaks() {
		// Total samples, divided into peaks
		val af = controller.audioFile
		val extractor = PcmExtractor(af)
		extractor.also {
			peakDuration = getPeakDuration(it)

			// Empty audio still gets a two-byte cache, which loadPeaks reads without decoding
			// again.
			if (peakDuration == 0L) {
				peaks = shortArrayOf(0)
				savePeaks(byteArrayOf(0, 0))
				it.release()
				return
			}

			// Bytes per bar from one channel: at 44,100 Hz a 100,000 slice needs 4,410 samples,
			// which is 8,820 bytes.
			val totalSamples = (peakDuration.toFloat() * it.sampleRate / 1000000).toLong() * 2

			val samplesBuffer = ByteArrayOutputStream()
			val peaksBuffer = ByteArrayOutputStream()    // Already converted to short peak
			val peakBytes = ByteArray(2) { 0 }

			it.extractSamples { dat, size ->
				// Sample = 2 bytes (shorts)
				var i = 0
				var peakPos = 0
				while (i + 1 < size) {
					// Only the first channel of each frame is kept. The fill check runs before the
					// write, so a full buffer becomes a bar when the next sample arrives.
					if (peakPos == 0) {
						// Calc peak
						if (samplesBuffer.size() >= totalSamples) {
							calcPeak(samplesBuffer).toBytes(peakBytes) // Collect
							peaksBuffer.write(peakBytes)
							samplesBuffer.reset() // Reset
						}

						// Collect
						samplesBuffer.write(dat, i, 2)
					}
					// New peak sample
					i += 2
					peakPos++
					if (peakPos >= it.channels) {
						peakPos = 0
					}
				}
			}
			// New peak
			if (samplesBuffer.size() > 0) {
				// Still samples, convert to last peak
				calcPeak(samplesBuffer).toBytes(peakBytes) // Collect
				peaksBuffer.write(peakBytes)
			}

			// Complete
			it.release()
			// Save result
			peaks = toPeaks(peaksBuffer.toByteArray())
			savePeaks(peaksBuffer.toByteArray())
		}
	}

	private fun loadPeaks() = try {
		val bytes = peaksFile.readBytes()
		// A two-byte file marks audio with no duration, so the default single zero bar stays.
		if (bytes.size > 2) {
			// Existing data, read it
			peaks = toPeaks(bytes)
		}
		true
	} catch (e: Exception) {
		// Extract peaks
		try {
			// Any read failure, including a missing file, leads here. The result is false only if
			// decoding fails too.
			extractPeaks()
			true
		} catch (e2: Exception) {
			// No
			false
		}
	}

	override fun onTouchEvent(event: MotionEvent) = when (event.actionMasked) {
		// A down always claims the gesture and reports its position at once. Fractions are not
		// clamped, so a finger outside the view gives values below 0 or above 1.
		MotionEvent.ACTION_DOWN -> {
			isDragging = true
			dragListener.onDragStarted()
			dragListener.onDragMoved(event.x / width)
			true
		}
		MotionEvent.ACTION_MOVE -> when (isDragging) {
			true -> {
				dragListener.onDragMoved(event.x / width)
				isDragging
			}
			else -> isDragging
		}
		MotionEvent.ACTION_UP,
		MotionEvent.ACTION_CANCEL -> {
			val wasDragging = isDragging
			isDragging = false // First, set
			if (wasDragging) {
				dragListener.onDragComplete()
			}
			wasDragging
		}
		else -> false
	}

	override fun onDraw(canvas: Canvas) {
		if (!hasData) {
			return
		}
		val centerY = height / 2f
		// Width
		val peakWidth = when {
			// Bars share the width left after the gaps, in whole pixels: 100 bars, gap 4 and width
			// 1000 give (1000 - 396) / 100 = 6.
			peaks.size < 2 -> width
			else -> ((width - (peakGap * (peaks.size - 1))) / peaks.size).coerceAtLeast(1)
		}
		// Factor
		val factor = centerY / maxPeak
		// Draw
		var curX = 0f
		// A bar of maxPeak reaches from the centre to the edge. Each bar is at least 1 pixel on
		// each side of the centre.
		peaks.forEachIndexed { i, peak ->
			val peakHeight = (peak * factor).coerceAtLeast(1f)
			// Bar i starts at peakDuration * i and is drawn as played once the position reaches
			// that start.
			canvas.drawRect(
				curX,
				centerY - peakHeight,
				curX + peakWidth,
				centerY + peakHeight,
				when {
					// Not played
					peakDuration * i > currentPosition -> defaultPaint
					// Played
					else -> playedPaint
				}
			)
			curX += peakWidth + peakGap
		}
	}

	fun setup(audioController: AudioPlaybackController, onDragListener: OnDragListener): Boolean {
		controller = audioController
		dragListener = onDragListener
		// Try to load data
		hasData = loadPeaks()
		// On failure onDraw draws nothing. Otherwise maxPeak is set with a floor of
		// MIN_PEAK_VALUE, which keeps quiet or all-zero audio from being stretched and keeps the
		// draw factor finite.
		if (!hasData) {
			return false
		}
		// Calculate max peak
		maxPeak = peaks.fold(0) { a, b -> max(a, b.toInt()) }.coerceAtLeast(MIN_PEAK_VALUE)

		// Calculate current peak count
		if (peakDuration == -1L) {
			// A cache hit restores the bars but not their duration, so a separate extractor is
			// opened just to read the length.
			peakDuration = getPeakDuration(extractor = null)
		}
		return true
	}

	fun setPosition(position: Long) {
		currentPosition = position * 1000 // Microseconds, not milliseconds
		if (hasData) {
			invalidate()
		}
	}

	interface OnDragListener {
		fun onDragStarted()
		fun onDragMoved(fraction: Float)
		fun onDragComplete()
	}
}
