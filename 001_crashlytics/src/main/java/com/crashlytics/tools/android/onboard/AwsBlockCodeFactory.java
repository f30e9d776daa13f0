/*
 * Produces edits and sample code for adding the AWS Android SDKs to a project. One fixed list of
 * artifact names drives two outputs: Gradle compile lines, and bare coordinates for a kit
 * properties file. Each artifact becomes its own Insertion at a caller-supplied position. A third
 * method builds a "View Class" CodeChange over Java source, injecting imports after the Activity
 * import and a Cognito sync snippet after a setContentView call.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.onboard.CodeChange.BlockChange;
import com.crashlytics.tools.android.onboard.CodeChange.Insertion;
import com.crashlytics.tools.android.onboard.HasChange.ChangePriority;
import com.crashlytics.tools.utils.GradleUtils;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A code block factory that generates the block changes required to add the AWS SDKs.
 */
public class AwsBlockCodeFactory {

  /**
   * Artifact names in the com.amazonaws group. Each name yields exactly one insertion in both the
   * Gradle and the properties outputs, so both returned arrays have one element per entry here.
   */
  private static final String[] AWS_DEPENDENCIES = {
    "aws-android-sdk-autoscaling",
    "aws-android-sdk-cloudwatch",
    "aws-android-sdk-cognito",
    "aws-android-sdk-ddb",
    "aws-android-sdk-ddb-mapper",
    "aws-android-sdk-ec2",
    "aws-android-sdk-elb",
    "aws-android-sdk-kinesis",
    "aws-android-sdk-lambda",
    "aws-android-sdk-machinelearning",
    "aws-android-sdk-mobileanalytics",
    "aws-android-sdk-s3",
    "aws-android-sdk-sdb",
    "aws-android-sdk-ses",
    "aws-android-sdk-sns",
    "aws-android-sdk-sqs"
  };

  /**
   * Joined with "\n" into a single insertion. java.util.List is included because the generated
   * onSuccess signature uses the raw List type.
   */
  private static final String[] AWS_IMPORTS = {
    "import com.amazonaws.auth.CognitoCachingCredentialsProvider;",
    "import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;",
    "import com.amazonaws.mobileconnectors.cognito.Dataset;",
    "import com.amazonaws.mobileconnectors.cognito.DefaultSyncCallback;",
    "import com.amazonaws.regions.Regions;",
    "import java.util.List;"
  };

  /**
   * All insertions share insertPosition, and each text begins with the line separator so every
   * dependency lands on its own line. For version X, the s3 entry is the separator followed by
   * compile 'com.amazonaws:aws-android-sdk-s3:X', indented one level by GradleUtils.
   */
  public static BlockChange[] getGradleOnboardingChanges(int insertPosition, String lineSeparator, String version) {
    ArrayList<BlockChange> arrayList = new ArrayList<>();

    for (String dependency : AWS_DEPENDENCIES) {
      String dependencyLine = String.format("compile 'com.amazonaws:%s:%s'", dependency, version);
      arrayList.add(new Insertion(insertPosition, lineSeparator + GradleUtils.indentString(dependencyLine, 1, lineSeparator), ChangePriority.NEW));
    }

    return arrayList.toArray(new BlockChange[arrayList.size()]);
  }

  /**
   * Same count and shared position as the Gradle variant. The text, however, is a bare
   * group:artifact:version coordinate with no compile keyword or indentation, and it uses the
   * Insertion constructor without a priority.
   */
  public static BlockChange[] getKitPropertiesChanges(int insertPosition, String lineSeparator, String version) {
    ArrayList<BlockChange> arrayList = new ArrayList<>();

    for (String dependency: AWS_DEPENDENCIES) {
      String dependencyLine = String.format("%scom.amazonaws:%s:%s", lineSeparator, dependency, version);
      arrayList.add(new Insertion(insertPosition, dependencyLine));
    }

    return arrayList.toArray(new BlockChange[arrayList.size()]);
  }

  /**
   * Both anchors are matched as literal text. If either is missing, injectAfter logs a warning and
   * inserts at offset 0 instead. The source string is wrapped in StubCode rather than a
   * file-backed Code.
   */
  public static CodeChange getManualCodeDirections(String javaFileContents) {
    List<BlockChange> changes = new LinkedList<>();

    changes.add(CodeBlockUtils.injectAfter("import android.app.Activity;", javaFileContents, Joiner.on("\n").join(AWS_IMPORTS)));
    // This anchor names the activity_sample layout, so it matches only source calling
    // setContentView with exactly that layout.
    changes.add(CodeBlockUtils.injectAfter("setContentView(R.layout.activity_sample);", javaFileContents, getCognitoSyncCodeDirections()));

    return new CodeChange("View Class", new StubCode(javaFileContents), changes);
  }

  /**
   * Indent levels use four spaces each: level 2 for statements, 3 for the anonymous callback's
   * members, and 4 for continuation arguments and the handler body. The region is fixed to
   * US_EAST_1, and the pool ID is a literal placeholder left for the user to fill in.
   */
  private static String getCognitoSyncCodeDirections() {
    StringBuilder builder = new StringBuilder();
    builder.append(CodeBlockUtils.indentString(2, "    ", "CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(\n"));
    builder.append(CodeBlockUtils.indentString(4, "    ", "this,\n"));
    builder.append(CodeBlockUtils.indentString(4, "    ", "\"Insert your Identity Pool ID here\",\n"));
    builder.append(CodeBlockUtils.indentString(4, "    ", "Regions.US_EAST_1\n"));
    builder.append(CodeBlockUtils.indentString(2, "    ", ");\n\n"));
    builder.append(CodeBlockUtils.indentString(2, "    ", "CognitoSyncManager syncClient = new CognitoSyncManager(\n"));
    builder.append(CodeBlockUtils.indentString(4, "    ", "this,\n"));
    builder.append(CodeBlockUtils.indentString(4, "    ", "Regions.US_EAST_1,\n"));
    builder.append(CodeBlockUtils.indentString(4, "    ", "credentialsProvider);\n\n"));
    builder.append(CodeBlockUtils.indentString(2, "    ", "Dataset dataset = syncClient.openOrCreateDataset(\"myDataset\");\n"));
    builder.append(CodeBlockUtils.indentString(2, "    ", "dataset.put(\"myKey\", \"myValue\");\n"));
    builder.append(CodeBlockUtils.indentString(2, "    ", "dataset.synchronize(new DefaultSyncCallback() {\n"));
    builder.append(CodeBlockUtils.indentString(3, "    ", "@Override\n"));
    builder.append(CodeBlockUtils.indentString(3, "    ", "public void onSuccess(Dataset dataset, List newRecords) {\n"));
    builder.append(CodeBlockUtils.indentString(4, "    ", "//Your handler code here\n"));
    builder.append(CodeBlockUtils.indentString(3, "    ", "}\n"));
    builder.append(CodeBlockUtils.indentString(2, "    ", "});\n"));
    return builder.toString();
  }
}
