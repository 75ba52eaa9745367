package com.fendenia.widget;

import android.database.DataSetObserver;
import android.graphics.Point;
import android.util.Pair;

import java.util.Collection;
import java.util.List;

/**
 * Supplies the board letters and the target words to a word-search view, reports where found words
 * lie, and notifies registered observers when this data changes.
 */
public interface WordSearchAdapter {

	/**
	 * Return an array of characters consisting of the discovery table.
	 */
	char[][] getBoardChars();

	/**
	 * Returns a list containing the words that should be found.
	 * 
	 * @return key words
	 */
	List<String> getWords();

	/**
	 * @return word if any in the specified path, return null otherwise
	 */
	String selectWordAlong(Point start, Point end);

	/**
	 * @return a collection containing pairs of points showing begin and end of
	 *         each match
	 */
	Collection<Pair<Point, Point>> getFoundWordsPosition();

	/**
	 * Registers an observer to be notified when the data changes.
	 * */
	void registerDataSetObserver(DataSetObserver observer);

	/**
	 * unregister an specified observer from listener list
	 * */
	void unregisterDataSetObserver(DataSetObserver observer);

	void setDimention(int cols, int rows);
}
