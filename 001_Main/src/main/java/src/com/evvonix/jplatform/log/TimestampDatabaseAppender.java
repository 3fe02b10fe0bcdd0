/*
 * Describes a six-column server_log table for a DatabaseAppender subclass and binds one log entry
 * to a prepared statement in the same column order, with the time stored as whole seconds.
 */
package src.com.evvonix.jplatform.log;

import Main.Classes.Util.FieldDescr;
import Main.Classes.Util.FieldDescrLong;
import Main.Classes.Util.FieldDescrVarChar;
import Main.Classes.Util.TableDescr;
import Main.Interfaces.iFieldDescr;
import Main.Interfaces.iTableDescr;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

public class TimestampDatabaseAppender extends DatabaseAppender
{
  @Override
  protected iTableDescr getTableDescr()
  {
    // Column order here must match the binding order in setParameters: time, level, message, tid,
    // session, context.
    iTableDescr tableDescr = new TableDescr("server_log", true, "Log table", new iFieldDescr[] {
      new FieldDescrLong("logtime", "Time", 2),
      new FieldDescr("loglevel", 10, "Level"),
      new FieldDescrVarChar("logmessage", 1000, "Message"),
      new FieldDescrVarChar("tid", 20, "TID"),
      new FieldDescr("session_id", 255, "Session ID"),
      new FieldDescrVarChar("logcontext", 100, "Context") }, null, null, new String[] { "logtime", "loglevel", "tid" });
    return tableDescr;
  }
  
  @Override
  protected void setParameters(PreparedStatement stmt, int start, Date time, String level, String message, String tid, int session, String context)
    throws SQLException
  {
    // log time is stored in seconds
    stmt.setLong(start++, time.getTime() / 1000);
    stmt.setString(start++, level);
    stmt.setString(start++, message);
    stmt.setString(start++, tid);
    stmt.setInt(start++, session);
    // Binds run one after another from start, so with start 1 the context lands on index 6; start
    // is not advanced after this last bind.
    stmt.setString(start, context);
  }
}
