/*
 * Defines the shared look of the Swing UI as public static finals: colors, three button color
 * models, font family names and fonts, resource paths, images loaded at startup and layout
 * dimensions. Many fields branch on PluginProperties.isFabricEnabled(), which each of those fields
 * calls once during class initialization, so every branch is fixed for the life of the loaded
 * class. Fields initialize top to bottom, and later ones read earlier ones: the glow colors read
 * the progress bar top color, some fonts reuse other fonts, and the app dimensions read the loaded
 * images. Initialization also runs Resources.createImage, so an exception there makes the whole
 * class fail to initialize with an ExceptionInInitializerError.
 */
package com.crashlytics.swing;

import static com.crashlytics.swing.UiUtils.createFont;
import static com.crashlytics.swing.UiUtils.createSystemFont;

import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Two kinds of field live here. Primitive and String fields set from constant expressions (sizes,
 * alignment names, resource paths) are compile-time constants: other classes copy their values in
 * when compiled, so an edit needs those classes recompiled. Reading them does not initialize this
 * class. Every other field needs class initialization first, and that initialization is what loads
 * the images.
 */
public class UiConstants {
  public static final int TIP_SIZE = 14;

  /**
   * Active and hover share the same RGBA value, (51, 196, 255) at alpha 150 of 255, about 59%
   * opacity. The normal color below differs only in green, 171 instead of 196.
   */
  public static final Color LINK_LABEL_BLUE_ACTIVE = new Color(51, 196, 255, 150);
  public static final Color LINK_LABEL_BLUE_HOVER = new Color(51, 196, 255, 150);

  public static final Color LINK_LABEL_BLUE_NORMAL = new Color(51, 171, 255, 150);

  public static final Color CHECKBOX_TEXT_COLOR = new Color(153, 169, 178);

  /**
   * Reading the labelled models below, the arguments are normal, disabled and hover, followed by a
   * fourth value. In this border model the third and fourth arguments are the same color.
   */
  public static final ButtonColorModel BUTTON_BORDER_COLOR =
      new ButtonColorModel(
          UIConstantsLabs.BUTTON_NORMAL_COLOR,
          UIConstantsLabs.BUTTON_DISABLED_BORDER_COLOR,
          UIConstantsLabs.BUTTON_HOVER_BORDER_COLOR,
          UIConstantsLabs.BUTTON_HOVER_BORDER_COLOR);

  /**
   * The third and fourth arguments are both BUTTON_HOVER_TEXT_COLOR. The first is the same color
   * this file uses as the first border color.
   */
  public static final ButtonColorModel BUTTON_TEXT_COLOR =
      new ButtonColorModel(
          UIConstantsLabs.BUTTON_NORMAL_COLOR, // color
          UIConstantsLabs.BUTTON_DISABLED, // disabled color
          UIConstantsLabs.BUTTON_HOVER_TEXT_COLOR, // hover color
          UIConstantsLabs.BUTTON_HOVER_TEXT_COLOR);

  /**
   * Only this model gives its third and fourth arguments different colors. Its first two are both
   * the transparent background, and the third reuses BUTTON_NORMAL_COLOR.
   */
  public static final ButtonColorModel BUTTON_BACKGORUND_COLOR =
      new ButtonColorModel(
          UIConstantsLabs.BUTTON_TRANSPARENT_BACKGROUND,
          UIConstantsLabs.BUTTON_TRANSPARENT_BACKGROUND, // disabled color
          UIConstantsLabs.BUTTON_NORMAL_COLOR, // hover color
          UIConstantsLabs.BUTTON_HOVER_BACKGROUND);

  public static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder();

  /**
   * With hasAlpha true, the alpha comes from the top byte of the int. An int of 0 therefore gives
   * (0, 0, 0) with alpha 0, which is fully transparent black.
   */
  public static final Color COLOR_TRANSPARENT = new Color(0, true);

  /**
   * In Fabric mode this field holds the same object as UIConstantsLabs.BUTTON_NORMAL_COLOR, not a
   * copy.
   */
  public static final Color COLOR_TEXT_NORMAL =
      PluginProperties.isFabricEnabled()
          ? UIConstantsLabs.BUTTON_NORMAL_COLOR
          // gray 1
          : new Color(0x68, 0x68, 0x68);

  public static final Color COLOR_TEXT_HOVER = Color.WHITE;

  public static final Color COLOR_TEXT_ACTIVE =
      // gray 2
      new Color(0xa7, 0xa7, 0xa7);

  /**
   * The one-argument Color(int) constructor ignores bits above the low 24 and is always opaque.
   * For example, 0xf39c12 splits into red 243, green 156 and blue 18.
   */
  public static final Color COLOR_ACCENT_NORMAL =
      PluginProperties.isFabricEnabled()
          // primary
          ? new Color(0xf39c12)
          // red 1
          : new Color(0x92, 0x25, 0x24);

  public static final Color COLOR_ACCENT_HOVER =
      PluginProperties.isFabricEnabled()
          // primary hover
          ? new Color(0xf1c50f)
          // red 2
          : new Color(0xBB, 0x26, 0x22);

  /**
   * In Fabric mode this color has the same value as COLOR_ACCENT_HOVER but is a separate object.
   * Color.equals treats the two as equal, while == does not.
   */
  public static final Color COLOR_ACCENT_ACTIVE =
      PluginProperties.isFabricEnabled()
          // primary hover
          ? new Color(0xf1c50f)
          // red 3
          : new Color(0xa4, 0x2c, 0x26);

  public static final Color COLOR_CODE_PANE_INSERT_BACKGROUND = new Color(0x336385);

  public static final Color COLOR_CODE_PANE_DELETE_BACKGROUND = new Color(0x354048);

  public static final Color COLOR_CODE_PANE_COPIED_TEXT = new Color(0xb3b3b3);

  public static final Color COLOR_CODE_PANE_COPIED_BACKGROUND = new Color(0x354048);

  public static final Color COLOR_TEXT_PRIMARY = Color.WHITE;

  public static final Color COLOR_TEXT_SECONDARY =
      PluginProperties.isFabricEnabled() ? new Color(0x99a9b2) : Color.LIGHT_GRAY;

  /**
   * Short hex literals still split into red, green and blue from the low 24 bits. For example,
   * 0x1320 gives (0, 19, 32).
   */
  public static final Color COLOR_BACKGROUND =
      PluginProperties.isFabricEnabled() ? new Color(0x1320) : Color.BLACK;

  /**
   * 0x32542 splits into red 3, green 37 and blue 66.
   */
  public static final Color COLOR_CODE_PANE_BACKGROUND_LABS =
      new Color(0x32542);

  /**
   * Float components are scaled by 255 and rounded, so alpha 0.4 becomes 102 over opaque-white
   * RGB.
   */
  public static final Color COLOR_TEXT_DISABLED = new Color(1f, 1.0f, 1f, .4f);

  /**
   * 0x12b4c splits into red 1, green 43 and blue 76.
   */
  public static final Color COLOR_TABLE_HEADER_BACKGROUND = new Color(0x12b4c);

  public static final Color TWITTER_COLOR_DARK = new Color(0x22, 0x66, 0x99);

  /**
   * The non-Fabric branch is mid-gray (128, 128, 128) with alpha 220, so it is slightly
   * translucent. The Fabric branch is opaque.
   */
  public static final Color COLOR_HINT_TEXT =
      PluginProperties.isFabricEnabled()
          ? // gray 3
          new Color(0x93a3b9)
          : new Color(128, 128, 128, 220);

  public static final Color DISTRIBUTIONS_COLOR_TEXT_SECONDARY = new Color(124, 124, 124);

  public static final Color PROGRESS_BAR_TOP_COLOR = new Color(0x54c8f3);

  public static final Color PROGRESS_BAR_BOTTOM_COLOR = new Color(0x1daeea);

  /**
   * Takes the RGB of PROGRESS_BAR_TOP_COLOR, (84, 200, 243), and sets alpha to 10. Because the
   * reference is qualified with the class name, moving this field above PROGRESS_BAR_TOP_COLOR
   * would still compile. It would then read null during initialization and throw.
   */
  public static final Color PROGRESS_BAR_TRANSPARENT_GLOW_COLOR =
      new Color(
          UiConstants.PROGRESS_BAR_TOP_COLOR.getRed(),
          UiConstants.PROGRESS_BAR_TOP_COLOR.getGreen(),
          UiConstants.PROGRESS_BAR_TOP_COLOR.getBlue(),
          10);

  /**
   * Uses the same RGB as the transparent glow, (84, 200, 243), but with alpha 110 instead of 10.
   */
  public static final Color PROGRESS_BAR_OPAQUE_GLOW_COLOR =
      new Color(
          UiConstants.PROGRESS_BAR_TOP_COLOR.getRed(),
          UiConstants.PROGRESS_BAR_TOP_COLOR.getGreen(),
          UiConstants.PROGRESS_BAR_TOP_COLOR.getBlue(),
          110);

  /**
   * All four float components are 0, which gives fully transparent black. That is the same value
   * as COLOR_TRANSPARENT and ERROR_TEXT_AREA_COLOR.
   */
  public static final Color SCROLL_TRACK_COLOR = new Color(0f, 0f, 0f, 0f);

  public static final Color ERROR_BORDER_COLOR = new Color(0x327cfd);

  /**
   * Because hasAlpha is true, the top byte 0xee sets alpha to 238. The remaining bits give RGB
   * (39, 96, 196).
   */
  public static final Color ERROR_BACKGROUND_COLOR = new Color(0xee2760c4, true);

  public static final Color ERROR_TEXT_COLOR = new Color(0xb1d7fe);

  public static final Color ERROR_TEXT_AREA_COLOR = new Color(0, 0, 0, 0);

  /* Button states */
  private static final int DISABLED_OPACITY = 50;
  /**
   * The three disabled colors pass a literal 50 to UiUtils.alphaColor. The colors they pass are
   * the same values as the normal-state background, border and text (black, 0x474e51 and white),
   * written out again. Editing a normal-state color therefore leaves its disabled counterpart
   * unchanged.
   */
  public static final Color BUTTON_DISABLED_BG_COLOR = UiUtils.alphaColor(Color.BLACK, 50);
  public static final Color BUTTON_DISABLED_BORDER_COLOR =
      UiUtils.alphaColor(new Color(0x474e51), 50);
  public static final Color BUTTON_DISABLED_TEXT_COLOR = UiUtils.alphaColor(Color.WHITE, 50);

  /**
   * The text color is white in the normal, hover and pressed states alike. These states differ
   * only in background and border.
   */
  public static final Color BUTTON_NORMAL_BG_COLOR = Color.BLACK;
  public static final Color BUTTON_NORMAL_BORDER_COLOR = new Color(0x474e51);
  public static final Color BUTTON_NORMAL_TEXT_COLOR = Color.WHITE;

  /**
   * 0x1E1E1E is (30, 30, 30).
   */
  public static final Color BUTTON_HOVER_BG_COLOR = new Color(0x1E1E1E);
  public static final Color BUTTON_HOVER_BORDER_COLOR = new Color(0x536163);
  public static final Color BUTTON_HOVER_TEXT_COLOR = Color.WHITE;

  public static final Color BUTTON_PRESSED_BG_COLOR = Color.BLACK;
  public static final Color BUTTON_PRESSED_BORDER_COLOR = new Color(0x3C4546);
  public static final Color BUTTON_PRESSED_TEXT_COLOR = Color.WHITE;
  /* / Button States */

  public static final Color TOGGLE_DEFAULT_SHADOW = new Color(0f, 0f, 0f, 0.8f);
  public static final Color TOGGLE_DEFAULT_LIGHT = new Color(1f, 1f, 1f, 0.2f);
  /**
   * Float components round to (26, 26, 26) with alpha 204. TOGGLE_DEFAULT_SHADOW also gets alpha
   * 204, and TOGGLE_DEFAULT_LIGHT gets alpha 51.
   */
  public static final Color TOGGLE_DEFAULT_DARK = new Color(0.1f, 0.1f, 0.1f, 0.8f);

  /**
   * Parsing "EEEEEE" in base 16 yields the int 0xEEEEEE, which is opaque gray (238, 238, 238).
   */
  public static final Color PAGE_BUTTON_ENABLED_COLOR =
      new Color(Integer.parseInt("EEEEEE", 16));

  /**
   * Parsing "AAAAAA" in base 16 yields the int 0xAAAAAA, which is opaque gray (170, 170, 170).
   */
  public static final Color PAGE_BUTTON_DISABLED_COLOR =
      new Color(Integer.parseInt("AAAAAA", 16));

  public static final Color DISTRIBUTION_PRIMARY_DRAG_GRADIENT = new Color(77, 150, 183);

  public static final Color DISTRIBUTION_SECONDARY_DRAG_GRADIENT = new Color(50, 117, 149);

  public static final Color BACKGROUND_TESTERS_COLOR = new Color(0x232426);

  public static final Color DISTRIBUTION_PERSON_GROUP_BORDER_COLOR = new Color(0x838485);

  /**
   * The non-Fabric value 0x1F40C5 is (31, 64, 197). The Fabric branch reuses the UIConstantsLabs
   * object directly.
   */
  public static final Color APP_TABLE_SELECTION_COLOR =
      PluginProperties.isFabricEnabled()
          ? UIConstantsLabs.APP_TABLE_SELECTION_COLOR
          : new Color(0x1F40C5);

  /**
   * The non-Fabric branch is Color.DARK_GRAY run through UiUtils.alphaColor with 200.
   */
  public static final Color APP_TABLE_GRID_COLOR =
      PluginProperties.isFabricEnabled()
          ? UIConstantsLabs.APP_TABLE_GRID_COLOR
          : UiUtils.alphaColor(Color.DARK_GRAY, 200);

  /**
   * The vertical offset is 109 in Fabric mode and 115 otherwise.
   */
  public static final int APP_TABLE_Y = PluginProperties.isFabricEnabled() ? 109 : 115;

  /* Fonts */
  public static final String FONT_LUCIDA_GRANDE = "Lucida Grande";

  public static final String FONT_ARIAL = "Arial";

  /**
   * This field is not a compile-time constant because it comes from a method call. Reading it
   * therefore initializes the class, unlike reading FONT_ARIAL or FONT_LUCIDA_GRANDE.
   */
  public static final String FONT_NAME_DEFAULT =
      PluginProperties.isFabricEnabled() ? FONT_ARIAL : FONT_LUCIDA_GRANDE;

  /**
   * final fixes only the array reference, not its contents. Any code can overwrite elements, and
   * every reader shares that one array. The fourth entry reuses the FONT_ARIAL constant.
   */
  public static final String[] LUCIDA_ALTS = {
    "FreeSans", "Liberation Sans Narrow", "Ubuntu Condensed", FONT_ARIAL, "Lucida Sans",
    "Lucida Sans Unicode"
  };

  public static final String FONT_MENLO = "Menlo";

  /**
   * The names are kept exactly as written and in this order. As with LUCIDA_ALTS, the elements can
   * be changed by any code that holds the array.
   */
  public static final String[] MENLO_ALTS = {
    "Droid Sans Mono",
    "Deja Vu Sans Mono",
    "Liberation Mono",
    "Ubunto Mono",
    "Consolas",
    "Lucida Console",
    "Monaco",
    "Courier New",
    "monospace"
  };
  /* / Fonts */

  // Form Element Border
  public static final Color FORM_BORDER_COLOR = new Color(0x4370c4);

  public static final int FORM_BORDER_RADIUS = 7;

  public static final float FORM_BORDER_GLOW_THICKNESS = 4.5f;

  /**
   * hasAlpha is true, so the top byte 0x60 gives alpha 96 over gray (115, 115, 115).
   */
  public static final Color FORM_BORDER_BEVEL_BOTTOM_COLOR = new Color(0x60737373, true);

  /**
   * The int literal 1 widens to 1.0f.
   */
  public static final float FORM_BORDER_BEVEL_THICKNESS = 1;
  // / Form Element Border

  public static final String ALIGN_LEFT = "left";

  public static final String ALIGN_CENTER = "center";

  public static final String ALIGN_RIGHT = "right";

  /**
   * Each resource path is this folder prefix joined with a file name. Because both parts are
   * constants, the joined path is a compile-time constant too.
   */
  public static final String BACKGROUNDS = "resources/Backgrounds/";
  public static final String BACKGROUND_DROPZONE = BACKGROUNDS + "background.dropzone.png";
  public static final String BACKGROUND_DROID_GUY = BACKGROUNDS + "background.droid-guy.png";
  public static final String BACKGROUND_APK_FILE = BACKGROUNDS + "background.apk.png";
  public static final String BACKGROUND_APK_ARROW = BACKGROUNDS + "background.apk.arrow.png";
  public static final String BACKGROUND_CENTER_DARK = BACKGROUNDS + "background.window.center.dark.png";
  public static final String BACKGROUND_FULL = BACKGROUNDS + "background.full.png";
  public static final String BACKGROUND_FULL_PATTERN = BACKGROUNDS + "background.full.pattern.png";
  public static final String BACKGROUND_FULL_NO_SHADOW = BACKGROUNDS + "background.full.noshadow.png";
  public static final String BACKGROUND_TIP = BACKGROUNDS + "background.tip.png";
  public static final String BACKGROUND_FULL_LONG = BACKGROUNDS + "background.full.long.png";
  public static final String BACKGROUND_ISSUE_SECTION =  BACKGROUNDS + "background.issue-section.png";
  public static final String BACKGROUND_TESTERS_EXPANDED = BACKGROUNDS + "background.testers.expanded.png";
  public static final String BACKGROUND_TESTERS_COLLAPSED = BACKGROUNDS + "background.testers.collapsed.png";
  public static final String BACKGROUND_DISTRO_STATUS_SEPARATOR = BACKGROUNDS + "background.distribution.status.separator.png";
  public static final String BACKGROUND_NAVIGATION_TABS = BACKGROUNDS + "background.tab-bar.png";

  /**
   * Unlike BACKGROUNDS, IMGS and ANIMS, this prefix has no access modifier, so only classes in
   * com.crashlytics.swing can read it directly. The public paths built from it can be read
   * anywhere.
   */
  static final String CONTROLS = "resources/controls/";
  public static final String CONTROL_PLUS_ACTIVE = CONTROLS + "control.button.plus.active.png";
  public static final String CONTROL_PLUS_NORMAL = CONTROLS + "control.button.plus.normal.png";
  public static final String CONTROL_PLUS_HOVER = CONTROLS + "control.button.plus.hover.png";
  public static final String CONTROL_POWER_ACTIVE = CONTROLS + "control.button.power.active.png";
  /**
   * The NORMAL state maps to the file whose name ends in inactive.
   */
  public static final String CONTROL_POWER_NORMAL = CONTROLS + "control.button.power.inactive.png";
  public static final String CONTROL_POWER_HOVER = CONTROLS + "control.button.power.hover.png";
  public static final String CONTROL_PUSH_ACTIVE = CONTROLS + "control.button.push.active.png";
  public static final String CONTROL_PUSH_HOVER = CONTROLS + "control.button.push.hover.png";
  public static final String CONTROL_PUSH_INACTIVE = CONTROLS + "control.button.push.inactive.png";
  public static final String CONTROL_REL_NOTES_CORNER =
      CONTROLS + "control.button.curl.inactive.png";
  public static final String CONTROL_FORCE_CRASH =
      CONTROLS + "control.link.force-crash.inactive.png";
  public static final String CONTROL_ACCORDION_COLLAPSED =  CONTROLS + "control.accordion.header.collapsed.png";
  public static final String CONTROL_ACCORDION_EXPANDED = CONTROLS + "control.accordion.header.expanded.png";
  public static final String CONTROL_ORG_HEADER = CONTROLS + "control.org.header.png";
  public static final String CONTROL_ARROW_EAST = CONTROLS + "control.arrow.east.png";
  public static final String CONTROL_ARROW_WEST = CONTROLS + "control.arrow.west.png";
  public static final String CONTROL_ARROW_SOUTH = CONTROLS + "control.arrow.south.png";
  public static final String CONTROL_CRASHLYTICS_ENABLED =
      CONTROLS + "crashlytics.enabled.indicator.png";
  public static final String CONTROL_APP_ARROW_ACTIVE = CONTROLS + "control.app.arrow.active.png";
  public static final String CONTROL_APP_ARROW_HOVER = CONTROLS + "control.app.arrow.hover.png";
  public static final String CONTROL_APP_ARROW_INACTIVE =
      CONTROLS + "control.app.arrow.inactive.png";
  public static final String CONTROL_ADD_TESTER_ACTIVE =
      CONTROLS + "control.button.add.tester.active.png";
  public static final String CONTROL_ADD_TESTER_NORMAL =
      CONTROLS + "control.button.add.tester.normal.png";
  public static final String CONTROL_ADD_TESTER_HOVER =
      CONTROLS + "control.button.add.tester.hover.png";
  public static final String CONTROL_CIRCLE_CHECKBOX_NORMAL =
      CONTROLS + "control.circle.checkbox.normal.png";
  public static final String CONTROL_CIRCLE_CHECKBOX_SELECTED =
      CONTROLS + "control.circle.checkbox.selected.png";
  public static final String CONTROL_BUTTON_NAV_DISTRIBUTION_NORMAL =
      CONTROLS + "control.button.nav.distribution.inactive.png";
  public static final String CONTROL_BUTTON_NAV_DISTRIBUTION_ACTIVE =
      CONTROLS + "control.button.nav.distribution.active.png";
  /**
   * The NON_FATAL navigation constants point at the files named issues.
   */
  public static final String CONTROL_BUTTON_NAV_NON_FATAL_NORMAL =
      CONTROLS + "control.button.nav.issues.inactive.png";
  public static final String CONTROL_BUTTON_NAV_NON_FATAL_ACTIVE =
      CONTROLS + "control.button.nav.issues.active.png";
  public static final String CONTROL_BUTTON_NAV_FATAL_NORMAL =
      CONTROLS + "control.button.nav.fatal.inactive.png";
  public static final String CONTROL_BUTTON_NAV_FATAL_ACTIVE =
      CONTROLS + "control.button.nav.fatal.active.png";
  public static final String CONTROL_DISTRIBUTION_ROW_LOCKED =
      CONTROLS + "control.distribution.row.locked.png";
  public static final String CONTROL_BUTTON_NAV_KIT_KITS_ACTIVE =
      CONTROLS + "control.button.nav.kit.kits.active.png";
  public static final String CONTROL_BUTTON_NAV_KIT_KITS_NORMAL =
      CONTROLS + "control.button.nav.kit.kits.inactive.png";

  /**
   * Like CONTROLS, this prefix is package-private, while the icon paths built from it are public.
   */
  static final String ICONS = "resources/icons/";
  public static final String ICON_CRASHLYTICS_16 = ICONS + "icon-16.png";
  public static final String ICON_CRASHLYTICS_HIGHLIGHT_16 = ICONS + "icon-highlight-16.png";
  public static final String ICON_CRASHLYTICS_UPDATED_16 = ICONS + "icon-updated-16.png";
  public static final String ICON_CRASHLYTICS_UPDATED_HIGHLIGHT_16 =
      ICONS + "icon-updated-highlight-16.png";
  public static final String ICON_CRASHLYTICS_DISABLED_16 = ICONS + "icon-disabled-16.png";

  public static final String IMGS = "resources/images/";
  public static final String IMG_LOCK = IMGS + "image.lock.png";
  public static final String IMG_LOGO_TEXT = IMGS + "image.logo-text.png";
  public static final String IMG_RIBBON_LARGE = IMGS + "image.ribbon-large.png";
  public static final String IMG_RIBBON_SMALL = IMGS + "image.ribbon-small.png";
  public static final String IMG_VALIDATE_EMPTY = IMGS + "image.validate.empty.png";
  public static final String IMG_VALIDATE_LAUNCHING = IMGS + "image.validate.launching.png";
  public static final String IMG_VALIDATE_SUCCESS = IMGS + "image.validate.success.png";
  public static final String IMG_VALIDATE_WAITING = IMGS + "image.validate.waiting.png";
  public static final String IMG_RIBBON_NEW = IMGS + "image.ribbon.new.png";
  public static final String IMG_SDK_BACKWARD = IMGS + "image.backward-compatible.png";
  public static final String IMG_ISSUE = IMGS + "image.issue-item.active.png";
  public static final String IMG_NO_ISSUES = IMGS + "image.no-issues.png";
  public static final String IMG_NO_ANDROID_PROJECTS = IMGS + "image.no-android-projects.png";
  public static final String IMG_NO_ANDROID_MODULES = IMGS + "image.no-android-modules.png";
  public static final String IMG_USER = IMGS + "image.user.inactive.png";
  public static final String IMG_GROUP = IMGS + "image.group.png";
  public static final String IMG_POWER_ON_WORDS = IMGS + "image.power.on.words.png";
  public static final String IMG_ROCKET = IMGS + "image.rocket.png";
  public static final String IMG_PAGE_PEEL = IMGS + "pagepeel.png";
  public static final String IMG_PHONE_IDIOM = IMGS + "ui.idiom.phone.png";
  public static final String IMG_TABLET_IDIOM = IMGS + "ui.idiom.tablet.png";
  public static final String IMG_COPY = IMGS + "image.copy.png";
  /**
   * This is the only entry under IMGS that names a GIF rather than a PNG.
   */
  public static final String IMG_SPINNER = IMGS + "spinner.gif";
  public static final String IMG_BUILDTOOL_MAVEN = IMGS + "buildtool.maven.png";
  public static final String IMG_BUILDTOOL_GRADLE = IMGS + "buildtool.gradle.png";
  public static final String IMG_MIGRATION_CRASHLYTICS = IMGS + "migration_crashicon-white.png";
  public static final String IMG_MIGRATION_ARROW = IMGS + "migration_arrow.png";
  public static final String IMG_MIGRATION_FABRIC = IMGS + "migration_fabric.png";
  public static final String IMG_MIGRATION_TEXT = IMGS + "migration_text.png";

  public static final String ANIMS = "resources/anims/";
  /**
   * Unlike the other paths, this one has no file extension. The two numbers are passed to
   * AnimationDefinition as given.
   */
  public static final AnimationDefinition ANIM_SPINNER =
      new AnimationDefinition(ANIMS + "spinner", 12, 200);

  /* Fonts */
  public static final Font FONT_DEFAULT = createFont(FONT_NAME_DEFAULT, 12, Font.PLAIN);

  /**
   * Uses the same family as FONT_DEFAULT, chosen by the Fabric flag, at size 11 instead of 12.
   */
  public static final Font FONT_SECONDARY = createFont(FONT_NAME_DEFAULT, 11, Font.PLAIN);

  public static final Font TESTER_HINT_FONT = createFont(FONT_LUCIDA_GRANDE, 16, Font.PLAIN);

  public static final Font FONT_APP_NAME = createFont(FONT_LUCIDA_GRANDE, 13, Font.PLAIN);

  /**
   * Fabric mode uses Arial 16 plain, and non-Fabric uses Lucida Grande 18 plain.
   */
  public static final Font FORM_FONT =
      PluginProperties.isFabricEnabled()
          ? createFont(FONT_ARIAL, 16, Font.PLAIN)
          : createFont(FONT_LUCIDA_GRANDE, 18, Font.PLAIN);

  /**
   * In non-Fabric mode this is the same Font object as FORM_FONT. Since FORM_FONT is referenced
   * unqualified, moving this field above it would be rejected at compile time as an illegal
   * forward reference.
   */
  public static final Font FORM_HINT_FONT =
      PluginProperties.isFabricEnabled() ? createFont(FONT_ARIAL, 13, Font.PLAIN) : FORM_FONT;

  /**
   * Only the size depends on the flag: 10 in Fabric mode and 9 otherwise. The family is Menlo in
   * both cases.
   */
  public static final Font CODE_FONT =
      createFont(FONT_MENLO, PluginProperties.isFabricEnabled() ? 10 : 9, Font.PLAIN);

  public static final Font GROUP_NAME_FONT = createFont(FONT_LUCIDA_GRANDE, 12, Font.PLAIN);

  public static final Font TESTER_HEADER_FONT = createFont(FONT_LUCIDA_GRANDE, 13, Font.PLAIN);

  public static final Font TESTER_COUNT_FONT = createFont(FONT_LUCIDA_GRANDE, 11, Font.BOLD);

  public static final Font TESTER_COUNT_DESC_FONT = createFont(FONT_LUCIDA_GRANDE, 11, Font.PLAIN);

  public static final Font TESTER_INFO_FONT = createFont(FONT_LUCIDA_GRANDE, 11, Font.PLAIN);

  public static final Font SUBTITLE_FONT = createFont(FONT_LUCIDA_GRANDE, 15, Font.PLAIN);

  /**
   * Fabric mode gives a 16-point plain title, and non-Fabric gives a 17-point bold one. Both use
   * FONT_NAME_DEFAULT, which is itself chosen by the flag.
   */
  public static final Font TITLE_FONT =
      PluginProperties.isFabricEnabled()
          ? createFont(FONT_NAME_DEFAULT, 16, Font.PLAIN)
          : createFont(FONT_NAME_DEFAULT, 17, Font.BOLD);

  public static final Font INTRO_FONT = createFont(FONT_LUCIDA_GRANDE, 13, Font.PLAIN);

  public static final Font LOGIN_ERROR_FONT = createFont(FONT_LUCIDA_GRANDE, 12, Font.BOLD);

  public static final Font PRIMARY_PRIVACY_FONT =
      PluginProperties.isFabricEnabled()
          ? createFont(FONT_NAME_DEFAULT, 12, Font.PLAIN)
          : createFont(FONT_NAME_DEFAULT, 10, Font.PLAIN);

  /**
   * In Fabric mode the primary and secondary privacy fonts are one object at size 12. Otherwise
   * they are separate fonts at sizes 10 and 11.
   */
  public static final Font SECONDARY_PRIVACY_FONT =
      PluginProperties.isFabricEnabled()
          ? PRIMARY_PRIVACY_FONT
          : createFont(FONT_NAME_DEFAULT, 11, Font.PLAIN);

  public static final Font CANCEL_FONT = createFont(FONT_LUCIDA_GRANDE, 12, Font.BOLD);

  public static final Font INSTRUCTION_FONT = createFont(FONT_LUCIDA_GRANDE, 12, Font.PLAIN);

  public static final Font ERROR_FONT = createFont(FONT_LUCIDA_GRANDE, 12, Font.BOLD);

  /**
   * createSystemFont takes only a size and a style, with no family name. The fonts from here on
   * that use it do not follow FONT_NAME_DEFAULT.
   */
  public static final Font ERROR_TEXT_AREA_FONT = createSystemFont(11, Font.PLAIN);

  public static final Font INSTRUCTION_FONT_CODE_PANEL = createSystemFont(11, Font.BOLD);

  public static final Font TEXT_FONT = createSystemFont(11, Font.PLAIN);

  public static final Font TOGGLE_FONT = createSystemFont(10, Font.PLAIN);

  public static final Font LOGIN_FONT = createSystemFont(11, Font.PLAIN);

  public static final Font TEXT_FONT_SMALL = createSystemFont(10, Font.PLAIN);

  public static final Font DEVICE_NAME_FONT = createSystemFont(12, Font.BOLD);

  public static final Font DEVICE_DETAILS_FONT = createSystemFont(11, Font.PLAIN);

  public static final Font FONT_ISSUE_TITLE = createSystemFont(11, Font.PLAIN);

  public static final Font DISTRIBUTION_PRIMARY_FONT = createSystemFont(12, Font.PLAIN);

  public static final Font DISTRIBUTION_SECONDARY_FONT = createSystemFont(11, Font.PLAIN);

  public static final Font DISTRIBUTION_UPLOAD_FONT = createSystemFont(12, Font.PLAIN);

  public static final Font DISTRIBUTION_INSTRUCTION_FONT = createSystemFont(13, Font.PLAIN);

  public static final Font DISTRIBTUION_LABEL_FONT = createSystemFont(11, Font.PLAIN);

  public static final Font DISTRIBUTION_COUNT_NUMBER_FONT = createSystemFont(16, Font.BOLD);

  public static final Font DISTRIBUTION_LABEL_NUMBER_FONT = createSystemFont(10, Font.BOLD);

  public static final Font DISTRIBUTION_BUILDS_BUTTON_FONT = createSystemFont(10, Font.PLAIN);

  public static final Font DISTRIBUTION_VERSION_FONT = createSystemFont(12, Font.BOLD);

  public static final Font DISTRIBUTION_TIMESTAMP_FONT = createSystemFont(12, Font.PLAIN);

  public static final Font DISTRIBUTION_DEVICES_HEADER_FONT = createSystemFont(10, Font.BOLD);

  public static final Font DISTRIBUTION_PERMISSION_BUTTON_FONT = createSystemFont(11, Font.PLAIN);

  public static final Font DISTRIBUTION_PERSON_GROUP_FONT = createSystemFont(10, Font.PLAIN);

  /**
   * In Fabric mode this font uses the default family at 12 plain. Otherwise it is the system font
   * at 12 bold.
   */
  public static final Font PROJECT_NAME_FONT =
      PluginProperties.isFabricEnabled()
          ? createFont(FONT_NAME_DEFAULT, 12, Font.PLAIN)
          : createSystemFont(12, Font.BOLD);

  /**
   * In Fabric mode this is the same object as PROJECT_NAME_FONT, so it must stay declared after
   * that field.
   */
  public static final Font PROJECT_PATH_FONT =
      PluginProperties.isFabricEnabled() ? PROJECT_NAME_FONT : createSystemFont(11, Font.PLAIN);

  public static final Font KIT_NAME_FONT = createFont(FONT_NAME_DEFAULT, 14, Font.PLAIN);

  public static final Font KIT_STATUS_BUTTON_FONT = createSystemFont(9, Font.BOLD);

  /**
   * In Fabric mode this, like APP_COUNT_FONT, reuses the FONT_DEFAULT object declared near the top
   * of the font block.
   */
  public static final Font ORG_NAME_FONT =
      PluginProperties.isFabricEnabled() ? FONT_DEFAULT : createSystemFont(12, Font.BOLD);

  public static final Font APP_COUNT_FONT =
      PluginProperties.isFabricEnabled() ? FONT_DEFAULT : createSystemFont(11, Font.PLAIN);

  public static final Font FONT_ISSUE_SUBTITLE = createSystemFont(10, Font.PLAIN);

  public static final Font PROGRESS_LABEL_FONT = createSystemFont(11, Font.BOLD);

  public static final Font RELEASE_NOTES_LABEL_FONT = createSystemFont(12, Font.BOLD);

  public static final Font OPTIONAL_LABEL_FONT = createSystemFont(11, Font.PLAIN);

  /**
   * Lucida Grande 14 plain, named directly rather than through FONT_NAME_DEFAULT. It therefore
   * does not change with the Fabric flag.
   */
  public static final Font CHECKBOX_TEXT_FONT = createFont(FONT_LUCIDA_GRANDE, 14, Font.PLAIN);
  /* / Fonts */

  public static final BufferedImage EMPTY_IMG = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);

  /**
   * The image is loaded through Resources.createImage during class initialization, not when first
   * used. A failure here fails the whole class.
   */
  public static final BufferedImage BACKGROUND_CENTER_DARK_IMAGE =
      Resources.createImage(BACKGROUND_CENTER_DARK);

  public static final BufferedImage APP_BACKGROUND = Resources.createImage(BACKGROUND_FULL);

  /**
   * In non-Fabric mode no pattern file is loaded. The field gets EMPTY_IMG instead: a 1x1
   * TYPE_INT_RGB image with no alpha, whose single pixel starts as 0, which is black.
   */
  public static final BufferedImage APP_BACKGROUND_PATTERN =
      PluginProperties.isFabricEnabled()
          ? Resources.createImage(BACKGROUND_FULL_PATTERN)
          : EMPTY_IMG;

  /**
   * APP_HEIGHT below depends on this image, so it must stay declared above APP_HEIGHT.
   */
  public static final BufferedImage APP_TIP = Resources.createImage(BACKGROUND_TIP);

  /**
   * The width is read from the loaded background image rather than written as a number. Every
   * width below derives from it, so swapping the image file changes the whole layout.
   */
  public static final int APP_WIDTH = UiConstants.APP_BACKGROUND.getWidth();

  public static final int APP_HEIGHT_WITHOUT_TIP = 518;

  /**
   * The height is the fixed 518 plus the height of the tip image. For example, a 30-pixel tip
   * gives 548.
   */
  public static final int APP_HEIGHT = APP_HEIGHT_WITHOUT_TIP + UiConstants.APP_TIP.getHeight();

  /**
   * Fabric mode pads by 18 and non-Fabric by 20. The contents widths and, in Fabric mode, APP_X
   * and APP_Y derive from this value.
   */
  public static final int APP_PADDING = PluginProperties.isFabricEnabled() ? 18 : 20;

  public static final int APP_BORDER_WIDTH = 1;

  /**
   * The width minus padding on both sides. For example, a 400-pixel background in Fabric mode
   * gives 400 - 36 = 364.
   */
  public static final int APP_CONTENTS_WIDTH = APP_WIDTH - (2 * APP_PADDING);

  /**
   * Subtracts the padding once and APP_BORDER_WIDTH once. For example, 400 - 18 - 1 = 381 in
   * Fabric mode.
   */
  public static final int APP_CONTENTS_WIDTH_WIDE = APP_WIDTH - APP_PADDING - APP_BORDER_WIDTH;

  /**
   * Subtracts a literal 2 rather than a value derived from APP_BORDER_WIDTH. For example, a
   * 400-pixel background gives 398.
   */
  public static final int APP_WIDTH_WITHOUT_BORDER = APP_WIDTH - 2;

  public static final int DEFAULT_STATUS_PANEL_HEIGHT = 20;

  public static final int PROGRESS_BAR_HEIGHT = 5;

  /**
   * Fabric mode uses APP_PADDING, which is 18. Non-Fabric uses a fixed 35.
   */
  public static final int APP_X = PluginProperties.isFabricEnabled() ? APP_PADDING : 35;

  /**
   * Fabric mode gives 14 + 18 = 32, and non-Fabric gives a fixed 28.
   */
  public static final int APP_Y = PluginProperties.isFabricEnabled() ? 14 + APP_PADDING : 28;

  public static final int APP_ICON_SIZE = 42;

  public static final int INSIDE_WIDTH = 300;

  public static final int HEADER_SEPARATOR_Y = 107;

  /**
   * Set 65 pixels above the bottom of the total height. For example, with a 548-pixel APP_HEIGHT
   * this is 483.
   */
  public static final int FOOTER_SEPARATOR_Y = APP_HEIGHT - 65;

  /**
   * Unlike the image paths, this path has no file extension and is a compile-time constant.
   */
  public static final String TEXT_RESOURCE = "resources/strings/TextResource";
}
