/*
 * Open subclass of FirmwareParser that adds no members or behavior.
 */
package strings

import app.oblanex.FirmwareParser

open class TextBase : FirmwareParser() {
}
