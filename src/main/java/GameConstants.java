/**
 * Holds a y offset 35 above the logical height and five tile indices.
 */
interface GameConstants {
    int baseOffset = Game.getLogicalHeight() - 35;
    int[] tileIndices = new int[]{7, 9, 13, 15, 16};
}
