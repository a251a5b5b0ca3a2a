/**
 * Tuning tables; each row of awayTeamStats has twelve entries and fieldSizes holds min/max pairs.
 */
public final class GameConstants {
    public static final int[] homeKeeperStats = {80, 40, 50};
    public static final int[][] homePlayerStats = {{90, 80, 60}, {70, 90, 75}, {70, 95, 85}};
    public static final int[][] awayTeamStats = {{60, 40, 35, 50, 45, 30, 40, 50, 45, 40, 55, 45},
            {65, 50, 45, 55, 55, 40, 45, 55, 50, 35, 65, 65}, {70, 50, 50, 55, 60, 45, 50, 60, 55, 40, 65, 65},
            {70, 50, 55, 65, 60, 45, 50, 65, 55, 55, 70, 65}, {70, 55, 60, 60, 65, 55, 50, 65, 60, 70, 70, 70},
            {70, 55, 60, 70, 65, 60, 70, 70, 65, 70, 75, 70}, {75, 60, 65, 80, 65, 65, 70, 70, 70, 70, 75, 75},
            {80, 65, 65, 90, 70, 60, 70, 80, 75, 70, 80, 85}, {85, 65, 70, 90, 75, 75, 80, 90, 85, 80, 90, 90}};
    public static final int[][] fieldSizes = {{6000, 8000}, {5000, 8000}, {7000, 10000}, {6000, 7000}, {6000, 10000},
            {4500, 8000}, {5000, 7000}, {6000, 9000}, {7000, 10000}};
}
