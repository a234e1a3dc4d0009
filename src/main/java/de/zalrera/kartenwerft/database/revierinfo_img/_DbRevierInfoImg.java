/*
 * Reads and writes the image table through the SQLCipher database held in mDb, and keeps per-key
 * version numbers in a LoadVersion table. Metadata lookups return ImageTbl rows built without the
 * blob. getImageTblBitmap goes through getInputStream, which first checks that a row exists for
 * the filename, then reads the blob, which getImageTblBitmap decodes with osmdroid's pooled bitmap
 * options. saveBitmapToImageTbl writes by filename: it updates first and inserts only when no row
 * matched. Most database errors are logged and turned into null, an empty list, zero, false or the
 * caller's default instead of being thrown.
 */
package de.zalrera.kartenwerft.database.revierinfo_img;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import de.zalrera.kartenwerft.RevierInfoImageDatabase;
import org.osmdroid.tileprovider.BitmapPool;
import org.osmdroid.tileprovider.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//**********************************************************************************
//	Datenbankklasse
//**********************************************************************************

@SuppressWarnings({"nls", "unused"})
public class _DbRevierInfoImg
{
	// *****************************************************************************

	private static final String TAG = "_DbRevierInfoImg";
	// Used only by getInputStream and imageTblHasFile; the other methods log through
	// android.util.Log with TAG.
	private static final Logger logger = LoggerFactory.getLogger(_DbRevierInfoImg.class);

	// Versionierte Datenbank
	public RevierInfoImageDatabase mDb = new RevierInfoImageDatabase();

	// ************************************************************************

	public SQLiteDatabase openDb(boolean writeable)
	{
		//Achtung, nun mit verschlüsselter Db
		return mDb.getDatabase(writeable);

	}

	// The other methods ask mDb for a database on every call instead of keeping a handle, so close
	// only ends mDb's connection.
	public void close()
	{
		mDb.close();
		Log.d(TAG, "Kartenwerft Database closed.");
	}
        
	// *****************************************************************

	// Utility-Methoden

	public ImageTbl getImageTbl(int id, int type)
	{
	        Cursor c = null;
		ImageTbl row = null;
		try {
                    // No ordering is given, so if several rows share id and type, which one
                    // becomes the result is up to SQLite.
                    c = mDb.getDatabase(false).query(ImageTbl.TABLENAME, ImageTbl.ALL_COLUMNS_WITHOUT_IMAGE, ImageTbl.WHERE_ID_AND_TYPE_EQUALS, new String[]{String.valueOf(id), String.valueOf(type)}, null, null, null);
                    if (c.moveToFirst()) {
                        row = new ImageTbl(c);
                    }
                } catch (SQLiteException e) {
                    Log.e(TAG, "getImageTbl, Fehler beim Holen eines Datensatzes. " + e);
                }
                catch (Exception e) {
                    // Both catches only log, so null means either no matching row or a failed
                    // query.
                    Log.e(TAG, "getImageTbl, Fehler beim Holen eines Datensatzes. " + e);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                return row;
	}
        
        // Returns an empty list, never null, when nothing matches or the query fails; rows read
        // before a failure stay in the list.
        public List<ImageTbl> getImageTblList(int atlasId)
	{
	    Cursor c = null;
            List<ImageTbl> list = new ArrayList<>();
            try {
                c = mDb.getDatabase(false).query(ImageTbl.TABLENAME, ImageTbl.ALL_COLUMNS_WITHOUT_IMAGE, ImageTbl.WHERE_ATLASID_EQUALS, new String[]{String.valueOf(atlasId)}, null, null, null);
                if (c.moveToFirst()) {
                    do {
                        list.add(new ImageTbl(c));
                    } while (c.moveToNext());
                }
            } catch (SQLiteException e) {
                Log.e(TAG, "getImageTbl, Fehler beim Holen eines Datensatzes. " + e);
            }
            catch (Exception e) {
                Log.e(TAG, "getImageTbl, Fehler beim Holen eines Datensatzes. " + e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return list;
	}
        
        public ImageTbl getImageTbl(String fileName)
	{
            Cursor c = null;
            ImageTbl row = null;
            try {
                // Only the first row with this filename is returned; saveBitmapToImageTbl updates
                // by filename and so does not add a second row for the same name.
                c = mDb.getDatabase(false).query(ImageTbl.TABLENAME, ImageTbl.ALL_COLUMNS_WITHOUT_IMAGE, ImageTbl.WHERE_FILENAME_EQUALS, new String[]{fileName}, null, null, null);
                if (c.moveToFirst()) {
                    row = new ImageTbl(c);
                }
            } catch (SQLiteException e) {
                Log.e(TAG, "getImageTbl, Fehler beim Holen eines Datensatzes. " + e);
            }
            catch (Exception e) {
                Log.e(TAG, "getImageTbl, Fehler beim Holen eines Datensatzes. " + e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return row;
	}
        
        // Removes every image of the atlas, whatever its type; only SQLite errors are caught.
        public void deleteRevierImages(int atlasId)
	{
	    SQLiteDatabase db = mDb.getDatabase(true);
	    try {
                db.delete(ImageTbl.TABLENAME, ImageTbl.WHERE_ATLASID_EQUALS, new String[]{String.valueOf(atlasId)});
	    }
	    catch (SQLiteException e) {
	        Log.e(TAG, "deleteImages, Fehler beim Löschen. " + e);
	    }
	}
        
        public void deleteImagesForId(int id, int type)
	{
	    SQLiteDatabase db = mDb.getDatabase(true);
	    try {
                // Both columns must match: for id 5 and type 2, a row with id 5 and type 1 is
                // kept.
                db.delete(ImageTbl.TABLENAME, ImageTbl.WHERE_ID_AND_TYPE_EQUALS, new String[]{String.valueOf(id), String.valueOf(type)});
	    }
	    catch (SQLiteException e) {
                Log.e(TAG, "deleteImages, Fehler beim Löschen. " + e);
	    }
	}
        
        // Counts only rows that actually hold image data, so rows saved with null bytes are left
        // out.
        public int getAnzImages(int atlasId, int type)
            {
                String sql;
                int anz = 0;
                Cursor c = null;

                try {
                    // The ints are written straight into the SQL, for example atlasId 3 and type 1
                    // give "... atlasid=3 and type=1".
                    sql = "select count(*) from " + ImageTbl.TABLENAME
                            + " where " + ImageTbl.KEY_IMAGE + " IS NOT NULL and "
                            + ImageTbl.KEY_ATLASID + "=" + atlasId + " and " + ImageTbl.KEY_TYPE + "=" + type;

                    c = mDb.getDatabase(false).rawQuery(sql, null);
                    if (c.moveToFirst()) {
                        anz = c.getInt(0);
                    }
                }
                catch (SQLiteException e) {
                    Log.e(TAG, "getAnzImages, Fehler countRows. " + e);
                }
                finally {
                    if (c != null) {
                        c.close();
                    }
                }
                return anz;
            }

        // Returns null when no row has this filename or reading fails; the caller owns the
        // returned stream. The existence check costs a separate query before the blob is read.
        InputStream getInputStream(String tileName) {

            if (getImageTbl(tileName) == null) {
                return null;
            }

            Cursor c = null;
            InputStream fileInputStream = null;
            try {
                String[] columns = { ImageColumns.KEY_IMAGE};
                c = mDb.getDatabase(false).query(ImageTbl.TABLENAME, columns, ImageTbl.WHERE_FILENAME_EQUALS, new String[]{tileName}, null, null, null);

                if (c.getCount() != 0) {
                    c.moveToFirst();
                    // A row whose image is NULL yields a null buffer; the ByteArrayInputStream
                    // constructor then throws, the Throwable catch logs it, and null is returned.
                    byte[] buffer = c.getBlob(0);
                    fileInputStream = new ByteArrayInputStream(buffer);
                }
                c.close();
            } catch(Throwable t) {
                logger.warn("Error getting db stream for filename: " + tileName, t);
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }


            if (fileInputStream != null)
                return fileInputStream;
            
            return null;
        }
        
        // Returns null when there is no stream, when decoding fails or when BitmapFactory cannot
        // decode the bytes; the stream is closed in every case.
        public Bitmap getImageTblBitmap(String tileFileName) {
            Bitmap bitmap;
            InputStream is = null;
            try {
                is = getInputStream(tileFileName);
                    
                if (is != null) {
                    Log.d(TAG, "Load Image filename: " + tileFileName);
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    // Lets the decoder reuse a bitmap from osmdroid's pool instead of allocating a
                    // new one.
                    BitmapPool.getInstance().applyReusableOptions(bitmapOptions);
                    bitmap = BitmapFactory.decodeStream(is, null, bitmapOptions);
                    return bitmap;
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error loading image", t);
            }finally {
                if (is != null) {
                    StreamUtils.closeStream(is);
                }
            }
            
            return null;
            
        }
        
        // Returns true after the row is written and false for a rejected argument or any
        // exception.
        public boolean saveBitmapToImageTbl(byte[] bytes, ImageTbl imageTbl) {
            
            if (imageTbl == null)
                return false;
            
            if (TextUtils.isEmpty(imageTbl.FileName))
                return false;
            
            // A filename without a dot, such as "chart", is rejected, while "chart.png" passes.
            if (!imageTbl.FileName.contains("."))
                return false;
            
            try {
                
                // The image bytes go into the same ContentValues as the metadata, so an update
                // replaces the type, ids and image of the existing row.
                ContentValues values = imageTbl.createContentValues(bytes);
                
                SQLiteDatabase db = mDb.getDatabase(true);
                // Neuer Satz, falls noch keiner mit diesem Dateinamen existiert
                if (db.update(ImageTbl.TABLENAME, values, ImageTbl.WHERE_FILENAME_EQUALS, new String[]{imageTbl.FileName}) == 0)
                    db.insertOrThrow(ImageTbl.TABLENAME, null, values);
            }
            catch (SQLiteException e) {
                // A database error is logged and the method returns false, like other exceptions.
                Log.e(TAG, "Fehler beim aktualisieren eines Datensatzes. " + e);
                return false;
            }
            catch (Exception e) {
                Log.e(TAG, "saveBitmapToImageTbl, Fehler beim Speichern. " + e);
                return false;
            }
            
            return true;
        }
        
        // True only when a row with this filename exists and its image is not NULL; a null
        // argument, an empty filename or a query error gives false.
        public boolean imageTblHasFile(ImageTbl tbl) {
            if (tbl == null)
                return false;
            
            if (TextUtils.isEmpty(tbl.FileName))
                return false;
            
            Cursor c = null;
            boolean found = false;
            try {
                c = mDb.getDatabase(false).rawQuery("Select " + ImageColumns.KEY_IMAGE + " from " + ImageTbl.TABLENAME +
                                " where " + ImageColumns.KEY_FILENAME + "= ? and " +
                                        ImageColumns.KEY_IMAGE + " IS NOT NULL", new String[]{tbl.FileName});
                
                if (c.getCount() != 0) {
                    found = true;
                }
                
                c.close();
            }
            catch(Throwable t) {
                logger.warn("Error getting file: " + tbl.FileName, t);
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
            
            return found;
        }
        
        // Keeps one Value per Key and IdFair in LoadVersion: the update runs first, and the insert
        // runs only when no row was changed. For example, setVersion("x", 2, 7) replaces the Value
        // of the row for "x" and 2, or creates it.
        public void setVersion(String Key, int IdFair, long Value)
        {
            // Setzen
            ContentValues values = new ContentValues();
            values.put("Key",     Key);
            values.put("Value",   Value);
            values.put("IdFair", IdFair);

            SQLiteDatabase db = mDb.getDatabase(true);
            try {
                // Update
                String where = "IdFair=" + IdFair + " and Key=?";
                if (db.update("LoadVersion", values, where, new String[]{Key}) == 0)
                    db.insertOrThrow("LoadVersion", null, values);
            }
            catch (SQLiteException e) {
                Log.e(TAG, "setVersion, Fehler beim aktualisieren eines Datensatzes. " + e);
            }
        }

        // Runs whatever SQL the caller passes and returns the first column of its first row as an
        // int, or 0 when there is no row or the query fails.
        public int getRowVersion(String sql)
        {
            int versionsnummer = 0;
            Cursor c = null;
            try {

                c = mDb.getDatabase(false).rawQuery(sql, null);
                if (c.moveToFirst())
                    versionsnummer =  c.getInt(0);
            }
            catch (SQLiteException e) {
                Log.e(TAG, "getRowVersion, Fehler getVersion. " + e);
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
            return versionsnummer;
        }
        
        // Reads the Value stored by setVersion for the Key and IdFair pair. When no row exists or
        // the query fails, Default is returned: with no row for "x" and IdFair 2, a Default of -1
        // comes back as -1.
        public long getVersion(String Key, int IdFair, long Default)
        {
            String sql;
            long   versionsnummer = Default;
            Cursor c = null;

            try {
                sql = "select Value from LoadVersion "
               + "where Key=? and IdFair=" + IdFair;

                c = mDb.getDatabase(false).rawQuery(sql, new String[]{Key});
                if (c.moveToFirst())
                    versionsnummer =  c.getLong(c.getColumnIndex("Value"));
            }
            catch (SQLiteException e) {
                Log.e(TAG, "getVersion, Fehler RawQuery " + e);
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
            return versionsnummer;
        }
}
