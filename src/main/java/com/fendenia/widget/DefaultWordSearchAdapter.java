package com.fendenia.widget;

import android.database.DataSetObserver;
import android.graphics.Point;
import android.util.Log;
import android.util.Pair;

import com.fendenia.crossword.CrossWord;
import com.fendenia.crossword.CrossWordUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The implementation of the {@link WordSearchAdapter} interface.
 *
 */
public class DefaultWordSearchAdapter implements WordSearchAdapter {

	private List<String> words;
	private CrossWord crossWord;
	private List<String> placedWords;
	/**
	 * Keyed by word, so each placed word can be recorded as found only once, with the endpoints of
	 * its selection.
	 */
	private HashMap<String, Pair<Point, Point>> foundWordPositions;
	private List<DataSetObserver> observers;

	/**
	 * Initializes the word search adapter and generates the puzzle.
	 * The puzzle's grid size of the word search could be changed later using
	 * {@link #setDimention(int, int)} method.
	 * 
	 * The constructor will try to generate the puzzle with size:
	 * (colsNum * rowsNum) up to MAX_TRY times while some word does not
	 * fit. Every word that could not be placed is logged as an error.
	 * 
	 * @param wordlist
	 *            A list of words to be placed into the puzzle grid
	 * @param colsNum
	 *            The number of columns of the puzzle grid
	 * @param rowsNum
	 *            The number of rows of the puzzle grid
	 */
	public DefaultWordSearchAdapter(List<String> wordlist, int colsNum, int rowsNum) {
		// The list is kept as given and read again on every call to setDimention.
		words = wordlist;
		observers = new ArrayList<DataSetObserver>();
		// Observers must already exist here because setDimention ends by notifying them.
		setDimention(colsNum, rowsNum);
	}
	
	private void notifyChanged() {
		for (DataSetObserver observer : observers) {
			observer.onChanged();
		}
	}
	private void notifyInvalidated() {
		for (DataSetObserver observer : observers) {
			observer.onInvalidated();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public char[][] getBoardChars() {
		return crossWord.GetBoard();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String selectWordAlong(final Point from, final Point to) {
		// Returns "" when the span cannot be selected, the word was not placed, or it is already
		// found; only a new find notifies observers.
		if (CrossWordUtils.canBeSelected(from, to)) {
			String word = CrossWordUtils.getWord(crossWord.GetBoard(), from, to);
			if (placedWords.contains(word) && ! foundWordPositions.containsKey(word)) {
				foundWordPositions.put(word, new Pair<Point, Point>(from, to));
				notifyChanged();
				return word;
			}
		}
		
		return "";
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<Pair<Point, Point>> getFoundWordsPosition() {
		return foundWordPositions.values();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> getWords() {
		return placedWords;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDimention(int colsNum, int rowsNum) {
		final int MAX_TRY = 5;
		// A new grid invalidates earlier finds, so the found map is cleared along with the board.
		foundWordPositions = new HashMap<String, Pair<Point, Point>>();
		crossWord = new CrossWord(colsNum, rowsNum);
		List<Pair<String, CrossWord.AddResult>> response = null;
		for (int i = 0; i < MAX_TRY; i++) {
			// Each attempt passes the full word list to the same CrossWord.
			response = crossWord.AddWords(words.toArray(new String[words.size()]));
			boolean needBreak = true;
			for(final Pair<String, CrossWord.AddResult> r : response) {
				if (! r.second.equals(CrossWord.AddResult.Successfully)) {
					Log.e("WordSearchViewAdapter", String.format("Error on word %s (%s)",
							r.first, r.second.toString()));
				}
				// Only lack of space causes a retry; other failures are logged and accepted. With
				// MAX_TRY 5 there are at most five attempts, logged as retries #2 to #5.
				needBreak &= ! r.second.equals(CrossWord.AddResult.Unsuccessfully_NotEnoughSpace);
			}
			if (needBreak)
				break;
			else
				Log.e("WordSearchViewAdapter", String.format("Retry #%d", i+2));
		}
		//fill placedWords
		placedWords = new ArrayList<String>();
		// response stays null only when MAX_TRY allows no attempt.
		if (response != null) {
			for (Pair<String, CrossWord.AddResult> pair : response) {
				// Only the last attempt counts, and only placed words can later be found by
				// selectWordAlong.
				if (pair.second.equals(CrossWord.AddResult.Successfully)) {
					placedWords.add(pair.first);
				}
			}
		}
		// Invalidated rather than changed, because the whole board was replaced.
		notifyInvalidated();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Duplicates are ignored so an observer is notified once per event.
		if (! observers.contains(observer))
			observers.add(observer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observers.contains(observer))
			observers.remove(observer);
	}
}
