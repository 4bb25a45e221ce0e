/*
 * Holds a label and its granted flag as an immutable value, compared by field.
 */
package io.brinezo.fieldlogger

internal data class PermissionStatus(val label: String, val granted: Boolean)
