/*
 * Shared constants: a small plain system font, two five-entry tables whose index n holds 1<<n and
 * n (index 0 stays 0), class names starting at index 1, and `tierTable`, whose non-empty rows hold
 * even-length runs of value pairs.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public interface GameConstants
{
	Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	byte[] bitMasks = initBitMasks();
	byte[] bitIndexes = initBitIndexes();

	String[] classNames = {"","勇者","黑魔导士","白魔导士","神族战士"};

	short[][] tierTable = {
		{},
		{3,523,8,510,15,524,18,511,27,525,27,512},
		{3,516,5,513,6,526,13,517,16,514,18,527,24,518,25,515,27,528},
		{6,500,6,529,8,507,10,532,13,501,16,530,17,508,22,533,24,502,26,531,26,509,32,503,33,534},
		{10,519,11,504,14,537,18,535,18,505,19,520,26,521,27,538,28,506,30,536},
		{35,522}
	};
	
	
	static byte[] initBitMasks() {
		byte[] masks = new byte[5];
		masks[1] = 1<<1;
		masks[2] = 1<<2;
		masks[3] = 1<<3;
		masks[4] = 1<<4;
		return masks;
	}
	static byte[] initBitIndexes() {
		byte[] indexes = new byte[5];
		indexes[1] = 1;
		indexes[2] = 2;
		indexes[3] = 3;
		indexes[4] = 4;
		return indexes;
	}
}
