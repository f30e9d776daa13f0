/*
 * Supplies available kits fetched once from the kit service and cached in memory, falling back to
 * the default kits when the service has none. Fetching and clearing are tasks on one single-thread
 * executor, so they run in submission order and only that thread touches the cache field.
 */
package com.crashlytics.tools.ide.kit;

import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class InMemoryCachingProvider implements KitProvider {
  private final KitService _kitService;
  private final ExecutorService _singleThreadService = Executors.newSingleThreadExecutor();

  private final List<Kit> _defaultKits;

  private List<Kit> _availableKits;

  public InMemoryCachingProvider(final KitService kitService, final List<Kit> defaultKits) {
    _kitService = kitService;
    _defaultKits = defaultKits;
  }

  @Override
  public Future<List<Kit>> fetchAvailableKits() {
    return _singleThreadService.submit(new Callable<List<Kit>>() {
      public List<Kit> call() throws Exception {
        return getAvailableKits();
      }
    });
  }

  @Override
  public void clearAvailableKitsCache() {
    _singleThreadService.submit(new Runnable() {
      public void run() {
        _availableKits = null;
      }
    });
  }

  @Override
  public Optional<Kit> getKit(String packageName) {
    // Looks only at the built-in default and beta lists, not the service or cache; the first match
    // wins, and a null packageName throws.
    for (Kit kit : Iterables.concat(OnboardingConstants.DEFAULT_KITS, OnboardingConstants.BETA_KITS)) {
      if (packageName.equals(kit.getPackageName())) {
        return Optional.of(kit);
      }
    }

    return Optional.absent();
  }

  private List<Kit> getAvailableKits() {
    if (_availableKits != null) {
      return _availableKits;
    }

    // An absent service result is not cached, so the defaults are returned and the next fetch asks
    // the service again.
    return cache(_kitService.getAvailableKits(_defaultKits)).or(_defaultKits);
  }

  private Optional<List<Kit>> cache(Optional<List<Kit>> kits) {
    if (kits.isPresent()) {
      _availableKits = kits.get();
    }
    return kits;
  }

}
