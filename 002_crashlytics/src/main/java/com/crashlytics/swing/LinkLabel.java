/*
 * Two mouse flags, hover and pressed, are kept up to date by the listener that the four-argument
 * constructor adds. Every other constructor passes through that one, so each label gets this
 * listener and the hand cursor. Each mouse event and each look setter then calls updateLook, which
 * picks the colour and icon from those flags. A click goes to UiUtils with the URL only when the
 * label is enabled, a URL is set and the left button was used.
 */
package com.crashlytics.swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * A label that acts as a link: it shows its normal, hover and active (pressed) colour and icon as
 * the mouse moves over it, and opens its URL in the browser when clicked. Without a URL it only
 * changes its look; callers add their own mouse listener.
 */
public class LinkLabel extends JLabel {
    private static final long serialVersionUID = 1L;

    /**
     * May be null, and setUrl replaces it at any time; it is read on each click, so a new URL
     * counts from the next click without any other call.
     */
    private String _url;

    /**
     * All three start null; a state whose colour is null makes updateLook leave the current
     * foreground as it is rather than clear it.
     */
    private Color _normalColor;
    private Color _hoverColor;
    private Color _activeColor;

    private Icon _normalIcon;
    private Icon _hoverIcon;
    private Icon _activeIcon;

    private boolean _hover;
    private boolean _pressed;

    public LinkLabel() {
        this((String) null, (Icon) null, null, LEADING);
    }

    public LinkLabel(String text, String url) {
        this(text, (Icon) null, url, LEADING);
    }

    public LinkLabel(String text, String url, int horizontalAlignment) {
        this(text, (Icon) null, url, horizontalAlignment);
    }

    public LinkLabel(Icon icon, String url, int horizontalAlignment) {
        this(null, icon, url, horizontalAlignment);
    }

    public LinkLabel(String text, Icon icon, String url, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
        _url = url;
        // The icon given here becomes the normal icon, so leaving hover brings it back; hover and
        // active icons start null.
        _normalIcon = icon;
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                _hover = true;
                updateLook();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                _hover = false;
                updateLook();
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // Only the left button counts as a press; a right press sets the flag false, so it
                // never shows the active look.
                _pressed = SwingUtilities.isLeftMouseButton(e);
                updateLook();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Cleared on release wherever the pointer is; if it left while held, mouseExited
                // has already dropped hover, and coming back before release shows the active look
                // again.
                _pressed = false;
                updateLook();
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (isEnabled() && _url != null && SwingUtilities.isLeftMouseButton(e)) {
                    UiUtils.safeOpenUrlInBrowser(_url);
                }
            }
        });
    }

    public void setUrl(String url) {
        _url = url;
    }

    public String getUrl() {
        return _url;
    }

    public void setNormalColor(Color color) {
        _normalColor = color;
        updateLook();
    }

    public void setHoverColor(Color color) {
        _hoverColor = color;
        updateLook();
    }

    public void setActiveColor(Color color) {
        _activeColor = color;
        updateLook();
    }

    public void setNormalIcon(Icon icon) {
        _normalIcon = icon;
        updateLook();
    }

    public void setHoverIcon(Icon icon) {
        _hoverIcon = icon;
        updateLook();
    }

    public void setActiveIcon(Icon icon) {
        _activeIcon = icon;
        updateLook();
    }

    /**
     * Pressed wins over hover; a state without its own colour or icon uses the normal one.
     */
    private void updateLook() {
        // Example: pressed and hovering with only a hover colour set, the first branch finds the
        // active colour null and keeps the normal one, so the hover colour is not used while
        // pressed.
        Color color = _normalColor;
        Icon icon = _normalIcon;
        if (_pressed && _hover) {
            color = _activeColor != null ? _activeColor : color;
            icon = _activeIcon != null ? _activeIcon : icon;
        } else if (_hover) {
            color = _hoverColor != null ? _hoverColor : color;
            icon = _hoverIcon != null ? _hoverIcon : icon;
        }
        // A null result leaves the label's current foreground and icon in place.
        if (color != null) {
            setForeground(color);
        }
        if (icon != null) {
            setIcon(icon);
        }
    }
}
