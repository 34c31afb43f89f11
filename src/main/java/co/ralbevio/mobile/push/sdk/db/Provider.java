/*
 * Exposes the SDK's four SQLite tables to the app through a ContentProvider under the authority
 * "<package>.MCE_PROVIDER". onCreate builds the URI set and a shared matcher: 100 for events, 101
 * for events/<id>, 300 for registrations, 400 for attributes and 500 for locationEvents. Each of
 * delete, insert, query and update lazily fetches the helper from DbAdapter, maps the matched code
 * to a table name, opens a writable database, and notifies content observers. Code 101 is accepted
 * only by getType; the data methods throw UnsupportedOperationException for it and for any
 * unmatched URI.
 */
package co.ralbevio.mobile.push.sdk.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import app.log.Logger;

import app.sqlite.OpenHelper;
import app.sqlite.QueryBuilder;
import app.sqlite.SqlDatabase;

import java.util.Arrays;

public class Provider extends ContentProvider {
    /**
     * Static, so it is shared by all provider instances and rebuilt each time any instance runs
     * onCreate.
     */
    private static UriMatcher uriMatcher;
    private OpenHelper openHelper;
    private ProviderUris uris;

    /**
     * Uses the given helper, or asks DbAdapter when it is null; returns null when there is no
     * helper or opening fails, and callers turn null into a 0 or null result instead of throwing.
     */
    private SqlDatabase openWritableDatabase(OpenHelper oh) {
        SqlDatabase db = null;
        if (oh == null){
            oh = DbAdapter.getDatabase(getContext());
        }
        if (oh != null) {
            try {
                db = oh.getWritableDatabase();
            } catch (Exception e) {
                Logger.error( "Provider", "Error while getting writableDataBase", e, "DB");
            }
        }
        return db;
    }

    /**
     * Reads the authority from uris, so it must run after uris is set in onCreate; "#" matches one
     * numeric segment, for example events/42 maps to 101.
     */
    void buildUriMatcher() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(uris.getAuthority(), "events", 100);
        uriMatcher.addURI(uris.getAuthority(), "events/#", 101);
        uriMatcher.addURI(uris.getAuthority(), "registrations", 300);
        uriMatcher.addURI(uris.getAuthority(), "attributes", 400);
        uriMatcher.addURI(uris.getAuthority(), "locationEvents", 500);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The helper is not opened in onCreate, so each data method fetches it on first use.
        if(openHelper == null){
            openHelper = DbAdapter.getDatabase(getContext());
        }
        String table;
        int operation = uriMatcher.match(uri);
        switch (operation) {
            case 100:
                table = "events";
                break;
            case 300:
                table = "RegistrationQueue";
                break;
            case 400:
                table = "MCEAttributesQueue";
                break;
            case 500:
                table = "LocationEventsQueue";
                break;
            default:
                // A single-row URI such as events/42 (code 101) is rejected here, so deletes must
                // go through the table URI with a selection.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        SqlDatabase db = openWritableDatabase(openHelper);
        if (db != null) {
            int retCode = db.delete(table, selection, selectionArgs);
            // Observers of the request URI are notified even when no row was deleted.
            getContext().getContentResolver().notifyChange(uri, null);
            return retCode;
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        String str;
        int operation = uriMatcher.match(uri);
        switch (operation) {
            case 100:
                str = "vnd.ibm.mce.cursor.dir/events";
                break;
            case 101:
                str = "vnd.ibm.mce.cursor.item/events";
                break;
            case 300:
                str = "vnd.ibm.mce.cursor.dir/registrations";
                break;
            case 400:
                str = "vnd.ibm.mce.cursor.dir/attributes";
                break;
            case 500:
                str = "vnd.ibm.mce.cursor.dir/locationEvents";
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return str;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if(openHelper == null){
            openHelper = DbAdapter.getDatabase(getContext());
        }
        // The values are logged before anything else, so they must not be null.
        Logger.debug( "Provider", "insert(uri=" + uri + ", values=" + values.toString() + ")", "DB");
        Uri ret_uri;
        int operation = uriMatcher.match(uri);
        long row_id;
        // The database is opened before the URI is matched, so an unavailable database gives null
        // even for an unknown URI instead of an exception.
        SqlDatabase db = openWritableDatabase(openHelper);
        if (db == null) {
            return null;
        }
        switch (operation) {
            case 100:
                row_id = db.insert("events", null, values);
                ret_uri = uris.eventsUri();
                break;
            case 300:
                row_id = db.insert("RegistrationQueue", null, values);
                ret_uri = uris.registrationsUri();
                break;
            case 400:
                row_id = db.insert("MCEAttributesQueue", null, values);
                ret_uri = uris.attributesUri();
                break;
            case 500:
                row_id = db.insert("LocationEventsQueue", null, values);
                ret_uri = uris.locationEventsUri();
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        if (row_id > 0) {
            ret_uri = ContentUris.withAppendedId(ret_uri, row_id);
            getContext().getContentResolver().notifyChange(ret_uri, null);
            return ret_uri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        // The URI set must exist before the matcher is built because the matcher reads its
        // authority.
        uris = new ProviderUris(getContext());
        buildUriMatcher();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if(openHelper == null){
            openHelper = DbAdapter.getDatabase(getContext());
        }
        QueryBuilder queryBuilder;
        Logger.debug( "Provider", "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")", "DB");
        // The query builder comes from the helper before the URI is matched, so the table is set
        // on a fresh builder for each call.
        queryBuilder = openHelper.getQueryBuilder();
        int operation = uriMatcher.match(uri);
        switch (operation) {
            case 100:
                queryBuilder.setTables("events");
                break;
            case 300:
                queryBuilder.setTables("RegistrationQueue");
                break;
            case 400:
                queryBuilder.setTables("MCEAttributesQueue");
                break;
            case 500:
                queryBuilder.setTables("LocationEventsQueue");
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        SqlDatabase db = openWritableDatabase(openHelper);
        if (db != null){
            Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            // Ties the cursor to the request URI so that a later notifyChange on it from insert,
            // update or delete tells cursor observers that their data changed.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if(openHelper == null){
            openHelper = DbAdapter.getDatabase(getContext());
        }
        Logger.debug( "Provider", "update(uri=" + uri + ", values=" + values.toString() + ")", "DB");
        String table;
        int operation = uriMatcher.match(uri);
        switch (operation) {
            case 100:
                table = "events";
                break;
            case 300:
                table = "RegistrationQueue";
                break;
            case 400:
                table = "MCEAttributesQueue";
                break;
            case 500:
                table = "LocationEventsQueue";
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        SqlDatabase db = openWritableDatabase(openHelper);
        if (db != null) {
            // The count of changed rows is returned, and observers of the request URI are notified
            // even when the count is zero.
            int count = db.update(table, values, selection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        }
        return 0;
    }

    public static class ProviderUris {
        private final String authority;

        public ProviderUris(Context context) {
            this.authority = context.getPackageName() + ".MCE_PROVIDER";
        }

        public Uri attributesUri() {
            return Uri.parse("content://" + this.authority + "/attributes");
        }

        /**
         * Package-private; the matcher uses it so that it matches the same authority the public
         * URIs carry.
         */
        String getAuthority() {
            return this.authority;
        }

        public Uri eventsUri() {
            return Uri.parse("content://" + this.authority + "/events");
        }

        public Uri locationEventsUri() {
            return Uri.parse("content://" + this.authority + "/locationEvents");
        }

        public Uri registrationsUri() {
            return Uri.parse("content://" + this.authority + "/registrations");
        }
    }
}
