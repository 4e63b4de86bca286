/*
 * Runs the solmebex converters AddSpace and ImportData on small files in a temporary folder and
 * checks the lines they write.
 */
package solmebex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SolmebexTest {

    @Test
    public void addSpaceAppendsBySortOfLine(@TempDir final Path dir) throws Exception {
        Files.write(dir.resolve("in"), List.of("cn20469 a,", "cn20469 b", "other"));

        AddSpace.main(new String[] {dir + "/in", dir + "/out"});

        // The lines are compared as a set because their order is not fixed. The cn20469 line
        // ending in a comma gains a space, the other cn20469 line stays as it is, and other gains
        // a comma and a space.
        assertEquals(Set.of("cn20469 a, ", "cn20469 b", "other, "), new HashSet<>(Files.readAllLines(dir.resolve("out"))));
    }

    @Test
    public void importDataNumbersTheIdsAndSortsTheUnion(@TempDir final Path dir) throws Exception {
        Files.write(dir.resolve("org.csv"), List.of("zb7,a,b,c,d,e,f,g,h", "ab12,1,2,3,4,5,6,7,8"));
        Files.write(dir.resolve("dup.csv"), List.of("ab12,9,2,3,4,5,6,7,8"));

        ImportData.main(new String[] {dir + "/org.csv", dir + "/dup.csv", dir + "/out"});

        // Letters of an id become two-digit numbers and digits stay, so ab12 turns into 010212.
        // The lines come out sorted as strings.
        assertEquals(List.of("rec-010212-dup,9,2,3,4,5,6,7,8", "rec-010212-org,1,2,3,4,5,6,7,8", "rec-26027-org,a,b,c,d,e,f,g,h"),
                Files.readAllLines(dir.resolve("out")));
    }

    @Test
    public void convertToNumeralGivesZeroZeroForAnythingButALowerCaseLetter() {
        assertEquals("01", ImportData.convertToNumeral("a"));
        assertEquals("26", ImportData.convertToNumeral("z"));
        assertEquals("00", ImportData.convertToNumeral("A"));
        assertEquals("00", ImportData.convertToNumeral("7"));
    }
}
