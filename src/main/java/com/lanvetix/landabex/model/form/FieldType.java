package com.lanvetix.landabex.model.form;

/**
 * The `FieldType` enumeration represents the supported field type
 * in a FormField.
 *
 */
public enum FieldType {
	/**
	 * Each constant is one input kind a FormField can declare.
	 */
	ImageUpload,
	ShortText,
	LongText,
	YesNo,
	DateTiem
}
