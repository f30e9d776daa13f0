/*
 * Declares creating a kit account for a kit, user and organization; the Optional lets an
 * implementation return no account.
 */
package com.crashlytics.api;

import com.crashlytics.tools.android.onboard.Kit;
import com.google.common.base.Optional;

public interface KitAccountApi {
    Optional<KitAccount> createKitAccount(Kit kit, User authenticatedUser, Organization organization) throws AuthenticationException;
}
