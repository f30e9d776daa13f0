/*
 * Builds manual instructions for adding a card-token sample to a sample activity as two insertions
 * into the given Java source. The first adds imports after the Activity import. The second adds
 * generated token code after the setContentView call. That code embeds the account's publishable
 * key when the kit account has the required key names, and a placeholder prompt otherwise.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.api.KitAccount;
import com.google.common.base.Optional;

import java.util.LinkedList;
import java.util.List;

public class StripeCodeBlockFactory {

  private static final String NO_API_KEY_MESSAGE = "Please insert your Stripe API Key here.";

  public static CodeChange getStripeManualCodeDirections(String javaFileContents,
      Optional<KitAccount> kitAccount) {
    List<CodeChange.BlockChange> changes = new LinkedList<CodeChange.BlockChange>();

    // Both offsets come from CodeBlockUtils.injectAfter and are measured against the unmodified
    // javaFileContents, not against text already changed by the first insertion.
    changes.add(CodeBlockUtils.injectAfter("import android.app.Activity;", javaFileContents,
        "import android.widget.Toast;\n"
            + "import com.stripe.android.model.*;\n"
            + "import com.stripe.android.*;"));

    changes.add(CodeBlockUtils.injectAfter("setContentView(R.layout.activity_sample);",
        javaFileContents, getStripeCreateTokenCodes(kitAccount)));

    return new CodeChange("View Class", new StubCode(javaFileContents), changes);
  }

  private static String getStripeCreateTokenCodes(Optional<KitAccount> kitAccount) {

    String apiKey;
    // The key is read from keys["primary"]["publishable"] only after has() confirms the kit's
    // account key names. An absent account or missing names falls back to NO_API_KEY_MESSAGE,
    // which then appears inside the generated string literal.
    if (kitAccount.isPresent() && kitAccount.get().has(
        OnboardingConstants.STRIPE_KIT.getAccountKeyNames())) {
      apiKey = kitAccount.get().keys.get("primary").get("publishable");
    } else {
      apiKey = StripeCodeBlockFactory.NO_API_KEY_MESSAGE;
    }

    StringBuilder sb = new StringBuilder();

    // Statements are prefixed by two four-space units (eight spaces), the callback methods by
    // three units (twelve) and their bodies by four (sixteen).
    sb.append(CodeBlockUtils.indentString(2, "    ", "//This API key is from "
        + "https://manage.stripe.com/account/apikeys\n"));
    sb.append(CodeBlockUtils.indentString(2, "    ", "final String publishableApiKey = "
        + "\"" + apiKey + "\";\n"));

    //Throw in a sample card used for development.
    sb.append(CodeBlockUtils.indentString(2, "    ",
        "Card card = new Card(\"4242424242424242\", 12, 2014, \"123\");\n"));

    sb.append(CodeBlockUtils.indentString(2, "    ", "Stripe stripe = new Stripe();\n"));
    sb.append(CodeBlockUtils.indentString(2, "    ",
        "stripe.createToken(card, publishableApiKey, new TokenCallback() {\n"));

    sb.append(CodeBlockUtils.indentString(3, "    ", "public void onSuccess(Token token) {\n"));
    sb.append(CodeBlockUtils.indentString(4, "    ",
        "Toast.makeText(getApplicationContext(), \"Welcome to Stripe\", Toast.LENGTH_LONG).show();\n"));
    sb.append(CodeBlockUtils.indentString(3, "    ", "}\n\n"));

    sb.append(CodeBlockUtils.indentString(3, "    ", "public void onError(Exception error) {\n"));
    sb.append(CodeBlockUtils.indentString(4, "    ",
        "Toast.makeText(getApplicationContext(),error.getLocalizedMessage(),"
            + "Toast.LENGTH_LONG).show();\n"));
    sb.append(CodeBlockUtils.indentString(3, "    ", "}\n"));

    sb.append(CodeBlockUtils.indentString(2, "    ", "});\n"));
    return sb.toString();
  }

}
