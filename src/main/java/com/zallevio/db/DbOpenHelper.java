/*
 * Creates, upgrades and opens the database named in DbDefs through Android's SQLiteOpenHelper.
 * onCreate runs each manager's create() DDL and then seeds the profile table with
 * ProfileManager.Init. onUpgrade drops the listed tables and rebuilds the schema through onCreate,
 * so stored rows are lost whenever DbDefs.dbVersion is raised.
 */
package com.zallevio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper
{
  	public DbOpenHelper( Context context )
    {
          // A null CursorFactory selects the default cursor type.
          super( context, DbDefs.dbName, null, DbDefs.dbVersion );
    }
  	
    @Override
    public void onCreate( SQLiteDatabase db )
    {

    	db.execSQL( StopManager.create() );
    	db.execSQL( ItemManager.create() );
    	db.execSQL( FormManager.create() );
    	db.execSQL( FieldManager.create() );    	
    	db.execSQL( LogManager.create() );
    	db.execSQL( ProfileManager.create() );
    	db.execSQL( RetCodeManager.create() );
    	db.execSQL( CanMsgManager.create() );
    	db.execSQL( MessageManager.create() );

    	db.execSQL( MediaManager.create() );
    	
    	db.execSQL( StopDataManager.create() );
    	db.execSQL( ItemDataManager.create() );
    	db.execSQL( ExtraDataManager.create() );
    	db.execSQL( ItemIDManager.create() );
    	
    	db.execSQL( RelayCenterManager.create() );
    	
    	// This must follow the create statements, because Init works on the same db once its
    	// tables exist.
    	ProfileManager.Init( db );
    }
  	
    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
    {
    	db.execSQL( "DROP TABLE IF EXISTS M4STOP" );
    	db.execSQL( "DROP TABLE IF EXISTS M4ITEM" );
    		
    	db.execSQL( "DROP TABLE IF EXISTS M4FORM" );
    	db.execSQL( "DROP TABLE IF EXISTS M4FIELD" );
    		
    	db.execSQL( "DROP TABLE IF EXISTS M4LOG" );   	

    	db.execSQL( "DROP TABLE IF EXISTS M4PROFILE" );    		
    	db.execSQL( "DROP TABLE IF EXISTS M4RETCODE" );
    	db.execSQL( "DROP TABLE IF EXISTS M4CANMSG" );
    	db.execSQL( "DROP TABLE IF EXISTS M4MESSAGE" );
    	db.execSQL( "DROP TABLE IF EXISTS M4MEDIA" );
    		
    	db.execSQL( "DROP TABLE IF EXISTS M4STOPDATA" );
    	db.execSQL( "DROP TABLE IF EXISTS M4ITEMDATA" );
    	db.execSQL( "DROP TABLE IF EXISTS M4EXTRADATA" );
    		
    	db.execSQL( "DROP TABLE IF EXISTS M4ITEMID" );
    		
    	// Rebuilding runs every create statement again, so any table that still exists after the
    	// drops above makes its create fail.
    	onCreate( db );
    }
    
    @Override
    public void onOpen( SQLiteDatabase db )
    {
           super.onOpen( db );
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase()
    {
    	return super.getWritableDatabase();
    }
}
