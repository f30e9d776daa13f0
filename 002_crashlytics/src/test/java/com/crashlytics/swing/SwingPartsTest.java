/*
 * Runs Swing components headless and checks three behaviours. A one-row table whose row is a
 * header row shows that row as the sticky header. getScaledImage halves a white image's height and
 * dims its pixels to a mid gray. A drop background left and then re-entered by a drag ends up with
 * no child components.
 */
package com.crashlytics.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.crashlytics.swing.ota.DistributionsBg;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The app list's sticky header, scaled images and the beta pane's drop background.
 */
public class SwingPartsTest {

  @BeforeClass
  public static void headless() {
    // Set before any test touches AWT, because AWT reads the headless flag once, and later changes
    // may have no effect.
    System.setProperty("java.awt.headless", "true");
  }

  @Test
  public void aTableOfOneHeaderRowShowsItAsTheStickyHeader() {
    // The single cell of the table holds a row element that reports itself as a header row.
    StickyScrollViewport.StickyTable.RowElement org = new StickyScrollViewport.StickyTable.RowElement() {
      @Override
      public boolean isHeaderRow() {
        return true;
      }
    };
    JTable table = new JTable(new Object[][] {{org}}, new Object[] {"Application"});

    assertTrue(new StickyScrollViewport(new StickyScrollViewport.StickyTable(table)).getHeader().isVisible());
  }

  @Test
  public void aScaledImageIsDimmed() {
    // A 4×2 ARGB image in which every pixel is set to opaque white.
    BufferedImage white = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
    for (int x = 0; x < 4; x++) {
      white.setRGB(x, 0, Color.WHITE.getRGB());
      white.setRGB(x, 1, Color.WHITE.getRGB());
    }

    BufferedImage scaled = UiUtils.getScaledImage(white, 2, 55, 1f);

    // The 2-pixel-high source comes out 1 pixel high, and white pixels come out as RGB 200, 200,
    // 200.
    assertEquals(1, scaled.getHeight());
    assertEquals(new Color(200, 200, 200).getRGB(), scaled.getRGB(1, 0));
  }

  @Test
  public void aDragBackInWhileTheContentFadesInHidesTheUploadButton() throws Exception {
    final AtomicReference<DistributionsBg> bg = new AtomicReference<DistributionsBg>();
    // Construction and the drag events run on the event dispatch thread, and invokeAndWait blocks
    // until they finish.
    SwingUtilities.invokeAndWait(new Runnable() {
      @Override
      public void run() {
        bg.set(new DistributionsBg());
        bg.get().dragExited();
        bg.get().dragEntered();
      }
    });

    // The count is held in a one-element array so the inner Runnable can write it; starting at -1
    // makes the loop run at least once.
    final int[] children = {-1};
    // Polls up to 40 times, 50 ms apart (about 2 seconds in all), reading the child count on the
    // event thread and stopping early once it reaches zero.
    for (int wait = 0; wait < 40 && children[0] != 0; wait++) {
      Thread.sleep(50);
      SwingUtilities.invokeAndWait(new Runnable() {
        @Override
        public void run() {
          children[0] = bg.get().getComponentCount();
        }
      });
    }
    assertEquals(0, children[0]);
  }
}
