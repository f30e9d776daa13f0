/*
 * Turns kit coordinates into an Ivy resolution and a library graph. getDefaultResolution makes the
 * kits dependencies of a synthetic caller module and resolves them in one configuration;
 * getLibraries reads that report, making an AndroidLibrary for each module with a downloaded aar
 * or jar and linking each caller to what it depends on. getOutOfDateModules uses the same
 * repository chain to look up each kit's latest release and compare version strings. createIvy
 * builds that chain afresh on each call.
 */
package com.crashlytics.tools.android.project.library;

import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.utils.Graph;
import com.crashlytics.tools.utils.JarUtils;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.LogOptions;
import org.apache.ivy.core.module.descriptor.Configuration;
import org.apache.ivy.core.module.descriptor.DefaultDependencyDescriptor;
import org.apache.ivy.core.module.descriptor.DefaultModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleId;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ArtifactDownloadReport;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.IvyNodeCallers.Caller;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.apache.ivy.core.resolve.ResolvedModuleRevision;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.plugins.resolver.ChainResolver;
import org.apache.ivy.plugins.resolver.IBiblioResolver;
import org.apache.ivy.util.url.CredentialsStore;

/**
 * Resolves kits with Ivy from the kit Maven repository and builds the graph of the libraries they
 * need. The labs channel adds the private repository, with the labs credentials when given, ahead
 * of the public one.
 */
public class AndroidLibraryGraphFactory {

  /** Thrown when kits cannot be resolved. */
  public static class DependencyException extends Exception {
    public DependencyException(String message) {
      super(message);
    }
  }

  /** Overrides both repository URLs, e.g. with a file: URL of a local repository. */
  private static final String REPOSITORY_URL_PROPERTY = "crashlytics.kitRepositoryUrl";

  /**
   * The one configuration used by the caller module, each kit dependency and the resolve options;
   * they must all name the same configuration for the kits to be resolved.
   */
  private static final String CONF = "default";

  public static ResolveReport getDefaultResolution(ModuleRevisionId[] kits)
      throws DependencyException, ParseException, IOException {
    return getDefaultResolution(kits, Optional.<String>absent(), Optional.<String>absent(), false);
  }

  /**
   * Resolves the kits and everything they depend on, downloading the archives into the Ivy cache.
   */
  public static ResolveReport getDefaultResolution(ModuleRevisionId[] kits,
      Optional<String> username, Optional<String> password, boolean useLabsChannel)
      throws DependencyException, ParseException, IOException {
    // Kits become direct dependencies of a synthetic module, giving Ivy a single root to resolve
    // from.
    DefaultModuleDescriptor caller = new DefaultModuleDescriptor(
        ModuleRevisionId.newInstance("com.crashlytics.tools", "kits", "working"), "integration",
        null);
    caller.addConfiguration(new Configuration(CONF));
    for (ModuleRevisionId kit : kits) {
      // The flags are force false, changing false and transitive true, so each kit's own
      // dependencies are resolved too and Ivy settles version conflicts itself.
      DefaultDependencyDescriptor dependency =
          new DefaultDependencyDescriptor(caller, kit, false, false, true);
      dependency.addDependencyConfiguration(CONF, CONF);
      caller.addDependency(dependency);
    }

    ResolveOptions options = new ResolveOptions().setConfs(new String[] {CONF});
    options.setLog(LogOptions.LOG_DOWNLOAD_ONLY);
    ResolveReport report = createIvy(username, password, useLabsChannel).resolve(caller, options);
    // Any problem fails the whole resolution, listing all kits and every problem message, rather
    // than returning a partial report.
    if (report.hasError()) {
      throw new DependencyException("Crashlytics could not resolve " + Arrays.asList(kits)
          + ": " + report.getAllProblemMessages());
    }
    return report;
  }

  /**
   * Makes one library per resolved module that has a jar or aar archive, with an edge from each
   * library to the libraries it depends on. The root libraries are those of the kits, in the
   * kits' order.
   */
  public static AndroidLibraryGraph getLibraries(ResolveReport report, ModuleRevisionId[] kits) {
    Graph<AndroidLibrary> graph = new Graph<AndroidLibrary>();
    Map<ModuleRevisionId, AndroidLibrary> byRevision = new HashMap<ModuleRevisionId, AndroidLibrary>();
    Map<ModuleId, AndroidLibrary> byModule = new HashMap<ModuleId, AndroidLibrary>();
    for (IvyNode node : report.getDependencies()) {
      if (node.isCompletelyEvicted() || node.hasProblem()) {
        continue;
      }
      // Modules whose artifacts include no downloaded aar or jar get no library and so no place in
      // the graph.
      File archive = getArchive(report.getArtifactsReports(node.getResolvedId()));
      if (archive == null) {
        continue;
      }
      // whole seconds: Ivy gives milliseconds on the first resolve and seconds from its cache
      AndroidLibrary library = new AndroidLibrary(AndroidLibrary.getModuleName(node.getModuleId()),
          archive, node.getResolvedId().getRevision(), node.getPublication() / 1000 * 1000);
      graph.addNode(library);
      // byRevision links callers by exact revision in the second pass; byModule finds the kit
      // roots by group and name, since a kit's requested revision may differ from the resolved
      // one.
      byRevision.put(node.getResolvedId(), library);
      byModule.put(node.getModuleId(), library);
    }

    // The second pass runs once every library exists: each real caller that is itself a library
    // gets an edge to the library it calls, and callers without an archive, the synthetic root
    // included, add no edge.
    for (IvyNode node : report.getDependencies()) {
      AndroidLibrary library = byRevision.get(node.getResolvedId());
      if (library == null) {
        continue;
      }
      for (Caller caller : node.getAllRealCallers()) {
        AndroidLibrary dependent = byRevision.get(caller.getModuleRevisionId());
        if (dependent != null) {
          graph.addEdge(dependent, library);
        }
      }
    }

    // Kits that ended up without a library, evicted or lacking an archive, are left out of the
    // roots rather than failing.
    List<AndroidLibrary> roots = new ArrayList<AndroidLibrary>();
    for (ModuleRevisionId kit : kits) {
      if (byModule.containsKey(kit.getModuleId())) {
        roots.add(byModule.get(kit.getModuleId()));
      }
    }
    return new AndroidLibraryGraph(graph, roots);
  }

  public static Map<ModuleRevisionId, ModuleRevisionId> getOutOfDateModules(
      ModuleRevisionId[] kits) throws DependencyException {
    return getOutOfDateModules(kits, Optional.<String>absent(), Optional.<String>absent(), false);
  }

  public static Map<ModuleRevisionId, ModuleRevisionId> getOutOfDateModules(
      ModuleRevisionId[] kits, Optional<String> username, Optional<String> password)
      throws DependencyException {
    // Passing credentials always turns on the labs channel, even when both are absent.
    return getOutOfDateModules(kits, username, password, true);
  }

  /**
   * @return each kit whose repository holds a newer release, mapped to the latest release
   */
  private static Map<ModuleRevisionId, ModuleRevisionId> getOutOfDateModules(
      ModuleRevisionId[] kits, Optional<String> username, Optional<String> password,
      boolean useLabsChannel) throws DependencyException {
    Ivy ivy = createIvy(username, password, useLabsChannel);
    Map<ModuleRevisionId, ModuleRevisionId> outdated =
        new LinkedHashMap<ModuleRevisionId, ModuleRevisionId>();
    for (ModuleRevisionId kit : kits) {
      // latest.release is Ivy's dynamic revision for the newest released version of the kit's
      // module.
      ResolvedModuleRevision latest =
          ivy.findModule(ModuleRevisionId.newInstance(kit, "latest.release"));
      // One kit missing from every repository in the chain stops the check for all kits.
      if (latest == null) {
        throw new DependencyException("Crashlytics could not find " + kit.getModuleId()
            + " in the kit repository.");
      }
      ModuleRevisionId latestId = latest.getId();
      // Only strictly newer releases are reported; equal revisions, or a kit ahead of the
      // repository, are left out.
      if (JarUtils.VERSION_STRING_COMPARATOR.compare(latestId.getRevision(), kit.getRevision()) > 0) {
        outdated.put(kit, latestId);
      }
    }
    return outdated;
  }

  private static Ivy createIvy(Optional<String> username, Optional<String> password,
      boolean useLabsChannel) throws DependencyException {
    IvySettings settings = new IvySettings();
    ChainResolver chain = new ChainResolver();
    chain.setName("kits");
    if (useLabsChannel) {
      // The system property replaces the labs URL as well as the public one, so when it is set
      // both chain entries share one root.
      String labsUrl = System.getProperty(REPOSITORY_URL_PROPERTY,
          OnboardingConstants.FABRIC_PRIVATE_REPOSITORY_URL);
      if (username.isPresent() && password.isPresent()) {
        try {
          // Credentials go into Ivy's process-wide CredentialsStore for the host alone with a null
          // realm, so they apply to later requests to that host in the same JVM.
          CredentialsStore.INSTANCE.addCredentials(null, new URL(labsUrl).getHost(),
              username.get(), password.get());
        } catch (MalformedURLException e) {
          throw new DependencyException("Invalid kit repository URL: " + labsUrl);
        }
      }
      // Labs is added before public, so the chain consults the private repository first.
      chain.add(createRepository("labs", labsUrl));
    }
    chain.add(createRepository("public", System.getProperty(REPOSITORY_URL_PROPERTY,
        OnboardingConstants.FABRIC_PUBLIC_REPOSITORY_URL)));
    settings.addResolver(chain);
    settings.setDefaultResolver(chain.getName());
    return Ivy.newInstance(settings);
  }

  private static IBiblioResolver createRepository(String name, String url) {
    IBiblioResolver repository = new IBiblioResolver();
    repository.setName(name);
    // Maven 2 layout, reading pom files for dependencies, rooted at the given URL.
    repository.setM2compatible(true);
    repository.setUsepoms(true);
    repository.setRoot(url);
    return repository;
  }

  /** @return the downloaded aar or jar among the module's artifacts, or null if it has none */
  private static File getArchive(ArtifactDownloadReport[] artifacts) {
    for (ArtifactDownloadReport artifact : artifacts) {
      String ext = artifact.getArtifact().getExt();
      // The first downloaded aar or jar wins; artifacts that Ivy did not download to a local file
      // are skipped.
      if (artifact.getLocalFile() != null && ("aar".equals(ext) || "jar".equals(ext))) {
        return artifact.getLocalFile();
      }
    }
    return null;
  }
}
