/*
 * Tests the quality programs by writing small datasets under the working folder, running each main
 * and comparing the result file or the whitespace-separated printed numbers. Several checks rest
 * on ids agreeing after integer division by ten.
 */
package quality;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testing.Printed;

// The programs read and write datasets/... under the folder they start in (target/work in the build)
public class QualityTest {

	/**
	 * Reverse order visits children before their folders, so each folder is empty when it is
	 * deleted and no earlier test's files stay behind.
	 */
	@BeforeEach
	public void clearDatasets() throws Exception {
		if (Files.exists(Paths.get("datasets"))) {
			try (Stream<Path> files = Files.walk(Paths.get("datasets"))) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	private static void write(String path, String... lines) throws Exception {
		Files.createDirectories(Paths.get(path).getParent());
		Files.write(Paths.get(path), List.of(lines));
	}

	private static List<String> printed(Printed.Program program) throws Exception {
		return List.of(Printed.by(program).trim().split("\\s+"));
	}

	@Test
	public void qualityCheckCountsSharedIdsAndEqualPairsOfEachMethod() throws Exception {
		write("datasets/index.csv", "1,a", "2,b", "3,c", "4,d");
		// Only ids 2 and 4 appear in both index and query.
		write("datasets/query.csv", "2,x", "4,y", "5,z");
		write("datasets/results/res/MSP_10_0.8_res.csv", "1\t1", "2\t3", "4\t4");
		write("datasets/results/res/SoundexN_10_0.8_res.csv", "5\t5");
		write("datasets/results/res/SoundexS_10_0.8_res.csv", "6\t7", "8\t8");

		QualityCheck.main(new String[] {"datasets/index.csv", "datasets/query.csv", "0.8", "10"});

		assertEquals(List.of("2", "2", "1", "3", "1", "0", "1", "1", "1", "2"),
				Files.readAllLines(Paths.get("datasets/results/res/Quality_10_0.8_res.csv")));
		// The run must leave results/tmp empty.
		assertEquals(0, new File("datasets/results/tmp").list().length);
	}

	@Test
	public void qualityCheckIIComparesIdsDividedByTen() throws Exception {
		write("datasets/index.csv", "10\ta", "21\tb", "35\tc");
		write("datasets/query.csv", "12\tx", "36\ty", "50\tz");
		// After dividing by ten, 10 and 12 agree, 21 and 35 do not, and 40 and 49 agree. Index and
		// query share 1 and 3.
		write("datasets/results/res/MSP_5_0.9_res.csv", "10\t12", "21\t35", "40\t49");

		QualityCheckII.main(new String[] {"datasets/index.csv", "datasets/query.csv", "0.9", "5"});

		assertEquals(List.of("2", "2", "1", "3"),
				Files.readAllLines(Paths.get("datasets/results/res/Quality_5_0.9_res.csv")));
	}

	@Test
	public void qualitycheck1CountsPairsThatAgreeAfterDividingByTen() throws Exception {
		write("datasets/results/done/quality/e1m/quality.csv", "10\t12", "21\t35", "40\t49");
		// These are the same pairs as above: two agree after dividing by ten and one does not.
		assertEquals(List.of("2", "1"), printed(() -> qualitycheck1.main(new String[0])));
	}

	@Test
	public void qualitycheck2WritesTheIdsRangePartitionedAndSorted() throws Exception {
		write("datasets/E/org_E_1000000_CLK.csv", "5\te", "3\tc", "9\ti", "1\ta", "7\tg", "2\tb");

		// Only the count of six ids is printed. The ids land in tmp/1 and tmp/2, which, read one
		// after the other, give them all in ascending order.
		assertEquals(List.of("6"), printed(() -> qualitycheck2.main(new String[0])));

		List<String> ids = new ArrayList<>(Files.readAllLines(Paths.get("datasets/results/tmp/1")));
		ids.addAll(Files.readAllLines(Paths.get("datasets/results/tmp/2")));
		assertEquals(List.of(1, 2, 3, 5, 7, 9), ids.stream().map(Integer::valueOf).collect(Collectors.toList()));
	}

	@Test
	public void qualitycheck3CountsAgreeingIdsAndNoPadding() throws Exception {
		// With no id files present, the program prints 0.
		assertEquals(List.of("0"), printed(() -> qualitycheck3.main(new String[0])));

		write("datasets/results/quality/aliceids", "10", "21", "35");
		// Divided by ten, alice's ids give 1, 2 and 3 and bob's give 1 and 3, so two agree.
		write("datasets/results/quality/bobids", "12", "36");
		assertEquals(List.of("2"), printed(() -> qualitycheck3.main(new String[0])));
	}
}
