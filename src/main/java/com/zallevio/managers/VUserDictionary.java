/*
 * Keeps the suggestions of an AutoCompleteTextView in step with the system user dictionary. enable
 * can add a word, then queries every dictionary word in ascending order and sets them as the
 * view's adapter. initWords also caches the words in lstWords, which add and enable use to skip
 * words already present.
 */
package com.zallevio.managers;

import android.content.Context;
import android.database.Cursor;
import android.provider.UserDictionary;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.zallevio.ui.R;

import java.util.ArrayList;
import java.util.List;

public class VUserDictionary {

 final static public String USERWORDS = "VUserDictionary";

 public static List<String> lstWords;

 public synchronized static void enable(AutoCompleteTextView tvword, String m4word) {
  // The check runs only once lstWords has been filled by an earlier query. A word added here
  // appears in the reload below, because that query runs after the insert.
  if ((m4word != null) && (lstWords != null)) {
   int index = lstWords.indexOf(m4word);
   if (index < 0) {
    UserDictionary.Words.addWord(tvword.getContext(), m4word, 1, 
     UserDictionary.Words.LOCALE_TYPE_CURRENT);
   }
  }
  
  String[] words = initWords(tvword.getContext());
  // With no words, or a failed query, the view keeps its previous adapter.
  if (words != null) {
   ArrayAdapter<String> adapter = 
    new ArrayAdapter<String>(tvword.getContext(),  
     R.layout.css_dropdown_item_1line, words);
   tvword.setAdapter(adapter);
  }
 }
 
 public synchronized static void add(Context context, String word) {
  // Empty words are ignored, and nothing is added before enable has loaded lstWords. The cache is
  // not updated here, so it reflects the last query.
  if ((word != null) && (word.length()>0) && (lstWords != null)) {
   int index = lstWords.indexOf(word);
   if (index < 0) {
    UserDictionary.Words.addWord(context, word, 1, 
     UserDictionary.Words.LOCALE_TYPE_CURRENT);
   }
  }
 }
 
 private synchronized static String[] initWords(Context context) {
  // Cleared first so a failed query leaves lstWords null; an empty one leaves it empty.
  lstWords = null;
  String[] words = null;
  final String[] mProjection =
    {
    UserDictionary.Words.WORD,
   };
  
  Cursor mCursor = null;
  try {
   mCursor =
     context.getContentResolver().query(
       UserDictionary.Words.CONTENT_URI, 
       mProjection, null, null,
       UserDictionary.Words.WORD + " ASC");
   if (mCursor != null)
    lstWords = new ArrayList<String>();
   // words stays null for an empty result, while lstWords becomes an empty list.
   if ((mCursor != null) && (mCursor.getCount() > 0)) {
    words = new String[mCursor.getCount()];
    int i = 0;
    while (mCursor.moveToNext()) {
     int columnIndex = mCursor.getColumnIndex(UserDictionary.Words.WORD);
     
     if (lstWords == null)
      lstWords = new ArrayList<String>();
     String word = mCursor.getString(columnIndex);
     lstWords.add(word);
     words[i] = word;
     i++;
    }
   }
  } catch (Exception e) {
  } finally {
   // The cursor is closed even when reading it throws.
   if (mCursor != null)
    mCursor.close();
  }
  return words;
 }
}
