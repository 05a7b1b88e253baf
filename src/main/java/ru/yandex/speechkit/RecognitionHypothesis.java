/*
 * Holds one recognition candidate: its words, its normalized text and a confidence. toString
 * formats all three.
 */
package ru.yandex.speechkit;

import android.util.Log;

public class RecognitionHypothesis
{
	private RecognitionWord[] words;
	private String normalized;
	/**
	 * Package-private, unlike the other fields.
	 */
	float confidence;

	public RecognitionHypothesis(RecognitionWord[] _words, String _normalized, float _confidence)
	{
		words = _words;
		normalized = _normalized;
		confidence = _confidence;
	}

	public RecognitionWord[] getWords()
	{
		return words;
	}

	public String getNormalized()
	{
		return normalized;
	}

	public float getConfidence()
	{
		return confidence;
	}
	
	/**
	 * Words are joined by spaces inside brackets: for words a and b, normalized "ab" and
	 * confidence 0.9, the result is [a b]/"ab"(0.9), while no words give [].
	 */
	public String toString()
	{
		Log.d("Recognition", "toString");
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for(RecognitionWord word : words)
		{
			sb.append(word).append(' ');
		}
		if(words.length == 0)
		{
			sb.append(']');
		}
		else
		{
			// Replaces the trailing space after the last word with the closing bracket.
			sb.setCharAt(sb.length()-1, ']');
		}
		sb.append("/\"").append(normalized).append('"');
		sb.append('(').append(confidence).append(')');
		return sb.toString();
	}
}
