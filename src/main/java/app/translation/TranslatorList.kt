/*
 * Wraps a list of translators whose element type is left open as List<*>.
 */
package app.translation

class TranslatorList(val translators: List<*>)
