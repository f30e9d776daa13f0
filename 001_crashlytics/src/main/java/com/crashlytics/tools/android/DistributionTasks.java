/*
 * Uploads a built APK as a distribution through DistributionController, after a fixed series of
 * local checks. The file must exist, be signed and carry readable build properties. Only then are
 * the comma lists split, the notes wrapped, and the controller built and asked to upload. Every
 * failure, local or remote, is logged as a warning and surfaced as DistributionException. Its text
 * is assembled from the constant fragments, so the user always sees that compilation was halted,
 * followed by a hint that depends on the cause. The class is a static utility with a private
 * constructor.
 */
package com.crashlytics.tools.android;

import com.crashlytics.api.AppRelease;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.WebApi;
import com.crashlytics.api.ota.DadsApiException;
import com.crashlytics.api.ota.DistributionController;
import com.crashlytics.tools.android.exception.DistributionException;
import com.crashlytics.tools.utils.ApkUtils;
import com.crashlytics.tools.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DistributionTasks {

    /**
     * Sentence fragments that are concatenated after a fixed prefix, so each reads as the end of a
     * sentence starting with the product name.
     */
    static final String CRASHLYTICS_FAILED_DIST_UPLOAD_REASON = "had a problem uploading the distribution.";

    static final String CRASHLYTICS_FAILED_CHECK_NETWORK = "Please check network connectivity and try again.";
    static final String CRASHLYTICS_FAILED_REAUTHENTICATE = "Please reauthenticate and try again.";

    static final String APK_NOT_FOUND_MSG = "can't find the specified file: ";
    static final String UNSIGNED_APK_MSG = "can't distribute the unsigned APK: ";
    static final String NO_BUILD_INFO_MSG = "can't extract Crashlytics build info from the APK: ";

    /**
     * Used when the controller reports failure without throwing, and followed by a support
     * contact.
     */
    static final String INVALID_INPUT_MSG = "The upload distribution task failed because it received invalid input.";

    /**
     * apkFile must not be null, because its path is read on the first line. A null emails, groups
     * or releaseNotesBody is allowed and reaches the builder as null rather than as an empty
     * value.
     */
    public static void uploadDistribution(final String apiKey,
                                          final String buildSecret,
                                          final File apkFile,
                                          final String emails,
                                          final String groups,
                                          final String releaseNotesBody,
                                          final boolean sendNotifications,
                                          WebApi webApi) throws DistributionException {
        try {
            DeveloperTools.logD("Uploading distribution at " + apkFile.getAbsolutePath());

            // isFile is false for a directory as well as for a missing path, so both get the
            // not-found message.
            if(!apkFile.isFile()) {
                String errorMessage = "Crashlytics halted compilation because it " + APK_NOT_FOUND_MSG + apkFile.getAbsolutePath();
                DeveloperTools.logW(errorMessage, null);
                throw new DistributionException(errorMessage);
            }

            // Runs only on an existing regular file, so a missing path is reported with the
            // not-found message rather than the unsigned one.
            if (!ApkUtils.isSigned(apkFile)) {
                String errorMessage = "Crashlytics halted compilation because it " + UNSIGNED_APK_MSG + apkFile.getAbsolutePath();
                DeveloperTools.logW(errorMessage, null);
                throw new DistributionException(errorMessage);
            }

            final AppRelease appRelease = ApkUtils.readBuildPropertiesFromApk(apkFile);
            // A null result means the APK yielded no build properties, and the upload cannot
            // proceed without an AppRelease.
            if(appRelease == null) {
                String errorMessage = "Crashlytics halted compilation because it " + NO_BUILD_INFO_MSG + apkFile.getAbsolutePath();
                DeveloperTools.logW(errorMessage, null);
                throw new DistributionException(errorMessage);
            }

            // The null checks keep an absent value as null instead of passing it to the splitter,
            // so only supplied values are parsed.
            final List<String> emailList = ((emails == null) ? null : StringUtils.extractTrimmedStringsFromCommaDelimitedValue(emails));
            final List<String> groupIdList = ((groups == null) ? null : StringUtils.extractTrimmedStringsFromCommaDelimitedValue(groups));

            // Notes are sent with the "text" format tag; without a body, no notes object is
            // created at all.
            final com.crashlytics.api.ota.ReleaseNotes notes = ((releaseNotesBody == null) ? null : new com.crashlytics.api.ota.ReleaseNotes("text", releaseNotesBody));

            // Each setter receives possibly-null values from above, and uploadDistribution reports
            // a rejected request by returning false instead of throwing.
            boolean wasSuccessful = new DistributionController
                    .Builder(webApi, apiKey, buildSecret, appRelease, 100)
                    .setDistributionFile(apkFile)
                    .setEmails(emailList)
                    .setGroupIds(groupIdList)
                    .setReleaseNotes(notes)
                    .setSendNotifications(sendNotifications)
                    .build()
                    .uploadDistribution();
            // A false result is treated as invalid input, not as a network or authentication
            // problem, so the user is pointed to support.
            if(!wasSuccessful) {
                String reason = INVALID_INPUT_MSG + " Contact " + DeveloperTools.getSupportEmail() + " for help.";
                DeveloperTools.logW(reason, null);
                throw new DistributionException(reason);
            }

            DeveloperTools.logD("Distribution uploaded.");
        } catch (DadsApiException e) {
            // The API exception's message is carried into the user-facing text, but the exception
            // itself is not attached as a cause.
            DeveloperTools.logW("Crashlytics " + CRASHLYTICS_FAILED_DIST_UPLOAD_REASON + " " + e.getMessage(), null);
            String desc = "Crashlytics halted compilation because it " + CRASHLYTICS_FAILED_DIST_UPLOAD_REASON + e.getMessage();
            throw new DistributionException(desc);
        } catch (IOException e) {
            // IO failures are presented as connectivity problems, and the cause is kept for
            // diagnosis.
            DeveloperTools.logW("Crashlytics " + CRASHLYTICS_FAILED_DIST_UPLOAD_REASON, e);
            String desc = "Crashlytics halted compilation because it " + CRASHLYTICS_FAILED_DIST_UPLOAD_REASON+CRASHLYTICS_FAILED_CHECK_NETWORK;
            throw new DistributionException(desc, e);
        } catch (AuthenticationException e) {
            // Authentication failures get the reauthenticate hint instead of the network one.
            DeveloperTools.logW("Crashlytics " + CRASHLYTICS_FAILED_DIST_UPLOAD_REASON, e);
            String desc = "Crashlytics halted compilation because it " + CRASHLYTICS_FAILED_DIST_UPLOAD_REASON+CRASHLYTICS_FAILED_REAUTHENTICATE;
            throw new DistributionException(desc, e);
        }
    }

    private DistributionTasks() {
        // Util class; instances not allowed
    }
}
