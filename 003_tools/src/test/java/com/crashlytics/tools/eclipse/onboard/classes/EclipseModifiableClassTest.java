/*
 * Parses an activity source with JDT, applies the Crashlytics kit's class onboarding through an
 * EclipseModifiableClass, and rewrites the document text to check the result. The tests check the
 * added imports, that the kit start line goes right after super.onCreate, and that a legacy
 * Crashlytics.start call is replaced.
 */
package com.crashlytics.tools.eclipse.onboard.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.crashlytics.api.KitAccount;
import com.crashlytics.tools.android.onboard.ClassOnboarder;
import com.crashlytics.tools.android.onboard.ClassType;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.android.onboard.dsl.general.EnvironmentFactory;
import com.crashlytics.tools.eclipse.onboard.EclipseOnboardingConstants;
import com.google.common.base.Optional;

import java.io.File;

import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jface.text.Document;
import org.eclipse.text.edits.TextEditGroup;
import org.junit.Test;

/**
 * The class onboarding of the Eclipse plug-in (the kit's class transform applied to an
 * EclipseModifiableClass) on JDT's AST of an activity source, outside a workspace.
 */
public class EclipseModifiableClassTest {
  /**
   * HEAD ends just after the super.onCreate line, so a test can insert a line between HEAD and
   * TAIL.
   */
  private static final String HEAD = "package com.example.app;\n\n"
      + "import android.app.Activity;\n"
      + "import android.os.Bundle;\n\n"
      + "public class MainActivity extends Activity {\n"
      + "    @Override\n"
      + "    protected void onCreate(Bundle savedInstanceState) {\n"
      + "        super.onCreate(savedInstanceState);\n";
  private static final String TAIL = "        setContentView(R.layout.activity_main);\n"
      + "    }\n"
      + "}\n";

  private static String onboardCrashlytics(String source) throws Exception {
    // The parser uses the plug-in's JLS level; createAST takes null for the progress monitor.
    ASTParser parser = ASTParser.newParser(EclipseOnboardingConstants.AST_JLS_VERSION);
    parser.setKind(ASTParser.K_COMPILATION_UNIT);
    parser.setSource(source.toCharArray());
    CompilationUnit unit = (CompilationUnit) parser.createAST(null);
    ASTRewrite rewrite = ASTRewrite.create(unit.getAST());
    EclipseModifiableClass activity = new EclipseModifiableClass(null, null, new File("MainActivity.java"),
        unit, rewrite, new TextEditGroup("onboard"), ClassType.Activity);

    // Applying the changes to the environment records the edits on the class wrapper.
    ClassOnboarder.getChanges(true, OnboardingConstants.CRASHLYTICS_KIT, Optional.<KitAccount>absent())
        .apply(EnvironmentFactory.createEnvironment(activity));
    // Moves the recorded changes into the ASTRewrite; without this step the rewrite would produce
    // no edits.
    activity.applyPendingChanges();

    Document document = new Document(source);
    // The rewrite becomes text edits applied to a Document that holds the original source.
    rewrite.rewriteAST(document, null).apply(document);
    return document.get();
  }

  @Test
  public void addsImportsAndKitStartAfterSuperOnCreate() throws Exception {
    String result = onboardCrashlytics(HEAD + TAIL);

    // Passing the result as the assertion message shows the whole rewritten source when a check
    // fails.
    assertTrue(result, result.contains("import com.crashlytics.android.Crashlytics;"));
    assertTrue(result, result.contains("import io.fabric.sdk.android.Fabric;"));
    // The indentation of the new line follows the formatter settings, so only the order is checked.
    assertTrue(result, result.replaceAll("\\s+", " ").contains("super.onCreate(savedInstanceState);"
        + " Fabric.with(this, new Crashlytics()); setContentView"));
  }

  @Test
  public void upgradesLegacyStartCall() throws Exception {
    String result = onboardCrashlytics(HEAD + "        Crashlytics.start(this);\n" + TAIL);

    assertTrue(result, result.contains("Fabric.with(this, new Crashlytics());"));
    // An indexOf of -1 means no legacy start call is left anywhere.
    assertEquals(result, -1, result.indexOf("Crashlytics.start("));
  }
}
