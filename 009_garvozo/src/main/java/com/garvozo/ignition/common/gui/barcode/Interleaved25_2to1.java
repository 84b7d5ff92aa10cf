/*
 * Holds the character table for an Interleaved25 variant. Each digit maps to a five-entry pattern
 * of 1s and 2s with exactly two 2s, plus its numeric value. Two letter entries carry shorter
 * patterns and -1 in place of a digit value.
 */
package com.garvozo.ignition.common.gui.barcode;

import java.io.Serializable;

public class Interleaved25_2to1 extends Interleaved25 implements Serializable {

	private static CharacterCode[] codes = {
			new CharacterCode('1',new byte[]{2,1,1,1,2},1),
			new CharacterCode('2',new byte[]{1,2,1,1,2},2),
			new CharacterCode('3',new byte[]{2,2,1,1,1},3),
			new CharacterCode('4',new byte[]{1,1,2,1,2},4),
			new CharacterCode('5',new byte[]{2,1,2,1,1},5),
			new CharacterCode('6',new byte[]{1,2,2,1,1},6),
			new CharacterCode('7',new byte[]{1,1,1,2,2},7),
			new CharacterCode('8',new byte[]{2,1,1,2,1},8),
			new CharacterCode('9',new byte[]{1,2,1,2,1},9),
			new CharacterCode('0',new byte[]{1,1,2,2,1},0),
			new CharacterCode('A',new byte[]{1,1,1,1},-1),
			new CharacterCode('B',new byte[]{2,1,1},-1)
	};

	/**
	 * Hands the superclass this single static table, which every instance shares.
	 */
	@Override
	protected CharacterCode[] getCodes() {
		return codes;
	}
}
