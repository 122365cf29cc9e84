package org.apache.zookeeper.server.auth;

import java.io.IOException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test case to validate the authorisation for SASL authorised clients.
 * Default Test case configuration is to get the principal short name which is performed by the Kerberos auth_to_local rules.
 */
public class SASLAuthenticationProviderTest {

    /**
     * auth_to_local rules, installed only while getAuthorisedId builds an id.
     */
    static String rules;

    @BeforeClass
    public static void init() {
        StringBuilder sb = new StringBuilder();
        // [1:$1] maps a one-component principal such as zk@realm to "zk". [2:$1] maps a
        // two-component one such as zk/hadoop@realm to "zk".
        sb.append("RULE:[1:$1]");
        sb.append("\n");
        sb.append("RULE:[2:$1]"); // rule for two-component principals
        rules = sb.toString();
    }

    @AfterClass
    public static void destroy() {
        // Cleared after the class as well, in case getAuthorisedId did not reach its own clear.
        System.clearProperty("zookeeper.security.auth_to_local");
    }

    @Test
    public void testEnsureOldBehaviour() throws IOException
    {
        //Keeping host and realm in the client principal
        test(false,false,false,"zk/hadoop@realm","zk/hadoop@realm",true);
        // With no flags and no short-name comparison, the id is the full principal and only an
        // identical ACL matches.
        test(false,false,false,"zk/hadoop@realm","zk",false);
        test(false,false,false,"zk/hadoop@realm","zk/hadoop",false);
        test(false,false,false,"zk/hadoop@realm","zk@realm",false);

        //removing host from the principal
        test(true,false,false,"zk/hadoop@realm","zk@realm",true);
        test(true,false,false,"zk/hadoop@realm","zk/hadoop@realm",false);
        test(true,false,false,"zk/hadoop@realm","zk",false);

        //removing realm from the principal
        test(false,true,false,"zk/hadoop@realm","zk/hadoop",true);
        test(false,true,false,"zk/hadoop@realm","zk/hadoop@realm",false);
        test(false,true,false,"zk/hadoop@realm","zk",false);

        //removing host and realm from principal
        test(true,true,false,"zk/hadoop@realm","zk",true);
        test(true,true,false,"zk/hadoop@realm","zk/hadoop@realm",false);
        test(true,true,false,"zk/hadoop@realm","zk/hadoop",false);

        //With no host
        //removing host from the principal
        test(true,false,false,"zk@realm","zk@realm",true);
        test(true,false,false,"zk@realm","zk",false);

        //removing realm from the principal
        test(false,true,false,"zk@realm","zk",true);
        test(false,true,false,"zk@realm","zk@realm",false);

        //removing host and realm from principal
        test(true,true,false,"zk@realm","zk",true);
        test(true,true,false,"zk@realm","zk@realm",false);
    }

    @Test
    public void testSameRealmACLs() throws IOException
    {
        // With short-name comparison these expectations require any ACL whose first component is
        // zk to match. The exception is "zk/hadoop", which matches only when the realm was removed
        // from the id.
        String clientPrincipal = "zk/hadoop@realm";
        //Keeping host and realm in the client principal
        test(false, false,true, clientPrincipal, "zk/hadoop@realm", true);
        test(false, false,true, clientPrincipal, "zk/hadoop", false);
        test(false, false,true, clientPrincipal, "zk@realm", true);
        test(false, false,true, clientPrincipal, "zk", true);

        //removing host from the principal
        test(true, false,true, clientPrincipal, "zk/hadoop@realm", true);
        test(true, false,true, clientPrincipal, "zk/hadoop", false);
        test(true, false,true, clientPrincipal, "zk@realm", true);
        test(true, false,true, clientPrincipal, "zk", true);

        //removing realm from the principal
        test(false, true,true, clientPrincipal, "zk/hadoop@realm", true);
        test(false, true,true, clientPrincipal, "zk/hadoop", true);
        test(false, true,true, clientPrincipal, "zk@realm", true);
        test(false, true,true, clientPrincipal, "zk", true);

        //removing host and realm from principal
        test(true, true,true, clientPrincipal, "zk/hadoop@realm", true);
        test(true, true,true, clientPrincipal, "zk/hadoop", false);
        test(true, true,true, clientPrincipal, "zk@realm", true);
        test(true, true,true, clientPrincipal, "zk", true);

        //With no host
        clientPrincipal = "zk@realm";
        //Keeping host and realm in the client principal
        test(false, false,true, clientPrincipal, "zk@realm", true);
        test(false, false,true, clientPrincipal, "zk", true);

        //removing host from the principal
        test(true, false,true, clientPrincipal, "zk@realm", true);
        test(true, false,true, clientPrincipal, "zk", true);

        //removing realm from the principal
        test(false, true,true, clientPrincipal, "zk@realm", true);
        test(false, true,true, clientPrincipal, "zk", true);

        //removing host and realm from principal
        test(true, true,true, clientPrincipal, "zk@realm", true);
        test(true, true,true, clientPrincipal, "zk", true);
    }

    @Test
    public void testCrossRealmACLs() throws IOException
    {
        // Realms differ from the ACLs here. Matches depend on the first component, so "zk2" and
        // "zk/hadoop2" never match.
        String clientPrincipal = "zk/hadoop@realm1";
        //Keeping host and realm in the client principal
        test(false, false,true, clientPrincipal, "zk/hadoop@realm2", true);
        test(false, false,true, clientPrincipal, "zk/hadoop2", false);
        test(false, false,true, clientPrincipal, "zk@realm2", true);
        test(false, false,true, clientPrincipal, "zk2", false);

        //removing host from the principal
        test(true, false,true, clientPrincipal, "zk/hadoop@realm2", true);
        test(true, false,true, clientPrincipal, "zk/hadoop2", false);
        test(true, false,true, clientPrincipal, "zk@realm2", true);
        test(true, false,true, clientPrincipal, "zk2", false);

        //removing realm from the principal
        test(false, true,true, clientPrincipal, "zk/hadoop@realm2", true);
        test(false, true,true, clientPrincipal, "zk/hadoop2", false);
        test(false, true,true, clientPrincipal, "zk@realm2", true);
        test(false, true,true, clientPrincipal, "zk2", false);

        //removing host and realm from principal
        test(true, true,true, clientPrincipal, "zk/hadoop@realm2", true);
        test(true, true,true, clientPrincipal, "zk/hadoop2", false);
        test(true, true,true, clientPrincipal, "zk@realm2", true);
        test(true, true,true, clientPrincipal, "zk2", false);

        //With no host
        clientPrincipal = "zk@realm1";
        //Keeping host and realm in the client principal
        test(false, false,true, clientPrincipal, "zk@realm2", true);
        test(false, false,true, clientPrincipal, "zk2", false);

        //removing host from the principal
        test(true, false,true, clientPrincipal, "zk@realm2", true);
        test(true, false,true, clientPrincipal, "zk2", false);

        //removing realm from the principal
        test(false, true,true, clientPrincipal, "zk@realm2", true);
        test(false, true,true, clientPrincipal, "zk2", false);

        //removing host and realm from principal
        test(true, true,true, clientPrincipal, "zk@realm2", true);
        test(true, true,true, clientPrincipal, "zk2", false);

        test(false, false,true, "zk/hadoop@realm1", "zk/hadoop@realm2", true);
        // A differing first component ("zk1") fails even with host and realm equal.
        test(false, false,true, "zk/hadoop@realm1", "zk1/hadoop@realm2", false);

        test(true,  false,true, "zk/hadoop@realm1", "zk/hadoop@realm2", true);
        test(true,  false,true, "zk@realm1",        "zk/hadoop@realm2", true);

        // With the realm removed the id is "zk/hadoop", yet the full principal with realm still
        // matches.
        test(false, true,true, "zk/hadoop@realm1", "zk/hadoop@realm1", true);

        test(true, true,true, "zk/hadoop@realm1", "zk/hadoop@realm2", true);
        test(false, false,true, "zk/hadoop@realm1", "zk@realm2", true);

        test(false, false,true, "zk/hadoop@realm1", "zk@realm2", true);
        test(false, false,true, "zk/hadoop@realm1", "zk", true);
        test(false, false,true, "zk/hadoop@realm1", "zk1", false);
        test(false, false,true, "zk/hadoop@realm1", "zk@realm2", true);
        test(false, false,true, "zk/hadoop@realm1", "zk/hadoop", false);
    }

    /**
     * Each call sets all three flags and clears them in finally, so no call sees another's
     * settings.
     */
    private void test( boolean removeHost,
                       boolean removeRelm,
                       boolean shortNameCompare,
                       String clientPrincipal, String aclExp, boolean exptectResult) throws IOException {
        try {
            // Set before getAuthorisedId reads the remove flags and before the provider is built.
            System.setProperty("zookeeper.kerberos.removeHostFromPrincipal", Boolean.toString(removeHost));
            System.setProperty("zookeeper.kerberos.removeRealmFromPrincipal", Boolean.toString(removeRelm));
            System.setProperty("zookeeper.acl.compare.shortName", Boolean.toString(shortNameCompare));
            String authorisedId = getAuthorisedId(clientPrincipal);
            SASLAuthenticationProvider authProvider = new SASLAuthenticationProvider();
            boolean actualResult=authProvider.matches(authorisedId, aclExp);
            Assert.assertEquals(exptectResult, actualResult);
        } finally {
            // Runs even when the assertion fails, so later calls start with the properties unset.
            tearDown();
        }
    }

    @After
    public void tearDown()
    {
        System.clearProperty("zookeeper.acl.compare.shortName");
        System.clearProperty("zookeeper.kerberos.removeHostFromPrincipal");
        System.clearProperty("zookeeper.kerberos.removeRealmFromPrincipal");
    }

    /**
     * build the authorisation identity for the client after SASL
     * authentication process
     */
    private String getAuthorisedId(String authenticationID) throws IOException {
        System.setProperty("zookeeper.security.auth_to_local", rules);
        // Reapplied after setting the rules and again after clearing them, so the rules apply only
        // while this id is built.
        KerberosName.setConfiguration();

        KerberosName kerberosName = new KerberosName(authenticationID);
        // Starts from the rule-mapped short name. For zk/hadoop@realm with no flags this builds
        // "zk", then "zk/hadoop", then "zk/hadoop@realm".
        StringBuilder userNameBuilder = new StringBuilder(kerberosName.getShortName());
        if (shouldAppendHost(kerberosName)) {
            userNameBuilder.append("/").append(kerberosName.getHostName());
        }
        if(shouldAppendRealm(kerberosName)){
          userNameBuilder.append("@").append(kerberosName.getRealm());
        }

        System.clearProperty("zookeeper.security.auth_to_local");
        KerberosName.setConfiguration();
        return userNameBuilder.toString();
    }

    /**
     * The realm is appended only when the principal has one and the remove flag is not "true".
     */
    private boolean shouldAppendRealm(KerberosName kerberosName) {
        return !isSystemPropertyTrue("zookeeper.kerberos.removeRealmFromPrincipal")
            && kerberosName.getRealm() != null;
    }

    private boolean shouldAppendHost(KerberosName kerberosName) {
        return !isSystemPropertyTrue("zookeeper.kerberos.removeHostFromPrincipal")
            && kerberosName.getHostName() != null;
    }

    private boolean isSystemPropertyTrue(String propertyName) {
        // Only the exact string "true" counts; "TRUE" or an unset property is false.
        return "true".equals(System.getProperty(propertyName));
    }
}
