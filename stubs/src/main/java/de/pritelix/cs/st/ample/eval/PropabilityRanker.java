/*
 * Stand-in for outside code (the ample n-gram ranking library): a small working replacement
 * written from its callers. Ranks the classes of a failing run by how unlikely their call
 * n-grams are under the languages of the passing runs.
 *
 * The failing pattern file (format: see NGramLanguagesReader) is read with n-grams up to
 * maxNGramSize. For an n-gram g of length n of class C, its probability under C's passing
 * language is P(g) = (count(g) + unseenProbability) / (number of n-grams of length n + 1), so an
 * n-gram never seen, or a class without passing language, gets at most unseenProbability. The
 * value of C is the weighted mean of -ln P(g) over its failing n-grams (each counted as often as
 * it occurs), where an n-gram of length n weighs lengthWeight^(n-1). The ranking is sorted by
 * value, highest (most suspicious) first, equal values by class name. The repository file, bug
 * id, class file source and version directory are accepted but not used.
 */
package de.pritelix.cs.st.ample.eval;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.softevo.util.source.ClassFileSource;

public class PropabilityRanker {

	private final HashMap<String, NGramLanguage> languages;

	private final int maxNGramSize;

	private final File failingPatternFile;

	private final double unseenProbability;

	private final double lengthWeight;

	public PropabilityRanker(HashMap<String, NGramLanguage> languages, int maxNGramSize,
			File failingPatternFile, File repositoryFile, String bugId, ClassFileSource classFileSource,
			double unseenProbability, double lengthWeight, File versionDirectory) {
		this.languages = languages;
		this.maxNGramSize = Math.max(1, maxNGramSize);
		this.failingPatternFile = failingPatternFile;
		this.unseenProbability = unseenProbability;
		this.lengthWeight = lengthWeight;
	}

	public Vector<RankedElement> calculateRanking() throws IOException {
		HashMap<String, NGramLanguage> failing = new NGramLanguagesReader(
				failingPatternFile.getAbsolutePath(), maxNGramSize).readLanguages();
		Vector<RankedElement> ranking = new Vector<RankedElement>();
		for (Map.Entry<String, NGramLanguage> entry : failing.entrySet()) {
			NGramLanguage passing = languages.get(entry.getKey());
			double weightedSurprise = 0;
			double weights = 0;
			for (Map.Entry<String, Integer> nGram : entry.getValue().getCounts().entrySet()) {
				int length = NGramLanguage.lengthOf(nGram.getKey());
				int count = passing == null ? 0 : passing.getCount(nGram.getKey());
				int total = passing == null ? 0 : passing.getTotal(length);
				double probability = (count + unseenProbability) / (total + 1);
				double weight = Math.pow(lengthWeight, length - 1) * nGram.getValue();
				weightedSurprise += weight * -Math.log(probability);
				weights += weight;
			}
			ranking.add(new RankedElement(entry.getKey(), weights == 0 ? 0 : weightedSurprise / weights));
		}
		Collections.sort(ranking, new Comparator<RankedElement>() {
			public int compare(RankedElement first, RankedElement second) {
				int byValue = Double.compare(second.getValue(), first.getValue());
				return byValue != 0 ? byValue : first.getClassName().compareTo(second.getClassName());
			}
		});
		return ranking;
	}
}
