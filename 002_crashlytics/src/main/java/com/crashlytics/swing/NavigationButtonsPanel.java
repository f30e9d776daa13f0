package com.crashlytics.swing;

import com.google.common.base.Optional;

import java.awt.Dimension;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The strip of navigation toggle buttons above the issue cards; one of them is selected at a time.
 * With kits the toggles are icon-sized from the left and the kits button sits at the right end;
 * without, the toggles share the whole width.
 */
public class NavigationButtonsPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    public NavigationButtonsPanel(boolean kitsEnabled, Dimension buttonSize, int width,
            Optional<JButton> kitsButton, JToggleButton... buttons) {
        // There is no layout manager, so every child is placed by setBounds below.
        super(null);
        setOpaque(false);
        setSize(width, buttonSize.height);

        // The group makes selection exclusive across the toggles.
        final ButtonGroup group = new ButtonGroup();
        // Without kits the width is split evenly. Width 302 with 4 buttons gives 75 each, and the
        // last one stretches to 77.
        final int buttonWidth = kitsEnabled || buttons.length == 0 ? buttonSize.width : width / buttons.length;
        int x = 0;
        for (int i = 0; i < buttons.length; i++) {
            final JToggleButton button = buttons[i];
            group.add(button);
            // Without kits the last button takes up what the division leaves over.
            final int w = !kitsEnabled && i == buttons.length - 1 ? width - x : buttonWidth;
            button.setBounds(x, 0, w, buttonSize.height);
            add(button);
            x += w;
        }

        if (kitsButton.isPresent()) {
            // The kits button is pinned to the right edge at the icon size.
            kitsButton.get().setBounds(width - buttonSize.width, 0, buttonSize.width, buttonSize.height);
            add(kitsButton.get());
        }
    }
}
