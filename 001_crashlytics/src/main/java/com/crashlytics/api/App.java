/*
 * Builds an app record either from a json-simple object or from explicit values, and answers
 * identifier-matching queries. The JSON constructor reads each key and passes the values to the
 * full constructor. On the way, the status string becomes an enum (UNKNOWN when it cannot be
 * read), the sdk_kits array becomes a list of identifiers and the base identifier becomes an
 * Optional. getMatchingApps puts apps whose bundle id matches ahead of apps that match only by
 * base identifier. Equality compares organization and bundle id, while the hash uses only the
 * bundle id.
 */
package com.crashlytics.api;

import com.crashlytics.tools.android.DeveloperTools;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class App
{

	private static final Object JSON_ID = "id";

	private static final String JSON_NAME = "name";

	private static final String JSON_BUNDLE_ID = "bundle_identifier";

	private static final String JSON_PLATFORM = "platform";

	private static final String JSON_STATUS = "status";
	
	private static final String JSON_ICON64_URL = "icon_url";

	private static final String JSON_SDK_KITS = "sdk_kits";
	
    private static final Object JSON_BASE_PACKAGE_NAME = "base_identifier";
	private final String _id;
	private final String _bundleId;
	private final String _platform;
	private final Optional<String> _basePackageName;
	private final String _icon64Url;
	private final List<String> _kitBackendIdentifiers;

	public enum Status
	{
		ARCHIVED,
		BUILD_CONFIGURED,
		SETTINGS_CONFIGURED,
		ACTIVATED,
		BUILT,
		CONFIGURED,
		NEW,
		DELETED,
		UNKNOWN
	}

	/**
	 * Matching ignores case, and identifier must be non-null because it is the receiver of
	 * equalsIgnoreCase. Bundle matches are pushed to the front and base-only matches are appended.
	 * For apps A (bundle x), B (base x) and C (bundle x) in that order, the result is [C, A, B].
	 * An app that matches both ways is added once, as a bundle match.
	 */
	public static List<App> getMatchingApps(String identifier, Iterable<App> apps) {
	    final LinkedList<App> fullMatches = new LinkedList<App>();
	    for (final App app : apps) {
	        if (app.bundleIdentifierEquals(identifier)) {
	            fullMatches.addFirst(app);
	        }
	        else if (app.baseIdentifierEquals(identifier)) {
	            fullMatches.addLast(app);
	        }
	    }
	    return fullMatches;
	}

	@SuppressWarnings("unchecked")
	public App(JSONObject obj, Organization org) {
		// A missing bundle_identifier reaches the main constructor as null and is rejected there.
		// A missing status becomes UNKNOWN, and a missing sdk_kits array becomes an empty list.
		this(
			(String)obj.get(JSON_ID),
			(String)obj.get(JSON_NAME),
			(String)obj.get(JSON_BUNDLE_ID),
			(String)obj.get(JSON_PLATFORM),
			(String)obj.get(JSON_ICON64_URL),
			org,
			statusFromString((String)obj.get(JSON_STATUS)),
			kitBackendIdentifiersFromJson((JSONArray)obj.get(JSON_SDK_KITS)),
			Optional.fromNullable((String)obj.get(JSON_BASE_PACKAGE_NAME))
		);
	}

	public App(String id, String name, String bundleId, String platform, String icon64URL, Organization org, Status status, List<String> kitBackendIdentifiers, Optional<String> basePackageName)
	{
		// The bundle id is the only argument that is checked; hashCode, equals and matching all
		// dereference it.
		if (bundleId == null || bundleId.isEmpty())
		{
			throw new IllegalArgumentException("Invalid bundleId: " + bundleId);
		}
		_id = id;
		_name = name;
		_bundleId = bundleId;
		_platform = platform;
		_basePackageName = basePackageName;
		_icon64Url = icon64URL;
		_org = org;
		_status = status;
		_kitBackendIdentifiers = kitBackendIdentifiers;

	}

	/**
	 * Each array element must be an object with an "identifier" key. A null array gives an empty,
	 * mutable list.
	 */
	private static List<String> kitBackendIdentifiersFromJson(JSONArray jsonArray) {
		final List<String> kits = Lists.newArrayList();
		if (jsonArray != null) {
			@SuppressWarnings({"unchecked", "rawtypes"})
			final Iterator<JSONObject> it = jsonArray.iterator();
			while (it.hasNext()) {
				final JSONObject jsonObject = it.next();
				kits.add((String)jsonObject.get("identifier"));
			}
		}
		return kits;
	}

	/**
	 * Catching Exception covers both a null string (NullPointerException from toUpperCase) and a
	 * name with no matching constant (IllegalArgumentException from valueOf). Either way the
	 * status becomes UNKNOWN. Locale.US keeps the case mapping fixed, so "built" becomes BUILT
	 * even under a locale with different rules for the letter i.
	 */
	private static Status statusFromString(String statusStr) {
		try {
			return Status.valueOf(statusStr.toUpperCase(Locale.US));
		} catch(Exception e) {
			DeveloperTools.logE("Unknown status string: " + statusStr, e);
			return Status.UNKNOWN;
		}
	}

	public String getId()
	{
		return _id;
	}

	public String getName()
	{
		return _name;
	}

	public List<String> getKitBackendIdentifiers()
	{
		return _kitBackendIdentifiers;
	}

	public String getBundleIdForDisplay()
	{
		return _bundleId;
	}

	public boolean identifierEquals(String identifier)
	{
		return baseIdentifierEquals(identifier) || bundleIdentifierEquals(identifier);
	}

	public boolean baseIdentifierEquals(String identifier)
	{
		// An absent base identifier never matches.
		return _basePackageName.isPresent() && identifier.equalsIgnoreCase(_basePackageName.get());
	}

	public boolean bundleIdentifierEquals(String identifier)
	{
		return identifier.equalsIgnoreCase(_bundleId);
	}


	public String getPlatform()
	{
		return _platform;
	}

	public String getIcon64URL()
	{
		return _icon64Url;
	}

	public Organization getOrganization()
	{
		return _org;
	}

	public Status getStatus()
	{
		return _status;
	}

	@Override
	public int hashCode()
	{
		// Hashing only the bundle id stays consistent with equals, because apps that are equal
		// always share a bundle id.
		return _bundleId.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null || obj.getClass() != getClass())
		{
			return false;
		}
		App app = (App) obj;
		// _org must be non-null here, since it is dereferenced.
		return _org.equals(app._org) && _bundleId.equals(app._bundleId);
	}

	@Override
	public String toString()
	{
		// When there is no base identifier, the text shows "null" in the parentheses.
		return _bundleId + ":" + _name + " (" + _basePackageName.orNull() + ")";
	}

	public Optional<URL> getIconUrl() {
		try {
			// A value starting with "http" (which also covers "https") is used as is. Any other
			// value is appended to the web API base URL, so "/icons/a.png" becomes that base plus
			// the path. Only MalformedURLException is caught, so an absent result means the URL
			// was malformed.
			return Optional.of(_icon64Url.startsWith("http") ? new URL(_icon64Url)
					: new URL(DeveloperTools.getWebApi().getBaseApiUrl() + _icon64Url));
		} catch (MalformedURLException e) {
			DeveloperTools.logE("Crashlytics attempted to get the icon URL, and it was malformed.", e);
			return Optional.absent();
		}
	}

    /**
     * These fields are declared here but are final and set in the constructor like the others.
     */
    private final String _name;

    private final Organization _org;

    private final Status _status;

}
