/*
 * Describes one form field: its id, label, help text, requiredness and FieldType.
 */
package com.lanvetix.landabex.model.form;

public class FormField {
	public String customFormFieldId;
	public String label;
	public String description;
	public boolean isRequired;
	public FieldType fieldType;
}
