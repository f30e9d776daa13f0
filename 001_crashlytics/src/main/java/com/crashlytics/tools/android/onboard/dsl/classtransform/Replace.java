/*
 * Asks the environment's current class to replace one nested method invocation with another,
 * passing along a parameter string computed at apply time. The result is the Optional the class
 * returns, which lets callers chain further edits on the new invocation when one was produced.
 */
package com.crashlytics.tools.android.onboard.dsl.classtransform;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.general.Environment;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;
import com.crashlytics.tools.utils.StringUtils;
import com.google.common.base.Optional;

import java.util.Arrays;

public class Replace implements Expression<Optional<ModifiableMethodInvocation>> {

  private final NestedMethodInvocation _invocation;
  private final NestedMethodInvocation _replacedMethod;
  /**
   * Holds the parameterAt expression from the constructor; it is evaluated on each apply rather
   * than once.
   */
  private Expression<String> _firstParameters;

  public Replace(final NestedMethodInvocation invocation, NestedMethodInvocation replacedMethod, Expression<String> parameterAt) {
    _invocation = invocation;
    _firstParameters = parameterAt;
    _replacedMethod = replacedMethod;
  }

  /** {@inheritDoc} */
  @Override
  public Optional<ModifiableMethodInvocation> apply(final Environment env) throws OnboardException {
    // Arrays.asList on the single evaluated string produces a one-element list; for example "ctx"
    // becomes ["ctx"]. The result is passed as the third argument to replace.
    return env.getCurrentClass().replace(_invocation, _replacedMethod, Arrays.asList(_firstParameters.apply(env)));
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    // Both invocations are rendered together and indented one tab, while the parameter expression
    // is left out of the text.
    return "Replace: \n\t"  + StringUtils.tabAppender(1).apply(_invocation.toString() + " with " + _replacedMethod);
  }

}
