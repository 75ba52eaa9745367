/*
 * Helpers for reading a selection between two points on a character grid. The slope of the x
 * difference over the y difference, as a float, tells the shape: 0 or infinite for a straight
 * line, magnitude 1 for a diagonal, and NaN from 0/0 for a single point. The step walkers then
 * visit each cell from start to end inclusive, indexing grids as grid[x][y].
 */
package com.fendenia.crossword;

import android.graphics.Point;

public class CrossWordUtils {
    /**
     * Example: start (2,2) and new point (5,5) give -3/-3 = 1 and are accepted; (2,2) to (4,3)
     * gives 2 and is rejected.
     */
    public static boolean canBeSelected(Point start, Point newPoint) {
        float slope = (float) (start.x - newPoint.x) / (start.y - newPoint.y);

        return slope == 0 || Float.isInfinite(slope) || Float.isNaN(slope) || Math.abs(slope) == 1;
    }

    public static String getWord(char[][] grid, Point start, Point end) {
        float slope = (float) (start.x - end.x) / (start.y - end.y);

        // A single point (NaN) uses steps 0,0, so exactly one character is read; any other slope
        // yields an empty string.
        return
                slope == 0 ? getWord(grid, start, end, 0, start.y >= end.y ? -1 : 1) :
                Float.isInfinite(slope) ? getWord(grid, start, end, start.x >= end.x ? -1 : 1, 0) :
                Float.isNaN(slope) ? getWord(grid, start, end, 0, 0) :
                Math.abs(slope) == 1 ? getWord(grid, start, end, start.x < end.x ? 1 : -1, start.y >= end.y ? -1 : 1) :
                "";
    }

    /**
     * The steps must lead from start exactly onto end, since the loop stops only there; for
     * example, start (1,1), end (3,3) and steps 1,1 read (1,1), (2,2) and (3,3).
     */
    public static String getWord(char[][] grid, Point start, Point end, int dx, int dy) {
        StringBuilder sb = new StringBuilder();

        int x = start.x, y = start.y;

        while (x != end.x || y != end.y) {
            sb.append(grid[x][y]);
            x += dx;
            y += dy;
        }

        if (x == end.x && y == end.y) {
            sb.append(grid[x][y]);
        }

        return sb.toString();
    }

    public static boolean isDiagonal(WordPosition wordPosition) {
        return wordPosition.direction.equals(CrossWord.Direction.TopLeft) ||
                wordPosition.direction.equals(CrossWord.Direction.TopRight) ||
                wordPosition.direction.equals(CrossWord.Direction.BottomRight) ||
                wordPosition.direction.equals(CrossWord.Direction.BottomLeft);
    }

    /**
     * Unlike getWord, an equal start and end give NaN, which matches no branch here, so the result
     * is false.
     */
    public static boolean isInPath(Point start, Point end, Point newPoint) {
        float slope = (float) (start.x - end.x) / (start.y - end.y);

        return
                slope == 0 ? isPointOnPath(start, end, newPoint, 0, start.y >= end.y ? -1 : 1) :
                        Float.isInfinite(slope) ? isPointOnPath(start, end, newPoint, start.x >= end.x ? -1 : 1, 0) :
                                Math.abs(slope) == 1 ? isPointOnPath(start, end, newPoint, start.x < end.x ? 1 : -1, start.y >= end.y ? -1 : 1) :
                                        false;
    }

    private static boolean isPointOnPath(Point start, Point end, Point newPoint, int dx, int dy) {
        int x = start.x, y = start.y;

        while (x != end.x || y != end.y) {
            if (x == newPoint.x && y == newPoint.y) {
                return true;
            }
            x += dx;
            y += dy;
        }

        return x == newPoint.x && y == newPoint.y;
    }

}
