/*
 * Defines the flag names the command line understands and builds the Apache Commons CLI Options
 * set that a parser checks arguments against. Flags that take a value are built through the static
 * OptionBuilder, whose withArgName, hasArg and withDescription calls stage settings that the next
 * create(name) consumes and then clears. Plain switches come from the Option constructor. Each
 * option is registered under its short name, so flags are typed with one dash, as in -buildId 42,
 * and none is marked required.
 */
package com.crashlytics.tools.android;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Provides a collection of all of the command line flags referenced by the command_line handler
 * program and command line utilities.
 */
public final class CrashlyticsOptions {

  /**
   * The public constants are the names a parse result is queried with, e.g.
   * hasOption(OPT_GENERATE_RESOURCE_FILE); changing a string here changes the flag users must
   * type.
   */
  public static final String OPT_GENERATE_RESOURCE_FILE = "generateResourceFile";
  public static final String OPT_CLEANUP_RESOURCE_FILE = "cleanupResourceFile";
  /**
   * Holds the same string as OPT_BUILD_EVENT, so both constants refer to the one -buildEvent
   * switch registered in createOptions.
   */
  public static final String OPT_NOTIFY_BUILD_EVENT = "buildEvent";
  public static final String OPT_STORE_DEOBS = "storeDeobs";
  public static final String OPT_UPLOAD_DIST = "uploadDist";
  public static final String OPT_BETA_DIST_EMAILS_PATH = "betaDistributionEmailsFilePath";
  public static final String OPT_BETA_DIST_GROUPS_PATH = "betaDistributionGroupAliasesFilePath";

  public static final String OPT_BETA_DIST_RELEASE_NOTES_PATH =
      "betaDistributionReleaseNotesFilePath";

  public static final String OPT_BETA_DIST_EMAILS = "betaDistributionEmails";
  public static final String OPT_BETA_DIST_GROUPS = "betaDistributionGroupAliases";
  public static final String OPT_BETA_DIST_RELEASE_NOTES = "betaDistributionReleaseNotes";
  public static final String OPT_BETA_DIST_NOTIFICATIONS = "betaDistributionNotifications";
  /**
   * The flag users type is -apiSecret, even though the constant is named OPT_BUILD_SECRET.
   */
  public static final String OPT_BUILD_SECRET = "apiSecret";
  public static final String OPT_OBFUSCATING = "obfuscating";
  public static final String OPT_OBFUSCATOR = "obfuscator";
  /**
   * Typed as -obVer; it takes exactly one value, and its help text points at the vendor identifier
   * flag built just before it.
   */
  public static final String OPT_OBFUSCATOR_VERSION = "obVer";
  public static final String OPT_UPLOAD_DEOBS = "uploadDeobs";

  public static final String OPT_PATH = "projectPath";
  public static final String OPT_MANIFEST_PATH = "androidManifest";
  public static final String OPT_BASE_MANIFEST_PATH = "androidBaseManifest";
  public static final String OPT_RES_PATH = "androidRes";
  public static final String OPT_BUILD_ID = "buildId";
  /**
   * This is not a flag: it is only the placeholder shown after -buildId in help output.
   */
  public static final String OPT_BUILD_ID_ARG = "buildIdArg";
  public static final String OPT_RESOLVE_DEPENDENCIES = "resolveDependencies";
  public static final String OPT_DEPENDENCIES = "dependencies";
  public static final String OPT_ONBOARD = "onboard";

  public static final String OPT_FABRIC_EMAIL = "fabricEmail";
  public static final String OPT_FABRIC_PASSWORD = "fabricPassword";

  public static final String OPT_RES_FILE = "resFile";

  public static final String OPT_ASSETS_PATH = "androidAssets";
  public static final String OPT_RENAMED_PACKAGE = "renamedPackage";
  public static final String OPT_ANDROID_LIBRARY = "androidLibrary";
  public static final String OPT_VERBOSE = "verbose";
  public static final String OPT_QUIET = "quiet";
  public static final String OPT_RESOURCE_CHECK = "resourceCheck";
  public static final String OPT_BUILD_EVENT = "buildEvent";
  public static final String OPT_TOOL_ID = "tool";
  /**
   * The flag is -version and it takes a value naming the build tool's version; it is not a switch
   * that prints anything.
   */
  public static final String OPT_TOOL_VERSION = "version";
  public static final String OPT_INJECTABLE_MANIFEST = "injectableManifest";
  public static final String OPT_API_KEY = "apiKey";
  public static final String OPT_TWITTER_TOKEN = "twitterPluginId";
  public static final String OPT_MERGED_RES_VALUES_DIR = "mergedResValuesDir";
  public static final String OPT_ENABLE_NDK = "enableNDK";
  public static final String OPT_NDKOUT_PATH = "androidNdkOut";
  public static final String OPT_NDKLIBSOUT_PATH = "androidNdkLibsOut";
  public static final String OPT_GENERATE_CSYM_FILES = "generateCSyms";
  public static final String OPT_CSYM_GENERATION_PATH = "cSymGen";
  public static final String OPT_CACHE_CSYM_FILES = "cacheCSyms";
  public static final String OPT_CSYM_CACHE_PATH = "cSymCache";
  public static final String OPT_UPLOAD_CSYM_FILES = "uploadCSyms";
  public static final String OPT_CSYM_ARCHIVE_PATH = "cSymArchive";
  public static final String OPT_EXTERNAL_CSYM_UPLOAD = "externalCSymUpload";
  public static final String OPT_CHECK_FOR_UPDATES = "checkForUpdates";
  /**
   * These two strings are only help placeholders ("user", "pass"); the flags themselves are
   * -labsUsername and -labsPassword.
   */
  public static final String OPT_LABS_USERNAME_ARG = "user";
  public static final String OPT_LABS_PASSWORD_ARG = "pass";
  public static final String OPT_LABS_USERNAME = "labsUsername";
  public static final String OPT_LABS_PASSWORD = "labsPassword";
  public static final String OPT_REQUIRE_UPLOAD_SUCCESS = "requireUploadSuccess";
  /**
   * Private, so code outside this class cannot query -help through a constant, although
   * createOptions still registers the flag.
   */
  private static final String OPT_HELP = "help";

  /**
   * Arguments associated with various optional and required flags.
   */
  private static final String OPT_STORE_DEOBS_ARG = "file";
  private static final String OPT_UPLOAD_DIST_ARG = "file";
  private static final String OPT_BETA_DIST_EMAILS_PATH_ARG = "path";
  private static final String OPT_BETA_DIST_GROUPS_PATH_ARG = "path";
  private static final String OPT_BETA_DIST_RELEASE_NOTES_PATH_ARG = "path";
  private static final String OPT_BETA_DIST_EMAILS_ARG = "emails";
  private static final String OPT_BETA_DIST_GROUPS_ARG = "aliases";
  private static final String OPT_BETA_DIST_RELEASE_NOTES_ARG = "notes";
  private static final String OPT_BETA_DIST_NOTIFICATIONS_ARG = "notifications";
  private static final String OPT_BUILD_SECRET_ARG = "key";
  private static final String OPT_OBFUSCATOR_ARG = "obfuscatorId";
  private static final String OPT_OBFUSCATOR_VERSION_ARG = "obfuscatorVersion";
  private static final String OPT_PATH_ARG = "path";
  private static final String OPT_MANIFEST_PATH_ARG = "androidManifestPath";
  private static final String OPT_BASE_MANIFEST_PATH_ARG = "androidBaseManifestPath";
  private static final String OPT_RES_PATH_ARG = "androidResPath";
  private static final String OPT_ASSETS_PATH_ARG = "androidAssetsPath";
  private static final String OPT_NDKOUT_PATH_ARG = "androidNdkOutPath";
  private static final String OPT_NDKLIBSOUT_PATH_ARG = "androidNdkLibsOutPath";

  /**
   * Builds a new Options on every call, so a caller can change its copy without affecting others.
   * The class is final with a private constructor, so protected works here as package access.
   */
  protected static Options createOptions() {
    Options options = new Options();

    // The three staging calls only set static builder fields; create(OPT_BUILD_ID) turns them into
    // an option and resets them. A staged call left without its create would carry over into the
    // next option built, so each group must end with create before the next one starts.
    OptionBuilder.withArgName(OPT_BUILD_ID_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Build-Id uniquely identifying this build.");
    Option buildId = OptionBuilder.create(OPT_BUILD_ID);
    // The two-argument Option constructor makes a switch that takes no value, so only its presence
    // is tested, e.g. -generateResourceFile on its own.
    Option generateResources =
        new Option(OPT_GENERATE_RESOURCE_FILE,
            "Generate Crashlytics-required resources for the project.");
    Option deleteStrings =
        new Option(OPT_CLEANUP_RESOURCE_FILE,
            "Remove Crashlytics-generated resource files");

    // The value is a file path given after the flag, as in -storeDeobs mapping.txt, read back by
    // asking for OPT_STORE_DEOBS.
    OptionBuilder.withArgName(OPT_STORE_DEOBS_ARG);
    OptionBuilder.hasArg();
    OptionBuilder
        .withDescription("Store the specified deobfuscation file in preparation for upload.");
    Option saveDeobs = OptionBuilder.create(OPT_STORE_DEOBS);
    Option obfuscating =
        new Option(OPT_OBFUSCATING, "This build included obfuscation.");
    OptionBuilder.withArgName(OPT_OBFUSCATOR_ARG);
    OptionBuilder.hasArg();
    OptionBuilder
        .withDescription("Optionally specify an obfuscator vendor identifier for use with "
            + OPT_STORE_DEOBS + ".");
    Option obfuscatorId = OptionBuilder.create(OPT_OBFUSCATOR);

    OptionBuilder.withArgName(OPT_OBFUSCATOR_VERSION_ARG);
    OptionBuilder.hasArg();
    OptionBuilder
        .withDescription("Optionally specify the obfuscator vendor software version for use with "
            + OPT_OBFUSCATOR + ".");
    Option obfuscatorVer = OptionBuilder.create(OPT_OBFUSCATOR_VERSION);

    // Specify -uploadDeobs to force an upload attempt of the deobfuscation files.
    Option uploadDeobs =
        new Option(OPT_UPLOAD_DEOBS, "Attempt to upload deobfuscation file(s) to Crashlytics servers.");

    // No description is staged for this option or the seven that follow, so they appear in help
    // output with an empty text column.
    OptionBuilder.withArgName(OPT_UPLOAD_DIST_ARG);
    OptionBuilder.hasArg();
    Option uploadDist = OptionBuilder.create(OPT_UPLOAD_DIST);

    OptionBuilder.withArgName(OPT_BETA_DIST_EMAILS_PATH_ARG);
    OptionBuilder.hasArg();
    Option distEmailsPath = OptionBuilder.create(OPT_BETA_DIST_EMAILS_PATH);

    OptionBuilder.withArgName(OPT_BETA_DIST_GROUPS_PATH_ARG);
    OptionBuilder.hasArg();
    Option distGroupsPath = OptionBuilder.create(OPT_BETA_DIST_GROUPS_PATH);

    OptionBuilder.withArgName(OPT_BETA_DIST_RELEASE_NOTES_PATH_ARG);
    OptionBuilder.hasArg();
    Option distReleaseNotesPath = OptionBuilder.create(OPT_BETA_DIST_RELEASE_NOTES_PATH);

    // hasArg means exactly one value must follow, so -betaDistributionNotifications true is read
    // with the value "true"; if the value is missing, parsing fails with a missing-argument error.
    OptionBuilder.withArgName(OPT_BETA_DIST_NOTIFICATIONS_ARG);
    OptionBuilder.hasArg();
    Option distNotifications = OptionBuilder.create(OPT_BETA_DIST_NOTIFICATIONS);

    // Emails, aliases and notes each exist in a file-path form and an inline form. Each pair is
    // registered separately, so nothing here stops both forms from being given together.
    OptionBuilder.withArgName(OPT_BETA_DIST_EMAILS_ARG);
    OptionBuilder.hasArg();
    Option distEmails = OptionBuilder.create(OPT_BETA_DIST_EMAILS);

    OptionBuilder.withArgName(OPT_BETA_DIST_GROUPS_ARG);
    OptionBuilder.hasArg();
    Option distGroups = OptionBuilder.create(OPT_BETA_DIST_GROUPS);

    OptionBuilder.withArgName(OPT_BETA_DIST_RELEASE_NOTES_ARG);
    OptionBuilder.hasArg();
    Option distReleaseNotes = OptionBuilder.create(OPT_BETA_DIST_RELEASE_NOTES);

    OptionBuilder.withArgName(OPT_PATH_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Path to Android project root");
    Option projectPath = OptionBuilder.create(OPT_PATH);

    OptionBuilder.withArgName(OPT_MANIFEST_PATH_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Path to AndroidManifest.xml)");
    Option manifestPath = OptionBuilder.create(OPT_MANIFEST_PATH);

    OptionBuilder.withArgName(OPT_BASE_MANIFEST_PATH_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Path to base (non-buildtype-flavor-specific) AndroidManifest.xml)");
    Option baseManifestPath = OptionBuilder.create(OPT_BASE_MANIFEST_PATH);

    OptionBuilder.withArgName(OPT_RES_PATH_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Path to Android resources (res/ folder)");
    Option resPath = OptionBuilder.create(OPT_RES_PATH);

    // OPT_RES_FILE + "arg" makes the placeholder resFilearg; several flags below build their
    // placeholders the same way.
    OptionBuilder.withArgName(OPT_RES_FILE + "arg");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Override path to current resource file (Instead of using a file relative of the res/ path)");
    Option resFile = OptionBuilder.create(OPT_RES_FILE);

    OptionBuilder.withArgName(OPT_MERGED_RES_VALUES_DIR + "arg");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Path to the merged resource values folder");
    Option mergedResValuesDir = OptionBuilder.create(OPT_MERGED_RES_VALUES_DIR);

    OptionBuilder.withArgName(OPT_ASSETS_PATH_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Path to Android assets (assets/ folder)");
    Option assetsPath = OptionBuilder.create(OPT_ASSETS_PATH);

    // The secret is accepted as an ordinary value string; no format check is done while building
    // or parsing these options.
    OptionBuilder.withArgName(OPT_BUILD_SECRET_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("API Secret for the project");
    Option buildSecret = OptionBuilder.create(OPT_BUILD_SECRET);

    OptionBuilder.withArgName(OPT_LABS_USERNAME_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Labs channel username");
    Option labsUsername = OptionBuilder.create(OPT_LABS_USERNAME);

    OptionBuilder.withArgName(OPT_LABS_PASSWORD_ARG);
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Labs channel password");
    Option labsPassword = OptionBuilder.create(OPT_LABS_PASSWORD);

    // Bare switches like this one default to absent; passing -androidLibrary makes hasOption
    // return true.
    Option androidLibrary = new Option(OPT_ANDROID_LIBRARY, "Call came from an Android Library build");

    // No OptionGroup is used, so -verbose and -quiet can be passed together without a parse error.
    Option verbose = new Option(OPT_VERBOSE, "Verbose command line output");
    Option quiet = new Option(OPT_QUIET, "Silent command line output");
    Option help = new Option(OPT_HELP, "Display command help.");
    Option check = new Option(OPT_RESOURCE_CHECK, "Check if a resource file already exists.");

    OptionBuilder.withArgName(OPT_TOOL_ID + "arg");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Name of the build tool");
    Option toolName = OptionBuilder.create(OPT_TOOL_ID);

    OptionBuilder.withArgName(OPT_TOOL_VERSION + "arg");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Version of the build tool");
    Option toolVersion = OptionBuilder.create(OPT_TOOL_VERSION);

    // This flag is named by a literal string with no public constant, so anything that reads its
    // value must spell "properties" exactly.
    OptionBuilder.withArgName("properties" + "arg");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Properties file that overrides the input properties");
    Option propertiesPath = OptionBuilder.create("properties");

    Option buildEvent =
        new Option(OPT_BUILD_EVENT, "Notify Crashlytics that a build event has occurred");

    Option requireUploadSuccess =
        new Option(OPT_REQUIRE_UPLOAD_SUCCESS, "Throw an exception if the deobfuscation upload was not successful");

    // This is a bare switch, while -apiKey just below takes a value; they are separate entries,
    // and either can be given without the other.
    Option injectableManifest =
        new Option(OPT_INJECTABLE_MANIFEST, "If the manifest is in a build folder and can be modified during the build.");

    OptionBuilder.withArgName(OPT_API_KEY + "arg");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("If the Manifest is injectable, this api key will be added to it.");
    Option apiKey = OptionBuilder.create(OPT_API_KEY);

    OptionBuilder.withArgName(OPT_RENAMED_PACKAGE + "arg");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Package name to override the original project package found in the Manifest");
    Option renamedPackage = OptionBuilder.create(OPT_RENAMED_PACKAGE);

    // Here hasArg is staged before withArgName. The order of staged calls does not matter, as long
    // as create comes last.
    OptionBuilder.hasArg();
    OptionBuilder.withArgName(OPT_ENABLE_NDK + "arg");
    OptionBuilder.withDescription("Enable NDK Support");
    // Because it takes a value, NDK support is requested as -enableNDK true, not as a bare
    // -enableNDK.
    Option enableNdk = OptionBuilder.create(OPT_ENABLE_NDK);

    Option checkForUpdates =
        new Option(OPT_CHECK_FOR_UPDATES, "Check for new versions of the specified dependencies");

    OptionBuilder.hasArg();
    OptionBuilder.withArgName(OPT_NDKOUT_PATH_ARG);
    OptionBuilder.withDescription("Path to $NDK_OUT");
    Option ndkOutPath = OptionBuilder.create(OPT_NDKOUT_PATH);

    OptionBuilder.hasArg();
    OptionBuilder.withArgName(OPT_NDKLIBSOUT_PATH_ARG);
    OptionBuilder.withDescription("Path to $NDK_LIBS_OUT");
    Option ndkLibsOutPath = OptionBuilder.create(OPT_NDKLIBSOUT_PATH);

    // The cSYM flags come in pairs, a bare switch to act and a value flag giving a directory:
    // generate/-cSymGen, cache/-cSymCache, upload/-cSymArchive.
    Option generateCSyms =
        new Option(OPT_GENERATE_CSYM_FILES,
            "Generate and store cSYM files from object files built with Android ndk-build.");

    OptionBuilder.hasArg();
    // The placeholder becomes cSymGenPath; the other two cSYM path flags follow the same pattern.
    OptionBuilder.withArgName(OPT_CSYM_GENERATION_PATH + "Path");
    OptionBuilder.withDescription("Path to store generated cSYM symbol files.");
    Option cSymGen = OptionBuilder.create(OPT_CSYM_GENERATION_PATH);

    Option cacheCSyms =
        new Option(OPT_CACHE_CSYM_FILES,
            "Cache cSYM files from object files built with Android ndk-build.");

    OptionBuilder.hasArg();
    OptionBuilder.withArgName(OPT_CSYM_CACHE_PATH + "Path");
    OptionBuilder.withDescription("Path to store generated cSYM symbol files.");
    Option cSymCache = OptionBuilder.create(OPT_CSYM_CACHE_PATH);

    Option uploadCSyms =
        new Option(OPT_UPLOAD_CSYM_FILES,
            "Upload cSYM file(s) to Crashlytics servers.");

    OptionBuilder.hasArg();
    OptionBuilder.withArgName(OPT_CSYM_ARCHIVE_PATH + "Path");
    OptionBuilder.withDescription("Path to archive uploaded cSYM symbol files.");
    Option cSymArchive = OptionBuilder.create(OPT_CSYM_ARCHIVE_PATH);

    Option externalCSym =
        new Option(OPT_EXTERNAL_CSYM_UPLOAD, "Upload cSYM file(s) for unique project structures");

    // A bare switch; the -dependencies value flag below is registered separately, and nothing here
    // requires the two to appear together.
    Option resolveDependencies =
        new Option(OPT_RESOLVE_DEPENDENCIES, "Resolve dependencies from a file.");

    // Built with an argument, so a following comma-delimited list is read as this option's
    // value.
    Option dependencies =
        new Option(OPT_DEPENDENCIES, true, "A comma delimited list of dependencies to resolve in groupId:artifactId:revision format");

    // Onboarding is a bare switch; the email and password it needs arrive through the two value
    // flags built next.
    Option onboard = new Option(OPT_ONBOARD, "Onboard a new app.");

    // Onboard options
    OptionBuilder.hasArg();
    OptionBuilder.withArgName(OPT_FABRIC_EMAIL + "Arg");
    OptionBuilder.withDescription("Fabric email address.");
    // The password flag below likewise takes its value as plain command-line text.
    Option fabricEmail = OptionBuilder.create(OPT_FABRIC_EMAIL);

    OptionBuilder.hasArg();
    OptionBuilder.withArgName(OPT_FABRIC_PASSWORD + "Arg");
    OptionBuilder.withDescription("Fabric password.");
    Option fabricPassword = OptionBuilder.create(OPT_FABRIC_PASSWORD);

    // Registration order does not affect parsing, because Options looks flags up by name.
    // Registering a second option with the same short name would leave only the later one.
    options.addOption(mergedResValuesDir);
    options.addOption(buildId);
    options.addOption(generateResources);
    options.addOption(androidLibrary);
    options.addOption(deleteStrings);
    options.addOption(saveDeobs);
    options.addOption(obfuscating);
    options.addOption(obfuscatorId);
    options.addOption(obfuscatorVer);
    options.addOption(uploadDeobs);
    options.addOption(distEmailsPath);
    options.addOption(distGroupsPath);
    options.addOption(distReleaseNotesPath);
    options.addOption(distEmails);
    options.addOption(distGroups);
    options.addOption(distReleaseNotes);
    options.addOption(distNotifications);
    options.addOption(uploadDist);
    options.addOption(projectPath);
    options.addOption(manifestPath);
    options.addOption(baseManifestPath);
    options.addOption(quiet);
    options.addOption(resFile);
    options.addOption(resPath);
    options.addOption(assetsPath);
    options.addOption(buildSecret);
    options.addOption(verbose);
    options.addOption(help);
    options.addOption(check);
    options.addOption(requireUploadSuccess);
    options.addOption(toolName);
    options.addOption(toolVersion);
    options.addOption(buildEvent);
    // propertiesPath is the only option whose name is not a class constant.
    options.addOption(propertiesPath);
    options.addOption(injectableManifest);
    options.addOption(apiKey);
    options.addOption(renamedPackage);
    options.addOption(enableNdk);
    options.addOption(checkForUpdates);
    options.addOption(ndkOutPath);
    options.addOption(ndkLibsOutPath);
    options.addOption(generateCSyms);
    options.addOption(cSymGen);
    options.addOption(cacheCSyms);
    options.addOption(cSymCache);
    options.addOption(uploadCSyms);
    options.addOption(cSymArchive);
    options.addOption(externalCSym);
    options.addOption(resolveDependencies);
    options.addOption(dependencies);
    options.addOption(labsUsername);
    options.addOption(labsPassword);
    options.addOption(onboard);
    options.addOption(fabricEmail);
    options.addOption(fabricPassword);

    // The set is complete only after every addOption above; an option that is built but not added
    // is rejected as unrecognized when parsing.
    return options;
  }

  /**
   * Blocks instantiation; the class is only a holder for constants and the static factory.
   */
  private CrashlyticsOptions() {
  }
}
