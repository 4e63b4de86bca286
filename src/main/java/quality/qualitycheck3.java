/*
 * Counts ids shared by two text lists, one integer per line, after dividing every id by ten. Both
 * files are read into fixed-size arrays, then a single merge walk counts equal entries, which
 * requires both lists to be sorted ascending after division.
 */
package quality;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class qualitycheck3 {
	public static void main(String[] args) throws Exception {
		
		int maxa = 800000;
		int maxb = 200000;
		
		int[] aliceIds = new int[maxa];
		int[] bobIds = new int[maxb];
		
		String line;
		int i = 0;
		int j = 0;
		int matches = 0;
		
		// Any IOException, including a missing file, is swallowed and keeps the lines read so far;
		// more than 800000 lines throws ArrayIndexOutOfBoundsException.
		try (BufferedReader br = new BufferedReader(new FileReader("datasets/results/quality/aliceids"))) {
			while ((line = br.readLine()) != null) {
				aliceIds[i] = Integer.parseInt(line) /10;
				i++;
			}
		} catch (IOException e) {
		}
		
		try (BufferedReader br2 = new BufferedReader(new FileReader("datasets/results/quality/bobids"))) {
			while ((line = br2.readLine()) != null) {
				bobIds[j] = Integer.parseInt(line) /10;
				j++;
			}
		} catch (IOException e) {
		}
		
		// merge-style walk over both id lists, counting equal entries
		maxa = i;
		// Limits the walk to the entries actually read rather than the array capacity.
		maxb = j;
		i = 0;
		j = 0;
		// Each match consumes one entry from each list: alice [1,2,2] and bob [2,2,3] give 2, as 1
		// < 2 advances i, then two equal steps follow.
		while( i < maxa && j < maxb){
			if (aliceIds[i] < bobIds[j]){
				i++;
			} else if (aliceIds[i] == bobIds[j]) {
				matches++;
				i++;
				j++;
			} else if (aliceIds[i] > bobIds[j]) {
				j++;
			}
		}
		
		System.out.println(matches);

	}
}
