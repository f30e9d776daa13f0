/*
 * Obtains account credentials for a kit on behalf of an organization. Twitter and Digits kits are
 * answered by the web API's Twitter token lookup. Every other kit gets a POST to the v3 kit
 * accounts endpoint for its package, with the shared headers and an extra override header when the
 * instance was built with overrideEmail. The JSON reply becomes a KitAccount only if it holds the
 * kit's account key names; otherwise, or on an IOException, the result is absent.
 */
package com.crashlytics.api;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Collections;

import org.apache.http.client.methods.HttpPost;
import org.json.simple.JSONAware;

public class RestfulKitAccountApi implements KitAccountApi {
  static final String V3_SDK_KITS_ACCOUNTS_PATH = "/api/v3/sdk/kits/android/%s/accounts";

  private final WebApi _webApi;
  private final String _baseUrl;
  private final boolean _overrideEmail;

  public RestfulKitAccountApi(WebApi webApi, String baseUrl, boolean overrideEmail) {
    _webApi = webApi;
    _baseUrl = baseUrl;
    _overrideEmail = overrideEmail;
  }

  @Override
  public Optional<KitAccount> createKitAccount(final Kit kit,
      User currentUser,
      Organization organization) throws AuthenticationException {
    try {
      if (OnboardingConstants.TWITTER_KIT.isSameArtifact(kit)
          || OnboardingConstants.DIGITS_KIT.isSameArtifact(kit)) {
        return _webApi.getTwitterToken(organization);
      }

      // For a package name of com.example.kit the path becomes
      // /api/v3/sdk/kits/android/com.example.kit/accounts, appended to the base URL.
      String interpolatedPath = String.format(V3_SDK_KITS_ACCOUNTS_PATH, kit.getPackageName());
      final HttpPost request = new HttpPost(_baseUrl + interpolatedPath);

      _webApi.applyCommonHeadersTo(request);
      if (_overrideEmail) {
        request.setHeader("x-fabric-override-email", String.valueOf(true));
      }
      // Headers are already set on the request, so an empty extra header map is passed; an
      // AuthenticationException from here propagates to the caller.
      final Optional<? extends JSONAware> responseJson =
          _webApi.requestJSON(request, Collections.<String, String>emptyMap());

      // An absent response stays absent; a present one whose JSON lacks the kit's account keys
      // also yields an absent result.
      return responseJson.transform(
          new Function<JSONAware, Optional<KitAccount>>() {
            @Override
            public Optional<KitAccount> apply(JSONAware input) {
              KitAccount account = KitAccount.fromJson(responseJson.get().toJSONString());
              return account != null && account.has(kit.getAccountKeyNames())
                  ? Optional.of(account) : Optional.<KitAccount>absent();

            }
          }
      ).or(Optional.<KitAccount>absent());
    } catch (IOException e) {
      DeveloperTools.logW("Crashlytics was unable to parse Account token. ", e);
      return Optional.absent();
    }
  }
}
