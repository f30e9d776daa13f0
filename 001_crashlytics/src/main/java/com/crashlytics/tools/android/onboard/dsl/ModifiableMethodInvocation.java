/*
 * Handle to one method call that callers edit: read, add or remove arguments, insert statements
 * before it, and ask whether the call was already in the source.
 */
package com.crashlytics.tools.android.onboard.dsl;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

public interface ModifiableMethodInvocation {

	public Optional<String> getParameter(int position);

	public boolean addParameter(String param) throws OnboardException;

	public boolean removeParameter(String param) throws OnboardException;

	public void insertBefore(ImmutableList<String> statement) throws OnboardException;

	public boolean isParameterSet(String param) throws OnboardException;

	/**
	 * False means the call was created by the caller rather than found in the source.
	 */
	public boolean existed();
}
