/*
 * Groups static helpers for digits, random numbers, rectangle overlap, array filling,
 * single-record RMS storage, anchor arithmetic, sorting, searching and multi-line text. The only
 * shared state is one Random instance. The alignment helpers follow LCDUI anchor flags: LEFT or
 * TOP leave the point alone, while HCENTER, RIGHT, VCENTER, BOTTOM and BASELINE move it back by
 * part of the size.
 */
package app.game;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public abstract class Utils{
	private static Random random = new Random();

	private Utils(){
	}

	/**
	 * Digits come out least significant first and the sign is dropped, so 305 and -305 both give
	 * [5, 0, 3].
	 */
	public static int[] digitsOf(int value){
		if(value < 0){
			value = -value;
		}
		int[] buffer = new int[digitCount(value)];
		int index = 0;
		buffer[index++] = value % 10;
		int remaining = value;
		while(true){
			remaining /= 10;
			if(remaining <= 0){
				break;
			}
			buffer[index++] = remaining % 10;
		}
		return buffer;
	}
	
	
	/**
	 * This counts divisions by ten until zero, so 0 gives 1 and 999 gives 3. Integer.MIN_VALUE
	 * cannot be negated and gives 1.
	 */
	public static int digitCount(int value){
		if(value < 0){
			value = -value;
		}
		int count = 1;
		int remaining = value;
		while(true){
			remaining /= 10;
			if(remaining <= 0){
				break;
			}
			count++;
		}
		return count;
	}

	public static int nextRandom(){
		// Shifting left and then unsigned right clears the sign bit, which gives 0 to
		// Integer.MAX_VALUE.
		return random.nextInt() << 1 >>> 1;
	}

	/**
	 * The result lies in 0 to bound-1, and a bound of 0 throws ArithmeticException.
	 */
	public static int randomBelow(int bound){
		return nextRandom() % bound;
	}

	/**
	 * The result lies in min to max-1; max must exceed min, because equal values divide by zero.
	 */
	public static int randomInRange(int min, int max){
		return nextRandom() % (max - min) + min;
	}

	public static boolean rectsIntersect(int x0, int y0, int w0, int h0, int x1,
			int y1, int w1, int h1){
		boolean result = false;
		// Edges are inclusive, so rectangles that only touch, such as x0=0, w0=10 and x1=10, count
		// as intersecting.
		if(y1 + h1 >= y0 && y1 <= y0 + h0 && x1 + w1 >= x0 && x1 <= x0 + w0){
			result = true;
		}
		return result;
	}

	public static void fillInts(int[] buffer, int value){
		for(int i = buffer.length - 1; i >= 0; --i){
			buffer[i] = value;
		}
	}

	public static void fillBooleans(boolean[] buffer, boolean value){
		for(int i = buffer.length - 1; i >= 0; --i){
			buffer[i] = value;
		}
	}

	public static void fillObjects(Object[] buffer, Object value){
		for(int i = buffer.length - 1; i >= 0; --i){
			buffer[i] = value;
		}
	}

	/**
	 * Opening with create set makes an empty store if none exists. Only record id 1 is read, and
	 * an empty store or any failure returns null.
	 */
	public static byte[] loadRecord(String name){
		byte[] buffer = null;
		RecordStore rs = null;
		try{
			try{
				rs = RecordStore.openRecordStore(name, true);
				if(rs.getNumRecords() > 0){
					buffer = rs.getRecord(1);
				}
			} finally{
				if(rs != null){
					rs.closeRecordStore();
					rs = null;
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return buffer;
	}

	public static void saveRecord(String name, byte[] buffer){
		try{
			RecordStore rs = null;
			try{
				rs = RecordStore.openRecordStore(name, true);
				if(rs.getNumRecords() > 0){
					rs.setRecord(1, buffer, 0, buffer.length);
				} else{
					// In a fresh store the first added record gets id 1, so later saves overwrite
					// that same record.
					rs.addRecord(buffer, 0, buffer.length);
				}
			} finally{
				if(rs != null){
					rs.closeRecordStore();
					rs = null;
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void logException(Exception e){
		e.printStackTrace();
	}

	/**
	 * For example, three items of 10 with padding 2 give (10+2)*3-2 = 34.
	 */
	public static int computeSpan(int value, int padding, int count){
		return (value + padding) * count - padding;
	}

	public static int alignHorizontal(int x, int width, int anchor){
		int offset = x;
		if((anchor & Graphics.LEFT) == 0){
			if((anchor & Graphics.HCENTER) != 0){
				offset -= width >> 1;
			} else if((anchor & Graphics.RIGHT) != 0){
				offset -= width;
			}
		}
		return offset;
	}

	public static int alignVertical(int y, int height, int anchor, Font font){
		int offset = y;
		if((anchor & Graphics.TOP) == 0){
			if((anchor & Graphics.VCENTER) != 0){
				offset -= height >> 1;
			} else if((anchor & Graphics.BOTTOM) != 0){
				offset -= height;
			} else if((anchor & Graphics.BASELINE) != 0){
				// BASELINE shifts by the height minus the font's descent; with height 16, font
				// height 16 and baseline 13, the result is y-13.
				offset -= height - (font.getHeight() - font.getBaselinePosition());
			}
		}
		return offset;
	}

	/**
	 * Moves an anchored y toward the box's bottom edge: TOP adds the height, VCENTER adds half of
	 * it, BASELINE adds the font's descent and BOTTOM adds nothing.
	 */
	public static int alignVerticalOffset(int y, int height, int anchor,
			Font font){
		int offset = y;
		if((anchor & Graphics.TOP) != 0){
			offset += height;
		} else if((anchor & Graphics.VCENTER) != 0){
			offset += height >> 1;
		} else if((anchor & Graphics.BOTTOM) == 0 && (anchor & Graphics.BASELINE) != 0){
			offset += font.getHeight() - font.getBaselinePosition();
		}
		return offset;
	}

	/**
	 * A selection sort of whole rows by one column, swapping element by element up to the first
	 * row's length, so equal keys may change order. A null array or an out-of-range column returns
	 * false and changes nothing.
	 */
	public static boolean sortRowsByColumn(int[][] ints, int column, boolean ascending){
		if(ints == null){
			return false;
		}
		int c = ints[0].length;
		if(column < 0 || column > c - 1){
			return false;
		}
		int[] buff = new int[c];
		for(int i = 0; i < ints.length - 1; i++){
			int m = i;
			for(int j = i + 1; j < ints.length; j++){
				if(ascending ? ints[m][column] > ints[j][column] : ints[m][column] < ints[j][column]){
					m = j;
				}
			}
			for(int j = 0; j < c; j++){
				buff[j] = ints[i][j];
				ints[i][j] = ints[m][j];
				ints[m][j] = buff[j];
			}
		}
		return true;
	}

	/**
	 * The array must be in ascending order; the result is the index of some matching element, not
	 * necessarily the first, or -1.
	 */
	public static int binarySearch(int[] ints, int key){
		int low = 0;
		int high = ints.length - 1;
		int index = -1;
		while(low <= high){
			int middle = (low + high) >> 1;
			if(ints[middle] == key){
				index = middle;
				break;
			}
			if(ints[middle] < key){
				low = middle + 1;
			} else{
				high = middle - 1;
			}
		}
		return index;
	}

	public static void drawLines(Graphics g, String[] lines, int x, int y,
			int anchor, final int lineHeight, final int linePadding){
		final int count = lines.length;
		int horizontal = Graphics.LEFT;
		int vertical = Graphics.TOP;
		if((anchor & Graphics.LEFT) != 0){
			horizontal = Graphics.LEFT;
		} else if((anchor & Graphics.HCENTER) != 0){
			horizontal = Graphics.HCENTER;
		} else if((anchor & Graphics.RIGHT) != 0){
			horizontal = Graphics.RIGHT;
		}
		// Every line is drawn top-anchored. BOTTOM and VCENTER shift the start up by all or half
		// of the block height; for example, 3 lines of 16 with padding 2 span 52. BASELINE alone
		// gets no shift.
		if((anchor & Graphics.TOP) != 0){
			vertical = Graphics.TOP;
		} else if((anchor & Graphics.BOTTOM) != 0){
			vertical = Graphics.TOP;
			y -= computeSpan(lineHeight, linePadding, count);
		} else if((anchor & Graphics.VCENTER) != 0){
			vertical = Graphics.TOP;
			y -= computeSpan(lineHeight, linePadding, count) >> 1;
		}
		anchor = horizontal | vertical;
		int yOffset = y;
		int yStep = lineHeight + linePadding;
		for(int i = 0; i < count; ++i){
			String string = lines[i];
			// A null line is skipped without advancing, even though the block height above still
			// counted it.
			if(string == null){
				continue;
			}
			g.drawString(string, x, yOffset, anchor);
			yOffset += yStep;
		}
	}

	public static void drawLinesDefault(Graphics g, String[] lines, int x,
			int y, int anchor){
		Utils.drawLines(g, lines, x, y, anchor, g.getFont().getHeight(), 2);
	}
}
