package alrador;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Class handle revoking CA certificate for administrator.
 * That also revoke all issued certificates
 */
public class RevokeCACert extends HttpServlet {

    /**
     * Destroy method for servlet.
     */
    public void destroy() {
    }

    /**
     * Process the HTTP Post request.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        try {
            //Getting request from local machine
            String addr = request.getRemoteAddr();
            if ((addr.compareTo("127.0.0.1") != 0) &&
                    !InetAddress.getByName(addr).equals(InetAddress.getByName("::1"))) {
                HtmlPage.printLoginError(response);
                //errors handling
                String currDirectory = this.getServletContext().getRealPath("/WEB-INF");
                String hostAddress = request.getRemoteHost();
                String programmsModule = "alrador/" + this.getServletName();
                ErrorsHandler.storeError(currDirectory, hostAddress,
                    programmsModule, "no permit acces error");

                return;
            }

            // Creating reference to servlet context WEB-INF directory
            String currDirectory = this.getServletContext().getRealPath("/WEB-INF");
            //Revoke CA certificate
            CAHandler newCAHandler = new CAHandler(currDirectory);
            newCAHandler.revokeCACert();
            // report that all is OK
            HtmlPage.printRevokeCACertOK(response);
        } catch (Exception e) {
            HtmlPage.printException(response);
            //errors handling
            String currDirectory = this.getServletContext().getRealPath("/WEB-INF");
            String hostAddress = request.getRemoteHost();
            String programmsModule = "alrador/" + this.getServletName();
            ErrorsHandler.storeError(currDirectory, hostAddress,
                programmsModule, e.toString());
        }
    }

    /**
     * Initialize the servlet.
     */
    public void init() throws ServletException {
    }
}
