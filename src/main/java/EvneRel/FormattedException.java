/*
 * A SchemaException built from an error number and message, adding nothing.
 */
package EvneRel;

public class FormattedException extends SchemaException {
	public FormattedException(String number, String message) {
		super(number, message);
	}
}
