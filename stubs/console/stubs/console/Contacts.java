// The phone's contacts (the system's contacts provider), for the console and the tests: `contact NAME PHONE`
// adds a contact with one number, and the provider answers ContactsContract's phone rows
// (content://com.android.contacts/data/phones[/ID]: _id, display_name, number) as the contacts app's
// provider does. A contact picker answers with its row's URI (`result OK URI`).
package stubs.console;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public final class Contacts extends ContentProvider {
    private final List<String[]> rows = new ArrayList<>();

    /** Adds a contact with one phone number to the phone; returns its phone row's URI. */
    public static Uri add(Context context, String name, String phone) {
        if (!(ShadowContentResolver.getProvider(Phone.CONTENT_URI) instanceof Contacts)) {
            Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        }
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, phone);
        return context.getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(new String[] {values.getAsString(Phone.DISPLAY_NAME), values.getAsString(Phone.NUMBER)});
        return ContentUris.withAppendedId(Phone.CONTENT_URI, rows.size());
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
        if (columns == null) columns = new String[] {Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER};
        MatrixCursor cursor = new MatrixCursor(columns);
        String last = uri.getLastPathSegment();
        for (int id = 1; id <= rows.size(); id++) {
            if (last != null && last.matches("\\d+") && Long.parseLong(last) != id) continue;
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                if (columns[c].equals(Phone._ID)) row[c] = id;
                else if (columns[c].equals(Phone.DISPLAY_NAME)) row[c] = rows.get(id - 1)[0];
                else if (columns[c].equals(Phone.NUMBER)) row[c] = rows.get(id - 1)[1];
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        return 0;
    }
}
