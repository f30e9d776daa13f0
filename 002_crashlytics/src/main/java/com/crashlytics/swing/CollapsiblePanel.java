package com.crashlytics.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.UUID;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Panel that can be collapsed to show just a title or expanded to shown the title and contents.
 */
public class CollapsiblePanel extends JPanel {
  private final int              _labelHeight;
  private final int              _contentExpandedHeight;
  private final JComponent       _contents;
  private final JComponent       _collapsedLabel;
  private final JComponent       _expandedLabel;
  private final String           _uid;
  private       JComponent       _currentLabel;

  /**
   * Create a collapsible panel. When collapsed it will show the collapsed label and when expanded it
   * will show the expanded label and the contents.
   *
   * These labels should be the same size so switching between collapsed and expanded doesn't cause
   * a size change.
   */
  public CollapsiblePanel(JComponent collapsedLabel, JComponent expandedLabel, JComponent contentPane) {
    setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));


    _collapsedLabel = collapsedLabel;
    _expandedLabel = expandedLabel;
    _currentLabel = collapsedLabel;

    // Gives each panel a distinct random identifier.
    _uid = UUID.randomUUID().toString();

    JPanel contentContainer = new JPanel();
    contentContainer.setLayout(new BorderLayout());
    contentContainer.add(contentPane);
    _contents = contentContainer;
    // Read from the minimum size, so the content must already have its minimum set, as
    // createCodePane does.
    _contentExpandedHeight = contentPane.getMinimumSize().height;
    // Only the collapsed label's height is used, which is why both labels should be the same size.
    _labelHeight = collapsedLabel.getPreferredSize().height;

    // These overrides use the label and content fields, so those must be set before these calls.
    setMinimumSize(new Dimension(Integer.MAX_VALUE, _labelHeight));
    setMaximumSize(new Dimension(Integer.MAX_VALUE, _labelHeight));
    setPreferredSize(new Dimension(Integer.MAX_VALUE, _labelHeight));

    add(_collapsedLabel);
    add(_expandedLabel);
    add(_contents);

    // The panel starts collapsed: the collapsed label shows, the expanded label is hidden, and the
    // content gets zero height.
    _expandedLabel.setVisible(false);
    setExpanding(false);
  }

  /**
   * Switch between showing the expanded label and the collapsed label.
   */
  public void setExpanding(boolean expandingState) {
    if (expandingState) {
      _currentLabel.setVisible(false);
      _currentLabel = _expandedLabel;
      _currentLabel.setVisible(true);
    } else {
      _currentLabel.setVisible(false);
      _currentLabel = _collapsedLabel;
      _currentLabel.setVisible(true);
    }
  }

  /**
   * Allow the panel to expand between 0 and 1.
   */
  public void setExpandedAmount(double contentVisibilityRatio) {
    // For example, a 30 px label with 300 px of content at ratio 0.5 gives 30 + 150 = 180. The
    // ratio is not clamped, so values outside 0 to 1 shrink or overgrow the panel.
    int newHeight = (int) (_labelHeight + _contentExpandedHeight * contentVisibilityRatio);
    setMaximumSize(new Dimension(getMaximumSize().width, newHeight));
    setPreferredSize(new Dimension(getPreferredSize().width, newHeight));
  }

  @Override
  public void setMinimumSize(Dimension dim) {
    super.setMinimumSize(dim);
    // always show label but never show contents
    _expandedLabel.setMinimumSize(dim);
    _collapsedLabel.setMinimumSize(dim);
    _contents.setMinimumSize(new Dimension(0, 0));
  }

  @Override
  public void setMaximumSize(Dimension dim) {
    super.setMaximumSize(dim);
    // allow labels to change size, but don't let them grow
    int labelHeight = Math.min(dim.height, _labelHeight);
    // Height beyond the label goes to the contents; below the label height, the contents get 0.
    int textVisibleHeight = Math.max(0, dim.height - labelHeight);
    _expandedLabel.setMaximumSize(new Dimension(dim.width, labelHeight));
    _collapsedLabel.setMaximumSize(new Dimension(dim.width, labelHeight));
    _contents.setMaximumSize(new Dimension(dim.width, textVisibleHeight));
  }

  @Override
  public void setPreferredSize(Dimension dim) {
    super.setPreferredSize(dim);
    // allow labels to change size, but don't let them grow
    int labelHeight = Math.min(dim.height, _labelHeight);
    int textVisibleHeight = Math.max(0, dim.height - labelHeight);
    _expandedLabel.setPreferredSize(new Dimension(dim.width, labelHeight));
    _collapsedLabel.setPreferredSize(new Dimension(dim.width, labelHeight));
    _contents.setPreferredSize(new Dimension(dim.width, textVisibleHeight));
  }

  public String getUID() {
    return _uid;
  }
}
