/*
 * Builds step-by-step instructions for adding MoPub ads of one type to a sample activity and its
 * layout XML. getManualCodeDirections asks the private builders for the imports, fields, code
 * after setContentView, and the onDestroy and onResume lines. For interstitials it also asks for
 * an implements clause and the listener methods. Each piece becomes a BlockChange placed after a
 * fixed piece of text in the activity source. getManualLayoutDirections does the same for the
 * layout file with one block, and the two public XML builders produce text for such blocks. Every
 * method is static and works only on the strings passed in.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoPubCodeBlockFactory {
	/**
	 * Every anchor is looked up in the same unmodified javaFileContents, so each BlockChange
	 * position refers to the original text, not to text after earlier insertions. For Banner and
	 * Interstitial the onResume block is an empty string, but it is still added as a change.
	 */
	public static CodeChange getManualCodeDirections(String javaFileContents, MoPubAdType adType){
		List<CodeChange.BlockChange> changes = new LinkedList<CodeChange.BlockChange>();
		
		// Add the appropriate import statements
		changes.add(CodeBlockUtils.injectAfter("import android.app.Activity;", javaFileContents, createImports(getImports(adType))));
		
		//Add the appropriate variable declarations
		changes.add(CodeBlockUtils.injectAfter("public class SampleActivity extends Activity {", javaFileContents, getVariableDeclarationCode("    ", adType)));
		
		//Add the appropriate code to the layout creation method
		changes.add(CodeBlockUtils.injectAfter("setContentView(R.layout.activity_sample);", javaFileContents, getLayoutManipulationCode("    ", adType)));
				
		//Destroy the ad object in the Activity's onDestroy method
		changes.add(CodeBlockUtils.injectAfter("void onDestroy() {", javaFileContents, getOnDestroyCode("    ", adType)));
		
		//Request a new ad in the Activity's onResume method (if applicable)
		changes.add(CodeBlockUtils.injectAfter("void onResume() {", javaFileContents, getOnResumeCode("    ", adType)));
		
		//Implement the InterstitialAdListener methods (if applicable)
		switch(adType){
			// Banner and Native code uses no listener callback, so only the five shared blocks
			// apply to them.
			case Banner:
			case Native:
				//No changes needed
				break;
			// This anchor leaves out the opening brace, so the implements clause goes between the
			// class header and its '{'. The field declarations above are placed after the brace.
			// The listener methods are placed with a regex: it matches super.onDestroy(); then
			// whitespace, a '}' and a newline, so they land just after onDestroy's closing brace.
			case Interstitial:
				//Add the implementation section
				changes.add(CodeBlockUtils.injectAfter("public class SampleActivity extends Activity", javaFileContents, MoPubCodeBlockFactory.getImplementsCode("    ", adType)));
				//Inject the Listener methods
				changes.add(MoPubCodeBlockFactory.injectAfterUsingRegex("super\\.onDestroy\\(\\);[\\s\\n]+\\}\\n", javaFileContents, MoPubCodeBlockFactory.getInterstitialListenerMethodsCode("    ")));
				break;
		}
		
		//Return the change that is built from these blocks
		return new CodeChange("View Class", new StubCode(javaFileContents), changes);
	}
	
	/**
	 * The anchor ends with a newline, so toAdd starts on its own line after the root element's
	 * tools:context attribute. toAdd is inserted as given and is not indented here.
	 */
	public static CodeChange getManualLayoutDirections(String layoutFileContents, String toAdd){
		List<CodeChange.BlockChange> changes = Lists.newArrayList();
		
		changes.add(CodeBlockUtils.injectAfter("tools:context=\".SampleActivity\">\n", layoutFileContents, toAdd));
		
		return new CodeChange("View XML", new StubCode(layoutFileContents), changes);
	}
	
	/**
	 * Returns the fully qualified class names for the ad type, which createImports turns into
	 * import lines. Native needs the most, because its generated code also builds a ListView
	 * backed by an ArrayAdapter over an ArrayList.
	 */
	private static Collection<? extends String> getImports(MoPubAdType adType) {
		List<String> importStrings = new LinkedList<String>();
		switch(adType){
			case Banner:
				importStrings.add("com.mopub.mobileads.MoPubView");
				break;
			case Interstitial:
				importStrings.add("com.mopub.mobileads.MoPubErrorCode");
				importStrings.add("com.mopub.mobileads.MoPubInterstitial");				
				break;
			case Native:
				importStrings.add("android.widget.ArrayAdapter");
				importStrings.add("android.widget.ListView");
				importStrings.add("com.mopub.nativeads.MoPubAdAdapter");
				importStrings.add("com.mopub.nativeads.MoPubNativeAdRenderer");
				importStrings.add("com.mopub.nativeads.RequestParameters");
				importStrings.add("com.mopub.nativeads.ViewBinder");
				importStrings.add("java.util.ArrayList");
				break;
		}
		return importStrings;
	}

	/**
	 * Only Interstitial gets a clause, because only its generated code passes this as the ad
	 * listener; other types get an empty string. The surrounding newlines put the clause on its
	 * own line before the class's brace.
	 */
	private static String getImplementsCode(String tab, MoPubAdType adType){
		String implementString = "";
		switch(adType){
			case Interstitial:
				implementString = "\n" + tab + "implements MoPubInterstitial.InterstitialAdListener\n";
				break;
			default:
				//No code implements necessary
				break;				
		}
		return implementString;
	}
	
	private static String getVariableDeclarationCode(String tab, MoPubAdType adType){
		StringBuilder builder = new StringBuilder();
		switch(adType){
			case Banner:
				builder.append("\n");
				builder.append(CodeBlockUtils.indentString(1, tab, "// TODO: Replace this test id with your personal ad unit id\n"));
				builder.append(CodeBlockUtils.indentString(1, tab, "private static final String MOPUB_BANNER_AD_UNIT_ID = \"d4a0aba637d64a9f9a05a575fa757ac2\";\n"));
				builder.append(CodeBlockUtils.indentString(1, tab, "private MoPubView moPubView;\n"));
				break;
			case Interstitial:
				builder.append("\n");
				builder.append(CodeBlockUtils.indentString(1, tab, "// TODO: Replace this test id with your personal ad unit id\n"));
				builder.append(CodeBlockUtils.indentString(1, tab, "private static final String MOPUB_INTERSTITIAL_AD_UNIT_ID = \"2be8f7ceb2c14c14b57910146144e80e\";\n"));
				builder.append(CodeBlockUtils.indentString(1, tab, "private MoPubInterstitial interstitial;\n"));
				break;
			case Native:
				builder.append("\n");
				builder.append(CodeBlockUtils.indentString(1, tab, "// TODO: Replace this test id with your personal ad unit id\n"));
				builder.append(CodeBlockUtils.indentString(1, tab, "private static final String MOPUB_NATIVE_AD_UNIT_ID = \"6eaafa8a1f9d44d2961112d17f3fd168\";\n"));
				builder.append(CodeBlockUtils.indentString(1, tab, "private MoPubAdAdapter adAdapter;\n"));
				break;				
		}
		
		return builder.toString();
	}
	
	/**
	 * Uses depth 2 for statements inside a method body. Banner looks up the id mopub_sample_ad,
	 * which getMoPubBannerAd writes into the layout. Native looks up mopub_sample_list_view, which
	 * comes from getMoPubSampleListView. Renaming either id means changing it in both places.
	 */
	private static String getLayoutManipulationCode(String tab, MoPubAdType adType){
		StringBuilder builder = new StringBuilder();
		switch(adType){
			case Banner:
				builder.append(CodeBlockUtils.indentString(2, tab, "moPubView = (MoPubView) findViewById(R.id.mopub_sample_ad);\n"));
				builder.append(CodeBlockUtils.indentString(2, tab, "moPubView.setAdUnitId(MOPUB_BANNER_AD_UNIT_ID);\n"));
				builder.append(CodeBlockUtils.indentString(2, tab, "moPubView.loadAd();\n"));
				break;
			case Interstitial:
				builder.append(CodeBlockUtils.indentString(2, tab, "interstitial = new MoPubInterstitial(this, MOPUB_INTERSTITIAL_AD_UNIT_ID);\n"));
				builder.append(CodeBlockUtils.indentString(2, tab, "interstitial.setInterstitialAdListener(this);\n"));
				builder.append(CodeBlockUtils.indentString(2, tab, "interstitial.load();\n"));
				break;
			case Native:
				builder.append(CodeBlockUtils.indentString(2, tab, "ListView sampleListView = (ListView) findViewById(R.id.mopub_sample_list_view);\n"));
				builder.append(CodeBlockUtils.indentString(2, tab, "ArrayList<String> sampleItems = new ArrayList<String>();\n"));
				// The generated loop gives the sample list 20 rows, "Item 1" through "Item 20".
				builder.append(CodeBlockUtils.indentString(2, tab, "for (int i = 1; i <= 20; i++) {\n"));
				builder.append(CodeBlockUtils.indentString(3, tab, "sampleItems.add(\"Item \" + i);\n"));
				builder.append(CodeBlockUtils.indentString(2, tab, "}\n"));
				// Continuation lines use depth 4 while statements use depth 2, which gives a
				// hanging indent to the constructor arguments and to the builder chain below.
				builder.append(CodeBlockUtils.indentString(2, tab, "ArrayAdapter<String> sampleAdapter = new ArrayAdapter<String>(\n"));
				builder.append(CodeBlockUtils.indentString(4, tab, "this,\n"));
				builder.append(CodeBlockUtils.indentString(4, tab, "android.R.layout.simple_list_item_1,\n"));
				builder.append(CodeBlockUtils.indentString(4, tab, "sampleItems\n"));
				builder.append(CodeBlockUtils.indentString(2, tab, ");\n"));
				builder.append(CodeBlockUtils.indentString(2, tab, "ViewBinder viewBinder = new ViewBinder.Builder(R.layout.example_native_ad)\n"));
				builder.append(CodeBlockUtils.indentString(4, tab, ".titleId(R.id.native_title)\n"));
				builder.append(CodeBlockUtils.indentString(4, tab, ".textId(R.id.native_text)\n"));
				builder.append(CodeBlockUtils.indentString(4, tab, ".mainImageId(R.id.native_main_image)\n"));
				builder.append(CodeBlockUtils.indentString(4, tab, ".iconImageId(R.id.native_icon_image)\n"));
				builder.append(CodeBlockUtils.indentString(4, tab, ".callToActionId(R.id.native_cta)\n"));
				builder.append(CodeBlockUtils.indentString(4, tab, ".build();\n"));
				builder.append(CodeBlockUtils.indentString(2, tab, "MoPubNativeAdRenderer adRenderer = new MoPubNativeAdRenderer(viewBinder);\n"));
				// The list view is given adAdapter, which wraps sampleAdapter. adAdapter is the
				// same field that is destroyed in onDestroy and loaded in onResume.
				builder.append(CodeBlockUtils.indentString(2, tab, "adAdapter = new MoPubAdAdapter(this, sampleAdapter);\n"));
				builder.append(CodeBlockUtils.indentString(2, tab, "adAdapter.registerAdRenderer(adRenderer);\n"));
				builder.append(CodeBlockUtils.indentString(2, tab, "sampleListView.setAdapter(adAdapter);\n"));
				break;
		}
		
		return builder.toString();
	}
	
	/**
	 * Joins the parts with newlineIndented, which the caller supplies; only the first part has its
	 * own four spaces. With "\n        " the result is "    <com.mopub.mobileads.MoPubView", then
	 * each attribute on its own line indented by eight spaces, ending with "/>" and a newline.
	 */
	public static String getMoPubBannerAd(String newlineIndented){
		Joiner joiner = Joiner.on(newlineIndented);
		
		return joiner.join(
				"    <com.mopub.mobileads.MoPubView", 
				"android:id=\"@+id/mopub_sample_ad\"", 
				"android:layout_alignParentBottom=\"true\"", 
				"android:layout_width=\"fill_parent\"", 
				"android:layout_height=\"50dp\"/>\n");
	}
	
	/**
	 * Built the same way as getMoPubBannerAd, but for a ListView that fills its parent instead of
	 * a 50dp strip at the bottom.
	 */
	public static String getMoPubSampleListView(String newlineIndented){
		Joiner joiner = Joiner.on(newlineIndented);
		
		return joiner.join(
				"    <ListView", 
				"android:id=\"@+id/mopub_sample_list_view\"", 
				"android:layout_alignParentBottom=\"true\"", 
				"android:layout_width=\"match_parent\"", 
				"android:layout_height=\"match_parent\"/>\n");
	}
	
	/**
	 * Releases the one ad field of the given type. Because the line goes right after the "void
	 * onDestroy() {" anchor, it runs before the rest of that method body, including
	 * super.onDestroy().
	 */
	private static String getOnDestroyCode(String tab, MoPubAdType adType){
		String onDestroyString = "";
		switch(adType){
			case Banner:
				onDestroyString = "moPubView.destroy();\n";
				break;
			case Interstitial:
				onDestroyString = "interstitial.destroy();\n";
				break;
			case Native:
				onDestroyString = "adAdapter.destroy();\n";
				break;
		}
		
		return CodeBlockUtils.indentString(2, tab, onDestroyString);
	}
	
	/**
	 * Only Native gets code here. It requests ads on every resume, using a RequestParameters built
	 * with its keywords call left commented out. Other types return an empty string.
	 */
	private static String getOnResumeCode(String tab, MoPubAdType adType){
		StringBuilder builder = new StringBuilder();
		switch(adType){
			case Native:
				builder.append(CodeBlockUtils.indentString(2, tab, "// Optional targeting parameters\n"));
				builder.append(CodeBlockUtils.indentString(2, tab, "RequestParameters parameters = new RequestParameters.Builder()\n"));
				builder.append(CodeBlockUtils.indentString(4, tab, "//.keywords(\"your target words here\")\n"));
				builder.append(CodeBlockUtils.indentString(4, tab, ".build();\n"));
				// Depth 0 gives a blank line between the parameter setup and the ad request.
				builder.append(CodeBlockUtils.indentString(0, tab, "\n"));
				builder.append(CodeBlockUtils.indentString(2, tab, "// Request ads when the user returns to this activity\n"));
				builder.append(CodeBlockUtils.indentString(2, tab, "adAdapter.loadAds(MOPUB_NATIVE_AD_UNIT_ID, parameters);\n"));				
				break;
		}
		return builder.toString();
	}
	
	private static String getInterstitialListenerMethodsCode(String tab){
		StringBuilder builder = new StringBuilder();
		builder.append("\n");
		builder.append(CodeBlockUtils.indentString(1, tab, "// InterstitialAdListener methods\n"));
		builder.append(CodeBlockUtils.indentString(1, tab, "@Override\n"));
		builder.append(CodeBlockUtils.indentString(1, tab, "public void onInterstitialLoaded(MoPubInterstitial interstitial) {\n"));
		builder.append(CodeBlockUtils.indentString(2, tab, "if (interstitial.isReady()) {\n"));
		builder.append(CodeBlockUtils.indentString(3, tab, "interstitial.show();\n"));
		builder.append(CodeBlockUtils.indentString(2, tab, "} else {\n"));
		builder.append(CodeBlockUtils.indentString(3, tab, "// Other code\n"));
		builder.append(CodeBlockUtils.indentString(2, tab, "}\n"));
		builder.append(CodeBlockUtils.indentString(1, tab, "}\n"));
		builder.append("\n");
		builder.append(CodeBlockUtils.indentString(1, tab, "@Override\n"));
		builder.append(CodeBlockUtils.indentString(1, tab, "public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {}\n"));
		builder.append("\n");
		builder.append(CodeBlockUtils.indentString(1, tab, "@Override\n"));
		builder.append(CodeBlockUtils.indentString(1, tab, "public void onInterstitialShown(MoPubInterstitial interstitial) {}\n"));
		builder.append("\n");
		builder.append(CodeBlockUtils.indentString(1, tab, "@Override\n"));
		builder.append(CodeBlockUtils.indentString(1, tab, "public void onInterstitialClicked(MoPubInterstitial interstitial) {}\n"));
		builder.append("\n");
		builder.append(CodeBlockUtils.indentString(1, tab, "@Override\n"));
		builder.append(CodeBlockUtils.indentString(1, tab, "public void onInterstitialDismissed(MoPubInterstitial interstitial) {}\n"));
		
		return builder.toString();
	}
	
	/**
	 * Finds the first match of regex and returns an insertion at the index just past it. When
	 * nothing matches, it logs a warning with an IOException made only to carry the message. It
	 * then returns the block at offset 0, the start of the file, instead of throwing.
	 */
	private static CodeChange.BlockChange injectAfterUsingRegex(String regex, String contents, String toAdd) {
		Pattern pattern = Pattern.compile(regex);
    	Matcher m = pattern.matcher(contents);
    	if(m.find() == false){
    		DeveloperTools.logW("Could not match regex string: " + regex + " to add: " + toAdd, new IOException("Crashlytics failed to find item"));
    		return new CodeChange.Insertion(0, toAdd);
    	}
    	int offset = m.end();
		return new CodeChange.Insertion(offset, toAdd);
	}
	
	/**
	 * Writes one import line per entry, in the collection's order. For Banner the result is
	 * "import com.mopub.mobileads.MoPubView;\n", and an empty collection gives an empty string.
	 */
	private static String createImports(Collection<? extends String> imports) {
		StringBuilder builder = new StringBuilder();
		for (String importString : imports) {
			builder.append("import " + importString +";\n");
		}
		return builder.toString();
	}
}
