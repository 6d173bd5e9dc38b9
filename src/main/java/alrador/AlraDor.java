/*
 * Serves the administrator menu. A POST from any address other than IPv4 or IPv6 loopback gets a
 * login error page and an error row is logged. Otherwise the image-button parameter that was
 * submitted picks which HtmlPage form is written back. Any exception is turned into an exception
 * page plus a logged error, so the servlet never rethrows.
 */
package alrador;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** PKI Administrator servlet */
public class AlraDor extends HttpServlet {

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
            // The string compare handles the IPv4 form directly. The IPv6 case goes through
            // InetAddress equality, so any textual spelling of the loopback address, compressed or
            // expanded, matches "::1".
            if ((addr.compareTo("127.0.0.1") != 0) &&
                    !InetAddress.getByName(addr).equals(InetAddress.getByName("::1"))) {
                HtmlPage.printLoginError(response);
                //errors handling
                String currDirectory = this.getServletContext().getRealPath("/WEB-INF");
                String hostAddress = request.getRemoteHost();
                // The module name joins a fixed prefix with the servlet name from the deployment
                // configuration, so each logged row shows which servlet handled the request.
                String programmsModule = "alrador/" + this.getServletName();
                ErrorsHandler.storeError(currDirectory, hostAddress,
                    programmsModule, "no permit acces error");

                return;
            }

            //Getting buttons clicks
            String varNaslovnica = request.getParameter("naslovnica.x");
            String varIzdavanje = request.getParameter("izdavanje.x");
            String varCAOpoziv = request.getParameter("caopoziv.x");
            String varVremIstek = request.getParameter("vremistek.x");
            String varDownloadKeys = request.getParameter("downloadkeys.x");
            String varUserOpoziv = request.getParameter("useropoziv.x");

            /*
             * Check buttons that is pressed,
             * if button is pressed corresponding window is defined
             */
            if (varNaslovnica != null) {
                // The buttons are tested in this fixed order, so if a request carries several ".x"
                // parameters only the first match is served. With none present, nothing is written
                // to the response.
                HtmlPage.printNaslovnica(response, null);
            } else if (varIzdavanje != null) {
                HtmlPage.printIzdavanje(response, null);
            } else if (varCAOpoziv != null) {
                HtmlPage.printRevokeCACert(response, null);
            } else if (varVremIstek != null) {
                HtmlPage.printRevokeTimeCert(response, null);
            } else if (varDownloadKeys != null) {
                HtmlPage.printDownloadKeys(response, null);
            } else if (varUserOpoziv != null) {
                HtmlPage.printRevokeUserCert(response, null);
            }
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
