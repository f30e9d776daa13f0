/*
 * Loads images and icons through a replaceable ResourceProvider, trying a fabric-prefixed path
 * first when PluginProperties reports Fabric enabled and falling back to the plain path. On a
 * detected retina display it first tries an @2x variant and wraps it in RetinaImage, which reports
 * half the pixel size; drawImage and RetinaIcon then paint the full-resolution delegate at half
 * scale. Retina detection runs once, lazily, and is cached for the life of the class.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.android.ResourceProvider;
import com.crashlytics.util.SystemInfo;
import com.google.common.io.ByteStreams;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class Resources {
  static final String FILES = "resources/files/";

  /**
   * Null means detection has not run yet; volatile lets the double-checked locking in
   * hasRetinaDisplay() publish the computed value to other threads.
   */
  @SuppressWarnings("NonThreadSafeLazyInitialization")
  private static volatile Boolean hasRetinaDisplay;

  /**
   * Default provider resolves names through the class loader that loaded Resources;
   * setResourceProvider swaps it for all later loads, while images already created keep their
   * pixels.
   */
  private static ResourceProvider resourceProvider = new ResourceProvider() {
    @Override
    public InputStream getResourceStream(String name) {
      return Resources.class.getClassLoader().getResourceAsStream(name);
    }
  };

  public static void setResourceProvider(ResourceProvider provider) {
    resourceProvider = provider;
  }

  public static ResourceProvider getResourceProvider() {
    return resourceProvider;
  }

  public static BufferedImage createImage(String name) {
    BufferedImage image = null;

    if (PluginProperties.isFabricEnabled()) {
      if (hasRetinaDisplay()) {
        image = createFabricRetinaImage(name);
      }

      if (image == null) {
        image = createFabricImage(name);
      }
    }

    if (image == null) {
      image = createLegacyImage(name);
    }

    if (image == null) {
      throw new RuntimeException("Couldn't read: " + name);
    }

    return image;
  }

  private static RetinaImage createFabricRetinaImage(String name) {
    RetinaImage image = null;

    try {
      // The @2x suffix is added before the fabric prefix; a missing stream or unreadable data ends
      // in the catch and yields null.
      BufferedImage retinaImage = ImageIO.read(resourceProvider.getResourceStream(toFabricPath(toRetinaPath(name))));
      if (retinaImage != null) {
        image = new RetinaImage(retinaImage);
      }
    } catch (Exception e) {
      // Do nothing.
    }

    return image;
  }

  public static ImageIcon createIcon(String name) {
    ImageIcon icon = null;

    if (PluginProperties.isFabricEnabled() && hasRetinaDisplay()) {
      RetinaImage image = createFabricRetinaImage(name);
      if (image != null) {
        icon = new RetinaIcon(image);
      }
    }

    if (icon == null) {
      BufferedImage image = createImage(name);
      icon = new ImageIcon(image);
    }

    return icon;
  }

  private static String toRetinaPath(String name) {
    int fileExtensionIndex = name.lastIndexOf('.');
    if (fileExtensionIndex >= 0) {
      name = name.substring(0, fileExtensionIndex) + "@2x" + name.substring(fileExtensionIndex);
    } else {
      name = name + "@2x";
    }

    return name;
  }

  private static BufferedImage createFabricImage(String name) {
    try {
      return ImageIO.read(resourceProvider.getResourceStream(toFabricPath(name)));
    } catch (Exception e) {
      return null;
    }
  }

  private static BufferedImage createLegacyImage(String name) {
    try {
      return ImageIO.read(resourceProvider.getResourceStream(name));
    } catch (Exception e) {
      return null;
    }
  }

  public static ImageIcon createImageIcon(String name) {
    if (PluginProperties.isFabricEnabled()) {
      try {
        return new ImageIcon(ByteStreams.toByteArray(resourceProvider.getResourceStream(toFabricPath(name))));
      } catch (Exception e) {
        // Do nothing
      }
    }

    try {
      return new ImageIcon(ByteStreams.toByteArray(resourceProvider.getResourceStream(name)));
    } catch (Exception e) {
      throw new RuntimeException("Couldn't read: " + name, e);
    }
  }

  private static String toFabricPath(String name) {
    // Only the first "resources/" is rewritten, wherever it occurs; a name without it comes back
    // unchanged, so the fabric attempt reads the same path as the plain one.
    return name.replaceFirst("resources/", "resources/fabric/");
  }

  private static boolean hasRetinaDisplay() {
    if (hasRetinaDisplay == null) {
      synchronized (Resources.class) {
        if (hasRetinaDisplay == null) {
          hasRetinaDisplay = checkForRetinaDisplay();
        }
      }
    }

    return hasRetinaDisplay;
  }

  /**
   * Answers true only for an integer scale of 2. The Apple VM branch truncates the float, so 2.5
   * also counts; the Mac OS X branch reads a private "scale" field of the default screen by
   * reflection, and any failure falls through to false.
   */
  private static boolean checkForRetinaDisplay() {
    // Apple VM, JDK above 1.6.0_33
    if (isAppleVm() && SystemInfo.isJdkVersionAbove(1.6, 0, 33)) {
      Object scale = Toolkit.getDefaultToolkit().getDesktopProperty("apple.awt.contentScaleFactor");
      if ((scale instanceof Float) && ((Float) scale).intValue() == 2) {
        return true;
      }

    // Mac OS X, JDK above 1.7.0_40
    } else if (SystemInfo.isMacOSX() && SystemInfo.isJdkVersionAbove(1.7, 0, 40)) {
      GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
      GraphicsDevice localMonitor = env.getDefaultScreenDevice();
      try {
        Field field = localMonitor.getClass().getDeclaredField("scale");

        field.setAccessible(true);
        Object scale = field.get(localMonitor);
        if (!(scale instanceof Integer) || (Integer) scale != 2) {
          return false;
        }

        return true;
      } catch (Exception e) {
      }
    }

    // No retina display detected.
    return false;
  }

  private static boolean isAppleVm() {
    String vendor = System.getProperty("java.vm.vendor");
    if (vendor != null && vendor.contains("Apple")) {
      return true;
    }

    return false;
  }

  public static void drawImage(Graphics2D g2, BufferedImage image, int x, int y) {
    if (image instanceof RetinaImage) {
      BufferedImage retinaImage = ((RetinaImage) image).getDelegate();

      Graphics2D newG2 = (Graphics2D) g2.create(x, y, image.getWidth(), image.getHeight());
      AffineTransform transform = g2.getTransform();

      newG2.scale(0.5, 0.5);
      newG2.drawImage(retinaImage, 0, 0, null);
      newG2.setTransform(transform);
      newG2.dispose();
    } else {
      g2.drawImage(image, x, y, null);
    }
  }

  /**
   * Its own buffer is a blank ARGB image of half the delegate's size (integer division: 65 becomes
   * 32); the real pixels stay in the delegate.
   */
  private static class RetinaImage extends BufferedImage {
    private BufferedImage _delegate;
    public RetinaImage(BufferedImage image) {
      super(image.getWidth() / 2, image.getHeight() / 2, BufferedImage.TYPE_INT_ARGB);
      _delegate = image;
    }

    public BufferedImage getDelegate() {
      return _delegate;
    }
  }

  /**
   * The icon size comes from the RetinaImage's half dimensions, while painting goes through
   * drawImage to show the full-resolution delegate.
   */
  private static class RetinaIcon extends ImageIcon {
    public RetinaIcon(RetinaImage delegate) {
      super(delegate);
    }

    @Override
    public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
      drawImage((Graphics2D) g, (RetinaImage) getImage(), x, y);
    }
  }
}
