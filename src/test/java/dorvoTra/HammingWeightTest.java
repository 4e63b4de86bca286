/*
 * Writes two small bit-string files, runs HammingWeight.main on them and checks the scores it
 * writes for equal ids and for ids shifted by one.
 */
package dorvoTra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class HammingWeightTest {

	@Test
	public void scoresMatchesAndShiftedNonMatchesOfTheFirstQueryRecords(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("d_org.csv"), List.of("1,11110000", "2,00001111", "3,11001100"));
		Files.write(dir.resolve("d_dup.csv"), List.of("1,11110001", "2,00001111", "3,11111111"));

		HammingWeight.main(new String[] {dir + "/d", dir + "/out", "2", "0.5"});

		assertEquals(List.of("1\t0.8", "2\t1.0"), Files.readAllLines(dir.resolve("out_matches")));
		// 0.125 pairs org record 2 (00001111) with dup record 1 (11110001): one set bit shared of
		// eight set in either.
		assertEquals(List.of("2\t0.125", "3\t0.3333333333333333"), Files.readAllLines(dir.resolve("out_nonmatches")));
	}
}
