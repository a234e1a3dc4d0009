package de.zalrera.kartenwerft.utils.maskededittext;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * Eingabefeld mit Eingabemaske, z.B. fuer Koordinaten. In der Maske steht '#' fuer eine Ziffer
 * und '?' fuer einen Buchstaben (Himmelsrichtung, wird gross geschrieben); jedes andere Zeichen
 * wird beim Tippen selbst eingefuegt. Ohne Maske verhaelt sich das Feld wie ein EditText.
 *
 * Text set with setText is kept as it is. The owners replace the focus listener, so they forward
 * focus changes to onFocusChanged(View, boolean); on focus loss a partly typed value is completed
 * (free digit slots become '0', literals are added up to the first letter slot), because the
 * owners parse the text right after that and tell the formats apart by those literals.
 */
public class MaskedEditText extends EditText {

	public static final char DIGIT = '#';
	public static final char LETTER = '?';

	private String mask;

	// true while setText runs or while the watcher rewrites the text itself
	private boolean noFormatting;

	// from onTextChanged: end of the edit and whether characters were added
	private int editEnd;
	private boolean inserted;

	public MaskedEditText(Context context) {
		super(context);
		init();
	}

	public MaskedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MaskedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// start + count is where the new text ends in s; afterTextChanged formats only
				// that prefix to place the cursor.
				editEnd = start + count;
				// Literals are appended only after added characters, so a backspace over a literal
				// is not undone at once.
				inserted = count > before;
			}

			public void afterTextChanged(Editable s) {
				// Skips the watcher's own replaceText and programmatic setText, which would
				// otherwise be formatted again.
				if (noFormatting || mask == null)
					return;

				String formatted = format(mask, s, inserted, false);
				if (!formatted.contentEquals(s)) {
					// The cursor goes to the formatted length of the text up to the edit. With
					// mask "##,#", typing "1" then "2" gives "12," and the cursor lands after the
					// comma.
					int cursor = format(mask, s.subSequence(0, Math.min(editEnd, s.length())), inserted, false).length();
					replaceText(s, formatted);
					Selection.setSelection(s, Math.min(cursor, s.length()));
				}
			}
		});
	}

	public void setMask(String mask) {
		// An empty mask counts as none, so the field then acts as a plain EditText.
		this.mask = (mask == null || mask.length() == 0) ? null : mask;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Programmatisch gesetzter Text (bereits formatiert) bleibt unveraendert.
		noFormatting = true;
		try {
			super.setText(text, type);
		} finally {
			noFormatting = false;
		}
	}

	/**
	 * Vom Besitzer weitergereichter Fokuswechsel. Beim Verlassen wird eine angefangene Eingabe
	 * vervollstaendigt.
	 */
	public void onFocusChanged(View v, boolean hasFocus) {
		Editable text = getText();
		// Gaining focus, no mask or empty text: nothing to complete, and an empty field stays
		// empty.
		if (hasFocus || mask == null || text == null || text.length() == 0)
			return;

		String completed = format(mask, text, true, true);
		if (!completed.contentEquals(text))
			replaceText(text, completed);
	}

	private void replaceText(Editable s, String newText) {
		noFormatting = true;
		try {
			s.replace(0, s.length(), newText);
		} finally {
			noFormatting = false;
		}
	}

	/**
	 * Fuellt die Eingabe in die Maske. Ziffern und Buchstaben fuellen die Platzhalter, andere
	 * Zeichen werden uebersprungen, Literale der Maske eingefuegt. A typed literal that the mask
	 * has further on jumps there and leaves the slots before it empty (e.g. "54,5" + "°" with
	 * "##,######°?"). Input beyond the mask is cut.
	 *
	 * @param appendLiterals Literale nach der letzten Eingabe anhaengen (beim Tippen, nicht beim Loeschen)
	 * @param complete freie Ziffernplaetze mit '0' auffuellen, bis zum ersten Buchstabenplatz
	 */
	static String format(String mask, CharSequence text, boolean appendLiterals, boolean complete) {
		StringBuilder out = new StringBuilder();
		int mi = 0;
		int ti = 0;

		while (mi < mask.length() && ti < text.length()) {
			char m = mask.charAt(mi);
			char c = text.charAt(ti);

			if (m == DIGIT || m == LETTER) {
				// Letters are upper-cased; digits are kept as typed.
				if (m == DIGIT ? Character.isDigit(c) : Character.isLetter(c)) {
					out.append(m == LETTER ? Character.toUpperCase(c) : c);
					mi++;
					ti++;
				} else {
					// A character that fits no slot jumps only to the very next literal and only
					// if it equals it. With "##,######°?", "54,5°" stays "54,5°". Any other
					// character is dropped.
					int next = nextLiteral(mask, mi);
					if (next >= 0 && mask.charAt(next) == c)
						mi = next; // das Literal wird im naechsten Durchlauf uebernommen
					else
						ti++;
				}
			} else {
				// Literals are always written. A typed copy is consumed; any other character is
				// kept for the next slot.
				out.append(m);
				mi++;
				if (c == m)
					ti++;
			}
		}

		if (appendLiterals || complete) {
			while (mi < mask.length()) {
				char m = mask.charAt(mi++);
				// The tail stops at a letter slot in every case, and at a digit slot unless
				// completing. On focus loss "54,5" with "##,######°?" becomes "54,500000°".
				if (m == LETTER || (m == DIGIT && !complete))
					break;
				out.append(m == DIGIT ? '0' : m);
			}
		}
		return out.toString();
	}

	private static int nextLiteral(String mask, int from) {
		// Returns the first literal at or after from, or -1 if only slots follow.
		for (int i = from; i < mask.length(); i++) {
			if (mask.charAt(i) != DIGIT && mask.charAt(i) != LETTER)
				return i;
		}
		return -1;
	}
}
