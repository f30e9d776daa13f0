/*
 * Converts between Gson JSON numbers and java.util.Date by scaling whole epoch seconds to and from
 * the milliseconds that Date keeps.
 */
package com.crashlytics.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Reads and writes dates as whole seconds since the epoch.
 */
public class EpochDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

  @Override
  public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    try {
      return new Date(json.getAsLong() * 1000L);
    } catch (RuntimeException e) {
      // A non-numeric or non-primitive element fails inside getAsLong; wrapping it as
      // JsonParseException lets Gson report it as a parse failure.
      throw new JsonParseException("Not an epoch time: " + json, e);
    }
  }

  @Override
  public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
    // Integer division drops the milliseconds, e.g. 1500 ms is written as 1.
    return new JsonPrimitive(src.getTime() / 1000L);
  }
}
