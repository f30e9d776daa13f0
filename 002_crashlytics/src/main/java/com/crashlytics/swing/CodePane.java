/*
 * Text pane for code whose regions can be made copyable. setCopyable records an offset and text,
 * and a mouse-motion listener highlights the region under the pointer and floats a copy button
 * beside it. Clicking that button puts the hovered text on the system clipboard and restyles it as
 * copied. On later hovers that text gets a different highlight color. Separately, the first resize
 * that can map the start character to view coordinates scrolls the enclosing viewport so that
 * character sits about a quarter of the way down.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.ide.app.Resources;
import com.crashlytics.tools.utils.Pair;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * A text pane showing code, with optional hover highlighting and copy-to-clipboard of copyable regions.
 */
public class CodePane extends JTextPane {
  /**
   * Configuration for this type.
   */
  public static class Config {
    public boolean enableCopy = false;

    public Config(boolean enableCopy) {
      this.enableCopy = enableCopy;
    }
  }

  /**
   * This highlighter is installed on the pane when a region is first highlighted. The two painters
   * below choose the color for regions not yet copied and for regions already copied.
   */
  private final Highlighter _copyHighlighter = new DefaultHighlighter();
  private final Highlighter.HighlightPainter _copyHighlighterPainter = new DefaultHighlighter.DefaultHighlightPainter(
    PluginProperties.isFabricEnabled() ? UiConstants.COLOR_CODE_PANE_INSERT_BACKGROUND.darker() :
        UiConstants.COLOR_ACCENT_HOVER
  );
  private final Highlighter.HighlightPainter _copiedHighlighterPainter = new DefaultHighlighter.DefaultHighlightPainter(
      PluginProperties.isFabricEnabled() ? UiConstants.COLOR_CODE_PANE_COPIED_BACKGROUND.darker() :
        UiConstants.COLOR_TEXT_NORMAL.darker()
  );
  private final Config         _config;
  /**
   * Regions are (start offset, text) pairs searched in insertion order, so where ranges overlap
   * the first matching region wins.
   */
  private final List<Pair<Integer, String>> _copyable = Lists.newArrayList();
  /**
   * Copied state is keyed by text, not by offset, so every region with the same text shows as
   * copied once any one of them has been copied.
   */
  private final Set<String> _copied = Sets.newHashSet();
  private       JButton       _copyToClipboard;
  /**
   * Set once the start character has been mapped to view coordinates, so later resizes don't
   * scroll again.
   */
  private       boolean       _hasScrolledOnce = false;
  private       int           _startCharacter  = 0;
  /**
   * The region last shown under the pointer. The copy button's action copies it, and hideHighlight
   * clears it.
   */
  Optional<Pair<Integer, String>> highlighted = Optional.absent();
  Image backgroundImage;

  /**
   * The button starts hidden and sized to its preferred size because showCopyButton places it with
   * setLocation. Its own motion listener resets the cursor, since the pane shows a hand cursor
   * over copyable text.
   */
  private static JButton makeCopyToClipboardButton(final ActionListener actionListener) {
    final JButton button = new JButton(Resources.createIcon("resources/images/image.copy.png"));
    button.setSize(button.getPreferredSize());
    button.setVisible(false);
    button.setOpaque(false);
    button.setContentAreaFilled(false);
    button.setBorderPainted(false);
    button.addActionListener(actionListener);
    button.addMouseMotionListener(new MouseAdapter() {
      @Override
      public void mouseMoved(MouseEvent mouseEvent) {
        button.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      }
    });
    return button;
  }

  public static void sendToClipboard(String contents) {
    Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
    clip.setContents(new StringSelection(contents), null);
  }

  private static void showCopyHighlight(Highlighter highlighter, Highlighter.HighlightPainter painter, Pair<Integer, String> content) {
    try {
      // Highlights offsets from fst up to fst plus the text length. A range outside the document
      // is logged and skipped instead of propagating.
      highlighter.addHighlight(content.fst, content.fst + content.snd.length(), painter);
    } catch (BadLocationException e) {
      DeveloperTools.logD(
          "Crashlytics couldn't highlight " + content.snd +
              " (" + content.fst + ", " + content.snd.length() + ")"
      );
    }
  }

  private static void hideCopyHighlight(Highlighter highlighter, Highlighter.Highlight[] highlighted) {
    for (Highlighter.Highlight highlight : highlighted) {
      highlighter.removeHighlight(highlight);
    }
  }

  private static void showCopyButton(JComponent copyToClipboard, Point location, boolean isNewHighlight) {
    // While the pointer moves within one region the button stays put. It jumps to the pointer only
    // when it was hidden or when a different region is highlighted.
    if (!copyToClipboard.isVisible() || isNewHighlight) {
      copyToClipboard.setLocation(location);
    }
    copyToClipboard.setVisible(true);
    copyToClipboard.repaint();
  }

  public void hideCopyButton() {
    _copyToClipboard.setVisible(false);
  }

  private void showHighlight(Pair<Integer, String> copyable, Point location, boolean hasBeenCopied) {
    // A region counts as new only if something with different text was already highlighted. When
    // nothing was highlighted the button is hidden, so showCopyButton moves it anyway.
    boolean isNewHighlight = highlighted.isPresent() && !highlighted.get().snd.equals(copyable.snd);

    setHighlighter(_copyHighlighter);
    showCopyHighlight(_copyHighlighter, hasBeenCopied ? _copiedHighlighterPainter : _copyHighlighterPainter, copyable);
    showCopyButton(_copyToClipboard, location, isNewHighlight);
    setCursor(new Cursor(Cursor.HAND_CURSOR));
    highlighted = Optional.of(copyable);
  }

  private void hideHighlight() {
    hideCopyHighlight(_copyHighlighter, getHighlighter().getHighlights());
    _copyToClipboard.setVisible(false);
    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    highlighted = Optional.absent();
  }

  /**
   * Records the text as copied, removes the hover highlights, and restyles content.length()
   * characters from offset. The true flag replaces their existing attributes instead of merging
   * with them.
   */
  public void makedCopied(int offset, String content) {
    _copied.add(content);
    hideCopyHighlight(_copyHighlighter, getHighlighter().getHighlights());
    MutableAttributeSet faded = new SimpleAttributeSet();
    StyleConstants.setFontSize(faded, ScrollableCodePane.FONT_SIZE);
    StyleConstants.setBold(faded, false);
    StyleConstants.setBackground(faded, PluginProperties.isFabricEnabled() ? UiConstants.COLOR_CODE_PANE_COPIED_BACKGROUND :
        UiConstants.FORM_BORDER_BEVEL_BOTTOM_COLOR);
    StyleConstants.setForeground(faded, PluginProperties.isFabricEnabled() ? UiConstants.COLOR_CODE_PANE_COPIED_TEXT :
        UiConstants.COLOR_TEXT_PRIMARY.brighter());
    ((StyledDocument)getDocument()).setCharacterAttributes(offset, content.length(), faded, true);
  }

  private void enableCopy() {
    _copyToClipboard = makeCopyToClipboardButton(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        if (highlighted.isPresent()) {
          sendToClipboard(highlighted.get().snd);
          makedCopied(highlighted.get().fst, highlighted.get().snd);
        }
      }
    });

    _copyToClipboard.setVisible(false);
    add(_copyToClipboard);

    addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        Point cursor = new Point(e.getX(), e.getY());
        // viewToModel returns the nearest document offset, so blank space beside a line can still
        // map into a region.
        final int caret = viewToModel(cursor);

        Optional<Pair<Integer, String>> exists = Iterables.tryFind(_copyable, new Predicate<Pair<Integer, String>>() {
          @Override
          public boolean apply(Pair<Integer, String> input) {
            // The end test is inclusive. For a region at offset 10 with text "abc", carets 10
            // through 13 all match.
            if (caret >= input.fst && caret <= input.fst + input.snd.length()) {
              return true;
            }
            return false;
          }
        });
        if (exists.isPresent()) {
          showHighlight(exists.get(), new Point(e.getX(), e.getY()),
              _copied.contains(exists.get().snd));
        } else {
          hideHighlight();
        }
        repaint();
        super.mouseMoved(e);
      }
    });
  }

  public CodePane(Config config) {
    _config = config;
    // Without copy enabled, no button or motion listener is created and setCopyable ignores every
    // region.
    if (_config.enableCopy) {
      enableCopy();
    }

    if (PluginProperties.isFabricEnabled()) {
      setBackground(UiConstants.COLOR_CODE_PANE_BACKGROUND_LABS);
    }
  }

  @Override
  protected void paintComponent(Graphics g) {
    // The image is stretched over the whole pane before the text is painted on top of it.
    if (backgroundImage != null) {
      g.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), null);
    }
    super.paintComponent(g);
  }

  public void setStartCharacter(int pos) {
    _startCharacter = pos;
  }

  public void setCopyable(int pos, String content) {
    if (_config.enableCopy) {
      _copyable.add(new Pair<Integer, String>(pos, content));
    }
  }

  @Override
  public void setSize(Dimension dim) {
    super.setSize(dim);
    // Scrolling waits for a size change because modelToView can map offsets only after the text
    // has been laid out.
    updateViewRect();
  }

  private void updateViewRect() {
    if (!_hasScrolledOnce) {
      Rectangle viewRect = null;
      try {
        viewRect = modelToView(_startCharacter);
      } catch (BadLocationException e) {
        DeveloperTools.logW( "Crashlytics was unable to scroll down a view rect", e);
      }
      if (viewRect != null) {
        _hasScrolledOnce = true;
        // The pane is expected to sit inside a WrappedCodePane, which in turn sits inside a
        // JViewport.
        WrappedCodePane wrappedCodePane =
            (WrappedCodePane) SwingUtilities.getAncestorOfClass(WrappedCodePane.class, this);
        final JViewport viewport =
            (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, wrappedCodePane);
        int extentHeight = viewport.getExtentSize().height;
        // Places the start character a quarter of the extent below the top, clamped at zero. With
        // the character at y=400 and a 200-pixel extent, the view scrolls to y=350.
        final int y = Math.max(0, viewRect.y - (int) (extentHeight * 0.25));
        // The viewport move is deferred to the event queue so it runs after the current resize has
        // finished.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            viewport.setViewPosition(new Point(0, y));
            viewport.validate();
          }
        });
      }
    }

  }
}
