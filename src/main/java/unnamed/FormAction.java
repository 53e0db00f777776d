package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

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
	 * 83, the initial select index).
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
			}
		}
	}

	/**
	 * The urlencoded name=value pairs of the fields, joined by '&'. Of the buttons only the one
	 * pressed is sent; checkboxes and radios only when checked. Values are encoded as
	 * WebResources.urlEncode does; charset is the page's.
	 */
	public final String buildQuery(InputElement button, String charset) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0, n = fields.size(); i < n; i++) {
			Object o = fields.elementAt(i);
			if (o instanceof InputElement) {
				InputElement input = (InputElement) o;
				if (input.name == null || input.name.length() == 0) {
					continue;
				}
				switch (input.inputType) {
					case 0:
					case 1:
					case 2:
					case 12:
						appendPair(buf, input.name, input.value);
						break;
					case 3:
					case 4:
						if (input.checked) {
							appendPair(buf, input.name, input.value == null ? "on" : input.value);
						}
						break;
					case 6:
					case 7:
						if (input == button) {
							appendPair(buf, input.name, input.value);
						}
						break;
					default:
						break;
				}
			} else if (o instanceof SelectElement) {
				SelectElement select = (SelectElement) o;
				if (select.name == null || select.name.length() == 0) {
					continue;
				}
				if (select.multiple) {
					for (int j = 0, m = select.options.size(); j < m; j++) {
						Object op = select.options.elementAt(j);
						if (op instanceof SelectOption && ((SelectOption) op).selected) {
							appendPair(buf, select.name, optionValue((SelectOption) op));
						}
					}
				} else if (select.selectedIndex >= 0 && select.selectedIndex < select.options.size()
						&& select.options.elementAt(select.selectedIndex) instanceof SelectOption) {
					appendPair(buf, select.name,
							optionValue((SelectOption) select.options.elementAt(select.selectedIndex)));
				}
			}
		}
		return buf.toString();
	}

	private static void appendPair(StringBuffer buf, String name, String value) {
		if (buf.length() > 0) {
			buf.append('&');
		}
		buf.append(WebResources.urlEncode(name, true)).append('=');
		if (value != null) {
			buf.append(WebResources.urlEncode(value, true));
		}
	}

	/**
	 * Writes the fields as a multipart/form-data body into out; a file field (inputType 11) holds
	 * the file's address. Returns 1 when the body is ready, 4 when it is ready but larger than
	 * 1 MB, 3 when a file cannot be read and 5 on any other failure.
	 */
	public final int writeMultipart(HttpRequest req, ByteArrayOutputStream out, InputElement button) {
		try {
			if (boundary == null) {
				boundary = "--" + Long.toString(System.currentTimeMillis(), 16) + Integer.toString(hashCode(), 16);
			}
			for (int i = 0, n = fields.size(); i < n; i++) {
				Object o = fields.elementAt(i);
				if (o instanceof InputElement) {
					InputElement input = (InputElement) o;
					if (input.name == null || input.name.length() == 0) {
						continue;
					}
					switch (input.inputType) {
						case 0:
						case 1:
						case 2:
						case 12:
							writePart(out, input.name, input.value);
							break;
						case 3:
						case 4:
							if (input.checked) {
								writePart(out, input.name, input.value == null ? "on" : input.value);
							}
							break;
						case 6:
						case 7:
							if (input == button) {
								writePart(out, input.name, input.value);
							}
							break;
						case 11:
							if (!writeFile(out, input.name, input.value)) {
								return 3;
							}
							break;
						default:
							break;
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
							writePart(out, select.name, optionValue((SelectOption) op));
						}
					}
				}
			}
			out.write(ByteUtils.toUtf8Bytes(boundary + "--\r\n"));
			return out.size() > 1024 * 1024 ? 4 : 1;
		} catch (Exception e) {
			return 5;
		}
	}

	private void writePart(ByteArrayOutputStream out, String name, String value) throws IOException {
		out.write(ByteUtils.toUtf8Bytes(boundary + "\r\nContent-Disposition: form-data; name=\"" + name
				+ "\"\r\n\r\n" + (value == null ? "" : value) + "\r\n"));
	}

	/**
	 * An empty address sends an empty file part. Returns false when the file cannot be read.
	 */
	private boolean writeFile(ByteArrayOutputStream out, String name, String url) throws IOException {
		String fileName = "";
		byte[] data = new byte[0];
		if (url != null && url.length() > 0) {
			fileName = url.substring(url.lastIndexOf('/') + 1);
			FileConnection fc = null;
			InputStream in = null;
			try {
				fc = (FileConnection) Connector.open(url, Connector.READ);
				in = fc.openInputStream();
				ByteArrayOutputStream file = new ByteArrayOutputStream();
				byte[] chunk = new byte[1024];
				int read;
				while ((read = in.read(chunk)) > 0) {
					file.write(chunk, 0, read);
				}
				data = file.toByteArray();
			} catch (Exception e) {
				return false;
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (fc != null) {
						fc.close();
					}
				} catch (IOException e) {
				}
			}
		}
		out.write(ByteUtils.toUtf8Bytes(boundary + "\r\nContent-Disposition: form-data; name=\"" + name
				+ "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n"));
		out.write(data);
		out.write(ByteUtils.toUtf8Bytes("\r\n"));
		return true;
	}
}
