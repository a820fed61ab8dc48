/*
 * One form field, chained to the field added before it through parent. A text field holds its
 * text; a choice field (selectMode 1 for several choices, 2 for one) holds the chosen values
 * separated by backslashes.
 */
package unnamed;

public class FileEntry {
	public FileEntry parent;
	public String key;
	public String text;
	// 0 text field, 1 several choices, 2 one choice
	public int selectMode;

	public FileEntry(FileEntry parent, String key, String value) {
		this.parent = parent;
		this.key = key;
		text = value;
	}
	public final String getText() {
		return text;
	}
	public final void setText(String s) {
		text = s;
	}
	// With one choice the value replaces the chosen one.
	public final void addValue(String v) {
		if (selectMode == 2 || text.length() == 0) text = v;
		else if (!containsValue(v)) text += "\\" + v;
	}
	public final boolean containsValue(String v) {
		return -1 < ("\\" + text + "\\").indexOf("\\" + v + "\\");
	}
	// Toggles v: a chosen value is taken out, another is added.
	public final void toggleValue(String v) {
		if (selectMode == 2 || !containsValue(v)) {
			addValue(v);
			return;
		}
		String s = "\\" + text + "\\";
		int i = s.indexOf("\\" + v + "\\");
		s = s.substring(0, i) + s.substring(i + v.length() + 1);
		text = s.length() < 2 ? "" : s.substring(1, s.length() - 1);
	}
	public String toString() {
		return key + "=" + text;
	}
}
