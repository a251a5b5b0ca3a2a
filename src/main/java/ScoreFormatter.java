/**
 * What the score board asks of the game: the texts that head each table, and how a value reads.
 */
public interface ScoreFormatter {
	/**
	 * One row a table: the text id of its title, then the text id of its column.
	 */
	int[][] getPairTable();

	/**
	 * Text of the value in row `row` (from 0). ScoreBoard always passes column 0.
	 */
	String formatScore(int row, int column, int value);
}
