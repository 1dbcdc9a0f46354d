package scanner

/**
 * A decoded code.
 */
class ScanResult(private val text: String) {
    fun getText(): String = text
}
