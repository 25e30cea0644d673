package com.selnotra.bookboard.desktop

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.Header
import javazoom.jl.decoder.SampleBuffer
import kotlin.concurrent.withLock

/**
 * Plays an MP3 file on a background thread. With [open]'s `streaming` set, it
 * keeps reading a file that is still being written until `finished` reports true.
 */
class AudioEngine(private val onUpdate: (playing: Boolean, fraction: Float, elapsed: String, total: String, buffering: Boolean) -> Unit)
    : AutoCloseable {

    private val gate = ReentrantLock()
    private val resumed = gate.newCondition()

    // A worker that open() or stop() has let go of reads true here, even after the flag is reset.
    @Volatile private var stop = false
        get() = field || worker !== Thread.currentThread()
    @Volatile private var paused = true
    @Volatile private var seekTo = -1            // frame to jump to, -1 = none
    @Volatile private var frame = 0              // frames played so far
    @Volatile private var total = 1              // frames the whole recording is found to hold
    @Volatile private var live = false           // keep reading as it grows
    @Volatile private var done: () -> Boolean = { true }
    private var framesPerSecond = 38f
    private var bytesPerFrame = 0.0

    @Volatile private var worker: Thread? = null

    fun open(
        file: File,
        expectedBytes: Long = file.length(),
        streaming: Boolean = false,
        finished: () -> Boolean = { true },
    ) {
        // Ends any earlier playback before the shared flags are reset, so the old worker exits on
        // stop rather than seeing the new state.
        stop()
        stop = false
        paused = false
        frame = 0
        seekTo = -1
        live = streaming
        done = finished
        total = 1
        val thread = Thread({
            runCatching {
                val timing = measure(file, expectedBytes.coerceAtLeast(1))
                framesPerSecond = timing.framesPerSecond
                bytesPerFrame = timing.bytesPerFrame
                total = timing.frames.coerceAtLeast(1)
                onUpdate(false, 0f, clock(0), clock(total), true)
                var from = 0
                while (!stop) {
                    // Consumes a pending seek and clears it; without one, playback resumes at the
                    // last frame reached.
                    val want = seekTo.also { seekTo = -1 }.let { if (it >= 0) it else from }
                    // A seek to fraction 1 yields total, so the target is clamped to the last
                    // frame.
                    from = want.coerceIn(0, (total - 1).coerceAtLeast(0))
                    var resumeFrom = -1
                    val input: InputStream = if (live) {
                        TailStream(file, done,
                            { stop },
                            { wait -> if (wait) onUpdate(false, fraction(), clock(frame), clock(total), true) })
                    } else {
                        FileInputStream(file)
                    }
                    input.use { raw ->
                        val bitstream = Bitstream(raw)
                        val decoder = Decoder()
                        var line: SourceDataLine? = null
                        var index = 0
                        try {
                            while (!stop && seekTo < 0) {
                                if (paused) {
                                    line?.stop()            // hold, keeping the hardware buffer
                                    // The timed wait rechecks stop and seek every 200 ms as well
                                    // as on each signal.
                                    gate.withLock { while (paused && !stop && seekTo < 0) resumed.await(200, TimeUnit.MILLISECONDS) }
                                    if (!paused && !stop) line?.start()
                                }
                                if (stop || seekTo >= 0) break
                                val header = readFrame(bitstream)
                                if (header == null) {
                                    if (live && !done()) resumeFrom = from   // not finished — read further
                                    break
                                }
                                // Each pass reopens the file from its start, so frames before the
                                // target are read and dropped without decoding; seeking costs time
                                // in proportion to its position.
                                if (index < from) {
                                    bitstream.closeFrame()      // discard, but keep the index honest
                                    index += 1
                                    continue
                                }
                                val decoded = decoder.decodeFrame(header, bitstream) as SampleBuffer
                                if (line == null) {
                                    // The frame's own length, as measure() takes it: an MPEG-1
                                    // frame holds 1152 samples, an MPEG-2 frame 576.
                                    framesPerSecond = (1000f / header.ms_per_frame()).coerceAtLeast(1f)
                                    // 16-bit signed little-endian, matching the low-byte-first
                                    // packing below.
                                    val format = AudioFormat(decoded.sampleFrequency.toFloat(), 16, decoded.channelCount, true, false)
                                    val opened = AudioSystem.getSourceDataLine(format)
                                    opened.open(format)
                                    opened.start()
                                    line = opened
                                }
                                val samples = decoded.bufferLength
                                val raw = decoded.buffer
                                // Two bytes per sample: 1152 stereo samples become 4608 bytes.
                                val bytes = ByteArray(samples shl 1)
                                var at = 0
                                for (i in 0 until samples) {
                                    val s = raw[i].toInt()
                                    bytes[at++] = s.toByte()
                                    bytes[at++] = (s shr 8).toByte()
                                }
                                line?.write(bytes, 0, samples shl 1)
                                bitstream.closeFrame()
                                index += 1
                                from = index
                                frame = index
                                // Reports every 8 frames, about five times a second at 38 frames
                                // per second.
                                if (index % 8 == 0) onUpdate(!paused, fraction(), clock(frame), clock(total), false)
                            }
                        } finally {
                            // Lets buffered audio finish before the line is closed; a line held by a
                            // pause is not drained, as drain would wait for it to start again.
                            runCatching { if (!paused) line?.drain() }
                            runCatching { line?.stop() }
                            runCatching { line?.close() }
                            runCatching { bitstream.close() }
                        }
                    }
                    // The loop then reopens the file and skips back to the same frame.
                    if (resumeFrom >= 0) {            // ran out of a recording still being written
                        onUpdate(false, fraction(), clock(frame), clock(total), true)
                        from = resumeFrom
                        seekTo = resumeFrom           // pick up exactly where playback left off
                        // Gives the writer time to append more before the file is read again.
                        Thread.sleep(60)
                        continue
                    }
                    // A normal end stops playback; only a pending seek starts another pass.
                    if (seekTo < 0) break
                }
            }
            // Runs after a normal end, a stop, or any failure caught above.
            onUpdate(false, fraction(), clock(frame), clock(total), false)
        }, "BookBoardAudio")
        // A daemon thread does not keep the JVM alive on exit.
        thread.isDaemon = true
        // Set before the start, so the new worker sees itself as the current one.
        worker = thread
        thread.start()
    }

    /** Translate bytes read off a growing MP3 into frames — the clock follows. */
    fun noteSize(bytes: Long) {
        // Does nothing until the first header has set bytesPerFrame.
        if (bytes <= 0 || bytesPerFrame <= 0) return
        val framed = (bytes / bytesPerFrame).toInt().coerceAtLeast(1)
        // The estimate only ever grows.
        if (framed > total) total = framed
    }

    fun toggle() {
        gate.withLock { paused = !paused; resumed.signalAll() }
        onUpdate(!paused, fraction(), clock(frame), clock(total), false)
    }

    fun seek(fraction: Float) {
        seekTo = (fraction.coerceIn(0f, 1f) * total).toInt()
        gate.withLock { resumed.signalAll() }
    }

    fun skip(seconds: Int) {
        // Skipping -10 seconds at 38.3 frames per second moves back 383 frames.
        val delta = (seconds * framesPerSecond).toInt()
        seekTo = (frame + delta).coerceIn(0, total - 1)
        gate.withLock { resumed.signalAll() }
    }

    fun stop() {
        stop = true
        gate.withLock { resumed.signalAll() }
        // Waits at most 800 ms for the worker to finish.
        worker?.join(800)
        worker = null
    }

    override fun close() = stop()

    /**
     * Clamped because frames played can run past an estimated total.
     */
    private fun fraction(): Float = (frame.toFloat() / total).coerceIn(0f, 1f)

    /** `null` when the stream has ended or the frame could not be read. */
    private fun readFrame(bitstream: Bitstream): Header? =
        runCatching { bitstream.readFrame() }.getOrNull()

    /** Waits briefly for some data, then estimates the timing from the first frame header. */
    private fun measure(file: File, expectedBytes: Long): Timing {
        val deadline = System.nanoTime() + 20_000_000_000L   // bounded even if the source runs dry
        // Waits for 2048 bytes unless the writer is done, playback stops or 20 seconds pass.
        while (file.length() < 2048 && live && !done() && !stop && System.nanoTime() < deadline) Thread.sleep(40)
        FileInputStream(file).use { input ->
            val bitstream = Bitstream(input)
            return try {
                // With no header readable yet, falls back to default timing.
                val header = bitstream.readFrame() ?: return Timing(38f, 418.0, 1)
                val rate = (1000f / header.ms_per_frame()).coerceAtLeast(1f)
                val bpf = ((header.bitrate() * header.ms_per_frame()) / 8000.0).coerceAtLeast(1.0)
                // Uses whichever size is larger, capped to fit an Int.
                val whole = expectedBytes.coerceAtLeast(file.length()).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                Timing(rate, bpf, header.max_number_of_frames(whole).coerceAtLeast(1))
            } finally {
                runCatching { bitstream.close() }
            }
        }
    }

    private fun clock(at: Int): String {
        // Frame 3830 at 38.3 frames per second is 100 seconds, shown as "1:40".
        val secs = (at / framesPerSecond).toInt().coerceAtLeast(0)
        val h = secs / 3600; val m = secs % 3600 / 60; val s = secs % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }
}
