/*
 * Reads the class type of whichever class the environment currently holds. The expression has no
 * inputs of its own, so its value changes only with the environment it is applied to.
 */
package com.crashlytics.tools.android.onboard.dsl.classtransform;

import com.crashlytics.tools.android.onboard.ClassType;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.general.Environment;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;

/**
 * The kind of the current class, activity or application.
 */
public class GetClassType implements Expression<ClassType> {

  @Override
  public ClassType apply(Environment env) throws OnboardException {
    return env.getCurrentClass().getClassType();
  }

  @Override
  public String toString() {
    return "Class type";
  }
}
