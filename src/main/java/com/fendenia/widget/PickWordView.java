/*
 * A word-picking puzzle view that stacks a centered row of blank answer slots above a rows-by-cols
 * grid, where the target word's letters are scattered among random filler letters. initBoard fills
 * a char table through createBoard and turns it into buttons through buildViews. Tapping a grid
 * cell moves its letter into the first blank slot and blanks the cell; tapping a filled slot sends
 * the letter back to the cell it came from. Once every slot is filled, checkAnswer compares the
 * spelled word, notifies the listener and restyles the slots. Drawables and text size are read
 * when buttons are created, so they must be set before initBoard.
 */
package com.fendenia.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.fendenia.util.ArrayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PickWordView extends LinearLayout {
	/**
	 * Source of filler letters for grid cells that do not hold a letter of the word.
	 */
	private final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private final int zeroOffset = 0;
	private final Object lock = new Object();

	private String word;
	private int rows, cols;
	private LetterButton[] letterButtons;
	private LetterButton[][] gridButtons;
	private OnPickWordListener listener;
	/** The pending reset of a missed answer, dropped when a new letter is placed before it runs. */
	private Runnable missedReset;

	private Drawable itemBackground;
	private Drawable itemBlankBackground;
	private Drawable matchedDrawable;
	private Drawable missedDrawable;

	/**
	 * A negative value keeps the letter button's own padding on that side; applyStyle reads these
	 * values each time it runs.
	 */
	private int paddingLeft = -1, paddingTop = -1, paddingRight = -1, paddingBottom = -1;
	private int textSizeUnit = TypedValue.COMPLEX_UNIT_SP;
	private float textSize = 25;

	private enum AnswerStyle {
		MATCHED, MISSED, DEFAULT;
	}

	public interface OnPickWordListener {
		void onAddLetter();

		void onRemoveLetter();

		void onMatchWord();

		void onTryFail();
	}

	/**
	 * Two stacked buttons: the lower one always shows the blank background, and letterView on top
	 * shows the letter with the current answer style. The cell's last value is kept so it can be
	 * restored after being blanked.
	 */
	private class LetterButton extends FrameLayout {
		private Button letterView;
		private boolean blank = true;
		private int row, col;
		private String value;

		public LetterButton(Context context) {
			super(context);
			setBackgroundColor(Color.TRANSPARENT);
			// create wrapper button to show background
			Button wrapperButton = new Button(context, null, 0);
			wrapperButton.setBackgroundDrawable(itemBlankBackground);
			this.addView(wrapperButton);
			// button for show letter
			letterView = new Button(context, null, 0);
			letterView.setTextColor(Color.BLACK);
			letterView.setTextSize(textSizeUnit, textSize);
			letterView.setGravity(Gravity.CENTER);
			applyStyle(AnswerStyle.DEFAULT);
			this.addView(letterView);
		}

		public String getLetter() {
			return letterView.getText().toString();
		}

		/**
		 * A null value keeps the stored value, so setLetter(false, null) restores the previous
		 * letter. Blanking with null clears the text, which makes getLetter return an empty string
		 * for empty slots.
		 */
		public void setLetter(boolean blank, String value) {
			this.blank = blank;
			if (value != null) this.value = value;

			if (blank) {
				hideLetter();
				letterView.setText(value == null ? "" : value);
			} else {
				showLetter();
				applyStyle(AnswerStyle.DEFAULT);
				letterView.setText(value == null ? this.value != null ? this.value : "" : value);
			}
		}

		public boolean isBlank() {
			return blank;
		}

		public void setPosition(int row, int col) {
			this.row = row;
			this.col = col;
		}

		public Pair<Integer, Integer> getPosition() {
			return new Pair<Integer, Integer>(row, col);
		}

		private void hideLetter() {
			animateLetter(false);
		}

		private void showLetter() {
			animateLetter(true);
		}

		/**
		 * Scales the letter from or to zero around its center over 300 ms with an overshoot. The
		 * end callback checks the blank flag as it stands when the animation ends, so a state
		 * change during the animation decides the final visibility.
		 */
		private void animateLetter(boolean show) {
			letterView.clearAnimation();
			Animation anim = show ? new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f) : new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(300);
			anim.setInterpolator(new OvershootInterpolator(1.5f));
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					letterView.setVisibility(VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (blank) letterView.setVisibility(INVISIBLE);
				}
			});
			letterView.startAnimation(anim);
		}

		/**
		 * Sets a background only on non-blank buttons, so empty slots keep showing the wrapper's
		 * blank background; padding is applied in every case.
		 */
		@SuppressWarnings("deprecation")
		// setBackgroundDrawable
		private void applyStyle(AnswerStyle style) {
			if (!blank) {
				switch (style) {
				case MATCHED:
					letterView.setBackgroundDrawable(matchedDrawable);
					break;
				case MISSED:
					letterView.setBackgroundDrawable(missedDrawable);
					break;
				case DEFAULT:
					letterView.setBackgroundDrawable(itemBackground);
					break;
				}
			}
			// Set letter padding
			letterView.setPadding(paddingLeft >= 0 ? paddingLeft : letterView.getPaddingLeft(),
					paddingTop >= 0 ? paddingTop : letterView.getPaddingTop(), paddingRight >= 0 ? paddingRight
							: letterView.getPaddingRight(), //
					paddingBottom >= 0 ? paddingBottom : letterView.getPaddingBottom());
		}
	}

	public PickWordView(Context context) {
		this(context, null);
	}

	public PickWordView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns false without building anything when the word cannot fit; the answer row needs one
	 * slot per letter within cols, so a 5-letter word needs colsNo of at least 5.
	 */
	public boolean initBoard(String text, int colsNo, int rowsNo) {
		word = text;
		cols = colsNo;
		rows = rowsNo;

		if (text.length() > colsNo) return false;

		char[][] chars = createBoard();
		if (chars != null) {
			buildViews(chars);
			return true;
		} else
			return false;
	}

	/**
	 * Example: word "CAT" on 4 columns by 3 rows gives 12 cells, 3 of which are chosen through
	 * ArrayUtils.getRandomList to hold C, A and T. The remaining 9 get random capital letters.
	 */
	private char[][] createBoard() {
		if (word.length() > cols * rows) return null;

		char[][] chars = new char[rows][cols];
		// Randomly create indeces
		List<Pair<Integer, Integer>> indeces = new ArrayList<Pair<Integer, Integer>>(cols * rows);
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++) {
				indeces.add(new Pair<Integer, Integer>(r, c));
			}
		List<Pair<Integer, Integer>> randomIndeces = ArrayUtils.getRandomList(indeces, word.length());
		// Place word in random positions
		for (int i = 0; i < word.length(); i++) {
			Pair<Integer, Integer> pair = randomIndeces.get(i);
			chars[pair.first][pair.second] = word.charAt(i);
			// Pair equality compares both coordinates, so this drops the used cell and the fill
			// loop below covers only cells without a word letter.
			indeces.remove(pair);
		}
		// Fill the rest with random values
		Random gen = new Random();
		for (Pair<Integer, Integer> pair : indeces) {
			chars[pair.first][pair.second] = alphabet.charAt(gen.nextInt(alphabet.length()));
		}

		return chars;
	}

	private void buildViews(char[][] chars) {
		this.removeAllViews();
		this.setOrientation(LinearLayout.VERTICAL);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		layout.setLayoutParams(layoutParams);
		// build answer letters
		letterButtons = new LetterButton[word.length()];
		for (int i = 0; i < word.length(); i++) {
			final LetterButton button = new LetterButton(getContext());
			button.setLetter(true, null);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// isEnabled here is the board's own state, so disabling the view ignores taps
					// on slots and cells.
					if (isEnabled()) {
						removeLetter(button);
					}
				}
			});

			letterButtons[i] = button;
			layout.addView(button);
		}

		this.addView(layout);

		TableLayout tableLayout = new TableLayout(this.getContext());
		LinearLayout.LayoutParams childTableParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		childTableParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		tableLayout.setLayoutParams(childTableParams);
		// build buttons
		gridButtons = new LetterButton[rows][cols];
		for (int r = 0; r < rows; r++) {
			TableRow row = new TableRow(getContext());
			for (int c = 0; c < cols; c++) {
				LetterButton button = new LetterButton(getContext());
				// Grid cells start filled; calling setLetter also applies the default background.
				button.setLetter(false, String.valueOf(chars[r][c]));

				final int rowIndex = r;
				final int colIndex = c;
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isEnabled()) {
							LetterButton button = fillLetter(rowIndex, colIndex);
							if (button != null) checkAnswer(button);
						}
					}
				});

				gridButtons[r][c] = button;
				row.addView(button);
			}
			tableLayout.addView(row);
		}

		this.addView(tableLayout);
		this.requestLayout();
	}

	/**
	 * Returns the answer slot that received the letter, or null when the cell is already empty or
	 * no slot is blank. The slot stores the cell's position so removeLetter can give the letter
	 * back.
	 */
	private LetterButton fillLetter(int row, int col) {
		synchronized (lock) {
			// Any tap on a grid cell cancels a pending missed-answer reset before the cell is
			// examined.
			removeCallbacks(missedReset);

			LetterButton gridButton = gridButtons[row][col];
			if (!gridButton.isBlank()) {
				for (LetterButton ansButtonView : letterButtons) {
					if (ansButtonView.isBlank()) {
						ansButtonView.setPosition(row, col);
						ansButtonView.setLetter(false, gridButton.getLetter());
						gridButton.setLetter(true, null);
						if (listener != null) listener.onAddLetter();
						return ansButtonView;
					}
				}
			}

			return null;
		}
	}

	private void removeLetter(LetterButton button) {
		synchronized (lock) {
			if (!button.isBlank()) {
				// Restores the source cell from its stored value, then empties the slot.
				gridButtons[button.getPosition().first][button.getPosition().second].setLetter(false, null);
				button.setLetter(true, null);
				if (listener != null) listener.onRemoveLetter();
			}
		}
	}

	/**
	 * Does nothing until every slot is filled. On a miss, the last placed letter is returned after
	 * 500 ms. Example: word "CAT" spelled as "CTA" shows the missed style, and then the last
	 * letter goes back to the grid.
	 */
	private boolean checkAnswer(final LetterButton button) {
		for (LetterButton letterButton : letterButtons)
			if (letterButton.isBlank()) return false;

		StringBuilder builder = new StringBuilder();
		for (LetterButton letterButton : letterButtons)
			builder.append(letterButton.getLetter());

		// The comparison ignores case, so typed or generated letters in any case match the word.
		if (builder.toString().equalsIgnoreCase(word)) {
			if (listener != null) listener.onMatchWord();
			updateAnswerStyle(AnswerStyle.MATCHED);
			return true;
		} else {
			// Kept in missedReset so that fillLetter can cancel the reset when the player taps the
			// grid again before it runs.
			this.postDelayed(missedReset = new Runnable() {
				@Override
				public void run() {
					updateAnswerStyle(AnswerStyle.DEFAULT);
					removeLetter(button);
				}
			}, 500);
			if (listener != null) listener.onTryFail();
			updateAnswerStyle(AnswerStyle.MISSED);
			return false;
		}
	}

	/**
	 * Applies the style to every answer slot; slots that are blank keep their blank background.
	 */
	protected void updateAnswerStyle(AnswerStyle style) {
		for (LetterButton button : letterButtons)
			button.applyStyle(style);
	}

	/**
	 * Makes every slot and cell an equal square, with height for rows plus one answer row. Nothing
	 * is adjusted before initBoard because letterButtons is still null.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Set square size of each item button
		if (letterButtons != null) {
			int viewPaddingWidth = getPaddingLeft() + getPaddingRight();
			int viewPaddingHeight = getPaddingTop() + getPaddingBottom();
			int viewWidth = getMeasuredWidth() - viewPaddingWidth;
			int viewHeight = getMeasuredHeight() - viewPaddingHeight;
			// Because initBoard rejects words longer than cols, this is always cols, which keeps
			// the column loop below inside gridButtons.
			int itemColumns = Math.max(letterButtons.length, cols);
			int itemMargin = 0;

			// Derive the wrapped dimension from the other one
			ViewGroup.LayoutParams params = this.getLayoutParams();
			// With match_parent width and wrap_content height, the height is taken from the width.
			// Example: 480 px wide with 6 columns and 4 rows gives 80 px items and 5 × 80 = 400
			// px. The opposite case derives the width from the height.
			if (params.width == LayoutParams.MATCH_PARENT && params.height == LayoutParams.WRAP_CONTENT) {
				int viewItemWidth = (viewWidth - (itemColumns - 1) * itemMargin) / itemColumns;
				viewHeight = (rows + 1) * viewItemWidth + rows * itemMargin;
				this.setMeasuredDimension(viewWidth + viewPaddingWidth, viewHeight + viewPaddingHeight);
			} else if (params.width == LayoutParams.WRAP_CONTENT && params.height == LayoutParams.MATCH_PARENT) {
				int viewItemHeight = (viewHeight - rows * itemMargin) / (rows + 1);
				viewWidth = itemColumns * viewItemHeight + (itemColumns - 1) * itemMargin;
				this.setMeasuredDimension(viewWidth + viewPaddingWidth, viewHeight + viewPaddingHeight);
			}

			int itemWidth = (viewWidth - (itemColumns - 1) * itemMargin) / itemColumns;
			int itemHeight = (viewHeight - rows * itemMargin) / (rows + 1);
			// The smaller of the two sizes is used so the squares fit both ways. Example: 480 by
			// 600 with 6 columns and 4 rows gives min(80, 120) = 80.
			int itemSize = Math.min(itemWidth, itemHeight);

			// Set Letter Layout size
			for (int i = 0; i < letterButtons.length; i++) {
				LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(itemSize, itemSize);
				if (i > 0) itemParams.leftMargin = itemMargin;
				letterButtons[i].setLayoutParams(itemParams);
			}

			// Set Grid buttons Layout size
			int deltaWidth = viewWidth - itemSize * itemColumns - itemMargin * (itemColumns - 1);
			int marginLeft = deltaWidth / 2;
			// The answer row above the grid takes its share of the height too.
			int deltaHeight = viewHeight - itemSize * (rows + 1) - itemMargin * rows;
			int marginTop = deltaHeight / 2;
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < itemColumns; c++) {
					TableRow.LayoutParams itemParams = (TableRow.LayoutParams) gridButtons[r][c].getLayoutParams();
					itemParams.height = itemSize;
					itemParams.width = itemSize;
					if (c == 0) {
						itemParams.leftMargin = marginLeft;
					} else {
						itemParams.leftMargin = itemMargin;
					}
					if (r == 0) {
						itemParams.topMargin = marginTop;
					} else {
						itemParams.topMargin = itemMargin;
					}
				}
			}
		}
	}

	/**
	 * Used only by buttons created afterwards, so this must be called before initBoard.
	 */
	public void setItemDrawables(Drawable background, Drawable blankBackground, Drawable matchedDrawable,
			Drawable missedDrawable) {
		this.itemBackground = background;
		this.itemBlankBackground = blankBackground;
		this.matchedDrawable = matchedDrawable;
		this.missedDrawable = missedDrawable;
	}

	public void setTextSize(int unit, float size) {
		this.textSizeUnit = unit;
		this.textSize = size;
	}

	/**
	 * Reaches existing buttons only when applyStyle next runs on them, which happens when an
	 * answer style is updated.
	 */
	public void setButtonPadding(int left, int top, int right, int bottom) {
		paddingLeft = left;
		paddingTop = top;
		paddingRight = right;
		paddingBottom = bottom;
		this.requestLayout();
	}

	public void setOnPickWordListener(OnPickWordListener listener) {
		this.listener = listener;
	}
}
