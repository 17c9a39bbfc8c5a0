/*
 * Builds one level's question from server JSON. createFromJSON returns null unless the result
 * passes isValid, which needs at least one missing letter, one image and one possible letter. A
 * valid question can also give an image URL and a text caption for a feed post.
 */
package com.welvalix.piq;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Question {
	public int level = 0; //the current level number
	public int frequency = 0; 
	public boolean interstital_on = false;
	/**
	 * Maps each JSON key to its URL. HashMap order is unspecified, so the image that
	 * getFeedImageUrl treats as first can be any of them.
	 */
	public HashMap<String,String> images = new HashMap<String, String>();
	public int numOfImages = 0;
	public int numLetters = 0; //Record # of missing letters
	public ArrayList<String> possibleLetters= new ArrayList<String>(); //store letters to be chosen
	public ArrayList<String> removedLetters = new ArrayList<String>();
	public String revealedLetters = new String();
	public String hint = new String(); //hint from DB
	
	/**
	 * item, if non-null, must be a JSONObject or the cast below throws ClassCastException.
	 */
	public static Question createFromJSON(JSONObject data, Object item) {
		if(data != null) {
			Question question = new Question();
			question.level = data.optInt("level", 0);
			question.numOfImages = data.optInt("num_pictures", 0);
			question.numLetters = data.optInt("num_letters",0);
			
			//Image URLs
			JSONObject imageLinks = data.optJSONObject("images");
		
			if(imageLinks != null) {
				int numPics = 0;
				// numPics counts every key visited, including keys skipped for a null URL, so at
				// most numOfImages keys are examined; with "num_pictures" 0 no image is read and
				// the question is invalid.
				for(
						Iterator<String> it = imageLinks.keys(); 
						numPics < question.numOfImages & it.hasNext(); //We have more images to go through
						numPics++
					) {
					String key = it.next();
					String url = imageLinks.optString(key, null);
					
					if(url != null) {
						question.images.put(key, url);
					}
				}
			}
		
			//interstitial
			
			if(item  != null){				
				JSONObject interstitial = (JSONObject)item;
				// A missing key gives 0 and false.
				question.frequency = interstitial.optInt("frequency");
				question.interstital_on = interstitial.optBoolean("interstitial_on");
			}
			
					
			//Possible Letters
			JSONArray possible = data.optJSONArray("possible_letters");	
			if(possible != null) {
				for(int i = 0; i < possible.length(); i++) {
					final String letter = possible.optString(i, null);
					if(letter != null) question.possibleLetters.add(letter);
				}
			}
			
			//Removed Letters
			JSONArray removed = data.optJSONArray("removed_letters");	
			if(removed != null) {
				for(int i = 0; i < removed.length(); i++) {
					final String letter = removed.optString(i, null);
					if(letter != null) question.removedLetters.add(letter);
				}
			}
			
			//Hint
			question.revealedLetters = data.optString("hint");
			
			//Target Word
			question.hint = data.optString("target_word");
			
			if(question.isValid()) {
				return question;
			}
		}

		return null;
	}
	
	public boolean isValid() {
		return numLetters >= 1 && images.size() >= 1 && possibleLetters.size() >=1;
	}
	
	public String getFeedImageUrl() {
		if(images.size() > 0) {
			return images.entrySet().iterator().next().getValue();
		}
		return null;
	}
	
	/**
	 * Example: numLetters 3 and possibleLetters [A, B] give "_ _ _ (3 <letters>) <possible
	 * letters>: A B.", with the bracketed words translated.
	 */
	public String getFeedCaption() {
		String output = "";
		for(int i = 0; i < numLetters; i++) {
			output += "_ ";
		}
		output += "("+String.valueOf(numLetters)+" "+PictureIQActivity.translate(R.string.letters)+") "+PictureIQActivity.translate(R.string.possible_letters)+": ";
		
		output += TextUtils.join(" ", possibleLetters)+".";
		return output;
	}
}
