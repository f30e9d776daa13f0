/*
 * Produces a single layout CodeChange that inserts a tweet view element into a sample layout, just
 * after the tools:context anchor text.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.util.Collections;

public class TwitterSyndicationCodeBlockFactory {

  private static String getViewXml(String indent) {
    Joiner joiner = Joiner.on(indent);
    // The custom attribute namespace is declared on the element itself, so its
    // twittersdk:tw__tweet_id attribute resolves without changing any other tag.
    return joiner.join("    <com.twitter.sdk.android.tweetui.TweetView",
        "xmlns:twittersdk=\"http://schemas.android.com/apk/res-auto\"",
        "android:id=\"@+id/photo_default_tweet\"",
        "android:layout_width=\"match_parent\"",
        "android:layout_height=\"wrap_content\"",
        "twittersdk:tw__tweet_id=\"20\"/>\n");
  }

  private static CodeChange.BlockChange injectAfter(String searched,
      String contents,
      String toAdd) {
    // A match gives an insertion point one character past the anchor's end. Otherwise a warning is
    // logged and the snippet goes to offset zero.
    int offset = contents.indexOf(searched);
    if (offset == -1) {
      DeveloperTools.logW("Could not find " + searched + " to add: " + toAdd,
          new IOException("Crashlytics failed to find item"));
      return new CodeChange.Insertion(0, toAdd);
    } else {
      return new CodeChange.Insertion(offset + searched.length() + 1, toAdd);
    }
  }

  public static CodeChange getManualLayoutDirections(String viewFileContents) {
    return new CodeChange("View XML", new StubCode(viewFileContents),
        Collections.singletonList(injectAfter("tools:context=\".SampleActivity\">\n",
            viewFileContents, getViewXml("\n        "))));
  }

}
