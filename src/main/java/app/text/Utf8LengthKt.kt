/*
 * Counts the UTF-8 bytes of a string slice in one pass over its chars, without encoding it.
 */
package app.text

// Number of bytes the UTF-8 encoding of s[beginIndex, endIndex) takes; an unpaired surrogate counts as one byte.
fun utf8Length(s: String, beginIndex: Int = 0, endIndex: Int = s.length): Long {
    var begin = beginIndex;
    var end = endIndex;
    // Out-of-range bounds throw IllegalArgumentException before any char is read.
    if (begin < 0)
        throw IllegalArgumentException("beginIndex < 0: " + begin);
    if (end < begin)
        throw IllegalArgumentException("endIndex < beginIndex: " + end + " < " + begin);
    if (end > s.length)
        throw IllegalArgumentException("endIndex > string.length: " + end + " > " + s.length);
    var i: Long = 0L;
    var j = begin;
    while (j < end) {
        var c: Char = s.get(j)
        // A char below U+0080 takes one byte, one below U+0800 takes two, and any other
        // non-surrogate takes three. For example, "a€" gives 1 + 3 = 4.
        if (c < 0x0080.toChar()) {
            ++i
        } else {
            var byteCount: Int
            when {
                c < 0x0800.toChar() -> byteCount = 2
                c < '\uD800' || c > '\uDFFF' -> byteCount = 3
                else -> {
                    // A high surrogate followed by a low one forms a pair, such as U+1F600: it
                    // counts 4 bytes and consumes both chars. A lone low surrogate, or a high one
                    // at the end or before a non-low char, counts 1 byte and advances one char.
                    val low = if (j + 1 < end) s.get(j + 1) else Char.MIN_VALUE;
                    if (c > 0xDBFF.toChar() || low < 0xDC00.toChar() || low > 0xDFFF.toChar()) {
                        i += 1L
                        j += 1
                        continue
                    }
                    i += 4L
                    j += 2
                    continue
                }
            }
            i += byteCount
        }
        ++j
    }
    return i;
}
