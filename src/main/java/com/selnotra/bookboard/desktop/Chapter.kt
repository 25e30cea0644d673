package com.selnotra.bookboard.desktop

/**
 * One chapter's content in reading order. `paragraphs` is the prose
 * alone, `blocks` is everything to draw; by default one text block per
 * paragraph.
 */
data class Chapter(val title: String, val paragraphs: List<String>, val blocks: List<Block> = paragraphs.map { Block.Text(it) })
