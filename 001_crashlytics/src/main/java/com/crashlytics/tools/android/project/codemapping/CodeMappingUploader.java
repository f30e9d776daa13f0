package com.crashlytics.tools.android.project.codemapping;

import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DeveloperTools;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads code mapping files (ProGuard mappings, native symbol files) to the code mapping host of
 * the web API, where they are kept per organization (API key) and type.
 */
public class CodeMappingUploader {

  public static final String CODE_MAPPINGS_PATH = "/api/v1/code_mappings";

  public static final String TYPE_PROGUARD = "proguard";
  public static final String TYPE_CSYM = "csym";

  static final String FILE_KEY = "code_mapping[file]";
  static final String API_KEY_PARAM = "api_key";
  static final String TYPE_PARAM = "type";

  private final WebApi _api;

  public CodeMappingUploader(WebApi api) {
    _api = api;
  }

  /**
   * Uploads one file.
   *
   * @param file The file to send
   * @param apiKey The organization's API key
   * @param type The kind of mapping, e.g. {@link #TYPE_PROGUARD} or {@link #TYPE_CSYM}
   * @param mimeType {@link WebApi#MIME_TYPE_ZIP} or {@link WebApi#MIME_TYPE_GZIP}
   * @param properties More form fields stored with the file (e.g. build_id, uuid, arch); may be
   *     null
   * @return true if the host accepted the file
   * @throws IOException if the host could not be reached
   */
  public boolean uploadCodeMapping(File file, String apiKey, String type, String mimeType,
      Map<String, String> properties) throws IOException {
    Map<String, String> params = new HashMap<String, String>();
    if (properties != null) {
      // Extra properties go in first, so api_key and type below always override entries of the
      // same name.
      params.putAll(properties);
    }
    params.put(API_KEY_PARAM, apiKey);
    params.put(TYPE_PARAM, type);
    // The fixed path is appended to the host URL as given, with no separator handling.
    URL url = new URL(_api.getCodeMappingApiUrl() + CODE_MAPPINGS_PATH);
    DeveloperTools.logD("Uploading " + type + " code mapping " + file + " to " + url);
    // The file is sent under FILE_KEY, with params as the other form fields.
    return _api.sendFile(url, file, mimeType, FILE_KEY, params, null);
  }
}
