/*
 * Produces text snippets and CodeChange instructions that add a login button to a sample activity
 * and its layout. Small getters return import names, a field declaration, key and secret constant
 * declarations, the button callback setup and an onActivityResult override.
 * getManualCodeDirections places four of these snippets into the Java source, and
 * getManualLayoutDirections places the button XML into the layout. The private injectAfter finds
 * each position; when its anchor text is missing, it logs a warning and falls back to offset zero.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * This class generates the code and layout snippets
 * necessary to add a Twitter login button
 *
 */
public class TwitterAuthCodeBlockFactory {

  public static final String DEFAULT_KEY = "TWITTER_KEY";
  public static final String DEFAULT_SECRET = "TWITTER_SECRET";

  /**
   * The snippet refers to TWITTER_KEY and TWITTER_SECRET, the names declared by the text from
   * getTwitterKeyConstant and getTwitterSecretConstant.
   */
  public static final String AUTH_CONFIG_INITIALIZATION = "TwitterAuthConfig authConfig = "
      + "new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);";

  /**
   * Returns a new mutable list of fully qualified names without the import keyword or the
   * semicolon; createImports adds both.
   */
  public static Collection<? extends String> getImports() {
    List<String> importStrings = new LinkedList<String>();
    importStrings.add("android.content.Intent");
    importStrings.add("com.twitter.sdk.android.core.Callback");
    importStrings.add("com.twitter.sdk.android.core.Result");
    importStrings.add("com.twitter.sdk.android.core.TwitterException");
    importStrings.add("com.twitter.sdk.android.core.TwitterSession");
    importStrings.add("com.twitter.sdk.android.core.identity.TwitterLoginButton");
    return importStrings;
  }

  /**
   * The leading newline separates the field from the class header it is inserted after. One tab
   * unit indents it as a class member.
   */
  public static String getVariableDeclarationCode(String tab) {
    return "\n" + indentString(1, tab, "private TwitterLoginButton loginButton;\n");
  }

  public static String getObfuscationComment() {
    return "// Note: Your consumer key and secret "
        + "should be obfuscated in your source code before shipping.";
  }

  public static String getTwitterKeyConstant(String key) {
    // The key is placed verbatim between double quotes, with no escaping.
    return "private static final String TWITTER_KEY = \"" + key + "\";";
  }

  public static String getTwitterSecretConstant(String secret) {
    return "private static final String TWITTER_SECRET = \"" + secret + "\";";
  }

  /**
   * tab is one indent unit. Statements get two units and the callback methods three, so with four
   * spaces the findViewById line starts at column eight.
   */
  public static String getLayoutManipulationCode(String tab) {
    StringBuilder sb = new StringBuilder();
    sb.append(indentString(2, tab, "loginButton = "
        + "(TwitterLoginButton) findViewById(R.id.twitter_login_button);\n"));
    sb.append(indentString(2, tab, "loginButton.setCallback(new Callback<TwitterSession>() {\n"));
    sb.append(indentString(3, tab, "@Override\n"));
    sb.append(indentString(3, tab, "public void success(Result<TwitterSession> result) {\n"));
    sb.append(indentString(4, tab, "// Do something with result, "
        + "which provides a TwitterSession for making API calls\n"));
    sb.append(indentString(3, tab, "}\n"));
    sb.append("\n");
    sb.append(indentString(3, tab, "@Override\n"));
    sb.append(indentString(3, tab, "public void failure(TwitterException exception) {\n"));
    sb.append(indentString(4, tab, "// Do something on failure\n"));
    sb.append(indentString(3, tab, "}\n"));
    sb.append(indentString(2, tab, "});\n"));
    return sb.toString();
  }

  /**
   * The override forwards activity results to loginButton after the superclass call, so the field
   * from getVariableDeclarationCode must also be inserted.
   */
  public static String getExtraMethods(String tab) {
    StringBuilder sb = new StringBuilder();
    sb.append("\n");
    sb.append(indentString(1, tab, "@Override\n"));
    sb.append(indentString(1, tab, "protected void onActivityResult("
        + "int requestCode, int resultCode, Intent data) {\n"));
    sb.append(indentString(2, tab, "super.onActivityResult(requestCode, resultCode, data);\n"));
    sb.append(indentString(2, tab, "loginButton.onActivityResult(requestCode, resultCode, data);\n"));
    sb.append(indentString(1, tab, "}\n"));
    return sb.toString();
  }


  public static CodeChange getManualCodeDirections(String javaFileContents) {
    List<CodeChange.BlockChange> changes = new LinkedList<CodeChange.BlockChange>();

    changes.add(injectAfter("import android.app.Activity;", javaFileContents,
        createImports(TwitterAuthCodeBlockFactory.getImports())));
    
    changes.add(injectAfter("public class SampleActivity extends Activity {", javaFileContents,
        getVariableDeclarationCode("    ")));
    
    changes.add(injectAfter("setContentView(R.layout.activity_sample);", javaFileContents,
        getLayoutManipulationCode("    ")));

    // The anchor includes the closing brace four spaces after setContentView. The extra method
    // therefore lands after the method that contains that call, not inside it.
    changes.add(injectAfter("setContentView(R.layout.activity_sample);\n"
            + "    }", javaFileContents,
        getExtraMethods("    ")));


    return new CodeChange("View Class", new StubCode(javaFileContents), changes);
  }


  private static String createImports(Collection<? extends String> imports) {
    StringBuilder importLines = new StringBuilder();
    for (String singleImport : imports) {
      importLines.append("import " + singleImport + ";\n");
    }
    return importLines.toString();
  }

  private static CodeChange.BlockChange injectAfter(String searched,
      String contents,
      String toAdd) {
    // On a match, the insertion point is one character past the anchor's end. For example, an
    // anchor at index 10 with length 28 gives 39, which skips the character that follows, such as
    // the newline after an import.
    int offset = contents.indexOf(searched);
    if (offset == -1) {
      DeveloperTools.logW("Could not find " + searched + " to add: " + toAdd,
          new IOException("Crashlytics failed to find item"));
      return new CodeChange.Insertion(0, toAdd);
    } else {
        return new CodeChange.Insertion(offset + searched.length() + 1, toAdd);
      }
  }

  public static String getLoginButton(String newlineIdented) {
    // Joiner puts newlineIdented only between items. The first line keeps its own four-space
    // indent, each attribute starts a new line with that separator, and the last item supplies the
    // closing tag and a trailing newline.
    Joiner joiner = Joiner.on(newlineIdented);
    return joiner.join("    <com.twitter.sdk.android.core.identity.TwitterLoginButton",
        "android:id=\"@+id/twitter_login_button\"",
        "android:layout_width=\"wrap_content\"",
        "android:layout_height=\"wrap_content\"",
        "android:layout_centerInParent=\"true\"/>\n");

  }

  public static CodeChange getManualLayoutDirections(String viewFileContents) {
    return new CodeChange("View XML", new StubCode(viewFileContents),
        Collections.singletonList(injectAfter("tools:context=\".SampleActivity\">\n",
            viewFileContents, getLoginButton("\n        "))));
  }



  /**
   * For example, indentString(2, "    ", s) yields eight spaces followed by s.
   */
  private static String indentString(int tabs, String tab, String string) {
    return Strings.repeat(tab, tabs) + string;
  }


}
