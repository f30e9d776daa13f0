/*
 * Asks the user to pick a file through the app window, starting from the path last saved under the
 * preference key, then saves the chosen absolute path under that key and commits the preferences
 * through the IDE. While the dialog is open, the launcher's hide-on-deactivate setting is turned
 * off, then set back to its earlier value. The filter given to the dialog depends on the IDE's
 * naming mode.
 */
package com.crashlytics.swing;

import com.crashlytics.api.storage.preferences.Preferences;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.ide.app.Launcher;
import com.google.common.base.Optional;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FileChooser
{
  private final AppWindow _window;
  private final String _directions;
  private final String _description;

  private final String _extension;
  private final Preferences _preferences;
  private final String _locationPreferenceKey;

  public FileChooser(final AppWindow window, final Preferences preferences, final String locationPreferenceKey, final String directions, final String description,
                     final String extension)
  {
    _window = window;
    _directions = directions;
    _description = description;
    _extension = extension;
    _preferences = preferences;
    _locationPreferenceKey = locationPreferenceKey;
  }

  /*
   * Prompts the user to select a file, and the selected path is stored in the preferences
   * under the location preference key.
   */
  public File getFile()
  {
    // The Optional may be absent, for example on first use; it is passed to selectFile as it is.
    Optional<String> lastSelectedFilePath = _preferences.getString(_locationPreferenceKey);

    // Read before it is turned off, so the call after the dialog can restore the earlier setting.
    boolean hideStateBeforeSelection = Launcher.getLauncher().getHideOnDeactivate();
    Launcher.getLauncher().setHideOnDeactivate(false, 0);

    final File selectedFile = _window.selectFile(_directions, createFileFilter(), lastSelectedFilePath);

    Launcher.getLauncher().setHideOnDeactivate(hideStateBeforeSelection, 0);

    // A null result leaves the stored path unchanged and is returned to the caller as null.
    if (selectedFile != null)
    {
      _preferences.putString(_locationPreferenceKey, selectedFile.getAbsolutePath());

      _window.getIde().commitPreferences(_preferences, null);
    }

    return selectedFile;
  }

  private FileFilter createFileFilter()
  {
    if (_window.getIde().usesIntellijNaming())
    {
      return new FileFilter()
      {
        public boolean accept(final File f)
        {
          // Only the file name is lowercased, so "Key.JKS" passes when the extension is ".jks";
          // this filter accepts no directories.
          return f.getName().toLowerCase().endsWith(_extension);
        }

        public String getDescription()
        {
          return _description;
        }
      };
    }
    else
    {
      return new FileFilter()
      {
        public boolean accept(final File f)
        {
          // A directory named "Tools.app" is rejected, while a directory named "src" is accepted.
          if ((f.isDirectory() && !f.getName().toLowerCase().endsWith(".app")) || f.getName().toLowerCase().endsWith(_extension))
          {
            // Any folder that isn't an app bundle on Mac or
            // any file that ends with the appropriate extension is shown
            return true;
          }

          return false;
        }

        public String getDescription()
        {
          return _description;
        }
      };
    }
  }
}
