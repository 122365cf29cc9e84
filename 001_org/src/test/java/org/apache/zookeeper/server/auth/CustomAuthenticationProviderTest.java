/*
 * Tests ZooKeeper's pluggable authentication end to end, using a server-side provider and
 * client-side credential suppliers. Credential suppliers are picked per test through a system
 * property. On the client, a secret is built by joining user name, access key and secret key, then
 * packed into a length-prefixed byte array. On the server, handleAuthentication parses that array,
 * fetches the secret key from a fixed store, rebuilds the secret and compares it. On a match, the
 * connection gets an IAM_AK_SK id. System properties are process-wide, so each test sets the
 * supplier property itself before calling createClient.
 */
package org.apache.zookeeper.server.auth;

import java.io.IOException;

import org.apache.zookeeper.AuthInfoProvider;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.server.ServerCnxn;
import org.apache.zookeeper.test.ClientBase;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class CustomAuthenticationProviderTest extends ClientBase {

    @BeforeClass
    public static void init() {
        // Runs once before any test method, so all three tests share this server-side provider
        // registration.
        System.setProperty("zookeeper.authProvider.1", IAMAuthenticationProvider.class.getName());
    }

    @Test
    public void testCustomAuthenticationSuccess() throws IOException, InterruptedException {
        // The client sends the secret "User1" + "AUTH_KEY" + "User1_SK". The store returns
        // User1_SK for User1, so the server rebuilds the same string and attaches the id
        // IAM_AK_SK:User1.
        System.setProperty("zookeeper.custom.authinfo.providers", TestValidIAMAuthInfoProvider.class.getName());
        ZooKeeper zk = createClient();
        try {
            // CREATOR_ALL_ACL grants rights to the ids the connection has authenticated with, so
            // both creates rely on the handshake having added the IAM id. Any KeeperException
            // fails the test.
            zk.create("/check1", new byte[1], ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
            zk.create("/check2", new byte[1], ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
        } catch (KeeperException e) {
            if (e.code() == KeeperException.Code.AUTHFAILED) {
                System.out.println("Authentication failed");
            }
            Assert.fail( "Failed");
        }
    }

    @Test
    public void testCustomAuthenticationFail() throws IOException, InterruptedException {
        // The sent secret ends in FAIL_SK, but the server rebuilds it with User1_SK, so the
        // comparison in handleAuthentication yields AUTHFAILED.
        System.setProperty("zookeeper.custom.authinfo.providers", TestInvalidIAMAuthInfoProvider.class.getName());
        ZooKeeper zk = createClient();
        try {
            zk.create("/check", new byte[1], ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
        } catch (KeeperException e) {
            // Reaching the end with no exception also passes; only an error code other than
            // AUTHFAILED fails here.
            if (e.code() != KeeperException.Code.AUTHFAILED) {
                Assert.fail("Failed");
            }
        }
    }

    @Test
    public void testEmptySchemeNameInInvalidAuthInfo() throws IOException, InterruptedException {
        // This supplier returns a null scheme and null data, and the test expects createClient
        // itself to throw IOException.
        System.setProperty("zookeeper.custom.authinfo.providers", EmptySchemeNameInInvalidAuthInfo.class.getName());
        try {
            createClient();
            Assert.fail( "Empty scheme should not be supported");
        } catch (IOException e) {
            // The connection creation will fail with empty scheme name
        }

    }

    public static class TestValidIAMAuthInfoProvider implements AuthInfoProvider {

        @Override
        public String getAuthScheme() {
            return IAMAuthenticationProvider.SCHEME;
        }

        @Override
        public byte[] getAuthData() {
            String userName = "User1";
            String ak = "AUTH_KEY";
            String sk = "User1_SK";
            return IAMAuthenticationProvider.IAMAuthUtil.generateAuthInfo(userName, ak, sk);
        }

    }

    public static class TestInvalidIAMAuthInfoProvider implements AuthInfoProvider {

        @Override
        public String getAuthScheme() {
            return IAMAuthenticationProvider.SCHEME;
        }

        @Override
        public byte[] getAuthData() {
            String userName = "User1";
            String ak = "AUTH_KEY";
            String sk = "FAIL_SK";
            return IAMAuthenticationProvider.IAMAuthUtil.generateAuthInfo(userName, ak, sk);
        }

    }

    public static class EmptySchemeNameInInvalidAuthInfo implements AuthInfoProvider {

        @Override
        public String getAuthScheme() {
            return null;
        }

        @Override
        public byte[] getAuthData() {
            return null;
        }

    }

    /**
     * IAMAuthenticationProvider class used for the tests. It uses SCHEME IAM_AK_SK
     * 
     * For each client, we need to specify a username, an accessKey and an existing secretKey. Then we generate an auth info
     * byte array and we pass this array to the create client in order to make the authentication step.
     */
    public static class IAMAuthenticationProvider implements ExtAuthenticationProvider {

        /**
         * Client suppliers and the server provider must report this same scheme string for the
         * auth data to reach handleAuthentication.
         */
        public static final String SCHEME = "IAM_AK_SK";

        private AKSKStore akskStore;

        public IAMAuthenticationProvider() {
            this.akskStore = new AKSKStore();
        }

        @Override
        public String getScheme() {
            return SCHEME;
        }

        @Override
        public KeeperException.Code handleAuthentication(ServerCnxn cnxn, byte[] authData) {
            if (IAMAuthUtil.isEmpty(authData)) {
                throw new IllegalArgumentException("Auth data is empty");
            }
            // This will fail the authentication by throwing an IllegalArgumentException
            IAMAuthInfo authInfo = IAMAuthInfo.parse(authData);
            // The lookup depends only on the user name; the access key is passed but not consulted
            // by the store.
            String sk = akskStore.getSK(authInfo.userName, authInfo.ak);
            if (IAMAuthUtil.isEmpty(sk)) {
                throw new IllegalArgumentException("Auth data is empty");
            }
            String secret = IAMAuthUtil.generateSecret(authInfo.userName, authInfo.ak, sk);
            // Both sides build the secret with the same concatenation, so equal inputs give equal
            // strings. Example: User1 and AUTH_KEY with User1_SK give "User1AUTH_KEYUser1_SK".
            if (authInfo.secret.equals(secret)) {
                String id = authInfo.userName;
                // The id is the bare user name, which matches later compares exactly against ACL
                // expressions.
                cnxn.addAuthInfo(new Id(getScheme(), id));
                return KeeperException.Code.OK;
            }
            return KeeperException.Code.AUTHFAILED;
        }

        @Override
        public boolean matches(String id, String aclExpr) {
            // Exact string comparison: the ACL id must equal the user name that
            // handleAuthentication attached to the connection.
            return id.equals(aclExpr);
        }

        @Override
        public boolean isAuthenticated() {
            // Returning true marks this scheme's ids as usable for auth-based ACLs such as
            // CREATOR_ALL_ACL.
            return true;
        }

        @Override
        public boolean isValid(String id) {
            // Accepts every id string as well-formed.
            return true;
        }

        @Override
        public String getUserName(String id) {
            // Ids are user names here, so the id comes back unchanged.
            return id;
        }

        public static class IAMAuthInfo {
            /*
             * IAMAuthInfo used in the authentication process.
             * 
             * Defines the coding that this provider is going to use in order to exchange authentication information.
             */
            private String userName;

            private String ak;

            private String secret;

            /**
             * Used only by parse, which fills the fields directly and does its own length checks
             * instead of the emptiness checks below.
             */
            private IAMAuthInfo() {}

            public IAMAuthInfo(String userName, String ak, String secret) {
                if (IAMAuthUtil.isEmpty(userName) || IAMAuthUtil.isEmpty(ak) || IAMAuthUtil.isEmpty(secret)) {
                    throw new IllegalArgumentException("Empty parameters");
                }
                this.userName = userName;
                this.ak = ak;
                this.secret = secret;
            }

            /**
             * Layout: a 4-byte total length, then three fields, each a 4-byte big-endian length
             * followed by its bytes. getBytes and parse's new String both use the platform default
             * charset.
             */
            public byte[] write() {
                byte[] uBytes = userName.getBytes();
                byte[] akBytes = ak.getBytes();
                byte[] sBytes = secret.getBytes();
                // 8 covers the total-length header plus the user name's length prefix. Example:
                // User1 (5), AUTH_KEY (8) and a 21-byte secret give 8+5+4+8+4+21 = 50.
                int totalLength = 8 + uBytes.length + 4 + akBytes.length + 4 + sBytes.length;
                byte[] result = new byte[totalLength];
                int destOffset = 0;
                // Storing the whole array length lets parse reject input whose header does not
                // match the array it arrived in.
                fill(IAMAuthUtil.toBytes(result.length), result, destOffset, 4);
                destOffset += 4;
                destOffset = fillString(uBytes, result, destOffset);
                destOffset = fillString(akBytes, result, destOffset);
                destOffset = fillString(sBytes, result, destOffset);
                return result;

            }

            /**
             * Returns the offset just past the written field, so write can chain the three calls
             * in order.
             */
            private int fillString(byte[] str, byte[] result, int destOffset) {
                fill(IAMAuthUtil.toBytes(str.length), result, destOffset, 4);
                destOffset += 4;
                fill(str, result, destOffset, str.length);
                destOffset += str.length;
                return destOffset;
            }

            private void fill(byte[] src, byte[] dest, int destOffset, int length) {
                System.arraycopy(src, 0, dest, destOffset, length);
            }

            /**
             * Reads the fields back in the order write laid them out, advancing currentPos by 4
             * for each prefix and by the field length for each value.
             */
            public static IAMAuthInfo parse(byte[] authData) {
                IAMAuthInfo authInfo = new IAMAuthInfo();
                int currentPos = 0;

                int totalLen = IAMAuthUtil.toInt(authData, currentPos, 4);
                // A truncated or padded array fails here before any field is read.
                if (authData.length != totalLen) {
                    throw new IllegalArgumentException("Corrupted auth Data");
                }
                currentPos += 4;
                int uLen = IAMAuthUtil.toInt(authData, currentPos, 4);
                // A zero-length field is rejected, matching the non-empty rule that the public
                // constructor enforces.
                if (uLen == 0) {
                    throw new IllegalArgumentException("Corrupted auth Data");
                }
                currentPos += 4;
                authInfo.userName = new String(authData, currentPos, uLen);
                currentPos += uLen;

                int akLen = IAMAuthUtil.toInt(authData, currentPos, 4);
                if (akLen == 0) {
                    throw new IllegalArgumentException("Corrupted auth Data");
                }
                currentPos += 4;
                authInfo.ak = new String(authData, currentPos, akLen);
                currentPos += akLen;

                int secretLen = IAMAuthUtil.toInt(authData, currentPos, 4);
                if (secretLen == 0) {
                    throw new IllegalArgumentException("Corrupted auth Data");
                }
                currentPos += 4;
                authInfo.secret = new String(authData, currentPos, secretLen);
                currentPos += secretLen;
                return authInfo;
            }
        }

        public static class AKSKUtil {
            /*
             * Static functionality used to generate the secrets
             */
            public static String generateSecret(String userName, String ak, String sk) {
                return userName + ak + sk;
            }
        }

        public static class AKSKStore {
            /*
             * Store class that would get the secret associated with an access key.
             * 
             * This store is just a mock. We can create logic in order to retrieve an existing secretKey
             * that was previously associated with an accessKey
             */

            public AKSKStore() {
            }

            /**
             * Returns User1_SK for User1 and OTHER_SK for any other user, so only User1 with key
             * User1_SK authenticates.
             */
            public String getSK(String userName, String ak) {
                if (userName.equals("User1")) {
                    return "User1_SK";
                }
                return "OTHER_SK";

            }

        }

        public static class IAMAuthUtil {
            /*
             * IAMAuthUtil with utilities to transform authentication info
             */
            public static byte[] toBytes(int val) {
                // Writes the int big-endian: each pass stores the low byte at index 3, 2, then 1
                // and shifts right by 8, leaving the top byte for b[0]. Example: 300 gives {0, 0,
                // 1, 44}.
                byte[] b = new byte[4];
                for (int i = 3; i > 0; i--) {
                    b[i] = (byte) val;
                    val >>>= 8;
                }
                b[0] = (byte) val;
                return b;
            }

            /**
             * Reads length bytes big-endian from offset. With length 4 this inverts toBytes, so
             * {0, 0, 1, 44} gives 1*256 + 44 = 300.
             */
            public static int toInt(byte[] bytes, int offset, int length) {
                int n = 0;
                for (int i = offset; i < (offset + length); i++) {
                    n <<= 8;
                    // The mask stops sign extension of negative bytes. After the shift the low 8
                    // bits are zero, so the XOR simply sets them.
                    n ^= bytes[i] & 0xFF;
                }
                return n;
            }

            public static boolean isEmpty(String str) {
                return str == null || str.length() == 0;
            }

            public static boolean isEmpty(byte[] str) {
                return str == null || str.length == 0;
            }

            /**
             * This is the client-side half of the handshake: it produces the bytes that the
             * suppliers in this class return as auth data.
             */
            public static byte[] generateAuthInfo(String userName, String ak, String sk) {
                String secret = generateSecret(userName, ak, sk);
                return new IAMAuthInfo(userName, ak, secret).write();

            }

            /**
             * Checks all three inputs before concatenating, so an empty user name, key or secret
             * key fails here with IllegalArgumentException.
             */
            public static String generateSecret(String userName, String ak, String sk) {
                if (isEmpty(userName) || isEmpty(ak) || isEmpty(sk)) {
                    throw new IllegalArgumentException("Empty parameters");
                }
                String secret = AKSKUtil.generateSecret(userName, ak, sk);
                if (isEmpty(secret)) {
                    throw new IllegalArgumentException("Can not generate secret");
                }
                return secret;
            }
        }
    }
}
