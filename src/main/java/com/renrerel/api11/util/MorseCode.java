/*
 * Converts between kana text and Japanese Morse code written with full-width dash (－) and dot (・)
 * characters, with codes separated by single spaces. parseMorseCode encodes character by character
 * through getCode, and parseString splits on spaces and decodes each code through getChar.
 * Encoding takes hiragana while decoding gives katakana, and a voiced or semi-voiced kana encodes
 * as two codes, so a round trip turns が into カ゛. isMorseCommand and isMorseCode let callers detect
 * a command prefix and a body made only of code characters.
 */
package com.renrerel.api11.util;

public class MorseCode {

	/**
	 * True when the text starts with "mc " followed by anything, newlines included through (?s).
	 */
	public static boolean isMorseCommand(String text) {
		return text.matches("^mc (?s).*");
	}

	/**
	 * True when no character other than a space, － or ・ appears anywhere; an empty string
	 * therefore counts as Morse code.
	 */
	public static boolean isMorseCode(String text) {
		return !text.matches("(?s).*[^ －・](?s).*");
	}

	public static String parseMorseCode(String str) {
		StringBuilder sb = new StringBuilder();

		// Every character, including one getCode does not know, is followed by a space, so a
		// non-empty result ends with a space: "たへ" gives "－・ ・ ".
		int n = str.length();
		for (int i = 0; i < n; i++) {
			sb.append(getCode(str.charAt(i)));
			sb.append(" ");
		}
		return new String(sb);
	}

	public static String parseString(String str) {
		StringBuilder sb = new StringBuilder();
		// String.split drops trailing empty strings, so the trailing space from parseMorseCode is
		// harmless. Two spaces in a row, or a leading space, yield an empty code that getChar
		// turns into '?'. For example, "－・ ・ " decodes to "タヘ".
		String[] code = str.split(" ");

		for (int i = 0; i < code.length; i++) {
			sb.append(getChar(code[i]));
		}

		return new String(sb);
	}

	// 符号をカタカナ等に変換する（未知の符号は'?'）
	private static char getChar(String code) {
		// Default for any code not in the chain below, including the empty string.
		char result = '?';

		if (code.equals("－－・－－")) {
			result = 'ア';
		} else if (code.equals("・－")) {
			result = 'イ';
		} else if (code.equals("・・－")) {
			result = 'ウ';
		} else if (code.equals("－・－－－")) {
			result = 'エ';
		} else if (code.equals("・－・・・")) {
			result = 'オ';
		} else if (code.equals("・－・・")) {
			result = 'カ';
		} else if (code.equals("－・－・・")) {
			result = 'キ';
		} else if (code.equals("・・・－")) {
			result = 'ク';
		} else if (code.equals("－・－－")) {
			result = 'ケ';
		} else if (code.equals("－－－－")) {
			result = 'コ';
		} else if (code.equals("－・－・－")) {
			result = 'サ';
		} else if (code.equals("－－・－・")) {
			result = 'シ';
		} else if (code.equals("－－－・－")) {
			result = 'ス';
		} else if (code.equals("・－－－・")) {
			result = 'セ';
		} else if (code.equals("－－－・")) {
			result = 'ソ';
		} else if (code.equals("－・")) {
			result = 'タ';
		} else if (code.equals("・・－・")) {
			result = 'チ';
		} else if (code.equals("・－－・")) {
			result = 'ツ';
		} else if (code.equals("・－・－－")) {
			result = 'テ';
		} else if (code.equals("・・－・・")) {
			result = 'ト';
		} else if (code.equals("・－・")) {
			result = 'ナ';
		} else if (code.equals("－・－・")) {
			result = 'ニ';
		} else if (code.equals("・・・・")) {
			result = 'ヌ';
		} else if (code.equals("－－・－")) {
			result = 'ネ';
		} else if (code.equals("・・－－")) {
			result = 'ノ';
		} else if (code.equals("－・・・")) {
			result = 'ハ';
		} else if (code.equals("－－・・－")) {
			result = 'ヒ';
		} else if (code.equals("－－・・")) {
			result = 'フ';
		} else if (code.equals("・")) {
			result = 'ヘ';
		} else if (code.equals("－・・")) {
			result = 'ホ';
		} else if (code.equals("－・・－")) {
			result = 'マ';
		} else if (code.equals("・・－・－")) {
			result = 'ミ';
		} else if (code.equals("－")) {
			result = 'ム';
		} else if (code.equals("－・・・－")) {
			result = 'メ';
		} else if (code.equals("－・・－・")) {
			result = 'モ';
		} else if (code.equals("・－－")) {
			result = 'ヤ';
		} else if (code.equals("－・・－－")) {
			result = 'ユ';
		} else if (code.equals("－－")) {
			result = 'ヨ';
		} else if (code.equals("・・・")) {
			result = 'ラ';
		} else if (code.equals("－－・")) {
			result = 'リ';
		} else if (code.equals("－・－－・")) {
			result = 'ル';
		} else if (code.equals("－－－")) {
			result = 'レ';
		} else if (code.equals("・－・－")) {
			result = 'ロ';
		} else if (code.equals("－・－")) {
			result = 'ワ';
		} else if (code.equals("・－・・－")) {
			result = 'ヰ';
		} else if (code.equals("・－－－")) {
			result = 'ヲ';
		} else if (code.equals("・－－・・")) {
			result = 'ヱ';
		} else if (code.equals("・－・－・")) {
			result = 'ン';
		} else if (code.equals("・・")) {
			// The dakuten and handakuten marks decode as standalone characters, which is how the
			// second code of a voiced kana comes back.
			result = '゛';
		} else if (code.equals("・・－－・")) {
			result = '゜';
		} else if (code.equals("・－－・－")) {
			result = 'ー';
		} else if (code.equals("・－・－・－")) {
			result = '、';
		} else if (code.equals("－・－－・－")) {
			result = '（';
		} else if (code.equals("・－・・－・")) {
			result = '）';
		} else if (code.equals("・・・－・")) {
			// This code has a decoded character, but no getCode branch produces it.
			result = 'ω';
		} else if (code.equals("－－－－－")) {
			result = '0';
		} else if (code.equals("・－－－－")) {
			result = '1';
		} else if (code.equals("・・－－－")) {
			result = '2';
		} else if (code.equals("・・・－－")) {
			result = '3';
		} else if (code.equals("・・・・－")) {
			result = '4';
		} else if (code.equals("・・・・・")) {
			result = '5';
		} else if (code.equals("－・・・・")) {
			result = '6';
		} else if (code.equals("－－・・・")) {
			result = '7';
		} else if (code.equals("－－－・・")) {
			result = '8';
		} else if (code.equals("－－－－・")) {
			result = '9';
		}

		return result;
	}

	// 文字を符号に変換する（濁点・半濁点付きは2符号、未知の文字はそのまま）
	private static String getCode(char code) {
		// Characters without a branch, such as Latin letters and most katakana, pass through
		// unchanged between the spaces.
		String result = String.valueOf(code);

		if (code == 'あ') {
			result = "－－・－－";
		} else if (code == 'い') {
			result = "・－";
		} else if (code == 'う') {
			result = "・・－";
		} else if (code == 'え') {
			result = "－・－－－";
		} else if (code == 'お') {
			result = "・－・・・";
		} else if (code == 'か') {
			result = "・－・・";
		} else if (code == 'き') {
			result = "－・－・・";
		} else if (code == 'く') {
			result = "・・・－";
		} else if (code == 'け') {
			result = "－・－－";
		} else if (code == 'こ') {
			result = "－－－－";
		} else if (code == 'さ') {
			result = "－・－・－";
		} else if (code == 'し') {
			result = "－－・－・";
		} else if (code == 'す') {
			result = "－－－・－";
		} else if (code == 'せ') {
			result = "・－－－・";
		} else if (code == 'そ') {
			result = "－－－・";
		} else if (code == 'た') {
			result = "－・";
		} else if (code == 'ち') {
			result = "・・－・";
		} else if (code == 'つ') {
			result = "・－－・";
		} else if (code == 'て') {
			result = "・－・－－";
		} else if (code == 'と') {
			result = "・・－・・";
		} else if (code == 'な') {
			result = "・－・";
		} else if (code == 'に') {
			result = "－・－・";
		} else if (code == 'ぬ') {
			result = "・・・・";
		} else if (code == 'ね') {
			result = "－－・－";
		} else if (code == 'の') {
			result = "・・－－";
		} else if (code == 'は') {
			result = "－・・・";
		} else if (code == 'ひ') {
			result = "－－・・－";
		} else if (code == 'ふ') {
			result = "－－・・";
		} else if (code == 'へ') {
			result = "・";
		} else if (code == 'ほ') {
			result = "－・・";
		} else if (code == 'ま') {
			result = "－・・－";
		} else if (code == 'み') {
			result = "・・－・－";
		} else if (code == 'む') {
			result = "－";
		} else if (code == 'め') {
			result = "－・・・－";
		} else if (code == 'も') {
			result = "－・・－・";
		} else if (code == 'や') {
			result = "・－－";
		} else if (code == 'ゆ') {
			result = "－・・－－";
		} else if (code == 'よ') {
			result = "－－";
		} else if (code == 'ら') {
			result = "・・・";
		} else if (code == 'り') {
			result = "－－・";
		} else if (code == 'る') {
			result = "－・－－・";
		} else if (code == 'れ') {
			result = "－－－";
		} else if (code == 'ろ') {
			result = "・－・－";
		} else if (code == 'わ') {
			result = "－・－";
		} else if (code == 'ヰ') {
			result = "・－・・－";
		} else if (code == 'を') {
			result = "・－－－";
		} else if (code == 'ヱ') {
			result = "・－－・・";
		} else if (code == 'ん') {
			result = "・－・－・";
		} else if (code == '゛') {
			result = "・・";
		} else if (code == '゜') {
			result = "・・－－・";
		} else if (code == 'ー') {
			result = "・－－・－";
		} else if (code == '、') {
			result = "・－・－・－";
		} else if (code == '（') {
			result = "－・－－・－";
		} else if (code == '）') {
			result = "・－・・－・";
		} else if (code == '0') {
			result = "－－－－－";
		} else if (code == '1') {
			result = "・－－－－";
		} else if (code == '2') {
			result = "・・－－－";
		} else if (code == '3') {
			result = "・・・－－";
		} else if (code == '4') {
			result = "・・・・－";
		} else if (code == '5') {
			result = "・・・・・";
		} else if (code == '6') {
			result = "－・・・・";
		} else if (code == '7') {
			result = "－－・・・";
		} else if (code == '8') {
			result = "－－－・・";
		} else if (code == '9') {
			result = "－－－－・";
		} else if (code == 'が') {
			result = "・－・・ ・・";
		} else if (code == 'ぎ') {
			result = "－・－・・ ・・";
		} else if (code == 'ぐ') {
			result = "・・・－ ・・";
		} else if (code == 'げ') {
			result = "－・－－ ・・";
		} else if (code == 'ご') {
			result = "－－－－ ・・";
		} else if (code == 'ざ') {
			result = "－・－・－ ・・";
		} else if (code == 'じ') {
			result = "－－・－・ ・・";
		} else if (code == 'ず') {
			result = "－－－・－ ・・";
		} else if (code == 'ぜ') {
			result = "・－－－・ ・・";
		} else if (code == 'ぞ') {
			result = "－－－・ ・・";
		} else if (code == 'だ') {
			result = "－・ ・・";
		} else if (code == 'ぢ') {
			result = "・・－・ ・・";
		} else if (code == 'づ') {
			result = "・－－・ ・・";
		} else if (code == 'で') {
			result = "・－・－－ ・・";
		} else if (code == 'ど') {
			result = "・・－・・ ・・";
		} else if (code == 'ば') {
			result = "－・・・ ・・";
		} else if (code == 'び') {
			result = "－－・・－ ・・";
		} else if (code == 'ぶ') {
			result = "－－・・ ・・";
		} else if (code == 'べ') {
			result = "・ ・・";
		} else if (code == 'ぼ') {
			result = "－・・ ・・";
		} else if (code == 'ぱ') {
			result = "－・・・ ・・－－・";
		} else if (code == 'ぴ') {
			result = "－－・・－ ・・－－・";
		} else if (code == 'ぷ') {
			result = "－－・・ ・・－－・";
		} else if (code == 'ぺ') {
			result = "・ ・・－－・";
		} else if (code == 'ぽ') {
			result = "－・・ ・・－－・";
		}

		return result;
	}
}
