package com.lansavio.ui.screens

/**
 * Make markdown safe to render on the offline path by reducing images, links and
 * autolinks to their plain text.
 */
fun offlineMarkdown(content: String): String = content
    .replace(IMAGE, "$1")
    // `[text](url)` reduces to its text.
    .replace(LINK, "$1")
    // CommonMark's autolink form, `<URL>`. It has no bracket syntax around it, so
    // neither of the patterns above can touch it; unwrap it to the bare text.
    .replace(AUTOLINK, "$1")

/**
 * Applied before LINK, which would otherwise turn "![alt](src)" into "!alt".
 */
private val IMAGE = Regex("""!\[([^\]\n]*)]\([^)\n]*\)""")
/**
 * Neither part may span a newline, so an unclosed bracket never swallows later lines.
 */
private val LINK = Regex("""\[([^\]\n]*)]\([^)\n]*\)""")
// Requires a scheme so it matches a link rather than any `<` in ordinary text ("1 < 2").
private val AUTOLINK = Regex("""<([a-zA-Z][a-zA-Z0-9+.-]{1,31}:[^\s<>]*)>""")
