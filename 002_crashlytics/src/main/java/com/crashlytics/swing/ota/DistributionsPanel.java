/*
 * Shows a table of distribution rows above a background area that doubles as a drop zone, and
 * reports drops, row selections and upload-button clicks to registered DistributionsPanelListener
 * objects. Dragged data is accepted either as a Java file list or as a text/uri-list string, which
 * is parsed line by line into File objects. Both paths end in handleFileListDrop, which succeeds
 * only for exactly one file. Layout is manual: layoutComponents puts the table's scroll pane at
 * the top and the background below it, and runs on show, on resize and after each setObjects.
 * setObjects also adds or removes the scroll pane, so the panel holds either the background alone
 * or the background plus the table.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.ide.app.TextResource;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This panel contains the Distributions table, which displays the distributions for an
 * application.
 */
@SuppressWarnings("serial")
public class DistributionsPanel extends JPanel {
  /**
   * Height in pixels kept for the background below the table; layoutComponents caps the table at
   * the panel height minus this, so a 300-pixel panel gives the table at most 232.
   */
  public static final int BG_MINIMUM_HEIGHT = 68;

  /**
   * A line made of just the NUL character; textUriListToFileList skips such lines.
   */
  private static String ZERO_CHAR_STRING = "\0";
  /**
   * Lines of the uri-list that start with this are comments and are skipped.
   */
  private static String COMMENT_LINE_START = "#";
  /**
   * MIME type for a text/uri-list delivered as a Java String; the constructor turns it into the
   * second flavor the drop listener accepts.
   */
  private static final String URI_LIST_STRING_MIME_TYPE = "text/uri-list;class=java.lang.String";

  /**
   * Stays null if building the flavor fails in the constructor; dragEnter then accepts only Java
   * file lists.
   */
  private DataFlavor _uriListFlavor;
  /**
   * Listener for the whole panel: it drives the background's drag-hover state and routes a drop by
   * flavor, checking the Java file list flavor first, so that flavor wins when both are offered.
   */
  private final DropTargetListener _dropTargetListener = new DropTargetAdapter() {
    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
      // The background hears of the drag before the flavor check, so it is notified even for drags
      // rejected below.
      _distBg.dragEntered();
      if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        DeveloperTools.logD("Drag entered, and was a Java file list flavor. Accepting drag.");
        dtde.acceptDrag(DnDConstants.ACTION_COPY);
      } else if (_uriListFlavor != null
          && dtde.isDataFlavorSupported(_uriListFlavor)) {
        DeveloperTools.logD("Drag entered, and was a URI list flavor. Accepting drag.");
        dtde.acceptDrag(DnDConstants.ACTION_COPY);
      } else {
        DeveloperTools.logD(
            "Drag entered, and was NOT a recognized flavor. Rejecting drag. Flavors: "
                + Arrays.toString(dtde.getCurrentDataFlavors()));
        dtde.rejectDrag();
      }
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
      DeveloperTools.logD("Drag exited.");
      // Clears the hover state that dragEnter set.
      _distBg.dragExited();
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
      if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        // Each handler accepts the drop itself before reading the transfer data.
        handleFileListFlavorDrop(dtde);
      } else if (dtde.isDataFlavorSupported(_uriListFlavor)) {
        handleUriListFlavorDrop(dtde);
      } else {
        // An unsupported drop is only logged; it is not accepted or completed, and no listener
        // hears of it.
        DeveloperTools.logD(
            "Received drop for unsupported flavors: "
                + Arrays.toString(dtde.getCurrentDataFlavors()));
      }
    }
  };

  /**
   * Each fire loop walks a snapshot of this copy-on-write list, so a listener may add or remove
   * listeners during a callback without a ConcurrentModificationException.
   */
  private final List<DistributionsPanelListener> _listeners =
      new CopyOnWriteArrayList<DistributionsPanelListener>();
  private final DistributionsTable _table;
  /**
   * The scroll pane wrapping the table; this, not the table, is what setObjects adds and removes.
   */
  private final JScrollPane _tableScrollPane;
  /**
   * Background below the table; it shows the drag and drop-handling states and holds the upload
   * button.
   */
  private final DistributionsBg _distBg;

  /**
   * Constructor for the Distributions panel.
   */
  public DistributionsPanel() {
    try {
      // Built before the DropTarget exists, so the listener always sees either a ready flavor or
      // null.
      _uriListFlavor = new DataFlavor(URI_LIST_STRING_MIME_TYPE);
    } catch (ClassNotFoundException e) {
      DeveloperTools.logW("Failed to create a DataFlavor for URL list", e);
    }
    // With no layout manager, positions and sizes come only from layoutComponents.
    setLayout(null);
    if (PluginProperties.isFabricEnabled()) {
      // When PluginProperties.isFabricEnabled() is true the panel is not opaque, so whatever is
      // behind it shows through.
      setOpaque(false);
    }

    _table = new DistributionsTable();
    _table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent event) {
        // Intermediate events during a selection change are ignored, so each completed selection
        // is handled once.
        if (!event.getValueIsAdjusting()) {
          DistributionsTableItem item = _table.getSelected();
          // Only distribution rows react; selecting a version header row does nothing.
          if (item instanceof DistributionsTableDistributionItem) {
            handleDistributionSelected((DistributionsTableDistributionItem)item);
          }
        }
      }
    });
    // The scroll pane is not added yet; setObjects adds it once the table has items, so a new
    // panel shows only the background.
    _tableScrollPane = _table.addToScrollPane();

    _distBg = new DistributionsBg();
    _distBg.setUploadApkButtonListener(new UploadApkButtonListener() {
      @Override
      public void uploadApkButtonClicked() {
        fireUploadButtonClicked();
      }
    });
    // The background is the first child; setObjects relies on the child count, where 1 means the
    // background alone and more means the scroll pane is present too.
    add(_distBg);

    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentShown(ComponentEvent e) {
        layoutComponents();
      }

      @Override
      public void componentResized(ComponentEvent e) {
        layoutComponents();
      }
    });
    // Initial layout; the component listener above repeats it whenever the panel is shown or
    // resized.
    layoutComponents();

    // The DropTarget constructor attaches itself to this panel, so the new object need not be
    // kept.
    new DropTarget(this, _dropTargetListener);
  }

  public void addDistributionsPanelListener(DistributionsPanelListener listener) {
    // Null is ignored; adding the same listener twice gets it notified twice.
    if (listener != null) {
      _listeners.add(listener);
    }
  }

  public void removeDistributionsPanelListener(DistributionsPanelListener listener) {
    if (listener != null) {
      _listeners.remove(listener);
    }
  }

  /**
   * Marks the drop area as being in the drop state.
   * @param display Whether or not to display the drop handling state.
   */
  public void displayDropHandlingState(boolean display) {
    if (display) {
      _distBg.dropHandlingStarted();
    } else {
      _distBg.dropHandlingEnded();
    }
  }

  /** Stops rendering of the animations. */
  public void pauseAnimations() {
    _distBg.pauseAnimations();
  }

  /** Resumes rendering of the animations. */
  public void resumeAnimations() {
    _distBg.resumeAnimations();
  }

  /**
   * Sets the table items and switches the background between full and reduced size.
   * @param distributionsTableItems The list of table items.
   */
  public void setObjects(List<DistributionsTableItem> distributionsTableItems) {
    // An empty list puts the background in FULL_SIZE mode and removes the scroll pane; any item
    // puts it in REDUCED_SIZE and adds the pane. A null list fails here with a
    // NullPointerException.
    boolean tableEmpty = distributionsTableItems.isEmpty();
    _distBg.setRenderingMode(tableEmpty ? DistributionsBgMode.FULL_SIZE
        : DistributionsBgMode.REDUCED_SIZE);
    // The child-count checks make both branches idempotent: the pane is removed only when present
    // and added only when the background is alone.
    if (tableEmpty && getComponents().length > 1) {
      remove(_tableScrollPane);
    } else if (!tableEmpty && getComponents().length == 1) {
      add(_tableScrollPane);
    }
    _table.setObjects(distributionsTableItems);
    // Relayout comes after the table has its new rows, since layoutComponents reads both the
    // table's preferred height and its row count.
    layoutComponents();
  }

  protected void fireDistributionDropSuccess(File distributionFile) {
    for (DistributionsPanelListener listener : _listeners) {
      listener.distributionDropSuccess(distributionFile);
    }
  }

  protected void fireDistributionDropFailure(String message) {
    // A failure clears the background's drag state before listeners hear of it; a success leaves
    // that state as it is.
    _distBg.dragExited();
    for (DistributionsPanelListener listener : _listeners) {
      listener.distributionDropFailure(message);
    }
  }

  protected void fireReleaseSummarySelected(ReleaseSummary releaseSummary) {
    for (DistributionsPanelListener listener : _listeners) {
      listener.releaseSummarySelected(releaseSummary);
    }
  }

  protected void fireUploadButtonClicked() {
    for (DistributionsPanelListener listener : _listeners) {
      listener.uploadApkUploadClicked();
    }
  }

  private void layoutComponents() {
    // The table gets its preferred height, capped at panel height minus BG_MINIMUM_HEIGHT. For a
    // 400-pixel panel and a table wanting 470, tableHeight is min(470, 332) = 332 and the
    // background is 68 high at y 332; a table wanting 150 gets 150 and the background is 250 high
    // at y 150.
    int tableHeight = Math.min(_table.getPreferredSize().height,
        getHeight() - BG_MINIMUM_HEIGHT);
    // With no rows, the background is placed at the top of the panel.
    int bgY = _table.getRowCount() == 0 ? 0 : tableHeight;
    _tableScrollPane.setLocation(0, 0);
    _tableScrollPane.setSize(getWidth(), tableHeight);

    _distBg.setLocation(0, bgY);
    _distBg.setSize(getWidth(), getHeight() - tableHeight);
  }

  private void handleDistributionSelected(final DistributionsTableDistributionItem item) {
    // Clears the selection and notifies listeners after a short delay.
    UiUtils.delayAsyncExec(100, new Runnable() {
      @Override
      public void run() {
        _table.clearSelection();
        fireReleaseSummarySelected(item.getReleaseSummary());
      }
    });
  }

  private void handleUriListFlavorDrop(DropTargetDropEvent dtde) {
    DeveloperTools.logD("Received drop for URI list flavor.");
    // The drop is accepted before the data is read; any exception from reading or parsing,
    // including a line that File rejects as a URI, is reported to listeners as a failure.
    dtde.acceptDrop(DnDConstants.ACTION_COPY);
    try {
      String uriListString = (String) dtde.getTransferable().getTransferData(_uriListFlavor);
      List<File> files = textUriListToFileList(uriListString);
      handleFileListDrop(files, dtde);
    } catch (Exception e) {
      fireDistributionDropFailure(TextResource.DistributionsPanel_exception + e.getMessage());
    }
  }

  private List<File> textUriListToFileList(String uriList) throws IOException {
    List<File> files = new ArrayList<File>();
    BufferedReader reader = new BufferedReader(new StringReader(uriList));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        // Ignore comment lines.
        if (line.startsWith(COMMENT_LINE_START)) {
          continue;
        }
        // Ignore lines holding only a NUL character.
        if (ZERO_CHAR_STRING.equals(line)) {
          continue;
        }
        try {
          files.add(new File(new URI(line)));
        } catch (URISyntaxException e) {
          DeveloperTools.logW("Failed to create a URI from: " + line, e);
        }
      }
    } finally {
      if (reader != null) {
        reader.close();
      }
    }
    return files;
  }

  private void handleFileListFlavorDrop(DropTargetDropEvent dtde) {
    DeveloperTools.logD("Received drop for Java file list flavor.");
    dtde.acceptDrop(DnDConstants.ACTION_COPY);
    try {
      // Data in the javaFileListFlavor is a java.util.List of File, which makes this unchecked
      // cast hold.
      @SuppressWarnings("unchecked")
      List<File> files = (List<File>) dtde.getTransferable()
          .getTransferData(DataFlavor.javaFileListFlavor);
      handleFileListDrop(files, dtde);
    } catch (Exception e) {
      fireDistributionDropFailure(
          "A problem occurred while handling the file drop: " + e.getMessage());
    }
  }

  /**
   * Both drop paths end here. Exactly one file counts as a success and goes to listeners; null
   * gives the notFile failure, and zero or several files give the only1File failure.
   */
  private void handleFileListDrop(List<File> files, DropTargetDropEvent dtde) {
    boolean success = false;
    if (files != null) {
      if (files.size() == 1) {
        DeveloperTools.logD("Received successful drop with one file.");
        success = true;
        fireDistributionDropSuccess(files.get(0));
      } else {
        fireDistributionDropFailure(TextResource.DistributionsPanel_only1File);
      }
    } else {
      fireDistributionDropFailure(TextResource.DistributionsPanel_notFile);
    }
    DeveloperTools.logD("Drop complete. Success: " + success);
    // Tells the drag source whether the transfer succeeded, ending the drag-and-drop operation.
    dtde.dropComplete(success);
  }
}
