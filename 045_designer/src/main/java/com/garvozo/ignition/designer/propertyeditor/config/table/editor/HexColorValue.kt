package com.garvozo.ignition.designer.propertyeditor.config.table.editor

/**
 * Marker editor class used in place of [Integer] for color properties; see [SpecializedEditors.translateEditorClass].
 */
class HexColorValue
