/*
 * Turns a 64-character app-id and secret into Java source text for constant arrays, and decodes
 * such arrays back. Each value is cut into 8-byte chunks and put in a random order. The result is
 * Base64 encoded, cut into 16-character parts and reordered again. Both orders are printed as
 * their inverses in a SHUFFLE array, which decode needs. The main method reads -a and -s, checks
 * both, then prints the block.
 */
package com.crashlytics.tools.utils;

import com.google.common.base.Joiner;
import com.google.common.primitives.Chars;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.codec.binary.Base64;

/**
 * Utility that generates Java constants holding an app-id and a secret in shuffled, Base64 encoded chunks,
 * so that trivial parsers can't retrieve the originals.
 */
public class SecretObfuscator {

	/**
	 * These convert between a digit character and its value; the orders only use digits 0 to 7, so
	 * one character per index is enough.
	 */
	private static int atoi(char ch) { return ch - '0'; }
	private static char itoa(int i) { return (char)(i + '0'); }

	/**
	 * Joins the parts so that slot k gets parts[order[k]], so parts ab, cd, ef with order "201"
	 * give efabcd. The length is summed over the first order.length parts, which equals the copied
	 * total when order names each part once.
	 */
	public static char[] reconstitute(char[][] parts, char[] order) {
		int result = 0;
		int offset = 0;
		for (int i = 0; i < order.length; ++i) {
			result += parts[i].length;
		}
		char[] reconstituted = new char[result];
		for (int i = 0; i < order.length; ++i) {
			char[] part = parts[atoi(order[i])];
			System.arraycopy(part, 0, reconstituted, offset, part.length);
			offset += part.length;
		}
		return reconstituted;
	}

	/**
	 * Makes ceil(length / chunkLength) pieces, read with the platform charset, and remaining
	 * shortens the last one. For example, 88 Base64 bytes with chunkLength 16 give five
	 * 16-character parts and one of 8.
	 */
	public static char[][] split(byte[] bytes, int chunkLength) {
		int size = (int)Math.ceil((double)bytes.length/chunkLength);
		int offset = 0;
		int remaining = bytes.length;
		char[][] parts = new char[size][];
		for (int i = 0; i < size; ++i) {
			parts[i] = new String(Arrays.copyOfRange(bytes, offset, offset + chunkLength), 0, Math.min(chunkLength, remaining)).toCharArray();
			offset += chunkLength;
			remaining -= chunkLength;
		}
		return parts;
	}

	/**
	 * Reverses encode by joining with encodedShuffle, Base64 decoding, re-splitting into 8-byte
	 * chunks and joining with decodedShuffle. Both shuffles must be the inverse orders that index
	 * builds.
	 */
	public static String decode(char[][] what, char[] encodedShuffle, char[] decodedShuffle) {
		char[] encodedReconstituted = reconstitute(what, encodedShuffle);
		byte[] encodedReconstitutedBytes = new String(encodedReconstituted).getBytes();
		byte[] decoded = Base64.decodeBase64(encodedReconstitutedBytes);
		return new String(reconstitute(split(decoded, 8), decodedShuffle));
	}

	private static String shuffle(String order) {
		List<Character> chars = Chars.asList(order.toCharArray());
		Collections.shuffle(chars);
		return Joiner.on("").join(chars);
	}

	/**
	 * A 64-byte value gives eight chunks, hence eight digits in order. Its 88-character Base64
	 * form gives six parts, hence six digits in encodedOrder.
	 */
	public static char[][] encode(String what, String order, String encodedOrder) {
		char[] shuffled =	reconstitute(split(what.getBytes(), 8), order.toCharArray());
		byte[] encoded = Base64.encodeBase64(new String(shuffled).getBytes());
		char[][] parts = split(encoded, 16);
		char[][] encodedOrdered = new char[parts.length][];
		for (int i = 0; i < encodedOrder.length(); ++i) {
			int part = atoi((char)encodedOrder.getBytes()[i]);
			encodedOrdered[i] = parts[part];
		}
		return encodedOrdered;
	}

	private static String generateEncoded(String what, String order, String encodedOrder) {
		StringBuilder builder = new StringBuilder();
		char[][] encoded = encode(what, order, encodedOrder);
		for (int i = 0; i < encoded.length; ++i) {
			builder.append("\t\t\t\"" + new String(encoded[i],0,encoded[i].length) + "\".toCharArray(),\n");
		}
		return builder.toString();
	}

	/**
	 * Builds the inverse permutation, where digit i is the position of i in order. For "201" it
	 * gives "120", so reconstitute in decode moves each chunk back to its first place.
	 */
	private static String index(String order) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < order.length(); ++i) {
			builder.append(order.indexOf(itoa(i)));
		}
		return builder.toString();
	}

	private static String generateConstants(String appId, String secret) {
		StringBuilder builder = new StringBuilder();

		String appIdOrder = shuffle("01234567");
		String appIdEncodedOrder = shuffle("012345");
		String secretOrder = shuffle("01234567");
		String secretEncodedOrder = shuffle("012345");

		builder.append("\tprivate static final char[][] ENCODED_APP_ID = new char[][]{\n");
		builder.append(generateEncoded(appId, appIdOrder, appIdEncodedOrder));
		builder.append("\t};\n");

		builder.append("\tprivate static final char[][] ENCODED_SECRET = new char[][]{\n");
		builder.append(generateEncoded(secret, secretOrder, secretEncodedOrder));
		builder.append("\t};\n");

		// Row 0 holds the app-id ordering and row 1 the app-id encoded ordering; rows 2 and 3 hold
		// the same for the secret. decode takes an encoded ordering row as encodedShuffle and an
		// ordering row as decodedShuffle.
		builder.append("\tprivate static final char[][] SHUFFLE = new char[][]{\n");
		builder.append(                                  "\t\t\t\"" + index(appIdOrder) + "\".toCharArray(), // AppId ordering\n");
		builder.append(                                  "\t\t\t\"" + index(appIdEncodedOrder) + "\".toCharArray(),   // AppId encoded ordering\n");
		builder.append(                                  "\t\t\t\"" + index(secretOrder) + "\".toCharArray(), // Secret ordering\n");
		builder.append(                                  "\t\t\t\"" + index(secretEncodedOrder) + "\".toCharArray()    // Secret encoded ordering\n");
		builder.append("\t};\n");

		return builder.toString();
	}

	private static String generate(String appId, String secret) {
		StringBuilder builder = new StringBuilder();
		builder.append("For app-id {"+appId+"}, and secret {"+secret+"}, the code is:\n");
		builder.append("---------------------------------------------------------------------\n");
		builder.append("	// The following block is auto-generated by the SecretObfuscator utility\n");
		builder.append("	// Do not change unless you know what you are doing!\n");
		builder.append("	//\n");

		builder.append("	// GENERATED CODE BEGIN\n");
		builder.append(generateConstants(appId, secret));
		builder.append("	// GENERATED CODE END\n");

		builder.append("---------------------------------------------------------------------\n");

		return builder.toString();
	}

	private static boolean validate(String what, String caption) {
		if (what == null) {
			System.out.println("No "+caption+" is specified");
			return false;
		}
		if (what.length() != 64) {
			System.out.println("The "+caption+" needs to be of length 64");
			return false;
		}
		return true;
	}

	private static String usage() {
	 	return "Usage:\n" +
		   "-a <app-id> -s <secret>\n\n" +
		   "Generates proper code for the given app-id and secret\n";
	}

	public static void main(String[] args) {

		Options options = new Options();
		options.addOption("a", true, "app-id");
		options.addOption("s", true, "secret");

		try {
			CommandLineParser parser = new GnuParser();
			CommandLine cmd = parser.parse(options, args);
			String appId = cmd.getOptionValue("a");
			String secret = cmd.getOptionValue("s");
			// The || short-circuits, so when the app-id fails, the secret isn't checked.
			if (!validate(appId, "appId") || !validate(secret, "secret")) { return; }
			System.out.println(generate(appId, secret));
		} catch (ParseException e) {
			System.out.println(e.getMessage());
			System.out.println(usage());
		}
	}
}
