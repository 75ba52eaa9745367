/*
 * Holds one candidate placement made by findPlacements: start cell, direction, and whether it
 * reuses letters already on the board.
 */
package com.fendenia.crossword;

class WordPosition{
    public int row, column;
    public CrossWord.Direction direction;
    public boolean crossed;

    public WordPosition(int row, int column, CrossWord.Direction direction, boolean crossed){
        this.row = row;
        this.column = column;
        this.direction = direction;
        this.crossed = crossed;
    }
}
