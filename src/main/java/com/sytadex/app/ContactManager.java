/*
 * Reads phone-number rows from the device contacts, sorted by display name, and merges rows whose
 * numbers normalize to the same string into one entry. The result is an empty array when
 * READ_CONTACTS is not granted or the query returns no cursor. If an exception occurs, the result
 * holds whatever entries were added before it, and the caller sees no error. normalizePhone builds
 * the merge key and is public.
 */
package com.sytadex.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads contacts from the device, dedupes by normalized number, returns a JSONArray. */
public final class ContactManager {
    private ContactManager() {}

    public static boolean hasPermission(@NonNull Context ctx) {
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    @NonNull
    public static JSONArray readContacts(@NonNull Context ctx, int limit) {
        JSONArray result = new JSONArray();
        if (!hasPermission(ctx)) return result;

        ContentResolver cr = ctx.getContentResolver();
        Cursor cursor = null;
        try {
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.STARRED
            };
            cursor = cr.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection, null, null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
            );
            if (cursor == null) return result;

            int iName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int iNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int iStarred = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED);

            // LinkedHashMap keeps first-seen order, which is display-name order from the query.
            // Each value is {name, starred flag as "0" or "1"}.
            Map<String, String[]> dedup = new LinkedHashMap<>();
            while (cursor.moveToNext()) {
                String name = iName >= 0 ? cursor.getString(iName) : "";
                String rawNumber = iNumber >= 0 ? cursor.getString(iNumber) : "";
                int starred = iStarred >= 0 ? cursor.getInt(iStarred) : 0;
                if (rawNumber == null || rawNumber.isEmpty()) continue;
                String normalized = normalizePhone(rawNumber);
                // Short numbers are dropped, and the length counts a leading +. For example, "+12
                // 34" normalizes to "+1234" (length 5) and is skipped.
                if (normalized.length() < 7) continue;
                String displayName = name == null ? "" : name.trim();
                String[] existing = dedup.get(normalized);
                if (existing == null) {
                    dedup.put(normalized, new String[]{displayName, String.valueOf(starred)});
                } else {
                    // For duplicate numbers, the first non-empty name wins, and the entry is
                    // marked favorite if any of its rows is starred.
                    if (existing[0].isEmpty() && !displayName.isEmpty()) existing[0] = displayName;
                    if ("1".equals(existing[1]) || starred == 1) existing[1] = "1";
                }
            }
            int count = 0;
            // A limit of zero or less means 2000; otherwise the limit is capped at 5000. For
            // example, 10000 becomes 5000 and 50 stays 50.
            int safeLimit = Math.max(1, Math.min(limit <= 0 ? 2000 : limit, 5000));
            for (Map.Entry<String, String[]> e : dedup.entrySet()) {
                if (count >= safeLimit) break;
                JSONObject obj = new JSONObject();
                obj.put("name", e.getValue()[0]);
                obj.put("phone", e.getKey());
                obj.put("is_favorite", "1".equals(e.getValue()[1]) ? 1 : 0);
                result.put(obj);
                count++;
            }
        } catch (Exception ignored) {
        } finally {
            // Closing in finally releases the cursor even when reading throws.
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /** Strip non-digits, keep leading + if present, cap at 15 digits. */
    @NonNull
    public static String normalizePhone(@Nullable String raw) {
        if (raw == null) return "";
        String trimmed = raw.trim();
        boolean hasPlus = trimmed.startsWith("+");
        String digits = trimmed.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return "";
        if (digits.length() > 15) digits = digits.substring(0, 15);
        return hasPlus ? ("+" + digits) : digits;
    }
}
