/*
 * Stateless expression whose only effect is calling flagUpgrade on the environment's current
 * class; it returns null, the only value a Void result can have.
 */
package com.crashlytics.tools.android.onboard.dsl.classtransform;

import com.crashlytics.tools.android.onboard.dsl.general.Environment;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;

import com.crashlytics.tools.android.onboard.OnboardException;

public class FlagUpgrade implements Expression<Void> {

  @Override
  public Void apply(Environment env) throws OnboardException {
    env.getCurrentClass().flagUpgrade();
    return null;
  }

  @Override
  public String toString() {
    return "The class is being upgraded.";
  }
}
