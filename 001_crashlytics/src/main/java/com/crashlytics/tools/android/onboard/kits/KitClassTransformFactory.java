/*
 * Turns a kit into an ExpressionBuilder that edits a class so it imports the kit and passes the
 * kit's constructor expression to a start-method call. create picks a variant by comparing the
 * kit's artifact with known kits. Each variant finds or creates the start call through
 * getInitializationMethod, or through getUpgradeInitializationMethod for CRASHLYTICS_KIT, then
 * adds parameters, imports, statements and fields. The Twitter and Digits variants also inject key
 * and secret constants and an auth config statement.
 */
package com.crashlytics.tools.android.onboard.kits;

import com.crashlytics.api.KitAccount;
import com.crashlytics.tools.android.onboard.ClassType;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.android.onboard.TwitterAuthCodeBlockFactory;
import com.crashlytics.tools.android.onboard.dsl.ModifiableMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.classtransform.ExpressionBuilder;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;
import com.crashlytics.tools.android.onboard.dsl.general.Value;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.List;

public class KitClassTransformFactory {
  public static ExpressionBuilder create(
      boolean hasKitsEnabled,
      Kit kit,
      Optional<KitAccount> kitAccountToken) {
    // Imports are computed once with the hasKitsEnabled flag and shared by every branch below.
    List<String> importsForKit = KitUtils.importsForKits(kit, hasKitsEnabled);
    if (kit.isSameArtifact(OnboardingConstants.TWITTER_KIT)) {
      return createTwitterInjections(
          KitUtils.createConstructorArg(kit),
          OnboardingConstants.getStartMethod(hasKitsEnabled),
          importsForKit,
          kitAccountToken);
    } else if (kit.isSameArtifact(OnboardingConstants.DIGITS_KIT)) {
      return createDigitsInjection(
          KitUtils.createConstructorArg(kit),
          OnboardingConstants.getStartMethod(hasKitsEnabled),
          importsForKit,
          kitAccountToken);
    } else if (kit.isSameArtifact(OnboardingConstants.LEGACY_CRASHLYTICS_KIT)) {
      // Whatever the flag, the legacy kit always uses the start method for hasKitsEnabled false,
      // and it gets no constructor parameter.
      return createLegacyInjections(OnboardingConstants.getStartMethod(false), importsForKit);
    } else if (kit.isSameArtifact(OnboardingConstants.CRASHLYTICS_KIT)) {
      // The legacy start method is passed as well, so that an existing legacy call can be flagged
      // and replaced.
      return createCrashlyticsInjections(KitUtils.createConstructorArg(kit),
          OnboardingConstants.getStartMethod(hasKitsEnabled), importsForKit,
          OnboardingConstants.getStartMethod(false));
    } else if (kit.isSameArtifact(OnboardingConstants.OPTIMIZELY_KIT)) {
      // This branch assumes the kit class is present; get() on an absent Guava Optional throws
      // IllegalStateException.
      String className = kit.getKitClass().get().getClassName();
      String activityConstructor = String.format("new %s(this)", className);
      String appConstructor = String.format("new %s(this.getApplication())", className);
      // The two constructor strings differ only in their argument; comparing the edited class's
      // type with ClassType.Application picks which one is added.
      Expression<String> constructorArgs = ExpressionBuilder.ifThen(
              ExpressionBuilder.eq(ExpressionBuilder.val(ClassType.Application), ExpressionBuilder.classType()),
              ExpressionBuilder.val(appConstructor),
              ExpressionBuilder.val(activityConstructor)
      );
      return createDefaultInjections(constructorArgs, OnboardingConstants.getStartMethod(hasKitsEnabled), importsForKit);
    } else {
      // Any other kit passes its plain constructor expression, which is an empty string when the
      // kit has no kit class.
      return createDefaultInjections(ExpressionBuilder.val(KitUtils.createConstructorArg(kit)),
          OnboardingConstants.getStartMethod(hasKitsEnabled), importsForKit);
    }
  }

  public static ExpressionBuilder createTwitterInjections(String baseKit,
      NestedMethodInvocation method, List<String> imports, Optional<KitAccount> twitterToken) {
    // Without an account token, the key and secret fall back to the literal names TWITTER_KEY and
    // TWITTER_SECRET; with one, they are read from the "primary" entry of its keys.
    String key = twitterToken.isPresent() ?
        twitterToken.get().keys.get("primary").get("consumer_key") : "TWITTER_KEY";
    String secret = twitterToken.isPresent() ?
        twitterToken.get().keys.get("primary").get("secret") : "TWITTER_SECRET";

    // These three strings and the empty line are inserted as fields only when the doIf condition
    // below holds.
    String obfuscationComment = TwitterAuthCodeBlockFactory.getObfuscationComment();
    String keyConstant = TwitterAuthCodeBlockFactory.getTwitterKeyConstant(key);
    String secretConstant = TwitterAuthCodeBlockFactory.getTwitterSecretConstant(secret);
    String emptyLine = "";

    // Built once and reused in the condition and in the statement insertion, so both locate the
    // start call the same way.
    Expression<ModifiableMethodInvocation> methodBuilder = getInitializationMethod(method);

    // Imports are always added. The condition combines adding baseKit as a parameter with the
    // negation of removing a TwitterCore parameter; the auth config statement and the constant
    // fields are inserted only when it yields true.
    return ExpressionBuilder
        .create()
        .with(ExpressionBuilder.addImports(imports),
            ExpressionBuilder
                .doIf(ExpressionBuilder.and(
                        ExpressionBuilder.addParameterAt(
                            methodBuilder,
                            ExpressionBuilder.val(baseKit)),
                        ExpressionBuilder.not(
                            ExpressionBuilder.removeParameter(
                                methodBuilder, "new TwitterCore(authConfig)"))),
                    ExpressionBuilder.doAll(
                        ExpressionBuilder.insertStatementBefore(
                            methodBuilder,
                            "TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);"),
                        ExpressionBuilder.insertFields(
                            obfuscationComment, keyConstant, secretConstant, emptyLine))));
  }

  public static ExpressionBuilder createDigitsInjection(String baseKit,
      NestedMethodInvocation method, List<String> kitImports, Optional<KitAccount> twitterToken) {
    // The key and secret are resolved the same way as in the Twitter variant.
    String key = twitterToken.isPresent() ?
        twitterToken.get().keys.get("primary").get("consumer_key") : "TWITTER_KEY";
    String secret = twitterToken.isPresent() ?
        twitterToken.get().keys.get("primary").get("secret") : "TWITTER_SECRET";

    String obfuscationComment = TwitterAuthCodeBlockFactory.getObfuscationComment();
    String keyConstant = TwitterAuthCodeBlockFactory.getTwitterKeyConstant(key);
    String secretConstant = TwitterAuthCodeBlockFactory.getTwitterSecretConstant(secret);
    String emptyLine = "";

    Expression<ModifiableMethodInvocation> methodBuilder = getInitializationMethod(method);

    // Two steps run here. First, when the Twitter kit constructor is not yet a parameter and
    // adding a TwitterCore parameter yields true, the TwitterCore imports, the auth config
    // statement and the constant fields are added. Second, under the same not-set check, baseKit
    // is added, and kitImports are added only when that yields true, so in this variant the kit
    // imports are conditional.
    return ExpressionBuilder
        .create()
        .with(
            ExpressionBuilder
                .doIf(
                    ExpressionBuilder.and(
                            ExpressionBuilder.not(
                                ExpressionBuilder.isParameterSet(methodBuilder,
                                    KitUtils.createConstructorArg(OnboardingConstants.TWITTER_KIT))
                            ),
                            ExpressionBuilder.addParameterAt(
                                methodBuilder,
                                ExpressionBuilder.val("new TwitterCore(authConfig)"))),
                    ExpressionBuilder.doAll(
                        ExpressionBuilder
                            .addImports(Lists.newArrayList("com.twitter.sdk.android.core.TwitterAuthConfig",
                                "com.twitter.sdk.android.core.TwitterCore")),
                        ExpressionBuilder.insertStatementBefore(
                            methodBuilder,
                            "TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);"),
                        ExpressionBuilder.insertFields(obfuscationComment, keyConstant, secretConstant, emptyLine))),
            ExpressionBuilder.doIf(
                ExpressionBuilder.and(
                    ExpressionBuilder.not(
                        ExpressionBuilder.isParameterSet(methodBuilder,
                            KitUtils.createConstructorArg(OnboardingConstants.TWITTER_KIT))
                    ),
                    ExpressionBuilder.addParameterAt(
                        methodBuilder,
                        ExpressionBuilder.val(baseKit))
                ),
                ExpressionBuilder.addImports(kitImports)));
  }

  private static Expression<ModifiableMethodInvocation> getInitializationMethod(
      NestedMethodInvocation invocation) {
    // Reuses an existing start call or, through Elvis, creates one whose argument is "this".
    return ExpressionBuilder.elvis(ExpressionBuilder.getMethod(invocation),
        ExpressionBuilder.createMethod(invocation, Value.of("this")));
  }

  private static Expression<ModifiableMethodInvocation> getUpgradeInitializationMethod(
      NestedMethodInvocation method, NestedMethodInvocation legacyMethod) {
    // Tries in order: an existing new-style call; the legacy call replaced by the new one, keeping
    // the legacy call's first argument or "this"; otherwise a new call with that same argument.
    // Each fallback runs only when the previous step yields nothing.
    return ExpressionBuilder.elvis(ExpressionBuilder.getMethod(method),
        ExpressionBuilder.elvis(ExpressionBuilder.replaceMethod(method, legacyMethod,
                ExpressionBuilder.elvis(ExpressionBuilder.getParameterAt(legacyMethod, 0), Value.of("this"))),
            ExpressionBuilder.createMethod(method, ExpressionBuilder.elvis(ExpressionBuilder.getParameterAt(legacyMethod, 0), Value.of("this")))));
  }

  public static ExpressionBuilder createLegacyInjections(NestedMethodInvocation invocation, List<String> imports) {
    // Only adds imports and makes sure the start call exists; nothing is added as a parameter.
    return ExpressionBuilder.create()
        .with(
            ExpressionBuilder.addImports(imports),
            getInitializationMethod(invocation)
        );
  }

  private static ExpressionBuilder createCrashlyticsInjections(String baseName,
      NestedMethodInvocation method, List<String> imports, NestedMethodInvocation legacyMethod) {
    // A class that already calls the legacy start method is flagged for upgrade, and baseName is
    // added to whichever call the upgrade lookup returns.
    return ExpressionBuilder.create().with(
        ExpressionBuilder.addImports(imports),
        ExpressionBuilder.doIf(
            ExpressionBuilder.hasMethod(OnboardingConstants.getStartMethod(false)),
            ExpressionBuilder.flagUpgrade()),
        ExpressionBuilder.addParameterAt(getUpgradeInitializationMethod(method, legacyMethod), ExpressionBuilder.val(baseName)));
  }

  public static ExpressionBuilder createDefaultInjections(Expression<String> initializationParam,
      NestedMethodInvocation method, List<String> imports) {
    // When initializationParam yields an empty string, as createConstructorArg does for a kit
    // without a kit class, the start call is only found or created; otherwise the parameter is
    // added to it.
    return ExpressionBuilder.create().with(
        ExpressionBuilder.addImports(imports),
        ExpressionBuilder.ifThen(ExpressionBuilder.eq(ExpressionBuilder.val(""), initializationParam),
            getInitializationMethod(method),
            ExpressionBuilder.addParameterAt(getInitializationMethod(method), initializationParam))
    );
  }
}
