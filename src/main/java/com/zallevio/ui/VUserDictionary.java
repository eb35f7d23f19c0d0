/*
 * Keeps a static cache of the words in the Android user dictionary and feeds them to an
 * AutoCompleteTextView as dropdown suggestions. enable adds a word if the cache lacks it, then
 * reloads through initWords, which queries the provider sorted by word and fills both lstWords and
 * the array given to the adapter. add and initWords lock on USERWORDS, so a load and a locked add
 * do not overlap.
 */
package com.zallevio.ui;

import android.content.Context;
import android.database.Cursor;
import android.provider.UserDictionary;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

public class VUserDictionary
{
    /**
     * Besides naming the class, this constant serves as the shared lock object.
     */
    static final String USERWORDS = "VUserDictionary";
    /**
     * Empty list when the query succeeds but the dictionary holds no words.
     */
    static List<String> lstWords;

    /**
     * Adds addWord to the system user dictionary unless the last load already listed it, then
     * reloads so the dropdown shows it. Nothing is added while lstWords is null, which is the case
     * until a load succeeds.
     */
    public static void enable(AutoCompleteTextView mTxt, String addWord)
    {
        if ((addWord != null) && (lstWords != null))
            if (lstWords.indexOf(addWord) < 0)
                UserDictionary.Words.addWord(mTxt.getContext(), addWord, 1, 1);
        // Reloads even when nothing was added, so words added elsewhere also appear.
        String[] words = initWords(mTxt.getContext());
        // Null after a failed query or an empty dictionary, in which case the previous adapter
        // stays.
        if (words != null)
        {
            ArrayAdapter<String> adtCities = new ArrayAdapter<String>(mTxt.getContext(), R.layout.css_dropdown_item_1line, words);
            mTxt.setAdapter(adtCities);
        }
    }

    /**
     * Unlike enable, this rejects empty strings and does not reload, so lstWords lacks the new
     * word until the next load.
     */
    public static void add(Context ctx, final String addWord)
    {
        synchronized (USERWORDS)
        {
            if ((addWord != null) && (addWord.length() > 0) && (lstWords != null))
                if (lstWords.indexOf(addWord) < 0)
                    UserDictionary.Words.addWord(ctx, addWord, 1, 1);
        }
    }

    private static String[] initWords(Context ctx)
    {
        int idx = 0;
        Cursor mCursor = null;
        int count = 0;
        String[] words = null;
        // Cleared first so a failed query leaves it null and blocks adding.
        lstWords = null;
        String[] mProjection = {UserDictionary.Words.WORD};
        String mOrderBy = UserDictionary.Words.WORD + " ASC";
        synchronized (USERWORDS)
        {
            try
            {
                mCursor = ctx.getContentResolver().query(UserDictionary.Words.CONTENT_URI, mProjection, null, null, mOrderBy);
                if (mCursor != null)
                    lstWords = new ArrayList<String>();
                // With zero rows, words stays null while lstWords is an empty list.
                if ((mCursor != null) && (mCursor.getCount() > 0))
                {
                    count = mCursor.getCount();
                    words = new String[count];
                    while (mCursor.moveToNext())
                    {
                        int idxWord = mCursor.getColumnIndex(UserDictionary.Words.WORD);
                        if (lstWords == null)
                            lstWords = new ArrayList<String>();
                        String word = mCursor.getString(idxWord);
                        lstWords.add(word);
                        // idx stays below count because each row is visited once.
                        words[idx++] = word;
                    }
                }
            } catch (Exception e)
            {
                e.getMessage();
            } finally
            {
                // Runs on both the normal and the exception path.
                if (mCursor != null)
                    mCursor.close();
            }
        }
        return words;
    }
}
