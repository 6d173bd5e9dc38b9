/*
 * Runs a small certificate authority whose state lives in a relational database reached through
 * JDBC: it issues a self-signed CA certificate, issues user certificates signed by that CA,
 * revokes everything at once, and checks submitted certificates. Connection settings come from
 * PKI.ini under iniPath, and every public entry point reads them first and then opens its own
 * connection for each database step. User issuance (CAMain) depends on an unrevoked CA row written
 * earlier by createCACert, since it loads that CA's certificate and PKCS#8 private key to sign
 * with. Serial numbers are shared by CA and user certificates through the certinfid table, and the
 * cert and cacert rows use the same value as their key.
 */
package alrador;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Holds the user's form data and the ini directory; certificate, key and keystore helpers work on
 * values passed in, while the database methods all take or read the same three connection
 * settings.
 */
public class CAHandler
{
  /*******************************************************************
   KONSTRUKTORI
  ********************************************************************/
    
    // Konstruktor koji prima podatke koje je korisnik unio na formi za generiranje certifikta 
    public CAHandler(CertUserData u_data, String dirName) {
        // Registers the BouncyCastle provider, which the "BC" PKCS12 keystores and the certificate
        // generator depend on; addProvider returns -1 and does nothing when a provider with that
        // name is already installed, so building many handlers does not stack copies.
        Security.addProvider(new BouncyCastleProvider());
        userData = u_data;
        iniPath = dirName;
    }
  
    /**
     * Leaves userData null, so objects built here suit only the methods that never read userData:
     * validation, revocation, loading the CA certificate and the keystore password check.
     */
    public CAHandler(String dirName) {
        Security.addProvider(new BouncyCastleProvider());
        iniPath = dirName;	
    }
  
    // Metoda MAIN
    public boolean CAMain() throws Exception {
        try {
            String dbUrl = null;
            String dbUsername = null; 
            String dbPassword = null;
            
            String[] dataBaseParam = readingIniFile();
            dbUrl = dataBaseParam[0];
            dbUsername = dataBaseParam[1];
            dbPassword = dataBaseParam[2];
            
            // Provjera postoji li u bazi podataka certifikat za nekog drugog korisnika s istim imenom i prezimenom 
            boolean certInDataBase;
            certInDataBase = certIsInDataBase(userData.firstName, userData.secondName, dbUrl, dbUsername, dbPassword);
            
            // Ukoliko u bazi podataka postoji neopozvani certifikat s istim imenom i prezimenom,
            // zavrsava sa radom, inace nastavlja
            if(certInDataBase){
                // An unrevoked certificate with the same first and second name already exists, so
                // no key pair or serial is used up.
                return false;
            } 
       
            // Ucitavanje certifikata i privatnog kljuca CA-a
            Vector returnValue = loadCACertAndKeyFromDataBase(dbUrl, dbUsername, dbPassword); 
            X509Certificate  CACert = (X509Certificate)returnValue.get(0);
            PrivateKey CAPrivKey = (PrivateKey)returnValue.get(1);
            
            // Uzimanje serijskog broja za koji sa sigurnoscu znamo da je slobodan
            BigInteger serialNumber = getMaximumSerialNumber(dbUrl, dbUsername, dbPassword);

            // Ukoliko ne postoji serijski broj certifikata
            if(serialNumber == null)
                throw new Exception("Ne moze se postaviti serijski broj certifikata"); 
           
            // Generiranje RSA kljuceva korisnika
            KeyPair newKeyPair = genKeyPair("RSA", 2048);
                    
            // Stvaranje X.509 certifikata
            X509Certificate myCert = createCert(userData, newKeyPair.getPublic(), CAPrivKey, CACert, serialNumber, false);
        
            // Stvaranje PKCS12 formata za X.509 certifikat zbog eksportiranja kljuceva
            byte[] myPKCS12Cert = createPKCS12Cert(myCert, newKeyPair, userData.password);
                
            // Spremanje certifikata u bazu podataka
            storeCertInDataBase(userData.firstName, userData.secondName, userData.email, myCert, myPKCS12Cert, userData.optionForPrivateKey, dbUrl, dbUsername, dbPassword); 
            
            return true;
        } catch (Exception e) {
            throw e;
        }
    }
    
    // Metoda provjerava postoji li u bazi podataka certifikat, i ako postoji, provjerava je li opozvan ili nije
    private boolean certIsInDataBase(String firstName, String secName, String dbUrl, String dbUsername, String dbPassword) throws Exception{
        try {
            // Ukljucivanje JDBC driver klase
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            
            // Stvaranje konekcije i statementa
            Connection connDb = DriverManager.getConnection(dbUrl, dbUsername, dbPassword);
            String queryString = "SELECT userSecondName, userFirstName, crlFlag FROM cert WHERE userSecondName = ? AND userFirstName = ?";
            PreparedStatement pstmt = connDb.prepareStatement(queryString);
            pstmt.setString(1, secName);
            pstmt.setString(2, firstName);
            
            ResultSet certRS = pstmt.executeQuery();
            
            // Ako postoji skup rekorda
            while(certRS.next())
            {
                // Opozvani certifikat s istim imenom i prezimenom se preskace
                if(!certRS.getBoolean(3)){
                    connDb.close();
                    return true;
                }
            } 
            connDb.close();
            return false;
        } catch (Exception e) {
            throw e;
        }
    }
        
    // Metoda provjerava ispravnost upisane lozinke
    public boolean checkPasswordForPrivateKeyStore(byte[] keyStCert, String password) throws Exception{
        try{
            boolean retValue = true; 

            KeyStore keyST = KeyStore.getInstance("PKCS12", "BC");

            ByteBuffer buf = ByteBuffer.wrap(keyStCert);	
            // The bytes are wrapped, not copied, and read through the adapter stream defined
            // further down, so the keystore is parsed straight from the array.
            InputStream is = newInputStream(buf); 

            try{
                keyST.load(is,password.toCharArray());
            }
            catch(IOException ioe){
                retValue = false;
            }
            catch(java.security.NoSuchAlgorithmException nsae){
                retValue = false;
            }
            catch(java.security.cert.CertificateException ce){
                retValue = false;
            }
            return retValue;
        }
        catch (Exception e) {
            throw e;
        }
    }
       
    // Metoda konvertira certifikat iz java formata u javax.security format
    public static javax.security.cert.X509Certificate convertJavaToJavaxX509(X509Certificate cert) throws Exception{
        try{
            byte[] encoded = cert.getEncoded();		
            return javax.security.cert.X509Certificate.getInstance(encoded);
        }
        catch(Exception e){
            throw e;
        }
    }
    
    // Metoda konvertira certifikat iz javax.security formata u java format
    public static X509Certificate convertJavaxToJavaX509(javax.security.cert.X509Certificate cert) throws Exception{
        try{
            byte[] encoded = cert.getEncoded();
            ByteArrayInputStream bis = new ByteArrayInputStream(encoded);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate)cf.generateCertificate(bis);
        }
        catch(Exception e){
            throw e;
        }
    }
    
    // Metoda vraca niz postavljen na velicinu limit s vrijednostima iz niza sourceArray
    public static byte[] copyByteArray(byte[] sourceArray, int limit) throws Exception{
        try{
            if(limit <= 0 || limit > sourceArray.length)
                return null;

            byte[] newArray = new byte[limit];

            for(int i=0;  i < limit; i++)
                newArray[i] = sourceArray[i];

            return newArray;
        }catch (Exception e) {
            throw e;
        }
    }
  
    // Metoda uzima javni kljuc izdavatelja certifikata i stvara identifikator izdavatelja tog certifikata
    protected AuthorityKeyIdentifier createAuthorityKeyId(PublicKey pubKey) throws Exception{
        try{
            ByteArrayInputStream bais = new ByteArrayInputStream(pubKey.getEncoded());
            SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(bais).readObject());

            return new AuthorityKeyIdentifier(spki);
        }catch (Exception e) {
            throw e;
        }
    }
    
    // Metoda stvara samopotpisani certifikat za CA, ako on vec ne postoji
    public boolean createCACert() throws Exception{
    	try{
            String dbUrl = null;
            String dbUsername = null; 
            String dbPassword = null;
            
            String[] dataBaseParam = readingIniFile();
            dbUrl = dataBaseParam[0];
            dbUsername = dataBaseParam[1];
            dbPassword = dataBaseParam[2];
            
            // Ukljucivanje JDBC driver klase
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            
            // Stvaranje konekcije i statementa
            Connection connDb = DriverManager.getConnection(dbUrl, dbUsername, dbPassword);
            Statement stQuery = connDb.createStatement();
            
            // Provjera postoji li neopozvani CA certifikat
            String setRevokeFlag = "SELECT CAID FROM cacert WHERE CACrlFlag=0"; 
            ResultSet rs = stQuery.executeQuery(setRevokeFlag);
            
            if(rs.next()){
                connDb.close();
                return false;
            }
            else{
                // The connection is closed here because getMaximumSerialNumber and
                // storeCACertInDataBase open their own.
                connDb.close();
            }
            
            // Uzimanje serijskog broja za koji sa sigurnoscu znamo da je slobodan
            BigInteger serialNumber = getMaximumSerialNumber(dbUrl, dbUsername, dbPassword);
            
            // Ukoliko serijski broj(CA ID) nije dobro postavljen
            if(serialNumber == null)
                throw new Exception("Ne moze se postaviti serijski broj certifikata"); 
    	
           // Generiranje RSA kljuceva CA-a
           KeyPair newKeyPair = genKeyPair("RSA", 2048);
		
           // Stvaranje X.509 certifikata
           X509Certificate myCert = createCert(userData, newKeyPair.getPublic(), newKeyPair.getPrivate(), null, serialNumber, true);
            
           // Spremanje certifikata u bazu podataka
           storeCACertInDataBase(myCert, newKeyPair.getPrivate(), dbUrl, dbUsername, dbPassword);
            
           return true;
        }catch (Exception e) {
            throw e;
        }
    }
    
    // Metoda stvara X.509 certifikat
    public X509Certificate createCert(CertUserData newUserData, PublicKey publicKeyCert, PrivateKey CAsSecretKey, X509Certificate CACert, BigInteger serialNumber, boolean CAFlag) throws Exception{     
    	try{
            String province = new String(newUserData.province);
            String country = new String(newUserData.country);
            String commonName = new String(newUserData.commonName);	
            String email = new String(userData.email);
            String organisation = new String(userData.organisation);
            String organisationUnit = new String(userData.organisationUnit);

            // Poziv metode generateX509Name za CA ili korisnika
            X509Name certDN = null;

            if(CAFlag){
                // The CA name carries no given name or surname; generateX509Name skips null parts.
                certDN = generateX509Name(null, null, email, organisation, organisationUnit, province, country, commonName);
            }
            else{
                String userFirstName = new String(newUserData.firstName);
                String userSecondName = new String(newUserData.secondName);
                certDN = generateX509Name(userFirstName, userSecondName, email, organisation, organisationUnit, province, country, commonName);
            }	
	  
	    X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
		
	    certGen.reset();
		
            // Pravljenje certifikata i postavljanje parametara 
            if(CAFlag){
	        certGen.setIssuerDN(certDN);
            }
            else{
                // Copies the CA's subject name from its DER encoding rather than rebuilding it
                // from strings, so the issuer name in the user certificate matches the CA's
                // subject byte for byte.
                ASN1InputStream dnStream = new ASN1InputStream(new ByteArrayInputStream(CACert.getSubjectX500Principal().getEncoded()));	
                ASN1Sequence dnSequence = (ASN1Sequence)dnStream.readObject();
                certGen.setIssuerDN(new X509Name(dnSequence));
            }
	    certGen.setSubjectDN(certDN);
		
            // Ako je u pitanju CA onda stavlja dodatnu opciju da je CA
            if(CAFlag){
                // Critical BasicConstraints with cA set to true, added only to the CA's own
                // certificate.
                certGen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
            }
            
            // Dodaje ekstenziju s identifikatorom javnog kljuca certifikata
	    certGen.addExtension(X509Extensions.SubjectKeyIdentifier, false, createSubjectKeyId(publicKeyCert));
            
            if(!CAFlag){
                // Dodaje ekstenziju s CA potpisnim kljucem
                certGen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, createAuthorityKeyId(CACert.getPublicKey()));
            }	
		
            // Periodi valjanosti
            Date startDate = new Date();	// Trenutni datum
            // 24*60*60*1000 = 86,400,000 milliseconds, which fits in an int; multiplying it by the
            // long field below makes the product a long.
            long millisPerDay = 24*60*60*1000; // Broj milisekundi u jednom danu
			
            if(CAFlag){
                // The multiplication updates the field itself, so the change stays on this object
                // for later calls. From the default 730, a CA certificate gets 3,650 days.
                validCertInDays *= 5;
            }
            
            // With 730 days the end is 730 × 86,400,000 = 63,072,000,000 ms after the start,
            // measured from the current clock rather than a calendar date.
            Date endDate = new Date(startDate.getTime() + ( validCertInDays * millisPerDay) ); // Valjanost certifikata u danima
            certGen.setNotBefore(startDate);
            certGen.setNotAfter(endDate);
		
            // Da se postavi certifikatu serijski broj
            certGen.setSerialNumber(serialNumber);
		
            // Definira algoritam njime se potpisuje certifikat
            certGen.setSignatureAlgorithm("SHA256withRSA");
		
            // Postavlja javni kljuc u certifikat
            certGen.setPublicKey(publicKeyCert);
    
            // Potpisivanje certifikata privatnim kljucem CA-a
            return certGen.generateX509Certificate(CAsSecretKey);
        }catch (Exception e) {
                throw e;
        }
    }
    
    // Metoda stvara PKCS12 certifikat korisnika
    public byte[] createPKCS12Cert(X509Certificate cert, KeyPair keyPair, String password) throws Exception{
    	try{	
            KeyStore myKeySt = KeyStore.getInstance("PKCS12", "BC");
            // Loading with a null stream creates an empty keystore, which is needed before
            // setKeyEntry can be called.
            myKeySt.load(null,null);
           
            myKeySt.setKeyEntry(cert.getSerialNumber().toString(), keyPair.getPrivate(), password.toCharArray(), new X509Certificate[] { cert });
             
            // The encoded keystore must fit in MAXBUFFER (5,120) bytes; ByteBuffer.put throws
            // BufferOverflowException if it does not.
            ByteBuffer buf = ByteBuffer.allocate(MAXBUFFER);
            
            buf.clear();
           
            OutputStream os = newOutputStream(buf);
            
            myKeySt.store(os, password.toCharArray());
   
            // Each write moves the buffer position forward, so after store the position equals the
            // number of bytes written, and only that prefix is returned.
            return copyByteArray(buf.array(), buf.position());
        }catch (Exception e) {
                throw e;
        }
    }
  
    // Metoda uzima javni kljuc pravljenog certifikata i stvara identifikator vlasnika tog certifikata
    private SubjectKeyIdentifier createSubjectKeyId(PublicKey pubKey) throws Exception{
        try{
            ByteArrayInputStream bais = new ByteArrayInputStream(pubKey.getEncoded());
            SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(bais).readObject());
            
            return new SubjectKeyIdentifier(spki);
        }catch (Exception e) {
            throw e;
        }
    }
     
    // Metoda ispisuje certifikat u datoteku
    public static void exportCertInFile(X509Certificate cert, String fileName) throws Exception
    {
        try{
            File file = new File(fileName);
            byte[] buf = cert.getEncoded();
            
            FileOutputStream os = new FileOutputStream(file);
            os.write(buf);
            os.flush();
            os.close();
        }catch (Exception e) {
            throw e;
        }
    }
  
    // Metoda stvara par kljuceva za zadani algoritam
    private static KeyPair genKeyPair(String algName, int keyLen) throws Exception{
    	try{
            // The algorithm is resolved from the installed providers in their priority order;
            // keyLen is the modulus size in bits for RSA.
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algName);
            keyGen.initialize(keyLen);
            return keyGen.genKeyPair();
        }catch (Exception e) {
            throw e;
        }
    }
     
    // Metoda za generiranje X.509 imena iz zadanih podataka
    protected X509Name generateX509Name(String usersFirstName, String usersSecondName, String email, String organisation, String organisationUnit, String province, String country, String commonName) throws Exception{
    	// Builds the name in a fixed attribute order, given name, surname, email, O, OU, L, C, CN,
    	// whatever order the arguments arrive in. Each null argument is simply left out, and when
    	// all eight are null the result is null rather than an empty name.
    	try {
            Vector ordering = new Vector();
            Vector<String> attributes = new Vector<String>();
        
            if(usersFirstName != null){
                ordering.addElement(X509Name.GIVENNAME);
                attributes.addElement(usersFirstName);
            }
            if(usersSecondName != null){
                ordering.addElement(X509Name.SURNAME);
                attributes.addElement(usersSecondName);
            }
            if(email != null){
                ordering.addElement(X509Name.E);
                attributes.addElement(email);
            }
            if(organisation != null){
                ordering.addElement(X509Name.O);
                attributes.addElement(organisation);
            }
            if(organisationUnit != null){
                ordering.addElement(X509Name.OU);
                attributes.addElement(organisationUnit);
            }
            if(province != null){
                // The province value is written under the L attribute.
                ordering.addElement(X509Name.L);
                attributes.addElement(province);
            }
            if(country != null){
                ordering.addElement(X509Name.C);
                attributes.addElement(country);
            }
            if(commonName != null){
                ordering.addElement(X509Name.CN);
                attributes.addElement(commonName);
            }

            if(ordering.size() > 0){
                // The two vectors are filled together, so the OID at each index pairs with the
                // value at the same index.
                return new X509Name(ordering, attributes);	
            }
            else{
                return null;
            }	
        }catch (Exception e) {
            throw e;
        }
    }
  
    // Metoda vraca certifikat u Base64 formatu za ispis
    public static byte[] getBase64Cert(byte[] cert) throws Exception{
        try{
            byte[] certBase64 = null;
      
            certBase64 = Base64.encode(cert);
            String certToString = new String(certBase64);
            
            // Certifikat ima u Base64 maximalno 64 znakova u liniji i ostale u sljedecoj
            StringBuffer strBuff = new StringBuffer(certToString);
            
            // Svaki umetnuti znak novog reda pomice sljedecu poziciju za 65
            for(int i=64; i < strBuff.length(); i+=65){
                // Inserting a newline shifts the rest of the text by one, so the next break lands
                // at i+65. For a 130-character string, breaks go in at 64 and then 129, giving
                // lines of 64, 64 and 2 characters.
                strBuff.insert(i, "\n");
            }
                
            certToString = strBuff.toString();
            certToString = "-----BEGIN CERTIFICATE-----\n" + certToString + "\n-----END CERTIFICATE-----";
        
            certBase64 = certToString.getBytes("UTF-8");
        
            return certBase64;
        }catch (Exception e) {
            throw e;
        }
    } 
   
    // Metoda za podizanje najviseg CA ID korisnika i povecavanje za jedan(novi serijski broj), ako je baza podataka prazna postavlja pocetni na '1'
    protected BigInteger getMaximumSerialNumber(String dbUrl, String dbUsername, String dbPassword) throws Exception{
        try{
            // Ukljucivanje JDBC driver klase 
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            
            // Stvaranje konekcije i statementa 
            Connection connDb = DriverManager.getConnection(dbUrl, dbUsername, dbPassword);
            Statement stQuery = connDb.createStatement();
            ResultSet certRS = stQuery.executeQuery("SELECT MAX(serialNumber) FROM certinfid");
            
            BigInteger serNumb = null;
            // An aggregate query always returns exactly one row, so next() is called without
            // checking; MAX over an empty table yields SQL NULL, which getString reports as null.
            certRS.next();		
            
            // Ako tablica certinfid nije prazna
            if(certRS.getString(1) != null)
            {
                // The maximum is read as an int, so serials are handled as 32-bit values here and
                // in the inserts that use intValue().
                serNumb = BigInteger.valueOf(certRS.getInt(1)+1);
                connDb.close();
                return serNumb;
            }
            
            // Ako je certinfid prazan, provjerava i tablicu cacert za serijski broj(CA ID)
            certRS = stQuery.executeQuery("SELECT MAX(CAID) FROM cacert");
            certRS.next();
  
            // Ako tablica cacert nije prazna
            if(certRS.getString(1) != null)
            {
                serNumb = BigInteger.valueOf(certRS.getInt(1)+1);
            }
            else
            {
  	        // U slucaju da je baza podataka potpuno prazna
                // CA certifikat uzima serijski broj 1
                serNumb = BigInteger.ONE;
            }
            connDb.close();
            return serNumb;
        }catch (Exception e) {
            throw e;
        }
    }
    
    // Metoda ucitava CA certifitakt i privatni kljuc iz baze podataka
    private Vector loadCACertAndKeyFromDataBase(String dbUrl, String dbUsername, String dbPassword) throws Exception{
        try{
            // Ukljucivanje JDBC driver klase
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            
            // Stvaranje konekcije i statementa 
            Connection connDb = DriverManager.getConnection(dbUrl, dbUsername, dbPassword);
            Statement stQuery = connDb.createStatement();
            ResultSet certRS = stQuery.executeQuery("SELECT CACert, CAPrivateKey FROM cacert WHERE CACrlFlag=0");
  
            // Deklaracija CA certifikata i privatnog kljuca za kasnije koristenje
            X509Certificate CACert = null;
            PrivateKey privKey = null;
            
            // Ukoliko nije vracen prazan rezultat
            if(certRS.next())
            {    
  		// Uzimanje svog byte formata cacertifikata i CA privatnog kljuca iz baze podataka
                CACert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certRS.getBytes(1)));
                // The stored key bytes are PrivateKey.getEncoded() from storeCACertInDataBase,
                // which for RSA is PKCS#8, so they decode with PKCS8EncodedKeySpec.
                privKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(certRS.getBytes(2)));
            }
            connDb.close();
            
            Vector returnValue = new Vector();
        
            returnValue.add(CACert);
            returnValue.add(privKey);
            
            return returnValue;
        }catch (Exception e) {
            throw e;
        }
    }
  
    // Ucitavanje CA-ovog samopotpisanog certifikata u Base64 obliku
    public byte[] loadCACertFromDataBase() throws Exception{
        try{
            String dbUrl = null;
            String dbUsername = null; 
            String dbPassword = null;
            
            String[] dataBaseParam = readingIniFile();
            dbUrl = dataBaseParam[0];
            dbUsername = dataBaseParam[1];
            dbPassword = dataBaseParam[2];
            
            // Ukljucivanje JDBC driver klase
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            
            // Stvaranje konekcije i statementa 
            Connection connDb = DriverManager.getConnection(dbUrl, dbUsername, dbPassword);
            Statement stQuery = connDb.createStatement();	
	    ResultSet certRS = stQuery.executeQuery("SELECT CACert FROM cacert WHERE CACrlFlag= 0");
 	
            // Deklaracija CA certifikata za kasnije koristenje
            X509Certificate CACert = null;
            
            // Ukoliko nije vracen prazan rezultat
            if(certRS.next())
            {    
  	 	// Uzimanje byte formata CA samopotpisanog certifikata iz baze podataka	
  	 	CACert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certRS.getBytes(1)));	
            }
            connDb.close();
            
            // Povratna vrijednost u obliku polja BYTE[]
            return getBase64Cert(CACert.getEncoded());
        }catch (Exception e) {
                throw e;
        }
    }

    // Potporne metode za ispravan rad s PKCS12 ByteBuffer metodama
    public static InputStream newInputStream(final ByteBuffer buf) 
    {
        return new InputStream() 
        {
            @Override
            public synchronized int read(byte[] bytes, int off, int len) throws IOException 
            {
                if (!buf.hasRemaining())
                    return -1;

                // Read only what's left
                len = Math.min(len, buf.remaining());
                buf.get(bytes, off, len);
                return len;
            }
            @Override
            public synchronized int read() throws IOException 
            {
                if (!buf.hasRemaining()) 
                    return -1;
                
                // ByteBuffer.get returns a signed byte, so it is masked to the 0-255 range that
                // InputStream.read promises.
                return buf.get() & 0xFF;
            }
        };
    }
   
    /**
     * Adapts a ByteBuffer to OutputStream. Writes go at the current position and move it forward;
     * the caller reads the position afterwards to learn how many bytes were written.
     */
    public static OutputStream newOutputStream(final ByteBuffer buf)
    {
        return new OutputStream()
        {
            @Override
            public synchronized void write(byte[] bytes, int off, int len)throws IOException
            {
                buf.put(bytes, off, len);
            }
            @Override
            public synchronized void write(int b)throws IOException
            {
                buf.put( (byte) b);
            }
        };
    }
    
    // Metoda cita ini datoteku i vraca parametere za spajanje s bazom podataka
    public String[] readingIniFile()throws Exception{
        // Reads dbUrl, dbUsername and dbPassword from PKI.ini and returns them at indexes 0, 1 and
        // 2, the order every caller expects. The path is built with the platform's separator.
        try{
            String[] dataBaseParam = new String[3];

            Properties PKIProp = new Properties();
            
            FileInputStream ini_file = new FileInputStream(iniPath + File.separator + "PKI.ini");
            PKIProp.load(ini_file);
            ini_file.close();

            // URL and user name are trimmed but the password is kept exactly as written; if either
            // of the first two keys is missing, getProperty returns null and trim throws
            // NullPointerException.
            dataBaseParam[0] = PKIProp.getProperty("dbUrl").trim();
            dataBaseParam[1] = PKIProp.getProperty("dbUsername").trim();
            dataBaseParam[2] = PKIProp.getProperty("dbPassword");

            return dataBaseParam;
        }catch (Exception e) {
                throw e;
        }
    }
    
    // Metoda za opoziv certifikata CA-a
    public void revokeCACert()throws Exception{
        Connection connDb = null;
        try{
            String dbUrl = null;
            String dbUsername = null; 
            String dbPassword = null;
            
            String[] dataBaseParam = readingIniFile();
            dbUrl = dataBaseParam[0];
            dbUsername = dataBaseParam[1];
            dbPassword = dataBaseParam[2];
            
            // Times are stored as 14-digit strings (year, month, day, hour, minute, second), the
            // same format used by the insert methods.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	
            Date revDate = new Date();
            
            // Ukljucivanje JDBC driver klase
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            
            // Stvaranje konekcije i statementa
            connDb = DriverManager.getConnection(dbUrl, dbUsername, dbPassword);
            Statement stQuery = connDb.createStatement();
            
            // Postavljene ne opozvanih certifikata na opozvanost
            String setRevokeFlag = "UPDATE cacert SET CACrlFlag=1 WHERE CACrlFlag=0"; 
            stQuery.executeUpdate(setRevokeFlag);
            
            // In certinfid, validFlag 1 marks a revoked serial; validatingCertificate reads it
            // with that meaning.
            setRevokeFlag = "UPDATE certinfid SET validFlag=1, revokeDate=? WHERE validFlag=0";

            PreparedStatement pstmt = connDb.prepareStatement(setRevokeFlag);
            // Postavljane prvog parametra
            pstmt.setString(1, sdf.format(revDate));
            pstmt.executeUpdate();
            
            setRevokeFlag = "UPDATE cert SET crlFlag=1 WHERE crlFlag=0"; 
            stQuery.executeUpdate(setRevokeFlag);
          }catch (Exception e) {
                throw e;
          }finally{
                if(connDb != null)
                    connDb.close();
          }
    }
    
    // Metoda za pohranu samopotpisanog certifikata CA-a u bazu podataka
    public int storeCACertInDataBase(X509Certificate CACert, PrivateKey PrivKey, String dbUrl, String dbUsername, String dbPassword) throws Exception{
        Connection connDb = null;
        try
        {
            // Ukljucivanje JDBC driver klase
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            
            // Stvaranje konekcije
            connDb = DriverManager.getConnection(dbUrl, dbUsername, dbPassword);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
 	
            String sqlcertinfid = "INSERT INTO certinfid (serialNumber, startDate, endDate, revokeDate) VALUES (?,?,?,?)";
            PreparedStatement pstmt = connDb.prepareStatement(sqlcertinfid);
            
            // intValue keeps only the low 32 bits of the serial; serials from
            // getMaximumSerialNumber start at 1 and grow by one.
            pstmt.setInt(1, CACert.getSerialNumber().intValue());
            pstmt.setString(2, sdf.format(CACert.getNotBefore()));
            pstmt.setString(3, sdf.format(CACert.getNotAfter()));
            // revokeDate is filled with the notAfter time at insert; revokeCACert overwrites it
            // with the actual revocation time.
            pstmt.setString(4, sdf.format(CACert.getNotAfter()));
            pstmt.executeUpdate();
	
            // Priprema query
            String sql = "INSERT INTO cacert (CAID, CAName, CACert, CAPrivateKey) VALUES (?,?,?,?)";
            pstmt = connDb.prepareStatement(sql);
            pstmt.setInt(1, CACert.getSerialNumber().intValue());
            // The CA name is taken from the userData field, not from the certificate.
            pstmt.setString(2, userData.commonName);
            pstmt.setBytes(3, CACert.getEncoded());
            pstmt.setBytes(4, PrivKey.getEncoded());

            // Pozivanje query
            return pstmt.executeUpdate();
        }catch (Exception e) {
            throw e;
        }finally{
            if(connDb != null)
                connDb.close();
        }
    }
     
    // Metoda za pohranu certifikata u bazu podataka
    public int storeCertInDataBase(String userFirstName, String userSecName, String userMail, X509Certificate userCert, byte[] userCertKeys, int downloadKeyFlag, String dbUrl, String dbUsername, String dbPassword) throws Exception{
        Connection connDb = null;
        try{
            // Ukljucivanje JDBC driver klase
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            
            // Stvaranje konekcije
            connDb = DriverManager.getConnection(dbUrl, dbUsername, dbPassword);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
 
            // Upis serijskog broja i datuma certifikata u tablicu certinfid
            String sqlcertinfid = "INSERT INTO certinfid (serialNumber, startDate, endDate, revokeDate) VALUES (?,?,?,?)";
            PreparedStatement pstmt = connDb.prepareStatement(sqlcertinfid);
            pstmt.setInt(1, userCert.getSerialNumber().intValue());
            pstmt.setString(2, sdf.format(userCert.getNotBefore()));
            pstmt.setString(3, sdf.format(userCert.getNotAfter()));
            // As for the CA, revokeDate starts out equal to notAfter until revokeCACert overwrites
            // it.
            pstmt.setString(4, sdf.format(userCert.getNotAfter()));
            pstmt.executeUpdate();
            
            // Priprema query
            String sqlcert = "INSERT INTO cert (certID, userSecondName, userFirstName, userMailAddress, certData, certKeys, downloadKeyFlag) VALUES (?,?,?,?,?,?,?)";
            pstmt = connDb.prepareStatement(sqlcert);
            pstmt.setInt(1, userCert.getSerialNumber().intValue());
            pstmt.setString(2, userSecName);
            pstmt.setString(3, userFirstName);
            pstmt.setString(4, userMail);
            pstmt.setBytes(5, userCert.getEncoded());	
            pstmt.setBytes(6, userCertKeys);
            pstmt.setInt(7, downloadKeyFlag);
		
            // Pozivanje query
            return pstmt.executeUpdate();
        }catch (Exception e) {
                throw e;
        }finally{
            if(connDb != null)
                connDb.close();
        }
    }
  
    // Metoda za validaciju certifikata: potpis CA-a, valjanost i opozvanost
    public String validatingCertificate(byte[] certBytes) throws Exception
    {
        try
        {
            String dbUrl = null;
            String dbUsername = null; 
            String dbPassword = null;
            
            String[] dataBaseParam = readingIniFile();
            dbUrl = dataBaseParam[0];
            dbUsername = dataBaseParam[1];
            dbPassword = dataBaseParam[2];
            String message = "OK";
   	
   	// Konverzija certifikata
	X509Certificate cert = null;
	
	try{
            cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certBytes));
            
	}catch(Exception e){
            return "Datoteka nije certifikat!";
        }    
	
   	// Ucitavanje CA certifikata
	Vector returnValue = loadCACertAndKeyFromDataBase(dbUrl, dbUsername, dbPassword);
	X509Certificate CACert = (X509Certificate)returnValue.get(0);

	// Bez neopozvanog CA certifikata opozvani su i svi certifikati koje je CA izdao
	if(CACert == null)
	    return "Certifikat je opozvan!";
   		
       	try
       	{
            // verify throws SignatureException when a different key signed the certificate, which
            // is reported as another CA being the issuer.
            cert.verify(CACert.getPublicKey());
       	    cert.checkValidity();
       	    
       	    // Ukljucivanje JDBC driver klase
            Class.forName("com.mysql.jdbc.Driver").newInstance();
   		
       	    // Stvaranje konekcije
            Connection connDb = DriverManager.getConnection(dbUrl, dbUsername, dbPassword);
    		
            String queryString = "SELECT validFlag FROM certinfid WHERE serialNumber=?";
            PreparedStatement pstmt = connDb.prepareStatement(queryString);
            pstmt.setInt(1, cert.getSerialNumber().intValue());
    		
            ResultSet certRS = pstmt.executeQuery();
    	
            // A serial with no certinfid row is not treated as revoked, so the message stays "OK".
            if(certRS.next())
            {
                boolean validFlag = certRS.getBoolean(1);
    		    
                if(validFlag)
                    message = "Certifikat je opozvan!";
            }
            connDb.close();			
    			    
            return message;
       	}
        catch (CertificateExpiredException cee)
        {
            return "Certifikat je istekao!";
        }
        catch (CertificateNotYetValidException cnyve)
        {
            return "Certifikat nije još počeo vrijediti!";
        }
        catch (NoSuchAlgorithmException nsae)
        {
            return "Certifikat je neispravan!";
        }
        catch (InvalidKeyException ike)
        {
            return "Certifikat je neispravan!";
        }
        catch (NoSuchProviderException nspe)
        {
            return "Certifikat je neispravan!";
        }
        catch (SignatureException se)
        {
            return "Certifikat je izdao neki drugi CA!";
        }
        catch (CertificateException ce)
        {
            return "Certifikat je neispravan!";
        }
        }catch (Exception e) {
            throw e;
        }
    }
    
  //*******************************************************************
  // Podatkovni clanovi
  //*******************************************************************
  private int MAXBUFFER = 5*1024; // Konstanta najveci broj byte u spremniku od 5KB
  /**
   * Form data for the certificate being issued; null when the directory-only constructor was used.
   */
  private CertUserData userData;  
  /**
   * Validity in days used by createCert; a CA certificate multiplies it by five in place.
   */
  private long validCertInDays = 730;
  /**
   * Directory holding PKI.ini; readingIniFile appends the file name with the platform's separator.
   */
  private String iniPath = null;
}
