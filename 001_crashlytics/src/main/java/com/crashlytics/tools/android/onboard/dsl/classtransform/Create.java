/*
 * Expression that asks the environment's current class to create the stored nested method
 * invocation, supplying one leading parameter computed by another expression at apply time. The
 * parameter expression is re-evaluated on each apply, so one Create can be reused across different
 * environments and classes.
 */
package com.crashlytics.tools.android.onboard.dsl.classtransform;

import com.crashlytics.tools.android.onboard.dsl.general.Environment;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;
import com.crashlytics.tools.utils.StringUtils;

import java.util.Arrays;

public class Create implements Expression<ModifiableMethodInvocation> {

  private final NestedMethodInvocation _invocation;
  private Expression<String> _firstParameters;

  public Create(NestedMethodInvocation invocation, Expression<String> parameterAt) {
    _invocation = invocation;
    _firstParameters = parameterAt;
  }

  @Override
  public ModifiableMethodInvocation apply(Environment env) throws OnboardException {
    // Arrays.asList turns the single String into a fixed-size one-element list.
    return env.getCurrentClass().create(_invocation, Arrays.asList(_firstParameters.apply(env)));
  }

  @Override
  public String toString() {
    return "Create: \n\t" + StringUtils.tabAppender(1).apply(_invocation.toString());
  }
}
