/*
 * Builds a fixed-size vertical Swing panel listing a person's devices below a "DEVICES" header,
 * with an optional button to revoke or restore that person's access. The constructor adds the
 * header, the device rows and the button, then fixes the panel's size from their combined
 * preferred heights. Clicking the button disables it and notifies each registered listener with
 * the current person. The caller must then call permissionToggleFinished to re-enable it.
 * setPerson replaces that person and relabels the button.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.Device;
import com.crashlytics.api.ota.Person;
import com.crashlytics.swing.FlatButtonUi;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class DevicesPanel extends JPanel
{
    private final static Font DEVICES_HEADER_FONT = UiUtils.createSystemFont(10, Font.BOLD);
    private final static int HEADER_BOTTOM_SPACING = 5;

    private final static int VERT_SPACING = 10;
    private final static int HORIZ_SPACING = 10;

    private final static Font PERMISSION_BUTTON_FONT = UiUtils.createSystemFont(11, Font.PLAIN);

    /**
     * A copy-on-write list lets a listener add or remove listeners while firePermissionToggled is
     * iterating, because the loop walks a snapshot.
     */
    private final List< DevicesPanelListener > _listeners = new CopyOnWriteArrayList< DevicesPanelListener >();
    private Person _person;
    private JButton _permissionButton;

    public DevicesPanel( final List< Device > devices )
    {
        this(devices, false, null);
    }
    
    /**
     * The button is created only when displayPermissionButton is true and person is non-null;
     * otherwise _permissionButton stays null and the button methods do nothing.
     */
    public DevicesPanel( final List< Device > devices, boolean displayPermissionButton, Person person )
    {
        _person = person;
        
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // With an empty device list and no button the panel has no children, so its height comes
        // out as just the 20 pixels of border.
        if (!devices.isEmpty()) {
            add(createDevicesHeader());
        }

        for (int i = 0; i < devices.size(); i++) {
            Device device = devices.get(i);

            // Spacers go only between rows, so n devices get n-1 gaps of VERT_SPACING pixels.
            if (i > 0) {
                add(Box.createRigidArea(new Dimension(1, VERT_SPACING)));
            }

            add(new DevicePanel(device));
        }
        
        if (displayPermissionButton && _person != null) {
            add(createPermissionButton());
        }
        
        // Size is computed only after every child has been added; setting preferred, minimum and
        // maximum to the same value keeps a BoxLayout parent from stretching or shrinking the
        // panel.
        Dimension size = new Dimension(320, getPreferredHeight());
        setSize(size);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
    }
    
    /**
     * Sums the children's preferred heights and adds 20 for the 10-pixel top and bottom empty
     * border; children of 15, 50, 10 and 50 give 125 + 20 = 145.
     */
    public int getPreferredHeight() {
        int height = 0;
        int count = getComponentCount();
        for (int i=0; i < count; i++) {
            Component c = getComponent(i);
            height += c.getPreferredSize().height;
        }
        return height + 20;
    }

    public void addDevicesPanelListener( DevicesPanelListener listener )
    {
        if ( listener != null ) {
            _listeners.add( listener );
        }
    }

    public void removeDevicesPanelListener( DevicesPanelListener listener )
    {
        if ( listener != null ) {
            _listeners.remove( listener );
        }
    }

    /**
     * Only the button label changes here; the panel's fixed size is not recomputed.
     */
    public void setPerson( Person person )
    {
        _person = person;
        updateUi( _person );
    }

    /**
     * Counterpart to the click handler, which disables the button until this is called.
     */
    public void permissionToggleFinished()
    {
        if ( _permissionButton != null ) {
            _permissionButton.setEnabled( true );
        }
    }

    private void firePermissionToggled()
    {
        for ( DevicesPanelListener listener : _listeners )
        {
            listener.permissionToggled( _person );
        }
    }

    private Component createPermissionButton()
    {
        _permissionButton = new JButton();
        _permissionButton.setUI( new FlatButtonUi() );
        _permissionButton.setFont( PERMISSION_BUTTON_FONT );
        _permissionButton.setAction( new AbstractAction( createPermissionButtonText( _person ) )
        {
            public void actionPerformed( ActionEvent e )
            {
                // Disabling first stops repeated clicks from firing further toggles before
                // permissionToggleFinished re-enables the button.
                _permissionButton.setEnabled( false );
                firePermissionToggled();
            }
        } );

        JPanel panel = new JPanel( new BorderLayout() );
        panel.setBorder( BorderFactory.createEmptyBorder( VERT_SPACING, 0, 0, 0 ) );
        panel.setOpaque( false );
        panel.add( Box.createHorizontalGlue(), BorderLayout.CENTER );
        panel.add( _permissionButton, BorderLayout.EAST );

        return panel;
    }

    private Component createDevicesHeader()
    {
        JLabel devicesHeader = new JLabel( "DEVICES", SwingConstants.RIGHT );
        devicesHeader.setForeground( UiConstants.COLOR_TEXT_SECONDARY );
        devicesHeader.setFont( DEVICES_HEADER_FONT );

        // The label is as wide as DevicePanel's tablet icon, so its right-aligned text ends within
        // that width.
        final Dimension headerSize = new Dimension( DevicePanel.TABLET_IDIOM_IMG.getIconWidth(), devicesHeader.getPreferredSize().height );
        devicesHeader.setPreferredSize( headerSize );

        JPanel panel = new JPanel( new BorderLayout() );
        panel.setOpaque( false );
        // The left inset of twice HORIZ_SPACING (20 pixels) offsets the header from the panel's
        // edge.
        panel.setBorder( BorderFactory.createEmptyBorder( 0, HORIZ_SPACING * 2, HEADER_BOTTOM_SPACING, 0 ) );
        panel.add( devicesHeader, BorderLayout.WEST );
        panel.add( Box.createHorizontalGlue(), BorderLayout.CENTER );

        return panel;
    }

    private void updateUi( Person person )
    {
        // The button only exists when the panel was built to show it
        if ( _permissionButton != null ) {
            _permissionButton.setText( createPermissionButtonText( person ) );
        }
    }

    private String createPermissionButtonText( Person person )
    {
        StringBuilder builder = new StringBuilder();

        // The label shows the action the click would take: an enabled person gives "Revoke
        // Access", a disabled one "Restore Access".
        builder.append( person.isAccessEnabled() ? "Revoke" : "Restore" )
                .append( " Access" );

        return builder.toString();
    }
}
