/*
 * Builds a word-search grid: AddWords clears the board, places words longest first, then fills
 * every remaining blank with a random uppercase letter. For each word, addWord first rejects it if
 * it already occurs inside the text of earlier placed words. Otherwise findPlacements tests every
 * cell in all eight directions through canPlace and checkPlacement, choosePlacement picks one
 * candidate by a fixed preference, and placeWord writes it. The board and placedText are state
 * shared by these steps, and free cells are marked by a space, so resetBoard must run before any
 * placement.
 */
package com.fendenia.crossword;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class CrossWord {

    private Random random;
    /**
     * Words placed since the last reset, each followed by a space; addWord searches it to detect
     * sub-words.
     */
    private StringBuilder placedText;
    /**
     * Letters that toString and isLetter treat as board content; both cases are listed, so
     * lowercase letters of placed words still print.
     */
    private final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    /**
     * Indexed board[row][column]; a space marks a free cell until AddWords fills it.
     */
    private char[][] board;
    private int columns, rows;

    public CrossWord(int colsNum, int rowsNum){
        columns = colsNum;
        rows = rowsNum;
        random = new Random();
        resetBoard();
    }

    @Override
    public String toString() {
        // Cells outside the alphabet print as a space, and rows are joined by newlines with none
        // after the last, so a 3 by 2 board gives three characters, a newline, then three more.
        String output = "";
        //For each horizontal line of text
        for(int y = 0; y < rows; y++){
            //For each character on each line
            for(int x = 0; x < columns; x++){
                output += (alphabet.contains(String.valueOf(board[y][x])))? board[y][x] : ' ';
            }
            if(y < rows - 1){
                output += "\n";
            }
        }
        return output;
    }

    public int getWidth() {
        return columns;
    }

    public int getHeight() {
        return rows;
    }

    public boolean isLetter(char c){
        return alphabet.contains(String.valueOf(c));
    }

    /**
     * Returns the live array, not a copy, so changes made by the caller alter the board.
     */
    public char[][] GetBoard(){
        return board;
    }

    private void resetBoard(){
        // The size comes from the rows and columns fixed at construction; clearing placedText here
        // makes sub-word checks start afresh with each AddWords call.
        board = new char[rows][columns];
        placedText = new StringBuilder();
        //For each horizontal line of text
        for(int y = 0; y < rows; y++){
            //For each character on each line
            for(int x = 0; x < columns; x++){
                board[y][x] = ' ';
            }
        }
    }

    private boolean isInBounds(int row, int column){
        return row >= 0 && column >= 0 && row < rows && column < columns;
    }

    /**
     * Translates a direction into a (rowStep, columnStep) pair, for example Left is (0, 1), so the
     * word runs toward higher columns, and BottomLeft is (-1, 1); placeWord uses the same pairs,
     * and the two must stay in step.
     */
    private CanBePlaceEnum canPlace(String word, int row, int column, Direction direction){
        return (direction.equals(Direction.Left))? checkPlacement(word, row, column, 0, 1) :
                (direction.equals(Direction.TopLeft))? checkPlacement(word, row, column, 1, 1) :
                (direction.equals(Direction.Top))? checkPlacement(word, row, column, 1, 0) :
                (direction.equals(Direction.TopRight))? checkPlacement(word, row, column, 1, -1) :
                (direction.equals(Direction.Right))? checkPlacement(word, row, column, 0, -1) :
                (direction.equals(Direction.BottomRight))? checkPlacement(word, row, column, -1, -1) :
                (direction.equals(Direction.Bottom))? checkPlacement(word, row, column, -1, 0) :
                (direction.equals(Direction.BottomLeft))? checkPlacement(word, row, column, -1, 1) :
                CrossWord.CanBePlaceEnum.No;
    }

    /**
     * Walks one cell per letter from (row, column) and fails at the first cell that is out of
     * bounds or holds a different character. Example: "CAT" at row 2, column 0 with steps (0, 1)
     * checks (2,0), (2,1) and (2,2); if (2,1) already holds 'A' and the others are blank, the
     * result is YesCrossed. Matching is case-sensitive, and an empty word passes everywhere with
     * Yes.
     */
    private CanBePlaceEnum checkPlacement(String word, int row, int column, int rowStep, int columnStep){
        boolean crossing = false;
        for(int i=0;i<word.length();i++){
            if(!isInBounds(row, column) || (board[row][column] != ' ' && board[row][column] != word.charAt(i))){
                return CrossWord.CanBePlaceEnum.No;
            }else if(board[row][column] == word.charAt(i)){
                crossing = true;
            }
            row += rowStep;
            column += columnStep;
        }
        return (crossing)? CrossWord.CanBePlaceEnum.YesCrossed : CrossWord.CanBePlaceEnum.Yes;
    }

    /**
     * The checks are separate ifs, but a direction equals only one value, so the word is written
     * once.
     */
    private void placeWord(String word, int row, int column, Direction direction){
        if(direction.equals(Direction.Left)){
            writeWord(word, row, column, 0, 1);
        }
        if(direction.equals(Direction.TopLeft)){
            writeWord(word, row, column, 1, 1);
        }
        if(direction.equals(Direction.Top)){
            writeWord(word, row, column, 1, 0);
        }
        if(direction.equals(Direction.TopRight)){
            writeWord(word, row, column, 1, -1);
        }
        if(direction.equals(Direction.Right)){
            writeWord(word, row, column, 0, -1);
        }
        if(direction.equals(Direction.BottomRight)){
            writeWord(word, row, column, -1, -1);
        }
        if(direction.equals(Direction.Bottom)){
            writeWord(word, row, column, -1, 0);
        }
        if(direction.equals(Direction.BottomLeft))
        {
            writeWord(word, row, column, -1, 1);
        }
    }

    /**
     * There is no bounds check here, so the position must be one that checkPlacement accepted on
     * the current board, as choosePlacement guarantees for addWord.
     */
    private void writeWord(String word, int row, int column, int rowStep, int columnStep){
        for(int i=0;i<word.length();i++){
            board[row][column] = word.charAt(i);
            row += rowStep;
            column += columnStep;
        }
    }

    /**
     * Sorts the caller's array in place, so the caller sees it reordered, and the returned pairs
     * follow that sorted order.
     */
    public List<Pair<String, AddResult>> AddWords(String[] words) {
        List<Pair<String, AddResult>> result;
        resetBoard();
        result = new ArrayList<Pair<String, AddResult>>();
        // Longest words first
        Arrays.sort(words, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return compareByLength(a, b);
            }
            public int compareByLength(String a, String b) {
                return a.length() < b.length() ? 1 : a.length() > b.length() ? -1 : 0;
            }
        });
        //Add words
        for (String w : words) {
            result.add(new Pair<String, AddResult>(w, addWord(w)));
        }
        //place random letters where blanks are
        String correctedAlphabet = alphabet.toUpperCase();
        for(int y = 0; y < rows; y++){
            for(int x = 0; x < columns; x++){
                // Filled cells no longer hold a space, so this must run only after every word is
                // placed.
                if(board[y][x] == ' '){
                    board[y][x] = correctedAlphabet.charAt(random.nextInt(alphabet.length()));
                }
            }
        }
        return result;
    }

    private AddResult addWord(String word){
        AddResult result;
        //check to see if word is a substring of a placed word
        if(placedText.indexOf(word) >= 0){
            result = AddResult.Unsuccessfully_SubWord;
        }else {
            //Find all possible placements
            WordPosition placement = choosePlacement(word);
            if (placement != null) {
                //Place the word
                placeWord(word, placement.row, placement.column, placement.direction);
                result =  AddResult.Successfully;
                // Only placed words join placedText, so a word rejected for space never blocks
                // later ones. The blank between them keeps a word across two of them from
                // counting as a sub-word.
                placedText.append(word).append(' ');
            } else {
                result = AddResult.Unsuccessfully_NotEnoughSpace;
            }
        }
        return result;
    }

    /**
     * Tries each cell in row-major order and each direction in enum order, giving up to rows ×
     * columns × 8 candidates, each tagged with whether it crosses an existing letter.
     */
    private List<WordPosition> findPlacements(String word){
        List<WordPosition> options = new ArrayList<WordPosition>();
        for(int y = 0; y < rows; y++){
            for(int x = 0; x < columns; x++){
                //loop through all directions
                for(Direction direction : Direction.values()){
                    CanBePlaceEnum placementCheck = canPlace(word, y, x, direction);
                    if(placementCheck.equals(CanBePlaceEnum.Yes)){
                        options.add(new WordPosition(y, x, direction, false));
                    }else if(placementCheck.equals(CanBePlaceEnum.YesCrossed)){
                        options.add(new WordPosition(y, x, direction, true));
                    }
                }
            }
        }
        return options;
    }

    /**
     * Preference order is crossed diagonal, crossed straight, uncrossed diagonal, then anything
     * left; a uniformly random pick is made within the first non-empty tier. The tier lists hold
     * indexes into options, and the method returns null when the word fits nowhere.
     */
    private WordPosition choosePlacement(String word){
        List<WordPosition> options = findPlacements(word);
        List<Integer> uncrossedDiagonalCases = new ArrayList<>();
        List<Integer> crossedStraightCases = new ArrayList<>();
        List<Integer> crossedDiagonalCases = new ArrayList<>();
        for(int i=0;i<options.size();i++){
            WordPosition option = options.get(i);
            if(CrossWordUtils.isDiagonal(option)){
                if(option.crossed){
                    crossedDiagonalCases.add(i);
                }else{
                    uncrossedDiagonalCases.add(i);
                }
            }else {
                if (option.crossed){
                    crossedStraightCases.add(i);
                }
            }
        }
        if (crossedDiagonalCases.size() > 0) {
            return options.get(crossedDiagonalCases.get(random.nextInt(crossedDiagonalCases.size())));
        }
        if (crossedStraightCases.size() > 0) {
            return options.get(crossedStraightCases.get(random.nextInt(crossedStraightCases.size())));
        }
        if (uncrossedDiagonalCases.size() > 0) {
            return options.get(uncrossedDiagonalCases.get(random.nextInt(uncrossedDiagonalCases.size())));
        }
        // By here the three tier lists are empty, so every remaining option is an uncrossed
        // straight one.
        if (options.size() > 0) {
            return options.get(random.nextInt(options.size()));
        }
        return null;
    }

    /**
     * Outcome reported for each word by AddWords.
     */
    public enum AddResult {
        Successfully,
        Unsuccessfully_SubWord,
        Unsuccessfully_NotEnoughSpace
    }

    /**
     * Yes means the word fits using only blank cells; YesCrossed means it reuses at least one
     * matching letter.
     */
    public enum CanBePlaceEnum{
        Yes,
        YesCrossed,
        No
    }

    /**
     * Step pairs for each value are set in canPlace and placeWord; CrossWordUtils.isDiagonal
     * treats the four two-part values as diagonals.
     */
    public enum Direction {
        Left,
        TopLeft,
        Top,
        TopRight,
        Right,
        BottomRight,
        Bottom,
        BottomLeft
    }

}
