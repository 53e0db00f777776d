package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * A form, or a WML task (go, prev, refresh) kept in DataRecord.inBuffer. fields holds the
 * form's InputElements and SelectElements, or a go task's postfield Elements.
 */
public final class FormAction {

	/** Referenced by attribute 201 of the elements that run the task. */
	public int id;
	/** 1 go, 2 prev, 3 refresh. */
	public int type;
	public String label;
	/** The target address (form action or go href). */
	public String value;
	/** 0 is POST; anything else is GET. */
	public int method = 1;
	public String enctype;
	/** The multipart delimiter line, with its leading "--". */
	public String boundary;
	public boolean addReferer;
	public Vector fields = new Vector();

	public static String optionValue(SelectOption option) {
		return option.value == null ? "" : option.value;
	}

	/**
	 * Checks radio and clears the other radios of its group.
	 */
	public final void select(InputElement radio) {
		for (int i = 0, n = fields.size(); i < n; i++) {
			Object o = fields.elementAt(i);
			if (o instanceof InputElement) {
				InputElement other = (InputElement) o;
				if (other.inputType == 4 && other.group != null && other.group.equalsIgnoreCase(radio.group)) {
					other.checked = false;
				}
			}
		}
		radio.checked = true;
	}

	/**
	 * Puts every field back to the value the page gave it (attribute 160, checked from attribute
	 * 83, the initial select index and the options the page chose).
	 */
	public final void reset() {
		for (int i = 0, n = fields.size(); i < n; i++) {
			Object o = fields.elementAt(i);
			if (o instanceof InputElement) {
				InputElement input = (InputElement) o;
				if (input.inputType == 3 || input.inputType == 4) {
					String checked = input.getAttribute((short) 83);
					input.checked = checked != null
							&& (checked.equalsIgnoreCase("true") || checked.equalsIgnoreCase("checked"));
				} else if (input.inputType == 0 || input.inputType == 1 || input.inputType == 2
						|| input.inputType == 12) {
					input.setValue(input.getAttribute((short) 160));
				}
			} else if (o instanceof SelectElement) {
				SelectElement select = (SelectElement) o;
				select.selectedIndex = (byte) select.initialIndex;
				for (int j = 0, m = select.options.size(); j < m; j++) {
					Object op = select.options.elementAt(j);
					if (op instanceof SelectOption) {
						((SelectOption) op).selected = ((SelectOption) op).initial;
					}
				}
			}
		}
	}

	/**
	 * The urlencoded name=value pairs of the fields, joined by '&'. Values are encoded as
	 * WebResources.urlEncode does (UTF-8), whatever the page's charset.
	 */
	public final String buildQuery(InputElement button, String charset) {
		StringBuffer buf = new StringBuffer();
		Vector pairs = pairs(button);
		for (int i = 0; i < pairs.size(); i += 2) {
			if (pairs.elementAt(i + 1) instanceof String) {
				if (buf.length() > 0) {
					buf.append('&');
				}
				buf.append(WebResources.urlEncode((String) pairs.elementAt(i), true)).append('=')
						.append(WebResources.urlEncode((String) pairs.elementAt(i + 1), true));
			}
		}
		return buf.toString();
	}

	/**
	 * The fields sent, in order, as name, value, name, value...: of the buttons only the one
	 * pressed; checkboxes and radios only when checked; a file field (inputType 11) with itself
	 * as the value.
	 */
	private Vector pairs(InputElement button) {
		Vector pairs = new Vector();
		for (int i = 0, n = fields.size(); i < n; i++) {
			Object o = fields.elementAt(i);
			if (o instanceof InputElement) {
				InputElement input = (InputElement) o;
				if (input.name == null || input.name.length() == 0) {
					continue;
				}
				Object value = null;
				switch (input.inputType) {
					case 0:
					case 1:
					case 2:
					case 12:
						value = input.value == null ? "" : input.value;
						break;
					case 3:
					case 4:
						if (input.checked) {
							value = input.value == null ? "on" : input.value;
						}
						break;
					case 6:
					case 7:
						if (input == button) {
							value = input.value == null ? "" : input.value;
						}
						break;
					case 11:
						value = input;
						break;
					default:
						continue;
				}
				if (value != null) {
					pairs.addElement(input.name);
					pairs.addElement(value);
				}
			} else if (o instanceof SelectElement) {
				SelectElement select = (SelectElement) o;
				if (select.name == null || select.name.length() == 0) {
					continue;
				}
				for (int j = 0, m = select.options.size(); j < m; j++) {
					Object op = select.options.elementAt(j);
					if (op instanceof SelectOption
							&& (select.multiple ? ((SelectOption) op).selected : j == select.selectedIndex)) {
						pairs.addElement(select.name);
						pairs.addElement(optionValue((SelectOption) op));
					}
				}
			}
		}
		return pairs;
	}

	/**
	 * Writes the fields as a multipart/form-data body into out; a file field holds the file's
	 * address. Returns 1 when the body is ready, 4 when it is ready but larger than 1 MB, 3 when
	 * a file cannot be read and 5 on any other failure.
	 */
	public final int writeMultipart(HttpRequest req, ByteArrayOutputStream out, InputElement button) {
		try {
			if (boundary == null) {
				boundary = "--" + Long.toString(System.currentTimeMillis(), 16) + Integer.toString(hashCode(), 16);
			}
			Vector pairs = pairs(button);
			for (int i = 0; i < pairs.size(); i += 2) {
				String disposition = boundary + "\r\nContent-Disposition: form-data; name=\"" + pairs.elementAt(i) + "\"";
				Object value = pairs.elementAt(i + 1);
				if (value instanceof String) {
					out.write(ByteUtils.toUtf8Bytes(disposition + "\r\n\r\n" + value + "\r\n"));
					continue;
				}
				// a file: an empty address sends an empty file part
				String url = ((InputElement) value).value;
				String fileName = "";
				byte[] data = new byte[0];
				if (url != null && url.length() > 0) {
					fileName = ByteUtils.extractFileName(url);
					if ((data = FileOps.read(url)) == null) {
						return 3;
					}
				}
				out.write(ByteUtils.toUtf8Bytes(disposition + "; filename=\"" + fileName
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n"));
				out.write(data);
				out.write(ByteUtils.toUtf8Bytes("\r\n"));
			}
			out.write(ByteUtils.toUtf8Bytes(boundary + "--\r\n"));
			return out.size() > 1024 * 1024 ? 4 : 1;
		} catch (Exception e) {
			return 5;
		}
	}
}
