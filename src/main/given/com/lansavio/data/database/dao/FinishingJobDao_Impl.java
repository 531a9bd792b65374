/*
 * Stores and moves finishing jobs, one row per session id in the finishing_jobs table, through the
 * states CAPTURING, QUEUED and RUNNING for Room's coroutine API. The constructor prepares one
 * insert adapter and reusable update statements. Each single-statement write runs in its own
 * transaction through CoroutinesRoom.execute and releases its statement afterwards.
 * captureStarted, queue, queueRedo and claimNext run the parent class's bodies inside one
 * withTransaction block, so the calls they make commit or roll back together. Reads rebuild
 * FinishingJobEntity rows column by column, and observeAll re-runs its query whenever
 * finishing_jobs changes.
 */
package com.lansavio.data.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lansavio.data.database.entity.FinishingJobEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FinishingJobDao_Impl extends FinishingJobDao {
  // Database every statement, transaction and query in this class runs against; it is also handed
  // to each prepared statement so they share its connection handling.
  private final RoomDatabase __db;

  // Builds and binds the INSERT for a whole entity; used only by insert.
  private final EntityInsertionAdapter<FinishingJobEntity> __insertionAdapterOfFinishingJobEntity;

  // Each SharedSQLiteStatement below compiles its SQL once and hands out the same statement
  // through acquire; every caller must release it in a finally block, or later callers get a fresh
  // uncached statement instead of the shared one.
  private final SharedSQLiteStatement __preparedStmtOfSetCapturing;

  private final SharedSQLiteStatement __preparedStmtOfSetQueued;

  private final SharedSQLiteStatement __preparedStmtOfRecoverForeign;

  private final SharedSQLiteStatement __preparedStmtOfSetRunning;

  private final SharedSQLiteStatement __preparedStmtOfBeginStep;

  private final SharedSQLiteStatement __preparedStmtOfGiveBackAttempt;

  private final SharedSQLiteStatement __preparedStmtOfRequeue;

  private final SharedSQLiteStatement __preparedStmtOfDefer;

  private final SharedSQLiteStatement __preparedStmtOfReleaseDeferred;

  private final SharedSQLiteStatement __preparedStmtOfReleaseDeferredJob;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public FinishingJobDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFinishingJobEntity = new EntityInsertionAdapter<FinishingJobEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT means a constraint violation stops this statement with an exception, so the
        // surrounding transaction in insert ends without being marked successful and rolls back.
        return "INSERT OR ABORT INTO `finishing_jobs` (`session_id`,`state`,`next_step`,`attempts`,`owner`,`recognizer_failed`,`recovered`,`waits_for_recording`,`queued_at`,`created_at`,`redo`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder numbers follow the column list in createQuery exactly; adding or reordering a
      // column means changing both together, or values land in the wrong columns.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FinishingJobEntity entity) {
        statement.bindString(1, entity.getSessionId());
        statement.bindString(2, entity.getState());
        // next_step and queued_at are the only nullable columns here, so they are bound as SQL
        // NULL rather than passed to bindString or bindLong.
        if (entity.getNextStep() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getNextStep());
        }
        statement.bindLong(4, entity.getAttempts());
        statement.bindString(5, entity.getOwner());
        // SQLite has no boolean type, so every flag is stored as 1 or 0; the readers below turn
        // any non-zero value back into true.
        final int _tmp = entity.getRecognizerFailed() ? 1 : 0;
        statement.bindLong(6, _tmp);
        final int _tmp_1 = entity.getRecovered() ? 1 : 0;
        statement.bindLong(7, _tmp_1);
        final int _tmp_2 = entity.getWaitsForRecording() ? 1 : 0;
        statement.bindLong(8, _tmp_2);
        if (entity.getQueuedAt() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getQueuedAt());
        }
        statement.bindLong(10, entity.getCreatedAt());
        final int _tmp_3 = entity.getRedo() ? 1 : 0;
        statement.bindLong(11, _tmp_3);
      }
    };
    this.__preparedStmtOfSetCapturing = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Claims the job for owner and marks it CAPTURING whatever state it was in, since the
        // WHERE clause checks only the session id.
        final String _query = "UPDATE finishing_jobs SET state = 'CAPTURING', owner = ? WHERE session_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetQueued = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Overwrites queued_at with the caller's time on every call, so re-queueing a job moves it
        // behind jobs queued earlier in the queued_at ordering.
        final String _query = "\n"
                + "        UPDATE finishing_jobs\n"
                + "        SET    state = 'QUEUED', queued_at = ?, recognizer_failed = ?\n"
                + "        WHERE  session_id = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfRecoverForeign = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Moves jobs that another owner left in CAPTURING or RUNNING back to QUEUED. SQLite
        // evaluates every SET expression against the old row, so the CASE still sees the old state
        // even though state is assigned after it. Example, caller owner "b": a CAPTURING row owned
        // by "a" with queued_at NULL becomes QUEUED with recovered 1 and queued_at set to now; a
        // RUNNING row owned by "a" with queued_at 500 becomes QUEUED, keeps recovered and 500; any
        // row owned by "b" is left alone.
        final String _query = "\n"
                + "        UPDATE finishing_jobs\n"
                + "        SET    recovered = CASE WHEN state = 'CAPTURING' THEN 1 ELSE recovered END,\n"
                + "               state = 'QUEUED',\n"
                + "               queued_at = COALESCE(queued_at, ?)\n"
                + "        WHERE  state IN ('CAPTURING', 'RUNNING') AND owner != ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfSetRunning = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Marks the job RUNNING under owner with no check of its current state.
        final String _query = "UPDATE finishing_jobs SET state = 'RUNNING', owner = ? WHERE session_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfBeginStep = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Counts repeated tries of the same step. With next_step 'A' and attempts 2,
        // beginStep('A') gives 3, while beginStep('B') gives 1 and next_step 'B'. When next_step
        // is NULL the comparison is NULL, not true, so the ELSE branch starts the count at 1.
        final String _query = "\n"
                + "        UPDATE finishing_jobs\n"
                + "        SET    attempts = CASE WHEN next_step = ? THEN attempts + 1 ELSE 1 END,\n"
                + "               next_step = ?\n"
                + "        WHERE  session_id = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfGiveBackAttempt = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // MAX keeps the counter from going below zero: attempts 1 becomes 0, and 0 stays 0.
        final String _query = "UPDATE finishing_jobs SET attempts = MAX(attempts - 1, 0) WHERE session_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRequeue = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The state guard makes this a no-op for jobs that are not RUNNING, so a job already moved
        // elsewhere is not pulled back into the queue.
        final String _query = "UPDATE finishing_jobs SET state = 'QUEUED' WHERE session_id = ? AND state = 'RUNNING'";
        return _query;
      }
    };
    this.__preparedStmtOfDefer = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // A deferred job is QUEUED but carries waits_for_recording = 1, which keeps firstQueued
        // from picking it until one of the release statements clears the flag; jobs in other
        // states are untouched.
        final String _query = "\n"
                + "        UPDATE finishing_jobs SET state = 'QUEUED', waits_for_recording = 1\n"
                + "        WHERE  session_id = ? AND state IN ('QUEUED', 'RUNNING')\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfReleaseDeferred = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Clears the deferral flag on every deferred job at once; the WHERE clause limits the
        // reported row count to jobs that were actually deferred.
        final String _query = "UPDATE finishing_jobs SET waits_for_recording = 0 WHERE waits_for_recording = 1";
        return _query;
      }
    };
    this.__preparedStmtOfReleaseDeferredJob = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Same as releaseDeferred but for one session, so the returned count is 1 only when that
        // job was deferred.
        final String _query = "UPDATE finishing_jobs SET waits_for_recording = 0 WHERE session_id = ? AND waits_for_recording = 1";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes the job row; a session id with no row changes nothing and raises no error.
        final String _query = "DELETE FROM finishing_jobs WHERE session_id = ?";
        return _query;
      }
    };
  }

  // Inserts one job in its own write transaction; a failing insert throws and leaves the table
  // unchanged.
  @Override
  public Object insert(final FinishingJobEntity job, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @NonNull
      @Override
      public Unit call() throws Exception {
        // Only setTransactionSuccessful marks the work for commit; if insert throws,
        // endTransaction in the finally block rolls it back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfFinishingJobEntity.insert(job);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Runs the parent class's captureStarted inside one transaction, so every DAO call it makes is
  // committed together or not at all; the inner per-method transactions nest inside this one.
  @Override
  public Object captureStarted(final String sessionId, final String owner, final long now,
      final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) ->     FinishingJobDao_Impl.super.captureStarted(sessionId, owner, now, __cont), $completion);
  }

  // Runs the parent class's queue inside one transaction, returning the Boolean that body
  // produces.
  @Override
  public Object queue(final String sessionId, final boolean recognizerFailed, final long now,
      final Continuation<? super Boolean> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) ->     FinishingJobDao_Impl.super.queue(sessionId, recognizerFailed, now, __cont), $completion);
  }

  // Runs the parent class's queueRedo inside one transaction, so its reads and writes see no
  // interleaved change from other writers.
  @Override
  public Object queueRedo(final String sessionId, final String fromStep, final long now,
      final Continuation<? super Boolean> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) ->     FinishingJobDao_Impl.super.queueRedo(sessionId, fromStep, now, __cont), $completion);
  }

  // Runs the parent class's claimNext inside one transaction, so the job it reads and the job it
  // updates are the same, untouched by concurrent claims; it returns that body's entity or null.
  @Override
  public Object claimNext(final String owner,
      final Continuation<? super FinishingJobEntity> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) ->     FinishingJobDao_Impl.super.claimNext(owner, __cont), $completion);
  }

  // Returns the number of rows changed, which is 0 when no job has this session id and 1 when it
  // exists.
  @Override
  public Object setCapturing(final String sessionId, final String owner,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @NonNull
      @Override
      public Integer call() throws Exception {
        // Placeholders are bound in the order they appear in the SQL text: owner is ?1 and the
        // session id is ?2.
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetCapturing.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, owner);
        _argIndex = 2;
        _stmt.bindString(_argIndex, sessionId);
        // The outer finally releases the shared statement only after the transaction has ended,
        // whether the update committed or threw.
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetCapturing.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns the number of rows changed; 0 tells the caller no job exists for the session.
  @Override
  public Object setQueued(final String sessionId, final boolean recognizerFailed, final long now,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @NonNull
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetQueued.acquire();
        int _argIndex = 1;
        // now fills queued_at (?1), the flag fills recognizer_failed (?2) and the session id fills
        // the WHERE clause (?3).
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
        final int _tmp = recognizerFailed ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 3;
        _stmt.bindString(_argIndex, sessionId);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetQueued.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns how many jobs were taken back from other owners, 0 when none were in CAPTURING or
  // RUNNING under another owner.
  @Override
  public Object recoverForeign(final String owner, final long now,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @NonNull
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRecoverForeign.acquire();
        int _argIndex = 1;
        // now is bound first because the COALESCE placeholder comes before the owner placeholder
        // in the SQL text.
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
        _stmt.bindString(_argIndex, owner);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfRecoverForeign.release(_stmt);
        }
      }
    }, $completion);
  }

  // The row count is discarded, so callers cannot tell from this call whether the job existed.
  @Override
  public Object setRunning(final String sessionId, final String owner,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @NonNull
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetRunning.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, owner);
        _argIndex = 2;
        _stmt.bindString(_argIndex, sessionId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetRunning.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns the number of rows changed, 0 when the job no longer exists.
  @Override
  public Object beginStep(final String sessionId, final String step,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @NonNull
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfBeginStep.acquire();
        int _argIndex = 1;
        // The step is bound twice, once for the comparison in the CASE and once as the new
        // next_step value.
        _stmt.bindString(_argIndex, step);
        _argIndex = 2;
        _stmt.bindString(_argIndex, step);
        _argIndex = 3;
        _stmt.bindString(_argIndex, sessionId);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfBeginStep.release(_stmt);
        }
      }
    }, $completion);
  }

  // Undoes one beginStep increment without going below zero; result not reported.
  @Override
  public Object giveBackAttempt(final String sessionId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @NonNull
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfGiveBackAttempt.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, sessionId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfGiveBackAttempt.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sends a RUNNING job back to QUEUED; jobs in any other state stay as they are.
  @Override
  public Object requeue(final String sessionId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @NonNull
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRequeue.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, sessionId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfRequeue.release(_stmt);
        }
      }
    }, $completion);
  }

  // Parks a QUEUED or RUNNING job as QUEUED with the deferral flag set; no result is returned.
  @Override
  public Object defer(final String sessionId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @NonNull
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDefer.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, sessionId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDefer.release(_stmt);
        }
      }
    }, $completion);
  }

  // No bindings are needed because the statement has no placeholders; returns how many jobs were
  // released.
  @Override
  public Object releaseDeferred(final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @NonNull
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfReleaseDeferred.acquire();
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfReleaseDeferred.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns 1 if this session's job was deferred and is now released, otherwise 0.
  @Override
  public Object releaseDeferredJob(final String sessionId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @NonNull
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfReleaseDeferredJob.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, sessionId);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfReleaseDeferredJob.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes the job row for the session; nothing is returned.
  @Override
  public Object delete(final String sessionId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @NonNull
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, sessionId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  // Emits the full job list again after each change to finishing_jobs. Rows sort RUNNING first,
  // then QUEUED, then every other state; within a group redo 0 comes before redo 1, then earlier
  // queued_at (NULL sorts first in SQLite's ascending order), then earlier created_at, with
  // session_id as a final tie-breaker so the order is stable. Example: two QUEUED jobs with redo 0
  // and queued_at 200 and 100 list as 100 then 200.
  @Override
  public Flow<List<FinishingJobEntity>> observeAll() {
    final String _sql = "\n"
            + "        SELECT * FROM finishing_jobs\n"
            + "        ORDER  BY CASE state WHEN 'RUNNING' THEN 0 WHEN 'QUEUED' THEN 1 ELSE 2 END,\n"
            + "                  redo, queued_at, created_at, session_id\n"
            + "        ";
    // The query object is kept for the life of the flow and re-run on each emission, so it is
    // released in finalize rather than after each read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table name array tells Room which invalidations re-run the callable; a query that also
    // read another table would need that name added here.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"finishing_jobs"}, new Callable<List<FinishingJobEntity>>() {
      @NonNull
      @Override
      public List<FinishingJobEntity> call() throws Exception {
        // Each emission reads the current table into a fresh list; the cursor is closed in finally
        // even if a column lookup throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getColumnIndexOrThrow fails fast if the table is missing a column the entity needs.
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfNextStep = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
          final int _cursorIndexOfRecognizerFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "recognizer_failed");
          final int _cursorIndexOfRecovered = CursorUtil.getColumnIndexOrThrow(_cursor, "recovered");
          final int _cursorIndexOfWaitsForRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "waits_for_recording");
          final int _cursorIndexOfQueuedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "queued_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfRedo = CursorUtil.getColumnIndexOrThrow(_cursor, "redo");
          // getCount only sizes the list ahead; rows are still added one by one as the cursor
          // advances.
          final List<FinishingJobEntity> _result = new ArrayList<FinishingJobEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FinishingJobEntity _item;
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final String _tmpNextStep;
            // isNull is checked first because getString and getLong cannot represent SQL NULL for
            // the nullable columns.
            if (_cursor.isNull(_cursorIndexOfNextStep)) {
              _tmpNextStep = null;
            } else {
              _tmpNextStep = _cursor.getString(_cursorIndexOfNextStep);
            }
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final String _tmpOwner;
            _tmpOwner = _cursor.getString(_cursorIndexOfOwner);
            final boolean _tmpRecognizerFailed;
            final int _tmp;
            // Any non-zero stored value is read back as true, matching the 1 or 0 written by the
            // binder.
            _tmp = _cursor.getInt(_cursorIndexOfRecognizerFailed);
            _tmpRecognizerFailed = _tmp != 0;
            final boolean _tmpRecovered;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfRecovered);
            _tmpRecovered = _tmp_1 != 0;
            final boolean _tmpWaitsForRecording;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfWaitsForRecording);
            _tmpWaitsForRecording = _tmp_2 != 0;
            final Long _tmpQueuedAt;
            if (_cursor.isNull(_cursorIndexOfQueuedAt)) {
              _tmpQueuedAt = null;
            } else {
              _tmpQueuedAt = _cursor.getLong(_cursorIndexOfQueuedAt);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final boolean _tmpRedo;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfRedo);
            _tmpRedo = _tmp_3 != 0;
            // Arguments follow the entity constructor's order, which must stay in step with the
            // column reads above.
            _item = new FinishingJobEntity(_tmpSessionId,_tmpState,_tmpNextStep,_tmpAttempts,_tmpOwner,_tmpRecognizerFailed,_tmpRecovered,_tmpWaitsForRecording,_tmpQueuedAt,_tmpCreatedAt,_tmpRedo);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the query object to Room's pool once the callable is no longer referenced, since
      // the flow may run it many times.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns the job for the session id, or null when no row matches.
  @Override
  public Object get(final String sessionId,
      final Continuation<? super FinishingJobEntity> $completion) {
    final String _sql = "SELECT * FROM finishing_jobs WHERE session_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sessionId);
    // The cancellation signal lets cancelling the calling coroutine interrupt the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FinishingJobEntity>() {
      @Nullable
      @Override
      public FinishingJobEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfNextStep = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
          final int _cursorIndexOfRecognizerFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "recognizer_failed");
          final int _cursorIndexOfRecovered = CursorUtil.getColumnIndexOrThrow(_cursor, "recovered");
          final int _cursorIndexOfWaitsForRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "waits_for_recording");
          final int _cursorIndexOfQueuedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "queued_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfRedo = CursorUtil.getColumnIndexOrThrow(_cursor, "redo");
          final FinishingJobEntity _result;
          // Only the first row is read; the WHERE on session_id selects at most the rows sharing
          // that id.
          if (_cursor.moveToFirst()) {
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final String _tmpNextStep;
            if (_cursor.isNull(_cursorIndexOfNextStep)) {
              _tmpNextStep = null;
            } else {
              _tmpNextStep = _cursor.getString(_cursorIndexOfNextStep);
            }
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final String _tmpOwner;
            _tmpOwner = _cursor.getString(_cursorIndexOfOwner);
            final boolean _tmpRecognizerFailed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfRecognizerFailed);
            _tmpRecognizerFailed = _tmp != 0;
            final boolean _tmpRecovered;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfRecovered);
            _tmpRecovered = _tmp_1 != 0;
            final boolean _tmpWaitsForRecording;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfWaitsForRecording);
            _tmpWaitsForRecording = _tmp_2 != 0;
            final Long _tmpQueuedAt;
            if (_cursor.isNull(_cursorIndexOfQueuedAt)) {
              _tmpQueuedAt = null;
            } else {
              _tmpQueuedAt = _cursor.getLong(_cursorIndexOfQueuedAt);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final boolean _tmpRedo;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfRedo);
            _tmpRedo = _tmp_3 != 0;
            _result = new FinishingJobEntity(_tmpSessionId,_tmpState,_tmpNextStep,_tmpAttempts,_tmpOwner,_tmpRecognizerFailed,_tmpRecovered,_tmpWaitsForRecording,_tmpQueuedAt,_tmpCreatedAt,_tmpRedo);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // This query runs once, so the statement is released right after the cursor is closed
          // instead of in finalize.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Checks the transcription_sessions table rather than finishing_jobs, returning true when a
  // session with this id exists.
  @Override
  public Object sessionExists(final String sessionId,
      final Continuation<? super Boolean> $completion) {
    final String _sql = "SELECT EXISTS(SELECT 1 FROM transcription_sessions WHERE id = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sessionId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Nullable
      @Override
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          // SELECT EXISTS yields one row holding 0 or 1; the empty-cursor branch returns false so
          // the result is never null.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp != 0;
          } else {
            _result = false;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Picks the next job to run: the first QUEUED, non-deferred job in the same order observeAll
  // uses inside the QUEUED group. Returns null when every queued job is deferred or none exist.
  // Example: a redo 1 job queued at 50 waits behind a redo 0 job queued at 300.
  @Override
  public Object firstQueued(final Continuation<? super FinishingJobEntity> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM finishing_jobs\n"
            + "        WHERE  state = 'QUEUED' AND waits_for_recording = 0\n"
            + "        ORDER  BY redo, queued_at, created_at, session_id\n"
            + "        LIMIT  1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FinishingJobEntity>() {
      @Nullable
      @Override
      public FinishingJobEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfNextStep = CursorUtil.getColumnIndexOrThrow(_cursor, "next_step");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
          final int _cursorIndexOfRecognizerFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "recognizer_failed");
          final int _cursorIndexOfRecovered = CursorUtil.getColumnIndexOrThrow(_cursor, "recovered");
          final int _cursorIndexOfWaitsForRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "waits_for_recording");
          final int _cursorIndexOfQueuedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "queued_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfRedo = CursorUtil.getColumnIndexOrThrow(_cursor, "redo");
          final FinishingJobEntity _result;
          // LIMIT 1 leaves at most one row, so moveToFirst either finds the chosen job or the
          // result stays null.
          if (_cursor.moveToFirst()) {
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final String _tmpNextStep;
            if (_cursor.isNull(_cursorIndexOfNextStep)) {
              _tmpNextStep = null;
            } else {
              _tmpNextStep = _cursor.getString(_cursorIndexOfNextStep);
            }
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final String _tmpOwner;
            _tmpOwner = _cursor.getString(_cursorIndexOfOwner);
            final boolean _tmpRecognizerFailed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfRecognizerFailed);
            _tmpRecognizerFailed = _tmp != 0;
            final boolean _tmpRecovered;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfRecovered);
            _tmpRecovered = _tmp_1 != 0;
            final boolean _tmpWaitsForRecording;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfWaitsForRecording);
            _tmpWaitsForRecording = _tmp_2 != 0;
            final Long _tmpQueuedAt;
            if (_cursor.isNull(_cursorIndexOfQueuedAt)) {
              _tmpQueuedAt = null;
            } else {
              _tmpQueuedAt = _cursor.getLong(_cursorIndexOfQueuedAt);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final boolean _tmpRedo;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfRedo);
            _tmpRedo = _tmp_3 != 0;
            _result = new FinishingJobEntity(_tmpSessionId,_tmpState,_tmpNextStep,_tmpAttempts,_tmpOwner,_tmpRecognizerFailed,_tmpRecovered,_tmpWaitsForRecording,_tmpQueuedAt,_tmpCreatedAt,_tmpRedo);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // This DAO needs no type converters, so Room receives an empty list.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
