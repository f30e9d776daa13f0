/*
 * Wraps a CodePane in a scroll pane to show read-only source text with tab stops and styled insert
 * and delete runs. setContent(CodeChange) first loads the target's code as plain text through
 * setContent(String), then lets the change apply itself through a UICode built on the same pane
 * with the shared inserted and deleted attribute sets. A click on the pane copies whatever snippet
 * the pane currently marks as highlighted to the clipboard and marks it copied. setBackgroundImage
 * switches the pane between opaque and transparent so an image can show through.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.android.onboard.Code;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.ide.onboard.UICode;
import com.crashlytics.tools.utils.Pair;
import com.google.common.base.Optional;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

public class ScrollableCodePane extends CustomScrollPane {

    /**
     * Text attributes for inserted and deleted text.
     */
    private static final AttributeSet INSERTED_TEXT_ATTRIBUTES;
    private static final AttributeSet DELETED_TEXT_ATTRIBUTES;

    /**
     * Carries only a tab set; it is applied both as the pane's paragraph attributes and as the
     * attributes of the loaded text.
     */
    private static final AttributeSet DOCUMENT_ATTRIBUTES;

    /**
     * Point size for inserted and deleted runs: 10 when the PluginProperties flag is set,
     * otherwise 11.
     */
    public static final int FONT_SIZE =
        PluginProperties.isFabricEnabled() ? 10 : 11;

    private final CodePane _codePane;

	static {

		// Inserted text is bold only when the flag is not set, and its background is a
		// flag-dependent colour.
		MutableAttributeSet insAttr = new SimpleAttributeSet();
		StyleConstants.setFontSize(insAttr, FONT_SIZE);
		StyleConstants.setForeground(insAttr, UiConstants.COLOR_TEXT_PRIMARY);
		StyleConstants.setBold(insAttr, !PluginProperties.isFabricEnabled());
		StyleConstants.setBackground(insAttr,
			PluginProperties.isFabricEnabled() ? UiConstants.COLOR_CODE_PANE_INSERT_BACKGROUND
				: UiConstants.COLOR_ACCENT_NORMAL.darker());
		INSERTED_TEXT_ATTRIBUTES = insAttr;

		MutableAttributeSet delAttr = new SimpleAttributeSet();
		StyleConstants.setFontSize(delAttr, FONT_SIZE);
		StyleConstants.setForeground(delAttr, UiConstants.COLOR_TEXT_PRIMARY);
		StyleConstants.setBackground(delAttr,
			PluginProperties.isFabricEnabled() ? UiConstants.COLOR_CODE_PANE_DELETE_BACKGROUND
				: UiConstants.COLOR_TEXT_NORMAL.darker());
		// Deleted text keeps the primary text colour but is struck through on its own background.
		StyleConstants.setStrikeThrough(delAttr, true);
		DELETED_TEXT_ATTRIBUTES = delAttr;

		MutableAttributeSet docAttr = new SimpleAttributeSet();
		// Six stops, the i-th at 10 + 10*i, giving tab positions 10, 20, 30, 40, 50 and 60.
		TabStop[] tabStops = new TabStop[6];
		for (int i = 0; i < tabStops.length; i++) {
			tabStops[i] = new TabStop(10 + 10 * i);
		}
		TabSet tabSet = new TabSet(tabStops);
		StyleConstants.setTabSet(docAttr, tabSet);
		DOCUMENT_ATTRIBUTES = docAttr;
	}

    public ScrollableCodePane(WrappedCodePane wrappedCodePane) {
        super(wrappedCodePane);

        _codePane = wrappedCodePane.getCodePane();
        // An unbounded maximum size lets an enclosing layout stretch the pane as far as it likes.
        _codePane.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        _codePane.setEditable(false);
        _codePane.setForeground(PluginProperties.isFabricEnabled() ? UiConstants.COLOR_TEXT_PRIMARY
            : UiConstants.COLOR_TEXT_SECONDARY.darker());
        _codePane.setFont(UiConstants.CODE_FONT);
        // Passing false merges the tab set into the existing paragraph attributes instead of
        // replacing them.
        _codePane.setParagraphAttributes(DOCUMENT_ATTRIBUTES, false);
        _codePane.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        _codePane.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {

                // When the optional pair is present, its text part goes to the clipboard and both
                // parts are handed to makedCopied.
                Optional<Pair<Integer, String>> highlighted = _codePane.highlighted;

                if (highlighted.isPresent()) {
                    CodePane.sendToClipboard(highlighted.get().snd);
                    _codePane.hideCopyButton();
                    _codePane.makedCopied(highlighted.get().fst, highlighted.get().snd);
                }
            }

        });
    }

    public void setBackgroundImage(final Image img) {
        _codePane.backgroundImage = img;

        // A null image makes the pane opaque with its background at full alpha; any image makes it
        // transparent with a zero-alpha background so the image can show.
        if (img == null) {
            _codePane.setOpaque(true);
            _codePane.setBackground(UiUtils.alphaColor(getBackground(), 255));
        } else {
            _codePane.setOpaque(false);
            _codePane.setBackground(UiUtils.alphaColor(getBackground(), 0));
        }
    }

    /**
     * Sets content and applies changes to the target.
     *
     * @param changes The changes to be applied.
     */
    public void setContent(CodeChange changes) throws IOException {
        // The target code is read first and loaded as plain text; only then is the change applied,
        // because UICode edits that same pane.
        final String content = changes.getTarget().getCode();
        final UICode code =
            new UICode(_codePane, INSERTED_TEXT_ATTRIBUTES, DELETED_TEXT_ATTRIBUTES);

        setContent(content);

        try {
            // A failed change is logged and swallowed, leaving whatever text the pane holds at
            // that point.
            changes.applyChange(code);
        } catch (Code.CodeModificationException e) {
            DeveloperTools.logE("Crashlytics could not change code in UI", e);
        }
    }

    public void setContent(String content) {
        // Old highlights are cleared and the text emptied so the insert at offset 0 starts from an
        // empty document.
        _codePane.getHighlighter().removeAllHighlights();
        _codePane.setText("");

        final StyledDocument doc = (StyledDocument) _codePane.getDocument();

        try {
            // Offset 0 in a just-cleared document is valid, so the catch branch only logs.
            doc.insertString(0, content, DOCUMENT_ATTRIBUTES);
        } catch (BadLocationException e) {
            DeveloperTools.logD("Crashlytics received bad location exception.");
        }
    }

}
