/*
 * Defines the edits onboarding can make to one Java class: adding fields and imports, finding,
 * creating, replacing or deleting method invocations, and flagging an upgrade. All edits are
 * exported together as one `CodeChange` through `getCodeChange`, so callers make their edits first
 * and call it last.
 */
package com.crashlytics.tools.android.onboard.dsl;

import com.crashlytics.tools.android.onboard.ClassType;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

public interface ModifiableClass {

	public ClassType getClassType();

	public void addFields(ImmutableList<String> fields) throws OnboardException;

	/**
	 * The result tells whether an invocation was actually removed.
	 */
	public boolean deleteMethodInvocation(NestedMethodInvocation invocation) throws OnboardException;

	public Optional<ModifiableMethodInvocation> get(NestedMethodInvocation invocation)
			throws OnboardException;

	/**
	 * Gives a handle to the invocation. Caches method invocation objects between calls to the
	 * same method.
	 */
	public ModifiableMethodInvocation create(NestedMethodInvocation invocation, List<String> params)
			throws OnboardException;

	/**
	 * Replaces the replaced method with a new method array
	 */
	public Optional<ModifiableMethodInvocation> replace(NestedMethodInvocation existingToReplace,
			NestedMethodInvocation newMethodToReplaceWith,
			List<String> replacementParams) throws OnboardException;

	public void addImports(ImmutableList<String> imports) throws OnboardException;

	/**
	 * Builds the change from all the edits recorded so far.
	 */
	public CodeChange getCodeChange() throws OnboardException;

	public void flagUpgrade();

	/**
	 * Only reports whether the invocation is present; nothing is changed.
	 */
	public boolean hasMethodInvocation(NestedMethodInvocation method);

}
