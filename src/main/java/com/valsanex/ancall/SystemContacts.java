/*
 * Reads the system contacts provider into UiState.Contact objects and writes edits and deletions
 * back through batched ContentProviderOperations. load fills each Contact's id, lookup key, name
 * raw-contact id and index-aligned number lists; save and delete later depend on those fields to
 * find the same rows again. Before building any write, save and delete re-resolve the contact by
 * lookup key and check that every raw contact they will touch still exists and is writable,
 * throwing IllegalStateException otherwise. Number edits only apply if the row still holds the
 * number that load read.
 */
package com.valsanex.ancall;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SystemContacts {
    /**
     * Runs two queries: contacts first, then phone rows attached by contact id. The LinkedHashMap
     * keeps the provider's contact order, and phone rows whose contact id was not returned by the
     * first query are dropped.
     */
    static List<UiState.Contact> load(ContentResolver resolver) {
        Map<Long, UiState.Contact> people = new LinkedHashMap<>();
        // The column indexes 0 to 3 read below follow this projection's order.
        try (Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.NAME_RAW_CONTACT_ID}, null, null, null)) {
            if (cursor == null) throw new IllegalStateException("系统通讯录暂时不可用");
            while (cursor.moveToNext()) {
                // A null or blank display name is replaced with a fixed fallback, so the Contact
                // and UiState.group always receive a non-blank name.
                String name = cursor.getString(1); if (name == null || name.trim().isEmpty()) name = "未命名联系人";
                UiState.Contact contact = new UiState.Contact(cursor.getLong(0), name, "", UiState.group(name)); contact.lookupKey = cursor.getString(2); contact.nameRawId = cursor.getLong(3); people.put(contact.id, contact);
            }
        }
        // Super-primary rows come first, then rows by id, so the first kept number becomes
        // contact.phone. For example, row 7 (not primary) and row 9 (super-primary) give numbers
        // [row 9, row 7] and phone = row 9's number.
        try (Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " DESC, " + ContactsContract.CommonDataKinds.Phone._ID + " ASC")) {
            if (cursor == null) throw new IllegalStateException("系统通讯录暂时不可用");
            while (cursor.moveToNext()) {
                // numberIds and numbers grow together, so index i in both names the same Data row;
                // save relies on this alignment. Blank numbers are skipped.
                UiState.Contact contact = people.get(cursor.getLong(0)); String number = cursor.getString(2); if (contact != null && number != null && !number.trim().isEmpty()) { contact.numberIds.add(cursor.getLong(1)); contact.numbers.add(number); if (contact.phone.isEmpty()) contact.phone = number; }
            }
        }
        return new ArrayList<>(people.values());
    }

    /**
     * The URI carries both the id and the lookup key, so lookupContact can resolve the contact by
     * key later.
     */
    static Uri uri(UiState.Contact contact) { return ContactsContract.Contacts.getLookupUri(contact.id, contact.lookupKey); }

    /**
     * Returns normally only for an existing, non-deleted, non-read-only raw contact. A missing or
     * deleted row is checked first and asks for a refresh; a read-only account gives a separate
     * error.
     */
    static void writable(ContentResolver resolver, long rawId) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId);
        try (Cursor cursor = resolver.query(uri, new String[]{ContactsContract.RawContacts.RAW_CONTACT_IS_READ_ONLY, ContactsContract.RawContacts.DELETED}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst() || cursor.getInt(1) != 0) throw new IllegalStateException("联系人已变化，请返回列表刷新");
            if (cursor.getInt(0) != 0) throw new IllegalStateException("此联系人来自只读账户，无法修改");
        }
    }

    /**
     * Creates a contact when original is null, otherwise edits it, and returns the contact id.
     * Position i of typedNumbers is matched to position i of original.numbers and
     * original.numberIds.
     */
    static long save(ContentResolver resolver, UiState.Contact original, String typedName, List<String> typedNumbers) throws Exception {
        String name = typedName.trim(); if (name.isEmpty() || name.length() > 100) throw new IllegalArgumentException("请输入 1–100 个字的姓名");
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < typedNumbers.size(); i++) {
            // An unchanged number is kept exactly as loaded; any other non-blank value goes
            // through UiState.phone. A blank slot becomes "", which later means delete. Example:
            // original ["138 0000"] and typed [" 138 0000 ", ""] give ["138 0000", ""].
            String typed = typedNumbers.get(i).trim(); String value = typed.isEmpty() ? "" : (original != null && i < original.numbers.size() && typed.equals(original.numbers.get(i)) ? typed : UiState.phone(typed));
            numbers.add(value);
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<>(); long rawId;
        if (original == null) {
            // This raw-contact insert has null account type and name. It must stay at index 0
            // because later inserts back-reference that index for RAW_CONTACT_ID.
            operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
            // rawId stays -1 for a new contact because its rows use the back reference instead.
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build()); rawId = -1L;
        } else {
            // If the lookup key now resolves to a different id, the loaded data no longer matches
            // and the edit is refused.
            Uri current = ContactsContract.Contacts.lookupContact(resolver, uri(original)); if (current == null || ContentUris.parseId(current) != original.id) throw new IllegalStateException("联系人已变化，请返回列表刷新");
            rawId = original.nameRawId; writable(resolver, rawId);
            if (!name.equals(original.name)) {
                // Finds this raw contact's StructuredName row; nameId staying -1 means none
                // exists, so one is inserted.
                long nameId = -1L; try (Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data._ID}, ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?", new String[]{String.valueOf(rawId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null)) { if (cursor != null && cursor.moveToFirst()) nameId = cursor.getLong(0); }
                // withExpectedCount(1) makes the batch throw if the name row vanished. The prefix,
                // given, middle, family and suffix fields are nulled so they do not keep parts of
                // the old name.
                operations.add((nameId < 0 ? ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) : ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, nameId)).withExpectedCount(1)).withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, null).withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, null).withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, null).withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, null).withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, null).build());
            }
        }
        for (int i = 0; i < numbers.size(); i++) {
            String number = numbers.get(i);
            // An existing slot emits nothing if its value is unchanged; extra typed slots fall
            // through to the insert branch.
            if (original != null && i < original.numberIds.size()) {
                String oldNumber = original.numbers.get(i); if (!number.equals(oldNumber)) {
                    long dataId = original.numberIds.get(i);
                    // The row must still exist and belong to this contact, and its own raw
                    // contact, which may differ from nameRawId, must be writable.
                    try (Cursor cursor = resolver.query(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId), new String[]{ContactsContract.Data.RAW_CONTACT_ID}, ContactsContract.Data.CONTACT_ID + "=?", new String[]{String.valueOf(original.id)}, null)) { if (cursor == null || !cursor.moveToFirst()) throw new IllegalStateException("号码已变化，请返回列表刷新"); writable(resolver, cursor.getLong(0)); }
                    // An emptied slot deletes the row; a changed one updates NUMBER.
                    ContentProviderOperation.Builder operation = number.isEmpty() ? ContentProviderOperation.newDelete(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId)) : ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId)).withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
                    // Only touch the row if it still holds the number shown to the user
                    operations.add(operation.withSelection(ContactsContract.CommonDataKinds.Phone.NUMBER + "=? AND " + ContactsContract.Data.CONTACT_ID + "=?", new String[]{oldNumber, String.valueOf(original.id)}).withExpectedCount(1).build());
                }
            } else if (!number.isEmpty()) {
                ContentProviderOperation.Builder operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number).withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                // A new contact attaches numbers through the index-0 back reference; an existing
                // one attaches them to its name raw contact.
                if (original == null) operation.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0); else operation.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                operations.add(operation.build());
            }
        }
        // A new contact always adds two inserts, so an empty list happens only when editing, and
        // original is non-null here.
        if (operations.isEmpty()) return original.id;
        // A selection or expected-count mismatch on any operation makes applyBatch throw.
        ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, operations);
        // results[0] belongs to the raw-contact insert; it is mapped to its aggregate contact to
        // return that contact's id.
        if (original != null) return original.id; Uri lookup = ContactsContract.RawContacts.getContactLookupUri(resolver, results[0].uri); if (lookup == null) throw new IllegalStateException("联系人已保存，请返回列表刷新");
        Uri contact = ContactsContract.Contacts.lookupContact(resolver, lookup); if (contact == null) throw new IllegalStateException("联系人已保存，请返回列表刷新"); return ContentUris.parseId(contact);
    }

    /**
     * Contacts that no longer resolve are skipped. Every non-deleted raw contact of the rest is
     * checked before any delete is queued, so one read-only raw contact aborts the whole call
     * before anything is written.
     */
    static void delete(ContentResolver resolver, List<UiState.Contact> contacts) throws Exception {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (UiState.Contact source : contacts) {
            Uri current = ContactsContract.Contacts.lookupContact(resolver, uri(source));
            if (current == null) continue;
            try (Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.CONTACT_ID + "=? AND " + ContactsContract.RawContacts.DELETED + "=0", new String[]{String.valueOf(ContentUris.parseId(current))}, null)) { if (cursor == null) throw new IllegalStateException("系统通讯录暂时不可用"); while (cursor.moveToNext()) writable(resolver, cursor.getLong(0)); }
            // The delete targets the lookup URI rather than the stored id.
            operations.add(ContentProviderOperation.newDelete(uri(source)).build());
        }
        if (!operations.isEmpty()) resolver.applyBatch(ContactsContract.AUTHORITY, operations);
    }
}
