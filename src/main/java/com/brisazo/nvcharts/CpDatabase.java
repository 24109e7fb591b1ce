/*
 * Wraps one SQLite file, opened read-only or read-write, and answers requests with CpWebData
 * objects that carry a body, a MIME type and an HTTP-like status. Most requests name an entry of
 * the sqlcmd table by index and pass its parameters in the key string. Reads come back as a JSON
 * array of rows and writes come back as "OK n". The nkvt table is a key/value store keyed by key
 * and language, log holds track points, and basedata with delayAlert holds map objects for
 * proximity alerts. run() records a track point from the shared position fields in CpNvApp, and
 * recordTrack calls checkNotify on CpNvApp.mapdata. Every method uses the db field, which is null
 * after close() until reopen().
 */
package com.brisazo.nvcharts;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class CpDatabase implements Runnable {
    /**
     * Null before a successful open and after close(); methods that query it fail while it is
     * null.
     */
    SQLiteDatabase db=null;
    boolean readOnly;
    /**
     * Set only after a successful open; delDb clears it when it deletes this file, so reopen()
     * cannot reopen a deleted file.
     */
    String filename=null;

    /**
     * Static, so it counts checkNotify calls across all instances; nothing in this class reads it.
     */
    static int checkCount;

    /**
     * Clients and checkNotify address these statements by position (checkNotify uses 26), so
     * inserting or removing an entry shifts every later index. Parameters bind in "?" order, and
     * entries 24 and 26 need the same coordinate bound more than once for the squared-distance
     * ordering.
     */
    String[] sqlcmd = {
            "SELECT id,ts FROM nkvt WHERE src=?",
            "DELETE FROM nkvt WHERE src=?",
            "PRAGMA testing_2",
            "PRAGMA testing_3",
            "VACUUM",
            "SELECT x,y,ts FROM log WHERE ts >= ? AND x < 180 AND x IS NOT NULL ORDER BY ts LIMIT ?",
            "SELECT ts,x,y,t,v,id FROM log WHERE ? <= ts AND ts < ? ORDER BY ts DESC",
            "INSERT INTO log (v,ts,x,y,t) VALUES (?,?,?,?,?)",
            "SELECT ts,x,y,t,v,id FROM log WHERE ? <= ts AND ts < ? AND t > 3 ORDER BY ts,t ",
            "UPDATE log SET v=? WHERE id=?",
            "DELETE FROM log WHERE id=?",
            "DELETE FROM log WHERE ? <= ts AND ts < ?",
            "SELECT k,ts FROM nkvt",
            "SELECT k,v FROM nkvt WHERE k LIKE ? AND del=0 ORDER BY k",
            "DELETE FROM nkvt WHERE k LIKE ?",
            "SELECT k,v FROM kvt WHERE k IN ('settings','marker','route')",
            "SELECT k,t,p,l,ts,src,del,LENGTH(CAST(v AS BLOB)) FROM nkvt ORDER by k",
            "REPLACE INTO nkvt (v,k,t,p,l,ts,src,del) VALUES(?,?,?,?,?,?,?,?)",
            "REPLACE INTO nkvt (v,id,k,t,p,l,ts,src) VALUES(?,?,?,?,?,?,?,?)",
            "UPDATE nkvt SET del=1 WHERE k=?",
            "SELECT max(ts) FROM nkvt",
            "SELECT last_insert_rowid()",
            "SELECT lon,lat,objnam,class,src,fid,scamin FROM basedata",
            "SELECT kw,list FROM sindex WHERE kw LIKE ? ORDER BY LENGTH(kw) LIMIT 20",
            "SELECT lon,lat,objnam,class,src,fid,20000 FROM basedata WHERE id IN (?) ORDER BY seq,(lon-?)*(lon-?)+(lat-?)*(lat-?) LIMIT 50",
            "SELECT lon,lat,objnam,src FROM basedata WHERE ? < lon AND lon < ? AND ? < lat AND lat < ?",
            "SELECT id,lon,lat,objnam,did,delay FROM basedata LEFT JOIN delayAlert ON id=did WHERE (delay IS NULL OR delay < ?) AND src=6 AND ? < lon AND lon < ? AND ? < lat AND lat < ?  ORDER BY (lon-?)*(lon-?)+(lat-?)*(lat-?) LIMIT 1",
            "SELECT lon,lat,objnam,class,src,fid,scamin FROM basedata WHERE id=?",
            "UPDATE basedata SET viewed=viewed+1 WHERE id=?",
            "SELECT lon,lat,objnam,class,src,fid,scamin FROM basedata LIMIT ?,?",
            "SELECT src,MAX(ts) FROM nkvt GROUP BY src",
            "SELECT k,t,p,l,ts,src,del,LENGTH(CAST(v AS BLOB)) FROM nkvt ORDER by k LIMIT ?,1000",
    	        ""
    };

    /**
     * The readOnly flag selects the open flags, and only read-write mode may create the file. On
     * failure db is left null and a generic exception is thrown without the underlying cause.
     */
    CpDatabase(String fn,boolean readOnly) throws Exception
    {
        try{
            if(readOnly)
                db = SQLiteDatabase.openDatabase(fn,null,SQLiteDatabase.OPEN_READONLY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            else
                db = SQLiteDatabase.openDatabase(fn, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            filename = fn;
            this.readOnly = readOnly;
        }
        catch(Exception e){
            db = null;
            throw new Exception("DB OPEN FAILS");
        }
    }

    /**
     * Closes the database if close() was not called; any error is logged instead of propagated.
     */
    @Override
    protected void finalize()
    {
        try {
            if(db != null) {
                db.close();
                db = null;
            }
            super.finalize();
        } catch (Throwable ex) {
            Logger.getLogger(CpDatabase.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    void close()
    {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public void run()
    {
        recordTrack();
    }

    /**
     * Does nothing while a connection is open or after delDb cleared the filename. It reuses the
     * mode chosen at construction, and unlike the constructor it lets open errors propagate.
     */
    void reopen()
    {
        if (filename != null && db == null) {
            if (readOnly)
                db = SQLiteDatabase.openDatabase(filename, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            else
                db = SQLiteDatabase.openDatabase(filename, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
    }

    /**
     * Reports outcome in the body text with HTTP 200: "500 name" for the one reserved file name or
     * a failed delete, "000 name" otherwise. The name comparison is an exact string match.
     */
    CpWebData delDb(String fn)
    {
        if (fn.compareTo("A0000002.navipack") == 0)
            return new CpWebData("500 " + fn, CpWebData.MIME_TXT, 200);
        // The open connection must be closed before its file is removed.
        if(fn.equals(filename)) {
            close();
            filename = null;
        }
        try {
            if (!new File(fn).delete())
                return new CpWebData("500 " + fn, CpWebData.MIME_TXT, 200);
        }
        catch(Exception e){
            Log.e("nvcharts",fn + " " + e);
        }
        return new CpWebData("000 " + fn, CpWebData.MIME_TXT, 200);
    }

    /**
     * The key is URL-decoded and only the part before the first '&' is used, split on '=' and ','.
     * For example "q=6,100,200" gives keys [q,6,100,200]: keys[1] selects sqlcmd[6] and
     * "100","200" become its parameters, while keys[0] is ignored. If keys[1] is "P", the SQL text
     * comes from the body instead and the body is then not bound. The prefix test is
     * case-sensitive, so any text not starting with "SEL" takes the write path.
     */
    CpWebData execSql(String key,byte[] data)
    {
        try {
            int i=1;
            key = URLDecoder.decode(key, StandardCharsets.UTF_8.name());
            String[] keys = key.split("&")[0].split("[=,]");
            String qs;
            if(keys[1].equals("P")){
                qs=new String(data);
                data=null;
            }
            else {
                int qi = Integer.parseInt(keys[1]);
                qs=sqlcmd[qi];
            }
            if (qs.startsWith("SEL")) {
                List<String> args=new ArrayList();
                // For reads, the body (if any) becomes the first parameter as UTF-8 text, followed
                // by keys[2] onward; all parameters bind as strings.
                if(data!=null) {
                    args.add(new String(data, StandardCharsets.UTF_8));
                }
                args.addAll(Arrays.asList(keys).subList(2, keys.length));
                Cursor curs = db.rawQuery(qs, args.toArray(new String[0]));
                JSONArray rows = new JSONArray();
                byte[] tmb;
                int c = curs.getColumnCount();
                while (curs.moveToNext()) {
                    JSONArray row = new JSONArray();
                    for (i = 0; i < c; i++) {
                        int t = curs.getType(i);
                        // Null cells become the string "null", not JSON null, and blobs are
                        // decoded as text with CpNvApp.UTF8_CHARSET.
                        if(t==Cursor.FIELD_TYPE_NULL)
                            row.put("null");
                        else if(t==Cursor.FIELD_TYPE_INTEGER)
                            row.put(curs.getLong(i));
                        else if(t==Cursor.FIELD_TYPE_FLOAT)
                            row.put(curs.getFloat(i));
                        else if(t==Cursor.FIELD_TYPE_STRING)
                            row.put(curs.getString(i));
                        else {
                            tmb = curs.getBlob(i);
                            row.put(new String(tmb,CpNvApp.UTF8_CHARSET));
                        }
                    }
                    rows.put(row);
                }
                CpWebData data1 = new CpWebData(rows.toString(), CpWebData.MIME_JSON, 200);
                curs.close();
                return data1;
            } else {
                // For writes, the body binds as a blob at parameter 1 and keys[2] onward bind as
                // strings after it. For example, a body plus keys [s,17,k,5] gives blob→1, "k"→2,
                // "5"→3.
                db.beginTransaction();
                SQLiteStatement sta = db.compileStatement(qs);
                if(data!=null) {
                    sta.bindBlob(1, data);
                    i++;
                }
                for (int j=2; j < keys.length; j++, i++) {
                    sta.bindString(i, keys[j]);
                }
                long r;
                // REPLACE and INSERT report the new rowid, while other writes report the number of
                // changed rows.
                if(qs.startsWith("REP")||qs.startsWith("INS"))
                    r = sta.executeInsert();
                else
                    r = sta.executeUpdateDelete();
                sta.close();
                CpWebData dt= new CpWebData(String.format("OK %d",r), CpWebData.MIME_TXT, 200);
                db.setTransactionSuccessful();
                db.endTransaction();
                return dt;
            }
        }
        catch(Exception e) {
            Log.e("nvcharts"," sql "+e);
            // a failed write leaves no transaction open
            if (db != null && db.inTransaction())
                db.endTransaction();
            return new CpWebData("ERR "+e, CpWebData.MIME_TXT, 500);
        }
    }

    /**
     * Uses the app-wide language CpNvApp.alang.
     */
    CpWebData getValue(String key) throws Exception
    {
        return getValue(key,CpNvApp.alang);
    }

    /**
     * Splits the body at ';' and runs each piece longer than 10 characters, which skips the
     * whitespace left between statements. Everything runs in one transaction, so one failing
     * statement rolls back all of them because setTransactionSuccessful is never reached.
     */
    CpWebData insertSql(byte[] data)
    {
        CpWebData dt;
        Log.e("nvcharts", "insertSql-1");
        db.beginTransaction();
        try {
            String vs = new String(data, StandardCharsets.UTF_8);
            String[] sqls = vs.split(";");
            for (String sq : sqls) {
                if (sq.length() > 10) {
                    Log.d("nvcharts1", " " + sq);
                    db.execSQL(sq);
                }
            }
            db.setTransactionSuccessful();
            dt = new CpWebData("OK", CpWebData.MIME_OTHER, 200);
        } catch (Exception ex) {
            Log.d("nvcharts1", " " + ex);
            dt = new CpWebData("ERR " + ex, CpWebData.MIME_TXT, 501);
        } finally {
            db.endTransaction();
        }
        System.gc();
        Log.e("nvcharts", "insertSql-2");
        return dt;
    }

    /**
     * keys[3] selects the sqlcmd statement and keys[4] is the 1-based parameter position that
     * receives a Base64-decoded blob. Each body line is one row whose comma-separated fields bind
     * in order. For example, with keys[3]=17 and keys[4]=1, the line "<base64>,name,..." binds the
     * decoded bytes as v and "name" as k. All rows commit together or not at all.
     */
    CpWebData sdata(String[] keys,byte[] data)
    {
        db.beginTransaction();
        try {
            int qi = Integer.parseInt(keys[3]);
            String qs = sqlcmd[qi];
            String vid = keys[4];
            int bi= Integer.parseInt(vid);
            SQLiteStatement sta = db.compileStatement(qs);
            String vs = new String(data,StandardCharsets.UTF_8);
            String[] vals = vs.split("\n");
            for (String val : vals) {
                // Without this, a line with fewer fields would reuse values bound for the previous
                // line; cleared positions become NULL.
                sta.clearBindings();
                int i = 1;
                for (String fld : val.split(",")) {
                    if (i == bi) {
                        sta.bindBlob(i, Base64.decode(fld, Base64.DEFAULT));
                    } else {
                        sta.bindString(i, fld);
                    }
                    i++;
                }
                sta.execute();
            }
            db.setTransactionSuccessful();
            return new CpWebData("OK", CpWebData.MIME_OTHER, 200);
        } catch (Exception ex) {
            Log.e("nvcharts", " " + ex);
            return new CpWebData("ERR " + ex, CpWebData.MIME_TXT, 501);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The key matches without regard to case, and the row matches either the given language or
     * '**'; only the first row returned is used. Metadata and the blob length are read first, then
     * the blob is streamed through a file descriptor into a buffer of that length, so the value
     * never passes through a cursor window. A missing key yields a body of "OK" with status 404.
     */
    CpWebData getValue(String key,String lan) throws Exception
    {
        CpWebData dt;
        int id;
        try {
            Log.d("key", key);
            Cursor curs = db.rawQuery("SELECT _ROWID_,t,length(cast(v as blob)),p FROM nkvt WHERE k=? COLLATE NOCASE and l IN (?,'**')", new String[]{key, lan});
            if (curs.moveToFirst()) {
                int t = curs.getInt(1);
                int l = curs.getInt(2);
                id = curs.getInt(0);
                int p = curs.getInt(3);
                curs.close();
                byte[] b = new byte[l];
                String qs = String.format("SELECT cast(v as blob) FROM nkvt WHERE _ROWID_=%d", id);
                SQLiteStatement sta = db.compileStatement(qs);
                ParcelFileDescriptor pfd = sta.simpleQueryForBlobFileDescriptor();
                FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
                fis.read(b);
                pfd.close();
                sta.close();
                // The stored type t and the value p travel with the bytes into CpWebData.
                return new CpWebData(b, t, 200, p);
            } else {
                dt = new CpWebData("OK", CpWebData.MIME_OTHER, 404);
            }
            curs.close();
        }
        catch(Exception e) {
            Log.d("nvchart",e.toString());
            return new CpWebData("ERR "+e,CpWebData.MIME_TXT,500);
        }
        return dt;
    }

    /**
     * Same lookup as getValue, but the blob is read directly from the cursor in one query. On
     * error the body is the bare exception text, without the "ERR " prefix.
     */
    CpWebData getValueA(String key,String lan) throws Exception
    {
        CpWebData dt;
        try {
            Log.d("key", key);
            Cursor curs = db.rawQuery("SELECT cast(v as blob),t,length(cast(v as blob)),p FROM nkvt WHERE k=? COLLATE NOCASE and l IN (?,'**')", new String[]{key, lan});
            if (curs.moveToFirst()) {
                int t = curs.getInt(1);
                byte[] b=curs.getBlob(0);
                int p = curs.getInt(3);
                dt = new CpWebData(b, t, 200, p);
            } else {
                dt = new CpWebData("OK", CpWebData.MIME_OTHER, 404);
            }
            curs.close();
        }
        catch(Exception e) {
            Log.d("nvchart",e.toString());
            return new CpWebData(e.toString(),CpWebData.MIME_TXT,500);
        }
        return dt;
    }

    /**
     * Matches the key exactly (case-sensitive) in any language and reads the value as text. An
     * absent key gives "" and a failure gives "ERR", which callers cannot tell apart from a stored
     * "ERR".
     */
    String readValueFromCore(String key) throws Exception
    {
        try {
            Log.d("key", key);
            Cursor cursor=db.rawQuery("SELECT CAST(v AS TEXT) FROM nkvt WHERE k=?",new String[]{key});
            String s="";
            if(cursor.moveToFirst()) {
                s=cursor.getString(0);
            }
            cursor.close();
            return s;
        }
        catch(Exception e) {
            Log.d("nvchart",e.toString());
            return "ERR";
        }
    }

    /**
     * Always writes language '**' with t=5 and zeros elsewhere, replacing any earlier '**' row for
     * the key through UNIQUE(k,l). It writes the del column, so it needs the nkvt schema from
     * createTrip, and errors are only logged.
     */
    void writeValueToCore(String key,String value) {
        try {
            db.execSQL("REPLACE INTO nkvt (k,v,t,p,l,ts,src,del) VALUES(?,?,5,0,'**',0,0,0)",new String[]{key,value});

        }
        catch(Exception e) {
            Log.d("nvchart",e.toString());
        }
    }

    /**
     * Builds the trip schema: nkvt with a del flag, and log with an index on (ts,t) that serves
     * the time-range queries. A failed statement is logged but the transaction is still committed,
     * so tables created before the failure remain.
     */
    void createTrip()
    {
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS  nkvt (id INTEGER PRIMARY KEY AUTOINCREMENT, k TEXT NOT NULL, v BLOB NOT NULL, t INTEGER NOT NULL, p INTEGER NOT NULL, l TEXT NOT NULL, ts INTEGER NOT NULL, src INTEGER, del INTEGER DEFAULT 0 , UNIQUE(k, l) ON CONFLICT REPLACE)");
            db.execSQL("CREATE TABLE IF NOT EXISTS  log (id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, x DOUBLE, y DOUBLE,t INTEGER,v TEXT)");
            db.execSQL("CREATE INDEX IF NOT EXISTS  i_log_tst ON log(ts,t)");

        }
        catch(Exception e)
        {
            Log.e("nvchart","sql: "+e);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Builds the map schema. delayAlert maps a basedata id to the time until which its alert is
     * suppressed. This nkvt has no del column, and the src and (src,ts) indexes serve per-source
     * lookups such as sqlcmd[30].
     */
    void createMap()
    {
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS basedata (id INTEGER PRIMARY KEY,lon DOUBLE NOT NULL, lat DOUBLE NOT NULL, class TEXT NOT NULL,objnam TEXT NOT NULL,fid INTEGER,src INTEGER NOT NULL,scamin INTEGER NOT NULL,viewed NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS delayAlert(did INTEGER NOT NULL PRIMARY KEY, delay INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS nkvt(id INTEGER NOT NULL PRIMARY KEY, k TEXT NOT NULL, v BLOB NOT NULL, t INTEGER NOT NULL, p INTEGER NOT NULL, l TEXT NOT NULL, ts INTEGER NOT NULL, src INTEGER , UNIQUE(k, l) ON CONFLICT REPLACE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS i_src ON nkvt(src)");
            db.execSQL("CREATE INDEX IF NOT EXISTS i_srcts ON nkvt(src,ts)");
        }
        catch(Exception e)
        {
            Log.e("nvchart","sql: "+e);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Appends a JSON fragment, not a full object, so the caller supplies the surrounding braces
     * and commas. Only t=1 points newer than ts are included, newest first, with at most 3000. For
     * example, two rows give "track":[[x1,y1,ts1],[x2,y2,ts2]].
     */
    void getTrack(StringBuilder s, String ts)    {
        Cursor cursor=db.rawQuery("SELECT x,y,ts FROM log WHERE ts > ? AND t=1 ORDER BY ts DESC LIMIT 3000", new String[]{ts});
        s.append("\"track\":[");
        boolean first=true;
        while(cursor.moveToNext()) {
            if(!first)
                s.append(',');
            else
                first=false;
            s.append('[').append(cursor.getDouble(0));
            s.append(',').append(cursor.getDouble(1));
            s.append(',').append(cursor.getLong(2));
            s.append(']');
        }
        s.append(']');
        cursor.close();
    }

    /**
     * checkNotify runs before the logMode test, so alerts keep working when logging is off.
     */
    void recordTrack()
    {
        double dist;
        if(CpNvApp.fix <= -60 || CpNvApp.fix == 0){
            return ;
        }
        CpNvApp.mapdata.checkNotify();
        if(CpNvApp.logMode <= 0)
            return ;
        dist=CpNvApp.geoDist(CpNvApp.lonX,CpNvApp.latY,CpNvApp.lastLonX,CpNvApp.lastLatY);
        // Returns unless the move exceeds a positive logDist or the time since lastLog exceeds a
        // positive logTime. For example, with logDist=50 and logTime=0, a 30 m move returns early
        // but a 60 m move writes a point. If both settings are ≤0, nothing is ever logged.
        if((CpNvApp.logDist <= 0 || dist <= CpNvApp.logDist) && (CpNvApp.logTime <= 0 || CpNvApp.loctime <= CpNvApp.lastLog+CpNvApp.logTime)){

            return ;
        }
        try {
            // The last position is updated before the insert, so a failed insert is not retried
            // from the same point. Locale.US keeps '.' as the decimal separator in the SQL text,
            // and t=1 marks the automatic points that getTrack reads.
            CpNvApp.lastLonX = CpNvApp.lonX;
            CpNvApp.lastLatY = CpNvApp.latY;
            CpNvApp.lastLog=CpNvApp.loctime;
            String s=String.format(Locale.US,"INSERT INTO log (ts,x,y,t,v) VALUES (%d,%.6f,%.6f,1,'')", CpNvApp.loctime, CpNvApp.lonX, CpNvApp.latY);
            db.execSQL(s);
        }
        catch(Exception e){
            Log.e("nvcharts",e.toString());
        }
    }

    /**
     * Handles anchor and proximity alerts from the shared position. CpNvApp.loctime and the stored
     * delay are compared directly, so they must use the same time unit.
     */
    void checkNotify()
    {
        long id=0;
        double dist;
        Cursor cursor;
        try {
            checkCount++;
            if (CpNvApp.anchorRad > 0) {
                dist = CpNvApp.geoDist(CpNvApp.lonX, CpNvApp.latY, CpNvApp.anchorLon, CpNvApp.anchorLat);
                // anchorAlert(1) is sent only while no anchor alert is active, but anchorAlert(0)
                // is sent on every call while inside the radius.
                if (dist > CpNvApp.anchorRad) {
                    if (CpNvApp.anchorAlert == 0) {
                        CpNvApp.theService.anchorAlert(1);
                    }
                } else {
                    CpNvApp.theService.anchorAlert(0);
                }
            }
            // search box of about 500 m around the current position
            cursor = db.rawQuery(sqlcmd[26], new String[]{Long.toString(CpNvApp.loctime), Double.toString(CpNvApp.lonX - 0.0045000045000045), Double.toString(CpNvApp.lonX + 0.0045000045000045), Double.toString(CpNvApp.latY - 0.0045000045000045), Double.toString(CpNvApp.latY + 0.0045000045000045), Double.toString(CpNvApp.lonX), Double.toString(CpNvApp.lonX), Double.toString(CpNvApp.latY), Double.toString(CpNvApp.latY)});
            // The query has LIMIT 1, so this loop runs at most once. It returns the nearest src=6
            // object whose delay is absent or earlier than loctime.
            while (cursor.moveToNext()) {
                CpNvApp.proximityAlert = cursor.getInt(0);
                double plon = cursor.getDouble(1);
                double plat = cursor.getDouble(2);
                // A new object within 250 m becomes lastProximityAlert, but it raises an alert
                // only if lastProximityAlert was already nonzero. lastProximityAlert starts at 0
                // and becomes at least 1 after the first call, so an object already in range on
                // the very first check is recorded without an alert.
                if(CpNvApp.lastProximityAlert!= CpNvApp.proximityAlert) {
                    if (CpNvApp.geoDist(CpNvApp.lonX, CpNvApp.latY, plon, plat) < 250.0) {
                        CpNvApp.proximityName = cursor.getString(3);
                        if(CpNvApp.lastProximityAlert!= 0) {
                            CpNvApp.theService.proximityAlert();
                            id=CpNvApp.proximityAlert;
                        }
                        CpNvApp.lastProximityAlert= CpNvApp.proximityAlert;
                    }
                }
            }
            if(CpNvApp.lastProximityAlert==0)
                CpNvApp.lastProximityAlert=1;
            cursor.close();
            // id is set only when an alert was actually raised.
            if (id > 0) {
                // suppress the alert for this object for two weeks
                db.execSQL("REPLACE INTO delayAlert VALUES(?,?)",new String[]{Long.toString(id) ,Long.toString(CpNvApp.loctime+1209600)});
            }
        }
        catch(Exception e) {
            Log.e("nvcharts", e.toString());
        }
    }

}
