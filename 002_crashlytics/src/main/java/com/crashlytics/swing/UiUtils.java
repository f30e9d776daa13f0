/*
 * Shared Swing helpers for fonts, delayed work on the event thread, opening URLs, HTML labels,
 * centring arithmetic, image scaling and dimming, and text field styling. Font lookups use lazily
 * built static tables. The first createFont or createSystemFont call loads the installed font
 * family names and resolves the two named fonts to an installed family or an alternative, with
 * _defaultFont as the last fallback.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PluginProperties;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class UiUtils {

  /**
   * Maps each of the two known font names to the family actually used on this machine.
   */
  private static final HashMap<String, String> FONTS_MAP = new HashMap<String, String>();
  private static final HashSet<String> ALL_FONTS = new HashSet<String>();

  /**
   * Stays null until initializeFonts runs, which is how the font methods tell that the tables are
   * not yet built.
   */
  private static String _defaultFont;

  private static final String HTML_FORMAT = "<html><body align=\"%s\">%s</body></html>";

  private static synchronized void initializeFonts() {
    // Set first because getValidFontName falls back to it when neither the desired font nor any
    // alternative is installed.
    _defaultFont = "Lucida Grande";

    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    ALL_FONTS.addAll(Arrays.asList(ge.getAvailableFontFamilyNames()));

    FONTS_MAP.put("Lucida Grande", getValidFontName("Lucida Grande", UiConstants.LUCIDA_ALTS));
    FONTS_MAP.put("Menlo", getValidFontName("Menlo", UiConstants.MENLO_ALTS));
  }

  private static String getValidFontName(String desiredFont, String[] alts) {
    if (ALL_FONTS.contains(desiredFont)) {
      return desiredFont;
    }

    String font = _defaultFont;
    // Alternatives are tried in array order, and the first installed one wins.
    for (String alt : alts) {
      if (ALL_FONTS.contains(alt)) {
        font = alt;
        break;
      }
    }

    DeveloperTools.logD("Font substitution: " + desiredFont + " -> " + font);
    return font;
  }

  public static Font createFont(String name, int height, int style) {
    if (_defaultFont == null) {
      initializeFonts();
    }

    // Resolution order is an installed family with exactly this name, then the substitute from
    // FONTS_MAP, then the default with a warning.
    final String safeName;
    if (ALL_FONTS.contains(name)) {
      safeName = name;
    } else if (FONTS_MAP.containsKey(name)) {
      safeName = FONTS_MAP.get(name);
    } else {
      DeveloperTools.logW("Unknown font: " + name, null);
      safeName = _defaultFont;
    }

    return new Font(safeName, style, height);
  }

  public static Font createSystemFont(int height, int style) {
    if (_defaultFont == null) {
      initializeFonts();
    }
    return createFont(_defaultFont, height, style);
  }

  /** Runs the task on the Swing event thread after the given delay. */
  public static void delayAsyncExec(final long delayMs, final Runnable task) {
    // Each call starts its own thread that only sleeps, so the delay never blocks the event
    // thread. The task itself runs on the event thread.
    new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          Thread.sleep(delayMs);
        } catch (InterruptedException e) {
          // Restores the interrupt flag and drops the task without running it.
          Thread.currentThread().interrupt();
          return;
        }

        SwingUtilities.invokeLater(task);
      }
    }, "Crashlytics Delayed Task").start();
  }

  public static void openUrlInBrowser(URI uri) throws IOException {
    Desktop.getDesktop().browse(uri);
  }

  public static boolean safeOpenUrlInBrowser(String url) {
    try {
      openUrlInBrowser(new URI(url));
      return true;
    } catch (Exception e) {
      DeveloperTools.logE("Failed to open URL in browser: " + url, e);
      return false;
    }
  }

  /**
   * Newlines become <br>, and the rest of the text is inserted as it is. For example, ("a\nb",
   * "center") gives <html><body align="center">a<br>b</body></html>.
   */
  public static String toHtml(String s, String alignment) {
    s =
        String.format(HTML_FORMAT, alignment, s.replaceAll("\n", "<br>"));

    return s;
  }

  public static Color alphaColor(Color c, int alpha) {
    return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
  }

  /**
   * Offset that centres an item inside a container. Integer division rounds down, for example (100
   * - 31) / 2 = 34, and the result is negative when the item is larger.
   */
  public static int centerWithin(int componentSize, int itemSize) {
    return (componentSize - itemSize) / 2;
  }

  public static Point pointForCenteringWithin(int componentWidth, int componentHeight, int itemWidth,
      int itemHeight) {
    return new Point(centerWithin(componentWidth, itemWidth), centerWithin(componentHeight, itemHeight));
  }

  public static BufferedImage getScaledImage(BufferedImage image, int width, int dimValue, float alpha) {
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();

    // Height follows the source aspect ratio and is truncated: a 200 by 100 image scaled to width
    // 50 gets height 25.
    double scaleFactor = (((double) width) / imageWidth);
    int height = (int) (imageHeight * scaleFactor);

    BufferedImage scaledImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = scaledImage.createGraphics();

    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    // Drawing with SRC_OVER at this alpha onto a new transparent ARGB image gives the result that
    // opacity.
    graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

    graphics.drawImage(image, 0, 0, width, height, null);
    graphics.dispose();

    if (dimValue != 0) {
      // Dims the drawn image; the pixels it left transparent stay as they are.
      dim(scaledImage, dimValue);
    }
    return scaledImage;
  }

  public static void dim(BufferedImage image, int dimValue) {
    for (int x = 0; x < image.getWidth(); x++) {
      for (int y = 0; y < image.getHeight(); y++) {
        int rgb = image.getRGB(x, y);
        // Alpha is the top byte of the ARGB value, and fully transparent pixels are skipped.
        int a = (rgb >> 24) & 0xff;
        if (a != 0) {
          Color c = new Color(rgb);

          // Each channel drops by dimValue and stops at 0: (100, 50, 10) dimmed by 30 becomes (70,
          // 20, 0).
          int r = Math.max(0, c.getRed() - dimValue);
          int g = Math.max(0, c.getGreen() - dimValue);
          int b = Math.max(0, c.getBlue() - dimValue);

          image.setRGB(x, y, new Color(r, g, b).getRGB());
        }
      }
    }
  }

  public static void applyDarkStyle(JTextField field) {
    field.setBackground(UiConstants.COLOR_BACKGROUND);
    field.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    field.setCaretColor(UiConstants.COLOR_TEXT_PRIMARY);
    field.setEnabled(true);
    field.setEditable(true);
    field.setFocusable(true);
    // Text is centred only when PluginProperties.isFabricEnabled() returns false.
    if (!PluginProperties.isFabricEnabled()) {
      field.setHorizontalAlignment(SwingConstants.CENTER);
    }
  }

  public static JComponent createHorizontalSpacer() {
    JPanel spacer = new JPanel(null);
    spacer.setOpaque(false);
    // The 5000 preferred width lets the spacer take the spare horizontal room in layouts that
    // honour preferred sizes, while the height of 1 adds almost nothing vertically.
    spacer.setPreferredSize(new Dimension(5000, 1));
    return spacer;
  }
}
