/*
 * Stand-in for outside code (the ample n-gram ranking library): a small working replacement
 * written from its callers.
 *
 * Pattern file format (this stand-in's own): a text file with one call sequence per line,
 *
 *     <slash class name>: <call> <call> <call> ...
 *
 * e.g. "org/aspectj/weaver/World: resolve lookup resolve". The calls are tokens separated by
 * white space. Blank lines and lines starting with '#' are skipped. A class may have many lines;
 * each line is one sequence, and n-grams do not run across lines. Passing and failing runs use
 * the same format.
 */
package de.pritelix.cs.st.ample.eval;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class NGramLanguagesReader {

	/** Longest n-gram counted when a language is read from a file. */
	public static final int DEFAULT_MAX_NGRAM_SIZE = 3;

	private final String fileName;

	private final int maxNGramSize;

	public NGramLanguagesReader(String fileName) {
		this(fileName, DEFAULT_MAX_NGRAM_SIZE);
	}

	NGramLanguagesReader(String fileName, int maxNGramSize) {
		this.fileName = fileName;
		this.maxNGramSize = maxNGramSize;
	}

	/** Reads the file into one language per class, keyed by the slash class name. */
	public HashMap<String, NGramLanguage> readLanguages() throws IOException {
		HashMap<String, NGramLanguage> languages = new HashMap<String, NGramLanguage>();
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		try {
			String line;
			int lineNumber = 0;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				int colon = line.indexOf(':');
				if (colon <= 0) {
					throw new IOException(fileName + ":" + lineNumber + ": expected '<class>: <calls>'");
				}
				String className = line.substring(0, colon).trim();
				String calls = line.substring(colon + 1).trim();
				NGramLanguage language = languages.get(className);
				if (language == null) {
					language = new NGramLanguage(maxNGramSize);
					languages.put(className, language);
				}
				if (calls.length() > 0) {
					language.addSequence(Arrays.asList(calls.split("\\s+")));
				}
			}
		} finally {
			reader.close();
		}
		return languages;
	}
}
