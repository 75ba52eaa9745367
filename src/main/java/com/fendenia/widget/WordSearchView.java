/*
 * Shows a letter board as a table of button cells and lets the user drag a straight line over them
 * to pick a word. Touch events map raw screen points to (row, column) cells, with Point.x as row
 * and Point.y as column. The adapter checks each drag path for a word, and a listener hears of
 * each match or failed try. The view asks the adapter for found words and its own current
 * selection each time it draws, then paints those paths and draws lines through their cell
 * centres.
 */
package com.fendenia.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.fendenia.crossword.CrossWordUtils;

import java.lang.reflect.Array;

public class WordSearchView extends TableLayout {
	
	/**
	 * Callbacks for a gesture's outcome: onMatchWord gets the word the adapter returned, and
	 * onTryFail fires when a finger lifts without forming a word.
	 */
	public interface OnSearchListener {
		public void onMatchWord(String word);
		public void onTryFail();
	}
	
	private enum CellState {
		SELECTED,
		MATCHED,
		DEFAULT
	}
	
	/**
	 * One board square: a Button shows the letter, and an ImageView added after it sits on top as
	 * a highlight overlay. The highlight drawable and text size are read from the outer view only
	 * here, so set them before the grid is built.
	 */
	private class Cell extends FrameLayout {
		
		private Button text;
		private Animation animation;
		private ImageView selection;
		
		public Cell(Context context) {
			super(context, null, 0);
			
			setGravity(Gravity.CENTER);
			
			// While a cell is SELECTED, the overlay fades between alpha 0 and 0.5 every 300 ms,
			// reversing forever until setState clears it.
			animation = new AlphaAnimation(0, 0.5f);
			animation.setDuration(300);
			animation.setRepeatMode(Animation.REVERSE);
			animation.setRepeatCount(Animation.INFINITE);
			
			text = new Button(context, null, 0);
			text.setTextSize(textUnit, textSize);
			text.setGravity(Gravity.CENTER);
			text.setClickable(false);
			addView(text);
			
			selection = new ImageView(context, null, 0);
			selection.setVisibility(INVISIBLE);
			selection.setBackgroundDrawable(highlightDrawable);
			addView(selection);
			
			setState(CellState.DEFAULT);
		}
		
		/**
		 * Background drawables are read from the outer fields on every call, so new drawables
		 * reach a cell at its next state change.
		 */
		public void setState(CellState state) {
			switch (state) {
			case DEFAULT:
				text.setBackgroundDrawable(backgroundDrawable);
				text.setTextColor(Color.BLACK);
				selection.setVisibility(INVISIBLE);
				selection.clearAnimation();
				break;
			case MATCHED:
				text.setBackgroundDrawable(matchedDrawable);
				text.setTextColor(Color.BLACK);
				selection.setVisibility(INVISIBLE);
				selection.clearAnimation();
				break;
			case SELECTED:
				text.setBackgroundDrawable(selectedDrawable);
				text.setTextColor(Color.BLACK);
				selection.setVisibility(VISIBLE);
				selection.startAnimation(animation);
				break;
			}
			
			// A padding field left at -1 keeps the button's current padding on that side.
			// setButtonPadding values therefore show up only at each cell's next setState.
			text.setPadding(
					(paddingLeft >= 0 ? paddingLeft : text.getPaddingLeft()),
					(paddingTop >= 0 ? paddingTop : text.getPaddingTop()),
					(paddingRight >= 0 ? paddingRight : text.getPaddingRight()),
					(paddingBottom >= 0 ? paddingBottom : text.getPaddingBottom())
					);
		}
		
		public void setLetter(String letter) {
			text.setText(letter);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	/**
	 * onChanged only redraws, because dispatchDraw pulls found words from the adapter again.
	 * onInvalidated rebuilds every cell from the adapter's board.
	 */
	private class AdapterObserver extends DataSetObserver {
		
		@Override
		public void onChanged() {
			invalidate();
		}
		
		@Override
		public void onInvalidated() {
			rebuildGrid();
		}
		
	}
	
	private final int baseIndex = 0;
	private WordSearchAdapter adapter;
	private Cell[][] cells;
	private AdapterObserver observer;
	
	private Drawable backgroundDrawable;
	private Drawable selectedDrawable;
	private Drawable matchedDrawable;
	private Drawable highlightDrawable;
	/**
	 * -1 means "not set"; see Cell.setState.
	 */
	private int paddingLeft = -1;
	private int paddingTop = -1;
	private int paddingRight = -1;
	private int paddingBottom = -1;
	private int textUnit;
	private float textSize;
	
	/**
	 * first is the drag anchor, and second is a separate Point that moves with the finger, so
	 * updating it never moves the anchor.
	 */
	private Pair<Point, Point> selection;
	
	private Paint trackPaint;
	
	private OnSearchListener listener;
	
	
	public WordSearchView(Context context) {
		this(context, null);
	}
	
	public WordSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// ViewGroups skip their own drawing by default; this turns that off for the board.
		setWillNotDraw(false);
		
		textUnit = TypedValue.COMPLEX_UNIT_SP;
		textSize = 25;
		
		trackPaint = new Paint();
		trackPaint.setColor(Color.YELLOW);
		trackPaint.setAntiAlias(true);
		trackPaint.setStrokeWidth(5);
	}
	
	
	/**
	 * Drops the observer of any earlier adapter, then registers a fresh one and builds the grid.
	 * The adapter must not be null, since it is used at once.
	 */
	public void setWordSearchAdapter(WordSearchAdapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		
		this.adapter = adapter;
		
		observer = new AdapterObserver();
		this.adapter.registerDataSetObserver(observer);
		
		rebuildGrid();
	}
	
	/**
	 * Column count comes from the first row, so the board must be rectangular and have at least
	 * one row. cells[row][column] lines up with Points whose x is the row.
	 */
	private void rebuildGrid() {
		/* fill the table of cells */
		char[][] chars = adapter.getBoardChars();
		
		int rows = chars.length;
		int columns = chars[0].length;
		
		this.cells = (Cell[][])
				Array.newInstance(Cell.class,
						new int[] {rows, columns});
		
		// Old rows and cells are dropped, so earlier selection state and listeners on cells do not
		// survive a rebuild.
		removeAllViews();
		
		for (int rowIndex = baseIndex; rowIndex < rows; ++rowIndex) {
			TableRow row = new TableRow(getContext());
			
			for (int columnIndex = baseIndex; columnIndex < columns; ++columnIndex) {
				Cell cell = new Cell(getContext());
				cell.setLetter(String.valueOf(chars[rowIndex][columnIndex]));
				row.addView(cell);
				
				cells[rowIndex][columnIndex] = cell;
			}
			
			addView(row);
		}
		
		requestLayout();
	}
	
	
	/**
	 * Scans every cell in row order against screen coordinates, matching onTouchEvent's raw
	 * coordinates. Edges are inclusive, so a point on a shared border goes to the cell scanned
	 * first. Returns null outside all cells.
	 */
	private Point findCellAt(float x, float y) {
		for (int row = 0; row < cells.length; ++row) {
			for (int column = 0; column < cells[row].length; ++column) {
				Cell cell = cells[row][column];
				
				int[] location = new int[2];
				cell.getLocationOnScreen(location);
				
				/* return the grid position of the cell that contains the screen point (x,y) */
				
				if (x >= location[0] && x <= location[0] + cell.getWidth()) {
					if (y >= location[1] && y <= location[1] + cell.getHeight()) {
						return new Point(row, column);
					}
				}
			}
		}
		
		return null;
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		
		/* find the touched cell */
		Point cellPoint = findCellAt(event.getRawX(), event.getRawY());
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			
			if (cellPoint != null) {
				// The end point starts as a copy of the anchor, so a tap with no movement selects
				// one cell.
				selection = new Pair<Point, Point>(cellPoint, new Point(cellPoint));
				return true;
			}
			break;
			
		case MotionEvent.ACTION_MOVE:
			
			// Only acts when the end moves to a different cell that CrossWordUtils accepts as a
			// straight line from the anchor.
			if (selection != null && cellPoint != null && CrossWordUtils.canBeSelected(selection.first, cellPoint) && !cellPoint.equals(selection.second)) {
				
				String word = adapter.selectWordAlong(selection.first, cellPoint);
				
				if (word == null || word.length() <= 0) {
					// Clears the old path before moving the end and painting the new one. This may
					// reset MATCHED cells, but the invalidate makes dispatchDraw mark found words
					// MATCHED again.
					setPathState(selection.first, selection.second, CellState.DEFAULT);
					selection.second.set(cellPoint.x, cellPoint.y);
					setPathState(selection.first, selection.second, CellState.SELECTED);
					invalidate();
				} else {
					
					/* the current selection forms a word */
					clearSelection();
					
					if (listener != null)
						listener.onMatchWord(word);
				}
				
				
				return true;
				
			} 
			break;
			
		case MotionEvent.ACTION_UP:
			
			if (selection != null) {
				String word = null;
				
				if (cellPoint != null
                        && CrossWordUtils.canBeSelected(selection.first, cellPoint)) {
                    word = adapter.selectWordAlong(selection.first, cellPoint);
                }

                // The selection is cleared whether or not a word formed. Releasing outside the
                // board or off a valid line counts as a failed try.
                clearSelection();

                if (word != null && word.length() > 0) {
                    if (listener != null) {
						listener.onMatchWord(word);
					}
                } else if (listener != null) {
					listener.onTryFail();
				}

                return true;
			}
			break;
			
		case MotionEvent.ACTION_CANCEL:
			
			// A parent took the gesture over: the selection goes, and no try was made.
			clearSelection();
			break;
		}
		
		return false;
	}
	
	private void clearSelection() {
		if (selection != null)
			setPathState(selection.first, selection.second, CellState.DEFAULT);
		
		selection = null;
        invalidate();
	}

	/**
	 * The slope is row change over column change. For example, (2,1) to (2,4) gives 0/-3 = 0, so
	 * the column steps by +1. Equal columns give an infinite slope and a row step, and the same
	 * start and end give NaN (0/0) and paint one cell. A slope of ±1 steps both ways, and any
	 * other slope paints nothing.
	 */
	private void setPathState(Point start, Point end, CellState state) {
		
		float slope = (float) (start.x - end.x)
				/ (start.y - end.y);
		
		if (slope == 0) {
			setStateAlong(start, end, 0, start.y < end.y ? 1 : -1, state);
		} else if (Float.isInfinite(slope)) {
			setStateAlong(start, end, start.x < end.x ? 1 : -1, 0, state);
		} else if (Float.isNaN(slope)) {
			/* no move */
			setStateAlong(start, end, 0, 0, state);
		} else if (Math.abs(slope) == 1) {
			setStateAlong(start, end, start.x < end.x ? 1 : -1, start.y < end.y ? 1 : -1, state);
		}
	}

	/**
	 * The loop paints each cell up to but not including the end, then the check below paints the
	 * end cell itself.
	 */
	private void setStateAlong(Point start, Point end, int xInc, int yInc, CellState state) {
		int x = start.x, y = start.y;
		
		for (; x != end.x || y != end.y; x += xInc, y += yInc) {
			cells[x][y].setState(state);
		}
		
		if (x == end.x && y == end.y)
			cells[x][y].setState(state);
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures as a TableLayout first, then, when one side matches the parent and the other
		// wraps, sizes the wrapped side to fit square cells.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (adapter == null) {
			return;
		}
		
		/* Ignore padding */
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		int width = getMeasuredWidth() - horizontalPadding;
		int height = getMeasuredHeight() - verticalPadding;
		
		int rowCount = cells.length;
		int columnCount = cells[0].length;
		// Example: 600 px of inner width and 8 columns give 75 px cells, so 10 rows need a height
		// of 750 plus vertical padding. The zero-multiplied term is a between-cell gap that adds
		// nothing.
		int gridWidth = height / rowCount * columnCount +
				(columnCount - 1) * 0 + horizontalPadding;
		int gridHeight = width / columnCount * rowCount + 
				(rowCount - 1) * 0 + verticalPadding;
		
		ViewGroup.LayoutParams params = getLayoutParams();
		
		if (params.width == LayoutParams.MATCH_PARENT &&
				params.height == LayoutParams.WRAP_CONTENT) {
			setMeasuredDimension(width + horizontalPadding,
					gridHeight);
		} else if (params.width == LayoutParams.WRAP_CONTENT &&
				params.height == LayoutParams.MATCH_PARENT) {
			setMeasuredDimension(gridWidth, height + verticalPadding);
		}
		
		// Uses the size from the last layout, not the one just measured, so cell sizes lag by one
		// layout pass.
		int horizontalSpace = getWidth() - horizontalPadding;
		int verticalSpace = getHeight() - verticalPadding;
		
		// Picks the larger square that fits both ways. With 600×760 px of space and 8 columns by
		// 10 rows, min(75, 76) = 75. The leftover 760 - 750 = 10 px is split, giving a 5 px top
		// offset.
		int cellSize = Math.min(
				(horizontalSpace - (columnCount - 1) * 0) / columnCount,
				(verticalSpace - (rowCount - 1) * 0) / rowCount);
		
		int decorationHorizontal =
				(horizontalSpace - cellSize * columnCount - (columnCount - 1) * 0) / 2;
		int decorationVertical =
				(verticalSpace - cellSize * rowCount - (rowCount - 1) * 0) / 2;
		
		for (int rowIndex = baseIndex; rowIndex < rowCount; ++rowIndex) {
			for (int columnIndex = baseIndex; columnIndex < columnCount; ++columnIndex) {
				Cell cell = cells[rowIndex][columnIndex];
				
				TableRow.LayoutParams cellParams = (TableRow.LayoutParams) cell.getLayoutParams();
				cellParams.height = cellSize;
				cellParams.width = cellSize;
				
				/* only the first column and the first row carry the centring offset */
				cellParams.leftMargin = (columnIndex == baseIndex ? decorationHorizontal : 0);
				cellParams.topMargin = (rowIndex == baseIndex ? decorationVertical : 0);
			}
		}
		
		// While the view is shown, each measure pass asks for another layout 50 ms later, so the
		// cell sizes set above take effect and catch up with the latest size.
		postDelayed(new Runnable() {

			@Override
			public void run() {
				if (WordSearchView.this.isShown()) {
					WordSearchView.this.requestLayout();
				}
			}
			
		}, 50);
	}
	
	/**
	 * Runs after the cells draw, so the track lines appear on top of them.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		if (adapter == null)
			return;
		
		/* paint match words */
		for (Pair<Point, Point> match : adapter.getFoundWordsPosition()) {
			setPathState(match.first, match.second, CellState.MATCHED);
			drawSelectionLine(match.first, match.second, canvas);
		}
		
		if (selection != null) {
			drawSelectionLine(selection.first, selection.second, canvas);
		}
	}

	/**
	 * Cell positions are taken in window coordinates minus this view's own window position, giving
	 * offsets inside this view's canvas. The line runs between the two cell centres.
	 */
	private void drawSelectionLine(Point start, Point end, Canvas canvas) {
		Cell firstCell = cells[start.x][start.y];
		Cell secondCell = cells[end.x][end.y];
		
		int[] location = new int[2];
		getLocationInWindow(location);
		
		int[] startLocation = new int[2];
		firstCell.getLocationInWindow(startLocation);
		startLocation[0] -= location[0];
		startLocation[1] -= location[1];
		
		int[] endLocation = new int[2];
		secondCell.getLocationInWindow(endLocation);
		endLocation[0] -= location[0];
		endLocation[1] -= location[1];
		
		/* drawing line from/to*/
		canvas.drawLine(
				startLocation[0] + firstCell.getWidth() / 2,
				startLocation[1] + firstCell.getHeight() / 2,
				endLocation[0] + secondCell.getWidth() / 2,
				endLocation[1] + secondCell.getHeight() / 2,
				trackPaint);
	}

	//Public Methods 
	// --------------------------------------------------------------------------------------------


	public void setItemDrawables(Drawable background, Drawable selected, Drawable matched, Drawable highlight) {
		this.backgroundDrawable = background;
		this.selectedDrawable = selected;
		this.matchedDrawable = matched;
		this.highlightDrawable = highlight;
	}
	
	/**
	 * Read only when cells are built, so call this before setting the adapter.
	 */
	public void setTextSize(int unit, float size) {
		this.textUnit = unit;
		this.textSize = size;
	}
	
	public void setButtonPadding(int left, int top, int right, int bottom) {
		this.paddingLeft = left;
		this.paddingTop = top;
		this.paddingRight = right;
		this.paddingBottom = bottom;
		
		requestLayout();
	}
	
	/**
	 * Sets the stroke width and colour of both the match lines and the live selection line.
	 */
	public void setTrackStroke(int value, int color) {
		trackPaint.setStrokeWidth(value);
		trackPaint.setColor(color);
	}
	
	public void setOnSearchListener(OnSearchListener listener) {
		this.listener = listener;
	}
	
}
