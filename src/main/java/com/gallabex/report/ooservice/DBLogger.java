/*
 * Reads JDBC settings once, tests them with a single connection, and then records conversion jobs
 * and free-text notes as rows in the OO_SERVICE table. Configuration lives in static fields filled
 * by the private constructor, which getInstance runs on first use. The static initialized flag
 * gates both log methods, which return at once when it is false. Each log call opens its own
 * connection, inserts one row through the null-mapping setters, and closes the connection again.
 * Insert failures are reported as warnings and never reach the caller.
 */
package com.gallabex.report.ooservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBLogger {


	private static final Logger log = Logger.getLogger("global");

    private static final String jdbcFileName = "jdbc.properties";

    /**
     * Set only after the file was read and a test connection opened; while false, no database
     * access happens.
     */
    protected static boolean initialized = false;
    protected static String driver = null;
    protected static String url = null;
    protected static String user = null;
    protected static String password = null;

    private static DBLogger instance;
    /**
     * Creates the instance lazily, so the first call also pays for reading the file and opening
     * the test connection.
     */
    public static DBLogger getInstance() {
    	if (instance == null) {
    		instance = new DBLogger();
    	}

		return instance;
    }

    //try to read the JDBC configuration
    private DBLogger() {

    	try {
			// first look into the working directory

			File file = new File(System.getProperty("user.dir"), jdbcFileName);

			// The file under user.dir is tried first, and jdbcFileName as a relative path only
			// when it is absent.
			if (file.exists()) {
				log.log(Level.INFO, "Reading JDBC configuration from file " + file.getPath());
			}
			else {
				// fall back to the relative path
				file = new File(jdbcFileName);

				if (file.exists()) {
					log.log(Level.INFO, "Reading JDBC configuration from file " + file.getPath());
				} else {
					log.severe("Couldn't find JDBC configuration");
					// Without a file, initialized stays false and logging stays off for this
					// instance.
					return;
				}

			}

            // load properties
            Properties p = new Properties();

            try (FileInputStream fis = new FileInputStream(file)) {
                p.load(fis);
            }
            // Missing keys give null; a null driver makes Class.forName throw below, which also
            // leaves logging off.
            driver = p.getProperty("driver");
            url = p.getProperty("url");
            user = p.getProperty("user");
            password = p.getProperty("password");

        } catch (Exception e) {
			log.log(Level.SEVERE, "Couldn't read JDBC configuration", e);
        	return;
        }

        // check if JDBC configuration is ok
        try {
            // Only a configuration that really connects enables logging.
            Class.forName(driver);
            Connection con = DriverManager.getConnection(url, user, password);
            con.close();

        } catch (Exception e) {
			log.log(Level.SEVERE, "JDBC configuration doesn't work properly", e);
        	return;
        }

        initialized = true;
    }

    /**
     * Any failure here, including a job whose data is null, is logged as a warning and swallowed,
     * so the declared checked exceptions never leave this body.
     */
    public void log(OOJob ooJob) throws SQLException, IOException, ClassNotFoundException {
    	if (!initialized) {
    		return;
    	}

    	Connection con = null;
        PreparedStatement ps = null;

        try {
            con = DriverManager.getConnection(url, user, password);

            StringBuffer sql = new StringBuffer();

            sql.append("insert into OO_SERVICE (LOG_TIME, NOTE, START_TIME, END_TIME, CLIENT, INPUT_FORMAT, OUTPUT_FORMAT");
            sql.append(", DATA_LENGTH, META_INFO, FAIL_COUNT, JOB_NO)");
            sql.append(" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            ps = con.prepareStatement(sql.toString());

            // col runs from 1 to 11 in the order of the column list; a new column needs a
            // placeholder and a setter at the same position.
            int col = 1;
            setDate(ps, col++, new Date()); // LOG_TIME
            setString(ps, col++, "OOJob"); // NOTE
            setDate(ps, col++, ooJob.getStartTime()); // START_TIME
            setDate(ps, col++, ooJob.getEndTime()); // END_TIME
            setString(ps, col++, ooJob.getClient()); // CLIENT
            setString(ps, col++, ooJob.getInputFormat()); // INPUT_FORMAT
            setString(ps, col++, ooJob.getOutputFormat()); // OUTPUT_FORMAT
            // DATA_LENGTH is the size of the input document, not of the result.
            setInteger(ps, col++, ooJob.getData().length); // DATA_LENGTH
            setString(ps, col++, ooJob.getMetaInfo()); // META_INFO
            setInteger(ps, col++, ooJob.getFailCount()); // FAIL_COUNT
            setInteger(ps, col++, ooJob.getJobNo()); // JOB_NO

            ps.executeUpdate();

        } catch (Exception e) {
            log.log(Level.WARNING, "Couldn't log into database", e);
        	return;

        } finally {
        	close(con, ps);
        }
    }

    /**
     * Only LOG_TIME and NOTE are set; this insert leaves every other column out.
     */
    public void log(String note) throws SQLException, IOException, ClassNotFoundException {
    	if (!initialized) {
    		return;
    	}

    	Connection con = null;
        PreparedStatement ps = null;

        try {
            con = DriverManager.getConnection(url, user, password);

            StringBuffer sql = new StringBuffer();

            sql.append("insert into OO_SERVICE (LOG_TIME, NOTE)");
            sql.append(" values (?, ?)");
            ps = con.prepareStatement(sql.toString());

            int col = 1;
            setDate(ps, col++, new Date()); // LOG_TIME
            setString(ps, col++, note); // NOTE

            ps.executeUpdate();

        } catch (Exception e) {
            log.log(Level.WARNING, "Couldn't log into database", e);
        	return;

        } finally {
        	close(con, ps);
        }
    }


    /**
     * Closes the statement before its connection, ignoring close errors so they cannot hide the
     * insert's outcome.
     */
    private void close(Connection con, PreparedStatement ps) {
        try {if (ps != null) ps.close();} catch (Exception e) {}
        try {if (con != null) con.close();} catch (Exception e) {}

    }

    /**
     * Blank text counts as missing: both "" and "  " become a CHAR NULL, while other values are
     * stored untrimmed.
     */
    public static void setString(PreparedStatement ps, int column, String value) throws SQLException {
    	if (value == null || value.trim().length() == 0) {
    		ps.setNull(column, Types.CHAR);
    	} else {
    		ps.setString(column, value);
    	}
    }


    /**
     * failCount is an int and is boxed on the way in, so it is never null; jobNo may be.
     */
    public static void setInteger(PreparedStatement ps, int column, Integer value) throws SQLException {

    	if (value == null) {
			ps.setNull(column, Types.NUMERIC);
		} else {
			ps.setInt(column, value);
		}
    }

    /**
     * Keeps millisecond precision through getTime; null becomes a TIMESTAMP NULL.
     */
    public static void setDate(PreparedStatement ps, int column, Date value) throws SQLException {

    	if (value == null) {
			ps.setNull(column, Types.TIMESTAMP);
		} else {
			ps.setTimestamp(column, new Timestamp(value.getTime()));
		}
    }

    /**
     * Booleans are stored as 1 or 0 in an integer column.
     */
    public static void setBoolean(PreparedStatement ps, int column, boolean value) throws SQLException {

    	if (value) {
			ps.setInt(column, 1);
		} else {
			ps.setInt(column, 0);
		}
    }

}
