package fr.evvator.stopinfraction;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Provides search and suggestion access to the infraction dictionary.
 */
public class DictionaryProvider extends ContentProvider {

    /**
     * Search and suggestion access to the infraction database; the provider is read-only.
     */
    String tag = "DictionaryProvider";

    // The authority is the symbolic name for the provider class
    public static String authority = "fr.stopinfraction.DictionaryProvider";

    // UriMatcher stuff
    private static final int SEARCH_WORDS = 0;
    private static final int GET_WORD = 1;
    private static final int SEARCH_SUGGEST = 2;
    private static final int REFRESH_SHORTCUT = 3;
    /**
     * Static fields initialize in textual order, so authority must stay declared above this line
     * or the URIs are registered with a null authority.
     */
    private static final UriMatcher uriMatcher = buildUriMatcher();

    /**
     * Builds up a UriMatcher for search suggestion and shortcut refresh queries.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        // to get definitions...
        matcher.addURI(authority, "dictionary", SEARCH_WORDS);
        // "#" matches only a numeric segment, "*" matches any text.
        matcher.addURI(authority, "dictionary/#", GET_WORD);
        // to get suggestions...
        matcher.addURI(authority, "search_suggest_query", SEARCH_SUGGEST);
        // With or without a trailing segment both map to SEARCH_SUGGEST; the query text comes from
        // selectionArgs, not the path.
        matcher.addURI(authority, "search_suggest_query/*", SEARCH_SUGGEST);
        // to refresh shortcuts...
        matcher.addURI(authority, "search_suggest_shortcut", REFRESH_SHORTCUT);
        // For the bare "search_suggest_shortcut" form, the last path segment is
        // "search_suggest_shortcut" itself, and that becomes the row id.
        matcher.addURI(authority, "search_suggest_shortcut/*", REFRESH_SHORTCUT);
        return matcher;
    }


    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse("content://"+DictionaryProvider.authority+"/dictionary");

    // Handle to the dictionary database.
    private InfractionDictionary database;

    /**
     * Initializes the content provider when it is created.
     */
    @Override
    public boolean onCreate() {
        database = new InfractionDictionary(getContext());
        return true;
    }

    /**
     * Handles all the dictionary searches and suggestion queries from the Search Manager.
     * When requesting a specific word, the uri alone is required.
     * When searching all of the dictionary for matches, the selectionArgs argument must carry
     * the search query as the first element.
     * All other arguments are ignored.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        // Use the UriMatcher to see what kind of query we have and format the db query accordingly
        switch (uriMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                // Only a null array is rejected; an empty array fails at selectionArgs[0] with
                // ArrayIndexOutOfBoundsException.
                if (selectionArgs == null) {
                  throw new IllegalArgumentException(
                      "selectionArgs suggest must be provided for the Uri: " + uri);
                }
                return getSuggestions(selectionArgs[0]);
            case SEARCH_WORDS:
                if (selectionArgs == null) {
                  throw new IllegalArgumentException(
                      "selectionArgs words must be provided for the Uri: " + uri);
                }
                return searchWords(selectionArgs[0]);
            case GET_WORD:
                // GET_WORD and REFRESH_SHORTCUT both use the last path segment as the row id.
                return getWord(uri);
            case REFRESH_SHORTCUT:
                return getShortcutById(uri);
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    /**
     * Returns a Cursor positioned at the word specified by rowId in the content URI
     */
    private Cursor getWord(Uri uri) {
        String rowId = uri.getLastPathSegment();
        return database.queryById(rowId, null);
    }

    /**
     * Returns a Cursor over all words that match the first given selection argument
     */
    private Cursor searchWords(String query) {
        // toLowerCase() with no argument uses the device's default locale.
        query = query.toLowerCase();
        return database.search(query, null);
    }

    /**
     * Returns a Cursor over the suggestions that match the query
     */
    private Cursor getSuggestions(String query) {
        // Suggestions use the same search as full word queries, so both return the same rows.
        query = query.toLowerCase();
        return database.search(query, null);
    }

    /**
     * Returns a Cursor positioned at the shortcut specified by the {@link android.provider.BaseColumns#_ID}
     * in the content URI
     */
    private Cursor getShortcutById(Uri uri) {
        String rowId = uri.getLastPathSegment();
        return database.queryById(rowId, null);
    }
    
    /**
     * Returns the content provider's mime type
     */
    @Override
    public String getType(Uri uri) {
      // Must stay in step with the codes handled in query.
      switch (uriMatcher.match(uri)) {
        case SEARCH_SUGGEST:
          return SearchManager.SUGGEST_MIME_TYPE;
        case SEARCH_WORDS:
          return "vnd.android.cursor.dir/vnd.example.android.searchabledict";
        case GET_WORD:
          return "vnd.android.cursor.item/vnd.example.android.searchabledict";
        case REFRESH_SHORTCUT:
          return SearchManager.SHORTCUT_MIME_TYPE;
        default:
          throw new IllegalArgumentException("Unknown URL " + uri);
      }
    }

    /**
     * Not implemented.  Always throws an UnsupportedOperationException
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not implemented.  Always throws an UnsupportedOperationException
    */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not implemented.  Always throws an UnsupportedOperationException
    */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }


}
