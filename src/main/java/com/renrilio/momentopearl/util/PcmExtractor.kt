/*
 * Decodes the first track of an audio file into raw PCM with MediaExtractor and MediaCodec. The
 * extractor is opened in the constructor, and its track format supplies channels, sample rate and
 * duration. The decoder is created lazily on the first extractSamples call. extractSamples feeds
 * compressed samples in and drains decoded output in one loop, passes each chunk to the callback,
 * and then stops the decoder. release frees both the decoder and the extractor.
 */
package com.renrilio.momentopearl.util

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File

class PcmExtractor(private val inputFile: File) {
    private val extractor = MediaExtractor().apply { setDataSource(inputFile.absolutePath); selectTrack(0) }
    private val format = extractor.getTrackFormat(0)
    private val decoder by lazy(LazyThreadSafetyMode.NONE) {
        val mime = format.getString(MediaFormat.KEY_MIME)!!
        MediaCodec.createDecoderByType(mime).apply { configure(format, null, null, 0) }
    }
    private val TIMEOUT = 5000L

    val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
    val duration: Long = format.getLong(MediaFormat.KEY_DURATION)

    fun extractSamples(onSamplesReady: (ByteArray, Int) -> Unit) {
        val info = MediaCodec.BufferInfo()
        decoder.start()
        // The buffer is reused for every callback and replaced only when a chunk is larger, so the
        // callback must copy any bytes it keeps; a 6000-byte chunk swaps the 4096-byte array for a
        // 6000-byte one.
        var largestSize = 4096
        var outputBuffer = ByteArray(largestSize)
        // gives up after 50 loop passes without any decoded output
        var safety = 0
        var eof = false
        var inputDone = false
        while (!eof && safety < 50) {
            safety++
            if (!inputDone) {
                val inIndex = decoder.dequeueInputBuffer(TIMEOUT)
                if (inIndex >= 0) {
                    val buffer = decoder.getInputBuffer(inIndex)!!
                    var sampleSize = extractor.readSampleData(buffer, 0)
                    var presentationTimeUs = 0L
                    // A negative size means no samples remain, so an empty buffer flagged
                    // end-of-stream is queued; the decoder then flushes and later emits the flag
                    // that ends the loop.
                    if (sampleSize < 0) {
                        inputDone = true
                        sampleSize = 0
                    } else presentationTimeUs = extractor.sampleTime
                    decoder.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                    if (!inputDone) extractor.advance()
                }
            }
            val outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT)
            if (outIndex >= 0) {
                val outBuffer = decoder.getOutputBuffer(outIndex)!!
                // Limits the read to the valid bytes of this chunk.
                outBuffer.position(info.offset)
                outBuffer.limit(info.offset + info.size)
                if (info.size > 0) {
                    if (info.size > largestSize) {
                        largestSize = info.size
                        outputBuffer = ByteArray(largestSize)
                    }
                    safety = 0
                    outBuffer.get(outputBuffer, 0, info.size)
                    onSamplesReady(outputBuffer, info.size)
                }
                decoder.releaseOutputBuffer(outIndex, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) eof = true
            }
        }
        decoder.stop()
    }

    fun release() {
        decoder.release()
        extractor.release()
    }
}
