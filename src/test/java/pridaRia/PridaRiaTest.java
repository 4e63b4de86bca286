/*
 * Tests the PridaRia joins end to end on two five-record files of 16-bit strings, once per pivot
 * strategy and once for PridaRiaTupel, checking the written pairs and the printed counts. It also
 * checks the pivot filter against a brute-force comparison of every index and query pair, and the
 * order in which FFTFinder picks pivots. Before every test the setup rewrites both files in a
 * fresh temporary folder.
 */
package pridaRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.apache.lucene.util.OpenBitSet;

import pridaRia.data.Match;
import pridaRia.data.Pivot;
import pridaRia.data.Record;
import pridaRia.distance.HammingDistance;
import pridaRia.distance.JaccardSimilarity;
import pridaRia.pivots.FFTFinder;
import testing.Printed;

public class PridaRiaTest {
	/**
	 * Records 1 share 8 of 9 set bits and records 4 share 7 of 8, while records 3 and 5 share
	 * none. So only these three pairs reach the 0.7 threshold.
	 */
	private static final Set<String> EXPECTED = Set.of("1,1,0.8888888888888888", "2,2,1.0", "4,4,0.875");

	@TempDir
	Path dir;

	@BeforeEach
	public void writeData() throws Exception {
		Files.write(dir.resolve("d_org.csv"), List.of("1,1111000011110000", "2,0000111100001111",
				"3,1010101010101010", "4,1100110011001100", "5,1111111100000000"));
		Files.write(dir.resolve("d_dup.csv"), List.of("1,1111000011110001", "2,0000111100001111",
				"3,0101010101010101", "4,1100110011001000", "5,0000000011111111"));
	}

	/**
	 * Returns the first file whose name starts with the prefix and an underscore, because the
	 * program chooses the rest of the output name.
	 */
	private List<String> written(String prefix) throws Exception {
		try (Stream<Path> files = Files.list(dir)) {
			Path out = files.filter(f -> f.getFileName().toString().startsWith(prefix + "_")).findFirst().get();
			return Files.readAllLines(out);
		}
	}

	private void assertJoin(String strategy, Printed.Program program) throws Exception {
		String printed = Printed.by(program);
		List<String> lines = written(strategy);
		// The size check comes first, so a pair reported twice fails even though the set
		// comparison would hide it.
		assertEquals(EXPECTED.size(), lines.size(), strategy + " wrote " + lines);
		assertEquals(EXPECTED, new HashSet<>(lines), strategy);
		assertTrue(printed.contains("-truematches: 3") && printed.contains("-matches: 3"), printed);
	}

	@Test
	public void joinsWithFarthestFirstAndMaximumSeparationPivots() throws Exception {
		for (String strategy : List.of("fft", "ms")) {
			assertJoin(strategy, () -> PridaRia.main(new String[] {dir + "/d", dir + "/" + strategy, "11", ",", strategy, "2", "0.7"}));
		}
	}

	@Test
	public void randomPivotsReportEachPairOnce() throws Exception {
		assertJoin("random", () -> PridaRia.main(new String[] {dir + "/d", dir + "/random", "11", ",", "random", "2", "0.7"}));
	}

	@Test
	public void tupelJoinGivesTheSameMatches() throws Exception {
		assertJoin("tupel", () -> PridaRiaTupel.main(new String[] {dir + "/d", dir + "/tupel", "11", ",", "fft", "2", "0.7"}));
	}

	@Test
	public void fieldMaskAndDelimiterPickTheIdAndBitColumns() throws Exception {
		// With mask 0101 and ';', the id comes from the second column and the bits from the
		// fourth, so x and y are ignored.
		Files.write(dir.resolve("m_org.csv"), List.of("x;7;y;1111000011110000"));
		Files.write(dir.resolve("m_dup.csv"), List.of("x;7;y;1111000011110001"));
		PridaRia.main(new String[] {dir + "/m", dir + "/mask", "0101", ";", "fft", "1", "0.7"});
		assertEquals(List.of("7,7,0.8888888888888888"), written("mask"));
	}

	@Test
	public void pivotFiltersDropNoPairThatComparingEveryPairFinds() throws Exception {
		Random random = new Random(7);
		List<Record> index = new ArrayList<>();
		List<Record> query = new ArrayList<>();
		for (int r = 0; r < 100; r++) {
			OpenBitSet value = new OpenBitSet(12);
			for (int b = 0; b < 12; b++) if (random.nextBoolean()) value.fastSet(b);
			index.add(new Record("i" + r, value));
			OpenBitSet noisy = value.clone();
			noisy.flip(random.nextInt(12));
			// Even rows query a one-bit flip of their own index record and odd rows reuse a random
			// earlier index record, so plenty of pairs pass the threshold.
			query.add(new Record("q" + r, r % 2 == 0 ? noisy : index.get(random.nextInt(index.size())).getValue()));
		}
		double treshold = 0.6;
		Set<String> expected = new HashSet<>();
		for (Record i : index) for (Record q : query)
			if (new JaccardSimilarity().calculateSimilarity(i.getValue(), q.getValue()) >= treshold)
				expected.add(i.getId() + "," + q.getId());

		List<Pivot> pivots = PridaRia.assignPivots(index, new FFTFinder(new HammingDistance()).findPivots(index, 20));
		// With threshold 0.6 the last argument is (1 - 0.6) / 0.6, about 0.667.
		List<Match> matches = PridaRia.match(pivots, query, treshold, (1 - treshold) / treshold);
		List<String> found = matches.stream().map(m -> m.getRecord1().getId() + "," + m.getRecord2().getId()).collect(Collectors.toList());

		assertTrue(expected.size() > 100, "too few pairs to test: " + expected.size());
		assertEquals(expected.size(), found.size(), "a pair was dropped or reported twice");
		assertEquals(expected, new HashSet<>(found));
	}

	@Test
	public void farthestFirstTakesTheRecordFarthestFromTheFirstPivotNext() {
		List<Record> records = new ArrayList<>();
		for (String bits : List.of("11110000", "11110001", "00001111", "11111100")) {
			OpenBitSet value = new OpenBitSet(bits.length());
			for (int b = 0; b < bits.length(); b++) if (bits.charAt(b) == '1') value.fastSet(b);
			records.add(new Record(bits, value));
		}
		// The first record becomes the first pivot, and its Hamming distances to the others are 1,
		// 8 and 2, so 00001111 comes next.
		List<Pivot> pivots = new FFTFinder(new HammingDistance()).findPivots(records, 2);
		assertEquals(List.of("11110000", "00001111"), pivots.stream().map(Record::getId).collect(Collectors.toList()));
		// Records picked as pivots are taken out of the input list, which leaves the other two in
		// their order.
		assertEquals(List.of("11110001", "11111100"), records.stream().map(Record::getId).collect(Collectors.toList()));
	}
}
