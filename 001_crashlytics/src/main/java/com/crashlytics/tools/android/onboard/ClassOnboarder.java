/*
 * Chooses which app class receives kit-initialization code and produces that edit. getCodeChanges
 * reads the manifest and first tries the main activity, returning its change at once if it already
 * starts the SDK. Otherwise it prefers the Application class and falls back to the activity. Each
 * attempt gets a ModifiableClass from the subclass, records existing start calls, applies the
 * kit's Expression through an environment, and collects the resulting CodeChange.
 * getCodeChangeDirections applies the same expression to a bundled example activity.
 */
package com.crashlytics.tools.android.onboard;

import static com.crashlytics.tools.android.onboard.OnboardingConstants.getStartMethod;
import static com.crashlytics.tools.android.onboard.OnboardingExample.ACTIVITY;
import static com.crashlytics.tools.android.onboard.OnboardingExample.ACTIVITY_LOCATIONS;
import static com.crashlytics.tools.android.onboard.dsl.general.EnvironmentFactory.createEnvironment;
import static com.crashlytics.tools.android.onboard.kits.KitClassTransformFactory.create;
import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Optional.of;
import static java.util.Collections.singletonList;

import com.crashlytics.api.KitAccount;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.directions.ModifiableExampleClass;
import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;
import com.crashlytics.tools.android.project.ManifestData;
import com.crashlytics.tools.android.project.ManifestData.ManifestIOException;
import com.crashlytics.tools.android.project.ManifestProvider;
import com.google.common.base.Optional;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A handler capable of generating the code changes that would onboard a kit into a project's classes.
 */
public abstract class ClassOnboarder extends EmptyOnboarder {
  /**
   * Pairs a generated edit with whether the class already contained a start call. That flag
   * decides whether activity changes end the search before the Application class is tried.
   */
  public class Onboarding {
    CodeChange changes;
    boolean sdkAlreadyInitialized;

    public Onboarding(CodeChange changes, boolean sdkAlreadyInitialized) {
      this.changes = changes;
      this.sdkAlreadyInitialized = sdkAlreadyInitialized;
    }

    @Override
    public String toString() {
      return "Sdk Already Initialized? " + sdkAlreadyInitialized + "\nChanges:" + changes;
    }
  }

  private final Optional<KitAccount> _kitAccount;
  protected final ManifestProvider _manifestProvider;
  /**
   * Read through hasKitsEnabled() in the per-class getChanges, which subclasses may override, but
   * read directly in getCodeChangeDirections.
   */
  protected final boolean _hasKitsEnabled;
  protected final Kit _kit;

  public ClassOnboarder(Kit kit, boolean hasKitsEnabled, Optional<KitAccount> kitAccount, ManifestProvider manifestProvider) {
    _hasKitsEnabled = hasKitsEnabled;
    _kit = kit;
    _kitAccount = kitAccount;
    _manifestProvider = manifestProvider;
  }

  @Override
  public List<CodeChange> getCodeChanges() throws OnboardException {
    DeveloperTools.logD("Getting code changes...");
    try {
      ManifestData manifestData = _manifestProvider.getManifestData();
      // A manifest without a main activity becomes absent through fromNullable, which makes
      // getChanges return absent.
      Optional<Onboarding> activityChanges = getChanges(fromNullable(manifestData.getMainActivity()), ClassType.Activity);
      DeveloperTools.logD("Activity Changes: " + activityChanges);
      // An activity that already starts the SDK wins outright, so no second initialization is
      // generated in the Application class.
      if (activityChanges.isPresent() && activityChanges.get().sdkAlreadyInitialized) {
        return singletonList(activityChanges.get().changes);
      }
      Optional<Onboarding> applicationChanges = getChanges(fromNullable(manifestData.getApplicationClass()), ClassType.Application);
      DeveloperTools.logD("Application Changes: " + applicationChanges);
      if (applicationChanges.isPresent()) {
        return singletonList(applicationChanges.get().changes);
      } else if (activityChanges.isPresent()) {
        return singletonList(activityChanges.get().changes);
      }
      // Reached when neither class is declared, or when both attempts threw, since getChanges logs
      // exceptions and returns absent.
      throw new OnboardException("Crashlytics could not find a place to inject initialization code.");
    } catch (ManifestIOException e) {
      throw new OnboardException("Crashlytics encountered an issue reading the manifest " + e.getMessage(), e);
    }
  }

  /**
   * Returns absent when no class name is given or when any step throws. Failures are logged rather
   * than propagated, so getCodeChanges can move on to its next candidate.
   */
  protected Optional<Onboarding> getChanges(Optional<String> classToModify, ClassType classType) {
    if (classToModify.isPresent()) {
      Expression<Void> changeExpression = getChanges(hasKitsEnabled(), _kit, _kitAccount);
      DeveloperTools.logD("Changes to class file:\n\n" + changeExpression);
      try {
        ModifiableClass injectableClass = getModifiableClass(classToModify.get(), classType);

        // The non-kits start method is always checked, and the kits-enabled variant only if it is
        // absent; either counts as initialized. Both checks run before apply, so they reflect the
        // class as it was originally written.
        boolean hasCrashlyticsStart = injectableClass.hasMethodInvocation(getStartMethod(false));
        boolean hasInitialization =  hasCrashlyticsStart || injectableClass.hasMethodInvocation(getStartMethod(hasKitsEnabled()));

        // Mutates injectableClass, so the getCodeChange call that follows returns the accumulated
        // edits.
        changeExpression.apply(createEnvironment(injectableClass));

        return of(new Onboarding(injectableClass.getCodeChange(), hasInitialization));
      } catch (Exception e) {
        DeveloperTools.logW("Crashlytics encountered a problem during generating onboarding instructions.", e);
      }
    }
    return absent();
  }

  /**
   * Subclasses provide the editable representation of the named class; classType says whether it
   * is the activity or the Application class.
   */
  public abstract ModifiableClass getModifiableClass(String classToModify, ClassType classType) throws OnboardException;

  @Override
  public List<CodeChange> getCodeChangeDirections() {
    try {
      // The example class is built from the bundled ACTIVITY source, and the expression positions
      // its edits using the offsets loaded below.
      ModifiableExampleClass exampleClass = new ModifiableExampleClass("Start Activity", ACTIVITY.get(), getLocationsOfCodeInjections(), ClassType.Activity);
      Expression<Void> changes = getChanges(_hasKitsEnabled, _kit, _kitAccount);
      changes.apply(createEnvironment(exampleClass));

      return singletonList(exampleClass.getCodeChange());

    } catch (IOException e) {
      // Both failure paths log without the exception and return an empty "Start Activity" change,
      // so callers still receive a one-element list.
      DeveloperTools.logW("Crashlytics could not parse the locations file.", null);
    } catch (OnboardException e) {
      DeveloperTools.logW("Crashlytics could not create injections into the example document.", null);
    }

    return singletonList(CodeChange.createEmptyChange("Start Activity"));
  }

  /**
   * Each property maps an injection-point name to an integer offset in the example activity text.
   * A value that is not an integer throws NumberFormatException from Integer.valueOf.
   */
  public Map<String, Integer> getLocationsOfCodeInjections() throws IOException {
    // Load locations of code injections from the example locations resource
    Properties propertiesFromDisk = new Properties();
    propertiesFromDisk.load(new StringReader(ACTIVITY_LOCATIONS.get()));

    Map<String, Integer> locations = new HashMap<>();
    for (Object property : propertiesFromDisk.keySet()) {
      locations.put((String)property, Integer.valueOf((String)propertiesFromDisk.get(property)));
    }

    return locations;
  }

  protected boolean hasKitsEnabled() {
    return _hasKitsEnabled;
  }

  /**
   * Delegates to KitClassTransformFactory.create. Because it is static, the same expression is
   * built for real classes and for the example class.
   */
  public static Expression<Void> getChanges(boolean hasKitsEnabled, Kit kit, Optional<KitAccount> kitAccount) {
    return create(hasKitsEnabled, kit, kitAccount);
  }
}
