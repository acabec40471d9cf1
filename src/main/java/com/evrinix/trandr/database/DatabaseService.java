/*
 * Stores and reads chat messages and friends in a local SQLite database, and looks up country,
 * state and city rows. Each public method opens the database through the inherited openDatabase,
 * works on mDatabase, and closes it in a finally block, so each call stands on its own and none
 * relies on an earlier call leaving the database open. Conversation queries pair the given uid
 * with the current user's id from UserInfoHolder, so a profile must be loaded before those methods
 * run. Message and friend methods log failures and return -1, null, false or an empty list; the
 * location lookups have no catch, so their exceptions reach the caller.
 */
package com.evrinix.trandr.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.model.ChatMessage;
import com.evrinix.trandr.model.Friend;
import com.evrinix.trandr.model.LocationNode;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.ProfileHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseService extends DatabaseAccess {

    /**
     * Matches unread messages sent by the friend to the current user; markReadForUser binds the
     * friend's uid first and the current user's id second, which fits this order.
     */
    private static final String CLAUSE_MARK_READ_FOR_USER = "sender = ? AND receiver = ? AND is_read = 0";

    /**
     * Covers both directions of one conversation. With the arguments (me, uid, me, uid), this
     * reads as sender=me AND receiver=uid, or receiver=me AND sender=uid.
     */
    private static final String WHERE_CLEAR_MESSAGE_HISTORY = "(sender = ? AND receiver = ?) OR " +
            "(receiver = ? AND sender = ?)";

    /**
     * The subquery finds the msgid of the newest message in either direction, and the outer query
     * returns that row. Arguments go in the order (uid, me, me, uid). The five columns match the
     * ChatMessage constructor's argument order.
     */
    private static final String QUERY_LAST_MESSAGE = "SELECT msgid, sender, receiver, message," +
            " time FROM message WHERE msgid IN (SELECT msgid FROM message WHERE (sender = ? AND receiver = ?) OR " +
            "(sender = ? AND receiver = ?) ORDER BY time DESC LIMIT 1)";

    private static final String QUERY_MESSAGE_BY_ID = "SELECT msgid, sender, receiver, message," +
            " time FROM message WHERE msgid = ?";

    /**
     * Rows come out oldest first. The extra is_read column at index 5 is what
     * getChatMessageHistory turns into a status.
     */
    private static final String QUERY_MESSAGE_HISTORY = "SELECT msgid, sender, receiver, message, time," +
            " is_read FROM message WHERE (sender = ? AND receiver = ?) OR (receiver = ? AND sender = ?) ORDER BY time";

    /**
     * Readers use fixed positions: uid 0, nickname 1, headimg 2, birthday 3, sexuality 4,
     * relationship_status 5, match_time 6, vip_status 7. Reordering this list breaks
     * getAllFriends.
     */
    private static final String QUERY_FRIENDS = "SELECT uid, nickname, headimg, birthday," +
            " sexuality, relationship_status, match_time, vip_status FROM friend";

    /**
     * Same columns without uid, so every index is one lower than in QUERY_FRIENDS: nickname 0,
     * headimg 1, birthday 2, sexuality 3, match_time 5, vip_status 6.
     */
    private static final String QUERY_FRIEND_BY_ID = "SELECT nickname, headimg, birthday," +
            " sexuality, relationship_status, match_time, vip_status FROM friend WHERE uid = ?";

    public DatabaseService(Context context) {
        super(context);
    }

    /**
     * Returns the row id from replace. It returns -1 for an empty message, for a nonzero id that
     * is already stored, or when the write throws.
     */
    public long storeMessage(ChatMessage message) {

        if (CommonUtil.empty(message)) {
            return -1L;
        }

        long messageId = message.getId();

        // An id of 0 skips the duplicate check. getMessageById opens and closes the database on
        // its own, and this happens before this method opens it.
        if (messageId != 0 && getMessageById(messageId) != null) {
            return -1L;
        }

        long newId = -1L;

        try {
            openDatabase();
            mDatabase.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("msgid", message.getId());
            values.put("sender", message.getSender());
            values.put("receiver", message.getReceiver());
            values.put("message", message.getMessage());
            values.put("time", message.getTime());
            // SENDED or READED is stored as 1 and any other status as 0. When read back, a message
            // is therefore only ever READED or SENDED.
            values.put("is_read", (message.getStatus() == ChatMessage.Status.SENDED ||
                    message.getStatus() == ChatMessage.Status.READED ? 1 : 0));
            // SQLiteDatabase.replace is INSERT OR REPLACE and returns the new row id, or -1 on
            // error, so a failed insert still yields -1.
            newId = mDatabase.replace("message", null, values);

            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, "Insert message failed, message: " + message.getMessage() +
                    "sender: " + message.getSender());
        } finally {
            mDatabase.endTransaction();
            closeDatabase();
        }

        return newId;
    }

    /**
     * Returns null when no row has this id or the query fails.
     */
    public ChatMessage getMessageById(long messageId) {
        ChatMessage chatMessage = null;
        Cursor cursor = null;

        try {
            openDatabase();
            String[] args = new String[] { Long.toString(messageId) };

            cursor = mDatabase.rawQuery(QUERY_MESSAGE_BY_ID, args);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    // The time column is read as a String for the constructor, whatever type it is
                    // stored as.
                    chatMessage = new ChatMessage(cursor.getLong(0), cursor.getString(1),
                            cursor.getString(2), cursor.getString(3), cursor.getString(4));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Get message by id " + messageId + " failed: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }

        return chatMessage;
    }

    public ChatMessage getLastMessage(String uid) {
        ChatMessage chatMessage = null;
        Cursor cursor = null;

        try {
            openDatabase();
            // The bind order (uid, me, me, uid) makes QUERY_LAST_MESSAGE match messages from uid
            // to me and from me to uid.
            String[] args = new String[] { uid,
                    UserInfoHolder.getInstance().getProfile().getId(),
                    UserInfoHolder.getInstance().getProfile().getId(),
                    uid };

            cursor = mDatabase.rawQuery(QUERY_LAST_MESSAGE, args);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    chatMessage = new ChatMessage(cursor.getLong(0), cursor.getString(1),
                            cursor.getString(2), cursor.getString(3), cursor.getString(4));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed get message for " + uid + ": " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }

        return chatMessage;
    }

    /**
     * Returns an empty list when there are no messages. Only SQLException is caught, so other
     * exceptions reach the caller after the cursor and database are closed.
     */
    public List<ChatMessage> getChatMessageHistory(String uid) {
        List<ChatMessage> history = new ArrayList<ChatMessage>();
        Cursor cursor = null;

        try {
            openDatabase();
            String[] args = new String[] {
                    UserInfoHolder.getInstance().getProfile().getId(),
                    uid,
                    UserInfoHolder.getInstance().getProfile().getId(),
                    uid };

            cursor = mDatabase.rawQuery(QUERY_MESSAGE_HISTORY, args);
            if (cursor != null) {
                ChatMessage message = null;
                while (cursor.moveToNext()) {
                    message = new ChatMessage(cursor.getLong(0), cursor.getString(1),
                            cursor.getString(2), cursor.getString(3), cursor.getString(4));
                    // Stored 1 becomes READED and any other value becomes SENDED. For example, a
                    // received unread message (0) comes back as SENDED.
                    message.setStatus(cursor.getInt(5) == 1 ?
                            ChatMessage.Status.READED :ChatMessage.Status.SENDED);
                    history.add(message);
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "Get chat history with " + uid + " failed: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }

        return history;
    }

    /**
     * Sets is_read to 1 for every unread message that uid sent to the current user. Messages the
     * current user sent are not touched.
     */
    public void markReadForUser(String uid) {

        try {
            openDatabase();

            ContentValues values = new ContentValues();
            values.put("is_read", 1);
            String[] args = new String[] { uid, UserInfoHolder.getInstance().getProfile().getId() };

            mDatabase.beginTransaction();
            mDatabase.update("message", values, CLAUSE_MARK_READ_FOR_USER, args);
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Mark read for " + uid + " failed: " + e.getMessage());
        } finally {
            mDatabase.endTransaction();
            closeDatabase();
        }
    }

    /**
     * msgid is bound as a string parameter, so callers pass the numeric id in text form.
     */
    public void markReadForMessage(String msgid) {
        try {
            openDatabase();

            ContentValues values = new ContentValues();
            values.put("is_read", 1);
            String[] args = new String[] { msgid };

            mDatabase.beginTransaction();
            mDatabase.update("message", values, "msgid = ?", args);
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Mark read for message #" + msgid + " failed: " + e.getMessage());
        } finally {
            mDatabase.endTransaction();
            closeDatabase();
        }
    }

    /**
     * Builds each Friend from uid, nickname, headimg and sexuality, then sets match time, VIP
     * status and an age derived from the birthday text through ProfileHelper. On failure it
     * returns the friends read so far.
     */
    public List<Friend> getAllFriends() {
        List<Friend> friends = new ArrayList<Friend>();
        Cursor cursor = null;

        try {
            openDatabase();

            cursor = mDatabase.rawQuery(QUERY_FRIENDS, null);
            if (cursor != null) {
                Friend friend = null;
                while (cursor.moveToNext()) {
                    friend = new Friend(cursor.getString(0), // uid
                            cursor.getString(1), // nickname
                            cursor.getString(2), // headimg
                            cursor.getInt(4)); // sexuality
                    friend.setMatchTime(cursor.getString(6));
                    friend.setVipStatus(cursor.getInt(7));
                    friend.setAge(ProfileHelper.getAge(cursor.getString(3)));
                    friends.add(friend);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Get all friends failed: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }

        return friends;
    }

    /**
     * Does a full row lookup. A query failure also gives false, because getFriend logs the error
     * and returns null.
     */
    public boolean isFriend(String uid) {
        return (getFriend(uid) != null);
    }

    public Friend getFriend(String uid) {
        Cursor cursor = null;
        Friend friend = null;

        try {
            openDatabase();
            String[] args = new String[] { uid };

            cursor = mDatabase.rawQuery(QUERY_FRIEND_BY_ID, args);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    // Uses the uid passed in, since QUERY_FRIEND_BY_ID does not select it.
                    friend = new Friend(uid,
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getInt(3));
                    friend.setMatchTime(cursor.getString(5));
                    friend.setVipStatus(cursor.getInt(6));
                    friend.setAge(ProfileHelper.getAge(cursor.getString(2)));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Get friend by id " + uid + " failed: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }

        return friend;
    }

    /**
     * headimg and match_time are written only when non-empty. If the uid conflicts with an
     * existing row, SQLite's REPLACE removes that row first, so omitted columns take their column
     * defaults rather than the earlier values.
     */
    public void storeFriend(Friend friend) {
        try {
            openDatabase();

            ContentValues values = new ContentValues();
            values.put("uid", friend.getId());
            values.put("nickname", friend.getNickname());
            values.put("sexuality", friend.getSexuality());
            values.put("vip_status", friend.getVipStatus());
            if (!CommonUtil.empty(friend.getHeadImage())) {
                values.put("headimg", friend.getHeadImage());
            }
            if (!CommonUtil.empty(friend.getMatchTime())) {
                values.put("match_time", friend.getMatchTime());
            }

            mDatabase.beginTransaction();
            mDatabase.replace("friend", null, values);
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Save friend " + friend.getNickname() + " failed: " + e.getMessage());
        } finally {
            mDatabase.endTransaction();
            closeDatabase();
        }
    }

    /**
     * Returns false only when an SQLException is caught. Deleting a uid that does not exist still
     * returns true, and other exception types propagate.
     */
    public boolean deleteFriend(String uid) {
        boolean success = true;

        try {
            openDatabase();
            String[] args = new String[] { uid };

            mDatabase.beginTransaction();
            mDatabase.delete("friend", "uid = ?", args);
            mDatabase.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "Delete friend failed, uid=" + uid + " reason: " + e.getMessage());
            success = false;
        } finally {
            mDatabase.endTransaction();
            closeDatabase();
        }

        return success;
    }

    /**
     * Uses the two-direction clause with (me, uid, me, uid), so the messages sent and received in
     * this conversation are deleted in one statement.
     */
    public void clearChatMessageHistory(String uid) {
        try {
            openDatabase();

            String[] args = new String[] {
                    UserInfoHolder.getInstance().getProfile().getId(),
                    uid,
                    UserInfoHolder.getInstance().getProfile().getId(),
                    uid };

            mDatabase.beginTransaction();
            mDatabase.delete("message", WHERE_CLEAR_MESSAGE_HISTORY, args);
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Clear chat message history with " + uid + " failed: " + e.getMessage());
        } finally {
            mDatabase.endTransaction();
            closeDatabase();
        }
    }

    /**
     * Returns "" for a null or empty id and when no row matches. If several rows match, the loop
     * keeps the last name. table is concatenated into the SQL, so it must name a table with id and
     * name columns.
     */
    public String getNameById(String id, String table) {
        String name = "";
        if(id == null || "".equals(id)) {
            return name;
        }
        String sql = "SELECT * FROM " + table
                + " WHERE id = ?";
        Cursor cursor = null;
        try {
            openDatabase();
            String[] args = new String[] { id };

            cursor = mDatabase.rawQuery(sql, args);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    name = cursor.getString(cursor
                            .getColumnIndex("name"));
                }
                cursor.close();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return name;
    }

    /**
     * Every country row becomes a node with id, name and iso, sorted by name. The parent field is
     * left unset.
     */
    public List<LocationNode> getAllCountries() {
        List<LocationNode> list = new ArrayList<LocationNode>();

        String sql = "SELECT * FROM country ORDER BY name";

        Cursor cursor = null;
        try {
            openDatabase();
            cursor = mDatabase.rawQuery(sql, null);

            if (cursor != null) {
                LocationNode location = null;
                while (cursor.moveToNext()) {
                    location = new LocationNode();
                    location.id = cursor.getString(cursor.getColumnIndex("id"));
                    location.name = cursor.getString(cursor.getColumnIndex("name"));
                    location.iso = cursor.getString(cursor.getColumnIndex("iso"));
                    list.add(location);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }

        return list;
    }
    public List<LocationNode> getAllStateOrCities(String parentId, String table) {
        List<LocationNode> list = new ArrayList<LocationNode>();

        // Only the exact name "state" filters by country_id; any other table, such as a city
        // table, filters by state_id. The parent field of each node is the parentId passed in, not
        // a value read from the row.
        String whereKey = table.equals("state") ? "country_id" : "state_id";
        String sql = "SELECT * FROM " + table + " WHERE " + whereKey + " = ? ORDER BY name";
        Cursor cursor = null;

        try {
            openDatabase();
            String[] args = new String[] { parentId };
            cursor = mDatabase.rawQuery(sql, args);
            if (cursor != null) {
                LocationNode location = null;
                while (cursor.moveToNext()) {
                    location = new LocationNode();
                    location.id = cursor.getString(cursor.getColumnIndex("id"));
                    location.name = cursor.getString(cursor.getColumnIndex("name"));
                    location.parent = parentId;
                    list.add(location);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return list;
    }

    /**
     * Returns null only for an empty iso. An unknown code gives a LocationNode whose fields are
     * unset, so callers must check its id rather than compare it with null.
     */
    public LocationNode getCountryFromCode(String iso) {
        if(CommonUtil.empty(iso)) {
            return null;
        }

        LocationNode location = new LocationNode();
        String sql = "SELECT * FROM country WHERE iso = ?";
        Cursor cursor = null;

        try {
            openDatabase();
            String[] args = new String[] { iso };
            cursor = mDatabase.rawQuery(sql, args);

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    location.id = cursor.getString(cursor.getColumnIndex("id"));
                    location.name = cursor.getString(cursor.getColumnIndex("name"));
                    location.iso = iso;
                }
                cursor.close();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return location;
    }

    /**
     * parentKey is the column copied into parent, for example country_id for states. The lookup
     * matches on name alone, so when the same name occurs under different parents, the first row
     * returned wins. An unmatched name gives an empty node, not null.
     */
    public LocationNode getStateOrCityFromName(String name, String table, String parentKey) {
        if (CommonUtil.empty(name)) {
            return null;
        }

        LocationNode location = new LocationNode();
        String sql = "SELECT * FROM " + table + " WHERE name = ?";
        Cursor cursor = null;

        try {
            openDatabase();
            String[] args = new String[] { name };
            cursor = mDatabase.rawQuery(sql, args);

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    location.id = cursor.getString(cursor.getColumnIndex("id"));
                    location.name = name;
                    location.parent = cursor.getString(cursor.getColumnIndex(parentKey));
                }
                cursor.close();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return location;
    }

    /**
     * Deletes every friend and message row without a transaction, so a failure between the two
     * deletes can leave friends removed but messages kept. The location tables are not touched.
     */
    public void clearDatabase() {
        try {
            openDatabase();
            mDatabase.delete("friend", null, null);
            mDatabase.delete("message", null, null);
        } catch (SQLException e) {
            Log.e(TAG, "Clear database failed: " + e.getMessage());
        } finally {
            closeDatabase();
        }
    }
}
