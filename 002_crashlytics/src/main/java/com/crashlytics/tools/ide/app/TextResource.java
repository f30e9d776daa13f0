/*
 * Holds a flat set of public, static, non-final String slots with no initializers and no methods,
 * so each starts as null and holds whatever value other code assigns, shared by every reader.
 */
package com.crashlytics.tools.ide.app;

public final class TextResource {
  /**
   * Fields are named by an owner prefix, an underscore and a key, and are grouped by prefix; the
   * prefix names the page or component they belong to.
   */
  public static String AarSupportWarningPage_instructions;
  public static String AarSupportWarningPage_nextButton;
  public static String AarSupportWarningPage_title;

  public static String AppIconNameLabel_defaultAppName;
  public static String AppIconNameLabel_defaultBundleId;

  public static String AppPage_backButton;
  public static String AppPage_nextButton;
  public static String AppPage_okayButton;

  public static String CrashlyticsBridgeImpl_notificationContent;
  public static String CrashlyticsBridgeImpl_notificationTitle;

  public static String DirectionsPage_codeInstructions;
  public static String DirectionsPage_codeTitle;
  public static String DirectionsPage_layoutInstructions;
  public static String DirectionsPage_layoutTitle;
  public static String DirectionsPage_proguardInstructions;
  public static String DirectionsPage_proguardTitle;

  public static String DistributionsBg_uploadFile;
  public static String DistributionsPanel_exception;
  public static String DistributionsPanel_notFile;
  public static String DistributionsPanel_only1File;
  /**
   * person and people form a singular and plural pair, leaving the choice by count to the caller.
   */
  public static String DistributionStatusSummaryPanel_accepted;
  public static String DistributionStatusSummaryPanel_builds;
  public static String DistributionStatusSummaryPanel_installed;
  public static String DistributionStatusSummaryPanel_people;
  public static String DistributionStatusSummaryPanel_person;

  /**
   * These two keys have no owner prefix or underscore, unlike the rest.
   */
  public static String FabricAlertContent;
  public static String FabricAlertTitle;
  public static String ForgotPasswordLabel_label;

  public static String IssuesPage_apkNotSelected;
  public static String IssuesPage_apkUnsigned;
  public static String IssuesPage_chooseApkSubtitle;
  public static String IssuesPage_chooseApkTitle;
  public static String IssuesPage_issueTableNoIssue;
  public static String IssuesPage_newApp;
  public static String IssuesPage_noApkUpload;
  public static String IssuesPage_noAppRelease;
  public static String IssuesPage_packageNotMatching;
  public static String IssuesPage_unexpectedErrorApk;

  public static String KitSelectionPage_title;
  public static String KitSelectionRow_detectingStatus;
  public static String KitSelectionRow_installedStatus;
  public static String KitSelectionRow_newStatus;
  public static String KitSelectionRow_pendingStatus;
  public static String KitSelectionRow_updateStatus;
  public static String KitSelectionRow_upgradeStatus;

  /**
   * Keys ending in Legacy sit beside a plain counterpart, such as email and emailLegacy, so two
   * texts exist per field; which one a caller reads is decided outside this class.
   */
  public static String LoginPage_email;
  public static String LoginPage_emailLegacy;
  public static String LoginPage_invalid;
  public static String LoginPage_networkProblem;
  public static String LoginPage_password;
  public static String LoginPage_passwordLegacy;

  public static String MoPubAdPickerPage_bannerDescription;
  public static String MoPubAdPickerPage_fullscreenDescription;
  public static String MoPubAdPickerPage_nativeDescription;
  public static String MoPubAdPickerPage_title;

  public static String OnboardPage_applyButton;
  public static String OnboardPage_nextButton;

  /**
   * The title/titleLegacy pairing recurs here and in ProjectSelectionPage.
   */
  public static String OrgSelectionPage_title;
  public static String OrgSelectionPage_titleLegacy;

  public static String OtaPeoplePage_addButton;
  public static String OtaReleaseNotesPage_distributeButton;

  public static String ProjectSelectionPage_cancelButton;
  public static String ProjectSelectionPage_doneMsg;
  public static String ProjectSelectionPage_noOrgs;
  public static String ProjectSelectionPage_readMore;
  public static String ProjectSelectionPage_safeMsg;
  public static String ProjectSelectionPage_title;
  public static String ProjectSelectionPage_titleLegacy;

  public static String ReleaseNotesPage_subtitle;
  public static String ReleaseNotesPage_title;

  public static String TwitterAppSetupPage_title;
  public static String TwitterFeatureSelecttionPage_title;

  public static String ValidationPage_appNotValidatedMsg;
  public static String ValidationPage_appValidatedMsg;
  /**
   * Some validation messages are split into numbered parts, Msg1 and Msg2, for crashlytics, mopub
   * and twitter, with separate link keys for mopub and twitter.
   */
  public static String ValidationPage_crashlyticsMsg1;
  public static String ValidationPage_crashlyticsMsg2;
  public static String ValidationPage_doneButton;
  public static String ValidationPage_launchInstructions;
  public static String ValidationPage_mopubLink;
  public static String ValidationPage_mopubMsg1;
  public static String ValidationPage_mopubMsg2;
  public static String ValidationPage_title;
  public static String ValidationPage_twitterLink;
  public static String ValidationPage_twitterMsg1;
  public static String ValidationPage_twitterMsg2;
}
