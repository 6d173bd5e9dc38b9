/*
 * Plain data holder for the details of a certificate to be created. Callers fill the public fields
 * directly, and cloneObject gives a copy whose strings are new instances and whose numeric fields
 * are copied by value.
 */
package alrador;

/*
 * Structure to hold all information for private key and
 * certificate to be generated.
 */
public class CertUserData {
    public String firstName = null,
        secondName = null,
        email = null,
        province = null,
        country = null,
        organisation = null,
        organisationUnit = null,
        commonName = null,
        password = null;
    public long certValidInDays;
    public int optionForPrivateKey;

    /* Creates New Object of CertUserData*/
    public CertUserData() {
    }

    /* Clone the object*/
    public CertUserData cloneObject() {
        CertUserData newCertUserData = new CertUserData();
        // Each String field goes through the String copy constructor, so every one of them must be
        // non-null here or the copy throws NullPointerException before anything is returned.
        newCertUserData.firstName = new String(this.firstName);
        newCertUserData.secondName = new String(this.secondName);
        newCertUserData.email = new String(this.email);
        newCertUserData.province = new String(this.province);
        newCertUserData.country = new String(this.country);
        newCertUserData.commonName = new String(this.commonName);
        newCertUserData.organisation = new String(this.organisation);
        newCertUserData.organisationUnit = new String(this.organisationUnit);
        newCertUserData.password = new String(this.password);
        newCertUserData.optionForPrivateKey = this.optionForPrivateKey;
        newCertUserData.certValidInDays = this.certValidInDays;

        return newCertUserData;
    }

}
