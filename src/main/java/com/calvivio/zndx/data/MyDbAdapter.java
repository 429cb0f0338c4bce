/*
 * Keeps the app's own SQLite store, SmartMessage.db, behind plain methods, and also reaches the
 * system SMS, MMS and contacts providers through a Context's ContentResolver. The constructor runs
 * open, which creates tables, indexes and triggers and seeds the autoincrement counters so that
 * local conversation rows get ids above 100000000 and private ones ids above 200000000. Many
 * methods then choose the local, private or provider path by comparing a thread or message id with
 * those bounds. Inserts and updates on Messages and S_Messages fire triggers that rewrite the
 * matching Threads or S_Threads summary row, and several methods patch that summary again
 * afterwards. Every method shares the single _SQLitebase handle and the stored context, and after
 * close, reOpen has to run before further calls. Beside conversations, the store also holds a
 * contact cache, a one-row profile card with SIM history, notification settings, version info,
 * per-message traffic records and saved collections.
 */
package com.calvivio.zndx.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.Telephony;
import android.text.format.Time;
import android.util.Log;

import com.google.android.mms.util.SqliteWrapper;
import com.calvivio.zndx.transaction.ZndxMessageService;
import com.calvivio.zndx.utils.MyLog;
import com.calvivio.zndx.utils.PinyinUtil;
import com.calvivio.zndx.utils.TimeChange;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Only open and close synchronize on the instance; the other methods use the shared handle without
 * locking, so callers on several threads share one connection and rely on SQLiteDatabase's own
 * locking.
 */
public class MyDbAdapter {
    private static final String tag = "MyDbAdapter";
    /**
     * Used by getMyCard to find the phone number remembered for a given SIM serial, both when
     * saving the old SIM's number and when looking up the new one.
     */
    private static final String QUERY_PHONE_FROM_OLDCARD = "select phoneNumber from oldCards where simSerialNumber=?";
    private static final String QUERY_START_FIRST_TIME = "select * from oldCards";

    private static final String DB_NAME = "SmartMessage.db";
    private static final int DB_VERSION = 1;

    private static final String TABLECONTACTS = "Contacts";
    private static final String DIRECT = "direction";
    private static final String AttachType = "attachType";
    static final String KEY_ID = "_id";
    static final String NAME = "name";
    static final String PINYIN = "pinyin";
    static final String CONTACTID = "contactId";
    static final String MESSAGECONTENT = "message";
    static final String CONTACTADDRESS = "address";
    private static final String DATE = "date";
    private static final String DATA1 = "data1";
    private static final String DATA2 = "data2";
    static final String BODY = "body";
    static final String DIRECTION = "direction";
    static final String MESSAGECOUNT = "messageCount";
    static final String UNREADCOUNT = "unreadCount";
    static final String PHONENUMBER = "phoneNumber";
    static final String INSTALLFLAG = "installFlag";
    static final String HASATTACHMENT = "hasAttachment";
    static final String MESSAGETYPE = "messageType";
    static final String MESSAGESTATUS = "messageStatus";
    static final String THREADSDATE = "date";
    static final String SYNCFLAG = "syncFlag";
    static final String OHTERMESSAGEID = "otherMessageId";
    static final String RECIPIENT_IDS = "recipient_ids";
    static final String PHOTOID = "photoId";
    /**
     * The s_ prefixed names are the private-store counterparts of the plain column names above;
     * the S_ tables repeat the plain tables' layout with this prefix on most columns.
     */
    static final String S_THREADSDATE = "s_date";
    static final String ISSM = "data1";
    static final String S_MESSAGETYPE = "s_messageType";
    static final String S_MESSAGESTATUS = "s_messageStatus";
    static final String S_OHTERMESSAGEID = "s_otherMessageId";
    static final String S_BODY = "s_body";
    static final String S_CONTACTADDRESS = "s_address";
    private static final String S_AttachType = "s_attachType";
    public static final String PROTOCOL = "protocol";
    public static final String S_PROTOCOL = "s_protocol";

    private static final String MESSAGEID="messageId";

    private static final String TABLETHREADS = "Threads";
    private static final String TABLEMESSAGES = "Messages";
    private static final String S_TABLETHREADS = "S_Threads";

    private static final String THREADID = "threadId";
    private static final String MESSAGEREAD = "read";
    private static final String S_THREADID = "s_threadId";
    private static final String S_DIRECT = "s_direction";
    private static final String S_MESSAGEREAD = "s_read";
    /**
     * The one connection used by every method; it is assigned in open and replaced by reOpen when
     * it is null or has been closed.
     */
    private SQLiteDatabase _SQLitebase = null;

    /**
     * Each distinct name is stored once together with its pinyin; Contacts rows point here through
     * nameId, and queryNameId inserts a row when a name is not found.
     */
    private static final String CREATE_NAMES = "create table if not exists Names( "
            + "_id INTEGER PRIMARY KEY autoincrement, "
            + "name TEXT default '', "
            + "pinyin TEXT default '' "
            + "); ";
    /**
     * Joins a system contact id to one Names row and one Phones row; phoneId -1 marks a number
     * removed from the contact, and deleteFromContact purges such rows. data1 is kept equal to
     * Phones.data1 by the updata_s_contacts trigger.
     */
    private static final String CREATE_CONTACTS = "create table if not exists Contacts( "
            + "_id INTEGER PRIMARY KEY autoincrement, "
            + "contactId INTEGER, "
            + "nameId INTEGER, "
            + "phoneId INTEGER, "
            + "photoId INTEGER default 0,"
            + "email TEXT default '',"
            + "data1 TEXT default '',"
            + "data2 TEXT default '',"
            + "data3 TEXT default '',"
            + "data4 TEXT default ''"
            + "); ";
//private contact list
    private static final String CREATE_PRIVATE_CONTACTS = "create table if not exists Private( "
        + "_id INTEGER PRIMARY KEY autoincrement, "
        + "contactId INTEGER, "
        + "nameId INTEGER, "
        + "phoneId INTEGER, "
        + "photoId INTEGER default 0,"
        + "email TEXT default '',"
        + "data1 TEXT default '',"
        + "data2 TEXT default '',"
        + "data3 TEXT default '',"
        + "data4 TEXT default ''"
        + ")";

   //add privated psd
    private static final String CREATE_PRIVATE_CONTACTS_PSW = "create table if not exists Private_Psd(" +
            "_id INTEGER PRIMARY KEY autoincrement, "
            + "privatepsd TEXT,"
            + "data1 TEXT default '',"
            + "data2 TEXT default '',"
            + "data3 TEXT default '',"
            + "data4 TEXT default ''"
            + ")";
	//add private psd find qustion and answer
 private static final String CREATE_PRIVATE_CONTACTS_FINDPSW = "create table if not exists Private_FindPsd(" +
            "_id INTEGER PRIMARY KEY autoincrement, "
            + "privatefindpsd TEXT,"
            + "data1 TEXT default '',"
            + "data2 TEXT default '',"
            + "data3 TEXT default '',"
            + "data4 TEXT default ''"
            + ")";

    /**
     * installFlag starts at 0 and UpdateContactInstallFlag sets it to 1; syncFlag starts at 1,
     * QUERY_CONTACTS_LIST shows only rows with syncFlag above 0, UPDATE_SYNC_PHONE sets it to 9,
     * and UpdatePhoneSm inserts rows with 0. data1 holds '1' for numbers that UpdatePhoneSm marks
     * and '' otherwise.
     */
    private static final String CREATE_PHONES = "create table if not exists Phones( "
            + "_id INTEGER PRIMARY KEY autoincrement, "
            + "phoneNumber TEXT, "
            + "installFlag INTEGER default 0, "
            + "syncFlag INTEGER default 1,"
            + "data1 TEXT default '',"
            + "data2 TEXT default '',"
            + "data3 TEXT default '',"
            + "data4 TEXT default ''"
            + "); ";

    /**
     * One summary row per address string, where a group address is its members joined by spaces.
     * The date default is whole seconds since the epoch times 1000, so a default date always ends
     * in three zeros. Triggers on Messages keep date, message, counts and status current.
     */
    private static final String CREATE_THREADS = "create table if not exists Threads( "
            + "_id INTEGER PRIMARY KEY autoincrement, "
            + "date timestamp default (strftime('%s','now') * 1000), "
            + "address TEXT, "
            + "messageCount INTEGER default 0, "
            + "message TEXT, "
            + "unreadCount INTEGER default 0, "
            + "hasAttachment INTEGER, "
            + "recipient_ids TEXT, "
            + "messageType INTEGER, "
            + "messageStatus INTEGER, "
            + "locked INTEGER, "
            + "attachType TEXT ,"
            + "data1 TEXT default '',"
            + "data2 TEXT default '',"
            + "data3 TEXT default '',"
            + "data4 TEXT default ''"
            + "); ";

    /**
     * Rows with messageStatus 0 are the ones the triggers count as unread. data1 holds the body's
     * byte length as text, and attachType is null for plain text rows; the triggers turn a
     * non-empty attachType into hasAttachment 1.
     */
    private static final String CREATE_MESSAGES = "create table if not exists Messages( "
            + "_id INTEGER PRIMARY KEY autoincrement, "
            + "threadId INTEGER, "
            + "address TEXT, "
            + "contactId INTEGER, "
            + "date timestamp default (strftime('%s','now') * 1000), "
            + "read INTEGER, "
            + "body TEXT, "
            + "protocol TEXT, "
            + "direction INTEGER, "
            + "attachType TEXT, "
            + "messageType INTEGER default 2, "
            + "messageStatus INTEGER, "
            + "locked INTEGER default 0, "
            + "otherMessageId INTEGER default 0 ,"
            + "data1 TEXT default '',"
            + "data2 TEXT default '',"
            + "data3 TEXT default '',"
            + "data4 TEXT default ''"
            + "); ";

    /**
     * getMyCard and getCard read this table by column position, so the order here matters: 1 name,
     * 2 sex, 3 simSerialNumber, 4 phoneNumber, 5 phoneflag, 6 email, 7 emailflag, 8 photoId, 9
     * data1, which stores the channel. data2 holds the photo flag.
     */
    private static final String CREATE_MYCARD = "create table if not exists MyCard("
            + "_id INTEGER PRIMARY KEY, "
            + "name TEXT default '', "
            + "sex TEXT default '', "
            + "simSerialNumber TEXT,"
            + "phoneNumber TEXT default '', "
            + "phoneflag INTEGER default 0, "
            + "email TEXT default '', "
            + "emailflag INTEGER default 0, "
            + "photoId INTEGER default 0,"
            + "data1 TEXT default '',"
            + "data2 TEXT default '',"
            + "data3 TEXT default '',"
            + "data4 TEXT default ''"
            + "); ";

    /**
     * Remembers which phone number went with each SIM serial, so that getMyCard can restore the
     * number when a previously seen SIM is inserted again.
     */
    private static final String CREATE_OLDCARD = "create table if not exists oldCards("
            + "_id INTEGER PRIMARY KEY autoincrement, "
            + "phoneNumber TEXT, "
            + "simSerialNumber TEXT,"
            + "data1 TEXT default '',"
            + "data2 TEXT default '',"
            + "data3 TEXT default '',"
            + "data4 TEXT default ''"
            + "); ";

    /**
     * Holds the settings rows with _id 2, 3 and 4, which queryNotifySetting seeds and
     * updateNotifySetting rewrites; each dataN column is an integer flag or count whose meaning
     * depends on the row.
     */
    private static final String CREATE_SETTINGS = "create table if not exists Settings( "
            + "_id INTEGER PRIMARY KEY,"
            + "data1 INTEGER default 0,"
            + "data2 INTEGER default 0,"
            + "data3 INTEGER default 0,"
            + "data4 INTEGER default 0,"
            + "data5 INTEGER default 0,"
            + "data6 INTEGER default 0,"
            + "data7 INTEGER default 0,"
            + "data8 INTEGER default 0);";

    /**
     * Holds a single row, created by getVersionUpdata when the table is empty; the update
     * statements have no WHERE clause and so rewrite that row.
     */
    private static final String CREATE_VERSION = "create table if not exists Version("
            + "_id INTEGER PRIMARY KEY, "
            + "leave TEXT default '', "
            + "type INTEGER default 0, "
            + "date timestamp default 0, "
            + "interdaction TEXT default '', "
            + "address TEXT default '',"
            + "data1 TEXT default '',"
            + "data2 TEXT default '',"
            + "data3 TEXT default '',"
            + "data4 TEXT default ''"
            + "); ";

    private static final String CREATE_PHOTOS = "create table if not exists Photos("
            + "_id INTEGER PRIMARY KEY autoincrement, "
            + "photoId INTEGER default 0, "
            + "photoSrc TEXT default '',"
            + "data1 TEXT default '',"
            + "data2 TEXT default '',"
            + "data3 TEXT default '',"
            + "data4 TEXT default ''"
            + "); ";

    
    /**
     * One row per IM message sent or received, with its byte count in data1; queryFlows sums these
     * to report traffic in kilobytes.
     */
    private static final String MESSAGERECORDS = "MessageRecords";
    
    /**
     * Unlike Messages, this table has no _id column; messageId links a record to the Messages row
     * it was written for.
     */
    private static final String CREATE_MESSAGERECORDS = "create table if not exists "+MESSAGERECORDS +"( "
        + MESSAGEID+" INTEGER, "
        + PHONENUMBER+" TEXT,"
        + PROTOCOL+ " TEXT,"
        + DIRECTION + " INTEGER,"
        + DATE+" timestamp default (strftime('%s','now') * 1000),"
        + DATA1 + " INTEGER," 
        + "data2 INTEGER," 
        + "data3 INTEGER," 
        + "data4 INTEGER"
        + ");";

    /**
     * Saved messages; stationId points at a Station row, data1 holds a phone number and data2 a
     * contact name, as written by insertIntoCollection.
     */
    private static final String CREATE_COLLECTION = "create table if not exists Collection( "
            + "_id INTEGER PRIMARY KEY autoincrement, "
            + "message TEXT, "
            + "date timestamp default (strftime('%s','now') * 1000), "
            + "hasAttachment INTEGER, "
            + "attachType INTEGER, "
            + "stationId INTEGER,"
            + "data1 TEXT default '',"
            + "data2 TEXT default '',"
            + "data3 TEXT default '',"
            + "data4 TEXT default ''"
            + "); ";
    
    /**
     * Station rows name the groups that Collection rows refer to through stationId.
     */
    private static final String CREATE_STATION = "create table if not exists Station( "
            + "_id INTEGER PRIMARY KEY autoincrement, "
            + "name TEXT, "
            + "description TEXT"
            + "data1 TEXT default '',"
            + "data2 TEXT default '',"
            + "data3 TEXT default '',"
            + "data4 TEXT default ''"
            + "); ";

    /**
     * Inserting and then deleting row 100000000 leaves SQLite's AUTOINCREMENT high-water mark at
     * 100000000, so every later thread gets a larger id. An explicit insert never lowers that
     * mark, so running the pair again on each open does not change ids that are already in use.
     */
    private static final String INIT_THREADS_1 = "insert into Threads(_id) values(100000000); ";
    private static final String INIT_THREADS_2 = "delete from Threads where _id=100000000; ";
    /**
     * After each Messages insert, the matching thread takes the new row's date, body and
     * attachType, gains one in messageCount and has unreadCount recounted from status-0 rows.
     * hasAttachment is 0 when attachType is null or empty; '105' has length 3 and gives 1.
     */
    private static final String UPATE_THREAD_TRIGGER = "CREATE TRIGGER IF NOT EXISTS insert_messages AFTER INSERT ON Messages "
            + "BEGIN "
            + "UPDATE threads SET "
            + "date = new.date, "
            + "message = new.body, "
            + "hasAttachment = (case length(ifnull(new.attachType,'')) when 0 then 0 else 1 end), "
            + "messageCount=messageCount+1, "
            + "unreadCount=(select count(_id) from Messages where threadId=new.threadId and messageStatus=0), "
            + "attachType=new.attachType, "
            + "messageStatus=new.messageStatus WHERE threads._id = new.threadid;"
            + "END; ";
    
    /**
     * Deleting a Threads row deletes its Messages rows too, so DeleteThread only needs to remove
     * the thread.
     */
    private static final String DELETE_THREAD_TRIGGER = "CREATE TRIGGER IF NOT EXISTS delete_threads AFTER DELETE ON ThreadS "
        + "BEGIN "
        + "Delete from Messages WHERE threadId=OLD._id; "
        + "END; ";

    /**
     * Editing a message's date, body or attachType copies those values from the edited row into
     * its thread and recounts unread rows; updateMessage relies on this to refresh the thread
     * summary.
     */
    private static final String UPATE_MSGDATE_TRIGGER = "CREATE TRIGGER IF NOT EXISTS update_messages_of_date AFTER UPDATE OF date, body, attachType ON Messages "
            + "BEGIN "
            + " UPDATE threads SET "
            + "   date = new.date, "
            + "message = new.body, "
            + "hasAttachment = (case length(ifnull(new.attachType,'')) when 0 then 0 else 1 end), "
            + "unreadCount=(select count(_id) from Messages where threadId=new.threadId and messageStatus=0), "
            + "attachType=new.attachType "
            + "WHERE threads._id = new.threadid; "
            + "END; ";

    /**
     * A status change always recounts unread rows, but it changes the thread's messageStatus only
     * when the edited row has the highest _id in its thread. For example, marking an older message
     * read leaves the thread status as it was.
     */
    private static final String UPATE_MSGSTATUS_TRIGGER = "CREATE TRIGGER IF NOT EXISTS update_messages_of_status AFTER UPDATE OF messageStatus ON Messages "
            + "BEGIN "
            + "UPDATE threads SET "
            + "unreadCount=(select count(_id) from Messages where threadId=new.threadId and messageStatus=0), "
            + "messageStatus=case new._id when (select max(_id) from messages where threadId=new.threadId) then  new.messageStatus else messageStatus end "
            + "WHERE threads._id = new.threadid; "
            + "END;";

    /**
     * The same seeding trick makes Messages ids start above 100000000, which is the bound that
     * DeleteAllMessage and the read-marking methods use to tell local rows from provider rows.
     */
    private static final String INIT_MESSAGES_1 = "insert into Messages(_id) values(100000000);";
    private static final String INIT_MESSAGES_2 = "delete from Messages where _id=100000000; ";
    
    /**
     * Removes every row from Private_Psd, not just row 1.
     */
    private static final String INIT_PRIVATE_PSD_2 =  "delete from Private_Psd";

    /**
     * Indexes for the lookups used here: contacts by contactId, threads ordered by date, and
     * messages by thread and by date.
     */
    private static final String CREATE_CONTACTS_IDX = "create index if not exists idx_Contact_contactid on Contacts(contactId);";
    private static final String CREATE_THREADS_IDX = "create index if not exists idx_Thread_phone on Threads(date);";
    private static final String CREATE_MESSAGES_IDX_THREAD = "create index if not exists idx_Mess_threadId on Messages(threadId); ";
    private static final String CREATE_MESSAGES_IDX_DATE = "create index if not exists idx_Mess_date on Messages(date);";

    /**
     * Private-store copy of insert_messages, working on S_Messages and S_Threads with the s_
     * column names; it keeps S_Threads summaries current after InsertTextMessage2Sm.
     */
    private static final String UPATE_S_THREAD_TRIGGER = "CREATE TRIGGER IF NOT EXISTS insert_s_messages AFTER INSERT ON S_Messages "
            + "BEGIN "
            + "UPDATE s_threads SET "
            + "s_date = new.s_date, "
            + "s_message = new.s_body, "
            + "s_hasAttachment = (case length(ifnull(new.s_attachType,'')) when 0 then 0 else 1 end), "
            + "s_messageCount=s_messageCount+1, "
            + "s_unreadCount=(select count(_id) from S_Messages where s_threadId=new.s_threadId and s_messageStatus=0), "
            + "s_attachType=new.s_attachType, "
            + "s_messageStatus=new.s_messageStatus WHERE s_threads._id = new.s_threadid;"
            + "END; ";

    private static final String UPATE_S_MSGDATE_TRIGGER = "CREATE TRIGGER IF NOT EXISTS update_s_messages_of_date AFTER UPDATE OF s_date, s_body, s_attachType ON S_Messages "
            + "BEGIN "
            + " UPDATE S_threads SET "
            + "   s_date = new.s_date, "
            + "s_message = new.s_body, "
            + "s_hasAttachment = (case length(ifnull(new.s_attachType,'')) when 0 then 0 else 1 end), "
            + "s_unreadCount=(select count(_id) from S_Messages where s_threadId=new.s_threadId and s_messageStatus=0), "
            + "s_attachType=new.s_attachType "
            + "WHERE s_threads._id = new.s_threadid; "
            + "END; ";

    /**
     * As with the plain trigger, the private thread status follows only the message with the
     * highest _id in that thread.
     */
    private static final String UPATE_S_MSGSTATUS_TRIGGER = "CREATE TRIGGER IF NOT EXISTS update_s_messages_of_status AFTER UPDATE OF s_messageStatus ON S_Messages "
            + "BEGIN "
            + "UPDATE S_threads SET "
            + "s_unreadCount=(select count(_id) from S_Messages where s_threadId=new.s_threadId and s_messageStatus=0), "
            + "s_messageStatus=case new._id when (select max(_id) from S_messages where s_threadId=new.s_threadId) then  new.s_messageStatus else s_messageStatus end "
            + "WHERE S_threads._id = new.s_threadid; "
            + "END;";

    /**
     * Deleting a private thread removes its private messages.
     */
    private static final String DELETE_S_THREAD_TRIGGER = "CREATE TRIGGER IF NOT EXISTS delete_s_threads AFTER DELETE ON S_ThreadS "
            + "BEGIN "
            + "Delete from S_Messages WHERE s_threadId=OLD._id; "
            + "END; ";

    /**
     * Seeds private thread ids above 200000000, so any id at or above that bound belongs to the S_
     * tables.
     */
    private static final String INIT_S_THREAD_1 = "insert into S_Threads(_id) values(200000000);";

    private static final String INIT_S_THREAD_2 = "delete from S_Threads where _id=200000000;";

    /**
     * Seeds private message ids the same way; open runs this pair twice, and the second run leaves
     * the counter unchanged.
     */
    private static final String INIT_S_MESSAGES_1 = "insert into S_Messages(_id) values(200000000);";
    private static final String INIT_S_MESSAGES_2 = "delete from S_Messages where _id=200000000;";

    /**
     * Copying Phones.data1 into each Contacts row with that phoneId keeps the per-number mark
     * visible from Contacts without a join; UpdatePhoneSm's updates fire it.
     */
    private static final String UPATE_S_CONTACTS_TRIGGER = "CREATE TRIGGER IF NOT EXISTS updata_s_contacts AFTER UPDATE OF data1 ON Phones "
            + "BEGIN "
            + "UPDATE contacts SET "
            + "data1 = new.data1 WHERE contacts.phoneId = new._id;"
            + "END; ";

    /**
     * Private counterpart of Threads, and each row of it gets an id above 200000000.
     */
    private static final String CREATE_S_THREADS = "create table if not exists S_Threads( "
            + "_id INTEGER PRIMARY KEY autoincrement, "
            + "s_date timestamp default (strftime('%s','now') * 1000), "
            + "s_address TEXT, "
            + "s_messageCount INTEGER default 0, "
            + "s_message TEXT, "
            + "s_unreadCount INTEGER default 0, "
            + "s_hasAttachment INTEGER, "
            + "s_recipient_ids TEXT, "
            + "s_messageType INTEGER, "
            + "s_messageStatus INTEGER, "
            + "s_locked INTEGER, "
            + "s_attachType TEXT ,"
            + "data1 TEXT default '',"
            + "data2 TEXT default '',"
            + "data3 TEXT default '',"
            + "data4 TEXT default ''"
            + "); ";

    /**
     * Private counterpart of Messages; MoveSmMessage reads s_protocol to decide which rows can go
     * back to the system SMS store.
     */
    private static final String CREATE_S_MESSAGES = "create table if not exists S_Messages( "
            + "_id INTEGER PRIMARY KEY autoincrement, "
            + "s_threadId INTEGER, "
            + "s_address TEXT, "
            + "s_contactId INTEGER, "
            + "s_date timestamp default (strftime('%s','now') * 1000), "
            + "s_read INTEGER, "
            + "s_body TEXT, "
            + "s_protocol TEXT, "
            + "s_direction INTEGER, "
            + "s_attachType TEXT, "
            + "s_messageType INTEGER default 2, "
            + "s_messageStatus INTEGER, "
            + "s_locked INTEGER default 0, "
            + "s_otherMessageId INTEGER default 0 ,"
            + "data1 TEXT default '',"
            + "data2 TEXT default '',"
            + "data3 TEXT default '',"
            + "data4 TEXT default ''"
            + "); ";

    /**
     * Private number list; checkInPrivate looks numbers up here by exact match.
     */
    private static final String CREATE_S_PHONES = "create table if not exists S_Phones( "
            + "_id INTEGER PRIMARY KEY autoincrement, "
            + "s_phoneNumber TEXT, "
            + "s_installFlag INTEGER default 0, "
            + "s_syncFlag INTEGER default 1,"
            + "data1 TEXT default '',"
            + "data2 TEXT default '',"
            + "data3 TEXT default '',"
            + "data4 TEXT default ''"
            + "); ";

    public static final int MY_ID = 0;

    private static final String UPDATE_CONTACTS_NAME = "update Contacts set nameId=? where contactId=?";
    private static final String UPDATE_CONTACTS_PHOTO_ID = "update Contacts set photoId=? where contactId=?";
    /**
     * Yields one row per contact and phone pair; rows whose phoneId is -1 find no Phones match and
     * drop out, as do numbers whose syncFlag is 0.
     */
    private static final String QUERY_CONTACTS_LIST = "select a.contactId ,c.name ,c.pinyin,b.phoneNumber,a.photoId,b.installFlag,b.syncFlag,b.data1 "
            + "from Contacts as a,Phones as b,Names as c where a.phoneId=b._id and a.nameId = c._id and b.syncFlag>0 "
            + "order by a.contactId asc ";

    private static final String QUERY_THREADS = "select * from threads order by date desc";
    private static final String QUERY_IM_MESSAGES = "select _id, address,date, body,threadId from messages";
    private static final String QUERY_THREADS_BYID = "select * from threads where _id=? order by date desc";
    private static final String QUERY_MESSAGES_BY_THREAD_ID = "select * from Messages where threadId = ? order by date desc";
    private static final String QUERY_S_MESSAGE_BY_THREAD_ID = "select * from S_Messages where s_threadId = ? order by s_date desc";
    /**
     * getSmsMmsIMMessageByMessageId reads this result by position, so the select order has to
     * match the index reads there; QUERY_LOCAL_S_MESSAGE keeps the same order.
     */
    private static final String QUERY_LOCAL_MESSAGE = "select threadId,address,contactId,date,body,direction,messageStatus,otherMessageId from Messages where _id=?";
    private static final String QUERY_LOCAL_S_MESSAGE = "select s_threadId,s_address,s_contactId,s_date,s_body,s_direction,s_messageStatus,s_otherMessageId from S_Messages where _id=?";
    private static final String QUERY_THREADS_BYPHONE = "select * from threads where address=? ";
    private static final String QUERY_S_THREADS_BYPHONE = "select * from s_threads where s_address=?";

    private static final String INSERT_CONTACTS = "Insert into Contacts(contactId,nameId,phoneId,photoId) values (?,?,?,?)";
    /**
     * Duplicate check on Contacts by the name and phone id pair, run before the insert in
     * insertIntoContact and insertIntoPrivateContact.
     */
    private static final String QUERY_CONTACTS = "select * from Contacts where nameId = ? and phoneId = ?";

//add insert Private contact
    private static final String INSERT_PRIVATE_CONTACTS = "Insert into Private(contactId,nameId,phoneId,photoId) values (?,?,?,?)";
    
    private static final String QUERY_PHONE_ID = "select _id from Phones where phoneNumber=? ";
    private static final String QUERY_NAME_ID = "select _id  from Names where name=? ";

    private static final String DELETE_CONTACTS = "delete from Contacts where phoneId=-1";
    private static final String DELETE_THREAD_BY_ID = "Delete from Threads where _id=?";
    private static final String DELETE_S_MESSAGE_BY_THREAD_ID = "Delete from S_Messages where S_threadId=?";
    private static final String DELETE_MESSAGE_BY_THREAD_ID = "Delete from Messages where threadId=?";
    private static final String DELETE_MESSAGE_BY_ID = "Delete from Messages where _id=?";
    private static final String UPDATE_CONTACTS_INSTALL_FLAG = "update Phones set installFlag=1 where phoneNumber=?";
    /**
     * Marks the number as removed instead of deleting the row; deleteFromContact later removes
     * every row marked this way.
     */
    private static final String UPDATE_CONTACTS_BY_DELETE_PHONE = "update Contacts set phoneId=-1 where contactId=? and phoneId=?";
//add update Private psd id
    private static final String PRIVATEPASSWORD = "Privatepsd";
    /**
     * Only row 1 is changed, so a password written by InsertIntoPassword into any other row is
     * left unchanged.
     */
    private static final String UPDATE_PRIVATE_PASSWORD = "update Private_Psd set privatepsd=? where _id=1";
    private static final String UPDATE_PRIVATE_QUESTION = "update Private_FindPsd set privatefindpsd=? where _id=?";
    private static final String QUERY_PASSWORD = "select privatepsd from Private_Psd ";
    private static final String QUERY_FINDPASSWORD = "select privatefindpsd from Private_FindPsd ";
    private static final String QUERY_FINDQUESTION = "select data1 from Private_FindPsd ";
    private static final String QUERY_S_MESSAGE_BYTHREADID = "select * from S_Messages where s_threadId=?";

    /**
     * Parameters are the new date, the new body and the thread id twice; messageCount is recounted
     * from the table, not just decremented. The method also serves the group inserts to undo the
     * insert trigger's date and body change.
     */
    private static final String UPDATE_THREADS_WHEN_DELETE_MESSAGE = "Update Threads set date=?,message=? ,messagecount=(select count(_id) from Messages where Threadid=?) where _id=?";
    /**
     * Resets the thread summary but keeps the row, so its id stays valid for later inserts to the
     * same address.
     */
    private static final String UPDATE_CLEAR_THREAD = "update Threads set date=0, message='', messageCount=0,unreadCount=0 where _id=?";
    private static final String UPDATE_CLEAR_S_THREAD = "update S_Threads set S_date=0, S_message='', S_messageCount=0,S_unreadCount=0 where _id=?";
    /**
     * Rows whose status is already 5 or higher are left untouched by status updates.
     */
    private static final String UPDATE_MESSAGE_STATUS_BY_ID = "Update Messages set read=?, messageStatus=? where _id=? and messageStatus<5";
    private static final String UPDATE_S_MESSAGE_STATUS_BY_ID = "Update s_Messages set s_read=?, s_messageStatus=? where _id=? and s_messageStatus<5";
    private static final String QUERY_ISREAD_BY_THREAD_ID = "select _id,otherMessageId,address from Messages where threadid=? and messageStatus=0";
    private static final String QUERY_ISREAD_BY_S_THREAD_ID = "select _id,s_otherMessageId,s_address from S_Messages where s_threadid=? and s_messageStatus=0";
    private static final String DEFAULT_NULL = "-9999";
    private static final String UPDATE_MESSAGE_DATE_BY_ID = "Update Messages set date=date where _id=?";
    private static final String UPDATE_S_MESSAGE_DATE_BY_ID = "Update s_Messages set s_date=date where _id=?";
    private static final String QUERY_MESSAGE_READ_ID = "select otherMessageId,address from Messages where _id=? and messageStatus=0";
    private static final String QUERY_S_MESSAGE_READ_ID = "select s_otherMessageId,s_address from S_Messages where _id=? and s_messageStatus=0";
    private static final String TRUE = "1";
    private static final String FALSE = "0";
    private static final String QUERY_MYCARD = "select * from MyCard";
    private static final String INSERT_MYCARD = "insert into MyCard(simSerialNumber,data1) values(?,?)";
    /**
     * Has no WHERE clause, so it rewrites every MyCard row; getMyCard inserts a row only when the
     * table is empty.
     */
    private static final String UPDATE_MYCARD_FROMOLD = "update MyCard set simSerialNumber=?,phoneNumber=?,phoneflag=?";
    private static final String UPDATE_MYCARD = "update MyCard set name=?, sex=?, email=?, emailflag=?, photoId=?,phoneNumber=?,phoneflag=?";
    private static final String UPDATE_MYCARD_WHEN_MODEL_DOWN = "update MyCard set phoneflag=0";
    private static final String UPDATE_MYCARD_PHONE_FLAG = "update MyCard set phoneflag=1";
    private static final String MYCARDNAME = "name";
    private static final String MYCARDSEX = "sex";
    private static final String MYCARDPHONEFLAG = "phoneflag";
    private static final String MYCARDEMAIL = "email";
    private static final String MYCARDEMAILFLAG = "emailflag";

    private static final String QUERY_UNSYNC_PHONE = "select _id,phoneNumber from Phones where syncFlag=? ";
    private static final String VERSIONUPDATALEAVE = "leave";
    private static final String VERSIONUPDATATIME = "date";
    private static final String VERSIONUPDATATYPE = "type";
    private static final String VERSIONUPDATADACTION = "interdaction";
    private static final String VERSIONUPDATADRESS = "address";
    private static final String QUERY_VERSION = "select * from Version";
    private static final String INSERT_VERSION = "insert into Version(leave) values('')";
    private static final String UPDATE_VERSION = "update Version set leave=?, type=1, date=?, interdaction=?, address=?";
    private static final String UPDATE_VERSION_TIME = "update Version set type=?,date=?";
    private static final String QUERY_NOTIFY_SETTING = "select * from Settings";
    private static final String INSERT_NOTIFY_SETTING = "insert into Settings(_id,data1,data2,data3,data4,data5,data6,data7,data8) values(?,?,?,?,?,?,?,?,?) ";
    private static final String UPDATE_NOTIFY_SETTING = "update Settings set data1=?,data2=?,data3=?,data4=?,data5=?,data6=?,data7=?,data8=? where _id=?";
    /**
     * last_insert_rowid is per connection and reports the rowid of the latest insert on this
     * handle; the alias lets queryLastInsertID read it by the messageId column name.
     */
    private static final String QUERY_LAST_INSERT = "select last_insert_rowid() as messageId";
    private static final String SMS = "content://sms/";
    private static final String MMS = "content://mms/";
    /**
     * A regex matching one literal question mark, used with replaceFirst to fill the first ? in
     * each SMIL template.
     */
    private static final String REGULAR_MARK = "\\?";
    /**
     * Projection for the system MMS provider: date is multiplied by 1000 so it matches the
     * millisecond dates used elsewhere, and msg_box is read back under the name type.
     */
    private static final String QUERY_SYS_MESSAGE[] = {" thread_id", "date*1000 as date", "read", "msg_box as type"};

    /**
     * The body parts built by getSmil replace the ? inside par; each part template has its own ?
     * for the src index.
     */
    private static final String smil_templet = "<smil><head><layout><root-layout/></layout></head><body><par>?</par></body></smil>";
    private static final String smil_text_part = "<text src=\"?\" region=\"Text\"/>";
    private static final String smil_img_part = "<img src=\"?\" region=\"Image\"/>";
    private static final String smil_audio_part = "<audio src=\"?\" />";
    private static final String smil_video_part = "<video src=\"?\" />";

    /**
     * syncFlag 9 marks a number as sent; getUnSyncPhones selects by whatever flag value the caller
     * passes.
     */
    private static final String UPDATE_SYNC_PHONE = "update Phones set syncFlag=9 where _id =? ";
    private Context context;

    /**
     * open receives the parameter directly because the context field is not set yet; reOpen later
     * needs the field to find the database path.
     */
    public MyDbAdapter(Context mycontext) {
        open(mycontext);
        context = mycontext;
    }

    /**
     * Every statement uses IF NOT EXISTS or the seed pairs, so running open on an existing
     * database changes nothing. Tables come before their seed rows and triggers because a trigger
     * needs its table. All statements share one try block, so the first SQLException stops the
     * remaining steps and is only logged.
     */
    private void open(Context context) {
        synchronized (this) {
            // openOrCreateDatabase creates the file in the app's private storage on first run and
            // otherwise opens the existing one.
            _SQLitebase = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
            try {
                _SQLitebase.execSQL(CREATE_NAMES);
                _SQLitebase.execSQL(CREATE_CONTACTS);
                _SQLitebase.execSQL(CREATE_PRIVATE_CONTACTS);
                _SQLitebase.execSQL(CREATE_PRIVATE_CONTACTS_PSW);
                _SQLitebase.execSQL(CREATE_PRIVATE_CONTACTS_FINDPSW);
                _SQLitebase.execSQL(CREATE_PHONES);
                _SQLitebase.execSQL(CREATE_THREADS);
                _SQLitebase.execSQL(CREATE_MESSAGES);
                _SQLitebase.execSQL(CREATE_MYCARD);
                _SQLitebase.execSQL(CREATE_OLDCARD);
                _SQLitebase.execSQL(CREATE_SETTINGS);
                _SQLitebase.execSQL(CREATE_VERSION);
                _SQLitebase.execSQL(CREATE_PHOTOS);
                _SQLitebase.execSQL(CREATE_MESSAGERECORDS);
                _SQLitebase.execSQL(CREATE_COLLECTION);
                _SQLitebase.execSQL(CREATE_STATION);
                // The seed pairs run only after their tables exist; if a table is missing the
                // insert fails and the rest of open is skipped.
                _SQLitebase.execSQL(INIT_THREADS_1);
                _SQLitebase.execSQL(INIT_THREADS_2);
                _SQLitebase.execSQL(INIT_MESSAGES_1);
                _SQLitebase.execSQL(INIT_MESSAGES_2);
                _SQLitebase.execSQL(CREATE_CONTACTS_IDX);
                _SQLitebase.execSQL(CREATE_THREADS_IDX);
                _SQLitebase.execSQL(CREATE_MESSAGES_IDX_THREAD);
                _SQLitebase.execSQL(CREATE_MESSAGES_IDX_DATE);
                _SQLitebase.execSQL(CREATE_S_THREADS);
                _SQLitebase.execSQL(INIT_S_THREAD_1);
                _SQLitebase.execSQL(INIT_S_THREAD_2);
                _SQLitebase.execSQL(CREATE_S_MESSAGES);
                _SQLitebase.execSQL(INIT_S_MESSAGES_1);
                _SQLitebase.execSQL(INIT_S_MESSAGES_2);
                _SQLitebase.execSQL(CREATE_S_PHONES);
                _SQLitebase.execSQL(INIT_S_MESSAGES_1);
                _SQLitebase.execSQL(INIT_S_MESSAGES_2);
                // Triggers are created last, after every table they name exists.
                _SQLitebase.execSQL(DELETE_THREAD_TRIGGER);
                _SQLitebase.execSQL(UPATE_THREAD_TRIGGER);
                _SQLitebase.execSQL(UPATE_MSGDATE_TRIGGER);
                _SQLitebase.execSQL(UPATE_MSGSTATUS_TRIGGER);
                _SQLitebase.execSQL(DELETE_S_THREAD_TRIGGER);
                _SQLitebase.execSQL(UPATE_S_THREAD_TRIGGER);
                _SQLitebase.execSQL(UPATE_S_MSGDATE_TRIGGER);
                _SQLitebase.execSQL(UPATE_S_MSGSTATUS_TRIGGER);
                _SQLitebase.execSQL(UPATE_S_CONTACTS_TRIGGER);
            } catch (SQLException ex) {
                MyLog.v("SQLException", ex.getMessage());
            }
        }
    }

    public void close() {
        synchronized (this) {
            _SQLitebase.close();
        }
    }

    /**
     * Opens the existing file read-write by path without creating it or rerunning the schema
     * steps; it works only after the constructor has set context.
     */
    public void reOpen() {
        if (_SQLitebase == null || !_SQLitebase.isOpen()) {
            _SQLitebase = SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME).getPath(),null,SQLiteDatabase.OPEN_READWRITE);
        }
    }

    /**
     * Finds the Names row for the exact name or inserts one with its pinyin, and returns the id as
     * text; a failed insert yields "-1" because SQLiteDatabase.insert returns -1 on error.
     */
    public String queryNameId(String name) {
        String nid;
        Cursor c = _SQLitebase.rawQuery(QUERY_NAME_ID, new String[]{name});
        if (c.moveToFirst()) {
            nid = c.getString(0);
        } else {
            ContentValues cv = new ContentValues();
            cv.put(NAME, name);
            cv.put(PINYIN, PinyinUtil.getPinyin(name));
            long id = _SQLitebase.insert("Names", null, cv);
            nid = String.valueOf(id);
        }
        c.close();
        return nid;
    }

    /**
     * The caller owns the returned cursor and has to close it.
     */
    public Cursor queryContactList() {
        return _SQLitebase.rawQuery(QUERY_CONTACTS_LIST, null);
    }

    /**
     * Same join and filters as QUERY_CONTACTS_LIST, narrowed to one system contact id.
     */
    public Cursor queryContactById(String contactId) {
        return _SQLitebase.rawQuery("select a.contactId ,c.name ,c.pinyin,b.phoneNumber,a.photoId,b.installFlag,b.syncFlag,b.data1 "
                + "from Contacts as a,Phones as b,Names as c where a.phoneId=b._id and a.nameId = c._id and b.syncFlag>0 "
                + "and a.contactId = ? order by a.contactId asc ", new String[]{contactId});
    }

    /**
     * Returns the new row id cast to int, or -1 when the insert fails; UpdatePrivatePasswordId
     * later changes only row 1.
     */
    public int InsertIntoPassword(String privatePassword) {
        ContentValues cv = new ContentValues();
        cv.put("privatepsd", privatePassword);
        long id = _SQLitebase.insert("Private_Psd",null, cv);
        return (int) id;
    }

    /**
     * The answer goes into privatefindpsd and the question into data1; getFindPassword and
     * getFindQuestion read them back from the first row.
     */
    public int InsertIntoFindPassword(String answer,String question){
        ContentValues cv = new ContentValues();
        cv.put("privatefindpsd", answer);
        cv.put("data1",question);
        long id = _SQLitebase.insert("Private_FindPsd",null, cv);
        return (int) id;
    }

    /**
     * Returns the first row's value, or an empty string when the table has no rows.
     */
    public String getPrivatePassword(){
        String psdValue="";
        Cursor c = _SQLitebase.rawQuery(QUERY_PASSWORD, null);

        if(c.moveToFirst()){
            int colPsd = c.getColumnIndex("privatepsd");
             psdValue = c.getString(colPsd);
        }
        c.close();
        return  psdValue;
    }
    
    public String getFindPassword(){
        String text="";
         Cursor c = _SQLitebase.rawQuery(QUERY_FINDPASSWORD, null);
         if(c.moveToFirst()){
             int findcol = c.getColumnIndex("privatefindpsd");
             text = c.getString(findcol);
         }
        c.close();
        return  text;
    }
    
   public String getFindQuestion(){
       String questiontemp="";
       Cursor c = _SQLitebase.rawQuery(QUERY_FINDQUESTION, null);
       if(c.moveToFirst()){
            int questioncol = c.getColumnIndex("data1");
            questiontemp = c.getString(questioncol);
       }
        c.close();
        return  questiontemp;
   }

    /**
     * Returns 0 on success and -1 on any exception.
     */
    public int deletePrivatePassword() {
        int ret = 0;
        try {
            _SQLitebase.execSQL(INIT_PRIVATE_PSD_2);
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Resolves or creates the name and phone rows first, so those rows exist even when the contact
     * link is not added. The Contacts insert happens only if no row has the same nameId and
     * phoneId, and the method returns 0 on every path that does not throw.
     */
    public int insertIntoContact(String contactId, String name, String phoneNumber, String photoId) {
        int ret = 0;

        String nameId = queryNameId(name);
        String phoneId = getPhoneIdByNumber(phoneNumber);
        Cursor cursor = _SQLitebase.rawQuery(QUERY_CONTACTS, new String[]{nameId, phoneId});
        // getCount is 0 only when the pair is absent, which keeps repeated syncs from duplicating
        // links.
        if (cursor.getCount() == 0) {
            _SQLitebase.execSQL(INSERT_CONTACTS, new String[]{contactId, nameId, phoneId, photoId});
        }
        cursor.close();
        return ret;
    }

    //add insert into private contact
    public int insertIntoPrivateContact(String contactId, String name, String phoneNumber, String photoId){
         // Same flow as insertIntoContact, but the link row goes into Private; the duplicate check
         // runs against Contacts.
         int ret = 0;
        String nameId = queryNameId(name);
        String phoneId = getPhoneIdByNumber(phoneNumber);
        Cursor cursor = _SQLitebase.rawQuery(QUERY_CONTACTS, new String[]{nameId, phoneId});
        if (cursor.getCount() == 0) {
            _SQLitebase.execSQL(INSERT_PRIVATE_CONTACTS, new String[]{contactId, nameId, phoneId, photoId});
        }
        cursor.close();
        return ret;
    }

    /**
     * Find-or-insert on Phones by exact number; a new row takes the defaults installFlag 0 and
     * syncFlag 1. The id comes back as text, and "-1" means the insert failed.
     */
    public String getPhoneIdByNumber(String phoneNumber) {
        String pId;
        Cursor c = _SQLitebase.rawQuery(QUERY_PHONE_ID, new String[]{phoneNumber});
        if (c.moveToFirst()) {
            pId = c.getString(0);
        } else {
            ContentValues cv = new ContentValues();
            cv.put(PHONENUMBER, phoneNumber);
            long id = _SQLitebase.insert("Phones", null, cv);
            pId = String.valueOf(id);
        }
        c.close();
        return pId;
    }

    /**
     * Writes a draft (SMS type 3) into the system SMS provider for each number, whatever the
     * message. The method returns 1 in every case, including when phones is null.
     */
    public int insertOrUpdateDraft(String message, String[] phones, Context context, long simId) {
        if (phones != null) {
            for (int i = 0; i < phones.length; i++) {

                ContentValues cv = new ContentValues();
                cv.put("body", message);
                cv.put("date", Long.valueOf(System.currentTimeMillis()));
                // An empty number skips the address and thread lookup and stores a draft with no
                // address.
                if (phones[i].length() > 0) {
                    // The existence check asks the Draft URI for a row with this address and a
                    // real thread; the update that follows goes through the general Sms URI
                    // filtered by type 3.
                    Cursor cursor = context.getContentResolver().query(Telephony.Sms.Draft.CONTENT_URI, null, "address=? and thread_id<>0", new String[]{phones[i]}, null);
                    // If a draft exists, every type-3 row for the address gets the new body and
                    // date.
                    if (cursor.moveToFirst()) {
                        context.getContentResolver().update(Telephony.Sms.CONTENT_URI, cv, "address=? and thread_id<>0 and type=3", new String[]{phones[i]});
                    } else {
                        // getOrCreateThreadId makes sure the system thread exists before the draft
                        // is linked to it.
                        cv.put("thread_id", Long.valueOf(Telephony.Threads.getOrCreateThreadId(context, phones[i])));
                        cv.put(Telephony.Sms.ADDRESS, phones[i]);
                        cv.put(Telephony.Sms.TYPE, Integer.valueOf(3));
                        // A positive simId names an existing provider row to overwrite instead of
                        // inserting a new one.
                        if (simId > 0) {
                            context.getContentResolver().update(Telephony.Sms.CONTENT_URI, cv, "_id=?", new String[]{String.valueOf(simId)});
                        } else {
                            context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, cv);
                        }
                    }
                    cursor.close();
                } else {
                    // Without an address the row still gets type 3, so it stays a draft.
                    cv.put(Telephony.Sms.TYPE, Integer.valueOf(3));
                    if (simId > 0) {
                        context.getContentResolver().update(Telephony.Sms.CONTENT_URI, cv, "_id=?", new String[]{String.valueOf(simId)});
                    } else {
                        context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, cv);
                    }
                }
            }
            return 1;
        }
        return 1;
    }

    /**
     * Delegates with the array's full length; returns 0 only for a null array.
     */
    public int deleteDraft(String[] phones, Context context) {
        if (phones != null) {
            return deleteDraft(phones, phones.length, context);
        }
        return 0;
    }

    /**
     * count is trusted as the number of entries to use and has to be no greater than
     * phones.length, or indexing throws.
     */
    public int deleteDraft(String[] phones, int count, Context context) {
        if (phones != null) {
            for (int i = 0; i < count; i++) {

                // Only the first draft found per address is deleted, since the cursor is moved
                // once.
                Cursor cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, "address=? and type=3", new String[]{phones[i]}, null);
                if (cursor.moveToFirst()) {
                    // Goes through DeleteSysMessage, so an _id above 10000000 would be sent to the
                    // MMS URI after the offset is subtracted.
                    DeleteSysMessage(cursor.getInt(cursor.getColumnIndex(Telephony.Sms._ID)), context);
                }
                cursor.close();
            }
            return 1;
        }
        return 1;
    }

    /**
     * Removes contact links whose phone was marked -1 by updateContactsPhone2Null.
     */
    public int deleteFromContact() {
        int ret = 0;
        try {
            _SQLitebase.execSQL(DELETE_CONTACTS);
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * queryNameId may insert a new Names row; every Contacts row of the contact then points at it.
     */
    public int updateContactName(String contactId, String name) {
        int ret = 0;
        try {
            _SQLitebase.execSQL(UPDATE_CONTACTS_NAME, new String[]{queryNameId(name), contactId});
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Returns 0 on success and -1 on any exception; every Contacts row with that contactId gets
     * the photo id.
     */
    public int UpdateContactPhotoId(int contactId, int photoId) {
        int ret = 0;
        try {
            _SQLitebase.execSQL(UPDATE_CONTACTS_PHOTO_ID, new String[]{String.valueOf(photoId), String.valueOf(contactId)});
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * String.valueOf on a null reference returns the text "null", which would then be stored as
     * the password.
     */
    public int UpdatePrivatePasswordId(String privatepassword){
        int ret = 0;
        try {
            // Only row 1 is updated; if it does not exist, nothing changes and the method still
            // returns 0.
            _SQLitebase.execSQL(UPDATE_PRIVATE_PASSWORD,new String[]{String.valueOf(privatepassword)});
        } catch (Exception e){
            ret = -1;
        }
        return ret;
    }

    /**
     * Replaces only the stored answer in row 1; the question in data1 stays as it was.
     */
    public int UpdateFindAnswer(String answer){
        int ret = 0;
        try {
            _SQLitebase.execSQL(UPDATE_PRIVATE_QUESTION,new String[]{String.valueOf(answer), "1"});
        } catch (Exception e){
            ret = -1;
        }
        return ret;
        
    }
    /**
     * Sets the flag on every Phones row with that exact number.
     */
    public int UpdateContactInstallFlag(String phoneNumber) {
        int ret = 0;
        try {
            _SQLitebase.execSQL(UPDATE_CONTACTS_INSTALL_FLAG, new String[]{phoneNumber});
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    //号码是否装了本软件(Phones.installFlag)
    public int getInstallFlag(String phoneNumber) {
        // max over all rows for the number covers duplicates; with no rows the aggregate returns
        // one NULL row, and getInt reads NULL as 0.
        Cursor c = _SQLitebase.rawQuery("select max(installFlag) from Phones where phoneNumber=?", new String[]{phoneNumber});
        int flag = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return flag;
    }

    /**
     * getPhoneIdByNumber inserts the number if it is unknown, so an unknown number gains a Phones
     * row and the update then matches nothing.
     */
    public int updateContactsPhone2Null(int contactId, String phoneNumber) {
        int ret = 0;
        try {
            _SQLitebase.execSQL(UPDATE_CONTACTS_BY_DELETE_PHONE, new String[]{String.valueOf(contactId), getPhoneIdByNumber(phoneNumber)});
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Newest first; threads created by checkThread have date 0 and sort last until a message
     * arrives.
     */
    public Cursor queryThreads() {
        return _SQLitebase.rawQuery(QUERY_THREADS, null);
    }

    public Cursor queryThreadsById(String threadId) {
        return _SQLitebase.rawQuery(QUERY_THREADS_BYID, new String[]{threadId});
    }

    /**
     * Joins with single spaces and trims the trailing one; {"111","222"} gives "111 222", and an
     * empty array gives "". Order is kept as given, unlike combinePhones, which sorts.
     */
    public String joinPhones(String[] phones) {
        StringBuilder sb = new StringBuilder();
        int count = phones.length;
        for (int i = 0; i < count; i++) {
            sb.append(phones[i]);
            sb.append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * After finding or creating the thread, it asks MessageUtility's threads list to refresh.
     */
    public int checkThread(String[] phones, Context c) {
        String phone = joinPhones(phones);
        int ret = checkThread(phone, c);
        MessageUtility.getThreadsList(c).refresh(c);
        return ret;
    }

    /**
     * Find-or-create by exact address string. A new thread gets date 0, so QUERY_THREADS sorts it
     * last until the insert trigger sets a real date. Returns the thread id, -1 on an exception,
     * and also -1 if the insert itself fails.
     */
    public int checkThread(String phone, Context c) {
        int ret = 0;
        Cursor cur = null;
        try {
            cur = _SQLitebase.rawQuery(QUERY_THREADS_BYPHONE, new String[]{phone});


            // The lookup cursor is closed before inserting so the finally block does not close it
            // a second time.
            if (cur.moveToFirst()) {
                ret = cur.getInt(cur.getColumnIndex(KEY_ID));
            } else {
                try {
                    cur.close();
                    cur = null;
                } catch (Exception e) {
                    cur = null;
                }
                ContentValues cv = new ContentValues();
                cv.put(CONTACTADDRESS, phone);
                // Date 0 overrides the column default of the current time.
                cv.put(THREADSDATE, 0);
                long id = _SQLitebase.insert(TABLETHREADS, null, cv);
                ret = (int) id;
            }
        } catch (Exception e) {
            ret = -1;
        } finally {
            if (cur != null) {
                try {
                    cur.close();
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    /**
     * Same find-or-create, but for an existing thread it also returns the current summary through
     * the caller's arrays: bodys[0] the message, dates[0] the date, mix[0] messageType, mix[1]
     * hasAttachment, mix[2] messageStatus. For a new thread the arrays keep the caller's values,
     * so callers preset "" and 0.
     */
    public int checkThread(String phone, String[] bodys, long[] dates, int[] mix, Context c) {
        int ret = 0;
        Cursor cur = null;
        try {
            cur = _SQLitebase.rawQuery(QUERY_THREADS_BYPHONE, new String[]{phone});

            if (cur.moveToFirst()) {
                long date = cur.getLong(cur.getColumnIndex(THREADSDATE));
                String body = cur.getString(cur.getColumnIndex(MESSAGECONTENT));
                int messageType = cur.getInt(cur.getColumnIndex(MESSAGETYPE));
                int has_attachment = cur.getInt(cur.getColumnIndex(HASATTACHMENT));
                int msgStatus = cur.getInt(cur.getColumnIndex(MESSAGESTATUS));
                // The arrays need at least one slot for bodys and dates and three for mix, or this
                // throws and the method returns -1.
                bodys[0] = body;
                dates[0] = date;
                mix[0] = messageType;
                mix[1] = has_attachment;
                mix[2] = msgStatus;
                ret = cur.getInt(cur.getColumnIndex(KEY_ID));
            } else {
                try {
                    cur.close();
                    cur = null;
                } catch (Exception e) {
                    cur = null;
                }
                ContentValues cv = new ContentValues();
                cv.put(CONTACTADDRESS, phone);
                cv.put(THREADSDATE, 0);
                long id = _SQLitebase.insert(TABLETHREADS, null, cv);
                ret = (int) id;
            }
        } catch (Exception e) {
            ret = -1;
        } finally {
            if (cur != null) {
                try {
                    cur.close();
                } catch (Exception e) {
                }
            }
        }
        return ret;

    }

    /**
     * The delete_threads trigger removes the thread's messages as well.
     */
    private int DeleteThread(int threadId) {
        int ret = 0;
        try {
            _SQLitebase.execSQL(DELETE_THREAD_BY_ID, new String[]{String.valueOf(threadId)});
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Deleting the provider's conversation URI removes that thread's SMS and MMS rows; the
     * provider's delete count is returned.
     */
    private int DeleteSysThread(int threadId, Context context) {
        return context.getContentResolver().delete(Uri.parse("content://mms-sms/conversations/" + threadId), null, null);
    }

    /**
     * Ids strictly above 100000000 are local threads; 100000000 itself and smaller ids go to the
     * system provider. For example, 100000005 is deleted here and 42 through the provider.
     */
    public int DeleteAllThread(int threadId, Context context) {
        // Private threads (200000000 and up) also pass this test and go to DeleteThread, whose
        // statement targets Threads.
        if (threadId > 100000000) {
            return DeleteThread(threadId);
        } else {
            return DeleteSysThread(threadId, context);
        }

    }

    public Cursor queryMessagesByThread(String threadId) {
        return _SQLitebase.rawQuery(QUERY_MESSAGES_BY_THREAD_ID, new String[]{threadId});
    }

    public Cursor queryS_MessagesByThread(String threadId) {
        return _SQLitebase.rawQuery(QUERY_S_MESSAGE_BY_THREAD_ID, new String[]{threadId});
    }



    /**
     * parseInt throws NumberFormatException for non-numeric text. Ids of 200000000 or more read
     * S_Messages, and smaller ones read Messages.
     */
    public Cursor queryMessagesByMessageId(String messageId) {
        Cursor cursor;
        // The bound is inclusive here, while updateMessage and DeleteMessage use a strict
        // greater-than.
        if (Integer.parseInt(messageId) >= 200000000) {
            cursor = _SQLitebase.rawQuery("select * from S_Messages where _id = ?", new String[]{messageId});
        } else {
            cursor = _SQLitebase.rawQuery("select * from Messages where _id = ?", new String[]{messageId});
        }
        return cursor;
    }


    /**
     * Plain one-to-one text message; groupflag false means the thread summary is left to the
     * insert trigger.
     */
    public int InsertTextMessage(Context c, String phone, String message, int messageStatus, int otherMessageId) {
        return InsertTextMessage(c, phone, message, messageStatus, otherMessageId, false);

    }

    /**
     * Stores one IM text in Messages and one traffic row in MessageRecords. Returns the new
     * Messages id, or -1 if the thread could not be found or made or any step throws.
     */
    public int InsertTextMessage(Context c, String phone, String message, int messageStatus, int otherMessageId, boolean groupflag) {

        int ret = -1;
        Cursor cur = null;
        int threadId = 0;

        String[] bodys = new String[1];
        bodys[0] = "";
        long[] dates = new long[1];
        dates[0] = 0;
        int[] mix = new int[3];
        for (int i = 0; i < 3; i++) {
            mix[i] = 0;
        }
        // The group variant captures the thread's current date and body so they can be written
        // back after the insert.
        if (groupflag) {
            threadId = checkThread(phone, bodys, dates, mix, c);
        } else {
            threadId = checkThread(phone, c);
        }

        // 0 or -1 from checkThread skips the insert and leaves ret at -1.
        if (threadId > 0) {
            try {

                int read = 1;
                int direction = 2;

                // Status decides read and direction: 0 gives read 0 and direction 1; 1 gives read
                // 1 and direction 1; any other value gives read 1 and direction 2. For example,
                // status 3 stores read 1 and direction 2.
                if (messageStatus == 0) {
                    read = 0;
                    direction = 1;
                } else if (messageStatus == 1) {
                    direction = 1;
                }

                ContentValues cv = new ContentValues();
                cv.put(THREADID, threadId);
                cv.put(CONTACTADDRESS, phone);
                cv.put(MESSAGEREAD, read);
                cv.put(BODY, message);
                // The Messages row keeps the group tag, while the traffic record below is always
                // written as im-text.
                cv.put(PROTOCOL, groupflag ? "im-text-group" : "im-text");

                cv.put(DIRECT, direction);
                cv.put(MESSAGESTATUS, messageStatus);
                cv.put(OHTERMESSAGEID, otherMessageId);
                // getBytes uses the platform default charset, so the stored length depends on it;
                // a 5-character ASCII body stores "5".
                cv.put(DATA1, String.valueOf(message.getBytes().length));
                long id = _SQLitebase.insert(TABLEMESSAGES, null, cv);
                // Read on the same connection right after the insert, so it gives the same rowid
                // as id; the trigger runs an UPDATE and leaves it unchanged.
                int messageId = queryLastInsertID();
                
                if (groupflag) {
					// put back the thread's earlier date and message after the insert trigger changed them
					_SQLitebase.execSQL(UPDATE_THREADS_WHEN_DELETE_MESSAGE, new String[]{String.valueOf(dates[0]), bodys[0], String.valueOf(threadId), String.valueOf(threadId)});
                }
                MyLog.v(tag, String.valueOf(messageId));
                // Traffic is the body's byte length plus a fixed 64; a 10-byte body records 74.
                // queryFlows later divides these sums by 1024.
                insertMessageRecords(messageId, phone, "im-text", direction, (message.getBytes().length + 64));
                ret = (int) id;
            } catch (Exception e) {
                ret = -1;
            } finally {
                if (cur != null) {
                    try {
                        cur.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Records an outgoing group text addressed to the sorted, space-joined union of both phone
     * lists, with status 3, direction 2 and read 1. No MessageRecords row is written. Returns the
     * new id, or -1 on an exception.
     */
    public int InsertAgroupTextMessage(Context c, String[] inphones, int incount, String[] unphones, int uncount, String message) {
        int ret = -1;
        // Sorting inside combinePhones makes the same set of numbers map to the same thread
        // whatever their order.
        String phone = combinePhones(inphones, incount, unphones, uncount);
        try {
            // The thread id is stored as returned; a non-positive value is not checked before the
            // insert.
            int threadId = checkThread(phone, c);

            ContentValues cv = new ContentValues();
            cv.put(THREADID, threadId);
            cv.put(CONTACTADDRESS, phone);
            cv.put(MESSAGEREAD, 1);
            cv.put(BODY, message);
            cv.put(PROTOCOL, "group-text");
            cv.put(DIRECT, 2);
            cv.put(MESSAGESTATUS, 3);
            cv.put(OHTERMESSAGEID, 0);
            cv.put(DATA1, String.valueOf(message.getBytes().length));
            long id = _SQLitebase.insert(TABLEMESSAGES, null, cv);
            ret = (int) id;
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Group MMS variant: it inserts only when checkThread returns a positive id, and the fixed
     * attachType makes the insert trigger set hasAttachment to 1 on the thread.
     */
    public int InsertAgroupMmsMessage(Context c, String[] inphones, int incount, String[] unphones, int uncount, String message) {
        int ret = -1;
        String phone = combinePhones(inphones, incount, unphones, uncount);
        try {
            int threadId = checkThread(phone, c);
            if (threadId > 0) {
                int read = 1;
                int direction = 2;
                String attachtype;
                // Every MMS row written by this class carries the same attachType value, which the
                // triggers only test for emptiness.
                attachtype = "105";

                ContentValues cv = new ContentValues();
                cv.put(THREADID, threadId);
                cv.put(CONTACTADDRESS, phone);
                cv.put(MESSAGEREAD, read);
                cv.put(BODY, message);
                cv.put(PROTOCOL, "group-mms");
                cv.put(DIRECT, direction);
                cv.put(MESSAGESTATUS, 3);
                cv.put(OHTERMESSAGEID, 0);
                cv.put(AttachType, attachtype);
                long id = _SQLitebase.insert(TABLEMESSAGES, null, cv);
                ret = (int) id;
            }
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Takes the first incount numbers of inphones and the first uncount of unphones, sorts them as
     * strings and joins them with spaces. For example, in {"300","100"} and un {"200"} give "100
     * 200 300". Sorting is lexicographic, so "20" comes before "3".
     */
    public String combinePhones(String[] inphones, int incount, String[] unphones, int uncount) {

        if (incount + uncount > 0) {
            StringBuilder phone = new StringBuilder();
            // The list is sized for both counts even if one array is later skipped.
            List<String> array = new ArrayList<String>(incount + uncount);
            // An array that is null or shorter than its count is skipped silently instead of
            // failing.
            if (incount > 0 && inphones != null && inphones.length >= incount) {
                for (int i = 0; i < incount; i++) {
                    array.add(inphones[i]);
                }
            }
            if (uncount > 0 && unphones != null && unphones.length >= uncount) {
                for (int i = 0; i < uncount; i++) {
                    array.add(unphones[i]);
                }
            }
            // Sorting before the join gives a canonical address that matches
            // QUERY_THREADS_BYPHONE's exact string match.
            Collections.sort(array);
            // Each number is preceded by a space and trim removes the first one, so nothing leads
            // or trails.
            for (int i = 0; i < array.size(); i++) {
                phone.append(' ');
                phone.append(array.get(i));
            }
            return phone.toString().trim();
        } else {
            return "";
        }
    }

    public String parseContents(String[] contents) {
        return "";
    }

    public String parseAttachType(int[] types) {
        return "";
    }

    /**
     * Removes a fixed eight-character prefix; for example "abcdefgh/x" becomes "/x", and input
     * shorter than eight characters throws StringIndexOutOfBoundsException.
     */
    public String getFilepath(String uristr) {
        return uristr.substring(8);
    }

    private String InsertValuesAndGetId(Context context, String provider, ContentValues values) {
        String ret = null;
        Uri uri = context.getContentResolver().insert(Uri.parse(provider), values);
        if (uri != null) {
            String tmp = uri.toString();
            // A URI string without any slash would leave ret null.
            int idx = tmp.lastIndexOf("/");
            if (idx >= 0) {
                ret = tmp.substring(idx + 1);
            }
        }
        return ret;
    }

    /**
     * Builds the SMIL layout for an MMS whose part i has the numeric type types[i]. Text, image,
     * audio and video codes each get their tag with src set to i; unknown codes add nothing but
     * still use up their index. For example, {0,101} gives a text part with src 0 and an img part
     * with src 1.
     */
    public String getSmil(int[] types) {
        StringBuilder sb = new StringBuilder();
        int len = types.length;
        for (int i = 0; i < len; i++) {
            switch (types[i]) {
                case 0:
                    // Types 102 to 132 and 444, which insertMMs marks as png or gif, also get img
                    // tags here.
                    sb.append(smil_text_part.replaceFirst(REGULAR_MARK, String.valueOf(i)));
                    break;
                case 101:
                case 111:
                case 121:
                case 131:
                    sb.append(smil_img_part.replaceFirst(REGULAR_MARK, String.valueOf(i)));
                    break;

                case 102:
                case 112:
                case 122:
                case 132:
                case 444:
                    sb.append(smil_img_part.replaceFirst(REGULAR_MARK, String.valueOf(i)));
                    break;

                case 200:
                case 210:
                case 220:
                case 230:
                    sb.append(smil_audio_part.replaceFirst(REGULAR_MARK, String.valueOf(i)));
                    break;

                case 300:
                case 310:
                case 320:
                case 330:
                    sb.append(smil_video_part.replaceFirst(REGULAR_MARK, String.valueOf(i)));
                    break;

                default:
                    break;
            }
        }
        // The joined parts fill the single ? in the template's par element.
        return smil_templet.replaceFirst(REGULAR_MARK, sb.toString());
    }

    public int insertMMs(Context context, String phonenumber, String[] contents, int[] types) {
        return insertMMs(context, phonenumber, contents, types, false);
    }

    /**
     * Writes an outgoing MMS straight into the system MMS provider: a message row, two address
     * rows, a SMIL part and one part per content entry, copying file bytes for non-text parts.
     * Returns the provider message id, or 0 when no system thread id is found for the recipient.
     */
    public int insertMMs(Context context, String phonenumber, String[] contents, int[] types, boolean groupflag) {
        // The threadID URI asks the provider for the thread id of the recipient; if several rows
        // come back the loop keeps the last one.
        Cursor cur = context.getContentResolver().query(Uri.parse("content://mms-sms/threadID?recipient=" + phonenumber), null, null, null, null);

        String threadId = null;
        ContentValues values = new ContentValues();
        // contents and types are parallel arrays and have to be the same length, since both are
        // indexed by the same i.
        if (cur.moveToFirst()) {
            do {
                threadId = cur.getString(0);
            } while (cur.moveToNext());
        }
        cur.close();
        // Header values are fixed strings passed through unchanged; only the thread id, subject,
        // transaction id and content type vary.
        if (threadId != null) {

            values.clear();
            values.put(Telephony.Mms.THREAD_ID, threadId);

            values.put(Telephony.Mms.Inbox.MESSAGE_BOX, "6");

            values.put(Telephony.Mms.Inbox.MESSAGE_CLASS, "personal");

            values.put(Telephony.Mms.Inbox.MESSAGE_TYPE, "128");

            values.put(Telephony.Mms.Inbox.PRIORITY, "129");

            values.put(Telephony.Mms.Inbox.READ_REPORT, "128");

            values.put(Telephony.Mms.Inbox.DELIVERY_REPORT, "128");

            values.put(Telephony.Mms.Inbox.EXPIRY, "604800");

            values.put(Telephony.Mms.Inbox.MMS_VERSION, "18");

            values.put(Telephony.Mms.Inbox.READ, "1");
            values.put(Telephony.Mms.Inbox.SUBJECT, groupflag ? "group" : "");

            values.put(Telephony.Mms.Inbox.SUBJECT_CHARSET, "106");
            values.put(Telephony.Mms.Inbox.TRANSACTION_ID, "T" + String.valueOf(System.currentTimeMillis() / 100));
            values.put(Telephony.Mms.Inbox.CONTENT_TYPE, "application/vnd.wap.multipart.related");

            // The returned id becomes the parent for the addr and part rows; the nested URIs are
            // built from it.
            String mid = InsertValuesAndGetId(context, MMS, values);
            values.clear();
            // The first address row carries the insert-address-token placeholder with its own type
            // code, and the second carries the real recipient.
            values.put(Telephony.Mms.Addr.MSG_ID, mid);
            values.put(Telephony.Mms.Addr.ADDRESS, "insert-address-token");
            values.put(Telephony.Mms.Addr.TYPE, "137");
            values.put(Telephony.Mms.Addr.CHARSET, "106");

            // The addr insert result is not used; only the message id is needed later.
            InsertValuesAndGetId(context, MMS + mid + "/addr", values);

            values.clear();
            // The second address row names the recipient the thread lookup was made for.
            values.put(Telephony.Mms.Addr.MSG_ID, mid);
            values.put(Telephony.Mms.Addr.ADDRESS, phonenumber);
            values.put(Telephony.Mms.Addr.TYPE, "151");
            values.put(Telephony.Mms.Addr.CHARSET, "106");
            InsertValuesAndGetId(context, MMS + mid + "/addr", values);

            values.clear();
            // The part rows link to the message through the mId column under this literal name.
            values.put("mId", mid);
            values.put(Telephony.Mms.Part.SEQ, "-1");

            values.put(Telephony.Mms.Part.CONTENT_TYPE, "application/smil");
            values.put(Telephony.Mms.Part.CONTENT_ID, "<0.smil>");

            // The SMIL part comes first, and its src indices match the content ids "<i>" given to
            // each media part below.
            values.put(Telephony.Mms.Part.TEXT, getSmil(types));
            InsertValuesAndGetId(context, MMS + mid + "/part", values);

            // Parts are added in array order, with content id, name and location all set to the
            // index i.
            int len0 = types.length;
            for (int i = 0; i < len0; i++) {
                values.clear();
                values.put("mId", mid);
                values.put(Telephony.Mms.Part.SEQ, "0");
                values.put(Telephony.Mms.Part.CONTENT_ID, "<" + i + ">");
                values.put(Telephony.Mms.Part.NAME, String.valueOf(i));
                values.put(Telephony.Mms.Part.CONTENT_DISPOSITION, "attachment");
                values.put(Telephony.Mms.Part.CONTENT_LOCATION, String.valueOf(i));
                // Types not listed get no content type, though the part row is still inserted.
                switch (types[i]) {
                    case 0:
                        values.put(Telephony.Mms.Part.CONTENT_TYPE, "text/plain");
                        values.put(Telephony.Mms.Part.TEXT, contents[i]);
                        break;
                    case 101:
                    case 111:
                    case 121:
                    case 131:
                        values.put(Telephony.Mms.Part.CONTENT_TYPE, "image/jpeg");
                        break;

                    case 102:
                    case 112:
                    case 122:
                    case 132:
                        values.put(Telephony.Mms.Part.CONTENT_TYPE, "image/png");
                        break;

                    case 444:
                        values.put(Telephony.Mms.Part.CONTENT_TYPE, "image/gif");
                        break;

                    case 200:
                    case 210:
                    case 220:
                    case 230:
                        values.put(Telephony.Mms.Part.CONTENT_TYPE, "audio/amr");
                        break;

                    case 300:
                    case 310:
                    case 320:
                    case 330:
                        values.put(Telephony.Mms.Part.CONTENT_TYPE, "video/3gpp");
                        break;

                    default:
                        break;
                }
                // The new part id is needed to open the part's output stream for the file copy.
                String partid = InsertValuesAndGetId(context, MMS + mid + "/part", values);

                // Only non-text types have file data; type 0 already stored its text in the part
                // row.
                if (types[i] > 0) {
                    try {
                        OutputStream os = context.getContentResolver().openOutputStream(Uri.parse("content://mms/part/" + partid));
                        String filepath = getFilepath(contents[i]);
                        Uri imageFilePath = Uri.fromFile(new File(filepath));

                        InputStream is = context.getContentResolver().openInputStream(imageFilePath);

                        // Copies in 100-byte chunks and stops after the first read that returns
                        // fewer than 100 bytes.
                        byte[] buffer = new byte[100];
                        int len;
                        // contents[i] is turned into a path by getFilepath and then into a file
                        // URI, so it has to carry that eight-character prefix.
                        do {
                            len = is.read(buffer, 0, 100);
                            if (len > 0) {
                                os.write(buffer, 0, len);
                                os.flush();
                            }
                        } while (len >= 100);

                    } catch (FileNotFoundException e) {
                    } catch (IOException e) {
                    }
                }
            }
            // mid is the text id from InsertValuesAndGetId; parseInt turns it into the return
            // value.
            return Integer.parseInt(mid);
        } else {
            return 0;
        }
    }

    /**
     * Stores one IM MMS in Messages, with read and direction derived from messageStatus as in
     * InsertTextMessage, and adds a traffic record sized from the files named in the body. Returns
     * the new id or -1.
     */
    public int InsertMMSMessage(Context c, String phone, String message, int messageStatus, int otherMessageId) {
        int ret = -1;
        Cursor cur = null;
        int threadId = 0;

            threadId = checkThread(phone, c);

        if (threadId > 0) {
            try {

                int read = 1;
                int direction = 2;
                String attachtype;

                attachtype = "105";

                if (messageStatus == 0) {
                    read = 0;
                    direction = 1;
                } else if (messageStatus == 1) {
                    direction = 1;
                }
                ContentValues cv = new ContentValues();
                cv.put(THREADID, threadId);
                cv.put(CONTACTADDRESS, phone);
                cv.put(MESSAGEREAD, read);
                cv.put(BODY, message);
                cv.put(PROTOCOL, "im-mms");
                cv.put(DIRECT, direction);
                cv.put(MESSAGESTATUS, messageStatus);
                cv.put(OHTERMESSAGEID, otherMessageId);
                cv.put(AttachType, attachtype);
                long id = _SQLitebase.insert(TABLEMESSAGES, null, cv);
                ret = (int) id;

                // Traffic starts at 64 and adds each listed file's size.
                String filePath = null;
                int count = 64;
                // The body is split on the marker "[tymx.zndx]", where the unescaped dot in the
                // pattern matches any character. Segments starting with img:, audio:, video: or
                // gif: name files. For example, "img:/a.jpg[tymx.zndx]hi" counts the size of
                // /a.jpg.
                String[] spl = message.split("\\[tymx.zndx]");
                for (int i = 0; i < spl.length; i++) {
                    if (spl[i].startsWith("img:")) {
                        filePath = spl[i].substring("img:".length());
                        File file = new File(filePath);
                        if (file.exists()) {
                            // The compound += narrows the long file length back to int; a missing
                            // file adds nothing.
                            count += file.length();
                        }
                    } else if (spl[i].startsWith("audio:")) {
                        filePath = spl[i].substring("audio:".length());
                        File file = new File(filePath);
                        if (file.exists()) {
                            count += file.length();
                        }
                    } else if (spl[i].startsWith("video:")) {
                        filePath = spl[i].substring("video:".length());
                        File file = new File(filePath);
                        if (file.exists()) {
                            count += file.length();
                        }
                    } else if (spl[i].startsWith("gif:")) {
                        filePath = spl[i].substring("gif:".length());
                        File file = new File(filePath);
                        if (file.exists()) {
                            count += file.length();
                        }
                    }
                }
                // Read right after the insert on the same connection, so it equals the Messages
                // id.
                int messageId = queryLastInsertID();
                insertMessageRecords(messageId, phone, "im-mms", direction, count);
            } catch (Exception e) {
                ret = -1;
            } finally {
                if (cur != null) {
                    try {
                        cur.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Stores an outgoing group MMS in Messages with read 1, direction 2 and the caller's status,
     * then writes the thread's previous date and body back and records traffic. Returns the new id
     * or -1.
     */
    public int InsertMmsMessageGroup(Context c, String phone, String message, int messageStatus) {

        int ret = -1;
        Cursor cur = null;
        int threadId = 0;
        String[] bodys = new String[1];
        bodys[0] = "";
        long[] dates = new long[1];
        dates[0] = 0;
        int[] mix = new int[3];
        for (int i = 0; i < 3; i++) {
            mix[i] = 0;
        }

        // The group form of checkThread captures the earlier summary into dates and bodys.
        threadId = checkThread(phone, bodys, dates, mix, c);

        if (threadId > 0) {
            try {

                int read = 1;
                int direction = 2;
                String attachtype;

                attachtype = "105";

                ContentValues cv = new ContentValues();
                cv.put(THREADID, threadId);
                cv.put(CONTACTADDRESS, phone);
                cv.put(MESSAGEREAD, read);
                cv.put(BODY, message);
                // The message row uses the group protocol, while the traffic record below uses
                // im-mms.
                cv.put(PROTOCOL, "im-mms-group");
                cv.put(DIRECT, direction);
                cv.put(MESSAGESTATUS, messageStatus);
                cv.put(OHTERMESSAGEID, 0);

                cv.put(AttachType, attachtype);
                long id = _SQLitebase.insert(TABLEMESSAGES, null, cv);
                // put back the thread's earlier date and message after the insert trigger changed them
				_SQLitebase.execSQL(UPDATE_THREADS_WHEN_DELETE_MESSAGE, new String[]{String.valueOf(dates[0]), bodys[0], String.valueOf(threadId), String.valueOf(threadId)});
				ret = (int) id;
                String filePath = null;
                int count = 64;
                int messageId = queryLastInsertID();
                // Only img: and audio: segments add file sizes here; video: and gif: segments are
                // not counted.
                String[] spl = message.split("\\[tymx.zndx]");
                for (int i = 0; i < spl.length; i++) {
                    if (spl[i].startsWith("img:")) {
                        filePath = spl[i].substring("img:".length());
                        File file = new File(filePath);
                        if (file.exists()) {
                            count += file.length();
                        }
                    } else if (spl[i].startsWith("audio:")) {
                        filePath = spl[i].substring("audio:".length());
                        File file = new File(filePath);
                        if (file.exists()) {
                            count += file.length();
                        }
                    }
                }
                // messageId comes from queryLastInsertID after the summary update; an UPDATE does
                // not change last_insert_rowid, so it is still the Messages id.
                insertMessageRecords(messageId, phone, "im-mms", direction, count);
            } catch (Exception e) {
                ret = -1;
            } finally {
                if (cur != null) {
                    try {
                        cur.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return ret;
    }


    /**
     * Replaces the body and sets the date to now; the date trigger then copies both into the
     * thread summary. Returns 1 in every case that does not throw.
     */
    public int updateMessage(Context c, String messageId, String message) {
        ContentValues cv = new ContentValues();
        // Ids above 200000000 go to s_messages; 200000000 itself would go to Messages.
        if (Integer.parseInt(messageId) > 200000000) {
            cv.put(S_BODY, message);
            cv.put(S_THREADSDATE, System.currentTimeMillis());
            _SQLitebase.update("s_messages", cv, "_id=?", new String[]{messageId});
        } else {
            cv.put(BODY, message);
            cv.put(DATE, System.currentTimeMillis());
            _SQLitebase.update("Messages", cv, "_id=?", new String[]{messageId});
        }
        return 1;
    }

    /**
     * Deletes one message and, for local messages, repairs the thread summary. newestAddressBody,
     * if it has two slots, receives the address and body of the thread's newest row before
     * deletion. Returns 0, or -1 if the message was not found or a step threw.
     */
    public int DeleteMessage(int messageId, String[] newestAddressBody) {
        int ret = 0;
        String sid = String.valueOf(messageId);
        Cursor cur = null;
        // Private messages are deleted with no summary repair and no lookup.
        if (messageId >200000000) {
            _SQLitebase.execSQL("delete from S_Messages where _id = " + messageId);
        } else {
            try {
                // Reads the two newest rows by date of the message's thread; the first tells
                // whether the target is the newest, and the second is what the summary falls back
                // to.
                cur = _SQLitebase.rawQuery("select _id,threadid,address,body,date from messages where threadid=(select threadid from messages where _id=?) order by date desc limit 2", new String[]{sid});

                if (cur.moveToFirst()) {
                    // The out array is filled from the newest row even when that row is the one
                    // being deleted.
                    if (newestAddressBody != null && newestAddressBody.length >= 2) {
                        newestAddressBody[0] = cur.getString(2);
                        newestAddressBody[1] = cur.getString(3);
                    }
                    int threadId = cur.getInt(1);
                    int maxMessageId = cur.getInt(0);
                    int needUpdate = 0;
                    String body = "";
                    long date = 0;
                    // The summary is repaired only when the deleted message is the newest by date.
                    // With rows 100000010 dated 500 and 100000009 dated 400, deleting 100000010
                    // writes date 400 and the body of 100000009 to the thread.
                    if (maxMessageId == messageId) {
                        if (cur.moveToNext()) {
                            body = cur.getString(3);
                            date = cur.getLong(4);
                            needUpdate = 1;
                        } else {
                            needUpdate = 2;
                        }
                    }
                    // The cursor is closed before the delete, and cur is nulled so the finally
                    // block does not close it again.
                    cur.close();
                    cur = null;
                    // Messages has no delete trigger, so the summary fix below is the only change
                    // to the thread.
                    _SQLitebase.execSQL(DELETE_MESSAGE_BY_ID, new String[]{sid});


                    // Case 1 restores the next-newest message; case 2 means the thread is now
                    // empty and its summary is reset to zeros.
                    if (needUpdate == 1) {
                        _SQLitebase.execSQL(UPDATE_THREADS_WHEN_DELETE_MESSAGE, new String[]{String.valueOf(date), body, String.valueOf(threadId), String.valueOf(threadId)});
                    } else if (needUpdate == 2) {
                        _SQLitebase.execSQL(UPDATE_CLEAR_THREAD, new String[]{String.valueOf(threadId)});
                    }
                } else {
                    // No row came back, so the id did not exist in Messages.
                    ret = -1;
                }
            } catch (Exception e) {
                ret = -1;
            } finally {
                if (cur != null) {
                    try {
                        cur.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Removes the row only; the thread's date, text and counts stay as they were.
     */
    public int DeleteMessageRow(int messageId) {
        int ret = 0;
        String sid = String.valueOf(messageId);
        try {
            _SQLitebase.execSQL(DELETE_MESSAGE_BY_ID, new String[]{sid});
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    private int DeleteSysMessage(int messageId, Context context) {
        int ret;
        if (messageId > 10000000) {
            ret = context.getContentResolver().delete(Uri.parse("content://mms/" + (messageId - 10000000)), null, null);
        } else {

            ret = context.getContentResolver().delete(Uri.parse("content://sms/" + messageId), null, null);
        }
        return ret;
    }

    /**
     * Sums the per-thread results: local and private threads count 1 each, and system threads add
     * the provider's deleted-row count.
     */
    public int deleteAllMessageByThreads(int[] threadIds, Context context) {
        int ret = 0;
        for (int i = 0; i < threadIds.length; i++) {
            // Ids above 100000000 are app threads; deleteMessagesByThread then splits private from
            // local.
            if (threadIds[i] > 100000000) {
                ret += deleteMessagesByThread(threadIds[i], context);
            } else {
                ret += deleteSysMessagesByThread(threadIds[i], context);
            }
        }
        return ret;
    }

    /**
     * Deletes all messages of a thread and resets its summary while keeping the thread row;
     * returns 1 in every case that does not throw.
     */
    public int deleteMessagesByThread(int threadId, Context context) {
        // Ids above 200000000 are private threads.
        if (threadId > 200000000) {
            _SQLitebase.execSQL(DELETE_S_MESSAGE_BY_THREAD_ID, new String[]{String.valueOf(threadId)});
            _SQLitebase.execSQL(UPDATE_CLEAR_S_THREAD, new String[]{String.valueOf(threadId)});
        } else {
            _SQLitebase.execSQL(DELETE_MESSAGE_BY_THREAD_ID, new String[]{String.valueOf(threadId)});
            _SQLitebase.execSQL(UPDATE_CLEAR_THREAD, new String[]{String.valueOf(threadId)});
        }
        return 1;
    }

    /**
     * MMS and SMS are stored separately by the provider, so both are cleared by thread_id and
     * their counts added.
     */
    private int deleteSysMessagesByThread(int threadId, Context context) {
        int ret = 0;
        ret += context.getContentResolver().delete(Uri.parse("content://mms/"), "thread_id=?", new String[]{String.valueOf(threadId)});
        ret += context.getContentResolver().delete(Uri.parse("content://sms/"), "thread_id=?", new String[]{String.valueOf(threadId)});
        return ret;
    }

    /**
     * Deletes one message by id range, then removes the id from MessageList.deleteIds under that
     * collection's lock. The delete result is returned as is.
     */
    public int DeleteAllMessage(int messageId, Context context) {
        int ret;
        // Local and private ids (above 100000000) go to DeleteMessage with no out array; smaller
        // ids go to the provider.
        if (messageId > 100000000) {
            ret = DeleteMessage(messageId, null);
        } else {
            ret = DeleteSysMessage(messageId, context);
        }
        synchronized (MessageList.deleteIds) {
            // Boxing with Integer.valueOf makes the call remove by value; an int argument on a
            // List would remove by index.
            MessageList.deleteIds.remove(Integer.valueOf(messageId));
        }
        return ret;
    }

    /**
     * Same routing as DeleteAllMessage but without the thread summary repair for local messages.
     */
    public int DeleteAllMessageRow(int messageId, Context context) {
        int ret;
        if (messageId > 100000000) {
            ret = DeleteMessageRow(messageId);
        } else {
            ret = DeleteSysMessage(messageId, context);
        }
        synchronized (MessageList.deleteIds) {
            MessageList.deleteIds.remove(Integer.valueOf(messageId));
        }
        return ret;
    }

    public Cursor getIMMessages() {
        return _SQLitebase.rawQuery(QUERY_IM_MESSAGES, null);
    }

    /**
     * Sets read and status on one app message; returns 0 on success, also when nothing matched,
     * and -1 on an exception.
     */
    public int UpdateMessagesStatus(int messageId, int status) {
        int ret = 0;
        int read = 1;
        try {
            // Only status 0 means unread; every other status stores read 1.
            if (status == 0) {
                read = 0;
            }
            // Ids below 100000000 belong to the provider and are ignored here.
            if (messageId < 200000000 && messageId >= 100000000) {
                _SQLitebase.execSQL(UPDATE_MESSAGE_STATUS_BY_ID, new String[]{String.valueOf(read), String.valueOf(status), String.valueOf(messageId)});
            } else if (messageId >= 200000000) {
                _SQLitebase.execSQL(UPDATE_S_MESSAGE_STATUS_BY_ID, new String[]{String.valueOf(read), String.valueOf(status), String.valueOf(messageId)});
            }
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Marks whole threads as read: local and private threads switch their status-0 messages to
     * read 1 and status 1, and system threads set the provider's read flag. It then reports the
     * changed app messages to ZndxMessageService and broadcasts a refresh when anything changed.
     * Returns the number of rows changed, or -1 after an app-side exception.
     */
    public int MessagesSetRead(int[] threadIds, Context context) {

        int ret = 0;
        if (threadIds == null) {
            return ret;
        }
        ArrayList<Integer> messageIds = new ArrayList<Integer>();
        ArrayList<Integer> otherIds = new ArrayList<Integer>();
        ArrayList<String> phoneNumbers = new ArrayList<String>();
        int len = threadIds.length;
        // Each thread id picks its path from the same bounds used elsewhere; 100000000 itself goes
        // to the provider.
        for (int i = 0; i < len; i++) {
            int j = 0;
            // Exactly 200000000 falls into the private branch through the >= test.
            if (threadIds[i] > 100000000) {
                if (threadIds[i] < 200000000) {
                    try {
                        Cursor cursor;
                        ContentValues cv;
                        // Ids, peer message ids and addresses are collected before the update,
                        // because afterwards the rows no longer have status 0. The three lists
                        // stay parallel by index.
                        cursor = _SQLitebase.rawQuery(QUERY_ISREAD_BY_THREAD_ID, new String[]{String.valueOf(threadIds[i])});

                        if (cursor.moveToFirst()) {
                            do {
                                messageIds.add(Integer.valueOf(cursor.getInt(0)));
                                otherIds.add(Integer.valueOf(cursor.getInt(1)));
                                phoneNumbers.add(cursor.getString(2));
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                        // Setting messageStatus to 1 fires the status trigger, which recounts the
                        // thread's unread rows.
                        cv = new ContentValues();
                        cv.put(MESSAGEREAD, 1);
                        cv.put(MESSAGESTATUS, 1);
                        // The update targets the same status-0 rows that were just collected.
                        j = _SQLitebase.update(TABLEMESSAGES, cv, "threadid=? and messageStatus=0", new String[]{String.valueOf(threadIds[i])});
                        ret += j;
                    } catch (Exception e) {
                        // An exception sets ret to -1, but the loop goes on and later threads add
                        // their counts to it.
                        ret = -1;
                    }
                } else if (threadIds[i] >= 200000000) {
                    try {
                        Cursor cursor;
                        ContentValues cv;
                        cursor = _SQLitebase.rawQuery(QUERY_ISREAD_BY_S_THREAD_ID, new String[]{String.valueOf(threadIds[i])});
                        if (cursor.moveToFirst()) {
                            do {
                                messageIds.add(cursor.getInt(0));
                                otherIds.add(cursor.getInt(1));
                                phoneNumbers.add(cursor.getString(2));
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                        cv = new ContentValues();
                        cv.put(S_MESSAGEREAD, 1);
                        cv.put(S_MESSAGESTATUS, 1);
                        j = _SQLitebase.update("s_Messages", cv, "s_threadid=? and s_messageStatus=0", new String[]{String.valueOf(threadIds[i])});
                        ret += j;
                    } catch (Exception e) {
                        ret = -1;
                    }
                }
            } else {
                // The provider counts SMS rows with read 0 or 99 and MMS rows with read 0 as
                // unread.
                ContentValues cv = new ContentValues();
                cv.put(MESSAGEREAD, 1);

                try {
                    // The thread id is concatenated into the selection; it is an int, so only
                    // digits and a sign can appear.
                    j = context.getContentResolver().update(Uri.parse("content://sms/"), cv, "(read=0 or read=99) and thread_id=" + threadIds[i], null);
                    ret += j;


                    j = context.getContentResolver().update(Uri.parse("content://mms/"), cv, "read=0 and thread_id=" + threadIds[i], null);
                    ret += j;

                } catch (Exception e) {
                    android.util.Log.v("que", "###" + e);
                }
            }
        }

        // The service is started with source code 20 and the three lists only when some app-side
        // unread messages were found.
        if (messageIds.size() > 0) {
            Intent intent = new Intent(context, ZndxMessageService.class);
            intent.putExtra("zndx.from", 20);
            Bundle bundle = new Bundle();
            bundle.putIntegerArrayList("messageIds", messageIds);
            bundle.putIntegerArrayList("otherIds", otherIds);
            bundle.putStringArrayList("phones", phoneNumbers);
            intent.putExtras(bundle);
            context.startService(intent);
        }
        // The broadcast tells listeners to refresh; it is sent only when some row actually
        // changed.
        if (ret > 0) {
            Intent it = new Intent();
            it.setAction("com.calvivio.zndx.sendMessageReceive");
            context.sendBroadcast(it);
        }
        return ret;
    }


    /**
     * Single-message form of MessagesSetRead: marks one app or provider message read and, for app
     * messages that changed, starts ZndxMessageService with code 21 and that message's id, peer id
     * and phone.
     */
    public int MessageSetReadById(int messageId, Context context)
    {
        int ret=0;
        // App ids above 100000000 use the tables; others go to the provider, where ids above
        // 10000000 are MMS with the offset removed.
        if(messageId>100000000)
        {
            int j=0;
            String phone="";
            int otherId=0;
            try
            {
                Cursor cursor;
                ContentValues cv;
                if(messageId<200000000)
                {
                    // The peer id and phone are read only if the row is still unread; otherwise
                    // they keep their defaults 0 and "".
                    cursor=_SQLitebase.rawQuery(QUERY_MESSAGE_READ_ID, new String[]{String.valueOf(messageId)});
                    if (cursor.moveToFirst()) {
                        otherId = cursor.getInt(0);
                        phone = cursor.getString(1);
                    }
                    cursor.close();

                    cv=new ContentValues();
                    cv.put(MESSAGEREAD, 1);
                    cv.put(MESSAGESTATUS, 1);
                    // Matching on messageStatus 0 makes repeated calls change nothing and return
                    // 0.
                    j = _SQLitebase.update(TABLEMESSAGES, cv, "_id=? and messageStatus=0", new String[]{String.valueOf(messageId)});
                    ret+=j;
                }
                else
                {
                    cursor=_SQLitebase.rawQuery(QUERY_S_MESSAGE_READ_ID, new String[]{String.valueOf(messageId)});
                    if (cursor.moveToFirst()) {
                        otherId = cursor.getInt(0);
                        phone = cursor.getString(1);
                    }
                    cursor.close();

                    cv=new ContentValues();
                    cv.put(S_MESSAGEREAD, 1);
                    cv.put(S_MESSAGESTATUS, 1);
                    j = _SQLitebase.update("S_Messages", cv, "_id=? and s_messageStatus=0", new String[]{String.valueOf(messageId)});
                    ret+=j;

                }
            }
            catch (Exception e)
            {
                ret=-1;
            }
            // The service is notified only when a row actually changed from unread.
            if(ret>0)
            {
                Intent intent = new Intent(context, ZndxMessageService.class);

                intent.putExtra("zndx.from", 21);
                Bundle bundle = new Bundle();
                bundle.putInt("messageId", messageId);
                bundle.putInt("otherId", otherId);
                bundle.putString("phone", phone);
                intent.putExtras(bundle);
                context.startService(intent);
            }
        }
        else
        {
            ContentValues cv=new ContentValues();
            cv.put(MESSAGEREAD, "1");

            try {
                if (messageId > 10000000) {
                    ret = context.getContentResolver().update(Uri.parse("content://mms/"), cv, "read=0 and _id=" + (messageId - 10000000), null);
                } else {
                    ret = context.getContentResolver().update(Uri.parse("content://sms/"), cv, "(read=0 or read=99) and _id=" + messageId, null);
                }
            }  catch (Exception e)
            {
                android.util.Log.v("que", ""+e);
            }

        }
        // This broadcast covers both the app path and the provider path.
        if(ret>0)
        {
            Intent it=new Intent();
            it.setAction("com.calvivio.zndx.sendMessageReceive");
            context.sendBroadcast(it);
        }
        return ret;
    }

    /**
     * Loads the profile card and reconciles it with the current SIM. With a stored row, isIMEI
     * copies the stored SIM and number. A matching serial copies them as well. A different serial
     * saves the old SIM's number in oldCards and looks up the new SIM there. With no row, it
     * inserts one and sets newflag 1. Exceptions are swallowed and the card is returned as filled
     * so far.
     */
    public MyCard getMyCard(String simSerialNumber, String channel, boolean isIMEI) {
        Cursor cur = null;
        MyCard card = new MyCard();
        String simSerNum, phone;
        try {
            // Only the first MyCard row is used.
            cur = _SQLitebase.rawQuery(QUERY_MYCARD, null);

            // Positions follow CREATE_MYCARD's column order, with position 9 (data1) holding the
            // channel.
            if (cur.moveToFirst()) {
                card.name = cur.getString(1);
                card.sex = cur.getString(2);
                simSerNum = cur.getString(3);
                phone = cur.getString(4);
                card.phoneFlag = cur.getInt(5);
                card.email = cur.getString(6);
                card.emailFlag = cur.getInt(7);
                card.photoId = cur.getString(8);
                // The cursor is closed before the oldCards queries so the finally block has
                // nothing left to close.
                card.channel = cur.getInt(9);
                cur.close();
                cur = null;

                // With isIMEI, the stored values are used as they are; an empty phone sets newflag
                // 1.
                if (isIMEI) {
                    card.simSerialNumber = simSerNum;
                    card.phone = phone;
                    if (phone.length() == 0) {
                        card.newflag = 1;
                    }
                } else if (simSerNum.equals(simSerialNumber)) {
                    // Same SIM as before: the stored number is kept and newflag stays at its
                    // default.
                    card.simSerialNumber = simSerNum;
                    card.phone = phone;

                } else {
                    // Before switching, the old SIM's non-empty number is remembered once in
                    // oldCards, so it can be restored if that SIM returns.
                    Cursor curOld = _SQLitebase.rawQuery(QUERY_PHONE_FROM_OLDCARD, new String[]{simSerNum});
                    if (!curOld.moveToFirst())
                    {
                        // A null or empty number is not saved.
                        if (phone != null && phone.length() != 0) {
                            _SQLitebase.execSQL("insert into oldCards(phoneNumber,simSerialNumber) values(?,?)", new String[]{phone, simSerNum});
                        }
                    }
                    curOld.close();

                    // Looks up the newly inserted SIM in the remembered list.
                    curOld = _SQLitebase.rawQuery(QUERY_PHONE_FROM_OLDCARD, new String[]{simSerialNumber});
                    card.simSerialNumber = simSerialNumber;
                    // A known SIM restores its number with phoneflag 1 and newflag 0.
                    if (curOld.moveToFirst()) {
                        card.phone = curOld.getString(0);
                        curOld.close();
                        _SQLitebase.execSQL(UPDATE_MYCARD_FROMOLD, new String[]{simSerialNumber, card.phone, TRUE});
                        card.newflag = 0;
                        card.phoneFlag = 1;
                    } else {
                        // An unknown SIM clears the number with phoneflag 0 and sets newflag 2.
                        curOld.close();
                        _SQLitebase.execSQL(UPDATE_MYCARD_FROMOLD, new String[]{simSerialNumber, "", FALSE});
                        card.phone = "";
                        card.phoneFlag = 0;
                        card.newflag = 2;
                    }
                }
            } else        //first boot
            {
                cur.close();
                cur = null;
                // First run: newflag 1 tells the caller the card is new.
                card.newflag = 1;
                // A non-numeric channel throws before the insert, and the swallowed exception
                // leaves the table empty.
                card.channel = Integer.parseInt(channel);
                // Only the SIM serial and the channel (in data1) are stored; the other columns
                // take their defaults.
                _SQLitebase.execSQL(INSERT_MYCARD, new String[]{simSerialNumber, channel});

            }
        } catch (Exception e) {
        } finally {

            if (cur != null) {
                try {
                    cur.close();
                } catch (Exception e) {
                }
            }
        }
        return card;
    }

    /**
     * Reads the stored card without any SIM handling; with no row it returns a new MyCard with
     * default values.
     */
    public MyCard getCard() {
        MyCard card = new MyCard();
        Cursor cur = _SQLitebase.rawQuery(QUERY_MYCARD, null);
        if (cur.moveToFirst()) {
            card.name = cur.getString(1);
            card.sex = cur.getString(2);
            card.phone = cur.getString(4);
            card.phoneFlag = cur.getInt(5);
            card.email = cur.getString(6);
            card.emailFlag = cur.getInt(7);
            card.photoId = cur.getString(8);
            cur.close();
        } else {
            cur.close();
        }
        return card;
    }

    /**
     * Strips a leading +86 from the card's phone (changing the caller's object) and writes all
     * editable fields into every MyCard row. Returns 0, or -1 on an exception.
     */
    public int putMyCard(MyCard card) {
        int ret = 0;
        // For example, "+8612345" becomes "12345"; a null card.phone throws here before the try
        // block.
        if (card.phone.startsWith("+86")) {
            card.phone = card.phone.substring(3);
        }
        Cursor cur = _SQLitebase.rawQuery("select * from oldCards", null);
        try {
            // The parameter order has to match UPDATE_MYCARD: name, sex, email, emailflag,
            // photoId, phoneNumber, phoneflag.
            _SQLitebase.execSQL(UPDATE_MYCARD, new String[]{card.name, card.sex, card.email, String.valueOf(card.emailFlag), card.photoId, card.phone, String.valueOf(card.phoneFlag)});
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Clears phoneflag, in the table and on the card, only when the stored phone is empty; a
     * stored number leaves everything unchanged. Returns 0 or -1.
     */
    public int modelDown(MyCard card) {
        String phone = "";
        int ret = 0;
        Cursor cur = _SQLitebase.rawQuery(QUERY_MYCARD, null);
        if (cur.moveToFirst()) {
            phone = cur.getString(4);
        }
        cur.close();
        // An empty string counts as no number; a NULL phoneNumber would throw here.
        if (phone.equals("")) {
            try {
                _SQLitebase.execSQL(UPDATE_MYCARD_WHEN_MODEL_DOWN);
                card.phoneFlag = 0;
            } catch (Exception e) {
                ret = -1;
            }
        }
        return ret;
    }

    /**
     * Sets phoneflag to 1 in every MyCard row and mirrors it on the card; returns 0 or -1.
     */
    public int registerIsSend(MyCard card) {
        int ret = 0;
        try {
            _SQLitebase.execSQL(UPDATE_MYCARD_PHONE_FLAG);
            card.phoneFlag = 1;
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Stores a SIM serial and number with phoneflag 1 and updates the card to match; returns 0 or
     * -1.
     */
    public int serverIntputPhoneNumber(String simnum, String phone, MyCard card) {
        int ret = 0;
        try {
            _SQLitebase.execSQL(UPDATE_MYCARD_FROMOLD, new String[]{simnum, phone, TRUE});
            card.simSerialNumber = simnum;
            card.phone = phone;
            card.phoneFlag = 1;
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Lists Phones rows whose syncFlag equals flag as "id|1|number" strings. Errors are swallowed
     * and whatever was collected so far is returned.
     */
    public ArrayList<String> getUnSyncPhones(int flag) {
        ArrayList<String> ret = new ArrayList<String>();
        Cursor cur = null;
        try {
            cur = _SQLitebase.rawQuery(QUERY_UNSYNC_PHONE, new String[]{String.valueOf(flag)});
            if (cur.moveToFirst()) {
                do {
                    int phoneId = cur.getInt(0);
                    String phoneNumber = cur.getString(1);
                    // Numbers are cut to their first 15 characters; "12345678901234567" with id 7
                    // gives "7|1|123456789012345". A NULL number throws and ends the list early.
                    if (phoneNumber.length() > 15) {
                        phoneNumber = phoneNumber.substring(0, 15);
                    }
                    ret.add(phoneId + "|1|" + phoneNumber);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cur != null) {
                try {
                    cur.close();
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    /**
     * Sets syncFlag to 9 for the given Phones id; returns 0 or -1.
     */
    public int SetPhoneSyncFlag(String id) {
        int ret = 0;
        try {
            _SQLitebase.execSQL(UPDATE_SYNC_PHONE, new String[]{id});
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Reads the single Version row into a VersionUpdata. When the table is empty it inserts a
     * blank row and returns defaults. Exceptions are swallowed.
     */
    public VersionUpdata getVersionUpdata() {
        Cursor cur = null;
        VersionUpdata updataversion = new VersionUpdata();
        try {
            cur = _SQLitebase.rawQuery(QUERY_VERSION, null);
            if (cur.moveToFirst()) {
                updataversion.version = cur.getString(cur.getColumnIndex(VERSIONUPDATALEAVE));
                updataversion.whentoUpdata = cur.getInt(cur.getColumnIndex(VERSIONUPDATATYPE));
                updataversion.updataTime = cur.getLong(cur.getColumnIndex(VERSIONUPDATATIME));
                updataversion.updatainterdaction = cur.getString(cur.getColumnIndex(VERSIONUPDATADACTION));
                updataversion.loadAddress = cur.getString(cur.getColumnIndex(VERSIONUPDATADRESS));
            } else {
                // The blank row exists so that the later UPDATE statements, which have no WHERE
                // clause, have a row to change.
                _SQLitebase.execSQL(INSERT_VERSION);
            }
            cur.close();
            cur = null;
        } catch (Exception e) {
        } finally {
            if (cur != null) {
                try {
                    cur.close();
                } catch (Exception e) {
                }
            }
        }
        return updataversion;
    }

    /**
     * Records a newer version's details and always sets type to 1; returns 0 or -1.
     */
    public int updateServiceVersion(String version, long UpdateTime, String introduction, String address) {
        int ret = 0;
        try {
            // UpdateTime goes into the date column as text, and SQLite stores it by the column's
            // declared affinity.
            _SQLitebase.execSQL(UPDATE_VERSION, new String[]{version, String.valueOf(UpdateTime), introduction, address});
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Stores the caller's update mode in type and the current time in milliseconds as the check
     * time.
     */
    public int updateVersionCheckTime(int whenToUpdate) {
        int ret = 0;
        try {
            _SQLitebase.execSQL(UPDATE_VERSION_TIME, new String[]{String.valueOf(whenToUpdate), String.valueOf(System.currentTimeMillis())});
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Builds a message object either from the app tables (by id range) or from the system MMS
     * provider. When no row is found, the object keeps its defaults.
     */
    public SmsMmsIMMessage getSmsMmsIMMessageByMessageId(Context context, int messageId, String phone) {
        SmsMmsIMMessage smimm = new SmsMmsIMMessage();
        // App ids above 100000000 use Messages, and those above 200000000 use S_Messages; the
        // positional reads match both query strings.
        if (messageId > 100000000) {
            String where = QUERY_LOCAL_MESSAGE;
            // 200000000 itself goes to the Messages query through this strict test.
            if (messageId > 200000000) {
                where = QUERY_LOCAL_S_MESSAGE;
            }
            Cursor curlocal = _SQLitebase.rawQuery(where, new String[]{String.valueOf(messageId)});
            if (curlocal.moveToFirst()) {
                smimm.messageId = messageId;
                smimm.contactAddress = curlocal.getString(1);
                smimm.contactId = curlocal.getInt(2);
                smimm.timestamp = curlocal.getLong(3);
                smimm.direction = curlocal.getInt(5);
                smimm.datetamp = TimeChange.toDateString(smimm.timestamp);
                smimm.hasAttachment = true;
                smimm.threadId = curlocal.getInt(0);
                smimm.messageStatus = curlocal.getInt(6);
                smimm.otherMessageId = curlocal.getInt(7);
                // The body goes in whole as a single content entry.
                smimm.content = new String[]{curlocal.getString(4)};
                // App rows are always reported as one entry with content type 1 and hasAttachment
                // true.
                smimm.contentType = new int[]{1};
            }
            curlocal.close();
        } else {

            // Ids at or below 100000000 are looked up only in the MMS provider, by _id; the date
            // comes back in milliseconds through the projection.
            Cursor cursys = context.getContentResolver().query(Uri.parse(MMS), QUERY_SYS_MESSAGE, "_id=?", new String[]{String.valueOf(messageId)}, null);

            if (cursys.moveToFirst()) {
                int threadId = cursys.getInt(0);
                long time = cursys.getLong(1);
                int read = cursys.getInt(2);
                int type = cursys.getInt(3);
                smimm.messageId = messageId;
                smimm.contactAddress = phone;
                smimm.timestamp = time;
                smimm.direction = type;
                smimm.hasAttachment = true;
                smimm.threadId = threadId;
                smimm.messsageType = 1;
                // The provider's box value sets messageStatus: 1 gives 0 or 1 depending on read, 2
                // gives 3, 4 and 6 give 2, and 5 gives 7; other values leave the default.
                switch (type) {
                    case 1:
                        smimm.messageStatus = (read == 0) ? 0 : 1;
                        break;
                    case 2:
                        smimm.messageStatus = 3;
                        break;
                    case 4:
                    case 6:
                        smimm.messageStatus = 2;
                        break;
                    case 5:
                        smimm.messageStatus = 7;
                        break;
                }
                smimm.datetamp = TimeChange.toDateString(smimm.timestamp);
                // MMSOption.selectById receives the partly filled object after the fields above
                // are set.
                MMSOption.selectById(context, messageId, smimm);

            }
            cursys.close();
        }
        return smimm;
    }

    /**
     * Returns the private thread's address, or null when there is no such thread; the cursor is
     * left open on both paths.
     */
    public String getPhoneByS_Threads(int threadId) {
        Cursor cursor = _SQLitebase.rawQuery("select s_address from S_Threads where _id = " + threadId, null);
        if (cursor.moveToFirst()) {
            return cursor.getString(0);
        }
        return null;
    }

    /**
     * Writes one settings row chosen by typeId: 2 holds five notification flags, 3 the orientation
     * lock, and 4 the manager flag with two counts. typeId 1 and unknown values change nothing and
     * return 0; failures return -1.
     */
    public int updateNotifySetting(MySettings setting, int typeId) {
        int res = 0;
        // The last parameter of each statement is the row _id, which equals typeId, and unused
        // columns are written as 0.
        switch (typeId) {
            case 1:
                break;
            case 2:
                try {
                    int notificationFlag;
                    if (setting.notification) {
                        notificationFlag = 1;
                    } else {
                        notificationFlag = 0;
                    }
                    int newArrivalFlag;
                    if (setting.newArrival) {
                        newArrivalFlag = 1;
                    } else {
                        newArrivalFlag = 0;
                    }

                    int openLockFlag;
                    if (setting.openLock) {
                        openLockFlag = 1;
                    } else {
                        openLockFlag = 0;
                    }

                    int openVoiceFlag;
                    if (setting.openVoice) {
                        openVoiceFlag = 1;
                    } else {
                        openVoiceFlag = 0;
                    }
                    int openVibrationFlag;
                    if (setting.openVibration) {
                        openVibrationFlag = 1;
                    } else {
                        openVibrationFlag = 0;
                    }
                    // Booleans are stored as 1 and 0 in data1 to data5 of row 2, in the order
                    // notification, newArrival, openLock, openVoice, openVibration.
                    _SQLitebase.execSQL(UPDATE_NOTIFY_SETTING, new String[]{String.valueOf(notificationFlag), String.valueOf(newArrivalFlag),
                        String.valueOf(openLockFlag), String.valueOf(openVoiceFlag), String.valueOf(openVibrationFlag), "0", "0", "0", "2"});
                } catch (Exception e) {
                    res = -1;
                }
                break;
            case 3:
                try {
                    int orientationFlag;
                    if (setting.orientationLock) {
                        orientationFlag = 1;
                    } else {
                        orientationFlag = 0;
                    }
                    _SQLitebase.execSQL(UPDATE_NOTIFY_SETTING, new String[]{String.valueOf(orientationFlag), "0", "0", "0", "0", "0", "0", "0", "3"});
                } catch (Exception e) {
                    res = -1;
                }
                break;
            case 4:
                try {
                    int isenablesmcmanagerflag;
                    if (setting.isenablesmcmanager) {
                        isenablesmcmanagerflag = 1;
                    } else {
                        isenablesmcmanagerflag = 0;
                    }
                    // Row 4 stores the flag in data1 and the SMS and MMS counts in data2 and
                    // data3.
                    _SQLitebase.execSQL(UPDATE_NOTIFY_SETTING, new String[]{String.valueOf(isenablesmcmanagerflag),
                        String.valueOf(setting.smsmaxcount), String.valueOf(setting.mmsmaxcount), "0", "0", "0", "0", "0", "4"});
                } catch (Exception e) {
                    res = -1;
                }
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Reads the settings rows into one MySettings object. On an empty table it first seeds rows 2,
     * 3 and 4 and returns the same defaults it stored. Rows other than 2 to 4 are ignored, and a
     * missing row leaves MySettings' own defaults.
     */
    public MySettings queryNotifySetting() {

        MySettings mysetting = new MySettings();
        Cursor cursor = _SQLitebase.rawQuery(QUERY_NOTIFY_SETTING, null);
        // getCount does not move the cursor, so the moveToNext loop below still starts at the
        // first row.
        if (cursor.getCount() > 0) {
            // Any non-zero value reads as true.
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndex(KEY_ID)) == 2) {
                    mysetting.notification = cursor.getInt(cursor.getColumnIndex(DATA1)) == 0 ? false : true;
                    mysetting.newArrival = cursor.getInt(cursor.getColumnIndex(DATA2)) == 0 ? false : true;
                    mysetting.openLock = cursor.getInt(cursor.getColumnIndex("data3")) == 0 ? false : true;
                    mysetting.openVoice = cursor.getInt(cursor.getColumnIndex("data4")) == 0 ? false : true;
                    mysetting.openVibration = cursor.getInt(cursor.getColumnIndex("data5")) == 0 ? false : true;
                } else if (cursor.getInt(cursor.getColumnIndex(KEY_ID)) == 3) {
                    mysetting.orientationLock = cursor.getInt(cursor.getColumnIndex(DATA1)) == 0 ? false : true;
                } else if (cursor.getInt(cursor.getColumnIndex(KEY_ID)) == 4) {
                    mysetting.isenablesmcmanager = cursor.getInt(cursor.getColumnIndex(DATA1)) == 0 ? false : true;
                    mysetting.smsmaxcount = cursor.getInt(cursor.getColumnIndex(DATA2));
                    mysetting.mmsmaxcount = cursor.getInt(cursor.getColumnIndex("data3"));
                }
            }
        } else {
            // Seed order is _id then data1 to data8; row 2 gets 1,1,0,1,1, which matches the
            // booleans set below.
            _SQLitebase.execSQL(INSERT_NOTIFY_SETTING, new String[]{"2", "1", "1", "0", "1", "1", "0", "0", "0"});
            _SQLitebase.execSQL(INSERT_NOTIFY_SETTING, new String[]{"3", "0", "0", "0", "0", "0", "0", "0", "0"});
            _SQLitebase.execSQL(INSERT_NOTIFY_SETTING, new String[]{"4", "0", "0", "0", "0", "0", "0", "0", "0"});
            mysetting.notification = true;
            mysetting.newArrival = true;
            mysetting.openLock = false;
            mysetting.openVoice = true;
            mysetting.openVibration = true;
            mysetting.orientationLock = false;
            mysetting.isenablesmcmanager = false;
            mysetting.smsmaxcount = 0;
            mysetting.mmsmaxcount = 0;
        }
        cursor.close();
        return mysetting;
    }
    
    /**
     * Adds one traffic record; date takes the column default, the current time in milliseconds.
     * Returns 0, or -1 on an exception; a failed insert that only returns -1 still gives 0.
     */
    public int insertMessageRecords(Integer messageId,String phoneNumber,String protocol,Integer direction,Integer data1)
    {
        int res=0;
        try
        {
            ContentValues cv=new ContentValues();
            cv.put(MESSAGEID, messageId);
            cv.put(PHONENUMBER, phoneNumber);
            cv.put(PROTOCOL, protocol);
            cv.put(DIRECTION, direction);
            cv.put(DATA1, data1);
            // data1 holds the byte count that queryFlows sums.
            _SQLitebase.insert(MESSAGERECORDS, null, cv);
        }
        catch(Exception e)
        {
            res=-1;
        }
        return res;
    }
    
    /**
     * Returns the rowid of this connection's latest insert, or 0 if no row is read; callers read
     * it right after their insert so that no other insert intervenes.
     */
    public int queryLastInsertID()
    {
        Cursor cursor = _SQLitebase.rawQuery(QUERY_LAST_INSERT, null);
        int id = 0;
        if (cursor.moveToFirst()) 
        {
            // Reads the value by the alias given in QUERY_LAST_INSERT.
            id = cursor.getInt(cursor.getColumnIndex(MESSAGEID));
        }
        return id;
    }
    
    /**
     * Sums MessageRecords byte counts and returns kilobytes (bytes divided by 1024). When isTotal
     * is false it scans every record of the chosen direction in Java and keeps those in the target
     * month, or the target day when currentDayFlag is set. When isTotal is true only two exact
     * flag combinations run a SUM query; any other returns 0.
     */
    public double queryFlows(boolean sendFlag, boolean receiveFlag, boolean currentDayFlag, boolean currentMonthFlag, boolean isTotal,String year,String month)
    {
        String queryIMSmsFlows="select sum(data1) as sum from MessageRecords where direction=?";
        String queryFlows = "select date,data1 from MessageRecords where direction=?";
        double flows=0;
        // In this branch sendFlag picks direction 2, otherwise direction 1, and receiveFlag and
        // currentMonthFlag are not consulted.
        if(!isTotal)
        {
            Time time = new Time();
            time.setToNow();
            int currentYear;
            int currentMonth;
            int currentDay = time.monthDay;
            // The target month is the current one unless both year and month are non-empty, in
            // which case they are parsed and a bad number throws. The day is always today's.
            if (year==null||year.length()==0||month==null||month.length()==0) {
                currentYear= time.year;
                currentMonth = time.month + 1;
            } else {
                currentYear = Integer.parseInt(year);
                currentMonth = Integer.parseInt(month);
            }
            
            String strCurrentMonth = String.valueOf(currentMonth);
            // Pads the month to two digits to match the formatted date, so 3 becomes "03".
            if (strCurrentMonth.length() == 1) {
                strCurrentMonth = "0" + strCurrentMonth;
            }
            
            Cursor cur;
            // Each record's date is formatted as yyyy-MM-dd in the default time zone and split
            // into year, month and day strings.
            if(sendFlag)
            {
                cur = _SQLitebase.rawQuery(queryFlows, new String[]{""+2});
            }
            else
            {
                cur = _SQLitebase.rawQuery(queryFlows, new String[]{""+1});
            }
            
            ArrayList<HashMap<String, String>> mydataList=new ArrayList<HashMap<String, String>>();
            // SimpleDateFormat zero-pads month and day, which the string comparisons below rely
            // on.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            while(cur.moveToNext())
            {
                // Dates are in milliseconds, as written by the MessageRecords column default.
                Date date = new Date(cur.getLong(cur.getColumnIndex(DATE)));
                String strDate = dateFormat.format(date);
                String strYear = strDate.substring(0, strDate.indexOf("-"));
                String strMonth = strDate.substring(strDate.indexOf("-") + 1, strDate.lastIndexOf("-"));
                String strDay = strDate.substring(strDate.lastIndexOf("-") + 1, strDate.length());
                HashMap<String, String> dateMap = new HashMap<String, String>();
                dateMap.put(DATA1, cur.getString(cur.getColumnIndex(DATA1)));
                dateMap.put("year", strYear);
                dateMap.put("month", strMonth);
                dateMap.put("day", strDay);
                mydataList.add(dateMap);
            }
            if(mydataList.size()>0)
            {
                for(int i = 0; i < mydataList.size(); i++)
                {
                    HashMap<String, String> map = mydataList.get(i); 
                    // Day mode also compares the day, padded with %02d; for example, day 7 matches
                    // "07".
                    if(currentDayFlag)
                    {
                        if(map.get("year").equals(String.valueOf(currentYear)) && map.get("month").equals(strCurrentMonth) && map.get("day").equals(String.format("%02d", currentDay)))
                        {
                            // For example, records of 2112 and 960 bytes in the target day give
                            // 2.0625 + 0.9375 = 3.0.
                            flows+=Long.parseLong(map.get(DATA1).toString())/1024.0;
                        }
                    }
                    else
                    {
                        if(map.get("year").equals(String.valueOf(currentYear)) && map.get("month").equals(strCurrentMonth))
                        {
                            flows+=Long.parseLong(map.get(DATA1).toString())/1024.0;
                        }
                    }
                }
            }
        }
        // Total sent traffic runs only when sendFlag alone is set together with isTotal; a NULL
        // sum (no records) leaves 0.
        if(!currentDayFlag && !currentMonthFlag && sendFlag && !receiveFlag && isTotal)
        {
            Cursor cur = _SQLitebase.rawQuery(queryIMSmsFlows, new String[]{""+2});
            if(cur.moveToFirst())
            {
                String strFlows = cur.getString(cur.getColumnIndex("sum"));
                if(strFlows != null)
                {
                    flows = Long.parseLong(strFlows)/1024.0;
                }
            }
        }
        // Total received traffic is the mirror case with only receiveFlag set.
        if(!currentDayFlag && !currentMonthFlag && !sendFlag && receiveFlag && isTotal)
        {
            Cursor cur = _SQLitebase.rawQuery(queryIMSmsFlows, new String[]{""+1});
            if(cur.moveToFirst())
            {
                String strFlows = cur.getString(cur.getColumnIndex("sum"));
                if(strFlows != null)
                {
                    flows = Long.parseLong(strFlows)/1024.0;
                }
            }
        }
        return flows;
    }
    
    /**
     * Only the name is stored; returns the new id or -1.
     */
    public int insertIntoStation(String name,String description)
    {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        long id = _SQLitebase.insert("Station",null, cv);
        return (int) id;
    }
    
    /**
     * Returns the _id of the first station with that exact name, or -1 when none matches.
     */
    public int SelectStationIdByName(String name)
    {
        int ret = -1;
        Cursor cursor = _SQLitebase.rawQuery("select * from Station where name=?", new String[]{name});
        if (cursor.moveToFirst()) 
        {
            int idCol = cursor.getColumnIndex(KEY_ID);
            ret = cursor.getInt(idCol);
        }
        return ret;
    }
    
    /**
     * Returns the number of rows deleted, 0 or 1.
     */
    public int deleteStation(int _id)
    {
        String[] whereArgs = {String.valueOf(_id)};
        return _SQLitebase.delete("Station", "_id = ?", whereArgs);
    }
    
    public Cursor selectAllStation()
    {
        return _SQLitebase.rawQuery("select * from "+"Station", null);
    }
    
    /**
     * Only the name is updated; returns the number of rows changed.
     */
    public int updateStation(int _id, String name, String description)
    {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        String[] whereArgs = {String.valueOf(_id)};
        return _SQLitebase.update("Station", cv, "_id = ?", whereArgs);
    }
    
    /**
     * Unread here means read = 0, which the insert path sets only for status 0; the caller has to
     * close the cursor.
     */
    public Cursor selectUnreadMessage()
    {
        return _SQLitebase.rawQuery("select * from "+TABLEMESSAGES+" where "+MESSAGEREAD+" = 0", null);
    }
    
    /**
     * Counts local messages with read 0; private messages are counted separately by
     * getUnReadPrivateMessages.
     */
    public int getUnreadMessageCount() {
        int res = 0;
        Cursor Unreadcursor = _SQLitebase.rawQuery("select count(" + KEY_ID + ") from " + TABLEMESSAGES + " where " + MESSAGEREAD + " = 0", null);
        if (Unreadcursor.moveToFirst()) {
            res = Unreadcursor.getInt(0);
        }
        Unreadcursor.close();
        return res;
    }
    
    /**
     * Returns the new Collection id, or -1 if the insert fails.
     */
    public int insertIntoCollection(String message, int hasAttachment, int attachType,
            int stationId, String Phone, String ConentName) 
    {
        ContentValues cv = new ContentValues();
        cv.put(MESSAGECONTENT, message);
        cv.put(HASATTACHMENT, hasAttachment);
        cv.put(AttachType, attachType);
        cv.put("stationId", stationId);
        // The phone goes into data1 and the contact name into data2, matching the Collection
        // layout.
        cv.put(DATA1, Phone);
        cv.put(DATA2, ConentName);
        long id = _SQLitebase.insert("Collection",null, cv);
        return (int) id;
    }
    
    /**
     * With OrderBy the rows come newest first by date; otherwise in SQLite's default order.
     */
    public Cursor selectCollectionByStationId(int Id, boolean OrderBy)
    {
        if(OrderBy)
        {
            return _SQLitebase.rawQuery("select * from "+"Collection where stationId=? order by "+THREADSDATE+" desc", new String[]{String.valueOf(Id)});
        }
        else
        {
            return _SQLitebase.rawQuery("select * from "+"Collection where stationId=?", new String[]{String.valueOf(Id)});
        }
    }
    
    public int updateCollection(int _id, String message, int hasAttachment, 
            int attachType, int stationId, String Phone)
    {
        ContentValues cv = new ContentValues();
        cv.put(MESSAGECONTENT, message);
        cv.put(HASATTACHMENT, hasAttachment);
        cv.put(AttachType, attachType);
        cv.put("stationId", stationId);
        cv.put(DATA1, Phone);
        String[] whereArgs = {String.valueOf(_id)};
        return _SQLitebase.update("Collection", cv, "_id = ?", whereArgs);
    }
    
    public int deleteCollection(int _id)
    {
        String[] whereArgs = {String.valueOf(_id)};
        return _SQLitebase.delete("Collection", "_id = ?", whereArgs);
    }
    
    public Cursor selectAllCollection(boolean OrderBy)
    {
        if(OrderBy)
        {
            return _SQLitebase.rawQuery("select * from "+"Collection order by "+THREADSDATE+" desc", null);
        }
        else
        {
            return _SQLitebase.rawQuery("select * from "+"Collection", null);
        }
    }
    
    public int selectAllCollectionCount()
    {
        int res=0;
        Cursor cursor = _SQLitebase.rawQuery("select count("+KEY_ID+") from "+"Collection ", null);
        if (cursor.moveToFirst()) 
        {
            res = cursor.getInt(0);
        }
        cursor.close();
        return res;
    }
    
    /**
     * No WHERE clause, so every MyCard row takes the photo id; returns the number of rows changed.
     */
    public int UpdateMyCardPhoto(int _id)
    {
        ContentValues cv = new ContentValues();
        cv.put(PHOTOID, _id);
        // The value stored is a Photos row id, as returned by InsertIntoMyPhotos.
        return _SQLitebase.update("MyCard", cv, null, null);
    }
    
    public int InsertIntoPhotos(String photoSrc)
    {
        ContentValues cv = new ContentValues();
        cv.put("photoSrc", photoSrc);
        long id = _SQLitebase.insert("Photos",null, cv);
        return (int)id;
    }
    
    /**
     * Find-or-create for the myhead.jpg row; returns its id, or -1 if a needed insert fails.
     */
    public int InsertIntoMyPhotos()
    {
        int ret=SelectPhotosMyHeaderId();
        // 0 means not found, which is safe because AUTOINCREMENT ids start at 1.
        if(ret==0)
        {
            ret=InsertIntoPhotos("myhead.jpg");
        }
        return ret;
    }
    
    /**
     * Returns the _id of the first myhead.jpg row, or 0 when none exists.
     */
    public int SelectPhotosMyHeaderId()
    {
        int ret = 0;
        Cursor cursor = _SQLitebase.rawQuery("select * from Photos where photoSrc=?", new String[]{"myhead.jpg"});
        if (cursor.moveToFirst()) 
        {
            int idCol = cursor.getColumnIndex(KEY_ID);
            ret = cursor.getInt(idCol);
        }
        return ret;
    }
    
    /**
     * The flag goes into MyCard.data2 for every row; returns the number of rows changed.
     */
    public int UpdateMyCardPhotoFlag(int Flag) {
		 ContentValues cv = new ContentValues();
		 cv.put(DATA2, Flag);
		 return _SQLitebase.update("MyCard", cv, null, null);
	}
	 
    /**
     * Returns -1 when there is no card, 0 for the column's empty-string default, and otherwise the
     * parsed number, which throws if the text is not numeric.
     */
    public int getMyCardPhotoFlag()
    {
    	int res = -1;
    	Cursor cursor = _SQLitebase.rawQuery("select data2 from MyCard ", null);
        if (cursor.moveToFirst())
        {
            int PhoneCol = cursor.getColumnIndex(DATA2);
            String value = cursor.getString(PhoneCol);
            // The empty string is the column default from CREATE_MYCARD, so a card whose flag was
            // never set reads as 0.
            if("".equals(value))
            {
            	res = 0;
            }
            else
            {
            	res = Integer.parseInt(value);
            }
        }
        cursor.close();
        return res;
    }
	
	/**
	 * Creates a system contact through the older Contacts.People API, adds one phone number to it
	 * and returns the new contact id parsed from the returned URI.
	 */
	public long CreateSysContact(String TagetPhone, String TagetName, Context context) {

		// 创建一个空的ContentValues
		ContentValues values = new ContentValues();
		
		values.put("name", TagetName);
		
		// The returned URI names the new person; the phone row is inserted under its phones
		// directory.
		Uri uri = context.getContentResolver().insert(Contacts.People.CONTENT_URI, values);
		
		Uri numberUri = Uri.withAppendedPath(uri, Contacts.People.Phones.CONTENT_DIRECTORY);
		values.clear();
		// The phone row is stored with type code 2.
		values.put(Contacts.People.Phones.TYPE, 2);
		values.put(Contacts.People.Phones.NUMBER, TagetPhone);
		context.getContentResolver().insert(numberUri, values);
		// ContentUris.parseId reads the trailing number of the person URI.
		long rawContactId = ContentUris.parseId(uri);
		return rawContactId;
	}
    
	/**
	 * data1 is the channel written by getMyCard; the caller has to close the cursor.
	 */
	public Cursor getMyCardBaseInformation() {
		return _SQLitebase.rawQuery("select name,sex,data1 from MyCard ", null);
	}
	
	/**
	 * Returns the first card's number, or "" when there is no card; a NULL column gives null.
	 */
	public String GetMyCardPhoneNum()
	{
		String PhoneNum="";
		Cursor cursor = _SQLitebase.rawQuery("select phoneNumber from MyCard ", null);
        if (cursor.moveToFirst())
        {
           int PhoneCol = cursor.getColumnIndex(PHONENUMBER);
           PhoneNum = cursor.getString(PhoneCol);
        }
        cursor.close();
        return PhoneNum;
	}

    /**
     * Deletes local messages whose body starts with the given text and later contains Friend:0 or
     * Friend:1. Any % or _ in the text also acts as a LIKE wildcard.
     */
    public void deleteMessageLike(String Imei){
        String str="delete from Messages where body like ? or body like ?";
         _SQLitebase.execSQL(str, new String[]{Imei + "%Friend:0%", Imei + "%Friend:1%"});
    }

	/**
	 * Builds the private conversation list grouped by person. Rows are scanned newest first:
	 * messages whose address belongs to a contact are merged under that contact, even across
	 * several private threads, and the rest are grouped by thread id. The first, newest row of
	 * each group sets its date, direction and summary fields, and later rows only add to the
	 * counts.
	 */
	public List<ThreadClass> selectS_Messages() {
		List<ContactClass> contacts = MessageUtility.getContactsList(context).list;
		HashMap<Integer, HashMap<String, Object>> threadMap=new HashMap<Integer, HashMap<String,Object>>();
		// Maps each private thread id to its summary fields, used when a group is first created.
		Cursor threadCursor= _SQLitebase.query("S_Threads", new String[]{"_id", "s_hasAttachment", "s_messageCount", "s_unreadCount", "s_messageType", "s_messageStatus", "s_message"}, null, null, null, null, null);
		if (threadCursor.moveToFirst()) {
			int s_hasAttachment=threadCursor.getColumnIndex("s_hasAttachment");
			int _id = threadCursor.getColumnIndex("_id");
			int s_messageCount=threadCursor.getColumnIndex("s_messageCount");
			int s_unreadCount=threadCursor.getColumnIndex("s_unreadCount");
			int s_messageType=threadCursor.getColumnIndex("s_messageType");
			int s_messageStatus=threadCursor.getColumnIndex("s_messageStatus");
			int s_message=threadCursor.getColumnIndex("s_message");
			do {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("s_hasAttachment", threadCursor.getInt(s_hasAttachment));
				map.put("s_messageCount", threadCursor.getInt(s_messageCount));
				map.put("s_unreadCount", threadCursor.getInt(s_unreadCount));
				map.put("s_messageType", threadCursor.getInt(s_messageType));
				map.put("s_messageStatus", threadCursor.getInt(s_messageStatus));
				map.put("s_message", threadCursor.getString(s_message));
				Integer threadId = threadCursor.getInt(_id);
				threadMap.put(threadId, map);
			} while (threadCursor.moveToNext());
		}
		threadCursor.close();
		
		// Maps numbers, with any leading +86 removed, to installFlag; when two rows give the same
		// number, the later row wins.
		HashMap<String, Integer> phoneMap=new HashMap<String, Integer>();
		Cursor phoneCursor= _SQLitebase.rawQuery("select * from Phones", null);
		if (phoneCursor.moveToFirst()) {
			int s_phoneNumber=phoneCursor.getColumnIndex("phoneNumber");
			int s_installFlag=phoneCursor.getColumnIndex("installFlag");
			do {
				String phone=phoneCursor.getString(s_phoneNumber);
				// Stripping +86 here and on the addresses below lets "+86123" and "123" match.
				if (phone.startsWith("+86")) {
					phone=phone.substring(3);
				}
				int installFlag=phoneCursor.getInt(s_installFlag);
				phoneMap.put(phone, installFlag);
			} while (phoneCursor.moveToNext());
		}
		phoneCursor.close();
		
		List<ThreadClass> list=new ArrayList<ThreadClass>();
		// Newest first, so the first row seen for a group carries its latest date and direction.
		Cursor cursor = _SQLitebase.query("S_Messages", null, null, null, null, null, "s_date desc");
		if (cursor.moveToFirst()) {
			int s_threadId=cursor.getColumnIndex("s_threadId");
			int s_address=cursor.getColumnIndex("s_address");
			int s_contactId=cursor.getColumnIndex("s_contactId");
			int s_date=cursor.getColumnIndex("s_date");
			int s_direction=cursor.getColumnIndex("s_direction");
			int s_read=cursor.getColumnIndex("s_read");
			
			
			do {
				boolean listhave=false;
				ContactClass contact=null;
				String address=cursor.getString(s_address);
				int threadId=cursor.getInt(s_threadId);
				// Addresses are compared without the +86 prefix, but the unstripped address is
				// used for display below.
				if (address.startsWith("+86")) {
					address=address.substring(3);
				}
				// Linear search over every contact and each of its numbers; the first contact with
				// a matching number wins.
				for (int i = 0; i < contacts.size(); i++) {
					for (String phone:contacts.get(i).phoneNumbers) {
						if (phone.startsWith("+86")) {
							phone=phone.substring(3);
						}
						if (phone.equals(address)) {
							contact=contacts.get(i);
							// Setting i to the list size and breaking out of the inner loop also
							// ends the outer loop once a match is found.
							i=contacts.size();
							break;
						}
					}
				}
				
				// A contact's group is found by its id stored in contactIds, and the message's
				// thread id is added if that group does not list it yet.
				if (contact != null) {
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).contactIds.length() > 0 && list.get(i).contactIds.equals("" + contact.contactId)) {
							boolean havethreadid=false;
							for (int j = 0; j < list.get(i).threadId.size(); j++) {
									if (list.get(i).threadId.get(j) == threadId) {
										havethreadid=true;
										break;
									}
							}
							if (!havethreadid) {
									list.get(i).threadId.add(threadId);
							}
							
							// In this method direction 0 counts as received and 1 as sent; other
							// values only add to the overall count.
							list.get(i).overallCount++;
							switch (cursor.getInt(s_direction)) {
							case 0:
								list.get(i).freeRecvCount++;
								break;
							case 1:
								list.get(i).freeSendCount++;
								break;
							}
							// Only s_read 0 counts as unread here; s_messageStatus is not
							// consulted.
							switch (cursor.getInt(s_read)) {
							case 0:
								list.get(i).unreadCount++;
								break;
							}
							listhave=true;
							break;
						}
					}
				}else {
					// Without a contact, rows join the group whose first thread id equals theirs.
					for (int i=0;i<list.size();i++) {
						// Comparing two Integer objects from the list with an int unboxes the list
						// value, so the values are compared, not the references.
						if (list.get(i).threadId.get(0)==cursor.getInt(s_threadId)) {
							list.get(i).overallCount++;
							switch (cursor.getInt(s_direction)) {
							case 0:
								list.get(i).freeRecvCount++;
								break;
							case 1:
								list.get(i).freeSendCount++;
								break;
							}
							switch (cursor.getInt(s_read)) {
							case 0:
								list.get(i).unreadCount++;
								break;
							}
							listhave=true;
							break;
						}
					}
				}
				
				// No matching group was found, so this newest row starts a new one.
				if (!listhave) {
					ThreadClass threadclass=new ThreadClass();
					ArrayList<Integer> lis=new ArrayList<Integer>();
					lis.add(cursor.getInt(s_threadId));
					threadclass.threadId=lis;
					
					if (contact!=null) {
						threadclass.contactIds=""+contact.contactId;
					}else {
						threadclass.contactIds="";
					}
					
					
					// s_date is read as text and parsed; a non-numeric value throws out of the
					// method.
					threadclass.datestr = cursor.getString(s_date);
					// The timestamp keeps the raw milliseconds for sorting, while datestr is
					// replaced by the formatted form.
					threadclass.timestamp = Long.parseLong(threadclass.datestr);
					threadclass.datestr = TimeChange.toDateString(threadclass.timestamp);
					threadclass.deleteFlag = false;
					threadclass.direction = cursor.getInt(s_direction);
					
					threadclass.overallCount++;
					switch (threadclass.direction) {
					case 0:
						threadclass.freeRecvCount++;
						break;
					case 1:
						threadclass.freeSendCount++;
						break;
					}
					switch (cursor.getInt(s_read)) {
					case 0:
						threadclass.unreadCount++;
						break;
					}
					
					// Summary fields come from the S_Threads row of this message's thread.
					HashMap<String, Object> threadMessage=threadMap.get(cursor.getInt(s_threadId));
					threadclass.hasAttachment = (Integer)threadMessage.get("s_hasAttachment");
					threadclass.messageType = (Integer)threadMessage.get("s_messageType");
					threadclass.messageStatus = (Integer)threadMessage.get("s_messageStatus");
					threadclass.content = (String)threadMessage.get("s_message");
					
					String phone=cursor.getString(s_address);
					if (phone.startsWith("+86")) {
						phone=phone.substring(3);
					}
					// installedFlag is set only when the number is in Phones; otherwise
					// ThreadClass's default remains.
					if (phoneMap.containsKey(phone)) {
						threadclass.installedFlag = phoneMap.get(phone);
					}
					
					// A contact supplies name, pinyin, search text and photo; otherwise the raw
					// address is used as both name and pinyin.
					if (contact!=null) {
						threadclass.pingyin = contact.pinyinOrder;
						threadclass.searchString = contact.searchString;
						threadclass.photoId = contact.photoId;
						threadclass.contactName = contact.contactName;
					}else {
						threadclass.contactName = ""+cursor.getString(s_address);
						threadclass.pingyin = ""+cursor.getString(s_address);
						threadclass.pingyin = ""+cursor.getString(s_address);
					}
					
					
					list.add(threadclass);
				}
			} while (cursor.moveToNext());
		}
		// The maps are local, so clearing them only releases their entries before returning.
		threadMap.clear();
		phoneMap.clear();
		cursor.close();
		return list;
	}

	/**
	 * Exact match on S_Phones, so "+86123" and "123" are different numbers here.
	 */
	public boolean checkInPrivate(String phone) {
		boolean found=false;
		Cursor cursor= _SQLitebase.rawQuery("select * from S_Phones where s_phoneNumber = ?", new String[]{phone});
		if(cursor.moveToFirst()){
			found=true;
			cursor.close();
		}
		else{
			cursor.close();
		}
		return found;
	}

	/**
	 * Marks every message of a private thread as read and zeroes the thread's unread count.
	 */
	public void updateS_Threads(int s_threadId) {
		ContentValues MessageValues = new ContentValues();
		MessageValues.put("s_read", 1);
		// Only s_read changes; s_messageStatus stays as it was, so update_s_messages_of_status
		// does not fire.
		_SQLitebase.update("S_Messages", MessageValues, "s_threadId = " + s_threadId, null);
		
		ContentValues values = new ContentValues();
		values.put("s_unreadCount", 0);
		// Because no trigger fired, the unread count is set to 0 directly.
		_SQLitebase.update("S_Threads", values, "_id = ?", new String[]{"" + s_threadId});
		
	}

	/**
	 * Counts by s_read = 0, not by s_messageStatus.
	 */
	public int getUnReadPrivateMessages() {
		int re=0;
		Cursor cursor = _SQLitebase.rawQuery("select count(*) from S_Messages where s_read = 0", null);
		if(cursor.moveToFirst()){
			re=cursor.getInt(0);
		}
        cursor.close();
		return re;
	}

	/**
	 * Returns the private message's type, or 0 when no row has that id.
	 */
	public int getS_MessageTypebyS_MessageId(int messageid) {
		int re=0;
		Cursor cursor = _SQLitebase.rawQuery("select s_messageType from S_Messages where _id = " + messageid, null);
		if (cursor.moveToFirst()) {
			re=cursor.getInt(0);
		}
		cursor.close();
		return re;
	}

	/**
	 * Returns the id of the first private thread whose address contains the number, or 0 when none
	 * does.
	 */
	public int getS_ThreadId_BYPhoneNumber(String phoneNumber) {
		int threadid=0;
		// A substring match: "123" also matches a thread for "51234" or a group address "123 456".
		Cursor cursor = _SQLitebase.rawQuery("select _id from s_threads where s_address like ?", new String[]{"%"+phoneNumber+"%"});
		if(cursor.moveToFirst()){
			threadid=cursor.getInt(0);
		    cursor.close();
		}
	    else{
	         cursor.close();
	    }
	   return threadid;
	}


	/**
	 * Stores one message in S_Messages under a thread id the caller supplies. type picks protocol
	 * and message type; time 0 keeps the column default, the current time. Returns the new id, -1
	 * on failure, or -1 unchanged when threadId is not positive.
	 */
	public int InsertTextMessage2Sm(int threadId,Context c, String phone, String message, int messageStatus, int otherMessageId, int type, long time) {
		// The stored address has +86 removed, which matches the stripping done by
		// selectS_Messages.
		if (phone.startsWith("+86")) {
			phone = phone.substring(3);
		}
		int ret = -1;
		Cursor cur = null;
		String[] bodys = new String[1];
		bodys[0] = "";
		long[] dates = new long[1];
		dates[0] = 0;
		int[] mix = new int[3];
		for (int i = 0; i < 3; i++) {
			mix[i] = 0;
		}
		
		// The caller has to supply a positive id, typically from checkSThread.
		if (threadId > 0) {
			try {

				int read = 1;
				int direction = 2;

				// Same status mapping as InsertTextMessage: 0 gives read 0 and direction 1, 1
				// gives read 1 and direction 1, and others give read 1 and direction 2.
				if (messageStatus == 0) {
					read = 0;
					direction = 1;
				} else if (messageStatus == 1) {
					direction = 1;
				}

				ContentValues cv = new ContentValues();
				cv.put("s_threadId", threadId);
				// A non-zero time keeps the original timestamp, for example of a message moved
				// into the private store.
				if (time != 0) {
					cv.put("s_date", time);
				}
				cv.put("s_address", phone);
				cv.put("s_read", read);
				cv.put("s_body", message);
				// type 0 is sys-text/0, 1 is sys-mms/1, 2 is im-text/2, and 3 is im-mms/2 with
				// attachType 105. Any other value leaves protocol unset and messageType at its
				// default of 2.
				if (type == 0) {
					cv.put("s_protocol", "sys-text");
					cv.put("s_messageType", 0);
				}else if (type == 1) {
					cv.put("s_protocol", "sys-mms");
					cv.put("s_messageType", 1);
				}else if (type == 2) {
					cv.put("s_protocol", "im-text");
					cv.put("s_messageType", 2);
				}else if (type == 3) {
					cv.put("s_protocol", "im-mms");
					cv.put("s_messageType", 2);
					cv.put("s_attachType",105);
				}
				cv.put("s_direction", direction);
				cv.put("s_messageStatus", messageStatus);
				cv.put("s_otherMessageId", otherMessageId);
				// Byte length of the body in the platform default charset, stored as text.
				cv.put("data1", String.valueOf(message.getBytes().length));
				
					// The private insert trigger updates the S_Threads summary for this thread.
					ret = (int) _SQLitebase.insert("S_Messages", null, cv);
				
			} catch (Exception e) {
				ret = -1;
			} finally {
				if (cur != null) {
					try {
						cur.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Sets Phones.data1 to "1" (isSm 1) or "" (isSm 0 or any other value) for every listed number,
	 * after making sure the first number has a Phones row. Returns the number of rows changed. The
	 * Phones update fires the trigger that copies data1 into Contacts.
	 */
	public long UpdatePhoneSm(String[] phone, Context c, int isSm) {
		String DataSelect = "";
		// The value is kept as text, so IsSmPhone and hasPrivateContact compare against the string
		// '1'.
		if (isSm == 0) {
			DataSelect = "";
		}
		else if(isSm == 1) {
			DataSelect = "1";
		}
		
		// Only phone[0] is created if missing; an empty array throws here.
		Cursor cur = _SQLitebase.rawQuery(QUERY_PHONE_ID, new String[]{phone[0]});
		if (!cur.moveToFirst()) {
			ContentValues cv = new ContentValues();
			cv.put("phoneNumber", phone[0]);
			// syncFlag 0 keeps the new number out of QUERY_CONTACTS_LIST.
			cv.put("syncFlag", 0);
			
			_SQLitebase.insert("Phones", null, cv);
		}
		cur.close();
		
		
		String[] PhoneValue = new String[phone.length];
		ContentValues cv = new ContentValues();
		cv.put("data1", DataSelect);
		String WhereStr = "";
		// Builds one placeholder per number joined with or; {"a","b"} gives "phoneNumber = ? or
		// phoneNumber = ?".
		for (int i = 0; i < phone.length; i++) {
			if (i == phone.length - 1) {
				WhereStr = WhereStr + "phoneNumber = ?";
			}else {
				WhereStr = WhereStr + "phoneNumber = ? or ";
			}
			PhoneValue[i] = phone[i];
		}
		
		// Numbers without a Phones row, other than the first, are not added and simply match
		// nothing.
		return _SQLitebase.update("Phones", cv, WhereStr, PhoneValue);
	}

	/**
	 * Returns the _id of the first Phones row among the given numbers whose data1 is '1', or -1
	 * when none is.
	 */
	public int IsSmPhone(String[] phone, Context c) {
		int isSmPhone = -1;
		
		String WhereStr = "";
		String[] PhoneValue = new String[phone.length];
		for (int i = 0; i < phone.length; i++) {
			if (i == phone.length - 1) {
				WhereStr = WhereStr + "phoneNumber = ?";
			}else {
				WhereStr = WhereStr + "phoneNumber = ? or ";
			}
			PhoneValue[i] = phone[i];
		}
		
		// The parentheses keep the OR chain together before the AND; without them only the last
		// number would be tested against data1.
		Cursor cur = _SQLitebase.rawQuery("select * from Phones where ("+WhereStr+") and data1='1'", PhoneValue);
		if (cur.moveToFirst()) {
			int PhoneIdcol = cur.getColumnIndex("_id");
			isSmPhone = cur.getInt(PhoneIdcol);
		}
		cur.close();
		
		return isSmPhone;
	}

	/**
	 * True when at least one contact link points at a phone marked '1'.
	 */
	public boolean hasPrivateContact() {
		boolean found=false;
		// Checks Phones.data1 directly instead of the copy that the trigger keeps in
		// Contacts.data1.
		Cursor cur = _SQLitebase.rawQuery("select Contacts._id from Contacts where exists(select Phones._id from Phones where Phones.data1='1' and Phones._id = Contacts.phoneId )", null);
		if (cur.moveToFirst()) {
			found=true;
			cur.close();
		}else {
			cur.close();
		}
		return found;
	}

	/**
	 * Find-or-create on S_Threads by exact address, mirroring checkThread; a new row gets date 0
	 * and an id above 200000000. Returns -1 on an exception.
	 */
	public int checkSThread(String phone, Context c) {
		int ret = 0;
		Cursor cur = null;
		try {
			// Exact match here, unlike the substring LIKE used by getS_ThreadId_BYPhoneNumber.
			cur = _SQLitebase.rawQuery("select * from s_threads where s_address=?", new String[]{phone});
			
			if (cur.moveToFirst()) {
				ret = cur.getInt(cur.getColumnIndex(KEY_ID));
			} else {
				
				try {
					cur.close();
					cur = null;
				} catch (Exception e) {
					cur = null;
				}
				ContentValues cv = new ContentValues();
				cv.put("s_" + CONTACTADDRESS, phone);
				cv.put("s_" + THREADSDATE, 0);
				// The s_ prefixed column names are formed by prepending "s_" to the shared
				// constants.
				long id = _SQLitebase.insert(S_TABLETHREADS, null, cv);
				ret = (int) id;
			}
		} catch (Exception e) {
			ret = -1;
		} finally {
			if (cur != null) {
				try {
					cur.close();
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}

	// 移出私密：这些号码的私密短信移回系统短信，移走的从私密库删除
	public void MoveSmMessage(String[] phones) {
		// Each number finds its private thread by substring match, so one number can pick up a
		// group thread that contains it.
		for (String phone : phones) {
			// Only the first matching thread is moved; 0 means nothing to move.
			int threadId = getS_ThreadId_BYPhoneNumber(phone);
			if (threadId > 0) {
				MoveSmMessage(threadId);
				// Only sys-text rows are deleted, matching the rows MoveSmMessage(long) copied;
				// rows of other protocols stay in the private store.
				_SQLitebase.delete("S_Messages", "s_threadId=? and s_protocol='sys-text'", new String[]{String.valueOf(threadId)});
			}
		}
	}

	/**
	 * Copies each sys-text message of a private thread into the system SMS provider with its
	 * original date, read flag and body. Other protocols are read but not copied, and the private
	 * rows are not deleted here.
	 */
	public void MoveSmMessage(long threadid) {
		Cursor cur = _SQLitebase.rawQuery("select * from S_Messages where s_threadId=?", new String[]{String.valueOf(threadid)});
		// Column indexes are resolved once before the loop.
		if (cur.moveToFirst()) {
			int col_s_address = cur.getColumnIndex("s_address");
			int col_s_date = cur.getColumnIndex("s_date");
			int col_s_read = cur.getColumnIndex("s_read");
			int col_s_body = cur.getColumnIndex("s_body");
			int col_s_protocol = cur.getColumnIndex("s_protocol");
			int col_s_direction = cur.getColumnIndex("s_direction");
			int col_s_attachType = cur.getColumnIndex("s_attachType");
			int col_s_messageType = cur.getColumnIndex("s_messageType");
			int col_s_messageStatus = cur.getColumnIndex("s_messageStatus");
			int col_s_otherMessageId = cur.getColumnIndex("s_otherMessageId");
			int col_s_data1 = cur.getColumnIndex("data1");
			
			do{
				String address = cur.getString(col_s_address);
				long date = cur.getLong(col_s_date);
				int read = cur.getInt(col_s_read);
				String body = cur.getString(col_s_body);
				String protocol = cur.getString(col_s_protocol);
				int direction = cur.getInt(col_s_direction);
				String attachType = cur.getString(col_s_attachType);
				int messageType = cur.getInt(col_s_messageType);
				int messageStatus = cur.getInt(col_s_messageStatus);
				int otherMessageId = cur.getInt(col_s_otherMessageId);
				int data5 = cur.getInt(col_s_data1);
				
				// sys-mms, im-text and im-mms rows are left as they are.
				if (protocol.equals("sys-mms")) {
					
				}else if (protocol.equals("sys-text")) {
					// getOrCreateThreadId places the restored SMS in the system thread for that
					// address.
					long thid=Telephony.Threads.getOrCreateThreadId(context, address);
					ContentValues values = new ContentValues();
				    values.put(Telephony.Sms.ADDRESS, address);
				    values.put(Telephony.Sms.DATE, date);
				    values.put(Telephony.Sms.PROTOCOL, 0);
				    values.put(Telephony.Sms.READ, read);
				    values.put(Telephony.Sms.BODY, body);
				    
				    // The stored direction is written as the SMS type, so the system store sees
				    // the private row's direction value as its box type.
				    values.put(Telephony.Sms.TYPE,direction);
				    values.put(Telephony.Sms.THREAD_ID, thid);
				    

				    ContentResolver resolver = context.getContentResolver();
				    // SqliteWrapper.insert goes through the given resolver into the SMS provider.
				    SqliteWrapper.insert(context, resolver, Telephony.Sms.CONTENT_URI, values);
					
				    // The thread list is refreshed after each restored message, not once at the
				    // end.
				    MessageUtility.getThreadsList(context).refresh(context);
				}else if (protocol.equals("im-text")) {
					
				}else if (protocol.equals("im-mms")) {
					
				}
				
				
			} while(cur.moveToNext());
		}
		
	}
	// whether any message body refers to the given file path
	public boolean fileInMessages(String file_path) {
		// Used to tell whether a file on disk is still referenced by a local message body.
		boolean found = false;
		// The path is wrapped in % on both sides, so it matches anywhere in the body; a % or _
		// inside the path also acts as a wildcard.
		Cursor cursor = _SQLitebase.rawQuery("select * from Messages where body like ?",
				new String[] { "%" + file_path + "%" });
		if (cursor.moveToFirst()) {
			found = true;
		}
		cursor.close();
		return found;
	}
	// whether any private message body refers to the given file path
	public boolean fileInS_Messages(String file_path) {
		// Same check against private message bodies.
		boolean found = false;
		Cursor cursor = _SQLitebase.rawQuery("select * from S_Messages where s_body like ?",
				new String[] { "%" + file_path + "%" });
		if (cursor.moveToFirst()) {
			found = true;
		}
		cursor.close();
		return found;
	}
    // whether any collected message refers to the given file path
	public boolean fileInCollection(String file_path) {
		// Same check against saved collection items, whose text is in the message column.
		boolean found = false;
		Cursor cursor = _SQLitebase.rawQuery("select * from Collection where message like ?",
				new String[] { "%" + file_path + "%" });
		if (cursor.moveToFirst()) {
			found = true;
		}
		cursor.close();
		return found;
	}
    
}
