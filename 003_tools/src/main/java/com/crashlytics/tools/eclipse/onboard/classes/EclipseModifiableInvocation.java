/*
 * Base for call editors. Statements passed to insertBefore accumulate in order in _statements, and
 * each subclass writes them into the shared rewrite, along with its own edits, when build runs.
 */
package com.crashlytics.tools.eclipse.onboard.classes;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableMethodInvocation;
import com.google.common.collect.ImmutableList;

import java.util.LinkedList;
import java.util.List;

public abstract class EclipseModifiableInvocation implements ModifiableMethodInvocation {
  
  protected final List<String> _statements = new LinkedList<>();
  
  @Override
  public void insertBefore(ImmutableList<String> statements) throws OnboardException {
    _statements.addAll(statements);
  }
  
  public abstract void build();
}
