/*
 * Fixed colours and button dimensions shared by the lab screens' Swing components. Every field is
 * a static constant, and there is no behaviour.
 */
package com.crashlytics.swing;

import java.awt.Color;

/**
 * A collection of lab specific UI constants.
 */
public class UIConstantsLabs {

  public static final Color APP_TABLE_SELECTION_COLOR = new Color(0x2B6591);
  public static final Color APP_TABLE_GRID_COLOR = new Color(0x344551);

  public static final Color BUTTON_NORMAL_COLOR = new Color(0x5FA9DD);
  /**
   * All four components are zero, so this colour is fully transparent.
   */
  public static final Color BUTTON_TRANSPARENT_BACKGROUND = new Color(0.0f, 0.0f, 0.0f, 0.0f);
  public static final Color BUTTON_HOVER_BACKGROUND = new Color(0x4784B2);
  public static final Color BUTTON_HOVER_TEXT_COLOR = Color.WHITE;
  public static final Color BUTTON_HOVER_BORDER_COLOR = new Color(0x5AA2D4);
  public static final Color BUTTON_DISABLED = new Color(0x31668A);
  public static final Color BUTTON_DISABLED_BORDER_COLOR = new Color(0x1E5073);
  public static final int BUTTON_WIDTH = 52;
  public static final int BUTTON_HEIGHT = 29;

  /**
   * The 0.3f argument makes Java pick the float constructor, so each 1 means full intensity. The
   * result is white at 30% opacity.
   */
  public static final Color TEXT_FIELD_BORDER_COLOR = new Color(1, 1, 1, 0.3f);

  public static final Color STATUS_PANEL_COLOR = new Color(0x1A4568);
  public static final Color STATUS_PANEL_TEXT_COLOR = Color.white;

}
