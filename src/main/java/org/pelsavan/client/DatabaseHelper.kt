package org.pelsavan.client

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Date
import java.util.concurrent.Executors

/** Cola de posiciones pendientes de envío. El trabajo va en un hilo aparte y el aviso en el principal. */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "tracking.db", null, 1) {

    interface DatabaseHandler<T> {
        fun onComplete(success: Boolean, result: T)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE position (id INTEGER PRIMARY KEY AUTOINCREMENT, deviceId TEXT, time INTEGER," +
                " latitude REAL, longitude REAL, altitude REAL, speed REAL, course REAL," +
                " accuracy REAL, battery INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS position")
        onCreate(db)
    }

    fun insertPositionAsync(position: Position, handler: DatabaseHandler<Unit>) =
        enFondo(handler, Unit) {
            val v = ContentValues().apply {
                put("deviceId", position.deviceId)
                put("time", position.time.time)
                put("latitude", position.latitude)
                put("longitude", position.longitude)
                put("altitude", position.altitude)
                put("speed", position.speed)
                put("course", position.course)
                put("accuracy", position.accuracy)
                put("battery", position.battery)
            }
            writableDatabase.insertOrThrow("position", null, v)
            Unit
        }

    /** La posición más vieja de la cola, o null si está vacía. */
    fun selectPositionAsync(handler: DatabaseHandler<Position?>) = enFondo(handler, null) {
        readableDatabase.query("position", null, null, null, null, null, "id", "1").use { c ->
            if (!c.moveToFirst()) null else Position(
                c.getLong(0), c.getString(1), Date(c.getLong(2)), c.getDouble(3), c.getDouble(4),
                c.getDouble(5), c.getDouble(6), c.getDouble(7), c.getDouble(8), c.getInt(9),
            )
        }
    }

    fun deletePositionAsync(id: Long, handler: DatabaseHandler<Unit>) = enFondo(handler, Unit) {
        if (writableDatabase.delete("position", "id = ?", arrayOf(id.toString())) != 1) {
            throw IllegalStateException("No se borró la posición $id")
        }
    }

    private fun <T> enFondo(handler: DatabaseHandler<T>, vacio: T, tarea: () -> T) {
        HILO.execute {
            var ok = true
            val r = try {
                tarea()
            } catch (e: Exception) {
                Log.w(TAG, e)
                ok = false
                vacio
            }
            PRINCIPAL.post { handler.onComplete(ok, r) }
        }
    }

    companion object {
        private const val TAG = "DatabaseHelper"
        // Un solo hilo: las operaciones se hacen en el orden en que se pidieron.
        private val HILO = Executors.newSingleThreadExecutor()
        private val PRINCIPAL = Handler(Looper.getMainLooper())
    }
}
