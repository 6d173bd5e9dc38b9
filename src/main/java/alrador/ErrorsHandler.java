/*
 * Writes one diagnostic row per call into the errors table, using database settings that CAHandler
 * reads from the configuration under the given WEB-INF directory. Every failure, from reading the
 * settings to the insert, is caught and dropped. Callers can therefore log from inside their own
 * catch blocks without a second exception escaping.
 */
package alrador;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 *  Errors Handler
 */
public class ErrorsHandler {

    /*
     * Static method for updating db with error for catching servlet errors
     */
    static void storeError(String currDirectory, String hostAddress,
        String programsModul, String error) {
        Connection connDb = null;
        try {
            //Getting database parameters from configuration file
            String dbUrl = null;
            String dbUsername = null;
            String dbPassword = null;
            CAHandler cah = new CAHandler(currDirectory);
            String[] dataBaseParam = cah.readingIniFile();
            dbUrl = dataBaseParam[0];
            dbUsername = dataBaseParam[1];
            dbPassword = dataBaseParam[2];

            //Getting current time
            Date dateAndTime = new Date();
            // The timestamp is stored as a fixed-width 14-digit string, so rows sort by time even
            // when compared as text.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

            Class.forName("com.mysql.jdbc.Driver").newInstance();
            connDb = DriverManager.getConnection(dbUrl,
                    dbUsername, dbPassword);
            //Setting error to database
            String sqlErrInsert = "INSERT INTO errors VALUES(?,?,?,?)";

            // The four values are positional (timestamp, host, module, message), so the errors
            // table must have exactly these four columns in this order.
            PreparedStatement pstmt = connDb.prepareStatement(sqlErrInsert);
            pstmt.setString(1, sdf.format(dateAndTime));
            pstmt.setString(2, hostAddress);
            pstmt.setString(3, programsModul);
            pstmt.setString(4, error);
            pstmt.executeUpdate();
        } catch (Exception e) {
        } finally {
            //Close connection with database
            try {
                if (connDb != null) {
                    connDb.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
