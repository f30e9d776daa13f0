/*
 * String helpers for onboarding kits: the import list a kit needs, the constructor expression for
 * its kit class, and the text of a static method call with parameters.
 */
package com.crashlytics.tools.android.onboard.kits;

import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

public class KitUtils {
  public static List<String> importsForKits(Kit kit,
      boolean hasKitsEnabled) {
    List<String> imports = Lists.newArrayList();
    if (hasKitsEnabled) {
      imports.add("io.fabric.sdk.android.Fabric");
    }
    // A kit without a kit class gets at most the Fabric import.
    if (!kit.getKitClass().isPresent()) {
      return imports;
    }

    imports.add(kit.getKitClass().get().getFullyQualifiedClassName());

    if (kit.isSameArtifact(OnboardingConstants.TWITTER_KIT)) {
      imports.add("com.twitter.sdk.android.core.TwitterAuthConfig");
    }

    return imports;
  }

  public static String createConstructorArg(Kit kit) {
    // Otherwise yields "new Name(args)" from the kit class's simple name and getArgs(); an empty
    // string is returned when there is no kit class.
    if (!kit.getKitClass().isPresent()) {
      return "";
    }

    return String.format("new %s(%s)", kit.getKitClass().get().getClassName(), kit.getArgs());
  }

  public static String createMethodInvocation(NestedMethodInvocation method, List<String> parameters) {
    StringBuilder methodInvocation = new StringBuilder(method.className);
    methodInvocation.append(".").append(method.methodName).append("();");

    // Insert each parameter just before the closing ");".
    Iterator<String> paramIterator = parameters.iterator();
    while (paramIterator.hasNext()) {
      String param = paramIterator.next() + (paramIterator.hasNext() ? ", " : "");
      // Inserting at length minus 2 puts text just before the closing ");". Example: class Foo,
      // method bar and parameters [x, y] give Foo.bar();, then Foo.bar(x, );, then Foo.bar(x, y);.
      methodInvocation.insert(methodInvocation.length() - 2, param);
    }

    return methodInvocation.toString();
  }
}
