/*
 * Splits a multipart/form-data body on the boundary named in the Content-Type value: each part's
 * headers end at its first blank line, parts whose Content-Disposition has a filename go to files,
 * the rest become UTF-8 text fields, and a later field with the same name replaces an earlier one.
 */
package com.crashlytics.stub.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a multipart/form-data body (RFC 7578) into its text fields and file parts.
 */
class Multipart {

  static class Part {
    String name;
    String fileName;
    String contentType;
    byte[] content;
  }

  final Map<String, String> fields = new HashMap<String, String>();
  final List<Part> files = new ArrayList<Part>();

  private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
  private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
  private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

  Part file(String name) {
    for (Part part : files) {
      if (part.name.equals(name)) {
        return part;
      }
    }
    return null;
  }

  static Multipart parse(String contentType, byte[] body) throws ApiServer.HttpError {
    Matcher boundaryMatcher = BOUNDARY.matcher(contentType == null ? "" : contentType);
    if (contentType == null || !contentType.startsWith("multipart/form-data")
        || !boundaryMatcher.find()) {
      throw new ApiServer.HttpError(400, "A multipart/form-data body is required");
    }
    byte[] delimiter = ("--" + boundaryMatcher.group(1)).getBytes(StandardCharsets.ISO_8859_1);
    Multipart result = new Multipart();
    int start = indexOf(body, delimiter, 0);
    while (start >= 0) {
      int partStart = start + delimiter.length;
      if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
        break;
      }
      partStart += 2; // CRLF after the delimiter
      int next = indexOf(body, delimiter, partStart);
      if (next < 0) {
        throw new ApiServer.HttpError(400, "The multipart body is cut short");
      }
      byte[] crlfcrlf = {'\r', '\n', '\r', '\n'};
      int headersEnd = indexOf(body, crlfcrlf, partStart);
      if (headersEnd < 0 || headersEnd > next) {
        throw new ApiServer.HttpError(400, "A multipart part has no headers");
      }
      String headers = new String(body, partStart, headersEnd - partStart,
          StandardCharsets.UTF_8);
      // The content ends before the CRLF that precedes the next delimiter.
      byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
      Part part = new Part();
      for (String header : headers.split("\r\n")) {
        String lower = header.toLowerCase();
        if (lower.startsWith("content-disposition:")) {
          Matcher name = NAME.matcher(header);
          part.name = name.find() ? name.group(1) : "";
          Matcher fileName = FILE_NAME.matcher(header);
          part.fileName = fileName.find() ? fileName.group(1) : null;
        } else if (lower.startsWith("content-type:")) {
          part.contentType = header.substring("content-type:".length()).trim();
        }
      }
      part.content = content;
      if (part.fileName != null) {
        result.files.add(part);
      } else {
        result.fields.put(part.name, new String(content, StandardCharsets.UTF_8));
      }
      start = next;
    }
    return result;
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = from; i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }
}
