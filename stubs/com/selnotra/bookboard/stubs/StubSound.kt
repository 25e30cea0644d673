// Stand-in for the sound device (the sound card and its Java Sound mixer), which these machines lack:
// without it AudioSystem finds no SourceDataLine and AudioEngine stops at its first frame. Java Sound
// finds this provider through META-INF/services/javax.sound.sampled.spi.MixerProvider. Its line takes
// 16-bit PCM at the format's real rate through a small buffer, so write blocks and the frame clock
// advances as on a real card; stop pauses it. With -Dstub.sound.out=<file> everything written is
// kept there as one WAV file (e.g. `soxi <file>`, `sox <file> -n stat`).
package com.selnotra.bookboard.stubs

import java.io.File
import java.io.RandomAccessFile
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.spi.MixerProvider

/** Offers the one stand-in mixer. */
class StubMixerProvider : MixerProvider() {
    override fun getMixerInfo(): Array<Mixer.Info> = arrayOf(StubMixer.info)

    override fun getMixer(info: Mixer.Info?): Mixer {
        // A null info asks for the provider's default mixer.
        if (info == null || info == StubMixer.info) return StubMixer
        throw IllegalArgumentException("Not this provider's mixer: $info")
    }
}

/** A mixer with source lines only: 16-bit signed PCM, mono or stereo, any rate. */
object StubMixer : Mixer {
    val info = object : Mixer.Info("Stub sound device", "bookboard stubs", "Plays into nothing, at the real rate", "1") {}

    private val formats = listOf(false, true).flatMap { big ->
        listOf(1, 2).map { channels ->
            AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED.toFloat(), 16, channels, channels * 2,
                AudioSystem.NOT_SPECIFIED.toFloat(), big)
        }
    }
    private val sourceInfo = DataLine.Info(SourceDataLine::class.java, formats.toTypedArray(), AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED)

    @Volatile private var open = false

    override fun getMixerInfo(): Mixer.Info = info
    override fun getSourceLineInfo(): Array<Line.Info> = arrayOf(sourceInfo)
    override fun getTargetLineInfo(): Array<Line.Info> = emptyArray()
    override fun getSourceLineInfo(info: Line.Info): Array<Line.Info> = if (info.matches(sourceInfo)) arrayOf(sourceInfo) else emptyArray()
    override fun getTargetLineInfo(info: Line.Info): Array<Line.Info> = emptyArray()
    override fun isLineSupported(info: Line.Info): Boolean = info.matches(sourceInfo)

    override fun getLine(info: Line.Info): Line {
        if (!isLineSupported(info)) throw IllegalArgumentException("Unsupported line: $info")
        // The asked-for format (when it names one) becomes the line's default for open().
        val asked = (info as? DataLine.Info)?.formats?.firstOrNull { it.sampleRate > 0 && it.channels > 0 }
        return StubLine(asked ?: AudioFormat(44100f, 16, 2, true, false))
    }

    override fun getMaxLines(info: Line.Info): Int = if (isLineSupported(info)) AudioSystem.NOT_SPECIFIED else 0
    override fun getSourceLines(): Array<Line> = emptyArray()
    override fun getTargetLines(): Array<Line> = emptyArray()
    override fun synchronize(lines: Array<out Line>?, maintainSync: Boolean) = throw IllegalArgumentException("No synchronization")
    override fun unsynchronize(lines: Array<out Line>?) = throw IllegalArgumentException("No synchronization")
    override fun isSynchronizationSupported(lines: Array<out Line>?, maintainSync: Boolean) = false

    override fun getLineInfo(): Line.Info = Line.Info(Mixer::class.java)
    override fun open() { open = true }
    override fun close() { open = false }
    override fun isOpen() = open
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type?) = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException("No controls")
    override fun addLineListener(listener: LineListener?) {}
    override fun removeLineListener(listener: LineListener?) {}
}

/**
 * A source line whose buffer empties at the format's byte rate while it runs. Bytes played are
 * counted from the clock, never past what was written, so an empty buffer holds the position.
 */
class StubLine(private var format: AudioFormat) : SourceDataLine {
    private val lock = Object()
    private var open = false
    private var running = false
    private var bufferBytes = 0
    private var written = 0L       // bytes taken by write
    private var played = 0.0       // bytes the clock has consumed
    private var ticked = 0L        // System.nanoTime of the last clock update

    private val bytesPerSecond get() = format.frameRate * format.frameSize

    /** Advances the clock; call holding [lock]. */
    private fun tick() {
        val now = System.nanoTime()
        if (running) played = minOf(written.toDouble(), played + (now - ticked) * bytesPerSecond / 1e9)
        ticked = now
    }

    private fun queued(): Int = (written - played.toLong()).toInt()

    override fun open(format: AudioFormat, bufferSize: Int) {
        require(format.encoding == AudioFormat.Encoding.PCM_SIGNED && format.sampleSizeInBits == 16) { "Only 16-bit signed PCM: $format" }
        synchronized(lock) {
            if (open) return
            this.format = format
            // A tenth of a second unless asked otherwise, in whole frames.
            val asked = if (bufferSize > 0) bufferSize else (bytesPerSecond / 10).toInt()
            bufferBytes = (asked / format.frameSize).coerceAtLeast(1) * format.frameSize
            written = 0
            played = 0.0
            ticked = System.nanoTime()
            open = true
        }
    }

    override fun open(format: AudioFormat) = open(format, AudioSystem.NOT_SPECIFIED)
    override fun open() = open(format)

    override fun write(b: ByteArray, off: Int, len: Int): Int {
        require(len % format.frameSize == 0) { "Write whole frames: $len bytes" }
        var done = 0
        synchronized(lock) {
            while (done < len && open) {
                tick()
                val room = (bufferBytes - queued()) / format.frameSize * format.frameSize
                if (room <= 0) {
                    // Sleeps about as long as one frame of room takes to free, or until start/close.
                    lock.wait(if (running) 5 else 50)
                    continue
                }
                val n = minOf(room, len - done)
                StubRecording.append(format, b, off + done, n)
                written += n
                done += n
            }
        }
        return done
    }

    override fun drain() {
        synchronized(lock) {
            // As on a real card, a stopped line does not drain.
            while (open && running) {
                tick()
                if (queued() <= 0) return
                lock.wait(5)
            }
        }
    }

    override fun flush() {
        synchronized(lock) {
            tick()
            played = written.toDouble()
            lock.notifyAll()
        }
    }

    override fun start() {
        synchronized(lock) {
            tick()
            running = true
            lock.notifyAll()
        }
    }

    override fun stop() {
        synchronized(lock) {
            tick()
            running = false
            lock.notifyAll()
        }
    }

    override fun close() {
        synchronized(lock) {
            open = false
            running = false
            lock.notifyAll()
        }
    }

    override fun isOpen() = synchronized(lock) { open }
    override fun isRunning() = synchronized(lock) { tick(); running && queued() > 0 }
    override fun isActive() = isRunning()
    override fun getFormat(): AudioFormat = format
    override fun getBufferSize() = synchronized(lock) { bufferBytes }
    override fun available() = synchronized(lock) { tick(); bufferBytes - queued() }
    override fun getLongFramePosition() = synchronized(lock) { tick(); played.toLong() / format.frameSize }
    override fun getFramePosition() = getLongFramePosition().toInt()
    override fun getMicrosecondPosition() = (getLongFramePosition() * 1_000_000 / format.frameRate).toLong()
    override fun getLevel() = AudioSystem.NOT_SPECIFIED.toFloat()
    override fun getLineInfo(): Line.Info = DataLine.Info(SourceDataLine::class.java, format)
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type?) = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException("No controls")
    override fun addLineListener(listener: LineListener?) {}
    override fun removeLineListener(listener: LineListener?) {}
}

/** What the lines were given, as one WAV file named by `stub.sound.out`; restarted when the format changes. */
private object StubRecording {
    private var file: RandomAccessFile? = null
    private var format: AudioFormat? = null

    @Synchronized
    fun append(format: AudioFormat, b: ByteArray, off: Int, len: Int) {
        val name = System.getProperty("stub.sound.out")?.takeIf { it.isNotBlank() } ?: return
        if (file == null || !format.matches(this.format)) {
            file?.close()
            val out = RandomAccessFile(File(name), "rw").apply { setLength(0) }
            val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            header.put("RIFF".toByteArray()).putInt(36).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(format.channels.toShort()).putInt(format.sampleRate.toInt())
                .putInt((format.sampleRate * format.frameSize).toInt()).putShort(format.frameSize.toShort())
                .putShort(16).put("data".toByteArray()).putInt(0)
            out.write(header.array())
            file = out
            this.format = format
        }
        val out = file!!
        out.seek(out.length())
        if (format.isBigEndian) {
            // WAV holds little-endian samples.
            val swapped = ByteArray(len)
            for (i in 0 until len step 2) {
                swapped[i] = b[off + i + 1]
                swapped[i + 1] = b[off + i]
            }
            out.write(swapped)
        } else {
            out.write(b, off, len)
        }
        // The sizes are kept current, so the file can be read while playback goes on.
        val data = (out.length() - 44).toInt()
        out.seek(4)
        out.write(littleEndian(36 + data))
        out.seek(40)
        out.write(littleEndian(data))
    }

    private fun littleEndian(value: Int) = byteArrayOf(value.toByte(), (value shr 8).toByte(), (value shr 16).toByte(), (value shr 24).toByte())
}
