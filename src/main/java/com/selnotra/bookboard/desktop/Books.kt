/*
 * Turns book files into chapters of paragraphs and supports reading over them. Plain text and EPUB
 * are decoded by decodeBytes and split into paragraphs. reflowParagraphs then rejoins paragraphs
 * whose lines look hard-wrapped, and chunkLong cuts any that are very long. EPUB reading goes from
 * container.xml to the OPF manifest and spine and then into each XHTML chapter, keeping images as
 * Picture blocks in reading order. The position helpers treat a book as one flat run of
 * paragraphs, with each chapter counted as at least one slot, so that textProgress and
 * placeForProgress map back and forth between a place and a 0 to 1 fraction.
 */
package com.selnotra.bookboard.desktop

import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLDecoder
import java.nio.charset.Charset
import java.util.Base64
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Chooses a format by extension alone, ignoring case, so "Book.EPUB" is EPUB; any other extension
 * gives null.
 */
fun formatOf(file: File): BookFormat? = when (file.extension.lowercase()) {
    "txt" -> BookFormat.TXT
    "epub" -> BookFormat.EPUB
    "pdf" -> BookFormat.PDF
    "mp3" -> BookFormat.MP3
    else -> null
}

/**
 * Sniffs audio from the leading bytes: either an ID3 tag header, or an MPEG frame sync where the
 * first byte is 0xFF and the top three bits of the second are set (0xFF 0xFB passes). Fewer than
 * three bytes never pass.
 */
fun isMp3(bytes: ByteArray): Boolean {
    if (bytes.size < 3) return false
    if (bytes[0] == 'I'.code.toByte() && bytes[1] == 'D'.code.toByte() && bytes[2] == '3'.code.toByte()) return true
    return bytes.size >= 2 &&
        bytes[0] == 0xFF.toByte() &&
        (bytes[1].toInt() and 0xE0) == 0xE0
}

/**
 * Checks the size on disk before reading, so a file over 20 MB (20 × 1024 × 1024 bytes) is refused
 * without being loaded.
 */
fun openTxt(file: File): List<Chapter> {
    if (file.length() > 20L * 1024 * 1024) error("This text file is larger than 20 MB.")
    return chaptersFromText(decodeBytes(file.readBytes()), file.nameWithoutExtension)
}

/**
 * Same path for bytes already in memory; fallbackTitle names any text before the first heading.
 */
fun openTxt(bytes: ByteArray, fallbackTitle: String): List<Chapter> {
    if (bytes.size > 20 * 1024 * 1024) error("This text file is larger than 20 MB.")
    return chaptersFromText(decodeBytes(bytes), fallbackTitle)
}

/**
 * Builds chapters line by line. Non-blank lines join with spaces into a paragraph in buffer, and a
 * blank line ends it. A heading line such as "Chapter 12" or "PART iv" closes the current chapter
 * and becomes the next title. Throws when no paragraph is found.
 */
private fun chaptersFromText(text: String, fallbackTitle: String): List<Chapter> {
    // Normalises Windows and old Mac line endings so split('\n') sees every line.
    val source = text.replace("\r\n", "\n").replace('\r', '\n')
    val heading = Regex("(?i)^(chapter|part)\\s+(\\d+|[ivxlc]+)\\b.*")
    val chapters = ArrayList<Chapter>()
    var title = fallbackTitle
    var lines = ArrayList<String>()
    var buffer = StringBuilder()
    fun endParagraph() {
        val paragraph = buffer.toString().trim()
        if (paragraph.isNotEmpty()) lines.add(paragraph)
        buffer.clear()
    }
    fun flush() {
        // Reflow even .txt: rejoin paragraphs broken mid-sentence into real paragraphs.
        val paragraphs = reflowParagraphs(lines)
        if (paragraphs.isNotEmpty()) chapters.add(Chapter(title, paragraphs))
        lines = ArrayList()
    }
    for (raw in source.split('\n')) {
        val line = raw.trim()
        if (heading.matches(line)) {
            endParagraph()
            // Flushes only once something has been gathered or a chapter exists, so a heading on
            // the first line just renames the opening chapter. Two headings in a row add nothing,
            // since flush skips empty chapters.
            if (lines.isNotEmpty() || buffer.isNotEmpty() || chapters.isNotEmpty()) flush()
            title = line
            continue
        }
        if (line.isEmpty()) {
            endParagraph()
            continue
        }
        if (buffer.isNotEmpty()) buffer.append(' ')
        buffer.append(line)
    }
    endParagraph()
    flush()
    if (chapters.isEmpty()) error("This text file is empty.")
    return chapters
}

/**
 * Reduces an HTML fragment to paragraphs. Script and style bodies go, <br> and closing block tags
 * become line breaks, and every other tag becomes a space. Each line then has runs of spaces, tabs
 * and no-break spaces collapsed, and empty lines are dropped before reflowing.
 */
fun htmlToParagraphs(html: String): List<String> {
    val withoutScripts = html.replace(Regex("(?is)<(script|style)[^>]*>.*?</\\1>"), " ")
    val withBreaks = withoutScripts.replace(Regex("(?i)<br\\s*/?>"), "\n")
    val withBlockEnds = withBreaks.replace(Regex("(?i)</(p|div|h[1-6]|li|tr|blockquote)>"), "\n")
    // Entities are decoded after tags are stripped, so an escaped "&lt;p&gt;" survives as literal
    // text.
    val text = decodeEntities(withBlockEnds.replace(Regex("<[^>]+>"), " "))
    val paragraphs = text.split('\n')
        .map { it.replace(Regex("[ \\t\\u00A0]+"), " ").trim() }
        .filter { it.isNotEmpty() }
    return reflowParagraphs(paragraphs)
}

/**
 * Merges a paragraph with the ones after it while joinsWithNext says it was cut short, then splits
 * any result over 1400 characters. joinsWithNext sees the merged piece, so merging stops once that
 * piece passes 140 characters.
 */
private fun reflowParagraphs(paragraphs: List<String>): List<String> {
    if (paragraphs.isEmpty()) return paragraphs
    val out = ArrayList<String>()
    var index = 0
    while (index < paragraphs.size) {
        var piece = paragraphs[index]
        while (index + 1 < paragraphs.size && joinsWithNext(piece, paragraphs[index + 1])) {
            index++
            piece = piece.trimEnd() + " " + paragraphs[index].trimStart()
        }
        out.add(piece)
        index++
    }
    return out.flatMap { chunkLong(it) }
}

// A line of wrapped-looking length that does not end a sentence continues into the next one.
private fun joinsWithNext(current: String, next: String): Boolean {
    val line = current.trim()
    val following = next.trim()
    // Only pieces 48 to 140 characters long, followed by one of at least 48, count as wrapped; a
    // short line or a short next line is treated as a real paragraph end.
    if (line.length !in 48..140 || following.length < 48) return false
    if (Regex("(?i)^(chapter|part)\\b.*").matches(following)) return false
    // Closing quotes and brackets are ignored, so a line ending in 'said "no."' still ends at the
    // full stop.
    val last = line.trimEnd('"', '\'', '\u201d', '\u2019', ')', ']').lastOrNull() ?: return true
    return last != '.' && last != '!' && last != '?'
}

/**
 * Decodes a data URI's payload only when the header before the first comma mentions base64.
 * Whitespace is removed first, and bad Base64 gives null instead of throwing.
 */
private fun decodeDataImage(src: String): ByteArray? {
    val comma = src.indexOf(',')
    if (comma < 0) return null
    if (!src.substring(0, comma).contains("base64", true)) return null
    val data = src.substring(comma + 1).replace(Regex("\\s+"), "")
    return runCatching { Base64.getDecoder().decode(data) }.getOrNull()
}

fun decodeEntities(text: String): String = text
    .replace("&nbsp;", " ")
    .replace("&lt;", "<")
    .replace("&gt;", ">")
    .replace("&quot;", "\"")
    .replace("&apos;", "'")
    .replace(Regex("&#(x?[0-9A-Fa-f]+);")) { match ->
        val raw = match.groupValues[1]
        // A leading x or X marks hex; a number that fails to parse becomes 0 and so is dropped.
        val code = (if (raw.startsWith("x") || raw.startsWith("X")) raw.drop(1).toIntOrNull(16) else raw.toIntOrNull()) ?: 0
        // "&#233;" and "&#x2014;" decode to characters. Code points outside 1 to 0x10FFFF are
        // dropped.
        if (code in 1 until 0x110000) Character.toString(code) else ""
    }
    // Last, so an escaped entity such as "&amp;lt;" stays the literal text "&lt;".
    .replace("&amp;", "&")

// Splits very long paragraphs into pieces, breaking at a space where one is near enough.
private fun chunkLong(text: String): List<String> {
    // Paragraphs up to 1400 characters stay whole. Longer ones are cut about every 1200
    // characters, moving back to the last space at or before the limit when that space lies more
    // than 400 characters into the piece; otherwise the cut falls mid-word. A 3000-character
    // paragraph with no spaces gives pieces of 1200, 1200 and 600.
    if (text.length <= 1400) return listOf(text)
    val parts = ArrayList<String>()
    var start = 0
    while (start < text.length) {
        var end = (start + 1200).coerceAtMost(text.length)
        if (end < text.length) {
            val space = text.lastIndexOf(' ', end)
            if (space > start + 400) end = space
        }
        val piece = text.substring(start, end).trim()
        if (piece.isNotEmpty()) parts.add(piece)
        start = end
    }
    return parts
}

fun textProgress(chapters: List<Chapter>, chapter: Int, paragraph: Int): Float {
    if (chapters.isEmpty()) return 0f
    // Each chapter counts as at least one slot, so an empty chapter still has a position.
    val lengths = chapters.map { it.paragraphs.size.coerceAtLeast(1) }
    val total = lengths.sum()
    if (total <= 1) return 0f
    val safeChapter = chapter.coerceIn(0, lengths.lastIndex)
    val before = lengths.take(safeChapter).sum() + paragraph.coerceIn(0, lengths[safeChapter] - 1)
    // Divides by total - 1 so the last paragraph maps to exactly 1. Example: chapters of 3 and 2
    // paragraphs give a total of 5. Chapter 1, paragraph 1 gives (3 + 1) / 4 = 1.0, and chapter 0,
    // paragraph 2 gives 0.5.
    return (before.toFloat() / (total - 1)).coerceIn(0f, 1f)
}

/**
 * Inverts textProgress: the fraction picks a flat slot, which is then walked through the chapter
 * sizes. With sizes 3 and 2, fraction 0.5 gives slot (0.5 × 4) = 2, which is chapter 0, paragraph
 * 2. Any slot past the end falls into the last chapter.
 */
fun placeForProgress(chapters: List<Chapter>, fraction: Float): Pair<Int, Int> {
    if (chapters.isEmpty()) return 0 to 0
    val lengths = chapters.map { it.paragraphs.size.coerceAtLeast(1) }
    val total = lengths.sum().coerceAtLeast(1)
    var remaining = (fraction.coerceIn(0f, 1f) * (total - 1)).toInt()
    for ((chapter, size) in lengths.withIndex()) {
        if (remaining < size || chapter == lengths.lastIndex) {
            return chapter to remaining.coerceIn(0, size - 1)
        }
        remaining -= size
    }
    return 0 to 0
}

/**
 * Counts words from the given paragraph to the end of the book and divides by 220 words a minute,
 * rounding down but never below one minute. Under 40 words gives 0, and 500 words gives 2.
 */
fun minutesLeft(chapters: List<Chapter>, chapter: Int, paragraph: Int): Int {
    if (chapters.isEmpty()) return 0
    var words = 0
    for ((index, item) in chapters.withIndex()) {
        if (index < chapter) continue
        val start = if (index == chapter) paragraph.coerceAtLeast(0) else 0
        for (line in item.paragraphs.drop(start)) {
            words += line.split(Regex("\\s+")).count { it.isNotBlank() }
        }
    }
    if (words < 40) return 0
    return (words / 220.0).toInt().coerceAtLeast(1)
}

/**
 * Finds case-insensitive, non-overlapping matches of the trimmed query, each with up to 24
 * characters of context on either side. Queries shorter than two characters give nothing, and no
 * hits are added once 300 are collected. Chapter and paragraph indices fill the first two TextHit
 * slots, with 0 in the third.
 */
fun findTextHits(chapters: List<Chapter>, query: String): List<TextHit> {
    val needle = query.trim()
    if (needle.length < 2) return emptyList()
    val hits = ArrayList<TextHit>()
    for ((chapter, item) in chapters.withIndex()) {
        for ((paragraph, text) in item.paragraphs.withIndex()) {
            var from = 0
            while (from < text.length && hits.size < 300) {
                val at = text.indexOf(needle, from, ignoreCase = true)
                if (at < 0) break
                val start = (at - 24).coerceAtLeast(0)
                val end = (at + needle.length + 24).coerceAtMost(text.length)
                hits.add(TextHit(chapter, paragraph, 0, text.substring(start, end).replace('\n', ' ')))
                from = at + needle.length
            }
        }
    }
    return hits
}

/**
 * Works like findTextHits but over page strings. Whitespace runs are collapsed to one space first,
 * so a phrase split across lines still matches. The page index goes in the third TextHit slot,
 * with 0 in the first two.
 */
fun findPageHits(pages: List<String>, query: String): List<TextHit> {
    val needle = query.trim()
    if (needle.length < 2) return emptyList()
    val hits = ArrayList<TextHit>()
    for ((page, text) in pages.withIndex()) {
        val clean = text.replace(Regex("\\s+"), " ")
        var from = 0
        while (from < clean.length && hits.size < 300) {
            val at = clean.indexOf(needle, from, ignoreCase = true)
            if (at < 0) break
            val start = (at - 24).coerceAtLeast(0)
            val end = (at + needle.length + 24).coerceAtMost(clean.length)
            hits.add(TextHit(0, 0, page, clean.substring(start, end)))
            from = at + needle.length
        }
    }
    return hits
}

/**
 * Byte limit for an image kept inside an EPUB chapter; larger images are left out.
 */
private const val MAX_INLINE_IMAGE = 1_500_000

/**
 * Reads title and creator from the first elements with those local names in the OPF package
 * document, falling back to the file name for a blank title. Any failure, including a missing OPF,
 * gives null.
 */
fun readEpubMeta(file: File): EpubMeta? = runCatching {
    ZipFile(file).use { zip ->
        val path = opfPath(zip) ?: return null
        val doc = parseXml(bytes(zip, path))
        EpubMeta(
            textOf(doc, "title").ifBlank { file.nameWithoutExtension },
            textOf(doc, "creator"),
        )
    }
}.getOrNull()

/**
 * Picks the cover item in this order: the manifest id named by a meta element with name "cover",
 * then an item whose properties include cover-image, then an image item with "cover" in its href
 * or id. The href is resolved against the OPF's folder. Bytes that fail Covers.isImage, or any
 * failure, give null.
 */
fun epubCover(file: File): ByteArray? = runCatching {
    ZipFile(file).use { zip ->
        val opf = opfPath(zip) ?: return null
        val doc = parseXml(bytes(zip, opf))
        val items = descendants(doc)
            .filter { local(it) == "item" }
        val explicitId = descendants(doc)
            .firstOrNull { local(it) == "meta" && attr(it, "name").equals("cover", true) }
            ?.let { attr(it, "content") }

        val item = items.firstOrNull { !explicitId.isNullOrBlank() && attr(it, "id") == explicitId }
            ?: items.firstOrNull { attr(it, "properties")?.contains("cover-image") == true }
            ?: items.firstOrNull {
                val type = attr(it, "media-type").orEmpty()
                val href = attr(it, "href").orEmpty()
                val id = attr(it, "id").orEmpty()
                type.startsWith("image/") && (href.contains("cover", true) || id.contains("cover", true))
            }
            ?: return null

        val href = attr(item, "href") ?: return null
        bytes(zip, zipPath(opf, href)).takeIf { Covers.isImage(it) }
    }
}.getOrNull()

/**
 * Matches img and SVG image tags separately; the \b keeps <img from also matching <image.
 */
private val imgTag = Regex("""(?is)<img\b[^>]*>""")
private val imageTag = Regex("""(?is)<image\b[^>]*>""")
private val srcAttr = Regex("""(?is)\bsrc\s*=\s*(['"])(.*?)\1""")
/**
 * Values are captured between a matching pair of quotes; hrefAttr also takes the xlink:href used
 * by SVG image tags.
 */
private val hrefAttr = Regex("""(?is)\b(?:xlink:)?href\s*=\s*(['"])(.*?)\1""")

/**
 * Reads chapters in spine order. The manifest maps each id to its href and media type, and each
 * spine itemref not marked linear="no" is looked up there. Entries that are HTML neither by media
 * type nor by extension are skipped. Chapters that yield no text or images are skipped without
 * using up a number for "Chapter N" titles. Throws if nothing readable remains.
 */
fun openEpub(file: File): List<Chapter> = ZipFile(file).use { zip ->
    val opfPath = opfPath(zip) ?: error("This EPUB could not be read.")
    val opf = parseXml(bytes(zip, opfPath))
    val items = LinkedHashMap<String, Pair<String, String>>()
    for (node in descendants(opf)) {
        if (local(node) != "item") continue
        val id = attr(node, "id") ?: continue
        val href = attr(node, "href") ?: continue
        items[id] = href to attr(node, "media-type").orEmpty()
    }
    // Figures are kept: one pass walks each chapter top to bottom,
    // so every image sits between the words that introduce or follow it.
    val chapters = ArrayList<Chapter>()
    var index = 1
    for (node in descendants(opf)) {
        if (local(node) != "itemref" || attr(node, "linear") == "no") continue
        val idref = attr(node, "idref") ?: continue
        val item = items[idref] ?: continue
        val href = item.first
        val contentType = item.second
        val clean = href.substringBefore('#').substringBefore('?')
        if (!contentType.isNullOrBlank() && !contentType.contains("html", true) &&
            !clean.endsWith(".xhtml", true) && !clean.endsWith(".html", true) && !clean.endsWith(".htm", true)
        ) continue
        val path = zipPath(opfPath, clean)
        val html = runCatching { decodeBytes(bytes(zip, path)) }.getOrNull() ?: continue
        // Resolves image sources against the chapter's own path, not the OPF's, and turns a
        // missing or unreadable entry into null.
        val read = { source: String -> runCatching { bytes(zip, zipPath(path, source.substringBefore('#').substringBefore('?'))) }.getOrNull() }

        // The head's text (its title above all) is no part of the chapter's paragraphs.
        val body = html.replace(Regex("""(?is)<(script|style|head)\b[^>]*>.*?</\1>"""), " ")
        // Tags from both patterns are sorted by position so the text-and-image walk below stays in
        // document order.
        val tags = (imgTag.findAll(body) + imageTag.findAll(body)).sortedBy { it.range.first }
        val paragraphs = ArrayList<String>()
        val blocks = ArrayList<Block>()
        var from = 0
        // Turns the body slice from the end of the previous tag up to `to` into text blocks; the
        // check keeps a slice from ever running backwards.
        fun words(to: Int) {
            if (to < from) return
            for (paragraph in htmlToParagraphs(body.substring(from, to))) {
                paragraphs.add(paragraph)
                blocks.add(Block.Text(paragraph))
            }
        }
        for (tag in tags) {
            words(tag.range.first)
            val raw = tag.value
            val source = srcAttr.find(raw)?.groupValues?.get(2)
                ?: hrefAttr.find(raw)?.groupValues?.get(2)
            if (!source.isNullOrBlank()) {
                // Inline data URIs are decoded, and other sources are read from the archive.
                // Anything over MAX_INLINE_IMAGE or failing Covers.isImage is dropped without
                // notice.
                val data = if (source.startsWith("data:image", true)) decodeDataImage(source) else read(source)
                if (data != null && data.size <= MAX_INLINE_IMAGE && Covers.isImage(data)) blocks.add(Block.Picture(data))
            }
            // The next text slice begins just after this tag, so the tag's own markup never
            // reaches the paragraphs.
            from = tag.range.last + 1
        }
        // Trailing words after the final image.
        words(body.length)
        if (blocks.isNotEmpty()) {
            // The title comes from the first h1 or h2 in the full chapter HTML, else from its
            // title element, reduced to plain text; with neither, the chapter is numbered.
            val heading = Regex("""(?is)<h[1-2][^>]*>(.*?)</h[1-2]>""").find(html)
                ?: Regex("""(?is)<title[^>]*>(.*?)</title>""").find(html)
            val title = heading?.groupValues?.get(1)?.let(::htmlToParagraphs)?.firstOrNull() ?: "Chapter $index"
            // Text that only repeats the title is dropped, unless nothing would be left.
            val cleanBlocks = blocks.filterNot { it is Block.Text && it.text.equals(title, ignoreCase = true) }
            val shown = cleanBlocks.ifEmpty { blocks }
            // Falls back to every paragraph when the shown blocks hold no text, as when a
            // chapter's only text repeats its title beside an image.
            val shownParagraphs = shown.filterIsInstance<Block.Text>().map { it.text }.ifEmpty { paragraphs }
            chapters.add(Chapter(title, shownParagraphs, shown))
            index++
        }
    }
    if (chapters.isEmpty()) error("This EPUB has no readable text.")
    chapters
}

/**
 * Copies in-memory EPUB bytes to a uniquely named file in scratchDir, since ZipFile reads from a
 * file. The finally block removes the copy whether parsing succeeds or throws, overwriting it with
 * a single byte before deleting it.
 */
fun openEpub(bytes: ByteArray, scratchDir: File): List<Chapter> {
    scratchDir.mkdirs()
    val copy = File(scratchDir, "read-${System.nanoTime()}.bin")
    return try {
        copy.writeBytes(bytes)
        openEpub(copy)
    } finally {
        if (copy.exists()) {
            runCatching { copy.writeBytes(ByteArray(1)) }
            copy.delete()
        }
    }
}

/**
 * Finds container.xml, at META-INF/ or under any folder and ignoring case, and takes the first
 * double-quoted full-path value, normalised, as the OPF's location. Returns null if either is
 * missing.
 */
private fun opfPath(zip: ZipFile): String? {
    val container = zip.entries().asSequence()
        .firstOrNull { it.name.equals("META-INF/container.xml", true) || it.name.endsWith("/container.xml", true) }
        ?: return null
    val xml = decodeBytes(zip.getInputStream(container).use { it.readBytes() })
    val opf = Regex("full-path\\s*=\\s*\"([^\"]+)\"").find(xml)?.groupValues?.get(1) ?: return null
    return normalizeZip(opf)
}

/**
 * Looks up an entry by its normalised name, then by a case-insensitive match against every
 * normalised entry name; throws if neither finds it.
 */
private fun bytes(zip: ZipFile, name: String): ByteArray {
    val normalized = normalizeZip(name)
    val entry = zip.getEntry(normalized)
        ?: zip.entries().asSequence().firstOrNull { normalizeZip(it.name).equals(normalized, true) }
        ?: error("Missing $normalized")
    return zip.getInputStream(entry).use { it.readBytes() }
}

/**
 * Decodes percent escapes in the href while keeping a literal + as +, then resolves it against the
 * folder of the base path; a leading / means the archive root. Example: base OEBPS/content.opf
 * with href text/ch%201.xhtml gives OEBPS/text/ch 1.xhtml.
 */
private fun zipPath(opfPath: String, href: String): String {
    val decoded = URLDecoder.decode(href.replace("+", "%2B"), Charsets.UTF_8)
    val folder = opfPath.substringBeforeLast('/', "")
    val combined = when {
        decoded.startsWith("/") -> decoded
        folder.isEmpty() -> decoded
        else -> "$folder/$decoded"
    }
    return normalizeZip(combined)
}

/**
 * Uses forward slashes, drops empty and . segments, and lets .. remove the previous segment but
 * never climb above the root: a/./b/../c becomes a/c, and ../x becomes x.
 */
private fun normalizeZip(path: String): String {
    val out = ArrayList<String>()
    for (part in path.replace('\\', '/').split('/')) {
        when (part) {
            "", "." -> Unit
            ".." -> if (out.isNotEmpty()) out.removeAt(out.lastIndex)
            else -> out.add(part)
        }
    }
    return out.joinToString("/")
}

/**
 * Namespace awareness gives elements the localName that local() reads. Secure processing is
 * switched on, and DOCTYPE declarations are refused where the parser supports that feature;
 * runCatching lets parsers without it carry on.
 */
private fun parseXml(bytes: ByteArray): Element {
    val factory = DocumentBuilderFactory.newInstance()
    factory.isNamespaceAware = true
    factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true)
    runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
    return factory.newDocumentBuilder().parse(ByteArrayInputStream(bytes)).documentElement
}

/**
 * Walks depth-first, parent before children, and includes the root element itself.
 */
private fun descendants(element: Element): List<Element> {
    val out = ArrayList<Element>()
    fun walk(node: Element) {
        out.add(node)
        val children = node.childNodes
        for (index in 0 until children.length) {
            val child = children.item(index)
            if (child is Element) walk(child)
        }
    }
    walk(element)
    return out
}

/**
 * localName is null when an element was built without namespace awareness, so the prefix before
 * the colon is cut from nodeName instead.
 */
private fun local(element: Element): String = element.localName ?: element.nodeName.substringAfter(':')

/**
 * Tries the exact attribute name first, then any attribute whose local name or unprefixed name
 * matches, so opf:role would match role.
 */
private fun attr(element: Element, name: String): String? {
    if (element.hasAttribute(name)) return element.getAttribute(name)
    val attributes = element.attributes ?: return null
    for (i in 0 until attributes.length) {
        val attribute = attributes.item(i)
        if (attribute.localName == name || attribute.nodeName.substringAfter(':') == name) {
            attribute.nodeValue?.let { return it }
        }
    }
    return null
}

/**
 * Takes the trimmed text of the first element, root included, with this local name, or an empty
 * string when there is none.
 */
private fun textOf(element: Element, localName: String): String =
    descendants(element).firstOrNull { local(it) == localName }?.textContent?.trim().orEmpty()

// Skips a UTF-8 byte order mark and honours an encoding declared near the start, defaulting to UTF-8.
private fun decodeBytes(bytes: ByteArray): String {
    val start = if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) 3 else 0
    // Only the first 180 bytes after any BOM are scanned, as ASCII, for an encoding="..." such as
    // an XML declaration gives; an unknown charset name also falls back to UTF-8.
    val head = String(bytes.copyOfRange(start, (start + 180).coerceAtMost(bytes.size)), Charsets.US_ASCII)
    val charset = Regex("encoding\\s*=\\s*['\"]([^'\"]+)").find(head)?.groupValues?.get(1)
        ?.let { runCatching { Charset.forName(it) }.getOrNull() ?: Charsets.UTF_8 }
        ?: Charsets.UTF_8
    return String(bytes.copyOfRange(start, bytes.size), charset)
}
