/*
 * Produces CodeChange instructions that add a phone-number auth button to a sample activity's Java
 * source and layout XML. Insertion points come from a small fluent chain,
 * in(contents).after(anchor).insert(text). Its Offset finds the anchor and yields an Insertion
 * just past it; when the anchor is absent, it logs a warning and yields offset zero. Private
 * builders assemble the import lines, the button setup code and the XML element.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class TwitterDigitsCodeBlockFactory {

  public static final String TWITTER_CORE_INITIALIZATION =
      "new TwitterCore(authConfig)";

  public static CodeChange getManualCodeDirections(String javaContents) {
    // Both insertions are located against the same unmodified javaContents, listed in the order
    // imports, then button code.
    return new CodeChange("View Class", new StubCode(javaContents), Arrays.asList(
        new CodeChange.BlockChange[]{
        in(javaContents).after("import android.app.Activity;").insert(
            getImports(getImportStrings())),
        in(javaContents).after("setContentView(R.layout.activity_sample);").insert(
            getButtonCode("        "))
        }
    ));
  }


  public static CodeChange getManualLayoutDirections(String viewFileContents) {
    return new CodeChange("View XML", new StubCode(viewFileContents),
        Collections.singletonList(
            in(viewFileContents).after("tools:context=\".SampleActivity\">\n").insert(
                getViewXml("\n        ")
            )));
  }

  private static String getViewXml(String tab) {
    // With the "\n        " separator, each attribute starts a new line indented eight spaces,
    // while the first element line carries its own four-space indent.
    Joiner joiner = Joiner.on(tab);
    return joiner.join("    <com.digits.sdk.android.DigitsAuthButton",
        "android:id=\"@+id/auth_button\"",
        "android:layout_width=\"wrap_content\"",
        "android:layout_height=\"wrap_content\" />\n");

  }

  private static Collection<String> getImportStrings() {
    return Arrays.asList(
        "com.digits.sdk.android.AuthCallback",
        "com.digits.sdk.android.DigitsAuthButton",
        "com.digits.sdk.android.DigitsException",
        "com.digits.sdk.android.DigitsSession"
    );
  }

  private static String getImports(Collection<String> importStrings) {
    StringBuilder result = new StringBuilder();
    for (String importString : importStrings) {
      result.append("import ");
      result.append(importString);
      result.append(";\n");
    }
    return result.toString();
  }

  /**
   * tab is the whole indent unit, eight spaces at the only call site. Level one is therefore eight
   * spaces, the callback methods at level two sit at sixteen, and their bodies at level three sit
   * at twenty-four.
   */
  private static String getButtonCode(final String tab) {
    StringBuilder result = new StringBuilder();
    return result.append(Strings.repeat(tab, 1))
        .append("DigitsAuthButton digitsButton = "
            + "(DigitsAuthButton) findViewById(R.id.auth_button);\n")
        .append(Strings.repeat(tab, 1))
        .append("digitsButton.setCallback(new AuthCallback() {\n")
        .append(Strings.repeat(tab, 2))
        .append("@Override\n")
        .append(Strings.repeat(tab, 2))
        .append("public void success(DigitsSession session, String phoneNumber) {\n")
        .append(Strings.repeat(tab, 3))
        .append("// Do something with the session and phone number\n")
        .append(Strings.repeat(tab, 2))
        .append("}\n")
        .append("\n")
        .append(Strings.repeat(tab, 2))
        .append("@Override\n")
        .append(Strings.repeat(tab, 2))
        .append("public void failure(DigitsException exception) {\n")
        .append(Strings.repeat(tab, 3))
        .append("// Do something on failure\n")
        .append(Strings.repeat(tab, 2))
        .append("}\n")
        .append(Strings.repeat(tab, 1))
        .append("});\n").toString();
  }

  /**
   * Holds the text to search. after only carries that text and the anchor into an Offset, and
   * nothing is searched until insert is called.
   */
  private static class Content {
    public String content;

    public Content(String content) {
      this.content = content;
    }

    public Offset after(String elements) {
      return new Offset(content, elements);
    }

    public static class Offset {
      public String content;
      public String element;

      public Offset(String content, String element) {
        this.content = content;
        this.element = element;
      }

      /**
       * Returns -1 when the element is absent, otherwise the index just after the match plus one.
       * For example, an element at index 5 with length 10 gives 16.
       */
      private static int offsetOf(String element, String contents) {
        int offset = contents.indexOf(element);
        if (offset == -1) {
          return -1;
        } else {
          return offset + element.length() + 1;
        }
      }

      /**
       * A missing anchor does not fail. The snippet still gets an Insertion, placed at the start
       * of the content.
       */
      public CodeChange.Insertion insert(String insertable) {
        int offset = offsetOf(element, content);
        CodeChange.Insertion insertion;
        if (offset == -1) {
          DeveloperTools.logW("Couldn't find " + element, new IOException(
              "Crashlytics failed to find item"));
          insertion = new CodeChange.Insertion(0, insertable);
        } else {
          insertion = new CodeChange.Insertion(offset, insertable);
        }
        return insertion;
      }
    }
  }

  private static Content in(String contents) {
    return new Content(contents);
  }
}
