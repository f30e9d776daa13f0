package com.crashlytics.swing;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The GravatarImageLabel is a JLabel that supplies logic to load the default avatar image as well
 *  as download the appropriate gravatar image for the given account and display when available. If
 *  the manager isn't able to download or there's no gravatar for the specified account, the fallback
 *  image is shown instead.
 */
public class GravatarImageLabel extends JLabel
{
  /**
   * A cache key: an image is stored per email, size and disabled flag, so the faded and normal
   * variants are kept separately.
   */
  private static class GravatarCacheKey
  {
    public final String email;
    public final int size;
    public final boolean disabled;

    public GravatarCacheKey(final String email, final int size, final boolean disabled)
    {
      this.email = email;
      this.size = size;
      this.disabled = disabled;
    }

    @Override
    public boolean equals(final Object o)
    {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      final GravatarCacheKey that = (GravatarCacheKey)o;

      if (disabled != that.disabled) return false;
      if (size != that.size) return false;
      // email must not be null, or equals and hashCode throw.
      if (!email.equals(that.email)) return false;

      return true;
    }

    @Override
    public int hashCode()
    {
      int result = email.hashCode();
      result = 31 * result + size;
      result = 31 * result + (disabled ? 1 : 0);
      return result;
    }
  }

  private static final BufferedImage IMG_USER = Resources.createImage("resources/images/image.user.inactive.png");

  private static final Map<GravatarCacheKey, BufferedImage> IMAGE_CACHE = new ConcurrentHashMap<GravatarCacheKey, BufferedImage>();
  private static final ThreadFactory IMAGE_FETCH_THREAD_FACTORY = new ThreadFactory()
  {
    // _count isn't synchronized; the thread names are only labels.
    private int _count = 0;
    
    @Override
    public Thread newThread(final Runnable runnable)
    {
      return new Thread(runnable, "Crashlytics Gravatar Fetcher " + ++_count);
    }
  };
  /**
   * At most 10 fetches run at a time; further requests wait in the executor's queue.
   */
  private static final Executor IMAGE_FETCH_EXECUTOR = Executors.newFixedThreadPool(10, IMAGE_FETCH_THREAD_FACTORY);

  private static final String GRAVATAR_URL =
      System.getProperty("crashlytics.gravatarUrl", "http://www.gravatar.com/avatar/");
  /**
   * d=404 makes the server return 404 instead of a default image when there is no avatar; s is the
   * pixel size.
   */
  private static final String PARAMS = "?d=404&s=";

  public GravatarImageLabel(final String email, final int size) {
    this(email, size, false);
  }

  public GravatarImageLabel(final String email, final int size, final boolean disabled)
  {
    // Fetch an image from the cache or use the fallbacks
    super(getInitialIconFor(email, size, disabled), SwingConstants.CENTER);

    // Check if we already have a cached entry by this email address
    if (!IMAGE_CACHE.containsKey(new GravatarCacheKey(email, size, disabled))) {
      // We have no cached entry yet, so attempt to populate one
      getImageFromGravatar(email, size, disabled);
    }
  }

  /**
   * Gets the appropriate image for the given email address and size. The image cache is consulted
   *  for a matching cache name. If one is there, that'll be used, otherwise the default avatar
   *  image is used. That image may be replaced by querying and populating the image cache once
   *  Gravatar.com has been queried.
   *
   * @param email The account email to query for
   * @param size The size of image to fetch
   * @param disabled whether the faded variant of the image is wanted
   *
   * @return the image associated with the account, or the default avatar
   */
  private static ImageIcon getInitialIconFor(String email, int size, boolean disabled)
  {
    BufferedImage img = IMAGE_CACHE.get(new GravatarCacheKey(email, size, disabled));

    return img != null ? new ImageIcon(img) : new ImageIcon(IMG_USER);
  }

  /**
   * Attempts to query Gravatar.com for a specific account. Note that this is done in a background
   *  thread to keep the UI responsive while the query is going to the server.
   *
   * @param email the account to search Gravatar.com for
   * @param size the size of image to fetch
   * @param disabled whether the image should be drawn faded
   */
  private void getImageFromGravatar(final String email, final int size, final boolean disabled)
  {
    IMAGE_FETCH_EXECUTOR.execute(new Runnable()
    {
      public void run()
      {
        try
        {
          // Compute the MD5 checksum for the provided email address, as required by Gravatar.com's API. Additionally, ensure the value is trimmed of leading and trailing whitespace and normalized to lower case before computing the MD5.
          final String md5 = DigestUtils.md5Hex(email.trim().toLowerCase());

          final URL url = new URL(GRAVATAR_URL + md5 + PARAMS + size);

          // ImageIO.read returns null when no reader fits the data; the disabled branch would then
          // throw, and the catch below logs it.
          BufferedImage image = ImageIO.read(url);

          if (disabled) {
            // Draw the fetched image at reduced opacity onto a new transparent image
            BufferedImage transparent = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = (Graphics2D) transparent.getGraphics();
            // 0.4 alpha on a transparent canvas gives the faded look for disabled labels.
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
            g2d.drawImage(image, 0, 0, null);
            image = transparent;
          }

          if (image != null)
          {
            // Cache the image for future use.
            IMAGE_CACHE.put(new GravatarCacheKey(email, size, disabled), image);

            // Build a new icon from the image
            final ImageIcon icon = new ImageIcon(image);

            // Update the icon on the EDT
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
              {
                // Only this label is updated; other labels that showed the fallback keep it.
                setIcon(icon);
              }
            });
          }
        }
        catch (IIOException e)
        {
          // In this case, we could either have a connection issue or there's no default image set for this account. Either way, we can fall back to the placeholder icon and don't need to worry about setting it here.
        }
        catch (Exception e)
        {
          // The email is included in the log message.
          DeveloperTools.logE("Could not get Gravatar for email: " + email, e);
        }
      }
    });
  }
}
