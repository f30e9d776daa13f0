/*
 * A read-only, transparent HTML text pane that shows colored body text with colored, undecorated
 * links, and opens a link in the browser when it is clicked. Static builders add one trailing
 * link, and can shorten the text with an ellipsis to fit a character budget.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.google.common.base.Optional;

import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class BrowserPane extends JTextPane implements HyperlinkListener {

  private static final String KIT_LINK_COLOR = "#306a94";

  private static final String KIT_TEXT_COLOR = "#99A9B2";

  private static final String LINK_STYLE = "style=\"color: " + KIT_LINK_COLOR + "; "
      + "text-decoration: none;\"";

  private static final String ELLIPSIS = "...";

  private String createTextStyle(int fontSize) {
    return "style=\"color: " + KIT_TEXT_COLOR
        + "; font-family: " + UiConstants.FONT_NAME_DEFAULT
        + "; font-size: " + fontSize + ";\"";
  }

  /**
   * Wraps editorText in an HTML body styled with the text color and font size, and restyles any
   * existing anchors first.
   */
  public BrowserPane(String editorText, int fontSize) {
    setContentType("text/html");
    StringBuilder body = new StringBuilder()
      .append("<html><body ")
      .append(createTextStyle(fontSize))
      .append(">")
      .append(styleLinks(editorText))
      .append("</body></html>");

    setText(body.toString());
    setEditable(false);
    setOpaque(false);
    addHyperlinkListener(this);
    setBackground(UiConstants.COLOR_TRANSPARENT);
  }

  public static BrowserPane buildWithLink(String text, String linkText, Optional<String> link) {
    String htmlLink = "";
    // With no link, linkText is dropped and only the plain text is shown.
    if (link.isPresent()) {
      htmlLink = String.format("<a style=\"color: %s; text-decoration: none;\" href=\"%s\"> %s</a>",
          KIT_LINK_COLOR, link.get(), linkText);
    }

    return new BrowserPane(text + htmlLink, UiConstants.FONT_SECONDARY.getSize());
  }

  public static BrowserPane buildLinkWithEllipsis(String text, String extraText, Optional<String> link,
      int maxChars) {
    String editorText;
    String linkText;
    // Example with maxChars 20: text 10 plus extra 5 gives 15 < 19, so both are kept. Text 18 plus
    // extra 5 gives 23, so the text is kept and linked "...". Text 25 becomes its first 17
    // characters plus "...". maxChars below 3 makes substring throw.
    if (text.length() + extraText.length() < maxChars - 1) {
      editorText = text;
      linkText = extraText;
    } else if (text.length() < maxChars) {
      editorText = text;
      linkText = ELLIPSIS;
    } else {
      editorText = text.substring(0, maxChars - 3).trim();
      linkText = ELLIPSIS;
    }
    return buildWithLink(editorText, linkText, link);
  }

  private static String styleLinks(String editorText) {
    // Only the exact form "<a href" is matched, so anchors with other attributes first keep
    // default styling.
    String executor = editorText.replaceAll("<a href", "<a " + LINK_STYLE + " href");

    return executor;
  }

  @Override
  public void hyperlinkUpdate(HyperlinkEvent e) {
    // Hover ENTERED and EXITED events are ignored.
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {

      UiUtils.safeOpenUrlInBrowser(e.getURL().toString());

    }
  }
}
