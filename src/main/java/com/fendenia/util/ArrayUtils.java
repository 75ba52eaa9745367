/*
 * Static helpers: null-aware array membership, in-place array reversal, and a random sample of a
 * list that never reuses a position.
 */
package com.fendenia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ArrayUtils {
	public static <T> boolean contains(T[] array, final T v) {
		for (T e : array)
			if (e == null ? v == null : v != null && e.equals(v))
				return true;

		return false;
	}

	public static <T> void reverse(T[] array) {
		// Swaps from both ends inward; an odd middle element stays put, and length 0 or 1 does
		// nothing.
		for (int i = 0, j = array.length - 1; i < j; i++, j--) {
			T tmp = array[i];
			array[i] = array[j];
			array[j] = tmp;
		}
	}

	public static <AnyType> List<AnyType> getRandomList(List<AnyType> srcObjects, int size) {
		List<AnyType> dstObjects = null;
		// A null source or a size above its length gives null; a size equal to its length returns
		// a shuffled copy.
		if (srcObjects != null && size <= srcObjects.size()) {
			dstObjects = new ArrayList<AnyType>(size);

			List<Integer> randomSrcObjIndices = new ArrayList<Integer>(srcObjects.size());
			for (int i = 0; i < srcObjects.size(); ++i)
				randomSrcObjIndices.add(i);

			Random random = new Random();
			int randomIndice;
			for (int i = 0; i < size; ++i) {
				randomIndice = random.nextInt(randomSrcObjIndices.size());
				dstObjects.add(srcObjects.get(randomSrcObjIndices.get(randomIndice)));
				// Removing the drawn index means no position is picked twice; with 5 items and
				// size 2, the draws come from 5 indices and then from 4.
				randomSrcObjIndices.remove(randomIndice);
			}

		}
		return dstObjects;
	}
}
