package com.crashlytics.tools.android.l10n;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.ResourceProvider;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Loads localized strings from a resource bundle into static fields.
 */
public class LocalizedStringLoader {

  private final Charset _charset;
  private final ResourceProvider _resourceProvider;

  /**
   * A field qualifies only if it is public and static and not final: masking with
   * PUBLIC|STATIC|FINAL must leave exactly PUBLIC|STATIC.
   */
  private static final int MOD_EXPECTED = Modifier.STATIC | Modifier.PUBLIC;
  private static final int MOD_MASK = MOD_EXPECTED | Modifier.FINAL;

  public LocalizedStringLoader(Charset charset, ResourceProvider provider) {
    _charset = charset;
    _resourceProvider = provider;
  }

  private static String getFieldNames(List<Field> fields) {
    return Joiner.on(", ").join(Collections2.transform(fields, new NameTransformFunction()));
  }

  /**
   * Loads values from the .properties file provided by {@code bundlePath} to the
   * fields declared in the provided {@code clazz}.
   *
   * @param clazz The Resource class whose declared fields, and only declared
   *              fields, are to be assigned values matching keys of {@code bundlePath}.
   * @param bundlePath The resource bundle to use as the source of localized values.
   * @return {@code this}
   * @throws IllegalAccessException
   */
  public LocalizedStringLoader load(Class clazz, String bundlePath)
                                                        throws IllegalAccessException {
    // getBundle throws MissingResourceException when no bundle is found for any candidate locale.
    ResourceBundle bundle = ResourceBundle.getBundle(bundlePath,
                            new CustomCharsetControl(_resourceProvider, _charset));
    // Field names are used as bundle keys as they stand.
    Map<String, Field> fields = getFields(clazz);
    // Only the names of fields that qualify are looked up; skipped fields are not. A key
    // missing from the bundle throws MissingResourceException before validation runs.
    assignFields(fields, bundle);
    // Runs after assignment, so a field whose set failed and was only logged is reported here.
    validateResourceClass(clazz, fields);

    return this;
  }

  private void assignFields(Map<String, Field> fields, ResourceBundle bundle) {
    for (String fieldName : fields.keySet()) {
      Field field = fields.get(fieldName);
      assignField(field, isValidField(field) ? bundle.getString(fieldName) : null);
    }
  }

  static void validateResourceClass(Class clazz, Map<String, Field> fields)
                                                              throws IllegalAccessException {
    // ensure all fields are assigned, and complain loudly if not
    List<Field> unassigned = new ArrayList<Field>();
    for (Field field : fields.values()) {
      if (isValidField(field)
        && field.get(null) == null) {
        unassigned.add(field);
      }
    }

    if (unassigned.size() > 0) {
      throw new IllegalStateException("These fields in Resource class ["
                                        + clazz.getName() + "] are unassigned ["
                                        + getFieldNames(unassigned) + "]");
    }
  }

  /**
   * Maps the names of the fields declared in {@code clazz} to the fields.
   */
  static Map<String, Field> getFields(Class clazz) {
    // map localized keys to fields, on the assumption that they are the same
    Field[] fieldArray = clazz.getDeclaredFields();
    int len = fieldArray.length;
    // Capacity is twice the field count, so the map stays under the default load factor and is
    // never rehashed.
    Map<String, Field> fields = new HashMap<String, Field>(len * 2);
    for (Field field : fieldArray) {
      fields.put(field.getName(), field);
    }
    return fields;
  }

  static void assignField(Field field, String value) {
    if (isValidField(field)) {
      try {
        // Static field, so the instance argument is null. Failures are logged rather than thrown;
        // validateResourceClass catches fields that stay null.
        field.set(null, value);
      } catch (Exception e) {
        DeveloperTools.logE("Crashlytics is unable to assign text resource ["
                            + field + "]", e);
      }
    } else {
      DeveloperTools.logD("Crashlytics skipping field [" + field + "]");
    }
  }

  // Valid fields must be Strings, public and static, and must not be final
  static boolean isValidField(Field field) {
    return field != null
        && field.getType().equals(String.class)
        && (field.getModifiers() & MOD_MASK) == MOD_EXPECTED ;
  }

  private static class NameTransformFunction implements Function<Field, String> {
    @Override
    public String apply(Field input) {
      return input.getName();
    }
  }
}
