package com.crashlytics.tools.android;

import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.api.WebApi;
import com.crashlytics.api.net.proxy.DefaultProxyFactory;
import com.crashlytics.tools.android.exception.AndroidLibraryExecutionException;
import com.crashlytics.tools.android.exception.DistributionException;
import com.crashlytics.tools.android.exception.PluginException;
import com.crashlytics.tools.android.log.CrashlyticsLogger;
import com.crashlytics.tools.android.log.L4JWrappedLogger;
import com.crashlytics.tools.android.log.StdOutLogger;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.CommandLineOnboarderFactory;
import com.crashlytics.tools.android.onboard.CommandLineOnboardingManager;
import com.crashlytics.tools.android.onboard.DefaultCommandLineOnboarderFactory;
import com.crashlytics.tools.android.onboard.ManifestOnboarder;
import com.crashlytics.tools.android.project.AndroidBuildHandler;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.BuildIdReader;
import com.crashlytics.tools.android.project.CSymManager;
import com.crashlytics.tools.android.project.DataDirDeobsManager;
import com.crashlytics.tools.android.project.DefaultAndroidBuildHandler;
import com.crashlytics.tools.android.project.DefaultManifestData;
import com.crashlytics.tools.android.project.DeobfuscationManager;
import com.crashlytics.tools.android.project.DeobsUploader;
import com.crashlytics.tools.android.project.GradleBuildHandler;
import com.crashlytics.tools.android.project.ManifestData;
import com.crashlytics.tools.android.project.ManifestFileProvider;
import com.crashlytics.tools.android.project.ManifestProvider;
import com.crashlytics.tools.android.project.ResourceUpdateData;
import com.crashlytics.tools.android.project.StandardAndroidProjectFactory;
import com.crashlytics.tools.android.project.StaticBuildIdReader;
import com.crashlytics.tools.android.project.XmlBuildIdReader;
import com.crashlytics.tools.android.project.XmlBuildIdWriter;
import com.crashlytics.tools.android.project.library.AndroidLibraryGraphFactory;
import com.crashlytics.tools.utils.PropertiesUtils;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.cli.Options;
import org.apache.ivy.core.module.id.ModuleId;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Holds only static members, and its static initializer runs on first use of the class, so that
 * first use can fail if the data folder cannot be used.
 */
public class DeveloperTools {

    public static final String CRASHLYTICS_JAR = "crashlytics.jar";
    /**
     * Declared before the static block, so it is already computed when the block checks it; static
     * fields and blocks run in textual order.
     */
    public static final File CRASHLYTICS_DATA_ROOT = getAppDataFolder();

    public static final String DEVELOPER_TOOLS_ROOT = "com.crashlytics.tools";
    /**
     * processArgs passes this folder as the place where the log file path is built.
     */
    public static final File CRASHLYTICS_PROJECTS_ROOT = new File(CRASHLYTICS_DATA_ROOT,
            DEVELOPER_TOOLS_ROOT);
    /**
     * Used as a prefix joined to a reason phrase, so CRASHLYTICS_HALTED plus the deobs reason
     * reads as one sentence ending in "...because it had a problem uploading the deobs file."
     */
    public static final String CRASHLYTICS_HALTED = "Crashlytics halted compilation because it ";
    private static final String CRASHLYTICS_FAILED_DEOBS_UPLOAD_REASON =
            "had a problem uploading the deobs file. "
                    + "Please check network connectivity and try again.";

    /**
     * Both names are class-path resources: main loads the command-line configuration, and the
     * public processArgs loads the standard one.
     */
    public static final String STANDARD_LOGGER = "log4j.standard.properties";
    public static final String COMMAND_LINE_LOGGER = "log4j.commandline.properties";
    /**
     * Every log helper delegates here. It starts as a stdout logger at class load, processArgs
     * replaces it with a log4j wrapper, and setLogger can swap it at any time.
     */
    private static CrashlyticsLogger customLogger;

    static {
        if (CRASHLYTICS_DATA_ROOT.isFile()) {
            throw new RuntimeException("Crashlytics data directory at " +
                    CRASHLYTICS_DATA_ROOT.getAbsolutePath() + " is not a directory");
        } else if (!CRASHLYTICS_DATA_ROOT.exists()) {
            if (!CRASHLYTICS_DATA_ROOT.mkdir()) {
                throw new RuntimeException("Crashlytics data directory at " +
                        CRASHLYTICS_DATA_ROOT.getAbsolutePath() + " could not be created.");
            }
        }
        // Gives log calls a working target before processArgs installs the log4j-backed logger.
        customLogger = new StdOutLogger();
    }

    /**
     * Initialized after the static block by textual order; the block does not use it.
     */
    private static final StandardAndroidProjectFactory PROJECT_FACTORY =
            new StandardAndroidProjectFactory();

    /**
     * Uppercases os.name before the check, so "Mac OS X" becomes "MAC OS X" and matches, giving a
     * caches subfolder under Library in the home folder. Any other name, such as "Linux", gives a
     * hidden folder directly in the home folder.
     */
    private static File getAppDataFolder() {
        String os = System.getProperty("os.name").toUpperCase();
        String dataFile = os.contains("MAC") ? "Library/Caches/com.crashlytics" : ".crashlytics";
        return new File(System.getProperty("user.home"), dataFile);
    }

    /**
     * These three system-property names let createWebApi override its default hosts one at a time.
     */
    protected static final String BASE_API_URL_PROP =
            "crashlytics.webApiUrl";
    protected static final String CODEMAPPING_API_URL_PROP =
            "crashlytics.cmApiUrl";
    protected static final String DISTRIBUTION_UPLOADS_API_URL_PROP =
            "crashlytics.distributionUploadsApiUrl";
    public static final String DEFAULT_PATH =
            ".";

    public static Logger configureCrashlyticsLogger(File outputDirectory) {
        return configureCrashlyticsLogger(outputDirectory, STANDARD_LOGGER);
    }

    public static Logger configureCrashlyticsLogger(File outputDirectory, String logConfigurationPath
    ) {
        // Must be set before configure runs, because log4j resolves ${...} references in the
        // loaded properties against system properties at that point.
        System.setProperty("crashlytics.logger.home",
                new File(outputDirectory.getAbsolutePath(), "crashlytics.log").getAbsolutePath());
        Properties l4jProps = new Properties();
        // Only an IOException is caught; on that path the named logger is still returned with
        // whatever configuration log4j already had.
        try {
            l4jProps.load(DeveloperTools.class.getClassLoader().getResourceAsStream(logConfigurationPath));
            PropertyConfigurator.configure(l4jProps);
        } catch (IOException e) {
            System.err.println("Logger properties could not be intialized.");
            e.printStackTrace(System.err);
        }
        // Returned on both paths; loggers named below this prefix inherit whatever configuration
        // was applied.
        Logger logger = Logger.getLogger("com.crashlytics");
        return logger;
    }

    public static final String TOOL_ID_ANT = "com.crashlytics.tools.ant";
    public static final String TOOL_ID_MAVEN = "com.crashlytics.crashlytics-maven";
    public static final String TOOL_ID_GRADLE = "com.crashlytics.tools.gradle.crashlytics-gradle";
    /**
     * The %s is filled with a display name from _toolIdToName by generateUserAgent.
     */
    private static final String USER_AGENT_FORMAT = "Crashlytics %s Plugin for";
    /**
     * Double-brace initialization builds an anonymous HashMap subclass. Ids missing from it fall
     * back to the raw id in generateUserAgent.
     */
    private static Map<String, String> _toolIdToName = new HashMap<String, String>() {{
            put(TOOL_ID_ANT, "Ant");
            put(TOOL_ID_MAVEN, "Maven");
            put(TOOL_ID_GRADLE, "Gradle");
        }};
    /**
     * processProperties refuses to run unless at least one of these keys is present. Keys such as
     * buildEvent, resourceCheck or enableNDK on their own do not count.
     */
    private static String[] VALID_COMMANDS = new String[]{
        "generateResourceFile",
        "cleanupResourceFile",
        "storeDeobs",
        "uploadDeobs",
        "uploadDist",
        "generateCSyms",
        "cacheCSyms",
        "uploadCSyms",
        "resolveDependencies",
        "checkForUpdates",
        "onboard",
        "externalCSymUpload"};

    public static final String LOCAL_DATA_SUBDIR = ".data";

    /**
     * Stays null until setWebApi is called; processProperties calls methods on it directly, so it
     * must be set first.
     */
    private static WebApi sharedWebApi;

    public static WebApi getWebApi() {
        return sharedWebApi;
    }

    /**
     * The argument must not be null, since its base URL is read first. A warning is logged
     * whenever that URL is not the default production host, and the client is stored either way.
     */
    public static void setWebApi(WebApi webApi) {
        if(!"https://api.crashlytics.com".equals(webApi.getBaseApiUrl())) {
            logW("Crashlytics API host: " + webApi.getBaseApiUrl(), null);
        }

        sharedWebApi = webApi;
    }

    public static WebApi createWebApi() {
        return createWebApi(RestfulWebApi.AuthType.NONE);
    }

    /**
     * Each host is read from its own system property, with a built-in default. Setting only the
     * base-URL property changes just the first host. Each call returns a new client and does not
     * store it; callers pass it to setWebApi if it should be shared.
     */
    public static WebApi createWebApi(RestfulWebApi.AuthType authType) {
        String baseApiUrl = System.getProperty(BASE_API_URL_PROP,
                "https://api.crashlytics.com");
        String codeMappingApiUrl = System.getProperty(CODEMAPPING_API_URL_PROP,
                "https://cm.crashlytics.com");
        String distributionUploadsApiUrl = System.getProperty(DISTRIBUTION_UPLOADS_API_URL_PROP,
                "https://distribution-uploads.crashlytics.com");
        return new RestfulWebApi(baseApiUrl, codeMappingApiUrl, distributionUploadsApiUrl, authType,
                new DefaultProxyFactory());
    }

    public static void setLogger(CrashlyticsLogger cLogger) {
        customLogger = cLogger;
    }

    /**
     * These four helpers forward to whichever logger is current when they are called, not the one
     * present when a caller started.
     */
    public static void logD(String s) {
        customLogger.logD(s);
    }

    public static void logI(String s) {
        customLogger.logI(s);
    }

    public static void logW(String s, Throwable throwable) {
        customLogger.logW(s, throwable);
    }

    public static void logE(String s, Throwable throwable) {
        customLogger.logE(s, throwable);
    }

    /**
     * Adds the caller's stack below the message; the trace starts at the code that called
     * logStackW.
     */
    public static void logStackW(String message) {
        logW(message + "\n" + currentStackAsString(3), null);
    }

    public static void logStackE(String message) {
        logE(message + "\n" + currentStackAsString(3), null);
    }

    /**
     * With frameStartIndex 3, frame 0 is Thread.getStackTrace, frame 1 is this method and frame 2
     * is logStackW or logStackE, so frame 3 is their caller. Each frame is written tab-indented on
     * its own line.
     */
    private static StringBuffer currentStackAsString(int frameStartIndex) {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        StringBuffer sb = new StringBuffer();
        for (int i = frameStartIndex; i < trace.length; i++) {
            sb.append("\t" + trace[i] + "\n");
        }
        return sb;
    }

    /**
     * Entry point of the top-level build tool for Crashlytics.
     *
     * @param args CLI arguments that configure the top-level Crashlytics Developer Tools process.
     */
    public static void main(String[] args) {
        // Uses the command-line log configuration; otherwise it behaves like the public
        // processArgs.
        processArgs(args, COMMAND_LINE_LOGGER);
    }

    /**
     * Starting point for launching build tasks from within external tools that
     * need to co-exist with additional build commands and processes.  It should
     * be considered on par with the main method in terms of behavior.
     *
     * @param args Arguments to use for executing the Crashlytics build tasks.
     */
    public static void processArgs(String[] args) {
        processArgs(args, STANDARD_LOGGER);
    }

    /**
     * Starting point for launching build tasks from within external tools that
     * need to co-exist with additional build commands and processes.  It should
     * be considered on par with the main method in terms of behavior.  This
     * method enables customizing the default logger used when loading properties.
     *
     * @param args          Arguments to use for executing the Crashlytics build tasks.
     * @param loggerCfgPath Path to a log4j configuration file to use as the logger.
     */
    private static void processArgs(String[] args, String loggerCfgPath) {
        // The logger is replaced first, so every later message, failures included, goes through
        // log4j with the log file placed under CRASHLYTICS_PROJECTS_ROOT.
        setLogger(new L4JWrappedLogger(configureCrashlyticsLogger(CRASHLYTICS_PROJECTS_ROOT,
                loggerCfgPath)));

        try {
            Options options = CrashlyticsOptions.createOptions();
            // The shared client must exist before processProperties sets its tool id, version,
            // operating system and user agent.
            setWebApi(createWebApi());

            Properties properties = PropertiesUtils.processArgs(
                    DeveloperTools.class.getName(),
                    args,
                    options);
            // A null result ends the run quietly, with no command executed and no exception.
            if (properties == null) {
                return;
            }
            processProperties(properties);

        } catch (AndroidLibraryExecutionException androidLibraryException) {
            throw androidLibraryException;
        } catch (PluginException ex) {
            throw ex;
        } catch (Exception e) {
            String message = "Crashlytics Developer Tools error.";
            logE(message, e);
            throw new PluginException(message, e);
        }

    }

    /**
     * Has three outcomes: an open-source-format key only logs a notice, a key failing the format
     * check throws, and a valid key is logged and accepted.
     */
    private static void processApiKey(String apiKey, boolean isLibrary) throws Exception {
        if (ApiKeyValidator.isOpenSourceApiKeyFormat(apiKey)) {
            logD("Crashlytics API key is empty. To enable real-time crash reporting with Crashlytics"
                    + ", visit http://www.crashlytics.com.");
        } else if (!ApiKeyValidator.isValidApiKeyFormat(apiKey)) {
            String illegalApiKeyMessage = "Crashlytics found an invalid API key: "
                    + apiKey + ". \n";
            // The library flag chooses the exception type, so the library case reaches callers as
            // AndroidLibraryExecutionException, which processArgs rethrows unwrapped.
            if (isLibrary) {
                illegalApiKeyMessage += "It looks like Crashlytics is being applied to your " +
                        "Android Library! Just remove\napply plugin: 'Crashlytics'\nfrom your " +
                        "library project. If you're looking for Library support, please contact "
                        + DeveloperTools.getSupportEmail();
                throw new AndroidLibraryExecutionException(illegalApiKeyMessage);
            } else {
                illegalApiKeyMessage += "Check the Crashlytics plugin to make sure"
                        + " that the application has been added successfully! "
                        + "\nContact " + getSupportEmail() + " for assistance.";
                throw new IllegalArgumentException(illegalApiKeyMessage);
            }
        } else {
            logD("apiKey is " + apiKey);
        }
    }

    /**
     * Null with required=true throws the missing message, while null with required=false passes. A
     * non-null value that fails the format check throws; if that value is empty, the missing
     * message is used instead of the invalid one.
     */
    private static void processBuildSecret(String buildSecret,
            boolean buildSecretRequired) throws Exception {
        if ((buildSecret == null && buildSecretRequired) ||
                (buildSecret != null && !ApiKeyValidator.isValidBuildSecretFormat(buildSecret))) {
            if (Strings.isNullOrEmpty(buildSecret)) {
                throw new IllegalArgumentException("Your fabric.properties" +
                        " file is missing your build secret." +
                        "\nCheck the Crashlytics plugin to make sure that the "
                        + "application has been added successfully! "
                        + "\nContact " + getSupportEmail() + " for assistance.");
            } else {
                // The secret itself is left out so it never reaches the logs.
                throw new IllegalArgumentException("Invalid build secret" +
                        ".\n" + "Check the Crashlytics plugin to make sure "
                        + "that the application has been added successfully! "
                        + "\nContact " + getSupportEmail() + " for assistance.");
            }
        }
    }

    private static void processProperties(Properties properties) throws Exception {
        // The password key is masked from the argument dump written to the debug log.
        Set<String> keysToSkip = ImmutableSet.of("fabricPassword");
        logD("Invoked Crashlytics Developer Tools with arguments: " +
                PropertiesUtils.toString(properties, keysToSkip));

        // ORs presence over all command names; a single match is enough.
        boolean hasAtLeastOneValidCommand = false;
        for (String validCommand : VALID_COMMANDS)
            hasAtLeastOneValidCommand |= properties.containsKey(validCommand);

        if (!hasAtLeastOneValidCommand) {
            throw new IllegalArgumentException("Required argument(s) missing.");
        }

        String toolId;
        String toolVersion;
        // Both keys must be present to be used. Otherwise the jar manifest's implementation title
        // and version are used, and these can be null when the class is not loaded from a jar with
        // those entries.
        if (properties.containsKey("tool") &&
                properties.containsKey("version")) {
            toolId = properties.getProperty("tool");
            toolVersion = properties.getProperty("version");
        } else {
            Package packageInfo = DeveloperTools.class.getPackage();
            toolId = packageInfo.getImplementationTitle();
            toolVersion = packageInfo.getImplementationVersion();
        }

        String osName = System.getProperty("os.name");
        sharedWebApi.setToolId(toolId);
        sharedWebApi.setToolVersion(toolVersion);
        sharedWebApi.setOperatingSystem(osName);
        sharedWebApi.setUserAgent(generateUserAgent(toolId, toolVersion, osName));

        // Boolean.valueOf returns false for a missing enableNDK, so a plain resolveDependencies
        // run resolves and stops here. With enableNDK true, resolution happens later in the NDK
        // block, and only when the value is "true".
        if (properties.containsKey("resolveDependencies") &&
                !Boolean.valueOf(properties.getProperty("enableNDK"))) {
            DependencyResolver.resolve(properties, false);
            return;
        }

        // Runs only when none of the three per-step symbol keys are present, and needs the base
        // manifest plus both NDK output folders. It generates, caches and uploads in that order,
        // then returns without building a project.
        if (properties.containsKey("externalCSymUpload") &&
                !properties.containsKey("generateCSyms") &&
                !properties.containsKey("uploadCSyms") &&
                !properties.containsKey("cacheCSyms")) {
            if (properties.containsKey("androidBaseManifest") &&
                    properties.containsKey("androidNdkOut") &&
                    properties.containsKey("androidNdkLibsOut")) {
                // Both branches fall back to the working directory when projectPath is absent.
                File dataDirectory =
                    properties.containsKey("projectPath") ?
                        new File(properties.getProperty("projectPath", ".")) :
                        new File(".");
                ManifestData manifestData = DefaultManifestData.createManifest(
                        new ManifestFileProvider(
                                new File(properties.getProperty("androidBaseManifest"))),
                        new File(""));
                CSymManager manager = CSymManager.create(properties, dataDirectory, manifestData,
                        new File(properties.getProperty("androidNdkOut")),
                        new File(properties.getProperty("androidNdkLibsOut")),
                        DeveloperTools.getWebApi());
                manager.generate();
                manager.cache();
                manager.upload();
                logI("Symbol upload complete!");
                return;
            } else {
                throw new IllegalArgumentException("androidBaseManifest, androidNdkOut, and " +
                        "androidNdkLibsOut must be defined");
            }
        }

        // A parse failure becomes a library-specific exception when androidLibrary is present, and
        // a general one otherwise; both keep the original as the cause.
        AndroidProject project;
        try {
            project = PROJECT_FACTORY.create(properties);
        } catch (IllegalArgumentException e) {
            if (properties.containsKey("androidLibrary")) {
                throw new AndroidLibraryExecutionException(
                        "Crashlytics could not parse the Android Project structure.\n" +
                                "It looks like Crashlytics is being applied to your Android " +
                                "Library! Just remove\napply plugin: 'Crashlytics'\nfrom your " +
                                "library project. If you're looking for Library support, " +
                                "please contact " + DeveloperTools.getSupportEmail(), e);
            } else {
                throw new IllegalArgumentException("Crashlytics could not parse the Android Project"
                        + " structure. \nContact " + getSupportEmail() + " for assistance.", e);
            }
        }

        // Onboarding uses its own OAuth client rather than the shared one. On failure, System.exit
        // ends the whole JVM even when embedded in another tool; on success it returns before any
        // build task runs.
        if (properties.containsKey("onboard")) {
            String fabricEmail = properties.getProperty("fabricEmail");
            String fabricPassword = properties.getProperty("fabricPassword");
            WebApi authenticatedApi = createWebApi(RestfulWebApi.AuthType.OAUTH);
            File kitsProperties = new File(project.getRootPath(), "kits.properties");
            ManifestProvider provider = new ManifestFileProvider(project.getManifestFile());
            CommandLineOnboarderFactory onboarderFactory = new DefaultCommandLineOnboarderFactory(
                    provider,
                    kitsProperties,
                    project.getPropertiesPath());
            boolean onboardingSuccessful = new CommandLineOnboardingManager(onboarderFactory,
                    authenticatedApi,
                    fabricEmail,
                    fabricPassword,
                    customLogger).onboard();
            if (!onboardingSuccessful) {
                // Exit from here so script halts all processing immediately
                System.exit(1);
            }
            return;
        }

        // The key is checked before the build secret. The build secret is required only when
        // uploadDist is requested, since the distribution upload takes it.
        String apiKey = project.getApiKey();
        processApiKey(apiKey, properties.containsKey("androidLibrary"));
        String buildSecret = project.getBuildSecret();
        processBuildSecret(buildSecret, properties.containsKey("uploadDist"));

        String packageName = project.getPackageName();
        // The failure message names the package when one is known; in both cases it is logged and
        // thrown as a PluginException.
        if (properties.containsKey("resourceCheck")) {
            logD("Checking for Resource");
            File resourceFile = project.getResourceFile();
            if (!resourceFile.exists()) {
                String failMessage;
                if (packageName != null) {
                    failMessage = "Your team has updated " + packageName + " to include real-time"
                            + " crash reporting with Crashlytics.\n" +
                            "Confirm you're part of this team and set up Android Studio here:\n" +
                            "https://crashlytics.com/register/" + apiKey + "/android/" + packageName;
                } else {
                    failMessage = "Your team has updated this project to include real-time crash "
                            + "reporting with Crashlytics.\n" +
                            "Confirm you're part of this team and set up Android Studio here:\n" +
                            "https://crashlytics.com";
                }
                logD(failMessage);
                throw new PluginException(failMessage);
            }
        }

        BuildIdReader buildIdReader;
        AndroidBuildHandler buildHandler;
        // A supplied buildId selects a fixed reader and a Gradle handler that writes into a file
        // in mergedResValuesDir. If that key is missing, the parent is null and the file name
        // resolves against the working directory. Without buildId, the reader and writer share the
        // project's resource file.
        if (properties.containsKey("buildId")) {
            String buildId = properties.getProperty("buildId");
            buildIdReader = new StaticBuildIdReader(buildId);
            buildHandler = GradleBuildHandler.create(sharedWebApi, project,
                    XmlBuildIdWriter.createManager(new File(
                            properties.getProperty("mergedResValuesDir"), "com_crashlytics_build_id.xml")),
                    buildId);
        } else {
            buildIdReader = XmlBuildIdReader.create(project.getResourceFile());
            buildHandler = new DefaultAndroidBuildHandler(sharedWebApi, project,
                    XmlBuildIdWriter.createManager(project.getResourceFile()), buildIdReader);
        }

        // Gets the same build-id reader chosen above.
        DeobfuscationManager deobsManager = new DataDirDeobsManager(project, buildIdReader);

        // With both injectableManifest and apiKey present, the manifest is rewritten only when it
        // has no key or a key that differs from the project's. The build resources are updated on
        // every path.
        if (properties.containsKey("generateResourceFile")) {
            if ( properties.containsKey("injectableManifest")
                    && properties.containsKey("apiKey") ) {
                DeveloperTools.logD("Generating crashlytics resources with injected API key");
                Optional<String> manifestApiKey = project.getManifestData().getApiKey();
                if (!manifestApiKey.isPresent() ||
                        !project.getApiKey().equals(project.getManifestData().getApiKey().get())) {
                    ManifestOnboarder onboarder = new ManifestOnboarder(
                            new ManifestFileProvider(project.getManifestFile()),
                            Optional.of(apiKey),
                            Optional.absent(), // kit
                            Optional.absent(), // kitAccountToken
                            false, // injectInternetPermission
                            false); // useFabricApiKey
                    List<CodeChange> manifestChanges = onboarder.getCodeChanges();
                    for(CodeChange change : manifestChanges) {
                        logD("Applying changes: " + change);
                        change.applyChange();
                    }
                }
            } else {
                logD("Generating crashlytics resources");
            }
            // Returns the data holding the build id that was written, which is logged for tracing.
            ResourceUpdateData updatedResources = buildHandler.updateBuildResources();
            logD("Set build id to " + updatedResources.getBuildId());
        }

        // When both generate and cleanup are requested, cleanup runs second and so acts on the
        // freshly generated resources.
        if (properties.containsKey("cleanupResourceFile")) {
            logD("Cleaning crashlytics resources");
            buildHandler.cleanBuildResources();
        }

        if (properties.containsKey("obfuscating") && properties.containsKey("storeDeobs")) {
            logD("Caching deobfuscation file");
            File deobsFile = new File(properties.getProperty("storeDeobs"));
            if (!properties.containsKey("obfuscator") || !properties.containsKey("obVer")) {
                throw new IllegalArgumentException("storeDeobs requires obfuscator and obVer");
            }

            if (deobsFile.exists()) {
                String obfuscator = properties.getProperty("obfuscator");
                String obfuscatorVer = properties.getProperty("obVer");
                logD("Saving deobfuscation file: " + deobsFile);
                deobsManager.storeDeobfuscationFile(deobsFile, obfuscator, obfuscatorVer);
            } else {
                logD("Crashlytics detected deobfuscation, but did not find a mapping file at " +
                        deobsFile);
            }
        }


        // Without requireUploadSuccess, both a false result and an exception only warn and the
        // build continues. With it, either one halts the run with a PluginException.
        if (properties.containsKey("uploadDeobs")) {
            logD("Uploading deobfuscation file");
            boolean hasFiles = deobsManager.hasCachedDeobfuscationFiles();
            DeobsUploader uploader = new DeobsUploader(getWebApi());

            if (hasFiles) {
                boolean requireSuccess = properties.containsKey("requireUploadSuccess");
                try {
                    boolean result = uploader.uploadDeobfuscationFiles(deobsManager, apiKey);
                    if (result) {
                        logD("Deobfuscation file(s) uploaded.");
                    } else {
                        logW("Crashlytics " + CRASHLYTICS_FAILED_DEOBS_UPLOAD_REASON + "..", null);
                        if (requireSuccess) {
                            throw new PluginException(CRASHLYTICS_HALTED + CRASHLYTICS_FAILED_DEOBS_UPLOAD_REASON + "..");
                        }
                    }
                } catch (Exception e) {
                    logW("Crashlytics " + CRASHLYTICS_FAILED_DEOBS_UPLOAD_REASON, e);
                    if (requireSuccess) {
                        throw new PluginException(CRASHLYTICS_HALTED + CRASHLYTICS_FAILED_DEOBS_UPLOAD_REASON, e);
                    }
                }
            } else {
                logD("Crashlytics found no deobfuscation files.");
            }
        }

        // Notifications default to true and change only for a non-empty property. Boolean.valueOf
        // accepts only "true" ignoring case, so "yes" turns them off.
        if (properties.containsKey("uploadDist")) {
            String apkPath = properties.getProperty("uploadDist");
            File apkFile = new File(apkPath);
            boolean sendNotifications = true;
            String sendNotificationsProp = properties.getProperty("betaDistributionNotifications");
            if (sendNotificationsProp != null && !sendNotificationsProp.isEmpty()) {
                sendNotifications = Boolean.valueOf(sendNotificationsProp);
            }
            // For each of emails, groups and notes, an inline value wins, and the file is read
            // only when the inline value is null or empty.
            String emails = getPropertyValueOrValueFromPropertyPath("betaDistributionEmails",
                    "betaDistributionEmailsFilePath", properties);
            String groups = getPropertyValueOrValueFromPropertyPath("betaDistributionGroupAliases",
                    "betaDistributionGroupAliasesFilePath", properties);
            String releaseNotes = getPropertyValueOrValueFromPropertyPath("betaDistributionReleaseNotes",
                    "betaDistributionReleaseNotesFilePath", properties);

            // Only DistributionException is wrapped here; other failures reach the catch-all in
            // processArgs.
            try {
                DistributionTasks.uploadDistribution(apiKey, buildSecret, apkFile, emails, groups,
                        releaseNotes, sendNotifications, DeveloperTools.getWebApi());
            } catch (DistributionException e) {
                throw new PluginException("Distribution upload failed.", e);
            }
        }

        if (properties.containsKey("buildEvent")) {
            buildHandler.notifyBuildEvent();
        }

        // Inside this block each step needs its property to be exactly "true" ignoring case; mere
        // presence is not enough. The steps run in the order generate, cache, upload, resolve,
        // check.
        if (Boolean.valueOf(properties.getProperty("enableNDK"))) {
            CSymManager manager = CSymManager.create(properties, project.getDataDirectory(),
                    project.getManifestData(), project.getNdkOutDir(), project.getNdkLibsOutDir(),
                    DeveloperTools.getWebApi());
            if (Boolean.valueOf(properties.getProperty("generateCSyms"))) {
                manager.generate();
            }
            if (Boolean.valueOf(properties.getProperty("cacheCSyms"))) {
                manager.cache();
            }
            if (Boolean.valueOf(properties.getProperty("uploadCSyms"))) {
                manager.upload();
            }
            if (Boolean.valueOf(properties.getProperty("resolveDependencies"))) {
                // Resolves with the NDK flag set, then builds library projects for the resolved
                // kits under the project root.
                DependencyResolver.Resolution dependencies = DependencyResolver.resolve(properties, true);
                DeveloperToolsLibraryFactory factory = new DeveloperToolsLibraryFactory(
                        project.getRootPath());
                factory.buildProjects(AndroidLibraryGraphFactory.getLibraries(dependencies.resolution,
                        dependencies.kits), true, null);
            }
            if (Boolean.valueOf(properties.getProperty("checkForUpdates"))) {
                Collection<ModuleRevisionId> outdated = DependencyResolver.getOutdated(properties, true);
                // Strings.repeat gives three newlines and println adds a fourth line break; this
                // happens only when something is outdated.
                if (outdated.size() > 0) {
                    System.out.println(Strings.repeat("\n", 3));
                }
                for (ModuleRevisionId module : outdated) {
                    ModuleId moduleId = module.getModuleId();
                    String kitsPropertiesFormattedVersionless =
                            moduleId.getOrganisation() + ":" + moduleId.getName();
                    String kitsPropertiesFormatted =
                            kitsPropertiesFormattedVersionless + ":" + module.getRevision();
                    // For org a, name b, revision 1: the update line is 48 characters and this
                    // line is 36. The border is 46, so the plus-framed border is also 48, and the
                    // padding is 11, so 36+11+1 closes this line at 48 too. The update line is
                    // always 11 plus the revision length longer, so the padding is never negative.
                    String newVersionMessage = "| A new version of " + kitsPropertiesFormattedVersionless + " is available!";
                    String newVersionUpdateMessage = "| Update your kits.properties entry to '" + kitsPropertiesFormatted + "' |";
                    String border = Strings.repeat("-", newVersionUpdateMessage.length() - 2);
                    String padding = Strings.repeat(" ", newVersionUpdateMessage.length() - newVersionMessage.length() - 1);
                    System.out.println("\t+" + border + "+");
                    System.out.println("\t" + newVersionMessage + padding + "|");
                    System.out.println("\t" + newVersionUpdateMessage);
                    System.out.println("\t+" + border + "+");
                }
                if (outdated.size() > 0) {
                    System.out.println(Strings.repeat("\n", 3));
                }
            }
        }
    }

    /**
     * Returns the whole file read as UTF-8 when the inline value is null or empty and a path is
     * given. With neither it returns null; an empty inline value with no path is returned as is.
     * Read failures propagate and are wrapped by processArgs.
     */
    private static String getPropertyValueOrValueFromPropertyPath(String valueProperty,
            String pathProperty, Properties props)
            throws IOException {
        String value = props.getProperty(valueProperty);
        String valuePath = props.getProperty(pathProperty);

        if (Strings.isNullOrEmpty(value) && !Strings.isNullOrEmpty(valuePath)) {
            value = Files.toString(new File(valuePath), Charsets.UTF_8);
        }

        return value;
    }

    /**
     * A Gradle tool id with version 1.2 on Linux gives USER_AGENT_FORMAT filled with Gradle, then
     * " Linux/1.2". An unknown id x gives "x Linux/1.2", and a null id gives the text null.
     */
    private static String generateUserAgent(String toolId, String toolVersion,
            String operatingSystem) {
        String toolName = _toolIdToName.get(toolId);
        toolName = (toolName != null ? String.format(USER_AGENT_FORMAT, toolName) : toolId);
        return toolName + " " + operatingSystem + "/" + toolVersion;
    }


    /**
     * These four getters all branch on the same PluginProperties flag, so plugin name, properties
     * file name, support address and settings link switch together.
     */
    public static String getPluginName() {
        return PluginProperties.isFabricEnabled() ? "Fabric" : "Crashlytics";
    }

    public static String getPropertiesFileName() {
        return PluginProperties.isFabricEnabled() ? "fabric.properties" : "crashlytics.properties";
    }

    public static String getSupportEmail() {
        return PluginProperties.isFabricEnabled() ? "support@fabric.io" : "support@crashlytics.com";
    }

    public static String getSettingsUrl() {
        return  "https://"
                + (PluginProperties.isFabricEnabled() ? "fabric.io" : "crashlytics.com")
                + "/settings/organizations";
    }
}
