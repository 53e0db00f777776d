package unnamed;

/**
 * A form field. inputType: 0 text, 1 password, 2 hidden, 3 checkbox, 4 radio, 6 image, 7 submit,
 * 8 reset, 10 input panel, 11 file, 12 other text-like.
 */
public final class InputElement extends Element {

	public int inputType;
	public String name;
	public String value;
	/** The WML input format, such as "*N" or "5N"; "m" marks the search box. */
	public String format;
	public boolean checked;
	/** The radio group. */
	public String group;
	public FormAction form;
	public String href;
	public String text;
	/** Inline editing (state 103) and its caret position in value. */
	public boolean editing;
	public int caret;

	public InputElement(DataRecord owner) {
		super(owner);
	}

	/**
	 * Sets value and puts the caret at its end. Returns true when the value changed.
	 */
	public final boolean setValue(String newValue) {
		boolean changed = newValue == null ? value != null : !newValue.equals(value);
		value = newValue;
		caret = newValue == null ? 0 : newValue.length();
		return changed;
	}
}
