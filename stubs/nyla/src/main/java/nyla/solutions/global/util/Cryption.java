package nyla.solutions.global.util;

/**
 * Stand-in for nyla.solutions.global.util.Cryption (no package registry serves that package);
 * only the member this project calls. The real interpret decrypts "{cryption}..." texts with a
 * configured key; that key and cipher are not known here, so this stand-in does NOT decrypt:
 * it returns every text as given, and settings must give plain values.
 */
public class Cryption {

	public static String interpret(String text) {
		return text;
	}
}
