/*
 * Turns the kit dependencies listed in a Properties object into Ivy module revision ids, then asks
 * AndroidLibraryGraphFactory either to resolve them into a report and an Android library graph, or
 * to find which of them are out of date. Both entry points read the same kit list first. They then
 * choose a credentialed lookup or the default one from the useLabsChannel flag. On the
 * credentialed path the labsUsername and labsPassword properties are wrapped in Optionals, so an
 * unset key becomes absent instead of failing here. Checked failures are rethrown as
 * PluginException with a message naming the stage, so callers handle a single exception type.
 */
package com.crashlytics.tools.android;

import com.crashlytics.tools.android.exception.PluginException;
import com.crashlytics.tools.android.project.KitPropertiesParser;
import com.crashlytics.tools.android.project.library.AndroidLibraryGraph;
import com.crashlytics.tools.android.project.library.AndroidLibraryGraphFactory;
import com.google.common.base.Optional;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ResolveReport;

public class DependencyResolver {

    /**
     * Holder returned by resolve, bundling the requested kit ids, the raw Ivy report and the
     * library graph derived from that report, so callers get all three from one resolution pass.
     */
    public static class Resolution {
        public final AndroidLibraryGraph libraries;
        public final ResolveReport resolution;
        public final ModuleRevisionId[] kits;

        public Resolution(final ModuleRevisionId[] kits, final ResolveReport resolution, final AndroidLibraryGraph libraries) {
            this.kits = kits;
            this.resolution = resolution;
            this.libraries = libraries;
        }
    }

    /**
     * The steps must run in this order: read kits, produce the report, then build the graph from
     * that report and the same kit array, because getLibraries consumes the report.
     */
    public static Resolution resolve(final Properties properties, final boolean useLabsChannel) {

        final List<ModuleRevisionId> kits = KitPropertiesParser.readDependencies(properties);
        // This one array is passed to both factory calls and stored in the result, so
        // Resolution.kits matches exactly what was resolved.
        final ModuleRevisionId[] kitsArray = kits.toArray(new ModuleRevisionId[kits.size()]);

        try {
            DeveloperTools.logD("Resolving kits");

            final ResolveReport report;
            if (useLabsChannel) {
                // Only this path passes credentials and the trailing true flag; the default
                // overload below takes the kit array alone.
                report = AndroidLibraryGraphFactory.getDefaultResolution(
                        kitsArray,
                        Optional.fromNullable(properties.getProperty("labsUsername")),
                        Optional.fromNullable(properties.getProperty("labsPassword")),
                        true);
            } else {
                report = AndroidLibraryGraphFactory.getDefaultResolution(kitsArray);
            }

            DeveloperTools.logD("Creating libraries");
            final AndroidLibraryGraph libraries = AndroidLibraryGraphFactory.getLibraries(report, kitsArray);
            // Relies on the graph's toString for the logged dependency list.
            DeveloperTools.logD("Crashlytics was able to extract dependencies:" + libraries);

            return new Resolution(kitsArray, report, libraries);
        } catch (AndroidLibraryGraphFactory.DependencyException e) {
            // Each catch wraps the cause, keeping the original stack trace for the stage named in
            // the message.
            throw new PluginException("Crashlytics encountered a problem generating the resolving the dependency graph.", e);
        } catch (ParseException e) {
            throw new PluginException("Crashlytics encountered an Ivy problem parsing the resolved artifacts.", e);
        } catch (IOException e) {
            throw new PluginException("Crashlytics encountered an Ivy problem reading the resolved artifacts.", e);
        }
    }

    /**
     * Repeats resolve's kit reading and channel choice, but performs no graph building and returns
     * only the map's values, dropping its keys.
     */
    public static Collection<ModuleRevisionId> getOutdated(final Properties properties, final boolean useLabsChannel) {

        final List<ModuleRevisionId> kits = KitPropertiesParser.readDependencies(properties);
        final ModuleRevisionId[] kitsArray = kits.toArray(new ModuleRevisionId[kits.size()]);
        try {
            DeveloperTools.logD("Checking for outdated kits");
            // The null is always overwritten by one of the two branches before use.
            Map<ModuleRevisionId, ModuleRevisionId> outdated = null;
            if (useLabsChannel) {
                outdated = AndroidLibraryGraphFactory.getOutOfDateModules(kitsArray,
                        Optional.fromNullable(properties.getProperty("labsUsername")),
                        Optional.fromNullable(properties.getProperty("labsPassword"))
                    );
            } else {
                outdated = AndroidLibraryGraphFactory.getOutOfDateModules(kitsArray);
            }

            // Map.values returns a view backed by the map, not a separate copy.
            return outdated.values();
        } catch (AndroidLibraryGraphFactory.DependencyException e) {
            // Only DependencyException is declared on this path, so it is the only checked failure
            // wrapped here.
            throw new PluginException("Crashlytics encountered a problem retrieving latest versions.", e);
        }
    }
}
