/*
 * Tests DBHelper's upgrade of an existing on-disk database to version 8. version5 writes a fresh
 * file with the tables and one user as version 5 had them, optionally leaving out HistoryImgTable.
 * open builds the helper on that file by reflection. One test expects the old user to survive and
 * a new user to keep its like count. The other expects a failing upgrade to leave the file exactly
 * at version 5.
 */
package com.zendaza.argo.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zendaza.argo.Model.UserInfo;

import java.io.File;
import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private final File file = new File(app.getFilesDir(), "old.db");

  /** The tables the upgrade from version 5 reads, as version 5 left them, with one user. */
  private void version5(boolean historyImages) {
    // Deleting first gives each test a fresh file, whatever an earlier test left behind.
    SQLiteDatabase.deleteDatabase(file);
    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
    // One column list is shared by both tables; HistoryTable adds only matchingTime.
    String user = "_id INTEGER PRIMARY KEY AUTOINCREMENT, userCallNumber TEXT, userName TEXT, birthYear TEXT, genderCode TEXT,"
        + " countryCode TEXT, languageCode TEXT, timezone TEXT, userStatus TEXT, userStatusModDateGMT TEXT,"
        + " accountPauseStopDateGMT TEXT, modDateGMT TEXT, likeItCount TEXT DEFAULT 0";
    db.execSQL("CREATE TABLE UserTable (" + user + ")");
    db.execSQL("CREATE TABLE HistoryTable (" + user + ", matchingTime TEXT)");
    db.execSQL("CREATE TABLE UserImgTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, userCallNumber TEXT, profileImg BLOB)");
    // Leaving HistoryImgTable out is how the second test makes one migration step fail.
    if (historyImages) db.execSQL("CREATE TABLE HistoryImgTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, userCallNumber TEXT, profileImg BLOB)");
    db.execSQL("INSERT INTO UserTable (userCallNumber, userName) VALUES (?, ?)", new Object[]{"55501234", "Mina"});
    // Version 5 on the file is what makes the helper, built for 8, run its upgrade when opened.
    db.setVersion(5);
    db.close();
  }

  /** The app's helper (version 8) on that file. */
  private DBHelper open() throws Exception {
    Constructor<DBHelper> c = DBHelper.class.getDeclaredConstructor(Context.class, String.class, SQLiteDatabase.CursorFactory.class, int.class);
    c.setAccessible(true);
    // The path is passed as the name and the factory is null; 8 is the version the helper upgrades
    // to.
    return c.newInstance(app, file.getPath(), null, 8);
  }

  @Test
  public void aVersion5DatabaseKeepsItsUsersAndStoresNewOnesWithTheirLikes() throws Exception {
    version5(true);
    DBHelper db = open();
    assertEquals("Mina", db.getUser("55501234").getUserName());
    UserInfo jun = new UserInfo();
    jun.setUserCallNumber("55507777");
    jun.setLikeItCount("3");
    db.checkInsertUser(jun);
    assertEquals("3", db.getUser("55507777").getLikeItCount());
    db.close();
  }

  @Test
  public void aFailedMigrationStepRollsTheWholeUpgradeBack() throws Exception {
    version5(false);
    try {
      // getWritableDatabase is the call that triggers the upgrade; it must throw because
      // HistoryImgTable is missing.
      open().getWritableDatabase();
      fail("upgraded without the history images");
    } catch (SQLiteException expected) {
    }
    // After the failure, the file is reopened read-only. The test expects version 5, no leftover
    // UserTable_new and the original user, so no step of the upgrade may stay applied.
    SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    assertEquals(5, db.getVersion());
    assertEquals(0, DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = ?", new String[]{"UserTable_new"}));
    assertEquals("Mina", DatabaseUtils.stringForQuery(db, "SELECT userName FROM UserTable", null));
    db.close();
  }
}
