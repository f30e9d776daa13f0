/*
 * Models one reported issue for an App, usually built from a json-simple object whose numbers
 * arrive as Long and are narrowed to int. Construction also derives a short subtitle, and
 * getVersion pulls a build number out of the build string. The event type comes from a numeric
 * code and may be null.
 */
package com.crashlytics.api;

import org.json.simple.JSONObject;

public class Issue {
    private static final Long CRASH_EVENT = 1L;
    private static final Long NONFATAL_EVENT = 2L;

    public enum EventType {
        CRASH("CRASHES"), NONFATAL("NON-FATALS");
        /**
         * Display label such as "NON-FATALS", separate from the constant's own name.
         */
        public final String name;

        private static EventType parseEventType(Long eventType){
            EventType returnEventType = null;
            // The code is compared against the CRASH_EVENT and NONFATAL_EVENT constants by
            // reference with ==. Any code that does not match, including null, returns null, so
            // getEventType may return null.
            if(CRASH_EVENT == eventType){
                returnEventType = CRASH;
            } else if(NONFATAL_EVENT == eventType){
                returnEventType = NONFATAL;
            }
            return returnEventType;
        }

        EventType(String name) {
            this.name = name;
        }
    }

    public static String JSON_ISSUE_DISPLAY_ID = "display_id";
    public static String JSON_ISSUE_IMPACT_LEVEL = "impact_level";
    public static String JSON_ISSUE_TITLE = "title";
    public static String JSON_ISSUE_SUBTITLE = "subtitle";
    public static String JSON_ISSUE_CRASH_COUNT = "crashes_count";
    public static String JSON_ISSUE_IMPACTED_DEVICES_COUNT = "impacted_devices_count";
    public static String JSON_ISSUE_BUILD = "build";
    public static String JSON_ISSUE_URL = "url";
    public static String JSON_EVENT_TYPE = "event_type";

    private final App _application;
    private int _impactLevel;
    private final String _title;
    private String _subtitle;
    private int _count;
    private int _impactedDeviceCount;
    private final int _displayId;
    private final String _build;
    private final String _url;
    private String _shortSubTitle;
    private EventType _eventType;

    public Issue(App application, int impactLevel, String title, String subtitle, int count,
            int impactedDeviceCount, int displayId, String buildVersion, String url, EventType eventType) {
        _application = application;
        _impactLevel = impactLevel;
        _title = title;
        _subtitle = subtitle;
        _count = count;
        _impactedDeviceCount = impactedDeviceCount;
        _displayId = displayId;
        _build = buildVersion;
        _url = url;
        _eventType = eventType;
        // Keeps the last two dot-separated segments. For "com.example.Foo.bar", the last dot is at
        // 15, the last dot within "com.example.Foo" is at 11, and the result starts at 12, giving
        // "Foo.bar". With one dot or none, the whole string is kept. The subtitle must be
        // non-null, and setSubtitle does not recompute this value.
        _shortSubTitle = _subtitle
                .substring(subtitle.substring(0, Math.max(0, subtitle.lastIndexOf('.'))).lastIndexOf('.') + 1);
    }

    @SuppressWarnings("unchecked")
    public Issue(JSONObject obj, App application) {
        // Each numeric key must be present, because a null Long is dereferenced by intValue().
        this(application, ((Long) obj.get(JSON_ISSUE_IMPACT_LEVEL)).intValue(),
                (String) obj.get(JSON_ISSUE_TITLE), (String) obj.get(JSON_ISSUE_SUBTITLE),
                ((Long) obj.get(JSON_ISSUE_CRASH_COUNT)).intValue(),
                ((Long) obj.get(JSON_ISSUE_IMPACTED_DEVICES_COUNT)).intValue(),
                ((Long) obj.get(JSON_ISSUE_DISPLAY_ID)).intValue(),
                (String) obj.get(JSON_ISSUE_BUILD), (String) obj.get(JSON_ISSUE_URL), EventType.parseEventType((Long) obj.get(JSON_EVENT_TYPE)));
    }

    public App getApplication() {
        return _application;
    }

    public int getImpactLevel() {
        return _impactLevel;
    }

    public void setImpactLevel(int impactLevel) {
        _impactLevel = impactLevel;
    }

    public String getTitle() {
        return _title;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public String getShortSubtitle() {
        return _shortSubTitle;
    }

    public void setSubtitle(String subtitle) {
        _subtitle = subtitle;
    }

    public int getCount() {
        return _count;
    }

    public void setCount(int count) {
        _count = count;
    }

    public int getImpactedDeviceCount() {
        return _impactedDeviceCount;
    }

    public void setImpactedDeviceCount(int impactedDeviceCount) {
        _impactedDeviceCount = impactedDeviceCount;
    }

    public int getDisplayId() {
        return _displayId;
    }

    public String getBuild() {
        return _build;
    }

    /**
     * Returns the number inside the last parentheses, so "1.2.3 (45)" gives 45. A build with no
     * '(' gives 0. Text in the parentheses that is not a number throws NumberFormatException.
     */
    public int getVersion() {
        String version = "0";
        if (_build.lastIndexOf('(') > -1) {
            version = _build.substring(_build.lastIndexOf('(') + 1,
                    _build.lastIndexOf(')'));
        }
        return Integer.parseInt(version);
    }

    public String getUrl() {
        return _url;
    }

    public EventType getEventType() {
        return _eventType;
    }
}
