/*
 * Asks the kit backend for a kit's newest release identifier and for which of a given list of kits
 * are offered, merging each offered kit's details into the local kit. Connection failures are
 * logged and reported as an absent result rather than thrown.
 */
package com.crashlytics.tools.ide.kit;

import com.crashlytics.api.KitApi;
import com.crashlytics.api.KitDetail;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultKitService implements KitService {

  private final KitApi _kitApi;

  public DefaultKitService(final KitApi kitApi) {
    _kitApi = kitApi;
  }


  @Override
  public Optional<String> getLatestVersion(Kit kit) {
    try {
      // An absent detail stays absent through transform, so an unknown package yields absent
      // without the function running.
      final Optional<KitDetail> kitDetailWrapper = _kitApi.getKitDetail(kit.getPackageName());
      return kitDetailWrapper.transform(new Function<KitDetail, String>() {
        @Override
        public String apply(KitDetail input) {
          return kitDetailWrapper.get().latestReleaseIdentifier;
        }
      });

    } catch (IOException e) {
      DeveloperTools.logE("Crashlytics was unable to connect to the kit service.", e);
      DeveloperTools.logI("Crashlytics was unable to get the latest release identifer from Kit Service." + kit.getPackageName());
      return Optional.absent();
    }
  }

  @Override
  public Optional<List<Kit>> getAvailableKits(List<Kit> allKits) {
    List<Kit> availableKits = new ArrayList<Kit>();
    try {
      final Optional<KitDetail[]> availableKitDetails = _kitApi.getAvailableKits();

      if (availableKitDetails.isPresent()) {
        Map<String, KitDetail> availableKitsMap = new HashMap<String, KitDetail>();
        for (final KitDetail kitDetail : availableKitDetails.get()) {
          // Keyed by identifier, so if the server repeats one, the later detail replaces the
          // earlier.
          availableKitsMap.put(kitDetail.identifier, kitDetail);
        }

        // Output keeps the order of allKits and drops kits the server omits; for example, allKits
        // [A, B, C] with server details for B and D gives [merge(B)].
        for (final Kit kit : allKits) {
          final KitDetail kitDetail = availableKitsMap.get(kit.getPackageName());
          if (kitDetail != null) {
            availableKits.add(OnboardingConstants.mergeKitDetailToKit(kitDetail, kit));
          }
        }
      }
    } catch (IOException e) {
      DeveloperTools.logE("Crashlytics was unable to connect to the kit service.", e);
    }

    // An empty list, whether from failure, no server data or no matches, becomes absent, so a
    // present result is never empty.
    if (availableKits.isEmpty()) {
      DeveloperTools.logI("Crashlytics was unable to get available kits from kit service.");
      return Optional.absent();
    }

    return Optional.of(availableKits);
  }
}
