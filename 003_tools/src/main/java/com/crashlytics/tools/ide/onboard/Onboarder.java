package com.crashlytics.tools.ide.onboard;

import java.util.List;

/**
 * An onboarder is a specific class that takes care of the process of onboarding
 * a user in a specific context (i.e.: AndroidStudio, Eclipse, etc.) by updating
 * the build scripts and figuring out the correct places to insert the
 * initialization code.
 * 
 */
public interface Onboarder {
    public static final String CRASHLYTICS_PACKAGE = "com.crashlytics.android";
    public static final String CRASHLYTICS_FULLY_QUALIFIED = CRASHLYTICS_PACKAGE
        + ".Crashlytics";

    /**
     * Manifest snippets to be inserted as text during onboarding.
     */
    public static final String INTERNET_PERMISSION_XML = "<uses-permission android:name=\"android.permission.INTERNET\"/>";
    /**
     * Format string whose single %s takes the API key value.
     */
    public static final String METADATA_ELEMENT_FORMAT = "<meta-data android:name=\"com.crashlytics.ApiKey\" android:value=\"%s\"/>";

    /**
     * Gets the proposed code changes to onboard Crashlytics into a project.
     * 
     * @return A {@code List} of onboard changes, each tied to a single file,
     *         relative to the existing project implementation.
     * @throws OnboardException
     *             If the code changes cannot be determined.
     */
    public List<CodeChange> getCodeChanges() throws OnboardException;

    /**
     * Commits/writes changes to source files of the project.
     * 
     * @param changes
     *            A list of changes to commit.
     * @throws OnboardException
     *             If any exception occurs while committing the changes. If
     *             this exception occurs, some updates may have occurred.
     */
    public void commitCodeChanges(final List<CodeChange> changes)
        throws OnboardException;

    /**
     * Applies build changes to the detected build system. This can include
     * updating the build script to include Crashlytics or performing other
     * related tasks, often exclusive to a particular build system.
     * 
     * @throws OnboardException
     *             If any exception occurs while updating the build system. If
     *             this exception occurs, some updates may have occurred.
     */
    public void updateBuildSystem() throws OnboardException;

    /**
     * Gets a set of onboard directions that contain changes that will either
     * need to be externally applied or are no longer relevant, given the build
     * system has automatically updated.
     * 
     * @return A {@link List} of directions to display to a user.
     * 
     * @throws OnboardException
     *             If any exception occurs while getting the onboard directions.
     * 
     */
    public List<CodeChange> getCodeChangeDirections() throws OnboardException;
}
