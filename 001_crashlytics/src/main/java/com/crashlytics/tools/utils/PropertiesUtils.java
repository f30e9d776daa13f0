package com.crashlytics.tools.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.io.IOUtils;

/**
 * Helpers for reading, writing and merging properties files.
 */
public class PropertiesUtils {

	public static final String OPT_HELP = "help";
	public static final String OPT_PROPERTIES_PATH = "properties";

	/**
	 * Decodes as UTF-8, not the ISO-8859-1 that Properties.load(InputStream) assumes. Close
	 * failures are swallowed, but read failures still propagate.
	 */
	public static Properties read(File propertiesFile) throws IOException {
		InputStreamReader in = null;
		try {
			in = new InputStreamReader(new FileInputStream(propertiesFile), "UTF-8");
			return read(in);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	public static Properties read(Reader reader) throws IOException {
		Properties props = new Properties();
		props.load(reader);
		return props;
	}

	/**
	 * Writes UTF-8 to match read(File). The file is rewritten from the map, so its earlier
	 * comments and key order are not kept.
	 */
	public static void write(File propertiesFile, Properties props, String comment) throws IOException {
		Writer out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(propertiesFile), "UTF-8");
			props.store(out, comment);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	public static void write(Writer writer, Properties props, String comments) throws IOException {
		props.store(writer, comments);
	}

	/**
	 * Adds or updates the given properties in the file. If the file can't be read it is recreated empty.
	 * The file is only written when at least one value changed.
	 */
	public static void injectPropertyInFile(File propertiesFile, Properties propertiesToUpdate, String header)
			throws IOException {
		Properties props = null;
		try {
			props = PropertiesUtils.read(propertiesFile);
		} catch (IOException io) {
			// DO NOTHING
		}
		// Reached when the file is missing or unreadable: existing content is discarded and an
		// empty file is created before merging.
		if (props == null) {
			propertiesFile.delete();
			propertiesFile.createNewFile();
			props = new Properties();
		}
		boolean changedAny = false;
		for (Map.Entry<Object, Object> e : propertiesToUpdate.entrySet()) {
			// Only new keys or changed values count, so an update that matches the file leaves the
			// file untouched.
			if (props.containsKey(e.getKey()) && e.getValue().equals(props.get(e.getKey()))) {
				continue;
			}
			props.put(e.getKey(), e.getValue());
			changedAny = true;
		}
		if (changedAny) {
			write(propertiesFile, props, header);
		}
	}

	/**
	 * Returns null when help is requested. On any failure the help text is printed and the
	 * exception rethrown.
	 */
	public static Properties processArgs(String mainClassName, String[] args, Options options) throws Exception {
		Properties properties = null;
		try {
			CommandLineParser parser = new GnuParser();
			CommandLine line = parser.parse(options, args);
			if (line.hasOption(OPT_HELP)) {
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp(mainClassName, options);
			} else {
				properties = getProperties(line);
			}
		} catch (Exception e) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(mainClassName, options);
			throw e;
		}
		return properties;
	}

	private static Properties getProperties(CommandLine line) throws Exception {
		// Pull in properties file (if there is one and if it exists)
		Properties propertiesFromDisk = new Properties();
		File propertiesFile = null;
		if (line.hasOption(OPT_PROPERTIES_PATH)) {
			propertiesFile = new File(line.getOptionValue(OPT_PROPERTIES_PATH));
			try {
				propertiesFromDisk = read(propertiesFile);
			} catch (IOException io) {
				propertiesFromDisk = new Properties();
			}
		}

		Properties optionsProperties = new Properties();

		// Keyed by short option name; flags without a value become "true". The properties path
		// option itself is included.
		for (Option opt : line.getOptions()) {
			if (opt.getValue() != null) {
				optionsProperties.put(opt.getOpt(), opt.getValue());
			} else {
				optionsProperties.put(opt.getOpt(), "true");
			}
		}

		// Command-line values override disk values for the same key; an unreadable file counts as
		// empty.
		propertiesFromDisk.putAll(optionsProperties);

		return propertiesFromDisk;
	}

	public static String toString(Properties properties, Set<String> keysToSkip) {
		StringBuilder argsStr = new StringBuilder();
		// Each entry becomes "\n-key value", e.g. {a=1} gives "\n-a 1". Entry order follows the
		// Properties table and is not fixed.
		for (Map.Entry<Object, Object> argEntry : properties.entrySet()) {
			if (!keysToSkip.contains(argEntry.getKey())) {
				argsStr.append("\n-" + argEntry.getKey() + " " + argEntry.getValue());
			}
		}
		return argsStr.toString();
	}

	public static String toString(Properties properties) {
		return toString(properties, Collections.<String>emptySet());
	}

	/**
	 * Merges the edited properties over the original ones, leaving out any deleted keys.
	 *
	 * @param originalProps The properties file from disk, before it was edited.
	 * @param editedProps   The properties file after it was edited by the user, externally.
	 * @param deletedKeys   If non-empty, these keys will be removed from the final merged result.
	 * @return The final merged result of the edits with the original.
	 */
	public static Properties resolveEdits(
			Properties originalProps, Properties editedProps, Set<String> deletedKeys
	) {
		// Edited values win over originals, and deleted keys are dropped from both. Only String
		// keys with String values survive stringPropertyNames.
		Properties merged = new Properties();
		for (String key : originalProps.stringPropertyNames()) {
			if (!deletedKeys.contains(key) && !editedProps.containsKey(key)) {
				merged.setProperty(key, originalProps.getProperty(key));
			}
		}
		for (String key : editedProps.stringPropertyNames()) {
			if (!deletedKeys.contains(key)) {
				merged.setProperty(key, editedProps.getProperty(key));
			}
		}
		return merged;
	}
}
