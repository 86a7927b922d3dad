package de.solvaren.tracker.internal.persistence.database;

import androidx.room.RoomDatabase;

import tracker.persistence.dao.EventDao;
import tracker.persistence.dao.RawQueryDao;
import tracker.persistence.entity.EventEntity;

/**
 * The tracker's event database. Room's annotation processor makes Database_Impl from it.
 */
@androidx.room.Database(entities = {EventEntity.class}, version = 1, exportSchema = false)
public abstract class Database extends RoomDatabase {
    public abstract EventDao eventDao();

    public abstract RawQueryDao rawQueryDao();
}
