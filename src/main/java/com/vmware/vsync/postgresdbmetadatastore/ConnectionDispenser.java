package com.vmware.vsync.postgresdbmetadatastore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionDispenser {
   private final static Log _logger = LogFactory.getLog(ConnectionDispenser.class);
   /**
    * Each thread holds its own connection. The URL and credentials below are static, so they are
    * shared by all threads and must be set before a thread first calls getConnection.
    */
   private static ThreadLocal<Connection> conn = new ThreadLocal<Connection>();
   private static String username = null;
   private static String password = null;
   private static String url = null;

   /**
    * Returns database connection to use
    *
    * @return conn connection object
    * @throws SQLException
    */
   public static Connection getConnection() throws SQLException {
      Connection res = conn.get();
      // A closed connection is replaced, so a caller can call this again after closing its
      // connection.
      if (res == null || res.isClosed()) {
         res = connectToDatabase();
         _logger.trace("Getting a new db connection from ConnectionDispenser for thread - " + Thread.currentThread());
         logConnectionStack();
      }

      conn.set(res);

      return res;
   }

   /**
    * Removes thread local db connection
    */
   public static void removeConnection() {
      _logger.trace("Removing the db connection from ConnectionDispenser for thread - " + Thread.currentThread());
      logConnectionStack();

      try {
         // The connection is closed whatever its auto-commit mode, so a transaction left open is
         // rolled back by the server. The thread slot is cleared in every case, so the thread's
         // next getConnection opens a new connection.
         if (conn.get() != null && !conn.get().isClosed()) {
            conn.get().close();
         }
      } catch (SQLException e) {
         _logger.error("Error closing the DB connection.");
      }
      conn.set(null);
   }

   /**
    * Creates a new jdbc connection
    *
    * @throws SQLException
    */
   private static Connection connectToDatabase() throws SQLException {
      return (DriverManager.getConnection(url, username, password));
   }

   public static void setUsername(String username) {
      ConnectionDispenser.username = username;
   }
   public static void setPassword(String password) {
      ConnectionDispenser.password = password;
   }
   public static void setUrl(String url) {
      ConnectionDispenser.url = url;
   }

   /**
    * Prints the stack of the connection
    */
   private static void logConnectionStack() {
      if (_logger.isTraceEnabled()) {
         StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
         _logger.trace("*****************************************");
         // Starts at 1 to skip the frame of getStackTrace itself.
         for (int i=1; i < stackTraceElements.length; i++) {
            _logger.debug(stackTraceElements[i].getClassName() + "." + stackTraceElements[i].getMethodName() + "():" + stackTraceElements[i].getLineNumber());
         }
         _logger.trace("*****************************************");
      }
   }
}
