/*
 * Stand-in for outside code (the ample n-gram ranking library): a small working replacement
 * written from its callers. The call n-gram language of one class: how often each sequence of
 * 1 to maxNGramSize consecutive calls occurred.
 */
package de.pritelix.cs.st.ample.eval;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NGramLanguage {

	private final int maxNGramSize;

	/** Count of each n-gram, its tokens joined by single spaces. */
	private final HashMap<String, Integer> counts = new HashMap<String, Integer>();

	/** Number of n-grams counted, by length; index 0 is unused. */
	private final int[] totals;

	public NGramLanguage(int maxNGramSize) {
		this.maxNGramSize = maxNGramSize;
		this.totals = new int[maxNGramSize + 1];
	}

	public int getMaxNGramSize() {
		return maxNGramSize;
	}

	/** Counts every n-gram of length 1 to maxNGramSize in the call sequence. */
	void addSequence(List<String> calls) {
		for (int start = 0; start < calls.size(); start++) {
			StringBuilder nGram = new StringBuilder();
			for (int length = 1; length <= maxNGramSize && start + length <= calls.size(); length++) {
				if (length > 1) {
					nGram.append(' ');
				}
				nGram.append(calls.get(start + length - 1));
				add(nGram.toString(), length, 1);
			}
		}
	}

	private void add(String nGram, int length, int count) {
		Integer old = counts.get(nGram);
		counts.put(nGram, old == null ? count : old + count);
		totals[length] += count;
	}

	int getCount(String nGram) {
		Integer count = counts.get(nGram);
		return count == null ? 0 : count;
	}

	int getTotal(int length) {
		return length < totals.length ? totals[length] : 0;
	}

	Map<String, Integer> getCounts() {
		return counts;
	}

	static int lengthOf(String nGram) {
		return nGram.split(" ").length;
	}

	/** A new language holding the counts of both; neither argument is changed. */
	public static NGramLanguage mergeLanguages(NGramLanguage first, NGramLanguage second) {
		NGramLanguage merged = new NGramLanguage(Math.max(first.maxNGramSize, second.maxNGramSize));
		for (NGramLanguage language : new NGramLanguage[] { first, second }) {
			for (Map.Entry<String, Integer> entry : language.counts.entrySet()) {
				merged.add(entry.getKey(), lengthOf(entry.getKey()), entry.getValue());
			}
		}
		return merged;
	}
}
