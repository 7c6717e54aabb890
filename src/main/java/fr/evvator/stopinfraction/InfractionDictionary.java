package fr.evvator.stopinfraction;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;

/**
 * Provide access to a dictionary of Infrations.
 * This class provides a cursor to a list of infraction entries that match a given query.<br>
 * The list of infraction entries is stored in a SQLite FTS3 virtual table.
 */
public class InfractionDictionary
{
    private static DatabaseHelper dbHelper;
    /**
     * Contains definitions for the supported API
     */
    protected static class API
    {
        // Published Column Names
        public static final String KEY_WORD = SearchManager.SUGGEST_COLUMN_TEXT_1;
        public static final String KEY_DEFINITION = SearchManager.SUGGEST_COLUMN_TEXT_2;
        public static final String ID = "id";
        public static final String SUPPORT = "support";
        public static final String RQ = "rq";
        public static final String MESURE = "mesure";
        public static final String THEME = "theme";
        public static final String URL = "url";
        public static final String NATINF = "natinf";
        public static final String NATINF_AUVOL = "natinf_auvol";
        public static final String MAJ = "maj";
    }

    private static final HashMap<String, String> projectionMap = buildProjectionMap();

    /* Initialising  dictionary. */
    public InfractionDictionary(Context context) { dbHelper = new DatabaseHelper(context); }

    // This is the name of the virtual table in FTS which holds the data
    private static final String FTS_VIRTUAL_TABLE = "FTSdictionary";

    /* Builds a map for all columns. */
    private static HashMap<String, String> buildProjectionMap()
    {
        HashMap<String, String> map = new HashMap<>();
        map.put(API.KEY_WORD, API.KEY_WORD);
        map.put(API.ID, API.ID);
        map.put(API.SUPPORT, API.SUPPORT);
        map.put(API.KEY_DEFINITION, API.KEY_DEFINITION);
        map.put(API.RQ, API.RQ);
        map.put(API.MESURE, API.MESURE);
        map.put(API.THEME, API.THEME);
        map.put(API.NATINF, API.NATINF);
        map.put(API.NATINF_AUVOL, API.NATINF_AUVOL);
        map.put(API.URL, API.URL);
        map.put(API.MAJ, API.MAJ);
        // Column IDs
        map.put(BaseColumns._ID, "rowid AS " + BaseColumns._ID);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "rowid AS " + SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
        return map;
    }

    /**
     * Dans la table Full Text Search, recherche les infractions dont l'id figure dans le tableau id_favoris
     * Si oui, retourne le résultat
     * @param id_favoris Tableau d'ID
     * @return Resultat du Curseur
     */
    protected static Cursor queryFavorites(String[] id_favoris)
    {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(FTS_VIRTUAL_TABLE);
        builder.setProjectionMap(projectionMap);

        // Si j'ai des favoris, je les mets dans un str (valeurs passées en paramètres), sinon aucune ligne
        String strFavoris = "0";
        String[] argsFavoris = null;
        if(id_favoris.length > 0)
        {
            argsFavoris = new String[id_favoris.length];
            for( int i = 0; i<= id_favoris.length -1 ; i++)
            {
                if(i == 0) { strFavoris = API.ID + "=?"; }
                else       { strFavoris= strFavoris + " OR " + API.ID + "=?"; }
                argsFavoris[i] = id_favoris[i];
            }

        }
        Log.d("Fav",id_favoris.length+" fav: " + strFavoris );
        // Retour requête
        return builder.query(dbHelper.getReadableDatabase(), null, strFavoris, argsFavoris, null, null, null);
    }

    /**
     * Fonction retournant un objet curseur lorsqu'il existe des thèmes
     * @return RAPPEL: un objet de la Classe Curseur
     */
    protected static Cursor queryThemes()
    {
        // Noms de colonnes
        String[] cColumnName = new String[]{API.THEME + " AS "+ BaseColumns._ID, API.THEME};

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(FTS_VIRTUAL_TABLE);
        queryBuilder.setProjectionMap(projectionMap);
        queryBuilder.setDistinct(true);

        Cursor cu = queryBuilder.query(dbHelper.getReadableDatabase(), cColumnName, "theme != ''", null, null, null, API.THEME + " ASC");

        if (cu == null) { return null; }
        else if (!cu.moveToFirst()) { cu.close(); return null; }

        return cu;
    }


    /**
     * Fonction qui effectue la requête sur base dictionnaire (Table Full Text Search)
     * @param selection La requette
     * @param selectionArgs Argument à chercher
     * @param columns les colonnnes à retourner
     * @return le curseur
     */
    protected static Cursor queryTable(String selection, String[] selectionArgs, String[] columns)
    {
        /* The SQLiteBuilder provides a map for all possible columns requested to
         * actual columns in the database, creating a simple column alias mechanism
         * by which the ContentProvider does not need to know the real column names
         */
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(FTS_VIRTUAL_TABLE);
        builder.setProjectionMap(projectionMap);

        Cursor cu = builder.query(dbHelper.getReadableDatabase(),columns, selection, selectionArgs, null, null, null);

        if (cu == null) { return null; }
        else if (!cu.moveToFirst()) { cu.close(); return null; }
        return cu;
    }

    /**
     * Retourne un cursor avec l'entrée (si elle existe) dont l'id égale parametre rowId.
     * @param rowId L'id à chercher
     * @param columns Les colonnes du retour
     * @return Un cursor contenant un résultat, ou null si id non trouvé
     */
    public Cursor queryById(String rowId, String[] columns)
    {
        String selection = "rowid = ?";
        String[] selectionArgs = new String[] {rowId};

        return queryTable(selection, selectionArgs, columns);
    }


    /**
     * Utilisé pour effectuer une requête dans la base dictionnaire.
     * @param query La requette
     * @param columns les colonnnes à retourner
     * @return Un cursor Deux types: SUGGESTIONS ou une seule entrée
     */
    public Cursor search(String query, String[] columns)
    {
        // Recherche par préfixe (FTS MATCH) sur deux variantes de la requête
        String selection = FTS_VIRTUAL_TABLE + " MATCH ?";
        query = query.replace("\"", ""); // un guillemet fermerait la phrase FTS
        String[] selectionArgs = new String[] { "\""+query+"*\" OR \"" + StringUtils.stripAccents(query)+"*\""};
        return queryTable(selection, selectionArgs, columns);

    }


    /**
     * Classe contenant des méthodes pour faire des requêtes vers la Base de données.
     */
    protected static class DatabaseHelper extends SQLiteOpenHelper
    {
        private final Context context;
        protected static SQLiteDatabase writableDb;

        // The columns we'll include in the dictionary table
        public static final String COL_ID = API.ID;
        public static final String COL_SUPPORT = API.SUPPORT;
        public static final String COL_DESIGNATION = API.KEY_DEFINITION;
        public static final String COL_RQ = API.RQ;
        public static final String COL_THEME = API.THEME;
        public static final String COL_MESURE = API.MESURE;
        public static final String COL_NATINF = API.NATINF;
        public static final String COL_NATINF_AUVOL = API.NATINF_AUVOL;
        public static final String COL_URL = API.URL;
        public static final String COL_MAJ = API.MAJ;

        private static final String DATABASE_NAME = "infractions1";
        private static final int DATABASE_VERSION = 5;

        /**
         * Constructor
         * @param context context de l'activité qui a lancé
         */
        DatabaseHelper(Context context)
        {
            // Pas de CursorFactory
            super(context, DATABASE_NAME, null , DATABASE_VERSION);
            this.context = context;
            writableDb = this.getWritableDatabase();
        }


        /**
         * Journalise la préparation d'une nouvelle table.
         */
        protected static void prepareTable()
        {
            Log.d("DictionaryDatabase", "Prépare nvelle table");
        }


        /**
         * Requête SQL d'insertion de nvelle infraction
         * @param infractionId String avec l'id de l'infraction.
         * @param infractionDefinition String pour la colonne suggest_text_2
         * @param infractionWord String pour la colonne suggest_text_1
         * @param infractionSupport String support
         * @param infractionMesure String mesure
         * @param infractionRq String remarque
         * @param infractionTheme String thème
         * @param infractionNatinf String natinf
         * @param infractionAuvol String natinf au vol
         * @param infractionUrl String
         * @param infractionMaj String Date de maj
         * @param infractionEtat String Etat de l'infraction
         * @return Un Long contenant la dernière ligne ou -1
         */
        protected static long insertInfraction(String infractionId, String infractionDefinition, String infractionWord,
                                               String infractionSupport, String infractionMesure, String infractionRq,
                                               String infractionTheme, String infractionNatinf, String infractionAuvol,
                                               String infractionUrl, String infractionMaj, String infractionEtat)
        {

            if (TextUtils.isEmpty(infractionWord) || TextUtils.isEmpty(infractionDefinition) || TextUtils.isEmpty(infractionId))
            {
                Log.e("DictionaryDatabase", "Non enregistré car manque des données essentielles");
                return -1;
            }

            // Thème transformé puis mis en majuscules
            infractionTheme = StringUtils.stripAccents(infractionTheme);

            // Values map for the other table
            ContentValues initialValues = new ContentValues();
            initialValues.put(COL_ID, infractionId);
            initialValues.put(COL_DESIGNATION, infractionDefinition.trim() );
            initialValues.put(API.KEY_WORD, infractionWord.trim() );
            initialValues.put(COL_SUPPORT, infractionSupport);
            initialValues.put(COL_MESURE, infractionMesure);
            initialValues.put(COL_RQ, infractionRq);
            initialValues.put(COL_THEME, infractionTheme.toUpperCase());
            initialValues.put(COL_NATINF, infractionNatinf);
            initialValues.put(COL_NATINF_AUVOL, infractionAuvol);
            initialValues.put(COL_URL, infractionUrl);
            initialValues.put(COL_MAJ, infractionMaj);
            initialValues.put("etat", infractionEtat);

            // Pas de doublon id
            long deleteSuccessful = writableDb.delete(FTS_VIRTUAL_TABLE, COL_ID + " = ?", new String[]{infractionId});
            Log.d("DictionaryDatabase", "Suppression d'infraction obsolète avec même ID: " + deleteSuccessful);

            long id = writableDb.replace(FTS_VIRTUAL_TABLE, null, initialValues);
            Log.d("DictionaryDatabase", "Enregistrement de l'infraction avec l'id "+infractionId+ ": " + deleteSuccessful);

            return id;
        }


        /**
         * Requête nb d'entrées de la table.
         * @return Le nb d'entrées de la table
         */
        protected static long countEntries()
        {
            return DatabaseUtils.queryNumEntries(writableDb, FTS_VIRTUAL_TABLE);
        }

        /**
         * Retourne la date de mise à jour la plus récente des infractions
         * @return La date de maj, ou une chaîne vide
         */
        static String getLastUpdate()
        {
            String[] columns = {COL_MAJ};

            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(FTS_VIRTUAL_TABLE);
            queryBuilder.setProjectionMap(projectionMap);
            Cursor cursor = queryBuilder.query(dbHelper.getReadableDatabase(), columns, null, null,null, null, COL_MAJ+" DESC", "1");

            String lastMaj = "";
            if (cursor != null && cursor.getCount() > 0 )
            {
                cursor.moveToFirst();
                lastMaj = cursor.getString(0);
                Log.d("DictionaryDatabase", "Dernier = "+lastMaj+ " ");
            }
            cursor.close();
            return lastMaj;
        }


        /**
         * Effacer toutes les données de la table. NE FAIT PAS VACUUM
         * @return Le nombre de lignes effacées
         */
        static int deleteAll()
        {
            return writableDb.delete(FTS_VIRTUAL_TABLE, null, null);
        }

        /**
         * Méthode appelée à la création de la base de données et si il faut la recréer
         */
        @Override public void onCreate(SQLiteDatabase db)
        {
            // Virtual Table for FullTextSearch
            db.execSQL("CREATE VIRTUAL TABLE " + FTS_VIRTUAL_TABLE + " USING fts3 (" +
                    API.KEY_WORD + ", " + COL_DESIGNATION+ "," + COL_ID+", "+ COL_SUPPORT+","+COL_RQ+","+
                    COL_MESURE+","+COL_THEME+","+COL_URL+","+COL_NATINF+","+COL_NATINF_AUVOL+","+COL_MAJ+",etat);");

        }

        /**
         * En cas de mise à jour de base de données, efface et recrée la table puis demande un rechargement des données
         * @param db SQLite
         * @param oldVersion Ancienne version
         * @param newVersion nouvelle version
         */
        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w("DictionaryDatabase", "Upgrading database from version " +
                    oldVersion + " to " + newVersion + ", which will destroy all old data");

            String updateAdvice = "Mise à jour complète de la base de données requise...";
            Toast.makeText(context, updateAdvice, Toast.LENGTH_LONG).show();

            // A moins de tout réécrire à la main, la meilleure opération reste d'éffacer et recréer la table
            final String query = "DROP TABLE IF EXISTS " + FTS_VIRTUAL_TABLE;
            db.execSQL(query);
            onCreate(db);

            // Broadcast
            Intent broadcastIntent = new Intent(context, ReceiverForUpdates.class);
            broadcastIntent.setAction("net.sampledev.stopinfraction.UPDATE_DATA");
            broadcastIntent.putExtra("force", true);
            context.sendBroadcast(broadcastIntent);
        }

    }
}
