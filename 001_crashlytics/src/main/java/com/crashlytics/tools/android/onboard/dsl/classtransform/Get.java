/*
 * Looks up a nested method invocation in the environment's current class and returns the Optional
 * that class reports. The lookup happens anew on every apply, so it reflects any edits earlier
 * transforms made to the class. The invocation pattern is fixed at construction.
 */
package com.crashlytics.tools.android.onboard.dsl.classtransform;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.general.Environment;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;
import com.google.common.base.Optional;

/**
 * Find the given invocation in the current class.
 */
public class Get implements Expression<Optional<ModifiableMethodInvocation>> {

  private final NestedMethodInvocation _invocation;

  public Get(final NestedMethodInvocation invocation) {
    _invocation = invocation;
  }

  /** {@inheritDoc} */
  @Override
  public Optional<ModifiableMethodInvocation> apply(final Environment env) throws OnboardException {
    // The Optional is returned as-is; absence is not turned into an exception here, which leaves
    // the decision to the caller.
    return env.getCurrentClass().get(_invocation);
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return "Get: \n\t" + _invocation;
  }

}
